// Stand-in for the upgrade assistant's plan step, which is not to be had here:
// one component, its Oracle home, the version to upgrade to and its schema.
package oracle.ias.update.plan;

public class PlanStep
{
  private final String m_componentId;
  private final String m_oracleHome;
  private final String m_newVersion;
  private final PlanSchema m_schema;

  /**
   * Create a plan step.
   *
   * @param componentId The component's ID, such as UMS.
   * @param oracleHome The Oracle home that holds the component's scripts.
   * @param newVersion The version to upgrade to.
   * @param schema The component's schema.
   */
  public PlanStep(String componentId, String oracleHome, String newVersion, PlanSchema schema)
  {
    m_componentId = componentId;
    m_oracleHome = oracleHome;
    m_newVersion = newVersion;
    m_schema = schema;
  }

  /** @return The component's ID. */
  public String getComponentId()
  {
    return m_componentId;
  }

  /** @return The Oracle home. */
  public String getOracleHome()
  {
    return m_oracleHome;
  }

  /** @return The version to upgrade to. */
  public String getNewVersion()
  {
    return m_newVersion;
  }

  /** @return The component's schema. */
  public PlanSchema getSchema()
  {
    return m_schema;
  }
}
