// Stand-in for NewbieGuide's GuideLayout (com.app.hubert.guide.core): one page's layer: dimmed background, highlights, inflated layout.
package com.app.hubert.guide.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;

@SuppressLint("ViewConstructor")
public class GuideLayout extends FrameLayout {
    private final GuidePage page;
    private final Controller controller;
    private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY;

    GuideLayout(Context context, GuidePage page, Controller controller) {
        super(context);
        this.page = page;
        this.controller = controller;
        setWillNotDraw(false);
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        if (page.layoutRes != 0) {
            View view = LayoutInflater.from(context).inflate(page.layoutRes, this, false);
            addView(view);
            if (page.inflatedListener != null) page.inflatedListener.onLayoutInflated(view, controller);
        }
        setOnClickListener(v -> {
            for (HighLight h : page.highLights) {
                if (h.options != null && h.options.onClickListener != null && h.bounds(this).contains(downX, downY)) {
                    h.options.onClickListener.onClick(this);
                    return;
                }
            }
            if (page.everywhereCancelable) remove();
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        // The dim colour is fixed here, while NewbieGuide's pages can set their own background
        // colour, with this value as the default.
        canvas.drawColor(0xb2000000);
        for (HighLight h : page.highLights) {
            RectF r = h.bounds(this);
            switch (h.shape) {
                case CIRCLE: canvas.drawCircle(r.centerX(), r.centerY(), Math.max(r.width(), r.height()) / 2, clear); break;
                case RECTANGLE: canvas.drawRect(r, clear); break;
                case ROUND_RECTANGLE: canvas.drawRoundRect(r, h.round, h.round, clear); break;
                default: break;
            }
        }
        canvas.restoreToCount(layer);
        for (HighLight h : page.highLights) {
            if (h.options != null && h.options.drewListener != null) h.options.drewListener.onHighlightDrew(canvas, h.bounds(this));
        }
    }

    void detach() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }

    public void remove() {
        detach();
        controller.onPageRemoved(this);
    }
}
