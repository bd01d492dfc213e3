/*
 * Drives battles inside the emulator, with the game's loop held and stepped by Phone. Each test
 * first walks the hero into an encounter, then moves through the battle with key presses and
 * ticks. It reads the battle's private fields (state, enemies, partyMembers, enemyTargets) through
 * InEmulator.get. Because those fields are looked up by name at run time, renaming one fails here
 * while running, not while compiling. The tests cover the command, item, skill and target menus,
 * the potion and defence, a won fight with a level up, and a lost fight back to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class BattleTest {

  /**
   * Seeds the dice with 5, unlocks stage 2 and travels there. The loop alternates left and right
   * holds of ten ticks each, at most 40 times, and stops as soon as the game leaves state 2. The
   * ticks after it let the battle finish opening, and 60 more reach the first member's command,
   * state 1.
   */
  private static void walkIntoAnEncounter() {
    Phone.startAtBase(5);
    Phone.game().world.unlockStage(2);
    Phone.travel(2);
    for (int i = 0; i < 40 && Phone.game().getState() == 2; i++) {
      Phone.hold(i % 2 == 0 ? -3 : -4, 10);
    }
    Phone.tick(8);
    assertEquals("enough walking slides into a battle", 3, Phone.game().getState());
    Phone.tick(60);
    assertEquals("the first member's command", 1, Phone.battleState());
  }

  /**
   * Reads the battle's private Unit array named side, such as "enemies" or "partyMembers"; the
   * cast fails if the field holds another type.
   */
  private static Unit[] units(String side) {
    return (Unit[]) InEmulator.get(Phone.battle(), side);
  }

  @Test
  public void anEncounterThenCommandsSkillsAndTargets() {
    walkIntoAnEncounter();
    Unit[] enemies = units("enemies");
    for (int i = 0; i < 3; i++) {
      // Only the first three slots are checked, so the encounter this seed produces must have at
      // least three enemies, or the loop throws.
      assertTrue("random monsters", enemies[i].owner.id >= 2 && enemies[i].owner.id <= 7);
    }
    PlayerStats knight = Phone.battle().characterTemplates[1];
    // A PlayerStats built from the template at level 3 should have exactly two more magic than the
    // template, one for level 0 and one for level 3.
    assertEquals("what grows every third level grows at levels 0 and 3", knight.magic + 2, new PlayerStats(knight, 3).magic);
    new AnimatedSprite(2, 64, 3).update(); // frames without a path
    PlayerStats fok = Phone.game().party[0];
    fok.equipped.setElementAt(new Item(1, 0), 0); // vampire axe: attack, crazy cut
    // Fire on the command lists the equipped items (state 2), and fire on the axe lists its skills
    // (state 7); down then the right soft key returns to the items.
    Phone.press(-5);
    assertEquals("the equipped items and defence", 2, Phone.battleState());
    Phone.press(-5);
    assertEquals("the axe's skills", 7, Phone.battleState());
    Phone.press(-2);
    Phone.press(-7);
    assertEquals("back to the items", 2, Phone.battleState());
    // Down moves to the next equipped item; opening it must start its skill cursor at 0, not at
    // the axe's last position.
    Phone.press(-2);
    Phone.press(-5);
    assertEquals("the potion's skill list starts at its first skill", 0, units("partyMembers")[0].getSkillIndex());
    Phone.press(-5);
    assertEquals("'use' picks a party member", 8, Phone.battleState());
    // The right soft key twice backs out to the items; up, fire and down then reopen the axe's
    // skills on its second one, which the next assertion reads as crazy cut.
    Phone.press(-7);
    Phone.press(-7);
    Phone.press(-1);
    Phone.press(-5);
    Phone.press(-2);
    // With mp at 0 the skill cannot be paid, so fire shows the cost message (state 10) instead of
    // choosing a target.
    fok.mp = 0;
    Phone.press(-5);
    assertEquals("crazy cut costs 15 mp", 10, Phone.battleState());
    Phone.press(-5);
    assertEquals("any key returns", 7, Phone.battleState());
    // Refilling mp lets the same fire go on to the enemy choice, state 3.
    fok.mp = fok.maxMp;
    Phone.press(-5);
    assertEquals("an attack picks an enemy", 3, Phone.battleState());
    // hp 0 plus update marks enemy 1 as fallen. The cursor in enemyTargets[0] then goes from 0
    // straight to 2 on down, and back to 0 on up.
    enemies[1].owner.hp = 0;
    enemies[1].update();
    int[] targets = (int[]) InEmulator.get(Phone.battle(), "enemyTargets");
    Phone.press(-2);
    assertEquals("down skips the fallen", 2, targets[0]);
    Phone.press(-1);
    assertEquals("and so does up", 0, targets[0]);
    // Three right soft key presses unwind the enemy choice, the skills and the items, back to the
    // command.
    Phone.press(-7);
    Phone.press(-7);
    Phone.press(-7);
    assertEquals("the right soft key steps back to the command", 1, Phone.battleState());
  }

  @Test
  public void theFightUsesThePotionAndDefenceHalvesTheDamage() {
    walkIntoAnEncounter();
    PlayerStats fok = Phone.game().party[0];
    int potions = fok.items.size();
    // Fire, down and three fires choose the potion's 'use' on a member; the last fire ends the
    // commands, and 120 ticks let the turn play out.
    Phone.press(-5);
    Phone.press(-2);
    Phone.press(-5, 3);
    Phone.press(-5);
    assertEquals("everyone acts", 4, Phone.battleState());
    Phone.tick(120);
    assertEquals("'use' spends the potion", potions - 1, fok.items.size());
    // A fresh Unit on fok tests defence alone: with hp 50 and defending, a hit of -20 takes only
    // 10, leaving 40.
    Unit unit = new Unit(fok, 0, 17);
    int hp = fok.hp = 50;
    unit.setDefending(true);
    unit.hit(units("enemies")[0], -20, 1);
    assertEquals("defence halves the damage", hp - 10, fok.hp);
    // With no enemy to aim at, a unit put in state 6 must mark its turn done within five updates,
    // so the turn can end.
    Unit alone = new Unit(fok, 0, 17);
    alone.setState(6);
    for (int i = 0; i < 5; i++) {
      alone.update();
    }
    assertTrue("with no enemy the fighter ends its turn", alone.hasActed());
  }

  @Test
  public void winningSharesExperienceAndLevelsUp() {
    walkIntoAnEncounter();
    PlayerStats fok = Phone.game().party[0];
    // With 56 experience, this won fight should be enough to reach level 1; maxHp and initiative
    // are saved beforehand so their growth can be checked.
    fok.experience = 56;
    int initiative = fok.initiative;
    int hp = fok.maxHp;
    Phone.fight();
    assertEquals("won and back on the map", 2, Phone.game().getState());
    assertEquals("to the battle-won sound", 2, Phone.sound());
    assertEquals("level up", 1, fok.level);
    assertTrue("hp grows", fok.maxHp > hp);
    assertEquals("initiative grows", initiative + 1, fok.initiative);
  }

  @Test
  public void losingEndsTheGameAndTheTitleComesBack() {
    walkIntoAnEncounter();
    // initBattle restarts the fight with fok's maxHp at 1 so the party loses. Host state 9 and
    // sound 3 then follow, and 130 ticks bring the title back with the game no longer initialised.
    Phone.game().party[0].maxHp = 1;
    Phone.battle().initBattle();
    Phone.tick(60);
    Phone.fight();
    assertEquals("game over", 9, Phone.state());
    assertEquals(3, InEmulator.getInt(SoundManager.class, "currentSound"));
    Phone.tick(130);
    assertEquals("the title again", 1, Phone.state());
    assertFalse(Phone.game().isInitialized());
  }
}
