/*
 * Supplies the TextView that draws text watermarks, plus a repeating timer that calls back on each
 * interval.
 */
package com.ralravex.camera.watermark;

import android.widget.TextView;

import androidx.core.util.Consumer;

public interface ITextViewProvider {
    TextView getTextView();

    void startInterval(int second, Consumer<Long> consumer);

    void stopInterval();
}
