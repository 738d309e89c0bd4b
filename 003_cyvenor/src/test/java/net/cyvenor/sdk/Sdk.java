/*
 * Holds the shared test plumbing. server() and reset() run in each test's setUp, and the helpers
 * wrap the SDK's entry points the way a host and its page call them. server() puts the bootstrap
 * answer back to OK with an expire of 3600000 ms (one hour), undoing tests that change them.
 * reset() clears Factory's initialized flag and TapReporter's static instance by reflection, and
 * zeroes the settings' expire time so the next use fetches them again. Every wait goes through
 * await, which polls while idling the main looper.
 */
package net.cyvenor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;

import stubs.Api003;
import stubs.StubServer;

/** Test helper: starts the stand-in and puts the SDK's static state back between tests. */
final class Sdk {

  private Sdk() {
  }

  static StubServer server() throws Exception {
    StubServer server = Api003.start();
    server.clear();
    Api003.bootstrapResult = "OK";
    Api003.expire = "3600000";
    return server;
  }

  /** Forgets an earlier initialization and the loaded settings. */
  static void reset() throws Exception {
    Field initialized = Factory.class.getDeclaredField("initialized");
    initialized.setAccessible(true);
    initialized.setBoolean(null, false);
    // An expire time of 0 lies in the past, so SettingsLoader fetches the settings again on its
    // next use.
    SettingsLoader.setExpireTime(0);
    Field reporter = TapReporter.class.getDeclaredField("instance");
    reporter.setAccessible(true);
    // Setting instance to null makes the next use start from a fresh TapReporter instead of the
    // previous test's.
    reporter.set(null, null);
  }

  /** A host's Receiver: keeps the points it is given (unless told to refuse) and the failed offers. */
  static final class Points implements Receiver {
    volatile int points;
    volatile boolean refuse;
    /**
     * The list is safe to add to from the SDK's threads while the test thread reads it.
     */
    final List<Offer> errors = new CopyOnWriteArrayList<Offer>();

    @Override
    public boolean retrieve(int rewardUser, Offer offer) {
      // When refuse is set, the points stay unchanged and retrieve returns false.
      points += refuse ? 0 : rewardUser;
      return !refuse;
    }

    @Override
    public boolean finalizeOnError(Offer offer) {
      errors.add(offer);
      return true;
    }
  }

  /** The next activity the host started, waited for. */
  static Intent started(Activity host) throws Exception {
    Intent[] next = new Intent[1];
    // The one-element array lets the lambda pass the intent out. getNextStartedActivity removes
    // what it returns, so each call yields the next intent.
    await(() -> (next[0] = shadowOf(host).getNextStartedActivity()) != null);
    return next[0];
  }

  /** Opens the offer wall as a host does, and gives the WallActivity it started. */
  static WallActivity openWall(Activity host) throws Exception {
    Factory.launchOfferWall(host, "user-1", "scn-1");
    // Robolectric only records the started intent, so the wall is built from it here.
    return Robolectric.buildActivity(WallActivity.class, started(host)).setup().get();
  }

  static WebView webView(Activity wall) {
    // The wall gives its WebView the id 1, and that is how it is found.
    return wall.findViewById(1);
  }

  /** The JavaScript bridge the wall gave its page. */
  static JSController bridge(Activity wall) {
    return (JSController) shadowOf(webView(wall)).getJavascriptInterface(Const.JSC_OBJECT_NAME);
  }

  /** Taps the list page's offer with that app id (its jumpMarket call) and waits until it is queued. */
  static void tap(Activity wall, String appId) throws Exception {
    Intent intent = wall.getIntent();
    JSController bridge = bridge(wall);
    Api003.Offer offer = Api003.offer(appId);
    bridge.jumpMarket(offer.name(), offer.campaign(), appId, offer.packageName(), offer.jumpUrl(), 0,
        intent.getStringExtra("cuid"), intent.getStringExtra("scn"), true, "");
    // Matching the quoted app id keeps, for example, "app-1" from matching inside "app-10".
    await(() -> bridge.getQueueUsingJSON().contains("\"" + appId + "\""));
  }

  /** Installs the package of the offer with that app id on the device. */
  static void install(String appId) {
    PackageInfo info = new PackageInfo();
    info.packageName = Api003.offer(appId).packageName();
    // The package manager comes from Factory.currentActivity, so this needs the SDK to have a
    // current activity set.
    shadowOf(Factory.currentActivity.getPackageManager()).installPackage(info);
  }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      // Idling runs what the SDK posted to the main looper. Without it, those posts would not run
      // while the test thread polls.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return true;
      }
      // Sleeps 20 ms between checks, so the ten-second limit allows up to about 500 polls.
      Thread.sleep(20);
    }
    return false;
  }
}
