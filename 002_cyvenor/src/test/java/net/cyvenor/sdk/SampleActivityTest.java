package net.cyvenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SampleActivityTest {

  @Before
  public void setUp() {
    // the factory's state is static: start each test unstarted
    CyvenorFactory.activeActivity = null;
    CyvenorFactory.activeAppInformation = null;
  }

  @Test
  public void theSampleScreenStartsTheSdkOnResume() throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    try {
      CyvenorFactory.getIntent(application, "USER0000", "REWARD01");
      fail("getIntent before startReward");
    } catch (UninitializedException expected) {
      // not started yet
    }

    SampleActivity activity = Robolectric.buildActivity(SampleActivity.class).setup().get();

    ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(3, buttons.getChildCount());
    assertEquals("Launch offer wall", ((Button) buttons.getChildAt(0)).getText().toString());
    assertEquals("Confirm soon!", ((Button) buttons.getChildAt(1)).getText().toString());
    assertEquals("Show status", ((Button) buttons.getChildAt(2)).getText().toString());

    assertSame(activity, CyvenorFactory.activeActivity);
    AppInformation appInfo = CyvenorFactory.activeAppInformation;
    assertSame(activity, appInfo.getActivity());
    assertSame(User.getInstance(activity, "Default"), appInfo.getReceiver());
    assertEquals("sample-client", appInfo.getClientId());
    assertEquals("sample-app", appInfo.getApplicationId());
    assertEquals("sample-key", appInfo.getApplicationKey());
    assertEquals("sample-promotion", appInfo.getPromotionId());
    assertEquals("google", appInfo.getMarket());
    assertEquals(Const.SDK_MODE_TEST, appInfo.getMode());
    assertEquals("TestScenario", CyvenorFactory.getScenario());
  }
}
