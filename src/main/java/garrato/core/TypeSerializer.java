package garrato.core;

/**
 * Serialization of message bodies.
 */
public class TypeSerializer {

  /**
   * Encoding of a message body.
   */
  public enum EncodingType {
    JSON, BINARY
  }
}
