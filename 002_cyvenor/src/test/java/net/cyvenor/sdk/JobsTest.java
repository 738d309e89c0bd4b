/*
 * Runs each user-facing job the way the sample host and a host app would, against the stub server,
 * and checks both the screens and the requests the server received. Each test starts the sample
 * screen on a reset SDK and closes dialogs afterwards. Screens load asynchronously, so checks
 * first wait on a condition, a log line or a dialog before they assert. Helpers give the paid
 * offer's detail screen after both its loads, and the newest error dialog.
 */
package net.cyvenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;

import net.cyvenor.util.HttpRequest;
import net.cyvenor.util.ServerConnectionException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.Api002;
import stubs.StubServer;

/** Each job as SampleActivity (the sample host) and a host app run it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

  private static final String FREE_PACKAGE = Api002.packageName(Api002.FREE);
  /**
   * This is the points a confirmed free offer pays, so the tests can compare balances exactly.
   */
  private static final int FREE_REWARD = Api002.offer(Api002.FREE).reward();

  private StubServer server;
  private SampleActivity sample;
  private User user;

  @Before
  public void setUp() throws Exception {
    server = Host.server();
    // The server is taken before the SDK is reset, and the sample screen created next starts the
    // SDK again.
    Host.reset();
    sample = Host.sample();
    user = User.getInstance(sample, "Default");
  }

  @After
  public void tearDown() {
    Host.closeDialogs();
  }

  /** Taps the paid offer and gives its detail screen, both of its loads done. */
  private AppDetailActivity paidDetail() throws Exception {
    WallActivity wall = Host.wall(sample);
    Host.tap(wall, Api002.PAID);
    AppDetailActivity detail = (AppDetailActivity) wall.getLocalActivityManager().getActivity("AppDetailActivity");
    // The detail screen logs "Loaded app" once per load, so a count of exactly 2 means both loads
    // finished before the caller touches its views.
    assertTrue(Host.await(() -> ShadowLog.getLogs().stream().filter(log -> log.msg.contains("Loaded app")).count() == 2));
    return detail;
  }

  /** The error dialog (not a waiting one) shown last whose message starts so, waited for. */
  private AlertDialog errorDialog(String message) throws Exception {
    // ProgressDialog is itself an AlertDialog, so the waiting dialog is excluded; otherwise the
    // wait could match it and return before the error dialog appears.
    assertTrue(Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
        && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(message)));
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void launchOfferWallOpensTheWallTitledFromRewardInfoListingTheOffers() throws Exception {
    WallActivity wall = Host.wall(sample);

    TextView title = wall.findViewById(R.id.cyvenor_app_title);
    assertTrue(Host.await(() -> title.getText().length() > 0));
    // The title joins the reward settings' title with the app id and a test-mode marker on a
    // second line.
    assertEquals("Rewards for sample-app\n[Running TEST MODE]", title.getText().toString());
    AppListActivity list = Host.list(wall);
    assertEquals(2, list.getListAdapter().getCount());
    assertEquals("Free game", ((DaoApp) list.getListAdapter().getItem(0)).getAppName());
    assertEquals("Paid tool", ((DaoApp) list.getListAdapter().getItem(1)).getAppName());
    // USER0000 is the end-user id the sample screen passes, and it is sent as cuid.
    assertEquals("USER0000", Api002.received(server, Api002.LIST).get(0).param("cuid"));
    String footer = shadowOf((WebView) wall.findViewById(R.id.cyvenorWebViewFooter)).getLastLoadedUrl();
    assertTrue(footer, footer.startsWith("https://" + Api002.FOOTER + "?aaid=sample-app&"));
  }

  @Test
  public void tappingAFreeOfferPostsTapAndOpensItsJumpUrl() throws Exception {
    Intent view = Host.tapAndInstallFree(sample);

    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The referrer carries the end-user id, so the store link ties the install back to this user.
    assertEquals("market://details?id=" + FREE_PACKAGE + "&referrer=USER0000", view.getDataString());
    StubServer.Request tap = Api002.received(server, Api002.TAP).get(0);
    assertEquals(Api002.FREE, tap.param("aid"));
    assertEquals("campaign-" + Api002.FREE, tap.param("campaign"));
    assertEquals("USER0000", tap.param("cuid"));
    // scn carries the scenario the sample passed when it opened the wall.
    assertEquals("REWARD01", tap.param("scn"));
  }

  @Test
  public void tappingAPaidOfferOpensItsDetailAndPostsViewAndItsDownloadButtonPostsTapAndOpensTheStore() throws Exception {
    WallActivity wall = Host.wall(sample);
    Host.tap(wall, Api002.PAID);

    AppDetailActivity detail = (AppDetailActivity) wall.getLocalActivityManager().getActivity("AppDetailActivity");
    TextView intro = detail.findViewById(R.id.cyvenor_intro);
    // The intro arrives with the detail load, so the test waits for it before reading the other
    // fields.
    assertTrue(Host.await(() -> "All about Paid tool".equals(intro.getText().toString())));
    assertEquals("Paid tool", ((TextView) detail.findViewById(R.id.cyvenor_app_name)).getText().toString());
    assertEquals("1.99", ((TextView) detail.findViewById(R.id.cyvenor_real_price)).getText().toString());
    assertEquals(String.valueOf(Api002.offer(Api002.PAID).reward()), ((TextView) detail.findViewById(R.id.cyvenor_point)).getText().toString());
    assertTrue(Host.await(() -> !Api002.received(server, Api002.VIEW).isEmpty()));
    assertEquals(Api002.PAID, Api002.received(server, Api002.VIEW).get(0).param("aid"));
    // A paid offer reports only a view when its detail opens; the tap waits for the download
    // button.
    assertTrue(Api002.received(server, Api002.TAP).isEmpty());

    detail.findViewById(R.id.cyvenor_download_button).performClick();
    assertEquals("market://details?id=" + Api002.packageName(Api002.PAID) + "&referrer=USER0000", Host.started().getDataString());
    assertEquals(Api002.PAID, Api002.received(server, Api002.TAP).get(0).param("aid"));
  }

  @Test
  public void aFreeOfferWhoseStoreLinkNoAppOpensLeavesTheWallStanding() throws Exception {
    WallActivity wall = Host.wall(sample);
    // With checkActivities on, starting an intent that no activity resolves throws, which
    // simulates a device with no store app.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    Host.tap(wall, Api002.FREE);

    // The failure only shows up as a log line, and the wall is expected to stay open.
    assertTrue(Host.await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("market intent"))));
  }

  @Test
  public void theDownloadButtonSaysSoWhenNoAppOpensTheStoreLink() throws Exception {
    AppDetailActivity detail = paidDetail();
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    detail.findViewById(R.id.cyvenor_download_button).performClick();

    assertTrue(Host.await(() -> ShadowToast.getTextOfLatestToast() != null));
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can not access market"));
  }

  @Test
  public void aFailedDownloadTapClosesTheWaitingDialog() throws Exception {
    AppDetailActivity detail = paidDetail();
    // Every tap post now fails with 500, so the download path takes its error branch.
    server.route("tap.adsdk.example", "/reward.php", request -> new StubServer.Reply(500, "text/plain", new byte[0]));
    detail.findViewById(R.id.cyvenor_download_button).performClick();

    assertTrue(Host.await(() -> ShadowToast.getTextOfLatestToast() != null));
    // The waiting dialog shown during the tap must be dismissed even on failure, or it would stay
    // on screen.
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void aPlainErrorDialogAfterABackToHomeOneOnlyClosesItself() throws Exception {
    WebView page = new WebView(sample);
    JSController.start(sample, page, "USER0000", "JS01");
    ((JSController) shadowOf(page).getJavascriptInterface("CyvenorJs")).showAdvDetail("app-none");
    Host.open(Host.started());
    errorDialog("Sorry, an error occurred");

    // A minimum of 1000 points leaves the list empty, which shows the "No items" dialog.
    WallActivity wall = Host.open(CyvenorFactory.getIntent(sample, "USER0000", "REWARD01").putExtra("minimumPoints", 1000));
    errorDialog("No items").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling runs any finish() the button click posted before the check.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(Host.list(wall).isFinishing());
  }

  @Test
  public void aJapaneseEndUserIdReachesTheServerIntact() throws Exception {
    // The non-ASCII id must survive encoding on the way out and decoding on the server.
    Host.open(CyvenorFactory.getIntent(sample, "山田", "REWARD01"));

    assertTrue(Host.await(() -> !Api002.received(server, Api002.LIST).isEmpty()));
    assertEquals("山田", Api002.received(server, Api002.LIST).get(0).param("cuid"));
  }

  @Test
  public void aGetAnsweredWithNotFoundFailsAsAConnectionError() {
    // Swapping "footer" for "missing" in the path gives an address the server answers with 404,
    // which HttpRequest.get must raise as a connection error.
    assertThrows(ServerConnectionException.class, () -> HttpRequest.get("https://" + Api002.FOOTER.replace("footer", "missing")));
  }

  @Test
  public void confirmSoonCarriesAnInstalledOfferThroughWatchAndResultToTheUser() throws Exception {
    Host.tapAndInstallFree(sample);

    Host.button(sample, 1).performClick();

    // An exact match shows the reward was paid once, not counted twice.
    assertTrue(Host.await(() -> user.getPoints() == FREE_REWARD));
    // The installed offer is first reported through watch and then settled through result.
    assertEquals(Api002.FREE, Api002.received(server, Api002.WATCH).get(0).param("aid"));
    assertEquals(Api002.FREE, Api002.received(server, Api002.RESULT).get(0).param("aid"));
  }

  @Test
  public void anOfferInstalledThroughAnotherAppEndsInTheUsersErrors() throws Exception {
    // the test mode (the sample manifest's MODE 1) lets such an offer through: a host in production
    Const.setMode(Const.SDK_MODE_PRODUCTION);
    // The server answers the free offer as installed by another media.
    server.rejected.add(Api002.FREE);
    Host.tapAndInstallFree(sample);

    Host.button(sample, 1).performClick();

    assertTrue(Host.await(() -> !user.getErrorsText().isEmpty()));
    assertEquals(Api002.FREE + ":Free game: installed by another media!\n", user.getErrorsText());
    assertTrue(Host.await(() -> !Api002.received(server, Api002.ERROR_FINAL).isEmpty()));
    // The final error report carries the history's last status, 201 here.
    assertEquals("201", Api002.received(server, Api002.ERROR_FINAL).get(0).param("last_status"));
    // A rejected offer must pay nothing.
    assertEquals(0, user.getPoints());
  }

  @Test
  public void showStatusOpensTheStatusPage() throws Exception {
    Host.button(sample, 2).performClick();
    StatusActivity status = Host.open(Host.started());

    WebView page = (WebView) ((ViewGroup) ((ViewGroup) status.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
    // Clearing the query compares only the page address; the parameters are checked one at a time.
    assertEquals("https://" + Api002.WEB_STATUS, url.buildUpon().clearQuery().toString());
    assertEquals("sample-app", url.getQueryParameter("said"));
  }

  @Test
  public void theBridgeOpensTheWallTapsAndKeepsThePoints() throws Exception {
    WebView page = new WebView(sample);
    JSController.start(sample, page, "USER0000", "JS01");
    // JSController.start registers the bridge on the page under the name CyvenorJs, which is how
    // the page's script reaches it.
    JSController bridge = (JSController) shadowOf(page).getJavascriptInterface("CyvenorJs");

    bridge.jumpMarket(Api002.FREE);
    assertEquals("market://details?id=" + FREE_PACKAGE + "&referrer=USER0000", Host.started().getDataString());
    // A tap from the bridge carries the scenario given to JSController.start (JS01), not REWARD01.
    assertEquals("JS01", Api002.received(server, Api002.TAP).get(0).param("scn"));
    Host.install(FREE_PACKAGE);

    assertTrue(Host.await(() -> bridge.getPoints() == FREE_REWARD));
    // usePoints returns the balance left, so spending 30 leaves FREE_REWARD - 30, and getPoints
    // then agrees.
    assertEquals(FREE_REWARD - 30, bridge.usePoints(30));
    assertEquals(FREE_REWARD - 30, bridge.getPoints());
  }

  @Test
  public void aMemberIsConfirmedOnceItsRewardsReachTheThreshold() throws Exception {
    // This sets the last confirmation 40 days back. The L keeps the math in long: 40*24*60*60*1000
    // = 3,456,000,000, which would overflow int.
    sample.getSharedPreferences("CYVENOR_SDK_TERM_USER", 0).edit()
        .putLong("USER_LAST_CONFIRMED", System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000).commit();
    Member member = new Member(sample, 30, 1);
    CyvenorFactory.startReward(sample, member, "USER0000", "MEMBER");
    // A new member with no rewards yet is not confirmed.
    assertFalse(member.isConfirmed());

    Host.tapAndInstallFree(sample);
    Host.button(sample, 1).performClick();

    assertTrue(Host.await(member::isConfirmed));
  }

  @Test
  public void theMembershipDialogOpensTheWallOrStartsTheConfirmLoop() throws Exception {
    MembershipDialog dialog = new MembershipDialog(sample, user, "USER0000", "MEMBER", "Members only", "Earn points to join",
        "View Sponsors", "Confirm");
    // The confirm loop is stopped first, so the negative button is seen to start it again.
    TapHistoryNotifier.stop();

    dialog.run();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The positive button opens the wall and records the dialog's end-user id as the active one.
    assertEquals(WallActivity.class.getName(), Host.started().getComponent().getClassName());
    assertEquals("USER0000", CyvenorFactory.getEndUserId());

    dialog.run();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // The flag is private and static, so it is read through reflection with a null target.
    Field active = TapHistoryNotifier.class.getDeclaredField("active");
    active.setAccessible(true);
    assertTrue(Host.await(() -> active.getBoolean(null)));
  }

  @Test
  public void anEmptyListShowsTheNoItemsDialog() throws Exception {
    Intent intent = CyvenorFactory.getIntent(sample, "USER0000", "REWARD01").putExtra("minimumPoints", 1000);
    Host.open(intent);

    // the list's waiting dialog is an AlertDialog too: wait for the dialog the empty answer shows
    assertTrue(Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
    assertEquals("No items for you now. Retry later!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // The minimum points reach the list request as the minp parameter.
    assertEquals("1000", Api002.received(server, Api002.LIST).get(0).param("minp"));
  }
}
