// The host program: the app as a phone runs it, under Robolectric, used through standard input
// and output. It launches the manifest's launcher activity with the launch extras of the command
// line, keeps the phone running (Host), and after each step prints what the screen shows. It does
// the phone's part and no more; the stand-ins of stubs/ are active. Started by the README's
// command: mvn -q test-compile exec:java [-Dexec.args="demo"]
package ai.melsato.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app from text commands. main passes the launch extras to a Robolectric JUnit run
 * through a system property; that run's test boots Host, launches the launcher activity and then
 * loops. A daemon thread queues the lines of standard input and adds quit when input ends. After
 * each command the loop settles the phone and prints the screen as text: its views, any dialog, a
 * pending system screen, an open permission question and the ongoing notification. Commands reach
 * the top activity or its dialog through Host.find, the page's bridge by reflection, and the
 * desktop view through synthetic motion and key events.
 */
public final class Phone {
    public static void main(String[] args) {
        // the run below has classes of its own (Robolectric's): the extras go as a property
        System.setProperty("melsato.launch", String.join(" ", args));
        Result r = new JUnitCore().run(Run.class);
        r.getFailures().forEach(f -> System.out.println("host: " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w393dp-h852dp-xxhdpi")   // a phone's screen
    public static class Run {
        @Test public void phone() throws Exception { new Phone().use(); }
    }

    private static final String HELP = "commands: tap TEXT | type HINT: TEXT | js METHOD ARGS... | link PATH | attach | pick URI... | "
        + "say SENTENCE | touch X Y | drag X1 Y1 X2 Y2 | fingers X1 Y1 X2 Y2 X1' Y1' X2' Y2' | pen X Y [X2 Y2] [button|eraser] | "
        + "hover X Y | keys TEXT | key NAME... | copy TEXT | back | icon | swipe away | wait N | restart [EXTRAS] | quit";

    private final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
    private String shown = "", clipboard;
    private int toasts, spoken, demoLines;
    private TextToSpeech voice;
    private boolean background;

    private Phone() {}

    private void use() throws Exception {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception ignored) {}
            input.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        System.out.println(HELP);
        Host.boot();
        String extras = System.getProperty("melsato.launch", "").trim();
        Host.launch(extras.isEmpty() ? new String[0] : extras.split("\\s+"));
        while (true) {
            settle();
            String line = input.take().trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) return;
            try { command(line); }
            catch (Exception e) { System.out.println("  ? " + (e.getMessage() == null ? e : e.getMessage())); }
        }
    }

    /** Runs the phone at least a second, then until the screen has stood still for half a second
     *  (ten seconds at most), printing what changed. */
    private void settle() {
        long start = System.currentTimeMillis(), still = start;
        while (System.currentTimeMillis() - start < 10000) {
            Host.run(100);
            String now = screen();
            if (!now.equals(shown)) { shown = now; still = System.currentTimeMillis(); }
            long t = System.currentTimeMillis();
            if (t - start >= 1000 && t - still >= 500 || Host.dead) break;
        }
        for (String e : Engine.events()) System.out.println("  · " + e);
        List<ShadowLog.LogItem> demo = ShadowLog.getLogsForTag("MelsaToDemo");   // what the demo draws
        for (; demoLines < demo.size(); demoLines++) System.out.println("  · demo: " + demo.get(demoLines).msg);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != voice) { voice = tts; spoken = 0; }
        List<String> said = tts == null ? List.of() : shadowOf(tts).getSpokenTextList();
        for (; spoken < said.size(); spoken++) System.out.println("  · speaks: " + said.get(spoken));
        ClipData clip = phoneClipboard().getPrimaryClip();
        String copied = clip == null || clip.getItemCount() == 0 ? null : String.valueOf(clip.getItemAt(0).coerceToText(Host.app()));
        if (copied != null && !copied.equals(clipboard)) System.out.println("  clipboard: " + (clipboard = copied));
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println(shown);
    }

    // ------------------------------------------------------------------ what shows

