/*
 * Runs the front end of the game as a state machine held in state. Its screens are splash,
 * blinking title, scrolling main menu, settings, help, about, a saved notice, loading, game over
 * and play, and during play keys, ticks and drawing go to a QuestGame. onTick drives update,
 * render draws whatever state is current, and key events arrive through onKeyPressed and
 * onKeyReleased. Every state change goes through setState, which resets the dialog scroll, starts
 * or stops sounds, loads sprite sheets before play and sets a short key cooldown.
 */
import javax.microedition.lcdui.Canvas;

public class GameController implements GameScreen {

  GameLoop loop;

  /**
   * Publishes this controller through the static instance before the sprites are set up, then
   * builds a fresh game and enters the splash state through resetToTitle.
   */
  public GameController(GameLoop loop) {
    this.loop = loop;
    instance = this;
    GameUtil.initSprites();
    resetToTitle();
  }

  /**
   * Loads the sheets play needs and replaces the current QuestGame with a new one, so an unsaved
   * game is dropped; the menu calls this before both a new game and a load.
   */
  protected void startGame() {
    loadSheet(34);
    loadSheet(6);
    loadSheet(0);
    loadSheet(4);
    loadSheet(10);
    this.game = new QuestGame(this);
    game.startGame();
  }

  public void loadSheet(int sheet) {
    loop.getScreen().loadImage(GameUtil.spriteIndex[sheet]);
  }

  public void onKeyPressed(int eventKey) {
    // setState sets cooldown to 3 and update lowers it by one per tick, so presses during the
    // first three ticks after a state change are dropped instead of acting on the new screen.
    if (this.cooldown != 0) return;
    switch(this.state) {
      case 0:
      
      {
        game.handleKey(eventKey);
      }
      return;
      // On the title screen any key opens the main menu.
      case 2:
      
      {
        setState(3);
      }
      return;
      case 3:
      
      {
        // Sound 1 plays before the key is examined, so it plays for every key in the menu, even
        // unhandled ones.
        SoundManager.playSound(1, false);
        switch(eventKey) {
          case -7:
          
          {
            loop.stop();
          }
          break;
          case -6:
          case -5:
          case Canvas.KEY_NUM5:
          
          {// enter
            switch(this.menuCursor) {
              case 0:
              
              {// resume
                // Resume needs an initialized game; otherwise sound 4 plays, the same refusal
                // sound used by load and save.
                if (game.isInitialized()) transitionTo(0);
                else SoundManager.playSound(4, false);
              }
              break;
              case 1:
              
              {// new game
                // A new game rebuilds QuestGame, sets the intro state and goes through
                // transitionTo, so the loading screen is the state while setState(0) loads the
                // stage.
                startGame();
                game.setState(QuestGame.STATE_INTRO);
                transitionTo(0);
              }
              break;
              case 2:
              
              {// load
                // Load is offered only when the save check finds record 2 in the game's record
                // store; transitionTo(7) makes setState read the save before play starts.
                if (GameUtil.hasRecord("N60_EN_QuestCraft", 2)) {
                  startGame();
                  game.setState(QuestGame.STATE_PLAYING);
                  transitionTo(7);
                }
                else SoundManager.playSound(4, false);
              }
              break;
              case 3:
              
              {// save
                // Saving is refused during battle and before any game has started, matching the
                // greyed items in drawMenu.
                if (game.isInitialized() && game.getState() != QuestGame.STATE_BATTLE) {
                  game.saveGame();
                  setState(10);
                }
                else SoundManager.playSound(4, false);
              }
              break;
              case 4:
              
              {// setting
                setState(4);
              }
              break;
              case 5:
              
              {// help
                setState(5);
              }
              break;
              case 6:
              
              {// about
                setState(6);
              }
              break;
              case 7:
              
              {// exit
                loop.stop();
              }
              break;
            }
          }
          break;
          case -2:
          case Canvas.KEY_NUM8:
          
          {// down
            // Three items are shown, menuTop to menuBottom, and the window shifts by one when the
            // cursor passes its edge, so menuBottom - menuTop stays 2; with cursor 3, top 1 and
            // bottom 3, down gives cursor 4, top 2, bottom 4.
            menuCursor++;
            // On the last item the cursor is clamped back to 7, which is not past menuBottom 7, so
            // the window stays on items 5 to 7.
            if (menuCursor > menuItems.length - 1) {
              menuCursor = menuItems.length - 1;
            }
            if (menuCursor > menuBottom) {
              menuBottom++;
              menuTop++;
            }
          }
          break;
          case -1:
          case Canvas.KEY_NUM2:
          
          {// up
            menuCursor--;
            // Up from cursor 1 with top 1 gives cursor 0 and shifts the window to items 0 to 2; at
            // 0 the cursor stays put.
            if (menuCursor < 0) {
              menuCursor = 0;
            }
            if (menuCursor < menuTop) {
              menuBottom--;
              menuTop--;
            }
          }
          break;
        }
      }
      // This is a break, not a return, so menu keys also reach the shared switch below, where the
      // back key calls setState(3) after loop.stop() and up and down may change dialogScroll.
      break;
      case 4:
      
      {
        switch(eventKey) {
          case -7:
          
          {
            // Back from settings stores the flags through the game and returns to the menu; with
            // no game the key does nothing.
            if (game != null) {
              game.saveFlags();
              setState(3);
            }
          }
          return;
          
          case -6:
          case -5:
          case Canvas.KEY_NUM5:
          
          {
            settingCursor = 0;
            if (settingCursor == 0) {
              // Confirm toggles the sound setting, and drawSettings reads it back on the next
              // frame.
              SoundManager.setSoundEnabled(!SoundManager.isSoundEnabled());
            }
            else {
              SoundManager.setVibrationEnabled(!SoundManager.isVibrationEnabled());
            }
          }
          return;
          default:
          return;
        }
      }
      // Help and about fall through to the shared back and scroll keys below.
      case 5:
      
      case 6:
      
      break;
      case 10:
      
      {
        // Any key leaves the saved notice for the menu.
        setState(3);
      }
      return;
      default:
      return;
    }
    // menu, help and about screens share the back and scroll keys
    switch(eventKey) {
      case -7:
      
      {
        setState(3);
      }
      break;
      
      case -2:
      case Canvas.KEY_NUM8:
      
      {
        // dialogFlags come from drawWrappedText on the last drawn frame, so scrolling moves only
        // in a direction that frame reported as having more text: bit 0x2 for down, bit 0x1 for
        // up.
        if ((dialogFlags & 0x2) == 0x2) dialogScroll++;
      }
      break;
      case -1:
      case Canvas.KEY_NUM2:
      
      {
        if ((dialogFlags & 0x1) == 0x1) dialogScroll--;
      }
      break;
    }
  }

