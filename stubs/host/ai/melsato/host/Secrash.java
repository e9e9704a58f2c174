// Stand-in for the native side of NativeCrash, the "secrash" library, whose signal handler can't
// run on a JVM: a Robolectric shadow of its two native methods. install(path) remembers where the
// report goes; crashNow() writes there the report that the handler writes when the process dies of
// a signal, and marks the process dead (the host program then ends the app).
package ai.melsato.host;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ai.melsato.app.NativeCrash;

@Implements(NativeCrash.class)
public class Secrash {
    private static String path;
    /** Set when the process died of a signal. */
    public static volatile boolean died;

    @Implementation
    protected static void install(String where) { path = where; }

    @Implementation
    protected static void crashNow() {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(("signal 11 (SIGSEGV), fault addr 0x0\nthread: main\n#00 pc 0000000000000000 crashNow\n")
                    .getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
        died = true;
        Engine.log("process: died of signal 11");
    }
}
