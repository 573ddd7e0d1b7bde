package com.tencent.cloud.tuikit.flutter.tuicallkit;

public final class R {

    public static final class drawable {
        public static int tuicallkit_bg_dialing = 2131231095;
        public static int tuicallkit_bg_floatwindow_audio = 2131231096;
        public static int tuicallkit_bg_floatwindow_video = 2131231097;
        public static int tuicallkit_bg_hangup = 2131231098;
        public static int tuicallkit_bg_incoming_view = 2131231099;
        public static int tuicallkit_bg_mic_camera_status = 2131231100;
        public static int tuicallkit_ic_avatar = 2131231101;
        public static int tuicallkit_ic_dialing = 2131231102;
        public static int tuicallkit_ic_dialing_pressed = 2131231103;
        public static int tuicallkit_ic_dialing_video = 2131231104;
        public static int tuicallkit_ic_float = 2131231105;
        public static int tuicallkit_ic_float_audio_off = 2131231106;
        public static int tuicallkit_ic_float_audio_on = 2131231107;
        public static int tuicallkit_ic_float_video_off = 2131231108;
        public static int tuicallkit_ic_float_video_on = 2131231109;
        public static int tuicallkit_ic_hangup = 2131231110;
        public static int tuicallkit_ic_hangup_pressed = 2131231111;
        public static int tuicallkit_ic_video_incoming = 2131231112;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_accept = 2131361910;
        public static int btn_decline = 2131361911;
        public static int btn_float_accept = 2131361912;
        public static int btn_float_decline = 2131361913;
        public static int img_float_avatar = 2131362106;
        public static int img_incoming_avatar = 2131362107;
        public static int img_media_type = 2131362108;
        public static int iv_audio_icon = 2131362118;
        public static int iv_avatar = 2131362119;
        public static int iv_float_audio_mark = 2131362120;
        public static int iv_float_video_mark = 2131362121;
        public static int ll_mic_camera_status = 2131362138;
        public static int ll_notification = 2131362139;
        public static int ll_root = 2131362140;
        public static int tui_video_view = 2131362452;
        public static int tv_call_status = 2131362455;
        public static int tv_call_userName = 2131362456;
        public static int tv_desc = 2131362457;
        public static int tv_float_desc = 2131362459;
        public static int tv_float_title = 2131362460;
        public static int tv_incoming_title = 2131362461;

        private id() {
        }
    }

    public static final class layout {
        public static int tuicallkit_floatwindow_groupcall_layout = 2131558562;
        public static int tuicallkit_floatwindow_singlecall_layout = 2131558563;
        public static int tuicallkit_incoming_float_view = 2131558564;
        public static int tuicallkit_incoming_notification_view = 2131558565;

        private layout() {
        }
    }

    private R() {
    }
}
