package com.tencent.cloud.tuikit.engine.impl.pipelinebridge;

import com.tencent.cloud.tuikit.engine.common.TUICommonDefine;

public class TUIPipelineBridgeDefine {
    /**
     * Answer of a bridge API call; result is a JSON array string of the returned values.
     */
    public interface APICallRespondCallback {
        void onRespond(TUICommonDefine.Error code, String message, String result);
    }
}
