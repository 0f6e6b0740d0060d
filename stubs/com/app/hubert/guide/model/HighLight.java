// Stand-in for NewbieGuide's HighLight: a view or a rectangle to cut out of the guide's dimmed background.
package com.app.hubert.guide.model;

import android.graphics.RectF;
import android.view.View;

public class HighLight {
    public enum Shape { CIRCLE, RECTANGLE, ROUND_RECTANGLE, NO }

    private final View view;
    private final RectF rectF;
    public final Shape shape;
    public final int round;
    private final int padding;
    public final HighlightOptions options;

    HighLight(View view, RectF rectF, Shape shape, int round, int padding, HighlightOptions options) {
        this.view = view;
        this.rectF = rectF;
        this.shape = shape;
        this.round = round;
        this.padding = padding;
        this.options = options;
    }

    /** Bounds in the coordinates of the given guide layer. */
    public RectF bounds(View layer) {
        if (view == null) return rectF;
        int[] at = new int[2];
        int[] base = new int[2];
        view.getLocationInWindow(at);
        layer.getLocationInWindow(base);
        float left = at[0] - base[0], top = at[1] - base[1];
        return new RectF(left - padding, top - padding, left + view.getWidth() + padding, top + view.getHeight() + padding);
    }
}
