/*
 * Integration tests that start one embedded broker for the whole class and open a fresh connection
 * as its only user before each test, closing it after. Each test drives the Q and Topic interfaces
 * and collects deliveries in blocking queues; Example.next waits up to five seconds and returns
 * null when nothing came. Every test uses its own queue or topic names, so messages one test
 * leaves on the shared broker don't reach another.
 */
package garrato.core.messaging.activemq;

import static garrato.core.messaging.activemq.Example.body;
import static garrato.core.messaging.activemq.Example.msg;
import static garrato.core.messaging.activemq.Example.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import garrato.core.TypeSerializer;
import garrato.core.messaging.Conn;
import garrato.core.messaging.ConnFactory;
import garrato.core.messaging.MessagingException;
import garrato.core.messaging.Msg;
import garrato.core.messaging.MsgFilter;
import garrato.core.messaging.Q;
import garrato.core.messaging.Topic;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.Queue;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The library's jobs against the real ActiveMQ broker, embedded on localhost
 * and checking credentials.
 */
public class ActiveMQConnFactoryTest {
  private static BrokerService broker;
  private Conn conn;

  @BeforeClass
  public static void startBroker() throws Exception {
    // The only account is alice with password secret in group users, so the wrong-password connect
    // in the first test is expected to fail.
    broker = Example.startBroker(new SimpleAuthenticationPlugin(
        List.of(new AuthenticationUser("alice", "secret", "users"))));
  }

  @AfterClass
  public static void stopBroker() throws Exception {
    broker.stop();
  }

  private static Conn connect(String password, String... hosts)
      throws MessagingException {
    ConnFactory factory = new ActiveMQConnFactory();
    factory.init("alice", password, hosts);
    return factory.createConnection();
  }

  @Before
  public void open() throws MessagingException {
    conn = connect("secret", "localhost");
  }

  @After
  public void close() throws MessagingException {
    conn.close();
  }

  @Test
  public void connectsToOneOrMoreHostsWithRightPasswordOnly() throws Exception {
    connect("secret", "localhost", "127.0.0.1").close();
    assertThrows(MessagingException.class, () -> connect("wrong", "localhost"));
    // Connecting is expected to fail with garrato.sslOrTcp set to none; the finally clears the
    // system property so later tests in the same JVM connect normally.
    System.setProperty("garrato.sslOrTcp", "none");
    try {
      assertThrows(MessagingException.class, () -> connect("secret", "localhost"));
    } finally {
      System.clearProperty("garrato.sslOrTcp");
    }
    // A queue found before its connection closes must reject sends afterwards.
    Q q = conn.findQ("closed");
    conn.close();
    assertThrows(MessagingException.class, () -> q.send(msg("a", "x")));
    // Reopens so the @After method closes a live connection instead of the one closed above.
    conn = connect("secret", "localhost");
  }

  @Test
  public void queueDeliversMessageWithItsProperties() throws Exception {
    BlockingQueue<Msg> received = new LinkedBlockingQueue<>();
    Q q = conn.findQ("orders");
    q.listen(received::add);
    Msg m = msg("order", "one book");
    m.getHeaders().put("h1", "v1");
    m.getHeaders().put("h2", "v2");
    m.setCorrelationId("c1");
    m.setPrincipal("p1");
    m.setTrackerId("t1");
    m.setInstanceId("i1");
    m.setEncoding(TypeSerializer.EncodingType.BINARY);
    q.send(m);
    Msg got = next(received);
    assertEquals("one book", body(got));
    assertEquals("order", got.getApi());
    assertEquals(Map.of("h1", "v1", "h2", "v2"), got.getHeaders());
    // The user arrives as alice, the login name, although the sender never set it; the status
    // likewise arrives as 200 without being set.
    assertEquals(List.of("c1", "p1", "t1", "i1", "alice"), List.of(
        got.getCorrelationId(), got.getPrincipal(), got.getTrackerId(),
        got.getInstanceId(), got.getUser()));
    assertEquals(TypeSerializer.EncodingType.BINARY, got.getEncoding());
    assertEquals(200, got.getStatusCode());
  }

