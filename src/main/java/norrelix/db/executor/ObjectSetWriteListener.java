package norrelix.db.executor;

/**
 * This is the interface for an object set write listener.
 */
public interface ObjectSetWriteListener {
  /**
   * The callback method invoked by the executor stage
   * to handle the object set write.
   */
  void handleObjectSetWrite(ObjectSet objectSet);
}
