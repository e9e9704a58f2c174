/*
 * Drives voice input and read-aloud through MainActivity's page bridge under Robolectric, using
 * the shadow speech recognizer and text-to-speech engine. Each test opens a PC's page with inPc,
 * calls bridge methods through js, fires recognizer callbacks and checks the JavaScript the
 * activity last evaluated on the page. later moves the clock, so retries and silence timeouts show
 * without real waiting.
 */
package ai.melsato.app;

import static ai.melsato.app.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import ai.melsato.host.Host;

@RunWith(RobolectricTestRunner.class)
public class DictationTest {
    @Before public void boot() throws Exception { Device.boot(); }

    /**
     * The recognizer the app most recently created, or null before the first.
     */
    private static SpeechRecognizer recognizer() { return ShadowSpeechRecognizer.getLatestSpeechRecognizer(); }

    /**
     * Wraps one text as the only candidate in the results list the recognizer listener reads.
     */
    private static Bundle words(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return b;
    }

    /**
     * Rebuilds the exact script the app evaluates: an immediate function that returns 'none' when
     * the page has no seDict and otherwise makes the call.
     */
    private static String seDict(String call) { return "(function(){if(!window.seDict)return 'none';return window.seDict." + call + ";})()"; }

    @Test public void dictationAsksForTheMicThenHandsPartialAndFinalTextToThePage() throws Exception {
        MainActivity a = inPc();
        js(a, "dictate");
        PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // The microphone is asked for first, with request code 7302, and no recognizer exists
        // until it is granted.
        assertEquals(7302, asked.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, asked.requestedPermissions);
        assertNull(recognizer());
        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(7302, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        SpeechRecognizer r = recognizer();
        assertTrue(shadowOf(r).getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        shadowOf(r).triggerOnReadyForSpeech(new Bundle());
        // Once the recognizer is ready, the script sets an element's background to #C0392B.
        assertTrue(script(a).contains("m.style.background='#C0392B'"));
        shadowOf(r).triggerOnPartialResults(words("ciao"));
        assertEquals(seDict("partial(\"ciao\",false)"), script(a));
        shadowOf(r).triggerOnPartialResults(words("ciao \"mondo\""));
        // The text goes as a JSON string, so inner quotes arrive escaped; the boolean differs
        // between these two calls.
        assertEquals(seDict("partial(\"ciao \\\"mondo\\\"\",true)"), script(a));
        // the user edited the field: the page answers "manual", and the draft is no longer replaced
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"manual\"");
        shadowOf(r).triggerOnPartialResults(words("ciao mondo bello"));
        assertEquals(seDict("partial(\"ciao mondo bello\",false)"), script(a));
        shadowOf(r).triggerOnResults(words("Ciao mondo bello."));
        assertEquals(seDict("result(\"Ciao mondo bello.\",true)"), script(a));
        shadowOf(r).triggerOnPartialResults(words("e poi"));
        // After a final result, the next partial opens a fresh draft with false.
        assertEquals("listening again, a new sentence", seDict("partial(\"e poi\",false)"), script(a));
        js(a, "dictationStop");
        assertEquals(seDict("stop(\"\",false)"), script(a));
        assertTrue(shadowOf(r).isDestroyed());
        shadowOf(r).triggerOnResults(words("late"));
        // After stop the recognizer is destroyed, and its late results leave the page script
        // unchanged.
        assertEquals("a late result is not written", seDict("stop(\"\",false)"), script(a));
    }

    @Test public void recognizerErrorsAndSilenceRetryOfflineOrStop() throws Exception {
        MainActivity a = inPc();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        js(a, "dictate");
        SpeechRecognizer deaf = recognizer();
        // Each 6000 ms of silence replaces the recognizer; after three replacements a further 6000
        // ms keeps the fourth.
        for (int i = 0; i < 3; i++) later(6000);
        SpeechRecognizer fourth = recognizer();
        assertNotSame("a silent recognizer is replaced", deaf, fourth);
        later(6000);
        assertSame("three times at most", fourth, recognizer());
        shadowOf(fourth).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        // A network error shows a toast counting the retry, and 800 ms later a new recognizer
        // starts with EXTRA_PREFER_OFFLINE set.
        assertEquals("Voice input: the network is not answering, retrying (2)", ShadowToast.getTextOfLatestToast());
        later(800);
        SpeechRecognizer offline = recognizer();
        assertNotSame(fourth, offline);
        assertTrue(shadowOf(offline).getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));
        shadowOf(offline).triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED);
        // After ERROR_LANGUAGE_NOT_SUPPORTED the same recognizer is started again within 50 ms,
        // this time without the offline extra.
        later(50);
        assertFalse(shadowOf(offline).getLastRecognizerIntent().hasExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE));
        shadowOf(offline).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        // A missing permission destroys the recognizer, and no new one follows in the next 1000
        // ms.
        assertTrue(shadowOf(offline).isDestroyed());
        later(1000);
        assertSame("no retry without the permission", offline, recognizer());
    }

    @Test public void readAloudSpeaksTheLastTextInSentenceChunksAndTellsThePageWhenDone() throws Exception {
        MainActivity a = inPc();
        StringBuilder text = new StringBuilder();
        // Ten sentences with one-digit numbers take 92 characters each and thirty take 93, so 3710
        // characters in all; the odd ones end with "?" and a newline.
        for (int i = 0; i < 40; i++) text.append("Sentence ").append(i).append(" ").append("x".repeat(80)).append(i % 2 == 0 ? ". " : "?\n");
        js(a, "speak", text.toString(), "en");
        Host.until(() -> "window.seLettoFine&&window.seLettoFine()".equals(script(a)), 3000);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        // The text is split into two chunks, the first at most 3000 characters and the second
        // starting at a sentence; joined, they equal the text with each whitespace run turned into
        // one space.
        assertEquals(2, spoken.size());
        assertTrue(spoken.get(0).length() <= 3000 && spoken.get(1).startsWith("Sentence "));
        assertEquals(text.toString().replaceAll("\\s+", " "), String.join("", spoken));
        // When speaking ends, the page's seLettoFine is called if it exists.
        assertEquals("window.seLettoFine&&window.seLettoFine()", script(a));
        js(a, "stopSpeaking");
        assertTrue(shadowOf(tts).isStopped());
    }
}
