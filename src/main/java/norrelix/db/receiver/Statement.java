package norrelix.db.receiver;

import norrelix.db.ContextReference;
import norrelix.db.ExecutionControl;
import norrelix.db.PipelineConstant;
import norrelix.db.PreparedExecution;

/**
 * This is the interface for a statement 
 * of the query processor pipeline.
 * 
 * See statement execution listener for detailed description.
 */
public interface Statement extends PipelineConstant, ContextReference, PreparedExecution, ExecutionControl {
  /**
   * This method returns the statement text.
   * 
   * @return the statement text
   */  
  String getStatement();
  
  /**
   * This method sets the statement text.
   * 
   * @param statement the statement text to be set
   */  
  void setStatement(String statement);  
  
  /**
   * This method returns the stage that processed the statement.
   * 
   * @return the stage that processed the statement
   */  
  ReceiverStage getReceiverStage();
}
