/*
 * Checks what MBaseDao does through ItemDao against a real PostgreSQL table that is reset before
 * each test, so generated ids start at 1. The tests cover the public methods, which open and
 * commit their own connection, and the variants that take a caller's connection and a commit flag.
 * On SQL errors the tests expect -1 or null and a rollback, not an exception.
 */
package eelk.koguja.lib.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.ItemDao.Item;
import eelk.koguja.lib.dao.ItemDao.NamePrefix;
import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Runs the jobs of {@link MBaseDao} through the example's {@link ItemDao} against PostgreSQL
 */
class ItemDaoTest {
  /**
   * JUnit makes a new test instance for each test, so each test gets its own DAO.
   */
  private final ItemDao dao = new ItemDao();

  /**
   * Reruns the script, which empties the table, and points the DAO at it.
   */
  @BeforeEach
  void emptyTable() throws Exception {
    dao.setDataSource(Example.dataSource());
  }

  /**
   * qty >= 0 lists every row these tests store.
   */
  private List<Item> rows() {
    return dao.find(0, ItemDao.MIN_QTY);
  }

  @Test
  void createStoresTheRowAndReturnsItsId() throws SQLException {
    assertEquals(1, dao.create(new Item(0, "apple", 5)));
    assertEquals(2, dao.create(new Item(0, "pear", 3)));
    assertEquals(List.of(new Item(1, "apple", 5), new Item(2, "pear", 3)), rows());
    // A null connection is expected to give -1.
    assertEquals(-1, dao.create(null, new Item(0, "plum", 1), true));

    // A datasource for a database that does not exist makes connecting fail, and -1 is still
    // expected instead of an exception.
    final PGSimpleDataSource missing = new PGSimpleDataSource();
    missing.setURL("jdbc:postgresql://localhost:5432/koguja_missing?user=postgres");
    dao.setDataSource(missing);
    assertEquals(-1, dao.create(new Item(0, "plum", 1)));
  }

  @Test
  void getReturnsTheObjectOrThrowsObjectNotFound() throws ObjectNotFound {
    dao.create(new Item(0, "apple", 5));
    assertEquals(new Item(1, "apple", 5), dao.get(1));
    // Looks up by value 5 through the stored function, which matches apple's qty of 5.
    assertEquals(new Item(1, "apple", 5), dao.get(5, ItemDao.MIN_QTY));
    assertEquals("Object not found: 2", assertThrows(ObjectNotFound.class, () -> dao.get(2))
        .getMessage());
  }

  @Test
  void modifyChangesTheRow() {
    dao.create(new Item(0, "apple", 5));
    assertEquals(new Item(1, "pear", 9), dao.modify(new Item(1, "pear", 9)));
    assertEquals(List.of(new Item(1, "pear", 9)), rows());
  }

  @Test
  void deleteRemovesTheRow() throws ObjectNotFound {
    dao.create(new Item(0, "apple", 5));
    dao.create(new Item(0, "pear", 3));
    assertEquals(1, dao.delete(1));
    assertEquals(List.of(new Item(2, "pear", 3)), rows());
  }

  @Test
  void findRunsAStoredProcedureOrAPlainQuery() {
    dao.create(new Item(0, "apple", 5));
    dao.create(new Item(0, "pear", 3));
    // With 4, qty >= 4 keeps apple (5) and qty <= 4 keeps pear (3).
    assertEquals(List.of(new Item(1, "apple", 5)), dao.find(4, ItemDao.MIN_QTY));
    assertEquals(List.of(new Item(2, "pear", 3)), dao.find(4, ItemDao.MAX_QTY));
  }

  @Test
  void searchFillsTheResultTypesFieldList() {
    dao.create(new Item(0, "apple", 5));
    dao.create(new Item(0, "pear", 3));
    assertEquals("[Row[id=1, name=APPLE]]", dao.search(new NamePrefix("ap")).toString());
  }

  @Test
  void searchFallsBackToResultFieldListWhenTheResultTypeIsNotNamed() {
    // The anonymous subclass makes search use Result.fieldList, "*", so the name is not put into
    // capitals.
    final ItemDao anonymous = new ItemDao() {
    };
    dao.create(new Item(0, "apple", 5));
    assertEquals("[Row[id=1, name=apple]]", anonymous.search(new NamePrefix("ap")).toString());
  }

  @Test
  void setRunsTheStatementAndCommitsIt() {
    dao.create(new Item(0, "apple", 5));
    // One row changes, and its qty goes from 5 to 5 + 10 = 15.
    assertEquals(1, dao.set("update koguja_item set qty = qty + ?", 10));
    assertEquals(List.of(new Item(1, "apple", 15)), rows());
  }

  @Test
  void anSqlErrorRollsBackAndGivesMinusOneOrNull() throws Exception {
    dao.create(new Item(0, "apple", 5));
    // On one shared connection with commit false, the pear insert succeeds and then the null-name
    // insert fails. Only apple survives the commit, so the failure also rolled back pear.
    try (Connection connection = Session.sconnection()) {
      dao.create(connection, new Item(0, "pear", 3), false);
      assertEquals(-1, dao.create(connection, new Item(0, null, 1), false));
      connection.commit();
    }
    assertNull(dao.modify(new Item(1, null, 1)));
    // The string "apple" cannot bind as an integer id, so delete is expected to give -1.
    assertEquals(-1, dao.delete("apple"));
    assertEquals(-1, dao.set("update koguja_item set qty = ?", "many"));
    assertEquals(List.of(new Item(1, "apple", 5)), rows());
  }

  @Test
  void withCommitFalseTheCallersRollbackLeavesNoRow() throws Exception {
    try (Connection connection = Session.sconnection()) {
      // rows() runs on another connection and cannot see the uncommitted row, both before and
      // after the rollback.
      assertEquals(1, dao.create(connection, new Item(0, "apple", 5), false));
      assertEquals(List.of(), rows());
      connection.rollback();
    }
    assertEquals(List.of(), rows());
  }

  @Test
  void aMissingQueryThrows() throws Exception {
    try (Connection connection = Session.sconnection()) {
      // A null query is expected to throw SQLException with this exact message.
      assertEquals("No SQL query set...",
          assertThrows(SQLException.class, () -> dao.set(connection, null, 1, true)).getMessage());
    }
  }
}
