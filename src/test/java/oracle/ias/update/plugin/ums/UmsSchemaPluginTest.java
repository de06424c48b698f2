package oracle.ias.update.plugin.ums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.ias.update.plan.PlanSchema;
import oracle.ias.update.plan.PlanSchema.DbType;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.UpgradePlugin.PluginStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests of the UMS plug-in against an in-memory H2 database loaded from stubs/mrc.sql.
 */
public class UmsSchemaPluginTest
{
  /**
   * A named in-memory H2 database lives only while a connection to it is open, so every connection
   * the plug-in makes shares this one database.
   */
  private static final String URL = "jdbc:h2:mem:ums;MODE=Oracle";
  private static final String HOME = "stubs/oracle_home";

  /** Keeps the database alive and reads the registry. */
  private Connection m_dba;

  /** Load the registry and the UMS schema at 11.1.1.6.0 VALID. */
  @BeforeEach
  public void load() throws SQLException
  {
    m_dba = DriverManager.getConnection(URL, "SYS", "sys");
    // H2 resolves the relative path against the working directory, so the tests must run from the
    // project root.
    sql("RUNSCRIPT FROM 'stubs/mrc.sql'");
  }

  /** Drop the database, whatever connections the plug-in left open. */
  @AfterEach
  public void drop() throws SQLException
  {
    // This closes the database even if the plug-in left connections open, so the next test's
    // RUNSCRIPT starts from an empty database.
    sql("SHUTDOWN");
  }

  /** examine() accepts a supported version. */
  @Test
  public void examineSucceeds()
  {
    assertEquals(PluginStatus.SUCCESS, plugin(DbType.Oracle, HOME).examine());
  }

  /** upgrade() runs the script and marks the row upgraded and valid. */
  @Test
  public void upgradeSucceeds() throws SQLException
  {
    assertEquals(PluginStatus.SUCCESS, plugin(DbType.Oracle, HOME).upgrade());
    assertEquals("11.1.1.7.0 VALID", row());
  }

  /** hasEditioningViews() sees the views the schema owns. */
  @Test
  public void hasEditioningViewsSeesOwnedViews() throws Exception
  {
    UmsSchemaPlugin plugin = plugin(DbType.Oracle, HOME);
    assertFalse(plugin.hasEditioningViews("UMS"));
    addView();
    assertTrue(plugin.hasEditioningViews("UMS"));
  }

  /** The registry's version and status decide the examine. */
  @Test
  public void versionAndStatusRules() throws SQLException
  {
    UmsSchemaPlugin plugin = plugin(DbType.Oracle, HOME);
    sql("UPDATE SCHEMA_VERSION_REGISTRY SET VERSION = '11.1.1.7.0'");
    assertEquals(PluginStatus.ALREADY_UPGRADED, plugin.examine());
    // upgrade() honours the registry version on its own, without examine() running first.
    assertEquals(PluginStatus.ALREADY_UPGRADED, plugin.upgrade());
    sql("UPDATE SCHEMA_VERSION_REGISTRY SET VERSION = '11.1.1.1.0'");
    assertEquals(PluginStatus.FAILURE, plugin.examine());
    // Version alone decides here: an INVALID row at 11.1.1.6.0 still examines as SUCCESS.
    sql("UPDATE SCHEMA_VERSION_REGISTRY SET VERSION = '11.1.1.6.0', STATUS = 'INVALID'");
    assertEquals(PluginStatus.SUCCESS, plugin.examine());
    // This leaves no UMS row in the namespace, so the registry lookup fails.
    sql("UPDATE SCHEMA_VERSION_REGISTRY SET COMP_ID = 'SOA'");
    assertEquals(PluginStatus.FAILURE, plugin.examine());
  }

  /** The schema's edition must match the database type. */
  @Test
  public void editionRules() throws SQLException
  {
    assertEquals(PluginStatus.FAILURE, plugin(DbType.EBR, HOME).examine());
    addView();
    assertEquals(PluginStatus.FAILURE, plugin(DbType.Oracle, HOME).examine());
    assertEquals(PluginStatus.SUCCESS, plugin(DbType.EBR, HOME).examine());
  }

  /** A missing script fails an Oracle or an EBR upgrade; EBR runs its own. */
  @Test
  public void upgradeErrors() throws SQLException
  {
    // The "target" home does not hold the script; the failed upgrade leaves the row INVALID at the
    // old version.
    assertEquals(PluginStatus.FAILURE, plugin(DbType.Oracle, "target").upgrade());
    assertEquals("11.1.1.6.0 INVALID", row());
    addView();
    assertEquals(PluginStatus.FAILURE, plugin(DbType.EBR, "target").upgrade());
    // This starts from the INVALID row left above and still ends VALID at 11.1.1.7.0.
    assertEquals(PluginStatus.SUCCESS, plugin(DbType.EBR, HOME).upgrade());
    assertEquals("11.1.1.7.0 VALID", row());
  }

  /** Build the plug-in from a plan step, as the host does. */
  private UmsSchemaPlugin plugin(DbType dbType, String oracleHome)
  {
    PlanSchema schema = new PlanSchema(dbType, URL, "SYS", "sys", "DEV_ORASDPM", "welcome1");
    return new UmsSchemaPlugin(new PlanStep("UMS", oracleHome, "11.1.1.7.0", schema));
  }

  /** Give the UMS schema an editioning view. */
  private void addView() throws SQLException
  {
    // The owner must match the plan's schema name, DEV_ORASDPM.
    sql("INSERT INTO ALL_EDITIONING_VIEWS VALUES ('DEV_ORASDPM', 'MESSAGE')");
  }

  /** @return The registry row's version and status. */
  private String row() throws SQLException
  {
    ResultSet resultSet = m_dba.createStatement().executeQuery(
        "SELECT VERSION || ' ' || STATUS FROM SCHEMA_VERSION_REGISTRY");
    resultSet.next();
    return resultSet.getString(1);
  }

  /** Run a statement as the DBA. */
  private void sql(String sql) throws SQLException
  {
    m_dba.createStatement().execute(sql);
  }
}
