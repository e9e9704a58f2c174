package ai.melsato.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the PC, through POST /api/bussa, whether the device may enter.
 *
 * Failure policy: any network error, non-200 reply or unreadable answer means "enter", so a
 * dead network never leaves the client stuck at the gate.
 *
 * No extra dependencies: JSON parsing by hand, POST with HttpURLConnection.
 */
public final class Knock {

    /** The answer. enter=true: go ahead. enter=false: wait {@code minutes} and retry;
     *  {@code who} is the name sent back by the PC. */
    public static final class Answer {
        public final boolean enter;
        public final int minutes;
        public final String who;
        Answer(boolean enter, int minutes, String who) {
            this.enter = enter; this.minutes = minutes; this.who = who != null ? who : "";
        }
        /** How long to wait before retrying: the cooldown, capped at 30 seconds. */
        public long waitMillis() { return enter ? 0 : Math.min(minutes * 60000L, 30000L); }
    }

    private static final Pattern ENTER = Pattern.compile("\"entra\"\\s*:\\s*(true|false)");
    private static final Pattern MINUTES = Pattern.compile("\"minuti\"\\s*:\\s*(\\d+)");
    // A JSON string value, escaped quotes and backslashes included; they are unescaped in parse().
    private static final Pattern WHO = Pattern.compile("\"chi\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private Knock() {}

    /** Tolerant parsing: if something isn't readable, enter anyway. */
    public static Answer parse(String json) {
        if (json == null) return new Answer(true, 0, "");
        Matcher e = ENTER.matcher(json);
        if (!e.find()) return new Answer(true, 0, "");
        boolean enter = "true".equals(e.group(1));
        int minutes = 0;
        Matcher m = MINUTES.matcher(json);
        if (m.find()) {
            try { minutes = Integer.parseInt(m.group(1)); } catch (NumberFormatException ignored) {}
        }
        if (!enter && minutes <= 0) minutes = 1;   // a refusal always waits at least a minute
        Matcher w = WHO.matcher(json);
        String who = w.find() ? w.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : "";
        return new Answer(enter, minutes, who);
    }

    private static String q(String s) {   // a JSON string literal
        return "\"" + (s == null ? "" : s).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static Answer knock(String base, String who, String from) {
        return knock(base, who, from, false);
    }

    /** The exact request body. */
    public static String body(String who, String from, boolean insist) {
        return "{\"chi\": " + q(who) + ", \"da\": " + q(from) +
                (insist ? ", \"insisti\": true" : "") + "}";
    }

    public static Answer knock(String base, String who, String from, boolean insist) {
        String body = body(who, from, insist);
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base + "/api/bussa").openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(8000);
            c.setReadTimeout(25000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            byte[] b = body.getBytes("UTF-8");
            OutputStream os = c.getOutputStream(); os.write(b); os.close();
            if (c.getResponseCode() != 200) return new Answer(true, 0, "");
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return parse(out.toString("UTF-8"));
        } catch (Exception e) {   // a failed request lets the device in
            return new Answer(true, 0, "");
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
