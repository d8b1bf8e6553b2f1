/*
 * Chains five stages over one SQL text: the receiver may rewrite it, the parser classifies it, the
 * optimizer explains it, the executor runs it and the log miner reports the committed changes. The
 * stage objects live as long as the processor and keep their listeners across calls.
 */
package norrelix.db;

import norrelix.db.executor.ExecutorStage;
import norrelix.db.executor.ExecutorStageImpl;
import norrelix.db.logminer.LogMinerStage;
import norrelix.db.logminer.LogMinerStageImpl;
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
 * This is the start of the query processor pipeline,
 * which chains its stages on a connection to the database.
 */
public class QueryProcessor {
  private final ReceiverStageImpl receiverStage = new ReceiverStageImpl();
  private final ParserStageImpl parserStage = new ParserStageImpl();
  private final OptimizerStageImpl optimizerStage;
  private final ExecutorStageImpl executorStage;
  private final LogMinerStageImpl logMinerStage;

  public QueryProcessor(String url) throws SQLException {
    // The optimizer and executor share this one connection, so a session setting changed by one
    // applies to the other. The log miner gets the URL and opens its own connection.
    Connection connection = DriverManager.getConnection(url);
    optimizerStage = new OptimizerStageImpl(connection);
    executorStage = new ExecutorStageImpl(connection);
    logMinerStage = new LogMinerStageImpl(url);
  }

  public void execute(String statement) throws SQLException {
    String received = receiverStage.execute(statement);
    ParsedStatement parsedStatement = parserStage.execute(received);
    // Explaining before executing plans against the data as it stands before this statement. If
    // the database refuses the EXPLAIN, this line throws and the executor never runs the
    // statement.
    optimizerStage.execute(received, parsedStatement);
    executorStage.execute(received, parsedStatement);
    logMinerStage.execute(executorStage);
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

  public LogMinerStage getLogMinerStage() {
    return logMinerStage;
  }
}
