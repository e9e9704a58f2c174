package ai.melsato.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import java.io.InputStream;

/** The colours, fonts and logo that every screen uses; the same palette as the page's scripts. */
final class Brand {
    static final int BACKGROUND = 0xFF0B0F0C;
    static final int PANEL = 0xFF16241A;
    static final int ACCENT = 0xFF7CE08A;
    static final int ON_ACCENT = 0xFF0B0F0C;   // text on the accent
    static final int TEXT = 0xFFC8F0BE;
    static final int DIM = 0xFF7FA67A;
    static final int BORDER = 0xFF2A3F2D;
    static final int FIELD = 0xFF16241A;
    static final int WHITE = 0xFFFFFFFF;

    private Brand() {}

    static Typeface font(Context c) { return Typeface.SANS_SERIF; }

    static Typeface bold(Context c) { return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); }

    /** The logo of the waiting screen, or null when it can't be read. */
    static Bitmap mark(Context c) {
        try (InputStream in = c.getAssets().open("mark.png")) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
