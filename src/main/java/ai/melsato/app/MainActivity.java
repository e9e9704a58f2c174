package ai.melsato.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class MainActivity extends Activity {
    /**
     * How long the choice screen keeps saying "searching" while no PC is listed, before it
     * switches to "no_pc". With the 5000 ms re-poll in renderChoice, that is about four more looks
     * at the list.
     */
    static final long SEARCH_PATIENCE_MS = 20000;


    // la lingua dell'interfaccia: "auto" segue il telefono; l'utente
    // la cambia nella rotella
    static String language(Context context) {
        return context.getSharedPreferences("melsato", MODE_PRIVATE).getString("language", "auto");
    }
    static void applyLanguage(Context context) {
        cylalin.Cylalin.setSystemLang(java.util.Locale.getDefault().getLanguage());
        cylalin.Cylalin.setLanguage(language(context));
    }

    private static final String LOCAL = "127.0.0.1:8765";
    // l'invio del messaggio (pulsante o Invio) ferma la dettatura
    private static final String SEND_STOPS_DICTATION_JS = "(function(){if(window.seDictHook)return;window.seDictHook=1;var stop=function(){if(window.MelsaToApp&&window.MelsaToApp.dictationStop)window.MelsaToApp.dictationStop();};document.addEventListener('click',function(e){var b=e.target&&e.target.closest&&e.target.closest('#manda');if(b)stop();},true);document.addEventListener('keydown',function(e){if(e.key==='Enter'&&!e.shiftKey&&e.target&&e.target.id==='testo')stop();},true);})()";

    private WebView page;
    private TextView status;
    private android.widget.LinearLayout waiting;  // la schermata di collegamento
    private android.widget.LinearLayout choice;  // la scelta del PC
    private Button desktopButton;  // la porta al desktop, visibile quando la pagina non risponde
    private Button otherButton;    // cambia PC, visibile quando c'e' piu' di uno
    private TextView contractLink; // il contratto, sempre a portata
    private String[][] shownMachines;  // la lista dei PC mostrata, per ridisegnare al cambio lingua
    /**
     * The fields below are volatile because the connection, sign-in and line threads read them
     * outside the main thread.
     */
    private volatile String pc = "";
    private volatile boolean failed = false;
    private volatile boolean ready = false;   // il collegamento e' arrivato
    // l'indirizzo locale della pagina
    private static String pageURL() {
        return "http://" + LOCAL + "/" + cylalin.Cylalin.pageQuery();
    }
    private static String t(String k) { return cylalin.Cylalin.text("", k); }
    private String selectedName = "";   // il PC toccato nella scelta, prima della conferma
    private long searchingSince = 0;    // da quando non si vede nessun PC
    private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
    // the failed page's reload, 5 s after the failure
    private final Runnable retryPage = () -> { failed = false; page.loadUrl(pageURL()); };

    // Durante l'aggiornamento non si collega nulla; connectGen scarta
    // i collegamenti superati.
    private volatile boolean updating = false;
    /**
     * Each startConnect takes the next number; a connect thread whose number is no longer current
     * must stop touching the interface (see stale).
     */
    private volatile int connectGen = 0;
    private int updateSession = -1;   // la sessione dell'installer, da interrogare
    private int updatePolls = 0;
    private final Runnable updatePoll = this::updateCheck;
    /**
     * null means the server has not been asked yet; "" means it was asked and there is no newer
     * version.
     */
    private volatile String updateVersion = null;   // l'aggiornamento si cerca una volta sola
    private TextToSpeech tts;          // la sintesi vocale del telefono
    private boolean ttsReady = false;
    private String pendingText, pendingLang;
    private boolean dictWarned = false;

    @Override @android.annotation.SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        Crashes.install(this, versionName());

        // Una seconda apertura dall'icona, con l'app gia' aperta, si chiude subito.
        boolean extra = !isTaskRoot() && getIntent() != null
                && Intent.ACTION_MAIN.equals(getIntent().getAction())
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER);
        // A duplicate never calls Life.created, so only the first instance records the start.
        if (!extra) Life.created(this, versionName());
        Life.note(this, "created root=" + isTaskRoot() + " saved=" + (saved != null));
        if (extra) {
            // Set before finish() so that onPause, onResume and onDestroy skip all their work for
            // this instance.
            this.duplicate = true;
            Life.note(this, "duplicate closed");
            finish(); return;
        }
        applyLanguage(this);
        // Read once and injected on every onPageFinished; it stays "" when the asset cannot be
        // read, and an empty script does nothing.
        dictJs = readAsset("dictation.js");

        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        // rispetta le barre di sistema
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(Brand.BACKGROUND);
        // i colori delle barre di sistema
        getWindow().setStatusBarColor(Brand.PANEL);
        getWindow().setNavigationBarColor(Brand.BACKGROUND);

        page = new WebView(this);
        page.setBackgroundColor(Brand.BACKGROUND);   // sotto alla pagina resta il nostro colore
        WebSettings s = page.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);

        // le funzioni del telefono che la pagina chiama
        page.addJavascriptInterface(new Object() {
            @android.webkit.JavascriptInterface
            public void dictate() {
                // JavascriptInterface methods run on a WebView background thread, so anything that
                // touches views or the recognizer is posted to the main looper.
                main.post(() -> { if (listening) stopDictation(); else startDictation(); });
            }

            // email e password validate dal server; il telefono le ricorda se richiesto
            @android.webkit.JavascriptInterface
            public String signIn(String email, String password, boolean keep) {
                // This runs on the JavaScript bridge thread and blocks it until the server
                // answers; "" means success and any other text is the error shown by the page.
                String error = cylalin.Cylalin.signIn(accountDir(), Build.MODEL, email, password);
                if (error.isEmpty()) {
                    Secrets secret = new Secrets(MainActivity.this);
                    // With keep off, both entries are stored as "", which signInSaved treats as no
                    // saved credentials.
                    secret.put("acc_email", keep ? email : "");
                    secret.put("acc_password", keep ? password : "");
                    // Wakes waitSignIn, which is blocked on the connect thread.
                    synchronized (signInLock) { signInDone = true; signInLock.notifyAll(); }
                }
                return error;
            }

            // la lingua scelta dalla pagina
            @android.webkit.JavascriptInterface
            public void setLanguage(String code) {
                getSharedPreferences("melsato", MODE_PRIVATE).edit().putString("language", code).apply();
                applyLanguage(MainActivity.this);
                android.util.Log.i("MelsaToApp", "language: " + code);
                // l'interfaccia del telefono segue subito la lingua scelta
                main.post(() -> { relabel(); if (signInShowing) showSignInPage(signInNote); });
            }

            // legge a voce con la sintesi del telefono
            @android.webkit.JavascriptInterface
            public void speak(String text, String lang) {
                main.post(() -> speakText(text, lang));
            }

            @android.webkit.JavascriptInterface
            public void stopSpeaking() {
                main.post(() -> { if (tts != null) tts.stop(); });
            }

            @android.webkit.JavascriptInterface
            public void dictationStop() { main.post(MainActivity.this::stopDictation); }
            // il pulsante del PC in alto: torna alla scelta dei PC
            @android.webkit.JavascriptInterface
            public void choosePage() { main.post(() -> showChoice(true)); }
            // il link del contratto
            @android.webkit.JavascriptInterface
            public void contract() { main.post(MainActivity.this::showContract); }
            // le impostazioni del desktop che riguardano il telefono
            @android.webkit.JavascriptInterface
            public void desktopSettings() { main.post(MainActivity.this::showDesktopSettings); }
            // la versione nuova, se il server ne ha una
            @android.webkit.JavascriptInterface
            public String updateCheck() { return updateAvailable(); }
            // l'aggiornamento dell'app; vuoto se l'installer si e' aperto
            @android.webkit.JavascriptInterface
            public String update() { return selfUpdate(); }
            // manda il motivo dell'errore in lingua a chi lo mostra
            @android.webkit.JavascriptInterface
            public String updateMessage(String code) { return cylalin.Cylalin.updateMessage(code == null ? "" : code); }
        }, "MelsaToApp");

        page.setWebChromeClient(new WebChromeClient() {
            // la pagina chiede un file: si apre il selettore
            // e i file scelti tornano alla pagina
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
                // A previous request still open must get an answer before it is replaced;
                // otherwise the WebView would keep waiting for a result that never comes.
                if (fileChooser != null) fileChooser.onReceiveValue(null);
                fileChooser = callback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                try {
                    startActivityForResult(Intent.createChooser(intent, null), PICK_FILES);
                    return true;
                } catch (android.content.ActivityNotFoundException e) {
                    fileChooser = null; callback.onReceiveValue(null);
                    return false;
                }
            }
        });

        page.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // la pagina vera e' arrivata: via la schermata di collegamento
                if (!failed && ready) {
                    android.util.Log.i("MelsaToApp", "page shown");
                    waiting.setVisibility(android.view.View.GONE);
                    desktopButton.setVisibility(android.view.View.GONE);
                    otherButton.setVisibility(android.view.View.GONE);
                }
                // il blocco 'soloapp' della pagina qui non serve
                view.evaluateJavascript("(function(){var o=document.getElementById('soloapp');if(o)o.style.display='none';})()", null);
                // lo script della dettatura
                view.evaluateJavascript(dictJs, null);
                // l'invio del messaggio ferma la dettatura
                view.evaluateJavascript(SEND_STOPS_DICTATION_JS, null);
                // e ogni pagina parte senza microfono
                stopDictation();
                // in alto: il PC, il pulsante per cambiarlo, e il contratto in basso
                if (!ready) return;   // e' la pagina di accesso: non si tocca
                // se la pagina non ha il blocco, lo fa il telefono
                view.evaluateJavascript(contractButtonJs(), null);
                // dove ci sono piu' PC si mostra quale si usa e si cambia;
                // con uno solo non c'e' da scegliere
                new Thread(() -> {
                    if (machineNames().length < 2) return;
                    main.post(() -> page.evaluateJavascript(otherButtonJs(pc), null));
                }, "other-pc").start();
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Errors on images, scripts and other sub-resources are ignored; only a failed
                // main page shows the waiting screen.
                if (!req.isForMainFrame()) return;
                failed = true;
                view.stopLoading();
                // si dice perche' la pagina non risponde: internet, linea lenta o finestra assente
                new Thread(() -> {
                    boolean hasInternet = cylalin.Cylalin.internetOK();
                    // lineInfo answers "true|<ms>" when the line is slow; the second field is the
                    // delay put into slow_line.
                    String line = hasInternet ? cylalin.Cylalin.lineInfo(pc) : "";
                    main.post(() -> status.setText(!hasInternet ? t("no_internet")
                            : line.startsWith("true|") ? String.format(t("slow_line"), pc.toUpperCase(), line.split("\\|")[1])
                            : String.format(t("no_window"), pc.toUpperCase())));
                }).start();
                // The desktop and switch buttons only make sense after the connection is up;
                // before that, only the status text shows.
                desktopButton.setVisibility(ready ? android.view.View.VISIBLE : android.view.View.GONE);
                otherButton.setVisibility(ready && machineNames().length > 1 ? android.view.View.VISIBLE : android.view.View.GONE);
                waiting.setVisibility(android.view.View.VISIBLE);
                // Reloads after 5 s. failed is cleared first so that the next onPageFinished can
                // hide the waiting screen again.
                main.postDelayed(retryPage, 5000);
            }

            // i link al desktop li apre il telefono
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                String link = req.getUrl().toString();
                // Remote-desktop links and /apri-desktop are never loaded in the WebView; they
                // open DesktopActivity for the current PC.
                if (link.startsWith("ms-rd:") || link.startsWith("rdp:") || link.contains("/apri-desktop")) {
                    openDesktop(); return true;
                }
                return false;
            }
        });

        // The page stays hidden until a PC is chosen or the sign-in page is shown, so the waiting
        // screen is the first thing seen.
        page.setVisibility(android.view.View.INVISIBLE);
        root.addView(page);

        // la schermata d'attesa: marchio, stato e pulsanti
        waiting = new android.widget.LinearLayout(this);
        waiting.setOrientation(android.widget.LinearLayout.VERTICAL);
        waiting.setGravity(android.view.Gravity.CENTER);
        waiting.setBackgroundColor(Brand.BACKGROUND);
        android.graphics.Bitmap mark = Brand.mark(this);
        if (mark != null) {
            android.widget.ImageView logo = new android.widget.ImageView(this);
            logo.setImageBitmap(mark);
            logo.setAdjustViewBounds(true);
            // 260 dp converted to pixels; at density 3.0 that is 780 px.
            int logoWidth = (int) (260 * getResources().getDisplayMetrics().density);
            waiting.addView(logo, new android.widget.LinearLayout.LayoutParams(
                    logoWidth, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        status = new TextView(this);
        status.setGravity(android.view.Gravity.CENTER);
        status.setTextSize(16);
        status.setTextColor(Brand.DIM);
        status.setTypeface(Brand.font(this));
        status.setPadding(48, 36, 48, 48);
        waiting.addView(status);
        status.setText(t("connecting"));

        // il desktop, mostrato quando la pagina non risponde
        desktopButton = new Button(this);
        desktopButton.setText(t("desk_title"));
        desktopButton.setAllCaps(false);
        desktopButton.setTextSize(16);
        desktopButton.setTypeface(Brand.font(this));
        desktopButton.setTextColor(Brand.BACKGROUND);
        desktopButton.setBackgroundColor(Brand.ACCENT);
        desktopButton.setPadding(56, 24, 56, 24);
        desktopButton.setVisibility(android.view.View.GONE);
        desktopButton.setOnClickListener(v -> openDesktop());
        waiting.addView(desktopButton);

        // cambio PC: si torna alla scelta
        otherButton = new Button(this);
        otherButton.setText("⇄  " + t("other_pc"));
        otherButton.setAllCaps(false);
        otherButton.setTextSize(14);
        otherButton.setTypeface(Brand.font(this));
        otherButton.setTextColor(Brand.DIM);
        otherButton.setBackgroundColor(Brand.BACKGROUND);
        otherButton.setVisibility(android.view.View.GONE);
        otherButton.setOnClickListener(v -> showChoice(true));
        waiting.addView(otherButton);

        // la scelta del PC
        choice = new android.widget.LinearLayout(this);
        choice.setOrientation(android.widget.LinearLayout.VERTICAL);
        choice.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        choice.setVisibility(android.view.View.GONE);
        waiting.addView(choice);

        // la versione dell'app
        TextView about = new TextView(this);
        about.setText("MelsaToLink " + versionName());
        about.setTextSize(12);
        about.setTextColor(Brand.BORDER);
        about.setTypeface(Brand.font(this));
        about.setGravity(android.view.Gravity.CENTER);
        about.setPadding(0, 48, 0, 12);
        waiting.addView(about);

        // un aggiornamento pronto si vede da qui e si fa da qui
        offerUpdate(waiting);

        // il contratto, a portata in ogni momento dell'avvio
        contractLink = new TextView(this);
        contractLink.setText(t("contract"));
        contractLink.setTextSize(13);
        contractLink.setTextColor(Brand.DIM);
        contractLink.setTypeface(Brand.font(this));
        contractLink.setGravity(android.view.Gravity.CENTER);
        contractLink.setPadding(48, 12, 48, 24);
        contractLink.setPaintFlags(contractLink.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        contractLink.setOnClickListener(v -> showContract());
        waiting.addView(contractLink);
        root.addView(waiting);

        setContentView(root);

        // prova: crash nativo
        if (getIntent().getBooleanExtra("nativecrash", false)) {
            main.postDelayed(() -> NativeCrash.testCrash(Crashes.dir(this)), 500);
            return;
        }
        // prova: crash Java sul thread dell'interfaccia
        if (getIntent().getBooleanExtra("crash", false)) {
            main.postDelayed(() -> { throw new IllegalStateException("test crash requested by check-link"); }, 500);
            return;
        }
        if (getIntent().getBooleanExtra("demo", false)) {
            android.util.Log.i("MelsaToApp", "demo");
            KeepAlive.on(this, "PUMA");
            Intent desktop = new Intent(this, DesktopActivity.class);
            desktop.putExtra("demo", true);
            desktop.putExtra("form", getIntent().getBooleanExtra("form", false));
            desktop.putExtra("pc", "PUMA");
            startActivity(desktop);
            return;
        }
        // prova dell'aggiornamento, con un servizio a scelta
        if (getIntent().getBooleanExtra("update", false)) {
            android.util.Log.i("MelsaToUpdate", "test: update requested");
            String service = getIntent().getStringExtra("service");
            // Another app can launch this activity too: only a debuggable build takes its service.
            boolean debuggable = (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if (debuggable && service != null && !service.isEmpty()) cylalin.Cylalin.setService(service);
            new Thread(() -> {
                String why = selfUpdate();
                android.util.Log.i("MelsaToUpdate", "test: update -> " + (why.isEmpty() ? "installer open" : why));
            }, "update").start();
        }
        // Registered before the connection starts and cleared in onDestroy, so an installer result
        // reaches only a live activity.
        UpdateReceiver.listener = (result, message, confirm) -> main.post(() -> onUpdateStatus(result, message, confirm));
        startConnect();

        // i rapporti di crash rimasti si mandano
        new Thread(() -> {
            int sent = Crashes.sendPending(Crashes.dir(this), accountDir(), versionName());
            if (sent > 0) {
                android.util.Log.i("MelsaToCrash", "sent " + sent);
                main.post(() -> android.widget.Toast.makeText(this,
                    "MelsaToLink closed because of an error last time. It has been reported.",
                    android.widget.Toast.LENGTH_LONG).show());
            }
        }, "crash-report").start();
    }

    // nomi e tabella dei PC, dal motore: una riga per PC,
    // "nome|online|stato|chi"
    private String[] machineNames() {
        String names = cylalin.Cylalin.machineNames();
        // A null or blank answer gives an empty array, never a single "" entry.
        return names == null || names.trim().isEmpty() ? new String[0] : names.trim().split("\n");
    }
    private String[][] machines() {
        String list = cylalin.Cylalin.machines();
        if (list == null || list.trim().isEmpty()) return new String[0][];
        String[] rows = list.trim().split("\n");
        String[][] out = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            // The -1 limit keeps empty trailing fields. Missing fields take defaults: "puma|true"
            // becomes {"puma","true","",""}. Every row therefore has four entries.
            String[] f = rows[i].split("\\|", -1);
            out[i] = new String[] { f[0], f.length > 1 ? f[1] : "false", f.length > 2 ? f[2] : "",
                    f.length > 3 ? f[3] : "" };
        }
        return out;
    }
    // una frase sola, nella lingua di chi legge
    static String presenceText(String state, String who) {
        // Only known states give a sentence; null or an unknown state gives "", and the caller
        // then adds no second line.
        if (state == null) return "";
        switch (state) {
            case "nobody": case "locked": case "away": return t("pc_free");
            case "console": case "remote":
                // Uses replace instead of String.format, so a user name containing '%' cannot
                // break the format.
                return t("pc_working").replace("%s", who == null || who.isEmpty() ? t("pc_someone") : who);
            default: return "";   // stato sconosciuto: non si scrive nulla
        }
    }

    // la barra in alto col PC in uso e il pulsante per cambiarlo
    static String otherButtonJs(String pc) {
        // Does nothing without #desktop, or when #se-other already exists, so repeated loads add
        // only one button. The PC name goes through js() and is set with textContent, so it is
        // never read as HTML.
        return "(function(){var d=document.getElementById('desktop');if(!d||document.getElementById('se-other'))return;"
            + "var bar=document.getElementById('se-bar');"
            + "if(!bar){bar=document.createElement('div');bar.id='se-bar';"
            + "bar.style.cssText='position:fixed;top:0;left:0;right:0;display:flex;align-items:center;justify-content:space-between;gap:12px;"
            + "padding:10px 16px;background:#0B0F0C;border-bottom:1px solid #2A3F2D;z-index:20;box-sizing:border-box;min-height:58px';"
            + "var n=document.createElement('div');n.id='se-pc';"
            + "n.style.cssText='display:flex;align-items:center;gap:10px;color:#C8F0BE;font-weight:600;font-size:16px;letter-spacing:.5px;min-width:0;white-space:nowrap;overflow:hidden';"
            + "n.innerHTML='<span style=\"width:10px;height:10px;border-radius:50%;background:#7CE08A;flex:none\"></span><span style=\"overflow:hidden;text-overflow:ellipsis\"></span>';"
            + "n.lastChild.textContent=" + js(pc == null ? "" : pc.toUpperCase(java.util.Locale.ROOT)) + ";bar.appendChild(n);document.body.appendChild(bar)}"
            + "var o=document.createElement('button');o.id='se-other';o.textContent='\\u21c4  '+" + js(t("other_pc")) + ";"
            + "o.style.cssText='flex:none;border:1px solid #7CE08A;border-radius:10px;background:#16241A;color:#C8F0BE;"
            + "font:inherit;font-size:15px;font-weight:600;padding:9px 14px;cursor:pointer';"
            + "o.onclick=function(){window.MelsaToApp.choosePage()};bar.appendChild(o);"
            // la barra e' fissa: i pannelli della pagina scendono sotto di lei
            + "['casa','elenco','chat'].forEach(function(x){var e=document.getElementById(x);if(e)e.style.top=bar.offsetHeight+'px'});})()";
    }
    // dopo un cambio lingua si riscrivono le voci
    private void relabel() {
        desktopButton.setText(t("desk_title"));
        otherButton.setText("⇄  " + t("other_pc"));
        if (contractLink != null) contractLink.setText(t("contract"));
        // The choice list is redrawn only while it is visible; shownMachines keeps the last list,
        // so redrawing does not ask the engine again.
        if (choice.getVisibility() == android.view.View.VISIBLE && shownMachines != null)
            renderChoice(shownMachines);
    }

    private String versionName() {
        // "?" when the package info cannot be read; that text still goes into the about line and
        // the crash headers.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    // la riga con la versione e il link del contratto nella pagina del desktop,
    // la rotella delle impostazioni e il pulsante dell'aggiornamento;
    // se la pagina ha gia' il suo 'se-contract' non si aggiunge nulla
    private String contractButtonJs() {
        // Does nothing without #desktop, or when the page already has its own #se-contract.
        return "(function(){var d=document.getElementById('desktop');if(!d||document.getElementById('se-contract'))return;"
            // la riga: versione e contratto
            + "var r=document.createElement('div');r.id='se-contract-row';r.style.cssText='display:flex;align-items:center;justify-content:center;gap:10px;color:#4A5A4C;font-size:12px;padding:4px;align-self:center;white-space:nowrap';"
            + "var v=document.createElement('span');v.textContent='MelsaToLink " + versionName().replace("\\", "").replace("'", "") + "';r.appendChild(v);"
            + "var c=document.createElement('button');c.id='se-contract';c.textContent=" + js(t("contract")) + ";c.style.cssText='border:0;background:transparent;color:#7FA67A;font:inherit;font-size:13px;padding:0;cursor:pointer;text-decoration:underline';"
            + "c.onclick=function(){window.MelsaToApp.contract()};r.appendChild(c);"
            // le impostazioni del desktop: la rotella accanto a 'parla'
            + "var pa=document.getElementById('parla');if(pa&&!document.getElementById('se-gear')){var g=document.createElement('button');g.id='se-gear';g.textContent='\u2699  '+" + js(t("settings")) + ";"
            + "g.style.cssText='border:0;background:transparent;color:#7FA67A;font:inherit;font-size:14px;padding:4px;cursor:pointer;align-self:center';"
            + "g.onclick=function(){window.MelsaToApp.desktopSettings()};pa.parentNode.insertBefore(g,pa.nextSibling);}"
            // nel piede della pagina se c'e', altrimenti dopo il pulsante del PC
            + "var pf=document.getElementById('piede');if(pf){pf.appendChild(r)}else{var o=document.getElementById('se-other')||d;o.parentNode.insertBefore(r,o.nextSibling);}"
            // il pulsante dell'aggiornamento, se ce n'e' uno
            + "var nv=" + js(updateAvailable()) + ";if(nv){var u=document.createElement('button');u.id='se-update';u.textContent=" + js(cylalin.Cylalin.text("", "update_to").replace("%s", updateAvailable())) + ";"
            + "u.style.cssText='border:1px solid #7CE08A;border-radius:8px;background:#1C3A22;color:#D8F5D0;font:inherit;font-size:12px;padding:3px 10px;cursor:pointer';"
            // disabilitato mentre aggiorna
            + "u.onclick=function(){u.disabled=true;u.textContent=" + js(cylalin.Cylalin.text("", "updating")) + ";"
            // il setTimeout lascia ridisegnare il pulsante prima della chiamata
            + "setTimeout(function(){var why=window.MelsaToApp.update();"
            // se l'installer non si e' aperto resta scritto il motivo
            + "if(why){u.disabled=false;u.textContent=window.MelsaToApp.updateMessage(why)}},50)};r.appendChild(u);}"
            + "})()";
    }

    // le impostazioni del desktop: dimensione del testo e lingua
    private void showDesktopSettings() {
        float d = getResources().getDisplayMetrics().density;
        android.content.SharedPreferences prefs = getSharedPreferences("DesktopActivity", MODE_PRIVATE);
        // la dimensione del testo si chiede in percentuale
        EditText textSize = new EditText(this);
        textSize.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        textSize.setSingleLine(true);
        textSize.setText(String.valueOf(DesktopSize.percent(
                prefs.getString("text_size", ""))));
        textSize.setSelectAllOnFocus(true);

        TextView textLabel = new TextView(this);
        // The 50–300 range is only shown to the user; this dialog does not check it, and the value
        // is saved through DesktopSize.percent.
        textLabel.setText(t("text_size") + "\n" + t("size_hint") + "  (50 - 300)");

        TextView languageLabel = new TextView(this);
        languageLabel.setText(t("language"));
        languageLabel.setPadding(0, (int) (14 * d), 0, 0);
        // Index 0 is always "auto". labels is filled in the same order, so a spinner position maps
        // straight back to codes.
        String[] codes = ("auto\n" + cylalin.Cylalin.languages()).split("\n");
        String[] labels = new String[codes.length];
        String current = language(this);
        int choice = 0;
        for (int i = 0; i < codes.length; i++) {
            if (i == 0) { labels[i] = t("lang_auto"); }
            else {
                java.util.Locale dl = new java.util.Locale(codes[i]);
                String name = dl.getDisplayLanguage(dl);
                // Each language is named in that language with a capital first letter ("it" →
                // "Italiano"); when Locale has no name for it, the code itself is shown.
                labels[i] = name.isEmpty() ? codes[i] : name.substring(0, 1).toUpperCase(dl) + name.substring(1);
            }
            // If the saved language is not in the list, the spinner starts on "auto".
            if (codes[i].equals(current)) choice = i;
        }
        android.widget.Spinner languageBox = new android.widget.Spinner(this);
        languageBox.setAdapter(new android.widget.ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, labels));
        languageBox.setSelection(choice);

        android.widget.LinearLayout body = new android.widget.LinearLayout(this);
        body.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pad = (int) (22 * d);
        body.setPadding(pad, (int) (10 * d), pad, 0);
        body.addView(textLabel);
        body.addView(textSize);
        body.addView(languageLabel);
        body.addView(languageBox);

        // se la password di questo PC e' salvata, si puo' scordare
        Secrets secrets = new Secrets(this);
        // Saved PC passwords are stored under "pw:" plus the PC name; with no PC chosen, the
        // forget link is not offered.
        String account = "pw:" + pc;
        if (!pc.isEmpty() && secrets.has(account)) {
            TextView forget = new TextView(this);
            forget.setText(t("forget"));
            forget.setPaintFlags(forget.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
            forget.setPadding(0, (int) (16 * d), 0, 0);
            forget.setOnClickListener(v -> { secrets.remove(account); forget.setText(t("forgotten")); forget.setOnClickListener(null); });
            body.addView(forget);
        }

        new android.app.AlertDialog.Builder(this)
            .setTitle(t("settings"))
            .setView(body)
            .setPositiveButton(t("save"), (dialog, which) -> {
                prefs.edit().putString("text_size",
                        String.valueOf(DesktopSize.percent(textSize.getText().toString()))).apply();
                String chosenLang = codes[languageBox.getSelectedItemPosition()];
                // The page is reloaded only when the language really changed; the text size alone
                // is just saved.
                if (!chosenLang.equals(current)) {
                    getSharedPreferences("melsato", MODE_PRIVATE).edit().putString("language", chosenLang).apply();
                    applyLanguage(this);
                    relabel();
                    page.loadUrl(pageURL());   // il desktop cambia lingua col telefono
                }
            })
            .setNegativeButton(t("close"), null)
            .show();
    }

    /**
     * Makes a single-quoted JS literal: backslashes first, then quotes, and newlines become spaces
     * because a literal cannot span lines. For example, it's becomes 'it\'s'. null becomes ''.
     */
    private static String js(String s) { return "'" + (s == null ? "" : s).replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ") + "'"; }

    // la versione nuova si chiede al server una volta sola
    private String updateAvailable() {
        // Any failure, including a Throwable from the engine, is stored as "" and not asked again
        // while this activity lives.
        if (updateVersion == null) {
            String answer = "";
            try { answer = cylalin.Cylalin.updateAvailable(versionName()); } catch (Throwable ignored) {}
            updateVersion = answer != null ? answer : "";
        }
        return updateVersion;
    }
    // l'aggiornamento: si ferma il collegamento e si apre l'installer
    private String selfUpdate() {
        // Set before anything else so that stale() at once disowns every connect thread and
        // showChoice refuses to run.
        updating = true;                  // nessun nuovo collegamento
        main.post(this::showUpdating);
        // The engine and the keep-alive are stopped before the download starts; they come back
        // only through updateAbandoned → startConnect.
        cylalin.Cylalin.stop();
        Life.note(this, "update");
        KeepAlive.off(this);
        android.util.Log.i("MelsaToUpdate", "connection stopped: the app thinks only about the update");
        String why;
        try {
            why = startUpdate();
        } catch (Throwable t) {
            why = "installer: " + t;
            android.util.Log.w("MelsaToUpdate", why, t);
            updateReport("installer: " + Crashes.stack(t));
        }
        // Any failure, thrown or returned, leads back to the app and a new connection; success
        // leaves the waiting screen up until the installer reports back.
        if (!why.isEmpty()) {
            final String report = why;
            main.post(() -> updateAbandoned("update failed: " + report));
        }
        return why;   // vuoto, se l'installer si e' aperto
    }

    // scarica l'APK e lo passa all'installer di sistema; vuoto se l'installer si e' aperto
    private String startUpdate() throws Exception {
        java.io.File apk = ApkProvider.file(this);
        String downloaded = cylalin.Cylalin.updateDownload(apk.getAbsolutePath());
        if (!downloaded.isEmpty()) {
            android.util.Log.w("MelsaToUpdate", downloaded);
            updateReport("download: " + downloaded);
            return downloaded;
        }
        android.util.Log.i("MelsaToUpdate", "downloaded " + apk.length() + " bytes, opening the installer");
        android.content.pm.PackageInstaller installer = getPackageManager().getPackageInstaller();
        android.content.pm.PackageInstaller.SessionParams params =
                new android.content.pm.PackageInstaller.SessionParams(
                        android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(getPackageName());
        params.setSize(apk.length());
        int id = installer.createSession(params);
        // Saved before commit because updateCheck in onResume may run while the installer is still
        // open.
        updateSession = id;      // si ricorda prima del commit, per interrogarla al ritorno
        updatePolls = 0;
        try (android.content.pm.PackageInstaller.Session session = installer.openSession(id)) {
            try (java.io.OutputStream out = session.openWrite("MelsaToLink.apk", 0, apk.length());
                 java.io.InputStream in = new java.io.FileInputStream(apk)) {
                // Copies the APK in 256 KiB blocks.
                byte[] buffer = new byte[262144];
                int count;
                while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
                // fsync makes the written bytes durable before the session is committed.
                session.fsync(out);
            }
            // l'esito dell'installazione arriva a UpdateReceiver
            android.content.Intent result = new android.content.Intent(this, UpdateReceiver.class)
                    .setAction(UpdateReceiver.ACTION).setPackage(getPackageName());
            // On API 31+ the PendingIntent must be mutable so the installer can add its status
            // extras; the session id as request code keeps one PendingIntent per session.
            int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT
                    | (android.os.Build.VERSION.SDK_INT >= 31
                            ? android.app.PendingIntent.FLAG_MUTABLE : 0);
            session.commit(android.app.PendingIntent.getBroadcast(this, id, result, flags).getIntentSender());
        } catch (Throwable t) {
            // una sessione non riuscita si abbandona
            try { installer.abandonSession(id); } catch (Throwable ignored) {}
            throw t;
        }
        android.util.Log.i("MelsaToUpdate", "installer session " + id + " committed");
        return "";   // l'installer e' aperto
    }

    // l'esito dell'installer: conferma richiesta, riuscita o rinuncia
    private void onUpdateStatus(int s, String message, android.content.Intent confirm) {
        // The installer needs the user to confirm: its own activity is started, and the final
        // status arrives later through the same listener.
        if (s == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
            if (confirm == null) { updateAbandoned("installer asked for a confirmation without a window"); return; }
            try { startActivity(confirm); }   // la finestra di conferma dell'installer
            catch (Throwable t) {
                updateReport("confirm: " + Crashes.stack(t));
                updateAbandoned("confirm window: " + t);
            }
            return;   // si attende la conferma
        }
        // On success nothing is done here; the app goes back to the app only on failure.
        if (s == android.content.pm.PackageInstaller.STATUS_SUCCESS) {
            android.util.Log.i("MelsaToUpdate", "installed");
            return;
        }
        String why = UpdateReceiver.name(s)
                + (message == null || message.isEmpty() ? "" : ": " + message);
        // la rinuncia dell'utente non si segnala
        if (s != android.content.pm.PackageInstaller.STATUS_FAILURE_ABORTED) {
            updateReport("installer: " + why);
            android.widget.Toast.makeText(this,
                    cylalin.Cylalin.updateMessage(why), android.widget.Toast.LENGTH_LONG).show();
        }
        updateAbandoned("installer closed without updating (" + why + ")");
    }

    // un rapporto dell'aggiornamento fallito, con lo spazio libero
    private void updateReport(String detail) {
        try {
            java.io.File apk = ApkProvider.file(this);
            java.io.File dir = apk.getParentFile();
            // Free space in whole MB (1536 MiB shows as 1536); -1 when the APK file has no parent
            // directory.
            long free = dir == null ? -1 : dir.getUsableSpace() / (1024 * 1024);
            Crashes.save(Crashes.dir(this), "update",
                Crashes.header(versionName(), Build.MODEL, "Android " + Build.VERSION.RELEASE, "update")
                + detail + "\n\n"
                + "free space: " + free + " MB\n");
        } catch (Throwable ignored) {}
    }

    // la schermata d'attesa mentre l'installer e' aperto
    private void showUpdating() {
        page.stopLoading();
        page.setVisibility(android.view.View.INVISIBLE);
        choice.setVisibility(android.view.View.GONE);
        desktopButton.setVisibility(android.view.View.GONE);
        otherButton.setVisibility(android.view.View.GONE);
        status.setText(cylalin.Cylalin.text("", "updating"));
        waiting.setVisibility(android.view.View.VISIBLE);
        android.util.Log.i("MelsaToUpdate", "installer open: the app waits");
    }

    // Al ritorno dall'installer: se la sessione non c'e' piu' l'aggiornamento
    // non e' avvenuto e si torna all'app; altrimenti si riguarda ogni secondo,
    // per un minuto al massimo.
    private void updateCheck() {
        // Runs only while an update is in progress, from onResume and then every second, as one
        // chain however often the app comes back; before the download made a session, there is
        // none to ask yet.
        main.removeCallbacks(updatePoll);
        if (!updating || updateSession < 0) return;
        android.content.pm.PackageInstaller.SessionInfo info = null;
        try { info = getPackageManager().getPackageInstaller().getSessionInfo(updateSession); }
        catch (Throwable ignored) {}
        // A session that cannot be found means the installer has already finished or given up
        // without replacing the app.
        if (info == null) { updateAbandoned("installer closed without updating"); return; }
        // 60 checks one second apart give about a minute.
        if (++updatePolls >= 60) {   // un minuto senza toccare la finestra
            updateAbandoned("installer still open after a minute: back to the app");
            return;
        }
        main.postDelayed(updatePoll, 1000);
    }

    // si torna all'app e ci si ricollega
    private void updateAbandoned(String why) {
        // Both the installer result and the polling can end up here; only the first call resets
        // and reconnects.
        if (!updating) return;   // una volta sola
        updating = false;
        updateSession = -1;
        android.util.Log.i("MelsaToUpdate", why + ": back to the app, connecting again");
        // The PC is forgotten, so after reconnecting showChoice(false) picks it again from
        // last_pc.
        ready = false;
        failed = false;
        pc = "";
        page.setVisibility(android.view.View.INVISIBLE);
        choice.setVisibility(android.view.View.GONE);
        status.setText(t("connecting"));
        waiting.setVisibility(android.view.View.VISIBLE);
        startConnect();
    }

    // chiede al server in un altro thread; il pulsante compare solo se c'e' una versione nuova
    private void offerUpdate(android.widget.LinearLayout where) {
        new Thread(() -> {
            String version = updateAvailable();
            // With no newer version, no button is added.
            if (version.isEmpty()) return;
            main.post(() -> {
                Button update = new Button(this);
                update.setText(cylalin.Cylalin.text("", "update_to").replace("%s", version));
                update.setAllCaps(false);
                update.setTextSize(14);
                update.setTypeface(Brand.font(this));
                update.setTextColor(Brand.BACKGROUND);
                update.setBackgroundColor(Brand.ACCENT);
                update.setPadding(40, 16, 40, 16);
                update.setOnClickListener(v -> {
                    update.setEnabled(false);
                    update.setText(cylalin.Cylalin.text("", "updating"));
                    // selfUpdate blocks on the download, so it runs on its own thread; the button
                    // is re-enabled only when the installer did not open.
                    new Thread(() -> { String why = selfUpdate(); main.post(() -> { if (!why.isEmpty()) { update.setEnabled(true); update.setText(cylalin.Cylalin.updateMessage(why)); } }); }, "update").start();
                });
                where.addView(update);
            });
        }, "update-check").start();
    }

    // il contratto a tutto schermo, col testo dato dal motore
    private void showContract() {
        Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
        WebView page = new WebView(this);
        page.setBackgroundColor(Brand.BACKGROUND);
        // The legal text is HTML-escaped, so inside the <pre> it shows exactly as given, with its
        // line breaks.
        String text = android.text.TextUtils.htmlEncode(cylalin.Cylalin.legalText());
        page.loadDataWithBaseURL(null,
                "<!doctype html><meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1'>"
                + "<body style='margin:0;padding:18px;background:#0B0F0C;color:#D8F5D0;font:13px/1.45 monospace'>"
                + "<div id='title' style='color:#C8F0BE;font-weight:600;font-size:16px;margin-bottom:12px'>"
                + android.text.TextUtils.htmlEncode(t("contract")) + "</div>"
                + "<pre id='text' style='margin:0;white-space:pre-wrap;word-break:break-word;font:inherit'>" + text + "</pre></body>",
                "text/html", "UTF-8", null);
        android.widget.FrameLayout frame = new android.widget.FrameLayout(this);
        frame.setFitsSystemWindows(true);
        frame.setBackgroundColor(Brand.BACKGROUND);
        frame.addView(page);
        d.setContentView(frame);
        d.show();
        android.util.Log.d("MelsaToContract", "shown");
    }

    // il PC non si indovina: se ce n'e' uno solo si va li', altrimenti si sceglie
    private void showChoice(boolean ask) {
        // Blocked during the update because choosing a PC would load the page and start the
        // keep-alive again.
        if (updating) return;   // durante l'aggiornamento niente scelta
        String[][] found = machines();
        String last = getSharedPreferences("melsato", MODE_PRIVATE).getString("last_pc", "");
        if (!ask) {
            // With exactly one PC there is nothing to choose.
            if (found.length == 1) { usePC(found[0][0]); return; }
            // l'ultimo PC usato si riapre da solo
            for (String[] m : found) if (m[0].equals(last)) { usePC(last); return; }
        }
        selectedName = "";
        renderChoice(found);
    }

    private void renderChoice(String[][] found) {
        main.removeCallbacks(retryPage);   // the list replaces a failed page: it is not reloaded behind it,
        failed = false;                    // neither by the retry nor on coming back
        shownMachines = found;
        page.setVisibility(android.view.View.INVISIBLE);
        // senza PC si cerca per un po', poi si dice che non ce ne sono
        if (found.length == 0 && searchingSince == 0) searchingSince = android.os.SystemClock.elapsedRealtime();
        if (found.length > 0) searchingSince = 0;
        boolean searching = found.length == 0 && android.os.SystemClock.elapsedRealtime() - searchingSince < SEARCH_PATIENCE_MS;
        status.setText(t(found.length == 0 ? (searching ? "searching" : "no_pc") : "which_pc"));
        desktopButton.setVisibility(android.view.View.GONE);
        otherButton.setVisibility(android.view.View.GONE);
        choice.removeAllViews();
        float d = getResources().getDisplayMetrics().density;
        for (String[] entry : found) {
            String name = entry[0];
            boolean online = "true".equals(entry[1]);
            boolean selected = name.equals(selectedName);
            // chi sta usando il PC, se e' online
            String presence = online && entry.length > 3 ? presenceText(entry[2], entry[3]) : "";
            Button b = new Button(this);
            // pallino pieno se online, vuoto se no
            String mark = online ? "●  " : "○  ";
            b.setText(mark + name.toUpperCase()
                + (online ? (presence.isEmpty() ? "" : "\n" + presence) : ("   (" + t("pc_offline") + ")")));
            b.setAllCaps(false);
            b.setTextSize(17);
            b.setTypeface(Brand.font(this));
            b.setTextColor(selected ? Brand.ON_ACCENT : Brand.TEXT);
            b.setBackgroundColor(selected ? Brand.ACCENT : Brand.PANEL);
            int pad = (int) (22 * d);
            b.setPadding(pad, (int) (14 * d), pad, (int) (14 * d));
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams((int) (300 * d), android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, (int) (6 * d), 0, (int) (6 * d));
            // First tap selects the PC and redraws the list; a second tap on the same PC confirms
            // it.
            b.setOnClickListener(v -> {
                if (name.equals(selectedName)) usePC(name);   // secondo tocco: conferma
                else { selectedName = name; renderChoice(found); }
            });
            choice.addView(b, lp);
        }
        if (found.length > 0) {
            Button next = new Button(this);
            next.setText(t("next"));
            next.setAllCaps(false);
            next.setTextSize(16);
            next.setTypeface(Brand.font(this));
            // This local ready refers only to the Next button; it is not the connection field.
            boolean ready = !selectedName.isEmpty();
            next.setEnabled(ready);
            next.setTextColor(ready ? Brand.ON_ACCENT : Brand.DIM);
            next.setBackgroundColor(ready ? Brand.ACCENT : Brand.BORDER);
            int pad = (int) (26 * d);
            next.setPadding(pad, (int) (12 * d), pad, (int) (12 * d));
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, (int) (18 * d), 0, 0);
            next.setOnClickListener(v -> { if (!selectedName.isEmpty()) usePC(selectedName); });
            choice.addView(next, lp);
        }
        // si torna al PC di prima
        if (!pc.isEmpty()) {
            final String attuale = pc;
            Button back = new Button(this);
            back.setText(t("back"));
            back.setAllCaps(false);
            back.setTextSize(14);
            back.setTypeface(Brand.font(this));
            back.setTextColor(Brand.DIM);
            back.setBackgroundColor(Brand.BACKGROUND);
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, (int) (10 * d), 0, 0);
            back.setOnClickListener(v -> usePC(attuale));
            choice.addView(back, lp);
        }
        choice.setVisibility(android.view.View.VISIBLE);
        waiting.setVisibility(android.view.View.VISIBLE);
        // While the list is empty and no PC is in use, the engine is asked again every 5 s.
        if (found.length == 0) main.postDelayed(() -> { if (pc.isEmpty()) showChoice(true); }, 5000);
    }

    private void usePC(String name) {
        // pc is set before the load, so callbacks for this page (errors, slow line) refer to the
        // new PC.
        pc = name;
        cylalin.Cylalin.setPC(name);
        getSharedPreferences("melsato", MODE_PRIVATE).edit().putString("last_pc", name).apply();
        keepAlive(name);
        choice.setVisibility(android.view.View.GONE);
        // Cleared so that onPageFinished for this load can hide the waiting screen.
        failed = false;
        status.setText(String.format(t("connecting_to"), name.toUpperCase()));
        page.loadUrl(pageURL());
        page.setVisibility(android.view.View.VISIBLE);
        sayIfSlow(name);
    }

    // tiene viva la sessione e chiede una volta il permesso delle notifiche
    private void keepAlive(String pc) {
        Life.note(this, "inside " + pc);
        KeepAlive.on(this, pc);
        android.content.SharedPreferences prefs = getSharedPreferences("melsato", MODE_PRIVATE);
        // Asked at most once ever, on API 33+; the flag is saved before asking, so a refusal is
        // never asked again.
        if (android.os.Build.VERSION.SDK_INT >= 33
                && !prefs.getBoolean("asked_notifications", false)
                && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            prefs.edit().putBoolean("asked_notifications", true).apply();
            requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 7304);
        }
    }

    // se la linea col PC e' lenta lo si dice mentre si aspetta
    private void sayIfSlow(String pc) {
        new Thread(() -> {
            String line = cylalin.Cylalin.lineInfo(pc);
            if (!line.startsWith("true|")) return;
            String ms = line.split("\\|")[1];
            main.post(() -> {
                // A late answer is shown only if the same PC is still current and the waiting
                // screen is still up.
                if (pc.equals(this.pc) && waiting.getVisibility() == android.view.View.VISIBLE)
                    status.setText(String.format(t("slow_line"), pc.toUpperCase(), ms));
            });
        }, "line").start();
    }

    private String netDir() { return getFilesDir().getAbsolutePath() + "/net-person"; }

    private String accountDir() { return getFilesDir().getAbsolutePath() + "/account"; }

    // si riaccede da soli con email e password salvate.
    // Una password respinta si scorda e si richiede, senza insistere.
    private boolean signInSaved() {
        Secrets secret = new Secrets(this);
        String email = secret.get("acc_email"), password = secret.get("acc_password");
        // Missing or cleared credentials mean the sign-in page is needed.
        if (email.isEmpty() || password.isEmpty()) return false;
        String error = cylalin.Cylalin.signIn(accountDir(), Build.MODEL, email, password);
        if (error.isEmpty()) return true;
        android.util.Log.d("MelsaToAccount", "saved sign-in refused: " + error);
        // Only the password is removed; the email stays saved.
        secret.remove("acc_password");
        return false;
    }

    private final Object signInLock = new Object();
    private boolean signInDone;
    private volatile boolean signInShowing = false;
    private String signInNote = "";   // la nota mostrata nella pagina di accesso

    // mostra la pagina di accesso e aspetta che l'utente entri
    private void waitSignIn(String note, int gen) throws InterruptedException {
        // Reset before the page is shown, so an earlier successful sign-in does not end this wait.
        synchronized (signInLock) { signInDone = false; }
        signInShowing = true;
        main.post(() -> { if (!stale(gen)) showSignInPage(note); });
        synchronized (signInLock) {
            while (!signInDone) {
                // Waits one second at a time so that a superseded connection or an update is
                // noticed; signIn's notifyAll wakes it sooner.
                signInLock.wait(1000);
                if (stale(gen)) return;   // collegamento superato
            }
        }
        signInShowing = false;
        signInNote = "";
        // si torna alla schermata di collegamento
        main.post(() -> {
            if (stale(gen)) return;
            page.setVisibility(android.view.View.INVISIBLE);
            status.setText(t("connecting"));
            waiting.setVisibility(android.view.View.VISIBLE);
        });
    }

    // la pagina di accesso la da' il motore, nella lingua scelta
    private void showSignInPage(String note) {
        String html = cylalin.Cylalin.signInPage(accountDir(), "", versionName(), note == null ? "" : note);
        android.util.Log.i("MelsaToApp", "sign-in page shown");
        choice.setVisibility(android.view.View.GONE);
        page.loadDataWithBaseURL("https://app.linkapp.example/", html, "text/html", "utf-8", null);
        page.setVisibility(android.view.View.VISIBLE);
        waiting.setVisibility(android.view.View.GONE);
    }

    private void openDesktop() {
        Intent intent = new Intent(this, DesktopActivity.class);
        intent.putExtra("pc", pc);
        intent.putExtra("who", cylalin.Cylalin.accountName(accountDir()));
        startActivity(intent);
        // tornando indietro si riprende da qui
    }

    private void startConnect() {
        // Starting a new connection makes every older one stale, because they compare their gen
        // with connectGen.
        int gen = ++connectGen;   // un solo collegamento per volta: un nuovo lo rende superato
        new Thread(() -> connect(gen), "cylalin").start();
    }
    // un collegamento superato o l'aggiornamento in corso non toccano piu' l'interfaccia
    private boolean stale(int gen) {
        // True also during an update, so no connect thread touches the interface then.
        return updating || gen != connectGen;
    }
    private void connect(int gen) {
        long t0 = System.currentTimeMillis();
        try {
            String[] cfg = config();
            cylalin.Cylalin.setInterfaces(interfaces());
            cylalin.Cylalin.setControl(cfg[0]);
            // senza internet si aspetta che torni
            if (!cylalin.Cylalin.internetOK()) {
                main.post(() -> { if (!stale(gen)) status.setText(t("no_internet")); });
                // Checks every 3 s until internet is back, and leaves as soon as this connection
                // is superseded.
                while (!cylalin.Cylalin.internetOK()) {
                    Thread.sleep(3000);
                    if (stale(gen)) return;
                }
                main.post(() -> { if (!stale(gen)) status.setText(t("connecting")); });
                // The time printed in "Connected in" is counted from when the network was ready,
                // so the wait for internet is not included.
                t0 = System.currentTimeMillis();   // il tempo conta da rete pronta
            }
            // The model becomes a lowercase name, with every character that is not a letter or
            // digit turned into '-'. "Pixel 7" gives "phone-pixel-7".
            String me = "phone-" + Build.MODEL.replaceAll("[^A-Za-z0-9]", "-").toLowerCase();
            // senza un accesso valido si chiedono email e password
            int startTries = 0;
            while (true) {
                if (stale(gen)) return;
                // Sign-in is asked only when the engine is not signed in and the saved credentials
                // are missing or refused.
                if (!cylalin.Cylalin.signedIn(accountDir()) && !signInSaved()) {
                    waitSignIn(signInNote, gen);
                    if (stale(gen)) return;
                }
                String url;
                try {
                    url = cylalin.Cylalin.startPerson(accountDir(), netDir(), cfg[0], me);
                    // un collegamento superato si ferma subito
                    if (stale(gen)) { cylalin.Cylalin.stop(); return; }
                } catch (Exception e) {
                    if (stale(gen)) return;
                    // The account was signed out on the server: local state and the password are
                    // dropped, and the loop shows the sign-in page with the "acc_out" note.
                    if (e.getMessage() != null && e.getMessage().contains("signed out")) {
                        cylalin.Cylalin.forget(accountDir(), netDir());
                        new Secrets(this).remove("acc_password");
                        signInNote = "acc_out";
                        continue;   // si richiede l'accesso
                    }
                    // il motore precedente non e' ancora fermo: si riprova fino a venti volte
                    if (e.getMessage() != null && e.getMessage().contains("already started")) {
                        // Up to 20 tries 500 ms apart, about 10 s in total; after that the error
                        // reaches the outer catch and shows could_not.
                        if (++startTries < 20) { Thread.sleep(500); continue; }
                    }
                    throw e;
                }
                // le porte locali della pagina
                for (int port = 8765; port <= 8769; port++)
                    cylalin.Cylalin.reach("127.0.0.1:" + port, port);
                long elapsedMs = System.currentTimeMillis() - t0;
                android.util.Log.i("MelsaToApp", "connected in " + elapsedMs + " ms");
                main.post(() -> {
                    if (stale(gen)) return;
                    status.setText("Connected in " + elapsedMs + " ms (" + url + ")");
                    ready = true;
                    // ready is set before showChoice, so onPageFinished for the desktop page can
                    // hide the waiting screen.
                    showChoice(false);   // l'ultimo PC si riapre da solo
                });
                return;
            }
        } catch (Exception e) {
            if (stale(gen)) return;
            android.util.Log.w("MelsaToApp", "could not connect: " + e.getMessage());
            main.post(() -> { if (!stale(gen)) status.setText(t("could_not")); });
        }
    }

    private String[] config() throws Exception {
        // The asset must have at least three lines. A shorter file makes readLine return null, and
        // the resulting exception ends connect with could_not. Only the first line is used here.
        java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(getAssets().open("config.txt"), "UTF-8"));
        String[] out = new String[3];
        for (int i = 0; i < 3; i++) out[i] = r.readLine().trim();
        r.close();
        return out;
    }

    // le interfacce di rete per il motore: una riga ciascuna, con gli indirizzi
    private static String interfaces() {
        StringBuilder out = new StringBuilder();
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                out.append(nic.getName()).append('|').append(nic.getIndex()).append('|').append(nic.getMTU())
                   .append('|').append(nic.isUp()).append('|').append(nic.isLoopback()).append('|')
                   .append(nic.isPointToPoint()).append('|').append(nic.supportsMulticast()).append('|');
                boolean first = true;
                for (InterfaceAddress ia : nic.getInterfaceAddresses()) {
                    String a = ia.getAddress().getHostAddress();
                    int cut = a.indexOf('%');
                    // "fe80::1%wlan0" becomes "fe80::1".
                    if (cut >= 0) a = a.substring(0, cut);       // senza lo scope id
                    if (!first) out.append(',');
                    out.append(a).append('/').append(ia.getNetworkPrefixLength());
                    first = false;
                }
                out.append('\n');
            }
        } catch (Exception e) { /* meglio le interfacce viste che nessuna */ }
        return out.toString();
    }

    // il caricamento avviene al primo bisogno: finche' non si chiede nulla non consuma
    private void speakText(String text, String lang) {
        // The engine is created at the first request; until it is ready, only the latest request
        // is kept.
        if (tts == null) {
            pendingText = text; pendingLang = lang;
            tts = new TextToSpeech(this, status -> main.post(() -> {
                ttsReady = status == TextToSpeech.SUCCESS;
                // If the engine does not start, the page is still told that reading ended, so it
                // does not wait forever.
                if (!ttsReady) { page.evaluateJavascript("window.seLettoFine&&window.seLettoFine()", null); return; }
                // a fine lettura, o in caso d'errore, la pagina lo sa
                tts.setOnUtteranceProgressListener(new android.speech.tts.UtteranceProgressListener() {
                    @Override public void onStart(String id) { }
                    @Override public void onDone(String id) { finish(id); }
                    @Override public void onError(String id) { finish(id); }
                    // Only the piece marked "last" ends the reading for the page; the earlier
                    // pieces say nothing.
                    private void finish(String id) { if ("last".equals(id)) main.post(() -> page.evaluateJavascript("window.seLettoFine&&window.seLettoFine()", null)); }
                });
                // Once ready, the waiting text is spoken through the normal path below.
                if (pendingText != null) { String t = pendingText, l = pendingLang; pendingText = null; speakText(t, l); }
            }));
            return;
        }
        if (!ttsReady) { pendingText = text; pendingLang = lang; return; }
        // A new request stops the current reading and drops anything still queued.
        tts.stop();
        // With no language given, Italian is used.
        tts.setLanguage(java.util.Locale.forLanguageTag(lang == null || lang.isEmpty() ? "it" : lang));
        // la sintesi ha un limite di caratteri per richiesta:
        // si divide sui confini di frase, ogni pezzo sotto il limite.
        java.util.List<String> chunks = new java.util.ArrayList<>();
        // With a platform limit of 4000, max is 3000; with a limit of 2000, it is 1999.
        int max = Math.min(3000, TextToSpeech.getMaxSpeechInputLength() - 1);
        StringBuilder cur = new StringBuilder();
        // Splits after . ! ? ; : followed by spaces, or at line breaks; the lookbehind keeps the
        // punctuation in each sentence.
        for (String s : text.split("(?<=[.!?;:])\\s+|\\n+")) {
            // A new piece starts only when adding the sentence would pass max; a single sentence
            // longer than max is not cut and goes alone.
            if (cur.length() + s.length() + 1 > max && cur.length() > 0) { chunks.add(cur.toString()); cur.setLength(0); }
            cur.append(s).append(' ');
        }
        if (cur.toString().trim().length() > 0) chunks.add(cur.toString());
        for (int i = 0; i < chunks.size(); i++)
            tts.speak(chunks.get(i), TextToSpeech.QUEUE_ADD, null, i == chunks.size() - 1 ? "last" : "p" + i);
        // For empty or blank text nothing is spoken, so the page is told at once that reading
        // ended.
        if (chunks.isEmpty()) page.evaluateJavascript("window.seLettoFine&&window.seLettoFine()", null);
    }

    private String readAsset(String name) {
        try (java.io.InputStream in = getAssets().open(name)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (java.io.IOException e) { android.util.Log.w("MelsaToDict", "asset " + name + ": " + e); return ""; }
    }

    // la dettatura col riconoscitore vocale del telefono
    private SpeechRecognizer recognizer;
    private final DictationText dictation = new DictationText();
    private String dictJs = "";
    private boolean listening, preferOffline;
    private boolean recognizerAnswered;
    // un riconoscitore che dopo l'avvio non risponde si rifa', fino a tre volte
    private int deafRestarts;
    /**
     * Six seconds after listen() with no callback, the recognizer is replaced, at most three times
     * in a row. onReadyForSpeech and stopDictation reset the count.
     */
    private final Runnable deafWatch = () -> {
        if (!listening || recognizerAnswered || deafRestarts >= 3) return;
        deafRestarts++;
        android.util.Log.d("MelsaToDict", "recognizer silent after start: new one (" + deafRestarts + ")");
        dropRecognizer();
        listen();
    };
    // se il riconoscitore tarda, il microfono mostra il colore d'attesa
    private final Runnable micWait = () -> {
        // Shows the waiting colour only if the recognizer is still silent 700 ms after start.
        if (listening && !recognizerAnswered) micColor("#B9770E");
    };

    private void jsDict(String fn, String arg, boolean draft) {
        // JSONObject.quote gives a double-quoted literal that JavaScript can read directly.
        String q = org.json.JSONObject.quote(arg == null ? "" : arg);
        page.evaluateJavascript("(function(){if(!window.seDict)return 'none';"
            + "return window.seDict." + fn + "(" + q + "," + draft + ");})()", value -> {
                // The result comes JSON-encoded, so the string manual arrives with its quotes.
                if ("\"manual\"".equals(value)) dictation.manualEdit();
            });
    }

    // senza il permesso del microfono lo si chiede; concesso, la dettatura parte
    private void startDictation() {
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Dictation does not start now; onRequestPermissionsResult starts it once 7302 is
            // granted.
            requestPermissions(new String[] { android.Manifest.permission.RECORD_AUDIO }, 7302);
            return;
        }
        if (!android.speech.SpeechRecognizer.isRecognitionAvailable(this)) {
            status.setText("Voice input is not available on this phone."); return;
        }
        dictation.start();
        jsDict("start", "", false);
        // listening must be true before listen(), which does nothing otherwise; dictWarned is
        // reset so each session can warn once.
        listening = true; dictWarned = false;
        recognizerAnswered = false;
        micColor("#B9770E");   // in attesa del riconoscitore
        Life.note(this, "dict start");
        listen();
    }

    private void listen() {
        if (!listening) return;
        if (recognizer == null) {
            recognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(this);
            recognizer.setRecognitionListener(new android.speech.RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle p) {
                    // il riconoscitore ha risposto: il microfono si mostra in ascolto
                    recognizerAnswered = true; deafRestarts = 0;
                    main.removeCallbacks(micWait);
                    if (listening) micState(true); }
                @Override public void onBeginningOfSpeech() { }
                @Override public void onRmsChanged(float v) { }
                @Override public void onBufferReceived(byte[] b) { }
                @Override public void onEndOfSpeech() { }
                @Override public void onEvent(int t, Bundle p) { }

                @Override public void onPartialResults(Bundle p) {
                    // dopo lo stop un parziale in ritardo non si mostra
                    if (!listening) return;
                    recognizerAnswered = true;
                    String partial = first(p);
                    if (partial.isEmpty()) return;
                    // The returned flag is passed to the page as draft.
                    boolean draft = dictation.partial(partial);
                    jsDict("partial", partial, draft);
                }

                @Override public void onResults(Bundle p) {
                    if (!listening) return;   // un risultato arrivato dopo lo stop non si scrive
                    recognizerAnswered = true;
                    String text = first(p);
                    android.util.Log.d("MelsaToDict", "result [" + text + "]");
                    boolean draft = dictation.result(text);
                    jsDict("result", text, draft);
                    // dopo ogni frase il riconoscitore si ferma: si riparte da soli
                    dictation.start(); listen();
                }

                @Override public void onError(int error) {
                    // dopo lo stop gli errori non contano
                    if (!listening) return;
                    android.util.Log.d("MelsaToDict", "error " + error);
                    recognizerAnswered = true;
                    // 5 e 8 (client, occupato): il riconoscitore si rifa'
                    if (error == SpeechRecognizer.ERROR_CLIENT || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) dropRecognizer();
                    // il testo dettato finora resta; 9 e' il permesso mancante
                    dictation.commit(); jsDict("stop", "", false);
                    // 9 is ERROR_INSUFFICIENT_PERMISSIONS; dictation ends instead of retrying.
                    if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) { stopDictation(); return; }
                    // rete o server: si riprova; il silenzio non si annota
                    boolean network = error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                            || error == SpeechRecognizer.ERROR_SERVER;
                    boolean silence = error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
                    if (!silence) Life.note(MainActivity.this, "dict error " + error + (preferOffline ? " offline" : ""));
                    // 12 and 13 mean the language is not supported or not available, so the
                    // offline preference is dropped.
                    if (error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                            || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) {   // la lingua non c'e'
                        preferOffline = false;
                    } else if (network) {
                        // rete o server che non rispondono: si prova il riconoscimento offline
                        if (!preferOffline) { preferOffline = true; dropRecognizer(); }
                        micColor("#B9770E");
                        if (!dictWarned) {
                            dictWarned = true;
                            boolean it = "it".equals(java.util.Locale.getDefault().getLanguage());
                            android.widget.Toast.makeText(MainActivity.this, it
                                ? "Dettatura: la rete non risponde, riprovo (" + error + ")"
                                : "Voice input: the network is not answering, retrying (" + error + ")",
                                android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                    // l'attesa prima di riprovare
                    long pausa = network ? 800 : error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY ? 400 : 50;
                    main.postDelayed(() -> listen(), pausa);
                }
            });
        }
        android.content.Intent intent = new android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // quattro secondi di silenzio chiudono la frase
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 4000);
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 4000);
        if (preferOffline) intent.putExtra(android.speech.RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        // Both timers are removed before being set again, so only one of each is pending per
        // start.
        recognizerAnswered = false;
        main.removeCallbacks(deafWatch);
        main.postDelayed(deafWatch, 6000);
        // il colore d'attesa solo se il riconoscitore tarda
        main.removeCallbacks(micWait);
        main.postDelayed(micWait, 700);
        try { recognizer.startListening(intent); }
        catch (Exception e) {
            // avvio rifiutato: si scarta il riconoscitore e si riprova
            dropRecognizer();
            // This retry is not limited by deafRestarts; it repeats every 400 ms while listening
            // stays true.
            main.postDelayed(() -> listen(), 400);
        }
    }

    // l'oggetto rotto non si usa piu'
    private void dropRecognizer() {
        if (recognizer == null) return;
        try { recognizer.destroy(); } catch (Exception e) { android.util.Log.w("MelsaToDict", "destroy: " + e); }
        recognizer = null;
    }

    private void stopDictation() {
        // Safe to call more than once: onPause, each page load and the page all call it.
        if (!listening) return;
        listening = false; micState(false); dictation.commit();
        jsDict("stop", "", false);
        main.removeCallbacks(deafWatch); main.removeCallbacks(micWait); deafRestarts = 0;
        Life.note(this, "dict stop");
        // l'ascolto in corso si cancella, poi il riconoscitore si scarta
        if (recognizer != null) {
            // cancel() stops the current listening session first; after that the recognizer is
            // destroyed, and the next start builds a new one.
            try { recognizer.cancel(); }
            catch (Exception e) { android.util.Log.w("MelsaToDict", "cancel: " + e); }
        }
        dropRecognizer();
    }

    // il primo risultato e' il piu' probabile
    private static String first(Bundle p) {
        // A null bundle or an empty list gives "".
        java.util.ArrayList<String> words = p == null ? null : p.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
        return words == null || words.isEmpty() ? "" : words.get(0);
    }

    // il colore del microfono nella pagina: attesa, ascolto (rosso), spento
    private void micColor(String color) {
        // The colour is put into the script as given, and only fixed hex constants are passed.
        page.evaluateJavascript("(function(){var m=document.getElementById('mic');if(!m)return;m.style.background='" + color + "';m.style.color='#fff';m.style.borderRadius='50%';})()", null);
    }
    private void micState(boolean hearing) {
        String css = hearing ? "m.style.background='#C0392B';m.style.color='#fff';m.style.borderRadius='50%';"
            : "m.style.background='';m.style.color='';";
        page.evaluateJavascript("(function(){var m=document.getElementById('mic');if(!m)return;" + css + "})()", null);
    }

    // il selettore dei file torna qui, e i file alla pagina
    static final int PICK_FILES = 7303;
    private ValueCallback<Uri[]> fileChooser;

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK_FILES) return;
        ValueCallback<Uri[]> callback = fileChooser;
        fileChooser = null;
        if (callback != null)
            callback.onReceiveValue(chosenFiles(result == RESULT_OK, data));
    }

    // i file scelti: uno o piu', o nessuno
    static Uri[] chosenFiles(boolean selected, Intent data) {
        // null tells the WebView that nothing was chosen; a multiple choice comes as ClipData, a
        // single one as getData.
        if (!selected || data == null) return null;
        android.content.ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] list = new Uri[clip.getItemCount()];
            for (int i = 0; i < list.length; i++) list[i] = clip.getItemAt(i).getUri();
            return list;
        }
        return data.getData() == null ? null : new Uri[] { data.getData() };
    }

    @Override public void onRequestPermissionsResult(int request, String[] perms, int[] results) {
        super.onRequestPermissionsResult(request, perms, results);
        // Only a granted microphone request starts dictation; a refusal leaves it off without a
        // message.
        if (request == 7302 && results.length > 0
                && results[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            startDictation();   // col permesso la dettatura parte
        }
    }

    private boolean duplicate;   // una seconda istanza, chiusa subito

    // uscendo dall'app il microfono e la voce si fermano
    @Override protected void onPause() {
        super.onPause();
        if (duplicate) return;
        Life.note(this, "behind");
        stopDictation();
        // The page is told reading ended, because stop() gives no onDone for the piece marked
        // "last".
        if (tts != null) { tts.stop(); page.evaluateJavascript("window.seLettoFine&&window.seLettoFine()", null); }
    }
    // indietro: la pagina torna alla sua home se puo', altrimenti l'app va in secondo piano
    @Override public void onBackPressed() {
        page.evaluateJavascript("(function(){if(window.seIndietro){return window.seIndietro()==='ok'?'home':'out';}"
            + "var c=document.getElementById('casa');if(c&&c.className==='via'){c.className='';return 'home';}"
            + "return 'out';})()", value -> {
                // The value comes JSON-encoded ("\"home\""), so contains is used; anything else,
                // including null, sends the app to the background.
                if (value == null || !value.contains("home")) moveTaskToBack(true);
            });
    }
    // al ritorno si ricarica una pagina caduta
    @Override protected void onResume() {
        super.onResume();
        if (duplicate) return;
        Life.note(this, "front");
        // While updating, coming back means checking the installer, not reloading the page.
        if (updating) { updateCheck(); return; }   // si controlla l'installer
        // A page that failed while the app was in the background is reloaded right away, without
        // waiting for the 5 s retry.
        if (ready && failed) { failed = false; page.loadUrl(pageURL()); }
    }
    @Override protected void onDestroy() {
        if (duplicate) { super.onDestroy(); return; }
        Life.note(this, "destroyed finishing=" + isFinishing());
        // Cleared so installer results do not reach a destroyed activity.
        UpdateReceiver.listener = null;   // l'ascolto non sopravvive al suo proprietario
        if (recognizer != null) { recognizer.destroy(); recognizer = null; }
        if (tts != null) { tts.shutdown(); tts = null; }
        super.onDestroy();
        KeepAlive.off(this);
        // il motore si ferma fuori dal thread dell'interfaccia
        new Thread(cylalin.Cylalin::stop).start();
    }
}
