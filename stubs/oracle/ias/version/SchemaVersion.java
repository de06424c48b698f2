// Stand-in for the schema version registry API, which is not to be had here. It reads and sets
// rows of SCHEMA_VERSION_REGISTRY (MRC_NAME, COMP_ID, OWNER, VERSION, STATUS) on the connection it is given.
package oracle.ias.version;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SchemaVersion
{
  /** Selects the component's row in the namespace. */
  private static final String ROW = " WHERE MRC_NAME = ? AND COMP_ID = ?";

  private final Connection m_connection;
  private String m_mrcNamespace;

  /**
   * Create a registry reader on a connection.
   *
   * @param connection A connection that can read and update the registry.
   */
  public SchemaVersion(Connection connection)
  {
    m_connection = connection;
  }

  /**
   * Find the namespace of a schema.
   *
   * @param schemaName The schema that owns a registry row.
   * @return The row's MRC_NAME.
   * @throws SQLException If the schema owns no row.
   */
  public String getMRCNamespaceForSchema(String schemaName) throws SQLException
  {
    return query("SELECT MRC_NAME FROM SCHEMA_VERSION_REGISTRY WHERE OWNER = ?", schemaName);
  }

  /**
   * Set the namespace that the other members read and set rows in.
   *
   * @param mrcNamespace The namespace.
   */
  public void setMRCNamespace(String mrcNamespace)
  {
    m_mrcNamespace = mrcNamespace;
  }

  /** @return The component's version; SQLException if it has no row. */
  public String getVersionFromRegistry(String compId) throws SQLException
  {
    return readColumn("VERSION", compId);
  }

  /** @return The component's status; SQLException if it has no row. */
  public String getStatusFromRegistry(String compId) throws SQLException
  {
    return readColumn("STATUS", compId);
  }

  /** @return The component's owner; SQLException if it has no row. */
  public String getOwnerFromRegistry(String compId) throws SQLException
  {
    return readColumn("OWNER", compId);
  }

  /** Mark the component as upgrading; the schema is the row's owner already. */
  public void setComponentUpgrading(String compId, String schemaName) throws SQLException
  {
    setRow("UPGRADING", null, compId);
  }

  /** Mark the component as upgraded to a version. */
  public void setComponentUpgraded(String compId, String version) throws SQLException
  {
    setRow("UPGRADED", version, compId);
  }

  /** Mark the component as valid. */
  public void setComponentValid(String compId) throws SQLException
  {
    setRow("VALID", null, compId);
  }

  /** Mark the component as invalid. */
  public void setComponentInvalid(String compId) throws SQLException
  {
    setRow("INVALID", null, compId);
  }

  /** Read a column of the component's row in the namespace. */
  private String readColumn(String column, String compId) throws SQLException
  {
    return query("SELECT " + column + " FROM SCHEMA_VERSION_REGISTRY" + ROW, m_mrcNamespace, compId);
  }

  /**
   * Read the first column of the first row a query finds.
   *
   * @throws SQLException If it finds none.
   */
  private String query(String sql, String... params) throws SQLException
  {
    try (PreparedStatement statement = prepare(sql, params))
    {
      ResultSet resultSet = statement.executeQuery();
      if (!resultSet.next())
      {
        throw new SQLException("No registry row for " + String.join(", ", params));
      }
      return resultSet.getString(1);
    }
  }

  /** Set the status of the component's row in the namespace, and its version unless that is null. */
  private void setRow(String status, String version, String compId) throws SQLException
  {
    try (PreparedStatement statement =
           prepare("UPDATE SCHEMA_VERSION_REGISTRY SET STATUS = ?, VERSION = COALESCE(?, VERSION)" + ROW,
                   status, version, m_mrcNamespace, compId))
    {
      statement.executeUpdate();
    }
  }

  /** Prepare a statement with its parameters set. */
  private PreparedStatement prepare(String sql, String... params) throws SQLException
  {
    PreparedStatement statement = m_connection.prepareStatement(sql);
    for (int i = 0; i < params.length; i++)
    {
      statement.setString(i + 1, params[i]);
    }
    return statement;
  }
}
