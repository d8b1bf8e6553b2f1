package norrelix.db;

/**
 * This is the interface for the execution control
 * of the query processor pipeline.
 */
public interface ExecutionControl {
}
