package ai.melsato.app;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Touches and the pen turned into pointer events (x,y flags), and the two-finger zoom and pan of the view. */
public class GesturesTest {
    private final List<String> sent = new ArrayList<>();
    private final Gestures g = new Gestures((x, y, f) -> sent.add(x + "," + y + " " + Integer.toHexString(f)));
    { g.size(400, 300); }

    private String sent() { String s = String.join(" ", sent); sent.clear(); return s; }

    private void fingers(int action, float x, float y, long t) { g.touch(action, x, y, x + 50, y, t); }

    @Test public void oneFingerInDirectModeClicksAndDragsWhereItIs() {
        fingers(0, 100, 50, 0); fingers(4, 100, 50, 900);  // a long press clicks too
        assertEquals("100,50 800 100,50 9000 100,50 1000", sent());
        fingers(0, 10, 10, 0); fingers(2, 15, 10, 10);  // within the slop: nothing
        fingers(2, 30, 10, 20); fingers(2, 500, -5, 30); fingers(4, 500, -5, 40);  // a drag, kept on the desktop
        assertEquals("10,10 800 15,10 9000 30,10 800 399,0 800 399,0 1000", sent());
    }

    @Test public void oneFingerInCursorModeMovesTheCursorByItsTravelAndATapClicksThere() {
        g.mode(1);  // the cursor starts in the middle
        fingers(0, 10, 10, 0); fingers(4, 12, 10, 100);
        fingers(0, 10, 10, 0); fingers(2, 40, 30, 50); fingers(4, 40, 30, 100);  // moved: no click
        fingers(0, 0, 0, 0); fingers(2, 399, 299, 50); fingers(4, 399, 299, 60);
        fingers(0, 5, 5, 0); fingers(4, 5, 5, 400);  // too long for a tap
        fingers(0, 5, 5, 0); fingers(1, 5, 5, 10); fingers(3, 5, 5, 50);  // two-finger tap: right click at the cursor
        assertEquals("200,150 9000 200,150 1000 230,170 800 399,299 800 399,299 a000 399,299 2000", sent());
    }

    @Test public void twoFingersScrollInNotchesAndOnlyAQuickUntouchedTapOfBothIsARightClick() {
        fingers(0, 100, 100, 0); fingers(1, 100, 100, 10);
        g.scrollBy(45); g.scrollBy(-85);  // one notch up, two down
        fingers(3, 100, 100, 50); fingers(2, 160, 100, 55); fingers(4, 160, 100, 60); g.scrollBy(100);  // nothing more
        assertEquals("100,100 800 100,100 278 100,100 388 100,100 388", sent());
        fingers(0, 100, 100, 0); fingers(1, 100, 100, 10); fingers(3, 100, 100, 200); fingers(4, 100, 100, 210);
        assertEquals("100,100 800 100,100 a000 100,100 2000", sent());
        fingers(0, 100, 100, 0); fingers(1, 100, 100, 10); g.consumed(); fingers(3, 100, 100, 50);  // a pinch
        fingers(0, 100, 100, 0); fingers(1, 100, 100, 10); fingers(3, 100, 100, 400);  // too slow
        fingers(0, 10, 10, 0); fingers(2, 40, 10, 10); fingers(1, 40, 10, 20);  // a second finger ends a drag
        assertEquals("100,100 800 100,100 800 10,10 800 10,10 9000 40,10 800 40,10 1000", sent());
    }

    @Test public void thePenPressesWhereItTouchesWithItsButtonOrEraserRightAndHoverOnlyMoves() {
        g.stylus(0, 10, 20, false, 0); g.stylus(2, 30, 20, false, 10); g.stylus(4, 30, 20, false, 20);
        g.stylus(5, 50, 60, false, 30); g.stylus(0, 50, 60, true, 40); g.stylus(4, 50, 60, true, 50);
        assertEquals("10,20 800 10,20 9000 30,20 800 30,20 1000 50,60 800 50,60 800 50,60 a000 50,60 2000", sent());
    }

    @Test public void twoFingersPinchOrPanDecidedOnceAndTheViewZoomsAboutThemWithinItsBounds() {
        TwoFingers f = new TwoFingers(28, 14);
        f.start(100, 100, 200, 100);
        assertEquals(TwoFingers.UNDECIDED, f.update(105, 100, 205, 100));
        assertEquals(TwoFingers.TOGETHER, f.update(100, 120, 200, 120));
        assertEquals(TwoFingers.TOGETHER, f.update(50, 120, 250, 120));  // decided: stays a pan
        assertEquals(2f, f.factor, 1e-4f);
        f.start(100, 100, 200, 100);
        assertEquals(TwoFingers.ZOOM, f.update(100, 150, 240, 150));  // both changed: the zoom wins
        Viewport v = new Viewport();
        v.sizes(800, 400, 1600, 900);  // fitted, centred across
        assertEquals(44.44f, v.tx(), 0.01f);
        v.zoomBy(2, 400, 100);
        assertEquals(400, v.toScreenX(800), 0.01f);  // the point under the fingers stays
        assertEquals(100, v.toScreenY(225), 0.01f);
        assertEquals(200, v.panBy(0, 300), 0.01f);  // at the top edge, the rest is left over
        v.follow(1400, 450, 60);
        assertEquals(740, v.toScreenX(1400), 0.01f);
        v.zoomBy(10, 0, 0);
        assertEquals(Viewport.MAX_ZOOM, v.zoom(), 0);
        v.zoomBy(0.01f, 0, 0);
        assertEquals(1, v.zoom(), 0);
    }
}
