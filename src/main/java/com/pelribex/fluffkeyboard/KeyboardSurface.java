/*
 * A custom Android View that lays out, draws and handles multi-touch input for a themed on-screen
 * keyboard. setState gets rows of keys from KeyboardLayout, and rebuildCells turns them into Cells
 * whose rectangles are measured in units of the view width; buildHitRects then widens each cell's
 * touch area. onDraw paints the theme background, then every key (shown pressed while a live Touch
 * holds it), then any open long-press popup. Touches are tracked per pointer id. A main-looper
 * Handler runs the long-press and delete-repeat timers, which can turn a touch into a popup
 * selection, and the Listener receives the key on release. The constructor calls reload, so a
 * theme exists before the first measure or draw.
 */
package com.pelribex.fluffkeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Touch events, drawing and the Handler callbacks bound to the main Looper all run on the main
 * thread, so the shared fields here need no locking.
 */
public final class KeyboardSurface extends View {
    /**
     * onKey gets longKey true for a popup choice or a caps-lock double tap, and false for an
     * ordinary release; onRepeatDelete is called once for each auto-repeat tick of the delete key.
     */
    public interface Listener {
        void onKey(KeyboardLayout.Key key, boolean longKey);

        void onRepeatDelete();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A cell counts as pressed while any entry here points at it, and the timer callbacks check
     * that they are still the entry for their id before they act.
     */
    private final SparseArray<Touch> touches = new SparseArray<>();
    private Listener listener;
    /**
     * Stays empty until setState runs; while it is empty, rebuildCells creates no cells and
     * onMeasure guesses the row count from numberRow.
     */
    private List<List<KeyboardLayout.Key>> rows = Collections.emptyList();
    /**
     * Filled row by row, one cell per key, so updateCellKeys can match cells to keys by index in
     * the same order.
     */
    private final List<Cell> cells = new ArrayList<>();
    private KeyboardTheme theme;
    private Drawable imageBg;
    private Drawable emojiIcon;
    private String action = "Enter";
    private boolean symbols;
    private boolean moreSymbols;
    private boolean shift;
    private boolean numberRow;
    /**
     * The uptimeMillis of the last shift release, compared with the next shift release to detect a
     * double tap.
     */
    private long lastShift;
    /**
     * Pixels per dp, used for corner radius, border width, text sizes and small offsets.
     */
    private float density = getResources().getDisplayMetrics().density;

    public KeyboardSurface(Context context) {
        super(context);
        emojiIcon = context.getDrawable(R.drawable.key_emoji);
        // Without this, onDraw would not run, because the view has no background after reload
        // clears it.
        setWillNotDraw(false);
        setClickable(true);
        // Loads the theme now so theme is non-null before onMeasure or onDraw reads it.
        reload();
    }

    // Swaps the keys of the existing cells in place; falls back to a full rebuild when the key count differs.
    private void updateCellKeys() {
        // Walks the cells in the same row-major order that rebuildCells uses to add them.
        int index = 0;
        for (List<KeyboardLayout.Key> row : rows) {
            for (KeyboardLayout.Key key : row) {
                // The new layout has more keys than there are cells, so the existing rectangles
                // cannot be reused.
                if (index >= cells.size()) {
                    rebuildCells();
                    return;
                }
                cells.get(index++).key = key;
            }
        }
        // Fewer keys than cells also forces a rebuild, so no leftover cell keeps a key from the
        // old layout.
        if (index != cells.size()) {
            rebuildCells();
        }
    }

    public void setListener(Listener value) {
        listener = value;
    }

    public void setState(boolean symbols, boolean moreSymbols, boolean shift, boolean numberRow,
            String action) {
        // Shift is left out, so a change of shift alone keeps the existing rectangles and only
        // swaps keys through updateCellKeys.
        boolean layoutChanged =
                this.symbols != symbols
                        || this.moreSymbols != moreSymbols
                        || this.numberRow != numberRow
                        || !Objects.equals(this.action, action);
        this.symbols = symbols;
        this.moreSymbols = moreSymbols;
        this.shift = shift;
        this.numberRow = numberRow;
        this.action = action;
        // The rows are rebuilt on every call, so cell keys always follow the current shift state
        // even when the geometry is reused.
        rows = KeyboardLayout.build(symbols, moreSymbols, shift, numberRow, action);
        // Before the first sized pass, cells is empty, so the call takes this branch; rebuildCells
        // then returns early until the view has a size.
        if (layoutChanged || cells.isEmpty()) {
            // The row count may have changed, and it determines the height that onMeasure asks
            // for.
            requestLayout();
            rebuildCells();
        } else {
            updateCellKeys();
        }
        invalidate();
    }

