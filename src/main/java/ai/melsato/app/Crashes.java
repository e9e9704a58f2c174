package ai.melsato.app;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Crash reports: each is a file "*.crash" in {@link #dir}, saved when the app dies and sent
 * through the engine at the next start.
 */
final class Crashes {
    private Crashes() {}

    /** Saves a Java crash, then hands it on to the handler that was there before. */
    private static final class Handler implements Thread.UncaughtExceptionHandler {
        private final File dir;
        private final String version;
        private final Thread.UncaughtExceptionHandler before;

        Handler(File dir, String version, Thread.UncaughtExceptionHandler before) {
            this.dir = dir; this.version = version; this.before = before;
        }

        @Override public void uncaughtException(Thread t, Throwable e) {
            try {
                save(dir, "java", header(version, Build.MODEL, "Android " + Build.VERSION.RELEASE, "java")
                        + "thread: " + t.getName() + "\n" + stack(e));
            } catch (Throwable ignored) {}
            if (before != null) before.uncaughtException(t, e);
        }
    }

    /** Once a process: the Java handler, the native report of the last run, the native handler. */
    static void install(Context c, String version) {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        if (before instanceof Handler) return;
        File dir = dir(c);
        Thread.setDefaultUncaughtExceptionHandler(new Handler(dir, version, before));
        String origin = new File(dir, NativeCrash.TEST_MARK).exists() ? "test" : "native";
        NativeCrash.rotate(dir, header(version, Build.MODEL, "Android " + Build.VERSION.RELEASE, origin));
        NativeCrash.installIn(dir);
    }

    static File dir(Context c) {
        File dir = new File(c.getFilesDir(), "crashes");
        dir.mkdirs();
        return dir;
    }

    /** Writes a report; the name tells its origin and time. */
    static File save(File dir, String origin, String text) throws Exception {
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File f = new File(dir, origin + "-" + stamp + ".crash");
        for (int n = 2; f.exists(); n++) f = new File(dir, origin + "-" + stamp + "-" + n + ".crash");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    static String header(String version, String model, String os, String origin) {
        return "MelsaToLink " + version + "\nmodel: " + model + "\nos: " + os + "\norigin: " + origin
                + "\ntime: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date())
                + "\n\n";
    }

    static String stack(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    /** Sends the pending reports through the engine, which removes each one it delivers so that
     *  none goes twice. Returns how many went. */
    static int sendPending(File dir, String accountDir, String version) {
        try {
            return (int) cylalin.Cylalin.crashSendPending(dir.getAbsolutePath(), "", accountDir, version, Build.MODEL);
        } catch (Throwable t) {
            return 0;
        }
    }
}
