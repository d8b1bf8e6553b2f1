/*
 * Hands the incoming SQL text to each listener as a mutable Statement and returns whatever text
 * the last listener left. A listener can therefore rewrite what every later stage sees.
 */
package norrelix.db.receiver;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the receiver stage
 * of the query processor pipeline.
 */
public class ReceiverStageImpl implements ReceiverStage {
  private final List<StatementExecutionListener> listeners = new ArrayList<>();

  public void setStatementExecutionListener(StatementExecutionListener listener, boolean isDetach) {
    if (isDetach) {
      listeners.remove(listener);
    } else {
      listeners.add(listener);
    }
  }

  public String execute(String statement) {
    StatementImpl received = new StatementImpl();
    received.statement = statement;
    // Listeners run in the order they were attached, each seeing the edits made by those before
    // it.
    for (StatementExecutionListener listener : listeners) {
      listener.handleStatementExecution(received);
    }
    return received.statement;
  }

  /**
   * This is the statement of the receiver stage.
   */
  private class StatementImpl implements Statement {
    private String statement;

    public String getStatement() {
      return statement;
    }

    public void setStatement(String statement) {
      this.statement = statement;
    }

    public ReceiverStage getReceiverStage() {
      return ReceiverStageImpl.this;
    }
  }
}
