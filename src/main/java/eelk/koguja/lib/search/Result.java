package eelk.koguja.lib.search;

/**
 * Base type of the objects a search returns
 */
public abstract class Result {

  /**
   * This method gives the field list put into a search query, a subclass hides it with its own.
   *
   * @return the fields to select
   */
  public static String fieldList() {
    // Selects every column, so a search that falls back to this list gets the raw column values.
    return "*";
  }
}
