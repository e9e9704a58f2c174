// Stand-in for the system's package installer, part of the host: a Robolectric shadow of
// PackageInstaller.Session whose commit answers as an installer would, from what the app wrote.
// An empty or unreadable package fails at once (STATUS_FAILURE_INVALID); a package asks the user
// to confirm (STATUS_PENDING_USER_ACTION with the confirmation's intent), and answer() gives the
// user's choice: STATUS_SUCCESS, or STATUS_FAILURE_ABORTED.
package ai.melsato.host;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class Installer extends ShadowPackageInstaller.ShadowSession {
    private static IntentSender waiting;
    private static int waitingSession;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offset, long length) {
        return written;
    }

    @Implementation
    @Override
    protected void fsync(OutputStream out) {}

    @Implementation
    @Override
    protected void commit(IntentSender status) {
        int id = sessionId();
        if (!isPackage(written.toByteArray())) {
            send(status, id, PackageInstaller.STATUS_FAILURE_INVALID, "not a package", null);
            return;
        }
        waiting = status;
        waitingSession = id;
        Engine.log("installer: asks to confirm the update");
        send(status, id, PackageInstaller.STATUS_PENDING_USER_ACTION, null,
                new Intent("android.content.pm.action.CONFIRM_INSTALL"));
    }

    /** The user's answer to the confirmation; false when none is waiting. */
    public static boolean answer(boolean install) {
        IntentSender status = waiting;
        if (status == null) return false;
        waiting = null;
        send(status, waitingSession, install ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_ABORTED,
                install ? null : "cancelled by the user", null);
        return true;
    }

    /** A zip that holds AndroidManifest.xml. */
    static boolean isPackage(byte[] bytes) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                if (e.getName().equals("AndroidManifest.xml")) return true;
        } catch (Exception ignored) {}
        return false;
    }

    private static void send(IntentSender to, int id, int status, String message, Intent confirm) {
        Intent fill = new Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (message != null) fill.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        if (confirm != null) fill.putExtra(Intent.EXTRA_INTENT, confirm);
        else RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().abandonSession(id);
        Engine.log("installer: status " + status + (message == null ? "" : " (" + message + ")"));
        try { to.sendIntent(RuntimeEnvironment.getApplication(), 0, fill, null, null); }
        catch (IntentSender.SendIntentException e) { throw new IllegalStateException(e); }
    }

    private int sessionId() {
        try {
            Field f = ShadowPackageInstaller.ShadowSession.class.getDeclaredField("sessionId");
            f.setAccessible(true);
            return f.getInt(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
