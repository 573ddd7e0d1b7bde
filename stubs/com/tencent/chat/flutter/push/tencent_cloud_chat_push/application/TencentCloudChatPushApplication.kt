// Stand-in for the chat push Flutter plugin's Application base class (not served here): a plain
// Application.
package com.tencent.chat.flutter.push.tencent_cloud_chat_push.application

import android.app.Application

open class TencentCloudChatPushApplication : Application()
