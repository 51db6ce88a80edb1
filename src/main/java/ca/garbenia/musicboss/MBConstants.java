/*
 * Holds the shared values the rest of the app reads. These are intent action strings, integer
 * codes for screens, help pages, play states, ratings, platforms and billing results, key names,
 * package names, store links and fixed UUIDs. Nothing here runs logic. The only derived values are
 * the URLs built by concatenating onto rrWebsite and the UUIDs parsed when the class initialises.
 * Several fields are static but not final, so any class that can see them may reassign them, and
 * every later reader then sees the new value. Protected members are reachable only from this
 * package and from subclasses.
 */
package ca.garbenia.musicboss;

import java.util.UUID;

/**
 * Every member is static, and the class gets the implicit public no-argument constructor, so an
 * instance can be made but carries no state of its own.
 */
public class MBConstants {
    /**
     * appPackageName and googlePlayMBPackage carry the same string, and most action strings below
     * start with it as literal text. Changing the package name here does not update those
     * literals, so each one must be edited on its own.
     */
    public static final String appPackageName = "ca.garbenia.musicboss";

    /**
     * These static final String literals are constant expressions, so the compiler copies their
     * values into every class that reads them. After an edit, those classes must be recompiled or
     * they keep the old text. Android matches intent actions by exact, case-sensitive comparison.
     */
    public static final String LAUNCH_WATCH_APP = "ca.garbenia.musicboss.LAUNCH_WATCH_APP";
    public static final String SHOW_LAUNCH_WATCH_APP = "ca.garbenia.musicboss.SHOW_LAUNCH_WATCH_APP";

    /**
     * The field name and its value differ. Only the value, ending in AUTO_SWITCH_APP, takes part
     * in any intent match.
     */
    protected static final String NL_SERVICE_SWITCH_APP = "ca.garbenia.musicboss.AUTO_SWITCH_APP";

    // customization
    public static final int CUST_ACT_FRAGMENTS = 2;

    /**
     * The customization codes cover 0 to 4 and 6 to 9 with no duplicates, so each can be a
     * distinct switch case. Their declaration order is not numeric order. The value 5 is not among
     * them, but CHOOSE_APP_USING_CATAPULT uses 5, so mixing both sets in one switch would give two
     * names for that value.
     */
    public static final int CUSTOMIZE_WATCHAPP = 1;
    public static final int HEART_MUSIC_BOSS = 6;
    public static final int CONTACT_FOLLOW = 9;
    public static final int CONFIGURE_PEBBLE_TIME = 4;
    public static final int SPORT_APP = 3;

    public static final int MUSIC_TIME_INTERACIVE = 2;

    public static final int MORE_APP = 8;
    public static final int PREFERENCES = 7;
    public static final int INSTALL_WATCHAPP = 0;

    public static final String MEDIA_COMMAND = "ca.garbenia.musicboss.MEDIA_COMMAND";
    public static final String MEDIA_DATA = "ca.garbenia.musicboss.MEDIA_DATA";
    public static final String NEW_MEDIA_REPORTED = "ca.garbenia.musicboss.NEW_MEDIA_REPORTED";
    /**
     * Unlike its neighbours, this value capitalises MusicBoss. Because action matching is
     * case-sensitive, a string with the lowercase prefix will not match it.
     */
    public static final String mbNewTrack = "ca.garbenia.MusicBoss.NEW_TRACK_DATA";
    public static final String PROGRESS_UPDATE = "ca.garbenia.musicboss.PROGRESS_UPDATE";
    /**
     * These two actions lack the package prefix the others carry, so only the bare text shown
     * matches them.
     */
    public static final String TRIPLE_SELECT_INTENT = "musicboss.TRIPLE_SELECT";
    public static final String BACK_BUTTON_INTENT = "musicboss.BACK_BUTTON";
    public static final String BRING_TO_FRONT = "ca.garbenia.musicboss.BRING_TO_FRONT";
    public static final String CATA_PEBBLE_APP = "pebble-app";
    public static final String CATA_TYPE = "type";
    public static final String CATA_UUID = "uuid";
    /**
     * The three five-digit codes 11111, 22222 and 33333 are distinct, so a single switch over them
     * never has two cases with the same value.
     */
    public static final int CATA_TRIPLE_SELECT = 22222;
    public static final int CATA_BACK_BUTTON = 11111;
    public static final String CHECK_WATCH_APP_VERSION = "CHECK_WATCH_APP_VERSION";
    public static final int ALT_SONG_DATA = 33333;
    public static final String HEART_APP_ACTION = "ca.garbenia.musicboss.HEART_APP";
    public static final String SEND_DATA_APPMSG = "ca.garbenia.musicboss.SEND_DATA_APPMSG";
    public static final String SEND_BEGIN_APPMSG = "ca.garbenia.musicboss.SEND_BEGIN_APPMSG";
    public static final String SEND_RATING_SUPPORTED = "ca.garbenia.musicboss.SEND_RATING_SUPPORTED";
    public static final String PLAY_STATE_UPDATED = "ca.garbenia.musicboss.PLAY_STATE_UPDATED";

