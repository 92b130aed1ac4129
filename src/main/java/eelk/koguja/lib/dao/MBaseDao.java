package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.Expression;
import eelk.koguja.lib.search.Result;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;

import javax.sql.DataSource;

/**
 * Base class to manipulate data in a database
 */
public abstract class MBaseDao<T, E extends Expression, R extends Result> implements IDao<T, E, R> {
  /**
   * Any of these queries may be null. Each operation that falls back to one throws SQLException
   * when it is null. searchSql is a MessageFormat pattern, so single quotes in it must be doubled.
   */
  protected final String createSql;
  protected final String modifySql;
  protected final String deleteSql;
  protected final String getSql;
  protected final String searchSql;

  /**
   * Package-private, so only classes in this package can extend this base.
   */
  MBaseDao(final String createSql, final String modifySql, final String deleteSql,
      final String getSql, final String searchSql) {
    this.createSql = createSql;
    this.modifySql = modifySql;
    this.deleteSql = deleteSql;
    this.getSql = getSql;
    this.searchSql = searchSql;
  }

  @Override
  public void setDataSource(final DataSource pDataSource) {
    // The data source goes to the static Session call, not to this DAO instance.
    Session.setDataSource(pDataSource);
  }

  /**
   * This method allows to create an Object within a transaction. It is the responsibility of the
   * user to roll back or commit the transaction.
   *
   * @param connection The {@link Connection} opened by the user
   * @param st         The statement prepared by the user
   * @param object     The Object to create within a transaction
   * @return the index of the new object
   * @throws SQLException
   */
  @Override
  public abstract int create(Connection connection, PreparedStatement st, T object)
      throws SQLException;

  /**
   * Returns -1 without touching the database when the connection is null. A missing createSql
   * throws before the try, so nothing is rolled back.
   */
  public int create(final Connection connection, T object, boolean commit) throws SQLException {
    int res = -1;
    if (connection != null) {
      if (createSql == null) {
        throw new SQLException("No SQL query set...");
      }
      // Create always uses a callable statement, unlike get and find, which choose by the query
      // text.
      try (CallableStatement cs = Session.prepareCall(connection, createSql);) {

        res = create(connection, cs, object);
        if (commit) {
          connection.commit();
        }

      } catch (SQLException e) {
        // This rollback also undoes the caller's earlier uncommitted work on the same connection,
        // even when commit is false. If the rollback itself fails, that exception propagates.
        connection.rollback();
        e.printStackTrace();
        return -1;
      }
    }
    return res;
  }

  @Override
  public int create(T object) {
    int res = -1;
    try (final Connection connection = Session.sconnection()) {
      res = create(connection, object, true);

    } catch (SQLException e) {
      e.printStackTrace();
    }
    return res;
  }

  /**
   * This method allows to modify an Object within a transaction. It is the responsibility of the
   * user to roll back or commit the transaction.
   *
   * @param connection The {@link Connection} opened by the user
   * @param st         The statement prepared by the user
   * @param object     The Object to modify within a transaction
   * @return the D modified
   * @throws SQLException
   */
  @Override
  public abstract T modify(Connection connection, PreparedStatement st, T object)
      throws SQLException;

  /**
   * Same contract as the create variant, but failure yields null instead of -1.
   */
  public T modify(final Connection connection, T object, boolean commit) throws SQLException {
    T r = null;
    if (connection != null) {
      if (modifySql == null) {
        throw new SQLException("No SQL query set...");
      }
      try (CallableStatement cs = Session.prepareCall(connection, modifySql);) {
        r = modify(connection, cs, object);
        if (commit) {
          connection.commit();
        }

      } catch (SQLException e) {
        connection.rollback();
        e.printStackTrace();
        return null;
      }
    }
    return r;
  }

  @Override
  public T modify(T object) {
    T r = null;
    try (final Connection connection = Session.sconnection()) {
      r = modify(connection, object, true);

    } catch (SQLException e) {
      e.printStackTrace();
      return null;
    }
    return r;
  }

  /**
   * This method allows to delete an Object within a transaction. It is the responsibility of the
   * user to roll back or commit the transaction.
   *
   * @param connection The {@link Connection} opened by the user
   * @param st         The statement prepared by the user
   * @param object     Criteria used to delete a X object
   * @return the result of the delete
   * @throws SQLException
   */
  @Override
  public abstract int delete(Connection connection, PreparedStatement st, Object object)
      throws SQLException;