  @Test
  public void repliesReachTheTempQWithStatusAndCorrelationId()
      throws Exception {
    BlockingQueue<Msg> requests = new LinkedBlockingQueue<>();
    BlockingQueue<Msg> replies = new LinkedBlockingQueue<>();
    Q service = conn.findQ("service");
    service.listen(requests::add);
    Q temp = conn.createTempQ();
    temp.listen(replies::add);
    Msg request = msg("price", "book");
    request.setCorrelationId("c2");
    request.setReplyTo(temp.getName());
    service.send(request);
    Msg incoming = next(requests);
    // A reply without a status code is expected as 200; the loop below expects both replies in
    // sending order, each carrying the request's correlation id c2.
    service.replyTo(incoming, "12".getBytes());
    service.replyTo(incoming, 404, "none".getBytes());
    for (Object[] expected : new Object[][] {{200, "12"}, {404, "none"}}) {
      Msg reply = next(replies);
      assertEquals(expected[0], reply.getStatusCode());
      assertEquals(expected[1], body(reply));
      assertEquals("c2", reply.getCorrelationId());
    }

    // Concurrent use of the static reply-to lookup: four threads each add 50000 keys such as
    // 3-49999, all mapped to the temp queue's Queue, and after the joins every one of the 200000
    // keys must be found.
    Queue reply = ActiveMQConnFactory.lookupReplyTo(temp.getName());
    Thread[] threads = new Thread[4];
    for (int i = 0; i < threads.length; i++) {
      String prefix = i + "-";
      threads[i] = new Thread(() -> {
        for (int j = 0; j < 50000; j++) {
          ActiveMQConnFactory.addToLookup(prefix + j, reply);
        }
      });
      threads[i].start();
    }
    for (Thread t : threads) {
      t.join();
    }
    for (int i = 0; i < threads.length; i++) {
      for (int j = 0; j < 50000; j++) {
        assertNotNull(ActiveMQConnFactory.lookupReplyTo(i + "-" + j));
      }
    }
  }

  @Test
  public void filteredListenerGetsOnlyMatchingMessages() throws Exception {
    BlockingQueue<Msg> received = new LinkedBlockingQueue<>();
    Q one = conn.findQ("filtered-one");
    // The b message is sent first and must be skipped, so the first delivery is the a message.
    one.listenWithFilter(received::add, new MsgFilter("api", "a"));
    one.send(msg("b", "b"));
    one.send(msg("a", "a"));
    assertEquals("a", body(next(received)));

    Q two = conn.findQ("filtered-two");
    // Both filters must match: of the three sends only the one with api a and tracker id x is
    // expected, so the first delivery is body ax.
    two.listenWithFilter(received::add, new MsgFilter("api", "a"),
        new MsgFilter("ti", "x"));
    for (String[] apiAndTracker : new String[][] {{"a", "y"}, {"b", "x"},
        {"a", "x"}}) {
      Msg m = msg(apiAndTracker[0], apiAndTracker[0] + apiAndTracker[1]);
      m.setTrackerId(apiAndTracker[1]);
      two.send(m);
    }
    assertEquals("ax", body(next(received)));
    // Calling with no filters at all is rejected.
    assertThrows(IllegalArgumentException.class,
        () -> two.listenWithFilter(received::add));
  }

  @Test
  public void topicReachesEveryListenerUntilStopListen() throws Exception {
    BlockingQueue<Msg> first = new LinkedBlockingQueue<>();
    BlockingQueue<Msg> second = new LinkedBlockingQueue<>();
    BlockingQueue<Msg> later = new LinkedBlockingQueue<>();
    Topic topic = conn.findTopic("news");
    topic.listen(first::add);
    topic.listen(second::add);
    topic.send(msg("news", "one"));
    assertEquals("one", body(next(first)));
    assertEquals("one", body(next(second)));
    // After stopListen, neither earlier listener gets message two, while a listener added through
    // a new lookup of the same topic does.
    topic.stopListen();
    conn.findTopic("news").listen(later::add);
    topic.send(msg("news", "two"));
    assertEquals("two", body(next(later)));
    // poll does not wait, but next has already waited for the later delivery, so an empty queue
    // here means the stopped listeners got nothing.
    assertNull(first.poll());
    assertNull(second.poll());
  }

  @Test
  public void queueStopListenEndsDeliveries() throws Exception {
    BlockingQueue<Msg> stopped = new LinkedBlockingQueue<>();
    BlockingQueue<Msg> later = new LinkedBlockingQueue<>();
    Q q = conn.findQ("stopped");
    q.listen(stopped::add);
    // Stopped before anything is sent, so the message is expected to go to the listener added
    // through a fresh lookup of the same name.
    q.stopListen();
    q.send(msg("a", "after"));
    conn.findQ("stopped").listen(later::add);
    assertEquals("after", body(next(later)));
    assertNull(stopped.poll());
  }
}
