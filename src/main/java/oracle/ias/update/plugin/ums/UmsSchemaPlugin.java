package oracle.ias.update.plugin.ums;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.exception.UpgradeException;
import oracle.ias.update.plan.PlanSchema;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.UpgradePlugin;
import oracle.ias.version.SchemaVersion;

/**
 * Upgrade the UMS schema.
 */
public class UmsSchemaPlugin extends UpgradePlugin
{
  /**
   *  Location of the upgrade script to run for the schema upgrade.
   */
  private static final String SQL_SCRIPTS_LOCATION =
                                  File.separator + "rcu" + File.separator +
                                  "integration" + File.separator + "sdpm" +
                                  File.separator + "scripts" + File.separator;

  private static final String VERSION_PS1 = "11.1.1.2.0";
  private static final String VERSION_PS2 = "11.1.1.3.0";
  private static final String VERSION_PS3 = "11.1.1.4.0";
  private static final String VERSION_PS4 = "11.1.1.5.0";
  private static final String VERSION_PS5 = "11.1.1.6.0";

  /**
   * Matching is exact string equality, so a start version must be written with all five parts,
   * e.g. "11.1.1.4.0".
   */
  private static final String[] SUPPORTED_STARTED_POINT_VERSIONS =
                                  new String[]{ VERSION_PS1, VERSION_PS2,
                                                VERSION_PS3, VERSION_PS4,
                                                VERSION_PS5 };

  /** String value used by the schema version to indicate a component is valid. */
  private static final String VALID_STATUS = "VALID";

  /**
   * Create an upgrade plugin to upgrade the UMS schemas.
   *
   * @param umsStep The plan step for this UMS component
   */
  public UmsSchemaPlugin(PlanStep umsStep)
  {
    super(umsStep);
  }

  /**
   * Examine the version and status of the UMS schemas.
   *
   * @return Status of the examine.
   */
  public PluginStatus examine()
  {
    String compId = getComponentName();

    try
    {
      // examine runs the same checks as upgrade but changes nothing in the registry.
      SchemaVersion sver = getSchemaVersion(compId);
      return checkStatus(compId, sver);
    }
    catch (Exception e)
    {
      m_logger.log(ODLLevel.ERROR, e.toString());
      return PluginStatus.FAILURE;
    }
  }

  /**
   * Upgrade the UMS schemas.
   *
   * @return Status of this upgrade.
   */
  public PluginStatus upgrade()
  {
    String compId = getComponentName();
    SchemaVersion sver = null;

    try
    {
      sver = getSchemaVersion(compId);
      setProgressPercent(10);

      PluginStatus status = checkStatus(compId, sver);

      if (status != PluginStatus.SUCCESS)
      {
        // ALREADY_UPGRADED and FAILURE return without touching the registry, and progress is left
        // at 10.
        return status;
      }
      else // status is SUCCESS
      {
        String schemaName = getSchemaName(compId);
        // The registry is marked as upgrading before the script runs, so a run that stops partway
        // leaves a visible state.
        sver.setComponentUpgrading(compId, schemaName);
        setProgressPercent(25);

        boolean isUpgradeSuccessful = upgradeSchema(compId);
        setProgressPercent(75);
        
        if (isUpgradeSuccessful)
        {
          // This version is fixed here and is not taken from getNewVersion.
          sver.setComponentUpgraded(compId, "11.1.1.7.0");
          m_logger.log(ODLLevel.NOTIFICATION, "UMS_UPGRADED");

          sver.setComponentValid(compId);
          m_logger.log(ODLLevel.NOTIFICATION, "UMS_UPGRADE_VALID");
          setProgressPercent(100);

          return PluginStatus.SUCCESS;
        }
        else
        {
          // not valid
          m_logger.log(ODLLevel.ERROR, "UMS_NOT_VALID");
          sver.setComponentInvalid(compId);
          setProgressPercent(100);

          return PluginStatus.FAILURE;
        }
      }
    }
    catch (Exception e)
    {
      m_logger.log(ODLLevel.INCIDENT_ERROR, "UMS_UPGRADE_ERROR", e);

      // Marking the component invalid is best effort. sver is null when getSchemaVersion threw,
      // and a SQLException here is ignored so that FAILURE is still returned.
      try
      {
        if (sver != null)
        {
          sver.setComponentInvalid(compId);
        }
      }
      catch (SQLException e1)
      {
      }

      setProgressPercent(100);
      return PluginStatus.FAILURE;
    }
  }

