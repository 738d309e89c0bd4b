/*
 * Scripts one pass through the host: initialize, open the wall, tap, install, report, send. It
 * waits on a visible effect before each next step, because the SDK does its work on worker threads
 * and posts to the main looper. Robolectric records started activities as intents instead of
 * launching them, so the test builds WallActivity itself from the intent the host started.
 */
package net.cyvenor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Api003;
import stubs.StubServer;

/**
 * The start of 003_cyvenor: the example host (HostActivity) under Robolectric, with the stand-in
 * up, pressing its buttons in turn and printing what happened. Run only when named:
 * mvn -B -q -pl 003_cyvenor -am test -Dtest=HostStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {

  @Test
  public void start() throws Exception {
    StubServer server = Api003.start();
    HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
    // launchOfferWall waits for initialization to end, so waiting here first keeps the click below
    // from blocking behind it.
    Sdk.await(Factory::isInitializationFinished);
    System.out.println("initialized: " + Factory.isInitializationFinished());

    host.offerWall.performClick();
    Intent intent = Sdk.started(host);
    System.out.println("started: " + intent.getComponent().getClassName() + " cuid=" + intent.getStringExtra("cuid") + " scn=" + intent.getStringExtra("scn"));
    WallActivity wall = Robolectric.buildActivity(WallActivity.class, intent).setup().get();
    System.out.println("WebView loaded: " + shadowOf(Sdk.webView(wall)).getLastLoadedUrl());

    // The user taps the page's offer (its button calls the bridge) and installs the app.
    Api003.Offer offer = Api003.offer("app-1");
    Sdk.tap(wall, offer.appId());
    System.out.println("opened: " + Sdk.started(wall).getDataString());
    Sdk.install(offer.appId());

    host.installReport.performClick();
    // Waits until the Receiver holds exactly the offer's ucur, which is the reward the install
    // report pays.
    Sdk.await(() -> host.receiver.points == offer.ucur());
    host.sendAction.performClick();
    // sendAction reports on its own thread, so without this wait the listing below could print
    // before advert_report_install arrives.
    Sdk.await(() -> !server.received("/api/advert_report_install").isEmpty());

    System.out.println("the stand-in received:");
    for (StubServer.Request request : server.received()) {
      System.out.println("  " + request.method + " " + request.path + " " + (request.form.isEmpty() ? request.query : request.form));
    }
    System.out.println("points held by the Receiver: " + host.receiver.points + " (the offer's ucur: " + offer.ucur() + ")");
  }
}
