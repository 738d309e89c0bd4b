/*
 * The stand-in's answers to 002_cyvenor (SDK 1.0.21): part of the stand-in for the ad network's
 * servers (see StubServer), not the real service. It answers on the production hosts the SDK's
 * Const names (the sample manifest's MODE 1 uses them too); StubServer records what each receives.
 */
package stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.imageio.ImageIO;

public final class Api002 {

  /** Endpoints, as host + path. */
  public static final String REWARD_INFO = "reward.adsdk.example/";
  public static final String LIST = "list.adsdk.example/reward.php";
  public static final String LIST_DAILY = "list.adsdk.example/daily.php";
  public static final String DETAIL = "detail.adsdk.example/reward.php";
  public static final String DETAIL_DAILY = "detail.adsdk.example/daily.php";
  public static final String TAP = "tap.adsdk.example/reward.php";
  public static final String WATCH = "watch.adsdk.example/reward.php";
  public static final String RESULT = "result.adsdk.example/";
  public static final String ERROR_FINAL = "log.adsdk.example/error.php";
  public static final String VIEW = "view.adsdk.example/";
  public static final String WEB_STATUS = "ads.adsdk.example/elements/status.php";
  public static final String FOOTER = "ads.adsdk.example/elements/footer.php";
  public static final String IMAGE_HOST = "img.adsdk.example";

  /**
   * An offer: app id, name, its own point value (the detail's "point"), the user's reward (the list's
   * points column, the detail's "reward_point", result's last part), the media's (result's middle
   * part), price ("0": free).
   */
  public record Offer(String id, String name, int point, int reward, int mediaReward, String price) {
  }

  /** The two offers. */
  public static final String FREE = "app-free";
  public static final String PAID = "app-paid";
  private static final Offer[] OFFERS = {
    new Offer(FREE, "Free game", 40, 100, 250, "0"),
    new Offer(PAID, "Paid tool", 120, 300, 700, "1.99"),
  };

  private Api002() {
  }

  /** Starts the stand-in with 002's answers. */
  public static StubServer start() throws Exception {
    StubServer server = StubServer.start();
    byte[] icon = icon();
    route(server, REWARD_INFO, request -> StubServer.Reply.json("{\"android_url\":\"\",\"app_number\":1,\"apps_title\":\"Rewards for "
        + request.param("said") + "\",\"app_version\":\"1.0\",\"display_order\":1,\"iphone_url\":\"\",\"package_name\":\"\","
        + "\"point\":0,\"reward_currency\":\"Pt\",\"reward_notify\":\"\",\"reward_point\":0,\"reward_rate\":100,\"reward_skin\":\"\"}"));
    route(server, LIST, request -> StubServer.Reply.text(list(request)));
    route(server, LIST_DAILY, request -> StubServer.Reply.text(list(request)));
    route(server, DETAIL, request -> answer(request, Api002::detail));
    route(server, DETAIL_DAILY, request -> answer(request, Api002::detail));
    route(server, TAP, request -> answer(request, offer -> StubServer.Reply.text("OK")));
    // An offer (app or campaign id) in StubServer.rejected was installed through another app.
    route(server, WATCH, request -> answer(request, offer -> StubServer.Reply.text(rejected(server, request) ? "e012-01-007" : "OK")));
    route(server, RESULT, request -> answer(request, offer -> StubServer.Reply.text(rejected(server, request) ? "e012-01-007"
        : "OK:" + offer.mediaReward() + ":" + offer.reward())));
    route(server, ERROR_FINAL, request -> StubServer.Reply.text("OK"));
    route(server, VIEW, request -> answer(request, offer -> StubServer.Reply.text("OK")));
    route(server, WEB_STATUS, request -> StubServer.Reply.html("<html><body><h1>Rewards of " + request.param("said") + "</h1></body></html>"));
    route(server, FOOTER, request -> StubServer.Reply.html("<html><body>Offers for " + request.param("aaid") + "</body></html>"));
    for (Offer offer : OFFERS) {
      server.route(IMAGE_HOST, "/" + offer.id() + "/icon.png", request -> new StubServer.Reply(200, "image/png", icon));
    }
    return server;
  }

  /** The requests received on that endpoint (host + path), oldest first. */
  public static List<StubServer.Request> received(StubServer server, String endpoint) {
    List<StubServer.Request> list = new ArrayList<StubServer.Request>();
    for (StubServer.Request request : server.received()) {
      if ((request.host + request.path).equals(endpoint)) {
        list.add(request);
      }
    }
    return list;
  }

  /** The offer with that app id, or null. */
  public static Offer offer(String aid) {
    for (Offer offer : OFFERS) {
      if (offer.id().equals(aid)) {
        return offer;
      }
    }
    return null;
  }

  /** The package an offer installs. */
  public static String packageName(String appId) {
    return "com.example." + appId.replace("app-", "");
  }

  private static void route(StubServer server, String endpoint, StubServer.Handler handler) {
    int slash = endpoint.indexOf('/');
    server.route(endpoint.substring(0, slash), endpoint.substring(slash), handler);
  }

  private static boolean rejected(StubServer server, StubServer.Request request) {
    return server.rejected.contains(request.param("aid")) || server.rejected.contains(request.param("campaign"));
  }

  /** One offer a line, tab-separated, those worth at least minp points. */
  private static String list(StubServer.Request request) {
    int minimum = Integer.parseInt(request.param("minp") == null ? "0" : request.param("minp"));
    StringBuilder text = new StringBuilder();
    for (Offer offer : OFFERS) {
      if (offer.reward() >= minimum) {
        text.append(String.join("\t", offer.id(), offer.name(), String.valueOf(offer.reward()), offer.price(), "About " + offer.name(),
            "100", "10", jumpUrl(offer.id()), "", "Pt", "1", "Install and open")).append('\n');
      }
    }
    return text.toString();
  }

  /** The answer on the offer the request's aid names; an id not in OFFERS gets an error code. */
  private static StubServer.Reply answer(StubServer.Request request, Function<Offer, StubServer.Reply> reply) {
    Offer offer = offer(request.param("aid"));
    return offer == null ? StubServer.Reply.text("e010-001 no offer " + request.param("aid")) : reply.apply(offer);
  }

  /** The offer's detail as CyvenorFactory.getDaoApp reads it. */
  private static StubServer.Reply detail(Offer offer) {
    String aid = offer.id();
    return StubServer.Reply.json("{\"app_id\":\"" + aid + "\",\"campaign_id\":\"campaign-" + aid + "\",\"app_name\":\"" + offer.name()
        + "\",\"img_url\":\"http://" + IMAGE_HOST + "/" + aid + "/icon.png\",\"icon_url\":\"http://" + IMAGE_HOST + "/" + aid
        + "/icon.png\",\"price\":\"" + offer.price() + "\",\"point\":" + offer.point() + ",\"reward_point\":" + offer.reward()
        + ",\"intro\":\"All about " + offer.name() + "\",\"package_name\":\"" + packageName(aid) + "\",\"android_url\":\""
        + jumpUrl(aid) + "\",\"sdk_flag\":0,\"outcome_condition\":\"Install and open\",\"maxcount\":100,\"dlcount\":10}");
  }

  /** The store link, with the placeholder the SDK fills with the end user. */
  private static String jumpUrl(String aid) {
    return "market://details?id=" + packageName(aid) + "&referrer={end_user_id}";
  }

  /** A plain blue square. */
  private static byte[] icon() throws Exception {
    BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 48; x++) {
      for (int y = 0; y < 48; y++) {
        image.setRGB(x, y, Color.BLUE.getRGB());
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }
}
