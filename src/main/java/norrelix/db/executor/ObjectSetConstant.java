package norrelix.db.executor;

/**
 * This is the constant interface for an object set type.
 */
public interface ObjectSetConstant {
  /**
   * Insert object set.
   */
  static final int TYPE_DML_INSERT = 1;

  /**
   * Delete object set.
   */
  static final int TYPE_DML_DELETE = 2;

  /**
   * Update object set.
   */
  static final int TYPE_DML_UPDATE = 3;

  /**
   * Object set without changes.
   */
  static final int TYPE_NO_CHANGES = 4;
}
