package ai.melsato.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freerdp.freerdpcore.services.LibFreeRDP;

import java.util.ArrayList;

import cylalin.Cylalin;

/**
 * A remote desktop over RDP, reached through a local helper. One finger moves
 * the pointer, two fingers scroll or pinch to zoom, a pen has its own path, and
 * the clipboard is shared both ways.
 */
public class DesktopActivity extends Activity implements LibFreeRDP.Listener, Gestures.Sink {

    static final String PREFS = "DesktopActivity";

    // The local port the helper listens on; the desktop behind it is made
    // reachable once per process.
    private static final int LOCAL_PORT = 13389;
    /**
     * Static, so it outlives this activity: a new DesktopActivity in the same process does not ask
     * Cylalin.reach again.
     */
    private static boolean reached = false;

    private FrameLayout root;
    private LinearLayout form, bar;
    private EditText user, password;
    private TextView note, forget;
    private CheckBox remember;
    private volatile Bitmap bitmap;
    private Screen screen;
    private Secrets secrets;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Gestures gestures = new Gestures(this);
    private final ArrayList<String> demoLines = new ArrayList<>();

    private void demoLine(String s) {
        demoLines.add(s);
        android.util.Log.i("MelsaToDemo", s);
        while (demoLines.size() > 12) demoLines.remove(0);
    }

    private Button modeKey;
    /**
     * 0 means no live session. Every call into LibFreeRDP checks it first, so clearing it turns
     * input into no-ops.
     */
    private volatile long inst = 0;
    private String pc;
    private boolean demo;
    /**
     * Written on the main thread and read by the "desktop" thread and by the session callbacks,
     * hence volatile.
     */
    private volatile boolean knockCancelled = false, knockNow = false, closing = false, wanted = false, reopen = false;
    /** An attempt runs, from Connect until the desktop shows or the form tells why not. */
    private volatile boolean connecting = false;
    private Button retryNow;
    private volatile String tried = "", lastClip = "";
    private String composing = "";
    private final ClipboardManager.OnPrimaryClipChangedListener clipListener = this::sendClipboard;

    private static String t(String key) { return Cylalin.text("", key); }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        pc = getIntent().getStringExtra("pc");
        demo = getIntent().getBooleanExtra("demo", false);
        MainActivity.applyLanguage(this);
        root = new FrameLayout(this);
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(Brand.BACKGROUND);
        getWindow().setStatusBarColor(Brand.PANEL);
        getWindow().setNavigationBarColor(Brand.BACKGROUND);

        final float d = getResources().getDisplayMetrics().density;
        form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(64, 96, 64, 64);

        TextView title = new TextView(this);
        title.setText(t("desk_title"));
        title.setTextSize(22);
        title.setTextColor(Brand.ACCENT);
        title.setTypeface(Brand.bold(this));
        form.addView(title);

        note = new TextView(this);
        note.setText(t("sign_in"));
        note.setTextColor(Brand.DIM);
        note.setTypeface(Brand.font(this));
        note.setPadding(0, 24, 0, 24);
        form.addView(note);