  public void onKeyReleased(int eventKey) {
    switch(this.state) {
      case 0:
      
      {
        // Key releases are passed on only during play.
        game.handleKeyReleased(eventKey);
      }
      break;
    }
  }

  private void update() {
    switch(state) {
      // The splash lasts until tick passes 50; setState(1) zeroes tick, so that is 51 ticks after
      // entering.
      case 1:
      
      if (this.tick > 50) {
        setState(2);
      }
      break;
      case 0:
      
      // When the game has stopped running, control returns to the menu.
      if (this.game != null && this.game.isRunning()) {
        game.updateState();
      }
      else {
        setState(3);
      }
      break;
      case 2:
      
      // scroll the title background
      this.scrollX++;
      // Both offsets wrap into 0 to 176 inclusive: 177 becomes 1 while 176 stays; scrollY moves
      // two per tick, scrollX one.
      while(this.scrollX > 176)
        this.scrollX -= 176;
      while(this.scrollX < 0)
        this.scrollX += 176;
      this.scrollY += 2;
      while(this.scrollY > 176)
        this.scrollY -= 176;
      while(this.scrollY < 0)
        this.scrollY += 176;
      break;
      case 9:
      
      // Game over lasts 126 ticks, counted from the zeroing in setState(9), before a full reset to
      // the splash.
      if (this.tick > 125) resetToTitle();
      break;
      default:
      break;
    }
    // tick counts every call in every state, and cooldown is held at 0 once it runs out.
    this.tick++;
    this.cooldown--;
    if (this.cooldown < 0) this.cooldown = 0;
  }

