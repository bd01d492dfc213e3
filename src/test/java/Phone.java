import java.util.Random;

/**
 * The phone as a test holds it: the game loop is held (as hideNotify holds it) and each step runs
 * one tick of the game and one paint of the screen; keys go through the game's canvas.
 */
public class Phone {

  public static GameController host() {
    return GameController.instance;
  }

  public static GameLoop loop() {
    return host().loop;
  }

  /** Holds the game's own loop, seeds its dice and starts again from the splash. */
  public static void restart(long seed) {
    // Holds the game's own thread so that only tick steps the game and the two never run at once.
    loop().paused = true;
    setRandom(seed);
    host().resetToTitle();
  }

  /**
   * A seeded Random in GameUtil makes encounters and enemy picks repeat from run to run.
   */
  private static void setRandom(long seed) {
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
      // Paints after each update, as the running loop does, so drawing code runs too.
      loop().getCanvas().paint(InEmulator.screen());
    }
  }

  /** Presses and releases a key, then lets the game's key cooldowns run out. */
  public static void press(int key) {
    hold(key, 1);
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

  /** From the splash, through the title and the main menu's 'new game'. */
  public static void newGame(long seed) {
    toMenu(seed);
    select(1);
  }

  /** A new game, its intro skipped and fok's opening words read: the hero stands in the base. */
  public static void startAtBase(long seed) {
    newGame(seed);
    press(-5);
    talk();
  }

  /** Moves the main menu's cursor to an item and fires. */
  public static void select(int item) {
    // Goes down while the cursor is above the item and up otherwise. The bound of 8 stops it on an
    // item the cursor cannot reach.
    for (int i = 0; i < 8 && host().menuCursor != item; i++) {
      press(host().menuCursor < item ? -2 : -1);
    }
    press(-5);
  }

  public static Hero hero() {
    return game().hero;
  }

  public static StageMap stage() {
    return game().world.currentStage();
  }

  /** Holds a key down for some ticks, as a thumb on the phone does. */
  public static void hold(int key, int ticks) {
    loop().getCanvas().keyPressed(key);
    tick(ticks);
    loop().getCanvas().keyReleased(key);
    // Four ticks after the release let the key cooldowns run out, so the next press counts.
    tick(4);
  }

  /** Puts the hero just below a tile and turns him up to face it. */
  public static void faceFromBelow(int x, int y) {
    // Tiles are 16 px. x * 16 + 8 is the tile's middle and y * 16 + 16 the top of the tile below;
    // tile (16, 9) gives (264, 160).
    hero().setX(16 * x + 8);
    hero().setY(16 * y + 16);
    hold(-1, 1);
  }

  /** Fire, then fire through the text, until the character's event has run. */
  public static void talk() {
    press(-5);
    // Hero state 0 means the talk and its event are over. At most 30 more presses.
    for (int i = 0; i < 30 && hero().getState() != 0; i++) {
      press(-5);
    }
  }

  public static BattleScreen battle() {
    return game().battleScreen;
  }

  public static int battleState() {
    return InEmulator.getInt(battle(), "state");
  }

  /** Plays each party member's first attack on the first living enemy until the battle is over. */
  public static void fight() {
    // Runs until the host leaves state 0 or the game leaves the battle (3), with at most 5000
    // steps. At each command, four fire presses pick the first choice on every screen.
    for (int i = 0; i < 5000 && state() == 0 && game().getState() == 3; i++) {
      if (battleState() == 1) {
        tick(4);
        press(-5, 4);
      } else {
        tick(1);
      }
    }
  }

  /** Lays the enemies low, then fights on to the battle's end. */
  public static void win() {
    Unit[] enemies = (Unit[]) InEmulator.get(battle(), "enemies");
    for (int i = 0; i < enemies.length; i++) {
      enemies[i].owner.hp = 0;
    }
    fight();
  }

  /** Walks onto the special tile, opens the world map and enters a stage by its arrows. */
  public static void travel(int stage) {
    Point3D[] triggers = (Point3D[]) InEmulator.get(stage(), "triggers");
    for (int i = 0; i < triggers.length; i++) {
      // The trigger with z 1 is the special tile, and the hero is put on its middle.
      if (triggers[i].z == 1) {
        hero().setX(16 * triggers[i].x + 8);
        hero().setY(16 * triggers[i].y + 8);
      }
    }
    tick(4);
    press(-5);
    // Right is pressed at most six times until the wanted stage is selected.
    for (int i = 0; i < 6 && InEmulator.getInt(game().world, "selectedStage") != stage; i++) {
      press(-4);
    }
    press(-5);
  }

  /** From the splash to the main menu. */
  public static void toMenu(long seed) {
    restart(seed);
    tick(55);
    press(-5);
  }

  public static int sound() {
    return InEmulator.getInt(SoundManager.class, "currentSound");
  }

  /** A new game in which sofia has been recruited in the village and waits at the base. */
  public static void recruitSofia(long seed) {
    startAtBase(seed);
    faceFromBelow(16, 9);
    talk();
    travel(1);
    faceFromBelow(4, 4);
    talk();
    travel(0);
  }

  /** Sofia joins fok from her place at the base. */
  public static void partyWithSofia(long seed) {
    recruitSofia(seed);
    faceFromBelow(20, 4);
    talk();
  }
}
