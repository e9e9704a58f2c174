// The phone's part, under Robolectric, for the host program (Phone) and the tests: a process
// started and killed, the app launched as the launcher launches it, the main looper kept in step
// with real time, the activities and services that the app starts created as Android does, a
// crash that escapes the main looper handed to the uncaught-exception handler, a new TextToSpeech
// initialised, and a speech recognizer on offer.
package ai.melsato.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import ai.melsato.app.DesktopActivity;
import ai.melsato.app.KeepAlive;
import ai.melsato.app.MainActivity;

public final class Host {
    /** The activities of the task, the top one last. */
    public static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public static ServiceController<KeepAlive> service;
    /** What the app started that no activity of its own shows: the file picker, the installer. */
    public static final List<Intent> system = new ArrayList<>();
    /** Set when the process died: a crash, or a signal. */
    public static volatile boolean dead;
    private static long last = System.currentTimeMillis();
    private static final List<TextToSpeech> initialised = new ArrayList<>();

    private Host() {}

    public static Application app() { return RuntimeEnvironment.getApplication(); }

    /** A new process: nothing of the last one runs, its stand-ins start afresh. */
    public static void boot() {
        activities.clear();
        system.clear();
        service = null;
        dead = false;
        Secrash.died = false;
        Engine.reset();
        // a new process starts the app's life log as a first start
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Host.class.getClassLoader(), "ai.melsato.app.Life"), "started", false);
        KeyStoreStandIn.install();
        // as Android does: an uncaught crash ends the process
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> dead = true);
        ComponentName voice = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(voice);
        shadowOf(app().getPackageManager()).addIntentFilterForService(voice, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        last = System.currentTimeMillis();
    }

    /** The app's launcher activity, launched from its icon, with these extras: "name" for a true
     *  flag, "name=value" for a text. */
    public static MainActivity launch(String... extras) {
        Intent in = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), MainActivity.class);
        for (String e : extras) {
            int eq = e.indexOf('=');
            if (eq < 0) in.putExtra(e, true); else in.putExtra(e.substring(0, eq), e.substring(eq + 1));
        }
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, in);
        shadowOf(c.get()).setIsTaskRoot(activities.isEmpty());
        activities.add(c);
        c.setup();
        return c.get();
    }

    /** The system's screen that the app opened was answered: its activity is in front again. */
    public static void answered(Intent in) {
        system.remove(in);
        if (!activities.isEmpty()) activities.get(activities.size() - 1).resume();
    }

    /** The first view under v that shows and fits p, or null. */
    public static View find(View v, Predicate<View> p) { return find(v, p, false); }

    /** The same, hidden views included when hidden is true. */
    public static View find(View v, Predicate<View> p, boolean hidden) {
        if (!hidden && v.getVisibility() != View.VISIBLE) return null;
        if (p.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p, hidden);
                if (f != null) return f;
            }
        return null;
    }

    public static Activity top() { return activities.isEmpty() ? null : activities.get(activities.size() - 1).get(); }

    public static KeepAlive keepAlive() { return service == null ? null : service.get(); }

    /** The notification that the keep-alive shows, or null. */
    public static Notification ongoing() {
        return service == null ? null : shadowOf((Service) service.get()).getLastForegroundNotification();
    }

    /** Runs the phone for ms of real time. */
    public static void run(long ms) {
        until(() -> false, ms);
    }

    /** Runs the phone until the condition holds or ms have passed; tells whether it holds. */
    public static boolean until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            step();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end || dead) return false;
            try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
        }
    }

    /** One turn of the main looper, the clock moved on by the real time since the last. */
    public static void step() {
        if (dead) return;
        long now = System.currentTimeMillis();
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            started();
            draw();
        } catch (Throwable crash) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), crash);
        }
        if (Secrash.died) dead = true;
        last = now;
    }

    /** The screen drawn, as a phone draws it after each change: its views lay out what they show
     *  (the remote desktop's view fits the desktop onto itself there). */
    private static void draw() {
        Activity a = top();
        if (a != null && a.getWindow().getDecorView().isDirty()) a.getWindow().getDecorView().draw(canvas);
    }

    private static final Canvas canvas = new Canvas();

    /** What the app started and stopped: activities, the keep-alive, a new TextToSpeech. */
    private static void started() {
        Intent in;
        while ((in = shadowOf(app()).getNextStartedActivity()) != null) {
            ComponentName to = in.getComponent();
            if (to != null && to.getClassName().equals(DesktopActivity.class.getName())) {
                ActivityController<DesktopActivity> c = Robolectric.buildActivity(DesktopActivity.class, in);
                activities.add(c);
                c.setup();
            } else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(in.getAction())) {
                system.add(in);   // the permission's question is the activity's own (Phone asks it)
                if (!activities.isEmpty()) activities.get(activities.size() - 1).pause();
            }
        }
        while ((in = shadowOf(app()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(KeepAlive.class, in).create();
            else service.withIntent(in);
            service.startCommand(0, 1);
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            if (c.get().isFinishing()) { activities.remove(i); c.pause().stop().destroy(); }
        }
        while ((in = shadowOf(app()).getNextStoppedService()) != null) stopService();
        if (service != null && shadowOf((Service) service.get()).isStoppedBySelf()) stopService();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && !initialised.contains(tts)) {
            initialised.add(tts);
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
    }

    private static void stopService() {
        if (service == null) return;
        ServiceController<KeepAlive> s = service;
        service = null;
        s.destroy();
    }
}
