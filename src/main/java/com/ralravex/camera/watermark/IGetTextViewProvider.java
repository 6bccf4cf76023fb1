/*
 * Factory that returns a text view provider for a given text watermark configuration.
 */
package com.ralravex.camera.watermark;

import com.ralravex.camera.watermark.info.TextWatermarkInfo;

public interface IGetTextViewProvider {
    ITextViewProvider getTextViewProvider(TextWatermarkInfo textWatermarkInfo);
}
