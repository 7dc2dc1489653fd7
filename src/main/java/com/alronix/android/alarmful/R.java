package com.alronix.android.alarmful;

public final class R {
    private R() {}

    public static final class anim {

        public static int vibration=2130771968;

        private anim() {}
    }

    public static final class array {

        public static int setting_calc_level_items=2130837504;

        public static int setting_day_of_the_week=2130837505;

        public static int setting_day_of_the_week_abbrev=2130837506;

        public static int setting_day_of_the_week_current=2130837507;

        public static int setting_month_current=2130837508;

        public static int setting_month_current_conflicted=2130837509;

        public static int setting_snooze_duration_items=2130837510;

        public static int setting_sound_fadein_items=2130837511;

        public static int setting_stop_type_items=2130837512;

        private array() {}
    }

    public static final class color {

        public static int alarm_setting_bg_color=2131034112;

        public static int alarm_setting_border_color=2131034113;

        public static int alarmlist_element_bg_color=2131034114;

        public static int backspace_button_color=2131034131;

        public static int bg_color=2131034132;

        public static int day_color_disabled=2131034148;

        public static int day_color_enabled=2131034149;

        public static int font_color_currentTime=2131034150;

        public static int font_color_currentTime_themeBg=2131034151;

        public static int font_color_main=2131034152;

        public static int font_color_separation=2131034153;

        public static int font_color_setting_category=2131034154;

        public static int font_color_sub=2131034155;

        public static int font_color_themeBg=2131034156;

        public static int font_day_toggleButton=2131034157;

        public static int font_stop_snooze_button=2131034158;

        public static int recommen_setting_icon_bg=2131034161;

        public static int snooze_button_color_end=2131034162;

        public static int snooze_button_color_start=2131034163;

        public static int stop_button_color_end=2131034164;

        public static int stop_button_color_start=2131034165;

        public static int switch_false_color=2131034166;

        public static int switch_true_color=2131034167;

        public static int theme_color=2131034168;

        public static int white=2131034169;

        private color() {}
    }

    public static final class dimen {

        public static int alarm_border=2131099648;

        public static int alarm_button_marginlr=2131099649;

        public static int alarm_setting_buttons_margin=2131099650;

        public static int alarm_setting_buttons_padding=2131099651;

        public static int alarm_setting_days_marginBottom=2131099652;

        public static int alarm_setting_days_paddingTop=2131099653;

        public static int alarm_setting_icon_marginLeft=2131099654;

        public static int alarm_setting_icon_marginRight=2131099655;

        public static int alarm_setting_icon_wh=2131099656;

        public static int alarm_setting_paddingBottom=2131099657;

        public static int alarm_setting_paddinglr=2131099658;

        public static int alarm_setting_scrollview_paddinglr=2131099659;

        public static int alarm_setting_sound_marginTop=2131099660;

        public static int alarm_setting_val_paddinglr=2131099661;

        public static int calc_problem_textSize=2131099672;

        public static int day_toggle_margin=2131099680;

        public static int day_toggle_size=2131099681;

        public static int day_toggle_textSize=2131099682;

        public static int padding_lr=2131099699;

        public static int pickup_close_marginLeft=2131099700;

        public static int pickup_close_marginTop=2131099701;

        public static int pickup_close_padding=2131099702;

        public static int pickup_close_wh=2131099703;

        public static int recommen_setting_element_button_marginTop=2131099704;

        public static int recommen_setting_element_button_minWidth=2131099705;

        public static int recommen_setting_element_icon_wh=2131099706;

        public static int recommen_setting_element_marginLr=2131099707;

        public static int recommen_setting_element_marginTop=2131099708;

        public static int recommen_setting_element_msg_button_marginLeft=2131099709;

        public static int recommen_setting_scrollView_paddingBottom=2131099710;

        public static int recommen_setting_title_marginBottom=2131099711;

        public static int recommen_setting_title_marginLeft=2131099712;

