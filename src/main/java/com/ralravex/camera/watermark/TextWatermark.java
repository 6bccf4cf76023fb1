/*
 * Renders text from an ITextWatermarkContent into a provider-supplied TextView and turns the
 * view's drawing cache into an even-sized bitmap. The base class then converts that bitmap into
 * NV12 watermark data. start regenerates right away and again on every provider timer tick. A
 * rebuild is skipped when the text is unchanged and data already exists. Bitmap building and
 * release synchronize on the instance, so the drawing cache is not destroyed during a build.
 */
package com.ralravex.camera.watermark;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.ralravex.camera.watermark.content.ITextWatermarkContent;
import com.ralravex.camera.watermark.info.TextWatermarkInfo;
import com.ralravex.dashcam.common.utils.LoggerUtil;

public class TextWatermark extends Watermark {
    private static final String TAG = "TextWatermark";
    private final TextWatermarkInfo info;
    private final ITextViewProvider textViewProvider;
    private final TextView textView;
    private final ITextWatermarkContent content;
    private volatile String lastContent;
    private volatile int lastW;
    private volatile int lastH;
    /**
     * Padding becomes 1 once a build sees an odd dimension and is never reset. Later builds
     * therefore add one pixel on the right or bottom before measuring.
     */
    private volatile int heightPadding = 0;
    private volatile int widthPadding = 0;
    /**
     * Text of the last build. It is cleared on release so the next build always runs.
     */
    private String lastText;

    public TextWatermark(TextWatermarkInfo info, ITextViewProvider provider) {
        this.info = info;
        this.textViewProvider = provider;
        this.content = this.info.getTextWatermarkContent();
        this.textView = provider.getTextView();
        this.textView.setGravity(Gravity.RIGHT);
    }

    @Override
    public void start() {
        // 每次start先停止定时器
        stop();
        // 开始生成
        generate();
        // 开启定时器
        textViewProvider.startInterval(info.intervalSecond, (tick -> {
            generate();
        }));
    }

    @Override
    public void stop() {
        textViewProvider.stopInterval();
    }

    @Override
    public void release() {
        // The base release calls stop first, which halts the timer, so no tick rebuilds after the
        // data is dropped.
        super.release();
        synchronized (this) {
            textView.destroyDrawingCache();
        }
        lastText = null;
    }

    @Override
    protected synchronized Pair<Bitmap, Boolean> buildBitmap() {
        // Returning null makes buildNvData keep the previous data.
        if (textView.getText().toString().isEmpty()) return null;
        textView.setPadding(0, 0, widthPadding, heightPadding);
        //还是要测量布局，否则宽高可能都是0
        measure();
        Bitmap bitmap = textView.getDrawingCache();
        boolean needRecycle = false;
        int bitmapH = bitmap.getHeight();
        int bitmapW = bitmap.getWidth();
        // NV12 needs even dimensions for its 2x2 chroma, so an odd side is cropped by one pixel; a
        // 301x41 cache becomes 300x40. Only that cropped copy is marked for recycling, never the
        // drawing cache itself.
        if (bitmapH % 2 != 0) {
            needRecycle = true;
            bitmapH--;
            heightPadding = 1;
        }
        if (bitmapW % 2 != 0) {
            bitmapW--;
            needRecycle = true;
            widthPadding = 1;
        }
        if (needRecycle) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapW, bitmapH);
        }
        if (lastW != 0) {
            // Growth of more than a third is logged, but the bitmap is still used. With lastW 300,
            // any width above 400 is reported.
            if (bitmapW > lastW + lastW / 3) {
                LoggerUtil.e("0C01", getTag(), "WatermarkError, lastW=" + lastW + ", currentW=" + bitmapW);
            }
        }
        if (lastH != 0) {
            if (bitmapH > lastH + lastH / 3) {
                LoggerUtil.e("0C01", getTag(), "WatermarkError, lastH=" + lastH + ", currentH=" + bitmapH);
            }
        }
        lastW = bitmapW;
        lastH = bitmapH;
        return new Pair<>(bitmap, needRecycle);
    }

    /**
     * Measures with UNSPECIFIED specs so the view sizes itself to its text, then lays it out at
     * that size so the drawing cache matches.
     */
    private void measure() {
        int specModeW = View.MeasureSpec.UNSPECIFIED;
        int specModeH = View.MeasureSpec.UNSPECIFIED;

        // Ensure the textview is able to be resized
        int specWidth = View.MeasureSpec.makeMeasureSpec(0, specModeW);
        int specHeight = View.MeasureSpec.makeMeasureSpec(0, specModeH);

        //  Validate and remeasure the textview
        textView.measure(specWidth, specHeight);
        textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
    }

    private void generate() {
        textView.setText("");
        String content = this.content.getContent();
        if (lastContent != null) {
            // Applies the same one-third growth check to character count: with 30 previous
            // characters, more than 40 is logged.
            if (content.length() > lastContent.length() + lastContent.length() / 3) {
                LoggerUtil.e("0C01", getTag(), "WatermarkError, lastContent=" + lastContent + ", currentContent=" + content);
            }
        }
        lastContent = content;
        textView.setText(content);
        buildData();
    }

    private void buildData() {
        String currentText = this.textView.getText().toString();
        if (currentText.equals(lastText)) {
            // 前后两次显示的水印文本相同，可跳过制作水印步骤
            WatermarkData watermarkData = getWatermarkData();
            if (watermarkData != null && watermarkData.lastNv12Data != null) {
                return;
            }
        }
        // 水印文本变更了，重新生成
        buildNvData();
        lastText = currentText;
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
