/*
 * Every SDK call goes through run, which catches any exception and shows its message as a long
 * toast, so a failed initialize still leaves the screen with its four buttons. The buttons and the
 * receiver are kept in fields so that HostStart can click the buttons and read the points
 * afterwards.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.quatenex.line.freecoin.sdk.LineTracker;

/**
 * Example host app of 001_net (run under Robolectric by HostStart): it initializes the SDK in test
 * mode with a Receiver that keeps the points it is given, starts the conversion tracker, and offers
 * the SDK's jobs from its buttons. It uses only what the SDK gives a host.
 */
public class HostActivity extends Activity {

  static final String CLIENT_ID = "host-client-1";
  static final String APP_ID = "host-app-1";
  static final String APP_KEY = "host-key-1";
  static final String USER = "host-user";

  /** Keeps the points the SDK gives, and the offers it gives up on. */
  static final class Points implements Receiver {
    /**
     * volatile so that a thread polling points, such as Sdk.await in a test, sees each new total;
     * errors is a copy-on-write list for the same reason.
     */
    volatile int points;
    final List<Offer> errors = new CopyOnWriteArrayList<Offer>();

    @Override
    public boolean retrieve(int rewardUser, Offer offer) {
      points += rewardUser;
      return true;
    }

    @Override
    public boolean finalizeOnError(Offer offer) {
      errors.add(offer);
      return true;
    }
  }

  /** A button's job; the SDK's entry points throw checked exceptions. */
  interface Job {
    void run() throws Exception;
  }

  final Points receiver = new Points();
  Button offerWall;
  Button featuredApp;
  Button installReport;
  Button sendAction;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Initialization and prepare come first, before any button can be pressed. They run inside run
    // so that their checked exceptions become a toast.
    run(() -> {
      Factory.initialize(this, receiver, CLIENT_ID, APP_ID, APP_KEY, Const.SDK_MODE_TEST);
      FeaturedAppDialog.prepare(USER, "host");
    });
    // The tracker starts and queues its install event on every creation. The event waits until an
    // install referrer arrives, as HostStart's broadcast shows.
    LineTracker.startTracker(this);
    LineTracker.getInstance().sendInstallEvent();

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    offerWall = button(layout, "Offer wall", () -> Factory.launchOfferWall(this, USER, "host"));
    featuredApp = button(layout, "Featured app", () -> FeaturedAppDialog.show(this, new FeaturedAppDialogListener() {
    }));
    // runInstallReport takes no arguments, so a method reference matches Job.run.
    installReport = button(layout, "Install report", Factory::runInstallReport);
    sendAction = button(layout, "Send action", () -> Factory.sendAction(this, CLIENT_ID, APP_ID, APP_KEY, Const.SDK_MODE_TEST));
    setContentView(layout);
  }

  private Button button(LinearLayout layout, String text, Job job) {
    Button button = new Button(this);
    button.setText(text);
    // Clicks also go through run, so an exception from a job never escapes the click listener.
    button.setOnClickListener(v -> run(job));
    layout.addView(button);
    return button;
  }

  private void run(Job job) {
    try {
      job.run();
    } catch (Exception e) {
      Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    }
  }
}
