package garrato.core.messaging;

/**
 * Creates connections to message broker server(s).
 */
public interface ConnFactory {

  void init(String userID, String password, String... hosts);

  Conn createConnection() throws MessagingException;
}
