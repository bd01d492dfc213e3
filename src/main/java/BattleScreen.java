/*
 * Runs a turn-based battle between one to three party members and three generated enemies; a host
 * calls update and paint each frame and passes key codes to handleKey. An integer state picks the
 * phase: intro message (0), command menu (1), item list (2), enemy target (3), the automatic round
 * (4), win (5), lose (6), skill list (7), ally target (8), level-up display (9) and the
 * out-of-mana warning (10). The player gives orders to each living member in turn, and when the
 * member index wraps, beginPlayerTurn switches to state 4. In state 4 units act one at a time in
 * randomized initiative order until none can act, and then the cycle returns to the intro.
 * initBattle must run before any other call, because setState, update and paint all index the unit
 * arrays it builds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class BattleScreen {
	// Party member X positions for the three party slots
	private final int[] partyX = { 137, 142, 113 };
	// Party member Y positions for the three party slots
	private final int[] partyY = { 146, 200, 109 };
	// Enemy screen X positions
	private final int[] enemyX = { 33, 60, 35 };
	// Enemy screen Y positions
	private final int[] enemyY = { 114, 146, 196 };
	// Forced enemy template indexes, or null for a random lineup
	private int[] forcedSlots = null;
	// Tracks which party members gained enough experience to level up.
	private boolean[] levelledUp = null;
	// Active fighter currently taking turn
	private Unit activeFighter = null;
	// Arrays of active party and enemy units
	private Unit[] partyMembers = null, enemies = null;
	// Party and enemy counts
	private int partySize = 0, enemyCount = 0;
	// Selected ally, party member, item slots and enemy targets
	private int partyCursor = 0, partyIndex = 0;
	/**
	 * Both arrays are indexed by party slot, so each member keeps its last item row (0 to 3, where
	 * 3 means defend) and its last enemy target from one round to the next.
	 */
	private int[] itemSlot = { 0, 0, 0 }, enemyTargets = { 0, 0, 0 };
	// Parent game instance
	private QuestGame game;
	// Current battle state
	private int state = 0;
	// Frames since the last state change
	private int tick = 0;
	// Battle selection cursor
	private AnimatedSprite cursor;
	// Unused counters, intro message position and last key pressed
	private int unusedTally = 0, unusedCounter = 0, messageY = 0, lastKey = 0;
	// Unused flags
	@SuppressWarnings("unused")
	private boolean unusedFlag = false, unusedToggle = false;
	// Frames during which key input is ignored
	private int waitTimer = 0;
	// State restored from the out-of-mana warning
	private int stateBeforeWarning = 0;
	// Stat presets for every battle unit type.
	public final PlayerStats[] characterTemplates = new PlayerStats[] {
			new PlayerStats(0, "knight", 0, 20, 1050, 2022, 8, 15, 12, 17, 15, 1, 1, 3, 1, 3, 4, 1, 4, 2, 3, 3, 3, 3, new Vector(10)),
			new PlayerStats(1, "knight", 0, 10, 150, 200, 5, 12, 12, 12, 12, 1, 1, 3, 1, 3, 3, 1, 3, 2, 3, 3, 3, 3, new Vector(10)),
			new PlayerStats(2, "eyeball", 0, 7, 60, 20, 2, 3, 2, 7, 5, 1, 2, 3, 2, 3, 1, 2, 1, 3, 3, 3, 1, 7, new Vector(10)),
			new PlayerStats(3, "mouse", 0, 5, 18, 20, 1, 9, 2, 7, 5, 1, 2, 3, 2, 3, 2, 3, 3, 3, 5, 1, 5, 1, new Vector(10)),
			new PlayerStats(4, "jelly", 0, 3, 32, 20, 3, 1, 2, 7, 5, 1, 1, 3, 3, 3, 1, 3, 2, 3, 1, 7, 7, 7, new Vector(10)),
			new PlayerStats(5, "pilli", 0, 3, 42, 20, 3, 1, 2, 7, 5, 1, 1, 3, 3, 3, 1, 3, 2, 3, 1, 7, 7, 7, new Vector(10)),
			new PlayerStats(6, "shrimp", 0, 3, 22, 20, 3, 1, 2, 7, 5, 1, 1, 3, 3, 3, 2, 3, 1, 3, 5, 1, 5, 1, new Vector(10)),
			new PlayerStats(7, "lion", 0, 3, 72, 20, 3, 1, 2, 7, 5, 1, 1, 3, 3, 3, 1, 3, 2, 3, 1, 7, 7, 7, new Vector(10)),
			new PlayerStats(8, "ryan", 0, 10, 250, 200, 5, 12, 12, 12, 12, 1, 1, 3, 1, 3, 3, 1, 3, 2, 3, 3, 3, 3, new Vector(10)) };

	protected BattleScreen(QuestGame game) {
		this.game = game;
	}

	// Empty hook called when the battle ends.
	private void reset() {}

	// Lets the host force a specific enemy lineup before the encounter starts.
	protected void setSlotOrder(int first, int second, int third) {
		// createEnemies reads this for all three enemy slots, and setState clears it again when
		// the battle is won or lost.
		forcedSlots = new int[] { first, second, third };
	}

	protected void initBattle() {
		// partySize comes from the game's static count and must be 1 to 3, because the slot
		// position arrays hold three entries.
		partySize = QuestGame.partySize;
		partyMembers = new Unit[partySize];
		for (int i = 0; i < partySize; i++) {
			PlayerStats stats = game.party[i];
			partyMembers[i] = new Unit(stats, 0, 17);
			partyMembers[i].setOriginX(partyX[i]);
			partyMembers[i].setOriginY(partyY[i]);
		}
		// Every member enters the battle at full hit points.
		for (int i = 0; i < partySize; i++) {
			partyMembers[i].owner.hp = partyMembers[i].owner.maxHp;
		}
		// Enemies must exist before the setState call below, because setState clears the selected
		// flag on enemies 0, 1 and 2.
		createEnemies();
		cursor = new AnimatedSprite(0, 38, 2);
		cursor.startX = partyX[partyIndex] - 30;
		cursor.startY = partyY[partyIndex] - 30;
		cursor.speed = 1;
		cursor.range = 2;
		cursor.reset();
		activeFighter = null;
		// One flag per party slot; awardExperience sets them and the level-up state reads them.
		levelledUp = new boolean[] { false, false, false };
		setState(0);
	}

	private void createEnemies() {
		int i = 0, level = 0;
		// Enemy levels are spread around the first party member's level
		int baseLevel = partyMembers[0].owner.level;
		enemyCount = 3;
		enemies = new Unit[enemyCount];
		for (i = 0; i < enemyCount; i++) {
			PlayerStats stats = null;
			// The level is the leader's level minus 3 plus a random term, then clamped to 1..99.
			// For example, a leader at level 2 and a random term of 0 give -1, which is raised to
			// 1.
			level = baseLevel - 3 + GameUtil.randomUpTo(6);
			level = (level < 1) ? 1 : level;
			level = (level > 99) ? 99 : level;
			if (forcedSlots != null) {
				stats = new PlayerStats(characterTemplates[forcedSlots[i]], level);
			} else {
				// The offset of 2 keeps the knight presets at indexes 0 and 1 out of random
				// lineups.
				stats = new PlayerStats(characterTemplates[2 + GameUtil.randomUpTo(5)], level);
			}
			enemies[i] = new Unit(stats, 1, 29);
			enemies[i].setOriginX(enemyX[i]);
			enemies[i].setOriginY(enemyY[i]);
			// beginPlayerTurn takes each enemy's first equipped item as its action, and
			// Vector.firstElement throws on an empty Vector, so every enemy is given this item.
			Item item = new Item(4, 0);
			enemies[i].owner.equipped.addElement(item);
		}
	}

	protected void update() {
		cursor.update();
		switch (state) {
			case 0 : // Intro battle screen
				// messageY starts at -10 and grows by the current tick each frame, so the text
				// speeds up as it drops. After ticks 0 through 15 are added it reaches 110, and
				// the intro then waits until tick passes 50.
				if (messageY > 104) {
					if (tick > 50) {
						setState(1);
					}
				} else {
					messageY = messageY + tick;
				}
				break;
			case 4 : // State battle
				// Pick the next fighter once the active one can no longer act.
				if ((activeFighter.isDead()) || (activeFighter.hasActed())) {
					// A null result means every unit is dead or has acted, which ends the round;
					// setState(0) clears defending and restarts command selection.
					activeFighter = chooseNextFighter();
					if (activeFighter == null) {
						setState(0);
					} else {
						Skill skill = activeFighter.getItem().availableSkills[activeFighter.getSkillIndex()];
						// Types 6 and 7 are the skills that go to ally targeting in handleKey, so
						// their target is kept. Other skills switch to a random living opponent
						// when their current target has died.
						if ((skill.type == 6) || (skill.type == 7)) {
						} else {
							if (activeFighter.getEnemy().isDead()) {
								if (activeFighter.getSide() == 0) {
									activeFighter.setEnemy(pickRandomEnemy());
								} else {
									activeFighter.setEnemy(pickRandomParty());
								}
							}
						}
						activeFighter.setState(1);
					}
				}
				for (int i = 0; i < partyMembers.length; i++) {
					partyMembers[i].update();
				}
				for (int i = 0; i < enemies.length; i++) {
					enemies[i].update();
				}
				// Both checks run in the same frame. If both sides fall together, the second call
				// overrides the first and the battle ends as a loss.
				if (allEnemiesDead()) {
					setState(5);
				}
				if (allPartyDead()) {
					setState(6);
				}
				break;
			case 5 : // State win
				for (int i = 0; i < partyMembers.length; i++) {
					partyMembers[i].update();
				}
				for (int i = 0; i < enemies.length; i++) {
					enemies[i].update();
				}
				if (tick > 75) {
					setState(9);
				}
				// This is reset every frame and decremented only once at the end of update, so it
				// never reaches 0 in this state and handleKey ignores every key.
				waitTimer = 3;
				break;
			case 6 : // State lose
				for (int i = 0; i < partyMembers.length; i++) {
					partyMembers[i].update();
				}
				for (int i = 0; i < enemies.length; i++) {
					enemies[i].update();
				}
				if (tick > 75) {
					// This passes state 9 to the game host instead of this screen's setState, so
					// awardExperience does not run on a loss.
					game.gameHost.setState(9);
				}
				waitTimer = 3;
				break;
			case 9 : // State level up
				// Periodically move on to the next member who levelled up
				if ((tick + 1) % 50 == 0) {
					// For example, with three members, levelledUp {true, false, true} and
					// partyIndex 0: the index moves to 1, which is not flagged, then to 2, which
					// is shown. At the next period the index wraps to 0, which is at most 2, so
					// play resumes.
					int pa = partyIndex;
					do {
						nextPartyMember();
						// A wrap to an index no greater than the last one shown means every member
						// has been visited, so control returns to the game's playing state.
						if ((partySize == 1) || (partyIndex <= pa)) {
							game.enterState(QuestGame.STATE_PLAYING);
							break;
						}
						setCursorMode(1);
						pa = partyIndex;
					} while (!levelledUp[partyIndex]);
				}
				waitTimer = 3;
				break;
		}
		tick++;
		// Counts down once per frame and stops at 0.
		waitTimer = --waitTimer < 0 ? 0 : waitTimer;
	}

	/**
	 * Each unit that is alive and has not yet acted rolls initiative plus a random term, and the
	 * highest roll wins. Enemies are scanned first and only a strictly higher roll replaces the
	 * leader, so on a tie of 13 against 13 the enemy keeps the turn. The best roll starts at 0, so
	 * a roll of 0 never wins. The method returns null when no unit can act.
	 */
	private Unit chooseNextFighter() {
		int i = 0; // Index
		int b = 0; // Best initiative so far
		int d = 0; // Temp
		Unit next = null; // Pointer to next fighter
		i = 0;
		for (i = 0; i < enemies.length; i++) {
			if ((enemies[i].isDead()) || (enemies[i].hasActed())) {
				continue;
			}
			d = enemies[i].owner.initiative + GameUtil.randomUpTo(20);
			if (d > b) {
				b = d;
				next = enemies[i];
			}
		}
		d = 0;
		i = 0;
		for (i = 0; i < partyMembers.length; i++) {
			if ((partyMembers[i].isDead()) || (partyMembers[i].hasActed())) {
				continue;
			}
			d = partyMembers[i].owner.initiative + GameUtil.randomUpTo(20);
			if (d > b) {
				b = d;
				next = partyMembers[i];
			}
		}
		return next;
	}

	protected void paint(ImageBank ib) {
		// Draws the scene back to front: backdrop, ground, fighters, then the overlay for the
		// current state.
		paintBackground(ib);
		paintGround(ib);
		paintFighters(ib);
		switch (state) {
			case 0 : // State begin
				paintBeginMessage(ib);
				break;
			case 10 : // State unusable skill
				QuestGame.drawLabel(ib, "not enough mp.", 90, 20, 0);
				break;
			case 4 : // State battle
				break;
			case 5 : // Win state
				paintWinMessage(ib);
				break;
			case 6 : // State lose
				paintLoseMessage(ib);
				break;
			// States 1, 2, 3, 7, 8 and 9 reach the menu.
			default : // Battle menu
				paintMenu(ib);
				break;
		}
	}

	private void paintFighters(ImageBank ib) {
		if (partySize == 1) {
			partyMembers[0].paint(ib, partyX[0], partyY[0]);
		} else {
			if (partySize == 2) {
				partyMembers[0].paint(ib, partyX[0], partyY[0]);
				partyMembers[1].paint(ib, partyX[1], partyY[1]);
			} else {
				// Slot 2 is highest on screen (y 109), so it is drawn first and the members in
				// slots 0 and 1 overlap it.
				partyMembers[2].paint(ib, partyX[2], partyY[2]);
				partyMembers[0].paint(ib, partyX[0], partyY[0]);
				partyMembers[1].paint(ib, partyX[1], partyY[1]);
			}
		}
		int i = 0;
		for (i = 0; i < enemyCount; i++) {
			if (!enemies[i].selected) {
				enemies[i].paint(ib, enemyX[i], enemyY[i]);
			}
		}
		// The selected enemy is drawn in a second pass so it lies over the others.
		for (i = 0; i < enemyCount; i++) {
			if (enemies[i].selected) {
				enemies[i].paint(ib, enemyX[i], enemyY[i]);
			}
		}
		// The acting unit and its target are drawn again at their current origins so they appear
		// above everything else.
		if (activeFighter != null) {
			Unit tg = activeFighter.getEnemy();
			if (tg != null) {
				tg.paint(ib, tg.getOriginX(), tg.getOriginY());
			}
			activeFighter.paint(ib, activeFighter.getOriginX(), activeFighter.getOriginY());
		}
	}

	private void paintBeginMessage(ImageBank ib) {
		GameUtil.setClip(ib, 0, 0, 176, 208);
		GameUtil.drawText(ib, "let the battle begin", 88, messageY, 1);
	}

	private void paintWinMessage(ImageBank ib) {
		GameUtil.setClip(ib, 0, 0, 176, 208);
		GameUtil.drawText(ib, "you win the battle", 88, 104, 1);
	}

	private void paintLoseMessage(ImageBank ib) {
		GameUtil.setClip(ib, 0, 0, 176, 208);
		GameUtil.drawText(ib, "you lose", 88, 104, 1);
	}

	private void paintBackground(ImageBank imagebank) {
		int width = 0; // Temp variable
		int height = 0; // Temp variable
		// Sceneries 1 and 2 tile a sprite across the 176-pixel width, and 0, 3 and 4 draw a single
		// sprite at the origin. Any other value draws no backdrop.
		switch (game.world.currentStage().getBattleScenery()) {
			case 3 :
				GameUtil.drawSprite(imagebank, 0, 0, 15);
				break;
			case 0 :
				GameUtil.drawSprite(imagebank, 0, 0, 16);
				break;
			case 1 : // Tiled background
				width = 0;
				height = 0;
				int bgi0 = 13;
				int imw0 = GameUtil.sprites[bgi0].width;
				// The sprite width must be positive, or this loop never ends.
				while (width < 176) {
					GameUtil.drawSprite(imagebank, width, 0, bgi0);
					width = width + imw0;
				}
				break;
			case 2 : // Tiled background
				width = 0;
				height = 0;
				int bgi1 = 12;
				int imw1 = GameUtil.sprites[bgi1].width;
				while (width < 176) {
					GameUtil.drawSprite(imagebank, width, 0, bgi1);
					width = width + imw1;
				}
				break;
			case 4 :
				GameUtil.drawSprite(imagebank, 0, 0, 13);
				break;
		}
	}

	private void paintGround(ImageBank imagebank) {
		// For scenery 4 or any unlisted value, both bands use sprite index 0.
		int groundSprite = 0, horizonSprite = 0;
		switch (game.world.currentStage().getBattleScenery()) {
			case 3 :
				groundSprite = 92;
				horizonSprite = 103;
				break;
			case 0 :
				groundSprite = 91;
				horizonSprite = 102;
				break;
			case 1 :
				groundSprite = 89;
				horizonSprite = 102;
				break;
			case 2 :
				groundSprite = 90;
				horizonSprite = 101;
				break;
		}
		// The ground fills from y 97 to the bottom of the 208-pixel screen. The horizon strip (y
		// 90 to 106) is drawn after it, so it overlaps the top edge of the ground.
		GameUtil.drawSpriteTiled(imagebank, 0, 97, 176, 111, groundSprite);
		GameUtil.drawSpriteTiled(imagebank, 0, 90, 176, 16, horizonSprite);
	}

	private void paintMenu(ImageBank ib) {
		// Enemy targeting (state 3) skips the top frame and portrait and leaves only the cursor
		// over the field.
		if (state != 3) {
			QuestGame.drawFrame(ib, 0, 0, 176, 38);
			QuestGame.drawPortrait(ib, partyMembers[partyIndex].owner.id, 2, 4 - 3);
		}
		switch (state) {
			case 1 : // Select command
			case 9 : // State level
				paintStatusPanel(ib);
				break;
			case 2 : // Item list
				paintItemList(ib);
				break;
			case 7 : // Skill list
				paintSkillList(ib);
				break;
		}
		cursor.draw(ib);
	}

	private void paintStatusPanel(ImageBank ib) {
		PlayerStats pch = partyMembers[partyIndex].owner;
		GameUtil.drawText(ib, "hp", 38, 4, 0);
		GameUtil.drawText(ib, "mp", 38, 12, 0);
		int tmp, spi = 68, sx = 38 + 14, sy = 4;
		GameUtil.drawSprite(ib, sx, sy, spi);
		GameUtil.drawSprite(ib, sx, sy + 8, spi);
		// tmp is the empty part of a 22-pixel bar, covered from the right. For example, hp 15 of
		// 20 gives 22 - 330 / 20 = 6, so 6 pixels are filled from x 70. maxHp and maxMp must be
		// nonzero, or the integer division throws.
		tmp = 22 - (pch.hp * 22) / pch.maxHp;
		GameUtil.fillRect(ib, 54 + 22 - tmp, 6, tmp, 2, 0);
		tmp = 22 - (pch.mp * 22) / pch.maxMp;
		GameUtil.fillRect(ib, 54 + 22 - tmp, 14, tmp, 2, 0);
		GameUtil.setClip(ib, 0, 0, 176, 208);
		GameUtil.drawText(ib, new StringBuffer().append(pch.hp).append("/").append(pch.maxHp).toString(),
				38 + 44, 4, 0);
		GameUtil.drawText(ib, new StringBuffer().append(pch.mp).append("/").append(pch.maxMp).toString(),
				38 + 44, 12, 0);
		String msg = "select";
		if (state == 9) {
			msg = "level up!";
		}
		GameUtil.drawText(ib, msg, 38 + 37, 27, 1);
	}

	private void paintItemList(ImageBank ib) {
		int tx = 82, ty = 4, i = 0, ny = ty;
		Vector lst = partyMembers[partyIndex].owner.equipped;
		if (lst == null) {
			return;
		}
		String s;
		// Always shows four rows. Row 3 reads "defence" unless the member holds a fourth item.
		for (i = 0; i < 4; i++) {
			s = null;
			if ((i < lst.size()) && (lst.elementAt(i) != null)) {
				s = ((Item) lst.elementAt(i)).name;
			} else {
				if (i == 3) {
					s = "defence";
				} else {
					s = "( empty )";
				}
			}
			GameUtil.drawText(ib, s, tx, ny, 1);
			ny += GameUtil.getLineHeight() + 1;
		}
	}

	private void paintSkillList(ImageBank ib) {
		int tx = 82, ty = 4, ni = 0, ny = ty;
		Unit tch = partyMembers[partyIndex];
		int tsi = tch.getSkillIndex();
		int slot = itemSlot[partyIndex];
		Vector lst = tch.owner.equipped;
		// itemSlot must index an existing item; handleKey checks this before it enters state 7.
		Skill[] skills = ((Item) lst.elementAt(slot)).availableSkills;
		if (skills == null) {
			return;
		}
		String s;
		for (ni = 0; ni < skills.length; ni++) {
			s = null;
			if (skills[ni] != null) {
				// A selected skill with a cost alternates every 25 frames: it shows the cost while
				// tick is 0 to 24 and the name while tick is 25 to 49.
				if ((ni == tsi) && (skills[ni].mpCost != 0) && ((tick / 25) % 2 == 0)) {
					s = new StringBuffer().append("mp: ").append(skills[ni].mpCost).toString();
				} else {
					s = skills[ni].name;
				}
			} else {
				s = "( empty )";
			}
			GameUtil.drawText(ib, s, tx, ny, 1);
			ny += GameUtil.getLineHeight() + 1;
		}
	}

	protected void handleKey(int kc) {
		int ky = 0, slot = 0;
		// setState sets this to 3 and update lowers it once per frame, so keys are accepted again
		// from the third update after a state change.
		if (waitTimer > 0) {
			return;
		}
		switch (state) {
			case 0 : // Begin state
				break;
			case 10 : // State skill unusable
				// Returns to the saved state directly instead of through setState, so the cursor
				// and tick are left as they are.
				state = stateBeforeWarning;
				break;
			case 1 : // Select command
				switch (kc) {
					// Up and down do nothing in the command menu.
					case -1 : // Previous
					case Canvas.KEY_NUM2 : //
						break;
					case -2 : // Next
					case Canvas.KEY_NUM8 : //
						break;
					case -5 : // Enter
					case -6 : //
					case Canvas.KEY_NUM5 : //
						setState(2);
						SoundManager.playSound(1, false);
						break;
					case -7 : // Cancel
						// Steps back to the previous living member. If the index rose, it wrapped
						// past the first member, so the intro restarts; otherwise the cursor moves
						// to that member.
						int pa = partyIndex;
						previousPartyMember();
						if (partyIndex > pa) {
							setState(0);
						} else {
							setCursorMode(1);
						}
						SoundManager.playSound(4, false);
						break;
				}
				break;
			case 7 : // Skill list
				switch (kc) {
					case -1 : // Previous
					case Canvas.KEY_NUM2 : //
						ky = partyMembers[partyIndex].getSkillIndex();
						// The skill row is clamped at both ends rather than wrapped.
						if (--ky < 0) {
							ky = 0;
						}
						partyMembers[partyIndex].setSkillIndex(ky);
						setCursorMode(7);
						break;
					case -2 : // Next
					case Canvas.KEY_NUM8 : //
						ky = partyMembers[partyIndex].getSkillIndex();
						int pa = ((Item) partyMembers[partyIndex].owner.equipped.elementAt(itemSlot[partyIndex])).availableSkills.length;
						if (++ky > pa - 1) {
							ky = pa - 1;
						}
						partyMembers[partyIndex].setSkillIndex(ky);
						setCursorMode(7);
						break;
					case -5 : // Enter
					case -6 : //
					case Canvas.KEY_NUM5 : //
						try {
							Skill skill = null;
							Unit unit = partyMembers[partyIndex];
							// Only rows 0 to 2 hold items, since row 3 means defend.
							if (itemSlot[partyIndex] < 3) {
								skill = ((Item) partyMembers[partyIndex].owner.equipped
										.elementAt(itemSlot[partyIndex])).availableSkills[unit.getSkillIndex()];
							}
							if ((skill != null) && (skill.mpCost <= unit.owner.mp)) {
								if ((skill.type == 6) || (skill.type == 7)) {
									setState(8);
								} else {
									setState(3);
								}
								SoundManager.playSound(1, false);
								break;
							}
							// A missing skill or too little mana shows the warning, and the next
							// key returns to the skill list.
							stateBeforeWarning = state;
							state = 10;
							break;
						} catch (Exception e) {
							break;
						}
					case -7 : // Cancel
						setState(2);
						SoundManager.playSound(4, false);
						break;
				}
				break;
			case 8 : // Select target for skill
				switch (kc) {
					case -1 : // Previous
					case Canvas.KEY_NUM2 : //
						// Wraps over every party slot, fallen members included.
						if (--partyCursor < 0) {
							partyCursor = partySize - 1;
						}
						setCursorMode(8);
						break;
					case -2 : // Next
					case Canvas.KEY_NUM8 : //
						if (++partyCursor > partySize - 1) {
							partyCursor = 0;
						}
						setCursorMode(8);
						break;
					case -5 : // Enter
					case -6 : //
					case Canvas.KEY_NUM5 : //
						// The chosen target is stored, then the next living member gets orders. If
						// the index wrapped instead of rising, every living member has orders and
						// the round begins.
						int pa = partyIndex;
						partyMembers[partyIndex].setEnemy(partyMembers[partyCursor]);
						nextPartyMember();
						if (partyIndex > pa) {
							setState(1);
						} else {
							beginPlayerTurn();
						}
						SoundManager.playSound(1, false);
						break;
					case -7 : // Cancel
						setState(7);
						SoundManager.playSound(4, false);
						break;
				}
				break;
			case 2 : // Item list
				switch (kc) {
					case -1 : // Previous
					case Canvas.KEY_NUM2 : //
						slot = itemSlot[partyIndex];
						if (--slot < 0) {
							slot = 0;
						}
						itemSlot[partyIndex] = slot;
						setCursorMode(2);
						break;
					case -2 : // Next
					case Canvas.KEY_NUM8 : //
						slot = itemSlot[partyIndex];
						// Clamped to row 3, the defend row.
						if (++slot > 3) {
							slot = 3;
						}
						itemSlot[partyIndex] = slot;
						setCursorMode(2);
						break;
					case -5 : // Enter
					case -6 : //
					case Canvas.KEY_NUM5 : //
						Unit tc = partyMembers[partyIndex];
						int s = itemSlot[partyIndex];
						// A defending member is marked here, and beginPlayerTurn later marks it as
						// already acted for the round.
						if (s == 3) {
							tc.setDefending(true);
							int tmp = partyIndex;
							nextPartyMember();
							if (partyIndex > tmp) {
								setState(1);
							} else {
								beginPlayerTurn();
							}
						} else {
							// Choosing an empty row changes nothing, though the confirm sound
							// still plays.
							if (s < partyMembers[partyIndex].owner.equipped.size()) {
								partyMembers[partyIndex].setItem(
										(Item) partyMembers[partyIndex].owner.equipped.elementAt(s));
								partyMembers[partyIndex].setSkillIndex(0);
								setState(7);
							}
						}
						SoundManager.playSound(1, false);
						break;
					case -7 : // Cancel
						setState(1);
						SoundManager.playSound(4, false);
						break;
				}
				break;
			case 3 : // Select target for attack
				switch (kc) {
					case -1 : // Previous
					case Canvas.KEY_NUM2 : //
						previousEnemySlot();
						setCursorMode(3);
						// Only the newly targeted enemy keeps the selected flag, and paintFighters
						// draws it on top.
						enemies[0].selected = false;
						enemies[1].selected = false;
						enemies[2].selected = false;
						enemies[enemyTargets[partyIndex]].selected = true;
						break;
					case -2 : // Next
					case Canvas.KEY_NUM8 : //
						nextEnemySlot();
						setCursorMode(3);
						enemies[0].selected = false;
						enemies[1].selected = false;
						enemies[2].selected = false;
						enemies[enemyTargets[partyIndex]].selected = true;
						break;
					case -5 : // Enter
					case -6 : //
					case Canvas.KEY_NUM5 : //
						int ll = partyIndex;
						partyMembers[partyIndex].setEnemy(enemies[enemyTargets[partyIndex]]);
						nextPartyMember();
						if (partyIndex > ll) {
							setState(1);
						} else {
							beginPlayerTurn();
						}
						SoundManager.playSound(1, false);
						break;
					case -7 : // Cancel
						setState(7);
						SoundManager.playSound(4, false);
						break;
				}
				break;
			case 5 : // State win
				waitTimer = 3;
				break;
		}
		lastKey = kc;
	}

	/**
	 * Moves forward with wraparound and skips dead members. Callers spot a full cycle when the
	 * index does not rise; for example, at index 2 with member 0 dead, it lands on 1. When
	 * everyone is dead it returns null and leaves the index where it was.
	 */
	private Unit nextPartyMember() {
		if (allPartyDead()) {
			return null;
		}
		Unit ch = null;
		do {
			partyIndex++;
			if (partyIndex >= partyMembers.length) {
				partyIndex = 0;
			}
			ch = partyMembers[partyIndex];
		} while (ch.isDead());
		return ch;
	}

	/**
	 * The reverse of nextPartyMember, with the same wrap and skip rules.
	 */
	private Unit previousPartyMember() {
		if (allPartyDead()) {
			return null;
		}
		Unit ch = null;
		do {
			partyIndex--;
			if (partyIndex < 0) {
				partyIndex = partyMembers.length - 1;
			}
			ch = partyMembers[partyIndex];
		} while (ch.isDead());
		return ch;
	}

	/**
	 * Moves the current member's stored enemy target forward and skips dead enemies.
	 */
	private Unit nextEnemySlot() {
		if (allEnemiesDead()) {
			return null;
		}
		Unit ch = null;
		do {
			enemyTargets[partyIndex]++;
			if (enemyTargets[partyIndex] >= enemies.length) {
				enemyTargets[partyIndex] = 0;
			}
			ch = enemies[enemyTargets[partyIndex]];
		} while (ch.isDead());
		return ch;
	}

	private Unit previousEnemySlot() {
		if (allEnemiesDead()) {
			return null;
		}
		Unit ch = null;
		do {
			enemyTargets[partyIndex]--;
			if (enemyTargets[partyIndex] < 0) {
				enemyTargets[partyIndex] = enemies.length - 1;
			}
			ch = enemies[enemyTargets[partyIndex]];
		} while (ch.isDead());
		return ch;
	}

	// Places all units into status, determine enemy choices
	// and sets the initial fighter to state acting
	private void beginPlayerTurn() {
		int i = 0;
		// Defenders are marked as acted, so chooseNextFighter passes over them for the whole
		// round.
		for (i = 0; i < partyMembers.length; i++) {
			if (partyMembers[i].isDefending()) {
				partyMembers[i].setActed(true);
			} else {
				partyMembers[i].setActed(false);
			}
		}
		// Each enemy is made ready, aims at a random living member and acts with its first
		// equipped item.
		for (i = 0; i < enemies.length; i++) {
			enemies[i].setActed(false);
			Unit ch = pickRandomParty();
			enemies[i].setEnemy(ch);
			enemies[i].setItem((Item) enemies[i].owner.equipped.firstElement());
		}
		activeFighter = chooseNextFighter();
		activeFighter.setState(1);
		setState(4);
	}

	/**
	 * Returns true only when every member is dead; for an empty array it also returns true.
	 */
	private boolean allPartyDead() {
		boolean b = true;
		int i = 0;
		for (i = 0; i < partyMembers.length; i++) {
			b &= partyMembers[i].isDead();
		}
		i = 0;
		return b;
	}

	/**
	 * Adds up the experience values of all enemies and gives the whole sum, undivided, to each
	 * living member.
	 */
	private void awardExperience() {
		int szp = 0, i = 0;
		for (i = 0; i < enemies.length; i++) {
			if (enemies[i] != null) {
				szp += enemies[i].owner.experience;
			}
		}
		i = 0;
		for (i = 0; i < partyMembers.length; i++) {
			if ((partyMembers[i] != null) && (!partyMembers[i].isDead())) {
				PlayerStats pch = partyMembers[i].owner;
				pch.experience += szp;
				// The threshold is (level + 1) * 57, so a level-3 member needs 228.
				if (pch.experience >= (pch.level + 1) * 57) {
					// Experience beyond the threshold is discarded, so a member gains at most one
					// level per battle.
					pch.experience = 0;
					pch.level++;
					// A stat rises when the new level is a multiple of its period, so every period
					// must be nonzero. For example, with attackPeriod 3, reaching level 6 adds one
					// attack.
					if (pch.level % pch.attackPeriod == 0) {
						pch.attack++;
					}
					if (pch.level % pch.defencePeriod == 0) {
						pch.defence++;
					}
					if (pch.level % pch.magicPeriod == 0) {
						pch.magic++;
					}
					if (pch.level % pch.initiativePeriod == 0) {
						pch.initiative++;
					}
					// The increases use the attack and magic values just raised. Hit points are
					// not refilled here; initBattle does that.
					pch.maxHp += pch.attack + pch.level;
					pch.maxMp += pch.magic + pch.level;
					levelledUp[i] = true;
				}
			}
		}
	}

	private boolean allEnemiesDead() {
		boolean b = true;
		int i = 0;
		for (i = 0; i < enemies.length; i++) {
			b &= enemies[i].isDead();
		}
		i = 0;
		return b;
	}

	private Unit pickRandomParty() {
		int i = 0;
		Unit ut = null;
		if (allPartyDead() == true) {
			return null;
		}
		do {
			// Keeps rolling until it lands on a living member, which the check above guarantees
			// exists.
			i = GameUtil.randomUpTo(partyMembers.length - 1);
			if (!partyMembers[i].isDead()) {
				ut = partyMembers[i];
			}
		} while (ut == null);
		return ut;
	}

	private Unit pickRandomEnemy() {
		int i = 0;
		Unit ut = null;
		if (allEnemiesDead() == true) {
			return null;
		}
		do {
			i = GameUtil.randomUpTo(enemies.length - 1);
			if (!enemies[i].isDead()) {
				ut = enemies[i];
			}
		} while (ut == null);
		return ut;
	}

	private void setCursorMode(int m) {
		switch (m) {
			case 7 : // Skill list option
				cursor.setFrame(0);
				cursor.startX = 38 - 1;
				// Rows step by line height plus 1, like the text in the item and skill lists.
				cursor.startY = 4 - 1 + partyMembers[partyIndex].getSkillIndex() * (GameUtil.getLineHeight() + 1);
				break;
			case 3 : // Select target enemy
				cursor.setFrame(1);
				// For example, enemy 1 puts the cursor at 60 + 20 = 80, 146 - 30 = 116.
				cursor.startX = enemyX[enemyTargets[partyIndex]] - 10 + 30;
				cursor.startY = enemyY[enemyTargets[partyIndex]] - 30;
				break;
			case 2 : // Item list option
				cursor.setFrame(0);
				cursor.startX = 38 - 1;
				cursor.startY = 4 - 1 + itemSlot[partyIndex] * (GameUtil.getLineHeight() + 1);
				break;
			case 1 : // Select command
				cursor.setFrame(0);
				cursor.startX = partyX[partyIndex] - 30;
				cursor.startY = partyY[partyIndex] - 30;
				break;
			case 8 : // Select partner target
				cursor.setFrame(0);
				cursor.startX = partyX[partyCursor] - 30;
				cursor.startY = partyY[partyCursor] - 30;
				break;
		}
		cursor.reset();
	}

	private void setState(int ns) {
		int pa = 0;
		state = ns;
		// Every state change clears the enemy highlight, and state 3 sets it again.
		enemies[0].selected = false;
		enemies[1].selected = false;
		enemies[2].selected = false;
		switch (state) {
			case 0 : // Begin state
				messageY = -10;
				partyIndex = 0;
				// Starts at slot 0 and moves forward to the first living member.
				while (partyMembers[partyIndex].isDead()) {
					nextPartyMember();
				}
				pa = 0;
				while (pa < partySize) {
					partyMembers[pa].setDefending(false);
					pa++;
				}
				SoundManager.playSound(0, false);
				break;
			case 1 : // Battle menu
				if (partyMembers[partyIndex].isDead()) {
					nextPartyMember();
				}
				setCursorMode(1);
				break;
			case 2 : // Item list
				setCursorMode(2);
				break;
			case 3 : // Select enemy
				if (enemies[enemyTargets[partyIndex]].isDead()) {
					nextEnemySlot();
				}
				enemies[0].selected = false;
				enemies[1].selected = false;
				enemies[2].selected = false;
				enemies[enemyTargets[partyIndex]].selected = true;
				setCursorMode(3);
				break;
			// Falls through, so a win plays its sound and then shares the lose path's reset.
			case 5 : // State win
				SoundManager.playSound(2, false);
			case 6 : // State lose
				forcedSlots = null;
				reset();
				tick = 0;
				break;
			case 7 : // Skill list
				setCursorMode(7);
				break;
			case 8 : // Select ally target
				setCursorMode(8);
				break;
			case 9 : // State level up
				// Experience is awarded once on entry, then the first flagged member is found with
				// the same wrap rule update uses. If no member levelled up, the game returns to
				// play at once.
				partyIndex = 0;
				awardExperience();
				pa = partyIndex;
				while (!levelledUp[partyIndex]) {
					nextPartyMember();
					if ((partySize == 1) || (partyIndex <= pa)) {
						game.enterState(QuestGame.STATE_PLAYING);
						break;
					}
					setCursorMode(1);
					pa = partyIndex;
				}
				setCursorMode(1);
				break;
		}
		// Every state change restarts the frame count and blocks keys for three frames.
		tick = 0;
		waitTimer = 3;
	}
}
