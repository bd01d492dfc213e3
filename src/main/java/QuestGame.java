/*
 * Runs the in-game side of a role-playing game as a screen-state machine. The host calls
 * updateState each tick, render each frame and handleKey for input, and setState switches between
 * map walking, a slide-in into battle, battles, the party menu, scrolling intro and ending text,
 * and a loading screen. startGame must run first, because it builds the world, the hero, six
 * characters and the party that every later method reads. clampCamera turns the hero position into
 * camera offsets and prompt flags, which drawMap and drawSpeech then use. The party menu is a
 * second state machine in menuState, stepped by handleMenuKey and drawn by drawMenu. saveGame and
 * loadGame write and read one fixed field order to a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class QuestGame {

	/**
	 * Indexed by the five recruitable member ids, 0 to 4. markRecruited sets it, saveGame and
	 * loadGame store it next to atBase, and drawSpeech reads it to pick the next hint. It stays
	 * null until startGame creates it.
	 */
	public boolean[] recruited = null;

	// Slide-in animation: number of steps and current panel height
	private int animSpeed = 4;
	/**
	 * Grows by 208 / animSpeed on each slideIn call and is the height of the black bar that
	 * drawSlide fills; setState(4) resets it to 0.
	 */
	private int panelHeight = 0;

	/**
	 * Current screen, either a STATE_ constant or one of the bare values 4 (slide-in), 5 (party
	 * menu) and 7 (clears running). It selects the branch in updateState, render and handleKey.
	 */
	private int screenState = 0;
	/**
	 * Top of the intro or ending text. setState starts it at 166 and updateState lowers it by 2
	 * per tick, so the text scrolls up.
	 */
	private int scrollY = 0;
	/**
	 * Cleared when state 7 is entered and set again by resume; isRunning reports it.
	 */
	private boolean running = false;
	private boolean initialized = false;



	protected Hero hero;
	protected PlayerStats characters[];
	protected PlayerStats party[];
	protected int[] partySlots;
	/**
	 * Static, so one count is shared by every instance. It counts filled party slots including
	 * slot 0, and the menu cursors and the save format use it as the bound for slot indices.
	 */
	protected static int partySize = 0;
	/**
	 * True when member id 0 to 4 stands on its recruit tile in stage 0 rather than travelling in
	 * the party; refreshPartyFlags turns it into characters placed on or removed from that stage.
	 */
	protected boolean[] atBase = new boolean[5];
	protected BattleScreen battleScreen;
	protected WorldMap world;
	/**
	 * Host whose menu fields and state are reset by returnToMenu and setState(7), and whose
	 * resetToTitle ends the game.
	 */
	protected GameController gameHost;
	/**
	 * Set to 3 by setState, setMenu and addToParty, and handleKey and handleMenuKey return early
	 * while it is above 0. It drops in updateState and again in updateBlink, so inside the open
	 * menu it clears in two ticks.
	 */
	private int inputCooldown = 0; // frames remaining to ignore input after state change

	/**
	 * While false, talking in drawSpeech always uses speaker index 13 and a progress hint instead
	 * of the stage's own dialogue.
	 */
	public boolean questActive = false;
	// Tiles in the first stage where the recruitable characters stand.
	private final Point3D[] recruitTiles = {
		new Point3D(20, 4), new Point3D(18, 4),
		new Point3D(14, 4), new Point3D(12, 4),
		new Point3D(23, 3)
	};

	/**
	 * Top-left of the visible area in stage pixels. clampCamera recomputes it and drawMap
	 * subtracts it from the map and hero coordinates.
	 */
	private int cameraX;
	private int cameraY;

	private boolean clamped = false;
	/**
	 * Prompt flags set in clampCamera from what the hero stands on or faces. drawSpeech shows at
	 * most one of them, checking exit first, then talk, then open.
	 */
	private boolean hasExit = false;
	private boolean canTalk = false;
	private boolean canOpen = false;

	/**
	 * Speaker names, indexed by the character number that drawSpeech resolves; index 13 is used
	 * whenever questActive is false.
	 */
	private final String[] charNames = {
		"sofia", "goli", "maria", "ryan", "piago", "butler", "old man", "wiz", "knight", "girl", "jelly", "st. knight", "knight", "fok"};
	/**
	 * Start position handed to drawWrappedText for the speech text; advanceText steps it by 2 and
	 * resetText returns it to 0.
	 */
	private int textOffset = 0;

	protected static final int STATE_ENDING = 8;
	protected static final int STATE_PLAYING = 2;
	protected static final int STATE_INTRO = 9;
	protected static final int STATE_BATTLE = 3;
	protected static final int STATE_WORLDMAP = 6;

	protected static final int STATE_LOADING = 10;



	private final String[] menuLabels = {
		"equip", "save", "back to game"};
	/**
	 * Menu page: 0 status, 1 item list, 7 choose a receiver, 8 item actions over the list, 9
	 * message popup. handleMenuKey sends any other value back to page 0 on the next key, and
	 * drawMenu draws 5 as a saved notice.
	 */
	private int menuState = 0;
	/**
	 * The page shown before the current one. setMenu(-1) returns to it when a popup closes, and
	 * setMenu(1) reads it to decide whether to keep the list position.
	 */
	private int previousMenuState = 0;
	/**
	 * Set by openMenu and cleared by the back key on the status page; while it is true,
	 * updateState keeps state 5 running and blinking.
	 */
	private boolean menuOpen = false;
	private boolean blinkOn = false;
	private int menuCursor = 0;

	// Item list cursor and visible window of four rows
	private int itemCursor = 0;
	private int itemScroll = 0;
	/**
	 * itemScroll is the first of the four visible rows and itemWindowEnd the last, so
	 * itemWindowEnd equals itemScroll + 3 in every path that changes them.
	 */
	private int itemWindowEnd = 3;

	/**
	 * Party slot whose status or items the menu shows. On page 7 it marks the chosen receiver, and
	 * it is set back to sourceMember after a transfer or a cancel.
	 */
	private int partyCursor = 0;
	/**
	 * Slot of the member giving an item, recorded when "give" is chosen on page 8.
	 */
	private int sourceMember = 0;
	/**
	 * Row on the action page: 0 equip or remove, 1 give, 2 drop.
	 */
	private int actionCursor = 0;

	// Animation state for blinking
	private int animTick = 0;

	/**
	 * Text for the page 9 popup, set just before setMenu(9).
	 */
	private String messageText = "";
	/**
	 * Cleared by openMenu. If it is true when the menu closes, updateState enters state 7 instead
	 * of returning to the map.
	 */
	private boolean pendingSave = false;

	public QuestGame(GameController gameHost) {
		this.gameHost = gameHost;
	}

	/**
	 * Fills slot 1, else slot 2. When both are full, the slot 2 member moves up to slot 1, the
	 * newcomer takes slot 2, and the former slot 1 member is sent back to base and marked
	 * recruited. Example: slots 1 and 2 hold 3 and 0; adding 2 leaves 0 and 2 and sends 3 home.
	 * partySize grows only in the first two cases, and a negative id does nothing.
	 */
	protected void addToParty(int member) {
		if (member < 0) {
			return;
		}
		if (party[1] == null) {
			party[1] = characters[member];
			partySize++;
		} else if (party[2] == null) {
			party[2] = characters[member];
			partySize++;
		} else {
			int formerSlot1Id = party[1].id;
			party[1] = characters[party[2].id];
			party[2] = characters[member];
			markRecruited(formerSlot1Id);
			atBase[formerSlot1Id] = true;
		}
		// Cleared only after the slot work, so that refreshPartyFlags below empties the newcomer's
		// tile in stage 0.
		atBase[member] = false;

		refreshPartyFlags();
		inputCooldown = 3;
	}

	/**
	 * Puts a member back at base and records that they have joined at least once; the drawSpeech
	 * hints and the save file read that record.
	 */
	protected void markRecruited(int member) {
		atBase[member] = true;
		recruited[member] = true;
	}

	/**
	 * Syncs stage 0 with atBase. Each of the five recruit tiles gets its member id when that
	 * member is at base, or -1 otherwise, which is the value saveGame writes as removed. A member
	 * standing in party slot 1 is first forced off base.
	 */
	protected void refreshPartyFlags() {
		StageMap stage = world.getStage(0);
		for (int member = 0; member < 5; member++) {
			for (int slot = 1; slot < 2; slot++) {
				if (party[slot] != null && party[slot].id == member) {
					atBase[member] = false;
					break;
				}
			}
			if (atBase[member]) {

				stage.setCharacter(
					new Point3D(recruitTiles[member].x, recruitTiles[member].y),
					(byte)member);
			} else {

				stage.setCharacter(
					new Point3D(recruitTiles[member].x, recruitTiles[member].y),
					(byte) -1);
			}
		}
	}

	/**
	 * The order matters. clampCamera and the STATE_PLAYING branch of setState both read world and
	 * hero, so they run after those are built. The hero starts on the current stage's exit tile in
	 * hero state 1, with character 5 alone in party slot 0.
	 */
	public void startGame() {
		world = new WorldMap(this);
		hero = new Hero(this);
		createCharacters();
		// player spawns at stage exit tile
		hero.setX(world.currentStage().getExitX());
		hero.setY(world.currentStage().getExitY());
		hero.setState(1);
		partySize = 1;
		partySlots = new int[3];
		partySlots[1] = 3;
		partySlots[2] = 5;
		party = new PlayerStats[3];
		party[0] = characters[5]; // fok
		clampCamera();
		setState(STATE_PLAYING);


		recruited = new boolean[5];

		initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Builds characters 0 to 5, the same six that saveGame and loadGame walk. Each starting Item
	 * is added to items and to equipped as one object, because drawItemGrid compares equipped
	 * entries with == and saveGame stores each one as its index in items.
	 */
	private void createCharacters() {
		characters = new PlayerStats[8];

		characters[0] = new PlayerStats(0, "sofia", 0, 0, 42, 80,
			6, 6, 8, 8, 5, 5, 5, 2, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1,
			new Vector(10));
		Item sofiaItem = new Item(3, 0);
		characters[0].items.addElement(sofiaItem);
		characters[0].equipped.addElement(sofiaItem);

		characters[1] = new PlayerStats(1, "goli", 0, 0, 155, 10,
			9, 4, 1, 4, 5, 1, 2, 5, 3, 0, 1, 1, 1, 1, 1, 1, 1, 1,
			new Vector(10));
		Item goliItem = new Item(1, 0);
		characters[1].items.addElement(goliItem);
		characters[1].equipped.addElement(goliItem);

		characters[2] = new PlayerStats(2, "maria", 0, 0, 56, 92,
			4, 6, 9, 3, 5, 4, 5, 1, 3, 0, 1, 1, 1, 1, 1, 1, 1, 1,
			new Vector(10));
		Item mariaItem = new Item(3, 0);
		characters[2].items.addElement(mariaItem);
		characters[2].equipped.addElement(mariaItem);

		characters[3] = new PlayerStats(3, "ryan", 0, 0, 98, 21,
			7, 9, 2, 2, 5, 2, 1, 5, 5, 3, 1, 1, 1, 1, 1, 1, 1, 1,
			new Vector(10));
		Item ryanItem = new Item(0, 0);
		characters[3].items.addElement(ryanItem);
		characters[3].equipped.addElement(ryanItem);

		characters[4] = new PlayerStats(4, "piago", 0, 0, 60, 20,
			5, 5, 2, 9, 5, 3, 4, 5, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1,
			new Vector(10));
		Item piagoItem = new Item(0, 0);
		characters[4].items.addElement(piagoItem);
		characters[4].equipped.addElement(piagoItem);

		characters[5] = new PlayerStats(5, "fok", 0, 0, 88, 39,
			8, 8, 2, 7, 5, 2, 2, 5, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1,
			new Vector(10));
		Item fokItem = new Item(0, 0);
		characters[5].items.addElement(fokItem);
		characters[5].equipped.addElement(fokItem);
		Item fokItem1 = new Item(5, 0);
		characters[5].items.addElement(fokItem1);
		characters[5].equipped.addElement(fokItem1);
		Item fokItem2 = new Item(5, 0);
		characters[5].items.addElement(fokItem2);
		characters[5].equipped.addElement(fokItem2);
	}

	/**
	 * Advances the current screen by one tick. Walking moves the hero and recomputes the camera,
	 * state 4 grows the slide panel, and state 5 blinks while the menu is open and otherwise
	 * leaves for state 7 or the map. Starting from 166 at 2 per tick, the intro passes -180 after
	 * 174 ticks and the ending passes -250 after 209 ticks, then returns the host to its title.
	 */
	public void updateState() {
		switch (screenState) {
			case STATE_PLAYING:
				hero.update();
				clampCamera();
				break;
			case STATE_BATTLE:
				battleScreen.update();
				break;
			case 4:
				slideIn();
				break;
			case 5:
				if (isMenuOpen()) {
					updateBlink();
				} else if (isSaveRequested()) {
					setState(7);
				} else	{
					setState(STATE_PLAYING);
				}
				break;
			case STATE_ENDING:
				scrollY -= 2;
				if (scrollY < -250) {
					gameHost.resetToTitle();
				}
				break;
			case STATE_INTRO:
				scrollY -= 2;
				if (scrollY < -180) {
					setState(STATE_PLAYING);
				}
				break;
			default:
				break;
		}
		// Counts the cooldown down by one per tick and floors it at 0.
		inputCooldown = --inputCooldown < 0 ? 0 : inputCooldown;
	}

	private void drawLoading(ImageBank g) {
		GameUtil.fillRect(g, 0, 0, 176, 208, 0);
		GameUtil.drawText(g, "loading...", 88, 104, 1);
	}

	/**
	 * screenState reads STATE_LOADING while setState prepares the new screen, for a battle while
	 * it builds BattleScreen, so getState and render see the loading screen until setState
	 * overwrites the value.
	 */
	public void enterState(int nextState) {
		screenState = STATE_LOADING;
		setState(nextState);
	}

	/**
	 * Draws only the current screen; states without a case, such as 7, draw nothing.
	 */
	public void render(ImageBank g) {
		switch (screenState) {
			case STATE_PLAYING:
				drawMap(g);
				break;
			case STATE_BATTLE:
				battleScreen.paint(g);
				break;
			case 4:
				drawSlide(g);
				break;
			case 5:
				drawMenu(g);
				break;
			case STATE_WORLDMAP:
				world.paint(g);
				break;
			case STATE_ENDING: {
				drawDialog(g,
					"fok has successfully toppled the reign of "
					+ "righteousness. the era of devil reign has "
					+ "come again! however, heroes and heroines "
					+ "will not easily be exterminated. more and "
					+ "more people join them. can fok preserve "
					+ "his kingship and power?\n\n\n\n\n\n"
					+ "the end.\n\n\n\n"
					+ "thank you for playing.");
				break;
			}
			case STATE_INTRO:
				drawDialog(g,
					"since 500 a.d, the evil warlords longed to "
					+ "dominate the faith empire. battlefields were "
					+ "widespread but the disturbances from devils "
					+ "were suppressed by the heroes, bringing "
					+ "enduring peace to the faith empire. yet, fok, "
					+ "the powerless devil prince was unsatisfied "
					+ "with the status quo and declared to bring the "
					+ "dark ages to faith empire again.");
				break;
			case STATE_LOADING:
				drawLoading(g);
				break;
			default:
				break;
		}
	}

	/**
	 * Clears the screen and draws the text with its top at scrollY, so lowering scrollY scrolls it
	 * up.
	 */
	protected void drawDialog(ImageBank g, String text) {
		GameUtil.fillRect(g, 0, 0, 176, 208, 0);
		GameUtil.drawWrappedText(g, text, 10, scrollY,
			0, 0, 10, scrollY, 156, 624);
	}

	/**
	 * With animSpeed 4 the panel grows by 52 per tick, giving 0, 52, 104, 156 and 208, and the
	 * fifth tick sees 208 and starts the battle. If the step does not divide 208 evenly, the
	 * height overshoots but the switch still happens.
	 */
	public void slideIn() {
		if (panelHeight >= 208) {
			setState(STATE_BATTLE);
		} else {
			panelHeight += 208 / animSpeed;
		}
	}

	public void drawSlide(ImageBank g) {
		GameUtil.fillRect(g, 0, 0, 176, panelHeight, 0);
	}

	/**
	 * Resets the host's menu cursor and window and sets host state 3; this object's own
	 * screenState is left as it was.
	 */
	public void returnToMenu() {
		gameHost.menuCursor = 0;
		gameHost.menuTop = 0;
		gameHost.menuBottom = 2;
		gameHost.setState(3);
	}

	/**
	 * Routes a key to the current screen. On the map, -7 opens the party menu (state 5), -6 goes
	 * back to the host menu and other keys go to the hero. In battle, -6 also leaves and other
	 * keys go to the battle. States without a case ignore the key.
	 */
	public void handleKey(int keyCode) {
		// Ignore all input during cooldown (e.g. first frames after state change).
		if (inputCooldown > 0) {
			return;
		}
		switch (screenState) {
			case STATE_PLAYING:
				if (keyCode == -7) {
					setState(5);
				} else if (keyCode == -6) {
					returnToMenu();
				} else {
					hero.onKeyPressed(keyCode);
				}
				break;
			case STATE_WORLDMAP:
				world.handleKey(keyCode);
				break;
			case STATE_BATTLE:
				if (keyCode == -6) {
					returnToMenu();
				} else {
					battleScreen.handleKey(keyCode);
				}
				break;
			case STATE_ENDING:
				// No input on the ending screen
				break;
			case STATE_INTRO:
				// any action key skips the intro
				if (keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyCode == -6 || keyCode == -7) {
					setState(STATE_PLAYING);
				}
				break;
			case 5:
				handleMenuKey(keyCode);
				break;
			default:
				break;
		}
	}

	/**
	 * Forwarded to the hero in every state, so it relies on startGame having built the hero.
	 */
	public void handleKeyReleased(int keyCode) {
		hero.onKeyReleased(keyCode);
	}

	/**
	 * Prepares the target before switching. Entering the map drops any battle and refreshes the
	 * stage, entering battle builds a fresh BattleScreen, state 4 restarts the slide at 0, and
	 * intro and ending restart their text at 166. Every switch then blocks input for 3 ticks.
	 */
	public void setState(int state) {
		switch (state) {
			case STATE_PLAYING:
				battleScreen = null;
				StageMap cs = world.currentStage();
				cs.updateRevealed();
				break;
			case STATE_BATTLE:
				battleScreen = new BattleScreen(this);
				battleScreen.initBattle();
				break;
			case 4:
				panelHeight = 0;
				break;
			case 5:
				openMenu();
				break;
			case 7:
				running = false;
				gameHost.menuCursor = 0;
				gameHost.menuTop = 0;
				gameHost.menuBottom = 2;
				break;
			case STATE_ENDING:
			case STATE_INTRO:
				scrollY = 166;
				break;
			default:
				break;
		}
		screenState = state;
		inputCooldown = 3;
	}

	public int getState() {
		return screenState;
	}

	public boolean isRunning() {
		return running;
	}

	public void resume() {
		running = true;
	}

	/**
	 * Writes a two-boolean record as record 1 of the game's record store; saveGame calls it before
	 * writing its own record 2.
	 */
	public void saveFlags() {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeBoolean(true);
			dos.writeBoolean(true);
		} catch (Exception e) {
			// ignore
		}
		GameUtil.saveRecord("N60_EN_QuestCraft", 1, baos.toByteArray());
	}

	public void onShow() {
	}

	/**
	 * Serialises the game into record 2 in a fixed order: member flags, stage index, removed flags
	 * for that stage, hero position and direction, party, six character records with items,
	 * unlocked stages, chest states and step for six stages, and hero.distance. loadGame reads the
	 * fields back in the same order, so any field added here must be added at the same place
	 * there.
	 */
	public void saveGame() {
		saveFlags();
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			for (int z = 0; z < 5; z++) {
				dos.writeBoolean(atBase[z]);
				dos.writeBoolean(recruited[z]);
			}
			dos.writeInt(world.getCurrentIndex());

			StageMap st = world.currentStage();
			Point3D[] stageCharacters = st.characters;
			for (int i = 0; i < stageCharacters.length; i++) {
				// A character whose z is -1 is stored as removed, and loadGame sets z back to -1
				// for it.
				dos.writeBoolean(stageCharacters[i].z == -1);
			}

			// Pad the removed flags to 40 entries
			for (int pad = 0; pad < (40 - stageCharacters.length); pad++) {
				dos.writeBoolean(false);
			}

			// Write player position and direction
			dos.writeInt(hero.getX());
			dos.writeInt(hero.getY());
			dos.writeInt(hero.getDirection());

			// Write party
			dos.writeInt(partySize);
			for (int i = 1; i < partySize; i++) {
				dos.writeInt(party[i].id);
			}

			// Write character stats for all 6 characters (items + equipped refs)
			for (int cs = 0; cs < 6; cs++) {
				PlayerStats cd = characters[cs];
				dos.writeInt(cd.id);
				dos.writeInt(cd.level);
				dos.writeInt(cd.experience);
				dos.writeInt(cd.hitCount);
				dos.writeInt(cd.maxHp);
				dos.writeInt(cd.hp);
				dos.writeInt(cd.maxMp);
				dos.writeInt(cd.mp);
				dos.writeInt(cd.attack);
				dos.writeInt(cd.defence);
				dos.writeInt(cd.zone);
				dos.writeInt(cd.initiative);

				// Items list
				dos.writeInt(cd.items.size());
				for (int k = 0; k < cd.items.size(); k++) {
					Item it = (Item) cd.items.elementAt(k);
					dos.writeInt(it.id);
					dos.writeInt(it.level);
				}

				// Equipped items list, stored as indices into the items list
				dos.writeInt(cd.equipped.size());
				for (int k = 0; k < cd.equipped.size(); k++) {
					Item eq = (Item) cd.equipped.elementAt(k);
					// Equipped items are stored as their position in items, which lets loadGame
					// point equipped back at the rebuilt Item objects.
					dos.writeInt(cd.items.indexOf(eq));
				}
			}

			// Unlocked stages
			for (int as = 0; as < world.unlocked.length; as++) {
				dos.writeBoolean(world.unlocked[as]);
			}

			// Per-stage chest states and progress
			for (int i = 0; i < 6; i++) {
				StageMap sd = world.getStage(i);
				// Chests
				if (sd.chests == null) {
					dos.writeInt(0);
				} else {
					dos.writeInt(sd.chests.length);
					for (int g = 0; g < sd.chests.length; g++) {
						dos.writeInt(sd.chests[g].z);
					}
				}
				dos.writeInt(sd.getStep());
			}

			dos.writeInt(hero.distance);

			StageMap cs = world.currentStage();
			cs.updateRevealed();
		} catch (IOException e) {
		}
		GameUtil.saveRecord("N60_EN_QuestCraft", 2, baos.toByteArray());
	}

	/**
	 * Reads record 2 in saveGame's order into the objects startGame built, so startGame must have
	 * run first. Values are consumed even when they are not applied, which keeps later fields
	 * aligned. On an IOException the trace is printed and the fields already read keep their new
	 * values.
	 */
	public void loadGame() {
		byte[] data = GameUtil.loadRecord("N60_EN_QuestCraft", 2);
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		try {

			// Read party / recruitment flags
			for (int z = 0; z < 5; z++) {
				atBase[z] = dis.readBoolean();
				recruited[z] = dis.readBoolean();
			}
			// Read current stage
			int stageIdx = dis.readInt();

			// The stage is entered before the removed flags are read, because those flags apply to
			// whichever stage is current.
			world.enterStage(stageIdx);

			// Read removed character flags
			for (int i = 0; i < 40; i++) {
				boolean removed = dis.readBoolean();
				// Flags beyond this stage's character count are read and dropped, since saveGame
				// padded them to 40.
				if (removed && i < world.currentStage().characters.length) {
					world.currentStage().characters[i].z = -1;
				}
			}

			// Restore player position
			hero.setX(dis.readInt());
			hero.setY(dis.readInt());
			hero.setDirection(dis.readInt());
			clampCamera();

			// Party
			partySize = dis.readInt();
			// Refills slots 1 to partySize - 1 from the saved ids; slot 0 keeps the character
			// startGame placed there.
			for (int i = 1; i < partySize; i++) {
				int memberId = dis.readInt();
				party[i] = characters[memberId];
			}

			// Read character stats (including items)
			for (int cs = 0; cs < 6; cs++) {
				PlayerStats cd = characters[cs];
				System.out.println(cs);
				cd.id = dis.readInt();
				cd.level = dis.readInt();
				cd.experience = dis.readInt();
				cd.hitCount = dis.readInt();
				cd.maxHp = dis.readInt();
				cd.hp = dis.readInt();
				cd.maxMp = dis.readInt();
				cd.mp = dis.readInt();
				cd.attack = dis.readInt();
				cd.defence = dis.readInt();
				cd.zone = dis.readInt();
				cd.initiative = dis.readInt();
				
				// Items
				int itemCount = dis.readInt();
				System.out.println(itemCount);
				// Replaces the item vector with new Item objects rebuilt from each saved id and
				// level.
				cd.items = new Vector();
				for (int k = 0; k < itemCount; k++) {
					int itemId = dis.readInt();
					int itemLevel = dis.readInt();
					cd.items.addElement(new Item(itemId, itemLevel));
				}
				
				// Equipped items
				int listCount = dis.readInt();
				cd.equipped = new Vector();
				for (int k = 0; k < listCount; k++) {
					int itemIndex = dis.readInt();
					// elementAt on the rebuilt list makes each equipped entry the same object as
					// one in items, which the menu's contains, removeElement and == checks rely
					// on.
					cd.equipped.addElement(cd.items.elementAt(itemIndex));
				} 
			}

			// Unlocked Stages
			for (int as = 0; as < world.unlocked.length; as++) {
				world.unlocked[as] = dis.readBoolean();
			}

			// Chest states for all stages
			for (int i = 0; i < 6; i++) {
				StageMap sd = world.getStage(i);
				// Chests
				int chestStateCount = dis.readInt();
				for (int g = 0; g < chestStateCount; g++) {
					int state = dis.readInt();
					// Every saved state is read, but it is applied only where this stage has a
					// chest at that index.
					if (sd.chests != null && sd.chests[g] != null) {
						sd.chests[g].z = state;
					}
				}
				sd.setStep(dis.readInt());
			}

			StageMap cs = world.currentStage();
			cs.updateRevealed();

			hero.distance = dis.readInt();
			dis.close();
			bais.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Centres the camera on the hero and keeps it inside the stage, using 88 and 104 (half of 176
	 * by 208) as margins. For a 400 pixel wide stage, hero x 50 clamps to 88 for cameraX 0, hero x
	 * 390 clamps to 312 for cameraX 224, and hero x 200 gives 112. It also refreshes the prompt
	 * flags, so it must follow every hero move or restore.
	 */
	protected void clampCamera() {
		int ww = world.currentStage().getPixelWidth();
		int wh = world.currentStage().getPixelHeight();
		clamped = false;
		int cameraWorldX = hero.getX();
		int cameraWorldY = hero.getY();
		if (cameraWorldX < 88) {
			cameraWorldX = 88;
			clamped = true;
		}
		if (cameraWorldX > ww - 88) {
			cameraWorldX = ww - 88;
			clamped = true;
		}
		if (cameraWorldY < 104) {
			cameraWorldY = 104;
			clamped = true;
		}
		if (cameraWorldY > wh - 104) {
			cameraWorldY = wh - 104;
			clamped = true;
		}
		cameraX = cameraWorldX - 88;
		cameraY = cameraWorldY - 104;
		hasExit = hero.isOnSpecialTile();
		canTalk = hero.getCharacterAhead() >= 0;
		canOpen = hero.hasClosedChestAhead();
	}

	/**
	 * Draws the stage shifted by the camera, then the hero at its stage position minus the camera,
	 * then speech or prompts on top.
	 */
	protected void drawMap(ImageBank g) {
		StageMap currentStage = world.currentStage();
		currentStage.render(g, -cameraX, -cameraY);
		int playerScreenX = hero.getX() - cameraX;
		int playerScreenY = hero.getY() - cameraY;

		hero.render(g, playerScreenX, playerScreenY);

		drawSpeech(g);
	}

	/**
	 * In hero state 3, shows the found-item notice, or "inventory full" when getItem returns null.
	 * In hero states 1 and 2, shows a speech box; otherwise shows at most one prompt. If the
	 * wrapped-text result has bit 2 set, sprite 70 is drawn at the bottom; if not and the hero is
	 * in state 1, the hero moves to state 2.
	 */
	private void drawSpeech(ImageBank g) {
		int result = 0;
		int playerState = hero.getState();
		if (playerState == 3 || playerState == 1 || playerState == 2) {
			StageMap currentStage = world.currentStage();
			if (playerState == 3) {
				Item item = hero.getItem();
				if (item != null) {
					drawLabel(g, "you have found a\n"
						+ item.name + "!", 110, 25, 0);
				} else {
					drawLabel(g, "inventory full.", 100, 15, 0);
				}
				return;
			}
			int character = hero.getCharacterAhead();
			int step = currentStage.getStep();
			String message = "";
			// The speaker is forced to 13. Stage 0 at step 0 gives the opening speech, otherwise
			// the first unrecruited member in the order 0, 1, 3, 2, 4 is named, and once all five
			// are recruited the closing line shows.
			if (!questActive) {
				character = 13;
				message = "how come my father did not leave wealth and "
					+ "power to me? his attendants left me alone. i "
					+ "hereby declare i will bring the era of devil and "
					+ "take revenge on the betrayal!";
				if (world.getStage(0).getStep() == 0) {
					message = "how come my father did not leave wealth and "
						+ "power to me? his attendants left me alone. i "
						+ "hereby declare i will bring the era of devil and "
						+ "take revenge on the betrayal!";
				} else if (!recruited[0]) {
					message = "i need sofia to join me.";
				} else if (!recruited[1]) {
					message = "i need goli to join me.";
				} else if (!recruited[3]) {
					message = "i need ryan to join me.";
				} else if (!recruited[2]) {
					message = "i need maria to join me.";
				} else if (!recruited[4]) {
					message = "i need piago to join me.";
				} else {
					message = "at last, we got enough power to fight "
						+ "against the st. knight.";
				}
			} else {
				// With no character ahead the speech box is skipped entirely.
				if (hero.getCharacterAhead() == -1) {
					return;
				}
				message = currentStage.getMessage(character, step);
			}

			// Character 5 at step 1 replaces the stage text with a hint about the next unrecruited
			// member, in the same 0, 1, 3, 2, 4 order, and keeps the stage text once all five have
			// joined. This only matches while questActive is true, because otherwise the character
			// is 13.
			if (character == 5 && step == 1) {
				if (!recruited[0]) {
					message = "go and find sofia. she's in the village. "
						+ "heard that she fancies you a lot!";
				} else if (!recruited[1]) {
					message = "goli is a very strong warrior. he betrayed "
						+ "us since we lost our strength and power!";
				} else if (!recruited[3]) {
					message = "ryan used to be a loyal attendant. he "
						+ "became snobbish and drew into st. knight right "
						+ "after we were defeated.";
				} else if (!recruited[2]) {
					message = "maria likes glamour.  she cares a lot about "
						+ "her appearance. let's flatter her to achieve our "
						+ "aims.";
				} else if (!recruited[4]) {
					message = "to piago, money is his first priority. we "
						+ "would need to pay him vast amount of money for "
						+ "him to join us.";
				}
			}

			String speaker = charNames[character];
			result = drawSpeechBox(g, speaker, message, 176, 50, textOffset, 0);
			if ((result & 2) == 2) {
				GameUtil.drawSprite(g, 83, 205, 70);
			} else if (playerState == 1) {
				hero.setState(2);
			}
		} else if (hasExit) {
			drawLabel(g, "exit", 35, 20, 1);
		} else if (canTalk) {
			drawLabel(g, "talk", 35, 20, 1);
		} else if (canOpen) {
			drawLabel(g, "open", 35, 20, 1);
		}
	}

	public void advanceText() {
		textOffset += 2;
	}

	public void resetText() {
		textOffset = 0;
	}

	// ===== Campaign menu =====

	protected void updateBlink() {
		// Toggles on ticks 0, 12, 24 and so on, so equipped icons and page arrows flash with a
		// 24-tick period.
		if (animTick % 12 == 0) {
			blinkOn = !blinkOn;
		}
		animTick++;
		// This is a second decrement per menu tick, because updateState decrements again after
		// this returns.
		inputCooldown = --inputCooldown < 0 ? 0 : inputCooldown;
	}

	/**
	 * Handles one key for the current page, and each page change goes through setMenu, which
	 * blocks keys for 3 ticks. Cursors clamp rather than wrap: with partySize 3 and partyCursor 2,
	 * moving on gives 3, which is clamped back to 2.
	 */
	public void handleMenuKey(int keyCode) {
		if (inputCooldown > 0) {
			return;
		}
		switch (menuState) {
			case 0: { // character status
				switch (keyCode) {
					case -7: { // right soft → back to game
						menuOpen = false;
						setState(STATE_PLAYING);
						break;
					}
					case -6:
					case -5:
					case Canvas.KEY_NUM5: { // left soft / fire → manage items
						setMenu(1);
						break;
					}
					case Canvas.KEY_NUM6:
					case -2:
					case Canvas.KEY_NUM8:
					case -4: // right / down → next party member
						int count = partySize;
						partyCursor = ++partyCursor > count - 1 ? count - 1 : partyCursor;
						break;
					case Canvas.KEY_NUM4:
					case -1: // left
					case Canvas.KEY_NUM2:
					case -3: // up
						partyCursor = --partyCursor < 0 ? 0 : partyCursor;
						break;
				}
				break;
			}
			case 1: { // item list
				switch (keyCode) {
					case -7: { // right soft → back
						setMenu(0);
						break;
					}
					case -6:
					case -5:
					case Canvas.KEY_NUM5: { // left soft / fire → item actions
						// The action page opens only for a non-empty list, since it reads
						// items.elementAt(itemCursor).
						if (party[partyCursor].items.size() > 0) {
							setMenu(8);
						}
						break;
					}
					case Canvas.KEY_NUM8:
					case -2: { // down
						Vector items = party[partyCursor].items;
						int count = items.size();
						if (count == 0) {
							break;
						}
						// Example with 6 items: the cursor at 3, where the window ends, moves down
						// to 4, which is past the end, so the window slides to show rows 1 to 4.
						if (++itemCursor > count - 1) {
							itemCursor = count - 1;
						}

						if (itemCursor > itemWindowEnd) {
							itemScroll++;
							itemWindowEnd++;
						}
						break;
					}
					case Canvas.KEY_NUM2: // up
					case -1: {
						if (party[partyCursor].items.size() == 0) {
							break;
						}
						if (--itemCursor < 0) {
							itemCursor = 0;
						}
						// Stepping above the first visible row slides the window up by one,
						// mirroring the down case.
						if (itemCursor < itemScroll) {
							itemScroll--;
							itemWindowEnd--;
						}
						break;
					}
				}
				break;
			}
			case 7: { // select target member for transfer
				switch (keyCode) {
					case -6:
					case -5:
					case Canvas.KEY_NUM5: { // confirm transfer
						Vector sourceItems = party[sourceMember].items;
						Vector targetItems = party[partyCursor].items;
						Item transferred = (Item)sourceItems.elementAt(itemCursor);
						Vector sourceEquipped = party[sourceMember].equipped;
						// A receiver already holding 10 items refuses the transfer and shows a
						// popup, and dismissing it returns to this page through previousMenuState.
						if (targetItems.size() >= 10) {
							messageText = "inventory full.";
							setMenu(9);
							partyCursor = sourceMember;
						} else {
							targetItems.addElement(transferred);
							// Unequips the item from the giver so the giver's equipped list does
							// not keep an item that has left its items.
							if (sourceEquipped.contains(transferred)) {
								sourceEquipped.removeElement(transferred);
							}
							sourceItems.removeElementAt(itemCursor);
							partyCursor = sourceMember;
							setMenu(1);
						}
						break;
					}
					case Canvas.KEY_NUM8:
					case -2: { // down
						if (++partyCursor > partySize - 1) {
							partyCursor = partySize - 1;
						}
						break;
					}
					case Canvas.KEY_NUM2:
					case -1: { // up
						if (--partyCursor < 0) {
							partyCursor = 0;
						}
						break;
					}
					case -7: { // back
						partyCursor = sourceMember;
						setMenu(8);
						break;
					}
				}
				break;
			}
			case 8: { // item action menu (equip/give/drop)
				switch (keyCode) {
					case -6:
					case -5:
					case Canvas.KEY_NUM5: {
						switch (actionCursor) {
							case 0: { // equip/remove
								Vector equippedList = party[partyCursor].equipped;
								Vector equipItems = party[partyCursor].items;
								Item target = (Item)equipItems.elementAt(itemCursor);
								if (equippedList.contains(target)) {
									equippedList.removeElement(target);
								} else {
									// The breaks below leave the actionCursor switch before
									// setMenu(1), so the popup stays up. Equipping is refused at 3
									// equipped items or when the member's level is below the
									// item's.
									if (equippedList.size() >= 3) {
										messageText = "cannot equip more than 3 items.";
										setMenu(9);
										break;
									}
									if (party[partyCursor].level < target.level) {
										messageText = "unable to equip at this level.";
										setMenu(9);
										break;
									}
									equippedList.addElement(equipItems.elementAt(itemCursor));
								}
								setMenu(1);
								break;
							}
							case 1: { // give to another member
								sourceMember = partyCursor;
								setMenu(7);
								break;
							}
							case 2: { // drop
								// After the removal, the list page is entered and an up key runs
								// with the cooldown cleared, so the cursor steps back one row.
								// Dropping index 4 of 5 leaves the cursor at 3, and dropping row 0
								// keeps it at 0.
								Vector it = party[partyCursor].items;
								Item drop = (Item)it.elementAt(itemCursor);
								Vector eq = party[partyCursor].equipped;
								if (eq.contains(drop)) {
									eq.removeElement(drop);
								}
								it.removeElementAt(itemCursor);
								setMenu(1);
								inputCooldown = 0;
								handleMenuKey(-1);
								break;
							}
						}
						break;
					}
					case Canvas.KEY_NUM8:
					case -2: { // down
						if (++actionCursor > 2) {
							actionCursor = 2;
						}
						break;
					}
					case Canvas.KEY_NUM2:
					case -1: { // up
						if (--actionCursor < 0) {
							actionCursor = 0;
						}
						break;
					}
					case -7: // back
						setMenu(1);
						break;
				}
				break;
			}
			// Any key closes the popup, and setMenu(-1) returns to the page that opened it.
			case 9: { // any key dismisses popup
				setMenu(-1);
				break;
			}
			// Any other page, such as 5, returns to the status page on the next key.
			default: { // back to status page
				setMenu(0);
				break;
			}
		}
	}

	/**
	 * Draws three stacked frames for the title, body and footer, then the page content, the title
	 * label and the soft key labels. The clip is reset after the frames and again after the page,
	 * because drawFrame and the page drawers leave their own clips set.
	 */
	public void drawMenu(ImageBank g) {
		// Menu panel: title bar, body and footer
		drawFrame(g, GameUtil.centre(176, 128), GameUtil.centre(208, 128), 128, 22);
		drawFrame(g, GameUtil.centre(176, 128), GameUtil.centre(208, 128) + 22, 128, 90);
		drawFrame(g, GameUtil.centre(176, 128), GameUtil.centre(208, 128) + 128 - 16, 128, 16);

		GameUtil.setClip(g, 0, 0, 176, 208);

		// Current page content
		switch (menuState) {
			case 0: {
				drawStatus(g);
				break;
			}
			case 1: {
				drawItemGrid(g);
				break;
			}
			case 5: {
				drawLabel(g, "game saved.", 80, 20, 0);
				break;
			}
			case 7: {
				drawPartyRoster(g);
				break;
			}
			case 8: {
				drawItemGrid(g);
				// The list is drawn under the action box, so the selected item stays in view.
				drawItemActions(g, 98, 77);
				break;
			}
			case 9: {
				drawLabel(g, messageText, 80, 35, 0);
				break;
			}
		}

		GameUtil.setClip(g, 0, 0, 176, 208);

		// Title bar label
		GameUtil.drawText(g, menuLabels[menuCursor],
			24 + GameUtil.centre(176, 128),
			10 + GameUtil.centre(208, 128), 0);

		drawMenuButtons(g, "view", "back");
	}

	/**
	 * Draws each label that is not null, the left one with align 0 at x 26 and the right one with
	 * align 2 at x 150, on one line above y 168.
	 */
	private void drawMenuButtons(ImageBank g, String left, String right) {
		// Left/right soft key labels
		GameUtil.setClip(g, 0, 0, 176, 208);
		if (left != null) {
			GameUtil.drawText(g, left, 26,
				168 - GameUtil.getLineHeight() - 4, 0);
		}
		if (right != null) {
			GameUtil.drawText(g, right, 150,
				168 - GameUtil.getLineHeight() - 4, 2);
		}
	}

	/**
	 * Lists the party names 13 pixels apart from y 92, with sprite 38 placed 5 pixels left of the
	 * row at partyCursor.
	 */
	private void drawPartyRoster(ImageBank g) {
		int rowX = 96;
		int rowY = 92;
		for (int i = 0; i < partySize; i++) {
			GameUtil.drawText(g, party[i].name, rowX, rowY, 0);
			rowY += 13;
		}
		int cursorIdx = 38;
		GameUtil.drawSprite(g, rowX - (GameUtil.sprites[cursorIdx].width + 5),
			92 + 13 * partyCursor, cursorIdx);
	}

	/**
	 * Draws the three action rows in a 46 by 42 frame at the given corner. The first row reads
	 * "remove" when the selected item is already equipped, which matches what action 0 does, and
	 * the cursor follows actionCursor at 13 pixels per row.
	 */
	private void drawItemActions(ImageBank g, int boxLeft, int boxTop) {
		Vector equipList = party[partyCursor].equipped;
		Vector items = party[partyCursor].items;
		Item target = (Item)items.elementAt(itemCursor);

		int textX = boxLeft;
		int textY = boxTop;
		int POPUP3_W = 46, POPUP3_H = 42;

		// Action box background
		drawFrame(g, textX, textY, POPUP3_W, POPUP3_H);

		GameUtil.setClip(g, 0, 0, 176, 208);

		// Action text labels
		textX += 5;
		textY += 5;

		String action = "equip";
		if (equipList.contains(target)) {
			action = "remove";
		}

		GameUtil.drawText(g, action, textX, textY, 0);
		textY += 13;
		GameUtil.drawText(g, "give", textX, textY, 0);
		textY += 13;
		GameUtil.drawText(g, "drop", textX, textY, 0);
		int cursorIdx = 38;
		GameUtil.drawSprite(g, boxLeft - GameUtil.sprites[cursorIdx].width + 5,
			boxTop + 5 + 13 * actionCursor, cursorIdx);
	}

	/**
	 * Draws up to four rows starting at itemScroll. Equipped items are found by object identity,
	 * and their icons appear only while blinkOn is true. Arrows mark rows above or below the
	 * window, a level and attack line shows for the selected item unless its kind is 5, and the
	 * cursor is drawn only on page 1, since page 8 draws its own.
	 */
	private void drawItemGrid(ImageBank g) {
		GameUtil.setClip(g, 0, 0, 176, 208);

		Vector items = party[partyCursor].items;
		Vector equipList = party[partyCursor].equipped;
		int count = items.size();
		for (int i = 0; i < 4 && i + itemScroll < count; i++) {
			Item item = (Item)items.elementAt(itemScroll + i);
			int rowX = 67;

			boolean equipped = false;
			for (int j = 0; j < equipList.size(); j++) {
				if (item == equipList.elementAt(j)) {
					equipped = true;
					break;
				}
			}

			// equipped items blink
			if (!equipped || equipped && blinkOn) {
				int iconY = 77 + 13 * i - 2;
				int type = item.kind == 5 ? 46 : 40;
				GameUtil.drawSprite(g, rowX, iconY, type);
			}

			GameUtil.drawText(g, item.name, 79, 77 + 13 * i, 0);
		}

		if (itemScroll > 0) {
			GameUtil.drawSprite(g, 95, 70, 69);
		}
		if (itemWindowEnd < count - 1) {
			GameUtil.drawSprite(g, 95, 127, 70);
		}

		// Item stats line
		Item selected = null;
		if (itemCursor < items.size()) {
			selected = (Item)items.elementAt(itemCursor);
		}

		if (selected != null && selected.kind != 5) {
			int infoX = 59;
			int infoY = 135;
			String stats = "lv " + selected.level + "           "
				+ "atk" + " " + selected.power;

			GameUtil.setClip(g, 0, 0, 176, 208);
			GameUtil.drawText(g, stats, infoX, infoY, 0);
		}

		if (menuState == 1) {
			int cursorIdx = 38;
			GameUtil.drawSprite(g,
				69 - GameUtil.sprites[cursorIdx].width - 5, 77 + 13 * (itemCursor - itemScroll),
				cursorIdx);
		}
	}

	/**
	 * Picks the sprite at 93 plus the member id and centres it on x + 16, so a 20 pixel wide
	 * portrait starts at x + 6.
	 */
	public static void drawPortrait(ImageBank g, int member, int x, int y) {
		// Character portrait, centred in a 32 pixel wide box
		int imgIdx = 93 + member;
		GameUtil.drawSprite(g, x + 16 - GameUtil.sprites[imgIdx].width / 2, y, imgIdx);
	}

	/**
	 * Shows the member at partyCursor: portrait, hp and mp figures, attack, defence, level, an exp
	 * figure, equipped items 13 pixels apart, and blinking arrows when other members lie above or
	 * below.
	 */
	private void drawStatus(ImageBank g) {
		int i = 45;

		PlayerStats stats = party[partyCursor];

		g.setClip(0, 0, 176, 208);

		// Portrait
		int portraitX = 38, portraitY = i + 26;
		drawPortrait(g, stats.id, portraitX - 3, portraitY - 3);

		int statsX = 73, statsY = portraitY;
		GameUtil.drawText(g, "hp", statsX, statsY, 0);

		// HP bar
		int hpIconX = 87, hpIconY = statsY;
		GameUtil.drawSprite(g, hpIconX, hpIconY, 68);

		int hpTextX = 134, hpTextY = statsY;
		GameUtil.drawText(g, "" + stats.maxHp, hpTextX, hpTextY, 2);

		// MP
		int mpY = portraitY + 9;
		GameUtil.drawText(g, "mp", statsX, mpY, 0);
		GameUtil.drawSprite(g, hpIconX, mpY, 68);

		// MP bar: the used part is covered from the right
		int MP_BAR_LEN = 22;
		int mpNumY = mpY;
		int currentMp = stats.mp;
		int maxMp = stats.maxMp;
		// Covers the share of mp that is missing. For mp 20 of 80, 20 * 22 / 80 = 5, so mpFill is
		// 17 and the black rect runs from x 94 to the bar end at 111. A maxMp of 0 would throw
		// ArithmeticException here.
		int mpFill = MP_BAR_LEN - currentMp * MP_BAR_LEN / maxMp;
		GameUtil.fillRect(g, 77 + MP_BAR_LEN - mpFill + 12, mpNumY + 2, mpFill, 2, 0);

		GameUtil.setClip(g, 0, 0, 176, 208);

		GameUtil.drawText(g, "" + currentMp,
			hpTextX, mpY, 2);

		// Attributes, level and exp
		int attrX = 38;
		int attrY = i + 58;
		GameUtil.drawSprite(g, attrX, attrY, 40);
		GameUtil.drawSprite(g, attrX, attrY + 11, 43);
		GameUtil.drawText(g, "lv", attrX, attrY + 23, 0);
		GameUtil.drawText(g, "exp", attrX, attrY + 32, 0);

		// Values on right, right-aligned
		int valueX = 70;
		int valY1 = attrY + 1;
		int valY2 = attrY + 12;
		int valY3 = attrY + 23;
		int valY4 = attrY + 32;
		GameUtil.drawText(g, "" + stats.attack, valueX, valY1, 2);
		GameUtil.drawText(g, "" + stats.defence, valueX, valY2, 2);
		GameUtil.drawText(g, "" + stats.level, valueX, valY3, 2);
		// Integer exp figure, capped at 99. Exp 50 at level 2 gives 5000 / 57 = 87, then 87 / 3 =
		// 29. Exp 120 at level 1 gives 210 / 2 = 105, shown as 99.
		GameUtil.drawText(g, "" + (stats.experience * 100 / 57 / (stats.level + 1) > 99 ? 99 : stats.experience * 100 / 57 / (stats.level + 1)),
			valueX, valY4, 2);

		// Equipped items list
		int itemX = 75, itemStartY = i + 47;
		Vector itemList = party[partyCursor].equipped;
		int itemCount = itemList.size();

		for (int c = 0; c < itemCount; c++) {
			Item item = (Item)party[partyCursor].equipped.elementAt(c);
			int iconY = itemStartY - 2;

			int imgType = item.kind == 5 ? 46 : 40;
			GameUtil.drawSprite(g, itemX, iconY, imgType);

			// Item name
			int nameY = itemStartY;
			GameUtil.drawText(g,
				item.name, 87, nameY, 0);
			itemStartY += 13;
		}

		// Page arrows
		if (blinkOn) {
			if (partyCursor > 0) {
				GameUtil.drawSprite(g, 83, 65, 69);
			}
			if (partyCursor < partySize - 1) {
				GameUtil.drawSprite(g, 83, 145, 70);
			}
		}
	}

	// Draw a filled frame with a border.
	public static void drawFrame(ImageBank g, int x, int y, int w, int h) {
		// Fills a gradient, then draws a rounded border in colour 0 inside the w by h area. The
		// clip is left set to the frame, so callers must reset it before drawing outside.
		GameUtil.drawGradient(g, x, y, w, h, -3245005, -7250391, 10);
		g.setColor(0);
		GameUtil.setClip(g, x, y, w, h);
		g.drawRoundRect(x, y, w - 1, h - 1, 2, 2);
	}

	// ===== Campaign menu request =====

	public boolean isMenuOpen() {
		// Read by updateState to decide whether state 5 keeps running.
		return menuOpen;
	}

	public void openMenu() {
		// Called from setState(5). Clearing pendingSave means the menu closes back to the map
		// unless the flag is set again.
		pendingSave = false;
		menuOpen = true;
	}

	public boolean isSaveRequested() {
		return pendingSave;
	}

	/**
	 * -2 picks page 1 or 0 from menuCursor, -1 returns to previousMenuState, 0 resets the item
	 * window, and 1 resets it unless the page before the current one was the list. Because
	 * previousMenuState is read before it is overwritten, going from page 8 (entered from 1) back
	 * to 1 keeps the cursor. Every call stores the old page and blocks keys for 3 ticks.
	 */
	public void setMenu(int menu) {
		switch (menu) {
			case -2: { // swap from menu
				if (menuCursor == 0) {
					menu = 1;
				} else {
					menu = 0;
				}
				break;
			}
			case -1: { // returning to previous state
				menu = previousMenuState;
				break;
			}
			case 0: { // entering base menu
				itemCursor = 0;
				itemScroll = 0;
				itemWindowEnd = 3;
				break;
			}
			case 1: { // entering item list
				if (previousMenuState != 1) { // keep the position if the list was the page before
					itemCursor = 0;
					itemScroll = 0;
					itemWindowEnd = 3;
				}
				break;
			}
		}
		previousMenuState = menuState;
		menuState = menu;
		inputCooldown = 3;
	}

	/**
	 * Centres a boxW by boxH frame on the screen and wraps the text inside 5 pixels of padding;
	 * align 0 starts the text at the padding, and any other value starts it at x 88.
	 */
	public static void drawLabel(ImageBank g, String text, int boxW, int boxH, int align) {
		int w = boxW;
		int h = boxH;
		int x = GameUtil.centre(176, w);
		int y = GameUtil.centre(208, h);
		drawFrame(g, x, y, w, h);
		x += 5;
		y += 5;
		w -= 10;
		h -= 10;
		// Left-aligned text starts at the padding, other alignments at screen centre
		int textX = align == 0 ? x : 88;
		GameUtil.drawWrappedText(g, text, textX, y, 0, align, textX, y, w, h);
	}

	/**
	 * Frames a w by h box against the bottom of the screen and writes the speaker in the menu
	 * font. The text goes 12 pixels lower in the small font from offset, clipped to h - 30 pixels
	 * (20 for the 50 pixel box drawSpeech uses). It leaves the small font selected and returns
	 * drawWrappedText's result, whose bit 2 drawSpeech tests.
	 */
	public static int drawSpeechBox(ImageBank g, String speaker, String text, int w, int h, int offset, int align) {
		int boxW = w;
		int boxH = h;
		int boxX = GameUtil.centre(176, boxW);
		int boxY = 208 - boxH;
		drawFrame(g, boxX, boxY, boxW, boxH);
		boxX += 5;
		boxY += 5;
		boxW -= 10;
		boxH -= 30;
		int textX = boxX, textY = boxY;
		GameUtil.setClip(g, boxX, boxY, boxW, boxH);
		GameUtil.useMenuFont();
		GameUtil.drawText(g, speaker, textX, textY, 0);

		textY += 12;
		textX = align == 0 ? boxX : 88;
		GameUtil.useSmallFont();
		return GameUtil.drawWrappedText(g, text, textX, textY, offset, align, textX, textY, boxW, boxH);
	}

}
