/*
 * Checks each stage against a live PostgreSQL, reached through NORRELIX_DB_URL or a local default,
 * by attaching listeners that record what they hear. Every test gets a new processor and an empty
 * table t. The parse and hear helpers turn the reports into strings that the assertions compare.
 */
package norrelix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import norrelix.db.executor.ObjectSet;
import norrelix.db.optimizer.ExecutionPlan;
import norrelix.db.parser.ParsedStatement;
import norrelix.db.receiver.StatementExecutionListener;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * These are the tests of the query processor pipeline.
 */
public class QueryProcessorTest {
  private final List<Object> heard = new ArrayList<>();
  private QueryProcessor processor;

  @Before
  public void setUp() throws SQLException {
    processor = new QueryProcessor(System.getenv().getOrDefault("NORRELIX_DB_URL",
        "jdbc:postgresql://localhost:55432/postgres?user=postgres"));
    // The parser sees DROP, so no plan is made, and the executor runs both commands in one call.
    processor.execute("DROP TABLE IF EXISTS t; CREATE TABLE t (id int primary key, name text)");
  }

  @Test
  public void receiverReportsEachStatementUntilDetached() throws SQLException {
    StatementExecutionListener listener = statement -> heard.add(statement.getStatement());
    processor.getReceiverStage().setStatementExecutionListener(listener, false);
    processor.execute("SELECT 1");
    processor.getReceiverStage().setStatementExecutionListener(listener, true);
    processor.execute("SELECT 2");
    assertEquals(List.of("SELECT 1"), heard);
  }

  @Test
  public void parserTellsKindAlteredTablesAndLocks() throws Exception {
    assertEquals("isSelect [][][][]", parse(" with q AS (SELECT 1) SELECT * FROM q"));
    // SELEC has no known keyword, so the statement is isOther; the database refuses it, and parse
    // ignores the refusal.
    assertEquals("isOther [][][][]", parse("SELEC 1"));
    assertEquals("altersStoredProcedureList isCreate [][][][]",
        parse("create or replace function f() returns int as 'select 1' language sql"));
    // GRANT is neither a query, DML nor LOCK, so no tables are recorded; GRANT alone sets
    // altersUsers and isOther.
    assertEquals("altersUsers isOther [][][][]", parse("GRANT SELECT ON t TO bob"));
    assertEquals("isSelect [a, b, c][a, b, c][][]",
        parse("SELECT * FROM a JOIN b ON a.id = b.id WHERE a.x IN (SELECT y FROM c)"));
    assertEquals("isInsert [b][b][a][a]", parse("INSERT INTO a (id) SELECT id FROM b"));
    // SHARE contains no EXCLUSIVE, so both tables are read-locked; "lock a" has no mode and is
    // write-locked.
    assertEquals("isLock [][a, b][][]", parse("LOCK TABLE a, b IN SHARE MODE"));
    assertEquals("isLock [][][][a]", parse("lock a"));
  }

  @Test
  public void optimizerReportsPlanOfJoin() throws SQLException {
    processor.getOptimizerStage().setExecutionPlanExecutionListener(heard::add, false);
    processor.execute("SELECT * FROM t a JOIN t b ON a.name = b.name");
    ExecutionPlan plan = (ExecutionPlan) heard.get(0);
    // The first plan line must end with the estimates exactly as the getters parse them back, at
    // two decimals.
    assertTrue(plan.getScanExpression()[0].endsWith(String.format("  (cost=%.2f..%.2f rows=%d width=%d)",
        plan.getMinimumCost(), plan.getMaximumCost(), plan.getRowNumber(), plan.getRowSize())));
    // With page costs or CPU costs zeroed, the cost must stay positive and below the full cost.
    assertTrue(0 < plan.getMaximumCpuTime() && plan.getMaximumCpuTime() < plan.getMaximumCost()
        && 0 < plan.getMaximumIO() && plan.getMaximumIO() < plan.getMaximumCost());
    assertEquals(List.of("Seq Scan on t a", "Seq Scan on t b"), List.of(plan.getTableScanExpressions()));
  }

  @Test
  public void optimizerPlansWhatPostgresqlPlansAndFailsWhatItCannot() throws SQLException {
    processor.getOptimizerStage().setExecutionPlanExecutionListener(
        plan -> heard.add(List.of(plan.getTableScanExpressions())), false);
    processor.execute("CREATE INDEX i ON t (name)");
    // EXPLAIN fails on the missing table before any listener runs, and CREATE INDEX is not
    // planned, so the index scan is the only report.
    assertThrows(SQLException.class, () -> processor.execute("SELECT * FROM missing"));
    processor.execute("SELECT * FROM t WHERE id = 1");
    assertEquals(List.of(List.of("Index Scan using t_pkey on t")), heard);
  }

