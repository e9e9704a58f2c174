package ai.melsato.app;

/**
 * Which keys to press for a piece of text. Key codes are Windows virtual-key codes; a capital
 * letter carries the {@link #SHIFT} bit on top of its key.
 */
final class Keys {

    /** Bit added to a key code that must be typed with Shift held. */
    static final int SHIFT = 0x1000;

    /** Virtual-key code of the left Shift key. */
    static final int LEFT_SHIFT = 0xA0;

    private Keys() {}

    /** The length this string shares with the other at its start. */
    static int samePrefix(String a, String b) {
        int n = Math.min(a.length(), b.length());
        int k = 0;
        while (k < n && a.charAt(k) == b.charAt(k)) k++;
        return k;
    }

    /** The key for a character typed as itself, or 0 if it has to travel as a character.
     *  SHIFT|VK is a capital: the key with Shift. */
    static int plain(char c) {
        if (c >= 'a' && c <= 'z') return 'A' + (c - 'a');
        if (c >= 'A' && c <= 'Z') return SHIFT | ('A' + (c - 'A'));
        if (c >= '0' && c <= '9') return c;
        switch (c) {
            case ' ':  return 32;
            case '.':  return 190;
            case ',':  return 188;
            default:   return 0;
        }
    }
}
