/*
 * Covers the main menu reached from the title. It checks cursor scrolling and greyed entries,
 * resume, save and load, the sound setting, help and about, and the loop standing still while the
 * canvas is hidden. Entries are chosen by index with Phone.select, and states are read from the
 * host's private state field. Save and load go through the record store N60_EN_QuestCraft, which
 * persists across tests inside the one emulator. The cursor test deletes it so that its greyed
 * entries are checked with no save present.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class MenuTest {

  @Test
  public void theCursorScrollsThreeItemsAndGreyedItemsRefuse() throws Exception {
    if (GameUtil.hasRecord("N60_EN_QuestCraft", 1)) {
      RecordStore.deleteRecordStore("N60_EN_QuestCraft");
    }
    Phone.toMenu(1);
    // The first loaded sound is the title music; state 1 matches Sound.SOUND_STOPPED.
    Object music = ((Object[]) InEmulator.get(SoundManager.class, "sounds"))[0];
    assertEquals("the title music stops in the menu", 1, InEmulator.getInt(music, "state"));
    GameController host = Phone.host();
    // Seven presses of key 8 reach the last of eight entries, index 7; with three rows shown, the
    // top becomes 5, showing rows 5 to 7. Seven presses of key 2 return both to 0.
    Phone.press(56, 7);
    assertEquals("8 moves down to the last item", 7, host.menuCursor);
    assertEquals("the view scrolled with it", 5, host.menuTop);
    assertEquals("each key clicks", 1, Phone.sound());
    Phone.press(50, 7);
    assertEquals(0, host.menuCursor);
    assertEquals(0, host.menuTop);
    // With no game running and no save in the store, entries 0, 2 and 3 leave the menu in state 3
    // and play sound 4.
    int[] greyed = {0, 2, 3};
    for (int i = 0; i < greyed.length; i++) {
      Phone.select(greyed[i]);
      assertEquals("refused", 3, Phone.state());
      assertEquals("with the refusal sound", 4, Phone.sound());
    }
  }

  @Test
  public void resumeSaveAndLoadTheGame() throws Exception {
    Phone.partyWithSofia(2);
    // Holding left for four ticks moves the hero and turns him left, so the saved position and
    // direction differ from the spawn.
    Phone.hold(-3, 4);
    QuestGame game = Phone.game();
    PlayerStats sofia = game.party[1];
    // Sofia gets an extra worn item at level 3 and 40 experience, so the load can be checked for
    // item, level, equipment and experience.
    sofia.items.addElement(new Item(10, 3));
    sofia.equipped.addElement(sofia.items.lastElement());
    sofia.experience = 40;
    int x = Phone.hero().getX();
    int y = Phone.hero().getY();
    // The left soft key opens the menu over the running game; fire on entry 0 resumes, returning
    // to state 0 with the hero unmoved.
    Phone.press(-6);
    assertEquals("the left soft key goes to the menu", 3, Phone.state());
    Phone.press(-5);
    assertEquals("'resume' goes back", 0, Phone.state());
    assertEquals(x, Phone.hero().getX());
    Phone.press(-6);
    // Entry 3 saves and shows the confirmation, state 10. A second save still leaves two records,
    // so saving replaces the old records rather than adding to them.
    Phone.select(3);
    assertEquals("game saved.", 10, Phone.state());
    Phone.press(-5);
    Phone.press(-6);
    Phone.select(3);
    assertEquals("saving again overwrites", 2, RecordStore.openRecordStore("N60_EN_QuestCraft", false).getNumRecords());
    Phone.press(-5);
    // Entry 1 starts a new game with fok alone, so the load below must bring back the two-member
    // party and the stages' progress.
    Phone.select(1);
    assertEquals(1, QuestGame.partySize);
    Phone.press(-5);
    Phone.press(-6);
    Phone.select(2);
    game = Phone.game();
    assertEquals(0, Phone.game().world.getCurrentIndex());
    assertEquals(x, Phone.hero().getX());
    assertEquals(y, Phone.hero().getY());
    assertEquals("facing left", 2, Phone.hero().getDirection());
    assertEquals(2, QuestGame.partySize);
    sofia = game.party[1];
    assertEquals("sofia", sofia.name);
    assertEquals(40, sofia.experience);
    assertEquals("rod", ((Item) sofia.items.lastElement()).name);
    assertEquals(3, ((Item) sofia.items.lastElement()).level);
    assertTrue("and equipped", sofia.equipped.contains(sofia.items.lastElement()));
    // The flags come back as they were after recruiting sofia: village unlocked, base at step 1
    // and village at step 2.
    assertTrue(game.recruited[0]);
    assertTrue(game.world.unlocked[1]);
    assertEquals(1, game.world.getStage(0).getStep());
    assertEquals(2, game.world.getStage(1).getStep());
  }

  @Test
  public void settingsToggleTheSoundAndKeepIt() {
    // Entry 4 opens the settings, state 4, and fire turns the sound off.
    Phone.toMenu(3);
    Phone.select(4);
    assertEquals(4, Phone.state());
    Phone.press(-5);
    assertFalse(SoundManager.isSoundEnabled());
    // A new SoundManager reads the setting back, so it stays off, and playSound(2) leaves
    // currentSound at 1, the last key's click.
    new SoundManager((short) 5);
    assertFalse("kept in GameEffect", SoundManager.isSoundEnabled());
    SoundManager.playSound(2, false);
    assertEquals("nothing plays", 1, Phone.sound());
    // The second fire turns the sound back on, so the other tests still hear it; the right soft
    // key returns to the menu.
    Phone.press(-5);
    assertTrue(SoundManager.isSoundEnabled());
    Phone.press(-7);
    assertEquals(3, Phone.state());
  }

  @Test
  public void helpScrollsWhileThereIsMoreAndAboutShows() {
    Phone.toMenu(4);
    Phone.select(5);
    assertEquals("help", 5, Phone.state());
    // Up at the top leaves dialogScroll at 0. Down is then pressed, at most 60 times, while the 2
    // bit of dialogFlags is set, which the assertions treat as more text below.
    Phone.press(-1);
    assertEquals("nothing above", 0, InEmulator.getInt(Phone.host(), "dialogScroll"));
    for (int i = 0; i < 60 && (InEmulator.getInt(Phone.host(), "dialogFlags") & 2) != 0; i++) {
      Phone.press(-2);
    }
    int end = InEmulator.getInt(Phone.host(), "dialogScroll");
    assertTrue("scrolled down", end > 5);
    Phone.press(-2);
    assertEquals("until nothing is below", end, InEmulator.getInt(Phone.host(), "dialogScroll"));
    Phone.press(-1);
    assertEquals(end - 1, InEmulator.getInt(Phone.host(), "dialogScroll"));
    // The right soft key leaves help, entry 6 opens about (state 6), and the right soft key
    // returns to state 3.
    Phone.press(-7);
    Phone.select(6);
    assertEquals("about", 6, Phone.state());
    Phone.press(-7);
    assertEquals(3, Phone.state());
  }

  @Test
  public void theGameStandsStillWhileHidden() throws Exception {
    Phone.toMenu(5);
    Phone.select(1);
    // Unlike the other tests, this one lets the game's own loop run by clearing paused. The tick
    // count is sampled 400 ms apart while hidden and again while shown.
    GameCanvas canvas = Phone.loop().getCanvas();
    Phone.loop().paused = false;
    canvas.hideNotify();
    int tick = InEmulator.getInt(Phone.host(), "tick");
    Thread.sleep(400);
    assertEquals("hidden, it stands still", tick, InEmulator.getInt(Phone.host(), "tick"));
    canvas.showNotify();
    Thread.sleep(400);
    assertTrue("shown again, it goes on", InEmulator.getInt(Phone.host(), "tick") > tick);
    // Hiding the canvas again holds the loop for the tests that follow.
    canvas.hideNotify();
  }
}
