/*
 * Supplies an outlined text view for a text watermark, styled from the watermark info's color and
 * pixel size, plus a repeating timer that sends tick counts to a caller's listener. startInterval
 * and stopInterval share one Disposable, which stopInterval releases and clears.
 */
package com.ralravex.cv200.camera.watermark;

import android.graphics.Paint;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Consumer;

import com.ralravex.camera.CameraIntegrationManager;
import com.ralravex.camera.watermark.ITextViewProvider;
import com.ralravex.camera.watermark.info.TextWatermarkInfo;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class TextViewProvider implements ITextViewProvider {

    /**
     * This is created at field initialization with the context from CameraIntegrationManager,
     * before the constructor body runs.
     */
    private final TextView textView = new StrokeTextView(CameraIntegrationManager.INSTANCE.getContext());
    private Disposable mDisposable;

    public TextViewProvider(TextWatermarkInfo info) {
        textView.setDrawingCacheEnabled(true);
        textView.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
        // StrokeTextView overrides this setter, so the outline copy gets the same wrap-content
        // params.
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setTextColor(info.color);
        // COMPLEX_UNIT_PX makes sizeInPx a raw pixel size, and the override forwards it to the
        // outline.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, info.sizeInPx);
    }

    @Override
    public TextView getTextView() {
        return textView;
    }

    @Override
    public void startInterval(int seconds, Consumer<Long> updateListener) {
        // interval emits 0, 1, 2 and so on, first after one period. With seconds = 5 the listener
        // gets 0 at 5 s and 1 at 10 s.
        mDisposable = Observable.interval(seconds, seconds, TimeUnit.SECONDS).subscribe(updateListener::accept);
    }

    @Override
    public void stopInterval() {
        // Because of this null check, a call before startInterval or a repeated call does nothing.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }
}
