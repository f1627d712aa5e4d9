package com.elvalia.ratelib;

/**
 * Wrapper for application's resources.
 */
public final class R {
    /**
     * Identificators of defined styles.
     */
    public static final class style {
        public static final int Irr = 2131362011;
        public static final int Irr_Default = 2131362012;
        public static final int Irr_Default_Button = 2131362013;
        public static final int Irr_Default_Button_Accept = 2131362014;
        public static final int Irr_Default_Text = 2131362015;
    }

    /**
     * Identificators of defined strings.
     */
    public static final class string {
        public static final int app_name = 2131231215;
        public static final int dra_rate_app = 2131230873;
        public static final int rate_dialog_no = 2131231058;
        public static final int rate_dialog_rate_now = 2131231059;
        public static final int rate_dialog_remind_me = 2131231060;
        public static final int rate_request_enjoy_not = 2131231062;
        public static final int rate_request_enjoy_yes = 2131231063;
        public static final int rate_request_feedback = 2131231064;
        public static final int rate_request_rate = 2131231065;
        public static final int rate_request_rate_no = 2131231066;
        public static final int rate_request_rate_yes = 2131231067;
        public static final int rr_enjoy = 2131231076;
        public static final int rr_enjoy_feedback = 2131231077;
        public static final int rr_enjoy_not_now = 2131231078;
        public static final int rr_enjoy_rate = 2131231079;
        public static final int rr_enjoy_sure = 2131231080;
        public static final int rr_five_star = 2131231081;
        public static final int rr_love = 2131231082;
        public static final int rr_share_love = 2131231083;
        public static final int save_image_menu_item_home = 2131231118;
        public static final int save_image_menu_item_moreapps = 2131231119;
        public static final int save_image_menu_item_share = 2131231120;

        public static final int appirate_utils_no = 2131230778;
        public static final int appirate__utils_remind_me = 2131230776;
        public static final int appirate_utils_message_before_appname = 2131230777;
        public static final int save_image_lib_select_rate = 2131231114;
        public static final int dra_like = 2131230872;
        public static final int rate_request_enjoy = 2131231061;

    }

    /**
     * Identificators of defined layouts.
     */
    public static final class layout {
        public static final int app_rate;
        public static final int integrated_rating_request;
        public static final int rate_layout;

        static {
            app_rate = 2130968617;
            integrated_rating_request = 2130968645;
            rate_layout = 2130968672;
        }
    }

    /**
     * Identificators of elements at defined layout.
     */
    public static final class id {
        public static final int dar_close;
        public static final int dar_container;
        public static final int dar_rate_element;
        public static final int irr_feedback_accept_btn;
        public static final int irr_feedback_decline_btn;
        public static final int irr_feedback_layout;
        public static final int irr_feedback_text = 2131624437;
        public static final int irr_nudge_accept_btn;
        public static final int irr_nudge_decline_btn;
        public static final int irr_nudge_layout;
        public static final int irr_nudge_text;
        public static final int irr_rate_accept_btn;
        public static final int irr_rate_decline_btn;
        public static final int irr_rate_layout;
        public static final int irr_rate_text = 2131624433;
        public static final int rate_dialog_never;
        public static final int rate_dialog_remind;
        public static final int rate_dialog_text_view;
        public static final int rate_dialog_yes;

        static {
            dar_close = 2131624261;
            dar_container = 2131624259;
            dar_rate_element = 2131624260;

            irr_feedback_accept_btn = 2131624439;
            irr_feedback_decline_btn = 2131624438;
            irr_feedback_layout = 2131624436;

            irr_nudge_accept_btn = 2131624431;
            irr_nudge_decline_btn = 2131624430;

            irr_nudge_layout = 2131624428;
            irr_nudge_text = 2131624429;

            irr_rate_accept_btn = 2131624435;
            irr_rate_decline_btn = 2131624434;
            irr_rate_layout = 2131624432;

            rate_dialog_never = 2131624480;
            rate_dialog_remind = 2131624479;
            rate_dialog_text_view = 2131624477;
            rate_dialog_yes = 2131624478;


        }
    }

    /**
     * Identificators of defined drawables.
     */
    public static final class drawable {
        public static final int ic_action_remove;
        public static final int irr_button_accept;
        public static final int irr_button_decline;
        public static final int selectable_button_dark;
        public static final int selectable_button_light;
        public static final int selector_dark_layout;
        public static final int selector_light_layout;
        public static final int selector_yellow_layout;


        static {
            ic_action_remove = 2130838672;
            irr_button_accept = 2130838702;
            irr_button_decline = 2130838703;
            selectable_button_dark = 2130839126;
            selectable_button_light = 2130839127;
            selector_dark_layout = 2130839142;
            selector_light_layout = 2130839145;
            selector_yellow_layout = 2130839150;
        }
    }

    public static final class dimen {
        public static final int rate_layout_height = 2131296323;
        public static final int rate_text_size = 2131296324;
    }

    public static final class color {
        public static final int dark_layout_normal = 2131492939;
        public static final int dark_layout_pressed = 2131492940;
        public static final int dark_pressed_color = 2131492941;
        public static final int gray = 2131492960;
        public static final int gray_light = 2131492961;
        public static final int light_layout_normal = 2131492980;
        public static final int light_layout_pressed = 2131492981;
        public static final int light_pressed_color = 2131492982;
        public static final int rate_request_base_color = 2131493010;
        public static final int yellow_layout_normal = 2131493053;
        public static final int yellow_layout_pressed = 2131493054;
    }

    public static final class anim {
        public static final int fade_in;
        public static final int fade_in_from_top;
        public static final int fade_out;
        public static final int fade_out_from_top;
        public static final int md_styled_slide_down_fast = 2131034128;
        public static final int md_styled_slide_down_normal = 2131034129;
        public static final int md_styled_slide_down_slow = 2131034130;
        public static final int md_styled_slide_up_fast = 2131034131;
        public static final int md_styled_slide_up_normal = 2131034132;
        public static final int md_styled_slide_up_slow = 2131034133;
        public static final int md_styled_zoom_in = 2131034134;
        public static final int md_styled_zoom_out = 2131034135;
        public static final int promo_scale_down = 2131034136;
        public static final int promo_scale_up = 2131034137;
        public static final int slide_in_left = 2131034138;
        public static final int slide_in_left_galler_toggle = 2131034139;
        public static final int slide_in_right = 2131034140;
        public static final int slide_out_left_gallery_toggle = 2131034142;


        static {
            fade_in = 2131034124;
            fade_in_from_top = 2131034125;
            fade_out = 2131034126;
            fade_out_from_top = 2131034127;
        }
    }
}
