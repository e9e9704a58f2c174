package ai.melsato.app;

/**
 * Classifies a two-finger gesture as zoom or pan, never both.
 *
 * Once the distance between the fingers changes by more than zoomSlop it is a zoom; if instead
 * the middle point moves by more than moveSlop it is a pan (TOGETHER). The decision is not
 * changed afterwards. Pure code, without Android types.
 */
public class TwoFingers {

    public static final int UNDECIDED = 0, ZOOM = 1, TOGETHER = 2;

    private final float zoomSlop, moveSlop;
    private float lastD, startD, lastX, lastY, startX, startY;
    private int kind = UNDECIDED;

    /** Results of the last update: factor is the change of the distance between the fingers,
     *  dx/dy the move of the middle point, middleX/middleY the middle point itself. */
    public float factor = 1f, dx, dy;
    public float middleX, middleY;

    public TwoFingers(float zoomSlop, float moveSlop) {
        this.zoomSlop = zoomSlop;
        this.moveSlop = moveSlop;
    }

    /** Starts a gesture at the given positions of the two fingers. */
    public void start(float x0, float y0, float x1, float y1) {
        startD = lastD = (float) Math.hypot(x1 - x0, y1 - y0);
        startX = lastX = (x0 + x1) / 2f;
        startY = lastY = (y0 + y1) / 2f;
        kind = UNDECIDED;
    }

    /** To be called for each move; returns the kind of gesture. */
    public int update(float x0, float y0, float x1, float y1) {
        float d = (float) Math.hypot(x1 - x0, y1 - y0);
        middleX = (x0 + x1) / 2f;
        middleY = (y0 + y1) / 2f;

        if (kind == UNDECIDED) {
            if (Math.abs(d - startD) > zoomSlop) kind = ZOOM;        // zoom is checked first
            else if (Math.hypot(middleX - startX, middleY - startY) > moveSlop) kind = TOGETHER;
        }

        factor = lastD > 1f ? d / lastD : 1f;
        dx = middleX - lastX;
        dy = middleY - lastY;
        lastD = d;
        lastX = middleX;
        lastY = middleY;
        return kind;
    }

    public int kind() { return kind; }
}
