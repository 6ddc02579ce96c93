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
    ActiveMQBytesMessage _m = (ActiveMQBytesMessage) conn.session
        .createBytesMessage();
    _m.setJMSCorrelationID(m.getCorrelationId());
    _m.setStringProperty("api", m.getApi());
    _m.writeBytes(m.getBody());
    _m.setJMSExpiration(m.getExpiry());
    _m.setIntProperty("sc", 200);
    _m.setUserID(conn.getUser());
    _m.setStringProperty("enc", m.getEncoding().toString());
    _m.setStringProperty("pn", m.getPrincipal());
    _m.setStringProperty("ti", m.getTrackerId());
    _m.setStringProperty("ii", m.getInstanceId());
    for (Map.Entry<String, String> entry : m.getHeaders().entrySet()) {
      _m.setStringProperty(PROPERTY_PREFIX + entry.getKey(), entry.getValue());
    }
    return _m;
  }

  /**
   * Converts ActiveMQ {@link ActiveMQBytesMessage} from queue to a GarraTo
   * {@link Msg}.
   */
  static Msg getMsg(ActiveMQBytesMessage msg) throws JMSException {
    Msg m = new Msg();
    m.setNativeMsg(msg);
    m.setEncoding(TypeSerializer.EncodingType.valueOf(msg.getStringProperty("enc")));
    m.setCorrelationId(msg.getJMSCorrelationID());
    m.setApi(msg.getStringProperty("api"));
    try {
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
      m.setReplyTo(msg.getReplyTo().getQualifiedName());
    }
    byte[] b = new byte[(int) msg.getBodyLength()];
    msg.readBytes(b);
    m.setBody(b);
    return m;
  }
}
