package com.taltelor.app;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int popup_enter = 2130772018;
        public static int popup_exit = 2130772019;

        private anim() {
        }
    }

    public static final class attr {
        public static int diam = 2130903436;

        private attr() {
        }
    }

    public static final class color {
        public static int colorBlack = 2131034159;
        public static int colorGray = 2131034160;
        public static int colorPrimary = 2131034161;
        public static int colorPrimaryDark = 2131034162;
        public static int colorPrimaryLight = 2131034163;
        public static int colorSecondary = 2131034164;
        public static int colorSecondaryDark = 2131034165;
        public static int colorWhite = 2131034166;
        public static int editColor = 2131034209;
        public static int ic_logo_background = 2131034216;
        public static int textPrimary = 2131034760;
        public static int translucent = 2131034763;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
        public static int box_inset_layout_padding = 2131099732;
        public static int inner_frame_layout_padding = 2131099809;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int baseline_add_24 = 2131165306;
        public static int bbs_thump = 2131165307;
        public static int ic_arrow_back_black_24 = 2131165327;
        public static int ic_arrow_back_ios_24 = 2131165328;
        public static int ic_arrow_back_ios_white_24 = 2131165329;
        public static int ic_arrow_back_white_24 = 2131165330;
        public static int ic_arrow_down_white_24 = 2131165331;
        public static int ic_arrow_guice_white_24 = 2131165332;
        public static int ic_arrow_right_black_24 = 2131165333;
        public static int ic_arrow_upward_white_24 = 2131165334;
        public static int ic_cancel_white_24 = 2131165335;
        public static int ic_checkbox_false_24 = 2131165336;
        public static int ic_checkbox_true_24 = 2131165337;
        public static int ic_close_black_24 = 2131165340;
        public static int ic_close_white_24 = 2131165341;
        public static int ic_credit_card_24 = 2131165342;
        public static int ic_delete_forever_24 = 2131165343;
        public static int ic_diy_color_lens_24 = 2131165344;
        public static int ic_done_white_24 = 2131165345;
        public static int ic_edit_black_24 = 2131165346;
        public static int ic_edit_white_24 = 2131165347;
        public static int ic_favorite_black_24 = 2131165348;
        public static int ic_favorite_border_24 = 2131165349;
        public static int ic_help_black_24 = 2131165350;
        public static int ic_home_black_24dp = 2131165351;
        public static int ic_image_white_24 = 2131165352;
        public static int ic_launcher_background = 2131165354;
        public static int ic_launcher_foreground = 2131165355;
        public static int ic_logo_black = 2131165356;
        public static int ic_logo_foreground = 2131165357;
        public static int ic_logo_white = 2131165358;
        public static int ic_looks_five_gray_24 = 2131165359;
        public static int ic_looks_four_gray_24 = 2131165360;
        public static int ic_looks_one_red_24 = 2131165361;
        public static int ic_looks_three_gray_24 = 2131165362;
        public static int ic_looks_two_orange_24 = 2131165363;
        public static int ic_more_vert_black_24 = 2131165367;
        public static int ic_person_black_24 = 2131165372;
        public static int ic_person_white_24 = 2131165373;
        public static int ic_preview_black_24 = 2131165374;
        public static int ic_recharge_edit = 2131165375;
        public static int ic_recharge_emoji = 2131165376;
        public static int ic_recharge_star = 2131165377;
        public static int ic_recommend_black_24dp = 2131165378;
        public static int ic_redo_white_24 = 2131165379;
        public static int ic_save_black_24 = 2131165380;
        public static int ic_save_white_24 = 2131165381;
        public static int ic_search_black_24 = 2131165382;
        public static int ic_search_white_24 = 2131165383;
        public static int ic_share_black_24 = 2131165384;
        public static int ic_share_white_24 = 2131165385;
        public static int ic_sync_black_24 = 2131165386;
        public static int ic_text_white_24 = 2131165387;
        public static int ic_undo_white_24 = 2131165388;
        public static int ic_vip = 2131165389;
        public static int selector_nav_colors = 2131165461;
        public static int selector_paint_colors = 2131165462;
        public static int shape_edit_text_search = 2131165463;
        public static int style_border_bottom = 2131165464;
        public static int style_button = 2131165465;
        public static int style_button_gray = 2131165466;
        public static int style_dialog_bg = 2131165467;
        public static int style_edit_text_search = 2131165468;
        public static int style_radius_border = 2131165469;
        public static int style_radius_border2 = 2131165470;
        public static int style_search = 2131165471;

        private drawable() {
        }
    }

    public static final class id {
        public static int banner_home = 2131230811;
        public static int bbs_item_head = 2131230815;
        public static int bbs_item_image = 2131230816;
        public static int bbs_item_status = 2131230817;
        public static int bbs_item_status_date = 2131230818;
        public static int bbs_item_status_text = 2131230819;
        public static int bbs_item_thump = 2131230820;
        public static int bbs_item_title = 2131230821;
        public static int bbs_item_user = 2131230822;
        public static int bbs_item_user_name = 2131230823;
        public static int btn_bbs_my = 2131230840;
        public static int btn_bbs_post = 2131230841;
        public static int btn_bbs_reply = 2131230842;
        public static int btn_bbs_thump = 2131230843;
        public static int btn_recharge = 2131230844;
        public static int btn_recharge_score = 2131230845;
        public static int btn_recharge_wechat = 2131230846;
        public static int check_recharge_score = 2131230861;
        public static int check_recharge_wechat = 2131230862;
        public static int container = 2131230878;
        public static int design_delete_button = 2131230899;
        public static int design_share_button = 2131230904;
        public static int diy_recycler_view = 2131230913;
        public static int edit_dialog_content = 2131230927;
        public static int edit_text_search = 2131230929;
        public static int edit_text_template = 2131230930;
        public static int fab_main_up_arrow = 2131230941;
        public static int fab_search_up_arrow = 2131230942;
        public static int fab_web_up_arrow = 2131230943;
        public static int image_bg_color = 2131230989;
        public static int image_brush_color = 2131230990;
        public static int image_brush_size = 2131230991;
        public static int image_button_favour = 2131230992;
        public static int image_close_update_dialog = 2131230993;
        public static int image_close_vip_dialog = 2131230994;
        public static int image_diamond = 2131230995;
        public static int image_font_color = 2131230996;
        public static int image_header_dialog = 2131230997;
        public static int image_hot_word = 2131230998;
        public static int image_paint = 2131230999;
        public static int image_preview = 2131231000;
        public static int image_setting = 2131231001;
        public static int image_template = 2131231002;
        public static int image_template_header = 2131231003;
        public static int image_user_header = 2131231004;
        public static int image_view = 2131231005;
        public static int image_view_vip = 2131231006;
        public static int img_user_setting_header = 2131231007;
        public static int layout_agreement_dialog_cancel = 2131231020;
        public static int layout_agreement_dialog_ok = 2131231021;
        public static int layout_bottom = 2131231022;
        public static int layout_close_dialog = 2131231023;
        public static int layout_close_update_dialog = 2131231024;
        public static int layout_close_vip_dialog = 2131231025;
        public static int layout_diy_search = 2131231026;
        public static int layout_edit_user_dialog_cancel = 2131231027;
        public static int layout_edit_user_dialog_ok = 2131231028;
        public static int layout_footer = 2131231029;
        public static int layout_home_search = 2131231030;
        public static int layout_hot_word = 2131231031;
        public static int layout_my_brush = 2131231032;
        public static int layout_my_favour = 2131231033;
        public static int layout_normal_dialog_cancel = 2131231034;
        public static int layout_normal_dialog_ok = 2131231035;
        public static int layout_paint = 2131231036;
        public static int layout_paint_canvas = 2131231037;
        public static int layout_paint_edit = 2131231038;
        public static int layout_paint_finish = 2131231039;
        public static int layout_paint_pic = 2131231040;
        public static int layout_paint_pic_add = 2131231041;
        public static int layout_paint_save = 2131231042;
        public static int layout_paint_text = 2131231043;
        public static int layout_paint_text_add = 2131231044;
        public static int layout_search = 2131231045;
        public static int layout_setting_agreement = 2131231046;
        public static int layout_setting_logout = 2131231047;
        public static int layout_setting_score = 2131231048;
        public static int layout_setting_vip = 2131231049;
        public static int layout_sign = 2131231050;
        public static int layout_update_dialog = 2131231051;
        public static int layout_user_setting_header = 2131231052;
        public static int layout_user_setting_name = 2131231053;
        public static int layout_vip_dialog = 2131231054;
        public static int linear_layout_brush_redo = 2131231061;
        public static int linear_layout_brush_sizes = 2131231062;
        public static int linear_layout_brush_undo = 2131231063;
        public static int linear_layout_color = 2131231064;
        public static int linear_layout_login = 2131231065;
        public static int linear_layout_my_info = 2131231066;
        public static int linear_layout_nickname = 2131231067;
        public static int linear_layout_recharge = 2131231068;
        public static int linear_layout_recharge0 = 2131231069;
        public static int linear_layout_recharge1 = 2131231070;
        public static int linear_layout_recharge2 = 2131231071;
        public static int linear_layout_recharge3 = 2131231072;
        public static int linear_my_bbs = 2131231073;
        public static int lottie_animation_view = 2131231077;
        public static int main_refresh = 2131231081;
        public static int mobile_navigation = 2131231111;
        public static int my_bbs_recycler = 2131231143;
        public static int my_bbs_title = 2131231144;
        public static int my_bbs_view_layout = 2131231145;
        public static int nav_host_fragment = 2131231147;
        public static int nav_view = 2131231149;
        public static int navigation_diy = 2131231156;
        public static int navigation_edit = 2131231157;
        public static int navigation_home = 2131231159;
        public static int navigation_image = 2131231160;
        public static int navigation_menu_diy = 2131231161;
        public static int navigation_menu_home = 2131231162;
        public static int navigation_menu_my = 2131231163;
        public static int navigation_menu_web = 2131231164;
        public static int navigation_my = 2131231165;
        public static int navigation_text = 2131231166;
        public static int object_canvas = 2131231179;
        public static int paint_bg_color = 2131231187;
        public static int paint_bottom = 2131231188;
        public static int paint_canvas = 2131231189;
        public static int paint_edit_btn = 2131231190;
        public static int paint_edit_color = 2131231191;
        public static int paint_edit_size = 2131231192;
        public static int paint_edit_text = 2131231193;
        public static int paint_font_color = 2131231194;
        public static int preview_button_edit = 2131231209;
        public static int preview_button_favour = 2131231210;
        public static int preview_button_search = 2131231211;
        public static int preview_button_share = 2131231212;
        public static int preview_text = 2131231213;
        public static int recharge_webView = 2131231218;
        public static int recycler_view_hot_word = 2131231220;
        public static int recycler_view_main = 2131231221;
        public static int recycler_view_my_design = 2131231222;
        public static int recycler_view_my_favorite = 2131231223;
        public static int recycler_view_search = 2131231224;
        public static int sheet_diy_button = 2131231276;
        public static int sheet_favorite_button = 2131231277;
        public static int sheet_preview_button = 2131231278;
        public static int sheet_search_button = 2131231279;
        public static int sheet_share_button = 2131231280;
        public static int text_agreement_content = 2131231345;
        public static int text_button_favour = 2131231346;
        public static int text_close_update_dialog = 2131231347;
        public static int text_diy_title = 2131231348;
        public static int text_edit_login_code = 2131231349;
        public static int text_edit_login_password = 2131231350;
        public static int text_footer = 2131231351;
        public static int text_home_sign = 2131231352;
        public static int text_home_title = 2131231353;
        public static int text_hot_word = 2131231354;
        public static int text_icon_img0 = 2131231355;
        public static int text_icon_img1 = 2131231356;
        public static int text_icon_img2 = 2131231357;
        public static int text_icon_img3 = 2131231358;
        public static int text_icon_img4 = 2131231359;
        public static int text_icon_img5 = 2131231360;
        public static int text_icon_img6 = 2131231361;
        public static int text_icon_value0 = 2131231362;
        public static int text_icon_value1 = 2131231363;
        public static int text_icon_value2 = 2131231364;
        public static int text_icon_value3 = 2131231365;
        public static int text_icon_value4 = 2131231366;
        public static int text_icon_value5 = 2131231367;
        public static int text_icon_value6 = 2131231368;
        public static int text_my_image = 2131231372;
        public static int text_normal_dialog_msg = 2131231373;
        public static int text_normal_dialog_title = 2131231374;
        public static int text_score = 2131231375;
        public static int text_setting_version = 2131231376;
        public static int text_update_desc = 2131231377;
        public static int text_update_title = 2131231378;
        public static int text_update_version = 2131231379;
        public static int text_view_register = 2131231380;
        public static int text_view_user_desc = 2131231381;
        public static int text_view_user_help = 2131231382;
        public static int text_view_user_name = 2131231383;
        public static int text_view_vip_date = 2131231384;
        public static int text_view_vip_update = 2131231385;
        public static int text_vip_msg = 2131231386;
        public static int text_vip_title = 2131231387;
        public static int tip_my_bbs = 2131231395;
        public static int tool_list_close = 2131231400;
        public static int tool_list_recycler = 2131231401;
        public static int tool_picture = 2131231402;
        public static int toolbar_header_paint = 2131231403;
        public static int toolbar_my_bbs = 2131231404;
        public static int toolbar_my_design = 2131231405;
        public static int toolbar_my_favorite = 2131231406;
        public static int toolbar_paint = 2131231407;
        public static int toolbar_search = 2131231408;
        public static int toolbar_search_image = 2131231409;
        public static int toolbar_setting = 2131231410;
        public static int toolbar_web = 2131231411;
        public static int txt_recharge_amount0 = 2131231423;
        public static int txt_recharge_amount1 = 2131231424;
        public static int txt_recharge_amount2 = 2131231425;
        public static int txt_recharge_amount3 = 2131231426;
        public static int txt_recharge_score = 2131231427;
        public static int txt_recharge_title0 = 2131231428;
        public static int txt_recharge_title1 = 2131231429;
        public static int txt_recharge_title2 = 2131231430;
        public static int txt_recharge_title3 = 2131231431;
        public static int txt_user_setting_name = 2131231432;
        public static int view_color = 2131231440;
        public static int web_view = 2131231449;
        public static int web_view_layout = 2131231450;
        public static int web_view_layout_title = 2131231451;
        public static int web_view_recycler = 2131231452;
        public static int web_view_title = 2131231453;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_design = 2131427356;
        public static int activity_favorite = 2131427357;
        public static int activity_image = 2131427358;
        public static int activity_login = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_my_bbs = 2131427361;
        public static int activity_paint = 2131427362;
        public static int activity_preview = 2131427363;
        public static int activity_recharge = 2131427364;
        public static int activity_search = 2131427365;
        public static int activity_setting = 2131427366;
        public static int activity_splash_ad = 2131427367;
        public static int activity_web = 2131427368;
        public static int component_bbs_item = 2131427374;
        public static int component_brush_size = 2131427375;
        public static int component_diy_header = 2131427376;
        public static int component_footer = 2131427377;
        public static int component_home_header = 2131427378;
        public static int component_hot_word = 2131427379;
        public static int component_paint_list = 2131427380;
        public static int component_template_list = 2131427381;
        public static int component_text_input = 2131427382;
        public static int component_tool_list = 2131427383;
        public static int component_tool_picture = 2131427384;
        public static int component_view_color = 2131427385;
        public static int componet_agreement_dialog = 2131427386;
        public static int componet_edit_user_dialog = 2131427387;
        public static int componet_loading = 2131427388;
        public static int componet_normal_dialog = 2131427389;
        public static int componet_score_dialog = 2131427390;
        public static int componet_update_dialog = 2131427391;
        public static int componet_vip_dialog = 2131427392;
        public static int fragment_diy = 2131427409;
        public static int fragment_home = 2131427410;
        public static int fragment_my = 2131427411;
        public static int fragment_web = 2131427412;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_design_sheet = 2131558400;
        public static int bottom_nav_menu = 2131558401;
        public static int bottom_paint_menu = 2131558402;
        public static int bottom_sheet = 2131558403;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int agreement = 2131623936;
        public static int banner1 = 2131623937;
        public static int banner2 = 2131623938;
        public static int bbs_my = 2131623939;
        public static int bbs_post = 2131623940;
        public static int bbs_reply = 2131623941;
        public static int bbs_thumb = 2131623942;
        public static int black_diamond = 2131623943;
        public static int bow = 2131623944;
        public static int close = 2131623945;
        public static int close_dialog = 2131623946;
        public static int code = 2131623947;
        public static int copper_cash = 2131623948;
        public static int default_header = 2131623949;
        public static int diamond = 2131623950;
        public static int double_arrow = 2131623951;
        public static int edit = 2131623952;
        public static int hot = 2131623953;
        public static int ic_app_circle_icon = 2131623954;
        public static int ic_app_icon = 2131623955;
        public static int ic_launcher = 2131623956;
        public static int ic_launcher_round = 2131623957;
        public static int ic_pause = 2131623958;
        public static int ic_play = 2131623959;
        public static int icon = 2131623960;
        public static int icon_ed = 2131623961;
        public static int icon_ing = 2131623962;
        public static int icon_my_brush = 2131623963;
        public static int icon_my_favour = 2131623964;
        public static int icon_nor = 2131623965;
        public static int loading = 2131623966;
        public static int most = 2131623967;
        public static int move = 2131623968;
        public static int password = 2131623969;
        public static int preview_cancel = 2131623970;
        public static int preview_edit = 2131623971;
        public static int preview_favour = 2131623972;
        public static int preview_search = 2131623973;
        public static int preview_share = 2131623974;
        public static int preview_vip = 2131623975;
        public static int preview_wechat = 2131623976;
        public static int score = 2131623977;
        public static int score_help = 2131623978;
        public static int search = 2131623979;
        public static int start_image = 2131623980;
        public static int start_logo = 2131623981;
        public static int start_slogan = 2131623982;
        public static int update_header = 2131623983;
        public static int user_bg = 2131623984;
        public static int user_edit = 2131623985;
        public static int user_setting = 2131623986;
        public static int user_vip_bg = 2131623987;
        public static int version = 2131623988;
        public static int vip_bg = 2131623989;
        public static int vip_header = 2131623990;
        public static int wechat_pay = 2131623991;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int mobile_navigation = 2131689472;

        private navigation() {
        }
    }

    public static final class string {
        public static int add = 2131820571;
        public static int add_image = 2131820572;
        public static int app_name = 2131820574;
        public static int bg_color = 2131820577;
        public static int brush = 2131820584;
        public static int brush_color = 2131820585;
        public static int brush_size = 2131820586;
        public static int cancel = 2131820588;
        public static int clickLogin = 2131820593;
        public static int create = 2131820594;
        public static int delete = 2131820595;
        public static int diy = 2131820596;
        public static int exchange = 2131820599;
        public static int exit = 2131820600;
        public static int favorite = 2131820604;
        public static int font_color = 2131820605;
        public static int hello_world = 2131820606;
        public static int hot_image = 2131820608;
        public static int hot_template = 2131820609;
        public static int image = 2131820611;
        public static int keep_login = 2131820614;
        public static int login = 2131820615;
        public static int my_design = 2131820711;
        public static int my_edit = 2131820712;
        public static int my_favorite = 2131820713;
        public static int no_register = 2131820716;
        public static int ok = 2131820717;
        public static int password = 2131820718;
        public static int pen = 2131820724;
        public static int phone_email = 2131820725;
        public static int preview = 2131820726;
        public static int recharge_record = 2131820727;
        public static int saveToPhone = 2131820728;
        public static int save_design = 2131820729;
        public static int score_explain = 2131820730;
        public static int search = 2131820731;
        public static int search_hint = 2131820732;
        public static int selectAll = 2131820737;
        public static int select_image = 2131820738;
        public static int setting = 2131820739;
        public static int share = 2131820740;
        public static int template_title = 2131820744;
        public static int text = 2131820745;
        public static int title_activity_paint = 2131820746;
        public static int title_diy = 2131820747;
        public static int title_home = 2131820748;
        public static int title_my = 2131820749;
        public static int title_web = 2131820750;
        public static int waiting = 2131820751;
        public static int welcome_login = 2131820752;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886089;
        public static int Base_Theme_Taltelor = 2131886168;
        public static int ButtonStyle = 2131886380;
        public static int DialogTranslucent = 2131886384;
        public static int EditTextStyle = 2131886385;
        public static int IconOnlyButton = 2131886386;
        public static int LightAppTheme = 2131886387;
        public static int PaintEditText = 2131886408;
        public static int PopupAnimation = 2131886423;
        public static int SwitchTheme = 2131886494;
        public static int Theme_Taltelor = 2131886647;
        public static int TranStyle = 2131886839;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] imageViewPlus = {2130903436};
        public static int imageViewPlus_diam;

        private styleable() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;

        private xml() {
        }
    }
}
