/*
 * The stand-in's answers to 001_net (SDK 2.1.2): part of the stand-in for the ad network's servers
 * (see StubServer), not the real service.
 */
package stubs;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Api001 {

  public static final String HOST = "apis-settings.sdk.example";

  private Api001() {
  }

  /** Starts the stand-in with 001's answers. */
  public static StubServer start() throws Exception {
    StubServer server = StubServer.start();
    server.route(HOST, "/", request -> StubServer.Reply.json(settings()));
    return server;
  }

  /** The settings: valid for a day (local time, as the SDK reads it); the urls are paths on HOST. */
  private static String settings() {
    String base = "https://" + HOST + "/";
    String expire = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 86400000L));
    StringBuilder urls = new StringBuilder();
    for (String key : new String[] {"listView", "detailView", "viewStatus", "reportTap", "reportInstall", "getReward",
        "reportError", "featuredApp", "advertTrack", "advertReportInstall"}) {
      urls.append(urls.length() == 0 ? "" : ",").append('"').append(key).append("\":\"").append(base).append(key).append('"');
    }
    return "{\"result\":\"OK\",\"message\":\"\",\"expire\":\"" + expire + "\",\"urls\":{" + urls + "},"
        + "\"settings\":{\"connectionTimeOut\":\"10000\",\"socketTimeOut\":\"10000\",\"webViewTimeOut\":\"30000\","
        + "\"sendNotifyTimeLimit\":\"86400000\",\"minimumExecutionMillisec\":\"0\",\"bgConfirmingSleepMillisec\":\"600000\","
        + "\"trackNoConnectSleepBase\":\"30000\",\"trackNoConnectSleepMult\":\"1\",\"trackExceptionSleep\":\"30000\","
        + "\"checkVersionInterval\":\"86400000\",\"asynctaskAccessNetworkTimeOut\":\"30\",\"maxRetryPreload\":\"3\"},"
        + "\"strings\":{\"optionConfirm\":\"Confirm offer Results\",\"optionRefresh\":\"Refresh\",\"optionPrevious\":\"Previous\","
        + "\"optionFinish\":\"Finish and back\",\"timeOut\":\"Loading time out\",\"waitingMessage\":\"Loading... please wait\","
        + "\"deviceInfoError\":\"Connection not possible due to terminal error\",\"noNetworkError\":\"Can not be used without network\","
        + "\"serverConnectionError\":\"Failed to retrieve data.\",\"loadingMessage\":\"Now Loading...\","
        + "\"webviewErrorTimeOut\":\"No available network!\",\"webviewErrorMaintenance\":\"Our servers are currently under maintenance.\","
        + "\"newVersionAvailable\":\"A new version of the SDK is available.\"},"
        + "\"checklist\":{\"processes\":[],\"executables\":[],\"files\":[],\"packageNames\":[]},"
        + "\"latestVersion\":\"2.1.2\",\"token\":\"stand-in-token\",\"tokenSecret\":\"stand-in-token-secret\"}";
  }
}
