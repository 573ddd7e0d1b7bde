package com.tencent.cloud.uikit.core;

public final class R {
    private R() {
    }
}
