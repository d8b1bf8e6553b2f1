package norrelix.db.optimizer;

/**
 * This is the interface for an execution plan execution listener.
 */
public interface ExecutionPlanExecutionListener {
  /**
   * The callback method invoked by the optimizer stage
   * to handle the execution plan execution.
   */
  void handleExecutionPlanExecution(ExecutionPlan executionPlan);
}
