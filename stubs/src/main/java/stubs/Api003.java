/*
 * The stand-in's answers to 003_cyvenor (SDK 3.0.2): part of the stand-in for the ad network's
 * servers (see StubServer), not the real service. The bootstrap names the other endpoints under
 * https://HOST/api/; StubServer records what each receives.
 */
package stubs;

public final class Api003 {

  public static final String HOST = "bootstrap.vendor.example";

  /** One offer: what get_reward grants for it is point to the media and currency (ucur) to the user. */
  public record Offer(String appId, String campaign, String name, String packageName, int point, int ucur) {
    /** The store link its list button opens. */
    public String jumpUrl() {
      return "market://details?id=" + packageName + "&referrer=" + appId;
    }
  }

  /** The offers the list page shows. */
  private static final Offer[] OFFERS = {
    new Offer("app-1", "campaign-app-1", "Sample app", "com.example.sample", 100, 10),
    new Offer("app-2", "campaign-app-2", "Puzzle game", "com.example.puzzle", 300, 40),
  };

  /** The "result" the bootstrap answers; anything but OK makes the SDK refuse the settings. */
  public static volatile String bootstrapResult = "OK";

  /** The settings' lifetime (ms) the bootstrap answers. */
  public static volatile String expire = "3600000";

  private Api003() {
  }

  /** Starts the stand-in with 003's answers. */
  public static StubServer start() throws Exception {
    StubServer server = StubServer.start();
    server.route(HOST, "/3_0_2.json", request -> StubServer.Reply.json(bootstrap()));
    server.route(HOST, "/api/list_view", request -> StubServer.Reply.html(listView(request)));
    // An offer (app or campaign id) in StubServer.rejected was installed through another app.
    server.route(HOST, "/api/report_install", request -> StubServer.Reply.text(
        server.rejected.contains(request.param("aid")) || server.rejected.contains(request.param("campaign")) ? "e012-01-007"
        : offer(request.param("aid")) == null ? "NG" : "OK"));
    server.route(HOST, "/api/get_reward", request -> StubServer.Reply.json(getReward(request.param("aid"))));
    server.route(HOST, "/api/report_error", request -> StubServer.Reply.text("OK"));
    server.route(HOST, "/api/advert_report_install", request -> StubServer.Reply.text("OK"));
    return server;
  }

  /** The offer with that app id, or null. */
  public static Offer offer(String appId) {
    for (Offer offer : OFFERS) {
      if (offer.appId().equals(appId)) {
        return offer;
      }
    }
    return null;
  }

  /** The reward for the offer; an unknown offer gets a result other than OK. */
  private static String getReward(String aid) {
    Offer offer = offer(aid);
    if (offer == null) {
      return "{\"result\":\"NG\",\"message\":\"no offer " + js(aid) + "\",\"next_call\":0}";
    }
    return "{\"result\":\"OK\",\"message\":\"reward for " + aid + "\",\"point\":" + offer.point() + ",\"ucur\":" + offer.ucur() + ",\"next_call\":0}";
  }

  /** The offer wall page: a button for each offer, which hands it to the SDK's bridge (CyvenorJs). */
  private static String listView(StubServer.Request request) {
    String cuid = js(request.param("cuid"));
    String scn = js(request.param("scn"));
    StringBuilder page = new StringBuilder("<html><body><h1>Offers</h1>");
    for (Offer offer : OFFERS) {
      page.append("<button onclick=\"CyvenorJs.jumpMarket('").append(offer.name()).append("','").append(offer.campaign()).append("','")
          .append(offer.appId()).append("','").append(offer.packageName()).append("','").append(offer.jumpUrl().replace("&", "&amp;"))
          .append("',0,'").append(cuid).append("','").append(scn).append("',true,'')\">").append(offer.name()).append("</button>");
    }
    return page.append("<button onclick=\"CyvenorJs.confirmOfferResultAll()\">Confirm</button></body></html>").toString();
  }

  /** Keeps only the characters that are safe in a quoted JavaScript string inside an HTML attribute. */
  private static String js(String text) {
    return text == null ? "" : text.replaceAll("[^A-Za-z0-9_.@-]", "");
  }

  private static String bootstrap() {
    String base = "https://" + HOST + "/api/";
    return "{\"result\":\"" + bootstrapResult + "\",\"message\":\"stand-in\",\"expire\":\"" + expire + "\","
        + "\"latest_version\":\"3.0.2\","
        + "\"urls\":{\"list_view\":\"" + base + "list_view\",\"report_install\":\"" + base + "report_install\","
        + "\"get_reward\":\"" + base + "get_reward\",\"report_error\":\"" + base + "report_error\","
        + "\"advert_report_install\":\"" + base + "advert_report_install\"},"
        + "\"settings\":{\"send_notify_time_limit\":\"86400000\",\"minimum_execution_millisec\":\"0\","
        + "\"bg_confirming_sleep_millisec\":\"600000\",\"web_view_time_out\":\"30000\","
        + "\"connection_time_out\":\"10000\",\"socket_time_out\":\"10000\",\"track_no_connect_sleep_base\":\"10\","
        + "\"track_no_connect_sleep_mult\":\"1\",\"track_exception_sleep\":\"10\",\"check_version_interval\":\"86400000\"},"
        + "\"checklist\":{\"processes\":[],\"executables\":[],\"files\":[],\"package_names\":[]}}";
  }
}