        public static int recommen_setting_title_marginTop=2131099713;

        public static int recommended_setting_icon_margin=2131099714;

        public static int recommended_setting_icon_marginRight=2131099715;

        public static int recommended_setting_icon_padding=2131099716;

        public static int recommended_setting_icon_wh=2131099717;

        public static int recommended_setting_marginLr=2131099718;

        public static int recommended_setting_marginTop=2131099719;

        public static int setting_day_toggle_margin=2131099720;

        public static int setting_day_toggle_size=2131099721;

        public static int setting_day_toggle_textSize=2131099722;

        public static int setting_menu_button_height=2131099723;

        public static int shake_counter_marginBottom_vCentering=2131099724;

        public static int shake_counter_textSize=2131099725;

        private dimen() {}
    }

    public static final class drawable {

        public static int add_alarm_button=2131165194;

        public static int alarm_element_bg=2131165197;

        public static int alarmlist_element_bg=2131165198;

        public static int back=2131165236;

        public static int back_button=2131165237;

        public static int backspace_button=2131165238;

        public static int bg=2131165239;

        public static int button_custom=2131165240;

        public static int calc_edittext=2131165241;

        public static int checkbox_checked=2131165242;

        public static int checkbox_unchecked=2131165243;

        public static int confirm_button=2131165263;

        public static int custom_button_setting=2131165264;

        public static int custom_checkbox=2131165265;

        public static int custom_truck=2131165266;

        public static int customswitchselector=2131165267;

        public static int icon=2131165270;

        public static int notification_icon=2131165279;

        public static int recommen_icon_bg=2131165287;

        public static int recommended_setting_icon=2131165288;

        public static int shake=2131165291;

        public static int shake_image=2131165292;

        public static int snooze_button=2131165293;

        public static int snooze_duration=2131165294;

        public static int sound=2131165295;

        public static int stop_button=2131165296;

        public static int toggle_button=2131165297;

        public static int toggle_status_off=2131165298;

        public static int toggle_status_on=2131165299;

        private drawable() {}
    }

    public static final class id {

        public static int LinearLayout1=2131230720;

        public static int ad_spacer=2131230763;

        public static int ad_view_container=2131230764;

        public static int ala_add_alarm_button=2131230767;

        public static int ala_currentDate_month_day=2131230768;

        public static int ala_currentDate_year=2131230769;

        public static int ala_currentTime=2131230770;

        public static int alarmListTable=2131230771;

        public static int alarm_calc_30sec_mute=2131230915;

        public static int alarm_calc_answer=2131230916;

        public static int alarm_calc_problem=2131230917;

        public static int alarm_calc_progress=2131230918;

        public static int alarm_currentTime=2131230772;

        public static int alarm_current_time=2131230773;

        public static int alarm_shake_counter=2131230774;

        public static int alarm_shake_message=2131230775;

        public static int alarm_snooze_button=2131230776;

        public static int alarm_stop_button=2131230777;

        public static int button0=2131230919;

        public static int button1=2131230920;

        public static int button2=2131230921;

        public static int button3=2131230922;

        public static int button4=2131230923;

        public static int button5=2131230924;

        public static int button6=2131230925;

        public static int button7=2131230926;

        public static int button8=2131230927;

        public static int button9=2131230928;

        public static int button_bs=2131230929;

        public static int button_enter=2131230930;

        public static int calc_level_example=2131230792;

        public static int calc_level_seekbar=2131230793;

        public static int calc_numberPicker=2131230794;

        public static int dialog_root=2131230804;

        public static int mySwitch=2131230832;

        public static int recommen_setting_notification=2131230852;

        public static int recommen_setting_notify_setting_button=2131230853;

        public static int recommen_setting_overlay=2131230854;

        public static int recommen_setting_overlay_setting_button=2131230855;

        public static int recommended_setting_container=2131230856;

        public static int setting_ad=2131230931;

        public static int setting_back=2131230864;

