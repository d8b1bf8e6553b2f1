package norrelix.db.receiver;

import norrelix.db.parser.ParserStageImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the receiver stage
 * of the query processor pipeline.
 *
 * It hands each statement, as its listeners leave it, on to the parser stage.
 */
public class ReceiverStageImpl implements ReceiverStage {
  private final List<StatementExecutionListener> listeners = new ArrayList<>();
  private final ParserStageImpl parserStage;

  public ReceiverStageImpl(ParserStageImpl parserStage) {
    this.parserStage = parserStage;
  }

  @Override
  public void setStatementExecutionListener(StatementExecutionListener listener, boolean isDetach) {
    if (isDetach) {
      listeners.remove(listener);
    } else {
      listeners.add(listener);
    }
  }

  /**
   * This method receives the statement text and starts it down the pipeline.
   *
   * @param statement the statement text
   * @throws SQLException if a stage or the database fails the statement
   */
  public void execute(String statement) throws SQLException {
    StatementImpl received = new StatementImpl(statement);
    for (StatementExecutionListener listener : listeners) {
      listener.handleStatementExecution(received);
    }
    parserStage.execute(received.statement);
  }

  /**
   * This is the statement of the receiver stage.
   */
  private class StatementImpl implements Statement {
    private String statement;

    StatementImpl(String statement) {
      this.statement = statement;
    }

    @Override
    public String getStatement() {
      return statement;
    }

    @Override
    public void setStatement(String statement) {
      this.statement = statement;
    }

    @Override
    public ReceiverStage getReceiverStage() {
      return ReceiverStageImpl.this;
    }
  }
}
