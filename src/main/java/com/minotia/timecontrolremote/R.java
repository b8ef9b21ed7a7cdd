package com.minotia.timecontrolremote;

public final class R {
    private R() {}

    public static final class drawable {
        public static int minotia_logo = 0x7f040000;
        public static int timecontrol_icon = 0x7f040001;
        public static int timecontrol_remote_icon = 0x7f040002;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f020000;
        public static int back = 0x7f020001;
        public static int best = 0x7f020002;
        public static int cancel = 0x7f020003;
        public static int command_sent = 0x7f020004;
        public static int confirm = 0x7f020005;
        public static int confirm_message = 0x7f020006;
        public static int confirmation = 0x7f020007;
        public static int connect = 0x7f020008;
        public static int connected = 0x7f020009;
        public static int connecting = 0x7f02000a;
        public static int continue_action = 0x7f02000b;
        public static int disconnected = 0x7f02000c;
        public static int driver = 0x7f02000d;
        public static int failed = 0x7f02000e;
        public static int host_hint = 0x7f02000f;
        public static int laps = 0x7f020010;
        public static int no_active_session = 0x7f020011;
        public static int no_session = 0x7f020012;
        public static int number = 0x7f020013;
        public static int participants = 0x7f020014;
        public static int pos = 0x7f020015;
        public static int ranking = 0x7f020016;
        public static int reset_message = 0x7f020017;
        public static int reset_question = 0x7f020018;
        public static int reset_session = 0x7f020019;
        public static int running = 0x7f02001a;
        public static int select_session = 0x7f02001b;
        public static int start_message = 0x7f02001c;
        public static int start_question = 0x7f02001d;
        public static int start_session = 0x7f02001e;
        public static int stop_message = 0x7f02001f;
        public static int stop_question = 0x7f020020;
        public static int stop_session = 0x7f020021;
        public static int waiting_times = 0x7f020022;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f030000;

        private style() {}
    }
}
