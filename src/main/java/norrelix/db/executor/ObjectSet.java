package norrelix.db.executor;

import norrelix.db.ContextReference;
import norrelix.db.ExecutionControl;
import norrelix.db.PipelineConstant;

import java.sql.ResultSet;

/**
 * This is the interface for an object set
 * of the query processor pipeline.
 *
 * It may contain read and/or write semantics.
 */
public interface ObjectSet extends ResultSet, PipelineConstant, ObjectSetConstant, ContextReference, ExecutionControl {
  /**
   * This method returns the type of the object set
   *
   * @return the type of the object set
   */
  int getObjectSetType();

  /**
   * This method returns the stage that processed the object set.
   *
   * @return the stage that processed the object set
   */
  ExecutorStage getExecutorStage();
}
