/*
 * Checks crash reporting end to end. A Java crash, a native crash and a life that ended inside a
 * PC each leave a report. The next start delivers it to a temporary inbox and announces it with a
 * toast. Sample life logs check the rule that decides "ended inside".
 */
package ai.melsato.app;

import static ai.melsato.app.MainActivityTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ai.melsato.host.Host;

@RunWith(RobolectricTestRunner.class)
public class CrashesTest {
    private File inbox;

    @Before public void boot() throws Exception {
        Device.boot();
        inbox = Files.createTempDirectory("inbox").toFile();
        // Reports are delivered into this folder, so the test can read exactly what was sent.
        Device.set("crash.folder", inbox.getPath());
    }

    /** The one report that reached the inbox from this origin, after the next start. */
    private String sentAtNextStart(String origin) throws Exception {
        Host.boot();
        Host.launch();
        Device.waitFor("the toast", () -> "MelsaToLink closed because of an error last time. It has been reported.".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one report of that origin must arrive, and the app's own crash folder must then
        // be empty, since delivery removes each file it sends.
        File[] sent = inbox.listFiles((d, n) -> n.startsWith(origin + "-") && n.endsWith(".crash"));
        assertEquals(1, sent.length);
        assertEquals(0, Crashes.dir(Host.app()).listFiles((d, n) -> n.endsWith(".crash")).length);
        return new String(Files.readAllBytes(sent[0].toPath()), "UTF-8");
    }

    @Test public void aCrashIsSavedAndSentAtTheNextStartWithAToast() throws Exception {
        Host.launch("crash");
        assertTrue("the process died", Host.until(() -> Host.dead, 3000));
        // The report opens with the Crashes.header text: version, then model, here robolectric.
        String report = sentAtNextStart("java");
        assertTrue(report.startsWith("MelsaToLink 1.0.0\nmodel: robolectric\n"));
        assertTrue(report.contains("IllegalStateException: test crash requested by check-link"));
    }

    @Test public void aNativeCrashLeavesAReportThatTheNextStartSends() throws Exception {
        Host.launch("nativecrash");
        assertTrue("the process died", Host.until(() -> Host.dead, 3000));
        // The origin is test, not native, because Crashes.install picks test when the test mark
        // file lies in the crash folder.
        String report = sentAtNextStart("test");
        assertTrue(report.contains("signal 11 (SIGSEGV)"));
        assertTrue("a test crash says so: " + report, report.contains("\norigin: test\n"));
        assertFalse(new File(Crashes.dir(Host.app()), NativeCrash.FILE).exists());
    }

    @Test public void aLifeThatEndedInsideAPcIsReportedAndAClosedOneIsNot() throws Exception {
        inPc();
        String report = sentAtNextStart("life");
        assertTrue(report.contains(" inside puma\n"));
        Device.waitFor("the PC's page", () -> pageShown(Host.top()));
        Host.top().finish();
        Host.run(300);
        Host.boot();
        Host.launch();
        Host.run(1000);
        // The page was finished in order, so this start sends nothing and the inbox still holds
        // only the first report.
        assertEquals(1, inbox.list().length);
    }

    @Test public void endedInsideOnlyWhenTheLastPcInUseWasNotLeftInOrder() {
        // A log ends inside only when its last "inside" line is followed by no update, no removal
        // and no finishing destroy. Going behind, or a destroy with finishing=false, still counts
        // as inside.
        assertFalse(LifeProbe.endedInside("10:00:00 process 1\n10:00:01 front\n"));
        assertTrue(LifeProbe.endedInside("10:00:01 inside puma\n10:00:02 behind\n10:00:03 destroyed finishing=false\n"));
        assertFalse(LifeProbe.endedInside("10:00:01 inside puma\n10:00:03 destroyed finishing=true\n"));
        assertFalse(LifeProbe.endedInside("10:00:01 inside puma\n10:00:02 update\n"));
        assertFalse(LifeProbe.endedInside("10:00:01 inside puma\n10:00:02 removed\n"));
        assertTrue(LifeProbe.endedInside("10:00:01 inside puma\n10:00:02 removed\n10:00:05 inside lince\n"));
        // a PC's name is no entry of the log
        assertTrue(LifeProbe.endedInside("10:00:01 inside update-server\n10:00:02 behind\n"));
    }
}
