package norrelix.db.parser;

/**
 * This is the interface for the parser stage
 * of the query processor pipeline.
 *
 * The parser stage is responsible for parsing the query
 * and returning the parsed statement to its registered listeners.
 */
public interface ParserStage {

  /**
   * This method attaches/detaches a client listener for parsed statement execution.
   *
   * @param listener   the client listener to add or remove
   * @param isDetach   whether the listener should be detached
   */
  void setParsedStatementExecutionListener(ParsedStatementExecutionListener listener, boolean isDetach);
}
