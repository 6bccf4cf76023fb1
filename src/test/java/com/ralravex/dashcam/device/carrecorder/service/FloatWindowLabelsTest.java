/*
 * Inflates the main layout at 1280 × 720 and draws three of its labelled views, one at a time,
 * onto a bitmap filled black. In each bitmap it counts the pixels whose red channel exceeds 160.
 * More than 50 such pixels shows a view's label is drawn in a light colour over a dark preview.
 * Native graphics mode makes the text really rasterise into the bitmap.
 */
package com.ralravex.dashcam.device.carrecorder.service;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.ralravex.dashcam.device.carrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The float window's check box labels, drawn over an empty (black) preview, can be read. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatWindowLabelsTest {
    @Test
    public void checkBoxLabelsAreLightOverABlackPreview() {
        View layout = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_main, null);
        // Measuring and laying out at an exact size gives each view a real width and height.
        // Bitmap.createBitmap below rejects a zero size.
        layout.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 1280, 720);
        for (int id : new int[]{R.id.btn_nmea, R.id.btn_preview, R.id.cb_temperature}) {
            View label = layout.findViewById(id);
            Bitmap bitmap = Bitmap.createBitmap(label.getWidth(), label.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            label.draw(canvas);
            int light = 0;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    // Over black, any light text raises the red channel, so red alone is enough to
                    // count the label's pixels.
                    light += Color.red(bitmap.getPixel(x, y)) > 160 ? 1 : 0;
                }
            }
            assertTrue(label + " light pixels " + light, light > 50);
        }
    }
}
