/*
 * Shared width-height pairs in pixels; CV200CameraAction and EncoderParamsUtils read LARGEST and
 * LARGE, and createPreview builds a 1200 by 1200 square.
 */
package com.ralravex.cv200.camera;

import androidx.core.util.Pair;

public interface CameraSize {
    Pair<Integer, Integer> PREVIEW = createPreview();

    static Pair<Integer, Integer> createPreview(){
        int width, height;
        width = height = 1200;
        return new Pair<>(width, height);
    }

    Pair<Integer, Integer> LARGEST = new Pair<>(1920, 1080);
    Pair<Integer, Integer> LARGE = new Pair<>(1280, 720);
    Pair<Integer, Integer> MEDIUM = new Pair<>(640, 360);
    Pair<Integer, Integer> SMALL = new Pair<>(320, 240);
}
