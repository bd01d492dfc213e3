import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Image;

/// A game stage object with respect to the game world.
public class StageMap {
    /// The sequential stage number
    private int savedStage = 0;
    
    /// Identifies the purpose of this stage
    private int mapNumber = 0;
    
	/// Owning world
	private WorldMap game = null;
	
	/// Revealed message status
    private boolean[][] revealed = new boolean[35][15];
	
    /// Map width in tiles
    private int mapWidth = 0;
    
    /// Map height in tiles
    private int mapHeight = 0;
    
	/// Current stage state.
	private int step = 0;
    
    /// Stage messages
    private ItemInfo[] messages = new ItemInfo[35];
    
    /// Whether to advance the step
    private boolean advancePending = false;
    
	/// Current map pixel width
    private int pixelWidth = 0;
    
	/// Current map pixel height
    private int pixelHeight = 0;
	
	/// Score
    private int score = 0;
    
	/// Ground tiles for current stage
    private byte[][] groundTiles = null;
    
	/// The overlay tiles for the current stage
    private byte[][] overlayTiles = null;
    
	/// Blocked tile grid for current stage.
	private boolean[][] blockedTiles = null;
    
    /// Indicates special tiles
    private Point3D[] triggers = null;
    
    /// Indicates item locations
    public Point3D[] items = null;
    
    /// Indicates gate locations
    public Point3D[] gates = null;
    
    /// X coordinate of the party position on first entry
    private int spawnX = 0;
    
    /// Y coordinate of the party position on first entry
    private int spawnY = 0;
    
    /// X coordinate of the exit tile
    private int exitX = 0;
    
    /// Y coordinate of the exit tile
    private int exitY = 0;
    
	/// Image field, never assigned in this class
    private Image backgroundImage = null;
    
	/// Cursor x coordinate
    private int cursorX = 0;
    
	/// Cursor y coordinate
    private int cursorY = 0;
    
    /// Game paused
	private boolean paused = false;
    
    /// @return X coordinate of spawn tile
    public int getSpawnX() { return spawnX; }
    
    /// @return Y coordinate of spawn tile
    public int getSpawnY() { return spawnY; }
    
    /// @return X coordinate of exit tile
    public int getExitX() { return exitX; }
    
    /// @return Y coordinate of exit tile
    public int getExitY() { return exitY; }
    
    /// Construct a game stage.
	protected StageMap(WorldMap game, int mapNumber) {
		this.game = game;
        this.mapNumber = mapNumber;
	}
	
    /// Test block state of coordinate at a position.
	/// @param tx Coordinate
	/// @param ty Coordinate
	/// @return Block state
	protected boolean isBlocked(int tx, int ty) {
        boolean blocked = false;
        
		if (tx < 0 || ty < 0 || tx >= pixelWidth || ty >= pixelHeight) {
			blocked = true;
		}
		else {
			int ptx = tx / 16;
			int pty = ty / 16;
			
			try {
				// Lookup tile block, items and gates
                blocked =
                    blockedTiles[ptx][pty] ||
                    getItemAt(new Point3D(tx, ty)) != -1 ||
                    getGateAt(new Point3D(tx, ty)) != -1;
			}
			catch (Exception e) { }
		}
			
		return blocked;
		
    }
    
    /// @return True if special
	protected boolean isTriggerAt(int tx, int ty) {
        boolean result = false;
        
		if (tx < 0 || ty < 0 || tx > pixelWidth || ty > pixelHeight) {
			result = false;
		}
		else {
			int ptx = tx / 16;
			int pty = ty / 16;
			
			for (int trigger = 0; trigger<triggers.length; ++trigger) {
                if (triggers[trigger].x == ptx && triggers[trigger].y == pty) {
                    result = (triggers[trigger].z == 1);
                }
            }
			
		}
			
		return result;
		
    }
    
    /// Load the stage messages.
    protected void loadStage() {
        parseMessages(GameUtil.readStream(this.getClass().getResourceAsStream("/" + mapNumber + "")));
        
        updateRevealed();
        
        System.out.println(step);
    }
    
    /// Reset the game map progress
    protected void reset() {
        advanceStep();
        
        messages = new ItemInfo[35];
    }
    