  /**
   * Upgrade the schema for this UMS component
   *
   * @param compId The component ID of the UMS component to upgrade
   *
   * @return True is schema was successfully updated.
   * @throws UpgradeException If there is a problem executing the
   *                          schema upgrade.
   */
  private boolean upgradeSchema(String compId)
                            throws UpgradeException
  {
    boolean result = true;
    String dbType = getDatabaseType(compId);

    // Other database types run no script and return true, so upgrade() still records them as
    // upgraded and valid.
    if (dbType.equals("Oracle") || dbType.equals("EBR"))
    {
      String upgradeScript = getAbsoluteScriptName(compId);
      upgradeScript = addArguments(compId, upgradeScript);
      result =
      executeJDBCEngineScriptAsDBA(compId, upgradeScript);
    }

    return result;
  }

  /**
   * Add the needed arguments for the upgrade script.
   *
   * @param compId The component ID of the component to upgrade.
   * @param upgradeScript The name of the script to run for the upgrade.
   *
   * @return The full command line to run
   * @throws UpgradeException If there is a problem getting arguments for the
   *                          upgrade script.
   */
  private String addArguments(String compId,
                              String upgradeScript)
                        throws UpgradeException
  {
    // Arguments for UMS are
    //  - schema name
    String schemaName = getSchemaName(compId);

    // The schema name is passed as the script's only argument, separated by one space.
    return upgradeScript + " " + schemaName;
  }

  /**
   * Get version information from the AS Common MRC schema.
   *
   * @return An MRC Schema Version object with information about this component.
   *
   * @throws UpgradeException If there is a problem getting the connection to the
   *                          MRC schema.
   * @throws SQLException     If there is a problem getting information out
   *                          of the AS common schema.
   */
  private SchemaVersion getSchemaVersion(String compId)
                    throws UpgradeException, SQLException
  {
    Connection dbaConnection = getDBAConnection(compId);
    // The MRC namespace is resolved from the schema name and set before the object is returned, so
    // every registry read and write through sver uses it.
    SchemaVersion sver = new SchemaVersion(dbaConnection);

    // Determine the MRC Namespace
    String schemaName = getSchemaName(compId);
    String mrcNamespaceForSchema =
           sver.getMRCNamespaceForSchema(schemaName);
    sver.setMRCNamespace(mrcNamespaceForSchema);

    return sver;
  }

  /**
   * Get the absolute name of the upgrade script shipped with this component.
   *
   * @param compId The component ID of the UMS component to upgrade.
   *
   * @return Full path to the upgrade script.
   * @throws UpgradeException If there is a problem getting data about the
   *                          upgrade script.
   */
  private String getAbsoluteScriptName(String compId)
                                throws UpgradeException
  {
    // SQL_SCRIPTS_LOCATION starts and ends with a separator, so only the file name is appended.
    // For example, with a new version of 11.1.1.7.0 on Oracle this gives
    // <home>/rcu/integration/sdpm/scripts/upgrade_sdp_messaging_11.1.1.7.0_oracle.sql.
    String fileBase = getComponentOracleHome() + SQL_SCRIPTS_LOCATION;
    String scriptName = "upgrade_sdp_messaging_" + getNewVersion(compId);

    // Add extension based off of database type
    PlanSchema.DbType databaseTypeEnum = getDatabaseTypeEnum(compId);

    switch (databaseTypeEnum)
    {
      case Oracle:
        scriptName = scriptName + "_oracle.sql";
        break;
      case Microsoft:
        scriptName = scriptName + "_mssql.sql";
        break;
      case IBM:
        scriptName = scriptName + "_db2.sql";
        break;
      case EBR:
        scriptName = scriptName + "_ebr.sql";
        break;
      // Any other type keeps the bare name with no extension.
      default:
        break;
    }

    return fileBase + scriptName;
  }

  /**
   * Check to see if this component is already upgraded and that we connected
   * to compatible database.
   *
   * @param sver The MRC Schema Version object containing information from
   *             the AS common schema.
   * @return SUCCESS If the schema is ready to be upgraded
   *         ALREADY_UPGRADED If the schema has been already upgraded
   *         FAILURE If something unexpected went wrong (like the component 
   *                    wasn't registered)
   */
  private PluginStatus checkStatus(String compId, SchemaVersion sver)
  {
    try
    {
      String versionString = sver.getVersionFromRegistry(compId);
      String statusString = sver.getStatusFromRegistry(compId);
      String owner = sver.getOwnerFromRegistry(compId);
      
      // An invalid status is only logged; it does not by itself stop the upgrade.
      if (!statusString.equals(VALID_STATUS))
      {
        // An invalid status alone does not block the upgrade. It only stops the ALREADY_UPGRADED
        // shortcut.
        m_logger.log(ODLLevel.NOTIFICATION, "UMS_INVALID_STATUS");
      }

      // This must stay ahead of the compatibility check. The version written on success
      // (11.1.1.7.0) is not among the start versions, so a rerun would otherwise end in FAILURE
      // instead of ALREADY_UPGRADED.
      if (checkIfAlreadyUpgraded(compId, versionString, statusString))
      {
        // Schema seems to have been upgraded and valid.
        return PluginStatus.ALREADY_UPGRADED;
      }
      else
      {
        if (!checkRepositoryCompatibility(versionString))
          return PluginStatus.FAILURE;
      }

      if (!checkSchemaEdition(compId, owner))
        return PluginStatus.FAILURE;
    }
    catch (Exception e)
    {
      // Every exception, including a missing registry entry, becomes FAILURE, and nothing is
      // logged at this point.
      return PluginStatus.FAILURE;
    }

    // If we got here, then the plug-in can upgrade the schema.
    return PluginStatus.SUCCESS;
  }

