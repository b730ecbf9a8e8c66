/*
 * The two optional entries under the main menu, both into the online portal: the bottom one
 * (text 134, state 4) and the left one (text 335, state 10). The portal is always there (its
 * client is the stand-in in stubs/), so both are shown.
 */
final class MenuExtras {
    static boolean hasBottomItem() {
        return true;
    }

    static boolean hasLeftItem() {
        return true;
    }
}
