/*
 * Draws text with a black outline by keeping a second, unattached TextView whose paint strokes the
 * glyph edges, and drawing it onto the same canvas just before this view's filled text. Gravity,
 * layout params and text size set on this view are passed on to the outline copy. Its text is
 * copied from this view during measurement, and it is then measured and laid out with the same
 * specs and bounds so both glyph runs line up.
 */
package com.ralravex.cv200.camera.watermark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.ViewGroup;
import android.widget.TextView;

public class StrokeTextView extends TextView {

    // Drawn underneath this view as a black outline of the same text
    private TextView borderText;

    public StrokeTextView(Context context) {
        super(context);

        // The outline copy has to exist before init runs, because init configures its paint.
        borderText = new TextView(context);
        init();
    }

    public void init() {
        TextPaint tp = borderText.getPaint();
        tp.setAntiAlias(true);
        // The stroke width is in pixels; 1.5 is split across both sides of each glyph edge.
        tp.setStrokeWidth(1.5f);
        tp.setStyle(Paint.Style.STROKE);
        borderText.setTextColor(getResources().getColor(android.R.color.black));
        borderText.setGravity(getGravity());
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        borderText.setGravity(gravity);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);
        borderText.setLayoutParams(layoutParams);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        borderText.setTextSize(unit, size);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CharSequence cs = borderText.getText();
        // The text is synced here, so a setText call only reaches the outline at the next measure
        // pass; postInvalidate then schedules a redraw with the new outline.
        if (cs == null || !cs.equals(getText())) {
            borderText.setText(getText());
            postInvalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The same specs are used so the outline ends up the same size as this view.
        borderText.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        borderText.layout(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline is drawn first, so the filled text covers the inner half of the stroke and
        // leaves a black rim.
        borderText.draw(canvas);
        super.onDraw(canvas);
    }
}
