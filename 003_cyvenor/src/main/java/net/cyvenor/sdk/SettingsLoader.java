/*
 * Keeps a process-wide cache of server-supplied URLs, settings, check lists and the latest
 * version, fetched again from the bootstrap URL whenever the cache has expired. Most getters call
 * loadSettings first. It returns at once while expireTime lies in the future; otherwise it takes
 * the class lock, sends one GET request and hands the JSON to parseSettings. parseSettings fills
 * new collections, swaps them in only when the whole response decodes, and sets expireTime from
 * the response's expire value. A failed fetch or parse resets expireTime to 0, so the next access
 * retries. User-facing texts come from a fixed local table and never start a fetch.
 */
package net.cyvenor.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.cyvenor.util.ServerConnectionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load settings from server.
 *
 */
public final class SettingsLoader {

    /**
     * Read timeout (ms)
     */
    private final static int READ_TIMEOUT = 60000;

    /**
     * Connect timeout (ms)
     */
    private final static int CONNECT_TIMEOUT = 60000;

    /**
     * Carried by the exception thrown whenever the fetch fails, and also stored under
     * server_connection_error in messages.
     */
    private final static String SERVER_ERROR_MESSAGE =
            "Failed to retrieve data. Please wait a few moments before retrying.";

    /**
     * The primary_uid value that turns googleAidPrimary on. The comparison is exact and
     * case-sensitive.
     */
    private final static String GOOGLE_AID_UID = "google_aid";

    /**
     * Option socket timeout
     */
    private static final int SOCKET_TIMEOUT = 60 * 1000;

    /**
     * Option response timeout
     */
    private static final int RESPONSE_TIMEOUT = 60 * 1000;


    // server data
    private static Map<String, String> urls = new HashMap<String, String>();

    /**
     * Server values as strings, read through getSetting and the numeric helpers built on it.
     */
    private static Map<String, String> settings = new HashMap<String, String>();

    // check lists
    private static List<String> processes  = new ArrayList<String>();

    private static List<String> executables  = new ArrayList<String>();

    private static List<String> files  = new ArrayList<String>();

    private static List<String> packageNames  = new ArrayList<String>();

    /**
     * Null until a response carries latest_version. A later response without that key keeps the
     * old value.
     */
    private static String latestVersion = null;

    /**
     * Absolute wall-clock time in ms. 0 means nothing has loaded yet or the last load failed, and
     * isExpired treats it as expired.
     */
    private static long expireTime = 0;  // ms

    /**
     * Stays false until a response sets it. A response without primary_uid leaves the previous
     * value.
     */
    private static boolean googleAidPrimary = false;

    /**
     * Written when the server's result is not OK, and included in the exception that follows.
     */
    private static String serverMessage = "";

    /**
     * Fixed English texts looked up by key. Server data never replaces them.
     */
    private static Map<String, String> messages
        = new HashMap<String, String>() {

        private static final long serialVersionUID = 1L;

        {
            put("option_confirm", "Confirm offer results");
            put("option_refresh", "Refresh");
            put("option_previous", "Previous");
            put("option_finish", "Finish and back");
            put("time_out", "Loading time out");
            put("waiting_message", "Loading... please wait a few seconds");
            put("device_info_error", "Connection not possible due to terminal error");
            put("no_network_error", "Can not be used without network");
            put("server_connection_error", SERVER_ERROR_MESSAGE);
            put("loading_message", "Now Loading...");
            put("webview_error_time_out", "No available network!");
            put("webview_error_maintenance", "Our servers are currently under maintenance.");
            put("new_version_available", "New cyvenor SDK available! Please visit our website and download.");
        }
    };

    /**
     * Get the url request.
     *
     * @param key an url's key
     * @return the url
     * @throws ServerConnectionException
     */
    protected static String getUrl(String key) throws ServerConnectionException {
        // Unlike the other getters, a failed load propagates from here. A key the server did not
        // send returns null.
        loadSettings();

        return urls.get(key);
    }

    /**
     * Get a setting.
     *
     * @param key a setting's key
     * @return the setting's value
     */
    protected static String getSetting(final String key) {
        try {
            // On failure the previously loaded values stay in place, so an unknown or never-loaded
            // key gives null.
            loadSettings();
        } catch (ServerConnectionException ex) {
            // keep the current values
        }
        return settings.get(key);
    }

    /**
     * Get a setting in the long format.
     *
     * @param key a setting's key
     * @return the setting's value
     */
    protected static long getLongSetting(final String key) {
        long value = 0;

        try {
            // Example: a missing key gives null, which Long.parseLong rejects with
            // NumberFormatException, so the result is 0. "1500" gives 1500, and "1.5" gives 0.
            value = Long.parseLong(getSetting(key));
        } catch (NumberFormatException ex) {
            // nothing
        }

        return value;
    }

