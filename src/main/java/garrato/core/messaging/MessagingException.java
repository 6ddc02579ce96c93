package garrato.core.messaging;

/**
 * Failure reported by the message broker.
 */
public class MessagingException extends Exception {
  private static final long serialVersionUID = 1L;

  public MessagingException(Throwable cause) {
    super(cause);
  }
}
