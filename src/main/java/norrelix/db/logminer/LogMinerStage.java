package norrelix.db.logminer;

/**
 * This is the interface for the log miner stage
 * of the query processor pipeline.
 *
 * The log miner stage is responsible for mining the log
 * and returning the logger object set(s) to its registered listeners.
 */
public interface LogMinerStage {

  /**
   * This method attaches/detaches a client listener for logger object set execution.
   *
   * @param listener   the client listener to add or remove
   * @param isDetach   whether the listener should be detached
   */
  void setLoggerObjectSetExecutionListener(LoggerObjectSetExecutionListener listener, boolean isDetach);
}
