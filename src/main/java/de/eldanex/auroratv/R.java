package de.eldanex.auroratv;

public final class R {
    private R() {}
    public static final class drawable {
        public static int app_icon = 2131165185, brand_mark = 2131165186;
        public static int tmdb_logo = 2131165280, tv_banner = 2131165281;
        private drawable() {}
    }
    public static final class style { public static int AppTheme = 2131623936; private style() {} }
    public static final class xml { public static int data_extraction_rules = 2131755008; private xml() {} }
}
