package ai.melsato.app;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A small lifecycle log kept in the app's own storage (life.log).
 *
 * Each process start reads the previous log: if it ended while the activity was still inside,
 * with no orderly exit recorded after it, the log is saved as a crash report. Then a new log
 * is started.
 */
final class Life {
    private static final int MAX = 12_000;   // past this size the file is cut to its last half
    private static boolean started = false;

    private Life() {}

    static File file(Context c) { return new File(c.getFilesDir(), "life.log"); }

    /** True when the last " inside " entry is not followed by " finishing=true", " update"
     *  or " removed": the process ended while the activity was in use. */
    static boolean endedInside(String log) {
        int d = log.lastIndexOf(" inside ");
        if (d < 0) return false;
        int eol = log.indexOf('\n', d);   // what came after that entry's own line
        String tail = eol < 0 ? "" : log.substring(eol);
        return !tail.contains(" finishing=true") && !tail.contains(" update") && !tail.contains(" removed");
    }

    /** The whole file as text, or "" if it cannot be read. */
    static String read(File f) {
        try { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }
        catch (Exception ignored) { return ""; }
    }

    // Called at start: saves the previous log as a report if it ended inside, then starts anew.
    static synchronized void created(Context c, String ver) {
        boolean again = started;   // true if this process already went through here
        started = true;
        try {
            // The log is this running process's own: neither a report nor a new start.
            if (again) { note(c, "created again in the same process"); return; }
            File f = file(c);
            String log = read(f);
            if (endedInside(log)) {
                Crashes.save(Crashes.dir(c), "life", Crashes.header(ver, Build.MODEL,
                        "Android " + Build.VERSION.RELEASE, "life") + log);
            }
            f.delete();
        } catch (Throwable ignored) {}
        note(c, "process " + android.os.Process.myPid() + " version " + ver);
    }

    /** Appends a timestamped line to the log and to logcat. */
    static synchronized void note(Context c, String what) {
        try {
            File f = file(c);
            if (f.length() > MAX) {   // keep the most recent part
                String all = read(f);
                try (FileOutputStream o = new FileOutputStream(f, false)) {
                    o.write(all.substring(all.length() - MAX / 2).getBytes(StandardCharsets.UTF_8));
                }
            }
            String line = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date())
                    + " " + what + "\n";
            try (FileOutputStream o = new FileOutputStream(f, true)) {
                o.write(line.getBytes(StandardCharsets.UTF_8));
            }
            Log.i("MelsaToLife", what);
        } catch (Throwable ignored) {}   // logging must never break the app
    }
}
