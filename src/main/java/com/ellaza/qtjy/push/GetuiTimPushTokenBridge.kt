/*
 * Forwards a Getui push identifier to Tencent TIMPush through the experimental setPushToken call,
 * using a business ID read from a bundled JSON asset under the app's package name. cacheClientId
 * and cacheDeviceToken store only non-blank values. They sync only after syncCachedToken has run
 * once, which turns syncing on for the life of the process. Each sync either sends the Getui
 * client ID for a generic business ID, or sends the device token with its vendor prefix removed
 * for a vendor-specific business ID. Pairs the SDK accepts are remembered, so the same pair is not
 * sent again.
 */
package com.ellaza.qtjy.push

import android.content.Context
import android.os.Build
import android.util.Log
import com.igexin.sdk.PushManager
import com.tencent.qcloud.tim.push.TIMPushCallback
import com.tencent.qcloud.tim.push.TIMPushManager
import org.json.JSONObject
import java.util.Locale

/**
 * 将个推的推送 token 同步给腾讯 TIMPush。
 */
object GetuiTimPushTokenBridge {
    private const val TAG = "GetuiTimPushBridge"
    private const val CONFIG_FILE = "timpush-configs.json"
    private const val API_SET_PUSH_TOKEN = "setPushToken"

    private var latestClientId: String? = null
    private var latestDeviceToken: String? = null
    /**
     * Stays false until syncCachedToken runs, so earlier cache calls only store values and send
     * nothing.
     */
    private var timPushSyncEnabled = false
    /**
     * Holds "businessId:token" keys that TIMPush accepted. Failed sends are not added, so a later
     * sync retries them.
     */
    private val syncedKeys = linkedSetOf<String>()

    fun cacheClientId(context: Context, clientId: String?) {
        cacheClientIdInternal(clientId)
        syncIfEnabled(context.applicationContext, "getui_client_id")
    }

    fun cacheDeviceToken(context: Context, deviceToken: String?) {
        cacheDeviceTokenInternal(deviceToken)
        syncIfEnabled(context.applicationContext, "getui_device_token")
    }

    /**
     * Syncs whatever is cached now. If a token is missing, a later cacheClientId or
     * cacheDeviceToken call finishes the sync, because the flag stays set.
     */
    fun syncCachedToken(context: Context, reason: String) {
        timPushSyncEnabled = true
        syncInternal(context.applicationContext, latestClientId, reason)
    }

    private fun syncIfEnabled(context: Context, reason: String) {
        if (!timPushSyncEnabled) return
        syncInternal(context.applicationContext, latestClientId, reason)
    }

    private fun syncInternal(context: Context, clientId: String?, reason: String) {
        val businessTargets = resolveBusinessTargets(context)
        if (businessTargets.isEmpty()) {
            Log.w(TAG, "未配置 TIMPush businessID，跳过个推 token 同步: $reason")
            return
        }

        // Both callers pass latestClientId, so this mainly guards against a blank argument.
        val normalizedClientId = clientId?.takeIf { it.isNotBlank() } ?: latestClientId
        businessTargets.forEach { target ->
            val tokenInfo = resolveToken(context, normalizedClientId, target)
            // With no usable token this target is skipped rather than failed. A later cache
            // callback triggers the sync again.
            if (tokenInfo == null) {
                Log.d(TAG, "个推 token 暂为空，等待 token 回调后同步: businessId=${target.businessId}, vendor=${target.vendorPrefix}, $reason")
                return@forEach
            }
            syncTokenToTimPush("$reason, source=${tokenInfo.source}", target.businessId, tokenInfo.token)
        }
    }

    private fun cacheClientIdInternal(clientId: String?) {
        if (!clientId.isNullOrBlank()) {
            latestClientId = clientId
        }
    }

    private fun cacheDeviceTokenInternal(deviceToken: String?) {
        if (!deviceToken.isNullOrBlank()) {
            latestDeviceToken = deviceToken
        }
    }

