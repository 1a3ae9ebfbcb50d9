package android.support.b;

public final class R {
    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130903156;
        public static final int font = 2130903196;
        public static final int fontProviderAuthority = 2130903198;
        public static final int fontProviderCerts = 2130903199;
        public static final int fontProviderFetchStrategy = 2130903200;
        public static final int fontProviderFetchTimeout = 2130903201;
        public static final int fontProviderPackage = 2130903202;
        public static final int fontProviderQuery = 2130903203;
        public static final int fontStyle = 2130903204;
        public static final int fontWeight = 2130903205;
        public static final int keylines = 2130903233;
        public static final int layout_anchor = 2130903240;
        public static final int layout_anchorGravity = 2130903241;
        public static final int layout_behavior = 2130903242;
        public static final int layout_dodgeInsetEdges = 2130903245;
        public static final int layout_insetEdge = 2130903246;
        public static final int layout_keyline = 2130903247;
        public static final int statusBarBackground = 2130903326;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131624179;
        public static final int TextAppearance_Compat_Notification_Info = 2131624180;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624182;
        public static final int TextAppearance_Compat_Notification_Time = 2131624185;
        public static final int TextAppearance_Compat_Notification_Title = 2131624187;
        public static final int Widget_Compat_NotificationActionContainer = 2131624305;
        public static final int Widget_Compat_NotificationActionText = 2131624306;
        public static final int Widget_Support_CoordinatorLayout = 2131624318;
    }

    public static final class styleable {
        public static final int[] CoordinatorLayout = new int[]{2130903233, 2130903326};
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int[] CoordinatorLayout_Layout = new int[]{16842931, 2130903240, 2130903241, 2130903242, 2130903245, 2130903246, 2130903247};
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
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
