import java.util.Random;

/**
 * The phone as a test holds it: the game loop is held (as hideNotify holds it) and each step runs
 * one tick of the game and one paint of the screen; keys go through the game's canvas.
 */
public class Phone {

  public static GameController host() {
    return (GameController) GameController.instance;
  }

  public static GameLoop loop() {
    return host().canvas;
  }

  /** Holds the game's own loop, seeds its dice and starts again from the splash. */
  public static void restart(long seed) {
    loop().paused = true;
    setRandom(seed);
    host().resetToTitle();
  }

  public static void setRandom(long seed) {
    try {
      java.lang.reflect.Field f = GameUtil.class.getDeclaredField("random");
      f.setAccessible(true);
      f.set(null, new Random(seed));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static void tick(int n) {
    for (int i = 0; i < n; i++) {
      loop().updateCurrent();
      loop().getCanvas().paint(InEmulator.screen());
    }
  }

  /** Presses and releases a key, then lets the game's key cooldowns run out. */
  public static void press(int key) {
    loop().getCanvas().keyPressed(key);
    tick(1);
    loop().getCanvas().keyReleased(key);
    tick(4);
  }

  public static void press(int key, int times) {
    for (int i = 0; i < times; i++) {
      press(key);
    }
  }

  public static int state() {
    return InEmulator.getInt(host(), "state");
  }

  public static QuestGame game() {
    return (QuestGame) InEmulator.get(host(), "game");
  }
}
