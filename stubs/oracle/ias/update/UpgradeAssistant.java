// Stand-in for the upgrade assistant, the host that loads the plug-in, which is not to be had here.
// It hands the UMS plug-in a plan step and calls examine() and then upgrade(), as the host does.
package oracle.ias.update;

import oracle.ias.update.plan.PlanSchema;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.UpgradePlugin;
import oracle.ias.update.plugin.ums.UmsSchemaPlugin;

public class UpgradeAssistant
{
  /**
   * Upgrade the UMS schema to 11.1.1.7.0.
   *
   * @param args JDBC URL, DBA user, DBA password, schema, schema password,
   *             database type (Oracle, EBR, ...), Oracle home.
   */
  public static void main(String[] args)
  {
    PlanSchema schema = new PlanSchema(PlanSchema.DbType.valueOf(args[5]), args[0],
                                       args[1], args[2], args[3], args[4]);
    UpgradePlugin plugin = new UmsSchemaPlugin(new PlanStep("UMS", args[6], "11.1.1.7.0", schema));
    UpgradePlugin.PluginStatus status = plugin.examine();
    System.out.println("examine: " + status);
    if (status == UpgradePlugin.PluginStatus.SUCCESS)
    {
      System.out.println("upgrade: " + plugin.upgrade());
    }
  }
}
