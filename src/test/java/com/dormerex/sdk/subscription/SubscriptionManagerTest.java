/*
 * Checks end to end that the subscription manager sends an address to a local newsletter server,
 * reports the server's answer to its listener, and remembers only an address the server accepted.
 * The server's address goes in through a system property. The test clears that property afterwards
 * so other tests start without it.
 */
package com.dormerex.sdk.subscription;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.zalratec.areader.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.NewsletterServer;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionManagerTest {
  /** Subscribes through the SDK to the stand-in server, which takes only correctly signed requests. */
  @Test
  public void subscribeSignsRequestAndKeepsAddressOnlyWhenServerTakesIt() throws Exception {
    NewsletterServer server = new NewsletterServer();
    // Port 0 lets the server pick a free port, which start returns.
    System.setProperty("dormerex.server", "http://127.0.0.1:" + server.start(0));
    try {
      SubscriptionManager manager = SubscriptionManager.getInstance(RuntimeEnvironment.getApplication());
      assertEquals("true", subscribe(manager, "reader@example.org"));
      assertEquals(Collections.singletonList("reader@example.org"), server.getAddresses());
      assertEquals("reader@example.org", manager.getSubscribedEmail());

      server.stop();
      // With the server stopped the request fails, and the remembered address stays the earlier
      // one.
      assertEquals("false", subscribe(manager, "other@example.org"));
      assertEquals("reader@example.org", manager.getSubscribedEmail());

      // the server address is read again for every request
      server = new NewsletterServer();
      // A second server on a new port must be reached by the same manager instance.
      System.setProperty("dormerex.server", "http://127.0.0.1:" + server.start(0));
      assertEquals("true", subscribe(manager, "other@example.org"));
      assertEquals(Collections.singletonList("other@example.org"), server.getAddresses());
    } finally {
      // Stops whichever server is current: the second one if the test got that far.
      server.stop();
      System.clearProperty("dormerex.server");
    }
  }

  /**
   * Answers the first event the listener hears: "true" or "false" from completion, or "cancel".
   * The begin callback records nothing.
   */
  private static String subscribe(SubscriptionManager manager, String email) throws Exception {
    final List<String> events = new ArrayList<String>();
    manager.setSubscribeListener(new SubscriptionManager.SubscriptionListener() {
      public void onSubscribeBegin() {
      }

      public void onSubscribeComplete(boolean subscribed) {
        events.add(String.valueOf(subscribed));
      }

      public void onSubscribeCancel() {
        events.add("cancel");
      }
    });
    manager.startSubscribe(email, "com.zalratec.areader", null);
    // The answer arrives later through the listener, so this waits until an event has been
    // recorded.
    Steps.waitFor(() -> !events.isEmpty());
    return events.get(0);
  }
}
