package android.support.transition;

public final class R {
    public static final class id {
        public static final int chronometer = 2131296327;
        public static final int forever = 2131296379;
        public static final int ghost_view = 2131296382;
        public static final int icon = 2131296430;
        public static final int icon_group = 2131296431;
        public static final int info = 2131296455;
        public static final int italic = 2131296457;
        public static final int line1 = 2131296467;
        public static final int line3 = 2131296468;
        public static final int normal = 2131296496;
        public static final int notification_background = 2131296497;
        public static final int notification_main_column = 2131296498;
        public static final int notification_main_column_container = 2131296499;
        public static final int parent_matrix = 2131296511;
        public static final int right_icon = 2131296536;
        public static final int right_side = 2131296537;
        public static final int save_image_matrix = 2131296542;
        public static final int save_non_transition_alpha = 2131296543;
        public static final int save_scale_type = 2131296544;
        public static final int tag_transition_group = 2131296601;
        public static final int text = 2131296602;
        public static final int text2 = 2131296603;
        public static final int time = 2131296621;
        public static final int title = 2131296622;
        public static final int transition_current_scene = 2131296629;
        public static final int transition_layout_save = 2131296630;
        public static final int transition_position = 2131296631;
        public static final int transition_scene_layoutid_cache = 2131296632;
        public static final int transition_transform = 2131296633;
        public static final int actions  = 2131296280;
        public static final int action_divider  = 2131296272;
        public static final int action_image = 2131296273;
        public static final int action_text = 2131296279;
        public static final int action_container = 2131296270;
    }

}