  public void resetToTitle() {
    // onShow restores fonts and timing, then a new QuestGame replaces any earlier one before the
    // splash state is entered.
    onShow();
    this.game = new QuestGame(this);
    game.onShow();
    setState(1);
  }

  public void render(ImageBank g) {
    switch(state) {
      case 1:
      
      drawSplash(g);
      break;
      case 0:
      
      game.render(g);
      break;
      case 2:
      
      drawPressStart(g);
      break;
      case 3:
      
      drawMenu(g);
      break;
      case 4:
      
      drawSettings(g);
      break;
      case 6:
        final String ABOUT_MSG = "brightpixel\nquestcraft\nv. 1.0.2" + "\n" + "\n" + "program by brightpixel.\nbrightpixel 2004.\nall rights reserved.";
        drawDialog(g, "about", ABOUT_MSG, null, "back");
        break;
      case 5:

      
        final String HELP_MSG = "fight against the saint knight and get the throne of devil king." + "\n" + "\n" + "(controls)" + "\n" + "left soft key :" + "\n" + "main menu" + "\n" + "\n" + "right soft key :" + "\n" + "inventory" + "\n" + "\n" + "2, up :" + "\n" + "move up" + "\n" + "\n" + "4, left :" + "\n" + "move left" + "\n" + "\n" + "6, right :" + "\n" + "move right" + "\n" + "\n" + "8, down :" + "\n" + "move down" + "\n" + "\n" + "5, fire :" + "\n" + "action" + "\n" + "\n" + "(explanation)" + "\n" + "hp :" + "\n" + "hit point" + "\n" + "the character dies when the hp reaches zero." + "\n" + "\n" + "mp :" + "\n" + "magic point" + "\n" + "the number of points required to cast a magic" + "\n" + "\n" + "lv :" + "\n" + "level" + "\n" + "the battle ability of a character." + "\n" + "\n" + "exp :" + "\n" + "experience" + "\n" + "when a character gains enough experience from the battles, it will level up.";
        drawDialog(g, "help", HELP_MSG, null, "back");
        break;
      case 8:

      
      drawLoading(g);
      break;
      case 9:
      
      drawGameOver(g);
      break;
      case 10:
      
      QuestGame.drawLabel(g, "game saved.", 80, 20, 0);
      break;
      default:
      
      break;
    }
  }

  /**
   * Draws the settings dialog with empty body text, then writes the sound line in the larger menu
   * font while the cursor is on it.
   */
  private void drawSettings(ImageBank g) {
    final String sound = (SoundManager.isSoundEnabled()) ? "sound   on" : "sound   off";
    final String vibration = (SoundManager.isVibrationEnabled()) ? "vibrate   on" : "vibrate    off";
    drawDialog(g, "settings", "", "select", "confirm");
    GameUtil.setClip(g, 0, 0, 176, 208);
    if (this.settingCursor == 0) GameUtil.useMenuFont();
    else GameUtil.useSmallFont();
    GameUtil.drawText(g, sound, 88, 80 + 14, 1);
    if (this.settingCursor == 1) GameUtil.useMenuFont();
    else GameUtil.useSmallFont();
    GameUtil.useSmallFont();
  }

  private void drawSplash(ImageBank g) {
    GameUtil.fillRect(g, 0, 0, 176, 208, 0xffffff);
    final int spriteId = 0;
    // centre gives the offset that puts the splash sprite in the middle of the 176 by 208 screen.
    GameUtil.drawSprite(g, GameUtil.centre(176, GameUtil.sprites[spriteId].width), GameUtil.centre(208, GameUtil.sprites[spriteId].height), spriteId);
  }

