package norrelix.db;

import norrelix.db.executor.ExecutorStage;
import norrelix.db.executor.ExecutorStageImpl;
import norrelix.db.optimizer.OptimizerStage;
import norrelix.db.optimizer.OptimizerStageImpl;
import norrelix.db.parser.ParsedStatement;
import norrelix.db.parser.ParserStage;
import norrelix.db.parser.ParserStageImpl;
import norrelix.db.receiver.ReceiverStage;
import norrelix.db.receiver.ReceiverStageImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * This is the start of the query processor pipeline:
 * it creates the stages on a connection to the database and chains them.
 */
public class QueryProcessor {
  private final ReceiverStageImpl receiverStage = new ReceiverStageImpl();
  private final ParserStageImpl parserStage = new ParserStageImpl();
  private final OptimizerStageImpl optimizerStage;
  private final ExecutorStageImpl executorStage;

  public QueryProcessor(String url) throws SQLException {
    Connection connection = DriverManager.getConnection(url);
    optimizerStage = new OptimizerStageImpl(connection);
    executorStage = new ExecutorStageImpl(connection);
  }

  public void execute(String statement) throws SQLException {
    String received = receiverStage.execute(statement);
    ParsedStatement parsedStatement = parserStage.execute(received);
    optimizerStage.execute(received, parsedStatement);
    executorStage.execute(received, parsedStatement);
  }

  public ReceiverStage getReceiverStage() {
    return receiverStage;
  }

  public ParserStage getParserStage() {
    return parserStage;
  }

  public OptimizerStage getOptimizerStage() {
    return optimizerStage;
  }

  public ExecutorStage getExecutorStage() {
    return executorStage;
  }
}
