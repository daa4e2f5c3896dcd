/*
 * A platform Command that carries an extra enabled flag, true by default.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class ToggleCommand extends Command {
  public boolean enabled = true;

  public ToggleCommand(String label, int commandType, int priority) {
    super(label, commandType, priority);
  }
}