    /**
     * Two play-state numberings sit side by side: the 0/1 pair and the 1/2/3 triple. They share
     * the value 1, which names playing in the first and stopped in the second. A bare int
     * therefore does not say which state it means, so keep each value with the scheme it came
     * from.
     */
    public static final int PLAYSTATE_0_PAUSED = 0;
    public static final int PLAYSTATE_1_PLAYING = 1;
    public static final int PLAYSTATE_STOPPED = 1;
    public static final int PLAYSTATE_PAUSED = 2;
    public static final int PLAYSTATE_PLAYING = 3;

    /**
     * Screen codes 0, 1 and 2 are consecutive from zero, so they can index a three-entry array in
     * this order.
     */
    public static final int PT_CLASSIC_SCREEN = 0;
    public static final int PT_IDLE_ART_SCREEN = 1;
    public static final int PT_ALBUM_ART_SCREEN = 2;

    public static final String CHECK_FOR_CURRENT_APP_NOTIFICATION = "ca.garbenia.musicboss.CHECK_FOR_CURRENT_APP_NOTIFICATION";
    protected static final String EMULATE_HW_VOL_UP = "ca.garbenia.musicboss.VOL_UP";
    protected static final String EMULATE_HW_VOL_DOWN = "ca.garbenia.musicboss.VOL_DOWN";
    public static final String CONNECT_TO_DEFAULT_CHROMECAST = "ca.garbenia.musicboss.CONNECT_TO_DEFAULT_CHROMECAST";
    public static final String DISCONNECT_FROM_DEFAULT_CHROMECAST = "ca.garbenia.musicboss.DISCONNECT_FROM_DEFAULT_CHROMECAST";
    public static final String REMIND_REMOTE_CONTROL_REQUIRED = "REMIND_REMOTE_CONTROL_REQUIRED";
    /**
     * This action uses the musictime prefix rather than musicboss. It matches the package named in
     * MUSIC_TIME_GPS_LINK, so it belongs to a different action family from the app's own.
     */
    public static final String MUSIC_TIME_APP_MESSAGE_QUEUE_FLUSH = "ca.garbenia.musictime.MUSIC_TIME_APP_MESSAGE_QUEUE_FLUSH";

    public static final String IMAGESEND = "IMAGESEND";
    public static final int ART_DIMENSIONS = 200;
    /**
     * RATING_RUNNABLE_DELAY exceeds RATING_SUPPORTED_RUNNABLE_DELAY by 500, in whatever unit the
     * caller passes them. Both are long.
     */
    public static final long RATING_RUNNABLE_DELAY = 2000;
    public static final long RATING_SUPPORTED_RUNNABLE_DELAY = 1500;

    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    // android market billing
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * These keys and the item types are fixed strings of the Play in-app billing service's request
     * and response Bundles. They must match the service exactly, so renaming a value breaks the
     * lookup.
     */
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    /**
     * When a purchases response carries a continuation token, the owned-items query is repeated
     * with that token to fetch the next page. An absent token means the list is complete.
     */
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * The Pebble appstore links use a custom pebble scheme, so opening one relies on an installed
     * app that handles that scheme. The Play links use an https details URL whose id parameter is
     * a package name.
     */
    public static final String MUSIC_BOSS_SPORT_PAS_LINK = "pebble://appstore/575836c3ac54d4f8c900001e";
    public static final String MUSIC_TIME_INTERACTIVE_PAS_LINK = "pebble://appstore/565c770f4f2675ce5900007d";
    protected static final String MUSIC_TIME_PAS_LINK = "pebble://appstore/5565dca0f1a1c772ce00007d/";

