package norrelix.db;

/**
 * This is the interface for a reference to the context
 * of the query processor pipeline.
 */
public interface ContextReference {
}
