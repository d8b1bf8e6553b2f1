package norrelix.db.parser;

import norrelix.db.ContextReference;
import norrelix.db.ExecutionControl;
import norrelix.db.PipelineConstant;
import norrelix.db.PreparedExecution;

import java.util.Set;

/**
 * This is the interface for a parsed statement
 * of the query processor pipeline.
 *
 * See parsed statement execution listener for detailed description.
 */
public interface ParsedStatement extends PipelineConstant, ContextReference, PreparedExecution, ExecutionControl {
  /**
   * This method returns the stage that processed the parsed statement.
   *
   * @return the stage that processed the parsed statement
   */
  ParserStage getParserStage();

  /**
   * This method returns whether the statement is a statement that alters the database catalog.
   *
   * @return a boolean indicating whether the statement is a statement that alters the database catalog
   */
  boolean altersDatabaseCatalog();

  /**
   * This method returns whether the statement is a statement that alters the database schema.
   *
   * @return a boolean indicating whether the statement is a statement that alters the database schema
   */
  boolean altersDatabaseSchema();

  /**
   * This method returns whether the statement is a statement that alters the stored procedure list.
   *
   * @return a boolean indicating whether the statement is a statement that alters the stored procedure list
   */
  boolean altersStoredProcedureList();

  /**
   * This method returns whether the statement is a statement that alters the user defined types.
   *
   * @return a boolean indicating whether the statement is a statement that alters the user defined types
   */
  boolean altersUserDefinedTypes();

  /**
   * This method returns whether the statement is a statement that alters the users.
   *
   * @return a boolean indicating whether the statement is a statement that alters the users
   */
  boolean altersUsers();

  /**
   * This method returns whether the statement is an alter statement.
   *
   * @return a boolean indicating whether the statement is an alter statement
   */
  boolean isAlter();

  /**
   * This method returns a set of tables that are being write-locked in this statement.
   *
   * @return a set of tables that are being write-locked in this statement
   */
  Set getWriteLockedTables();

  /**
   * This method returns a set of tables that are being read-locked in this statement.
   *
   * @return a set of tables that are being read-locked in this statement
   */
  Set getReadLockedTables();

  /**
   * This method returns a set of tables that are being written in this statement.
   *
   * @return a set of tables that are being written in this statement
   */
  Set getWriteTables();

  /**
   * This method returns a set of tables that are being read in this statement.
   *
   * @return a set of tables that are being read in this statement
   */
  Set getReadTables();

  /**
   * This method returns whether the statement is an 'other' statement.
   *
   * @return a boolean indicating whether the statement is an 'other' statement
   */
  boolean isOther();

  /**
   * This method returns whether the statement is a lock statement.
   *
   * @return a boolean indicating whether the statement is a lock statement
   */
  boolean isLock();

  /**
   * This method returns whether the statement is a transaction statement.
   *
   * @return a boolean indicating whether the statement is a transaction statement
   */
  boolean isTransaction();

  /**
   * This method returns whether the statement is a cursor statement.
   *
   * @return a boolean indicating whether the statement is a cursor statement
   */
  boolean isCursor();

  /**
   * This method returns whether the statement is a create statement.
   *
   * @return a boolean indicating whether the statement is a create statement
   */
  boolean isCreate();

  /**
   * This method returns whether the statement is a drop statement.
   *
   * @return a boolean indicating whether the statement is a drop statement
   */
  boolean isDrop();

  /**
   * This method returns whether the statement is a delete statement.
   *
   * @return a boolean indicating whether the statement is a delete statement
   */
  boolean isDelete();

  /**
   * This method returns whether the statement is an insert statement.
   *
   * @return a boolean indicating whether the statement is an insert statement
   */
  boolean isInsert();

  /**
   * This method returns whether the statement is a select statement.
   *
   * @return a boolean indicating whether the statement is a select statement
   */
  boolean isSelect();

  /**
   * This method returns whether the statement is an update statement.
   *
   * @return a boolean indicating whether the statement is an update statement
   */
  boolean isUpdate();

}