    protected static final String MUSIC_TIME_GPS_LINK = "https://play.google.com/store/apps/details?id=ca.garbenia.musictime";

    protected static final String PAS_LINK = "pebble://appstore/52c6c88dccc92142e6000050/";
    protected static final String SDK2_WATCH_APP_URL = "http://publisher.example/watchapps/music_boss_4_1.pbw";
    /**
     * rrWebsite has no trailing slash, and progress_warning_page and privacy_url are built by
     * plain concatenation onto it. Each suffix therefore starts with a slash; for example, the
     * tested-apps suffix yields rrWebsite followed by /tested-apps/.
     */
    public static final String rrWebsite = "http://www.publisher.example/n";
    protected static final String CHROMECAST_HELP_URL = "http://www.app-help.example/chromecast";
    protected static final String MUSIC_BOSS_NO_ACCESSIBILITY = "http://www.publisher.example/n/accessibility-service-removal/";
    protected static final String MORE_APPS_URL = "https://play.google.com/store/search?q=pub:Example Publisher";
    /**
     * The id parameter in CATAPULT_URL repeats CATAPULT_PACKAGE. Change one without the other and
     * the store listing opened no longer matches the package looked up.
     */
    public static final String CATAPULT_URL = "https://play.google.com/store/apps/details?id=com.matthewtole.android.catapult";
    public static final String cep_help_url = "http://www.publisher.example/n/help-with-optional-addon/";
    protected static final String MUSIC_TIME_INTERACTIVE_URL = "http://publisher.example/music-time-interactive-watchface";
    protected static final String MUSIC_CHAMP_GPS_LINK = "https://play.google.com/store/apps/details?id=ca.garbenia.musicchamp";

    /**
     * Platform codes 0, 1 and 2 are consecutive from zero.
     */
    protected static final int PLATFORM_APLITE = 0;
    protected static final int PLATFORM_BASALT = 1;
    protected static final int PLATFORM_CHALK = 2;

    protected static final String CHOOSE_TUTORIAL_INTENT = "ca.garbenia.musicboss.CHOOSE_TUTORIAL_INTENT";


    /**
     * UUID.fromString parses hex regardless of case, so the upper-case CANVAS and GLANCE strings
     * are accepted. Its toString returns lower case, so compare UUID objects with equals rather
     * than comparing strings against the upper-case text. A malformed string would throw during
     * class initialisation, making the first use of this class fail with
     * ExceptionInInitializerError.
     */
    protected static final UUID PEBBLE_TASKER_UUID = UUID.fromString("493a7184-c4eb-485f-bf5a-dcec00c7f6f8");
    public static final UUID CANVAS_UUID = UUID.fromString("654DB887-5135-4B22-BE8B-2E1B5C0CB49D");
    public static final UUID FOURSQUARE_UUID = UUID.fromString("d6dbcb9f-0614-4898-998c-b7b63e7ce57c");
    public static final UUID PANDORA_UUID = UUID.fromString("7b3f5649-f03a-42f9-9d86-be21b04749a5");
    /**
     * GLANCE_UUID is not final, so code can replace it at runtime. Every class then reads the
     * replacement, because each reads the same static field.
     */
    public static UUID GLANCE_UUID = UUID.fromString("4B760064-1488-4044-967A-1B1D3AB30574");

    protected static final String UPDATE_PREFERRED_APP_DISPLAY = "ca.garbenia.musicboss.UPDATE_PREFERRED_APP_DISPLAY";
    protected static final String REFRESH_LIST = "ca.garbenia.musicboss.REFRESH_LIST";

