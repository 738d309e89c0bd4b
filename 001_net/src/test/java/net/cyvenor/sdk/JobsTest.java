/*
 * Runs each SDK job from a bare Activity host under Robolectric against StubServer with the Api001
 * routes. Each test checks both the SDK's visible effects (started intents, loaded URLs, toasts,
 * dialogs, Receiver calls) and the requests the server recorded. setUp calls Sdk.reset before
 * building the host, and tests that change Api001 fields or server routes do so before initialize
 * or before the job that uses them. Background work is awaited with Sdk.await or by idling the
 * main looper, and fixed sleeps appear only where a timing window is itself under test.
 */
package net.cyvenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import jp.quatenex.line.freecoin.sdk.LineTracker;

import net.cyvenor.util.DeviceInfoException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Api001;
import stubs.StubServer;

/** Each job as a host app runs it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

  /**
   * HostActivity.Points, so tests can read the points and errors the SDK hands over.
   */
  private final HostActivity.Points receiver = new HostActivity.Points();
  private StubServer server;
  private Activity host;

  @Before
  public void setUp() throws Exception {
    server = Sdk.server();
    Sdk.reset();
    host = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /**
   * mode is Const.SDK_MODE_TEST or Const.SDK_MODE_PRODUCTION; production turns on the device
   * checklist and the server's rejections.
   */
  private void initialize(int mode) throws Exception {
    Factory.initialize(host, receiver, "client-1", "app-1", "key-1", mode);
  }

  /** Opens the wall as a host does. */
  private WallActivity openWall() throws Exception {
    // launchOfferWall only records its intent on the host, so the wall is built from the intent
    // Sdk.started returns.
    Factory.launchOfferWall(host, "user-1", "scn-1");
    return Robolectric.buildActivity(WallActivity.class, Sdk.started(host)).setup().get();
  }

  /**
   * Parses the last URL the screen's WebView was asked to load, so that its path and query
   * parameters can be checked.
   */
  private static Uri loaded(Activity screen) {
    return Uri.parse(shadowOf(Sdk.webView(screen)).getLastLoadedUrl());
  }

  /** The page's offer button: the bridge's jumpMarket, waited for until the offer is queued. */
  private static void tap(JSController bridge, String appId) throws Exception {
    // Uses the campaign Api001 gives the offer, then waits for the queue JSON to contain the
    // quoted app id. The quotes keep "app-1" from matching inside "app-10".
    bridge.jumpMarket(Api001.offer(appId).campaign(), appId, "user-1", "scn-1");
    assertTrue(Sdk.await(() -> bridge.getQueueUsingJSON().contains("\"" + appId + "\"")));
  }

  @Test
  public void initializeInTestModeLoadsTheSettings() throws Exception {
    try {
      Factory.getIntent(host, "user-1", "scn-1");
      fail("getIntent before initialize");
    } catch (UninitializedException expected) {
      // the wall needs an initialized SDK
    }

    initialize(Const.SDK_MODE_TEST);

    assertTrue(Factory.isInitialized());
    // Exactly one settings request at the root path, with mode "1" in test mode and the
    // application id as said.
    List<StubServer.Request> settings = server.received("/");
    assertEquals(1, settings.size());
    assertEquals("1", settings.get(0).param("mode"));
    assertEquals("app-1", settings.get(0).param("said"));
    assertEquals("https://apis-settings.sdk.example/listView", ServerSettings.getUrl(Const.listViewKey));
  }

  @Test
  public void initializeInTestModeTakesALatestVersionOfFewerParts() throws Exception {
    // A latest version with only two dot-separated parts must not make initialize fail.
    Api001.latestVersion = "2.1";

    initialize(Const.SDK_MODE_TEST);

    assertTrue(Factory.isInitialized());
  }

  @Test
  public void theWallLoadsTheListPageOrAnOffersPageAndStatusItsPage() throws Exception {
    initialize(Const.SDK_MODE_TEST);

    WallActivity wall = openWall();
    Uri list = loaded(wall);
    // Clearing the query isolates the page address. The parameters come from addCommonParams with
    // OAuth set, which is why akey is present.
    assertEquals("https://" + Api001.HOST + "/listView", list.buildUpon().clearQuery().toString());
    assertEquals("user-1", list.getQueryParameter("cuid"));
    assertEquals("scn-1", list.getQueryParameter("scn"));
    assertEquals("client-1", list.getQueryParameter("uid"));
    assertEquals("app-1", list.getQueryParameter("said"));
    assertEquals("key-1", list.getQueryParameter("akey"));
    // cyvenorTestMode is added only in test mode, while userIdentifier is always added.
    assertFalse(list.getQueryParameter("cyvenorTestMode").isEmpty());
    assertFalse(list.getQueryParameter("userIdentifier").isEmpty());

    JSController bridge = Sdk.bridge(wall);
    bridge.showCampaign("app-2", "user-1", "scn-1");
    Uri detail = loaded(wall);
    assertEquals("/detailView", detail.getPath());
    assertEquals("app-2", detail.getQueryParameter("aid"));
    assertEquals("user-1", detail.getQueryParameter("cuid"));

    bridge.showStatus();
    // showStatus starts StatusActivity by intent, so that screen is built from the intent and its
    // loaded URL is read.
    Uri status = loaded(Robolectric.buildActivity(StatusActivity.class, Sdk.started(wall)).setup().get());
    assertEquals("/viewStatus", status.getPath());
    assertEquals("app-1", status.getQueryParameter("said"));
  }

  @Test
  public void aPageOverItsTimeOutIsStoppedAndAFinishedPageLeavesTheNextOneAlone() throws Exception {
    // With a 3000 ms timeout the first page starts and finishes at 0 and the second starts at
    // about 1.5 s. At about 3.5 s the first's time is up but it already finished, so no toast
    // appears. The second's time ends near 4.5 s, so its toast is awaited.
    Api001.webViewTimeOut = 3000;
    initialize(Const.SDK_MODE_TEST);
    WebView page = Sdk.webView(openWall());
    WebViewClient client = shadowOf(page).getWebViewClient();

    client.onPageStarted(page, "https://" + Api001.HOST + "/listView", null);
    client.onPageFinished(page, "https://" + Api001.HOST + "/listView");
    Thread.sleep(1500);
    client.onPageStarted(page, "https://" + Api001.HOST + "/detailView", null);

    // The first page's time is up, the second's is not.
    Thread.sleep(2000);
    // Runs the main-thread callbacks that are due, including any timeout toast.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse("Loading time out".equals(ShadowToast.getTextOfLatestToast()));
    // Then the second page's is.
    assertTrue(Sdk.await(() -> "Loading time out".equals(ShadowToast.getTextOfLatestToast())));
  }

  @Test
  public void theBridgeCalledOnItsOwnThreadMovesThePageAndShowsTheErrors() throws Exception {
    initialize(Const.SDK_MODE_TEST);
    // A stored error line of app id, name and status 202, tab-separated, which the bridge must
    // show as app-3:Three: already installed!.
    Const.getPreferences().edit().putString(Const.resultErrorsKey, "app-3\tThree\t202\t\n").commit();
    WallActivity wall = openWall();
    JSController bridge = Sdk.bridge(wall);

    // The bridge is called from a plain thread, as page scripts call it off the main thread. The
    // thread is joined and the main looper idled so the posted page load and toast run before the
    // asserts.
    Thread bridgeThread = new Thread(() -> {
      bridge.movePage("https://" + Api001.HOST + "/viewStatus");
      bridge.showErrors();
    });
    bridgeThread.start();
    bridgeThread.join();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("/viewStatus", loaded(wall).getPath());
    assertEquals("app-3:Three: already installed!\n", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void sendActionReportsTheInstallOncePerApplication() throws Exception {
    // sendAction works without initialize. The first call ends by storing "INSTALLED" under the
    // application id; the second call is given 500 ms to show that it sends no further report.
    Factory.sendAction(host, "client-1", "app-1", "key-1", Const.SDK_MODE_TEST);
    assertTrue(Sdk.await(() -> "INSTALLED".equals(Const.getPreferences().getString("app-1", ""))));
    Factory.sendAction(host, "client-1", "app-1", "key-1", Const.SDK_MODE_TEST);
    Thread.sleep(500);

    List<StubServer.Request> reports = server.received("/advertReportInstall");
    assertEquals(1, reports.size());
    assertEquals("app-1", reports.get(0).param("aid"));
  }

  @Test
  public void checkInvitationOpensTheTrackingPageOnce() throws Exception {
    initialize(Const.SDK_MODE_TEST);

    // The first call opens the tracking page with a VIEW intent, and the second opens nothing.
    Factory.checkInvitation();
    Intent view = shadowOf(host).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("/advertTrack", view.getData().getPath());
    assertEquals("app-1", view.getData().getQueryParameter("aid"));

    Factory.checkInvitation();
    assertNull(shadowOf(host).getNextStartedActivity());
  }

  @Test
  public void jumpMarketReportsTheTapQueuesTheOfferAndOpensItsStorePage() throws Exception {
    initialize(Const.SDK_MODE_TEST);
    WallActivity wall = openWall();
    JSController bridge = Sdk.bridge(wall);

    tap(bridge, "app-1");

    Intent view = Sdk.started(wall);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The store link's referrer joins app id, campaign, cuid and scn with colons.
    assertEquals("market://details?id=" + Api001.offer("app-1").packageName() + "&referrer=app-1:campaign-1:user-1:scn-1", view.getDataString());
    assertEquals("campaign-1", server.received("/detailView").get(0).param("campaign"));
    StubServer.Request tapReport = server.received("/reportTap").get(0);
    assertEquals("app-1", tapReport.param("aid"));
    assertEquals("user-1", tapReport.param("cuid"));
    assertEquals(Api001.offer("app-1").packageName(), tapReport.param("packageName"));
    JSONObject queued = new JSONObject(bridge.getQueueUsingJSON()).getJSONObject("app-1");
    assertEquals(Offer.STATUS_BEFORE_INSTALLING, queued.getInt("offerStatus"));
  }

  @Test
  public void anOperatorNameWithAnAmpersandStillLetsTheOfferBeTapped() throws Exception {
    // An operator name containing '&' must reach the server whole, which holds only because
    // buildUrl percent-encodes every value.
    shadowOf(host.getSystemService(TelephonyManager.class)).setNetworkOperatorName("AT&T");
    initialize(Const.SDK_MODE_TEST);

    tap(Sdk.bridge(openWall()), "app-1");

    assertEquals("AT&T", server.received("/detailView").get(0).param("net_op_name"));
  }

  @Test
  public void runInstallReportRewardsAnInstalledOffer() throws Exception {
    initialize(Const.SDK_MODE_TEST);
    JSController bridge = Sdk.bridge(openWall());
    tap(bridge, "app-1");
    Sdk.install("app-1");

    // The report goes to /reportInstall and then /getReward. The Receiver gets the offer's reward,
    // and the offer then leaves the queue.
    Factory.runInstallReport();

    assertTrue(Sdk.await(() -> receiver.points == Api001.offer("app-1").reward()));
    assertEquals("app-1", server.received("/reportInstall").get(0).param("aid"));
    assertEquals("app-1", server.received("/getReward").get(0).param("aid"));
    assertTrue(Sdk.await(() -> !bridge.getQueueUsingJSON().contains("app-1")));
  }

  @Test
  public void resetAllHistoryStatusPutsQueuedOffersBackToTheStart() throws Exception {
    initialize(Const.SDK_MODE_TEST);
    JSController bridge = Sdk.bridge(openWall());
    tap(bridge, "app-1");

    // Moves the queued offer from STATUS_BEFORE_INSTALLING back to STATUS_BEFORE_LOGGING.
    bridge.resetAllHistoryStatus();

    assertEquals(Offer.STATUS_BEFORE_LOGGING, new JSONObject(bridge.getQueueUsingJSON()).getJSONObject("app-1").getInt("offerStatus"));
  }

  @Test
  public void theBridgesOutwardCallsOpenTheirIntents() throws Exception {
    initialize(Const.SDK_MODE_TEST);
    WallActivity wall = openWall();
    JSController bridge = Sdk.bridge(wall);

    bridge.share("Sample app", "Try it");
    // share starts a chooser, so the ACTION_SEND intent is read from its EXTRA_INTENT.
    Intent share = shadowOf(wall).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Sample app", share.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Try it", share.getStringExtra(Intent.EXTRA_TEXT));

    bridge.showBrowser("https://example.com/help");
    assertEquals("https://example.com/help", shadowOf(wall).getNextStartedActivity().getDataString());

    bridge.doTapTwitter("user-1", "scn-1", "Try it", "https://example.com/app");
    // The share page's query is form-encoded: a space becomes '+' and ':' and '/' become %3A and
    // %2F.
    assertEquals("https://twitter.com/share?text=Try+it&url=https%3A%2F%2Fexample.com%2Fapp", shadowOf(wall).getNextStartedActivity().getDataString());

    bridge.sendViaKakaoTalk("Sample app", "Try it");
    Intent kakao = shadowOf(wall).getNextStartedActivity();
    // The messenger intent is aimed at one fixed package and carries only the text.
    assertEquals("com.kakao.talk", kakao.getPackage());
    assertEquals("Try it", kakao.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void anOfferInstalledThroughAnotherAppEndsInTheErrors() throws Exception {
    // The server refuses app-2's install report in production mode. The offer then goes to the
    // Receiver's finalizeOnError, to /reportError with last_status 201, and to the errors text.
    server.rejected.add("app-2");
    initialize(Const.SDK_MODE_PRODUCTION);
    JSController bridge = Sdk.bridge(openWall());
    tap(bridge, "app-2");
    Sdk.install("app-2");

    Factory.runInstallReport();

    assertTrue(Sdk.await(() -> bridge.getErrorUsingJSON().contains("app-2")));
    assertEquals("app-2", receiver.errors.get(0).getAppId());
    assertEquals("201", server.received("/reportError").get(0).param("last_status"));
    assertEquals("app-2:" + Api001.offer("app-2").name() + ": installed by another media!\n", bridge.getErrorsText());
    assertTrue(Sdk.await(() -> !bridge.getQueueUsingJSON().contains("app-2")));
  }

  @Test
  public void thePreparedFeaturedAppShowsInTheDialog() throws Exception {
    initialize(Const.SDK_MODE_TEST);

    FeaturedAppDialog.prepare("user-1", "scn-1");
    FeaturedAppDialog.show(host, new FeaturedAppDialogListener() {
    });
    Dialog dialog = Sdk.featuredDialog();

    assertTrue(dialog.isShowing());
    WebView page = dialog.findViewById(1);
    // The featured page is loaded as data with loadDataWithBaseURL, so its HTML is read from the
    // shadow rather than from a URL.
    assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Featured app"));
    assertNotNull("the close button image", dialog.findViewById(3));
    assertEquals("user-1", server.received("/featuredApp").get(0).param("cuid"));
  }

  @Test
  public void theFeaturedDialogAskedForBeforePrepareTakesItsSpinnerDown() throws Exception {
    initialize(Const.SDK_MODE_TEST);
    // prepared is static, since setBoolean takes a null target, so an earlier prepare in the same
    // process would otherwise leave it true.
    Field prepared = FeaturedAppDialog.class.getDeclaredField("prepared");
    prepared.setAccessible(true);
    prepared.setBoolean(null, false);

    try {
      FeaturedAppDialog.show(host, new FeaturedAppDialogListener() {
      });
      fail("show before prepare");
    } catch (UninitializedException expected) {
      // the dialog needs FeaturedAppDialog.prepare
    }
    // Idled so that the spinner's dismissal, posted to the main looper, runs before the check.
    shadowOf(Looper.getMainLooper()).idle();

    Dialog spinner = ShadowDialog.getLatestDialog();
    assertTrue(spinner instanceof ProgressDialog);
    assertFalse(spinner.isShowing());
  }

  @Test
  public void anInstallReferrerBroadcastIsKeptAndTrackedOnce() throws Exception {
    // The broadcast reaches the receiver only when the main looper is idled; consumeReferrer then
    // returns the stored referrer.
    host.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "LINE-ref-1"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("LINE-ref-1", InstallReferrerReceiver.consumeReferrer(host));

    LineTracker.startTracker(host);
    LineTracker.getInstance().sendInstallEvent();
    // Once the install status is DONE, a second sendInstallEvent adds no request. That leaves
    // exactly one /v1/cv request, whose digest is the referrer and whose action is install.
    assertTrue(Sdk.await(() -> LineTracker.getInstance().getStatus(LineTracker.ACTION_INSTALL) == LineTracker.DONE));
    LineTracker.getInstance().sendInstallEvent();

    List<StubServer.Request> conversions = server.received("/v1/cv");
    assertEquals(1, conversions.size());
    assertEquals("LINE-ref-1", conversions.get(0).param("digest"));
    assertEquals("install", conversions.get(0).param("action"));
  }

  @Test
  public void aTrackerAnswerThatIsNotJsonLeavesTheNextEventToBeSent() throws Exception {
    // This route answers /v1/cv with plain text. The purchase event must still be sent after the
    // install event's non-JSON answer, which makes two requests.
    server.route(Api001.TRACKER_HOST, "/v1/cv", request -> StubServer.Reply.text("Service busy"));
    LineTracker.startTracker(host);
    // Both events wait in the queue for the install referrer.
    LineTracker.getInstance().sendInstallEvent();
    LineTracker.getInstance().sendActionEvent("purchase");
    host.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "LINE-ref-2"));

    assertTrue(Sdk.await(() -> server.received("/v1/cv").size() == 2));
    assertEquals("purchase", server.received("/v1/cv").get(1).param("action"));
  }

  @Test
  public void inProductionADeviceOnTheChecklistIsRefused() throws Exception {
    // An empty temp file whose path becomes the checklist entry. Initialize in production mode
    // must then refuse with a DeviceInfoException and leave the SDK uninitialized.
    File file = File.createTempFile("checklist", ".bin");
    file.deleteOnExit();
    Api001.checklistFile = file.getPath();
    try {
      initialize(Const.SDK_MODE_PRODUCTION);
      fail("initialize on a listed device");
    } catch (DeviceInfoException expected) {
      assertEquals("Connection not possible due to terminal error", expected.getMessage());
    }
    assertFalse(Factory.isInitialized());
  }
}
