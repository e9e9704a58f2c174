package ai.melsato.app;

/**
 * Turns touches and the pen, in desktop pixels, into RDP pointer events.
 *
 * Direct mode (0): the pointer is where the finger is; the left button is pressed when the finger
 * moves (a drag) or lifts (a click), so a second finger can still make it a two-finger gesture.
 * Cursor mode (1): the finger moves the cursor by its own travel and a tap clicks where the
 * cursor is. Two fingers scroll in wheel steps; a short two-finger tap that nothing consumed is a
 * right click. The pen presses where it touches. Pure code, without Android types.
 */
final class Gestures {

    /** Where the events go. */
    interface Sink { void pointer(int x, int y, int flags); }

    static final int MOVE = 0x0800, DOWN = 0x8000, LEFT = 0x1000, RIGHT = 0x2000;
    static final int WHEEL = 0x0200, WHEEL_DOWN = 0x0100, NOTCH = 120;
    /** Desktop pixels of a scroll that make one wheel notch. */
    static final float STEP = 40f;
    /** A tap is shorter than this, in ms, and moves less than SLOP desktop pixels. */
    static final long TAP_MS = 300;
    static final float SLOP = 12f;

    private final Sink sink;
    private int mode = 0;
    private int w = 1, h = 1;
    private float cx, cy;               // the cursor
    private float lastX, lastY, travel;
    private long downAt, twoAt;
    private boolean down, pressed, two, twoDone, used;
    private float wheel;
    private int penButton;

    Gestures(Sink sink) { this.sink = sink; }

    void mode(int m) { mode = m; }
    int mode() { return mode; }

    void size(int w, int h) {
        boolean first = this.w == 1 && this.h == 1;
        this.w = Math.max(1, w);
        this.h = Math.max(1, h);
        if (first) { cx = this.w / 2f; cy = this.h / 2f; }
        cx = clampX(cx); cy = clampY(cy);
    }

    float cursorX() { return cx; }
    float cursorY() { return cy; }

    /** True while two fingers are down. */
    boolean scrolling() { return two; }

    /** The two-finger gesture zoomed or panned the view: it is no right click. */
    void consumed() { used = true; }

    /** actions: 0 down, 1 second finger down, 2 move, 3 second finger up, 4 up. */
    void touch(int action, float x, float y, float x2, float y2, long time) {
        x = clampX(x); y = clampY(y);
        switch (action) {
            case 0:
                down = true; pressed = false; two = false; twoDone = false;
                lastX = x; lastY = y; travel = 0; downAt = time;
                if (mode == 0) move(x, y);
                break;
            case 1:
                if (pressed) send(lastX, lastY, LEFT);   // a drag ends where the second finger starts
                pressed = false;
                two = true; used = false; wheel = 0; twoAt = time;
                break;
            case 2:
                if (!down || two || twoDone) break;
                travel += Math.abs(x - lastX) + Math.abs(y - lastY);
                if (mode == 0) {
                    if (!pressed && travel >= SLOP) { send(lastX, lastY, DOWN | LEFT); pressed = true; }
                    if (pressed) move(x, y);
                } else {
                    cx = clampX(cx + x - lastX); cy = clampY(cy + y - lastY);
                    move(cx, cy);
                }
                lastX = x; lastY = y;
                break;
            case 3:
                if (two && !used && time - twoAt < TAP_MS) {
                    float px = mode == 0 ? lastX : cx, py = mode == 0 ? lastY : cy;
                    send(px, py, DOWN | RIGHT);
                    send(px, py, RIGHT);
                }
                two = false; twoDone = true;   // the finger left behind does nothing more
                break;
            case 4:
                if (down && !two && !twoDone) {
                    if (mode == 0) {
                        if (!pressed) send(x, y, DOWN | LEFT);
                        send(x, y, LEFT);
                    } else if (travel < SLOP && time - downAt < TAP_MS) {
                        send(cx, cy, DOWN | LEFT);
                        send(cx, cy, LEFT);
                    }
                }
                down = false; pressed = false; two = false; twoDone = false;
                break;
        }
    }

    /** Two fingers moved the desktop by dy pixels: a wheel notch every STEP. */
    void scrollBy(float dy) {
        if (!two) return;
        wheel += dy;
        float px = mode == 0 ? lastX : cx, py = mode == 0 ? lastY : cy;
        while (wheel >= STEP) { wheel -= STEP; send(px, py, WHEEL | NOTCH); used = true; }
        while (wheel <= -STEP) { wheel += STEP; send(px, py, WHEEL | WHEEL_DOWN | (0x100 - NOTCH)); used = true; }
    }

    /** The pen: actions 0 down, 2 move, 4 up, 5 hover; button or eraser presses the right button. */
    void stylus(int action, float x, float y, boolean button, long time) {
        cx = clampX(x); cy = clampY(y);
        switch (action) {
            case 0:
                penButton = button ? RIGHT : LEFT;
                move(cx, cy);
                send(cx, cy, DOWN | penButton);
                break;
            case 2: case 5:
                move(cx, cy);
                break;
            case 4:
                if (penButton != 0) send(cx, cy, penButton);
                penButton = 0;
                break;
        }
    }

    private void move(float x, float y) { send(x, y, MOVE); }

    private void send(float x, float y, int flags) { sink.pointer(Math.round(x), Math.round(y), flags); }

    private float clampX(float x) { return Math.max(0, Math.min(w - 1, x)); }
    private float clampY(float y) { return Math.max(0, Math.min(h - 1, y)); }
}
