package com.pedro.library;

public final class R {
    private R() {}

    public static final class attr {
        public static final int AAEnabled = 0x7f020000;
        public static final int aspectRatioMode = 0x7f02002c;
        public static final int isFlipHorizontal = 0x7f020096;
        public static final int isFlipVertical = 0x7f020097;
        public static final int keepAspectRatio = 0x7f02009a;
        public static final int numFilters = 0x7f0200b6;

        private attr() {}
    }

    public static final class id {
        public static final int adjust = 0x7f07003b;
        public static final int fill = 0x7f07009f;

        private id() {}
    }

    public static final class raw {
        public static final int analog_tv_fragment = 0x7f0c0001;
        public static final int android_view_fragment = 0x7f0c0002;
        public static final int basic_deformation_fragment = 0x7f0c0006;
        public static final int beauty_fragment = 0x7f0c0007;
        public static final int black_fragment = 0x7f0c0008;
        public static final int blur_fragment = 0x7f0c0009;
        public static final int brightness_fragment = 0x7f0c000b;
        public static final int camera_fragment = 0x7f0c000c;
        public static final int cartoon_fragment = 0x7f0c000d;
        public static final int chroma_fragment = 0x7f0c001d;
        public static final int circle_fragment = 0x7f0c001e;
        public static final int color_fragment = 0x7f0c001f;
        public static final int contrast_fragment = 0x7f0c0020;
        public static final int duotone_fragment = 0x7f0c0022;
        public static final int earlybird_fragment = 0x7f0c0023;
        public static final int edge_detection_fragment = 0x7f0c0024;
        public static final int exposure_fragment = 0x7f0c0037;
        public static final int fire_fragment = 0x7f0c0038;
        public static final int fxaa = 0x7f0c0039;
        public static final int fxaa_pc = 0x7f0c003a;
        public static final int gamma_fragment = 0x7f0c003b;
        public static final int glitch_fragment = 0x7f0c003c;
        public static final int grey_scale_fragment = 0x7f0c003d;
        public static final int halftone_lines_fragment = 0x7f0c003e;
        public static final int image70s_fragment = 0x7f0c0042;
        public static final int lamoish_fragment = 0x7f0c0055;
        public static final int money_fragment = 0x7f0c0056;
        public static final int negative_fragment = 0x7f0c0057;
        public static final int object_fragment = 0x7f0c0058;
        public static final int object_vertex = 0x7f0c0059;
        public static final int pixelated_fragment = 0x7f0c005b;
        public static final int polygonization_fragment = 0x7f0c0064;
        public static final int rainbow_fragment = 0x7f0c0077;
        public static final int rgb_saturation_fragment = 0x7f0c007a;
        public static final int ripple_fragment = 0x7f0c007b;
        public static final int saturation_fragment = 0x7f0c007c;
        public static final int sepia_fragment = 0x7f0c007e;
        public static final int sharpness_fragment = 0x7f0c007f;
        public static final int simple_fragment = 0x7f0c0080;
        public static final int simple_vertex = 0x7f0c0081;
        public static final int snow_fragment = 0x7f0c0082;
        public static final int surface_fragment = 0x7f0c0097;
        public static final int swirl_fragment = 0x7f0c0098;
        public static final int temperature_fragment = 0x7f0c0099;
        public static final int zebra_fragment = 0x7f0c009d;

        private raw() {}
    }

    public static final class styleable {
        public static final int[] LightOpenGlView = { 0x7f02002c, 0x7f020096, 0x7f020097, 0x7f02009a };
        public static final int LightOpenGlView_aspectRatioMode = 0;
        public static final int LightOpenGlView_isFlipHorizontal = 1;
        public static final int LightOpenGlView_isFlipVertical = 2;
        public static final int LightOpenGlView_keepAspectRatio = 3;
        public static final int[] OpenGlView = { 0x7f020000, 0x7f02002c, 0x7f020096, 0x7f020097, 0x7f02009a, 0x7f0200b6 };
        public static final int OpenGlView_AAEnabled = 0;
        public static final int OpenGlView_aspectRatioMode = 1;
        public static final int OpenGlView_isFlipHorizontal = 2;
        public static final int OpenGlView_isFlipVertical = 3;
        public static final int OpenGlView_keepAspectRatio = 4;
        public static final int OpenGlView_numFilters = 5;

        private styleable() {}
    }
}
