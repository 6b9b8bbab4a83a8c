package unnamed;

/**
 * Layout constants shared by the menu screens.
 */
public final class Layout {

    /** Vertical gap in pixels between a screen's list and the info box below it. */
    public static final int gap = 2;

    /**
     * Holds constants only; the private constructor prevents instances.
     */
    private Layout() {
    }
}
