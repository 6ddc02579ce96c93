/*
 * Adapts one JMS topic to Topic for publish-subscribe on the connection's shared session. Its
 * producer is bound to the topic at construction and sends non-persistent messages. Each listen
 * call opens another subscriber whose listener converts, hands over and acknowledges each message,
 * and stopListen closes and clears all of them. Unlike the queue, it offers no reply methods.
 */
package garrato.core.messaging.activemq;

import garrato.core.messaging.MessagingException;
import garrato.core.messaging.Msg;
import garrato.core.messaging.MsgListener;
import garrato.core.messaging.Topic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMQTopic implements Topic {

  static final Logger LOG = LoggerFactory.getLogger("ActiveMQTopic");
  private javax.jms.Topic topic;
  private ActiveMQConn conn;
  private MessageProducer producer;
  private List<MessageConsumer> consumers = Collections
      .synchronizedList(new ArrayList<>());

  ActiveMQTopic(ActiveMQConn conn, javax.jms.Topic topic) throws MessagingException {
    this.conn = conn;
    this.topic = topic;
    try {
      // Bound to this topic, unlike the queue's unidentified producer.
      producer = conn.session.createProducer(topic);
      producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
    } catch (JMSException e) {
      throw new MessagingException(e);
    }
  }

  @Override
  public String getName() {
    try {
      return topic.getTopicName();
    } catch (JMSException e) {
      LOG.error("Error in topic getName", e);
    }
    return null;
  }

  @Override
  public void listen(MsgListener l) throws MessagingException {
    try {
      // A plain JMS topic consumer is non-durable, so it receives only messages published while it
      // is open.
      MessageConsumer consumer = conn.session.createConsumer(topic);
      consumer.setMessageListener((msg) -> {
        try {
          l.onMsg(ActiveMQUtil.getMsg((ActiveMQBytesMessage) msg));
          // Acknowledged only after onMsg returns without a JMSException from conversion or
          // acknowledgement.
          msg.acknowledge();
        } catch (JMSException e1) {
          LOG.error("Error in topic listen", e1);
        }
      });
      consumers.add(consumer);
    } catch (JMSException e) {
      throw new MessagingException(e);
    }
  }

  @Override
  public void stopListen() {
    // Holds the list's lock while iterating, as a synchronized list requires.
    synchronized (consumers) {
      Iterator<MessageConsumer> iter = consumers.iterator();
      while (iter.hasNext()) {
        MessageConsumer c = iter.next();
        try {
          c.close();
        } catch (JMSException e) {
          // do nothing as best effort was made to close the consumer
        }
        iter.remove();
      }
    }
  }

  @Override
  public void send(Msg m) throws MessagingException {
    try {
      producer.send(topic, ActiveMQUtil.getMessage(conn, m),
          DeliveryMode.NON_PERSISTENT, 0, m.getExpiry());
    } catch (JMSException e) {
      // Logged here as well as rethrown, unlike the queue's send.
      LOG.error("Error in topic send",e);
      throw new MessagingException(e);
    }
  }
}
