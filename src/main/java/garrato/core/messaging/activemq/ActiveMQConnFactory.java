package garrato.core.messaging.activemq;

import garrato.core.GarraToPropertiesLoader;
import garrato.core.messaging.Conn;
import garrato.core.messaging.ConnFactory;
import garrato.core.messaging.MessagingException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Queue;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * ActiveMQ implementation of ConnFactory.
 * </p>
 * 
 * <p>
 * Used to interact with message broker server(s) deployed in either single node
 * configuration or high availability cluster configuration. With more than one
 * address the failover protocol is used, which switches across a fixed number
 * of servers for failure recovery. The list of addresses can be specified using
 * {@link #init(String, String, String...)}
 * </p>
 * 
 * <p>
 * By default tcp protocol is used, can be overridden by setting property
 * <code>
 * garrato.sslOrTcp
 * </code> to value ssl. If not using SSL then credentials
 * are all transmitted in clear-text so its strongly recommended SSL is used for
 * production deployments.
 * </p>
 * 
 * <p>
 * Note that the credentials should also be passed as
 * <dl>
 * <dt> -Dfdinet.user</dt>
 * <dd> user id</dd>
 * <dt> -Dfdinet.password</dt>
 * <dd> password </dd>
 * </dl>
 * 
 */
public final class ActiveMQConnFactory implements ConnFactory {

  static final Logger LOG = LoggerFactory.getLogger("ActiveMQ");
  private final static Map<String,Queue> lookup = Collections
      .synchronizedMap(new HashMap<>());

  static Queue lookupReplyTo(String name) {
    return lookup.get(name);
  }

  static void addToLookup(String name, Queue q) {
    lookup.put(name, q);
  }

  private String[] address;
  private String userID;
  private String password;

  /**
   * Creates ActiveMQ connection based on pre configured properties and returns
   * the {@link ActiveMQConn} Connection.
   * 
   */
  @Override
  public Conn createConnection() throws MessagingException {
    // similar to tcp:// one can specify ssl:// in which case JMS transport will
    // be over SSL instead of TCP
    String transport = GarraToPropertiesLoader.getInstance().getProperty(
        "garrato.sslOrTcp");
    if (transport == null || transport.equals("")) {
      // default
      transport = "tcp";
    }
    ActiveMQConnectionFactory factory;
    // port number of ActiveMQ server is 61616
    String url;

    StringBuilder builder = new StringBuilder("failover:(" + transport + "://");
    if (address.length > 1) {
      for (int i = 0; i < address.length; i++) {
        builder.append(address[i]).append(":61616");
        if (i != address.length - 1) {
          builder.append(",").append(transport).append("://");
        }
      }
      Optional<String> randomize = Optional.ofNullable(GarraToPropertiesLoader
          .getInstance().getProperty("garrato.roundRobin"));

      if (randomize.map(s -> s.isEmpty() ? null : s).isPresent()) {
        builder.append(")?randomize=").append(randomize.get());
      } else {
        builder.append(")?randomize=true");
      }
      url = builder.toString();
    } else {
      url = transport + "://" + address[0] + ":61616";
    }

    try {
      LOG.info("Creating Connection : " + url);
      factory = new ActiveMQConnectionFactory(url);
      factory.setAlwaysSessionAsync(false);
      factory.setAlwaysSyncSend(false);
      factory.setDispatchAsync(true);
      factory.setUseCompression(false);
      factory.setUserName(userID);
      factory.setPassword(password);
      Connection c = factory.createConnection();
      try {
        c.start();
        return new ActiveMQConn(c, userID);
      } catch (JMSException e) {
        c.close();
        throw e;
      }
    } catch (JMSSecurityException ex) {
      LOG.error("Authentication failure, did you forget to set -Dfdinet.user=<user> anad -Dfdinet.password=<password> for app startup ?");
      throw new MessagingException(ex);
    } catch (JMSException e) {
      throw new MessagingException(e);
    }
  }

  @Override
  public void init(String userID, String password, String... hosts) {
    this.address = hosts;
    this.userID = userID;
    this.password = password;
  }
}
