/*
 * Moves the player character on the current stage map and handles talking and opening chests. Key
 * presses and releases set held-direction flags and the dialog state. update applies at most one
 * move per tick with collision checks, triggers a battle once the distance walked passes a random
 * threshold, and restores party MP as the hero walks. update also caches what lies on the tile 16
 * pixels ahead for the confirm key. setState starts a short cooldown during which key presses are
 * ignored.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class Hero {
	
	private int state = 0;
	private int lastKey = 0;
	private int prevKey = 0;
	private int speed = 5;
	/**
	 * The battle threshold is half this plus GameUtil.randomUpTo of half, so 250 plus
	 * randomUpTo(250) with the default.
	 */
	private int encounterRange = 500;
	private boolean upPressed = false;
	private boolean downPressed = false;
	private boolean leftPressed = false;
	private boolean rightPressed = false;
	private boolean onSpecialTile = false;
	private boolean facingCharacter = false;
	private boolean facingChest = false;
	private boolean walkThroughWalls = false;
	private int direction = 1;//0:up, 1:down, 2:left, 3:right
	private boolean animToggle = false;
	private int posX = 0;
	private int posY = 0;
	private int lastDrawX = 0;
	private int lastDrawY = 0;
	private boolean flip = false;
	/**
	 * Pixels walked not yet turned into MP; drained in steps of 10 by update.
	 */
	private int moveDistance = 0;
	/**
	 * Pixels walked toward the next battle; cleared on a battle and by setDirection.
	 */
	public int distance = 0;
	private int encounterDistance = 0;
	private Item item;
	QuestGame game;
	/**
	 * Ticks left during which onKeyPressed does nothing; set to 3 by setState and counted down to
	 * 0 in update.
	 */
	private int cooldown = 0;
	
	protected Hero(QuestGame game) {
		this.game = game;
		encounterDistance = encounterRange/2+GameUtil.randomUpTo(encounterRange/2);
	}

	protected void update() {
		// Up wins over down, then left, then right, so diagonal input still moves along one axis
		// per tick.
		if (upPressed) {
			moveUp();
		} else if (downPressed) {
			moveDown();
		} else if (leftPressed) {
			moveLeft();
		} else if (rightPressed) {
			moveRight();
		}
		if (isTimeForBattle()) {
			game.setState(4);
			distance = 0;
			encounterDistance = encounterRange/2+GameUtil.randomUpTo(encounterRange/2);
		}
		// With speed 5, moveDistance reaches 15 on the third step, gives each member one MP
		// (capped at maxMp) and keeps 5.
		while (moveDistance > 10) {
			moveDistance -= 10;
			for (int i = 0; i < QuestGame.partySize; i++) {
				int mp = game.party[i].mp+1;
				if (mp > game.party[i].maxMp) {
					mp = game.party[i].maxMp;
				}
				game.party[i].mp = mp;
			}
		}
		// Computed after the move so the confirm key acts on the hero's new position and facing.
		onSpecialTile = isOnSpecialTile();
		facingCharacter = getCharacterAhead() >= 0;
		facingChest = hasClosedChestAhead();
		cooldown = --cooldown < 0 ? 0 : cooldown;
	}
	
	protected boolean isOnSpecialTile() {
		return game.world.currentStage().isSpecialTileAt(posX, posY);
	}
	
	protected int getCharacterAhead() {
		return game.world.currentStage().getCharacterAt(this.getTargetPosition());
	}
	
	protected boolean hasClosedChestAhead() {
		return game.world.currentStage().getChestAt(this.getTargetPosition()) >= 1;
	}
	
	/**
	 * State 0 walks, 1 advances text, 2 runs the event of the character ahead, and 3 dismisses the
	 * chest screen on any key. Each action accepts a negative key code or the matching numeric
	 * key.
	 */
	protected void onKeyPressed(int keyCode) {
		if (cooldown > 0) {
			return;
		}
		switch (state) {
			case 0:
				switch (keyCode) {
					case -1:
					case Canvas.KEY_NUM2:
						upPressed = true;
						break;
					case -2:
					case Canvas.KEY_NUM8:
						downPressed = true;
						break;
					case -3:
					case Canvas.KEY_NUM4:
						leftPressed = true;
						break;
					case -4:
					case Canvas.KEY_NUM6:
						rightPressed = true;
						break;
					case -5:
					case Canvas.KEY_NUM5:
						// A special tile takes priority over a character ahead, which takes
						// priority over a chest.
						if (onSpecialTile) {
							game.setState(QuestGame.STATE_WORLDMAP);
						} else if (facingCharacter) {
							SoundManager.playSound(1, false);
							setState(1);
						} else if (facingChest) {
							setState(3);
						}
						break;
				} break;
			case 1:
				switch (keyCode) {
					case -2:
					case Canvas.KEY_NUM8:
					case -5:
					case Canvas.KEY_NUM5:
						SoundManager.playSound(1, false);
						game.advanceText();
						break;
				} break;
			case 2:
				switch (keyCode) {
					case -5:
					case Canvas.KEY_NUM5:
						StageMap map = game.world.currentStage();
						setState(0);
						int character = map.getCharacterAt(this.getTargetPosition());
						game.world.currentStage().runEvent(character);
						game.questActive = true;
						break;
				} break;
			case 3:
				SoundManager.playSound(4, false);
				setState(0);
				break;
		}
		prevKey = lastKey;
		lastKey = keyCode;
	}

	/**
	 * Releases clear the flags in every state, so a direction held when dialog opens stops once
	 * let go.
	 */
	protected void onKeyReleased(int keyCode) {
		switch (keyCode) {
			case -1:
			case Canvas.KEY_NUM2:
				upPressed = false;
				break;
			case -2:
			case Canvas.KEY_NUM8:
				downPressed = false;
				break;
			case -3:
			case Canvas.KEY_NUM4:
				leftPressed = false;
				break;
			case -4:
			case Canvas.KEY_NUM6:
				rightPressed = false;
				break;
		}
	}
	
	private void moveUp() {
		// Tests the destination row at 4 pixels either side of posX; moving down tests 5 pixels
		// further. The stage cursor moves by the same amount as the hero. Direction and animToggle
		// change even when blocked, so the hero turns to face the wall.
		if (walkThroughWalls || (!(game.world.currentStage().isBlocked(posX-4, posY-speed) || game.world.currentStage().isBlocked(posX+4, posY-speed)))) {
			posY -= speed;
			distance += speed;
			moveDistance += speed;
			game.world.currentStage().moveCursorY(-speed);
		}
		direction = 0;
		animToggle = !animToggle;
	}
	
	private void moveDown() {
		if (walkThroughWalls || (!(game.world.currentStage().isBlocked(posX-4, posY+speed+5) || game.world.currentStage().isBlocked(posX+4, posY+speed+5)))) {
			posY += speed;
			distance += speed;
			moveDistance += speed;
			game.world.currentStage().moveCursorY(speed);
		}
		direction = 1;
		animToggle = !animToggle;
	}
	
	private void moveLeft() {
		// Horizontal moves test the destination column at posY and at posY+5.
		if (walkThroughWalls || (!(game.world.currentStage().isBlocked(posX-speed-4, posY) || game.world.currentStage().isBlocked(posX-speed-4, posY+5)))) {
			posX -= speed;
			distance += speed;
			moveDistance += speed;
			game.world.currentStage().moveCursorX(-speed);
		}
		direction = 2;
		animToggle = !animToggle;
	}
	
	private void moveRight() {
		if (walkThroughWalls || (!(game.world.currentStage().isBlocked(posX+speed+4, posY) || game.world.currentStage().isBlocked(posX+speed+4, posY+5)))) {
			posX += speed;
			distance += speed;
			moveDistance += speed;
			game.world.currentStage().moveCursorX(speed);
		}
		direction = 3;
		animToggle = !animToggle;
	}
	
	private boolean isTimeForBattle() {
		// Stages without encounters never trigger a battle, however far the hero walks.
		if (!game.world.currentStage().hasEncounters()) {
			return false;
		}
		if (distance > encounterDistance) {
			return true;
		}
		return false;
	}
	
	protected void render(ImageBank imageBank, int drawX, int drawY) {
		// The walking pose alternates only on renders where the position changed since the last
		// one.
		if (lastDrawX != posX || lastDrawY != posY) {
			flip = !flip;
		}
		// Frames 4 to 7 face up, down, left and right, and frames 8 to 11 are the alternate poses,
		// e.g. facing left while flipped uses 10. The sprite is centered horizontally with its
		// bottom 5 pixels below drawY.
		int frame = 4+direction+(flip?4:0);
		GameUtil.drawSprite(imageBank, drawX-GameUtil.sprites[frame].width/2, drawY-GameUtil.sprites[frame].height+5, frame);
		lastDrawX = posX;
		lastDrawY = posY;
	}
	
	protected int getX() {
		return posX;
	}
	
	protected int getY() {
		return posY;
	}
	
	/**
	 * The tile ahead is 16 pixels in the facing direction; this is what character, chest and event
	 * lookups use.
	 */
	protected Point3D getTargetPosition() {
		Point3D pos = new Point3D(posX, posY);
		if (direction == 0) {
			pos.y -= 16;
		} else if (direction == 1) {
			pos.y += 16;
		}
		if (direction == 2) {
			pos.x -= 16;
		} else if (direction == 3) {
			pos.x += 16;
		}
		return pos;
	}
	
	protected void setX(int x) {
		this.posX = x;
	}
	
	protected void setY(int y) {
		this.posY = y;
	}

	protected void setState(int state) {
		// Entering state 1 resets the dialog text and entering state 3 rolls the chest's item
		// before the state changes.
		switch (state) {
			case 1:
				game.resetText();
				break;
			case 3:
				item = createItem();
				break;
		}
		this.state = state;
		cooldown = 3;
	}
	
	protected int getState() {
		return state;
	}

	/**
	 * @return the direction
	 */
	public int getDirection() {
		return direction;
	}

	/**
	 * @param direction the direction to set
	 */
	public void setDirection(int direction) {
		this.direction = direction;
		// Turning this way resets the encounter distance.
		distance = 0;
	}
	
	private Item createItem() {
		StageMap map = game.world.currentStage();
		int type = map.getChestAt(getTargetPosition());
		Item item = null;
		// itemPower is the lead member's level minus 9 plus up to 18, floored at 1. Level 5 with a
		// roll of 2 gives -2, raised to 1.
		int rnd = GameUtil.randomUpTo(99);
		int itemPower = ((game.party[0].level-9)+GameUtil.randomUpTo(18));
		if (itemPower < 1) {
			itemPower = 1;
		}
		// Chest type 1 and type 2 pick by the rnd thresholds. Types 5, 6, 8 and 9 give a special
		// item and advance the map step only at the listed step and map, else Item(5, 0). Any
		// other type leaves item null.
		switch (type) {
			case 1:
				if (rnd < 20) {
					item = new Item(7, 0);
				} else {
					item = new Item(5, 0);
				}
				break;
			case 2:
				if (rnd < 33) {
					item = new Item(5, 0);
				} else if (rnd < 40) {
					item = new Item(6, itemPower);
				} else if (rnd < 50) {
					item = new Item(10, itemPower);
				} else if (rnd < 70) {
					item = new Item(0, itemPower);
				} else if (rnd < 80) {
					item = new Item(3, itemPower);
				} else if (rnd < 90) {
					item = new Item(2, itemPower);
				} else {
					item = new Item(1, itemPower);
				}
				break;
			case 5:
				if (map.getStep() == 3 || map.getStep() == 7) {
					item = new Item(9, 0);
					map.setStep(map.getStep()+1);
				} else {
					item = new Item(5, 0);
				}
				break;
			case 6:
				if (map.getStep() == 5) {
					item = new Item(9, 0);
					map.setStep(map.getStep()+1);
				} else {
					item = new Item(5, 0);
				}
				break;
			case 8:
				if (map.getMapNumber() == 4 && map.getStep() == 1) {
					item = new Item(8, 0);
					map.setStep(map.getStep()+1);
				} else {
					item = new Item(5, 0);
				}
				break;
			case 9:
				if (map.getMapNumber() == 2 && map.getStep() == 1) {
					item = new Item(6, 0);
					map.setStep(map.getStep()+1);
					map.updateRevealed();
				} else {
					item = new Item(5, 0);
				}
				break;
		}
		map.updateRevealed();
		Vector items = game.party[0].items;
		// With 10 items carried the roll is dropped and the chest stays closed, so getItem returns
		// null.
		if (items.size() >= 10) {
			item = null;
		} else if (item != null) {
			items.addElement(item);
			map.openChest(posX, posY, direction);
		}
		return item;
	}
	
	public Item getItem() {
		return item;
	}
}
