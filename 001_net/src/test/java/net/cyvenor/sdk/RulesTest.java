/*
 * Robolectric tests that pin how an Offer's status moves for each answer from reportInstall and
 * getReward, and how SDK mode and sdk_flag change that. They also cover how a failed request
 * affects the offer's next report, how price and the saved JSON form decide whether an offer is
 * reported, and when ServerSettings fetches again. The last two tests cover the DeviceInfo strings
 * and JSController's error read-out. setUp gives every test a cleared stub server, a Factory
 * initialized again in production mode, and app-1's package installed, so a tapped offer is
 * reportable unless a test changes its package or price. The table tests run the same path for
 * each row after replacing the endpoint's answer and the global mode.
 */
package net.cyvenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.util.Arrays;
import java.util.Date;

import net.cyvenor.util.DeviceInfo;
import net.cyvenor.util.ServerConnectionException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Api001;
import stubs.StubServer;

/** The rules the jobs rest on: how an offer's status moves on each answer, when settings expire. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

  private StubServer server;
  private Activity host;

  @Before
  public void setUp() throws Exception {
    // Order matters: the server is started and cleared, reset clears Factory's initialized flag so
    // the initialize call below runs again, and install comes last because Sdk.install reads
    // Factory.activity's package manager.
    server = Sdk.server();
    Sdk.reset();
    host = Robolectric.buildActivity(Activity.class).setup().get();
    Factory.initialize(host, new HostActivity.Points(), "client-1", "app-1", "key-1", Const.SDK_MODE_PRODUCTION);
    Sdk.install("app-1");
  }

  /** A tapped offer (status 11) with that sdk_flag. */
  private static Offer tapped(int sdkFlag) throws Exception {
    OfferInfo info = new OfferInfo();
    info.setAppId("app-1");
    info.setCampaign("campaign-1");
    // The package is app-1's, which setUp installed, and the price "0" makes the offer free, so
    // doNotify goes on to send reportInstall.
    info.setPackageName(Api001.offer("app-1").packageName());
    info.setPrice("0");
    info.setSdkFlag(sdkFlag);
    Offer offer = new Offer(info, "user-1", "scn-1");
    offer.doTap();
    return offer;
  }

  /** Makes the stand-in answer every call on that endpoint with the body. */
  private void answer(String endpoint, String body) {
    server.route(Api001.HOST, "/" + endpoint, request -> StubServer.Reply.text(body));
  }

  @Test
  public void reportInstallAnswersMoveTheOffer() throws Exception {
    // answer, sdk_flag, SDK mode, status after
    String[][] cases = { { "OK", "2", "0", "22" }, { "e012-01-006", "0", "0", "21" }, { "e012-01-007", "0", "1", "21" },
        { "NG", "0", "0", "12" } };
    // Each row gets a fresh tapped offer after the answer and mode are set; e.g.
    // {"OK","2","0","22"} means an OK answer for an sdk_flag 2 offer in mode 0 leaves status 22;
    // the row is the assertion message so a failure names it.
    for (String[] c : cases) {
      answer("reportInstall", c[0]);
      Const.setMode(Integer.parseInt(c[2]));
      Offer offer = tapped(Integer.parseInt(c[1]));
      offer.doNotify();
      assertEquals(Arrays.toString(c), Integer.parseInt(c[3]), offer.getStatus());
    }
  }

  @Test
  public void anOfferNotYetInstalledIsNotReported() throws Exception {
    // With the package not installed, doNotify returns false, the status stays
    // STATUS_BEFORE_INSTALLING and no request reaches the server.
    Offer offer = tapped(0);
    offer.setPackageName("com.example.absent");
    assertFalse(offer.doNotify());
    assertEquals(Offer.STATUS_BEFORE_INSTALLING, offer.getStatus());
    assertEquals(0, server.received("/reportInstall").size());
  }

  @Test
  public void getRewardAnswersMoveTheOffer() throws Exception {
    // answer, SDK mode, status after
    String[][] cases = { { "FN:0:0", "0", "31" }, { "e012-01-006:0:0", "0", "202" }, { "e012-01-007:0:0", "0", "201" },
        { "NG:0:0", "0", "21" }, { "NG:0:0", "1", "31" }, { "OK", "0", "21" } };
    // Only getReward is routed here, so doNotify gets the server's usual reportInstall answer; the
    // two "NG:0:0" rows show the mode decides the result: 21 in mode 0, 31 in mode 1.
    for (String[] c : cases) {
      answer("getReward", c[0]);
      Const.setMode(Integer.parseInt(c[1]));
      Offer offer = tapped(0);
      offer.doNotify();
      offer.doConfirm();
      assertEquals(Arrays.toString(c), Integer.parseInt(c[2]), offer.getStatus());
    }
  }

  @Test
  public void onlyAFailedRequestPutsTheOffersNextReportOff() throws Exception {
    // An NG answer is a completed request, so checkStatus leaves isSendOfferStatus true.
    answer("reportInstall", "NG");
    Offer refused = tapped(0);
    refused.doNotify();
    refused.checkStatus();
    assertTrue(refused.isSendOfferStatus());

    // A 500 reply with an empty body counts as a failed request: the offer goes to
    // STATUS_BEFORE_INSTALLING_RETRY and its next report is switched off.
    server.route(Api001.HOST, "/reportInstall", request -> new StubServer.Reply(500, "text/plain", new byte[0]));
    Offer failed = tapped(0);
    failed.doNotify();
    failed.checkStatus();
    assertEquals(Offer.STATUS_BEFORE_INSTALLING_RETRY, failed.getStatus());
    assertFalse(failed.isSendOfferStatus());

    // Once a request goes through again, the count of failed checks starts over.
    answer("reportInstall", "OK");
    failed.doNotify();
    failed.checkStatus();
    assertEquals(0, failed.toJson().getInt("noChangeStatusCount"));
  }

  @Test
  public void aPaidOfferStillWaitsOnceRestoredFromItsSavedForm() throws Exception {
    // A price of "100" makes doNotify refuse; the JSON round trip keeps that price, so the
    // restored offer refuses too and nothing is sent.
    Offer offer = tapped(0);
    offer.setPrice("100");
    assertFalse(offer.doNotify());

    Offer restored = new Offer(offer.toJson());

    assertFalse(restored.doNotify());
    assertEquals(Offer.STATUS_BEFORE_INSTALLING, restored.getStatus());
    assertEquals(0, server.received("/reportInstall").size());
  }

  @Test
  public void anOfferWithoutAPriceIsReportedAsFree() throws Exception {
    // A null price is handled like "0": the offer is reported and waits for confirmation on the
    // device.
    Offer offer = tapped(0);
    offer.setPrice(null);

    assertTrue(offer.doNotify());
    assertEquals(Offer.STATUS_BEFORE_CONFIRMATION_ON_DEVICE, offer.getStatus());
  }

  @Test
  public void settingsAreFetchedAgainOnceExpiredAndDefaultsStandInWhileRefused() throws Exception {
    // The first getUrl fetches the settings once; moving the expiry date into the past makes the
    // next call fetch again, giving two requests to "/".
    ServerSettings.getUrl(Const.reportTapKey);
    assertEquals(1, server.received("/").size());
    ServerSettings.setExpireDate(new Date(System.currentTimeMillis() - 1000));
    ServerSettings.getUrl(Const.reportTapKey);
    assertEquals(2, server.received("/").size());

    server.route(Api001.HOST, "/", request -> StubServer.Reply.json("{\"result\":\"NG\",\"message\":\"refused\"}"));
    // A null expiry date also forces a fetch, and that fetch now gets the NG answer, which
    // surfaces as ServerConnectionException with the message checked below.
    ServerSettings.setExpireDate(null);
    try {
      ServerSettings.getUrl(Const.reportTapKey);
      fail("refused settings");
    } catch (ServerConnectionException expected) {
      assertEquals("Failed to retrieve data. Please wait a few moments before retrying.", expected.getMessage());
    }
    // Restarting Api001 brings back its normal answer for "/", so this getUrl fetches a fourth
    // time and returns the reportTap URL on Api001.HOST.
    Api001.start();
    assertEquals("https://" + Api001.HOST + "/reportTap", ServerSettings.getUrl(Const.reportTapKey));
    assertEquals(4, server.received("/").size());
  }

  @Test
  public void theDeviceInfoAndTheExtendedInfoAreEachBuiltForTheirKeys() throws Exception {
    // The extended string is built twice with the same inputs and must match both times, while the
    // plain info must be non-empty and differ from it.
    String extended = DeviceInfo.getExtendedInfo(host, Const.getSecret(), Const.getSecretPrefix());

    String info = DeviceInfo.getInfo(host, Const.getSecret(), Const.getSecretPrefix());

    assertFalse(info.isEmpty());
    assertFalse(info.equals(extended));
    assertEquals(extended, DeviceInfo.getExtendedInfo(host, Const.getSecret(), Const.getSecretPrefix()));
  }

  @Test
  public void theErrorReadOutsNameEachCode() throws Exception {
    // Each stored line holds tab-separated app id, name, code and detail: code 202 reads "already
    // installed!", code 12 with detail NG reads "error 12:NG", and the "none" line yields no text.
    Const.getPreferences().edit().putString(Const.resultErrorsKey, "app-3\tThree\t202\t\napp-4\tFour\t12\tNG\napp-5\tFive\tnone\t\n").commit();

    JSController bridge = new JSController(host, null);

    assertEquals(Arrays.asList("app-3:Three: already installed!", "app-4:Four: error 12:NG"), bridge.getErrorTextLineList());
  }
}
