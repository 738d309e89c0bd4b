/*
 * Starts the real sample screen through its full lifecycle on a reset SDK. The test checks that it
 * registers itself and its Default user with the SDK and that resuming starts the confirm loop.
 */
package net.cyvenor.sdk;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SampleActivityTest {

  @Before
  public void setUp() throws Exception {
    Host.reset();
  }

  @Test
  public void theSampleScreenStartsTheSdkAndItsConfirmLoopOnResume() throws Exception {
    // setup() runs create, start and resume, so the resume-time start of the loop has already
    // happened.
    SampleActivity activity = Robolectric.buildActivity(SampleActivity.class).setup().get();

    assertSame(activity, CyvenorFactory.activeActivity);
    assertSame(User.getInstance(activity, "Default"), CyvenorFactory.activeAppInformation.getReceiver());
    // The flag is private and static, so it is read through reflection.
    Field active = TapHistoryNotifier.class.getDeclaredField("active");
    active.setAccessible(true);
    assertTrue(active.getBoolean(null));
  }
}