    /**
     * These are the Locale plug-in API's action and extra names, fixed by that API. The fields are
     * not final, but their values must stay exactly as given for plug-in hosts to match them.
     */
    public static String taskerPluginAction = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    public static String CATAPULT_TASKER_ACTIVITY = "com.matthewtole.android.catapult.tasker.ActivityConfigMenu";
    public static String CATAPULT_PACKAGE = "com.matthewtole.android.catapult";
    /**
     * This int is not final, so it is not a constant expression. It cannot be a switch case label
     * and is read afresh each time, unlike the final codes that get inlined.
     */
    public static int CHOOSE_APP_USING_CATAPULT = 5;

    public static String TASKER_EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";

    public static final String playMusic = "com.google.android.music";
    public static final String playMovies = "com.google.android.videos";
    public static final String xboxMusic = "com.microsoft.xboxmusic";
    public static final String appleMusicPackage = "com.apple.android.music";
    public static final String netflixPackage = "com.netflix.mediaclient";
    public static final String youTube = "com.google.android.youtube";
    public static final String pandoraPackageName = "com.pandora.android";
    public static final String googlePlayMBPackage = "ca.garbenia.musicboss";
    public static final String amazonStoreMBPackage = "ca.garbenia.musicboss.amazon";
    public static final String oldSpotifyPackageName = "com.spotify.mobile.android.ui";
    public static final String newSpotifyPackageName = "com.spotify.music";
    public static final String mapsPackageName = "com.google.android.apps.maps";
    /**
     * The INTENT_FOR_ values repeat playMusic, playMovies and youTube exactly, so the paired
     * fields compare equal with equals.
     */
    public static final String INTENT_FOR_PLAY_MUSIC = "com.google.android.music";

    public static final String INTENT_FOR_PLAY_MOVIES = "com.google.android.videos";

    public static final String INTENT_FOR_YOUTUBE = "com.google.android.youtube";

    /**
     * Unlike the neighbouring package names, these two are not final and can be reassigned by any
     * class.
     */
    public static String playerProPackage = "com.tbig.playerprotrial";
    public static String rocketPlayerPackage = "com.jrtstudio.AnotherMusicPlayer";;

    /**
     * This is an Integer, not an int, so == between two boxed values tests identity. Autoboxed
     * values from -128 to 127 come from the Integer cache, so == happens to hold for 64, 2 and 35,
     * but equals or unboxing is the dependable comparison.
     */
    public static final Integer CURRENT_WATCH_APP_VERSION_CODE = 64;

    protected static String currentAppBroadcast = "ca.garbenia.musicboss.CURRENT_APP";
    protected static String currentAppBroadcastExtraPackage = "app_package";
    protected static String currentAppBroadcastExtraName = "app_name";

    /**
     * Each category string pairs with the action strings below only by name. Nothing in this class
     * ties a given action to a category, and all of them are non-final.
     */
    protected static String app_management_category = "APP_MANAGEMENT_CAT";
    protected static String media_control_category = "MEDIA_CONTROL_CAT";
    protected static String tasker_category = "TASKER_CAT";
    protected static String media_command_category = "MEDIA_COMMAND_CAT";
    protected static String more_apps_category = "MORE_APPS_CAT";
    protected static String customization_category = "CUSTOMIZATION_ACTIVITY_CAT";
    protected static String chromecast_category = "CHROMECAST_CAT";
    protected static String pebble_time_category = "PEBBLE_TIME_CATEGORY";

    protected static String app_added_action = "APP_ADDED";
    protected static String app_removed_action = "APP_REMOVED";
    protected static String tasker_action = "TASKER_INTENT";
    protected static String command_sent_action = "COMMAND_SENT";
    protected static String tapped_progress_warning = "PRESSED_PROGRESS_WARNING_ICON";
    protected static String tapped_position_simulation = "PRESSED_SIMULATE_POSITION_ICON";
    protected static String user_checked_more_apps_action = "USER_CHECKED_MORE_APPS";
    protected static String default_watch_app_button_pressed_action = "DEFAULT_WATCH_APP_BUTTON_PRESSED";
    protected static String mb_watch_app_button_pressed_action = "MB_WATCH_APP_BUTTON_PRESSED";
    protected static String cust_activity_action = "CUSTOMIZATION_ACTIVITY_OPENED";
    protected static String cust_user_action = "CUSTOMIZATION_ACTIVITY_USER_ACTION";
    protected static String chromecast_first_connect_action = "FIRST_CHROMECAST_CONNECT";
    protected static String pebble_time_screen_configuration = "PEBBLE_TIME_SCREEN_CONFIGURATION";

