package ai.melsato.app;

import static ai.melsato.app.MainActivityTest.*;
import static org.junit.Assert.*;

import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ai.melsato.host.Engine;
import ai.melsato.host.Host;
import ai.melsato.host.Installer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Before public void boot() throws Exception {
        Device.boot();
        // Engine.updateAvailable offers this version only while it is newer than the app's own,
        // compared number by number.
        Device.set("version.newest", "2.0.0");
    }

    private static boolean confirmAsked() {
        // Turns true once an entry in Host.system carries the CONFIRM_INSTALL action, which is how
        // these tests tell that the installer asked the user.
        return Host.system.stream().anyMatch(i -> "android.content.pm.action.CONFIRM_INSTALL".equals(i.getAction()));
    }

    /** Signed in, at the choice of the PC, with the offer tapped. */
    private static MainActivity tapOffer() {
        MainActivity a = signedIn();
        // The offer appears on the same screen as the PC choice, so both texts are waited for.
        Device.waitFor("the offer", () -> Device.shows("Which PC?") && Device.shows("Update to 2.0.0"));
        // Clears the event log, so later checks see only events caused by the tap.
        Engine.events();
        Device.tap("Update to 2.0.0");
        return a;
    }

    /** Takes the update's report out of the crashes folder. */
    private static String report(MainActivity a) throws Exception {
        String out = "";
        // Only update-*.crash files are taken, so other crash reports stay in the folder. Each
        // file is deleted once read, so a second call returns only newer reports.
        for (File r : Crashes.dir(a).listFiles((d, n) -> n.startsWith("update-") && n.endsWith(".crash"))) {
            out += new String(Files.readAllBytes(r.toPath()), "UTF-8");
            r.delete();
        }
        return out;
    }

    @Test public void theOfferDownloadsAndHandsThePackageToTheInstallerThatInstalls() throws Exception {
        tapOffer();
        Device.waitFor("the installer's confirmation", UpdateTest::confirmAsked);
        assertTrue(Device.shows("Updating…"));
        assertNull(Host.keepAlive());
        // Engine logs the size of the file named by the update.file setting. This holds only while
        // that file is target/app.ap_.
        assertTrue(Engine.events().contains("engine: downloaded " + new File("target/app.ap_").length() + " bytes"));
        assertTrue(Installer.answer(true));
        // Gives the host time to deliver the installer's status, which the next line expects in
        // the log.
        Host.run(300);
        assertTrue(Engine.events().contains("installer: status " + PackageInstaller.STATUS_SUCCESS));
        assertTrue(Device.shows("Updating…"));
    }

    @Test public void aDeclinedInstallGoesBackAndConnectsAgain() throws Exception {
        MainActivity a = tapOffer();
        Device.waitFor("the installer's confirmation", UpdateTest::confirmAsked);
        Installer.answer(false);
        Device.waitFor("the PCs again", () -> Device.shows("Which PC?"));
        assertTrue(Engine.events().contains("engine: started as phone-robolectric"));
        assertEquals("a refusal is not reported", "", report(a));
    }

    @Test public void anInstallerLeftWithoutAnswerIsPolledOnReturnThenLeft() throws Exception {
        MainActivity a = tapOffer();
        Device.waitFor("the installer's confirmation", UpdateTest::confirmAsked);
        // Leaving for the installer and coming back. Host.step lets the resume run, and the app
        // then finds its install session still open.
        Host.activities.get(0).pause().resume();
        Host.step();
        assertTrue("the session is open: the app waits", Device.shows("Updating…"));
        PackageInstaller installer = a.getPackageManager().getPackageInstaller();
        // Abandons every session the app owns, so the next check after later(1000) finds none and
        // goes back to the PC list.
        for (PackageInstaller.SessionInfo s : installer.getMySessions()) installer.abandonSession(s.getSessionId());
        later(1000);
        Device.waitFor("the PCs again", () -> Device.shows("Which PC?"));
    }

    @Test public void failedUpdatesComeBackWithTheirMessageAndAReport() throws Exception {
        Device.set("update.file", "missing");
        MainActivity a = tapOffer();
        Device.waitFor("the reason", () -> Device.shows("The update did not succeed (download: missing not found)"));
        // The report puts its own "download: " before the engine's message, which already starts
        // with "download: ".
        assertTrue(report(a).contains("download: download: missing not found\n\nfree space: "));
        Device.waitFor("the PCs again", () -> Device.shows("Which PC?"));
        // a download that is no package: the installer refuses it
        Device.set("update.file", "pom.xml");
        // The second failure is started as the page would start it. This time the message comes as
        // a toast.
        assertEquals("", js(a, "update"));
        Device.waitFor("the toast", () -> "The update did not succeed (invalid: not a package)".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(report(a).contains("installer: invalid: not a package"));
        Device.waitFor("the PCs again", () -> Device.shows("Which PC?"));
    }

    @Test public void theUpdateLaunchExtraUpdatesAtOnceThroughTheServiceGiven() throws Exception {
        Host.launch("update", "service=https://updates.example");
        Device.waitFor("the installer's confirmation", UpdateTest::confirmAsked);
        assertTrue(Engine.events().contains("engine: service https://updates.example"));
        // launched by another app, a build that is not debuggable keeps its own service
        Device.boot();
        // Clearing this flag makes the build count as not debuggable. Such a build ignores a
        // service passed in by a launch.
        Host.app().getApplicationInfo().flags &= ~android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        Host.launch("update", "service=https://other.example");
        Device.waitFor("the installer's confirmation", UpdateTest::confirmAsked);
        assertFalse(Engine.events().contains("engine: service https://other.example"));
    }
}
