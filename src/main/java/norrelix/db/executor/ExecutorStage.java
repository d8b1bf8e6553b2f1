package norrelix.db.executor;

/**
 * This is the interface for the executor stage
 * of the query processor pipeline.
 *
 * The executor stage is responsible for executing the query
 * and returning the object set(s) to its registered listeners.
 */
public interface ExecutorStage {

  /**
   * This method attaches/detaches a client listener for object set writes.
   *
   * @param listener the client listener to add or remove
   * @param isDetach whether the listener should be detached
   */
  void setObjectSetWriteListener(ObjectSetWriteListener listener, boolean isDetach);

  /**
   * This method attaches/detaches a client listener for object set reads.
   *
   * @param listener the client listener to add or remove
   * @param isDetach whether the listener should be detached
   */
  void setObjectSetReadListener(ObjectSetReadListener listener, boolean isDetach);
}
