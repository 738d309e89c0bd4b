/*
 * Drives the sample host screen from start to finish and prints each step without asserting
 * anything. It opens the offer wall and lists its offers, taps and installs the free offer,
 * confirms it until the user holds points, and opens the status page. It then prints every request
 * the stub server recorded. The steps must run in this order: the confirm only pays out because
 * the free offer was tapped and installed first.
 */
package net.cyvenor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Api002;
import stubs.StubServer;

/**
 * The start of 002_cyvenor: its sample host screen SampleActivity under Robolectric, with the
 * stand-in up, pressing its three buttons in turn and printing what happened. Run only when named:
 * mvn -B -q -pl 002_cyvenor -am test -Dtest=HostStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {

  @Test
  public void start() throws Exception {
    StubServer server = Host.server();
    // After reset the SDK is uninitialized (RulesTest shows getIntent then throws), so the sample
    // screen created next is what starts it for this run.
    Host.reset();
    SampleActivity sample = Host.sample();
    // This is the same object the SDK reports rewards to (SampleActivityTest checks this), so its
    // points show what the confirm step paid.
    User user = User.getInstance(sample, "Default");
    System.out.println("SampleActivity started; SDK started for app " + CyvenorFactory.activeAppInformation.getApplicationId());

    // "Launch offer wall": the wall and its list; the user taps the free offer and installs it.
    WallActivity wall = Host.wall(sample);
    System.out.println("opened: " + wall.getClass().getSimpleName() + " showing " + Host.list(wall).getClass().getSimpleName());
    TextView title = wall.findViewById(R.id.cyvenor_app_title);
    // The title fills in only after the reward settings load, so printing it earlier would print
    // an empty line.
    Host.await(() -> title.length() > 0);
    // The title holds a newline, for example "Rewards for sample-app\n[Running TEST MODE]", and
    // that newline is flattened so the offer prints on one line.
    System.out.println("  title: " + title.getText().toString().replace('\n', ' '));
    for (int i = 0; i < Host.list(wall).getListAdapter().getCount(); i++) {
      DaoApp app = (DaoApp) Host.list(wall).getListAdapter().getItem(i);
      System.out.println("  offer: " + app.getAppId() + " \"" + app.getAppName() + "\" " + app.getPoint() + " points, price " + app.getPrice());
    }
    Host.tap(wall, Api002.FREE);
    // A free offer opens its jump URL straight away, so the last started intent is the store view.
    Intent view = Host.started();
    System.out.println("tapped " + Api002.FREE + ": opened " + view.getAction() + " " + view.getDataString());
    // The package is marked installed so that the confirm step finds the tapped offer on the
    // device.
    Host.install(Api002.packageName(Api002.FREE));

    // "Confirm soon!": the installed offer is reported and the user rewarded.
    Host.button(sample, 1).performClick();
    // Without this wait the status page and the request dump could run before the reward arrives.
    Host.await(() -> user.getPoints() > 0);

    // "Show status": the status page.
    Host.button(sample, 2).performClick();
    StatusActivity status = Host.open(Host.started());
    // The WebView sits two levels under the content view, so this chain of casts breaks if that
    // layout changes.
    WebView page = (WebView) ((ViewGroup) ((ViewGroup) status.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    // The query string is cut to "?..." so only the page address prints.
    System.out.println("opened: StatusActivity loading " + shadowOf(page).getLastLoadedUrl().replaceFirst("\\?.*", "?..."));

    System.out.println("the stand-in received:");
    for (StubServer.Request request : server.received()) {
      // Requests that carry no aid print without the aid suffix.
      String aid = request.param("aid");
      System.out.println("  " + request.method + " " + request.host + request.path + (aid == null ? "" : " aid=" + aid));
    }
    System.out.println("points User holds: " + user.getPoints());
    Host.closeDialogs();
  }
}
