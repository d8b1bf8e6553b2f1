package norrelix.db;

/**
 * This is the constant interface
 * of the query processor pipeline.
 */
public interface PipelineConstant {
}
