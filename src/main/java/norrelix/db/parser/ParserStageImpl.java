/*
 * Classifies a SQL text by its first word, records which tables it reads, writes and locks, and
 * hands the result to each listener before returning it. The kind comes from a regex over the
 * leading keywords. Read tables come from JSqlParser, and LOCK statements get a regex of their
 * own.
 */
package norrelix.db.parser;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.util.TablesNamesFinder;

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
 */
public class ParserStageImpl implements ParserStage {
  /**
   * Group 1 is the first word, and group 2 is the next name after any modifiers. For example,
   * "create or replace function f()" gives create and function, and "INSERT INTO a" gives INSERT
   * and a. Every part may match empty, so lookingAt always succeeds.
   */
  private static final Pattern KEYWORDS = Pattern.compile("\\s*(\\w*)\\s*(?:(?:OR\\s+REPLACE|UNIQUE|TEMP|TEMPORARY"
      + "|UNLOGGED|MATERIALIZED|RECURSIVE|FOREIGN|INTO|FROM|ONLY)\\s+)*([\\w.\"]*)", Pattern.CASE_INSENSITIVE);
  /**
   * Group 1 is the comma-separated table list, and group 2 is the lock mode, which is null when IN
   * ... MODE is absent.
   */
  private static final Pattern LOCK = Pattern.compile("\\s*LOCK\\s+(?:TABLE\\s+)?(?:ONLY\\s+)?(.+?)"
      + "(?:\\s+IN\\s+(.+?)\\s+MODE)?(?:\\s+NOWAIT)?\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
  private final List<ParsedStatementExecutionListener> listeners = new ArrayList<>();

  public void setParsedStatementExecutionListener(ParsedStatementExecutionListener listener, boolean isDetach) {
    if (isDetach) {
      listeners.remove(listener);
    } else {
      listeners.add(listener);
    }
  }

  public ParsedStatement execute(String statement) {
    ParsedStatementImpl parsed = new ParsedStatementImpl(statement);
    for (ParsedStatementExecutionListener listener : listeners) {
      listener.handleParsedStatementExecution(parsed);
    }
    return parsed;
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
      Matcher keywords = KEYWORDS.matcher(statement);
      keywords.lookingAt();
      // Only the keyword is upper-cased; the object keeps its case, and alters upper-cases it when
      // comparing.
      keyword = keywords.group(1).toUpperCase();
      object = keywords.group(2);
      Matcher lock = LOCK.matcher(statement);
      if (isInsert() || isUpdate() || isDelete()) {
        // For DML, the object is the target table, e.g. t in "UPDATE t SET".
        writeTables.add(object);
      }
      if (isSelect() || !writeTables.isEmpty()) {
        try {
          readTables.addAll(new TablesNamesFinder().getTables(CCJSqlParserUtil.parse(statement)));
          // A table both read and written counts only as written, so "INSERT INTO a (id) SELECT id
          // FROM b" reads [b] and writes [a].
          readTables.removeAll(writeTables);
        } catch (JSQLParserException | UnsupportedOperationException e) {
          // reported without the tables it reads
        }
        // Reads and writes imply locks of the same kind.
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
      // Both a DDL keyword and a listed object word are needed. CREATE OR REPLACE FUNCTION still
      // matches FUNCTION, because the modifier is skipped.
      return is("CREATE", "ALTER", "DROP") && Arrays.asList(objects).contains(object.toUpperCase());
    }

    public ParserStage getParserStage() {
      return ParserStageImpl.this;
    }

    public boolean altersDatabaseCatalog() {
      return alters("DATABASE", "SCHEMA");
    }

    public boolean altersDatabaseSchema() {
      return alters("TABLE", "INDEX", "VIEW", "SEQUENCE");
    }

    public boolean altersStoredProcedureList() {
      return alters("FUNCTION", "PROCEDURE");
    }

    public boolean altersUserDefinedTypes() {
      return alters("TYPE", "DOMAIN");
    }

    public boolean altersUsers() {
      return alters("USER", "ROLE") || is("GRANT", "REVOKE");
    }

    public boolean isAlter() {
      return is("ALTER");
    }

    public Set getWriteLockedTables() {
      return writeLockedTables;
    }

    public Set getReadLockedTables() {
      return readLockedTables;
    }

    public Set getWriteTables() {
      return writeTables;
    }

    public Set getReadTables() {
      return readTables;
    }

    public boolean isOther() {
      // The alters flags are not consulted, so GRANT is both altersUsers and isOther.
      return !(isSelect() || isInsert() || isUpdate() || isDelete() || isCreate() || isAlter() || isDrop()
          || isLock() || isTransaction() || isCursor());
    }

    public boolean isLock() {
      return is("LOCK");
    }

    public boolean isTransaction() {
      return is("BEGIN", "START", "COMMIT", "END", "ROLLBACK", "ABORT", "SAVEPOINT", "RELEASE");
    }

    public boolean isCursor() {
      return is("DECLARE", "FETCH", "MOVE", "CLOSE");
    }

    public boolean isCreate() {
      return is("CREATE");
    }

    public boolean isDrop() {
      return is("DROP");
    }

    public boolean isDelete() {
      return is("DELETE");
    }

    public boolean isInsert() {
      return is("INSERT");
    }

    public boolean isSelect() {
      // A WITH statement counts as a query, whatever its CTE body does.
      return is("SELECT", "WITH");
    }

    public boolean isUpdate() {
      return is("UPDATE");
    }
  }
}
