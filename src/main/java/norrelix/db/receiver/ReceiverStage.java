package norrelix.db.receiver;

/**
 * This is the interface for the receiver stage
 * of the query processor pipeline.
 *
 * The receiver stage is responsible for receiving the statement
 * and returning it to its registered listeners.
 */
public interface ReceiverStage {

  /**
   * This method attaches/detaches a client listener for statement execution.
   *
   * @param listener   the client listener to add or remove
   * @param isDetach   whether the listener should be detached
   */
  void setStatementExecutionListener(StatementExecutionListener listener, boolean isDetach);
}
