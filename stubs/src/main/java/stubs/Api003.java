/*
 * The stand-in's answers to 003_cyvenor (SDK 3.0.2): part of the stand-in for the ad network's
 * servers (see StubServer), not the real service.
 */
package stubs;

public final class Api003 {

  public static final String HOST = "bootstrap.vendor.example";

  /** The "result" the bootstrap answers; anything but OK makes the SDK refuse the settings. */
  public static volatile String bootstrapResult = "OK";

  private Api003() {
  }

  /** Starts the stand-in with 003's answers. */
  public static StubServer start() throws Exception {
    StubServer server = StubServer.start();
    server.route(HOST, "/3_0_2.json", request -> StubServer.Reply.json(bootstrap()));
    return server;
  }

  private static String bootstrap() {
    String base = "https://" + HOST + "/api/";
    return "{\"result\":\"" + bootstrapResult + "\",\"message\":\"stand-in\",\"expire\":\"3600000\","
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
