/*
 * Placeholder GPIO class: getSharedGpio returns a new instance per call, and each method does
 * nothing or returns false.
 */
package com.rensabex;

public class Gpio {


    public static Gpio getSharedGpio() {
        return new Gpio();
    }

    public void initGPIO() {

    }

    public boolean isIRCUTNeedOn() {

        return false;
    }

    public void setNightMode(final boolean bNigrhtMode) {

    }
    public void setLetOff() {

    }
}
