/*
 * Pins the plain rules behind the remote desktop screen as JUnit checks with no Android runtime:
 * the typed text size and the remote resolution it gives, the message chosen for a failure cause,
 * the knock answer read and the request body built, and the key code for a typed character. Each
 * check calls a static helper and compares its exact return.
 */
package ai.melsato.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules DesktopActivity rests on: the remote size, the failure texts, the knock's answer and the keys. */
public class DesktopRulesTest {
    @Test public void theTextSizeIsAPercentWithinBoundsAndShrinksTheDesktop() {
        // A missing or non-numeric size falls back to 100; a number is trimmed and held between 50
        // and 300, so "10" gives 50 and "999" gives 300.
        assertEquals(100, DesktopSize.percent(null));
        assertEquals(100, DesktopSize.percent("12a"));
        assertEquals(150, DesktopSize.percent(" 150 "));
        assertEquals(50, DesktopSize.percent("10"));
        assertEquals(300, DesktopSize.percent("999"));
        // The screen is divided by the percent: 2400 × 100 / 150 = 1600 and 1080 × 100 / 150 =
        // 720.
        assertArrayEquals(new int[] { 1600, 720 }, DesktopSize.remote(2400, 1080, 150));
        assertArrayEquals(new int[] { 1000, 541 }, DesktopSize.remote(1001, 541, 100));  // an even width
        // 300 × 100 / 300 = 100 and 200 × 100 / 300 ≈ 66, yet both come back as 200.
        assertArrayEquals(new int[] { 200, 200 }, DesktopSize.remote(300, 200, 300));
        // At 50 percent the sides would be 18000 and 10000; both are capped at 8192.
        assertArrayEquals(new int[] { 8192, 8192 }, DesktopSize.remote(9000, 5000, 50));
    }

    private static String told(String pc, String why) {
        // The refused, disabled and locked formats and the fallback text, in that order; the PC
        // name fills %s in upper case.
        return DesktopFailure.message(pc, why, "%s refused", "%s disabled", "%s locked", "failed");
    }

    @Test public void aFailureIsToldByItsCause() {
        assertEquals("PUMA refused", told("puma", "ERRCONNECT_LOGON_FAILURE"));
        assertEquals("PUMA refused", told("puma", "ERRCONNECT_WRONG_PASSWORD"));
        assertEquals("PUMA disabled", told("puma", "ERRCONNECT_ACCOUNT_DISABLED"));
        assertEquals("PUMA disabled", told("puma", "ERRCONNECT_ACCOUNT_EXPIRED"));
        assertEquals("PUMA locked", told("puma", "ERRCONNECT_ACCOUNT_LOCKED_OUT"));
        // A null cause gives the fallback alone, while an unknown cause is appended in brackets.
        assertEquals("failed", told("puma", null));
        assertEquals("failed (ERRCONNECT_CONNECT_FAILED)", told("puma", "ERRCONNECT_CONNECT_FAILED"));
        // A null PC name leaves %s empty.
        assertEquals(" refused", told(null, "ERRCONNECT_LOGON_FAILURE"));
        assertTrue(DesktopFailure.rejected("ERRCONNECT_WRONG_PASSWORD"));
        assertFalse(DesktopFailure.rejected("ERRCONNECT_ACCOUNT_LOCKED_OUT"));
        assertFalse(DesktopFailure.rejected(null));
    }

    @Test public void theKnockIsReadTolerantlyAndARefusalWaitsAMinuteCappedAtThirtySeconds() {
        // The JSON escapes both quotes and a backslash, which parse must undo in the who field.
        Knock.Answer a = Knock.parse("{\"entra\": false, \"minuti\": 0, \"chi\": \"Bea \\\"B\\\" C:\\\\\"}");
        assertFalse(a.enter);
        // A refusal with zero minutes reads as one minute, yet the wait is capped at 30000 ms.
        assertEquals(1, a.minutes);
        assertEquals("Bea \"B\" C:\\", a.who);
        assertEquals(30000, a.waitMillis());
        assertEquals(0, Knock.parse("{\"entra\": true, \"minuti\": 5}").waitMillis());
        // A body that is not JSON, or no body, lets the caller in.
        assertTrue(Knock.parse("<html>busy</html>").enter);
        assertTrue(Knock.parse(null).enter);
        // body escapes quotes in the name, adds insisti only when the flag is true, and writes a
        // null name as "".
        assertEquals("{\"chi\": \"A \\\"B\\\"\", \"da\": \"Pixel\", \"insisti\": true}", Knock.body("A \"B\"", "Pixel", true));
        assertEquals("{\"chi\": \"\", \"da\": \"Pixel\"}", Knock.body(null, "Pixel", false));
    }

    @Test public void charactersWithAKeyGoAsKeysCapitalsWithShiftTheRestAsUnicode() {
        assertEquals(0x41, Keys.plain('a'));
        assertEquals(0x105A, Keys.plain('Z'));
        assertEquals(0x37, Keys.plain('7'));
        assertEquals(0x20, Keys.plain(' '));
        assertEquals(190, Keys.plain('.'));
        assertEquals(188, Keys.plain(','));
        assertEquals(0, Keys.plain('é'));
        // samePrefix counts the leading characters two strings share: "help" and "hex" share "he",
        // so 2.
        assertEquals(2, Keys.samePrefix("help", "hex"));
        assertEquals(3, Keys.samePrefix("hel", "help"));
    }
}