  private void drawPressStart(ImageBank g) {
    g.setColor(0);
    GameUtil.setClip(g, 0, 0, 176, 208);
    g.fillRect(0, 0, 176, 208);
    GameUtil.drawSprite(g, 0, 0, 1);
    final int sx = 88;
    final int sy = 132;
    // The prompt blinks with a period of 25 ticks: (tick * 2) / 25 is even for ticks 0 to 12 and
    // odd for 13 to 24, so it shows for 13 ticks and hides for 12; the state test hides it when
    // drawMenu reuses this screen as a backdrop.
    if (this.state == 2 && ((this.tick * 2) / 25) % 2 == 0) GameUtil.drawText(g, "press any key to start", sx, sy, 1);
  }

  private void drawMenu(ImageBank g) {
    final int BOX_WIDTH = 63;
    final int BOX_HEIGHT = 39;
    final int X = 29;
    final int Y = 60;
    // The title screen is drawn first as the background of the menu box.
    drawPressStart(g);
    QuestGame.drawFrame(g, 33 + X, Y + 80, BOX_WIDTH, BOX_HEIGHT);
    drawSoftKeys(g, "select", "exit");
    int sx = 0;
    int sy = 0;
    GameUtil.setClip(g, 0, 0, 176, 208);
    for (int i = 0; i < 3; i++) {
      // Rows come from menuTop onward, so menuTop must stay between 0 and 5 for all three rows to
      // index the eight items.
      int itemId = i + this.menuTop;
      String itemName = menuItems[itemId];
      sx = 64 + X;
      sy = (80 + 6) + Y + i * 10;
      // Unavailable items use the small font, by the same checks the key handler uses to refuse
      // resume, load and save.
      if ((itemId == 0 && !game.isInitialized()) || (itemId == 2 && !GameUtil.hasRecord("N60_EN_QuestCraft", 2)) || (itemId == 3 && (!game.isInitialized() || game.getState() == QuestGame.STATE_BATTLE))) GameUtil.useSmallFont();
      else GameUtil.useMenuFont();
      GameUtil.drawText(g, itemName, sx, sy, 1);
      GameUtil.useSmallFont();
    }
    int CURSOR_X1 = 22 + X;
    int CURSOR_X2 = 92 + X;
    // Cursor sprites sit on both sides of the selected row: with menuCursor 4 and menuTop 2 the
    // row is 2, so CURSOR_Y is 85 + 60 + 20 = 165, one pixel above that row's text at 166.
    int CURSOR_Y = 85 + Y + (this.menuCursor - this.menuTop) * 10;
    GameUtil.drawSprite(g, CURSOR_X1, CURSOR_Y, 38);
    GameUtil.drawSprite(g, CURSOR_X2, CURSOR_Y, 39);
  }

  private void drawDialog(ImageBank g, String title, String message, String menuLeft, String menuRight) {
    final int X1 = 0;
    final int Y1 = 0;
    final int W1 = 176;
    final int H1 = 208;
    final int MSG_MARGIN = 10;
    GameUtil.setClip(g, X1, Y1, W1, H1);
    g.setColor(0);
    g.fillRect(X1, Y1, W1, H1);
    // Four frames form the layout: a 15-pixel title bar, the body down to y 193, and two 48-pixel
    // boxes on the bottom edge for the soft key labels.
    QuestGame.drawFrame(g, X1, Y1, W1, 15);
    QuestGame.drawFrame(g, X1, Y1 + 15, W1, 193 - 15);
    QuestGame.drawFrame(g, W1 - 48, Y1 + 193, 48, H1 - 193);
    QuestGame.drawFrame(g, X1, Y1 + 193, 48, H1 - 193);
    GameUtil.setClip(g, X1, Y1, W1, H1);
    GameUtil.drawText(g, title, X1 + W1 / 2, Y1 + 3, 1);
    int msgX = 10;
    int msgY = 40;
    int msgW = W1 - msgX - MSG_MARGIN;
    int msgH = 128;
    int msgClipX = msgX;
    int msgClipY = msgY;
    // The returned flags are kept for the key handler: 0x1 means the text can scroll back up and
    // 0x2 that more lies below, and each set bit also draws its arrow near the bottom centre.
    this.dialogFlags = GameUtil.drawWrappedText(g, message, msgX, msgY, this.dialogScroll, 0, msgClipX, msgClipY, msgW, msgH);
    if ((dialogFlags & 0x1) == 0x1) {
      GameUtil.drawSprite(g, 83 - GameUtil.sprites[69].width, 200, 69);
    }
    if ((dialogFlags & 0x2) == 0x2) {
      GameUtil.drawSprite(g, 93, 200, 70);
    }
    drawSoftKeys(g, menuLeft, menuRight);
  }

