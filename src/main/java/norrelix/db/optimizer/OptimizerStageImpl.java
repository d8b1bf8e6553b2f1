/*
 * Asks PostgreSQL to EXPLAIN each query or DML statement three times and hands listeners one plan
 * built from the results. The first run uses the session's cost settings. The second zeroes the
 * page costs, leaving CPU cost, and the third zeroes the CPU costs, leaving I/O cost. Each zeroing
 * goes through swapCosts, which records the prior values and later restores them, so the executor
 * runs under the original settings.
 */
package norrelix.db.optimizer;

import norrelix.db.parser.ParsedStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the optimizer stage
 * of the query processor pipeline.
 */
public class OptimizerStageImpl implements OptimizerStage {
  /**
   * Captures startup cost, total cost, rows and width; for example, "cost=0.00..22.70 rows=1270
   * width=36" gives groups 1 to 4.
   */
  private static final Pattern ESTIMATES = Pattern.compile("cost=([\\d.]+)\\.\\.([\\d.]+) rows=(\\d+) width=(\\d+)");
  private static final Pattern TABLE_SCAN =
      Pattern.compile("^[ ->]*((?:Parallel )?(?:Seq|Index|Index Only|Bitmap Heap) Scan .*?)  \\(");
  private final List<ExecutionPlanExecutionListener> listeners = new ArrayList<>();
  private final Connection connection;

  public OptimizerStageImpl(Connection connection) {
    this.connection = connection;
  }

  public void setExecutionPlanExecutionListener(ExecutionPlanExecutionListener listener, boolean isDetach) {
    if (isDetach) {
      listeners.remove(listener);
    } else {
      listeners.add(listener);
    }
  }

  public void execute(String statement, ParsedStatement parsedStatement) throws SQLException {
    if (parsedStatement.isSelect() || parsedStatement.isInsert() || parsedStatement.isUpdate()
        || parsedStatement.isDelete()) {
      // The argument order fixes the estimates indexes: 0 is full cost, 1 is CPU only and 2 is I/O
      // only.
      ExecutionPlanImpl plan = new ExecutionPlanImpl(explain(statement),
          explain(statement, "seq_page_cost", "random_page_cost"),
          explain(statement, "cpu_tuple_cost", "cpu_index_tuple_cost", "cpu_operator_cost"));
      for (ExecutionPlanExecutionListener listener : listeners) {
        listener.handleExecutionPlanExecution(plan);
      }
    }
  }

  private String[] explain(String statement, String... zeroedCosts) throws SQLException {
    // The array starts as nulls, so the first swap sets every named cost to "0" and keeps the old
    // values.
    String[] costs = new String[zeroedCosts.length];
    swapCosts(zeroedCosts, costs);
    try (Statement explain = connection.createStatement();
        ResultSet lines = explain.executeQuery("EXPLAIN " + statement)) {
      List<String> plan = new ArrayList<>();
      while (lines.next()) {
        plan.add(lines.getString(1));
      }
      return plan.toArray(new String[0]);
    } finally {
      swapCosts(zeroedCosts, costs);
    }
  }

  private void swapCosts(String[] names, String[] costs) throws SQLException {
    try (PreparedStatement swap = connection.prepareStatement(
        "SELECT current_setting(name), set_config(name, coalesce(?, '0'), false)"
        + " FROM (SELECT ?::text) AS cost(name)")) {
      for (int i = 0; i < names.length; i++) {
        swap.setString(1, costs[i]);
        swap.setString(2, names[i]);
        ResultSet cost = swap.executeQuery();
        cost.next();
        costs[i] = cost.getString(1);
      }
    }
  }

  /**
   * This is the execution plan of the optimizer stage.
   */
  private class ExecutionPlanImpl implements ExecutionPlan {
    private final String[] scanExpression;
    private final MatchResult[] estimates;

    ExecutionPlanImpl(String[]... plans) {
      scanExpression = plans[0];
      // Only the first line of each plan, the top node, is matched; a first line without estimates
      // makes get() throw.
      estimates = Arrays.stream(plans).map(plan -> ESTIMATES.matcher(plan[0]).results().findFirst().get())
          .toArray(MatchResult[]::new);
    }

    public String[] getScanExpression() {
      return scanExpression;
    }

    public String[] getTableScanExpressions() {
      return Arrays.stream(scanExpression).map(TABLE_SCAN::matcher).filter(Matcher::find)
          .map(tableScan -> tableScan.group(1)).toArray(String[]::new);
    }

    public long getRowNumber() {
      return Long.parseLong(estimates[0].group(3));
    }

    public long getRowSize() {
      return Long.parseLong(estimates[0].group(4));
    }

    public double getMinimumCost() {
      return Double.parseDouble(estimates[0].group(1));
    }

    public double getMaximumCost() {
      return Double.parseDouble(estimates[0].group(2));
    }

    public double getMinimumCpuTime() {
      return Double.parseDouble(estimates[1].group(1));
    }

    public double getMaximumCpuTime() {
      return Double.parseDouble(estimates[1].group(2));
    }

    public double getMinimumIO() {
      return Double.parseDouble(estimates[2].group(1));
    }

    public double getMaximumIO() {
      return Double.parseDouble(estimates[2].group(2));
    }

    public OptimizerStage getOptimizerStage() {
      return OptimizerStageImpl.this;
    }
  }
}
