/*
 * Shared keys and values. PREF_KEY and REFERRER_PREF_KEY name the two preference files, REFERRER
 * and ACTION are keys and request fields, and NO_REFERRER marks an install with no accepted
 * referrer.
 */
package jp.quatenex.line.freecoin.sdk;

public class Constants {

    static final String SDK_VERSION = "0.0.5";
    static final String PREF_KEY = "sdk_pref";
    static final String REFERRER_PREF_KEY = "referrer_pref";
    static final String REFERRER = "referrer";
    static final String STATUS = "status";
    static final String ACTION = "action";
    static final String NO_REFERRER = "no_referrer";
    static final String PREFIX = "LINE";
    static final String REQUEST_URL = "https://api.tracker.example/v1/cv";
}
