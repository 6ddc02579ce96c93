package garrato.core.messaging;

/**
 * Receives the messages of a queue or topic.
 */
public interface MsgListener {

  void onMsg(Msg m);
}
