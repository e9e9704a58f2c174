/*
 * Bridges Java to the native FreeRDP client through JNI. Loading the class loads the native
 * libraries. create returns an instance handle that every other static call takes until free
 * releases it. Native code reports connection progress, size changes, drawn areas, credential
 * requests and the remote clipboard by calling the private static On methods. Each of these
 * forwards to the one Listener set for the whole process, or does nothing when none is set.
 */
package com.freerdp.freerdpcore.services;

import android.content.Context;
import android.graphics.Bitmap;

public class LibFreeRDP {

	public interface Listener {
		boolean onAuthenticate(StringBuilder username, StringBuilder password, StringBuilder domain);
		void onConnected();
		void onFailed();
		void onDisconnecting();
		void onDisconnected();
		void onSize(int width, int height, int bpp);
		void onUpdate(int x, int y, int width, int height);
		void onClipboard(String text);
	}

	/**
	 * Volatile because setListener runs in Java while the native callbacks read it, possibly from
	 * another thread.
	 */
	private static volatile Listener listener;

	private static String version = "";

	static {
		// Must load first: freerdp_get_jni_version is called right after, and only this library is
		// loaded by then.
		System.loadLibrary("freerdp-android");

		version = freerdp_get_jni_version();

		// Versioned library names use the major version only
		String ver = version.split("[\\.-]")[0];
		// Only the major part of the version picks the names. For "X.Y.Z" or "X-suffix" the split
		// keeps X, so the loads are freerdp-clientX, freerdpX and winprX.
		System.loadLibrary("freerdp-client" + ver);
		System.loadLibrary("freerdp" + ver);
		System.loadLibrary("winpr" + ver);
	}

	private static native String freerdp_get_version();
	private static native String freerdp_get_jni_version();
	private static native String freerdp_get_build_revision();
	private static native String freerdp_get_build_config();
	private static native String freerdp_get_last_error_string(long inst);

	private static native boolean freerdp_has_h264();

	private static native long freerdp_new(Context context);
	private static native void freerdp_free(long inst);
	private static native boolean freerdp_parse_arguments(long inst, String[] args);
	private static native boolean freerdp_connect(long inst);
	private static native boolean freerdp_disconnect(long inst);
	private static native boolean freerdp_update_graphics(long inst, Bitmap bitmap, int x, int y, int width, int height);
	private static native boolean freerdp_send_cursor_event(long inst, int x, int y, int flags);
	private static native boolean freerdp_send_key_event(long inst, int keycode, boolean down);
	private static native boolean freerdp_send_unicodekey_event(long inst, int keycode, boolean down);
	private static native boolean freerdp_send_clipboard_data(long inst, String data);

	static public String version() {
		return version;
	}

	static public void setListener(Listener l) {
		listener = l;
	}

	/**
	 * Returns the handle of a new native instance. Pass it to arguments, connect and the others,
	 * and release it once with free.
	 */
	static public long create(Context context) {
		return freerdp_new(context);
	}
	static public void free(long inst) {
		freerdp_free(inst);
	}
	static public boolean arguments(long inst, String[] args) {
		return freerdp_parse_arguments(inst, args);
	}
	static public boolean connect(long inst) {
		return freerdp_connect(inst);
	}
	static public boolean disconnect(long inst) {
		return freerdp_disconnect(inst);
	}
	static public boolean draw(long inst, Bitmap bitmap, int x, int y, int width, int height) {
		return freerdp_update_graphics(inst, bitmap, x, y, width, height);
	}
	/**
	 * The flags are RDP pointer bits, as Gestures defines them: 0x0800 moves, 0x8000 presses, and
	 * 0x1000 or 0x2000 picks the left or right button.
	 */
	static public boolean pointer(long inst, int x, int y, int flags) {
		return freerdp_send_cursor_event(inst, x, y, flags);
	}
	static public boolean key(long inst, int keycode, boolean down) {
		return freerdp_send_key_event(inst, keycode, down);
	}
	static public boolean character(long inst, int character, boolean down) {
		return freerdp_send_unicodekey_event(inst, character, down);
	}
	static public boolean clipboard(long inst, String data) {
		return freerdp_send_clipboard_data(inst, data);
	}

	/**
	 * The text of the instance's last error; DesktopFailure looks in it for names such as
	 * LOGON_FAILURE.
	 */
	static public String lastError(long inst) {
		return freerdp_get_last_error_string(inst);
	}

	// Called back from native code

	private static void OnPreConnect(long inst) {
	}

	/**
	 * Each callback copies the listener into a local before the null check, so a concurrent
	 * setListener(null) between check and call can't lead to a null call.
	 */
	private static void OnConnectionSuccess(long inst) {
		Listener l = listener;
		if (l != null) l.onConnected();
	}

	private static void OnConnectionFailure(long inst) {
		Listener l = listener;
		if (l != null) l.onFailed();
	}

	private static void OnDisconnecting(long inst) {
		Listener l = listener;
		if (l != null) l.onDisconnecting();
	}

	private static void OnDisconnected(long inst) {
		Listener l = listener;
		if (l != null) l.onDisconnected();
	}

	/**
	 * Settings changes and graphics resizes both reach onSize with the same three values.
	 */
	private static void OnSettingsChanged(long inst, int width, int height, int bpp) {
		Listener l = listener;
		if (l != null) l.onSize(width, height, bpp);
	}

	/**
	 * With no listener the answer is false; otherwise the listener's answer goes back to native
	 * code as is.
	 */
	private static boolean OnAuthenticate(long inst, StringBuilder username, StringBuilder password, StringBuilder domain) {
		Listener l = listener;
		return l != null && l.onAuthenticate(username, password, domain);
	}

	private static boolean OnGatewayAuthenticate(long inst, StringBuilder username, StringBuilder password, StringBuilder domain) {
		return false;
	}

	/**
	 * Returns 2 whatever the host, names and fingerprint are, so no certificate question reaches
	 * the Java side.
	 */
	static private int OnVerifyCertificateEx(long inst, String host, long port, String commonName, String subject, String issuer, String fingerprint, long flags) {
		return 2;	// Continue connecting
	}

	static private int OnVerifyChangedCertificateEx(long inst, String host, long port, String commonName, String subject, String issuer, String fingerprint, String oldSubject, String oldIssuer, String oldFingerprint, long flags) {
		return 2;	// Continue connecting
	}

	private static void OnGraphicsUpdate(long inst, int x, int y, int width, int height) {
		Listener l = listener;
		if (l != null) l.onUpdate(x, y, width, height);
	}

	private static void OnGraphicsResize(long inst, int width, int height, int bpp) {
		Listener l = listener;
		if (l != null) l.onSize(width, height, bpp);
	}

	private static void OnRemoteClipboardChanged(long inst, String data) {
		Listener l = listener;
		if (l != null) l.onClipboard(data);
	}
}
