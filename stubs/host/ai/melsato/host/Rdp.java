// Stand-in for the native side of the RDP client library LibFreeRDP and for the remote desktop
// behind it, which can't be had here: a Robolectric shadow of its native methods and of its static
// block. It connects only through a local port that the engine's stand-in made reachable (Pc
// answers there with the PC's name), accepts the user and password of the engine's settings, and
// answers through the library's own callbacks. Its desktop is a plain picture; the pointer, key,
// Unicode and clipboard events it takes are logged (Engine.events).
package ai.melsato.host;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.freerdp.freerdpcore.services.LibFreeRDP;

@Implements(LibFreeRDP.class)
public class Rdp {
    private static final class Session {
        String host = "", user = "", password = "", error = "";
        int port = 3389, width = 1024, height = 768;
    }

    private static final Map<Long, Session> sessions = new HashMap<>();
    private static long next = 1;

    @Implementation
    protected static void __staticInitializer__() {}

    private static synchronized Session session(long inst) { return sessions.get(inst); }

    @Implementation
    protected static synchronized long freerdp_new(Context context) {
        sessions.put(next, new Session());
        return next++;
    }

    @Implementation
    protected static synchronized void freerdp_free(long inst) { sessions.remove(inst); }

    /** Reads /v, /port, /u, /p and /size; refuses an argument it doesn't know the form of. */
    @Implementation
    protected static boolean freerdp_parse_arguments(long inst, String[] args) {
        Session s = session(inst);
        if (s == null) return false;
        try {
            for (int i = 1; i < args.length; i++) {
                String a = args[i];
                if (!a.startsWith("/") && !a.startsWith("+") && !a.startsWith("-")) return false;
                String value = a.indexOf(':') < 0 ? "" : a.substring(a.indexOf(':') + 1);
                if (a.startsWith("/v:")) s.host = value;
                else if (a.startsWith("/port:")) s.port = Integer.parseInt(value);
                else if (a.startsWith("/u:")) s.user = value;
                else if (a.startsWith("/p:")) s.password = value;
                else if (a.startsWith("/size:")) {
                    String[] wh = value.split("x");
                    s.width = Integer.parseInt(wh[0]);
                    s.height = Integer.parseInt(wh[1]);
                }
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Connects on its own thread, as the library does; tells the outcome through the callbacks. */
    @Implementation
    protected static boolean freerdp_connect(long inst) {
        Session s = session(inst);
        if (s == null) return false;
        new Thread(() -> {
            String pc = "";
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(s.host, s.port), 3000);
                socket.setSoTimeout(5000);
                String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                pc = line == null ? "" : line.trim();
            } catch (Exception ignored) {}
            if (pc.isEmpty()) s.error = "ERRCONNECT_CONNECT_FAILED";
            else if (!s.user.equals(Engine.setting("desktop.user", "")) || !s.password.equals(Engine.setting("desktop.password", "")))
                s.error = "ERRCONNECT_LOGON_FAILURE";
            else s.error = Engine.setting("desktop.error", "");
            if (!s.error.isEmpty()) {
                Engine.log("desktop: failed, " + s.error);
                call("OnConnectionFailure", inst);
                return;
            }
            Engine.log("desktop: " + s.user + " on " + pc + " at " + s.width + "x" + s.height);
            call("OnGraphicsResize", inst, s.width, s.height, 32);
            call("OnConnectionSuccess", inst);
            call("OnGraphicsUpdate", inst, 0, 0, s.width, s.height);
            String clip = Engine.setting("desktop.clipboard", "");
            if (!clip.isEmpty()) call("OnRemoteClipboardChanged", inst, clip);
        }, "rdp-" + inst).start();
        return true;
    }

    @Implementation
    protected static boolean freerdp_disconnect(long inst) {
        if (session(inst) == null) return false;
        Engine.log("desktop: disconnected");
        call("OnDisconnecting", inst);
        call("OnDisconnected", inst);
        return true;
    }

    @Implementation
    protected static String freerdp_get_last_error_string(long inst) {
        Session s = session(inst);
        return s == null ? "" : s.error;
    }

    /** The desktop's picture: blue, with a grey taskbar along the bottom. */
    @Implementation
    protected static boolean freerdp_update_graphics(long inst, Bitmap bitmap, int x, int y, int width, int height) {
        Session s = session(inst);
        if (s == null || width <= 0 || height <= 0) return false;
        int[] pixels = new int[width * height];
        for (int j = 0; j < height; j++)
            for (int i = 0; i < width; i++)
                pixels[j * width + i] = y + j >= s.height - 40 ? 0xFF3C3C3C : 0xFF1E4E79;
        bitmap.setPixels(pixels, 0, width, x, y, width, height);
        return true;
    }

    @Implementation
    protected static boolean freerdp_send_cursor_event(long inst, int x, int y, int flags) {
        return event(inst, String.format("pointer %d,%d %04x", x, y, flags));
    }

    @Implementation
    protected static boolean freerdp_send_key_event(long inst, int keycode, boolean down) {
        return event(inst, String.format("key %03x %s", keycode, down ? "down" : "up"));
    }

    @Implementation
    protected static boolean freerdp_send_unicodekey_event(long inst, int character, boolean down) {
        return event(inst, "unicode " + new String(Character.toChars(character)) + (down ? " down" : " up"));
    }

    @Implementation
    protected static boolean freerdp_send_clipboard_data(long inst, String data) {
        return event(inst, "clipboard " + data);
    }

    private static boolean event(long inst, String what) {
        if (session(inst) == null) return false;
        Engine.log("desktop: " + what);
        return true;
    }

    /** One of the library's callbacks, as the native side calls them. */
    private static void call(String name, Object... args) {
        for (Method m : LibFreeRDP.class.getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            try {
                m.setAccessible(true);
                m.invoke(null, args);
            } catch (Exception e) {
                throw new IllegalStateException(name + ": " + e.getCause(), e);
            }
            return;
        }
    }
}
