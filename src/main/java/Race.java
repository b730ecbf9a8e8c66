/*
 * Race-wide state kept outside the canvas: eight two-value slots, made fresh (all zero) by
 * GameCanvas each time a track is loaded.
 */
final class Race {
    static int[][] slots;
}
