/*
 * Declares static native entry points for sign-in, starting and stopping a session, machine lists,
 * updates, environment settings, text lookup and crash reporting, with results as strings,
 * booleans or longs. Loading the class runs Seq.touch() and then the native _init once, so any
 * first static call here first does that setup.
 */
package cylalin;

import go.Seq;

/**
 * The private constructor blocks both instances and subclasses from other classes, so callers use
 * only the static members.
 */
public abstract class Cylalin {

 private Cylalin() {}

 static { Seq.touch(); _init(); }

 /**
  * Runs only from the static initializer, after Seq.touch(), so it always comes before any other
  * native method here.
  */
 private static native void _init();
 /**
  * Its body is empty, but calling it loads and initializes the class, which runs the static
  * initializer early.
  */
 public static void touch() {}

 // Special values

 public static final String SignedOut = "signed out";

 // Cylalin object API

 public static native boolean signedIn(String accountDir);

 /**
  * Declares Exception, so native failures reach Java as checked exceptions that callers must
  * handle; startPerson below does the same.
  */
 public static native String start(String email, String auth, String camera, String phrase) throws Exception;

 public static native String startPerson(String accountDir, String netDir, String control, String me) throws Exception;

 /**
  * Takes no arguments and returns nothing, so callers get no failure signal back from it.
  */
 public static native void stop();

 public static native String accountName(String accountDir);

 public static native String choicePage(String email, String me, String lang);

 public static native String log();

 public static native String pageQuery();

 public static native String machines();

 public static native String machineNames();

 public static native String machineLine(String line, boolean keepService, String pc, String phrase0);

 /**
  * Like start, it declares Exception; the port comes in as a Java long.
  */
 public static native void reach(String local, long port) throws Exception;

 // Update available?
 public static native String updateAvailable(String version);

 public static native String updateMessage(String why);

 public static native String updateDownload(String path);

 // Sign-in properties

 public static native String signInPage(String accountDir, String phrase, String version, String note);

 public static native String signIn(String accountDir, String model, String email, String password);

 public static native String text(String lang, String key);

 // Answer if the service is okay.
 public static native boolean serviceOK();

 // Answer if the net is okay.
 public static native boolean internetOK();

 public static native String legalText();

 // Environment setup

 public static native void setPC(String name);

 public static native void setInterfaces(String list);

 public static native void setService(String address);

 public static native void setControl(String address);

 // Set system language
 public static native void setSystemLang(String lang);

 public static native void setPlatform(String p);

 // Set the language
 public static native void setLanguage(String lang);

 // Get the system platform.
 public static native String platform();

 // Get the system languages.
 public static native String languages();

 public static native void forget(String accountDir, String netDir);

 public static native String lineInfo(String pc);

 public static native String desktopTimeoutArg(String pc);

 // Crash

 public static native String crashCapture(String panic);

 public static native String crashSave(String dir, String panic, String name);

 public static native long crashSendPending(String dir, String url, String accountDir, String version, String model);

 public static native long crashPending(String url);

}
