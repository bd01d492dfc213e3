/*
 * Lets the game's own loop run in real time and checks that the splash lasts about five seconds,
 * accepting 3.5 to 7 s. It then checks that the title loops sound 0. The first assertion expects
 * the splash still showing, as when the emulator has just started the game. The test then holds
 * the loop and steps it so that a fire press opens the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class StartTest {

  @Test
  public void splashThenTitleWithMusicThenMenuOnAKey() throws Exception {
    assertEquals("the splash shows first", 1, Phone.state());
    long start = System.currentTimeMillis();
    while (Phone.state() == 1 && System.currentTimeMillis() - start < 10000) {
      Thread.sleep(50);
    }
    long shown = System.currentTimeMillis() - start;
    assertEquals("the 'press any key' title follows", 2, Phone.state());
    assertTrue("after about 5 s, not " + shown + " ms", shown > 3500 && shown < 7000);
    assertEquals("the title music plays", 0, InEmulator.getInt(SoundManager.class, "currentSound"));
    assertTrue("and loops", ((Boolean) InEmulator.get(SoundManager.class, "looping")).booleanValue());
    // Holding the loop and stepping four ticks lets the fire press that follows be read as a fresh
    // key.
    Phone.loop().paused = true;
    Phone.tick(4);
    Phone.press(-5);
    assertEquals("a key opens the main menu", 3, Phone.state());
  }
}
