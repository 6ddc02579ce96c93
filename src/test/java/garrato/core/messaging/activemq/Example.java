/*
 * Starts an embedded broker on tcp port 61616 and drives the library through it: a queue send, a
 * request answered through replyTo into a temporary queue, and a topic publish, printing each
 * delivery. The static helpers build messages with UTF-8 bodies, decode them and wait up to five
 * seconds for a delivery; the broker tests reuse them.
 */
package garrato.core.messaging.activemq;

import garrato.core.messaging.Conn;
import garrato.core.messaging.ConnFactory;
import garrato.core.messaging.Msg;
import garrato.core.messaging.Q;
import garrato.core.messaging.Topic;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;

/**
 * Example: starts the real ActiveMQ broker embedded on localhost, then sends
 * on a queue, makes a request and reply through a temp Q and publishes on a
 * topic, printing what each listener received.
 */
public class Example {

  static BrokerService startBroker(BrokerPlugin... plugins) throws Exception {
    BrokerService broker = new BrokerService();
    // No persistence and no JMX keep the broker in memory, so each start begins with no stored
    // messages.
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.setPlugins(plugins);
    broker.addConnector("tcp://localhost:61616");
    broker.start();
    // Blocks until the broker is running, so callers can connect as soon as this returns.
    broker.waitUntilStarted();
    return broker;
  }

  static Msg msg(String api, String body) {
    Msg m = new Msg();
    m.setApi(api);
    m.setBody(body.getBytes(StandardCharsets.UTF_8));
    return m;
  }

  static String body(Msg m) {
    return new String(m.getBody(), StandardCharsets.UTF_8);
  }

  static Msg next(BlockingQueue<Msg> received) throws InterruptedException {
    // Returns null when five seconds pass with no message, and body then throws on that null.
    return received.poll(5, TimeUnit.SECONDS);
  }

  public static void main(String[] args) throws Exception {
    BrokerService broker = startBroker();
    ConnFactory factory = new ActiveMQConnFactory();
    factory.init("user", "password", "localhost");
    Conn conn = factory.createConnection();
    // One blocking queue collects every listener's deliveries, so each next call takes the message
    // produced by the step just before it.
    BlockingQueue<Msg> received = new LinkedBlockingQueue<>();

    Q orders = conn.findQ("orders");
    orders.listen(received::add);
    orders.send(msg("order", "one book"));
    System.out.println("queue: " + body(next(received)));

    Q replies = conn.createTempQ();
    replies.listen(received::add);
    Msg request = msg("price", "book");
    request.setReplyTo(replies.getName());
    orders.send(request);
    // The request arrives through the orders listener; replyTo sends the answer to the temp queue
    // named in its replyTo field.
    orders.replyTo(next(received), "12 EUR".getBytes());
    Msg reply = next(received);
    System.out.println("reply " + reply.getStatusCode() + ": " + body(reply));

    Topic news = conn.findTopic("news");
    news.listen(received::add);
    news.send(msg("news", "new books"));
    System.out.println("topic: " + body(next(received)));

    conn.close();
    broker.stop();
    broker.waitUntilStopped();
  }
}
