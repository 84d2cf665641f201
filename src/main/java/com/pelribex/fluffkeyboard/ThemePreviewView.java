/*
 * Draws a scaled mock keyboard that previews a theme described by a Spec. Measuring picks a height
 * from the width. Drawing fits a 691 by 456 reference layout into the view, paints the background,
 * then lays out four key rows whose positions and widths are in reference units multiplied by one
 * scale factor. Every key goes through drawKey, and its text goes through drawPreviewText. One
 * shared Paint carries all drawing state, so each step resets shader, style and alpha before the
 * next draw.
 */
package com.pelribex.fluffkeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class ThemePreviewView extends View {
    /**
     * Colours are strings for Color.parseColor, and color() falls back when one is null or
     * unparsable. keyAlpha is a 0 to 1 opacity, while radius and borderWidth are in dp; a
     * borderWidth of 0 draws no border.
     */
    public static final class Spec {
        public boolean transparent, gradient, keyGradient, borderGradient, textGradient;
        public String bg, gradStart, gradEnd;
        public String key, keyGradStart, keyGradEnd;
        public String border, borderGradStart, borderGradEnd;
        public String text, textGradStart, textGradEnd;
        public String secondaryText, accent, pressed;
        public float keyAlpha = 0.96f, radius = 11f, borderWidth = 0f;
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private final Drawable emoji;
    private Spec spec;

    public ThemePreviewView(Context context) { super(context); emoji = context.getDrawable(R.drawable.key_emoji); }
    /**
     * Nothing is drawn until a Spec is set; setting one both re-measures and redraws.
     */
    public void setSpec(Spec value) { spec = value; requestLayout(); invalidate(); }

    @Override protected void onMeasure(int width, int height) {
        int actualWidth = MeasureSpec.getSize(width);
        // Height follows the 456:691 reference ratio but never drops below 210 dp, e.g. 1080 px
        // wide at density 2.75 gives max(578, 713) = 713 px; resolveSize then adjusts it to the
        // parent's height spec.
        int naturalHeight = Math.max(Math.round(density * 210), Math.round(actualWidth * 456f / 691f));
        setMeasuredDimension(actualWidth, resolveSize(naturalHeight, height));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); if (spec == null) return;
        // Reference layout size; everything is scaled uniformly to fit and centred.
        float natural = 691f, naturalH = 456f;
        // The smaller ratio keeps the whole layout inside the view, and dx and dy split the
        // leftover space on the other axis evenly.
        float scale = Math.min(getWidth() / natural, getHeight() / naturalH);
        float dx = (getWidth() - natural * scale) / 2f, dy = (getHeight() - naturalH * scale) / 2f;
        canvas.save(); canvas.translate(dx, dy);
        drawBackground(canvas, natural * scale, naturalH * scale);
        // Rows start at 14, 121, 228 and 335 reference units, so the last row ends at 422, inside
        // the 456 height.
        float h = 87f * scale, gap = 20f * scale, top = 14f * scale;
        drawTen(canvas, "QWERTYUIOP", new String[]{"1","2","3","4","5","6","7","8","9","0"}, top, h, scale);
        drawHome(canvas, "ASDFGHJKL", new String[]{"@","#","$","%","&","-","+","(",")"}, top + h + gap, h, scale);
        drawThird(canvas, top + (h + gap) * 2, h, scale);
        drawBottom(canvas, top + (h + gap) * 3, h, scale);
        canvas.restore();
    }

    private void drawBackground(Canvas canvas, float width, float height) {
        paint.setStyle(Paint.Style.FILL);
        if (spec.gradient) paint.setShader(new LinearGradient(0, 0, width, height, color(spec.gradStart, spec.bg), color(spec.gradEnd, spec.bg), Shader.TileMode.CLAMP));
        else { paint.setShader(null); paint.setColor(color(spec.bg, "#17151A")); }
        // Alpha is set after the colour or shader because setColor also replaces the alpha; a
        // transparent theme paints the background at 155 of 255.
        paint.setAlpha(spec.transparent ? 155 : 255);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null); paint.setAlpha(255);
    }

    private void drawTen(Canvas c, String labels, String[] secondary, float y, float h, float s) {
        // Ten 59-unit keys with 9-unit gaps from x = 8 end at 679 of the 691 reference width;
        // secondary needs at least as many entries as labels.
        float x = 8 * s, w = 59 * s, gap = 9 * s;
        for (int i = 0; i < labels.length(); i++) { drawKey(c, new RectF(x, y, x + w, y + h), labels.substring(i,i+1), secondary[i], false, false); x += w + gap; }
    }

    private void drawHome(Canvas c, String labels, String[] secondary, float y, float h, float s) {
        float x = 42 * s, w = 59 * s, gap = 9 * s;
        for (int i = 0; i < labels.length(); i++) { drawKey(c, new RectF(x, y, x + w, y + h), labels.substring(i,i+1), secondary[i], false, false); x += w + gap; }
    }

    private void drawThird(Canvas c, float y, float h, float s) {
        String[] labels = {"⇧", "Z", "X", "C", "V", "B", "N", "M", "⌫"};
        String[] secondary = {"", "*", "\"", "'", ":", ";", "!", "?", ""};
        // Shift and backspace are 93 units wide; index 0 is drawn in the accent colour and index 8
        // is flagged as an icon.
        float[] w = {93, 59, 59, 59, 59, 59, 59, 59, 93};
        float x = 8 * s, gap = 9 * s;
        for (int i = 0; i < 9; i++) { float keyW = w[i] * s; drawKey(c, new RectF(x, y, x + keyW, y + h), labels[i], secondary[i], i == 0, i == 8); x += keyW + gap; }
    }

    private void drawBottom(Canvas c, float y, float h, float s) {
        String[] labels = {"?123", ",", "", "space", ".", "Enter"};
        // Index 2 has an empty label, so drawKey draws only its background and the emoji drawable
        // is placed on it; indices 0 and 5 use the accent colour.
        float[] w = {93, 59, 59, 265, 59, 93};
        float x = 8 * s, gap = 9 * s;
        for (int i = 0; i < 6; i++) {
            float keyW = w[i] * s;
            drawKey(c, new RectF(x, y, x + keyW, y + h), labels[i], "", i == 0 || i == 5, false);
            // The icon is 52% of the key's shorter side, centred; adding 1 before halving on the
            // far edges keeps the width equal to as when it is odd, e.g. as = 45 spans cx - 22 to
            // cx + 23.
            if (i == 2 && emoji != null) { int as = Math.round(Math.min(keyW, h) * .52f); int cx = Math.round(x + keyW / 2f), cy = Math.round(y + h / 2f); emoji.setBounds(cx - as / 2, cy - as / 2, cx + (as + 1) / 2, cy + (as + 1) / 2); emoji.draw(c); }
            x += keyW + gap;
        }
    }

    private void drawKey(Canvas c, RectF r, String label, String secondary, boolean accent, boolean icon) {
        int bgA = color(spec.gradient ? spec.gradStart : spec.bg, spec.gradient ? spec.bg : "#17151A");
        int bgB = spec.gradient ? color(spec.gradEnd, spec.bg) : bgA;
        int keyA = color(spec.keyGradient ? spec.keyGradStart : spec.key, spec.keyGradient ? spec.key : "#2C292F");
        int keyB = spec.keyGradient ? color(spec.keyGradEnd, spec.key) : keyA;
        // ThemeContrast.blend combines each key end with the matching background end using
        // keyAlpha; these results are only the colours the label's contrast is checked against,
        // while the fill uses keyA and keyB.
        int effectiveA = ThemeContrast.blend(keyA, bgA, spec.keyAlpha), effectiveB = ThemeContrast.blend(keyB, bgB, spec.keyAlpha);
        paint.setStyle(Paint.Style.FILL);
        if (spec.keyGradient) paint.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom, keyA, keyB, Shader.TileMode.CLAMP));
        else { paint.setShader(null); paint.setColor(keyA); }
        paint.setAlpha(Math.round(spec.keyAlpha * 255));
        // Corner radius and border width use density, not the preview scale, so they keep their dp
        // size at any view width.
        c.drawRoundRect(r, spec.radius * density, spec.radius * density, paint);
        paint.setShader(null); paint.setAlpha(255);
        if (spec.borderWidth > 0f) {
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(spec.borderWidth * density);
            if (spec.borderGradient) paint.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom, color(spec.borderGradStart, spec.border), color(spec.borderGradEnd, spec.border), Shader.TileMode.CLAMP));
            else { paint.setShader(null); paint.setColor(color(spec.border, "#514B59")); }
            c.drawRoundRect(r, spec.radius * density, spec.radius * density, paint); paint.setShader(null);
        }
        if (!label.isEmpty()) {
            int textA = color(accent ? spec.accent : spec.text, "#FFFFFF"), textGA = color(spec.textGradStart, spec.text), textGB = color(spec.textGradEnd, spec.text);
            boolean textGradient = !accent && spec.textGradient;
            // Labels over three characters, such as "?123", "space" and "Enter", shrink from 13 dp
            // to 9.5 dp.
            paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize((label.length() > 3 ? 9.5f : 13f) * density);
            // ascent is negative, so subtracting half of ascent plus descent puts the glyphs'
            // vertical middle on the key centre.
            Paint.FontMetrics fm = paint.getFontMetrics(); float baseY = r.centerY() - (fm.ascent + fm.descent) / 2f;
            drawPreviewText(c, icon ? "⌫" : label, r.centerX(), baseY, textA, textGA, textGB, effectiveA, effectiveB, textGradient);
            if (!secondary.isEmpty()) {
                // The hint is right-aligned 3 dp from the key's right edge with its baseline 9 dp
                // below the top, in secondaryText or else the main text colour.
                paint.setTextAlign(Paint.Align.RIGHT); paint.setTextSize(7.5f * density); int sc = color(spec.secondaryText, spec.text);
                drawPreviewText(c, secondary, r.right - 3 * density, r.top + 9 * density, sc, sc, sc, effectiveA, effectiveB, false);
            }
        }
    }

    private void drawPreviewText(Canvas c, String text, float x, float y, int fallback, int a, int b, int ka, int kb, boolean gradient) {
        // Draw an outline behind the text when it would not be readable against the key colours.
        boolean halo = gradient ? !ThemeContrast.gradientReadable(a,b,ka,kb,4.5) : ThemeContrast.minContrast(fallback,ka,kb) < 4.5;
        // For a gradient label the outline colour is chosen from the average of its two ends.
        int reference = gradient ? ThemeContrast.average(a,b) : fallback;
        // The stroke is drawn first and the fill over it, so only its outer edge shows; its width
        // is 11% of the text size but at least 1 dp, e.g. 26 px text at density 2 gives 2.86 px.
        if (halo) { paint.setShader(null); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1f*density, paint.getTextSize()*0.11f)); paint.setColor(ThemeContrast.outlineFor(reference)); paint.setAlpha(255); c.drawText(text,x,y,paint); }
        paint.setStyle(Paint.Style.FILL);
        if (gradient) paint.setShader(new LinearGradient(x-paint.getTextSize(),y,x+paint.getTextSize(),y,a,b,Shader.TileMode.CLAMP));
        else { paint.setShader(null); paint.setColor(fallback); }
        paint.setAlpha(255); c.drawText(text,x,y,paint); paint.setShader(null);
    }

    /**
     * The fallback may itself be a Spec field that is null or unparsable, so a second failure
     * returns white.
     */
    private static int color(String value, String fallback) { try { return Color.parseColor(value); } catch (Exception e) { try { return Color.parseColor(fallback); } catch (Exception ignored) { return Color.WHITE; } } }
}
