package net.cyvenor.sdk;

import java.lang.reflect.Field;

import stubs.Api001;
import stubs.StubServer;

/** Test helper: starts the stand-in and puts the SDK's static state back between tests. */
final class Sdk {

  private Sdk() {
  }

  static StubServer server() throws Exception {
    StubServer server = Api001.start();
    server.clear();
    return server;
  }

  /** Forgets an earlier initialization and the loaded settings. */
  static void reset() throws Exception {
    Field initialized = Factory.class.getDeclaredField("initialized");
    initialized.setAccessible(true);
    initialized.setBoolean(null, false);
    ServerSettings.setExpireDate(null);
  }
}
