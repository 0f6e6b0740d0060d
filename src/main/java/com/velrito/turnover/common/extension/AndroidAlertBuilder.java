/*
 * Wraps an AlertDialog.Builder: each setter forwards straight to it, and the button methods adapt
 * a Kotlin one-argument lambda to the platform click listener. Nothing appears until show(), which
 * builds and displays the dialog in one step.
 */
package com.velrito.turnover.common.extension;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Builds an alert dialog for Context.alert: title, message, buttons and cancelability, then shows it.
 * Kept in Java so Kotlin callers can use both setCancelable(false) and isCancelable = false.
 */
public class AndroidAlertBuilder {
    private final AlertDialog.Builder builder;
    /**
     * Mirrors the value last given to the builder, which offers no getter; true matches the
     * builder's own default.
     */
    private boolean cancelable = true;

    public AndroidAlertBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public void setTitle(CharSequence title) {
        builder.setTitle(title);
    }

    public void setMessage(CharSequence message) {
        builder.setMessage(message);
    }

    public void positiveButton(CharSequence text, Function1<? super DialogInterface, Unit> onClicked) {
        // The button index is dropped, so the lambda only receives the dialog, e.g. to dismiss it.
        builder.setPositiveButton(text, (dialog, which) -> onClicked.invoke(dialog));
    }

    public void negativeButton(CharSequence text, Function1<? super DialogInterface, Unit> onClicked) {
        builder.setNegativeButton(text, (dialog, which) -> onClicked.invoke(dialog));
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        builder.setCancelable(cancelable);
    }

    public AlertDialog show() {
        return builder.show();
    }
}
