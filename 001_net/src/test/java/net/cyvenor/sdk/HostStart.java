/*
 * Runs the whole host flow in one test and prints each step instead of asserting, so its output is
 * read rather than checked. The flow starts the stub API, builds HostActivity and delivers the
 * install referrer. It then opens the wall, taps an offer through the bridge, installs the app,
 * reports, shows the featured dialog and sends the action. Where the SDK works in the background
 * it waits with Sdk.await, and at the end it lists every recorded request with chosen parameters
 * and the points held.
 */
package net.cyvenor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Api001;
import stubs.StubServer;

/**
 * The start of 001_net: the example host (HostActivity) under Robolectric, with the stand-in up,
 * getting its install referrer and pressing its buttons in turn, printing what happened. Run only
 * when named: mvn -B -q -pl 001_net -am test -Dtest=HostStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {

  @Test
  public void start() throws Exception {
    StubServer server = Api001.start();
    HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
    System.out.println("initialized: " + Factory.isInitialized());
    // The store delivers the install referrer; the tracker then posts the install event.
    host.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "LINE-host-referrer"));
    // Polls until the server has recorded the tracker's request, since the tracker posts from the
    // background.
    Sdk.await(() -> !server.received("/v1/cv").isEmpty());

    host.offerWall.performClick();
    Intent intent = Sdk.started(host);
    System.out.println("started: " + intent.getComponent().getClassName() + " cuid=" + intent.getStringExtra("cuid") + " scn=" + intent.getStringExtra("scn"));
    // Under Robolectric performClick only records the started intent, so the wall is built by hand
    // from that intent with its cuid and scn.
    WallActivity wall = Robolectric.buildActivity(WallActivity.class, intent).setup().get();
    System.out.println("WebView loaded: " + shadowOf(Sdk.webView(wall)).getLastLoadedUrl());

    // The user taps the page's offer (its button calls the bridge) and installs the app.
    Sdk.bridge(wall).jumpMarket("campaign-1", "app-1", HostActivity.USER, "host");
    System.out.println("opened: " + Sdk.started(wall).getDataString());
    Sdk.install("app-1");
    host.installReport.performClick();
    // The report and the reward run in the background, so the points are awaited rather than read
    // at once.
    Sdk.await(() -> host.receiver.points > 0);

    host.featuredApp.performClick();
    System.out.println("featured dialog showing: " + Sdk.featuredDialog().isShowing());
    host.sendAction.performClick();
    // The action's install report is the last request awaited before the recorded list is printed.
    Sdk.await(() -> !server.received("/advertReportInstall").isEmpty());

    System.out.println("the stand-in received:");
    for (StubServer.Request request : server.received()) {
      StringBuilder line = new StringBuilder("  " + request.method + " " + request.host + request.path);
      for (String name : new String[] {"mode", "said", "cuid", "scn", "aid", "campaign", "action", "digest"}) {
        // Parameters a request lacks are left out of its line.
        line.append(request.param(name) == null ? "" : " " + name + "=" + request.param(name));
      }
      System.out.println(line);
    }
    System.out.println("points held by the Receiver: " + host.receiver.points);
  }
}
