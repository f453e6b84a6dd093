package com.evnenix.tv;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.evnenix.tv.debug";
    public static final String BACKEND_BASE_URL = "https://brand.example";
    public static final String BRAND_NAME = "EvneNix";
    public static final String BRAND_SITE_URL = "https://brand.example/";
    public static final String BUILD_TYPE = "publish";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "evnenixTv";
    public static final String FLAVOR_brand = "evnenix";
    public static final String FLAVOR_form = "tv";
    public static final String FORM_FACTOR = "tv";
    public static final boolean PLAY_STORE = false;
    public static final String SUPPORT_CHANNEL_URL = "https://whatsapp.com/channel/CHANNEL_ID";
    public static final String TELEGRAM_GROUP_URL = "https://t.me/+INVITE_CODE";
    public static final int VERSION_CODE = 399;
    public static final String VERSION_NAME = "0.4.357-debug";
    public static final int BRAND_NAME_ACCENT_INDEX = 5;
    public static final int APP_BUILD = 399;
    public static final boolean REQUIRE_ACTIVATION = true;
    public static final boolean VERBOSE_LOGGING = true;
}