    private fun syncTokenToTimPush(reason: String, businessId: String, token: String) {
        // For example, business ID "123" and token "abc" give the key "123:abc". A new token for
        // the same business ID gives a new key and is sent.
        val syncKey = "$businessId:$token"
        if (syncedKeys.contains(syncKey)) {
            Log.d(TAG, "个推 token 已同步给 TIMPush，跳过重复设置: $reason")
            return
        }
        try {
            val params = JSONObject()
                .put("businessID", businessId)
                .put("token", token)
                .toString()
            TIMPushManager.getInstance().callExperimentalAPI(API_SET_PUSH_TOKEN, params, object : TIMPushCallback<Any?>() {
                override fun onSuccess(data: Any?) {
                    // Recorded only in the success callback, so a pending or failed call can be
                    // sent again by a later sync.
                    syncedKeys.add(syncKey)
                    Log.d(TAG, "个推 token 已同步给 TIMPush: businessId=$businessId, $reason")
                }

                override fun onError(errCode: Int, errMsg: String?, data: Any?) {
                    Log.w(TAG, "同步个推 token 到 TIMPush 失败: $reason, err=$errCode $errMsg")
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "同步个推 token 到 TIMPush 失败: $reason", e)
        }
    }

    private fun resolveToken(context: Context, clientId: String?, target: BusinessTarget): TokenInfo? {
        // A vendor target returns here even when it has no token and never falls back to the
        // client ID. That keeps a client ID from being sent under a vendor business ID.
        target.vendorPrefix?.let { prefix ->
            val vendorToken = normalizeVendorToken(latestDeviceToken, prefix)
            return vendorToken?.takeIf { it.isNotBlank() }?.let { TokenInfo(it, "getui_device_token") }
        }

        // Order tried: the argument, then the cached value, then the ID the Getui SDK reports
        // right now.
        val resolvedClientId = clientId?.takeIf { it.isNotBlank() }
            ?: latestClientId?.takeIf { it.isNotBlank() }
            ?: PushManager.getInstance().getClientid(context)?.takeIf { it.isNotBlank() }
        return resolvedClientId?.let { TokenInfo(it, "getui_client_id") }
    }

    /**
     * With prefix "XM", "XM_abc" and "xm_abc" both give "abc", because case is ignored. "HW_abc"
     * gives null, and so does "XM_" since nothing is left after the prefix.
     */
    private fun normalizeVendorToken(deviceToken: String?, vendorPrefix: String): String? {
        val token = deviceToken?.takeIf { it.isNotBlank() } ?: return null
        val expectedPrefix = "${vendorPrefix}_"
        if (!token.startsWith(expectedPrefix, ignoreCase = true)) return null
        val stripped = token.substring(expectedPrefix.length)
        return stripped.takeIf { it.isNotBlank() }
    }

    /**
     * A generic business ID wins over any vendor key, and only one target is ever returned. A
     * missing config or a missing package entry gives an empty list, which skips the sync.
     */
    private fun resolveBusinessTargets(context: Context): List<BusinessTarget> {
        val config = readTimPushConfig(context) ?: return emptyList()
        val appConfig = config.optJSONObject(context.packageName) ?: return emptyList()

        appConfig.optString("getuiPushBusinessId").takeIf { it.isNotBlank() }?.let {
            return listOf(BusinessTarget(it, vendorPrefix = null))
        }
        appConfig.optString("getuiPushBussinessId").takeIf { it.isNotBlank() }?.let {
            return listOf(BusinessTarget(it, vendorPrefix = null))
        }

        val vendorTarget = resolveVendorBusinessTarget(appConfig)
        return if (vendorTarget == null) emptyList() else listOf(vendorTarget)
    }

    private fun resolveVendorBusinessTarget(appConfig: JSONObject): BusinessTarget? {
        // Manufacturer and brand are joined so that either one can match, and the first branch
        // that matches wins. For example, "Xiaomi Redmi" picks the Xiaomi entry.
        val vendor = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase(Locale.ROOT)
        val vendorConfig = when {
            "xiaomi" in vendor || "redmi" in vendor -> VendorConfig("xiaomiPushBussinessId", "XM")
            "vivo" in vendor -> VendorConfig("vivoPushBussinessId", "VV")
            "huawei" in vendor -> VendorConfig("huaweiPushBussinessId", "HW")
            "honor" in vendor -> VendorConfig("honorPushBussinessId", "HO")
            "oppo" in vendor || "oneplus" in vendor || "realme" in vendor -> VendorConfig("oppoPushBussinessId", "OP")
            else -> null
        } ?: return null

        // Falls back to the same key with "Bussiness" replaced by "Business", so either spelling
        // in the config is accepted.
        val businessId = appConfig.optString(vendorConfig.businessIdKey).takeIf { it.isNotBlank() }
            ?: appConfig.optString(vendorConfig.businessIdKey.replace("Bussiness", "Business")).takeIf { it.isNotBlank() }
            ?: return null
        return BusinessTarget(businessId, vendorPrefix = vendorConfig.deviceTokenPrefix)
    }

    /**
     * A missing asset or malformed JSON is logged and returns null instead of throwing.
     */
    private fun readTimPushConfig(context: Context): JSONObject? {
        return try {
            val text = context.assets.open(CONFIG_FILE)
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
            JSONObject(text)
        } catch (e: Exception) {
            Log.w(TAG, "读取 TIMPush 配置失败", e)
            null
        }
    }

    private data class VendorConfig(
        val businessIdKey: String,
        val deviceTokenPrefix: String
    )

    private data class TokenInfo(
        val token: String,
        val source: String
    )

    /**
     * A null vendorPrefix means the Getui client ID is sent. Otherwise the device token carrying
     * that prefix is sent.
     */
    private data class BusinessTarget(
        val businessId: String,
        val vendorPrefix: String?
    )
}
