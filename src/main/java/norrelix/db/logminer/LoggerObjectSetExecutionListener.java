package norrelix.db.logminer;

/**
 * This is the interface for a logger object set execution listener.
 */
public interface LoggerObjectSetExecutionListener {
  /**
   * The callback method invoked by the log miner stage
   * to handle the logger object set execution.
   */
  void handleLoggerObjectSetExecution(LoggerObjectSet loggerObjectSet);
}
