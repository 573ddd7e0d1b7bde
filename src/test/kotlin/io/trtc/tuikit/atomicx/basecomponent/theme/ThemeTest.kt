package io.trtc.tuikit.atomicx.basecomponent.theme

import android.os.Parcel
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.encoding.AbstractEncoder
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.modules.EmptySerializersModule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeTest {

    @Test
    fun themeConfigSurvivesParcelAndJson() {
        for (config in listOf(ThemeConfig(ThemeMode.DARK, "#FF1C66E5"), ThemeConfig(ThemeMode.SYSTEM, null))) {
            val parcel = Parcel.obtain()
            parcel.writeParcelable(config, 0)
            parcel.setDataPosition(0)
            assertEquals(config, parcel.readParcelable(javaClass.classLoader, ThemeConfig::class.java))
            parcel.recycle()

            val json = JSONObject()
            ThemeConfig.serializer().serialize(JsonObjectEncoder(json), config)
            assertEquals(config.mode.name, json.getString("mode"))
            assertEquals(config, ThemeConfig.serializer().deserialize(JsonObjectDecoder(JSONObject(json.toString()))))
        }
    }

    @Test
    fun lightAndDarkSchemesBuild() {
        assertEquals(Colors.Black2, LightColorScheme.textColorPrimary)
        assertEquals(Colors.White2, DarkColorScheme.textColorPrimary)
        assertEquals(Colors.GrayDark4, DarkColorScheme.tabColorOption)
        assertNotEquals(LightColorScheme, DarkColorScheme)
    }

    // A flat JSON object format on org.json for the round trip (no JSON format library in the build).
    @OptIn(ExperimentalSerializationApi::class)
    private class JsonObjectEncoder(val json: JSONObject) : AbstractEncoder() {
        override val serializersModule = EmptySerializersModule()
        private var key = ""
        override fun encodeElement(descriptor: SerialDescriptor, index: Int): Boolean {
            key = descriptor.getElementName(index)
            return true
        }
        override fun encodeValue(value: Any) { json.put(key, value) }
        override fun encodeNull() { json.put(key, JSONObject.NULL) }
        override fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int) {
            json.put(key, enumDescriptor.getElementName(index))
        }
    }

    @OptIn(ExperimentalSerializationApi::class)
    private class JsonObjectDecoder(val json: JSONObject) : AbstractDecoder() {
        override val serializersModule = EmptySerializersModule()
        private var index = 0
        private var key = ""
        override fun decodeElementIndex(descriptor: SerialDescriptor): Int {
            if (index == descriptor.elementsCount) return CompositeDecoder.DECODE_DONE
            key = descriptor.getElementName(index)
            return index++
        }
        override fun decodeNotNullMark() = !json.isNull(key)
        override fun decodeString(): String = json.getString(key)
        override fun decodeEnum(enumDescriptor: SerialDescriptor) = enumDescriptor.getElementIndex(json.getString(key))
    }
}
