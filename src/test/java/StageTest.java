/*
 * Checks the map side of the game: the intro, walking and collisions, the camera, paging text,
 * chests, the world map, and recruits waiting at the base. Tile positions become hero pixels at 16
 * per tile, usually plus 8 to stand mid-tile. Flags such as canTalk, canOpen and hasExit are read
 * from the game's private fields. Each test starts with seed 3, so positions and chest contents
 * match across tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class StageTest {

  /**
   * Reads one of the game's private boolean fields by name.
   */
  private static boolean label(String name) {
    return ((Boolean) InEmulator.get(Phone.game(), name)).booleanValue();
  }

  @Test
  public void newGameScrollsTheIntroThenFokSpeaksPageByPage() {
    Phone.newGame(3);
    QuestGame game = Phone.game();
    assertEquals("the intro story", 9, game.getState());
    // The intro scrolls upward, so scrollY falls over five ticks.
    int scroll = InEmulator.getInt(game, "scrollY");
    Phone.tick(5);
    assertTrue("scrolls up", InEmulator.getInt(game, "scrollY") < scroll);
    Phone.press(-7);
    assertEquals("a soft key skips it to the base", 2, game.getState());
    assertEquals(0, game.world.getCurrentIndex());
    assertEquals("fok speaks", 1, Phone.hero().getState());
    Phone.press(-5);
    assertEquals("the next page starts at the third line", 2, InEmulator.getInt(game, "textOffset"));
    Phone.talk();
    assertTrue(game.questActive);
  }

  @Test
  public void wallsCharactersAndChestsStopTheHeroAndTheViewFollowsHim() {
    Phone.startAtBase(3);
    QuestGame game = Phone.game();
    Hero hero = Phone.hero();
    int x = hero.getX();
    // Key 6 held for ten ticks moves the hero over 30 pixels. The camera keeps him centred:
    // cameraX is his x minus 88, half of the 176-pixel screen.
    Phone.hold(54, 10);
    assertTrue("6 walks right", hero.getX() > x + 30);
    assertEquals("the view follows", hero.getX() - 88, InEmulator.getInt(game, "cameraX"));
    // Key 2 steps him up, then 80 ticks of left must leave him against the west wall in tile
    // column 1, pixels 16 to 31. The camera clamps at 0.
    Phone.hold(50, 8);
    Phone.hold(-3, 80);
    assertTrue("the west wall stops him", hero.getX() >= 16 && hero.getX() < 32);
    assertEquals("the view stops at the edge", 0, InEmulator.getInt(game, "cameraX"));
    // Placed at tile (16, 12) and walking up, he stops in row 10, just below the butler at (16,
    // 9), and canTalk is set.
    hero.setX(16 * 16 + 8);
    hero.setY(12 * 16);
    Phone.hold(50, 20);
    assertEquals("the butler stops him", 10, hero.getY() / 16);
    assertTrue(label("canTalk"));
    // The same from column 9 stops him below the chest at (9, 9) and sets canOpen; hasExit stays
    // false away from the special tile.
    hero.setX(9 * 16 + 8);
    hero.setY(12 * 16);
    Phone.hold(-1, 20);
    assertEquals("a chest stops him", 10, hero.getY() / 16);
    assertTrue(label("canOpen"));
    assertFalse(label("hasExit"));
    // At x 318, two pixels left of column 20, walking down must still stop on the wall that lies
    // under his right edge, before y + 5 reaches row 8.
    hero.setX(20 * 16 - 2);
    hero.setY(6 * 16);
    Phone.hold(-2, 20);
    assertTrue("a wall below his right hand stops him too", hero.getY() + 5 < 8 * 16);
    // Tile (13, 13) is the base's special tile, and one tick there shows 'exit'.
    hero.setX(13 * 16 + 8);
    hero.setY(13 * 16 + 8);
    Phone.tick(1);
    assertTrue("'exit' on the special tile", label("hasExit"));
    StageMap stage = Phone.stage();
    // A point at the pixel width or height lies just past the last tile, and it counts as blocked.
    assertTrue("the map's far edges are blocked",
        stage.isBlocked(stage.getPixelWidth(), 8) && stage.isBlocked(8, stage.getPixelHeight()));
  }

  @Test
  public void talkingPagesTheTextThenRunsTheEvent() {
    Phone.startAtBase(3);
    // The butler's event unlocks the village before the trip to it.
    Phone.faceFromBelow(16, 9);
    Phone.talk();
    Phone.travel(1);
    Hero hero = Phone.hero();
    Phone.faceFromBelow(8, 4);
    // -1 means no character ahead; goli is not in the village at this step.
    assertEquals("goli is not there yet", -1, hero.getCharacterAhead());
    Phone.faceFromBelow(4, 4);
    Phone.press(-5);
    assertEquals("sofia speaks", 1, hero.getState());
    // Key 8 pages to the end of sofia's text at once (state 2), while her event waits for the next
    // fire.
    Phone.press(56);
    Phone.tick(1);
    assertEquals("8 pages to the end of her text", 2, hero.getState());
    assertFalse(Phone.game().recruited[0]);
    Phone.press(-5);
    assertTrue("the next fire runs her event", Phone.game().recruited[0]);
    // splitString returns the lines as an Enumeration, so nextElement gives the first line without
    // its newline.
    assertEquals("a text's lines keep their last letter", "0|1|hi.",
        GameUtil.splitString("0|1|hi.\n1|2|go.", '\n').nextElement());
    // an empty text draws nothing
    GameUtil.drawWrappedText(Phone.loop().getScreen(), new String(""), 88, 40, 0, 1, 88, 40, 100, 50);
  }

  @Test
  public void aChestGivesItsItemOnceAndNothingToAFullInventory() {
    Phone.startAtBase(3);
    Hero hero = Phone.hero();
    java.util.Vector items = Phone.game().party[0].items;
    // The chest at (9, 9) gives one item, turning fok's three into four, and afterwards reads 0
    // for open.
    Phone.faceFromBelow(9, 9);
    Phone.press(-5);
    assertEquals(3, hero.getState());
    assertEquals("found", 4, items.size());
    assertEquals("and the chest shows open", 0, Phone.stage().getChestAt(hero.getTargetPosition()));
    Phone.press(-5);
    Phone.press(-5);
    assertEquals("an open chest gives nothing", 4, items.size());
    // Back at the base with the list filled to 10, the same chest gives no item, and getChestAt
    // reports 2.
    Phone.travel(0);
    while (items.size() < 10) {
      items.addElement(new Item(4, 0));
    }
    Phone.faceFromBelow(9, 9);
    Phone.press(-5);
    assertNull("inventory full", hero.getItem());
    assertEquals(10, items.size());
    assertEquals(2, Phone.stage().getChestAt(hero.getTargetPosition()));
  }

  @Test
  public void theWorldMapGoesBetweenUnlockedStagesOnly() {
    Phone.startAtBase(3);
    QuestGame game = Phone.game();
    // Only base 0, stage 3 and stage 5 are open. Right from 0 skips 1 and 2 to reach 3, right
    // again goes to 5, and left skips 4 back to 3.
    game.world.unlockStage(3);
    game.world.unlockStage(5);
    Phone.hero().setX(13 * 16 + 8);
    Phone.hero().setY(13 * 16 + 8);
    // Four ticks on the special tile let 'exit' appear before fire opens the world map, state 6.
    Phone.tick(4);
    Phone.press(-5);
    assertEquals(6, game.getState());
    Phone.press(-4);
    assertEquals("right skips the locked stages", 3, InEmulator.getInt(game.world, "selectedStage"));
    Phone.press(-4);
    Phone.press(-3);
    assertEquals("and so does left", 3, InEmulator.getInt(game.world, "selectedStage"));
    Phone.press(-7);
    assertEquals("the right soft key goes back", 2, game.getState());
    assertEquals(0, game.world.getCurrentIndex());
    // Entering stage 5 puts the hero at pixel (80, 176), that is, tile (5, 11) times 16 with no
    // mid-tile offset.
    Phone.travel(5);
    assertEquals(5, game.world.getCurrentIndex());
    assertEquals("at its spawn tile", 5 * 16, Phone.hero().getX());
    assertEquals(11 * 16, Phone.hero().getY());
  }

  @Test
  public void aRecruitWaitsAtTheBaseAndJoinsThePartyWhenTalkedTo() {
    // Sofia waits at tile (20, 4) of the base. Talking to her makes her party[1] and partySize 2,
    // and her place then shows no character, -1.
    Phone.recruitSofia(3);
    QuestGame game = Phone.game();
    Phone.faceFromBelow(20, 4);
    assertEquals("sofia stands at her place", 0, Phone.hero().getCharacterAhead());
    Phone.talk();
    assertEquals("and joins", "sofia", game.party[1].name);
    assertEquals(2, QuestGame.partySize);
    assertEquals("her place is empty", -1, Phone.hero().getCharacterAhead());
  }
}
