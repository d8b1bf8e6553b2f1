package norrelix.db;

import norrelix.db.parser.ParserStage;
import norrelix.db.parser.ParserStageImpl;
import norrelix.db.receiver.ReceiverStage;
import norrelix.db.receiver.ReceiverStageImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * This is the start of the query processor pipeline.
 *
 * It opens a connection to the database, creates the stages on it
 * and chains them receiver, parser, optimizer, executor and log miner.
 */
public class QueryProcessor {
  private final ReceiverStageImpl receiverStage;
  private final ParserStageImpl parserStage;

  /**
   * This constructor opens a connection to the database and creates the stages on it.
   *
   * @param url the JDBC URL of the database
   * @throws SQLException if the database can't be reached
   */
  public QueryProcessor(String url) throws SQLException {
    Connection connection = DriverManager.getConnection(url);
    parserStage = new ParserStageImpl();
    receiverStage = new ReceiverStageImpl(parserStage);
  }

  /**
   * This method gives a statement's text to the receiver stage, which starts it down the pipeline.
   *
   * @param statement the statement text
   * @throws SQLException if a stage or the database fails the statement
   */
  public void execute(String statement) throws SQLException {
    receiverStage.execute(statement);
  }

  public ReceiverStage getReceiverStage() {
    return receiverStage;
  }

  public ParserStage getParserStage() {
    return parserStage;
  }
}
