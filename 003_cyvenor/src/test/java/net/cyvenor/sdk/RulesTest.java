/*
 * Calls Offer.doNotify and doConfirm directly on new Offer objects, with the server's answer set
 * per case. Each table row thus maps one answer, sdkFlag and SDK mode to the status the offer ends
 * in. Const.setSdkMode switches the mode between rows without initializing again. setUp
 * initializes in production mode with a null Receiver. The last two tests check the time limit on
 * queued offers and when SettingsLoader fetches its settings again.
 */
package net.cyvenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.Arrays;

import net.cyvenor.util.ServerConnectionException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Api003;
import stubs.StubServer;

/** The rules the jobs rest on: how an offer's status moves on each answer, when settings expire. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

  private StubServer server;
  private Activity host;

  @Before
  public void setUp() throws Exception {
    server = Sdk.server();
    Sdk.reset();
    host = Robolectric.buildActivity(Activity.class).setup().get();
    Factory.initialize(host, null, "client-1", Const.SDK_MODE_PRODUCTION);
    assertTrue(Sdk.await(Factory::isInitializationFinished));
  }

  /**
   * The offer uses app-1's real package, so Sdk.install("app-1") decides whether doNotify sees it
   * installed.
   */
  private static Offer offer(int sdkFlag, boolean useReceiver) {
    return new Offer(new OfferInfo("Sample app", "app-1", "campaign-1", Api003.offer("app-1").packageName(), "market://details?id=x", sdkFlag, useReceiver, ""), "user-1", "scn-1");
  }

  /** Makes the stand-in answer every call on that endpoint with the body. */
  private void answer(String endpoint, String body) {
    // Bodies starting with { are sent as JSON and all others as plain text.
    server.route(Api003.HOST, "/api/" + endpoint, request -> body.startsWith("{") ? StubServer.Reply.json(body) : StubServer.Reply.text(body));
  }

  @Test
  public void reportInstallAnswersMoveTheOffer() throws Exception {
    Offer notInstalled = offer(0, true);
    // Before the package is installed, doNotify returns false, keeps the status, and sends
    // nothing, as the report_install count below confirms.
    assertFalse(notInstalled.doNotify());
    assertEquals(Offer.STATUS_BEFORE_INSTALLING, notInstalled.getStatus());
    Sdk.install("app-1");
    // With sdkFlag 1 and the package installed, doNotify also sends no report_install and stops at
    // STATUS_BEFORE_APROVAL_BY_ADVERTISER.
    Offer approval = offer(1, true);
    approval.doNotify();
    assertEquals(Offer.STATUS_BEFORE_APROVAL_BY_ADVERTISER, approval.getStatus());
    assertEquals(0, server.received("/api/report_install").size());

    // answer, sdkFlag, SDK mode, status after
    String[][] cases = { { "OK", "2", "0", "22" }, { "e012-01-006", "0", "0", "21" }, { "e012-01-006", "2", "0", "22" },
        { "e012-01-007", "0", "1", "21" }, { "NG", "0", "0", "12" } };
    // For example, the first row answers OK to an offer with sdkFlag 2 in mode 0 and expects
    // status 22. The same answer e012-01-006 gives 21 with sdkFlag 0 but 22 with sdkFlag 2.
    for (String[] c : cases) {
      answer("report_install", c[0]);
      Const.setSdkMode(Integer.parseInt(c[2]));
      Offer offer = offer(Integer.parseInt(c[1]), true);
      offer.doNotify();
      // The message joins the row, so a failure names its case.
      assertEquals(String.join(",", c), Integer.parseInt(c[3]), offer.getStatus());
    }
  }

  @Test
  public void getRewardAnswersMoveTheOffer() throws Exception {
    Offer withoutReceiver = offer(0, false);
    // Without a Receiver (useReceiver false), doConfirm moves the offer to STATUS_BEFORE_RETRIEVE
    // and asks nothing of get_reward.
    withoutReceiver.setStatus(Offer.STATUS_BEFORE_CONFIRMATION_ON_DEVICE);
    withoutReceiver.doConfirm();
    assertEquals(Offer.STATUS_BEFORE_RETRIEVE, withoutReceiver.getStatus());
    assertEquals(0, server.received("/api/get_reward").size());

    // result, SDK mode, status after
    String[][] cases = { { "ADDED", "0", "31" }, { "e012-01-006", "0", "202" }, { "e011-01-005", "0", "201" }, { "NG", "1", "31" }, { "NG", "0", "21" } };
    Offer offer = null;
    for (String[] c : cases) {
      // get_reward answers with JSON: a result plus next_call in milliseconds.
      answer("get_reward", "{\"result\":\"" + c[0] + "\",\"next_call\":60000}");
      // The answer NG gives 31 in mode 1 but 21 in mode 0, so the mode decides what a refusal
      // does.
      Const.setSdkMode(Integer.parseInt(c[1]));
      offer = offer(0, true);
      offer.setStatus(Offer.STATUS_BEFORE_CONFIRMATION_ON_DEVICE);
      offer.doConfirm();
      assertEquals(String.join(",", c), Integer.parseInt(c[2]), offer.getStatus());
    }
    // the last, not yet a result, puts the next call off by next_call
    assertFalse(offer.isSendOfferStatus());
  }

  @Test
  public void anOfferPastTheTimeLimitGoesToTheErrorsUnreported() throws Exception {
    // A tap history entry with createTime 1 is written straight into the preferences, so it is
    // past the time limit when runInstallReport reads it.
    Const.getPreferences().edit().putString(Const.TAP_HISTORY_KEY,
        "{\"app-3\":{\"appId\":\"app-3\",\"campaign\":\"campaign-3\",\"packageName\":\"p\",\"scenario\":\"s\",\"createTime\":1,\"rewardEndUser\":0}}").commit();
    Factory.runInstallReport();

    assertTrue(Sdk.await(() -> TapReporter.getHistoryJson().equals("{}")));
    assertTrue(TapReporter.getErrorHistoryJson().contains("app-3"));
    // A new JSController reads the same error history, so it does not matter which bridge instance
    // asks.
    assertEquals(Arrays.asList("campaign-3:app-3: error 11:"), new JSController(host, null).getErrorTextLineList());
    assertEquals(0, server.received("/api/report_install").size());
    // The error is reported with last_status 11 even though no install report was sent.
    assertEquals("11", server.received("/api/report_error").get(0).param("last_status"));
  }

  @Test
  public void sendViaKakaoTalkWithoutKakaoTalkStartsNothing() throws Exception {
    // With checkActivities on, Robolectric resolves each started intent against installed
    // activities. Since KakaoTalk is not installed, the SDK must start nothing.
    shadowOf(host.getApplication()).checkActivities(true);
    new JSController(host, null).sendViaKakaoTalk("Sample app", "Play it");
    assertNull(shadowOf(host).getNextStartedActivity());
  }

  @Test
  public void settingsAreFetchedAgainOnlyOnceExpiredOrRefused() throws Exception {
    // setUp's initialize already fetched the settings and they are still valid, so this call adds
    // no fetch and the count stays 1.
    SettingsLoader.getUrl("get_reward");
    assertEquals(1, server.received("/3_0_2.json").size());
    // An expire time one millisecond in the past makes the next getUrl fetch again.
    SettingsLoader.setExpireTime(System.currentTimeMillis() - 1);
    SettingsLoader.getUrl("get_reward");
    assertEquals(2, server.received("/3_0_2.json").size());

    // a lifetime already over still keeps them for a minute
    Api003.expire = "-1000";
    SettingsLoader.setExpireTime(0);
    SettingsLoader.getUrl("get_reward");
    // The second call must not fetch, so the count goes from 2 to 3, not 4.
    SettingsLoader.getUrl("get_reward");
    assertEquals(3, server.received("/3_0_2.json").size());

    // a refused fetch keeps nothing, so the next call fetches again
    Api003.bootstrapResult = "NG";
    SettingsLoader.setExpireTime(0);
    try {
      // A refused bootstrap makes getUrl throw ServerConnectionException rather than return an
      // endpoint.
      SettingsLoader.getUrl("get_reward");
      fail();
    } catch (ServerConnectionException expected) {
      // the settings are refused
    }
    Api003.bootstrapResult = "OK";
    Api003.expire = "3600000";
    assertEquals("https://" + Api003.HOST + "/api/get_reward", SettingsLoader.getUrl("get_reward"));
    // Five fetches in all: setUp's, the expired one, the -1000 one, the refused one, and this
    // retry.
    assertEquals(5, server.received("/3_0_2.json").size());
  }
}
