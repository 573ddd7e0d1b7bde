// Stand-in for the room engine's native core (not served here): only its pipeline bridge.
package com.tencent.cloud.tuikit.engine.impl.room

import com.tencent.cloud.tuikit.engine.impl.pipelinebridge.TUIPipelineBridge

class TUIRoomEngineJni {
    val pipelineBridge = TUIPipelineBridge()
}
