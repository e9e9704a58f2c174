package ai.melsato.app;

/**
 * The sentence being dictated, as the page shows it. Each text handed to the page comes with a
 * flag, draft: true when it replaces the draft that the page shows of the same sentence, false
 * when the page has none (a new sentence, or the user edited the field by hand) and adds it.
 */
final class DictationText {
    private String draft = "";   // what the page shows of the sentence under way

    /** A new sentence: nothing of it is shown yet. */
    void start() { draft = ""; }

    boolean partial(String text) {
        boolean replace = !draft.isEmpty();
        draft = text;
        return replace;
    }

    /** The final text. An empty one leaves the draft standing as it was dictated. */
    boolean result(String text) {
        boolean replace = !draft.isEmpty() && !text.isEmpty();
        draft = "";
        return replace;
    }

    /** The draft stays in the field as it stands. */
    void commit() { draft = ""; }

    /** The user changed the field: the page's draft is gone. */
    void manualEdit() { draft = ""; }
}