    public void reload() {
        theme = KeyboardTheme.load(getContext());
        // Detaches the old image drawable so it can no longer invalidate this view.
        if (imageBg != null) {
            imageBg.setCallback(null);
        }
        imageBg = theme.imageDrawable(getContext());
        if (imageBg != null) {
            // Lets the image drawable request redraws; verifyDrawable accepts it as one of this
            // view's drawables.
            imageBg.setCallback(this);
        }
        // The background is painted by hand in drawThemeBackground, so the platform background is
        // removed.
        setBackground(null);
        paint.setTypeface(typeface(theme.font));
        // The heightScale of the new theme changes the measured height.
        requestLayout();
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, invalidation requests coming from imageBg would not redraw this view.
        return who == imageBg || super.verifyDrawable(who);
    }

    /**
     * Any family other than "serif" or "mono", including null, falls back to the default typeface.
     */
    private Typeface typeface(String family) {
        if ("serif".equals(family)) {
            return Typeface.SERIF;
        }
        if ("mono".equals(family)) {
            return Typeface.MONOSPACE;
        }
        return Typeface.DEFAULT;
    }

    // Layout sizes are expressed in units of a 691-unit wide reference keyboard.
    private float unitX() {
        return getWidth() / 691f;
    }

    /**
     * Uses the smaller of the view width and the screen height, so wide landscape views get
     * shorter rows than width alone would give; e.g. a width of 2400 with a screen height of 1080
     * gives 1080/691 ≈ 1.563 px per unit instead of 3.47.
     */
    private float unitY() {
        return Math.min(getWidth(), getResources().getDisplayMetrics().heightPixels) / 691f;
    }

    private float rowH() {
        return (87f * unitY()) * theme.heightScale;
    }

    private float vGap() {
        return (20f * unitY()) * theme.heightScale;
    }

    private float topGap() {
        return (14f * unitY()) * theme.heightScale;
    }

    private float bottomGap() {
        return (34f * unitY()) * theme.heightScale;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Uses the same unit as unitY, but takes the width from the measure spec, because
        // getWidth() is not yet set during this pass.
        float u = Math.min(width, getResources().getDisplayMetrics().heightPixels) / 691f;
        // Before setState has built rows, it assumes 5 rows with a number row and 4 without.
        int count = rows.isEmpty() ? (numberRow ? 5 : 4) : rows.size();
        // Adds 48 units (the 14-unit top gap plus the 34-unit bottom gap), the rows and the gaps
        // between rows; e.g. 4 rows at u = 1.5 give 72 + 522 + 90 = 684 px before heightScale.
        float base = 48f * u + count * (87f * u) + Math.max(0, count - 1) * (20f * u);
        int height = Math.round(base * theme.heightScale);
        // resolveSize lets an EXACTLY spec from the parent override this height and an AT_MOST
        // spec cap it.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Key rectangles depend on both width and height, so they are recomputed on every size
        // change.
        rebuildCells();
    }

