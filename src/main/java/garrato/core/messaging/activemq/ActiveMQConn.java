/*
 * Wraps one JMS connection and a single non-transacted, client-acknowledged session that every
 * queue and topic object made through it shares. createTempQ makes a queue under a random UUID
 * name and registers it in the factory's static lookup, so that ActiveMQQ.send can later name it
 * as a reply-to destination; findQ and findTopic only wrap names they are given. close ends the
 * session before the connection.
 */
package garrato.core.messaging.activemq;

import garrato.core.messaging.Conn;
import garrato.core.messaging.MessagingException;
import garrato.core.messaging.Q;
import garrato.core.messaging.Topic;

import java.util.UUID;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.ActiveMQSession;

/**
 * ActiveMQ message broker connection implementation of {@link Conn}.
 */
public final class ActiveMQConn implements Conn {
  private final Connection conn;
  private final String user;
  /**
   * Package-visible so ActiveMQQ, ActiveMQTopic and ActiveMQUtil can create producers, consumers
   * and messages on it.
   */
  final ActiveMQSession session;

  public ActiveMQConn(Connection conn,String user) throws JMSException {
    this.conn = conn;
    this.user = user;
    // With client acknowledgement, a delivered message is acknowledged only by the explicit
    // acknowledge call in the listeners.
    session = (ActiveMQSession) conn.createSession(false,
        Session.CLIENT_ACKNOWLEDGE);
  }

  Connection getConn() {
    return conn;
  }

  public final String getUser() {
    return user;
  }

  @Override
  public Q createTempQ() throws MessagingException {
    try {
      Queue q = session.createQueue(UUID.randomUUID().toString());
      ActiveMQQ tempQ = new ActiveMQQ(this, q);
      ActiveMQConnFactory.addToLookup(tempQ.getName(), q);
      return tempQ;
    } catch (JMSException e) {
      throw new MessagingException(e);
    }
  }

  @Override
  public Q findQ(String name) throws MessagingException {
    try {
      return new ActiveMQQ(this, session.createQueue(name));
    } catch (JMSException e) {
      throw new MessagingException(e);
    }
  }

  @Override
  public Topic findTopic(String name) throws MessagingException {
    try {
      return new ActiveMQTopic(this, session.createTopic(name));
    } catch (JMSException e) {
      throw new MessagingException(e);
    }
  }

  @Override
  public void close() throws MessagingException {
    try {
      session.close();
      conn.close();
    } catch (JMSException e) {
      throw new MessagingException(e);
    }
  }
}
