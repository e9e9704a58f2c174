package cylalin;

import go.Seq;

public abstract class Cylalin {

 private Cylalin() {}

 static { Seq.touch(); _init(); }

 private static native void _init();
 public static void touch() {}

 // Special values

 public static final String SignedOut = "signed out";

 // Cylalin object API

 public static native boolean signedIn(String auth);

 public static native String start(String email, String auth, String camera, String phrase) throws Exception;

 public static native String startPerson(String email, String auth, String camera, String phrase) throws Exception;

 public static native void stop();

 public static native String accountName(String email);

 public static native String choicePage(String email, String me, String lang);

 public static native String log();

 public static native String pageQuery();

 public static native String machines();

 public static native String machineNames();

 public static native String machineLine(String line, boolean keepService, String pc, String phrase0);

 public static native void reach(String pc, long port) throws Exception;

 // Update available?
 public static native String updateAvailable(String os);

 public static native String updateMessage(String lang);

 public static native String updateDownload(String os);

 // Sign-in properties

 public static native String signInPage(String os, String phrase, String pageOnStart, String lang);

 public static native String signIn(String p, String sa, String pui, String custom);

 public static native String text(String class_, String class2);

 // Answer if the service is okay.
 public static native boolean serviceOK();

 // Answer if the net is okay.
 public static native boolean internetOK();

 public static native String legalText();

 // Environment setup

 public static native void setPC(String p);

 public static native void setInterfaces(String p);

 public static native void setService(String p);

 public static native void setControl(String p);

 // Set system language
 public static native void setSystemLang(String p);

 public static native void setPlatform(String p);

 // Set the language
 public static native void setLanguage(String lang);

 // Get the system platform.
 public static native String platform();

 // Get the system languages.
 public static native String languages();

 public static native void forget(String parse0, String lineInfo);

 public static native String lineInfo(String email);

 public static native String desktopTimeoutArg(String mm1);

 // Crash

 public static native String crashCapture(String panic);

 public static native String crashSave(String dir, String panic, String name);

 public static native long crashSendPending(String dir, String url, String dir2, String id, String caps);

 public static native long crashPending(String url);

}