  /**
   * Returns -1 both for a null connection and after a rolled-back failure. ObjectNotFound from the
   * subclass passes through uncommitted and without rollback.
   */
  public int delete(final Connection connection, Object object, boolean commit)
      throws SQLException, ObjectNotFound {
    if (connection != null) {
      if (deleteSql == null) {
        throw new SQLException("No SQL query set...");
      }
      try (CallableStatement cs = Session.prepareCall(connection, deleteSql);) {

        int ret = delete(connection, cs, object);
        if (commit) {
          connection.commit();
        }
        return ret;
      } catch (SQLException e) {
        connection.rollback();
        e.printStackTrace();
        return -1;
      }
    }
    return -1;
  }

  /**
   * ObjectNotFound propagates to the caller, while SQL failures are reported only as -1.
   */
  @Override
  public int delete(Object object) throws ObjectNotFound {
    int ret = -1;
    try (final Connection connection = Session.sconnection()) {
      ret = this.delete(connection, object, true);
    } catch (SQLException e) {
      e.printStackTrace();
    }

    return ret;
  }

  /**
   * This method allows to get an Object within a transaction. It is the responsibility of the user
   * to roll back or commit the transaction.
   *
   * @param connection The {@link Connection} opened by the user
   * @param st         The statement prepared by the user
   * @param object     Criteria used to retrieve a X object
   * @param fields     Query to execute if o is not null
   * @return instanation of Object X if it could be found, null otherwise
   * @throws SQLException
   */
  @Override
  public abstract T get(Connection connection, PreparedStatement st, Object object, String... fields)
      throws SQLException;

