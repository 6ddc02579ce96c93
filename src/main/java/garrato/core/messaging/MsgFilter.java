package garrato.core.messaging;

/**
 * Condition <code>field=value</code> on a message property, used as it is in a
 * message selector: a string value carries its own quotes ('orders'), a
 * number does not.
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