    private void rebuildCells() {
        cells.clear();
        // Without rows or a size, the cell list stays empty, so find returns null and no keys are
        // drawn until the next rebuild.
        if (rows.isEmpty() || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // Horizontal sizes are in width units: 8-unit side margins, 9-unit gaps and a 59-unit
        // standard key; ten such keys with nine gaps span 8 + 590 + 81 + 8 = 687 of the 691 units.
        float u = unitX();
        float lr = 8f * u;
        float gap = 9f * u;
        float s = 59f * u;
        float y = topGap();
        float rh = rowH();
        float vg = vGap();
        for (int r = 0; r < rows.size(); r++) {
            List<KeyboardLayout.Key> row = rows.get(r);
            // The shape tests are tried in order and the first match wins; a row that matches none
            // of them falls through to widths based on key weights.
            if (isTenRow(row)) {
                float keyW = s;
                float x = lr;
                for (KeyboardLayout.Key key : row) {
                    add(key, x, y, keyW, rh, r);
                    x += keyW + gap;
                }
            } else if (isHomeRow(r, row)) {
                float keyW = s;
                // The nine-key home row starts 42 units in and ends at 42 + 9×59 + 8×9 = 645,
                // leaving 46 units on the right.
                float x = 42f * u;
                for (KeyboardLayout.Key key : row) {
                    add(key, x, y, keyW, rh, r);
                    x += keyW + gap;
                }
            } else if (isThirdAlpha(row)) {
                float x = lr;
                for (int i = 0; i < row.size(); i++) {
                    // The first and last keys are 93 units wide, so the row ends at 8 + 2×93 +
                    // 7×59 + 8×9 = 679 units.
                    float w = i == 0 || i == row.size() - 1 ? 93f * u : s;
                    add(row.get(i), x, y, w, rh, r);
                    x += w + gap;
                }
            } else if (isBottom(row)) {
                // The six widths add up to 628, so with five 9-unit gaps after the 8-unit margin
                // the row ends at 681 units; the loop bound also stops at six keys.
                float[] wUnits = {93f, 59f, 59f, 265f, 59f, 93f};
                float x = lr;
                for (int i = 0; i < row.size() && i < wUnits.length; i++) {
                    float w = wUnits[i] * u;
                    add(row.get(i), x, y, w, rh, r);
                    x += w + gap;
                }
            } else {
                // Other rows share the width according to the key weights.
                float total = 0;
                for (KeyboardLayout.Key key : row) {
                    total += key.weight;
                }
                // Space left after margins and gaps is split by weight; e.g. at u = 1 with weights
                // 1, 2, 1, available = 691 − 16 − 18 = 657, so the widths are 164.25, 328.5 and
                // 164.25.
                float available = getWidth() - lr * 2 - gap * (row.size() - 1);
                float x = lr;
                for (KeyboardLayout.Key key : row) {
                    float w = available * key.weight / total;
                    add(key, x, y, w, rh, r);
                    x += w + gap;
                }
            }
            // Rows are stacked from topGap with a vGap between them, at the same heightScale that
            // onMeasure uses.
            y += rh + vg;
        }
        // Hit areas depend on the final rectangle of every cell, so they are built only after all
        // rows are placed.
        buildHitRects();
    }

    private void add(KeyboardLayout.Key key, float x, float y, float w, float h, int row) {
        cells.add(new Cell(key, new RectF(x, y, x + w, y + h), row));
    }

    private boolean isBottom(List<KeyboardLayout.Key> row) {
        // Recognised by having exactly six keys, with emoji at index 2 and space at index 3.
        return row.size() == 6 && row.get(2).code == KeyboardLayout.EMOJI
                && row.get(3).code == KeyboardLayout.SPACE;
    }

    /**
     * Applies only outside the symbol layouts: a nine-key row with code 0 at both ends, at index 2
     * when a number row is shown and index 1 otherwise.
     */
    private boolean isHomeRow(int rowIndex, List<KeyboardLayout.Key> row) {
        return !symbols
                && row.size() == 9
                && rowIndex == (numberRow ? 2 : 1)
                && row.get(0).code == 0
                && row.get(8).code == 0;
    }

    /**
     * Ten keys with code 0 at both ends; unlike the other tests, this one applies in symbol
     * layouts too.
     */
    private boolean isTenRow(List<KeyboardLayout.Key> row) {
        return row.size() == 10 && row.get(0).code == 0 && row.get(9).code == 0;
    }

    private boolean isThirdAlpha(List<KeyboardLayout.Key> row) {
        return !symbols
                && row.size() == 9
                && row.get(0).code == KeyboardLayout.SHIFT
                && row.get(8).code == KeyboardLayout.DELETE;
    }

    // Extends each key's touch area halfway towards its neighbours so gaps between keys still register.
    private void buildHitRects() {
        // Compares every cell with every other one, so the cost grows with the square of the key
        // count; it runs once per rebuild.
        for (Cell cell : cells) {
            Cell previous = null;
            Cell next = null;
            Cell upper = null;
            Cell lower = null;
            for (Cell other : cells) {
                if (other == cell) {
                    continue;
                }
                // Within the same row, previous is the cell with the nearest smaller centre x and
                // next the one with the nearest larger centre x.
                if (other.row == cell.row) {
                    if (other.rect.centerX() < cell.rect.centerX()
                            && (previous == null
                                    || other.rect.centerX() > previous.rect.centerX())) {
                        previous = other;
                    }
                    if (other.rect.centerX() > cell.rect.centerX()
                            && (next == null || other.rect.centerX() < next.rect.centerX())) {
                        next = other;
                    }
                } else if (other.rect.centerX() >= cell.rect.left
                        && other.rect.centerX() <= cell.rect.right) {
                    // From other rows, only cells whose centre x lies inside this cell's span
                    // count; upper is taken from the closest row above and lower from the closest
                    // row below.
                    if (other.row < cell.row && (upper == null || other.row > upper.row)) {
                        upper = other;
                    }
                    if (other.row > cell.row && (lower == null || other.row < lower.row)) {
                        lower = other;
                    }
                }
            }
            // Edges sit at the midpoints of the gaps to neighbours; e.g. keys spanning 8..67 and
            // 76..135 split at 71.5. Without a neighbour, the area reaches the view edge sideways,
            // or extends by topGap above and bottomGap below, clamped to the view.
            float left = previous == null ? 0 : (previous.rect.right + cell.rect.left) / 2f;
            float right = next == null ? getWidth() : (cell.rect.right + next.rect.left) / 2f;
            float top = upper == null ? Math.max(0, cell.rect.top - topGap()) : (upper.rect.bottom + cell.rect.top) / 2f;
            float bottom = lower == null ? Math.min(getHeight(), cell.rect.bottom + bottomGap()) : (cell.rect.bottom + lower.rect.top) / 2f;
            cell.hit.set(left, top, right, bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background goes first, the keys on top of it, and the popups over everything.
        drawThemeBackground(canvas);
        paint.setTypeface(typeface(theme.font));
        for (Cell cell : cells) {
            drawKey(canvas, cell.key, cell.rect, isPressed(cell));
        }
        // Each touch whose long-press has opened a popup draws its own popup, so several pointers
        // can show popups at once.
        for (int i = 0; i < touches.size(); i++) {
            Touch touch = touches.valueAt(i);
            if (touch.popup) {
                drawPopup(canvas, touch);
            }
        }
        // While the theme's colours move, a redraw is posted every 33 ms, about 30 frames a
        // second, so the colours from ThemeMotion.pair are read again on each frame.
        if (theme.colorMotion()) {
            postInvalidateDelayed(33);
        }
    }

    private void drawThemeBackground(Canvas canvas) {
        // pair yields two colours; equal colours give a flat fill, different ones a diagonal
        // gradient from the top-left to the bottom-right corner.
        int[] colors = ThemeMotion.pair(theme.background, theme.gradientStart, theme.gradientEnd,
                theme.gradient, theme.bgAnimated);
        paint.setStyle(Paint.Style.FILL);
        if (colors[0] != colors[1]) {
            paint.setShader(
                    new LinearGradient(
                            0,
                            0,
                            getWidth(),
                            getHeight(),
                            colors[0],
                            colors[1],
                            Shader.TileMode.CLAMP));
        } else {
            paint.setShader(null);
            paint.setColor(colors[0]);
        }
        // Called after the colour or shader is set, it replaces the alpha with bgAlpha, scaled
        // from 0..1 to 0..255.
        paint.setAlpha(Math.round(theme.bgAlpha * 255f));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        // The same Paint is reused for keys and text, so its shader and alpha are reset here.
        paint.setShader(null);
        paint.setAlpha(255);
        if (imageBg != null) {
            // The bounds are set on every frame, so the image always matches the current view
            // size.
            imageBg.setBounds(0, 0, getWidth(), getHeight());
            imageBg.setAlpha(Math.round(theme.imageAlpha * 255f));
            imageBg.draw(canvas);
        }
    }

    private boolean isPressed(Cell cell) {
        // A linear scan over the live touches; several pointers on one key still draw it pressed
        // only once.
        for (int i = 0; i < touches.size(); i++) {
            if (touches.valueAt(i).cell == cell) {
                return true;
            }
        }
        return false;
    }

    private void drawKey(
            Canvas canvas, KeyboardLayout.Key key, RectF rect, boolean pressed) {
        // These background colours are only used to judge label contrast, not for painting.
        int[] bg = ThemeMotion.pair(theme.background, theme.gradientStart, theme.gradientEnd, theme.gradient, theme.bgAnimated);
        int[] k = pressed
                ? ThemeMotion.pair(theme.keyPressed, theme.pressedGradientStart, theme.pressedGradientEnd, theme.pressedGradient, theme.pressedAnimated)
                : ThemeMotion.pair(theme.key, theme.keyGradientStart, theme.keyGradientEnd, theme.keyGradient, theme.keyAnimated);
        paint.setStyle(Paint.Style.FILL);
        if (k[0] != k[1]) {
            paint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom, k[0], k[1], Shader.TileMode.CLAMP));
        } else {
            paint.setShader(null);
            paint.setColor(k[0]);
        }
        // keyAlpha scales the fill; when the fill is translucent, the theme background shows
        // through the key.
        paint.setAlpha(Math.round(theme.keyAlpha * 255f));
        canvas.drawRoundRect(rect, theme.radiusDp * density, theme.radiusDp * density, paint);
        paint.setShader(null);
        if (theme.borderDp > 0) {
            int[] border = ThemeMotion.pair(theme.border, theme.borderGradientStart, theme.borderGradientEnd, theme.borderGradient, theme.borderAnimated);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(theme.borderDp * density);
            // The stroke is always opaque, whatever keyAlpha is.
            paint.setAlpha(255);
            if (border[0] != border[1]) {
                paint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom, border[0], border[1], Shader.TileMode.CLAMP));
            } else {
                paint.setShader(null);
                paint.setColor(border[0]);
            }
            canvas.drawRoundRect(
                    rect, theme.radiusDp * density, theme.radiusDp * density, paint);
            paint.setShader(null);
        }
        // The emoji key shows its icon in place of the label; the return skips the label and the
        // hint.
        if (key.code == KeyboardLayout.EMOJI && emojiIcon != null) {
            // The icon is 56% of the key's shorter side, centred; the (size + 1) / 2 terms put the
            // odd pixel on the right and bottom, e.g. size 33 at centre 100 spans 84..117.
            int size = Math.round(Math.min(rect.width(), rect.height()) * 0.56f);
            int cx = Math.round(rect.centerX());
            int cy = Math.round(rect.centerY());
            emojiIcon.setBounds(cx - size / 2, cy - size / 2, cx + (size + 1) / 2, cy + (size + 1) / 2);
            emojiIcon.setAlpha(255);
            emojiIcon.draw(canvas);
            return;
        }
        // Effective colors behind the label, used to check text contrast.
        int bgCenterTop = ThemeContrast.blend(k[0], bg[0], theme.keyAlpha);
        int bgCenterBottom = ThemeContrast.blend(k[1], bg[1], theme.keyAlpha);
        // Enter, shift, mode and more-symbols take the accent colours; every other label uses the
        // text colours.
        boolean accent =
                key.code == KeyboardLayout.ENTER
                        || key.code == KeyboardLayout.SHIFT
                        || key.code == KeyboardLayout.MODE
                        || key.code == KeyboardLayout.MORE_SYMBOLS;
        int[] tc =
                accent
                        ? ThemeMotion.pair(theme.accent, theme.accentGradientStart, theme.accentGradientEnd, theme.accentGradient, theme.accentAnimated)
                        : ThemeMotion.pair(theme.text, theme.textGradientStart, theme.textGradientEnd, theme.textGradient, theme.textAnimated);
        float size = theme.textSp;
        // Long labels on the enter key are capped at 18sp, and the mode key at 20sp, so they fit
        // the key.
        if (key.code == KeyboardLayout.ENTER && key.label.length() > 4) {
            size = Math.min(size, 18f);
        } else if (key.code == KeyboardLayout.MODE) {
            size = Math.min(size, 20f);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size * density);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // When a hint is present, the label moves 1.5 dp down.
        float hintLift = key.hint.isEmpty() ? 0 : density * 1.5f;
        // Centres the glyph box vertically; ascent is negative, so e.g. a centre of 50 with ascent
        // −20 and descent 6 gives a baseline of 50 + 7 = 57.
        float base = rect.centerY() - (fm.ascent + fm.descent) / 2f + hintLift;
        drawReadableText(canvas, key.label, rect.centerX(), base, tc[0], tc[1], bgCenterTop, bgCenterBottom, tc[0] != tc[1]);
        // Hints are drawn only on keys with code 0, and they are right-aligned in the top corner
        // in the secondary colours.
        if (!key.hint.isEmpty() && key.code == 0) {
            int[] sc = ThemeMotion.pair(theme.secondaryText, theme.secondaryGradientStart, theme.secondaryGradientEnd, theme.secondaryGradient, theme.secondaryAnimated);
            paint.setTextSize(theme.symbolSp * density);
            paint.setTextAlign(Paint.Align.RIGHT);
            Paint.FontMetrics hintFm = paint.getFontMetrics();
            // The baseline is at whichever is lower: 2 dp below the top plus the hint's ascent, or
            // 11 dp below the top.
            float hintBase =
                    Math.max(
                            rect.top - hintFm.ascent + density * 2f,
                            rect.top + 11f * density);
            drawReadableText(canvas, key.hint, rect.right - 5f * density, hintBase, sc[0], sc[1], bgCenterTop, bgCenterBottom, sc[0] != sc[1]);
        }
    }

