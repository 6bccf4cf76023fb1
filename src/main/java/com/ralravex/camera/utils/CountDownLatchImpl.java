/*
 * A CountDownLatch with one extra public boolean, status, that callers can set and read alongside
 * the count.
 */
package com.ralravex.camera.utils;

import java.util.concurrent.CountDownLatch;

public class CountDownLatchImpl extends CountDownLatch {
    public boolean status;

    public CountDownLatchImpl(int count) {
        super(count);
    }
}
