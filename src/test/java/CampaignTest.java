/*
 * Tests the in-game party menu through key presses: the status pages, the scrolling item list, and
 * the equip, remove, give and drop actions with their limits. Each test first gets sofia into the
 * party with its own seed, so there are two members. It then reads the game's private menu fields
 * (menuState, partyCursor, itemCursor, itemScroll, messageText) by name. The presses depend on the
 * order of each menu's entries, so reordering an entry changes which action a press reaches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class CampaignTest {

  /**
   * Reads one of the game's private int menu fields by name; it throws if the field is missing or
   * not an int.
   */
  private static int menu(String name) {
    return InEmulator.getInt(Phone.game(), name);
  }

  /**
   * Opens the menu with the right soft key, pages right member times from the first member, and
   * fires to list that member's items.
   */
  private static void openItems(int member) {
    Phone.press(-7);
    Phone.press(-4, member);
    Phone.press(-5);
  }

  @Test
  public void statusPagesAndTheItemList() {
    Phone.partyWithSofia(1);
    QuestGame game = Phone.game();
    Phone.press(-7);
    assertEquals("the right soft key opens it", 5, game.getState());
    assertEquals("on the status page", 0, menu("menuState"));
    // Two presses right from member 0 stop at member 1, the last of two, so paging does not wrap
    // around.
    Phone.press(-4, 2);
    assertEquals("right pages to the last member", 1, menu("partyCursor"));
    Phone.press(-1);
    assertEquals(0, menu("partyCursor"));
    Phone.press(-2);
    assertEquals(1, menu("partyCursor"));
    Phone.press(-3);
    Vector items = game.party[0].items;
    // Three extra items give fok six, more than the list's four visible rows.
    for (int i = 0; i < 3; i++) {
      items.addElement(new Item(4, 0));
    }
    Phone.press(-5);
    assertEquals("fire lists the items", 1, menu("menuState"));
    // Five steps down put the cursor on index 5, and the view scrolls to 2, showing rows 2 to 5.
    // Four steps up reach index 1, and the view follows back to 1.
    Phone.press(-2, 5);
    assertEquals(5, menu("itemCursor"));
    assertEquals("four shown, the view following", 2, menu("itemScroll"));
    Phone.press(-1, 4);
    assertEquals(1, menu("itemScroll"));
    // Each press of the right soft key backs out one level: from the list to the status page, then
    // from the status page to the game.
    Phone.press(-7);
    assertEquals(0, menu("menuState"));
    Phone.press(-7);
    assertEquals("back to the game", 2, game.getState());
  }

  @Test
  public void equipAndRemoveWithinTheRules() {
    Phone.partyWithSofia(2);
    PlayerStats fok = Phone.game().party[0];
    openItems(0);
    // The sword is the first item and is worn, so the first action is 'remove'. One fire reopens
    // the actions and the next equips it again.
    Phone.press(-5);
    assertEquals("equip, give, drop", 8, menu("menuState"));
    Phone.press(-5);
    assertEquals("'remove' takes the sword off", 2, fok.equipped.size());
    assertFalse(fok.equipped.contains(fok.items.elementAt(0)));
    Phone.press(-5, 2);
    assertEquals("'equip' puts it back on", 3, fok.equipped.size());
    // A fourth item at index 3 is tried while three are worn: three downs and two fires reach
    // 'equip', which shows the limit message.
    fok.items.addElement(new Item(10, 0));
    Phone.press(-2, 3);
    Phone.press(-5, 2);
    assertEquals("cannot equip more than 3 items.", InEmulator.get(Phone.game(), "messageText"));
    Phone.press(-5);
    assertEquals("any key closes the message", 8, menu("menuState"));
    // Taking one item off makes room, and a level-5 item in slot 3 leaves only the level rule to
    // refuse it; equipped stays at 2.
    fok.equipped.removeElementAt(0);
    fok.items.setElementAt(new Item(10, 5), 3);
    Phone.press(-5);
    assertEquals("unable to equip at this level.", InEmulator.get(Phone.game(), "messageText"));
    assertEquals(2, fok.equipped.size());
  }

  @Test
  public void giveAndDrop() {
    Phone.partyWithSofia(3);
    PlayerStats fok = Phone.game().party[0];
    PlayerStats sofia = Phone.game().party[1];
    // The sword is kept by reference to check where it ends up after the give.
    Object sword = fok.items.elementAt(0);
    openItems(0);
    Phone.press(-5);
    Phone.press(-2);
    Phone.press(-5);
    assertEquals("give: choose a member", 7, menu("menuState"));
    Phone.press(-7);
    assertEquals("the right soft key backs out", 8, menu("menuState"));
    // Back at the actions with 'give' still chosen, fire reopens the member choice, down picks
    // sofia, and fire hands the sword over.
    Phone.press(-5);
    Phone.press(-2);
    Phone.press(-5);
    assertTrue("sofia has the sword", sofia.items.contains(sword));
    assertFalse(fok.items.contains(sword));
    assertFalse("and fok no longer wears it", fok.equipped.contains(sword));
    // Sofia's list is filled to 10, which counts as full, so the next give is refused and fok
    // keeps both of his items.
    while (sofia.items.size() < 10) {
      sofia.items.addElement(new Item(4, 0));
    }
    Phone.press(-5, 2);
    Phone.press(-2);
    Phone.press(-5);
    assertEquals("inventory full.", InEmulator.get(Phone.game(), "messageText"));
    assertEquals(2, fok.items.size());
    // The presses after the message back out to the list and run 'drop' on fok's last item. That
    // item was worn, so the equipped list drops to 1, and the cursor stays within the shorter
    // list.
    Phone.press(-5);
    Phone.press(-7, 2);
    Phone.press(-2);
    Phone.press(-5);
    Phone.press(-2);
    Phone.press(-5);
    assertEquals("'drop' throws the last item away", 1, fok.items.size());
    assertEquals(1, fok.equipped.size());
    assertEquals("the cursor stays on the list", 1, menu("menuState"));
    assertTrue(menu("itemCursor") < fok.items.size());
  }
}
