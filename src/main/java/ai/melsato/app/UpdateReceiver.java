/*
 * Handles the self-update status broadcast sent by the package installer: it reads the status,
 * message and, when the user must approve, the confirmation intent, logs them and hands them to
 * the static listener. With no listener set, only a pending confirmation is acted on, by starting
 * it directly; any other status is just logged.
 */
package ai.melsato.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

/**
 * Receives the status of a self-update from the package installer and passes it to the
 * listener, if one is set.
 */
public final class UpdateReceiver extends BroadcastReceiver {

    public static final String ACTION = "ai.melsato.app.UPDATE_STATUS";

    /** Told of each installer status; {@code confirm} is set when the user must confirm. */
    public interface Listener { void onStatus(int status, String detail, Intent confirm); }

    static volatile Listener listener;

    @Override public void onReceive(Context ctx, Intent in) {
        if (in == null || !ACTION.equals(in.getAction())) return;
        // A broadcast without a status extra is treated as a plain failure.
        int status = in.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String msg = in.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        // Only a pending-user-action status carries the installer's confirmation intent; for
        // success or any failure confirm stays null.
        Intent confirm = status == PackageInstaller.STATUS_PENDING_USER_ACTION
                ? in.getParcelableExtra(Intent.EXTRA_INTENT) : null;
        Log.i("MelsaToUpdate", "installer: " + name(status) + (msg != null ? " (" + msg + ")" : ""));
        // The volatile field is read once, so a listener cleared on another thread between the
        // check and the call cannot cause a null call.
        Listener l = listener;
        if (l != null) {
            l.onStatus(status, msg, confirm);
        } else if (confirm != null) {
            // Nobody is listening: show the installer's confirmation directly.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { ctx.startActivity(confirm); } catch (Throwable t) {
                Log.w("MelsaToUpdate", "confirm: " + t);
            }
        }
    }

    public static String name(int status) {
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS: return "success";
            case PackageInstaller.STATUS_FAILURE: return "failure";
            case PackageInstaller.STATUS_FAILURE_ABORTED: return "aborted";
            case PackageInstaller.STATUS_FAILURE_BLOCKED: return "blocked";
            case PackageInstaller.STATUS_FAILURE_CONFLICT: return "conflict";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: return "incompatible";
            case PackageInstaller.STATUS_FAILURE_INVALID: return "invalid";
            case PackageInstaller.STATUS_FAILURE_STORAGE: return "storage";
            case PackageInstaller.STATUS_FAILURE_TIMEOUT: return "timeout";
            case PackageInstaller.STATUS_PENDING_USER_ACTION: return "pending user action";
            // Unknown codes still get a readable name, for example 42 becomes "status 42".
            default: return "status " + status;
        }
    }
}
