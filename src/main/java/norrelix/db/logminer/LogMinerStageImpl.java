/*
 * Reads PostgreSQL's logical decoding stream for committed changes and reports them grouped by
 * kind. The constructor opens a separate session, then creates a temporary slot named after that
 * session's backend process and a temporary table. Each execute drains the slot into the table and
 * hands one ObjectSet per change kind found to every listener.
 */
package norrelix.db.logminer;

import norrelix.db.executor.ExecutorStageImpl;
import norrelix.db.executor.ObjectSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the log miner stage
 * of the query processor pipeline.
 */
public class LogMinerStageImpl implements LogMinerStage {
  /**
   * Indexed by the ObjectSet DML type; entry 0 is never read, because the loop starts at
   * TYPE_DML_INSERT.
   */
  private static final String[] CHANGES = {null, "INSERT", "DELETE", "UPDATE"};
  private final List<LoggerObjectSetExecutionListener> listeners = new ArrayList<>();
  private final Connection connection;

  public LogMinerStageImpl(String url) throws SQLException {
    connection = DriverManager.getConnection(url);
    try (Statement create = connection.createStatement()) {
      create.execute(
          "SELECT pg_create_logical_replication_slot('norrelix_' || pg_backend_pid(), 'test_decoding', true)");
      create.execute("CREATE TEMP TABLE changes (lsn pg_lsn, xid xid, data text)");
    }
  }

  public void setLoggerObjectSetExecutionListener(LoggerObjectSetExecutionListener listener, boolean isDetach) {
    if (isDetach) {
      listeners.remove(listener);
    } else {
      listeners.add(listener);
    }
  }

  public void execute(ExecutorStageImpl executorStage) throws SQLException {
    // The CTE empties the table and refills it with the changes the slot hands over, so the table
    // holds only the changes since the previous call.
    try (PreparedStatement get = connection.prepareStatement("WITH old AS (DELETE FROM changes) "
        + "INSERT INTO changes SELECT * FROM pg_logical_slot_get_changes('norrelix_' || pg_backend_pid(), NULL, NULL)");
        PreparedStatement select = connection.prepareStatement(
            "SELECT * FROM changes WHERE split_part(data, ': ', 2) = ?",
            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
      get.execute();
      // Kinds are reported in type order (insert, delete, update), whatever their order in the
      // log. The test expects a DELETE before an UPDATE that was committed with it.
      for (int type = ObjectSet.TYPE_DML_INSERT; type <= ObjectSet.TYPE_DML_UPDATE; type++) {
        select.setString(1, CHANGES[type]);
        ResultSet changes = select.executeQuery();
        if (changes.next()) {
          LoggerObjectSetImpl logged = new LoggerObjectSetImpl();
          logged.objectSet = executorStage.createObjectSet(changes, type);
          for (LoggerObjectSetExecutionListener listener : listeners) {
            // The next() call above moved the cursor, so each listener is rewound to the first
            // row.
            changes.beforeFirst();
            listener.handleLoggerObjectSetExecution(logged);
          }
        }
      }
    }
  }

  /**
   * This is the logger object set of the log miner stage.
   */
  private class LoggerObjectSetImpl implements LoggerObjectSet {
    private ObjectSet objectSet;

    public ObjectSet getLoggerObjectSet() {
      return objectSet;
    }

    public LogMinerStage getLogMinerStage() {
      return LogMinerStageImpl.this;
    }
  }
}
