package com.ralravex.bluetooth.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 专门用于蓝牙操作的线程
 **/
@Retention(RetentionPolicy.SOURCE)
public @interface BtHandlerThread {
}
