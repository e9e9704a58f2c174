/*
 * Gives each test a fresh app process whose engine settings live in a private temporary copy of
 * stubs/engine.properties, so a test can change them mid-run with set. boot must come first: it
 * fills settings, points the melsato.engine system property at the copy and boots the host. The
 * other helpers read the top activity's view tree to wait for, check and tap what the screen
 * shows.
 */
package ai.melsato.app;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import ai.melsato.host.Host;

/** The tests' phone: a new process of the app with its own copy of the stand-ins' settings. */
final class Device {
    /**
     * Filled by boot and rewritten by set; null until boot runs.
     */
    static File settings;

    private Device() {}

    static void boot() throws Exception {
        settings = File.createTempFile("engine", ".properties");
        settings.deleteOnExit();
        Files.copy(new File("stubs/engine.properties").toPath(), settings.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("melsato.engine", settings.getAbsolutePath());
        Host.boot();
    }

    static void set(String key, String value) throws Exception {
        Properties p = new Properties();
        // set reloads the whole file, changes one key and stores it all again, so earlier changes
        // survive.
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(settings), StandardCharsets.UTF_8)) { p.load(in); }
        p.setProperty(key, value);
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(settings), StandardCharsets.UTF_8)) { p.store(out, null); }
    }

    static void waitFor(String what, BooleanSupplier done) {
        // Gives up after 10000 ms, and the failure message lists every text on screen.
        assertTrue("waited for " + what + "; the screen shows: " + texts(Host.top()), Host.until(done, 10000));
    }

    /** The visible texts of the top activity, one after the other. */
    static String texts(android.app.Activity a) {
        StringBuilder out = new StringBuilder();
        if (a != null) collect(a.getWindow().getDecorView(), out);
        return out.toString();
    }

    static boolean shows(String text) { return texts(Host.top()).contains(text); }

    private static void collect(View v, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Each text is followed by " | ", which the tests' expected strings include.
        if (v instanceof TextView) out.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Taps the visible view that shows this text. */
    static void tap(String text) {
        View v = Host.find(Host.top().getWindow().getDecorView(),
                x -> x instanceof TextView && ((TextView) x).getText().toString().contains(text));
        // Fails with the screen's texts when no TextView contains the text; after the click
        // Host.step is called before returning.
        assertTrue("no " + text + " in " + texts(Host.top()), v != null);
        v.performClick();
        Host.step();
    }
}
