import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {

  private GameLoop owner;

  private int sleepMs;

  protected static final Font font = Font.getFont(64, 0, 8);

  private int offsetX;

  private int offsetY;

  private int borderColor;

  protected GameCanvas(GameLoop owner) {
    this.sleepMs = 40;
    this.owner = owner;
  }

  protected void hideNotify() {
    owner.paused = true;
    owner.hideCurrent();
  }

  protected void showNotify() {
    if (owner.paused) {
      owner.paused = false;
      owner.showCurrent();
    } else {
      setLetterbox(true, 0xffffff);
    }
  }

  protected void paint(Graphics g) {
    g.setFont(font);
    ImageBank osg = owner.getScreen();
    osg.setGraphics(g);
    osg.translate(offsetX, offsetY);
    owner.paintCurrent();
    if (offsetY > 0 || offsetX > 0) {
      osg.translate(-offsetX, -offsetY);
      osg.setClip(0, 0, getWidth(), getHeight());
      osg.setColor(borderColor);
    }
    // fill the borders around the centered 176x208 play area
    if (offsetY > 0) {
      osg.fillRect(0, 0, owner.getCanvas().getWidth(), offsetY);
      osg.fillRect(0, 208 + offsetY, owner.getCanvas().getWidth(), offsetY);
    }
    if (offsetX > 0) {
      osg.fillRect(0, offsetY, offsetX, 208);
      osg.fillRect(offsetX + 176, offsetY, offsetX, 208);
    }
  }

  protected void keyReleased(int keyCode) {
    owner.keyReleasedCurrent(keyCode);
  }

  protected void keyPressed(int keyCode) {
    owner.keyPressedCurrent(keyCode);
  }

  public void setLetterbox(boolean enabled, int color) {
    if (enabled) {
      offsetX = (getWidth() - 176) / 2;
      offsetY = (getHeight() - 208) / 2;
      borderColor = color;
    } else {
      offsetX = 0;
      offsetY = 0;
    }
  }

  public void setSleepMs(int i) {
    sleepMs = i;
  }

  public void run() {
    while (!owner.finished) {
      if (!owner.paused) {
        repaint();
        serviceRepaints();
      }
      try {
        Thread.sleep(sleepMs);
      } catch (Exception e) {
      }
    }
  }
}
