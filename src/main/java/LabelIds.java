/*
 * Text ids of row labels. carStatLabels: the four car stats on the car shop and tuning screens (row 2 is
 * swapped for 186, its imperial form, when the units are not metric). statLabels: the three
 * rows of the statistics screen (cups won of 7, races won of 35, cars owned of 11).
 */
final class LabelIds {
    static final int[] carStatLabels = { 182, 183, 184, 185 };
    static final int[] statLabels = { 150, 151, 152 };
}
