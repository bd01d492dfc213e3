/*
 * Plays the whole quest with seed 7, from the base to the ending. It talks to characters and
 * chests by tile, travels between stages and wins the battles along the way. After each event it
 * checks the flags the story moves through: unlocked stages, recruited members, each stage's step,
 * and the item a chest gives. Each step relies on the ones before, so moving or reordering any
 * event breaks every later assertion.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class QuestTest {

  /**
   * Stands the hero below tile (x, y) facing it, then fires until the event there has run.
   */
  private static void talkTo(int x, int y) {
    Phone.faceFromBelow(x, y);
    Phone.talk();
  }

  /**
   * The step of a stage, the counter its events advance.
   */
  private static int step(int stage) {
    return Phone.game().world.getStage(stage).getStep();
  }

  @Test
  public void theQuestFromTheButlerToTheEnding() {
    Phone.startAtBase(7);
    QuestGame game = Phone.game();
    talkTo(16, 9); // butler
    assertTrue("the butler unlocks the village", game.world.unlocked[1]);
    Phone.travel(1);
    talkTo(4, 4); // sofia
    assertTrue(game.recruited[0]);
    // Travelling to the village from the village counts as leaving and coming back, moving its
    // step to 2.
    Phone.travel(1);
    assertEquals("leaving and coming back moves the village on", 2, step(1));
    // Goli takes two talks to reach step 3.
    talkTo(8, 4); // goli
    talkTo(8, 4);
    assertEquals("goli asks for the devil spear", 3, step(1));
    talkTo(4, 8); // old man
    assertTrue(game.world.unlocked[2]);
    Phone.travel(2);
    talkTo(5, 2); // chest 9
    assertEquals("devil spear", Phone.hero().getItem().name);
    Phone.travel(1);
    talkTo(8, 4);
    assertTrue("goli takes the spear and joins", game.recruited[1]);
    Phone.travel(2);
    talkTo(3, 4); // ryan
    assertEquals("ryan fights", 3, game.getState());
    Unit[] lineUp = (Unit[]) InEmulator.get(Phone.battle(), "enemies");
    // The ids are joined as text, so enemies 1, 8 and 1 read as "181".
    assertEquals("knight ryan knight", "181", "" + lineUp[0].owner.id + lineUp[1].owner.id + lineUp[2].owner.id);
    Phone.win();
    talkTo(3, 4);
    assertTrue(game.recruited[3]);
    assertEquals(6, step(1));
    Phone.travel(1);
    talkTo(12, 4); // maria
    talkTo(12, 8); // girl
    assertTrue(game.world.unlocked[4]);
    Phone.travel(4);
    talkTo(5, 3); // chest 8
    assertEquals("lying mirror", Phone.hero().getItem().name);
    Phone.travel(1);
    talkTo(12, 4);
    assertTrue("maria takes the mirror and joins", game.recruited[2]);
    Phone.travel(2);
    talkTo(8, 4); // piago, no gem stone
    assertTrue(game.world.unlocked[3]);
    // The three gem stones lie in stage 3's row 3, in the chests at columns 3, 8 and 3. After each
    // of the first two gems, piago needs one more talk to ask for another.
    int[] chests = {3, 8, 3};
    for (int gem = 0; gem < 3; gem++) {
      Phone.travel(3);
      talkTo(chests[gem], 3);
      assertEquals("gem stone", Phone.hero().getItem().name);
      Phone.travel(2);
      talkTo(8, 4); // piago takes it
      if (gem < 2) {
        talkTo(8, 4); // and wants one more
      }
    }
    assertTrue("piago joins for three gem stones", game.recruited[4]);
    Phone.travel(0);
    talkTo(16, 9);
    assertEquals(3, step(0));
    assertEquals(10, step(1));
    Phone.travel(1);
    talkTo(8, 7); // the village fights back
    Phone.win();
    assertEquals(4, step(0));
    Phone.travel(0);
    // Three talks with the butler take the base from step 4 to 7.
    for (int i = 0; i < 3; i++) {
      talkTo(16, 9);
    }
    assertEquals(7, step(0));
    talkTo(2, 3); // the first line of knights
    Phone.win();
    talkTo(2, 2); // the second
    Phone.win();
    talkTo(2, 1); // the st. knight
    Phone.win();
    assertEquals(10, step(0));
    talkTo(16, 9);
    assertEquals("off to the dead desert", 5, game.world.getCurrentIndex());
    talkTo(5, 4);
    Phone.win();
    talkTo(5, 4);
    assertEquals("the ending text", 8, game.getState());
    // 220 ticks let the ending text run out before the title comes back.
    Phone.tick(220);
    assertEquals("then the title again", 1, Phone.state());
  }
}
