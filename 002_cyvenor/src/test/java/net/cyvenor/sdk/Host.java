/*
 * Static helpers for the 002_cyvenor tests. server starts Api002 and forgets its requests, and
 * reset puts the SDK back unstarted. The navigation helpers press the sample screen's buttons,
 * build the activities those presses start, and reach the AppListActivity embedded in
 * WallActivity. Waiting is done by await, which runs the main looper until a condition holds.
 * closeDialogs must run while the activities still exist.
 */
package net.cyvenor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import net.cyvenor.util.ErrorDialog;
import net.cyvenor.util.Waiting;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.Api002;
import stubs.StubServer;

/** Test helper: the stand-in, the sample host screen, and the SDK's static state put back between tests. */
final class Host {

  private Host() {
  }

  /** Starts the stand-in (its answers registered again) and forgets what it received. */
  static StubServer server() throws Exception {
    StubServer server = Api002.start();
    server.clear();
    return server;
  }

  /** Puts the SDK back unstarted: no factory state, no tap queue or confirm loop, no reward settings. */
  static void reset() throws Exception {
    // With both fields null, getStartedAppInformation throws again until the next startReward.
    CyvenorFactory.activeActivity = null;
    CyvenorFactory.activeAppInformation = null;
    TapHistoryNotifier.stop();
    // the loops and report passes earlier tests started sleep or wait on; end them
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      for (StackTraceElement frame : thread.getStackTrace()) {
        if (frame.getClassName().startsWith(TapHistoryNotifier.class.getName() + "$")) {
          thread.interrupt();
          break;
        }
      }
    }
    set(TapHistoryNotifier.class, "singletonInstance", null);
    set(DaoReward.class, "singleInstance", null);
    WallActivity.clearWallActivityViewHistory();
    // The wall's LocalActivityManager starts its list through ActivityThread.startActivityNow,
    // which under this flag asks the package manager a question Robolectric cannot answer
    FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
    flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
    set(Flags.class, "FEATURE_FLAGS", flags);
  }

  /** Closes the dialogs a test left open, while its activities still stand. */
  static void closeDialogs() {
    Waiting.dismiss();
    ErrorDialog.dismissAndRemoveListDialog();
    // Idling runs the dismissals posted to the main looper before the test tears down.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void set(Class<?> type, String name, Object value) throws Exception {
    // Only static fields work here, since the value is set with a null target.
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  /** The sample host screen, started (its onResume starts the SDK). */
  static SampleActivity sample() {
    return Robolectric.buildActivity(SampleActivity.class).setup().get();
  }

  /** One of the sample screen's three buttons: 0 offer wall, 1 confirm soon, 2 status. */
  static Button button(SampleActivity sample, int index) {
    ViewGroup content = sample.findViewById(android.R.id.content);
    // The buttons are the children, in order, of the first view under the content.
    return (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
  }

  /** The next activity started, waited for. */
  static Intent started() throws Exception {
    Intent[] next = new Intent[1];
    await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
    return next[0];
  }

  /** Builds the activity an intent names, as the system would start it. */
  @SuppressWarnings("unchecked")
  static <T extends Activity> T open(Intent intent) throws Exception {
    // The activity class comes from the intent's component, and the intent is passed on so its
    // extras reach the activity.
    Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Presses "Launch offer wall" and gives the wall, its list loaded. */
  static WallActivity wall(SampleActivity sample) throws Exception {
    button(sample, 0).performClick();
    WallActivity wall = open(started());
    // The list loads asynchronously, so the wall is returned only once its adapter has at least
    // one item.
    await(() -> list(wall).getListAdapter().getCount() > 0);
    return wall;
  }

  /** The list the wall shows inside it. */
  static AppListActivity list(WallActivity wall) {
    return (AppListActivity) wall.getLocalActivityManager().getActivity("AppListActivity");
  }

  /** Taps the listed offer with that app id. */
  static void tap(WallActivity wall, String appId) {
    AppListActivity list = list(wall);
    // Searches by app id and clicks that row with position and id both equal to the index; throws
    // AssertionError if the id is not listed.
    for (int i = 0; i < list.getListAdapter().getCount(); i++) {
      if (appId.equals(((DaoApp) list.getListAdapter().getItem(i)).getAppId())) {
        list.getListView().performItemClick(null, i, i);
        return;
      }
    }
    throw new AssertionError(appId + " is not listed");
  }

  /** Opens the wall, taps the free offer and installs it; gives the ACTION_VIEW intent. */
  static Intent tapAndInstallFree(SampleActivity sample) throws Exception {
    // The package is installed only after the tap and its view intent, so the SDK sees it missing
    // at tap time and installed afterwards.
    tap(wall(sample), Api002.FREE);
    Intent view = started();
    install(Api002.packageName(Api002.FREE));
    return view;
  }

  static void install(String packageName) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
  }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  static boolean await(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return true;
      }
      Thread.sleep(20);
    }
    return false;
  }
}
