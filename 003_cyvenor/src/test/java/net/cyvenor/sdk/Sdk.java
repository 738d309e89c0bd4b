package net.cyvenor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;

import stubs.Api003;
import stubs.StubServer;

/** Test helper: starts the stand-in and puts the SDK's static state back between tests. */
final class Sdk {

  private Sdk() {
  }

  static StubServer server() throws Exception {
    StubServer server = Api003.start();
    server.clear();
    Api003.bootstrapResult = "OK";
    return server;
  }

  /** Forgets an earlier initialization and the loaded settings. */
  static void reset() throws Exception {
    Field initialized = Factory.class.getDeclaredField("initialized");
    initialized.setAccessible(true);
    initialized.setBoolean(null, false);
    SettingsLoader.setExpireTime(0);
  }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return true;
      }
      Thread.sleep(20);
    }
    return false;
  }
}
