package com.valvotia.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int dialog_surface = 0x7f040013;
        public static int header_menu_background = 0x7f040016;
        public static int ic_more_vertical = 0x7f040017;
        public static int ic_notification = 0x7f040018;
        public static int input_surface = 0x7f040019;
        public static int tilawah_logo = 0x7f040072;
        public static int transparent = 0x7f040073;

        private drawable() {}
    }

    public static final class id {
        public static int app_logo = 0x7f050029;
        public static int app_options = 0x7f05002a;

        private id() {}
    }

    public static final class layout {
        public static int app_header = 0x7f070000;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class raw {
        public static int tilawah_alarm = 0x7f090001;

        private raw() {}
    }

    public static final class string {
        public static int app_logo_description = 0x7f0a0001;
        public static int app_options_description = 0x7f0a0002;
        public static int download_channel = 0x7f0a0016;
        public static int gcm_defaultSenderId = 0x7f0a0032;
        public static int google_api_key = 0x7f0a0033;
        public static int google_app_id = 0x7f0a0034;
        public static int google_browser_missing = 0x7f0a0035;
        public static int google_crash_reporting_api_key = 0x7f0a0036;
        public static int google_return_cancel = 0x7f0a0037;
        public static int google_return_description = 0x7f0a0038;
        public static int google_return_failed = 0x7f0a0039;
        public static int google_return_settings = 0x7f0a003a;
        public static int google_return_title = 0x7f0a003b;
        public static int google_storage_bucket = 0x7f0a003c;
        public static int permission_setup_already_allowed = 0x7f0a0043;
        public static int permission_setup_camera = 0x7f0a0044;
        public static int permission_setup_contacts = 0x7f0a0045;
        public static int permission_setup_continue = 0x7f0a0046;
        public static int permission_setup_continue_without = 0x7f0a0047;
        public static int permission_setup_denied_description = 0x7f0a0048;
        public static int permission_setup_denied_title = 0x7f0a0049;
        public static int permission_setup_description = 0x7f0a004a;
        public static int permission_setup_done = 0x7f0a004b;
        public static int permission_setup_enabled = 0x7f0a004c;
        public static int permission_setup_microphone = 0x7f0a004d;
        public static int permission_setup_notifications = 0x7f0a004e;
        public static int permission_setup_open_settings = 0x7f0a004f;
        public static int permission_setup_skip = 0x7f0a0050;
        public static int permission_setup_title = 0x7f0a0051;
        public static int project_id = 0x7f0a0052;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        public static int TilawahDialogTheme = 0x7f0b000b;
        public static int TilawahInput = 0x7f0b000c;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;
        public static int file_paths = 0x7f0d0001;
        public static int network_security_config = 0x7f0d0002;

        private xml() {}
    }
}
