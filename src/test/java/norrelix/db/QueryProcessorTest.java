package norrelix.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norrelix.db.receiver.StatementExecutionListener;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * These are the tests of the query processor pipeline, run on the test database.
 */
class QueryProcessorTest {
  private final List<String> heard = new ArrayList<>();
  private QueryProcessor processor;

  @BeforeEach
  void setUp() throws SQLException {
    processor = new QueryProcessor(System.getenv().getOrDefault("NORRELIX_DB_URL",
        "jdbc:postgresql://localhost:55432/postgres?user=postgres"));
    processor.execute("DROP TABLE IF EXISTS t");
    processor.execute("CREATE TABLE t (id int primary key, name text)");
  }

  @Test
  void receiverReportsEachStatementUntilDetached() throws SQLException {
    StatementExecutionListener listener = statement -> heard.add(statement.getStatement());
    processor.getReceiverStage().setStatementExecutionListener(listener, false);
    processor.execute("SELECT 1");
    processor.getReceiverStage().setStatementExecutionListener(listener, true);
    processor.execute("SELECT 2");
    assertEquals(List.of("SELECT 1"), heard);
  }
}
