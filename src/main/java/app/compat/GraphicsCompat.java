package app.compat;

import android.content.ClipData;
import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.net.Uri;
import android.os.Bundle;
import android.view.AttachedSurfaceControl;
import android.view.ContentInfo;
import android.view.SurfaceControl;

/**
 * Static wrappers around graphics and view platform calls from newer API levels.
 */
public abstract class GraphicsCompat {
    public static Font.Builder newFontBuilder(Font font) {
        return new Font.Builder(font);
    }

    public static Font getGlyphFont(PositionedGlyphs g) {
        // Reads the font of glyph 0, so the run must hold at least one glyph.
        return g.getFont(0);
    }

    // Shapes a single space with the given paint.
    public static PositionedGlyphs shapeSpace(Paint paint) {
        // Text and context both span the single character at index 0, shaped left-to-right at
        // origin 0,0.
        return TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0f, 0f, false, paint);
    }

    public static ContentInfo.Builder newContentInfoBuilder(ClipData clip, int source) {
        return new ContentInfo.Builder(clip, source);
    }

    public static void applyTransactionOnDraw(AttachedSurfaceControl asc, SurfaceControl.Transaction t) {
        // The transaction is applied together with the next frame drawn for this surface.
        asc.applyTransactionOnDraw(t);
    }

    public static void setContentFlags(ContentInfo.Builder builder, int flags) {
        builder.setFlags(flags);
    }

    public static void setContentLinkUri(ContentInfo.Builder builder, Uri uri) {
        builder.setLinkUri(uri);
    }

    public static void setContentExtras(ContentInfo.Builder builder, Bundle extras) {
        builder.setExtras(extras);
    }
}
