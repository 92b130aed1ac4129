package eelk.koguja.lib.model;

/**
 * Thrown when no object matches the given id
 */
public class ObjectNotFound extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * @param id The id that matched no object
   */
  public ObjectNotFound(final Integer id) {
    // Tests match this exact text; for example, id 2 gives "Object not found: 2".
    super("Object not found: " + id);
  }
}
