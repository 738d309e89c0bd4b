/*
 * Drives the SDK's entry points (Factory, the JSController bridge the wall page sees, TapReporter)
 * against StubServer under Robolectric. Each test then checks the server's recorded requests, the
 * intents started and the queue JSON. Before each test, setUp resets the server's record and
 * answers and the SDK's static state, because Factory, SettingsLoader and TapReporter keep state
 * across tests in one JVM. Most work happens on SDK threads, so every check waits with Sdk.await,
 * which also runs the main looper for what the SDK posts to the UI thread.
 */
package net.cyvenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Api003;
import stubs.StubServer;

/** Each job as a host app runs it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

  /**
   * JUnit creates a new instance for each test, so every test starts with a fresh Receiver holding
   * zero points.
   */
  private final Sdk.Points receiver = new Sdk.Points();
  private StubServer server;
  private Activity host;

  @Before
  public void setUp() throws Exception {
    server = Sdk.server();
    Sdk.reset();
    host = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /**
   * Fails the test if initialization has not finished within Sdk.await's ten seconds.
   */
  private void initialize(int mode) throws Exception {
    Factory.initialize(host, receiver, "client-1", mode);
    assertTrue(Sdk.await(Factory::isInitializationFinished));
  }

  /** The queued offer with that app id, under its key: app id, campaign and package name. */
  private static JSONObject queued(JSController bridge, String appId) throws Exception {
    Api003.Offer offer = Api003.offer(appId);
    // The queue JSON is an object keyed "appId:campaign:packageName", so app-1's entry sits under
    // "app-1:" plus its campaign and package. getJSONObject throws if that offer is not queued.
    return new JSONObject(bridge.getQueueUsingJSON()).getJSONObject(appId + ":" + offer.campaign() + ":" + offer.packageName());
  }

  private static int status(JSController bridge, String appId) throws Exception {
    // offerStatus is an int that is compared with the Offer.STATUS_ constants.
    return queued(bridge, appId).getInt("offerStatus");
  }

  @Test
  public void initializeLoadsTheBootstrapSettings() throws Exception {
    initialize(Const.SDK_MODE_TEST);

    List<StubServer.Request> bootstrap = server.received("/3_0_2.json");
    // Exactly one bootstrap fetch happens per initialize. With SDK_MODE_TEST it carries mode=1,
    // the client id as said, and the host's package.
    assertEquals(1, bootstrap.size());
    assertEquals("1", bootstrap.get(0).param("mode"));
    assertEquals("client-1", bootstrap.get(0).param("said"));
    assertEquals(host.getPackageName(), bootstrap.get(0).param("media_pck_name"));
  }

  @Test
  public void aRefusedBootstrapLeavesTheSdkUninitializedAndTheWallClosed() throws Exception {
    // With the bootstrap answered NG, initialization never finishes. The test therefore waits on
    // the request arriving rather than on isInitializationFinished.
    Api003.bootstrapResult = "NG";
    Factory.initialize(host, receiver, "client-1", Const.SDK_MODE_TEST);
    assertTrue(Sdk.await(() -> server.received("/3_0_2.json").size() == 1));

    // The launch waits for the initialization to end; its loading dialog closes once it has decided.
    Factory.launchOfferWall(host, "user-1", "scenario");
    // Taken right after the launch, this is the loading dialog that launchOfferWall showed while
    // it waits for initialization.
    Dialog loading = ShadowDialog.getLatestDialog();
    assertTrue(Sdk.await(() -> !loading.isShowing()));

    assertFalse(Factory.isInitializationFinished());
    // No intent was recorded at all: the refused initialization ends the launch without opening a
    // wall.
    assertNull(shadowOf(host).getNextStartedActivity());
  }

  @Test
  public void launchOfferWallStartsTheWallForTheUserAndScenario() throws Exception {
    initialize(Const.SDK_MODE_TEST);

    Factory.launchOfferWall(host, "user-1", "scn-1");
    Intent intent = Sdk.started(host);
    assertEquals(WallActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("user-1", intent.getStringExtra("cuid"));
    assertEquals("scn-1", intent.getStringExtra("scn"));

    // With an empty user id the SDK supplies one. Two launches must give the same non-empty id, so
    // the id is kept rather than drawn anew each time.
    Factory.launchOfferWall(host, "", "scn-1");
    String generated = Sdk.started(host).getStringExtra("cuid");
    Factory.launchOfferWall(host, "", "scn-1");
    assertFalse(generated.isEmpty());
    assertEquals(generated, Sdk.started(host).getStringExtra("cuid"));
  }

  @Test
  public void theWallLoadsTheListPageAndItsConfirmItemReportsInstalls() throws Exception {
    initialize(Const.SDK_MODE_TEST);
    WallActivity wall = Sdk.openWall(host);

    Uri url = Uri.parse(shadowOf(Sdk.webView(wall)).getLastLoadedUrl());
    // clearQuery splits the check: the path must equal the list_view endpoint exactly, while each
    // query parameter is checked separately, so their order does not matter.
    assertEquals("https://" + Api003.HOST + "/api/list_view", url.buildUpon().clearQuery().toString());
    assertEquals("user-1", url.getQueryParameter("cuid"));
    assertEquals("scn-1", url.getQueryParameter("scn"));
    assertEquals("client-1", url.getQueryParameter("said"));
    assertEquals(host.getPackageName(), url.getQueryParameter("media_pck_name"));
    assertEquals("3.0.2", url.getQueryParameter("sdkv"));
    assertEquals("1", url.getQueryParameter("cyvenorTestMode"));

    Sdk.tap(wall, "app-1");
    Sdk.install("app-1");
    // Menu item 1 is the wall's confirm item. Pressing it sends report_install for the installed
    // offer and pays the Receiver.
    shadowOf(wall).clickMenuItem(1);
    assertTrue(Sdk.await(() -> receiver.points == Api003.offer("app-1").ucur()));
    assertEquals("app-1", server.received("/api/report_install").get(0).param("aid"));
  }

  @Test
  public void sendActionReportsTheInstallOnceForAClient() throws Exception {
    // No initialize is needed here. sendAction alone reports the install and marks the client id
    // INSTALLED in the SDK's preferences.
    Factory.sendAction(host, "client-9");
    assertTrue(Sdk.await(() -> "INSTALLED".equals(host.getSharedPreferences(Const.PREFERENCE_NAME, 0).getString("client-9", ""))));
    assertEquals("client-9", server.received("/api/advert_report_install").get(0).param("aid"));

    Factory.sendAction(host, "client-9");
    // A fixed sleep is used because the check is that nothing arrives: the second call, with
    // client-9 already marked INSTALLED, must not report again.
    Thread.sleep(500);
    assertEquals(1, server.received("/api/advert_report_install").size());
  }

  @Test
  public void jumpMarketQueuesTheOfferAndOpensItsJumpUrl() throws Exception {
    initialize(Const.SDK_MODE_TEST);
    WallActivity wall = Sdk.openWall(host);
    JSController bridge = Sdk.bridge(wall);

    // tap passes the wall intent's cuid and scn to jumpMarket, so the queued entry's endUserId is
    // user-1.
    Sdk.tap(wall, "app-1");

    Intent view = Sdk.started(wall);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Api003.offer("app-1").jumpUrl(), view.getDataString());
    JSONObject queued = queued(bridge, "app-1");
    assertEquals(Api003.offer("app-1").campaign(), queued.getString("campaign"));
    assertEquals(Api003.offer("app-1").packageName(), queued.getString("packageName"));
    assertEquals("user-1", queued.getString("endUserId"));
    // A newly tapped offer starts at STATUS_BEFORE_INSTALLING.
    assertEquals(Offer.STATUS_BEFORE_INSTALLING, queued.getInt("offerStatus"));
  }

  @Test
  public void anOfferOfTheSameAppInAnotherCampaignIsQueuedBesideIt() throws Exception {
    initialize(Const.SDK_MODE_TEST);
    WallActivity wall = Sdk.openWall(host);
    JSController bridge = Sdk.bridge(wall);
    Sdk.tap(wall, "app-1");

    Api003.Offer offer = Api003.offer("app-1");
    // Same app id and package but a different campaign: the queue key differs in its middle part,
    // so both entries stay rather than one replacing the other.
    bridge.jumpMarket(offer.name(), "campaign-2", "app-1", offer.packageName(), offer.jumpUrl(), 0, "user-1", "scn-1", true, "");
    assertTrue(Sdk.await(() -> bridge.getQueueUsingJSON().contains("campaign-2")));
    assertTrue(bridge.getQueueUsingJSON().contains(offer.campaign()));
  }

  @Test
  public void movePageFromThePageScriptLoadsThePageOnTheUiThread() throws Exception {
    initialize(Const.SDK_MODE_TEST);
    WallActivity wall = Sdk.openWall(host);
    JSController bridge = Sdk.bridge(wall);
    String page = "https://" + Api003.HOST + "/api/detail";

    // The call is made from a thread other than the main one, as a page's JavascriptInterface
    // calls are, to check that movePage hands the load to the UI thread.
    Thread script = new Thread(() -> bridge.movePage(page));
    script.start();
    script.join();
    // Right after the call the page is not loaded yet. The load was posted and runs once await
    // idles the main looper.
    assertFalse(shadowOf(Sdk.webView(wall)).getLastLoadedUrl().startsWith(page));
    // movePage appends an env query parameter to the page URL before loading it.
    assertTrue(Sdk.await(() -> shadowOf(Sdk.webView(wall)).getLastLoadedUrl().startsWith(page + "?env=")));
  }

  @Test
  public void theBridgeSharesOpensTheBrowserTweetsAndSendsViaKakaoTalk() throws Exception {
    initialize(Const.SDK_MODE_TEST);
    WallActivity wall = Sdk.openWall(host);
    JSController bridge = Sdk.bridge(wall);

    bridge.share("Sample app", "Play it");
    // share starts a chooser whose wrapped intent carries the title as subject and the message as
    // text.
    Intent chooser = shadowOf(wall).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Sample app", share.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Play it", share.getStringExtra(Intent.EXTRA_TEXT));

    bridge.showBrowser("https://example.com/about");
    assertEquals("https://example.com/about", shadowOf(wall).getNextStartedActivity().getDataString());

    // No Twitter app is installed, so the tweet goes through the browser.
    bridge.doTapTwitter("app-1", "", "Play it", "https://example.com/app-1");
    // The text is form-encoded (the space becomes +), while the url parameter is appended as
    // given.
    assertEquals("https://twitter.com/share?text=Play+it&url=https://example.com/app-1", shadowOf(wall).getNextStartedActivity().getDataString());

    bridge.sendViaKakaoTalk("Sample app", "Play it");
    Intent kakao = shadowOf(wall).getNextStartedActivity();
    // The KakaoTalk intent is aimed at its package. RulesTest shows nothing starts when that app
    // is missing and Robolectric checks activities.
    assertEquals("com.kakao.talk", kakao.getPackage());
    assertEquals("Play it", kakao.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void runInstallReportRewardsAnInstalledOffer() throws Exception {
    initialize(Const.SDK_MODE_TEST);
    WallActivity wall = Sdk.openWall(host);
    JSController bridge = Sdk.bridge(wall);
    Sdk.tap(wall, "app-1");
    Sdk.install("app-1");

    // runInstallReport works without the wall's menu. For an installed offer it leads to both
    // report_install and get_reward, pays the Receiver, and drops the offer from the queue.
    Factory.runInstallReport();

    assertTrue(Sdk.await(() -> receiver.points == Api003.offer("app-1").ucur()));
    assertEquals("app-1", server.received("/api/report_install").get(0).param("aid"));
    assertEquals("app-1", server.received("/api/get_reward").get(0).param("aid"));
    assertTrue(Sdk.await(() -> !bridge.getQueueUsingJSON().contains("app-1")));
  }

  @Test
  public void aNonLatinEndUserIdReachesTheReportIntact() throws Exception {
    initialize(Const.SDK_MODE_TEST);
    // A non-Latin user id, which must reach report_install's cuid parameter unchanged.
    Factory.launchOfferWall(host, "\u5229\u7528\u8005", "scn-1");
    // The wall is built by hand because Sdk.openWall always launches with user-1.
    WallActivity wall = Robolectric.buildActivity(WallActivity.class, Sdk.started(host)).setup().get();
    Sdk.tap(wall, "app-1");
    Sdk.install("app-1");

    Factory.runInstallReport();

    assertTrue(Sdk.await(() -> server.received("/api/report_install").size() == 1));
    assertEquals("\u5229\u7528\u8005", server.received("/api/report_install").get(0).param("cuid"));
  }

  @Test
  public void anOfferTappedDuringAConfirmPassIsQueuedAfterIt() throws Exception {
    initialize(Const.SDK_MODE_TEST);
    WallActivity wall = Sdk.openWall(host);
    JSController bridge = Sdk.bridge(wall);
    Sdk.tap(wall, "app-1");
    Sdk.install("app-1");
    CountDownLatch answer = new CountDownLatch(1);
    // report_install answers only after the latch opens. This holds app-1's confirm pass open so
    // that a tap can land during it.
    server.route(Api003.HOST, "/api/report_install", request -> {
      answer.await();
      return StubServer.Reply.text("OK");
    });
    Factory.runInstallReport();
    assertTrue(Sdk.await(() -> server.received("/api/report_install").size() == 1));

    // app-2 is tapped while app-1's report waits for its answer.
    Api003.Offer offer = Api003.offer("app-2");
    // Calls TapReporter.addCampaign directly on its own thread, as a jumpMarket from the page
    // would.
    Thread tap = new Thread(() -> TapReporter.addCampaign(new OfferInfo(offer.name(), "app-2", offer.campaign(), offer.packageName(), offer.jumpUrl(), 0, true, ""), "user-1", "scn-1"));
    tap.start();
    // BLOCKED means the tap thread waits on a monitor held by the running confirm pass. A thread
    // that has already finished is accepted too.
    assertTrue(Sdk.await(() -> tap.getState() == Thread.State.BLOCKED || !tap.isAlive()));
    answer.countDown();

    // After the pass, app-1 is paid and removed, while app-2, added during it, stays queued and is
    // not reported in that pass.
    assertTrue(Sdk.await(() -> bridge.getQueueUsingJSON().contains("app-2") && !bridge.getQueueUsingJSON().contains("app-1")));
    assertEquals(1, server.received("/api/report_install").size());
    assertEquals(Api003.offer("app-1").ucur(), receiver.points);
  }

  @Test
  public void anOfferInstalledThroughAnotherAppEndsInTheErrors() throws Exception {
    // Listing app-2 in rejected makes the server refuse it as installed through another app,
    // matching the error text checked below.
    server.rejected.add("app-2");
    initialize(Const.SDK_MODE_PRODUCTION);
    WallActivity wall = Sdk.openWall(host);
    JSController bridge = Sdk.bridge(wall);
    Sdk.tap(wall, "app-2");
    Sdk.install("app-2");

    Factory.runInstallReport();

    assertTrue(Sdk.await(() -> bridge.getErrorUsingJSON().contains("app-2")));
    assertEquals("app-2", receiver.errors.get(0).getAppId());
    // The error report carries the offer's last status, here 201.
    assertEquals("201", server.received("/api/report_error").get(0).param("last_status"));
    // getErrorsText gives one "campaign:appId: message" line per failed offer, each ending in a
    // newline.
    assertEquals("campaign-app-2:app-2: installed by another media!\n", bridge.getErrorsText());
    assertTrue(Sdk.await(() -> !bridge.getQueueUsingJSON().contains("app-2")));
  }

  @Test
  public void resetAllHistoryStatusPutsQueuedOffersBackToTheStart() throws Exception {
    // With refuse set, retrieve returns false, so the confirm pass leaves the offer at
    // STATUS_BEFORE_RETRIEVE instead of dropping it.
    receiver.refuse = true;
    initialize(Const.SDK_MODE_TEST);
    WallActivity wall = Sdk.openWall(host);
    JSController bridge = Sdk.bridge(wall);
    Sdk.tap(wall, "app-1");
    Sdk.install("app-1");
    bridge.confirmOfferResultAll();
    assertTrue(Sdk.await(() -> status(bridge, "app-1") == Offer.STATUS_BEFORE_RETRIEVE));

    bridge.resetAllHistoryStatus();

    // Checked without a wait: resetAllHistoryStatus changes the status before it returns.
    assertEquals(Offer.STATUS_BEFORE_INSTALLING, status(bridge, "app-1"));
  }
}
