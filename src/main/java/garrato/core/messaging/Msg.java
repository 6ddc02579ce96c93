/*
 * Mutable carrier for one message: a byte body, an encoding that defaults to JSON, routing and
 * identity strings, a status code, an expiry and a string header map. Every field is read and
 * written through plain accessors with no checks, so unset strings stay null and numbers stay
 * zero.
 */
package garrato.core.messaging;

import garrato.core.TypeSerializer;

import java.util.HashMap;
import java.util.Map;

/**
 * Message sent to and received from a queue or topic.
 */
public class Msg {
  /**
   * Held only to be handed back by getNativeMsg; nothing in this class reads it.
   */
  private Object nativeMsg;
  /**
   * Starts as JSON; a sender must set BINARY explicitly, as the broker test does.
   */
  private TypeSerializer.EncodingType encoding = TypeSerializer.EncodingType.JSON;
  private String correlationId;
  private String api;
  private String user;
  private String principal;
  private String trackerId;
  private String instanceId;
  private String replyTo;
  private int statusCode;
  private byte[] body;
  private long expiry;
  /**
   * Final and created here, so getHeaders never returns null and callers add headers by putting
   * into the returned map.
   */
  private final Map<String, String> headers = new HashMap<>();

  public Object getNativeMsg() {
    return nativeMsg;
  }

  public void setNativeMsg(Object nativeMsg) {
    this.nativeMsg = nativeMsg;
  }

  public TypeSerializer.EncodingType getEncoding() {
    return encoding;
  }

  public void setEncoding(TypeSerializer.EncodingType encoding) {
    this.encoding = encoding;
  }

  public String getCorrelationId() {
    return correlationId;
  }

  public void setCorrelationId(String correlationId) {
    this.correlationId = correlationId;
  }

  public String getApi() {
    return api;
  }

  public void setApi(String api) {
    this.api = api;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getPrincipal() {
    return principal;
  }

  public void setPrincipal(String principal) {
    this.principal = principal;
  }

  public String getTrackerId() {
    return trackerId;
  }

  public void setTrackerId(String trackerId) {
    this.trackerId = trackerId;
  }

  public String getInstanceId() {
    return instanceId;
  }

  public void setInstanceId(String instanceId) {
    this.instanceId = instanceId;
  }

  /** Name of the queue that replies go to. */
  public String getReplyTo() {
    return replyTo;
  }

  public void setReplyTo(String replyTo) {
    this.replyTo = replyTo;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  /**
   * Returns the stored array without copying, so edits to it change this message; null until
   * setBody is called.
   */
  public byte[] getBody() {
    return body;
  }

  public void setBody(byte[] body) {
    this.body = body;
  }

  /** Milliseconds to live, 0 for never. */
  public long getExpiry() {
    return expiry;
  }

  public void setExpiry(long expiry) {
    this.expiry = expiry;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }
}
