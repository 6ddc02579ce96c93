package garrato.core.messaging;

/**
 * Publish and subscribe topic of messages.
 */
public interface Topic {

  String getName();

  void send(Msg m) throws MessagingException;

  void listen(MsgListener l) throws MessagingException;

  void stopListen();
}
