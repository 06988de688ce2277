package com.dradatro.hugotv;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int mediacontroller_bg=0x7f050002;
        public static final int mediacontroller_bg_pressed=0x7f050001;
        public static final int transparent=0x7f050000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080000;
        public static final int activity_vertical_margin=0x7f080001;
    }
    public static final class drawable {
        public static final int banner=0x7f020000;
        public static final int channelpic=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int itemcolor=0x7f020003;
        public static final int live_control_main_bufgif_1=0x7f020004;
        public static final int live_control_main_bufgif_10=0x7f020005;
        public static final int live_control_main_bufgif_11=0x7f020006;
        public static final int live_control_main_bufgif_12=0x7f020007;
        public static final int live_control_main_bufgif_13=0x7f020008;
        public static final int live_control_main_bufgif_14=0x7f020009;
        public static final int live_control_main_bufgif_15=0x7f02000a;
        public static final int live_control_main_bufgif_16=0x7f02000b;
        public static final int live_control_main_bufgif_17=0x7f02000c;
        public static final int live_control_main_bufgif_18=0x7f02000d;
        public static final int live_control_main_bufgif_19=0x7f02000e;
        public static final int live_control_main_bufgif_2=0x7f02000f;
        public static final int live_control_main_bufgif_20=0x7f020010;
        public static final int live_control_main_bufgif_21=0x7f020011;
        public static final int live_control_main_bufgif_3=0x7f020012;
        public static final int live_control_main_bufgif_4=0x7f020013;
        public static final int live_control_main_bufgif_5=0x7f020014;
        public static final int live_control_main_bufgif_6=0x7f020015;
        public static final int live_control_main_bufgif_7=0x7f020016;
        public static final int live_control_main_bufgif_8=0x7f020017;
        public static final int live_control_main_bufgif_9=0x7f020018;
        public static final int mediacontroller_button=0x7f020019;
        public static final int mediacontroller_pause=0x7f02001a;
        public static final int mediacontroller_play=0x7f02001b;
        public static final int scrubber_control_disabled_holo=0x7f02001c;
        public static final int scrubber_control_focused_holo=0x7f02001d;
        public static final int scrubber_control_normal_holo=0x7f02001e;
        public static final int scrubber_control_pressed_holo=0x7f02001f;
        public static final int scrubber_control_selector_holo=0x7f020020;
        public static final int scrubber_primary_holo=0x7f020021;
        public static final int scrubber_progress_horizontal_holo_dark=0x7f020022;
        public static final int scrubber_secondary_holo=0x7f020023;
        public static final int scrubber_track_holo_dark=0x7f020024;
    }
    public static final class id {
        public static final int ChannelNameView=0x7f0a0009;
        public static final int PlayerLoadingView=0x7f0a0008;
        public static final int ScrollTextView=0x7f0a0003;
        public static final int action_settings=0x7f0a0012;
        public static final int button1=0x7f0a0005;
        public static final int button2=0x7f0a0006;
        public static final int frameLayout1=0x7f0a0004;
        public static final int imageView1=0x7f0a0000;
        public static final int listView1=0x7f0a0007;
        public static final int listitem_id=0x7f0a000c;
        public static final int listitem_pic=0x7f0a000a;
        public static final int listitem_title=0x7f0a000b;
        public static final int mediacontroller_file_name=0x7f0a0011;
        public static final int mediacontroller_play_pause=0x7f0a000d;
        public static final int mediacontroller_seekbar=0x7f0a0010;
        public static final int mediacontroller_time_current=0x7f0a000e;
        public static final int mediacontroller_time_total=0x7f0a000f;
        public static final int surfaceView1=0x7f0a0002;
        public static final int textView1=0x7f0a0001;
    }
    public static final class layout {
        public static final int activity_init=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int listitem=0x7f030002;
        public static final int mediacontroller=0x7f030003;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class raw {
        public static final int libarm=0x7f040000;
    }
    public static final class string {
        public static final int VideoView_error_button=0x7f06000b;
        public static final int VideoView_error_text_invalid_progressive_playback=0x7f060009;
        public static final int VideoView_error_text_unknown=0x7f06000a;
        public static final int VideoView_error_title=0x7f060008;
        public static final int action_settings=0x7f06000e;
        public static final int app_name=0x7f06000d;
        public static final int left=0x7f06000f;
        public static final int mediacontroller_play_pause=0x7f06000c;
        public static final int permission_group_tools_description=0x7f060003;
        public static final int permission_group_tools_label=0x7f060002;
        public static final int permission_receive_messages_description=0x7f060005;
        public static final int permission_receive_messages_label=0x7f060004;
        public static final int permission_write_providers_description=0x7f060007;
        public static final int permission_write_providers_label=0x7f060006;
        public static final int right=0x7f060010;
        public static final int vitamio_init_decoders=0x7f060001;
        public static final int vitamio_library_app_name=0x7f060000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070002;
        public static final int AppTheme=0x7f070003;
        public static final int MediaController_SeekBar=0x7f070000;
        public static final int MediaController_Text=0x7f070001;
    }
}
