package norrelix.db.parser;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.util.TablesNamesFinder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the parser stage
 * of the query processor pipeline.
 *
 * It tells a statement's kind by its keywords and hands on to JSqlParser for its tables.
 */
public class ParserStageImpl implements ParserStage {
  private static final Pattern KEYWORDS = Pattern.compile("\\s*(\\w*)(?:\\s+(?:(?:OR\\s+REPLACE|UNIQUE|TEMP|TEMPORARY"
      + "|GLOBAL|LOCAL|UNLOGGED|MATERIALIZED|RECURSIVE|FOREIGN)\\s+)*(\\w+))?");
  private static final Pattern LOCK = Pattern.compile("\\s*LOCK\\s+(?:TABLE\\s+)?(?:ONLY\\s+)?(.+?)"
      + "(?:\\s+IN\\s+(.+?)\\s+MODE)?(?:\\s+NOWAIT)?\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private final List<ParsedStatementExecutionListener> listeners = new ArrayList<>();

  @Override
  public void setParsedStatementExecutionListener(ParsedStatementExecutionListener listener, boolean isDetach) {
    if (isDetach) {
      listeners.remove(listener);
    } else {
      listeners.add(listener);
    }
  }

  /**
   * This method parses the statement text and hands it on to the optimizer stage.
   *
   * @param statement the statement text
   * @throws SQLException if a later stage or the database fails the statement
   */
  public void execute(String statement) throws SQLException {
    ParsedStatementImpl parsed = new ParsedStatementImpl(statement);
    for (ParsedStatementExecutionListener listener : listeners) {
      listener.handleParsedStatementExecution(parsed);
    }
  }

  /**
   * This is the parsed statement of the parser stage.
   */
  private class ParsedStatementImpl implements ParsedStatement {
    private final String keyword;
    private final String object;
    private final Set<String> writeTables = new HashSet<>();
    private final Set<String> readTables = new HashSet<>();
    private final Set<String> writeLockedTables = new HashSet<>();
    private final Set<String> readLockedTables = new HashSet<>();

    ParsedStatementImpl(String statement) {
      Matcher keywords = KEYWORDS.matcher(statement.toUpperCase());
      keywords.lookingAt();
      keyword = keywords.group(1);
      object = keywords.group(2);
      Matcher lock = LOCK.matcher(statement);
      if (isSelect() || isInsert() || isUpdate() || isDelete()) {
        try {
          net.sf.jsqlparser.statement.Statement parsed = CCJSqlParserUtil.parse(statement);
          readTables.addAll(new TablesNamesFinder().getTables(parsed));
          Table written = parsed instanceof Insert insert ? insert.getTable()
              : parsed instanceof Update update ? update.getTable()
              : parsed instanceof Delete delete ? delete.getTable() : null;
          if (written != null) {
            writeTables.add(written.getFullyQualifiedName());
            readTables.removeAll(writeTables);
          }
        } catch (JSQLParserException | UnsupportedOperationException e) {
          // JSqlParser can't parse it: it is reported without tables
        }
        writeLockedTables.addAll(writeTables);
        readLockedTables.addAll(readTables);
      } else if (isLock() && lock.matches()) {
        String mode = lock.group(2);
        (mode == null || mode.toUpperCase().contains("EXCLUSIVE") ? writeLockedTables : readLockedTables)
            .addAll(Arrays.asList(lock.group(1).split("\\s*,\\s*")));
      }
    }

    private boolean is(String... keywords) {
      return Arrays.asList(keywords).contains(keyword);
    }

    private boolean alters(String... objects) {
      return is("CREATE", "ALTER", "DROP") && Arrays.asList(objects).contains(object);
    }

    @Override
    public ParserStage getParserStage() {
      return ParserStageImpl.this;
    }

    @Override
    public boolean altersDatabaseCatalog() {
      return alters("DATABASE", "SCHEMA");
    }

    @Override
    public boolean altersDatabaseSchema() {
      return alters("TABLE", "INDEX", "VIEW", "SEQUENCE");
    }

    @Override
    public boolean altersStoredProcedureList() {
      return alters("FUNCTION", "PROCEDURE");
    }

    @Override
    public boolean altersUserDefinedTypes() {
      return alters("TYPE", "DOMAIN");
    }

    @Override
    public boolean altersUsers() {
      return alters("USER", "ROLE") || is("GRANT", "REVOKE");
    }

    @Override
    public boolean isAlter() {
      return is("ALTER");
    }

    @Override
    public Set getWriteLockedTables() {
      return writeLockedTables;
    }

    @Override
    public Set getReadLockedTables() {
      return readLockedTables;
    }

    @Override
    public Set getWriteTables() {
      return writeTables;
    }

    @Override
    public Set getReadTables() {
      return readTables;
    }

    @Override
    public boolean isOther() {
      return !(isSelect() || isInsert() || isUpdate() || isDelete() || isCreate() || isAlter() || isDrop()
          || isLock() || isTransaction() || isCursor());
    }

    @Override
    public boolean isLock() {
      return is("LOCK");
    }

    @Override
    public boolean isTransaction() {
      return is("BEGIN", "START", "COMMIT", "END", "ROLLBACK", "ABORT", "SAVEPOINT", "RELEASE");
    }

    @Override
    public boolean isCursor() {
      return is("DECLARE", "FETCH", "MOVE", "CLOSE");
    }

    @Override
    public boolean isCreate() {
      return is("CREATE");
    }

    @Override
    public boolean isDrop() {
      return is("DROP");
    }

    @Override
    public boolean isDelete() {
      return is("DELETE");
    }

    @Override
    public boolean isInsert() {
      return is("INSERT");
    }

    @Override
    public boolean isSelect() {
      return is("SELECT", "WITH");
    }

    @Override
    public boolean isUpdate() {
      return is("UPDATE");
    }
  }
}