    protected static String app_special_instruction_url = "http://www.publisher.example/n/appspecialinstructions/";
    protected static String tasker_instructions_url = "http://www.publisher.example/n/music-boss-tasker-instructions/";
    protected static String customization_expansion_pack_url = "http://www.publisher.example/n/music-boss-optional-addon/";
    protected static String why_not_included_url = "http://www.publisher.example/n/why-isnt-this-includedfree/";
    protected static String ph1 = "http://www.publisher.example/placeholder-1/";
    protected static String ph2 = "http://www.publisher.example/placeholder-2/";

    protected static String news_and_updates = "https://mobile.twitter.com/example_publisher";
    /**
     * rrWebsite is a constant expression, so this concatenation is folded at compile time and
     * inlined into readers. privacy_url is non-final, so it is built once when the class
     * initialises.
     */
    public static final String progress_warning_page = rrWebsite + "/tested-apps/";

    protected static String actionCustExpDetails = "details";
    protected static String actionWhyNotIncluded = "whynotincluded";


    protected static final String pebblePackageName = "com.getpebble.android";

    protected static final String upButtonPressCount = "up_button_press_count";
    protected static final String downButtonPressCount = "down_button_press_count";
    protected static final String playPauseButtonPressCount = "play_pause_button_press_count";


    protected static final String preferredAppCounter = "preferred_app_select_counter";

    protected static final String currentRespondingAppPackage = "current_responding_app_package";
    protected static final String currentRespondingAppName = "current_responding_app_name";

    protected static final String currentArtist = "current_artist";
    protected static final String currentAlbum = "current_album";
    protected static final String currentTrack = "current_track";

    public static final String currentAppEmulateHWVolKey = "current_app_alt_volume";
    protected static final String currentAppAltMediaMethod = "current_responding_app_alt_media";
    protected static final String currentAppRequiresNotificationTrackMethod = "current_responding_app_noti_data";

    protected static final String currentAppCustWatchProfile = "current_responding_app_cust_profile";

    protected static final String powerAmpPackageName = "com.maxmpz.audioplayer";

    protected static final String songzaPackage = "com.ad60.songza";
    protected static final String songzaKindlePackage = "com.songza.android";

    protected static final String rdioPackage = "com.rdio.android.ui";
    public static final String doubleTwist = "com.doubleTwist.androidPlayer";
    protected static final String playerFMPackage = "fm.player";
    public static final String slackerRadioPackage = "com.slacker.radio";
    protected static final String beyondPodPackage = "mobi.beyondpod";
    protected static final String akimboPackageName = "com.akimbo.abp";
    protected static final String audiblePackageName = "com.audible.application";


    protected static final String retunePackage = "com.squallydoc.retune";
    protected static final String retuneVolUp = "com.squallydoc.retune.intent.volume_up";
    protected static final String retuneVolDown = "com.squallydoc.retune.intent.volume_down";
    protected static final String retuneVolChanged = "com.squallydoc.retune.intent.volume_changed";
    protected static final String retuneVolExtra = "volume";

    /**
     * store is final and holds the same text as playStore, so store.equals(playStore) is always
     * true and store.equals(amazonStore) always false.
     */
    protected static final String playStore = "playStore";
    protected static final String store = "playStore";
    protected static final String amazonStore = "amazon";

    protected static String TASKER_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
    protected static String TASKER_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    protected static String TASKER_CUSTOMIZATION_ID = "tasker_customization_id";
    protected static String TASKER_DEFAULT_CUSTOMIZATION_ID = "tasker_default_customization_id";
    protected static String TASKER_CHOOSE_APP = "tasker_choose_app";
    protected static String TASKER_LAUNCH_WA = "tasker_launch_wa";
    protected static String TASKER_CLOSE_WA = "tasker_close_wa";

