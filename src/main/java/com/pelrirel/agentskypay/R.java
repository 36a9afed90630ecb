package com.pelrirel.agentskypay;

public final class R {
    public static final class anim {
        public static final int sm_bank_info_scale = 2130968576;
        public static final int sm_cycle_7 = 2130968577;
        public static final int sm_image_scale = 2130968578;
        public static final int sm_popup_enter = 2130968579;
        public static final int sm_popup_exit = 2130968580;
        public static final int sm_shake = 2130968581;
    }

    public static final class color {
        public static final int back_button_focus = 2131034144;
        public static final int back_button_normal = 2131034142;
        public static final int back_button_shadow_focus = 2131034145;
        public static final int back_button_shadow_normal = 2131034143;
        public static final int dialog_transparent_background = 2131034128;
        public static final int green = 2131034129;
        public static final int input_edit_content = 2131034133;
        public static final int input_edit_hint = 2131034132;
        public static final int input_hint = 2131034131;
        public static final int input_title = 2131034130;
        public static final int query_list_even_bg = 2131034136;
        public static final int query_list_item_1 = 2131034138;
        public static final int query_list_item_2 = 2131034139;
        public static final int query_list_item_3 = 2131034140;
        public static final int query_list_item_4 = 2131034141;
        public static final int query_list_odd_bg = 2131034137;
        public static final int tab_font = 2131034135;
        public static final int transparent_background = 2131034127;
        public static final int user_hint = 2131034134;
    }

    public static final class dimen {
        public static final int bottom_tab_font_size = 2131230721;
        public static final int bottom_tab_padding_drawable = 2131230723;
        public static final int bottom_tab_padding_up = 2131230722;
        public static final int button_height = 2131230720;
        public static final int switch_logo_bottom_padding = 2131230724;
    }

    public static final class drawable {
        public static final int sm_auth_btn_bg_gray = 2130837526;
        public static final int sm_auth_btn_bg_normal = 2130837527;
        public static final int sm_auth_btn_bg_select = 2130837528;
        public static final int sm_auth_button = 2130837529;
        public static final int sm_close_btn = 2130837530;
        public static final int sm_close_btn_normal = 2130837531;
        public static final int sm_close_btn_select = 2130837532;
        public static final int sm_pay_bg = 2130837533;
        public static final int sm_pay_comfirm_button = 2130837534;
        public static final int sm_pay_comfirm_normal = 2130837535;
        public static final int sm_pay_comfirm_selected = 2130837536;
        public static final int sm_phone = 2130837537;
    }

    public static final class id {
        public static final int auth_btn = 2131296337;
        public static final int cancel_btn = 2131296340;
        public static final int comfirm_btn = 2131296351;
        public static final int hint_progressBar = 2131296348;
        public static final int iv_user_phone = 2131296338;
        public static final int main_sky_pay_button_ll = 2131296350;
        public static final int main_sky_pay_button_rl = 2131296349;
        public static final int main_sky_pay_inside_ll = 2131296335;
        public static final int main_sky_pay_ll = 2131296333;
        public static final int main_sky_pay_middle_inside_rl = 2131296344;
        public static final int main_sky_pay_middle_rl = 2131296341;
        public static final int main_sky_pay_rl = 2131296334;
        public static final int main_sky_pay_sv = 2131296342;
        public static final int main_sky_pay_sv_ll = 2131296343;
        public static final int main_sky_pay_top_rl = 2131296336;
        public static final int main_sm_sky_pay_fl = 2131296332;
        public static final int pay_progressBar = 2131296345;
        public static final int tv_cp_hint = 2131296346;
        public static final int tv_hint = 2131296347;
        public static final int tv_user_phone = 2131296339;
    }

    public static final class layout {
        public static final int main_sm_sky_pay = 2130903048;
    }

