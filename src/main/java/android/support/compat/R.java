package android.support.compat;

/**
 * Resource identifier tables. Every value has to equal the entry in the app's compiled resource
 * table, so a hand edit makes a lookup resolve to a different resource or fail.
 */
public final class R {
    public static final class styleable {
        /**
         * Each styleable array lists attribute ids in ascending order, and the index constants
         * below are positions in it. ColorStateListItem_alpha = 2 selects 2130903082, the same
         * value as attr.alpha.
         */
        public static final int[] ColorStateListItem = {16843173, 16843551, 2130903082};
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        /**
         * FontFamily_* indices 0 to 5 pick the six fontProvider ids of attr in declaration order.
         * Inserting or reordering an entry shifts every index after it.
         */
        public static final int[] FontFamily = {2130903171, 2130903172, 2130903173, 2130903174, 2130903175, 2130903176};
        /**
         * FontFamilyFont_font = 5 selects 2130903169, which is attr.font. The android_* indices 0
         * to 4 come before it because their ids are smaller.
         */
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903169, 2130903177, 2130903178, 2130903179, 2130903322};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * There are twelve entries, so the GradientColor indices run from 0 to 11. For example,
         * GradientColor_android_startColor = 0 reads 16843165 and endColor = 1 reads 16843166.
         */
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        /**
         * Index 0 holds the same id as index 0 of ColorStateListItem, so both styleables read
         * color from the same position.
         */
        public static final int[] GradientColorItem = {16843173, 16844052};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
    }

    /**
     * View ids passed to findViewById. No value repeats within this table.
     */
    public static final class id {
        public static final int action_container = 2131230734;
        public static final int action_divider = 2131230736;
        public static final int action_image = 2131230737;
        public static final int action_text = 2131230743;
        public static final int actions = 2131230744;
        public static final int async = 2131230753;
        public static final int blocking = 2131230756;
        public static final int chronometer = 2131230770;
        public static final int forever = 2131230792;
        public static final int icon = 2131230797;
        public static final int icon_group = 2131230798;
        public static final int info = 2131230802;
        public static final int italic = 2131230804;
        public static final int line1 = 2131230811;
        public static final int line3 = 2131230812;
        public static final int normal = 2131230833;
        public static final int notification_background = 2131230834;
        public static final int notification_main_column = 2131230835;
        public static final int notification_main_column_container = 2131230836;
        public static final int right_icon = 2131230842;
        public static final int right_side = 2131230843;
        public static final int tag_transition_group = 2131230885;
        public static final int tag_unhandled_key_event_manager = 2131230886;
        public static final int tag_unhandled_key_listeners = 2131230887;
        public static final int text = 2131230889;
        public static final int text2 = 2131230890;
        public static final int time = 2131230893;
        public static final int title = 2131230894;
    }

    /**
     * Attribute ids. Each one also appears inside the styleable arrays above, so both places
     * must change together.
     */
    public static final class attr {
        public static final int alpha = 2130903082;
        public static final int font = 2130903169;
        public static final int fontProviderAuthority = 2130903171;
        public static final int fontProviderCerts = 2130903172;
        public static final int fontProviderFetchStrategy = 2130903173;
        public static final int fontProviderFetchTimeout = 2130903174;
        public static final int fontProviderPackage = 2130903175;
        public static final int fontProviderQuery = 2130903176;
        public static final int fontStyle = 2130903177;
        public static final int fontVariationSettings = 2130903178;
        public static final int fontWeight = 2130903179;
        public static final int ttcIndex = 2130903322;
    }
}
