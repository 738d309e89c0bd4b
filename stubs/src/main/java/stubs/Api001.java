/*
 * The stand-in's answers to 001_net (SDK 2.1.2) and to its conversion tracker: part of the
 * stand-in for the ad network's servers (see StubServer), not the real service. The settings name
 * the other endpoints as https://HOST/<key>; StubServer records what each receives.
 */
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public final class Api001 {

  public static final String HOST = "apis-settings.sdk.example";
  public static final String TRACKER_HOST = "api.tracker.example";

  /** An offer: app id, campaign, name, the package it installs, the developer's reward and the user's. */
  public record Offer(String appId, String campaign, String name, String packageName, int point, int reward) {
  }

  private static final List<Offer> OFFERS = List.of(
      new Offer("app-1", "campaign-1", "Sample app", "com.example.sample", 50, 10),
      new Offer("app-2", "campaign-2", "Puzzle game", "com.example.puzzle", 80, 30),
      new Offer("app-3", "campaign-3", "Photo tool", "com.example.photo", 120, 40));

  /** A path the settings' checklist names as a file that must not exist on the device (null: none). */
  public static volatile String checklistFile = null;

  /** The latest SDK version the settings name. */
  public static volatile String latestVersion = "2.1.2";

  /** How long the SDK's screens wait for a page, in milliseconds (the settings' webViewTimeOut). */
  public static volatile int webViewTimeOut = 30000;

  private Api001() {
  }

  /** Starts the stand-in with 001's answers. */
  public static StubServer start() throws Exception {
    StubServer server = StubServer.start();
    byte[] closeButton = closeButton();
    server.route(HOST, "/", request -> StubServer.Reply.json(settings()));
    server.route(HOST, "/listView", request -> StubServer.Reply.html(page("Offers for " + js(request.param("cuid")),
        OFFERS.stream().map(offer -> offerButton(offer, request)).collect(Collectors.joining())
        + button("Status", "showStatus()") + button("Errors", "showErrors()"))));
    // Factory.getCampaign asks for the offer itself (with a campaign); the wall shows its page.
    server.route(HOST, "/detailView", request -> answer(request, offer -> request.param("campaign") != null ? StubServer.Reply.json(json(offer))
        : StubServer.Reply.html(page(offer.name(), offerButton(offer, request)))));
    server.route(HOST, "/viewStatus", request -> StubServer.Reply.html(page("Status", button("Confirm", "confirmOfferResultAll()"))));
    server.route(HOST, "/reportTap", request -> answer(request, offer -> StubServer.Reply.text("OK")));
    // An offer (app or campaign id) in StubServer.rejected was installed through another app.
    server.route(HOST, "/reportInstall", request -> answer(request, offer -> StubServer.Reply.text(rejected(server, request) ? "e012-01-007" : "OK")));
    server.route(HOST, "/getReward", request -> answer(request, offer -> StubServer.Reply.text(rejected(server, request) ? "e012-01-007:0:0"
        : "OK:" + offer.point() + ":" + offer.reward())));
    server.route(HOST, "/reportError", request -> StubServer.Reply.text("OK"));
    // FeaturedAppFetcher shows the first offer whose package is not installed.
    server.route(HOST, "/featuredApp", request -> StubServer.Reply.json("{\"result\":\"OK\",\"message\":\"\",\"close_button_url\":\"https://"
        + HOST + "/featuredApp/close.png\",\"offers\":[" + OFFERS.stream().map(offer -> "{\"package_name\":\"" + offer.packageName()
        + "\",\"url\":\"https://" + HOST + "/featuredApp/page?aid=" + offer.appId() + "&cuid=" + js(request.param("cuid")) + "\"}")
        .collect(Collectors.joining(",")) + "]}"));
    server.route(HOST, "/featuredApp/page", request -> answer(request, offer -> StubServer.Reply.html(page("Featured app", offerButton(offer, request)))));
    // URL.getContent() gives a plain stream only for a type it has no handler for.
    server.route(HOST, "/featuredApp/close.png", request -> new StubServer.Reply(200, "application/octet-stream", closeButton));
    server.route(HOST, "/advertTrack", request -> StubServer.Reply.html(page("Invitation for " + js(request.param("aid")), "")));
    server.route(HOST, "/advertReportInstall", request -> StubServer.Reply.text("OK"));
    server.route(TRACKER_HOST, "/v1/cv", request -> StubServer.Reply.json("{\"response\":{\"status\":\"1\",\"action\":\""
        + js(request.param("action")) + "\",\"result\":\"conversion of " + js(request.param("digest")) + " recorded\"}}"));
    return server;
  }

  private static boolean rejected(StubServer server, StubServer.Request request) {
    return server.rejected.contains(request.param("aid")) || server.rejected.contains(request.param("campaign"));
  }

  /** The offer with that app id, or null. */
  public static Offer offer(String aid) {
    return OFFERS.stream().filter(offer -> offer.appId().equals(aid)).findFirst().orElse(null);
  }

  /** The answer about the offer the request's aid names; "NG" when it names none. */
  private static StubServer.Reply answer(StubServer.Request request, Function<Offer, StubServer.Reply> reply) {
    Offer offer = offer(request.param("aid"));
    return offer == null ? StubServer.Reply.text("NG") : reply.apply(offer);
  }

  /** The offer, flat, as OfferInfo.parseJson reads it. */
  private static String json(Offer offer) {
    return "{\"app_number\":" + (OFFERS.indexOf(offer) + 1) + ",\"app_name\":\"" + offer.name() + "\",\"price\":\"0\",\"package_name\":\""
        + offer.packageName() + "\",\"point\":" + offer.point() + ",\"reward_point\":" + offer.reward()
        + ",\"sdk_flag\":0,\"android_url\":\"market://details?id=" + offer.packageName() + "&referrer={appId}:{campaign}:{end_user_id}:{scenario}\"}";
  }

  private static String page(String title, String body) {
    return "<html><body><h1>" + title + "</h1>" + body + "</body></html>";
  }

  /** A button calling the SDK's bridge (CyvenorJs). */
  private static String button(String text, String call) {
    return "<button onclick=\"CyvenorJs." + call + "\">" + text + "</button>";
  }

  private static String offerButton(Offer offer, StubServer.Request request) {
    return button(offer.name(), "jumpMarket('" + offer.campaign() + "','" + offer.appId() + "','" + js(request.param("cuid")) + "','"
        + js(request.param("scn")) + "')");
  }

  /** Text for a single-quoted JavaScript string inside an HTML attribute. */
  private static String js(String text) {
    return text == null ? "" : text.replaceAll("[^A-Za-z0-9_.@-]", "");
  }

  /** The featured dialog's close button: a plain red square. */
  private static byte[] closeButton() throws Exception {
    BufferedImage image = new BufferedImage(36, 36, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 36; x++) {
      for (int y = 0; y < 36; y++) {
        image.setRGB(x, y, 0xCC2222);
      }
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return png.toByteArray();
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
    String files = checklistFile == null ? "" : "\"" + checklistFile + "\"";
    return "{\"result\":\"OK\",\"message\":\"\",\"expire\":\"" + expire + "\",\"urls\":{" + urls + "},"
        + "\"settings\":{\"connectionTimeOut\":\"10000\",\"socketTimeOut\":\"10000\",\"webViewTimeOut\":\"" + webViewTimeOut + "\","
        + "\"sendNotifyTimeLimit\":\"86400000\",\"minimumExecutionMillisec\":\"0\",\"bgConfirmingSleepMillisec\":\"600000\","
        + "\"trackNoConnectSleepBase\":\"30000\",\"trackNoConnectSleepMult\":\"1\",\"trackExceptionSleep\":\"30000\","
        + "\"checkVersionInterval\":\"86400000\",\"asynctaskAccessNetworkTimeOut\":\"30\",\"maxRetryPreload\":\"3\"},"
        + "\"strings\":{\"optionConfirm\":\"Confirm offer Results\",\"optionRefresh\":\"Refresh\",\"optionPrevious\":\"Previous\","
        + "\"optionFinish\":\"Finish and back\",\"timeOut\":\"Loading time out\",\"waitingMessage\":\"Loading... please wait\","
        + "\"deviceInfoError\":\"Connection not possible due to terminal error\",\"noNetworkError\":\"Can not be used without network\","
        + "\"serverConnectionError\":\"Failed to retrieve data.\",\"loadingMessage\":\"Now Loading...\","
        + "\"webviewErrorTimeOut\":\"No available network!\",\"webviewErrorMaintenance\":\"Our servers are currently under maintenance.\","
        + "\"newVersionAvailable\":\"A new version of the SDK is available.\"},"
        + "\"checklist\":{\"processes\":[],\"executables\":[],\"files\":[" + files + "],\"packageNames\":[]},"
        + "\"latestVersion\":\"" + latestVersion + "\",\"token\":\"stand-in-token\",\"tokenSecret\":\"stand-in-token-secret\"}";
  }
}
