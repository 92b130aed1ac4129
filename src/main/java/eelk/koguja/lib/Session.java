package eelk.koguja.lib;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Opens the connections and statements used by the DAOs
 */
public final class Session {
  /**
   * Shared by every caller. Set it before the first sconnection call, because that call
   * dereferences it and a null datasource throws NullPointerException.
   */
  private static DataSource dataSource;

  /**
   * This method sets the datasource from which {@link Connection} objects are opened
   *
   * @param pDataSource The datasource to use
   */
  public static void setDataSource(final DataSource pDataSource) {
    // Only connections opened after this call use the new datasource; connections already open
    // keep theirs.
    dataSource = pDataSource;
  }

  /**
   * This method opens a new {@link Connection} from the datasource. Auto-commit is off: the
   * caller commits or rolls back.
   *
   * @return the new connection
   * @throws SQLException
   */
  public static Connection sconnection() throws SQLException {
    final Connection connection = dataSource.getConnection();
    // With auto-commit on, each statement would commit at once and a later rollback could not undo
    // it.
    connection.setAutoCommit(false);
    return connection;
  }

  /**
   * This method prepares a statement that calls a stored procedure.
   *
   * @param connection The {@link Connection} to prepare the statement on
   * @param sql        The query to prepare
   * @return the prepared statement
   * @throws SQLException
   */
  public static CallableStatement prepareCall(final Connection connection, final String sql)
      throws SQLException {
    return connection.prepareCall(sql);
  }

  /**
   * This method prepares a statement.
   *
   * @param connection The {@link Connection} to prepare the statement on
   * @param sql        The query to prepare
   * @return the prepared statement
   * @throws SQLException
   */
  public static PreparedStatement prepareStatement(final Connection connection, final String sql)
      throws SQLException {
    return connection.prepareStatement(sql);
  }
}