  /**
   * Check to see if this component is already upgraded.
   *
   * @param compId The component ID of the component to check.
   *
   * @param currentVersion The current version of the schema
   * @param currentStatus The current status of the schema
   *
   * @return True if this schema is already upgraded and valid.
   * @throws UpgradeException If there is a problem with the plug-in configuration.
   */
  private boolean checkIfAlreadyUpgraded(String compId,
                                         String currentVersion,
                                         String currentStatus)
                                  throws UpgradeException
  {
    boolean alreadyUpgraded = false; // assume it has not been upgraded

    if (currentVersion.equals(getNewVersion(compId)) &&
        currentStatus.equals(VALID_STATUS))
    {
      // schema seems to have been upgraded and valid.
      // Log this so we'll know what's being skipped.
      m_logger.log(ODLLevel.NOTIFICATION, "UMS_ALREADY_UPGRADED", getNewVersion(compId));
      alreadyUpgraded = true;
    }

    return alreadyUpgraded;
  }

  /**
   * Check to see if we're trying to upgrade compatible versions of the UMS component.
   *
   * @param currentVersion Current version of the schema, from the MRC schema.
   * @return True if the current version is one of the versions supported.
   */
  private boolean checkRepositoryCompatibility(String currentVersion)
  {
    boolean isCompatible = false;

    for (String version : SUPPORTED_STARTED_POINT_VERSIONS)
    {
      if (version.equals(currentVersion))
      {
        isCompatible = true;
        break;
      }
    }

    if (!isCompatible)
    {
      // The rejected version string is logged as the message argument.
      m_logger.log(ODLLevel.ERROR, "UMS_INCOMPATABLE_REPOSITORY", new Object[]{ currentVersion });
    }
    
    return isCompatible;
  }

  /**
   * Check to see that the type of schema being upgraded matches
   * the database action being done.
   *
   * @param compId The component ID for the compoment to check.
   * @param owner  The schema owner for this component.
   *
   * @return True if the schema type matches the dbaction being done.
   * @throws UpgradeException If there is a problem getting database 
   *                          connection information.
   */
  private boolean checkSchemaEdition(String compId, String owner)
                        throws UpgradeException
  {
    boolean typeIsOK=true;
    
    String dbType=getDatabaseType(compId);

    // Only Oracle and EBR are checked. EBR needs at least one editioning view and Oracle needs
    // none. Every other database type passes.
    if (dbType.equals("EBR") || 
        dbType.equals("Oracle"))
    {
      boolean hasEditioningViews = hasEditioningViews(compId);
      
      if(dbType.equals("EBR"))
        typeIsOK = hasEditioningViews;
      else if(dbType.equals("Oracle"))
        typeIsOK = !hasEditioningViews;
    }
    
    if (!typeIsOK)
    {
      // The schema is the wrong edition
      m_logger.log(ODLLevel.ERROR, "UMS_INCOMPATABLE_REPOSITORY",
                   new Object[]{ dbType });
    }
    
    return typeIsOK;
  }

/**
   * Determines if the schema owns any editioning views
   *
   * @param compId The component ID of the component to check
   *
   * @return true if the schema has at least one editioning view defined, false otherwise
   */
  public boolean hasEditioningViews(String compId) throws UpgradeException
  {
    boolean hasViews = false;
    // The query counts editioning views owned by the session user rather than the owner passed to
    // checkSchemaEdition, so the answer depends on which account getSchemaConnection logs in as.
    String sqltext = "SELECT COUNT(*) FROM all_editioning_views WHERE owner=(SELECT user FROM DUAL)";

    int viewcount = 0;
    Connection schemaConnection = getSchemaConnection(compId);
    // A null connection or any SQLException yields false, which passes an Oracle schema and fails
    // an EBR schema.
    if (schemaConnection != null)
    {
      try
      {
        Statement statement = schemaConnection.createStatement();
        ResultSet resultSet = statement.executeQuery(sqltext);
        // COUNT(*) returns exactly one row, so the loop reads a single value.
        while (resultSet.next())
        {
          viewcount = resultSet.getInt(1);
        }
        hasViews = (viewcount > 0);
      }
      catch (SQLException ex)
      {
      }
    }
    return hasViews;
  }
}