    /// Advance the step if an advance is pending.
    protected void advanceStep() {
        if (advancePending) {
            advancePending = false;
            ++step;
        }
    }
    
    /// Set the messages for this stage map.
	private void parseMessages(String s) {
        
        /// Counter object
        int counter = 0;
        
        int index = 0;
        
        Enumeration messageList = GameUtil.splitString(s, '\n');
        
        for (int i=0; messageList.hasMoreElements(); ++i) {
			messages[i] = new ItemInfo();
            
			messages[i].level = this.mapNumber;
			
			String message = messageList.nextElement().toString();
            
            index = 0;
            int end = message.indexOf('|', index);
            messages[i].cost2 = Integer.parseInt(message.substring(index, end));
            
            index = end+1;
            end = message.indexOf('|', index);
            messages[i].value = Integer.parseInt(message.substring(index, end));
            
            index = end+1;
            end = message.length();
            messages[i].label = message.substring(index, end);
            
        }
		
	}
    
    /// Load the state of revealed messages
    protected void updateRevealed() {
        for (int i = 0; i < messages.length; i++) {
            if (messages[i] != null &&
                messages[i].level == mapNumber &&
                messages[i].value == step) {
                
                revealed[messages[i].value][messages[i].cost2] = true;
                
                if (mapNumber == 0) {
                    for (int s = 0; s<35; ++s) {
                        for (int o = 0; o<6; ++o) {
                            revealed[s][o] = true;
                        }
                    }
                }
            }
            
            if (messages[i] != null &&
                messages[i].value == 0) {
                
                for (int s = 0; s<35; ++s) {
                    revealed[s][messages[i].cost2] = true;
                }
            }
        }
    }
    
    /// @return Item at the pixel position, or -1 if none or not revealed
    protected int getItemAt(Point3D at) {
        int result = -1;
        int ptx = at.x / 16;
        int pty = at.y / 16;
        
        for (int i=0; i<items.length; ++i) {
            if (items[i].x == ptx && items[i].y == pty) {
                result = items[i].z;
            }
        }
        
        if (result != -1 && !revealed[step][result]) {
            result = -1;
        }
        
        return result;
    }
    
    /// @return Identifier of gate or else -1
    protected int getGateAt(Point3D at) {

        int result = -1;
        int ptx = at.x / 16;
        int pty = at.y / 16;
        
        for (int i=0; i<gates.length; ++i) {
            if (gates[i].x == ptx && gates[i].y == pty) {
                result = gates[i].z;
            }
        }
        
        return result;
    }
    
    /// Open the gate next to a pixel position in the given direction.
    /// @return Always -1
    protected int openGate(int tx, int ty, int direction) {
        
        int result = -1;
        int ptx = tx / 16;
        int pty = ty / 16;
        
        // 0 up, 1 down, 2 left, 3 right
        if (direction == 0) { --pty; }
        else if (direction == 1) { ++pty; }
        if (direction == 2) { --ptx; }
        else if (direction == 3) { ++ptx; }
        
        for (int i=0; i<gates.length; ++i) {
            if (gates[i].x == ptx && gates[i].y == pty) {
                gates[i].z = 0;
            }
        }
        
        return result;
    }
    
