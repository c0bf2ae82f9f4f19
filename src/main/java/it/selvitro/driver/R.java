package it.selvitro.driver;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f02000f;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_ride = 0x7f04001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_monochrome = 0x7f080002;
        public static int ic_launcher_round = 0x7f080003;
    }

    public static final class string {
        private string() {}

        public static int driver_agenda_empty_day = 0x7f0b0020;

        public static int driver_agenda_kicker = 0x7f0b0021;

        public static int driver_agenda_load_error = 0x7f0b0022;

        public static int driver_agenda_partial = 0x7f0b0023;

        public static int driver_agenda_tomorrow = 0x7f0b0024;

        public static int driver_alarm_body = 0x7f0b0025;

        public static int driver_alarm_noshow = 0x7f0b0026;

        public static int driver_alarm_not_sent = 0x7f0b0027;

        public static int driver_alarm_pax = 0x7f0b0028;

        public static int driver_alarm_title = 0x7f0b0029;

        public static int driver_alarms_active = 0x7f0b002a;

        public static int driver_alarms_fullscreen_denied = 0x7f0b002b;

        public static int driver_alarms_off = 0x7f0b002c;

        public static int driver_back = 0x7f0b002d;

        public static int driver_balance_due = 0x7f0b002e;

        public static int driver_balance_short = 0x7f0b002f;

        public static int driver_by = 0x7f0b0030;

        public static int driver_call = 0x7f0b0031;

        public static int driver_channel_alarm_description = 0x7f0b0032;

        public static int driver_channel_alarm_name = 0x7f0b0033;

        public static int driver_channel_checkpoint_description = 0x7f0b0034;

        public static int driver_channel_checkpoint_name = 0x7f0b0035;

        public static int driver_channel_location_description = 0x7f0b0036;

        public static int driver_channel_location_name = 0x7f0b0037;

        public static int driver_channel_rides_description = 0x7f0b0038;

        public static int driver_channel_rides_name = 0x7f0b0039;

        public static int driver_chat_closed = 0x7f0b003a;

        public static int driver_chat_closed_notice = 0x7f0b003b;

        public static int driver_chat_empty_message = 0x7f0b003c;

        public static int driver_chat_empty_title = 0x7f0b003d;

        public static int driver_chat_load_error = 0x7f0b003e;

        public static int driver_chat_new = 0x7f0b003f;

        public static int driver_chat_placeholder = 0x7f0b0040;

        public static int driver_chat_send = 0x7f0b0041;

        public static int driver_chat_send_failed = 0x7f0b0042;

        public static int driver_checkpoint_onsite_body = 0x7f0b0043;

        public static int driver_checkpoint_onsite_title = 0x7f0b0044;

        public static int driver_close = 0x7f0b0045;

        public static int driver_close_balance = 0x7f0b0046;

        public static int driver_close_confirm = 0x7f0b0047;

        public static int driver_close_not_sent = 0x7f0b0048;

        public static int driver_close_nothing = 0x7f0b0049;

        public static int driver_close_title = 0x7f0b004a;

        public static int driver_closed_at = 0x7f0b004b;

        public static int driver_closed_plain = 0x7f0b004c;

        public static int driver_collect_card = 0x7f0b004d;

        public static int driver_collect_cash = 0x7f0b004e;

        public static int driver_collect_other = 0x7f0b004f;

        public static int driver_confirm_departure = 0x7f0b0050;

        public static int driver_confirm_now = 0x7f0b0051;

        public static int driver_confirm_onsite = 0x7f0b0052;

        public static int driver_confirm_within = 0x7f0b0053;

        public static int driver_countdown_hours = 0x7f0b0054;

        public static int driver_countdown_hours_minutes = 0x7f0b0055;

        public static int driver_countdown_imminent = 0x7f0b0056;

        public static int driver_countdown_minutes = 0x7f0b0057;

        public static int driver_day_done = 0x7f0b0058;

        public static int driver_delay = 0x7f0b0059;

        public static int driver_error_generic = 0x7f0b005a;

        public static int driver_error_invalid_credentials = 0x7f0b005b;

        public static int driver_error_not_found = 0x7f0b005c;

        public static int driver_error_offline = 0x7f0b005d;

        public static int driver_error_server = 0x7f0b005e;

        public static int driver_language_code = 0x7f0b005f;

        public static int driver_late_already_on_site = 0x7f0b0060;

        public static int driver_late_other_minutes = 0x7f0b0061;

        public static int driver_late_pill = 0x7f0b0062;

        public static int driver_late_range = 0x7f0b0063;

        public static int driver_late_ride_closed = 0x7f0b0064;

        public static int driver_late_send_delay = 0x7f0b0065;

        public static int driver_late_sent = 0x7f0b0066;

        public static int driver_late_subtitle = 0x7f0b0067;

        public static int driver_late_title = 0x7f0b0068;

        public static int driver_late_whatsapp = 0x7f0b0069;

        public static int driver_live_adsb = 0x7f0b006a;

        public static int driver_live_estimated = 0x7f0b006b;

        public static int driver_live_last_seen = 0x7f0b006c;

        public static int driver_live_last_seen_delay = 0x7f0b006d;

        public static int driver_live_not_yet = 0x7f0b006e;

        public static int driver_live_searching = 0x7f0b006f;

        public static int driver_live_unavailable = 0x7f0b0070;

        public static int driver_location_notif_text = 0x7f0b0071;

        public static int driver_location_notif_title = 0x7f0b0072;

        public static int driver_lock_departure_now = 0x7f0b0073;

        public static int driver_lock_departure_since = 0x7f0b0074;

        public static int driver_lock_noshow = 0x7f0b0075;

        public static int driver_lock_not_sent = 0x7f0b0076;

        public static int driver_lock_onsite = 0x7f0b0077;

        public static int driver_login_phone = 0x7f0b0078;

        public static int driver_login_pin = 0x7f0b0079;

        public static int driver_login_pin_note = 0x7f0b007a;

        public static int driver_login_title = 0x7f0b007b;

        public static int driver_logout = 0x7f0b007c;

        public static int driver_logout_message = 0x7f0b007d;

        public static int driver_logout_title = 0x7f0b007e;

        public static int driver_map_calculating = 0x7f0b007f;

        public static int driver_map_eta = 0x7f0b0080;

        public static int driver_map_eta_arrival = 0x7f0b0081;

        public static int driver_map_eta_late = 0x7f0b0082;

        public static int driver_map_eta_on_time = 0x7f0b0083;

        public static int driver_map_pin_arrival = 0x7f0b0084;

        public static int driver_map_pin_pickup = 0x7f0b0085;

        public static int driver_nav_calculating = 0x7f0b0086;

        public static int driver_nav_destination = 0x7f0b0087;

        public static int driver_nav_destination_not_found = 0x7f0b0088;

        public static int driver_nav_distance_time = 0x7f0b0089;

        public static int driver_nav_follow_route = 0x7f0b008a;

        public static int driver_nav_open_maps = 0x7f0b008b;

        public static int driver_nav_route_unavailable = 0x7f0b008c;

        public static int driver_navigate = 0x7f0b008d;

        public static int driver_next_checkpoint = 0x7f0b008e;

        public static int driver_next_checkpoint_colon = 0x7f0b008f;

        public static int driver_no_show_short = 0x7f0b0090;

        public static int driver_noshow_body = 0x7f0b0091;

        public static int driver_noshow_confirm = 0x7f0b0092;

        public static int driver_noshow_error = 0x7f0b0093;

        public static int driver_noshow_since = 0x7f0b0094;

        public static int driver_noshow_title = 0x7f0b0095;

        public static int driver_noshow_wait = 0x7f0b0096;

        public static int driver_note_optional = 0x7f0b0097;

        public static int driver_office = 0x7f0b0098;

        public static int driver_office_call = 0x7f0b0099;

        public static int driver_office_ride = 0x7f0b009a;

        public static int driver_office_title = 0x7f0b009b;

        public static int driver_office_whatsapp = 0x7f0b009c;

        public static int driver_pax_count = 0x7f0b009d;

        public static int driver_phase_done = 0x7f0b009e;

        public static int driver_phase_next = 0x7f0b009f;

        public static int driver_phase_no_show = 0x7f0b00a0;

        public static int driver_phone_unavailable = 0x7f0b00a1;

        public static int driver_profile = 0x7f0b00a2;

        public static int driver_profile_alarms = 0x7f0b00a3;

        public static int driver_profile_app = 0x7f0b00a4;

        public static int driver_profile_language = 0x7f0b00a5;

        public static int driver_profile_reviews = 0x7f0b00a6;

        public static int driver_profile_role = 0x7f0b00a7;

        public static int driver_profile_version = 0x7f0b00a8;

        public static int driver_retry = 0x7f0b00a9;

        public static int driver_reviews_company_reply = 0x7f0b00aa;

        public static int driver_reviews_empty_message = 0x7f0b00ab;

        public static int driver_reviews_guest = 0x7f0b00ac;

        public static int driver_reviews_label = 0x7f0b00ad;

        public static int driver_reviews_load_error = 0x7f0b00ae;

        public static int driver_reviews_no_comment = 0x7f0b00af;

        public static int driver_reviews_none = 0x7f0b00b0;

        public static int driver_reviews_not_public = 0x7f0b00b1;

        public static int driver_reviews_owner_note = 0x7f0b00b2;

        public static int driver_reviews_rating_a11y = 0x7f0b00b3;

        public static int driver_ride_agency = 0x7f0b00b4;

        public static int driver_ride_arrives = 0x7f0b00b5;

        public static int driver_ride_back = 0x7f0b00b6;

        public static int driver_ride_balance_due_line = 0x7f0b00b7;

        public static int driver_ride_call = 0x7f0b00b8;

        public static int driver_ride_cancel = 0x7f0b00b9;

        public static int driver_ride_client = 0x7f0b00ba;

        public static int driver_ride_close = 0x7f0b00bb;

        public static int driver_ride_collected_line = 0x7f0b00bc;

        public static int driver_ride_dropoff = 0x7f0b00bd;

        public static int driver_ride_error_generic = 0x7f0b00be;

        public static int driver_ride_error_offline = 0x7f0b00bf;

        public static int driver_ride_error_session = 0x7f0b00c0;

        public static int driver_ride_flight = 0x7f0b00c1;

        public static int driver_ride_in_progress = 0x7f0b00c2;

        public static int driver_ride_lands = 0x7f0b00c3;

        public static int driver_ride_notes = 0x7f0b00c4;

        public static int driver_ride_notification_title = 0x7f0b00c5;

        public static int driver_ride_pickup = 0x7f0b00c6;

        public static int driver_ride_status_advanced = 0x7f0b00c7;

        public static int driver_ride_status_back = 0x7f0b00c8;

        public static int driver_ride_train = 0x7f0b00c9;

        public static int driver_ride_whatsapp = 0x7f0b00ca;

        public static int driver_row_call = 0x7f0b00cb;

        public static int driver_row_whatsapp = 0x7f0b00cc;

        public static int driver_step_on_location = 0x7f0b00cd;

        public static int driver_step_on_the_way = 0x7f0b00ce;

        public static int driver_step_pax_dropoff = 0x7f0b00cf;

        public static int driver_step_pax_onboard = 0x7f0b00d0;

        public static int driver_tab_agenda = 0x7f0b00d1;

        public static int driver_tab_messaggi = 0x7f0b00d2;

        public static int driver_tab_oggi = 0x7f0b00d3;

        public static int driver_then = 0x7f0b00d4;

        public static int driver_today_greeting = 0x7f0b00d5;

        public static int driver_today_load_error = 0x7f0b00d6;

        public static int driver_today_next_ride = 0x7f0b00d7;

        public static int driver_today_no_more_rides = 0x7f0b00d8;

        public static int driver_today_no_rides = 0x7f0b00d9;

        public static int driver_today_no_rides_message = 0x7f0b00da;

        public static int driver_today_ride_detail = 0x7f0b00db;

        public static int driver_today_your_day = 0x7f0b00dc;

        public static int driver_track_dropoff = 0x7f0b00dd;

        public static int driver_track_onboard = 0x7f0b00de;

        public static int driver_transport_arrived = 0x7f0b00df;

        public static int driver_transport_cancelled = 0x7f0b00e0;

        public static int driver_transport_delay = 0x7f0b00e1;

        public static int driver_transport_diverted = 0x7f0b00e2;

        public static int driver_transport_landed = 0x7f0b00e3;

        public static int driver_transport_on_time = 0x7f0b00e4;

        public static int driver_update_action = 0x7f0b00e5;

        public static int driver_update_message = 0x7f0b00e6;

        public static int driver_update_title = 0x7f0b00e7;

        public static int driver_was_by = 0x7f0b00e8;

        public static int driver_whatsapp_intro = 0x7f0b00e9;

        public static int driver_whatsapp_intro_anon = 0x7f0b00ea;

        public static int gcm_defaultSenderId = 0x7f0b00ed;

        public static int google_api_key = 0x7f0b00ee;

        public static int google_app_id = 0x7f0b00ef;

        public static int google_crash_reporting_api_key = 0x7f0b00f0;

        public static int google_storage_bucket = 0x7f0b00f1;

        public static int project_id = 0x7f0b0138;
    }

    public static final class plurals {
        private plurals() {}

        public static int driver_countdown_days = 0x7f090000;

        public static int driver_lock_departure_in = 0x7f090001;

        public static int driver_passengers = 0x7f090002;

        public static int driver_rides_completed = 0x7f090003;

        public static int driver_rides_count = 0x7f090004;

        public static int driver_your_day_count = 0x7f090005;
    }

    public static final class xml {
        private xml() {}

        public static int locales_config = 0x7f0e0000;
    }
}
