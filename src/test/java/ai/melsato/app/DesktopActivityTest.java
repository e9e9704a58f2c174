/*
 * Drives the remote desktop from the phone's side under Robolectric. A test signs in to a PC's
 * page, follows its desktop link and fills the sign-in form, then checks what reaches the desktop
 * through the events Engine records. One MainActivity is kept for a whole test, so only the first
 * open signs in. Events are read through a cursor, mark, that saw and since move forward, so each
 * check sees only what came after the previous one.
 */
package ai.melsato.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.os.SystemClock;
import android.view.*;
import android.view.inputmethod.*;
import android.webkit.*;
import android.widget.*;

import com.freerdp.freerdpcore.services.LibFreeRDP;

import java.lang.reflect.Proxy;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import ai.melsato.host.Engine;
import ai.melsato.host.Host;

/** The remote desktop as the phone reaches it: from PUMA's page, on the stand-in PC and RDP library. */
@RunWith(RobolectricTestRunner.class)
public class DesktopActivityTest {
    /**
     * Set by the first open and reused, so later opens only follow the desktop link again.
     */
    private MainActivity main;
    private final List<String> events = new ArrayList<>();
    /**
     * Index in events of the first entry not yet checked.
     */
    private int mark;

    @Before public void boot() throws Exception { Device.boot(); Engine.events(); }

