// Stand-in for the upgrade assistant's plan of one schema, which is not to be had here:
// the database it lives in and the accounts the plug-in connects with.
package oracle.ias.update.plan;

public class PlanSchema
{
  /** The kinds of database a schema can live in. */
  public enum DbType
  {
    Oracle, Microsoft, IBM, EBR
  }

  private final DbType m_dbType;
  private final String m_url;
  private final String m_dbaUser;
  private final String m_dbaPassword;
  private final String m_schemaName;
  private final String m_schemaPassword;

  /**
   * Create a schema plan.
   *
   * @param dbType The kind of database.
   * @param url The database's JDBC URL.
   * @param dbaUser The DBA's user name.
   * @param dbaPassword The DBA's password.
   * @param schemaName The schema's name, which is its user's name too.
   * @param schemaPassword The schema user's password.
   */
  public PlanSchema(DbType dbType, String url, String dbaUser, String dbaPassword,
                    String schemaName, String schemaPassword)
  {
    m_dbType = dbType;
    m_url = url;
    m_dbaUser = dbaUser;
    m_dbaPassword = dbaPassword;
    m_schemaName = schemaName;
    m_schemaPassword = schemaPassword;
  }

  /** @return The kind of database. */
  public DbType getDbType()
  {
    return m_dbType;
  }

  /** @return The database's JDBC URL. */
  public String getUrl()
  {
    return m_url;
  }

  /** @return The DBA's user name. */
  public String getDbaUser()
  {
    return m_dbaUser;
  }

  /** @return The DBA's password. */
  public String getDbaPassword()
  {
    return m_dbaPassword;
  }

  /** @return The schema's name. */
  public String getSchemaName()
  {
    return m_schemaName;
  }

  /** @return The schema user's password. */
  public String getSchemaPassword()
  {
    return m_schemaPassword;
  }
}
