package norrelix.db.executor;

/**
 * This is the interface for an object set read listener.
 */
public interface ObjectSetReadListener {
  /**
   * The callback method invoked by the executor stage
   * to handle the object set read.
   */
  void handleObjectSetRead(ObjectSet objectSet);
}
