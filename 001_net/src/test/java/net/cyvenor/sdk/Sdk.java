/*
 * Static helpers for the 001_net tests. server() starts Api001, forgets earlier requests and puts
 * its public fields back. reset() clears Factory's initialized flag by reflection, drops the
 * settings expiry and stops the tracker. The remaining helpers find started intents, the screen's
 * WebView, its bridge and the featured dialog by running Robolectric's main looper through await.
 * Tests call server and reset before Factory.initialize, and install only after it, because
 * install reads Factory.activity.
 */
package net.cyvenor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import jp.quatenex.line.freecoin.sdk.LineTracker;

import stubs.Api001;
import stubs.StubServer;

/** Test helper: starts the stand-in and puts the SDK's static state back between tests. */
final class Sdk {

  private Sdk() {
  }

  static StubServer server() throws Exception {
    StubServer server = Api001.start();
    server.clear();
    Api001.checklistFile = null;
    // Tests change these fields, so each test starts from the same checklist, version and timeout
    // values.
    Api001.latestVersion = "2.1.2";
    Api001.webViewTimeOut = 30000;
    return server;
  }

  /** Forgets an earlier initialization, the loaded settings and the tracker. */
  static void reset() throws Exception {
    Field initialized = Factory.class.getDeclaredField("initialized");
    initialized.setAccessible(true);
    // With the static flag false, the next Factory.initialize runs its setup again.
    initialized.setBoolean(null, false);
    ServerSettings.setExpireDate(null);
    LineTracker.getInstance();
    LineTracker.stopTracker();
  }

  /** The next activity the activity started, waited for. */
  static Intent started(Activity activity) throws Exception {
    Intent[] next = new Intent[1];
    // The one-element array lets the lambda hand back the intent; on timeout the result is null.
    await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
    return next[0];
  }

  /** The WebView an SDK screen shows (the first view down its content). */
  static WebView webView(Activity activity) {
    View view = activity.findViewById(android.R.id.content);
    // Walks down first children only, so the WebView must be the first view at every level under
    // the content.
    while (!(view instanceof WebView)) {
      view = ((ViewGroup) view).getChildAt(0);
    }
    return (WebView) view;
  }

  /** The JavaScript bridge the screen gave its page. */
  static JSController bridge(Activity activity) {
    return (JSController) shadowOf(webView(activity)).getJavascriptInterface(Const.JSC_OBJECT_NAME);
  }

  /** Installs the offer's package on the device. */
  static void install(String appId) {
    PackageInfo info = new PackageInfo();
    info.packageName = Api001.offer(appId).packageName();
    shadowOf(Factory.activity.getPackageManager()).installPackage(info);
  }

  /**
   * Waits for the featured dialog FeaturedAppDialog.show builds, then plays the WebView's part
   * (Robolectric's loads nothing) by finishing its page load, on which the dialog shows itself.
   */
  static Dialog featuredDialog() throws Exception {
    Field field = FeaturedAppDialog.class.getDeclaredField("dialog");
    field.setAccessible(true);
    await(() -> field.get(null) != null);
    Dialog dialog = (Dialog) field.get(null);
    // The dialog's WebView is looked up by id 1.
    WebView page = dialog.findViewById(1);
    shadowOf(page).getWebViewClient().onPageFinished(page, null);
    return dialog;
  }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  static boolean await(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      // Each pass runs the pending main-looper tasks, checks the condition, then sleeps 20 ms so
      // background threads can progress; after ten seconds it returns false.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return true;
      }
      Thread.sleep(20);
    }
    return false;
  }
}