    /**
     * Get a setting in the integer format.
     *
     * @param key a setting's key
     * @return the setting's value
     */
    protected static int getIntSetting(String key) {
        int value = 0;

        try {
            // Same fallback as getLongSetting: missing, non-numeric or out-of-int-range values all
            // give 0.
            value = Integer.parseInt(getSetting(key));
        } catch (NumberFormatException ex) {
            // nothing
        }

        return value;
    }

    protected static String getMessage(String key) {
        // Logs every lookup with its value under the tag AMO. An unknown key logs and returns
        // null.
        Log.d("AMO", "Here is the message code " + key + " " + messages.get(key));
        return messages.get(key);
    }

    /**
     * Get the process check list.
     *
     * @return List of processes
     */
    protected static List<String> getProcesses() {
        try {
            loadSettings();
        } catch (ServerConnectionException ex) {
            // keep the current values
        }
        // Returns the live list object. A later load swaps in a new list rather than changing this
        // one, so a held reference keeps the older contents.
        return processes;
    }

    /**
     * Get list of executables.
     *
     * @return List of executables
     */
    protected static List<String> getExecutables() {
        try {
            loadSettings();
        } catch (ServerConnectionException ex) {
            // keep the current values
        }
        return executables;
    }

    /**
     * Get list of files.
     *
     * @return List of files
     */
    protected static List<String> getFiles() {
        try {
            loadSettings();
        } catch (ServerConnectionException ex) {
            // keep the current values
        }
        return files;
    }

    /**
     * Get list of package names.
     *
     * @return List of package names
     */
    protected static List<String> getPackageNames() {
        try {
            loadSettings();
        } catch (ServerConnectionException ex) {
            // keep the current values
        }
        return packageNames;
    }

    /**
     * Get latest version.
     *
     * @return Latest version
     */
    protected static String getLatestVersion() {
        try {
            loadSettings();
        } catch (ServerConnectionException ex) {
            // keep the current values
        }
        return latestVersion;
    }

    /**
     * Does not call loadSettings, so it reflects only the last parsed response.
     */
    protected static boolean usesGoogleAid() {
        return googleAidPrimary;
    }

    /**
     * Passing 0 forces the next loadSettings to fetch.
     */
    protected static void setExpireTime(long time) {
        SettingsLoader.expireTime = time;
    }

    private static boolean isExpired() {
        if (expireTime == 0) {
            // expireTime == 0 means that data is not loaded yet
            return true;
        }

        // Example: expire 60000 parsed at time T keeps the data until T+60000. After that, the
        // next getter fetches again.
        return (SettingsLoader.expireTime < System.currentTimeMillis()); //ms
    }

    protected static void loadSettings() throws ServerConnectionException {
        //check expire time
        if (!isExpired()) {
            return;
        }

        Logger.logDebug("Settings has expired");

        synchronized (SettingsLoader.class) {
            // Another thread may have fetched them while this one waited.
            if (!isExpired()) {
                return;
            }

            String res = "";

            try {
                ApiRequest api = new ApiRequest();

                // send data
                List<NameValuePair> params = new ArrayList<NameValuePair>();

                // The request identifies the SDK mode, environment, end-user id, host package name
                // and default locale, such as "en_US".
                params.add(new BasicNameValuePair("mode", String.valueOf(Const.getSdkMode())));
                params.add(new BasicNameValuePair("env", String.valueOf(Const.getEnvMode())));
                params.add(new BasicNameValuePair("said", Factory.getEndUserId()));
                params.add(new BasicNameValuePair("media_pck_name", Factory.getPackageName()));
                params.add(new BasicNameValuePair("lcl", Locale.getDefault().toString()));

                // Both the connect and read time-outs are 60000 ms.
                res = api.getRequestWithTimeout(Const.getBootstrapUrl(), params, false,
                        false, CONNECT_TIMEOUT, READ_TIMEOUT);

                Logger.logDebug("SettingsLoader", "Result:" + res);

            } catch (Exception ex) {
                //set expire time
                setExpireTime(0);

                // The original exception is only logged. Callers receive a new one carrying
                // SERVER_ERROR_MESSAGE.
                Logger.logError(ex.getClass() + " " + ex.getMessage());

                throw new ServerConnectionException(SERVER_ERROR_MESSAGE);
            }

            // A null or empty body skips parsing and leaves the cache and expireTime unchanged, so
            // an expired cache is fetched again on the next access. The checks below still run.
            if (res != null && res.length() > 0) {
                try {
                    parseSettings(res);
                } catch (ServerConnectionException ex) {
                    // unset expire
                    setExpireTime(0);
                    Logger.logError(ex.getClass() + " " + ex.getMessage());
                    throw ex;
                }
            }
        }

        // Runs after each fetch that completes without exception, outside the lock. It does not
        // run when the fast path or the re-check returns early.
        Factory.runInvalidChecks();
    }

