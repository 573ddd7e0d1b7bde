/*
 * Holds one process-wide language choice and loads string resources in that language, whatever the
 * device locale is. Callers set shared.current. Each getString call then maps that value to a
 * Locale. Unless the value is SYSTEM, it reads the string through a configuration context built
 * with that locale.
 */
package io.trtc.tuikit.albumpickercore.api

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

class ElneTiaCoreLanguage private constructor(){

    enum class Language {
        SYSTEM,
        EN,
        ZH_HANS,
        ZH_HANT,
        AR;

        /**
         * SYSTEM yields null, which getString takes as a signal to read from the caller's context
         * unchanged.
         */
        fun toLocale(): Locale? {
            return when (this) {
                SYSTEM -> null
                EN -> Locale("en")
                ZH_HANS -> Locale("zh", "CN")
                ZH_HANT -> Locale("zh", "TW")
                AR -> Locale("ar")
            }
        }
    }

    /**
     * Plain var with no synchronization, read on every getString call.
     */
    var current: Language = Language.SYSTEM

    companion object {
        val shared: ElneTiaCoreLanguage = ElneTiaCoreLanguage()

        /**
         * 强制根据当前设定的语言，获取对应语言下的字符串
         */
        fun getString(context: Context, resId: Int): String {
            val targetLocale = shared.current.toLocale() ?: return context.getString(resId)

            // Copies the configuration so the caller's context keeps its own locale, and only the
            // temporary context carries the target one.
            val config = Configuration(context.resources.configuration).apply {
                setLocale(targetLocale)
            }
            // 创建一个带有新语言配置的临时上下文，再去取字符串
            return context.createConfigurationContext(config).getString(resId)
        }

        /**
         * 支持占位符格式化
         */
        fun getString(context: Context, resId: Int, vararg formatArgs: Any?): String {
            // Same path as the one-argument version, with formatArgs spread into the localized
            // format string.
            val targetLocale = shared.current.toLocale() ?: return context.getString(resId, *formatArgs)
            val config = Configuration(context.resources.configuration).apply { setLocale(targetLocale) }
            return context.createConfigurationContext(config).getString(resId, *formatArgs)
        }
    }
}
