package net.cyvenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Api003;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

  private StubServer server;
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    server = Sdk.server();
    Sdk.reset();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @Test
  public void initializeLoadsTheBootstrapSettings() throws Exception {
    Factory.initialize(activity, null, "client-1", Const.SDK_MODE_TEST);

    assertTrue(Sdk.await(Factory::isInitializationFinished));
    List<StubServer.Request> bootstrap = server.received("/3_0_2.json");
    assertEquals(1, bootstrap.size());
    assertEquals("1", bootstrap.get(0).param("mode"));
    assertEquals("client-1", bootstrap.get(0).param("said"));
    assertEquals(activity.getPackageName(), bootstrap.get(0).param("media_pck_name"));
  }

  @Test
  public void aRefusedBootstrapLeavesTheSdkUninitializedAndTheWallClosed() throws Exception {
    Api003.bootstrapResult = "NG";
    Factory.initialize(activity, null, "client-1", Const.SDK_MODE_TEST);
    assertTrue(Sdk.await(() -> server.received("/3_0_2.json").size() == 1));

    // The launch waits for the initialization to end; its loading dialog closes once it has decided.
    Factory.launchOfferWall(activity, "user-1", "scenario");
    Dialog loading = ShadowDialog.getLatestDialog();
    assertTrue(Sdk.await(() -> !loading.isShowing()));

    assertFalse(Factory.isInitializationFinished());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
