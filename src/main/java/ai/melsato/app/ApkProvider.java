package ai.melsato.app;

import android.content.Context;

import java.io.File;

/** Where a self-update is kept: the engine downloads the new APK there, the installer reads it. */
final class ApkProvider {
    private ApkProvider() {}

    static File file(Context c) {
        File dir = new File(c.getFilesDir(), "update");
        dir.mkdirs();
        return new File(dir, "MelsaToLink.apk");
    }
}
