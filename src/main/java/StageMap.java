/*
 * Holds one stage of the game world: its tile layers, blocked grid, trigger tiles, characters,
 * chests and step-keyed messages, plus the event rules that move the stage from step to step.
 * loadMap reads the binary layout from the resource "/N.map", where N is the map number, and
 * loadStage reads the message text from "/N" and then fills the revealed table. The characters,
 * chests, triggers and tile arrays stay null until loadMap runs, so it must come before isBlocked,
 * render or any lookup. Pixel positions are turned into tiles by dividing by 16. runEvent reacts
 * to a key by changing this or other stages' steps, unlocking stages, recruiting party members or
 * starting battles through the owning world and its game.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Image;

/// A game stage object with respect to the game world.
public class StageMap {
    /// The scenery of this stage's battles
    private int battleScenery = 0;
    
    /// Identifies the purpose of this stage
    private int mapNumber = 0;
    
	/// Owning world
	private WorldMap world = null;
	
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
	
	/// The hero's direction on entering the stage
    private int entryDirection = 0;
    
	/// Ground tiles for current stage
    private byte[][] groundTiles = null;
    
	/// The overlay tiles for the current stage
    private byte[][] overlayTiles = null;
    
	/// Blocked tile grid for current stage.
	private boolean[][] blockedTiles = null;
    
    /// Indicates special tiles
    private Point3D[] triggers = null;
    
    /// Indicates character locations
    public Point3D[] characters = null;
    
    /// Indicates chest locations
    public Point3D[] chests = null;
    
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
    
    /// Random encounters happen here
	private boolean encounters = false;
    
    /// @return X coordinate of spawn tile
    public int getSpawnX() { return spawnX; }
    
    /// @return Y coordinate of spawn tile
    public int getSpawnY() { return spawnY; }
    
    /// @return X coordinate of exit tile
    public int getExitX() { return exitX; }
    
    /// @return Y coordinate of exit tile
    public int getExitY() { return exitY; }
    
    /// Construct a game stage.
	protected StageMap(WorldMap world, int mapNumber) {
		// Only the owner and map number are stored here; every map array stays null until loadMap
		// runs, and the messages stay empty until loadStage runs.
		this.world = world;
        this.mapNumber = mapNumber;
	}
	
    /// Test block state of coordinate at a position.
	/// @param tx Coordinate
	/// @param ty Coordinate
	/// @return Block state
	protected boolean isBlocked(int tx, int ty) {
        // Starts false, so a tile that is in range and has no block, character or chest is
        // reported as walkable.
        boolean blocked = false;
        
		// Anything outside the pixel area counts as blocked. The bounds are strict, so for a
		// 10-tile-wide map x = 160 is blocked and x = 159 is not.
		if (tx < 0 || ty < 0 || tx >= pixelWidth || ty >= pixelHeight) {
			blocked = true;
		}
		else {
			// Pixel to tile: x = 40 gives tile 2, since each tile is 16 pixels wide.
			int ptx = tx / 16;
			int pty = ty / 16;
			
			// A character only blocks if getCharacterAt reports it, which requires the character
			// to be revealed at the current step. Any chest blocks, open (type 0) or closed,
			// because only -1 counts as "no chest".
			try {
				// Lookup tile block, characters and chests
                blocked =
                    blockedTiles[ptx][pty] ||
                    getCharacterAt(new Point3D(tx, ty)) != -1 ||
                    getChestAt(new Point3D(tx, ty)) != -1;
			}
			catch (Exception e) { }
		}
			
		return blocked;
		
    }
    
    /// @return True if special
	protected boolean isSpecialTileAt(int tx, int ty) {
        // Positions outside the map return false without looking at the triggers.
        boolean result = false;
        
		// The test here uses > rather than >=, so x equal to pixelWidth still reaches the trigger
		// scan; it then only matches a trigger placed one tile past the right edge.
		if (tx < 0 || ty < 0 || tx > pixelWidth || ty > pixelHeight) {
			result = false;
		}
		else {
			int ptx = tx / 16;
			int pty = ty / 16;
			
			// Every trigger is checked and the last one on the tile decides the result. Only type
			// 1 counts as special, while spawn (0) and exit (2) tiles give false.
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
        // The message resource is named by the map number alone, so map 3 reads "/3". Its text is
        // split into lines by parseMessages.
        parseMessages(GameUtil.readStream(this.getClass().getResourceAsStream("/" + mapNumber + "")));
        
        // Must come after parsing, because the revealed table is built from the parsed messages.
        updateRevealed();
        
        // Writes the current step to standard output as a trace.
        System.out.println(step);
    }
    
    /// Reset the game map progress
    protected void reset() {
        // Applies any deferred step increase first, then drops the messages. The revealed table is
        // not cleared, so keys revealed earlier stay visible.
        advanceStep();
        
        messages = new ItemInfo[35];
    }
    
    /// Advance the step if an advance is pending.
    protected void advanceStep() {
        // runEvent sets advancePending after some recruitments, so the step only moves when this
        // is called (for example through reset). Calling it twice in a row advances only once.
        if (advancePending) {
            advancePending = false;
            ++step;
        }
    }
    
    /// Set the messages for this stage map.
	private void parseMessages(String s) {
        
        /// Counter object
        int counter = 0;
        
        // Character position inside the current line while its fields are cut out.
        int index = 0;
        
        // Each line of the resource is one message in the form "key|step|text".
        Enumeration messageList = GameUtil.splitString(s, '\n');
        
        // The array has 35 slots, so a resource with more than 35 lines throws
        // ArrayIndexOutOfBoundsException from the assignment below.
        for (int i=0; messageList.hasMoreElements(); ++i) {
			// Every message is tagged with this map number, which updateRevealed compares against
			// mapNumber.
			messages[i] = new ItemInfo();
            
			messages[i].stage = this.mapNumber;
			
			// Worked example: the line "4|2|Hello" gives key 4, step 2 and text "Hello". The text
			// may itself contain '|', because it runs to the end of the line.
			String message = messageList.nextElement().toString();
            
            index = 0;
            // If a line has no '|', indexOf returns -1 and substring throws, so each line needs
            // both separators. A non-numeric key or step makes parseInt throw
            // NumberFormatException.
            int end = message.indexOf('|', index);
            messages[i].key = Integer.parseInt(message.substring(index, end));
            
            index = end+1;
            end = message.indexOf('|', index);
            messages[i].step = Integer.parseInt(message.substring(index, end));
            
            index = end+1;
            end = message.length();
            messages[i].text = message.substring(index, end);
            
        }
		
	}
    
    /// Load the state of revealed messages
    protected void updateRevealed() {
        // Only sets entries to true and never clears them, so repeated calls add to what is
        // revealed. The step is used as the first index (0 to 34) and the key as the second (0 to
        // 14); values outside these ranges throw.
        for (int i = 0; i < messages.length; i++) {
            // A message for the current step reveals its own key at that step. runEvent calls this
            // after most step changes, so characters tied to the new step appear.
            if (messages[i] != null &&
                messages[i].stage == mapNumber &&
                messages[i].step == step) {
                
                revealed[messages[i].step][messages[i].key] = true;
                
                // On map 0, any message matching the current step also reveals keys 0 to 5 for all
                // 35 steps.
                if (mapNumber == 0) {
                    for (int s = 0; s<35; ++s) {
                        for (int o = 0; o<6; ++o) {
                            revealed[s][o] = true;
                        }
                    }
                }
            }
            
            // A step-0 message marks its key as revealed at every step, so such a character is
            // visible for the whole stage. This test does not check the stage number.
            if (messages[i] != null &&
                messages[i].step == 0) {
                
                for (int s = 0; s<35; ++s) {
                    revealed[s][messages[i].key] = true;
                }
            }
        }
    }
    
    /// @return Character at the pixel position, or -1 if none or not revealed
    protected int getCharacterAt(Point3D at) {
        // Result stays -1 when no character entry sits on the tile.
        int result = -1;
        // Pixel to tile: (40, 20) becomes tile (2, 1).
        int ptx = at.x / 16;
        int pty = at.y / 16;
        
        // If several entries share a tile, the last one wins. Entries set to -1 by setCharacter
        // return -1 here and so count as absent.
        for (int i=0; i<characters.length; ++i) {
            if (characters[i].x == ptx && characters[i].y == pty) {
                result = characters[i].z;
            }
        }
        
        // The character type is used as the key into the revealed row for the current step, so a
        // type must be below 15. An unrevealed character counts as absent for both blocking and
        // event lookup.
        if (result != -1 && !revealed[step][result]) {
            result = -1;
        }
        
        return result;
    }
    
    /// @return Type of chest or else -1
    protected int getChestAt(Point3D at) {

        // -1 means no chest. render draws 0 as an open chest and 1 or more as a closed one.
        int result = -1;
        int ptx = at.x / 16;
        int pty = at.y / 16;
        
        // The last chest listed on the tile decides the returned type.
        for (int i=0; i<chests.length; ++i) {
            if (chests[i].x == ptx && chests[i].y == pty) {
                result = chests[i].z;
            }
        }
        
        return result;
    }
    
    /// Open the chest next to a pixel position in the given direction.
    /// @return Always -1
    protected int openChest(int tx, int ty, int direction) {
        
        // Never changed below, so the return value carries no information about the chest's
        // contents.
        int result = -1;
        // The tile under the pixel position is computed first and then moved one tile in the given
        // direction.
        int ptx = tx / 16;
        int pty = ty / 16;
        
        // 0 up, 1 down, 2 left, 3 right
        if (direction == 0) { --pty; }
        else if (direction == 1) { ++pty; }
        // The second if is separate from the first pair, so directions 0 and 1 only change the row
        // and 2 and 3 only change the column. For example, pixel (40, 20) facing 3 targets tile
        // (3, 1).
        if (direction == 2) { --ptx; }
        else if (direction == 3) { ++ptx; }
        
        // Every chest on the target tile becomes type 0, which render draws as open. Calling this
        // again on an open chest leaves it open.
        for (int i=0; i<chests.length; ++i) {
            if (chests[i].x == ptx && chests[i].y == pty) {
                chests[i].z = 0;
            }
        }
        
        return result;
    }
    
    /**
     * Reads the stage layout. Each tile grid is stored column by column (all y values for x = 0,
     * then x = 1, and so on), and each list is a short count followed by (short x, short y, byte
     * type) records.
     */
    protected void loadMap() {
        DataInputStream input = null;
        // Map 2 reads "/2.map".
        String name = "/" + mapNumber + ".map";

        try {
            // getResourceAsStream returns null for a missing resource. The stream is then empty of
            // data, and the first read throws outside the IOException handler.
            input = new DataInputStream(this.getClass().getResourceAsStream(name));
            // Reused as the record count for the overlay, trigger, character and chest lists in
            // turn.
            short count;
        
            mapWidth = input.readShort();
            mapHeight = input.readShort();
            // Pixel sizes are tiles times 16; an 11 by 14 map gives 176 by 224 pixels.
            pixelWidth = mapWidth*16;
            pixelHeight = mapHeight*16;

            // Ground bytes are read for every cell. render skips negative values, so a negative
            // byte leaves that cell blank.
            groundTiles = new byte[mapWidth][mapHeight];
            for (int x=0; x<mapWidth; ++x) {
                for (int y=0; y<mapHeight; ++y) {
                    groundTiles[x][y] = input.readByte();
                }
            }

            // Every overlay cell starts at -1, which render treats as empty. Only cells listed in
            // the sparse list below get a tile.
            overlayTiles = new byte[mapWidth][mapHeight];
            for (int x=0; x<mapWidth; ++x) {
                for (int y=0; y<mapHeight; ++y) {
                    overlayTiles[x][y] = -1;
                }
            }
            // An overlay record outside the grid throws ArrayIndexOutOfBoundsException, which is
            // not an IOException.
            count = input.readShort();
            for (int i=0; i<count; ++i) {
                short x = input.readShort();
                short y = input.readShort();
                byte t = input.readByte();
                overlayTiles[x][y] = t;
            }

            // One boolean per cell, in the same column-by-column order as the ground layer.
            blockedTiles = new boolean[mapWidth][mapHeight];
            for (int x=0; x<mapWidth; ++x) {
                for (int y=0; y<mapHeight; ++y) {
                    blockedTiles[x][y] = input.readBoolean();
                }
            }

            count = input.readShort();
            // Triggers are kept in tile units, while spawn and exit are also stored as pixel
            // positions (tile times 16).
            triggers = new Point3D[count];
            for (int i=0; i<count; ++i) {
                short x = input.readShort();
                short y = input.readShort();
                byte t = input.readByte();
                // A record whose type is not 0, 1 or 2 leaves its slot null, and isSpecialTileAt
                // reads the x field of every slot.
                if (t == 1) { // Special tile
                    triggers[i] = new Point3D(x, y, t);
                } else if (t == 0) { // Spawn tile
                    // If the file lists several spawn tiles, the last one sets the spawn position;
                    // exit tiles work the same way.
                    spawnX = x*16;
                    spawnY = y*16;
                    triggers[i] = new Point3D(x, y, t);
                } else if (t == 2) { // Exit tile
                    exitX = x*16;
                    exitY = y*16;
                    triggers[i] = new Point3D(x, y, t);
                }
            }

            count = input.readShort();
            // Character types index both the revealed table and sprite 76 plus the type, so they
            // must fit both.
            characters = new Point3D[count];
            for (int i=0; i<count; ++i) {
                short x = input.readShort();
                short y = input.readShort();
                byte t = input.readByte();
                characters[i] = new Point3D(x, y, t);
            }

            count = input.readShort();
            // Chest types follow the getChestAt convention: 0 is open, 1 or more is closed, -1 is
            // none.
            chests = new Point3D[count];
            for (int i=0; i<count; ++i) {
                short x = input.readShort();
                short y = input.readShort();
                byte t = input.readByte();
                chests[i] = new Point3D(x, y, t);
            }

        } catch (IOException e) {
            // A read error is only printed, so any arrays not yet read keep their earlier values
            // or stay null.
            e.printStackTrace();
        }
        finally {
            // If the stream was never created, input is null here and this throws
            // NullPointerException.
            try { input.close(); }
            catch (IOException e) { e.printStackTrace(); }
        }
    }
    
	/// Move the cursor by the given amount in x-axis direction.
	protected void moveCursorX(int distance) {
		// A move is ignored entirely when it would leave the map, rather than being clamped to the
		// edge.
		int newCursorX = cursorX + distance;
        
		// Valid range is 0 up to but not including the pixel width; for mapWidth 10 that is 0 to
		// 159.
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
	
    /// Draw the map layers, chests and characters at the given offset.
	protected void render(ImageBank g, int cx, int cy) {

        // Reused for each tile; it always points at a shared entry of GameUtil.sprites, so its
        // offset fields are changed in place.
        Sprite sprite = null;
        
		// cx and cy are the screen position of the map's top-left corner. With cx = -40, firstX =
		// 40 / 16 = 2 and offsetX = -40 % 16 = -8, so column 2 starts at x = -8 and column 3 at x
		// = 8.
		int firstX = -cx/16;
		int firstY = -cy/16;
        int offsetX = cx%16;
        int offsetY = cy%16;
		
        
        // Draw the ground layer
        
		for (int tileY = firstY; tileY>=0 && tileY<mapHeight && tileY<firstY+14+1; ++tileY) {
			// Row top on screen: the sub-tile offset plus 16 pixels for each row after the first
			// visible one.
			int inY = 0 + (offsetY + 16*(tileY-firstY));
			
            // Sprite 3 is the tile sheet. Its offsetY selects the tile row, tile number times 16,
            // so tile 5 is taken from y = 80 on the sheet.
            Sprite metrics = GameUtil.sprites[3];
			// Clips to one 176-pixel-wide row so that only one tile height of the sheet shows
			// below the draw position.
			g.setClip(0, inY, 176, metrics.height);
            
			// At most 12 columns (192 pixels) are drawn, so a 176-pixel view is covered even when
			// offsetX shifts the first column partly off screen. The loop stops at the first
			// column outside the map.
			for (int tileX = firstX; tileX>=0 && tileX<mapWidth && tileX<firstX+12; ++tileX) {
				// The grids are indexed [x][y], matching the order used by loadMap.
				byte tile = groundTiles[tileX][tileY];
                
				// Negative ground values are skipped, leaving that spot undrawn.
				if (tile >= 0) {
                    sprite = metrics;
                    sprite.offsetX = 0;
                    // Sets the shared sprite's sheet offset, which is then passed negated so the
                    // chosen tile lands at (inX, inY).
                    sprite.offsetY = tile*16;
                    // Index of the sheet image within GameUtil.spriteIndex.
                    int sheet = GameUtil.sprites[3].sheet;
					// Column left on screen, worked the same way as inY.
					int inX = 0 + (offsetX + 16*(tileX-firstX));
					
                    // A failing draw is printed and the loop moves on to the next tile.
                    try {
                        // Width and height come from the tile sprite, and the negated offsets move
                        // the sheet up so the selected tile appears inside the clip.
                        g.drawImageClipped(GameUtil.spriteIndex[sheet], inX, inY, GameUtil.sprites[3].width, GameUtil.sprites[3].height, -GameUtil.sprites[3].offsetX, -GameUtil.sprites[3].offsetY);
                    } catch (Exception e) { e.printStackTrace(); }
				}
				
			}
			
		}
        
        // Draw the overlay layer
		
		for (int tileY = firstY; tileY>=0 && tileY<mapHeight && tileY<firstY+14+1; ++tileY) {
            
			// Overlay, chests and characters are drawn in one pass after the whole ground layer,
			// so they always appear on top of every ground tile.
			for (int tileX = firstX; tileX>=0 && tileX<mapWidth && tileX<firstX+12; ++tileX) {
				// -1 is the empty value set by loadMap.
				byte overlay = overlayTiles[tileX][tileY];
                
				// Same sheet and tile-row lookup as the ground layer, but clipped to a single
				// tile.
				if (overlay >= 0) {
                    // Sprite 3 is the same tile sheet used for the ground layer.
                    sprite = GameUtil.sprites[3];
                    // Column 0 of the sheet.
                    sprite.offsetX = 0;
                    // Selects the overlay tile row.
                    sprite.offsetY = overlay*16;
                    // Index of the sheet image within GameUtil.spriteIndex.
                    int sheet = GameUtil.sprites[3].sheet;
					// Same screen placement as the ground tile in this cell.
					int inX = 0 + (offsetX + 16*(tileX-firstX));
					// Row top on screen for this cell.
					int inY = 0 + (offsetY + 16*(tileY-firstY));
					
					// The clip is one tile in size, so only the selected overlay tile shows.
					g.setClip(inX, inY, sprite.width, sprite.height);
					// Draws the selected overlay tile into the one-tile clip.
					g.drawImageClipped(GameUtil.spriteIndex[sheet], inX, inY, GameUtil.sprites[3].width, GameUtil.sprites[3].height, -GameUtil.sprites[3].offsetX, -GameUtil.sprites[3].offsetY);
				}
                
                // -1 means no chest in this cell.
                int chest = -1;
                // Same last-match rule as getChestAt, done here in tile coordinates.
                for (int i=0; i<chests.length; ++i) {
                    // Matches entries stored in tile units.
                    if (chests[i].x == tileX && chests[i].y == tileY) {
                        // The last chest on this tile supplies the type to draw.
                        chest = chests[i].z;
                    }
                }
                
                // Closed chest sprite 74, open chest sprite 75
                if (chest >= 1) {
                    // Drawn at the tile's top-left corner.
                    GameUtil.drawSprite(g, 0 + (offsetX + 16*(tileX-firstX)), 0 + (offsetY + 16*(tileY-firstY)), 74);
                } else if (chest == 0) {
                    // Open chests (type 0) use the second sprite.
                    GameUtil.drawSprite(g, 0 + (offsetX + 16*(tileX-firstX)), 0 + (offsetY + 16*(tileY-firstY)), 75);
                }
                
                // Character sprites start at 76
                for (int i=0; i<characters.length; ++i) {
                    // Every character on the tile is drawn, not only the last one.
                    if (characters[i].x == tileX && characters[i].y == tileY) {
                        // The character type picks both the revealed entry and the sprite.
                        int t = characters[i].z;
                        
                        // Entries removed with -1 and characters not yet revealed at the current
                        // step are not drawn.
                        if (t >= 0 && revealed[step][t]) {
                            // Looked up first so its size can align the drawing.
                            sprite = GameUtil.sprites[76 + t];
                            // Aligns the sprite's bottom-right corner with the tile's bottom-right
                            // corner. A 24 by 32 sprite therefore reaches 8 pixels left of the
                            // tile and 16 pixels above it.
                            GameUtil.drawSprite(g, 0 + (offsetX + 16*(tileX-firstX)) - sprite.width + 16, 0 + (offsetY + 16*(tileY-firstY)) - sprite.height + 16, 76 + t);
                        }
                    }
                }

			}
			
		}
		
	}
    
    /// @return Map height in pixels
    protected int getPixelHeight() {
        // Tile height times 16, set by loadMap.
        return pixelHeight;
    }
    
    /// @return Map width in pixels
    protected int getPixelWidth() {
        // Tile width times 16, set by loadMap.
        return pixelWidth;
    }
    
    /// Return whether random encounters happen here
	protected boolean hasEncounters() {
		// Only set through setEncounters and never changed by this class.
		return encounters;
	}
	
    /// Set whether random encounters happen here
	protected void setEncounters(boolean newEncounters) {
        // Stores whether random encounters happen here.
        encounters = newEncounters;
	}
	
    /// Return the hero's direction on entering the stage
	protected int getEntryDirection() {
		// Only set through setEncounters' neighbour setEntryDirection; this class never reads it.
		return entryDirection;
	}
	
    /// Set the hero's direction on entering the stage
	protected void setEntryDirection(int newEntryDirection) {
        // Stores the entry direction unchanged.
        entryDirection = newEntryDirection;
	}
    
    /// Return stage state
    protected int getStep() {
        // The step selects which messages, characters and events are active.
        return step;
    }
    
    /// Return identifies the purpose of this stage
    protected int getMapNumber() {
        // The map number also names both resource files.
        return mapNumber;
    }
    
    /// Performs actions keyed by an item, NPC, mob or boss
    protected void runEvent(int key) {
        // Event handling is chosen first by map number, then by step, then by key. Keys 0 to 4
        // stand for party members, because several branches pass any key below 5 to addToParty.
        switch (mapNumber) {
            // Map 0 runs the main flow: stage unlocks, checking that the party is complete, and
            // the battles.
            case 0:
                switch (step) {
                    // At step 0, key 5 moves to step 1 and unlocks stage 1; other keys do nothing.
                    case 0:
                        switch (key) {
                            case 5:
                                ++step;
                                world.unlockStage(1);
                                // Reveals the messages and characters belonging to the new step.
                                updateRevealed();
                                break;
                            default: // Do nothing
                                break;
                        }
                        break;
                    case 1:
                        switch (key) {
                            case 5:
                                // Key 5 at step 1 only acts once all five recruited flags are set;
                                // otherwise nothing changes.
                                QuestGame game = this.world.getGame();
                                // Allow user to continue when party members complete.
                                boolean[] recruited = game.recruited;
                                if (recruited[0] && recruited[1] && recruited[2] && recruited[3] && recruited[4]) {
                                    // Jumps straight to step 3, skipping step 2, and moves stage 1
                                    // to step 10. updateRevealed is not called here.
                                    step = 3;
                                    // Turns the hero to direction 1.
                                    game.hero.setDirection(1);
                                    // Moves stage 1 to step 10.
                                    this.world.getStage(1).setStep(10);
                                }
                                break;
                            default:
                                if (key < 5) {
                                    // Keys 0 to 4 add that member to the party while stage 0 is at
                                    // step 1.
                                    this.world.getGame().addToParty(key);
                                }
                                break;
                        }
                        break;
                    // Steps 4, 5 and 6 share one rule: key 5 advances by one, so it takes three
                    // uses of key 5 to reach step 7.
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
                                    this.world.getGame().addToParty(key);
                                }
                                break;
                        }
                        break;
                    case 7:
                        switch (key) {
                            // Starts a battle, then clears the three characters at tiles (1,3),
                            // (2,3) and (3,3) by setting them to -1, which hides them and stops
                            // them blocking.
                            case 12: {
                                QuestGame game = this.world.getGame();
                                // Switches the game to the battle state before the battle is set
                                // up.
                                game.setState(QuestGame.STATE_BATTLE);
                                game.battleScreen.setSlotOrder(1, 1, 1);
                                game.battleScreen.initBattle();
                                setCharacter(new Point3D(1, 3), (byte)-1);
                                setCharacter(new Point3D(2, 3), (byte)-1);
                                setCharacter(new Point3D(3, 3), (byte)-1);
                                // Step 8 repeats the same pattern one row higher.
                                ++step;
                                break;
                            }
                            default:
                                if (key < 5) {
                                    this.world.getGame().addToParty(key);
                                }
                                break;
                        }
                        break;
                    case 8:
                        switch (key) {
                            case 12: {
                                QuestGame game = this.world.getGame();
                                game.setState(QuestGame.STATE_BATTLE);
                                game.battleScreen.setSlotOrder(1, 1, 1);
                                game.battleScreen.initBattle();
                                // Clears the characters at tiles (1,2), (2,2) and (3,2).
                                setCharacter(new Point3D(1, 2), (byte)-1);
                                setCharacter(new Point3D(2, 2), (byte)-1);
                                setCharacter(new Point3D(3, 2), (byte)-1);
                                // Moves on to step 9.
                                ++step;
                                break;
                            }
                            default:
                                if (key < 5) {
                                    this.world.getGame().addToParty(key);
                                }
                                break;
                        }
                        break;
                    case 9:
                        switch (key) {
                            // Key 11 at step 9 starts a battle and clears two characters, leaving
                            // the middle tile (2,2) untouched.
                            case 11: {
                                QuestGame game = this.world.getGame();
                                game.setState(QuestGame.STATE_BATTLE);
                                game.battleScreen.setSlotOrder(1, 0, 1);
                                game.battleScreen.initBattle();
                                setCharacter(new Point3D(1, 2), (byte)-1);
                                setCharacter(new Point3D(3, 2), (byte)-1);
                                // Moves on to step 10.
                                ++step;
                                break;
                            }
                        }
                        // This second switch runs for every key at step 9, including right after
                        // the battle branch; key 11 is not below 5, so it adds nobody.
                        switch (key) {
                            default:
                                if (key < 5) {
                                    this.world.getGame().addToParty(key);
                                }
                                break;
                        }
                        break;
                    // At step 10 any key unlocks stage 5 and moves there.
                    case 10:
                        this.world.unlockStage(5);
                        this.world.enterStage(5);
                        break;
                    // Steps 2 and 3 (and any other step not listed) still let keys 0 to 4 join the
                    // party.
                    default:
                        switch (key) {
                            default:
                                if (key < 5) {
                                    this.world.getGame().addToParty(key);
                                }
                                break;
                        }
                }
                break;
			// Map 1 handles recruiting members 0 to 2 and the devil spear and lying mirror trades.
			case 1:
                switch (step) {
                    case 1:
                        switch (key) {
                            case 0:
                                // The step does not rise now; it rises when advanceStep is later
                                // called.
                                world.getGame().markRecruited(0);
                                // Defers the step increase until advanceStep runs.
                                advancePending = true;
                                break;
                            default: // Do nothing
                                break;
                        }
                        break;
                    case 2:
                        switch (key) {
                            // Key 1 at step 2 moves on to step 3.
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
                                QuestGame game = this.world.getGame();
                                // Only succeeds if the lead party member holds the item and it can
                                // be removed. Otherwise nothing changes and the player can try
                                // again.
                                if (game.party[0].removeItemByName("devil spear", true)) {
                                    game.markRecruited(1);
                                    ++step;
                                    updateRevealed();
                                    game.hero.setDirection(1);
                                    // Writes stage 2's step field directly, so stage 2's revealed
                                    // table is not refreshed here.
                                    this.world.getStage(2).step = 3;
                                    // Sets a second, deferred step increase on top of the one just
                                    // applied.
                                    advancePending = true;
                                }
                                break;
                            }
                            // Key 6 at step 3 unlocks stage 2 each time it is used.
                            case 6: {
                                world.unlockStage(2);
                                break;
                            }
                            default: // Do nothing
                                break;
                        }
                        break;
                    case 6:
                        switch (key) {
                            // Key 2 at step 6 moves on to step 7.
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
                                QuestGame game = this.world.getGame();
                                // Same item trade as the devil spear, but it recruits member 2 and
                                // moves stage 2 to step 5.
                                if (game.party[0].removeItemByName("lying mirror", true)) {
                                    game.markRecruited(2);
                                    ++step;
                                    updateRevealed();
                                    game.hero.setDirection(1);
                                    this.world.getStage(2).step = 5;
                                    advancePending = true;
                                }
                                break;
                            }
                            // Key 9 at step 7 unlocks stage 4 each time it is used.
                            case 9: {
                                world.unlockStage(4);
                                break;
                            }
                            default: // Do nothing
                                break;
                        }
                        break;
                    // At step 10 any key moves stage 0 to step 4 and starts a battle. This stage's
                    // own step stays 10, so the next key does the same again.
                    case 10: {
                        this.world.getStage(0).setStep(4);
                        QuestGame game = this.world.getGame();
                        game.setState(QuestGame.STATE_BATTLE);
                        game.battleScreen.setSlotOrder(1, 1, 1);
                        game.battleScreen.initBattle();
                        break;
                    }
                    default: // Do nothing
                        break;
                }
				break;
			// Map 2 handles the battle for member 3 and the gem stone trades, which also move
			// stage 3's step.
			case 2:
                switch (step) {
                    case 3:
                        switch (key) {
                            // Key 3 at step 3 starts a battle and moves on to step 4.
                            case 3: {
                                QuestGame game = this.world.getGame();
                                game.setState(QuestGame.STATE_BATTLE);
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
                                // Recruits member 3, defers a step increase, and moves stage 1 to
                                // step 6.
                                world.getGame().markRecruited(3);
                                advancePending = true;
                                // Moves stage 1 to step 6.
                                this.world.getStage(1).setStep(6);
                                break;
                            default: // Do nothing
                                break;
                        }
                        // Falls through to the gem stone check
					case 5: // Gem stone
                        // Reached at step 5, and also at step 4 by falling through. At step 4 the
                        // key is usually 3 and does nothing here; key 4 at step 4 runs the gem
                        // check.
                        switch (key) {
                            case 4: {
                                QuestGame game = this.world.getGame();
                                // With the gem stone the stage advances; without it, stage 3 is
                                // set to step 3 and unlocked so the stone can be found there.
                                if (game.party[0].removeItemByName("gem stone", true)) {
                                    ++step;
                                    updateRevealed();
                                    game.hero.setDirection(1);
                                } else {
                                    // Sets stage 3's step to 3 through the game's world reference.
                                    game.world.getStage(3).setStep(3);
                                    // Unlocks stage 3.
                                    this.world.unlockStage(3);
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
                                QuestGame game = this.world.getGame();
                                // Same trade as step 5. Without the stone, stage 3 is only set to
                                // step 5 and is not unlocked again here.
                                if (game.party[0].removeItemByName("gem stone", true)) {
                                    ++step;
                                    updateRevealed();
                                    game.hero.setDirection(1);
                                } else {
                                    // Sets stage 3's step to 5.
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
                                QuestGame game = this.world.getGame();
                                // The third gem stone recruits member 4 and sets stage 3 back to
                                // step 3. Without the stone, stage 3 is set to step 7.
                                if (game.party[0].removeItemByName("gem stone", true)) {
                                    game.world.getStage(3).setStep(3);
                                    game.markRecruited(4);
                                    ++step;
                                    updateRevealed();
                                    game.hero.setDirection(1);
                                } else {
                                    // Sets stage 3's step to 7.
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
			// Map 3 ignores the step: key 10 always starts a battle.
			case 3:
                switch (key) {
                    case 10: {
                        QuestGame game = this.world.getGame();
                        game.setState(QuestGame.STATE_BATTLE);
                        // Sets up the battle with slot order 4, 4, 4.
                        game.battleScreen.setSlotOrder(4, 4, 4);
                        game.battleScreen.initBattle();
                        // Clears the character at the hero's target pixel position in whichever
                        // stage is current, so the defeated one disappears and no longer blocks.
                        game.world.currentStage().setCharacterAtPixel(game.hero.getTargetPosition(), (byte)-1);
                        break;
                    }
                    default: // Do nothing
                        break;
                } 
				break;
			// Map 4 has no events.
			case 4:
				break;
			// Map 5 holds the last two events: a battle at step 1 and the switch to the ending at
			// step 2.
			case 5:
                switch (step) {
                    case 1:
                        // Key 11 at step 1 starts a battle and sets step 2.
                        if (key == 11) {
                            QuestGame game = this.world.getGame();
                            game.setState(QuestGame.STATE_BATTLE);
                            game.battleScreen.setSlotOrder(1, 0, 1);
                            game.battleScreen.initBattle();
                            step = 2;
                        }
                        break;
                    case 2:
                        // Key 11 at step 2 switches the game to the ending state.
                        if (key == 11) {
                            this.world.getGame().setState(QuestGame.STATE_ENDING);
                        }
                        break;
                    default: // Do nothing
                        break;
                }
				break;
		}
    }
    
    /// Sets the character at a tile position, adding an entry if none exists
    protected void setCharacter(Point3D position, byte character) {
        // Entries are matched in tile units. Writing -1 is how runEvent removes a character while
        // keeping its slot.
        int length = characters.length;
        int i = 0;
        int newX = position.x;
        int newY = position.y;
        
        // Only the first matching entry is updated; any later duplicates on the same tile keep
        // their old type.
        for (; i<length; ++i) {
            if (characters[i].x == newX && characters[i].y == newY) {
                characters[i].z = character;
                break;
            }
        }
        
        // When the loop ran to the end, no entry matched, so the array grows by one. With 3
        // characters a new tile gives an array of 4, with the new entry last.
        if (i == length) {
            Point3D[] array = new Point3D[length+1];
            // Copies the existing entries into the larger array before the new one is added.
            System.arraycopy(characters, 0, array, 0, length);
            characters = array;
            characters[length] = new Point3D(newX, newY, character);
        }
    }
    
    /// Sets a character by pixel location
    protected void setCharacterAtPixel(Point3D position, byte character) {
        // Pixel to tile: (35, 50) becomes tile (2, 3).
        int ptx = position.x / 16;
        int pty = position.y / 16;
        
        // Adds or updates the entry through the same rule as setCharacter.
        setCharacter(new Point3D(ptx, pty), character);
    }

    /// Retrieves the message for a key and step, falling back to the step 0 message
    protected String getMessage(int key, int step) {
        // Returned as is when neither search finds a message.
        String response = "";
        
        // The step parameter hides the field, so callers can ask for any step, not only the
        // current one.
        for (int i = 0; i < messages.length; i++) {
            // The first exact match wins.
            if (messages[i] != null &&
                messages[i].key == key &&
                messages[i].step == step) {

                // Takes the text and stops searching.
                response = messages[i].text;
                break;
            }
        }
        
        // Compares references: the fallback runs while response is still the initial literal,
        // meaning the first loop assigned nothing.
        if (response == "") {
            // Step-0 messages act as defaults for a key at every step.
            for (int i = 0; i < messages.length; i++) {
                if (messages[i] != null &&
                    messages[i].key == key &&
                    messages[i].step == 0) {

                    // Takes the first step-0 text for this key.
                    response = messages[i].text;
                    break;
                }
            }
        }
        
        // Either the matched text or the initial literal.
        return response;
    }
    
    /// Sets the scenery of this stage's battles
    protected void setBattleScenery(int s) {
        // Stored only; this class never reads it except through getBattleScenery.
        battleScenery = s;
    }
    
    /// @return The scenery of this stage's battles
    protected int getBattleScenery() {
        // Returns the value set by setBattleScenery, or 0.
        return battleScenery;
    }
    
    /**
     * Sets the step directly. It neither refreshes the revealed table nor clears advancePending,
     * so a pending increase still applies on the next advanceStep.
     */
    protected void setStep(int newStep) {
        step = newStep;
    }
	
}