    public static final class string {
        public static final int APP_INFO_ERROR_HINT = 2131099689;
        public static final int ENTER_CHARGE_CENTER_WAITING_HINT = 2131099690;
        public static final int ERROR_DIALOG_TITLE = 2131099687;
        public static final int GET_DATA_TIMROUT_HINT = 2131099693;
        public static final int GET_DATA_WAITING_HINT = 2131099692;
        public static final int GRID_UNABLE_HINT = 2131099691;
        public static final int HELP_ACTIVITY_TITLE = 2131099702;
        public static final int INPUT_NULL_AMOUNT_HINT = 2131099696;
        public static final int INPUT_NULL_CARD_ERROR_HINT = 2131099697;
        public static final int INPUT_NULL_CONFIRM_INFO_ERROR_HINT = 2131099710;
        public static final int INPUT_NULL_ERROR_HINT = 2131099694;
        public static final int INPUT_WRONG_AREA_LENTH_ERROR_HINT = 2131099708;
        public static final int INPUT_WRONG_BANKCARD_LENTH_ERROR_HINT = 2131099705;
        public static final int INPUT_WRONG_CARD_LENTH_ERROR_HINT = 2131099698;
        public static final int INPUT_WRONG_ID_LENTH_ERROR_HINT = 2131099707;
        public static final int INPUT_WRONG_LENTH_ERROR_HINT = 2131099695;
        public static final int INPUT_WRONG_NAME_LENTH_ERROR_HINT = 2131099706;
        public static final int INPUT_WRONG_PASSWORD_LENTH_ERROR_HINT = 2131099699;
        public static final int INPUT_WRONG_PHONE_LENTH_ERROR_HINT = 2131099709;
        public static final int QUERY_HISTORY_NULL = 2131099703;
        public static final int QUERY_POPUP_TITLE = 2131099688;
        public static final int STRING_HINT_CANCEL = 2131099666;
        public static final int STRING_HINT_CHANNEL_INFO_ERROR = 2131099678;
        public static final int STRING_HINT_CONFIRM = 2131099665;
        public static final int STRING_HINT_EXIT = 2131099667;
        public static final int STRING_HINT_FAILED = 2131099686;
        public static final int STRING_HINT_FIRST_CONFIRM = 2131099680;
        public static final int STRING_HINT_FORCE_DOWNLOAD_ERROR = 2131099679;
        public static final int STRING_HINT_GET_CHANNEL = 2131099675;
        public static final int STRING_HINT_IS_PAYING_ERROR = 2131099674;
        public static final int STRING_HINT_NETWORK_ERROR = 2131099676;
        public static final int STRING_HINT_NO_MEM_ERROR = 2131099673;
        public static final int STRING_HINT_NO_NETWORK_ERROR = 2131099671;
        public static final int STRING_HINT_NO_SIM_ERROR = 2131099672;
        public static final int STRING_HINT_ORDER_INFO_ERROR_CODE = 2131099669;
        public static final int STRING_HINT_ORDER_INFO_LEGAL_ERROR = 2131099670;
        public static final int STRING_HINT_SENDING_SMS = 2131099681;
        public static final int STRING_HINT_SERVER_RET_ERROR = 2131099677;
        public static final int STRING_HINT_SET_MOBILE_DATA_FAILED = 2131099683;
        public static final int STRING_HINT_SIMULATE_PAY_TIP = 2131099684;
        public static final int STRING_HINT_SUCCESS = 2131099685;
        public static final int STRING_HINT_SYN_DATA = 2131099682;
        public static final int STRING_PAY_FAILED = 2131099668;
        public static final int SUBMIT_FAILED = 2131099700;
        public static final int SUBMIT_SUCCESS = 2131099701;
        public static final int TEXT_INFO_NULL_ERROR = 2131099704;
        public static final int app_name = 2131099661;
        public static final int day = 2131099662;
        public static final int month = 2131099664;
        public static final int week = 2131099663;
    }

    public static final class style {
        public static final int PopupAnimation = 2131165190;
        public static final int back_button_normal = 2131165192;
        public static final int dialog = 2131165191;
        public static final int mytheme = 2131165188;
        public static final int transparent = 2131165189;
    }

}
