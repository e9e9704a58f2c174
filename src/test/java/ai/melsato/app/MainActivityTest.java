/*
 * Runs MainActivity end to end under Robolectric against an engine configured through Device.set:
 * waiting for the internet, signing in, choosing a PC and opening its page, then settings, files,
 * the keep-alive notification and the back key. The static helpers at the top are shared with the
 * other test classes: they find the page's WebView, read what was loaded or evaluated in it, call
 * the page bridge MelsaToApp by reflection and advance the main looper. A new process is made by
 * Host.boot followed by Host.launch, while the settings file, the app's files and its saved
 * secrets stay in place between them.
 */
package ai.melsato.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ai.melsato.host.Browser;
import ai.melsato.host.Engine;
import ai.melsato.host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every test starts from a fresh copy of the engine settings and a booted host.
     */
    @Before public void boot() throws Exception { Device.boot(); }

    // ---------------------------------------------------------------- shared by the other tests

    static WebView web(Activity a) {
        // The content view holds a container whose first child is the WebView; its second child,
        // read by pageShown, is the waiting screen.
        return (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** The PC's page is up: the waiting screen over it is gone. */
    static boolean pageShown(Activity a) {
        // Both must hold, so a page loaded but still covered by the waiting screen does not count.
        return ((ViewGroup) web(a).getParent()).getChildAt(1).getVisibility() == View.GONE && shadowOf(web(a)).getLastLoadedUrl() != null;
    }

    static String signInPage(Activity a) {
        // The sign-in page is loaded as data with a base URL; before any such load this gives an
        // empty string.
        return shadowOf(web(a)).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web(a)).getLastLoadDataWithBaseURL().data;
    }

    static String script(Activity a) { return shadowOf(web(a)).getLastEvaluatedJavascript(); }

    /** What the page's script does: a call of the app's bridge MelsaToApp. */
    static Object js(Activity a, String name, Object... args) {
        // Calls the first public bridge method whose name matches, then Host.step, and returns the
        // method's result; an exception thrown inside it surfaces as an AssertionError carrying
        // the cause.
        Object bridge = shadowOf(web(a)).getJavascriptInterface("MelsaToApp");
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(name)) {
                try { Object r = m.invoke(bridge, args); Host.step(); return r; }
                catch (InvocationTargetException e) { throw new AssertionError(e.getCause()); }
                catch (IllegalAccessException e) { throw new AssertionError(e); }
            }
        // An unknown name fails the test instead of returning null.
        throw new AssertionError("no " + name + " in the bridge");
    }

    static MainActivity signedIn() {
        MainActivity a = Host.launch();
        Device.waitFor("the sign-in page", () -> signInPage(a).contains("MelsaToApp.signIn"));
        // An empty answer from signIn means no error; the true flag keeps the credentials.
        assertEquals("", js(a, "signIn", "ada@example.com", "lovelace", true));
        return a;
    }

    static MainActivity inPc() throws Exception {
        // With this single entry for puma the page opens without a tap, which inPc waits for.
        Device.set("pcs", "puma|true|nobody|");
        MainActivity a = signedIn();
        Device.waitFor("the PC's page", () -> pageShown(a));
        return a;
    }

    /** The first view of this type under root, showing this text when it is a TextView. */
    static <T extends View> T view(View root, Class<T> type, String text) {
        // When text is given, the match is cast to TextView, so type must then be TextView or a
        // subclass of it.
        return type.cast(Host.find(root, v -> type.isInstance(v) && (text == null || ((TextView) v).getText().toString().contains(text)), true));
    }

    /**
     * Moves the main looper's clock forward by ms, running what falls due, then calls Host.step.
     */
    static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); Host.step(); }

    // ------------------------------------------------------------------------------- the jobs

    @Test public void startWaitsForInternetSignsInConnectsAndOpensThePc() throws Exception {
        // With the internet off the app waits and says so; a watcher on that message records each
        // later text, so a short-lived connection message can still be checked.
        Device.set("internet", "false");
        Device.set("pcs", "puma|true|nobody|");
        MainActivity a = Host.launch();
        Device.waitFor("no internet", () -> Device.shows("No internet connection. Waiting for it to come back…"));
        List<String> said = new ArrayList<>();
        view(a.getWindow().getDecorView(), TextView.class, "No internet").addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence t, int s, int c, int n) {}
            public void onTextChanged(CharSequence t, int s, int b, int c) { said.add(t.toString()); }
            public void afterTextChanged(android.text.Editable e) {}
        });
        Device.set("internet", "true");
        Device.waitFor("the sign-in page", () -> signInPage(a).contains("MelsaToApp.signIn"));
        assertEquals("https://app.linkapp.example/", shadowOf(web(a)).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("", js(a, "signIn", "ada@example.com", "lovelace", true));
        Device.waitFor("the PC's page", () -> pageShown(a));
        // The PC's page is loaded from the local address with the language as lang.
        assertEquals("http://127.0.0.1:8765/?lang=en", shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(((Browser) shadowOf(web(a))).shown.contains("<h1>PUMA</h1>"));
        // The connection message, with its elapsed milliseconds, appears at some point even though
        // the text has moved on since.
        assertTrue(said.toString(), said.stream().anyMatch(t -> t.matches("Connected in \\d+ ms \\(phone-robolectric@127.0.0.1:7400\\)")));
        assertTrue(Engine.events().contains("engine: started as phone-robolectric"));
    }

    @Test public void savedCredentialsSignInByThemselvesUnlessRefusedOrNotKept() throws Exception {
        MainActivity a = Host.launch();
        Device.waitFor("the sign-in page", () -> signInPage(a).contains("MelsaToApp.signIn"));
        // A wrong password returns the error text for the page instead of an empty string.
        assertEquals("Wrong email or password.", js(a, "signIn", "ada@example.com", "babbage", true));
        assertEquals("", js(a, "signIn", "ada@example.com", "lovelace", false));
        Device.waitFor("the PCs", () -> Device.shows("Which PC?"));
        // each new process finds the engine's session gone (its account file), as when the engine loses its own session
        MainActivity b = newProcessWithoutSession();
        // Nothing was kept, so the sign-in page returns.
        Device.waitFor("the sign-in page, as nothing was kept", () -> signInPage(b).contains("MelsaToApp.signIn"));
        assertEquals("", js(b, "signIn", "ada@example.com", "lovelace", true));
        Device.waitFor("the PCs", () -> Device.shows("Which PC?"));
        MainActivity c = newProcessWithoutSession();
        Device.waitFor("the PCs", () -> Device.shows("Which PC?"));
        // With kept credentials the app signs in by itself and never loads the sign-in page.
        assertEquals("", signInPage(c));
        assertTrue(Engine.events().contains("engine: signed in as ada@example.com from robolectric"));
        // Once the engine's password differs, the saved one is refused: the sign-in page returns,
        // the saved password is dropped and the email stays.
        Device.set("account.password", "babbage");
        MainActivity d = newProcessWithoutSession();
        Device.waitFor("the sign-in page", () -> signInPage(d).contains("MelsaToApp.signIn"));
        Secrets saved = new Secrets(d);
        assertFalse(saved.has("acc_password"));
        assertEquals("ada@example.com", saved.get("acc_email"));
    }

    private static MainActivity newProcessWithoutSession() {
        Engine.events();
        Host.boot();
        new File(Host.app().getFilesDir(), "account/account").delete();
        return Host.launch();
    }

    @Test public void signedOutForgetsTheAccountAndAsksAgainWithTheNote() throws Exception {
        signedIn();
        Device.waitFor("the PCs", () -> Device.shows("Which PC?"));
        Host.boot();
        // After a new process the engine reports another account, which the app treats as a
        // sign-out: it forgets the account, drops the saved password and shows the note on the
        // sign-in page.
        Device.set("account.email", "grace@example.com");
        MainActivity a = Host.launch();
        Device.waitFor("the sign-in page", () -> signInPage(a).contains("MelsaToApp.signIn"));
        assertTrue(signInPage(a).contains("You were signed out. Please sign in again."));
        assertTrue(Engine.events().contains("engine: account forgotten"));
        assertFalse(new Secrets(a).has("acc_password"));
        assertEquals("", js(a, "signIn", "grace@example.com", "lovelace", true));
        Device.waitFor("the PCs", () -> Device.shows("Which PC?"));
    }

    @Test public void choiceShowsWhoWorksTapSelectsSecondTapOrNextOpensOtherPcAndBack() throws Exception {
        // Each comma-separated entry gives a PC's name, whether it is online, a state and a
        // person; the checks below fix how each shows: a named user, Free, someone working, no
        // second line, or offline.
        Device.set("pcs", "puma|true|console|Ada Rossi,lince|true|locked|,gatto|true|remote|,tasso|true|new|x,orso|false|console|Bob");
        MainActivity a = signedIn();
        Device.waitFor("the PCs", () -> Device.shows("Which PC?"));
        String list = Device.texts(a);
        for (String pc : new String[] { "●  PUMA\nAda Rossi is working on it |", "●  LINCE\nFree |",
                "●  GATTO\nsomeone is working on it |", "●  TASSO |", "○  ORSO   (offline) |" })
            assertTrue(pc + " in " + list, list.contains(pc));
        // Next stays disabled until a PC is selected.
        assertFalse(view(a.getWindow().getDecorView(), TextView.class, "Next").isEnabled());
        Device.tap("LINCE");
        // Tapping another PC moves the selection, and Next then opens the selected one.
        Device.tap("PUMA");
        assertTrue(view(a.getWindow().getDecorView(), TextView.class, "Next").isEnabled());
        Device.tap("Next");
        Device.waitFor("PUMA's page", () -> pageShown(a) && ((Browser) shadowOf(web(a))).shown.contains("PUMA"));
        js(a, "choosePage");
        // A second tap on the same PC opens it without Next.
        Device.tap("LINCE");
        Device.tap("LINCE");
        Device.waitFor("LINCE's page", () -> pageShown(a) && ((Browser) shadowOf(web(a))).shown.contains("LINCE"));
        js(a, "choosePage");
        // choosePage goes back to the list, hiding the page.
        assertFalse(pageShown(a));
        Engine.events();
        Device.tap("Back");
        // Back from the list returns to the last page, which the PC serves again with the same
        // lang.
        Device.waitFor("LINCE's page again", () -> pageShown(a) && Engine.events().contains("pc lince: GET /?lang=en HTTP/1.1"));
    }

    @Test public void theLastPcOpensByItselfWhileItIsListed() throws Exception {
        MainActivity a = signedIn();
        Device.waitFor("the PCs", () -> Device.shows("Which PC?"));
        Device.tap("LINCE");
        Device.tap("LINCE");
        // The PC last opened is remembered: while it is listed, a new process opens its page
        // without showing the list.
        Device.waitFor("LINCE's page", () -> pageShown(a));
        Host.boot();
        MainActivity b = Host.launch();
        Device.waitFor("LINCE's page by itself", () -> pageShown(b) && ((Browser) shadowOf(web(b))).shown.contains("LINCE"));
        // Once LINCE is no longer listed, the new process shows the list instead.
        Device.set("pcs", "puma|true|nobody|,orso|false||");
        Host.boot();
        Host.launch();
        Device.waitFor("the PCs", () -> Device.shows("Which PC?"));
    }

    @Test public void withoutPcsItSearchesThenSaysNoneThenListsOneThatComes() throws Exception {
        Device.set("pcs", "");
        signedIn();
        Device.waitFor("searching", () -> Device.shows("Searching for your PCs…"));
        // An empty list first shows the search message, then after SEARCH_PATIENCE_MS the no-PC
        // message.
        later(MainActivity.SEARCH_PATIENCE_MS);
        Device.waitFor("no PC", () -> Device.shows("No PC found on this account."));
        Device.set("pcs", "puma|true|nobody|");
        // The list is checked again, so a PC added later appears within 5000 ms.
        later(5000);
        Device.waitFor("the PC that came", () -> Device.shows("Which PC?") && Device.shows("PUMA"));
    }

    @Test public void aPageThatFailsShowsWhyWithDesktopAndOtherPcAndRetriesEvery5s() throws Exception {
        MainActivity a = signedIn();
        Device.waitFor("the PCs", () -> Device.shows("Which PC?"));
        Device.tap("ORSO");
        Device.tap("ORSO");
        // The failed page shows its reason and offers Other PC and Remote desktop.
        Device.waitFor("no window", () -> Device.shows("ORSO does not answer: is its window open?"));
        assertTrue(Device.shows("⇄  Other PC"));
        Device.tap("Remote desktop");
        assertTrue(Host.top() instanceof DesktopActivity);
        // Remote desktop starts DesktopActivity with the PC's name as the pc extra.
        assertEquals("orso", Host.top().getIntent().getStringExtra("pc"));
        Host.top().finish();
        Host.step();
        // Each retry, every 5000 ms, shows the current cause: a slow line with its delay, then no
        // internet, and once ORSO is online its page opens and the buttons go.
        Device.set("slow.orso", "1200");
        later(5000);
        Device.waitFor("slow line", () -> Device.shows("The line to ORSO is slow (1200 ms). Please wait…"));
        Device.set("internet", "false");
        later(5000);
        Device.waitFor("no internet", () -> Device.shows("No internet connection."));
        Device.set("internet", "true");
        Device.set("pcs", "orso|true|nobody|");
        later(5000);
        Device.waitFor("ORSO's page", () -> pageShown(a));
        assertFalse(Device.shows("Remote desktop"));
    }

    @Test public void theListOfPcsStopsTheFailedPagesRetry() throws Exception {
        signedIn();
        Device.waitFor("the PCs", () -> Device.shows("Which PC?"));
        Device.tap("ORSO");
        Device.tap("ORSO");
        Device.waitFor("no window", () -> Device.shows("ORSO does not answer: is its window open?"));
        // Other PC ends the retry: no failure message returns in the next 5000 plus 2000 ms, nor
        // after the activity is paused and resumed.
        Device.tap("Other PC");
        later(5000);
        assertFalse(Host.until(() -> Device.shows("does not answer"), 2000));
        assertTrue(Device.shows("Which PC?"));
        Host.activities.get(0).pause().resume();   // home and back, as the phone does
        assertFalse(Host.until(() -> Device.shows("does not answer"), 2000));
        assertTrue(Device.shows("Which PC?"));
    }

    @Test public void contractShowsTheEnginesLegalTextFromTheLinkAndFromThePage() throws Exception {
        // The legal text holds HTML-special characters and a newline; it must arrive escaped
        // inside a pre block whether opened by the Contract link or by the page's contract call.
        Device.set("en.legal", "Terms <1> & Co\n2. More");
        MainActivity a = signedIn();
        Device.waitFor("the PCs", () -> Device.shows("Which PC?"));
        Device.tap("Contract");
        assertLegal(ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();
        js(a, "contract");
        assertLegal(ShadowDialog.getLatestDialog());
    }

    private static void assertLegal(Dialog d) {
        assertTrue(d.isShowing());
        WebView w = view(d.getWindow().getDecorView(), WebView.class, null);
        assertTrue(shadowOf(w).getLastLoadDataWithBaseURL().data.contains(">Terms &lt;1&gt; &amp; Co\n2. More</pre>"));
    }

    @Test public void desktopSettingsSaveTextSizeAndLanguageAndForgetThePcsPassword() throws Exception {
        MainActivity a = inPc();
        new Secrets(a).put("pw:puma", "puma-2024");
        js(a, "desktopSettings");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Settings", shadowOf(d).getTitle());
        View body = d.getWindow().getDecorView();
        EditText size = view(body, EditText.class, null);
        // The size starts at 100 and 500 is typed; on saving it is stored as 300.
        assertEquals("100", size.getText().toString());
        size.setText("500");
        Spinner language = view(body, Spinner.class, null);
        assertEquals("As the phone", language.getSelectedItem());
        language.setSelection(2);
        assertEquals("Italiano", language.getSelectedItem());
        // Forgetting the password acts at once, before the dialog is confirmed, and shows a note.
        view(body, TextView.class, "Forget the saved password").performClick();
        assertFalse(new Secrets(a).has("pw:puma"));
        assertNotNull(view(body, TextView.class, "Password forgotten."));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.step();
        assertEquals("300", a.getSharedPreferences("DesktopActivity", 0).getString("text_size", ""));
        assertEquals("it", MainActivity.language(a));
        // Saving stores the size in the DesktopActivity preferences, switches the language to it
        // and reloads the page with lang=it.
        assertEquals("http://127.0.0.1:8765/?lang=it", shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test public void languageChosenByThePageIsSavedHandedToTheEngineAndRedrawn() throws Exception {
        MainActivity a = Host.launch();
        Device.waitFor("the sign-in page", () -> signInPage(a).contains("MelsaToApp.signIn"));
        js(a, "setLanguage", "it");
        // setLanguage redraws the sign-in page at once in the chosen language.
        assertTrue(signInPage(a).contains(">Accedi</h2>"));
        assertEquals("", js(a, "signIn", "ada@example.com", "lovelace", true));
        Device.waitFor("the PCs", () -> Device.shows("Quale PC?"));
        Host.boot();
        MainActivity b = Host.launch();
        // The language survives a new process, and switching back relabels the list.
        Device.waitFor("the PCs in Italian", () -> Device.shows("Quale PC?") && Device.shows("Libero"));
        js(b, "setLanguage", "en");
        for (String label : new String[] { "Which PC?", "Free", "Next", "Contract" }) assertTrue(label, Device.shows(label));
    }

    @Test public void fileChooserHandsThePickedFilesBackToThePage() throws Exception {
        MainActivity a = inPc();
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
        // Each request returns true; the second replaces the first, whose callback then gets null.
        assertTrue(chrome.onShowFileChooser(web(a), first::add, null));
        assertTrue(chrome.onShowFileChooser(web(a), second::add, null));
        Host.step();
        assertEquals(1, first.size());
        assertNull("a request replaced gets no files", first.get(0));
        // The last intent sent to the system is a chooser around a multi-select GET_CONTENT.
        Intent chooser = Host.system.get(Host.system.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri one = Uri.parse("content://files/1"), two = Uri.parse("content://files/2");
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, picked);
        // Several picks arrive as ClipData items, kept in order.
        assertArrayEquals(new Uri[] { one, two }, second.get(0));
        chrome.onShowFileChooser(web(a), first::add, null);
        // A single pick arrives as the intent's data.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[] { one }, first.get(1));
        chrome.onShowFileChooser(web(a), first::add, null);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_CANCELED, new Intent().setData(one));
        // A cancelled pick gives null even with data attached.
        assertNull(first.get(2));
    }

    @Test public void keepAliveWhileInsideAPcAsksForNotificationsOnceAndStopsWithTheTaskOrTheApp() throws Exception {
        MainActivity a = inPc();
        // Inside a PC an ongoing notification named after it is shown, and POST_NOTIFICATIONS is
        // requested with code 7304.
        assertEquals("●  PUMA", Host.ongoing().extras.getString("android.title"));
        assertTrue((Host.ongoing().flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(7304, shadowOf(a).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] { "android.permission.POST_NOTIFICATIONS" }, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Removing the task stops the keep-alive service.
        Host.keepAlive().onTaskRemoved(null);
        Host.step();
        assertNull(Host.keepAlive());
        Host.boot();
        MainActivity b = Host.launch();
        Device.waitFor("the PC's page", () -> pageShown(b));
        assertNotNull(Host.keepAlive());
        // A new process brings the service back without asking again, and finishing the activity
        // stops it within 2000 ms.
        assertNull("asked once", shadowOf(b).getLastRequestedPermission());
        b.finish();
        assertTrue("stopped with the app", Host.until(() -> Host.keepAlive() == null, 2000));
    }

    @Test public void backAsksThePageForItsHomeElseGoesToTheBackground() throws Exception {
        MainActivity a = inPc();
        a.onBackPressed();
        // Back first asks the page through window.seIndietro; "home" keeps the app in front, "out"
        // moves the task to the back.
        assertTrue(script(a).contains("window.seIndietro"));
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"home\"");
        assertFalse(shadowOf(a).isTaskMovedToBack());
        a.onBackPressed();
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"out\"");
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test public void aSecondLaunchWhileOpenClosesItselfAndLeavesThePcInUse() throws Exception {
        MainActivity a = inPc();
        Engine.events();
        MainActivity again = Host.launch();
        // A second launch finishes at once; 300 ms later the first activity is the only one, still
        // open, with the service alive and the engine not stopped.
        assertTrue(again.isFinishing());
        Host.run(300);
        assertEquals(1, Host.activities.size());
        assertFalse(a.isFinishing());
        assertNotNull(Host.keepAlive());
        assertFalse(Engine.events().contains("engine: stopped"));
    }
}
