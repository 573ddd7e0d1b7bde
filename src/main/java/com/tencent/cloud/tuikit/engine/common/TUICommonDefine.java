package com.tencent.cloud.tuikit.engine.common;

public class TUICommonDefine {
    public enum Error {
        SUCCESS,
        FAILED
    }
}
