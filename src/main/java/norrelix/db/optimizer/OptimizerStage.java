package norrelix.db.optimizer;

/**
 * This is the interface for the optimizer stage
 * of the query processor pipeline.
 *
 * The optimizer stage is responsible for optimizing the query
 * and returning the execution plan to its registered listeners.
 */
public interface OptimizerStage {

  /**
   * This method attaches/detaches a client listener for execution plan execution.
   *
   * @param listener   the client listener to add or remove
   * @param isDetach   whether the listener should be detached
   */
  void setExecutionPlanExecutionListener(ExecutionPlanExecutionListener listener, boolean isDetach);
}
