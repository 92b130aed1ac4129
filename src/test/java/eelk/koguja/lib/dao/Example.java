/*
 * Builds a PostgreSQL datasource by running the script /example.sql, then drives ItemDao through
 * create, get, modify, search, both kinds of find, set and delete, and prints each result. The
 * script must run before any DAO call, because each run starts from the table it creates empty.
 * The last part opens its own connection and lets the caller roll back a create made with commit
 * false.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.ItemDao.Item;
import eelk.koguja.lib.dao.ItemDao.NamePrefix;
import eelk.koguja.lib.model.ObjectNotFound;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * Runs every job of {@link MBaseDao} through {@link ItemDao} against PostgreSQL, at the JDBC URL
 * of the environment variable KOGUJA_DB_URL or else at localhost:5432/test as postgres
 */
public final class Example {

  /**
   * This method gives the example's datasource, with the table created empty and its stored
   * procedures
   *
   * @return the datasource
   * @throws Exception
   */
  static DataSource dataSource() throws Exception {
    // getenv gives null when the variable is unset, so the default URL is used.
    final String url = System.getenv("KOGUJA_DB_URL");
    final PGSimpleDataSource ds = new PGSimpleDataSource();
    ds.setURL(url != null ? url : "jdbc:postgresql://localhost:5432/test?user=postgres");
    // If the resource is absent, getResourceAsStream returns null and readAllBytes throws
    // NullPointerException.
    try (InputStream in = Example.class.getResourceAsStream("/example.sql");
        Connection c = ds.getConnection(); Statement s = c.createStatement()) {
      // The whole script goes to the database as one string in a single execute.
      s.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    // Only the datasource is returned, so each later user opens its own connections.
    return ds;
  }

  public static void main(final String[] args) throws Exception {
    final ItemDao dao = new ItemDao();
    dao.setDataSource(dataSource());

    // The id 0 is ignored by create, which returns the id the stored procedure made.
    final int apple = dao.create(new Item(0, "apple", 5));
    final int avocado = dao.create(new Item(0, "avocado", 2));
    final int banana = dao.create(new Item(0, "banana", 7));
    System.out.println("created ids: " + apple + ", " + avocado + ", " + banana);
    System.out.println("get " + apple + ": " + dao.get(apple));
    try {
      dao.get(999);
    } catch (ObjectNotFound e) {
      System.out.println("get 999: " + e.getMessage());
    }
    System.out.println("modify: " + dao.modify(new Item(avocado, "avocado", 4)));
    System.out.println("search 'a': " + dao.search(new NamePrefix("a")));
    // Avocado now has 4, so qty >= 5 matches apple (5) and banana (7).
    System.out.println("find qty >= 5 (call): " + dao.find(5, ItemDao.MIN_QTY));
    System.out.println("find qty <= 4 (query): " + dao.find(4, ItemDao.MAX_QTY));
    System.out.println("set qty = qty + 10, rows: "
        + dao.set("update koguja_item set qty = qty + ?", 10));
    System.out.println("delete " + banana + ": " + dao.delete(banana));
    // The tests expect -1 here, since the insert fails on the null name.
    System.out.println("create without a name: " + dao.create(new Item(0, null, 1)));

    // Session.sconnection turns auto-commit off, so the rollback below undoes the uncommitted
    // insert.
    try (Connection connection = Session.sconnection()) {
      final int id = dao.create(connection, new Item(0, "cherry", 1), false);
      connection.rollback();
      System.out.println("create " + id + " with commit false, rolled back: "
          + dao.find("cherry", "select id, name, qty from koguja_item where name = ?"));
    }
    // With 0 as the floor, qty >= 0 matches every row stored here.
    System.out.println("all rows: " + dao.find(0, ItemDao.MIN_QTY));
  }
}
