// Stand-in for the upgrade assistant's plug-in base class, which is not to be had here.
// It answers from the plan step the host hands over; a step holds one component and its
// schema, so the compId arguments select nothing. Connections come from DriverManager.
package oracle.ias.update.plugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.exception.UpgradeException;
import oracle.ias.update.plan.PlanSchema;
import oracle.ias.update.plan.PlanStep;

public abstract class UpgradePlugin
{
  /** The outcome of an examine or an upgrade. */
  public enum PluginStatus
  {
    SUCCESS, FAILURE, ALREADY_UPGRADED
  }

  protected Logger m_logger = Logger.getLogger(getClass().getName());

  private final PlanStep m_step;
  private int m_progressPercent;

  /**
   * Create a plug-in for a plan step.
   *
   * @param step The plan step handed over by the host.
   */
  public UpgradePlugin(PlanStep step)
  {
    m_step = step;
  }

  /**
   * Examine whether the component can be upgraded.
   *
   * @return Status of the examine.
   */
  public abstract PluginStatus examine();

  /**
   * Upgrade the component.
   *
   * @return Status of the upgrade.
   */
  public abstract PluginStatus upgrade();

  /** @return The ID of the step's component. */
  protected String getComponentName()
  {
    return m_step.getComponentId();
  }

  /** @return The name of the component's schema. */
  protected String getSchemaName(String compId)
  {
    return m_step.getSchema().getSchemaName();
  }

  /** @return The name of the schema's database type, such as Oracle or EBR. */
  protected String getDatabaseType(String compId)
  {
    return getDatabaseTypeEnum(compId).name();
  }

  /** @return The schema's database type. */
  protected PlanSchema.DbType getDatabaseTypeEnum(String compId)
  {
    return m_step.getSchema().getDbType();
  }

  /** @return The version to upgrade to. */
  protected String getNewVersion(String compId)
  {
    return m_step.getNewVersion();
  }

  /** @return The Oracle home that holds the component's scripts. */
  protected String getComponentOracleHome()
  {
    return m_step.getOracleHome();
  }

  /**
   * Connect to the schema's database as the DBA.
   *
   * @return A new connection.
   * @throws UpgradeException If the connection fails.
   */
  protected Connection getDBAConnection(String compId) throws UpgradeException
  {
    PlanSchema schema = m_step.getSchema();
    return connect(schema.getDbaUser(), schema.getDbaPassword());
  }

  /**
   * Connect to the schema's database as the schema's user.
   *
   * @return A new connection.
   * @throws UpgradeException If the connection fails.
   */
  protected Connection getSchemaConnection(String compId) throws UpgradeException
  {
    PlanSchema schema = m_step.getSchema();
    return connect(schema.getSchemaName(), schema.getSchemaPassword());
  }

  /**
   * Record how far the step has come.
   *
   * @param percent The share done, 0 to 100.
   */
  protected void setProgressPercent(int percent)
  {
    m_progressPercent = percent;
  }

  /**
   * Run a SQL script as the DBA, each statement ended by ';'.
   *
   * @param command The script's path, then its arguments, which stand for &1, &2, ..., separated by spaces.
   * @return False if a statement failed.
   * @throws UpgradeException If the script can't be read or the DBA can't connect.
   */
  protected boolean executeJDBCEngineScriptAsDBA(String compId, String command)
                                          throws UpgradeException
  {
    String[] words = command.split(" ");
    String script;
    try
    {
      script = Files.readString(Path.of(words[0]));
    }
    catch (IOException e)
    {
      throw new UpgradeException("Cannot read script " + words[0], e);
    }
    for (int i = words.length - 1; i > 0; i--)
    {
      script = script.replace("&" + i, words[i]);
    }
    try (Connection connection = getDBAConnection(compId);
         Statement statement = connection.createStatement())
    {
      for (String sql : script.split(";"))
      {
        if (!sql.isBlank())
        {
          statement.execute(sql);
        }
      }
      return true;
    }
    catch (SQLException e)
    {
      m_logger.log(ODLLevel.ERROR, "Script " + words[0] + " failed", e);
      return false;
    }
  }

  /**
   * Connect to the plan's database.
   *
   * @throws UpgradeException If the connection fails.
   */
  private Connection connect(String user, String password) throws UpgradeException
  {
    try
    {
      return DriverManager.getConnection(m_step.getSchema().getUrl(), user, password);
    }
    catch (SQLException e)
    {
      throw new UpgradeException("Cannot connect as " + user, e);
    }
  }
}
