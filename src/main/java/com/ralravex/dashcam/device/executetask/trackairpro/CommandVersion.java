/*
 * Runtime-visible integer version for a type; @Inherited makes subclasses of an annotated class
 * report the same value.
 */
package com.ralravex.dashcam.device.executetask.trackairpro;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface CommandVersion {
    int version();
}
