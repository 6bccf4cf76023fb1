/*
 * A fallback AT command with the AT@ prefix, no parameter keys and no reset support; because its
 * name lacks AT_, getCmdStr throws for it.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

public class Unsupported extends BaseAT {

    public Unsupported() {
        this.prefix = "AT@";
    }

    @Override
    public String[] getParamsKeys() {
        return new String[0];
    }

    @Override
    public boolean isSupportReset(byte resetType) {
        return false;
    }
}
