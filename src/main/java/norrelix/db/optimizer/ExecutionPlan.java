package norrelix.db.optimizer;

import norrelix.db.ContextReference;
import norrelix.db.ExecutionControl;
import norrelix.db.PipelineConstant;
import norrelix.db.PreparedExecution;

/**
 * This is the interface for an execution plan
 * of the query processor pipeline.
 *
 * See execution plan execution listener for detailed description.
 */
public interface ExecutionPlan extends PipelineConstant, ContextReference, PreparedExecution, ExecutionControl {
  /**
   * This method returns the scan expression of the execution plan.
   *
   * @return the scan expression of the execution plan
   */
  String[] getScanExpression();

  /**
   * This method returns the scan expressions of the execution plan for each table.
   *
   * @return the scan expressions of the execution plan for each table
   */
  String[] getTableScanExpressions();

  /**
   * This method returns the expected number of rows.
   *
   * @return the expected number of rows
   */
  long getRowNumber();

  /**
   * This method returns the expected size of a single row.
   *
   * @return the expected size of a single row
   */
  long getRowSize();

  /**
   * This method returns the minimum expected execution cost estimate of the execution plan
   *
   * @return the minimum expected execution cost estimate of the execution plan
   */
  double getMinimumCost();

  /**
   * This method returns the maximum expected execution cost estimate of the execution plan
   *
   * @return the maximum expected execution cost estimate of the execution plan
   */
  double getMaximumCost();

  /**
   * This method returns the minimum expected execution cpu time of the execution plan
   *
   * @return the minimum expected execution cpu time of the execution plan
   */
  double getMinimumCpuTime();

  /**
   * This method returns the maximum expected execution cpu time of the execution plan
   *
   * @return the maximum expected execution cpu time of the execution plan
   */
  double getMaximumCpuTime();

  /**
   * This method returns the minimum expected execution i/o of the execution plan
   *
   * @return the minimum expected execution i/o of the execution plan
   */
  double getMinimumIO();

  /**
   * This method returns the maximum expected execution i/o of the execution plan
   *
   * @return the maximum expected execution i/o of the execution plan
   */
  double getMaximumIO();

  /**
   * This method returns the stage that processed the execution plan.
   *
   * @return the stage that processed the execution plan
   */
  OptimizerStage getOptimizerStage();
}
