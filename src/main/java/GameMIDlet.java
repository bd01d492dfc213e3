/*
 * Entry point that builds and starts the game; the started flag keeps later startApp calls, such
 * as after a pause, from creating another.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {

  private boolean started;

  protected void startApp() throws MIDletStateChangeException {
    if (!started) {
      new GameCanvas2(this, (byte) 0).start();
      started = true;
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean tryCleanup) throws MIDletStateChangeException {
  }
}
