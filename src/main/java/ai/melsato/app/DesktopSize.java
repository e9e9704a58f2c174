package ai.melsato.app;

/** The size of the remote desktop: the screen's pixels at the chosen text size. */
final class DesktopSize {
    static final int MIN = 50, MAX = 300;

    private DesktopSize() {}

    /** The text size in percent: 100 for "" or junk, kept within MIN..MAX. */
    static int percent(String typed) {
        int p;
        try { p = Integer.parseInt(typed == null ? "" : typed.trim()); }
        catch (NumberFormatException e) { return 100; }
        return Math.max(MIN, Math.min(MAX, p));
    }

    /** {width, height} for a screen of w x h pixels: a bigger text size gives fewer desktop
     *  pixels. RDP wants an even width, and each side within 200..8192. */
    static int[] remote(int w, int h, int percent) {
        int width = Math.max(200, Math.min(8192, w * 100 / percent)) & ~1;
        int height = Math.max(200, Math.min(8192, h * 100 / percent));
        return new int[] { width, height };
    }
}
