/*
 * Runs assets/dictation.js in the Rhino engine on a fake page made of window, an empty Event
 * constructor and a document whose only element is the field testo, then drives its seDict object
 * the way the app does. Each run returns the script's value as a string, so the answers "ok",
 * "manual" and "none" can be compared directly.
 */
package ai.melsato.app;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/** assets/dictation.js on a page whose message field #testo already holds "Hi". */
public class DictationScriptTest {
    private Context cx;
    private Scriptable page;

    @Before public void load() throws Exception {
        // Context.enter binds a context to this thread; close exits it after each test.
        cx = Context.enter();
        page = cx.initStandardObjects();
        // The fake field holds plain value text and ignores dispatched events, which is all the
        // script writes to.
        run("var window = this; function Event() {}"
            + "var field = { value: 'Hi', dispatchEvent: function () {} };"
            + "var document = { getElementById: function (id) { return id === 'testo' ? field : null; } };");
        run(new String(Files.readAllBytes(Paths.get("src/main/assets/dictation.js")), StandardCharsets.UTF_8));
    }

    @After public void close() { Context.exit(); }

    private String run(String js) { return Context.toString(cx.evaluateString(page, js, "page", 1, null)); }

    private String field() { return run("field.value"); }

    @Test public void draftsAreReplacedAndSentencesAdded() {
        run("seDict.start('', false)");
        assertEquals("ok", run("seDict.partial('hello', false)"));
        // A draft is added after the existing text with one space; the next partial replaces it,
        // and a result replaces it with the final sentence.
        assertEquals("Hi hello", field());
        run("seDict.partial('hello there', true)");
        run("seDict.result('Hello there.', true)");
        assertEquals("Hi Hello there.", field());
        run("seDict.start('', false); seDict.partial('Bye', false)");
        run("seDict.result('', false)");   // an empty result leaves the draft as dictated
        run("seDict.stop('', false)");
        assertEquals("Hi Hello there. Bye", field());
    }

    @Test public void aFieldEditedByHandIsKeptAndReported() {
        run("seDict.start('', false); seDict.partial('hello', false)");
        run("field.value = 'Hi hello!'");
        // Once the field differs from what the script wrote, partial answers "manual" and keeps
        // the hand-edited text; the following partial appends a new draft after it.
        assertEquals("manual", run("seDict.partial('hello you', true)"));
        assertEquals("Hi hello!", field());
        assertEquals("ok", run("seDict.partial('hello you all', false)"));
        run("seDict.result('hello you all.', true)");
        assertEquals("Hi hello! hello you all.", field());
        // With no field on the page, partial answers "none".
        assertEquals("none", run("document.getElementById = function () { return null; }; seDict.partial('x', false)"));
    }
}