        public static int setting_day_container=2131230865;

        public static int setting_day_fri=2131230866;

        public static int setting_day_mon=2131230867;

        public static int setting_day_row=2131230868;

        public static int setting_day_sat=2131230869;

        public static int setting_day_sun=2131230870;

        public static int setting_day_thu=2131230871;

        public static int setting_day_tue=2131230872;

        public static int setting_day_wed=2131230873;

        public static int setting_delete=2131230874;

        public static int setting_save=2131230875;

        public static int setting_shake_row=2131230876;

        public static int setting_shake_title=2131230877;

        public static int setting_shake_val=2131230878;

        public static int setting_snooze_duration_row=2131230879;

        public static int setting_snooze_duration_title=2131230880;

        public static int setting_snooze_duration_val=2131230881;

        public static int setting_sound_row=2131230882;

        public static int setting_sound_title=2131230883;

        public static int setting_sound_val=2131230884;

        public static int setting_sound_volume_dialog_val=2131230885;

        public static int setting_sound_volume_seekbar=2131230886;

        public static int setting_time_picker=2131230887;

        public static int shake_image=2131230888;

        public static int shake_numberPicker=2131230889;

        public static int tableRow1=2131230895;

        public static int tvStateDefault=2131230914;

        private id() {}
    }

    public static final class layout {

        public static int alarm=2131361792;

        public static int alarm_calc=2131361831;

        public static int alarm_setting=2131361793;

        public static int alarm_setting_calc_dialog=2131361794;

        public static int alarm_setting_shake_dialog=2131361795;

        public static int alarm_shake=2131361796;

        public static int alarm_sound_volume_dialog=2131361797;

        public static int alarmlist=2131361798;

        public static int alarmlist_element=2131361799;

        public static int alarmlist_element_checkbox=2131361800;

        public static int alarmlist_switcher=2131361801;

        public static int divider_horizontal=2131361806;

        public static int recommended_setting=2131361830;

        private layout() {}
    }

    public static final class string {

        public static int adUnitId=2131558400;

        public static int adUnitId_list=2131558401;

        public static int adUnitId_list_after_alarm=2131558402;

        public static int adUnitId_ringing=2131558403;

        public static int adUnitId_setting=2131558404;

        public static int adUnitId_shaking=2131558405;

        public static int ad_app_id=2131558554;

        public static int alarm_sound_not_found=2131558408;

        public static int alarming_auto_close_message=2131558409;

        public static int alarming_auto_close_title=2131558410;

        public static int app_name=2131558412;

        public static int calc_clear=2131558414;

        public static int calc_correct=2131558415;

        public static int calc_dialog_title=2131558416;

        public static int calc_level_easy=2131558417;

        public static int calc_level_hard=2131558418;

        public static int calc_time_unit=2131558419;

        public static int calc_wrong=2131558420;

        public static int cancel=2131558421;

        public static int confirmation=2131558440;

        public static int day_abbrev=2131558442;

        public static int day_of_the_week_abbrev_fri=2131558443;

        public static int day_of_the_week_abbrev_mon=2131558444;

        public static int day_of_the_week_abbrev_sat=2131558445;

        public static int day_of_the_week_abbrev_sun=2131558446;

        public static int day_of_the_week_abbrev_thu=2131558447;

        public static int day_of_the_week_abbrev_tue=2131558448;

        public static int day_of_the_week_abbrev_wed=2131558449;

        public static int eval_1st_request_dialog_message=2131558450;

        public static int eval_1st_request_dialog_negative=2131558451;

        public static int eval_1st_request_dialog_positive=2131558452;

        public static int eval_1st_request_dialog_title=2131558453;

        public static int eval_2nd_request_dialog_message=2131558454;

        public static int eval_2nd_request_dialog_negative=2131558455;

        public static int eval_2nd_request_dialog_positive=2131558456;

        public static int eval_2nd_request_dialog_title=2131558457;

        public static int eval_thankyou_dialog_message=2131558458;