    /** The desktop as PUMA's page link opens it; the first time, signs in and picks PUMA. */
    private DesktopActivity open() throws Exception {
        if (main == null) {
            main = Host.launch();
            Device.waitFor("the sign-in page", () -> shadowOf(page()).getLastLoadDataWithBaseURL() != null);
            Object bridge = shadowOf(page()).getJavascriptInterface("MelsaToApp");
            // Signs in by calling the page's JavaScript bridge through reflection, with its flag
            // set to true.
            bridge.getClass().getMethod("signIn", String.class, String.class, boolean.class).invoke(bridge, "ada@example.com", "lovelace", true);
            Device.waitFor("the PCs", () -> Device.shows("Which PC?"));
            Device.tap("PUMA");
            Device.tap("PUMA");
            Device.waitFor("PUMA's page", () -> page().getVisibility() == View.VISIBLE && !Device.shows("Connecting"));
        }
        // Every method of this proxy answers with the link's Uri, so the override sees that URL.
        // It must claim the link and bring the desktop activity to the top.
        WebResourceRequest link = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { WebResourceRequest.class }, (p, m, a) -> Uri.parse("http://127.0.0.1:8765/apri-desktop"));
        assertTrue(shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), link));
        Device.waitFor("the desktop", () -> Host.top() instanceof DesktopActivity);
        return (DesktopActivity) Host.top();
    }

    private WebView page() { return (WebView) find(main, v -> v instanceof WebView); }

    private static void signIn(Activity d, String password) {
        field(d, "User").setText("ada");
        field(d, "Password").setText(password);
        Device.tap("Connect");
    }

    /** A live session of the form's user and password, on screen. */
    private DesktopActivity session() throws Exception {
        DesktopActivity d = open();
        // puma-2024 is the password the PC accepts here until a test changes desktop.password.
        signIn(d, "puma-2024");
        return shown(d);
    }

    private static DesktopActivity shown(DesktopActivity d) {
        Device.waitFor("the desktop's screen", () -> screen(d) != null);
        return d;
    }

    /** BACK, and the desktop is gone. */
    private void back(Activity d) {
        d.onBackPressed();
        Device.waitFor("PUMA's page again", () -> Host.top() == main);
    }

    private static View find(Activity a, Predicate<View> p) { return Host.find(a.getWindow().getDecorView(), p); }

    private static EditText field(Activity a, String hint) {
        return (EditText) find(a, v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
    }

    private static String text(Activity a, String hint) { return field(a, hint).getText().toString(); }

    private static View screen(Activity a) { return find(a, v -> v.getClass().getSimpleName().equals("Screen")); }

    private static Bitmap frame(Activity a) { return ReflectionHelpers.getField(a, "bitmap"); }

    /**
     * Down and up at one point 50 ms apart: no travel and under Gestures.TAP_MS, so it is a tap in
     * either mode.
     */
    private static void tap(View s, float x, float y) {
        long t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The settings dialog: a text size typed and saved. */
    private static void save(String size) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Host.find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(size);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the dialog's button run before the test goes on.
        Host.step();
    }

    /** Waits until the stand-ins did this, after what was already seen. */
    private void saw(String what) {
        Device.waitFor(what, () -> {
            events.addAll(Engine.events());
            // The first match at or after mark wins, and mark moves past it. Two saw calls with
            // the same prefix therefore need two events, in order.
            for (int i = mark; i < events.size(); i++) if (events.get(i).startsWith(what)) { mark = i + 1; return true; }
            return false;
        });
    }

    /** What the stand-ins did since, of this kind. */
    private List<String> since(String kind) {
        events.addAll(Engine.events());
        // Returns only the matching events but moves mark past all of them, so since("") just
        // skips everything seen so far.
        List<String> out = events.subList(mark, events.size()).stream().filter(e -> e.startsWith(kind)).collect(Collectors.toList());
        mark = events.size();
        return out;
    }

    /** The keys sent since, "041+" for down, "041-" for up. */
    private String keys() {
        // "desktop: key 041 down" becomes "041+"; a unicode event keeps its character, as "é+".
        return since("desktop: ").stream().filter(e -> e.startsWith("desktop: key") || e.startsWith("desktop: unicode"))
                .map(e -> e.replaceAll("desktop: \\w+ ", "").replace(" down", "+").replace(" up", "-")).collect(Collectors.joining(" "));
    }

    @Test public void demoOpensADrawnDesktopAndWithFormOnlyTheForm() throws Exception {
        Host.launch("demo", "form");
        Device.waitFor("the form", () -> Host.top() instanceof DesktopActivity);
        assertTrue(Device.shows("Sign in to the desktop"));
        assertNull(screen(Host.top()));
        signIn(Host.top(), "puma-2024");  // no PC behind the demo: the form says so
        // No PC answers the demo, so the connection fails and DesktopFailure.message appends the
        // library's error to the plain failure text.
        Device.waitFor("the failure", () -> Device.shows("The desktop could not be opened. (ERRCONNECT_CONNECT_FAILED)"));
        Device.boot();  // the phone started again
        Host.launch("demo");
        Device.waitFor("the demo desktop", () -> Host.top() instanceof DesktopActivity && screen(Host.top()) != null);
        assertFalse(Device.shows("Sign in to the desktop"));
        // The view's centre lands at 800,450 of the 1600x900 demo picture. 9000 is DOWN | LEFT,
        // 0x8000 | 0x1000.
        tap(screen(Host.top()), 160, 235);  // the middle of the 1600x900 picture
        List<String> demo = ShadowLog.getLogsForTag("MelsaToDemo").stream().map(l -> l.msg).collect(Collectors.toList());
        assertEquals("secrets ok", demo.get(0));
        assertTrue(demo.toString(), demo.contains("pointer 800,450 9000"));
        assertTrue(since("desktop: ").isEmpty());
    }

    @Test public void theFormNeedsBothKeepsTheSizeRemembersAndForgets() throws Exception {
        DesktopActivity d = open();
        field(d, "User").setText("ada");
        Device.tap("Connect");
        assertTrue(Device.shows("Both user and password are needed."));
        Device.tap("Settings");
        save("200");  // no session yet: only kept
        ((CheckBox) find(d, v -> v instanceof CheckBox)).setChecked(false);
        // With the box unticked the password is not kept, as the next open shows.
        signIn(d, "puma-2024");
        // At 200 percent, 470*100/200 = 235 is made even to 234, and 320*100/200 = 160 is raised
        // to the 200 minimum, giving 234x200.
        saw("desktop: ada on puma at 234x200");
        back(shown(d));
        saw("desktop: disconnected");
        d = open();  // the user is kept, the password not
        assertEquals("ada", text(d, "User"));
        assertEquals("", text(d, "Password"));
        signIn(d, "puma-2024");
        back(shown(d));
        Device.set("desktop.error", "ERRCONNECT_ACCOUNT_LOCKED_OUT");
        // The saved password signs in unasked. The error contains ACCOUNT_LOCKED_OUT, so
        // DesktopFailure picks the locked text with the PC name in capitals.
        d = open();  // remembered: signs in by itself
        Device.waitFor("the lock", () -> Device.shows("The account on PUMA is locked out."));
        Device.tap("Forget the saved password");
        assertTrue(Device.shows("Password forgotten."));
        back(d);
        d = open();
        assertEquals("", text(d, "Password"));
        assertFalse(Device.shows("Forget"));
    }

    @Test public void aBusyPcMakesUsWaitRetryNowInsistsAndBackStopsWaiting() throws Exception {
        // Two PCs, separated by a comma. puma's entry names a user on the console, so the sign-in
        // has to wait.
        Device.set("pcs", "puma|true|console|Bruno Neri,lince|true|nobody|");
        DesktopActivity d = open();
        signIn(d, "puma-2024");
        Device.waitFor("the wait", () -> Device.shows("Bruno Neri is working on PUMA: waiting 5 minutes.") && Device.shows("Retry now"));
        saw("pc puma: POST /api/bussa");
        Device.tap("Connect");  // the attempt that waits is the only one
        Host.run(500);
        assertEquals(List.of(), since("pc puma: POST"));
        Device.tap("Retry now");
        saw("pc puma: POST /api/bussa");  // at once, not after the wait
        assertTrue(ShadowLog.getLogsForTag("MelsaToApp").stream().anyMatch(l -> l.msg.endsWith("now, insisting")));
        back(d);
        // Leaving must end the thread named desktop within 2 s, and no desktop event may follow.
        assertTrue("still knocking", Host.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("desktop")), 2000));
        assertEquals(List.of(), since("desktop: "));
    }

    @Test public void theSessionFitsTheScreenDrawsReconnectsAtANewSizeAndClosesToTheForm() throws Exception {
        DesktopActivity d = session();
        saw("desktop: ada on puma at 470x320");  // a 320x470 screen at 100%
        assertFalse(Device.shows("Sign in to the desktop"));
        // The bottom row, 319, takes the PC's taskbar colour once a frame is drawn.
        Device.waitFor("the PC's taskbar", () -> frame(d).getPixel(0, 319) == 0xFF3C3C3C);
        Device.tap("\u2699");
        save("50");
        saw("desktop: disconnected");
        // At 50 percent each side doubles, 470*100/50 = 940 and 320*100/50 = 640, and the session
        // is opened anew at that size.
        saw("desktop: ada on puma at 940x640");
        Device.waitFor("the new frame", () -> frame(d).getHeight() == 640 && frame(d).getPixel(0, 639) == 0xFF3C3C3C);
        shown(d);
        // Calls the native disconnect callback directly with a 0 handle. The form must come back
        // without a screen.
        ReflectionHelpers.callStaticMethod(LibFreeRDP.class, "OnDisconnected", ReflectionHelpers.ClassParameter.from(long.class, 0L));
        Device.waitFor("the form", () -> Device.shows("The desktop was closed.") && Device.shows("Connect"));
        assertNull(screen(d));
    }

    @Test public void aRefusedPasswordIsToldAndForgottenAndNoInternetIsSaidPlainly() throws Exception {
        back(session());
        // The PC now wants another password, so the saved one is refused. The field is emptied,
        // Forget disappears, and the next open does not sign in by itself.
        Device.set("desktop.password", "changed-2025");
        DesktopActivity d = open();  // signs in by itself, with the old one
        Device.waitFor("the refusal", () -> Device.shows("PUMA refused the user name or password."));
        assertEquals("", text(d, "Password"));
        assertFalse(Device.shows("Forget"));
        back(d);
        since("");
        d = open();  // forgotten: no knock by itself
        Device.set("internet", "false");
        signIn(d, "changed-2025");
        assertTrue(Device.shows("No internet connection."));
        Host.run(500);
        assertEquals(List.of(), since("pc puma: POST"));
    }

    @Test public void aTapOnTheScreenClicksTheDesktopAndTheModeKeyIsKept() throws Exception {
        DesktopActivity d = session();
        since("");
        tap(screen(d), 160, 235);  // the middle of the 470x320 desktop
        // Direct mode: a move to the finger at the desktop's middle, then the lift presses and
        // releases the left button.
        assertEquals(List.of("desktop: pointer 235,160 0800",
                "desktop: pointer 235,160 9000", "desktop: pointer 235,160 1000"), since("desktop: "));
        // Switches to cursor mode; after reopening, the key shows the cursor mode's label, so the
        // choice was kept.
        Device.tap("\u261d");  // cursor mode
        back(d);
        d = shown(open());
        assertTrue(Device.shows("\uD83D\uDDB1"));
        since("");
        // The cursor starts in the desktop's middle, 235,160. A short tap that barely moves clicks
        // there wherever the finger is, with no move first.
        tap(screen(d), 20, 150);  // clicks at the cursor, in the middle
        assertEquals(List.of("desktop: pointer 235,160 9000", "desktop: pointer 235,160 1000"), since("desktop: "));
    }

    @Test public void softKeyboardTextCompositionsAndHardwareKeysReachTheDesktop() throws Exception {
        DesktopActivity d = session();
        since("");
        InputConnection ic = screen(d).onCreateInputConnection(new EditorInfo());
        // The upper-case H comes wrapped in the same 0a0 pair as a shifted key. é goes as a
        // unicode character, and the newline as 00d.
        ic.commitText("Hé\n", 1);
        assertEquals("0a0+ 048+ 048- 0a0- é+ é- 00d+ 00d-", keys());
        ic.setComposingText("ab", 1);
        ic.setComposingText("ac", 1);  // only what changed
        ic.commitText("ac", 1);
        ic.setComposingText("d", 1);
        // Only the change of a composition is sent. ab types two letters; changing to ac sends one
        // extra key pair and then c; committing the same text adds nothing; d starts afresh.
        assertEquals("041+ 041- 042+ 042- 008+ 008- 043+ 043- 044+ 044-", keys());
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        d.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEMICOLON));
        // DPAD_LEFT goes as a key code, shift+A as the 0a0 pair around 041, and ; as a unicode
        // character.
        assertEquals("125+ 125- 0a0+ 041+ 041- 0a0- ;+ ;-", keys());
    }

    @Test public void theClipboardGoesBothWaysWithoutEcho() throws Exception {
        Device.set("desktop.clipboard", "from the PC");
        DesktopActivity d = session();
        ClipboardManager cm = d.getSystemService(ClipboardManager.class);
        Device.waitFor("the PC's copy", () -> cm.hasPrimaryClip() && "from the PC".equals(String.valueOf(cm.getPrimaryClip().getItemAt(0).getText())));
        cm.setPrimaryClip(ClipData.newPlainText("copied", "from the phone"));
        saw("desktop: clipboard from the phone");
        // The phone's clipboard got the PC's text, yet that text must never be sent back as a
        // clipboard event.
        assertFalse(events.toString(), events.contains("desktop: clipboard from the PC"));
    }
}