    // Draws text, adding an outline first when its contrast against the background is below 4.5.
    private void drawReadableText(Canvas canvas, String text, float x, float y, int topColor, int bottomColor, int bgTop, int bgBottom, boolean gradient) {
        // A gradient is judged by gradientReadable using both of its colours; a flat colour is
        // judged by minContrast against the top and bottom background colours, and either way 4.5
        // is the threshold.
        boolean needsEdge = gradient ? !ThemeContrast.gradientReadable(topColor, bottomColor, bgTop, bgBottom, 4.5) : ThemeContrast.minContrast(topColor, bgTop, bgBottom) < 4.5;
        // The outline colour is chosen from the average of the gradient's two ends.
        int center = gradient ? ThemeContrast.average(topColor, bottomColor) : topColor;
        if (needsEdge) {
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            // The outline is 1.2 dp or 11% of the text size, whichever is larger; e.g. 20 px text
            // at density 2 gives max(2.4, 2.2) = 2.4 px.
            paint.setStrokeWidth(Math.max(density * 1.2f, paint.getTextSize() * 0.11f));
            paint.setColor(ThemeContrast.outlineFor(center));
            paint.setAlpha(255);
            // The stroke is drawn first, so the fill below covers its inner half and only a rim
            // shows.
            canvas.drawText(text, x, y, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        if (gradient) {
            // A horizontal gradient spans one text size on each side of the anchor x and clamps
            // beyond that.
            paint.setShader(new LinearGradient(x - paint.getTextSize(), y, x + paint.getTextSize(), y, topColor, bottomColor, Shader.TileMode.CLAMP));
        } else {
            paint.setShader(null);
            paint.setColor(topColor);
        }
        paint.setAlpha(255);
        canvas.drawText(text, x, y, paint);
        paint.setShader(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no listener, every event is consumed and ignored, so no touch is tracked.
        if (listener == null) {
            return true;
        }
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        // Both a first and a later finger start a touch for the pointer at the action index.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            startTouch(event.getPointerId(index), event.getX(index), event.getY(index));
        } else if (action == MotionEvent.ACTION_MOVE) {
            // A MOVE event carries every pointer, so each tracked touch is updated.
            for (int i = 0; i < event.getPointerCount(); i++) {
                moveTouch(event.getPointerId(i), event.getX(i), event.getY(i));
            }
        } else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_POINTER_UP) {
            // Only the last finger's ACTION_UP also calls performClick; any finger lifting still
            // commits its own key.
            finishTouch(
                    event.getPointerId(index),
                    action == MotionEvent.ACTION_UP);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // A cancel drops every touch without sending any key.
            cancelAll();
            invalidate();
        }
        // Always returns true, so this view keeps receiving the rest of the gesture.
        return true;
    }

    private void startTouch(int pointerId, float x, float y) {
        // A down outside every hit area is not tracked, so later moves and the up for that pointer
        // are ignored.
        Cell cell = find(x, y);
        if (cell == null) {
            return;
        }
        Touch touch = new Touch(pointerId, cell);
        // If the same id is already in the map, its entry is replaced; the old timers may still
        // fire, but they do nothing because the entry for the id is no longer theirs.
        touches.put(pointerId, touch);
        schedule(touch);
        invalidate();
    }

    private void moveTouch(int pointerId, float x, float y) {
        Touch touch = touches.get(pointerId);
        if (touch == null) {
            return;
        }
        // Once the popup is open, movement only changes the selected entry, never the key.
        if (touch.popup) {
            selectPopup(touch, x, y);
            return;
        }
        Cell next = find(x, y);
        // Sliding onto another key restarts the timers for that key; moving into empty space,
        // where find returns null, keeps the current key.
        if (next != null && next != touch.cell) {
            cancelTimers(touch);
            touch.cell = next;
            touch.longDone = false;
            schedule(touch);
            invalidate();
        }
    }

    private void finishTouch(int pointerId, boolean performClick) {
        Touch touch = touches.get(pointerId);
        if (touch == null) {
            return;
        }
        // The timers are stopped and the entry removed before the listener is called, so no repeat
        // or popup can fire after the release.
        cancelTimers(touch);
        touches.remove(pointerId);
        Cell cell = touch.cell;
        // Commits the selected popup entry as a new code-0 key carrying the text and the source
        // key's weight, with longKey true; if the selection is empty, nothing is sent.
        if (touch.popup && cell != null && cell.key.longOut.length > 0) {
            int index = validPopupIndex(cell.key, touch.popupIndex);
            String text = index >= 0 ? cell.key.longOut[index] : "";
            if (!text.isEmpty()) {
                listener.onKey(
                        new KeyboardLayout.Key(text, text, 0, cell.key.weight),
                        true);
            }
        } else if (cell != null && !touch.longDone) {
            // Skipped when longDone is set, i.e. after delete repeats have already fired, so the
            // release sends no extra key.
            if (cell.key.code == KeyboardLayout.SHIFT) {
                // A second shift tap within 350 ms turns on caps lock.
                long now = SystemClock.uptimeMillis();
                // E.g. releases at 1000 ms and 1300 ms: 300 < 350, so a synthetic "CAPS" key with
                // the shift code is sent. lastShift updates on every shift release, so a third
                // quick tap counts as a double tap again.
                if (now - lastShift < 350) {
                    listener.onKey(
                            new KeyboardLayout.Key("CAPS", "", KeyboardLayout.SHIFT, 1f), true);
                } else {
                    listener.onKey(cell.key, false);
                }
                lastShift = now;
            } else {
                listener.onKey(cell.key, false);
            }
        }
        if (performClick) {
            performClick();
        }
        invalidate();
    }

    @Override
    public boolean performClick() {
        // Runs the standard View click handling, such as a click listener and the accessibility
        // event, and always reports the click as handled.
        super.performClick();
        return true;
    }

    private void cancelAll() {
        // Every touch's timers are removed before the map is cleared, so no callback can act on a
        // touch that is gone.
        for (int i = 0; i < touches.size(); i++) {
            cancelTimers(touches.valueAt(i));
        }
        touches.clear();
    }

    private void cancelTimers(Touch touch) {
        if (touch.longRun != null) {
            handler.removeCallbacks(touch.longRun);
        }
        if (touch.repeatRun != null) {
            handler.removeCallbacks(touch.repeatRun);
        }
    }

    // Arms the long-press popup and, for the delete key, auto-repeat.
    private void schedule(Touch touch) {
        touch.longRun =
                () -> {
                    // Does nothing if the touch has ended or been replaced, or if the key has no
                    // long-press entries.
                    if (touches.get(touch.id) != touch || touch.cell.key.longOut.length == 0) {
                        return;
                    }
                    touch.longDone = true;
                    touch.popup = true;
                    // The selection starts at the key's longDefault, moved to the nearest
                    // non-empty entry.
                    touch.popupIndex = validPopupIndex(touch.cell.key, touch.cell.key.longDefault);
                    invalidate();
                };
        // The long-press popup opens after 430 ms unless cancelTimers removes it first.
        handler.postDelayed(touch.longRun, 430);
        // Delete is the only key that auto-repeats; its first repeat at 420 ms comes before the
        // 430 ms long-press check.
        if (touch.cell.key.code == KeyboardLayout.DELETE) {
            touch.repeatRun = new Runnable() {
                @Override
                public void run() {
                    // Delete repeats first at 420 ms and then every 55 ms, only while this touch
                    // is current and still on the delete key.
                    if (touches.get(touch.id) == touch && touch.cell.key.code == KeyboardLayout.DELETE) {
                        // Once repeating, the release sends no further delete.
                        touch.longDone = true;
                        listener.onRepeatDelete();
                        // Reposts itself until cancelTimers removes it on release, on cancel or
                        // when the finger slides to another key.
                        handler.postDelayed(this, 55);
                    }
                }
            };
            handler.postDelayed(touch.repeatRun, 420);
        }
    }

    private void drawPopup(Canvas canvas, Touch touch) {
        // Without a cell or any entries, there is no popup to draw.
        if (touch.cell == null || touch.cell.key.longOut.length == 0) {
            return;
        }
        int[] bg = ThemeMotion.pair(theme.background, theme.gradientStart, theme.gradientEnd, theme.gradient, theme.bgAnimated);
        // Empty entries leave a blank slot, so slot positions stay tied to entry indexes, as
        // selectPopup expects.
        for (int i = 0; i < touch.cell.key.longOut.length; i++) {
            if (touch.cell.key.longOut[i].isEmpty()) {
                continue;
            }
            RectF r = popupRect(touch, i);
            boolean selected = i == touch.popupIndex;
            if (selected) {
                // The selected slot grows by 3 units on every side.
                float grow = unitY() * 3f;
                r = new RectF(r.left - grow, r.top - grow, r.right + grow, r.bottom + grow);
            }
            int[] k = selected
                    ? ThemeMotion.pair(theme.keyPressed, theme.pressedGradientStart, theme.pressedGradientEnd, theme.pressedGradient, theme.pressedAnimated)
                    : ThemeMotion.pair(theme.key, theme.keyGradientStart, theme.keyGradientEnd, theme.keyGradient, theme.keyAnimated);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(255);
            if (k[0] != k[1]) {
                paint.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom, k[0], k[1], Shader.TileMode.CLAMP));
            } else {
                paint.setShader(null);
                paint.setColor(k[0]);
            }
            // The corner radius is 70% of the key radius, but never less than 6 dp.
            canvas.drawRoundRect(r, Math.max(density * 6f, theme.radiusDp * density * 0.7f), Math.max(density * 6f, theme.radiusDp * density * 0.7f), paint);
            paint.setShader(null);
            // The popup slots are opaque, so the blend uses full alpha.
            int bgTop = ThemeContrast.blend(k[0], bg[0], 1f);
            int bgBottom = ThemeContrast.blend(k[1], bg[1], 1f);
            int[] tc = ThemeMotion.pair(theme.text, theme.textGradientStart, theme.textGradientEnd, theme.textGradient, theme.textAnimated);
            paint.setTextAlign(Paint.Align.CENTER);
            // Popup text is at least 22 sp, so it is never smaller than that.
            paint.setTextSize(Math.max(theme.textSp, 22f) * density);
            Paint.FontMetrics fm = paint.getFontMetrics();
            float base = r.centerY() - (fm.ascent + fm.descent) / 2f;
            drawReadableText(canvas, touch.cell.key.longOut[i], r.centerX(), base, tc[0], tc[1], bgTop, bgBottom, tc[0] != tc[1]);
        }
    }

    // Among the cells whose hit area contains the point, picks the one with the nearest center.
    private Cell find(float x, float y) {
        Cell best = null;
        float bestDistance = Float.MAX_VALUE;
        for (Cell cell : cells) {
            if (!cell.hit.contains(x, y)) {
                continue;
            }
            float dx = x - cell.rect.centerX();
            float dy = y - cell.rect.centerY();
            // Squared distance keeps the same order as true distance without a square root.
            float distance = dx * dx + dy * dy;
            if (distance < bestDistance) {
                best = cell;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Uses the key's longCols, capped by the entry count and by how many slots fit between the
     * 6-unit margins, and never below 1; e.g. 8 entries, longCols 5 and room for 12 give 5 columns
     * in 2 rows.
     */
    private int popupCols(Touch touch) {
        float margin = unitY() * 6f;
        float slot = popupSlotW(touch);
        int fit = Math.max(1, (int) Math.floor((getWidth() - margin * 2f) / slot));
        return Math.max(1, Math.min(Math.min(touch.cell.key.longCols, touch.cell.key.longOut.length), fit));
    }

    private float popupSlotW(Touch touch) {
        // 82% of the key width, clamped to 36..50 units; a 59-unit key gives 48.38 units.
        return Math.max(unitY() * 36f, Math.min(unitY() * 50f, touch.cell.rect.width() * 0.82f));
    }

    private float popupSlotH(Touch touch) {
        // 72% of the key height, clamped to 44..58 units; an 87-unit row at heightScale 1 gives
        // 62.64, capped at 58.
        return Math.max(unitY() * 44f, Math.min(unitY() * 58f, touch.cell.rect.height() * 0.72f));
    }

    private float popupLeft(Touch touch) {
        int cols = popupCols(touch);
        float margin = unitY() * 6f;
        float width = cols * popupSlotW(touch);
        float ideal = touch.cell.rect.centerX() - width / 2f;
        // Centred over the key and clamped inside the margins; when the popup is wider than the
        // space between the margins, it starts at the left margin.
        return Math.max(margin, Math.min(getWidth() - margin - width, ideal));
    }

    // Places the popup above the key, or below it when there is no room above.
    private float popupTop(Touch touch) {
        int cols = popupCols(touch);
        // Ceiling division, so a partly filled last row still counts as a row.
        int rowCount = (touch.cell.key.longOut.length + cols - 1) / cols;
        float height = rowCount * popupSlotH(touch);
        float above = touch.cell.rect.top - height - unitY() * 5f;
        if (above >= unitY() * 2f) {
            return above;
        }
        // Otherwise the popup goes 5 units below the key, pulled up so it ends 2 units above the
        // view bottom, but never placed less than 2 units from the top.
        return Math.min(
                Math.max(unitY() * 2f, touch.cell.rect.bottom + unitY() * 5f),
                Math.max(unitY() * 2f, getHeight() - height - unitY() * 2f));
    }

    private RectF popupRect(Touch touch, int index) {
        int cols = popupCols(touch);
        // Entries fill the slots row by row, left to right.
        int row = index / cols;
        int col = index % cols;
        float slot = popupSlotW(touch);
        float slotH = popupSlotH(touch);
        float x = popupLeft(touch) + col * slot;
        float y = popupTop(touch) + row * slotH;
        return new RectF(x, y, x + slot, y + slotH);
    }

    private void selectPopup(Touch touch, float x, float y) {
        int before = touch.popupIndex;
        // The selection band runs from 10 units above the popup to 12 units below the lower of the
        // key and the popup; a finger outside it keeps the current selection.
        float top = popupTop(touch) - unitY() * 10f;
        float bottom =
                Math.max(
                        touch.cell.rect.bottom,
                        popupTop(touch)
                                + ((touch.cell.key.longOut.length + popupCols(touch) - 1)
                                                / popupCols(touch))
                                        * popupSlotH(touch))
                        + unitY() * 12f;
        if (y >= top && y <= bottom) {
            float best = Float.MAX_VALUE;
            int newIndex = before;
            // Picks the non-empty entry whose slot centre is closest to the finger.
            for (int i = 0; i < touch.cell.key.longOut.length; i++) {
                if (touch.cell.key.longOut[i].isEmpty()) {
                    continue;
                }
                RectF r = popupRect(touch, i);
                float dx = x - r.centerX();
                float dy = y - r.centerY();
                float distance = dx * dx + dy * dy;
                if (distance < best) {
                    best = distance;
                    newIndex = i;
                }
            }
            touch.popupIndex = newIndex;
        }
        // Redraws only when the selection actually changed.
        if (before != touch.popupIndex) {
            invalidate();
        }
    }

    // Returns the nearest non-empty popup entry to the preferred index, or -1 if there is none.
    private int validPopupIndex(KeyboardLayout.Key key, int preferred) {
        if (key.longOut.length == 0) {
            return -1;
        }
        // Clamps the preferred index into range; e.g. 7 with 3 entries becomes 2.
        int clamped = Math.max(0, Math.min(preferred, key.longOut.length - 1));
        if (!key.longOut[clamped].isEmpty()) {
            return clamped;
        }
        // Searches outward from the clamped index, checking left before right at each distance;
        // e.g. entries "a", "", "", "b" with preferred 1 give 0, and with preferred 2 give 3.
        for (int distance = 1; distance < key.longOut.length; distance++) {
            int left = clamped - distance;
            int right = clamped + distance;
            if (left >= 0 && !key.longOut[left].isEmpty()) {
                return left;
            }
            if (right < key.longOut.length && !key.longOut[right].isEmpty()) {
                return right;
            }
        }
        return -1;
    }

    /**
     * rect is the drawn key; hit starts as a copy and is widened by buildHitRects. key can change
     * so updateCellKeys can swap labels without touching the geometry.
     */
    private static final class Cell {
        KeyboardLayout.Key key;
        RectF rect;
        RectF hit;
        int row;

        Cell(KeyboardLayout.Key key, RectF rect, int row) {
            this.key = key;
            this.rect = rect;
            this.row = row;
            this.hit = new RectF(rect);
        }
    }

    /**
     * One per tracked pointer. cell follows the finger until a popup opens; popupIndex matters
     * only while popup is true; both Runnables are kept so cancelTimers can remove them.
     */
    private final class Touch {
        final int id;
        Cell cell;
        boolean longDone;
        boolean popup;
        int popupIndex;
        Runnable longRun;
        Runnable repeatRun;

        Touch(int id, Cell cell) {
            this.id = id;
            this.cell = cell;
        }
    }
}
