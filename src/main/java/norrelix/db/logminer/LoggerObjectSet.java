package norrelix.db.logminer;

import norrelix.db.ExecutionControl;
import norrelix.db.PipelineConstant;
import norrelix.db.executor.ObjectSet;

/**
 * This is the interface for a logger object set
 * of the query processor pipeline.
 *
 * See logger object set execution listener for detailed description.
 */
public interface LoggerObjectSet extends PipelineConstant, ExecutionControl {
  /**
   * This method returns the database object set of the logger object set.
   *
   * @return the database object set of the logger object set
   */
  ObjectSet getLoggerObjectSet();

  /**
   * This method returns the stage that processed the logger object set.
   *
   * @return the stage that processed the logger object set
   */
  LogMinerStage getLogMinerStage();
}
