package norrelix.db;

/**
 * This is the interface for a prepared execution
 * of the query processor pipeline.
 */
public interface PreparedExecution {
}
