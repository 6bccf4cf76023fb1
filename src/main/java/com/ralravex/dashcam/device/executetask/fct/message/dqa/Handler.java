package com.ralravex.dashcam.device.executetask.fct.message.dqa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a DQA handler with the code it answers ("AT+QFCT=value[,control]").
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Handler {
    /**
     * The DQA code, e.g. "9005".
     */
    String value();

    /**
     * The sub-command after the code; empty when the code takes none.
     */
    String control() default "";
}
