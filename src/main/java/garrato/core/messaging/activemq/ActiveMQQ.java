/*
 * Adapts one JMS queue to Q for point-to-point messaging and request-reply on the connection's
 * shared session. A single producer with no fixed destination sends both to this queue and to the
 * reply-to queue carried by an incoming message. send attaches the reply-to by looking its name up
 * in the factory's registry of queues made by createTempQ. Each listen call adds a consumer to a
 * shared list, and stopListen closes and clears that list.
 */
package garrato.core.messaging.activemq;

import garrato.core.messaging.MessagingException;
import garrato.core.messaging.Msg;
import garrato.core.messaging.MsgFilter;
import garrato.core.messaging.MsgListener;
import garrato.core.messaging.Q;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queue of ActiveMQ implementation of {@link Q}
 */
public class ActiveMQQ implements Q {
  static final Logger LOG = LoggerFactory.getLogger("ActiveMQQ");
  private Queue q;
  private ActiveMQConn conn;
  private MessageProducer producer;
  private List<MessageConsumer> consumers = Collections
      .synchronizedList(new ArrayList<>());

  ActiveMQQ(ActiveMQConn conn, Queue q) throws MessagingException {
    this.conn = conn;
    this.q = q;
    try {
      // An unidentified producer, so each send names its destination; replyTo needs this to reach
      // queues other than this one.
      producer = conn.session.createProducer(null);
      producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
    } catch (JMSException e) {
      throw new MessagingException(e);
    }
  }

  @Override
  public String getName() {
    try {
      return q.getQueueName();
    } catch (JMSException e) {
      LOG.error("Error in Q getName", e);
    }
    return null;
  }

  @Override
  public void send(Msg m) throws MessagingException {
    try {
      ActiveMQBytesMessage msg = ActiveMQUtil.getMessage(conn, m);
      // A reply-to name that createTempQ never registered yields null, so the message goes without
      // a reply-to.
      msg.setJMSReplyTo(ActiveMQConnFactory.lookupReplyTo(m.getReplyTo()));
      producer.send(q, msg, DeliveryMode.NON_PERSISTENT, 0, m.getExpiry());
    } catch (JMSException e) {
      throw new MessagingException(e);
    }
  }

  @Override
  public void replyTo(Msg incoming, byte[] outgoing) throws MessagingException {
    replyTo(incoming, 200, outgoing);
  }

  @Override
  public void replyTo(Msg incoming, int statusCode, byte[] outgoing)
      throws MessagingException {
    // The caller's incoming Msg is modified here; its other fields, such as correlation id and
    // headers, are copied into the reply.
    incoming.setBody(outgoing);
    ActiveMQBytesMessage reply;
    try {
      reply = ActiveMQUtil.getMessage(conn, incoming);
      // Overrides the 200 that getMessage always writes.
      reply.setIntProperty("sc", statusCode);
      // The incoming Msg must carry the native ActiveMQBytesMessage set by getMsg, as it does when
      // delivered through listen.
      producer.send(((ActiveMQBytesMessage) incoming.getNativeMsg())
          .getJMSReplyTo(), reply, DeliveryMode.NON_PERSISTENT, 0, incoming.getExpiry());
    } catch (JMSException e) {
      throw new MessagingException(e);
    }
  }

  @Override
  public void listen(MsgListener l) throws MessagingException {
    try {
      MessageConsumer consumer = conn.session.createConsumer(q);
      // Acknowledgement happens only after onMsg returns; a JMSException from conversion is logged
      // and the message is left unacknowledged.
      consumer.setMessageListener((msg) -> {
        try {
          l.onMsg(ActiveMQUtil.getMsg((ActiveMQBytesMessage) msg));
          msg.acknowledge();
        } catch (JMSException e1) {
          LOG.error("Error in  listen", e1);
        }
      });
      consumers.add(consumer);
    } catch (JMSException e) {
      throw new MessagingException(e);
    }

  }

  @Override
  public void listenWithFilter(MsgListener l, MsgFilter... filters)
      throws MessagingException {
    if (filters.length == 0) {
      throw new IllegalArgumentException("Invalid filters, nothing specified");
    }
    String filter = "";
    for (MsgFilter f : filters) {
      // Builds a JMS selector of field='value' terms joined by AND, doubling single quotes in
      // values; filters api=a'b and ti=x give api='a''b' AND ti='x' AND with a trailing joiner.
      filter += f.getField() + "='" + f.getValue().replace("'", "''")
          + "' AND ";
    }
    // Drops the five-character trailing " AND ".
    filter = filter.substring(0, filter.length() - 5);
    try {
      MessageConsumer consumer = conn.session.createConsumer(q, filter);
      consumer.setMessageListener((msg) -> {
        try {
          l.onMsg(ActiveMQUtil.getMsg((ActiveMQBytesMessage) msg));
          msg.acknowledge();
        } catch (JMSException e1) {
          LOG.error("Error in Q listenWithFilter", e1);
        }
      });
      consumers.add(consumer);
    } catch (JMSException e) {
      throw new MessagingException(e);
    }
  }

  @Override
  public void stopListen() {
    // Iterating a synchronized list needs the list's own lock held, so concurrent listen calls
    // wait until the sweep ends.
    synchronized (consumers) {
      Iterator<MessageConsumer> iter = consumers.iterator();
      while (iter.hasNext()) {
        MessageConsumer c = iter.next();
        try {
          c.close();
        } catch (JMSException e) {
          // do nothing as best effort was made to close the consumer
        }
        // Removed even when close failed, so the list is empty once the loop finishes.
        iter.remove();
      }
    }
  }
}
