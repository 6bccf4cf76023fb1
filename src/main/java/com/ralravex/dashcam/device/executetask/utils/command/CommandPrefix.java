/*
 * Runtime type annotation holding a command prefix string; @Inherited lets subclasses of an
 * annotated class report it too.
 */
package com.ralravex.dashcam.device.executetask.utils.command;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指令前缀
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandPrefix {
    String value();
}
