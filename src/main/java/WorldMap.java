/*
 * Runs the stage-select map: it owns six StageMap objects, tracks which are unlocked, which one
 * the hero is in and which the cursor selects, and draws the map with the selected name. Keys move
 * the selection among unlocked stages, enter it, or go back to play; entering puts the hero at the
 * new stage's spawn point and direction. Only stage 0 has its map and stage loaded here; the
 * others are configured and loaded when entered.
 */
import javax.microedition.lcdui.Canvas;

public class WorldMap {

  public WorldMap(QuestGame game) {
    this.game = game;
    initStages();
  }

  private void initStages() {
    this.stages = new StageMap[6];
    this.stages[0] = new StageMap(this, 0);
    this.stages[0].setStep(0);
    this.stages[0].loadMap();
    this.stages[0].loadStage();
    this.stages[0].setEntryDirection(1);
    this.stages[0].setBattleScenery(1);
    this.stages[1] = new StageMap(this, 1);
    this.stages[1].setStep(1);
    this.stages[1].setBattleScenery(0);
    this.stages[1].setEntryDirection(0);
    this.stages[2] = new StageMap(this, 2);
    this.stages[2].setStep(1);
    this.stages[2].setEntryDirection(1);
    this.stages[2].setBattleScenery(1);
    this.stages[2].setEncounters(true);
    this.stages[3] = new StageMap(this, 3);
    this.stages[3].setStep(2);
    this.stages[3].setEntryDirection(2);
    this.stages[3].setBattleScenery(0);
    this.stages[3].setEncounters(true);
    this.stages[4] = new StageMap(this, 4);
    this.stages[4].setStep(1);
    this.stages[4].setEntryDirection(0);
    this.stages[4].setBattleScenery(2);
    this.stages[4].setEncounters(true);
    this.stages[5] = new StageMap(this, 5);
    this.stages[5].setStep(1);
    this.stages[5].setEntryDirection(1);
    this.stages[5].setBattleScenery(3);
    this.stages[5].setEncounters(true);
  }

  protected void paint(ImageBank g) {
    g.setColor(0x3f1d1c);
    GameUtil.setClip(g, 0, 0, 176, 208);
    g.fillRect(0, 0, 176, 208);
    GameUtil.drawSprite(g, GameUtil.centre(176, GameUtil.sprites[2].width), GameUtil.centre(208, GameUtil.sprites[2].height), 2);
    GameUtil.drawText(g, stageNames[selectedStage], 88, 16, 1);
    int sw = GameUtil.stringWidth(stageNames[selectedStage]);
    // Arrows flank the centred name: the left one ends 2 pixels before half the name width left of
    // x 88, the right one starts 3 pixels past its end.
    GameUtil.drawSprite(g, 88 - (sw / 2) - GameUtil.sprites[71].width - 2, 16, 71);
    GameUtil.drawSprite(g, 88 + (sw / 2) + 2 + 1, 16, 72);
    // Unlocked stages get blue 7 by 7 squares, then the current stage is painted red over its
    // square and the cursor sprite is drawn just right of the selected one.
    for (int i = 0; i < 6; i++) {
      if (unlocked[i]) {
        int sx = stagePositions[i].x;
        int sy = stagePositions[i].y;
        g.setColor(0x0505bb);
        GameUtil.setClip(g, sx, sy, 7, 7);
        g.fillRect(sx, sy, 7, 7);
      }
    }
    int sx = stagePositions[currentIndex].x;
    int sy = stagePositions[currentIndex].y;
    g.setColor(0xbb0505);
    GameUtil.setClip(g, sx, sy, 7, 7);
    g.fillRect(sx, sy, 7, 7);
    GameUtil.drawSprite(g, stagePositions[selectedStage].x + 7, stagePositions[selectedStage].y, 39);
  }

  /**
   * The new map is loaded, then the stage still at currentIndex is reset, and only after the new
   * stage is loaded and revealed does currentIndex move, so currentStage() switches there. Stage 0
   * also refreshes party flags, visited restarts as three false entries, and the camera is clamped
   * after the hero is placed.
   */
  public void enterStage(int stageId) {
    selectedStage = stageId;
    stages[selectedStage].loadMap();
    stages[currentIndex].reset();
    stages[selectedStage].loadStage();
    stages[selectedStage].updateRevealed();
    currentIndex = selectedStage;
    if (selectedStage == 0) game.refreshPartyFlags();
    visited = new boolean[3];
    game.hero.setX(stages[selectedStage].getSpawnX());
    game.hero.setY(stages[selectedStage].getSpawnY());
    game.hero.setDirection(stages[selectedStage].getEntryDirection());
    game.clampCamera();
  }

  protected void handleKey(int keyCode) {
    switch(keyCode) {
      
      // Back returns to play without changing stage.
      case -7:
      
      game.setState(QuestGame.STATE_PLAYING);
      break;
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
      
      enterStage(selectedStage);
      game.setState(QuestGame.STATE_PLAYING);
      break;
      case -4:
      case Canvas.KEY_NUM6:
      
      // Stepping right wraps from 5 to 0 and skips locked stages; with only 0 and 2 unlocked,
      // right from 2 passes 3, 4 and 5 and lands on 0.
      do 
      if (++selectedStage > stagePositions.length - 1) selectedStage = 0;
      
      while(!(unlocked[selectedStage]));
      break;
      
      case -3:
      case Canvas.KEY_NUM4:
      
      do 
      if (--selectedStage < 0) selectedStage = stagePositions.length - 1;
      
      while(!(unlocked[selectedStage]));
      break;
      
    }
  }

  protected void unlockStage(int stageId) {
    this.unlocked[stageId] = true;
  }

  public StageMap currentStage() {
    return stages[currentIndex];
  }

  public StageMap getStage(int stageId) {
    return stages[stageId];
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public QuestGame getGame() {
    return game;
  }

  private QuestGame game = null;

  private int currentIndex = 0;

  private int selectedStage = 0;

  private Point3D[] stagePositions = {new Point3D(40, 85), new Point3D(69, 94), new Point3D(79, 127), new Point3D(48, 116), new Point3D(114, 54), new Point3D(78, 40)};

  private String[] stageNames = {"base", "slang village", "the cave of alos", "the forest of stan", "ice cave", "dead desrt"};

  /**
   * Only stage 0 starts unlocked; the selection loops in handleKey end only while at least one
   * entry is true.
   */
  public boolean[] unlocked = {true, false, false, false, false, false};

  public boolean[] visited = null;

  private StageMap[] stages = null;

}
