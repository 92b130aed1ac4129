package eelk.koguja.lib.dao;

import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

/**
 * D is the type stored by create, get, modify and delete. S is the search criteria type and R the
 * type of each search result. Every operation has two forms. One takes no connection and handles
 * its own transaction. The other works on a connection and statement supplied by the caller, who
 * then owns the commit or rollback.
 */
public interface IDao<D, S, R> {

  /**
   * This method sets a datasource which will be used to instantiate {@link Connection}
   * objects
   *
   * @param pDataSource The datasource to use
   */
  public void setDataSource(DataSource pDataSource);

  /**
   * This method allows to create an Object. No need to commit the Connection afterwards.
   *
   * @param object The Object to create within a transaction
   * @return 0 if successful, -1 otherwise
   */
  public int create(D object);

  /**
   * This method allows to create an Object within a transaction. It is the responsibility of the
   * user to roll back or commit the transaction.
   *
   * @param connection The {@link Connection} opened by the user
   * @param st         The statement prepared by the user
   * @param object     The Object to create within a transaction
   * @return 0 if successful, -1 otherwise
   */
  public int create(Connection connection, PreparedStatement st, D object) throws SQLException;

  /**
   * This method allows to get an Object. No need to commit the Connection afterwards.
   *
   * @param o Criteria used to retrieve a D object
   * @return instanation of Object D if it could be found, null otherwise
   */
  public D get(Object o) throws ObjectNotFound;

  /**
   * This method allows to get an Object within a transaction. It is the responsibility of the user
   * to roll back or commit the transaction.
   *
   * @param connection The {@link Connection} opened by the user
   * @param st         The statement prepared by the user
   * @param o          Criteria used to retrieve a D object
   * @param q          Query to execute if o is not null
   * @return instanation of Object D if it could be found, null otherwise
   */
  public D get(Connection connection, PreparedStatement st, Object o, String... q)
      throws SQLException;

  /**
   * This method allows to modify an Object. No need to commit the Connection afterwards.
   *
   * @param object The Object to modify within a transaction
   * @return the D object modified
   */
  public D modify(D object);

  /**
   * This method allows to modify an Object within a transaction. It is the responsibility of the
   * user to roll back or commit the transaction.
   *
   * @param connection The {@link Connection} opened by the user
   * @param st         The statement prepared by the user
   * @param object     The Object D to modify within a transaction
   * @return the D object modified
   */
  public D modify(Connection connection, PreparedStatement st, D object) throws SQLException;

  /**
   * This method allows to delete an Object. No need to commit the Connection afterwards.
   *
   * @param o Criteria used to delete a X object
   * @return 0 if successful, -1 otherwise
   */
  public int delete(Object o) throws ObjectNotFound;

  /**
   * This method allows to delete an Object within a transaction. It is the responsibility of the
   * user to roll back or commit the transaction.
   *
   * @param connection The {@link Connection} opened by the user
   * @param st         The statement prepared by the user
   * @param o          Criteria used to delete a X object
   * @return 0 if successful, -1 otherwise
   */
  public int delete(Connection connection, PreparedStatement st, Object o) throws SQLException;

  /**
   * This method searches objects. No need to commit the Connection afterwards.
   *
   * @param c Criteria used to find Objects in the table
   * @return A list of found Objects
   */
  public List<R> search(S c) throws SQLException;

  /**
   * This method searches objects within a transaction. It is the responsibility of the user to roll
   * back or commit the transaction.
   *
   * @param connection The {@link Connection} opened by the user
   * @param st         The statement prepared by the user
   * @param c          search criteria : Search criteria used to find Objects in the table
   * @param q          Query to execute if o is not null
   * @return A list of found Objects
   */
  public List<R> search(Connection connection, PreparedStatement st, S c, String... q)
      throws SQLException;

}