    /**
     * Parse settings.
     *
     * @param jsonStrings settings in the format JSON
     * @throws ServerConnectionException
     */
    private static void parseSettings(String jsonStrings) throws ServerConnectionException {

        // New collections are filled first and assigned only at the end, so a JSONException midway
        // leaves the previous urls, settings and lists in use.
        Map<String, String> tmpUrls = new HashMap<String, String>();
        Map<String, String> tmpSettings = new HashMap<String, String>();

        List<String> tmpProcesses = new ArrayList<String>();
        List<String> tmpExecutables = new ArrayList<String>();
        List<String> tmpFiles = new ArrayList<String>();
        List<String> tmpPackageNames = new ArrayList<String>();

        try {
            JSONObject json = new JSONObject(jsonStrings);

            // result must equal OK, ignoring case. A missing result, message or expire key raises
            // JSONException, which is reported as a decode failure.
            if (!json.getString("result").equalsIgnoreCase("OK")) {
                serverMessage = json.getString("message");
                throw new ServerConnectionException("Can not get setting's list :"
                        + serverMessage);
            }

            //set expire key
            String expireStrings = json.getString("expire");
            // expireTime moves before the rest of the body is read, so it changes even if a later
            // section fails. The caller then resets it to 0.
            parseExpireTime(expireStrings);

            //check this session is extended or not
            if (isExpired()) {
                // Example: expire "-5000" gives a time already in the past, so the session is
                // pushed to now plus 60000 ms.
                Logger.logDebug("Extension of expire time");
                extendExpireTime(); //extend current session for 1 minute
            }

            if (json.has("primary_uid")) {
                // googleAidPrimary and latestVersion are written directly, not through the
                // temporary collections, so they can change even when a later section fails to
                // decode.
                googleAidPrimary = json.getString("primary_uid").equals(GOOGLE_AID_UID);
            }

            // Loading up URLs
            if (json.has("urls")) {
                // A section missing from a successful response is replaced by an empty collection
                // at the swap below. It is not kept from the last load.
                JSONObject newUrls = json.getJSONObject("urls");
                copyJsonMap(newUrls, tmpUrls);
            }

            // Loading up settings
            if (json.has("settings")) {
                JSONObject newSettings = json.getJSONObject("settings");

                copyJsonMap(newSettings, tmpSettings);
            }

            if (json.has("checklist")) {
                JSONObject checklist = json.getJSONObject("checklist");

                if (checklist.has("processes")) {
                    JSONArray processesJSON = checklist.getJSONArray("processes");
                    copyJsonArray(processesJSON, tmpProcesses);
                }

                if (checklist.has("executables")) {
                    JSONArray executablesJSON = checklist.getJSONArray("executables");
                    copyJsonArray(executablesJSON, tmpExecutables);
                }

                if (checklist.has("files")) {
                    JSONArray filesJSON = checklist.getJSONArray("files");
                    copyJsonArray(filesJSON, tmpFiles);
                }

                if (checklist.has("package_names")) {
                    JSONArray packagesJSON = checklist.getJSONArray("package_names");
                    copyJsonArray(packagesJSON, tmpPackageNames);
                }
            }

            if (json.has("latest_version")) {
                latestVersion = json.getString("latest_version");
            }

            // Each field gets a new object, so readers holding the old objects see no change.
            urls = tmpUrls;
            settings = tmpSettings;
            processes = tmpProcesses;
            executables = tmpExecutables;
            files = tmpFiles;
            packageNames = tmpPackageNames;
        } catch (JSONException ex) {
            Logger.logError("SettingsLoader", "Can not decode setting's list");
            throw new ServerConnectionException("Can not decode setting's list");
        }
    }

    private static void parseExpireTime(String expireStrings) {

        // This default applies only when expire is not a whole number.
        long expire = 60000;    //ms, default value

        try {
            expire = Long.parseLong(expireStrings);
        } catch (NumberFormatException ex) {
            // set default expire time
            Logger.logError("SettingsLoader", "Error when parsing expire key "
                    + Log.getStackTraceString(ex));
        }

        //update expire time
        expireTime = System.currentTimeMillis() + expire;
    }

    private static void extendExpireTime() {
        // A fixed one-minute extension, counted from now.
        expireTime = System.currentTimeMillis() + 60000;
        Logger.logDebug("Expire time is extended to " + expireTime);
    }

    private static void copyJsonMap(JSONObject source, Map<String, String> destination)
            throws JSONException {

        Iterator<?> keysIterator = source.keys();

        while (keysIterator.hasNext()) {

            // JSONObject keys are unique, so each key is put only once.
            String k = (String) keysIterator.next();
            destination.put(k, source.getString(k));
            Logger.logDebug("SettingsLoader", k + " -> " + destination.get(k));
        }
    }

    private static void copyJsonArray(JSONArray source, List<String> destination)
            throws JSONException {

        for (int i = 0; i < source.length(); i++) {
            destination.add(source.getString(i));
            // destination.get(i) matches source index i only because callers pass a newly created,
            // empty list.
            Logger.logDebug("SettingsLoader", i + " -> " + destination.get(i));
        }
    }
}
