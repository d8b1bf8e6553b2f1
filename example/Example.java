/*
 * Runs each command-line argument through a QueryProcessor and prints what every stage reports
 * about it. Listeners are attached at all five stages before any statement runs. The generic print
 * dumps a stage's report by reflection over its interface, and the ObjectSet overload prints a
 * result's type and rows. A statement the database refuses prints its message, and the loop moves
 * on to the next argument.
 */
import norrelix.db.QueryProcessor;
import norrelix.db.executor.ObjectSet;
import norrelix.db.optimizer.ExecutionPlan;
import norrelix.db.parser.ParsedStatement;
import norrelix.db.receiver.Statement;

import java.lang.reflect.Method;
import java.sql.SQLException;

/**
 * This is an example program of the query processor pipeline.
 */
public class Example {
  public static void main(String[] args) throws SQLException {
    QueryProcessor processor = new QueryProcessor(System.getenv().getOrDefault("NORRELIX_DB_URL",
        "jdbc:postgresql://localhost:55432/postgres?user=postgres"));
    processor.getReceiverStage().setStatementExecutionListener(statement -> print(statement, Statement.class), false);
    processor.getParserStage().setParsedStatementExecutionListener(
        parsed -> print(parsed, ParsedStatement.class), false);
    processor.getOptimizerStage().setExecutionPlanExecutionListener(plan -> print(plan, ExecutionPlan.class), false);
    // With a one-argument listener, this reference resolves to print(ObjectSet), not to the
    // reflective overload.
    processor.getExecutorStage().setObjectSetReadListener(Example::print, false);
    processor.getExecutorStage().setObjectSetWriteListener(Example::print, false);
    processor.getLogMinerStage().setLoggerObjectSetExecutionListener(
        logged -> print(logged.getLoggerObjectSet()), false);
    for (String statement : args) {
      try {
        processor.execute(statement);
      } catch (SQLException e) {
        System.out.println("failed: " + e.getMessage());
      }
    }
  }

  private static void print(Object report, Class<?> type) {
    System.out.print(type.getSimpleName() + ":");
    for (Method method : type.getMethods()) {
      try {
        // Methods that need arguments, such as setStatement, and the back-references whose names
        // end in Stage are not called. They get the value false, so the check below skips them
        // just as it skips boolean flags that are false.
        Object value = method.getParameterCount() > 0 || method.getName().endsWith("Stage") ? false
            : method.invoke(report);
        if (!Boolean.FALSE.equals(value)) {
          System.out.print(" " + method.getName() + " "
              + (value instanceof String[] ? String.join("\n  ", (String[]) value) : value));
        }
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
    System.out.println();
  }

  private static void print(ObjectSet objectSet) {
    try {
      System.out.print("ObjectSet: type " + objectSet.getObjectSetType());
      while (objectSet.next()) {
        System.out.print("\n ");
        for (int column = 1; column <= objectSet.getMetaData().getColumnCount(); column++) {
          System.out.print(" " + objectSet.getString(column));
        }
      }
      System.out.println();
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }
}
