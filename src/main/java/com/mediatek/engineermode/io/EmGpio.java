package com.mediatek.engineermode.io;

/**
 * Every method here has an empty body, so calls change no pin state.
 */
public class EmGpio {

    /**
     * Initialize GPIO
     */
    public static void gpioInit() {
    }

    /**
     * Set output mode
     *
     * @param pin
     */
    public static void setGpioOutput(int pin) {
    }

    /**
     * Set GPIO data high
     *
     * @param pin
     */
    public static void setGpioDataHigh(int pin) {
    }

    /**
     * Set GPIO data low
     *
     * @param pin
     */
    public static void setGpioDataLow(int pin) {
    }

}
