import norrelix.db.QueryProcessor;
import norrelix.db.parser.ParsedStatement;

import java.lang.reflect.Method;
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
    processor.getParserStage().setParsedStatementExecutionListener(parsed -> {
      StringBuilder flags = new StringBuilder();
      for (Method method : ParsedStatement.class.getMethods()) {
        try {
          if (method.getReturnType() == boolean.class && (Boolean) method.invoke(parsed)) {
            flags.append(' ').append(method.getName());
          }
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException(e);
        }
      }
      System.out.println("parsed:" + flags + ", read " + parsed.getReadTables() + ", read-locked "
          + parsed.getReadLockedTables() + ", write " + parsed.getWriteTables() + ", write-locked "
          + parsed.getWriteLockedTables());
    }, false);
    for (String statement : args) {
      try {
        processor.execute(statement);
      } catch (SQLException e) {
        System.out.println("failed: " + e.getMessage());
      }
    }
  }
}