  /**
   * This method allows to get an Object within a transaction. It is the responsibility of the user
   * to roll back or commit the transaction.
   *
   * @param connection The {@link Connection} opened by the user
   * @param object     Criteria used to retrieve a X object
   * @param sql        Query to execute, the default get query if null
   * @param fields     Fields passed on to the statement based get
   * @return instanation of Object X if it could be found, null otherwise
   * @throws SQLException
   */
  private T get(final Connection connection, Object object, String sql, String... fields)
      throws SQLException {
    T r = null;
    if (connection != null) {

      // A null query falls back to getSql. Unlike the write operations, get never commits or rolls
      // back.
      if (sql == null) {
        sql = getSql;
      }
      if (sql == null) {
        throw new SQLException("No SQL query set...");
      }

      // The test is case-sensitive and needs the trailing space. "{call p(?)}" gets a
      // CallableStatement, but "CALL p(?)" gets a PreparedStatement.
      if (sql.contains("call ")) { // stored procedure

        try (CallableStatement cs = Session.prepareCall(connection, sql);) {
          r = this.get(connection, cs, object, fields);

          return r;

        } catch (SQLException e) {
          e.printStackTrace();
          return null;
        }

      } else {
        try (PreparedStatement ps = Session.prepareStatement(connection, sql);) {
          r = this.get(connection, ps, object, fields);
          return r;
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }

    return null;
  }

  /**
   * ObjectNotFound is thrown only for Integer criteria. Other criteria just return null. An SQL
   * error inside the inner get also yields null, so for an Integer key it surfaces as
   * ObjectNotFound.
   */
  public T get(final Object object, final String sql, final String... fields) throws ObjectNotFound {
    T r = null;
    try (final Connection connection = Session.sconnection()) {
      r = get(connection, object, sql, fields);
      if (r == null) {
        if (object instanceof Integer) {
          throw new ObjectNotFound((Integer) object);
        }
      }
    } catch (SQLException e) {
      e.printStackTrace();
      return null;
    }
    return r;
  }

  /**
   * This method allows to get an Object. No need to commit the Connection afterwards.
   *
   * @param object Criteria used to retrieve a X object
   * @return instanation of Object X if it could be found, null otherwise
   */
  @Override
  public T get(Object object) throws ObjectNotFound {
    // A null query selects getSql, and no fields are passed.
    return this.get(object, null);
  }

  /**
   * This method searches objects within a transaction. It is the responsibility of the user to roll
   * back or commit the transaction.
   *
   * @param connection The {@link Connection} opened by the user
   * @param st         The statement prepared by the user
   * @param object     Criteria used to retrieve a X object
   * @param q          Query to execute if o is not null
   * @return A list of found Objects
   * @throws SQLException
   */
  public abstract List<T> find(final Connection connection, PreparedStatement st, Object object,
      String... q) throws SQLException;

  /**
   * There is no default query here, so sql must not be null. The statement type is chosen by the
   * same "call " test as in get.
   */
  public List<T> find(final Connection connection, Object object, String sql, String... fields)
      throws SQLException {
    List<T> r = null;
    if (connection != null) {
      if (sql.contains("call ")) { // stored procedure

        try (CallableStatement s = Session.prepareCall(connection, sql);) {
          r = find(connection, s, object, fields);
          return r;

        } catch (SQLException e) {
          e.printStackTrace();
          return null;
        }
      } else {
        try (PreparedStatement s = Session.prepareStatement(connection, sql);) {

          r = find(connection, s, object, fields);
          return r;
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    return null;
  }

  public List<T> find(final Object object, final String sql, final String... fields) {
    List<T> r = null;
    try (final Connection connection = Session.sconnection()) {
      r = find(connection, object, sql, fields);
    } catch (SQLException e) {
      e.printStackTrace();
      return null;
    }

    return r;
  }

  /**
   * This method searches objects within a transaction. It is the responsibility of the user to roll
   * back or commit the transaction.
   *
   * @param connection The {@link Connection} opened by the user
   * @param st         The statement prepared by the user
   * @param object     Criteria used to retrieve a X object
   * @param q          Query to execute if o is not null
   * @return A list of found Objects
   * @throws SQLException
   */
  @Override
  public abstract List<R> search(final Connection connection, PreparedStatement st, E object,
      String... q) throws SQLException;

  /**
   * Only a null sql is replaced by searchSql and formatted. A caller-supplied sql is used
   * unchanged. A PreparedStatement is always used, even for "call " queries.
   */
  public List<R> search(final Connection connection, E object, String sql, String... fields)
      throws SQLException {
    List<R> r = null;
    if (connection != null) {
      if (sql == null) {
        sql = searchSql;
        if (sql == null) {
          throw new SQLException("ERROR: No SQL Query set ...");
        }

        // fill the field list of the result type into the query, falling back to the base list
        try {
          // The reflection only works when the concrete class directly extends MBaseDao with
          // concrete type arguments. For example, PersonDao extends MBaseDao<Person, PersonExpr,
          // PersonResult> gives index 2, PersonResult. A deeper subclass has a non-parameterized
          // superclass, so the cast fails and the fallback applies.
          final Type superclass = this.getClass().getGenericSuperclass();
          final Type resultType = ((ParameterizedType) superclass).getActualTypeArguments()[2];
          final Class<?> clazz = Class.forName(resultType.getTypeName());

          // The method must be public and static, since it is invoked with a null target.
          // getMethod also finds one inherited from Result.
          final Method method = clazz.getMethod("fieldList");
          final String fieldList = (String) method.invoke(null);
          // For example, "SELECT {0} FROM person" with the field list "id, name" becomes "SELECT
          // id, name FROM person".
          sql = MessageFormat.format(sql, fieldList);
        } catch (Exception e) {
          // Any reflective failure, including a missing fieldList, uses the base list instead.
          sql = MessageFormat.format(sql, Result.fieldList());
        }
      }

      try (PreparedStatement ps = Session.prepareStatement(connection, sql);) {

        r = search(connection, ps, object, fields);
        return r;

      } catch (SQLException e) {
        e.printStackTrace();
        return null;
      }
    }
    return null;
  }

  public List<R> search(final E object, final String sql, final String... fields) {
    List<R> r = null;
    try (final Connection connection = Session.sconnection()) {
      r = search(connection, object, sql, fields);
    } catch (SQLException e) {
      e.printStackTrace();
    }

    return r;
  }

  /**
   * This method searches objects. No need to commit the Connection afterwards.
   *
   * @param object Criteria used to find Objects in the table
   * @return A list of found Objects, null if an error occurred
   */
  @Override
  public List<R> search(final E object) {
    // A null query selects searchSql with the result type's field list. Errors yield null, not an
    // empty list.
    return this.search(object, null);
  }

  /**
   * The default binds and executes nothing and reports 0. Subclasses override it to do the actual
   * work.
   */
  @SuppressWarnings("unused")
  public int set(final Connection connection, PreparedStatement st, final Object object)
      throws SQLException {

    return 0;
  }

  /**
   * Executes the given query within a transaction.
   *
   * @param connection The {@link Connection} opened by the user
   * @param sql        The query to execute
   * @param object     The Object passed to the query
   * @return 0 if OK, something else if something went wrong
   * @throws SQLException
   */
  public int set(final Connection connection, String sql, Object object, boolean commit)
      throws SQLException {
    // There is no default query for set. A null connection gives -1, and success returns whatever
    // the statement-based set returns.
    int r = 0;
    if (connection != null) {

      if (sql == null) {
        throw new SQLException("No SQL query set...");
      }

      try (
          CallableStatement cs = Session.prepareCall(connection, sql);
      ) {

        r = this.set(connection, cs, object);
        if (commit) {
          connection.commit();
        }

      } catch (SQLException e) {
        connection.rollback();
        e.printStackTrace();
        return -1;
      }
    } else {
      return -1;
    }
    return r;
  }

  /**
   * Opens its own connection and commits. Any SQL failure, including a null sql, yields -1.
   */
  public int set(final String sql, final Object object) {
    try (final Connection connection = Session.sconnection()) {
      return set(connection, sql, object, true);
    } catch (SQLException e) {
      e.printStackTrace();
    }

    return -1;
  }
}
