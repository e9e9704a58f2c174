// Dictation into the page's message field #testo. The app calls start, partial, result and
// stop(text, draft): draft true replaces the draft of the sentence under way, false adds the text
// after what the field holds. Each call returns 'manual' when the field was edited by hand since
// the last call: the edit stands, a draft is not written over it, and final text goes after it.
(function () {
  if (window.seDict) return;
  var base = null, written = null;
  function field() { return document.getElementById('testo'); }
  function write(f, text, draft, isFinal) {
    var manual = written !== null && f.value !== written;
    if (manual && !isFinal) { base = null; written = f.value; return 'manual'; }
    if (!draft || manual || base === null) {
      base = f.value;
      if (base && text && !/\s$/.test(base)) base += ' ';
    }
    if (text || draft) f.value = base + text;
    written = f.value;
    f.dispatchEvent(new Event('input', { bubbles: true }));
    return manual ? 'manual' : 'ok';
  }
  window.seDict = {
    start: function () {
      var f = field(); if (!f) return 'none';
      var manual = written !== null && f.value !== written;
      base = null; written = f.value;
      return manual ? 'manual' : 'ok';
    },
    partial: function (text, draft) {
      var f = field(); if (!f) return 'none';
      return write(f, text, draft);
    },
    result: function (text, draft) {
      var f = field(); if (!f) return 'none';
      var r = write(f, text, draft, true);
      base = null;
      return r;
    },
    stop: function (text, draft) {
      var f = field(); if (!f) return 'none';
      var r = text ? write(f, text, draft, true) : (written !== null && f.value !== written ? 'manual' : 'ok');
      base = null; written = f.value;
      return r;
    }
  };
})();
