// Stand-in for the native side of the engine cylalin.Cylalin, which can't be had here: a
// Robolectric shadow of its native methods and of its static block. What it answers is computed
// from the settings file stubs/engine.properties (the system property melsato.engine), read again
// at each call. reach() brings up the stand-in PC (Pc) on loopback.
package ai.melsato.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cylalin.Cylalin;

@Implements(Cylalin.class)
public class Engine {
    private static boolean running;
    private static String pc = "", language = "auto", systemLanguage = "en";
    private static final List<String> events = new ArrayList<>();

    /** Back to a process that has just started. */
    public static synchronized void reset() {
        running = false;
        pc = "";
        language = "auto";   // the PC's ports stay, as DesktopActivity reaches its own once a process
        events();
    }

    /** What the stand-ins did that a run wants to see, since the last call. */
    public static List<String> events() {
        synchronized (events) { List<String> out = new ArrayList<>(events); events.clear(); return out; }
    }

    static void log(String what) { synchronized (events) { events.add(what); } }

    static File settingsFile() {
        return new File(System.getProperty("melsato.engine", "stubs/engine.properties"));
    }

    static Properties settings() {
        Properties p = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(settingsFile()), StandardCharsets.UTF_8)) {
            p.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("engine settings: " + e);
        }
        return p;
    }

    static String setting(String key, String otherwise) {
        String v = settings().getProperty(key, "").trim();
        return v.isEmpty() ? otherwise : v;
    }

    /** The account's PCs, each {name, online, state, who}. */
    static List<String[]> pcs() {
        List<String[]> out = new ArrayList<>();
        for (String row : setting("pcs", "").split(",")) {
            if (row.trim().isEmpty()) continue;
            String[] f = (row.trim() + "|||").split("\\|", -1);
            out.add(new String[] { f[0], f[1], f[2], f[3] });
        }
        return out;
    }

    static String[] pc(String name) {
        for (String[] m : pcs()) if (m[0].equalsIgnoreCase(name)) return m;
        return null;
    }

    static synchronized String currentPC() { return running ? pc : ""; }

    static boolean internet() { return !"false".equals(setting("internet", "true")); }

    /**
     * Robolectric runs this method instead of Cylalin's own static block, so with this empty body
     * none of that block runs.
     */
    @Implementation
    protected static void __staticInitializer__() {}

    // ------------------------------------------------------------------ texts

    private static String lang(Properties settings) {
        String l = "auto".equals(language) ? systemLanguage : language;
        return ("," + settings.getProperty("languages", "en") + ",").contains("," + l + ",") ? l : "en";
    }

    @Implementation
    protected static String text(String lang, String key) {
        Properties p = settings();
        String l = lang == null || lang.isEmpty() || "auto".equals(lang) ? lang(p) : lang;
        return p.getProperty(l + "." + key, p.getProperty("en." + key, key));
    }

    @Implementation
    protected static String languages() { return setting("languages", "en").replace(',', '\n'); }

    @Implementation
    protected static synchronized void setLanguage(String lang) { language = lang == null || lang.isEmpty() ? "auto" : lang; }

    @Implementation
    protected static synchronized void setSystemLang(String lang) { systemLanguage = lang; }

    @Implementation
    protected static String legalText() { return text("", "legal"); }

    @Implementation
    protected static String updateMessage(String why) {
        return why == null || why.isEmpty() ? text("", "update_failed") : text("", "update_failed") + " (" + why + ")";
    }

    // ---------------------------------------------------------------- account

    private static File accountFile(String accountDir) { return new File(accountDir, "account"); }

    private static String signedInAs(String accountDir) {
        try { return new String(Files.readAllBytes(accountFile(accountDir).toPath()), StandardCharsets.UTF_8).trim(); }
        catch (Exception e) { return ""; }
    }

    @Implementation
    protected static String signIn(String accountDir, String model, String email, String password) {
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) return text("", "acc_empty");
        if (!internet()) return text("", "no_internet");
        if (!email.trim().equalsIgnoreCase(setting("account.email", "")) || !password.equals(setting("account.password", "")))
            return text("", "acc_wrong");
        try {
            new File(accountDir).mkdirs();
            Files.write(accountFile(accountDir).toPath(), email.trim().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return e.toString();
        }
        log("engine: signed in as " + email.trim() + " from " + model);
        return "";
    }

    @Implementation
    protected static boolean signedIn(String accountDir) { return !signedInAs(accountDir).isEmpty(); }

    @Implementation
    protected static String accountName(String accountDir) {
        return signedIn(accountDir) ? setting("account.name", signedInAs(accountDir)) : "";
    }

    @Implementation
    protected static void forget(String accountDir, String netDir) {
        accountFile(accountDir).delete();
        log("engine: account forgotten");
    }

    @Implementation
    protected static String signInPage(String accountDir, String phrase, String version, String note) {
        String n = note == null || note.isEmpty() ? "" : text("", note);
        return "<!doctype html><meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1'>"
            + "<body style='background:#0B0F0C;color:#D8F5D0;font:16px sans-serif;padding:24px'>"
            + "<h2 style='color:#7CE08A'>" + text("", "acc_title") + "</h2>"
            + "<p id='note' style='color:#C8F0BE'>" + html(n) + "</p>"
            + "<input id='email' type='email' placeholder='" + text("", "acc_email") + "'><br>"
            + "<input id='password' type='password' placeholder='" + text("", "password") + "'><br>"
            + "<label><input id='keep' type='checkbox' checked> " + text("", "acc_remember") + "</label><br>"
            + "<button id='enter' onclick=\"var e=window.MelsaToApp.signIn(document.getElementById('email').value,"
            + "document.getElementById('password').value,document.getElementById('keep').checked);"
            + "document.getElementById('note').textContent=e\">" + text("", "acc_enter") + "</button>"
            + "<p style='color:#7FA67A'>MelsaToLink " + html(version) + "</p></body>";
    }

    static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;"); }

    // ---------------------------------------------------------------- network

    @Implementation
    protected static boolean internetOK() { return internet(); }

    @Implementation
    protected static void setInterfaces(String list) {}

    @Implementation
    protected static void setControl(String address) {}

    @Implementation
    protected static void setService(String address) { log("engine: service " + address); }

    @Implementation
    protected static synchronized void setPC(String name) { pc = name; }

    @Implementation
    protected static synchronized String startPerson(String accountDir, String netDir, String control, String me) throws Exception {
        String email = signedInAs(accountDir);
        if (email.isEmpty() || !email.equalsIgnoreCase(setting("account.email", ""))) throw new Exception(Cylalin.SignedOut);
        if (running) throw new Exception("already started");
        running = true;
        log("engine: started as " + me);
        return me + "@" + control;
    }

    @Implementation
    protected static synchronized void stop() {
        if (running) log("engine: stopped");
        running = false;
    }

    @Implementation
    protected static String machines() {
        StringBuilder out = new StringBuilder();
        for (String[] m : pcs()) out.append(String.join("|", m)).append('\n');
        return out.toString();
    }

    @Implementation
    protected static String machineNames() {
        StringBuilder out = new StringBuilder();
        for (String[] m : pcs()) out.append(m[0]).append('\n');
        return out.toString();
    }

    /** "true|ms" when the line to the PC is slow, else "false|0". */
    @Implementation
    protected static String lineInfo(String name) {
        String ms = setting("slow." + (name == null ? "" : name.toLowerCase(Locale.ROOT)), "0");
        return "0".equals(ms) ? "false|0" : "true|" + ms;
    }

    @Implementation
    protected static String pageQuery() { return "?lang=" + lang(settings()); }

    @Implementation
    protected static void reach(String local, long port) throws Exception {
        int colon = local.lastIndexOf(':');
        Pc.open(local.substring(0, colon), Integer.parseInt(local.substring(colon + 1)), (int) port);
    }

    @Implementation
    protected static String desktopTimeoutArg(String name) { return "/timeout:" + setting("desktop.timeout", "30000"); }

    // ----------------------------------------------------------------- update

    @Implementation
    protected static String updateAvailable(String version) {
        String newest = setting("version.newest", "");
        return internet() && newer(newest, version) ? newest : "";
    }

    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    private static int number(String s) {
        try { return Integer.parseInt(s.replaceAll("\\D.*", "")); } catch (NumberFormatException e) { return 0; }
    }

    @Implementation
    protected static String updateDownload(String path) {
        if (!internet()) return "download: no internet";
        File from = new File(setting("update.file", ""));
        if (!from.isFile()) return "download: " + from + " not found";
        try {
            Files.copy(from.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            return "download: " + e;
        }
        log("engine: downloaded " + from.length() + " bytes");
        return "";
    }

    // ---------------------------------------------------------------- crashes

    /** Delivers each report (*.crash) of dir to the settings' folder; a delivered one leaves dir. */
    @Implementation
    protected static long crashSendPending(String dir, String url, String accountDir, String version, String model) {
        File[] reports = new File(dir).listFiles((d, name) -> name.endsWith(".crash"));
        if (reports == null || !internet()) return 0;
        File inbox = new File(setting("crash.folder", "target/crash-inbox"));
        inbox.mkdirs();
        long sent = 0;
        for (File r : reports) {
            try {
                Files.move(r.toPath(), new File(inbox, r.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                sent++;
                log("engine: crash report " + r.getName() + " delivered to " + inbox);
            } catch (Exception ignored) {}
        }
        return sent;
    }
}