  public static void drawSoftKeys(ImageBank g, String menuLeft, String menuRight) {
    GameUtil.setClip(g, 0, 0, 176, 208);
    // A null label draws nothing; labels sit 2 pixels in from the side edges and one line height
    // plus 2 pixels above the bottom.
    if (menuLeft != null) GameUtil.drawText(g, menuLeft, 0 + 2, 208 - GameUtil.getLineHeight() - 2, 0);
    if (menuRight != null) GameUtil.drawText(g, menuRight, 176 - 2, 208 - GameUtil.getLineHeight() - 2, 2);
  }

  private void drawLoading(ImageBank g) {
    GameUtil.fillRect(g, 0, 0, 176, 208, 0);
    GameUtil.drawText(g, "loading...", 88, 104, 1);
  }

  private void drawGameOver(ImageBank g) {
    GameUtil.fillRect(g, 0, 0, 176, 208, 0);
    GameUtil.drawText(g, "game over", 88, 104, 1);
  }

  public void transitionTo(int nextState) {
    // state holds 8, the loading screen, while setState does its loading work, and is replaced by
    // the target state only at the end of setState.
    this.state = 8;
    setState(nextState);
  }

  public void setState(int nextState) {
    // Every state change starts dialogs scrolled to the top.
    this.dialogScroll = 0;
    switch(nextState) {
      case 0:
      
      case 7:
      
      if (nextState == 7) {// load the saved game, then start like a normal game
        game.loadGame();
        loadSheet(34);
        loadSheet(6);
        loadSheet(0);
        // State 7 is never stored: after the save is read it becomes 0, so loaded and new games
        // share the stage loading below.
        nextState = 0;
      }
      loadSheet(34);
      loadSheet(6);
      loadSheet(0);
      game.world.currentStage().loadStage();
      game.resume();
      break;
      case 1:
      
      SoundManager.stopAll();
      this.tick = 0;
      break;
      case 2:
      
      SoundManager.playSound(0, true);
      break;
      case 3:
      
      SoundManager.stopAll();
      break;
      case 9:
      
      SoundManager.playSound(3, false);
      this.tick = 0;
      break;
    }
    this.state = nextState;
    this.cooldown = 3;
  }

  public void onShow() {
    // Installs two glyph layouts as the fonts and sets the loop's frame delay and the canvas
    // sleep; resetToTitle runs this before each new game object.
    GameUtil.setFonts(new GlyphLayout((short) 9, GameUtil.charWidths, (byte) 7, GameUtil.glyphs), new GlyphLayout((short) 0, GameUtil.glyphWidths, (byte) 7, GameUtil.altGlyphs));
    loop.setFrameDelay(100);
    loop.getCanvas().setSleepMs(40);
  }

  public void onHide() {
  }

  public void onResume() {
  }

  public void onTick() {
    update();
  }

  /**
   * Current screen: 0 play, 1 splash, 2 title, 3 menu, 4 settings, 5 help, 6 about, 8 loading, 9
   * game over, 10 saved notice; 7 only passes through setState.
   */
  private int state = 0;

  private int tick = 0;

  private final String[] menuItems = {"resume", "new game", "load", "save", "settings", "help", "about", "exit"};

  /**
   * Indexes menuItems; the window starts on items 1 to 3 with new game selected.
   */
  public int menuCursor = 1;

  public int menuTop = 1;

  public int menuBottom = 3;

  private int scrollX = 0;

  private int scrollY = 0;

  /**
   * Passed to drawWrappedText as the scroll position and reset to 0 by every setState.
   */
  private int dialogScroll = 0;

  private int dialogFlags = 0;

  private int settingCursor = 0;

  private boolean exiting = false;

  private int cooldown = 0;

  private QuestGame game = null;

  /**
   * Set by the constructor, so it refers to the most recently built controller.
   */
  public static GameController instance = null;

}
