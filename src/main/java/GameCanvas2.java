/*
 * Starts play by making a new GameController the only screen, at index 0, and showing it.
 */
import javax.microedition.midlet.MIDlet;

public class GameCanvas2 extends GameLoop {

  public GameCanvas2(MIDlet midlet, byte launchMode) {
    super(midlet, (short) 32, (short) 5);
    screens = new GameScreen[32];
    startGame(launchMode);
  }

  public synchronized void startGame(byte mode) {
    currentIndex = 0;
    screens[0] = new GameController(this);
    screens[0].onShow();
  }

}
