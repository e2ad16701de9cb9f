package com.jalmetor.mstoorfacility;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int border = 2130903137;
        public static final int border_color = 2130903141;
        public static final int border_width = 2130903142;
        public static final int circleImageViewStyle = 2130903228;
        public static final int highlightColor = 2130903516;
        public static final int highlightEnabled = 2130903517;
        public static final int shadow = 2130903897;
        public static final int strokeColor = 2130903970;
        public static final int strokeWidth = 2130903971;

        private attr() {
        }
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int blue_cool = 2131034146;
        public static final int blue_light = 2131034147;
        public static final int blue_royal = 2131034148;
        public static final int blue_royal_opacity = 2131034149;
        public static final int gray_light = 2131034209;
        public static final int gray_normal = 2131034210;
        public static final int green_dark = 2131034211;
        public static final int green_dominant = 2131034212;
        public static final int green_royal = 2131034213;
        public static final int green_royal_opacity = 2131034214;
        public static final int logo_background = 2131034217;
        public static final int logo_v2_background = 2131034218;
        public static final int orange_royal = 2131034694;
        public static final int orange_yellow = 2131034695;
        public static final int orange_yellow_more = 2131034696;
        public static final int purple_200 = 2131034705;
        public static final int purple_500 = 2131034706;
        public static final int purple_700 = 2131034707;
        public static final int red_opacity = 2131034709;
        public static final int red_powerful = 2131034710;
        public static final int silver_light = 2131034717;
        public static final int soft_black = 2131034718;
        public static final int teal_200 = 2131034725;
        public static final int teal_700 = 2131034726;
        public static final int white = 2131034732;

        private color() {
        }
    }

    public static final class drawable {
        public static final int add_black = 2131165270;
        public static final int add_photo = 2131165271;
        public static final int add_plus_circle_black = 2131165272;
        public static final int arrow_black = 2131165273;
        public static final int arrow_black_small = 2131165274;
        public static final int arrow_white = 2131165275;
        public static final int card_black = 2131165286;
        public static final int chart_black = 2131165287;
        public static final int check_circle_black = 2131165288;
        public static final int circle_light_gray = 2131165289;
        public static final int flip_black = 2131165295;
        public static final int ic_launcher_background = 2131165298;
        public static final int ic_launcher_foreground = 2131165299;
        public static final int location_black = 2131165307;
        public static final int lock_black = 2131165308;
        public static final int logo_foreground = 2131165309;
        public static final int logo_v2_foreground = 2131165310;
        public static final int long_text_black = 2131165311;
        public static final int message_black = 2131165330;
        public static final int more_black = 2131165331;
        public static final int network_black = 2131165343;
        public static final int oval_white_check = 2131165356;
        public static final int phone_black = 2131165357;
        public static final int round_blue = 2131165358;
        public static final int round_border_dark = 2131165359;
        public static final int round_green = 2131165360;
        public static final int round_light_gray = 2131165361;
        public static final int round_light_green = 2131165362;
        public static final int round_light_red = 2131165363;
        public static final int round_orange = 2131165364;
        public static final int round_silver = 2131165365;
        public static final int round_white = 2131165366;
        public static final int shadow_dark = 2131165367;
        public static final int short_text_black = 2131165368;
        public static final int timer_black = 2131165371;
        public static final int wave_black = 2131165374;
        public static final int wave_orange = 2131165375;

        private drawable() {
        }
    }

    public static final class id {
        public static final int account = 2131230772;
        public static final int addItem = 2131230796;
        public static final int arabic = 2131230806;
        public static final int back = 2131230814;
        public static final int background = 2131230815;
        public static final int backgroundAvailable = 2131230816;
        public static final int backgroundOpen = 2131230817;
        public static final int cancelButton = 2131230833;
        public static final int changeCoverPicture = 2131230844;
        public static final int changeLanguage = 2131230845;
        public static final int changePassword = 2131230846;
        public static final int checkArabic = 2131230847;
        public static final int checkEnglish = 2131230848;
        public static final int confirmNewPassword = 2131230866;
        public static final int continueButton = 2131230873;
        public static final int coverPicture = 2131230878;
        public static final int currentPassword = 2131230879;
        public static final int deleteItem = 2131230889;
        public static final int description = 2131230892;
        public static final int descriptionAr = 2131230893;
        public static final int descriptionEn = 2131230894;
        public static final int editItem = 2131230923;
        public static final int emailAddress = 2131230928;
        public static final int english = 2131230931;
        public static final int expirationDate = 2131230937;
        public static final int frame = 2131230953;
        public static final int image = 2131230976;
        public static final int inArabic = 2131230978;
        public static final int inEnglish = 2131230979;
        public static final int latestUpdateAvailable = 2131230993;
        public static final int latestUpdateOpen = 2131230994;
        public static final int linear = 2131231002;
        public static final int linearAccount = 2131231003;
        public static final int linearPage = 2131231004;
        public static final int logs = 2131231007;
        public static final int more = 2131231041;
        public static final int jalmetorId = 2131231043;
        public static final int name = 2131231068;
        public static final int newPassword = 2131231079;
        public static final int password = 2131231100;
        public static final int phoneNumber = 2131231106;
        public static final int proceed = 2131231110;
        public static final int progressBar = 2131231111;
        public static final int recycler = 2131231118;
        public static final int recyclerHorizontal = 2131231119;
        public static final int recyclerVertical = 2131231120;
        public static final int relativeArabic = 2131231121;
        public static final int relativeConnection = 2131231122;
        public static final int relativeEnglish = 2131231123;
        public static final int relativeManageItems = 2131231124;
        public static final int relativeNoResults = 2131231125;
        public static final int scrollView = 2131231145;
        public static final int shimmerLayout = 2131231162;
        public static final int signOut = 2131231167;
        public static final int state = 2131231193;
        public static final int stateAvailable = 2131231194;
        public static final int stateOpen = 2131231195;
        public static final int switchAvailable = 2131231203;
        public static final int switchOpen = 2131231204;
        public static final int text = 2131231223;
        public static final int textArabic = 2131231225;
        public static final int textEnglish = 2131231227;
        public static final int time = 2131231241;
        public static final int title = 2131231242;
        public static final int titleAr = 2131231243;
        public static final int titleEn = 2131231245;
        public static final int topBar = 2131231249;
        public static final int track = 2131231253;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_language = 2131427356;
        public static final int activity_login = 2131427357;
        public static final int activity_main = 2131427358;
        public static final int fragment_account = 2131427375;
        public static final int fragment_add_item_one = 2131427376;
        public static final int fragment_add_item_three = 2131427377;
        public static final int fragment_add_item_two = 2131427378;
        public static final int fragment_change_password = 2131427379;
        public static final int fragment_edit_item = 2131427380;
        public static final int fragment_insert_point = 2131427381;
        public static final int fragment_item = 2131427382;
        public static final int fragment_items = 2131427383;
        public static final int fragment_logs = 2131427384;
        public static final int fragment_media_viewer = 2131427385;
        public static final int item_add_image = 2131427386;
        public static final int item_add_point = 2131427387;
        public static final int item_footer = 2131427388;
        public static final int item_image = 2131427389;
        public static final int item_loading = 2131427390;
        public static final int item_log = 2131427391;
        public static final int item_more = 2131427392;
        public static final int item_point = 2131427393;
        public static final int layout_reload_connection = 2131427394;
        public static final int popup_prompt = 2131427449;
        public static final int shimmer_account = 2131427453;
        public static final int shimmer_home = 2131427454;
        public static final int shimmer_images = 2131427455;
        public static final int shimmer_logs = 2131427456;

        private layout() {
        }
    }

    public static final class menu {
        public static final int menu_item = 2131492866;
        public static final int menu_items = 2131492867;
        public static final int menu_popup = 2131492868;
        public static final int menu_popup_account = 2131492869;
        public static final int menu_popup_language = 2131492870;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_round = 2131558401;
        public static final int logo = 2131558402;
        public static final int logo_round = 2131558403;
        public static final int logo_v2 = 2131558404;
        public static final int logo_v2_round = 2131558405;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int account_details = 2131689499;
        public static final int activity_logs = 2131689500;
        public static final int add = 2131689501;
        public static final int add_item = 2131689502;
        public static final int add_specification = 2131689503;
        public static final int app_name = 2131689505;
        public static final int arabic = 2131689507;
        public static final int available = 2131689508;
        public static final int back = 2131689509;
        public static final int cancel = 2131689512;
        public static final int change_language = 2131689513;
        public static final int change_password = 2131689514;
        public static final int closed = 2131689520;
        public static final int confirm_new_password = 2131689521;
        public static final int continue_process = 2131689522;
        public static final int cover_picture = 2131689523;
        public static final int cover_picture_message = 2131689524;
        public static final int current_password = 2131689525;
        public static final int delete_item = 2131689527;
        public static final int delete_picture = 2131689528;
        public static final int description_ar = 2131689529;
        public static final int description_en = 2131689530;
        public static final int done = 2131689531;
        public static final int dont_leave_this_field_empty = 2131689532;
        public static final int edit_item = 2131689533;
        public static final int email_address = 2131689534;
        public static final int empty_confirm_new_password = 2131689535;
        public static final int empty_current_password = 2131689536;
        public static final int empty_new_password = 2131689537;
        public static final int english = 2131689538;
        public static final int failed_connection = 2131689543;
        public static final int fill_one_field = 2131689544;
        public static final int hack_message = 2131689545;
        public static final int in_arabic = 2131689548;
        public static final int in_english = 2131689549;
        public static final int item_images = 2131689550;
        public static final int item_specifications = 2131689551;
        public static final int last_update = 2131689554;
        public static final int limit_5_images = 2131689564;
        public static final int manage_items = 2131689580;
        public static final int jalmetor = 2131689601;
        public static final int jalmetor_id = 2131689602;
        public static final int jalmetor_id_or_email_address = 2131689603;
        public static final int name = 2131689640;
        public static final int new_password = 2131689641;
        public static final int no_results_found = 2131689642;
        public static final int no_such_account = 2131689643;
        public static final int open = 2131689644;
        public static final int password = 2131689645;
        public static final int password_changed_successfully = 2131689646;
        public static final int password_not_matching = 2131689647;
        public static final int permission_storage_message = 2131689653;
        public static final int phone_number = 2131689654;
        public static final int picture_not_ready = 2131689655;
        public static final int processing = 2131689656;
        public static final int save = 2131689657;
        public static final int sign_in = 2131689659;
        public static final int sign_in_message = 2131689660;
        public static final int sign_out = 2131689661;
        public static final int sign_out_message = 2131689662;
        public static final int subscription_date = 2131689664;
        public static final int subscription_expires_at = 2131689665;
        public static final int title_ar = 2131689666;
        public static final int title_en = 2131689667;
        public static final int try_again = 2131689668;
        public static final int unavailable = 2131689669;
        public static final int update_state_message = 2131689670;
        public static final int updating = 2131689671;
        public static final int welcome = 2131689672;
        public static final int wrong_password = 2131689673;
        public static final int yes = 2131689674;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_JalmetorFacility = 2131755613;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CIV;
        public static final int CIV_highlightColor = 0;
        public static final int CIV_highlightEnabled = 1;
        public static final int CIV_strokeColor = 2;
        public static final int CIV_strokeWidth = 3;
        public static final int[] CircleImageView;
        public static final int CircleImageView_border = 0;
        public static final int CircleImageView_border_color = 1;
        public static final int CircleImageView_border_width = 2;
        public static final int CircleImageView_shadow = 3;
        public static final int[] Theme;
        public static final int Theme_circleImageViewStyle = 0;

        private styleable() {
        }

        static {
            CIV = new int[]{R.attr.highlightColor, R.attr.highlightEnabled, R.attr.strokeColor, R.attr.strokeWidth};
            CircleImageView = new int[]{R.attr.border, R.attr.border_color, R.attr.border_width, R.attr.shadow};
            Theme = new int[]{R.attr.circleImageViewStyle};
        }
    }
}