        // Shown while we are being made to wait: lets you stop waiting and
        // knock again at once.
        retryNow = new Button(this);
        retryNow.setText(t("retry_now"));
        retryNow.setAllCaps(false);
        retryNow.setTextColor(Brand.ON_ACCENT);
        retryNow.setTypeface(Brand.bold(this));
        GradientDrawable now = new GradientDrawable();
        now.setColor(Brand.ACCENT);
        now.setCornerRadius(10 * d);
        retryNow.setBackground(now);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (44 * d));
        rp.bottomMargin = (int) (10 * d);
        retryNow.setVisibility(View.GONE);
        retryNow.setOnClickListener(v -> {
            knockNow = true;
            retryNow.setEnabled(false);
        });
        form.addView(retryNow, rp);

        secrets = new Secrets(this);
        // The user name is kept in the preferences, the password in Secrets.
        user = field(t("user"), d);
        user.setSingleLine(true);
        // The user name is kept per pc, under "user:" followed by pc.
        final String savedUser = getSharedPreferences(PREFS, MODE_PRIVATE).getString("user:" + pc, "");
        user.setText(savedUser);
        form.addView(user, fieldAt(d));
        password = field(t("password"), d);
        password.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setTypeface(Brand.font(this));
        form.addView(password, fieldAt(d));

        remember = new CheckBox(this);
        // Checked out of the box.
        remember.setText(t("acc_remember"));
        remember.setChecked(true);
        remember.setTextColor(Brand.TEXT);
        remember.setTypeface(Brand.font(this));
        remember.setButtonTintList(android.content.res.ColorStateList.valueOf(Brand.ACCENT));
        // Enlarged: the default tick is small.
        remember.setTextSize(16);
        remember.setScaleX(1.15f);
        remember.setScaleY(1.15f);
        remember.setPivotX(0);
        remember.setPadding((int) (10 * d), (int) (6 * d), 0, (int) (6 * d));
        LinearLayout.LayoutParams rk = fieldAt(d);
        rk.topMargin = (int) (14 * d);
        form.addView(remember, rk);

        // Lets a saved password be dropped by hand.
        forget = new TextView(this);
        forget.setText(t("forget"));
        forget.setTextColor(Brand.DIM);
        forget.setTypeface(Brand.font(this));
        forget.setPaintFlags(forget.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        forget.setPadding(0, (int) (10 * d), 0, 0);
        // Shown only when a password entry exists for this pc.
        forget.setVisibility(secrets.has("pw:" + pc) ? View.VISIBLE : View.GONE);
        forget.setOnClickListener(v -> {
            secrets.remove("pw:" + pc);
            password.setText("");
            forget.setVisibility(View.GONE);
            note.setText(t("forgotten"));
        });
        form.addView(forget);

        TextView config = new TextView(this);
        config.setText("\u2699  " + t("settings"));
        config.setTextColor(Brand.ACCENT);
        config.setTypeface(Brand.font(this));
        config.setTextSize(15);
        config.setPadding(0, (int) (16 * d), 0, 0);
        config.setOnClickListener(v -> settings());
        form.addView(config);

        Button go = new Button(this);
        go.setText(t("connect"));
        go.setAllCaps(false);
        go.setTextColor(Brand.ON_ACCENT);
        go.setTypeface(Brand.bold(this));
        GradientDrawable db = new GradientDrawable();
        db.setColor(Brand.ACCENT);
        db.setCornerRadius(10 * d);
        go.setBackground(db);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * d));
        pp.topMargin = (int) (18 * d);
        go.setOnClickListener(v -> start());
        form.addView(go, pp);

        root.addView(form);
        setContentView(root);

        // The pointer mode is kept between uses (0 = direct, 1 = cursor).
        gestures.mode(getSharedPreferences(PREFS, MODE_PRIVATE).getInt("mode", 0));

        // Opened just for the form: no connection.
        if (getIntent().getBooleanExtra("form", false)) return;

        if (demo) {
            // No server, no password: draw a desktop we made ourselves and let
            // the gestures run against it.
            Bitmap b = Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawColor(Color.rgb(0x1E, 0x4E, 0x79));
            Paint g = new Paint();
            g.setColor(Color.argb(60, 255, 255, 255));
            // A grid every 100 px: 16 vertical and 9 horizontal lines over 1600 x 900.
            for (int x = 0; x < 1600; x += 100) c.drawLine(x, 0, x, 900, g);
            for (int y = 0; y < 900; y += 100) c.drawLine(0, y, 1600, y, g);
            bitmap = b;
            gestures.size(1600, 900);
            show();
            // Check that a password goes in, comes out and is removed again.
            secrets.put("pw:demo", "segreto-123");
            String back = secrets.get("pw:demo");
            secrets.remove("pw:demo");
            // Passes only if the value comes back unchanged and the key is gone afterwards.
            boolean ok = "segreto-123".equals(back) && !secrets.has("pw:demo");
            demoLine("secrets " + (ok ? "ok" : "FAIL"));
            return;
        }

        // Set before connecting so the screen is there from the first drawing.
        LibFreeRDP.setListener(this);

        // A known user with a remembered password signs in by itself.
        final String remembered = secrets.get("pw:" + pc);
        // Signs in by itself only when both a saved user and a non-empty saved password exist for
        // this pc.
        if (!savedUser.isEmpty() && !remembered.isEmpty()) {
            password.setText(remembered);
            start();
        }
    }

    private EditText field(String hint, float d) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextColor(Brand.WHITE);
        e.setHintTextColor(Brand.DIM);
        e.setTypeface(Brand.font(this));
        GradientDrawable b = new GradientDrawable();
        b.setColor(Brand.FIELD);
        b.setStroke((int) Math.max(1, d), Brand.BORDER);
        b.setCornerRadius(8 * d);
        e.setBackground(b);
        e.setPadding((int) (12 * d), (int) (12 * d), (int) (12 * d), (int) (12 * d));
        return e;
    }

    private static LinearLayout.LayoutParams fieldAt(float d) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = (int) (10 * d);
        return p;
    }

    private void start() {
        // A second Connect while an attempt runs would open a second session over the first.
        if (connecting) return;
        final String u = user.getText().toString().trim();
        final String p = password.getText().toString();
        if (u.isEmpty() || p.isEmpty()) {
            note.setText(t("both_needed"));
            return;
        }
        // Only kept here; the user name is saved by onConnected, so a name is remembered only
        // after a connection succeeds.
        tried = u;
        // An unchecked box stores "" rather than removing the entry. onCreate treats an empty
        // password as nothing remembered, so no automatic sign-in follows.
        secrets.put("pw:" + pc, remember.isChecked() ? p : "");
        forget.setVisibility(remember.isChecked() ? View.VISIBLE : View.GONE);
        // Without internet, say so plainly instead of trying.
        if (!Cylalin.internetOK()) {
            note.setText(t("no_internet"));
            return;
        }
        note.setText(t("desk_connecting"));
        hideKeyboard();
        // Both flags may still be set by the previous session. A stale closing would make onUpdate
        // drop every frame. A stale wanted would make the next disconnect finish the activity
        // instead of returning to the form.
        closing = false;
        wanted = false;

        // The longer edge is always the width.
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: a 1080 x 2400 portrait screen gives w = 2400 and h = 1080, the same as in
        // landscape.
        final int w = Math.max(dm.widthPixels, dm.heightPixels);
        final int h = Math.min(dm.widthPixels, dm.heightPixels);

        final int[] dims = DesktopSize.remote(w, h,
                DesktopSize.percent(getSharedPreferences(PREFS, MODE_PRIVATE).getString("text_size", "")));
        // A BACK pressed during an earlier attempt must not end this one before it starts.
        knockCancelled = false;
        connecting = true;
        // Also when the form was opened on its own, so this attempt's outcome is shown.
        LibFreeRDP.setListener(this);
        new Thread(() -> {
            try {
                final String who = getIntent().getStringExtra("who");
                final String lang = MainActivity.language(this);
                // Knock at the helper until it lets us in; while someone else
                // is working on the PC, wait.
                boolean force = false;
                for (;;) {
                    final String knocking = String.format(Cylalin.text(lang, "knocking"), pc.toUpperCase());
                    // Show "knocking" only when the answer is slow.
                    final boolean[] done = { false };
                    // 1500 ms: a quicker answer never shows "knocking".
                    main.postDelayed(() -> { if (!done[0] && !knockCancelled) note.setText(knocking); }, 1500);
                    Knock.Answer knock = Knock.knock("http://127.0.0.1:8765", who == null ? "" : who, android.os.Build.MODEL, force);
                    done[0] = true;
                    if (knock.enter) break;
                    android.util.Log.i("MelsaToApp", "desktop: " + knock.who + " is working on " + pc + ": waiting " + knock.minutes + " minutes");
                    final String busy = String.format(Cylalin.text(lang, "busy"), knock.who, pc.toUpperCase(), knock.minutes);
                    // Cleared before the button is shown again, so a press from an earlier wait
                    // does not cut this one short.
                    knockNow = false;
                    main.post(() -> { note.setText(busy); retryNow.setEnabled(true); retryNow.setVisibility(View.VISIBLE); });
                    // Wait as told, unless BACK or "retry now" ends it.
                    long until = System.currentTimeMillis() + knock.waitMillis();
                    // Polling every 200 ms means BACK or "retry now" is noticed within about that
                    // time.
                    while (System.currentTimeMillis() < until && !knockNow) {
                        if (knockCancelled) { main.post(() -> retryNow.setVisibility(View.GONE)); return; }
                        Thread.sleep(200);
                    }
                    main.post(() -> retryNow.setVisibility(View.GONE));
                    if (knockCancelled) return;
                    // "Retry now" knocks again, insisting.
                    force = knockNow;
                    if (force) android.util.Log.i("MelsaToApp", "desktop: knocking again on " + pc + " now, insisting");
                }
                main.post(() -> note.setText(t("desk_connecting")));
                // Make the desktop reachable through the local port, once.
                if (!reached) {
                    Cylalin.reach("127.0.0.1:" + LOCAL_PORT, 3389);
                    reached = true;
                }
                // Set before arguments and connect, because the listener callbacks (onFailed,
                // onUpdate) read inst.
                inst = LibFreeRDP.create(getApplicationContext());
                String[] argv = {
                    "MelsaTo",
                    "/gdi:sw",
                    "/v:127.0.0.1",
                    "/port:" + LOCAL_PORT,
                    "/u:" + u,
                    "/p:" + p,
                    "/size:" + dims[0] + "x" + dims[1],
                    "/bpp:32",
                    // The session timeout for this PC.
                    Cylalin.desktopTimeoutArg(pc),
                    // Let the link negotiate its own quality.
                    "/network:auto",
                    "+fonts",        // smooth text, not jagged
                    "-menu-anims",   // fewer frames to ship
                    "/client-hostname:MelsaTo",
                    "/clipboard",            // copy & paste, both ways
                    "/audio-mode:0",
                    "/sound",
                    "/kbd:unicode:on"        // typed characters go as Unicode
                };
                if (!LibFreeRDP.arguments(inst, argv)) {
                    android.util.Log.i("MelsaToApp", "desktop: the settings were refused");
                    fail(t("desk_failed"));
                } else if (!LibFreeRDP.connect(inst)) {
                    android.util.Log.i("MelsaToApp", "desktop: could not start the connection");
                    fail(t("desk_failed"));
                }
            } catch (Throwable x) {
                android.util.Log.i("MelsaToApp", "desktop: " + x);
                fail(t("desk_failed"));
            }
        }, "desktop").start();
    }

    /** Back to the form, ready for another attempt. */
    private void backToForm() {
        if (screen != null) { root.removeView(screen); screen = null; }
        if (bar != null) { root.removeView(bar); bar = null; }
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
        form.setVisibility(View.VISIBLE);
        root.setBackgroundColor(Brand.BACKGROUND);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** The settings dialog: the text size of the remote desktop. */
    private void settings() {
        final float d = getResources().getDisplayMetrics().density;
        final EditText size = new EditText(this);
        size.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        size.setSingleLine(true);
        size.setText(String.valueOf(DesktopSize.percent(getSharedPreferences(PREFS, MODE_PRIVATE).getString("text_size", ""))));
        size.setSelectAllOnFocus(true);

        final TextView label = new TextView(this);
        label.setText(t("text_size") + "\n" + t("size_hint") + "  (50 - 300)");

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding((int) (22 * d), (int) (10 * d), (int) (22 * d), 0);
        box.addView(label);
        box.addView(size);

        new AlertDialog.Builder(this)
                .setTitle(t("settings"))
                .setView(box)
                .setPositiveButton(t("save"), (x, y) -> applySize(size.getText().toString()))
                .setNegativeButton(t("close"), null)
                .show();
    }

    /** Save the text size, and if it really changed while we sit on the desktop,
     *  reconnect so the session is built again at the new size. */
    private void applySize(String raw) {
        final int before = DesktopSize.percent(getSharedPreferences(PREFS, MODE_PRIVATE).getString("text_size", ""));
        final int after = DesktopSize.percent(raw);
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("text_size", String.valueOf(after)).apply();
        // Saved in any case. A reconnect follows only when the value changed and a real session is
        // on screen.
        if (after == before || demo || inst == 0 || screen == null) return;   // nothing live changed
        // Set before the disconnect, so onDisconnected starts again instead of reporting the
        // desktop as closed.
        reopen = true;                                                        // start() again ourselves
        // Captured because onDisconnected sets inst to 0 before or while the thread runs.
        final long stop = inst;
        new Thread(() -> LibFreeRDP.disconnect(stop)).start();               // ends through onDisconnected
    }

    private void fail(String why) {
        connecting = false;
        main.post(() -> {
            backToForm();
            note.setText(why);
        });
    }

    private void show() {
        form.setVisibility(View.GONE);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // The form is still hidden and the orientation still locked even when the screen already
        // exists.
        if (screen != null) return;                 // already shown: do not stack another
        screen = new Screen(this);
        root.addView(screen);
        root.setBackgroundColor(Color.BLACK);
        screen.requestFocus();

        // A small, translucent set of keys that floats over the desktop.
        bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(150, 30, 30, 30));
        bg.setCornerRadius(28);
        bar.setBackground(bg);
        bar.setPadding(8, 8, 8, 8);

        // Toggles between the two modes, 0 and 1, and stores the new one.
        modeKey = key("", v -> {
            int next = gestures.mode() == 0 ? 1 : 0;
            gestures.mode(next);
            // Remembered for next time.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt("mode", next).apply();
            label();
            screen.invalidate();
        });
        label();
        key("\u2328", v -> {                        // keyboard
            screen.requestFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        });
        key("\u2699", v -> settings());            // settings
        key("\u2715", v -> onBackPressed());       // close

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL);
        lp.rightMargin = 12;
        root.addView(bar, lp);

        if (!demo) {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .addPrimaryClipChangedListener(clipListener);
            sendClipboard();                        // anything copied just now goes over too
        }
    }

    private Button key(String text, View.OnClickListener go) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(20);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(28, 12, 28, 12);
        b.setOnClickListener(go);
        bar.addView(b);
        return b;
    }

    private void label() {
        modeKey.setText(gestures.mode() == 0 ? "\u261d" : "\uD83D\uDDB1");
    }

    // ===================================================== LibFreeRDP.Listener

    @Override
    public void onConnected() {
        if (!tried.isEmpty()) getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("user:" + pc, tried).apply();
        connecting = false;
        main.post(this::show);
    }

    @Override
    public void onFailed() {
        String why = "";
        // lastError may throw; why then stays "" and the generic message is used.
        try { why = LibFreeRDP.lastError(inst); } catch (Throwable ignored) {}
        android.util.Log.i("MelsaToApp", "desktop failed: " + why);
        // A rejected password is forgotten, so it is not tried again.
        if (DesktopFailure.rejected(why)) {
            secrets.remove("pw:" + pc);
            main.post(() -> { password.setText(""); forget.setVisibility(View.GONE); });
        }
        fail(DesktopFailure.message(pc, why,
                t("rejected"), t("account_bad"), t("account_locked"), t("desk_failed")));
    }

    @Override
    public void onDisconnecting() {
        // From here on, updates belong to the session being closed: they are
        // not drawn.
        closing = true;
    }

    @Override
    public void onDisconnected() {
        // Set again here in case onDisconnecting was not seen. Clearing inst turns all later input
        // and draws into no-ops.
        closing = true;
        inst = 0;
        // wanted wins over reopen: BACK during a size change finishes rather than reconnecting.
        if (wanted) { main.post(this::finish); return; }   // the reader pressed BACK
        if (reopen) {
            reopen = false;           // started again from here, with the new size
            main.post(() -> { backToForm(); start(); });
            return;
        }
        fail(t(Cylalin.internetOK() ? "desk_closed" : "no_internet"));
    }

    @Override
    public void onSize(int w, int h, int bpp) {
        // A new desktop size replaces the bitmap. Gestures gets the same size so pointer positions
        // match the new desktop.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        gestures.size(w, h);
    }

    @Override
    public void onUpdate(int x, int y, int w, int h) {
        Bitmap b = bitmap;
        // Frames that arrive while closing, or before onSize made a bitmap, are dropped.
        if (b == null || inst == 0 || closing) return;
        LibFreeRDP.draw(inst, b, x, y, w, h);
        Screen s = screen;
        // This callback need not run on the main thread, so postInvalidate is used rather than
        // invalidate.
        if (s != null) s.postInvalidate();
    }

    @Override public boolean onAuthenticate(StringBuilder u, StringBuilder p, StringBuilder d) { return false; }

    @Override
    public void onClipboard(final String text) {
        if (text == null) return;
        // Set before the clipboard changes, so the change listener finds the same text in
        // sendClipboard and does not send it back.
        lastClip = text;            // so we never send back what we just received
        main.post(() -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("MelsaTo", text)));
    }

    /** Our clipboard goes to the remote desktop, only when it changed, so what
     *  came from the desktop is not echoed back, and never in demo mode. Sent
     *  from a thread. */
    private void sendClipboard() {
        if (demo || inst == 0 || screen == null) return;
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return;
            CharSequence cs = clip.getItemAt(0).coerceToText(this);
            if (cs == null || cs.length() == 0) return;
            String text = cs.toString();
            if (text.equals(lastClip)) return;
            lastClip = text;
            // Captured so the thread uses the session that was live when the copy happened, even
            // if inst is cleared meanwhile.
            final long session = inst;          // by the time it runs, the session may be over
            new Thread(() -> LibFreeRDP.clipboard(session, text)).start();
        } catch (Throwable ignored) {}
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Copies made in another app are sent when the window regains focus.
        if (focus) sendClipboard();         // came back from another app: pick up whatever was copied there
    }

    // ============================================================== Gestures.Sink

    @Override
    public void pointer(int x, int y, int flags) {
        if (demo) { demoLine(String.format("pointer %d,%d %04x", x, y, flags)); return; }
        if (inst != 0) LibFreeRDP.pointer(inst, x, y, flags);
    }

    // --- Typing -----------------------------------------------------------------

    /** Brings the word being composed up to date: backspaces over what changed
     *  since the last version and types the rest. */
    private void compose(CharSequence word) {
        String text = word == null ? "" : word.toString();
        // Example: if samePrefix gives 2 for composing "help" and text "hex", two backspaces
        // remove "lp" and "x" is typed. From "hel" to "help" (3), nothing is erased and "p" is
        // typed.
        int same = Keys.samePrefix(composing, text);
        // 0x008 is BACKSPACE, as in virtualKey.
        for (int i = composing.length(); i > same; i--) press(0x008);   // only what changed
        if (same < text.length()) type(text.substring(same));
        // Remembered so the next update of the same word only sends the difference.
        composing = text;
    }

    /** Sends the characters: a line break as ENTER, known characters as keys,
     *  the rest as Unicode. */
    private void type(CharSequence text) {
        if (demo) { demoLine("text " + text); if (screen != null) screen.invalidate(); return; }
        if (inst == 0) return;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') { press(0x00d); continue; }    // ENTER, as typed
            // 0 means no key for this character. The SHIFT bit marks a key that needs Shift; the
            // bit is stripped before the key is sent.
            int code = Keys.plain(c);
            if ((code & Keys.SHIFT) != 0) {
                // A shifted key: hold left Shift around it.
                LibFreeRDP.key(inst, Keys.LEFT_SHIFT, true);
                // LEFT_SHIFT is held down around the key and released after it.
                press(code & ~Keys.SHIFT);
                LibFreeRDP.key(inst, Keys.LEFT_SHIFT, false);
            } else if (code != 0) {
                press(code);
            } else {
                // Characters without a key go as a Unicode down and up pair.
                LibFreeRDP.character(inst, c, true);
                LibFreeRDP.character(inst, c, false);
            }
        }
    }

    /** Android key codes that have a virtual key of their own; extended keys
     *  carry 0x100. 0 for the rest. */
    private static int virtualKey(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: return 0x126;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 0x128;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 0x125;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 0x127;
            case KeyEvent.KEYCODE_TAB: return 0x009;
            case KeyEvent.KEYCODE_ENTER: return 0x00d;                   // VK_RETURN
            case KeyEvent.KEYCODE_DEL: return 0x008;                     // BACKSPACE
            case KeyEvent.KEYCODE_ESCAPE: return 0x01b;
            case KeyEvent.KEYCODE_FORWARD_DEL: return 0x12e;             // DELETE
        }
        return 0;
    }

    private void press(int virtualKey) {
        if (demo) { demoLine(String.format("key %03x", virtualKey)); return; }
        if (inst != 0) { LibFreeRDP.key(inst, virtualKey, true); LibFreeRDP.key(inst, virtualKey, false); }
    }

    private void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(root.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        knockCancelled = true;
        // With no live session there is nothing to close: finish at once.
        if (demo || inst == 0 || screen == null) { finish(); return; }
        // Disconnect; onDisconnected finishes once it is done.
        wanted = true;
        // Captured so the thread disconnects this session even after onDisconnected clears inst.
        final long session = inst;
        new Thread(() -> LibFreeRDP.disconnect(session)).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
        // A demo that started no session from its form has nothing to release.
        if (demo && inst == 0) return;
        // Cleared first, so callbacks from the closing session no longer reach this destroyed
        // activity.
        LibFreeRDP.setListener(null);
        closing = true;
        final long session = inst;
        // From here on, input and draws reaching this instance do nothing.
        inst = 0;
        // The disconnect can stall: never on the main thread.
        if (session != 0) new Thread(() -> {
            try { LibFreeRDP.disconnect(session); } catch (Throwable ignored) {}
        }).start();
    }

    // ===================================================================== screen

    private class Screen extends View {
        private final Matrix fit = new Matrix();
        private final Viewport view = new Viewport();
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path arrow = new Path();
        private final TwoFingers fingers;

        Screen(Context c) {
            super(c);
            float d = c.getResources().getDisplayMetrics().density;
            // Thresholds for telling a pinch from a two-finger swipe.
            fingers = new TwoFingers(28f * d, 14f * d);
            setFocusable(true);
            setFocusableInTouchMode(true);
            fill.setColor(Color.WHITE); fill.setStyle(Paint.Style.FILL);
            edge.setColor(Color.BLACK); edge.setStyle(Paint.Style.STROKE); edge.setStrokeWidth(3f);
            text.setColor(Color.WHITE); text.setTextSize(30f);

            // A classic arrow, its tip on the origin, so it is in the right
            // place at every zoom.
            arrow.moveTo(0, 0);
            arrow.lineTo(0, 46);
            arrow.lineTo(12, 35);
            arrow.lineTo(21, 54);
            arrow.lineTo(29, 50);
            arrow.lineTo(20, 32);
            arrow.lineTo(35, 32);
            arrow.close();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Bitmap b = bitmap;
            if (b == null) return;
            // Updated on every drawing, so size changes are picked up.
            view.sizes(getWidth(), getHeight(), b.getWidth(), b.getHeight());

            fit.reset();
            fit.postScale(view.scale(), view.scale());
            fit.postTranslate(view.tx(), view.ty());
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(b, fit, paint);

            if (gestures.mode() == 1) {          // cursor mode draws its own pointer
                canvas.save();
                canvas.translate(view.toScreenX(gestures.cursorX()), view.toScreenY(gestures.cursorY()));
                // Scaled a little with the density.
                float dg = getResources().getDisplayMetrics().density;
                // Example: density 3 gives 1.35. Density 1 gives 0.45, raised to the floor of 0.6.
                float k = Math.max(0.6f, dg * 0.45f);
                canvas.scale(k, k);
                canvas.drawPath(arrow, fill);
                canvas.drawPath(arrow, edge);
                canvas.restore();
            }

            if (demo) {
                canvas.drawText(String.format("zoom %.2f", view.zoom()), getWidth() - 260, 40, text);
                int y = 40;
                for (String line : demoLines) { canvas.drawText(line, 24, y, text); y += 34; }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Touches are consumed but ignored until there is a picture and, outside demo, a
            // session.
            if (bitmap == null || (!demo && inst == 0)) return true;
            // Gestures works in desktop pixels, so screen positions are mapped through the current
            // zoom and pan.
            float sx = view.toDeskX(e.getX(0));
            float sy = view.toDeskY(e.getY(0));
            // The pen gets its own way in.
            if (isPen(e)) {
                int pa;
                switch (e.getActionMasked()) {
                    // The pen uses the same action numbers as fingers: 0 down, 2 move, 4 up. Hover
                    // is sent as 5.
                    case MotionEvent.ACTION_DOWN:         pa = 0; break;
                    case MotionEvent.ACTION_MOVE:         pa = 2; break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:       pa = 4; break;
                    default: return true;
                }
                gestures.stylus(pa, sx, sy, penButton(e), e.getEventTime());
                followIfZoomed();
                invalidate();
                return true;
            }

            boolean two = e.getPointerCount() > 1;
            // The second finger is read only when present; otherwise 0 is passed.
            float sx2 = two ? view.toDeskX(e.getX(1)) : 0, sy2 = two ? view.toDeskY(e.getY(1)) : 0;
            // Actions for Gestures: 0 down, 1 second down, 2 move, 3 second up, 4 up.
            int action;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: action = 0; break;
                // The starting positions of both fingers, against which TwoFingers measures pinch
                // and swipe.
                case MotionEvent.ACTION_POINTER_DOWN: action = 1; fingers.start(e.getX(0), e.getY(0), e.getX(1), e.getY(1)); break;
                case MotionEvent.ACTION_MOVE:
                    // Two fingers: pinch zooms, swipe scrolls.
                    if (two && gestures.scrolling()) twoFingers(e);
                    action = 2; break;
                case MotionEvent.ACTION_POINTER_UP: action = 3; break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: action = 4; break;
                default: return true;
            }
            gestures.touch(action, sx, sy, sx2, sy2, e.getEventTime());
            followIfZoomed();
            invalidate();
            return true;
        }

        /** Keep the pointer in sight while zoomed in. Cursor mode only. */
        private void followIfZoomed() {
            // The 60 dp margin is how close the cursor may come to the view edge before the view
            // follows.
            if (gestures.mode() == 1 && view.zoom() > 1.01f && !gestures.scrolling())
                view.follow(gestures.cursorX(), gestures.cursorY(),
                        60f * getResources().getDisplayMetrics().density);
        }

        private boolean isPen(MotionEvent e) {
            int tool = e.getToolType(0);
            return tool == MotionEvent.TOOL_TYPE_STYLUS || tool == MotionEvent.TOOL_TYPE_ERASER;
        }

        /** The eraser end, or a pen button held down. */
        private boolean penButton(MotionEvent e) {
            if (e.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) return true;
            int bs = e.getButtonState();
            // Either pen button counts the same as the eraser end.
            return (bs & (MotionEvent.BUTTON_STYLUS_PRIMARY | MotionEvent.BUTTON_SECONDARY)) != 0;
        }

        /** The pen hovering over the screen without touching it. */
        @Override
        public boolean onGenericMotionEvent(MotionEvent e) {
            if ((bitmap != null) && (demo || inst != 0) && isPen(e)
                    && e.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE) {
                gestures.stylus(5, view.toDeskX(e.getX(0)), view.toDeskY(e.getY(0)),
                        false, e.getEventTime());
                followIfZoomed();
                invalidate();
                return true;
            }
            return super.onGenericMotionEvent(e);
        }

        private void twoFingers(MotionEvent e) {
            int what = fingers.update(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
            if (what == TwoFingers.ZOOM) {       // pinch
                view.zoomBy(fingers.factor, fingers.middleX, fingers.middleY);
                view.panBy(fingers.dx, fingers.dy);
                // A pinch both zooms about the finger midpoint and pans by their shared movement.
                gestures.consumed();
            } else if (what == TwoFingers.TOGETHER) {   // swipe
                // Zoomed in, the swipe first pans the view; what is left over
                // scrolls. Zoomed out, the whole swipe scrolls.
                float consumed = fingers.dy;
                // Above 1.01 rather than 1, so a zoom a hair above 1 counts as not zoomed.
                if (view.zoom() > 1.01f) {
                    float beforeY = view.ty(), beforeX = view.tx();
                    consumed = view.panBy(fingers.dx, fingers.dy);
                    // The gesture counts as consumed only when the pan actually moved the view. At
                    // an edge, the swipe scrolls instead.
                    if (view.ty() != beforeY || view.tx() != beforeX) gestures.consumed();
                }
                // Screen pixels turned into desktop pixels. Example: at scale 2, a 100 px swipe
                // scrolls 50.
                gestures.scrollBy(consumed / view.scale());
            }
        }

        // ------------------------------------------------------------ keyboard
        //
        // A soft keyboard sends its text through an input connection, not as
        // key events, so the view hands it one.

        @Override
        public boolean onCheckIsTextEditor() { return true; }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo info) {
            // No text type, so the keyboard has no editable text here and everything it sends goes
            // through the callbacks below or arrives as key events.
            info.inputType = android.text.InputType.TYPE_NULL;
            info.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
            return new BaseInputConnection(this, false) {
                @Override
                public boolean commitText(CharSequence text, int newCursorPosition) {
                    android.util.Log.d("MelsaToKeys", "commitText " + (text == null ? 0 : text.length()) + " chars");
                    compose(text);
                    // Committed text is final: the next composition starts from nothing, with no
                    // backspaces over this word.
                    composing = "";
                    return true;
                }

                @Override
                public boolean setComposingText(CharSequence text, int newCursorPosition) {
                    android.util.Log.d("MelsaToKeys", "setComposingText " + (text == null ? 0 : text.length()) + " chars");
                    compose(text);
                    return true;
                }

                @Override
                public boolean finishComposingText() {
                    android.util.Log.d("MelsaToKeys", "finishComposingText");
                    composing = "";
                    return true;
                }

                @Override
                public boolean setComposingRegion(int start, int end) {
                    android.util.Log.d("MelsaToKeys", "setComposingRegion " + start + " " + end);
                    return true;
                }

                @Override
                public boolean deleteSurroundingText(int before, int after) {
                    android.util.Log.d("MelsaToKeys", "deleteSurroundingText " + before + " " + after);
                    // At least one backspace, even when the keyboard asks to delete 0 characters
                    // before the cursor.
                    for (int i = 0; i < Math.max(1, before); i++) press(0x008);
                    return true;
                }
            };
        }

        @Override
        public boolean onKeyDown(int code, KeyEvent e) {
            android.util.Log.d("MelsaToKeys", "onKeyDown " + code);
            int vk = virtualKey(code);
            if (vk != 0) { press(vk); return true; }
            // 0 means the key yields no character. The event then goes to the default handling.
            int unicode = e.getUnicodeChar();
            if (unicode != 0) {
                type(String.valueOf((char) unicode));
                return true;
            }
            return super.onKeyDown(code, e);
        }
    }
}
