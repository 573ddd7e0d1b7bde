package com.ellaza.qtjy.push

import com.igexin.sdk.PushService

/**
 * 个推核心推送服务
 */
class GetuiPushCoreService : PushService()
