package nu.bi.coreapp.styles;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * Ajoute une ligne horizontale à un TextView, telle qu'utilisée en Markdown pour marquer une
 * rupture dans un texte.
 */
public class HorizontalLineSpan extends ReplacementSpan {

    public Paint paint;
    public int lineWidth;
    public int verticalPadding;

    /**
     * Construit le span.
     * @param color Couleur de la ligne
     * @param width Epaisseur de la ligne en pixels
     * @param verticalPadding Espace vertical au-dessus de la ligne
     */
    public HorizontalLineSpan(int color, int width, int verticalPadding) {
        paint = new Paint();
        paint.setColor(color);
        lineWidth = width;
        this.verticalPadding = verticalPadding;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
                     int y, int bottom, Paint paint) {
        // The line is centred between the line's top and bottom; with an odd width the integer
        // halves lose one pixel.
        int center = (top + bottom) / 2;
        // The right edge is Integer.MAX_VALUE so the rectangle reaches past any view width and is
        // clipped by the canvas.
        canvas.drawRect(x, center - lineWidth / 2, Integer.MAX_VALUE, center + lineWidth / 2, this.paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence charSequence, int start, int end, Paint.FontMetricsInt fmi) {
        if (fmi != null) {
            // Reserves lineWidth plus verticalPadding above the baseline and nothing below, e.g. 1
            // + 8 = 9 px for a rule.
            fmi.ascent = -lineWidth - verticalPadding;
            fmi.descent = 0;
            fmi.top = fmi.ascent;
            fmi.bottom = 0;
        }
        // Claims the maximum width so the span fills the rest of the line.
        return Integer.MAX_VALUE;
    }
}
