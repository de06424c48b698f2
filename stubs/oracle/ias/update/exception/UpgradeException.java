// Stand-in for the upgrade assistant's checked exception, which is not to be had here.
package oracle.ias.update.exception;

public class UpgradeException extends Exception
{
  /**
   * Create an upgrade exception.
   *
   * @param message What went wrong.
   * @param cause The error beneath it.
   */
  public UpgradeException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