    protected static final String volumeModeState = "volume_mode_state";

    /**
     * The two minimums are 2 and 35, both below CURRENT_WATCH_APP_VERSION_CODE of 64.
     */
    protected final static Integer MINIMUM_WA_VERSION_FOR_CEP = 2;

    public static final Integer MIN_VERSION_FOR_SEPERATE_MEDIA_INFO = 35;

    /**
     * This is a relative path with a forward slash, so it resolves against whatever base directory
     * the caller joins it to.
     */
    protected static final String mainWADirectory = "MusicBoss/WatchApp";

    public static String default_chromecast_id = "default_chromecast_id";
    public static String current_app_auto_connect_to_chromecast = "current_app_auto_connect_to_chromecast";

    public static String display_persistent_notification_key = "display_persistent_notification_key";


    public static String current_app_separate_play_pause = "current_app_separate_play_pause";
    public static String current_app_supports_rating = "current_app_supports_rating";

    public static final String current_position = "current_position";
    public static final String track_duration = "track_duration";

    /**
     * These rating values are boxed and non-final. They cannot be switch case labels, and a
     * reassignment changes them for every reader.
     */
    public static Integer RATED_THUMB_UP = 0;
    public static Integer RATED_THUMB_DOWN = 1;
    public static Integer NOT_RATED = 2;

    public static String user_purchased_advanced_color_pack = "user_purchased_advanced_color_pack";
    public static String pre_jb_mr_2_color = "pre_jb_mr_2_color";

    /**
     * The P_ codes run 0 to 3 with no gaps.
     */
    public static final int P_WATCH_APP = 0;
    public static final int P_BACK_BUTTON = 1;
    public static final int P_ALT_TRACK = 2;
    public static final int P_AUTO_SWITCH = 3;

    /**
     * This value differs from pebblePackageName by the basalt suffix, so the two fields name two
     * different packages.
     */
    public static String PEBBLE_PACKAGE_NAME = "com.getpebble.android.basalt";

    /**
     * The billing result codes are all zero or positive, and the helper codes below are all
     * negative. Both sets can therefore share one int result without a value meaning two things.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0; // Success
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1; // User pressed back or canceled a dialog
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3; // Billing API version is not supported for the type requested
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4; // Requested product is not available for purchase
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5; // Invalid arguments provided to the API
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6; // Fatal error during the API action
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; // Failure to purchase since item is already owned
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Help codes 0 to 5 are consecutive from zero, so they can index a six-entry array in this
     * order.
     */
    public static final int HELP_TUTORIAL = 0;
    public static final int HELP_TRACK_INFO = 1;
    public static final int HELP_WATCH_COMMANDS = 2;
    public static final int HELP_TASKER = 3;
    public static final int HELP_GENERAL = 4;
    public static final int HELP_USING_APP = 5;

    public static final int BUY_CUST_EXP_PACK_CODE = 1985;

    /**
     * The helper codes run from -1001 down to -1010. Each is IABHELPER_ERROR_BASE (-1000) minus n
     * for n from 1 to 10, so none equals the base itself.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;
    public static final int IABHELPER_ERROR_BASE = -1000;

    public static String privacy_url = rrWebsite + "/privacy-policy-music-boss-for-pebble/";

    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Cast volume is a fraction from 0.0 to 1.0, so 1.0 is full volume.
     */
    public static final double MAX_CHROMECAST_VOL = 1.0;
    public static final String CHROMECAST_PAUSE = "PAUSE";
    public static final String CHROMECAST_PLAY = "PLAY";
    public static final String CHROMECAST_PLAY_INTENT = "cast.receiver.MediaManager.EventType.PLAY";
    public static final String CHROMECAST_PAUSE_INTENT = "cast.receiver.MediaManager.EventType.PAUSE";
    /**
     * Messages on the Cast media channel are routed by this exact namespace string, so it must not
     * change.
     */
    public static final String NAMESPACE_MEDIA = "urn:x-cast:com.google.cast.media";
}