    protected void loadMap() {
        DataInputStream input = null;
        String name = "/" + mapNumber + ".map";

        try {
            input = new DataInputStream(this.getClass().getResourceAsStream(name));
            short si;
        
            mapWidth = input.readShort();
            mapHeight = input.readShort();
            pixelWidth = mapWidth*16;
            pixelHeight = mapHeight*16;

            groundTiles = new byte[mapWidth][mapHeight];
            for (int y=0; y<mapWidth; ++y) {
                for (int x=0; x<mapHeight; ++x) {
                    groundTiles[y][x] = input.readByte();
                }
            }

            overlayTiles = new byte[mapWidth][mapHeight];
            for (int y=0; y<mapWidth; ++y) {
                for (int x=0; x<mapHeight; ++x) {
                    overlayTiles[y][x] = -1;
                }
            }
            si = input.readShort();
            for (int i=0; i<si; ++i) {
                short x = input.readShort();
                short y = input.readShort();
                byte t = input.readByte();
                overlayTiles[x][y] = t;
            }

            blockedTiles = new boolean[mapWidth][mapHeight];
            for (int y=0; y<mapWidth; ++y) {
                for (int x=0; x<mapHeight; ++x) {
                    blockedTiles[y][x] = input.readBoolean();
                }
            }

            si = input.readShort();
            triggers = new Point3D[si];
            for (int i=0; i<si; ++i) {
                short x = input.readShort();
                short y = input.readShort();
                byte t = input.readByte();
                if (t == 1) { // Special tile
                    triggers[i] = new Point3D(x, y, t);
                } else if (t == 0) { // Spawn tile
                    spawnX = x*16;
                    spawnY = y*16;
                    triggers[i] = new Point3D(x, y, t);
                } else if (t == 2) { // Exit tile
                    exitX = x*16;
                    exitY = y*16;
                    triggers[i] = new Point3D(x, y, t);
                }
            }

            si = input.readShort();
            items = new Point3D[si];
            for (int i=0; i<si; ++i) {
                short x = input.readShort();
                short y = input.readShort();
                byte t = input.readByte();
                items[i] = new Point3D(x, y, t);
            }

            si = input.readShort();
            gates = new Point3D[si];
            for (int i=0; i<si; ++i) {
                short x = input.readShort();
                short y = input.readShort();
                byte t = input.readByte();
                gates[i] = new Point3D(x, y, t);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try { input.close(); }
            catch (IOException e) { e.printStackTrace(); }
        }
    }
    
	/// Move the cursor by the given amount in x-axis direction.
	protected void moveCursorX(int distance) {
		int newCursorX = cursorX + distance;
        
		if (newCursorX >= 0 && newCursorX < mapWidth*16) {
			cursorX = newCursorX;
		}
		
	}
	
	/// Move the cursor by the given amount in y-axis direction.
	protected void moveCursorY(int distance) {
		int newCursorY = cursorY + distance;
        
		if (newCursorY >= 0 && newCursorY < mapHeight*16) {
			cursorY = newCursorY;
		}
		
	}
	
    /// Draw the map layers, gates and items at the given offset.
	protected void render(ImageBank g, int cx, int cy) {

		int t1x = Integer.MAX_VALUE, t1y = Integer.MAX_VALUE, t2x = Integer.MAX_VALUE, t2y = Integer.MAX_VALUE;
		int minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE, maxx = Integer.MIN_VALUE, maxy = Integer.MIN_VALUE;
		int signedx = 0, signedy = 0;
        
        Sprite locus = null;
        
		int nt1x = -cx/16;
		int nt1y = -cy/16;
        int offsetX = cx%16;
        int offsetY = cy%16;
		
        
        // Draw the ground layer
        
		for (int falseY = nt1y; falseY>=0 && falseY<mapHeight && falseY<nt1y+14+1; ++falseY) {
			int inY = 0 + (offsetY + 16*(falseY-nt1y));
			
            Sprite metrics = GameUtil.sprites[3];
			g.setClip(0, inY, 176, metrics.height);
            
			for (int falseX = nt1x; falseX>=0 && falseX<mapWidth && falseX<nt1x+12; ++falseX) {
				byte tile = groundTiles[falseX][falseY];
                
				if (tile >= 0) {
					signedx = 0;
					signedy = tile*16;
                    locus = metrics;
                    locus.offsetX = signedx;
                    locus.offsetY = signedy;
                    int draw = GameUtil.sprites[3].sheet;
					int inX = 0 + (offsetX + 16*(falseX-nt1x));
					
                    try {
                        g.drawImageClipped(GameUtil.spriteIndex[draw], inX, inY, GameUtil.sprites[3].width, GameUtil.sprites[3].height, -GameUtil.sprites[3].offsetX, -GameUtil.sprites[3].offsetY);
                    } catch (Exception e) { e.printStackTrace(); }
				}
				
			}
			
		}
        
        // Draw the overlay layer
		
		for (int falseY = nt1y; falseY>=0 && falseY<mapHeight && falseY<nt1y+14+1; ++falseY) {
            
			for (int falseX = nt1x; falseX>=0 && falseX<mapWidth && falseX<nt1x+12; ++falseX) {
				byte overlay = overlayTiles[falseX][falseY];
                
				if (overlay >= 0) {
					signedx = 0;
					signedy = overlay*16;
                    locus = GameUtil.sprites[3];
                    locus.offsetX = signedx;
                    locus.offsetY = signedy;
                    int draw = GameUtil.sprites[3].sheet;
					int inX = 0 + (offsetX + 16*(falseX-nt1x));
					int inY = 0 + (offsetY + 16*(falseY-nt1y));
					
					g.setClip(inX, inY, locus.width, locus.height);
					g.drawImageClipped(GameUtil.spriteIndex[draw], inX, inY, GameUtil.sprites[3].width, GameUtil.sprites[3].height, -GameUtil.sprites[3].offsetX, -GameUtil.sprites[3].offsetY);
				}
                
                int gate = -1;
                for (int i=0; i<gates.length; ++i) {
                    if (gates[i].x == falseX && gates[i].y == falseY) {
                        gate = gates[i].z;
                    }
                }
                
                // Closed gate sprite 74, open gate sprite 75
                if (gate >= 1) {
                    GameUtil.drawSprite(g, 0 + (offsetX + 16*(falseX-nt1x)), 0 + (offsetY + 16*(falseY-nt1y)), 74);
                } else if (gate == 0) {
                    GameUtil.drawSprite(g, 0 + (offsetX + 16*(falseX-nt1x)), 0 + (offsetY + 16*(falseY-nt1y)), 75);
                }
                
                // Item sprites start at 76
                for (int i=0; i<items.length; ++i) {
                    if (items[i].x == falseX && items[i].y == falseY) {
                        int t = items[i].z;
                        
                        if (t >= 0 && revealed[step][t]) {
                            locus = GameUtil.sprites[76 + t];
                            GameUtil.drawSprite(g, 0 + (offsetX + 16*(falseX-nt1x)) - locus.width + 16, 0 + (offsetY + 16*(falseY-nt1y)) - locus.height + 16, 76 + t);
                        }
                    }
                }

			}
			
		}
		
	}
    
    /// @return Map height in pixels
    protected int getPixelHeight() {
        return pixelHeight;
    }
    
    /// @return Map width in pixels
    protected int getPixelWidth() {
        return pixelWidth;
    }
    
    /// Return paused state
	protected boolean isPaused() {
		return paused;
	}
	
    /// Set paused state
	protected void setPaused(boolean newPaused) {
        paused = newPaused;
	}
	
    /// Return score
	protected int getScore() {
		return score;
	}
	
    /// Set score
	protected void setScore(int newScore) {
        score = newScore;
	}
    
    /// Return stage state
    protected int getStep() {
        return step;
    }
    
    /// Return identifies the purpose of this stage
    protected int getMapNumber() {
        return mapNumber;
    }
    
    /// Performs actions keyed by an item, NPC, mob or boss
    protected void handleKey(int key) {
        switch (mapNumber) {
            case 0:
                switch (step) {
                    case 0:
                        switch (key) {
                            case 5:
                                ++step;
                                game.unlockStage(1);
                                updateRevealed();
                                break;
                            default: // Do nothing
                                break;
                        }
                        break;
                    case 1:
                        switch (key) {
                            case 5:
                                QuestGame game = this.game.getGame();
                                // Allow user to continue when party members complete.
                                boolean[] recruited = game.recruited;
                                if (recruited[0] && recruited[1] && recruited[2] && recruited[3] && recruited[4]) {
                                    step = 3;
                                    game.camera.setDirection(1);
                                    this.game.getStage(1).setStep(10);
                                }
                                break;
                            default:
                                if (key < 5) {
                                    this.game.getGame().addToParty(key);
                                }
                                break;
                        }
                        break;
                    case 4:
                    case 5:
                    case 6:
                        switch (key) {
                            case 5:
                                ++step;
                                updateRevealed();
                                break;
                            default:
                                if (key < 5) {
                                    this.game.getGame().addToParty(key);
                                }
                                break;
                        }
                        break;
                    case 7:
                        switch (key) {
                            case 12: {
                                QuestGame game = this.game.getGame();
                                game.setState(3);
                                game.battleScreen.setSlotOrder(1, 1, 1);
                                game.battleScreen.initBattle();
                                setItem(new Point3D(1, 3), (byte)-1);
                                setItem(new Point3D(2, 3), (byte)-1);
                                setItem(new Point3D(3, 3), (byte)-1);
                                ++step;
                                break;
                            }
                            default:
                                if (key < 5) {
                                    this.game.getGame().addToParty(key);
                                }
                                break;
                        }
                        break;
                    case 8:
                        switch (key) {
                            case 12: {
                                QuestGame game = this.game.getGame();
                                game.setState(3);
                                game.battleScreen.setSlotOrder(1, 1, 1);
                                game.battleScreen.initBattle();
                                setItem(new Point3D(1, 2), (byte)-1);
                                setItem(new Point3D(2, 2), (byte)-1);
                                setItem(new Point3D(3, 2), (byte)-1);
                                ++step;
                                break;
                            }
                            default:
                                if (key < 5) {
                                    this.game.getGame().addToParty(key);
                                }
                                break;
                        }
                        break;
                    case 9:
                        switch (key) {
                            case 11: {
                                QuestGame game = this.game.getGame();
                                game.setState(3);
                                game.battleScreen.setSlotOrder(1, 0, 1);
                                game.battleScreen.initBattle();
                                setItem(new Point3D(1, 2), (byte)-1);
                                setItem(new Point3D(3, 2), (byte)-1);
                                ++step;
                                break;
                            }
                        }
                        switch (key) {
                            default:
                                if (key < 5) {
                                    this.game.getGame().addToParty(key);
                                }
                                break;
                        }
                        break;
                    case 10:
                        this.game.unlockStage(5);
                        this.game.enterStage(5);
                        break;
                    default:
                        switch (key) {
                            default:
                                if (key < 5) {
                                    this.game.getGame().addToParty(key);
                                }
                                break;
                        }
                }
                break;
			case 1:
                switch (step) {
                    case 1:
                        switch (key) {
                            case 0:
                                game.getGame().markRecruited(0);
                                advancePending = true;
                                break;
                            default: // Do nothing
                                break;
                        }
                        break;
                    case 2:
                        switch (key) {
                            case 1:
                                ++step;
                                updateRevealed();
                                break;
                            default: // Do nothing
                                break;
                        }
                        break;
                    case 3: // Devil spear
                        switch (key) {
                            case 1: {
                                QuestGame game = this.game.getGame();
                                if (game.party[0].removeItemByName("devil spear", true)) {
                                    game.markRecruited(1);
                                    ++step;
                                    updateRevealed();
                                    game.camera.setDirection(1);
                                    this.game.getStage(2).step = 3;
                                    advancePending = true;
                                }
                                break;
                            }
                            case 6: {
                                game.unlockStage(2);
                                break;
                            }
                            default: // Do nothing
                                break;
                        }
                        break;
                    case 6:
                        switch (key) {
                            case 2:
                                ++step;
                                updateRevealed();
                                break;
                            default: // Do nothing
                                break;
                        }
                        break;
                    case 7: // Lying mirror
                        switch (key) {
                            case 2: {
                                QuestGame game = this.game.getGame();
                                if (game.party[0].removeItemByName("lying mirror", true)) {
                                    game.markRecruited(2);
                                    ++step;
                                    updateRevealed();
                                    game.camera.setDirection(1);
                                    this.game.getStage(2).step = 5;
                                    advancePending = true;
                                }
                                break;
                            }
                            case 9: {
                                game.unlockStage(4);
                                break;
                            }
                            default: // Do nothing
                                break;
                        }
                        break;
                    case 10: {
                        this.game.getStage(0).setStep(4);
                        QuestGame game = this.game.getGame();
                        game.setState(3);
                        game.battleScreen.setSlotOrder(1, 1, 1);
                        game.battleScreen.initBattle();
                        break;
                    }
                    default: // Do nothing
                        break;
                }
				break;
			case 2:
                switch (step) {
                    case 3:
                        switch (key) {
                            case 3: {
                                QuestGame game = this.game.getGame();
                                game.setState(3);
                                game.battleScreen.setSlotOrder(1, 8, 1);
                                game.battleScreen.initBattle();
                                ++step;
                                break;
                            }
                            default: // Do nothing
                                break;
                        }
                        break;
                    case 4:
                        switch (key) {
                            case 3:
                                game.getGame().markRecruited(3);
                                advancePending = true;
                                this.game.getStage(1).setStep(6);
                                break;
                            default: // Do nothing
                                break;
                        }
                        // Falls through to the gem stone check
					case 5: // Gem stone
                        switch (key) {
                            case 4: {
                                QuestGame game = this.game.getGame();
                                if (game.party[0].removeItemByName("gem stone", true)) {
                                    ++step;
                                    updateRevealed();
                                    game.camera.setDirection(1);
                                } else {
                                    game.world.getStage(3).setStep(3);
                                    this.game.unlockStage(3);
                                }
                                break;
                            }
                            default: // Do nothing
                                break;
                        }
                        break;
                    case 6: // Gem stone
                        switch (key) {
                            case 4: {
                                QuestGame game = this.game.getGame();
                                if (game.party[0].removeItemByName("gem stone", true)) {
                                    ++step;
                                    updateRevealed();
                                    game.camera.setDirection(1);
                                } else {
                                    game.world.getStage(3).setStep(5);
                                }
                                break;
                            }
                            default: // Do nothing
                                break;
                        }
                        break;
                    case 7: // Gem stone
                        switch (key) {
                            case 4: {
                                QuestGame game = this.game.getGame();
                                if (game.party[0].removeItemByName("gem stone", true)) {
                                    game.world.getStage(3).setStep(3);
                                    game.markRecruited(4);
                                    ++step;
                                    updateRevealed();
                                    game.camera.setDirection(1);
                                } else {
                                    game.world.getStage(3).setStep(7);
                                }
                                break;
                            }
                            default: // Do nothing
                                break;
                        }
                        break;
                    default: // Do nothing
                        break;
                }
				break;
			case 3:
                switch (key) {
                    case 10: {
                        QuestGame game = this.game.getGame();
                        game.setState(3);
                        game.battleScreen.setSlotOrder(4, 4, 4);
                        game.battleScreen.initBattle();
                        game.world.currentStage().setItemAtPixel(game.camera.getTargetPosition(), (byte)-1);
                        break;
                    }
                    default: // Do nothing
                        break;
                } 
				break;
			case 4:
				break;
			case 5:
                switch (step) {
                    case 1:
                        if (key == 11) {
                            QuestGame game = this.game.getGame();
                            game.setState(3);
                            game.battleScreen.setSlotOrder(1, 0, 1);
                            game.battleScreen.initBattle();
                            step = 2;
                        }
                        break;
                    case 2:
                        if (key == 11) {
                            this.game.getGame().setState(8);
                        }
                        break;
                    default: // Do nothing
                        break;
                }
				break;
		}
    }
    
    /// Sets the item at a tile position, adding an entry if none exists
    protected void setItem(Point3D position, byte item) {
        int length = items.length;
        int i = 0;
        int newX = position.x;
        int newY = position.y;
        
        for (; i<length; ++i) {
            if (items[i].x == newX && items[i].y == newY) {
                items[i].z = item;
                break;
            }
        }
        
        if (i == length) {
            Point3D[] array = new Point3D[length+1];
            System.arraycopy(items, 0, array, 0, length);
            items = array;
            items[length] = new Point3D(newX, newY, item);
        }
    }
    
    /// Sets an item by pixel location
    protected void setItemAtPixel(Point3D position, byte item) {
        int ptx = position.x / 16;
        int pty = position.y / 16;
        
        setItem(new Point3D(ptx, pty), item);
    }

    /// Retrieves the message for a key and step, falling back to the step 0 message
    protected String getMessage(int mapNumber, int step) {
        String response = "";
        
        for (int i = 0; i < messages.length; i++) {
            if (messages[i] != null &&
                messages[i].cost2 == mapNumber &&
                messages[i].value == step) {

                response = messages[i].label;
                break;
            }
        }
        
        if (response == "") {
            for (int i = 0; i < messages.length; i++) {
                if (messages[i] != null &&
                    messages[i].cost2 == mapNumber &&
                    messages[i].value == 0) {

                    response = messages[i].label;
                    break;
                }
            }
        }
        
        return response;
    }
    
    /// Sets the saved stage number
    protected void setSavedStage(int s) {
        savedStage = s;
    }
    
    /// @return Saved stage number
    protected int getSavedStage() {
        return savedStage;
    }
    
    protected void setStep(int newStep) {
        step = newStep;
    }
	
}
