/*
 * Moves the main-menu cursor down six entries with key 8 and fires, then after half a second
 * checks that the emulator no longer runs GameMIDlet.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(InEmulator.class)
public class ExitTest {

  @Test
  public void exitEndsTheMidlet() throws Exception {
    Phone.toMenu(1);
    Phone.press(56, 6);
    Phone.press(-5);
    Thread.sleep(500);
    assertFalse("the host is back at its launcher", MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
  }
}
