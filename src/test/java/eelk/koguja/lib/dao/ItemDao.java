/*
 * Stores items in koguja_item and passes MBaseDao five SQL strings: create through a stored
 * procedure, then modify, delete, get by id and a name search. Each override binds its values onto
 * a statement already prepared from one of those strings or from a query given by the caller, runs
 * it, and maps the columns id, name and qty to records. None of the overrides uses its connection
 * argument. The search string holds {0} where the tests expect the result type's field list to
 * appear.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.search.Expression;
import eelk.koguja.lib.search.Result;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The example's DAO: items with a name and a quantity, in the table koguja_item
 */
public class ItemDao extends MBaseDao<ItemDao.Item, ItemDao.NamePrefix, ItemDao.Row> {
  /** Finds the items of at least the given quantity through a stored function */
  public static final String MIN_QTY = "{call koguja_item_min_qty(?)}";
  /** Finds the items of at most the given quantity through a plain query */
  public static final String MAX_QTY =
      "select id, name, qty from koguja_item where qty <= ? order by id";

  /**
   * The create override reads the new id from the first column of this call's result.
   */
  public ItemDao() {
    super("call koguja_item_create(?, ?, null)",
        "update koguja_item set name = ?, qty = ? where id = ?",
        "delete from koguja_item where id = ?",
        "select id, name, qty from koguja_item where id = ?",
        "select {0} from koguja_item where name like ? order by id");
  }

  /**
   * An item, the object this DAO stores
   */
  public record Item(int id, String name, int qty) {
  }

  /**
   * Search criteria: the start of the name
   */
  public static class NamePrefix extends Expression {
    /**
     * Package-private so that search can read it.
     */
    final String prefix;

    public NamePrefix(final String prefix) {
      this.prefix = prefix;
    }
  }

  /**
   * A search result: the id and the name in capitals
   */
  public static class Row extends Result {
    final int id;
    final String name;

    Row(final int id, final String name) {
      this.id = id;
      this.name = name;
    }

    /**
     * A static method, so it hides Result.fieldList rather than overriding it. It aliases
     * upper(name) as name so that search reads the capitals through getString("name").
     */
    public static String fieldList() {
      return "id, upper(name) as name";
    }

    @Override
    public String toString() {
      return "Row[id=" + id + ", name=" + name + "]";
    }
  }

  /**
   * Expects the call to return one row; with none, getInt on the unpositioned result set throws
   * SQLException.
   */
  @Override
  public int create(final Connection connection, final PreparedStatement st, final Item item)
      throws SQLException {
    st.setString(1, item.name());
    st.setInt(2, item.qty());
    try (ResultSet rs = st.executeQuery()) {
      rs.next();
      return rs.getInt(1);
    }
  }

  /**
   * Binds in the order of the SQL: name, qty, then id. The row count is ignored, so the passed
   * item is returned whether or not any row matched.
   */
  @Override
  public Item modify(final Connection connection, final PreparedStatement st, final Item item)
      throws SQLException {
    st.setString(1, item.name());
    st.setInt(2, item.qty());
    st.setInt(3, item.id());
    st.executeUpdate();
    return item;
  }

  /**
   * The delete SQL has a single placeholder for the id, so set can bind it and return the number
   * of rows removed, for example 1.
   */
  @Override
  public int delete(final Connection connection, final PreparedStatement st, final Object id)
      throws SQLException {
    return set(connection, st, id);
  }

  /**
   * Uses find on the same statement and keeps the first row, or null when there is none.
   */
  @Override
  public Item get(final Connection connection, final PreparedStatement st, final Object id,
      final String... fields) throws SQLException {
    final List<Item> items = find(connection, st, id);
    return items.isEmpty() ? null : items.get(0);
  }

  /**
   * setObject binds the single placeholder that both MIN_QTY and MAX_QTY have, so one method
   * serves the stored function and the plain query.
   */
  @Override
  public List<Item> find(final Connection connection, final PreparedStatement st,
      final Object value, final String... q) throws SQLException {
    st.setObject(1, value);
    final List<Item> items = new ArrayList<>();
    try (ResultSet rs = st.executeQuery()) {
      while (rs.next()) {
        items.add(new Item(rs.getInt("id"), rs.getString("name"), rs.getInt("qty")));
      }
    }
    return items;
  }

  @Override
  public List<Row> search(final Connection connection, final PreparedStatement st,
      final NamePrefix criteria, final String... q) throws SQLException {
    // For LIKE, "ap" becomes "ap%". A null prefix gives "null%", and any % or _ in the prefix acts
    // as a wildcard.
    st.setString(1, criteria.prefix + "%");
    final List<Row> rows = new ArrayList<>();
    try (ResultSet rs = st.executeQuery()) {
      while (rs.next()) {
        rows.add(new Row(rs.getInt("id"), rs.getString("name")));
      }
    }
    return rows;
  }

  @Override
  public int set(final Connection connection, final PreparedStatement st, final Object value)
      throws SQLException {
    st.setObject(1, value);
    // Returns the update count, for example 1 when a single row changes.
    return st.executeUpdate();
  }
}
