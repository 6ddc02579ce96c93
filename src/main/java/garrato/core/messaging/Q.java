/*
 * Contract for a point to point queue: sending, replying to an incoming message with or without a
 * status code, and starting or stopping listeners, optionally filtered.
 */
package garrato.core.messaging;

/**
 * Point to point queue of messages.
 */
public interface Q {

  String getName();

  void send(Msg m) throws MessagingException;

  void replyTo(Msg incoming, byte[] outgoing) throws MessagingException;

  void replyTo(Msg incoming, int statusCode, byte[] outgoing)
      throws MessagingException;

  void listen(MsgListener l) throws MessagingException;

  void listenWithFilter(MsgListener l, MsgFilter... filters)
      throws MessagingException;

  void stopListen();
}
