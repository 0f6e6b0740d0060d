// Stand-in for NewbieGuide's Controller (com.app.hubert.guide.core): shows the pages one after another over the activity.
package com.app.hubert.guide.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

public class Controller {
    private final Builder builder;
    private GuideLayout current;
    private int index;

    Controller(Builder builder) {
        this.builder = builder;
    }

    void show() {
        SharedPreferences sp = builder.activity.getSharedPreferences("NewbieGuide", Context.MODE_PRIVATE);
        // Keeps one boolean per label, so a guide is shown once; NewbieGuide instead counts shows
        // per label against a limit.
        if (!builder.alwaysShow && sp.getBoolean(builder.label, false)) return;
        sp.edit().putBoolean(builder.label, true).apply();
        if (builder.listener != null) builder.listener.onShowed(this);
        showPage(0);
    }

    private void showPage(int i) {
        index = i;
        current = new GuideLayout(builder.activity, builder.pages.get(i), this);
        ((ViewGroup) builder.activity.getWindow().getDecorView()).addView(current,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void onPageRemoved(GuideLayout layout) {
        if (layout != current) return;
        if (index + 1 < builder.pages.size()) showPage(index + 1);
        else finish();
    }

    private void finish() {
        current = null;
        if (builder.listener != null) builder.listener.onRemoved(this);
    }

    public boolean isShowing() {
        return current != null;
    }

    public void remove() {
        GuideLayout layout = current;
        if (layout == null) return;
        current = null;
        layout.detach();
        finish();
    }
}
