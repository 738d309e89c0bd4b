package net.cyvenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
  public void initializeInTestModeLoadsTheSettingsAndOpensTheWall() throws Exception {
    try {
      Factory.getIntent(activity, "user-1", "scenario-1");
      fail("getIntent before initialize");
    } catch (UninitializedException expected) {
      // the wall needs an initialized SDK
    }

    Factory.initialize(activity, null, "client-1", "app-1", "key-1", Const.SDK_MODE_TEST);

    assertTrue(Factory.isInitialized());
    List<StubServer.Request> settings = server.received("/");
    assertEquals(1, settings.size());
    assertEquals("1", settings.get(0).param("mode"));
    assertEquals("app-1", settings.get(0).param("said"));
    assertEquals("https://apis-settings.sdk.example/listView", ServerSettings.getUrl(Const.listViewKey));

    Intent intent = Factory.getIntent(activity, "user-1", "scenario-1");
    assertEquals(WallActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("user-1", intent.getStringExtra("cuid"));
    assertEquals("scenario-1", intent.getStringExtra("scn"));
  }
}
