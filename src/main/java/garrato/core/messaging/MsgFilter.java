package garrato.core.messaging;

/**
 * Condition <code>field=value</code> on a string property of a message.
 */
public class MsgFilter {
  private final String field;
  private final String value;

  public MsgFilter(String field, String value) {
    this.field = field;
    this.value = value;
  }

  public String getField() {
    return field;
  }

  public String getValue() {
    return value;
  }
}
