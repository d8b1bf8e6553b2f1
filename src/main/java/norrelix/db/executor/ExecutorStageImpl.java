/*
 * Runs a statement on the shared connection and hands the result rows to listeners as ObjectSets.
 * Query rows go to read listeners; for INSERT, UPDATE and DELETE, the generated-keys result goes
 * to write listeners, and the tests expect it to hold the written rows. Each ObjectSet is a proxy
 * over a JDBC ResultSet that adds a type and a back-reference to this stage. The log miner builds
 * its own ObjectSets through the public factory.
 */
package norrelix.db.executor;

import norrelix.db.parser.ParsedStatement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the executor stage
 * of the query processor pipeline.
 */
public class ExecutorStageImpl implements ExecutorStage {
  private final List<ObjectSetWriteListener> writeListeners = new ArrayList<>();
  private final List<ObjectSetReadListener> readListeners = new ArrayList<>();
  private final Connection connection;

  public ExecutorStageImpl(Connection connection) {
    this.connection = connection;
  }

  /**
   * The same listener may be added twice and is then called twice; detaching removes one
   * occurrence.
   */
  public void setObjectSetWriteListener(ObjectSetWriteListener listener, boolean isDetach) {
    if (isDetach) {
      writeListeners.remove(listener);
    } else {
      writeListeners.add(listener);
    }
  }

  public void setObjectSetReadListener(ObjectSetReadListener listener, boolean isDetach) {
    if (isDetach) {
      readListeners.remove(listener);
    } else {
      readListeners.add(listener);
    }
  }

  public void execute(String statement, ParsedStatement parsedStatement) throws SQLException {
    // A scrollable result lets each listener be rewound to the first row. The results close with
    // this statement, so listeners must read them during the callback.
    try (Statement executed = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
        ResultSet.CONCUR_READ_ONLY)) {
      executed.execute(statement, Statement.RETURN_GENERATED_KEYS);
      if (parsedStatement.isSelect()) {
        ObjectSet read = createObjectSet(executed.getResultSet(), ObjectSet.TYPE_NO_CHANGES);
        for (ObjectSetReadListener listener : readListeners) {
          read.beforeFirst();
          listener.handleObjectSetRead(read);
        }
      } else if (parsedStatement.isInsert() || parsedStatement.isUpdate() || parsedStatement.isDelete()) {
        // Other kinds of statement, such as CREATE or LOCK, still run but reach no listener.
        ObjectSet written = createObjectSet(executed.getGeneratedKeys(), parsedStatement.isInsert()
            ? ObjectSet.TYPE_DML_INSERT : parsedStatement.isUpdate() ? ObjectSet.TYPE_DML_UPDATE
            : ObjectSet.TYPE_DML_DELETE);
        for (ObjectSetWriteListener listener : writeListeners) {
          written.beforeFirst();
          listener.handleObjectSetWrite(written);
        }
      }
    }
  }

  public ObjectSet createObjectSet(ResultSet rows, int objectSetType) {
    return (ObjectSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ObjectSet.class},
        (objectSet, method, arguments) -> {
          if (method.getDeclaringClass() == ObjectSet.class) {
            // Only methods declared on ObjectSet itself are answered here: getExecutorStage
            // returns this stage, and any other returns the fixed type. All remaining calls go to
            // the wrapped ResultSet.
            return method.getName().equals("getExecutorStage") ? this : objectSetType;
          }
          try {
            return method.invoke(rows, arguments);
          } catch (InvocationTargetException e) {
            // Unwrapping makes callers see the ResultSet's own SQLException rather than the
            // reflective wrapper.
            throw e.getCause();
          }
        });
  }
}
