package com.arcsoft.visdrive.sdk;

public final class R {

    private R() {
    }
}
