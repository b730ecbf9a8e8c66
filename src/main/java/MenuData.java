/*
 * The garage menu rows (screen 24, and the first two on screen 30): text ids and sprite 27 icon
 * frames. Row 0 leads to the car shop (its title 139), row 1 to tuning (its title 142), row 2
 * straight to the race (mode name 189). The icons are the main menu's: garage 69, career 67.
 */
final class MenuData {
    static final int[] labels = { 139, 142, 189 };
    static final int[] icons = { 69, 69, 67 };
}
