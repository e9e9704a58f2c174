// Stand-in for the PC behind the engine: what Cylalin.reach makes reachable on loopback. Each
// local port forwards to a port of the chosen PC, while the engine runs and that PC is online;
// otherwise the connection is dropped at once, as a dead forward does. Port 3389 is the PC's
// remote desktop: it greets with the PC's name (Rdp reads it). The others are its web server:
// its page at / and POST /api/bussa, which answers enter, or wait while someone else works on it.
package ai.melsato.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Pc {
    private static final Map<Integer, ServerSocket> open = new HashMap<>();
    private static final Pattern WHO = Pattern.compile("\"chi\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private Pc() {}

    /** Listens on host:local for the PC's port, once a process. */
    static synchronized void open(String host, int local, int port) throws Exception {
        if (open.containsKey(local)) return;
        ServerSocket server = new ServerSocket(local, 50, InetAddress.getByName(host));
        open.put(local, server);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s, port), "pc-" + port).start();
                } catch (Exception e) { return; }
            }
        }, "pc-listen-" + local);
        t.setDaemon(true);
        t.start();
    }

    private static void serve(Socket s, int port) {
        try (Socket socket = s) {
            String[] pc = Engine.pc(Engine.currentPC());
            if (pc == null || !"true".equals(pc[1])) return;   // nobody answers
            OutputStream out = socket.getOutputStream();
            if (port == 3389) { out.write((pc[0] + "\n").getBytes(StandardCharsets.UTF_8)); return; }
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String request = in.readLine();
            if (request == null) return;
            int length = 0;
            for (String h; (h = in.readLine()) != null && !h.isEmpty(); )
                if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
            char[] body = new char[length];
            for (int n = 0; n < length; ) { int k = in.read(body, n, length - n); if (k < 0) break; n += k; }
            String type = "text/html; charset=utf-8", answer;
            if (request.startsWith("POST /api/bussa")) {
                type = "application/json";
                answer = knock(pc, new String(body));
            } else {
                answer = page(pc);
            }
            Engine.log("pc " + pc[0] + ": " + request);
            byte[] b = answer.getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + b.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(b);
        } catch (Exception ignored) {}
    }

    /** Enter, unless someone other than the one knocking works on the PC. */
    static String knock(String[] pc, String body) {
        Matcher m = WHO.matcher(body);
        String who = m.find() ? m.group(1) : "";
        boolean busy = ("console".equals(pc[2]) || "remote".equals(pc[2])) && !pc[3].isEmpty() && !pc[3].equals(who);
        if (!busy) return "{\"entra\": true}";
        return "{\"entra\": false, \"minuti\": " + Engine.setting("busy.minutes", "5") + ", \"chi\": \""
                + pc[3].replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    /** The PC's own page: the parts that the app's scripts look for. */
    static String page(String[] pc) {
        String name = Engine.html(pc[0].toUpperCase());
        return "<!doctype html><html><head><meta charset='utf-8'><title>" + name + "</title></head>"
            + "<body style='background:#0B0F0C;color:#C8F0BE;font-family:sans-serif'><div id='casa'>"
            + "<h1>" + name + "</h1><a id='desktop' href='/apri-desktop'>Desktop</a>"
            + "<textarea id='testo'></textarea>"
            + "<button id='mic' onclick='window.MelsaToApp.dictate()'>Mic</button><button id='manda'>Send</button>"
            + "<button id='parla' onclick=\"window.MelsaToApp.speak(document.getElementById('testo').value,'')\">Read aloud</button>"
            + "<input type='file' multiple><div id='piede'></div></div></body></html>";
    }
}
