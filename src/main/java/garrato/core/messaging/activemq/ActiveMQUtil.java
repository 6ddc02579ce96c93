/*
 * Translates between Msg and ActiveMQ bytes messages: getMessage writes Msg fields as short-named
 * JMS properties plus the body, and getMsg reads the same names back, so both methods must change
 * together. Custom headers travel as properties prefixed with GARRATO-, which lets getMsg tell
 * them apart from the fixed ones.
 */
package garrato.core.messaging.activemq;

import garrato.core.TypeSerializer;
import garrato.core.messaging.Msg;

import java.io.IOException;
import java.util.Map;

import javax.jms.JMSException;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ActiveMQUtil {
  private static final Logger LOG = LoggerFactory
      .getLogger(ActiveMQUtil.class);
  private static final String PROPERTY_PREFIX = "GARRATO-";

  /**
   * Returns ActiveMQ binary message {@link ActiveMQBytesMessage} based on given
   * {@link Msg} instance.
   * 
   * @return ActiveMQ message instance.
   * @see ActiveMQBytesMessage
   */
  static ActiveMQBytesMessage getMessage(ActiveMQConn conn, Msg m)
      throws JMSException {
    // Created on the connection's shared session.
    ActiveMQBytesMessage message = (ActiveMQBytesMessage) conn.session
        .createBytesMessage();
    message.setJMSCorrelationID(m.getCorrelationId());
    message.setStringProperty("api", m.getApi());
    message.writeBytes(m.getBody());
    // The producers' send calls pass the expiry as time to live, and JMS sets the expiration
    // itself on send, so this value is replaced.
    message.setJMSExpiration(m.getExpiry());
    message.setIntProperty("sc", 200);
    // The sender is the connection's user rather than a Msg field; getMsg reads it back into
    // setUser.
    message.setUserID(conn.getUser());
    message.setStringProperty("enc", m.getEncoding().toString());
    message.setStringProperty("pn", m.getPrincipal());
    message.setStringProperty("ti", m.getTrackerId());
    message.setStringProperty("ii", m.getInstanceId());
    // A header named tenant becomes the property GARRATO-tenant.
    for (Map.Entry<String, String> entry : m.getHeaders().entrySet()) {
      message.setStringProperty(PROPERTY_PREFIX + entry.getKey(), entry.getValue());
    }
    return message;
  }

  /**
   * Converts ActiveMQ {@link ActiveMQBytesMessage} from queue to a GarraTo
   * {@link Msg}.
   */
  static Msg getMsg(ActiveMQBytesMessage msg) throws JMSException {
    Msg m = new Msg();
    m.setNativeMsg(msg);
    // enc holds the enum name written by getMessage; a message without it makes valueOf throw.
    m.setEncoding(TypeSerializer.EncodingType.valueOf(msg.getStringProperty("enc")));
    m.setCorrelationId(msg.getJMSCorrelationID());
    m.setApi(msg.getStringProperty("api"));
    try {
      // Strips the prefix from matching properties, so GARRATO-tenant returns as header tenant,
      // with values turned into strings.
      msg.getProperties().entrySet().stream()
          .filter(entry -> entry.getKey().startsWith(PROPERTY_PREFIX))
          .forEach(entry -> {
            m.getHeaders().put(
                entry.getKey().substring(PROPERTY_PREFIX.length()),
                String.valueOf(entry.getValue()));
          });
    } catch (IOException e) {
      LOG.error("Failed to extract properties from JMS Message.", e);
      throw new JMSException("Failed to extract properties from JMS Message: "
          + e.getMessage());
    }
    m.setStatusCode(msg.getIntProperty("sc"));
    m.setUser(msg.getUserID());
    m.setPrincipal(msg.getStringProperty("pn"));
    m.setTrackerId(msg.getStringProperty("ti"));
    m.setInstanceId(msg.getStringProperty("ii"));
    if (msg.getReplyTo() != null) {
      // Records the reply destination by its qualified name.
      m.setReplyTo(msg.getReplyTo().getQualifiedName());
    }
    // The body length is cast to int and readBytes fills the whole array.
    byte[] b = new byte[(int) msg.getBodyLength()];
    msg.readBytes(b);
    m.setBody(b);
    return m;
  }
}
