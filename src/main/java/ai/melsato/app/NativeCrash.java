package ai.melsato.app;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Native crash reports. The "secrash" library installs a handler that writes a report to
 * native-crash.txt when the process dies of a signal; at the next start {@link #rotate} turns
 * that file into a regular crash report.
 */
public final class NativeCrash {

    static final String FILE = "native-crash.txt";
    static final String TEST_MARK = "native-test";     // present when the crash was a deliberate test

    private static boolean loaded = false;

    private NativeCrash() {}

    /**
     * Loads the library and installs the handler. Returns false if that fails.
     */
    public static boolean installIn(File dir) {
        try {
            dir.mkdirs();
            System.loadLibrary("secrash");
            install(new File(dir, FILE).getAbsolutePath());
            loaded = true;
            return true;
        } catch (Throwable t) {
            Log.w("MelsaToCrash", "native hook not installed: " + t);
            return false;
        }
    }

    /**
     * Saves the native report left by the previous run as a crash report, prefixed with
     * {@code head}, and deletes it. Returns the saved file, or null if there was none.
     */
    public static File rotate(File dir, String head) {
        File report = new File(dir, FILE);
        File mark = new File(dir, TEST_MARK);
        if (!report.exists()) { mark.delete(); return null; }
        String origin = mark.exists() ? "test" : "native";
        mark.delete();
        try {
            String body = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
            report.delete();   // before saving, so a failing save does not repeat at every start
            return body.length() == 0 ? null : Crashes.save(dir, origin, head + body);
        } catch (Throwable t) {
            report.delete();
            return null;
        }
    }

    /** Marks the next report as a test and crashes the process, if the handler is loaded. */
    public static void testCrash(File dir) {
        try { new FileOutputStream(new File(dir, TEST_MARK)).close(); } catch (Throwable ignored) {}
        if (loaded) crashNow();
    }

    private static native void install(String path);

    private static native void crashNow();
}
