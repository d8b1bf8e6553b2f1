package norrelix.db.parser;

/**
 * This is the interface for a parsed statement execution listener.
 */
public interface ParsedStatementExecutionListener {
  /**
   * The callback method invoked by the parser stage
   * to handle the parsed statement execution.
   */
  void handleParsedStatementExecution(ParsedStatement parsedStatement);
}