        public static int eval_thankyou_dialog_positive=2131558459;

        public static int font_name=2131558463;

        public static int google_play_url=2131558464;

        public static int hour_abbrev=2131558465;

        public static int label=2131558466;

        public static int label_help=2131558467;

        public static int list_add_alarm=2131558468;

        public static int minute_abbrev=2131558469;

        public static int next_alarm_time=2131558470;

        public static int next_alarm_time_toast=2131558471;

        public static int no_upcoming_alarm=2131558472;

        public static int notification_alarming=2131558473;

        public static int notification_alarming_msg_line1=2131558474;

        public static int notification_alarming_msg_line2=2131558475;

        public static int notification_set_snooze=2131558476;

        public static int notification_snooze_msg_line1=2131558477;

        public static int notification_snooze_msg_line2=2131558478;

        public static int ok=2131558486;

        public static int oobe_notification_permit_msg1=2131558487;

        public static int oobe_notification_permit_msg2=2131558488;

        public static int oobe_notification_permit_title=2131558489;

        public static int overlays_dialog_message=2131558490;

        public static int overlays_dialog_ok=2131558491;

        public static int overlays_dialog_title=2131558492;

        public static int overlays_dialog_title_2=2131558493;

        public static int please_permit=2131558494;

        public static int recommen_battery_msg=2131558495;

        public static int recommen_battery_title=2131558496;

        public static int recommen_goto_setting=2131558497;

        public static int recommen_msg=2131558498;

        public static int recommen_notify_msg=2131558499;

        public static int recommen_notify_title=2131558500;

        public static int recommen_overlay_msg=2131558501;

        public static int recommen_overlay_title=2131558502;

        public static int recommen_please_permit=2131558503;

        public static int recommen_silentmode_msg=2131558504;

        public static int recommen_silentmode_title=2131558505;

        public static int recommen_talking_block_msg=2131558506;

        public static int recommen_talking_block_title=2131558507;

        public static int recommen_title=2131558508;

        public static int replacedStr_alarm_org_time=2131558509;

        public static int replacedStr_snooze_duration=2131558510;

        public static int setting_back=2131558518;

        public static int setting_calc_level=2131558519;

        public static int setting_calc_num=2131558520;

        public static int setting_category_basic=2131558521;

        public static int setting_category_other=2131558522;

        public static int setting_category_snooze=2131558523;

        public static int setting_category_sound=2131558524;

        public static int setting_category_stop=2131558525;

        public static int setting_category_vibration=2131558526;

        public static int setting_day=2131558527;

        public static int setting_delete=2131558528;

        public static int setting_everyday=2131558529;

        public static int setting_minute=2131558530;

        public static int setting_save=2131558531;

        public static int setting_second=2131558532;

        public static int setting_shake_num=2131558533;

        public static int setting_snooze=2131558534;

        public static int setting_snooze_duration=2131558535;

        public static int setting_sound=2131558536;

        public static int setting_sound_fadein=2131558537;

        public static int setting_sound_volume=2131558538;

        public static int setting_stop_type=2131558539;

        public static int setting_time=2131558540;

        public static int setting_vibration=2131558541;

        public static int shake_dialog_title=2131558542;

        public static int shake_message=2131558543;

        public static int shake_time_unit=2131558544;

        public static int snooze=2131558545;

        public static int stop=2131558547;

        public static int system_update_alert_message=2131558548;

        public static int toast_cancel_snooze=2131558549;

        public static int toast_no_ringtone=2131558550;

        public static int toast_set_alarm=2131558551;

        public static int toast_set_snooze=2131558552;

        public static int toast_stop_alarm=2131558553;

        private string() {}
    }

    public static final class style {

        public static int CustomCheckBox=2131623936;

        public static int SwitchTextAppearance=2131623939;

        private style() {}
    }

    public static final class xml {

        public static int network_security_config=2131755009;

        private xml() {}
    }
}
