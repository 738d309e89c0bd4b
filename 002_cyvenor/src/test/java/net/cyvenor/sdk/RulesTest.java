/*
 * Checks the rules under the jobs, one at a time, against stub answers set per test. It covers how
 * each server answer moves a tap history's status, how list rows are parsed, tap de-duplication,
 * reloading reward settings, report retries, error text, the start order and membership counting.
 * Tap histories are built straight from JSON, the same way the queue stores them, so a status can
 * be tested without going through the screens. Const.setMode switches between production and test
 * handling where a test needs it.
 */
package net.cyvenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Api002;
import stubs.StubServer;

/** The rules the jobs rest on: status moves on each server answer, list parsing, tap de-duplication, reward settings, report retries, errors, the start order, membership. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

  private static final String FREE_PACKAGE = Api002.packageName(Api002.FREE);

  private StubServer server;
  private SampleActivity sample;

  @Before
  public void setUp() throws Exception {
    server = Host.server();
    Host.reset();
    sample = Host.sample();
  }

  @After
  public void tearDown() {
    Host.closeDialogs();
  }

  /** Makes the stand-in answer that text on an endpoint (host + path) until the next test. */
  private void answer(String endpoint, String text) {
    // For example, "tap.adsdk.example/reward.php" splits into host "tap.adsdk.example" and path
    // "/reward.php". An endpoint with no slash would throw, since indexOf returns -1.
    int slash = endpoint.indexOf('/');
    server.route(endpoint.substring(0, slash), endpoint.substring(slash), request -> StubServer.Reply.text(text));
  }

  /** A history of the free offer, as the queue stores it, at that status after that answer. */
  private TapHistory history(int status, String lastResponse) throws Exception {
    // rewardEndUser and sdkFlag start at 0, and createTime is now, so each history is fresh.
    return new TapHistory(sample, new JSONObject().put("appId", Api002.FREE).put("appName", "Free game").put("packageName", FREE_PACKAGE)
        .put("scenario", "S").put("createTime", System.currentTimeMillis()).put("rewardEndUser", 0).put("tapStatus", status)
        .put("sdkFlag", 0).put("lastResponse", lastResponse));
  }

  @Test
  public void tapAndWatchAnswersOtherThanOkKeepOrRetryTheOffer() throws Exception {
    answer(Api002.TAP, "NG");
    TapHistory refused = new TapHistory(sample, CyvenorFactory.getDaoApp(Api002.FREE), "USER0000", "S");
    // An answer other than OK makes doTap return false, and the history stays before logging so it
    // can be tapped again.
    assertFalse(refused.doTap(CyvenorFactory.activeAppInformation));
    assertEquals(TapHistory.STATUS_BEFORE_LOGGING, refused.getStatus());

    // not installed yet: nothing is sent and the status stays
    TapHistory waiting = history(TapHistory.STATUS_BEFORE_INSTALLING, "");
    // Without the package installed, doNotify returns false before sending anything.
    assertFalse(waiting.doNotify(CyvenorFactory.activeAppInformation));
    assertEquals(TapHistory.STATUS_BEFORE_INSTALLING, waiting.getStatus());
    assertTrue(Api002.received(server, Api002.WATCH).isEmpty());

    Host.install(FREE_PACKAGE);
    // in the test mode an install through another app still moves on
    String[][] answers = {{"busy", "12"}, {"e012-01-007", "21"}};
    for (String[] watch : answers) {
      answer(Api002.WATCH, watch[0]);
      TapHistory history = history(TapHistory.STATUS_BEFORE_INSTALLING, "");
      assertFalse(history.doNotify(CyvenorFactory.activeAppInformation));
      // The answer text is the message, so a failing row names its answer; busy must give 12 and
      // the other code 21.
      assertEquals(watch[0], Integer.parseInt(watch[1]), history.getStatus());
      // The raw answer is kept as the error code for the user's error list.
      assertEquals(watch[0], history.getErrorCode());
    }
  }

  @Test
  public void aTappedPaidOfferReloadedFromThePreferencesIsNotReportedWithin15MinutesOfItsInstall() throws Exception {
    CyvenorFactory.sendDownloadTap(CyvenorFactory.getDaoApp(Api002.PAID));
    Host.install(Api002.packageName(Api002.PAID));

    // The history is rebuilt from the stored JSON queue, the form the SDK reads after a restart.
    TapHistory reloaded = new TapHistory(sample, new JSONObject(TapHistoryNotifier.getQueueUsingJSONFormat()).getJSONObject(Api002.PAID));
    // The install has just happened, so the report is held back and nothing reaches watch.
    assertFalse(reloaded.doNotify(CyvenorFactory.activeAppInformation));
    assertEquals(TapHistory.STATUS_BEFORE_INSTALLING, reloaded.getStatus());
    assertTrue(Api002.received(server, Api002.WATCH).isEmpty());
  }

  @Test
  public void resultAnswersMoveTheStatusAndSetTheRewards() throws Exception {
    Const.setMode(Const.SDK_MODE_PRODUCTION);
    String[][] answers = {{"FN:0:0", "31", "0"}, {"e012-01-006:0:0", "202", "0"}, {"e012-01-007:0:0", "201", "0"},
        {"NG:0:0", "21", "0"}, {"OK", "21", "0"}};
    for (String[] result : answers) {
      // Each row holds an answer and the status it must lead to in production mode.
      assertEquals(result[0], Integer.parseInt(result[1]), confirm(result[0]).getStatus());
    }
    // the test mode takes any three-part answer as OK
    Const.setMode(Const.SDK_MODE_TEST);
    // Here the second field becomes the media's reward (20) and the third the user's (10).
    TapHistory history = confirm("NG:20:10");
    assertEquals(TapHistory.STATUS_BEFORE_RETRIEVE, history.getStatus());
    assertEquals(10, history.getRewardForUser());
    assertEquals(20, history.getRewardForMedia());
  }

  /** A history waiting for its result, after the stand-in answered that. */
  private TapHistory confirm(String result) throws Exception {
    answer(Api002.RESULT, result);
    TapHistory history = history(TapHistory.STATUS_BEFORE_CONFIRMATION_ON_DEVICE, "");
    history.doConfirm(CyvenorFactory.activeAppInformation);
    return history;
  }

  @Test
  public void listRowsUnderEightColumnsAndInstalledAppsAreLeftOut() throws Exception {
    // Rows are tab-separated. a2 has only seven columns and is dropped, a3's package is installed
    // and is dropped, and a1 and a4 remain.
    answer(Api002.LIST, String.join("\n",
        "a1\tEight columns\t10\t0\tS\t5\t1\tmarket://details?id=com.example.one",
        "a2\tSeven columns\t10\t0\tS\t5\t1",
        "a3\tInstalled\t20\t0\tS\t5\t1\tmarket://details?id=com.example.three\t\tPt\t1\tOpen it",
        "a4\tType unreadable\t30\t1.99\tS\t5\t1\tmarket://details?id=com.example.four\t\tPt\tx\tOpen it"));
    Host.install("com.example.three");

    AppListActivity list = Host.list(Host.wall(sample));

    List<String> listed = new ArrayList<String>();
    for (int i = 0; i < list.getListAdapter().getCount(); i++) {
      listed.add(((DaoApp) list.getListAdapter().getItem(i)).getAppId());
    }
    assertEquals(Arrays.asList("a1", "a4"), listed);
    DaoApp four = (DaoApp) list.getListAdapter().getItem(1);
    // Even with x in its row, a4 stays listed and reads type 1.
    assertEquals(1, four.getAppType());
    assertEquals("com.example.four", four.getPackageName());
    assertEquals("Open it", four.getOutcomeCondition());
  }

  @Test
  public void anOfferAlreadyQueuedIsNotTappedAgainUntilItsStatusIsReset() throws Exception {
    DaoApp app = CyvenorFactory.getDaoApp(Api002.FREE);
    CyvenorFactory.sendDownloadTap(app);
    // The offer is already queued, so the second tap sends nothing.
    CyvenorFactory.sendDownloadTap(app);
    assertEquals(1, Api002.received(server, Api002.TAP).size());

    CyvenorFactory.resetAllHistoryStatus();
    CyvenorFactory.sendDownloadTap(app);
    assertEquals(2, Api002.received(server, Api002.TAP).size());
    // The queue is keyed by offer, so the tap after the reset replaces the entry instead of adding
    // one.
    assertEquals(1, new JSONObject(TapHistoryNotifier.getQueueUsingJSONFormat()).length());
  }

  @Test
  public void getIntentBeforeStartRewardThrows() throws Exception {
    // Resetting again undoes the start done by the sample screen in setUp.
    Host.reset();
    assertThrows(UninitializedException.class, () -> CyvenorFactory.getIntent(sample, "USER0000", "REWARD01"));
  }

  @Test
  public void rewardSettingsThatFailedToLoadAreLoadedAgain() throws Exception {
    answer(Api002.REWARD_INFO, "busy");
    // The first load fails, and the failed result must not be kept, or the next call could not
    // succeed.
    assertThrows(Exception.class, CyvenorFactory::getRewardInfo);
    answer(Api002.REWARD_INFO, "{\"apps_title\":\"Rewards\"}");
    assertEquals("Rewards", CyvenorFactory.getRewardInfo().getAppsTitle());
  }

  @Test
  public void aFailingViewReportIsRetriedAtEverLongerIntervals() throws Exception {
    // Every view report now fails with 500.
    server.route("view.adsdk.example", "/", request -> new StubServer.Reply(500, "text/plain", new byte[0]));
    CyvenorFactory.sendView(Api002.FREE);
    // retried one minute after the first failure, then two minutes after the second
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
    // The first send fails at minute 0 and the retry at minute 1 fails again; the next retry falls
    // at minute 3, past the two idled, so exactly 2 requests arrive.
    assertEquals(2, Api002.received(server, Api002.VIEW).size());
  }

  @Test
  public void polledTrackingEntriesLeaveTheStoredList() {
    AppInformation info = CyvenorFactory.activeAppInformation;
    for (String aid : new String[] {"a1", "a2"}) {
      TrackingInfo tracking = new TrackingInfo(info);
      tracking.addParam("aid", aid);
      info.addTrackingInfo(tracking);
    }
    // Polling returns entries in the order they were added and removes each one.
    assertTrue(info.pollTrackingInfo().toLineString().contains("aid=a1"));
    assertTrue(info.pollTrackingInfo().toLineString().contains("aid=a2"));
    // Once the list is empty, polling gives null.
    assertNull(info.pollTrackingInfo());
  }

  @Test
  public void theUsersErrorsReadNewestFirstByStatus() throws Exception {
    // A separate user name keeps these errors apart from the default user's.
    User user = User.getInstance(sample, "Errors");

    user.finalizeOnError(history(TapHistory.STATUS_BEFORE_INSTALLING_RETRY, "busy"));
    user.finalizeOnError(history(TapHistory.STATUS_ERROR_INSTALLED_DUPLICATED, "e012-01-006:0:0"));
    user.finalizeOnError(history(TapHistory.STATUS_ERROR_INSTALLED_BY_ANOTHER_APP, "e012-01-007"));

    // The newest error comes first, and each line shows the offer id, its name and the text for
    // its status.
    assertEquals(Arrays.asList(Api002.FREE + ":Free game: installed by another media!", Api002.FREE + ":Free game: already installed!",
        Api002.FREE + ":Free game: error 12:busy"), user.getErrorTextLineList());
  }

  @Test
  public void aMemberCountsRewardsUpToItsThresholdAndThenStartsOver() {
    sample.getSharedPreferences("CYVENOR_SDK_TERM_USER", 0).edit()
        .putLong("USER_LAST_CONFIRMED", System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000).commit();
    // 30 and 2 match what this test passes on each start; the stored confirmation time is set 40
    // days back above.
    Member first = new Member(sample, 30, 2);
    // One reward is below the threshold of 2, so the first retrieve does not confirm.
    assertFalse(first.retrieve(100, null));
    assertFalse(first.isConfirmed());

    // the count is kept for the next start
    Member later = new Member(sample, 30, 2);
    // The count was stored, so this second reward reaches 2 and confirms.
    assertTrue(later.retrieve(100, null));
    assertTrue(later.isConfirmed());
    // After confirming, the count starts over, so one more reward is again short.
    assertFalse(new Member(sample, 30, 2).retrieve(100, null));
  }
}
