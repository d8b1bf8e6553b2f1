package norrelix.db.receiver;

/**
 * This is an interface for a statement execution listener.
 */
public interface StatementExecutionListener {
  /**
   * The callback method invoked by the receiver stage 
   * to handle the statement execution.
   */
  void handleStatementExecution(Statement statement);
}
