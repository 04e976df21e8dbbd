package eu.c6.c6mobile;

public final class R {
    public static final class array {
        public static final int daysOfWeek=0x7f040000;
        public static final int daysOfWeekValues=0x7f040001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_action_next_item=0x7f020000;
        public static final int ic_action_previous_item=0x7f020001;
        public static final int ic_action_remove=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int screen=0x7f020004;
    }
    public static final class id {
        public static final int menu_settings=0x7f080000;
    }
    public static final class menu {
        public static final int settings=0x7f070000;
    }
    public static final class string {
        public static final int activity_name=0x7f050000;
        public static final int app_name=0x7f050001;
        public static final int default_url=0x7f050002;
        public static final int launcher_name=0x7f050003;
        public static final int menu_settings=0x7f050004;
        public static final int pref_cat=0x7f050005;
        public static final int pref_url=0x7f050006;
    }
    public static final class style {
        public static final int ThemeCusto=0x7f060000;
    }
    public static final class xml {
        public static final int apppreferences=0x7f030000;
        public static final int config=0x7f030001;
        public static final int preferences=0x7f030002;
        public static final int settings=0x7f030003;
    }
}