  @Test
  public void executorReportsRowsReadOfStatementAsReceiverListenerLeftIt() throws SQLException {
    processor.execute("INSERT INTO t VALUES (1, 'a')");
    processor.getReceiverStage().setStatementExecutionListener(
        statement -> statement.setStatement("SELECT * FROM t ORDER BY id"), false);
    processor.getExecutorStage().setObjectSetReadListener(this::hear, false);
    processor.execute("SELECT 1");
    // The query's ObjectSet reports type 4, and a is the last column of the only row.
    assertEquals(List.of("4 [a]"), heard);
  }

  @Test
  public void executorReportsRowsWrittenToEachListenerAndGoesOnAfterARefusal() throws SQLException {
    processor.getExecutorStage().setObjectSetWriteListener(this::hear, false);
    // Two method references make two listeners, so every report is heard twice.
    processor.getExecutorStage().setObjectSetWriteListener(this::hear, false);
    processor.execute("INSERT INTO t VALUES (1, 'a'), (2, 'b')");
    // The duplicate key fails with no write report, and later statements still run.
    assertThrows(SQLException.class, () -> processor.execute("INSERT INTO t VALUES (2, 'dup')"));
    processor.execute("UPDATE t SET name = 'z' WHERE id = 2");
    processor.execute("DELETE FROM t WHERE id = 1");
    processor.execute("DELETE FROM t WHERE id = 3");
    // Deleting id 3 matches nothing, yet an empty ObjectSet of type 2 still reaches both
    // listeners.
    assertEquals(List.of("1 [a, b]", "1 [a, b]", "3 [z]", "3 [z]", "2 [a]", "2 [a]", "2 []", "2 []"), heard);
  }

  @Test
  public void logMinerReportsChangesOnceCommitted() throws SQLException {
    processor.getLogMinerStage().setLoggerObjectSetExecutionListener(
        logged -> hear(logged.getLoggerObjectSet()), false);
    // The name "a: UPDATE:" checks that the log miner compares only the second field of each
    // change line.
    for (String statement : new String[] {"INSERT INTO t VALUES (1, 'a: UPDATE:')", "SELECT * FROM t", "BEGIN",
        "UPDATE t SET name = 'z'", "DELETE FROM t", "COMMIT", "BEGIN", "INSERT INTO t VALUES (3, 'c')", "ROLLBACK"}) {
      processor.execute(statement);
    }
    // Nothing is heard until COMMIT. Then the DELETE comes before the UPDATE by type order, and
    // the rolled-back insert never appears.
    assertEquals(List.of("1 [table public.t: INSERT: id[integer]:1 name[text]:'a: UPDATE:']",
        "2 [table public.t: DELETE: id[integer]:1]", "3 [table public.t: UPDATE: id[integer]:1 name[text]:'z']"),
        heard);
  }

  private String parse(String statement) throws Exception {
    List<ParsedStatement> reported = new ArrayList<>();
    processor.getParserStage().setParsedStatementExecutionListener(reported::add, false);
    try {
      processor.execute(statement);
    } catch (SQLException e) {
      // the parser reports what the database refuses
    }
    ParsedStatement parsed = reported.get(0);
    TreeSet<String> flags = new TreeSet<>();
    // Every boolean method of the interface is called, and the names of those returning true are
    // sorted.
    for (Method method : ParsedStatement.class.getMethods()) {
      if (method.getReturnType() == boolean.class && (Boolean) method.invoke(parsed)) {
        flags.add(method.getName());
      }
    }
    // The sets follow in the order read, read-locked, written, write-locked.
    return String.join(" ", flags) + " " + new TreeSet<>(parsed.getReadTables())
        + new TreeSet<>(parsed.getReadLockedTables()) + new TreeSet<>(parsed.getWriteTables())
        + new TreeSet<>(parsed.getWriteLockedTables());
  }

  private void hear(ObjectSet objectSet) {
    try {
      List<String> rows = new ArrayList<>();
      while (objectSet.next()) {
        // Only the last column of each row is kept: name for rows of t, and the change text for
        // the log miner's table.
        rows.add(objectSet.getString(objectSet.getMetaData().getColumnCount()));
      }
      heard.add(objectSet.getObjectSetType() + " " + rows);
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }
}
