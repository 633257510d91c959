package systems.prirovik.petlife;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165279;
        public static int ic_launcher_monochrome = 2131165280;
        /* Small icon for notifications */
        public static int ic_stat_pet = 2131165281;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034168;
        public static int colorPrimary = 2131034156;
        public static int colorAccent = 2131034155;
        public static int colorPrimaryDark = 2131034157;
        public static int prirovik_background = 2131034205;
        private color() {}
    }

    public static final class xml {
        public static int file_paths = 2131755010;
        public static int config = 2131755008;
        public static int data_extraction_rules = 2131755009;
        private xml() {}
    }

    public static final class string {
        public static int package_name = 2131558440;
        public static int custom_url_scheme = 2131558436;
        public static int title_activity_main = 2131558446;
        public static int app_name = 2131558428;
        public static int file_saved = 2131558438;
        public static int file_not_saved = 2131558437;
        public static int reminders_channel = 2131558442;
        public static int reminders_channel_about = 2131558443;
        /* What the lock screen shows when a reminder holds private details */
        public static int reminder_public = 2131558441;
        private string() {}
    }

    public static final class style {
        public static int AppTheme_NoActionBarLaunch = 2131623943;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme = 2131623941;
        private style() {}
    }
}
