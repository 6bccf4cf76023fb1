/*
 * Supplies the text for a text watermark; each call may return new text.
 */
package com.ralravex.camera.watermark.content;

public interface ITextWatermarkContent {

    /**
     * 获取水印内容
     * @return 水印内容
     */
    String getContent();

}
