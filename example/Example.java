import norrelix.db.QueryProcessor;

import java.sql.SQLException;

/**
 * This is an example program of the query processor pipeline.
 *
 * It executes each statement given on its command line and prints what each stage reports.
 */
public class Example {
  public static void main(String[] args) throws SQLException {
    QueryProcessor processor = new QueryProcessor(System.getenv().getOrDefault("NORRELIX_DB_URL",
        "jdbc:postgresql://localhost:55432/postgres?user=postgres"));
    processor.getReceiverStage().setStatementExecutionListener(
        statement -> System.out.println("statement: " + statement.getStatement()), false);
    for (String statement : args) {
      try {
        processor.execute(statement);
      } catch (SQLException e) {
        System.out.println("failed: " + e.getMessage());
      }
    }
  }
}
