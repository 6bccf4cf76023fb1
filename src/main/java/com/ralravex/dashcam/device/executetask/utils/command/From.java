/*
 * Runtime type annotation tagging a class with a source byte; @Inherited passes it to subclasses,
 * and the four constants are the defined values.
 */
package com.ralravex.dashcam.device.executetask.utils.command;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指令来源
 *
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface From {
    byte MCU = 1;
    byte FCT = 2;
    byte MANAGER_TOOL = 3;
    byte MT8665 = 4;

    public byte value();
}
