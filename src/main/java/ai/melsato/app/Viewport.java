package ai.melsato.app;

/**
 * Maps the remote desktop onto the view: a scale and a translation.
 *
 * The base scale fits the whole desktop in the view; zoom multiplies it from 1 up to
 * {@link #MAX_ZOOM}. Pure code without Android types.
 */
public class Viewport {

    public static final float MAX_ZOOM = 4f;

    private float viewW = 1, viewH = 1, deskW = 1, deskH = 1;
    private float base = 1, zoom = 1;
    private float tx, ty;

    /** Sizes of the view and of the desktop, in pixels. */
    public void sizes(float viewW, float viewH, float deskW, float deskH) {
        boolean changed = viewW != this.viewW || viewH != this.viewH
                || deskW != this.deskW || deskH != this.deskH;
        this.viewW = Math.max(1, viewW);
        this.viewH = Math.max(1, viewH);
        this.deskW = Math.max(1, deskW);
        this.deskH = Math.max(1, deskH);
        base = Math.min(this.viewW / this.deskW, this.viewH / this.deskH);
        if (changed) clamp();
    }

    public float scale() { return base * zoom; }
    public float zoom() { return zoom; }
    public float tx() { return tx; }
    public float ty() { return ty; }

    // Conversions between screen and desktop coordinates.
    public float toDeskX(float x) { return (x - tx) / scale(); }
    public float toDeskY(float y) { return (y - ty) / scale(); }
    public float toScreenX(float x) { return tx + x * scale(); }
    public float toScreenY(float y) { return ty + y * scale(); }

    /** Multiplies the zoom around the screen point (fx, fy), which stays over the same
     *  desktop point. */
    public void zoomBy(float factor, float fx, float fy) {
        float s0 = scale();
        float dx = toDeskX(fx), dy = toDeskY(fy);
        zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        if (scale() != s0) {
            tx = fx - dx * scale();
            ty = fy - dy * scale();
        }
        clamp();
    }

    /** Pans by (dx, dy) screen pixels; returns the part of dy that could not be applied. */
    public float panBy(float dx, float dy) {
        float want = ty + dy;
        tx += dx;
        ty += dy;
        clamp();
        return want - ty;
    }

    /** Brings the desktop point (dx, dy) into view, at least {@code margin} pixels from the edges. */
    public void follow(float dx, float dy, float margin) {
        float x = toScreenX(dx), y = toScreenY(dy);
        if (x < margin) tx += margin - x;
        else if (x > viewW - margin) tx -= x - (viewW - margin);
        if (y < margin) ty += margin - y;
        else if (y > viewH - margin) ty -= y - (viewH - margin);
        clamp();
    }

    private void clamp() {
        float dw = deskW * scale(), dh = deskH * scale();
        // A desktop smaller than the view is centered; a larger one may not leave a gap at the edges.
        tx = dw <= viewW ? (viewW - dw) / 2f : Math.max(viewW - dw, Math.min(0, tx));
        ty = dh <= viewH ? (viewH - dh) / 2f : Math.max(viewH - dh, Math.min(0, ty));
    }
}
