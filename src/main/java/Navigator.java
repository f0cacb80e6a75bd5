/**
 * The list widget that the touch layer (MenuScreen) reports each press, release and drag to, as a
 * portrait point. The game stays on screen 25, which lays out no list: there is nothing to select,
 * lock or highlight.
 */
final class Navigator {
    static int getSelected() {
        return -1;
    }

    static boolean isLocked() {
        return false;
    }

    static void select(int x, int y) {
    }

    static void highlight(int x, int y) {
    }

    static void hover(int x, int y) {
    }
}
