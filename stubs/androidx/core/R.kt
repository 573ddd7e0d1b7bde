// Stand-in for the R class an Android build generates for androidx.core from its AAR's R.txt (the
// classes jar carries none): the view tag and accessibility action ids, as ids of their own.
package androidx.core

object R {
    object id {
        const val accessibility_action_clickable_span = 0x7f7f0000
        const val accessibility_custom_action_0 = 0x7f7f0001
        const val accessibility_custom_action_1 = 0x7f7f0002
        const val accessibility_custom_action_10 = 0x7f7f0003
        const val accessibility_custom_action_11 = 0x7f7f0004
        const val accessibility_custom_action_12 = 0x7f7f0005
        const val accessibility_custom_action_13 = 0x7f7f0006
        const val accessibility_custom_action_14 = 0x7f7f0007
        const val accessibility_custom_action_15 = 0x7f7f0008
        const val accessibility_custom_action_16 = 0x7f7f0009
        const val accessibility_custom_action_17 = 0x7f7f000a
        const val accessibility_custom_action_18 = 0x7f7f000b
        const val accessibility_custom_action_19 = 0x7f7f000c
        const val accessibility_custom_action_2 = 0x7f7f000d
        const val accessibility_custom_action_20 = 0x7f7f000e
        const val accessibility_custom_action_21 = 0x7f7f000f
        const val accessibility_custom_action_22 = 0x7f7f0010
        const val accessibility_custom_action_23 = 0x7f7f0011
        const val accessibility_custom_action_24 = 0x7f7f0012
        const val accessibility_custom_action_25 = 0x7f7f0013
        const val accessibility_custom_action_26 = 0x7f7f0014
        const val accessibility_custom_action_27 = 0x7f7f0015
        const val accessibility_custom_action_28 = 0x7f7f0016
        const val accessibility_custom_action_29 = 0x7f7f0017
        const val accessibility_custom_action_3 = 0x7f7f0018
        const val accessibility_custom_action_30 = 0x7f7f0019
        const val accessibility_custom_action_31 = 0x7f7f001a
        const val accessibility_custom_action_4 = 0x7f7f001b
        const val accessibility_custom_action_5 = 0x7f7f001c
        const val accessibility_custom_action_6 = 0x7f7f001d
        const val accessibility_custom_action_7 = 0x7f7f001e
        const val accessibility_custom_action_8 = 0x7f7f001f
        const val accessibility_custom_action_9 = 0x7f7f0020
        const val action_container = 0x7f7f0021
        const val action_divider = 0x7f7f0022
        const val action_image = 0x7f7f0023
        const val action_text = 0x7f7f0024
        const val actions = 0x7f7f0025
        const val async = 0x7f7f0026
        const val blocking = 0x7f7f0027
        const val chronometer = 0x7f7f0028
        const val dialog_button = 0x7f7f0029
        const val edit_text_id = 0x7f7f002a
        const val forever = 0x7f7f002b
        const val hide_ime_id = 0x7f7f002c
        const val icon = 0x7f7f002d
        const val icon_group = 0x7f7f002e
        const val info = 0x7f7f002f
        const val italic = 0x7f7f0030
        const val line1 = 0x7f7f0031
        const val line3 = 0x7f7f0032
        const val normal = 0x7f7f0033
        const val notification_background = 0x7f7f0034
        const val notification_main_column = 0x7f7f0035
        const val notification_main_column_container = 0x7f7f0036
        const val right_icon = 0x7f7f0037
        const val right_side = 0x7f7f0038
        const val tag_accessibility_actions = 0x7f7f0039
        const val tag_accessibility_clickable_spans = 0x7f7f003a
        const val tag_accessibility_heading = 0x7f7f003b
        const val tag_accessibility_pane_title = 0x7f7f003c
        const val tag_on_apply_window_listener = 0x7f7f003d
        const val tag_on_receive_content_listener = 0x7f7f003e
        const val tag_on_receive_content_mime_types = 0x7f7f003f
        const val tag_screen_reader_focusable = 0x7f7f0040
        const val tag_state_description = 0x7f7f0041
        const val tag_transition_group = 0x7f7f0042
        const val tag_unhandled_key_event_manager = 0x7f7f0043
        const val tag_unhandled_key_listeners = 0x7f7f0044
        const val tag_window_insets_animation_callback = 0x7f7f0045
        const val text = 0x7f7f0046
        const val text2 = 0x7f7f0047
        const val time = 0x7f7f0048
        const val title = 0x7f7f0049
    }
}
