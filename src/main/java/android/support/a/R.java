package android.support.a;

public final class R {
    public static final class id {
        public static final int action_container = 2131230775;
        public static final int action_divider = 2131230777;
        public static final int action_image = 2131230778;
        public static final int action_text = 2131230785;
        public static final int actions = 2131230786;
        public static final int async = 2131230801;
        public static final int blocking = 2131230808;
        public static final int chronometer = 2131230864;
        public static final int forever = 2131230935;
        public static final int icon = 2131230946;
        public static final int icon_group = 2131230947;
        public static final int info = 2131230967;
        public static final int italic = 2131230969;
        public static final int line1 = 2131230981;
        public static final int line3 = 2131230982;
        public static final int normal = 2131231066;
        public static final int notification_background = 2131231067;
        public static final int notification_main_column = 2131231068;
        public static final int notification_main_column_container = 2131231069;
        public static final int right_icon = 2131231096;
        public static final int right_side = 2131231097;
        public static final int tag_transition_group = 2131231163;
        public static final int text = 2131231168;
        public static final int text2 = 2131231173;
        public static final int time = 2131231294;
        public static final int title = 2131231296;
    }

    public static final class styleable {
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamily = new int[]{2130903198, 2130903199, 2130903200, 2130903201, 2130903202, 2130903203};
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130903196, 2130903204, 2130903205};
    }
}
