// Stand-in for the host's ODL log levels, which are not to be had here: the three levels the plug-in logs at.
package oracle.core.ojdl.logging;

import java.util.logging.Level;

public class ODLLevel extends Level
{
  public static final ODLLevel INCIDENT_ERROR = new ODLLevel("INCIDENT_ERROR", 1100);
  public static final ODLLevel ERROR = new ODLLevel("ERROR", Level.SEVERE.intValue());
  public static final ODLLevel NOTIFICATION = new ODLLevel("NOTIFICATION", Level.INFO.intValue());

  /**
   * Create a level.
   *
   * @param name The level's name.
   * @param value The level's value on the java.util.logging scale.
   */
  protected ODLLevel(String name, int value)
  {
    super(name, value);
  }
}
