/*
 * onCreate initializes Factory before any button exists, so every button's listener calls into an
 * SDK whose initialization has already begun. The buttons are kept in package-private fields so
 * that HostStart can press them with performClick. The test also reads receiver.points to compare
 * the points paid with the offer's ucur.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Example host app of 003_cyvenor (run under Robolectric by HostStart): it initializes the SDK in
 * test mode with a Receiver that keeps the points it is given, and offers the SDK's jobs from its
 * buttons. It uses only what the SDK gives a host.
 */
public class HostActivity extends Activity {

  static final String CLIENT_ID = "host-client-1";

  /** Keeps the points the SDK gives. */
  static final class Points implements Receiver {
    volatile int points;

    @Override
    public boolean retrieve(int rewardUser, Offer offer) {
      points += rewardUser;
      // Returning true accepts the reward. JobsTest shows that a Receiver which returns false
      // leaves the offer at Offer.STATUS_BEFORE_RETRIEVE.
      return true;
    }

    @Override
    public boolean finalizeOnError(Offer offer) {
      return true;
    }
  }

  final Points receiver = new Points();
  Button offerWall;
  Button installReport;
  Button sendAction;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Factory.initialize(this, receiver, CLIENT_ID, Const.SDK_MODE_TEST);

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    // An empty end-user id makes the SDK generate one. JobsTest shows that the generated id stays
    // the same across launches.
    offerWall = button(layout, "Offer wall", v -> Factory.launchOfferWall(this, "", "host"));
    installReport = button(layout, "Install report", v -> Factory.runInstallReport());
    sendAction = button(layout, "Send action", v -> Factory.sendAction(this, CLIENT_ID));
    setContentView(layout);
  }

  private Button button(LinearLayout layout, String text, View.OnClickListener listener) {
    Button button = new Button(this);
    button.setText(text);
    button.setOnClickListener(listener);
    layout.addView(button);
    return button;
  }
}