    private String screen() {
        StringBuilder out = new StringBuilder();
        if (Host.dead) return "== the app stopped: type restart ==";
        Activity a = Host.top();
        if (a == null) return "== home screen: type icon or restart ==";
        out.append("== ").append(a.getClass().getSimpleName()).append(" ==\n");
        views(a.getWindow().getDecorView(), out);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            out.append("-- dialog --\n");
            views(d.getWindow().getDecorView(), out);
        }
        Intent asked = pending();
        if (asked != null) out.append("-- ").append(system(asked)).append('\n');
        PermissionAsk p = permission(a);
        if (p != null) out.append("-- Allow MelsaToLink to ").append(p.what).append("? [Allow] [Don't allow]\n");
        if (Host.ongoing() != null)
            out.append("-- notification: ").append(Host.ongoing().extras.getCharSequence("android.title")).append('\n');
        return out.toString().trim();
    }

    private static void views(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof WebView) {
            Browser b = (Browser) shadowOf((WebView) v);
            String url = b.getLastLoadedUrl();
            if (b.getLastLoadDataWithBaseURL() != null && (url == null || b.shown.equals(b.getLastLoadDataWithBaseURL().data)))
                url = b.getLastLoadDataWithBaseURL().baseUrl;
            out.append("  page ").append(url == null ? "" : url + ": ").append(text(b.shown)).append('\n');
        } else if (v instanceof EditText) {
            EditText e = (EditText) v;
            out.append("  field ").append(e.getHint() == null ? "" : e.getHint()).append(": ")
                    .append((e.getInputType() & 0x80) != 0 ? e.getText().toString().replaceAll(".", "•") : e.getText()).append('\n');
        } else if (v instanceof CheckBox) {
            out.append("  [").append(((CheckBox) v).isChecked() ? "x" : " ").append("] ").append(((CheckBox) v).getText()).append('\n');
        } else if (v instanceof Button) {
            out.append("  [").append(line(((Button) v).getText())).append("]").append(v.isEnabled() ? "" : " (off)").append('\n');
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(line(((TextView) v).getText())).append('\n');
        } else if (v instanceof Spinner) {
            Spinner s = (Spinner) v;
            List<String> items = new ArrayList<>();
            for (int i = 0; i < s.getCount(); i++) items.add((i == s.getSelectedItemPosition() ? "*" : "") + s.getItemAtPosition(i));
            out.append("  choice: ").append(String.join(" | ", items)).append('\n');
        } else if (v.getClass().getSimpleName().equals("Screen")) {
            out.append("  (the remote desktop, ").append(v.getWidth()).append("x").append(v.getHeight()).append(" px)\n");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
    }

    private static ClipboardManager phoneClipboard() {
        return (ClipboardManager) Host.app().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private static String line(CharSequence s) { return s.toString().replace("\n", " / "); }

    private static final Pattern FILE_FIELD = Pattern.compile("<input[^>]*type='file'[^>]*>");

    /** The words that an HTML page shows, with its fields' placeholders. */
    private static String text(String html) {
        String s = html.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ")
                .replaceAll("<input[^>]*placeholder='([^']*)'[^>]*>", " [$1 ____] ")
                .replaceAll(FILE_FIELD.pattern(), " [Choose files] ")
                .replaceAll("<[^>]*>", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&#39;", "'")
                .replaceAll("\\s+", " ").trim();
        return s.length() > 300 ? s.substring(0, 300) + "…" : s;
    }

    /** The system's own screen that the app opened, not yet answered. */
    private static Intent pending() { return Host.system.isEmpty() ? null : Host.system.get(Host.system.size() - 1); }

    private static String system(Intent in) {
        if (Intent.ACTION_CHOOSER.equals(in.getAction())) return "file picker: pick URI... or back";
        if ("android.content.pm.action.CONFIRM_INSTALL".equals(in.getAction()))
            return "installer: Do you want to install this update? [Install] [Cancel]";
        return "opened: " + in;
    }

    private static final class PermissionAsk {
        final ShadowActivity.PermissionsRequest request;
        final String what;
        PermissionAsk(ShadowActivity.PermissionsRequest r) {
            request = r;
            // Android words each permission's question itself. Here only the first requested
            // permission is named, and any permission other than audio recording is worded as
            // notifications.
            what = r.requestedPermissions[0].endsWith("RECORD_AUDIO") ? "record audio" : "send you notifications";
        }
    }

    private final List<Object> answered = new ArrayList<>();

    private PermissionAsk permission(Activity a) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        return r == null || answered.contains(r) ? null : new PermissionAsk(r);
    }

    // ------------------------------------------------------------------ commands

    private void command(String line) throws Exception {
        String verb = line.split("\\s+", 2)[0], rest = line.substring(verb.length()).trim();
        Activity a = Host.top();
        switch (verb) {
            case "wait": Host.run((long) (Double.parseDouble(rest) * 1000)); return;
            case "restart":
                Host.boot();
                Host.launch(rest.isEmpty() ? new String[0] : rest.split("\\s+"));
                return;
            case "icon":   // from the home screen: a running app comes to the front
                if (background) { background = false; Host.activities.get(Host.activities.size() - 1).resume(); }
                Host.launch();
                return;
        }
        if (Host.dead || a == null) throw new IllegalStateException("the app is not running: restart");
        switch (verb) {
            case "tap": tap(a, rest); return;
            case "type": {   // into the field with that hint, or the one after that label
                int colon = rest.indexOf(':');
                String name = rest.substring(0, colon).trim().toLowerCase();
                String[] label = { "" };
                EditText e = (EditText) Host.find(root(a), v -> {
                    if (!(v instanceof TextView)) return false;
                    CharSequence hint = ((TextView) v).getHint();
                    if (!(v instanceof EditText)) { label[0] = ((TextView) v).getText().toString().toLowerCase(); return false; }
                    return hint != null ? hint.toString().equalsIgnoreCase(name) : label[0].startsWith(name);
                });
                if (e == null) throw new IllegalArgumentException("no field " + name);
                e.setText(rest.substring(colon + 1).trim());
                return;
            }
            case "js": js(a, rest); return;
            case "link": {
                WebView page = page(a);
                String url = Uri.parse(shadowOf(page).getLastLoadedUrl()).buildUpon().encodedPath(rest).clearQuery().build().toString();
                if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, Browser.request(url))) page.loadUrl(url);
                return;
            }
            case "attach": attach(a); return;
            case "pick": answer(a, Activity.RESULT_OK, rest.split("\\s+")); return;
            case "say": say(rest); return;
            case "touch": case "drag": stroke(desktop(a), MotionEvent.TOOL_TYPE_FINGER, 0, numbers(rest)); return;
            case "pen":
                stroke(desktop(a), rest.endsWith("eraser") ? MotionEvent.TOOL_TYPE_ERASER : MotionEvent.TOOL_TYPE_STYLUS,
                        rest.endsWith("button") ? MotionEvent.BUTTON_STYLUS_PRIMARY : 0, numbers(rest));
                return;
            case "hover": {   // the pen above the screen, not touching it
                float[] p = numbers(rest);
                long t = SystemClock.uptimeMillis();
                desktop(a).dispatchGenericMotionEvent(motion(t, t, MotionEvent.ACTION_HOVER_MOVE, MotionEvent.TOOL_TYPE_STYLUS, 0, p[0], p[1]));
                return;
            }
            case "fingers": fingers(desktop(a), numbers(rest)); return;
            case "keys": desktop(a).onCreateInputConnection(new EditorInfo()).commitText(rest, 1); return;
            case "key": {   // a keyboard plugged into the phone: each key pressed and released
                View screen = desktop(a);
                for (String name : rest.toUpperCase().split("\\s+")) {
                    int code = KeyEvent.class.getField("KEYCODE_" + name).getInt(null);
                    long t = SystemClock.uptimeMillis();
                    screen.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
                    screen.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, code, 0));
                }
                return;
            }
            case "copy": phoneClipboard().setPrimaryClip(ClipData.newPlainText("copied", rest)); return;
            case "back": back(a); return;
            case "swipe":   // away, from the recent apps: the task is removed
                // Android passes the removed task's root intent to onTaskRemoved; here the service
                // gets null.
                if (Host.keepAlive() != null) Host.keepAlive().onTaskRemoved(null);
                for (int i = Host.activities.size() - 1; i >= 0; i--) Host.activities.get(i).get().finish();
                return;
            default: throw new IllegalArgumentException(HELP);
        }
    }

    private static View root(Activity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
    }

    private void tap(Activity a, String what) throws Exception {
        PermissionAsk p = permission(a);
        if (p != null && (what.equalsIgnoreCase("allow") || what.equalsIgnoreCase("don't allow"))) {
            answered.add(p.request);
            boolean yes = what.equalsIgnoreCase("allow");
            if (yes) shadowOf(Host.app()).grantPermissions(p.request.requestedPermissions);
            // Android returns one grant result for each requested permission; this answer always
            // holds a single result for the whole request.
            a.onRequestPermissionsResult(p.request.requestCode, p.request.requestedPermissions,
                    new int[] { yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
            return;
        }
        Intent asked = pending();
        if (asked != null && "android.content.pm.action.CONFIRM_INSTALL".equals(asked.getAction())
                && (what.equalsIgnoreCase("install") || what.equalsIgnoreCase("cancel"))) {
            Host.answered(asked);
            Installer.answer(what.equalsIgnoreCase("install"));
            if (what.equalsIgnoreCase("install")) {   // Android ends the app to replace it
                Host.dead = true;
                System.out.println("  (Android ended the app to replace it: restart starts it anew)");
            }
            return;
        }
        View root = root(a);
        View v = Host.find(root, x -> x instanceof TextView && ((TextView) x).getText().toString().trim().equalsIgnoreCase(what));
        if (v == null) v = Host.find(root, x -> x instanceof TextView && ((TextView) x).getText().toString().toLowerCase().contains(what.toLowerCase()));
        if (v != null) { v.performClick(); return; }
        Spinner s = (Spinner) Host.find(root, x -> x instanceof Spinner);
        for (int i = 0; s != null && i < s.getCount(); i++)
            if (s.getItemAtPosition(i).toString().equalsIgnoreCase(what)) { s.setSelection(i); return; }
        throw new IllegalArgumentException("nothing shows " + what);
    }

    private static WebView page(Activity a) {
        WebView w = (WebView) Host.find(a.getWindow().getDecorView(), v -> v instanceof WebView);
        if (w == null) throw new IllegalStateException("no page shows");
        return w;
    }

    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    /** A call of the page's MelsaToApp bridge, as the page's own script makes it. */
    private static void js(Activity a, String call) throws Exception {
        List<String> args = new ArrayList<>();
        Matcher m = WORD.matcher(call);
        while (m.find()) args.add(m.group(1) != null ? m.group(1) : m.group(2));
        Object bridge = shadowOf(page(a)).getJavascriptInterface("MelsaToApp");
        for (Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(args.get(0)) || method.getParameterCount() != args.size() - 1) continue;
            Object[] values = new Object[args.size() - 1];
            for (int i = 0; i < values.length; i++)
                values[i] = method.getParameterTypes()[i] == boolean.class ? (Object) Boolean.parseBoolean(args.get(i + 1)) : args.get(i + 1);
            method.setAccessible(true);
            Object r = method.invoke(bridge, values);
            if (method.getReturnType() != void.class) System.out.println("  = \"" + r + "\"");
            return;
        }
        throw new IllegalArgumentException("the page has no MelsaToApp." + args.get(0) + " with " + (args.size() - 1) + " arguments");
    }

    /** The system picker's answer: the chosen files, or none. */
    private static void answer(Activity a, int result, String... uris) {
        Intent asked = pending();
        if (asked == null || !Intent.ACTION_CHOOSER.equals(asked.getAction())) throw new IllegalStateException("no file picker shows");
        Host.answered(asked);
        Intent data = null;
        if (result == Activity.RESULT_OK) {
            data = new Intent();
            // A real picker returns a single choice as the intent's data; here every choice comes
            // only as ClipData items, the first one as a raw URI.
            ClipData clip = ClipData.newRawUri("files", Uri.parse(uris[0]));
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(Uri.parse(uris[i])));
            data.setClipData(clip);
        }
        shadowOf(a).receiveResult(asked, result, data);
    }

    /** A sentence said to the recognizer: ready, the words so far, then the whole. */
    private static void say(String sentence) {
        SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (r == null) throw new IllegalStateException("no recognizer listens");
        ShadowSpeechRecognizer s = shadowOf(r);
        s.triggerOnReadyForSpeech(new Bundle());
        String[] words = sentence.split("\\s+");
        for (int i = 1; i < words.length; i++) s.triggerOnPartialResults(results(String.join(" ", Arrays.copyOf(words, i))));
        s.triggerOnResults(results(sentence));
    }

    private static Bundle results(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return b;
    }

    /** The page's file field tapped: the WebView asks the app's chrome client for files, with a
     *  callback that stands for the page. */
    private static void attach(Activity a) {
        WebView page = page(a);
        Matcher field = FILE_FIELD.matcher(((Browser) shadowOf(page)).shown);
        if (!field.find()) throw new IllegalStateException("the page has no file field");
        boolean multiple = field.group().contains("multiple");
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] { "" }; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            }
        };
        ValueCallback<Uri[]> toPage = files -> {
            List<String> names = new ArrayList<>();
            for (Uri f : files == null ? new Uri[0] : files) names.add(f.toString());
            System.out.println("  page: " + (names.isEmpty() ? "no files" : "files " + String.join(", ", names)));
        };
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, toPage, params);
    }

    private static View desktop(Activity a) {
        View screen = Host.find(a.getWindow().getDecorView(), v -> v.getClass().getSimpleName().equals("Screen"));
        if (screen == null) throw new IllegalStateException("no desktop shows");
        return screen;
    }

    /** The numbers among a command's words. */
    private static float[] numbers(String words) {
        List<Float> found = new ArrayList<>();
        for (String w : words.split("\\s+")) if (w.matches("-?[0-9.]+")) found.add(Float.parseFloat(w));
        float[] p = new float[found.size()];
        for (int i = 0; i < p.length; i++) p[i] = found.get(i);
        return p;
    }

    /** One event of pointers at x y pairs, from a finger or the pen, on the phone's touch screen. */
    private static MotionEvent motion(long down, long at, int action, int tool, int buttons, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] who = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] where = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            who[i] = new MotionEvent.PointerProperties();
            who[i].id = i;
            who[i].toolType = tool;
            where[i] = new MotionEvent.PointerCoords();
            where[i].x = xy[2 * i];
            where[i].y = xy[2 * i + 1];
            where[i].pressure = 1;
        }
        int source = tool == MotionEvent.TOOL_TYPE_FINGER ? InputDevice.SOURCE_TOUCHSCREEN : InputDevice.SOURCE_STYLUS;
        return MotionEvent.obtain(down, at, action, n, who, where, 0, buttons, 1, 1, 0, 0, source, 0);
    }

    /** A finger or the pen on the desktop screen: a touch at x y, or a drag from x1 y1 to x2 y2. */
    private static void stroke(View screen, int tool, int buttons, float[] p) {
        float x2 = p.length > 3 ? p[2] : p[0], y2 = p.length > 3 ? p[3] : p[1];
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(motion(t, t, MotionEvent.ACTION_DOWN, tool, buttons, p[0], p[1]));
        for (int i = 1; i <= 5 && p.length > 3; i++)
            screen.dispatchTouchEvent(motion(t, t + i * 20, MotionEvent.ACTION_MOVE, tool, buttons,
                    p[0] + (x2 - p[0]) * i / 5, p[1] + (y2 - p[1]) * i / 5));
        screen.dispatchTouchEvent(motion(t, t + 120, MotionEvent.ACTION_UP, tool, buttons, x2, y2));
    }

    /** Two fingers: the first down, the second down, both moved to their second positions, the
     *  second up, then the first. */
    private static void fingers(View screen, float[] p) {
        if (p.length < 8) throw new IllegalArgumentException("fingers X1 Y1 X2 Y2 X1' Y1' X2' Y2'");
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, finger = MotionEvent.TOOL_TYPE_FINGER;
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(motion(t, t, MotionEvent.ACTION_DOWN, finger, 0, p[0], p[1]));
        screen.dispatchTouchEvent(motion(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, finger, 0, p[0], p[1], p[2], p[3]));
        for (int i = 1; i <= 5; i++) {
            float[] at = new float[4];
            for (int k = 0; k < 4; k++) at[k] = p[k] + (p[k + 4] - p[k]) * i / 5;
            screen.dispatchTouchEvent(motion(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, finger, 0, at));
        }
        screen.dispatchTouchEvent(motion(t, t + 130, MotionEvent.ACTION_POINTER_UP | second, finger, 0, p[4], p[5], p[6], p[7]));
        screen.dispatchTouchEvent(motion(t, t + 140, MotionEvent.ACTION_UP, finger, 0, p[4], p[5]));
    }

    /** BACK: the file picker closes, else the activity hears it; the stand-in page, a plain one,
     *  has no back of its own, so the app's back script comes back 'out'. */
    private void back(Activity a) {
        Intent asked = pending();
        if (asked != null) {
            if (Intent.ACTION_CHOOSER.equals(asked.getAction())) answer(a, Activity.RESULT_CANCELED);
            else { Host.answered(asked); Installer.answer(false); }
            return;
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) { d.cancel(); return; }
        a.onBackPressed();
        // the script runs on the page whether it shows or not
        WebView page = (WebView) Host.find(a.getWindow().getDecorView(), v -> v instanceof WebView, true);
        if (page != null && shadowOf(page).getLastEvaluatedJavascript() != null
                && shadowOf(page).getLastEvaluatedJavascript().contains("seIndietro")) {
            shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"out\"");
        }
        if (shadowOf(a).isTaskMovedToBack() && !background) {
            background = true;
            // Android stops an activity that moves to the back after pausing it; here it is only
            // paused, and the icon command later only resumes it.
            Host.activities.get(Host.activities.size() - 1).pause();
            System.out.println("  (the app went to the background: icon brings it back)");
        }
    }
}
