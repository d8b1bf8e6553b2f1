package norrelix.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import norrelix.db.parser.ParsedStatement;
import norrelix.db.receiver.StatementExecutionListener;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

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

  @Test
  void parserReportsEachParsedStatement() throws Exception {
    ParsedStatement parsed = parse("SELECT * FROM t");
    assertSame(processor.getParserStage(), parsed.getParserStage());
    assertEquals("isSelect [t]", flags(parsed) + " " + parsed.getReadTables());
  }

  @Test
  void parserTellsKindAndWhatIsAltered() throws Exception {
    assertEquals("isSelect", flags(parse(" with q AS (SELECT 1) SELECT * FROM q")));
    assertEquals("isTransaction", flags(parse("start transaction")));
    assertEquals("isCursor", flags(parse("FETCH 1 FROM c")));
    assertEquals("isOther", flags(parse("SELEC 1")));
    assertEquals("altersStoredProcedureList isCreate",
        flags(parse("create or replace function f() returns int as 'select 1' language sql")));
    assertEquals("altersUserDefinedTypes isCreate", flags(parse("CREATE TYPE mood AS ENUM ('sad', 'ok')")));
    assertEquals("altersDatabaseSchema isAlter", flags(parse("ALTER TABLE t ADD x int")));
    assertEquals("altersDatabaseCatalog isDrop", flags(parse("DROP SCHEMA IF EXISTS s")));
    assertEquals("altersUsers isOther", flags(parse("GRANT SELECT ON t TO bob")));
  }

  @Test
  void parserTellsTablesAndLocks() {
    assertEquals("[a, b, c] [a, b, c] [] []",
        tables(parse("SELECT * FROM a JOIN b ON a.id = b.id WHERE a.x IN (SELECT y FROM c)")));
    assertEquals("[b] [b] [] []", tables(parse("WITH q AS (SELECT id FROM b) SELECT * FROM q")));
    assertEquals("[b] [b] [a] [a]", tables(parse("INSERT INTO a (id) SELECT id FROM b")));
    assertEquals("[] [a, b] [] []", tables(parse("LOCK TABLE a, b IN SHARE MODE")));
    assertEquals("[] [] [] [a]", tables(parse("lock a")));
    assertEquals("[] [] [] []", tables(parse("CREATE TABLE a (id int)")));
  }

  private ParsedStatement parse(String statement) {
    List<ParsedStatement> parsed = new ArrayList<>();
    processor.getParserStage().setParsedStatementExecutionListener(parsed::add, false);
    try {
      processor.execute(statement);
    } catch (SQLException e) {
      // the database may refuse what the parser reports
    }
    return parsed.get(0);
  }

  private static String flags(ParsedStatement parsed) throws Exception {
    TreeSet<String> flags = new TreeSet<>();
    for (Method method : ParsedStatement.class.getMethods()) {
      if (method.getReturnType() == boolean.class && (Boolean) method.invoke(parsed)) {
        flags.add(method.getName());
      }
    }
    return String.join(" ", flags);
  }

  private static String tables(ParsedStatement parsed) {
    return new TreeSet<>(parsed.getReadTables()) + " " + new TreeSet<>(parsed.getReadLockedTables()) + " "
        + new TreeSet<>(parsed.getWriteTables()) + " " + new TreeSet<>(parsed.getWriteLockedTables());
  }
}
