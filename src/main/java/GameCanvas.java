/*
 * Shows the game on a full-screen canvas. A repaint thread redraws every sleepMs milliseconds
 * until the loop finishes, and it skips paused periods. paint draws the loop's current screen into
 * a 176x208 area shifted by the letterbox offsets, then fills the margins with borderColor. Key
 * and visibility events go straight to the loop.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {

  private GameLoop loop;

  private int sleepMs;

  protected static final Font font = Font.getFont(64, 0, 8);

  private int offsetX;

  private int offsetY;

  private int borderColor;

  protected GameCanvas(GameLoop loop) {
    this.sleepMs = 40;
    this.loop = loop;
  }

  protected void hideNotify() {
    loop.paused = true;
    loop.hideCurrent();
  }

  protected void showNotify() {
    if (loop.paused) {
      loop.paused = false;
      loop.showCurrent();
    } else {
      // paused is false before any hide, so the first showing turns on a white letterbox.
      setLetterbox(true, 0xffffff);
    }
  }

  protected void paint(Graphics g) {
    g.setFont(font);
    ImageBank screen = loop.getScreen();
    screen.setGraphics(g);
    screen.translate(offsetX, offsetY);
    loop.paintCurrent();
    if (offsetY > 0 || offsetX > 0) {
      // Undo the shift and reset the clip to the whole canvas so the margins outside the play area
      // can be filled.
      screen.translate(-offsetX, -offsetY);
      screen.setClip(0, 0, getWidth(), getHeight());
      screen.setColor(borderColor);
    }
    // fill the borders around the centered 176x208 play area
    if (offsetY > 0) {
      screen.fillRect(0, 0, loop.getCanvas().getWidth(), offsetY);
      screen.fillRect(0, 208 + offsetY, loop.getCanvas().getWidth(), offsetY);
    }
    if (offsetX > 0) {
      screen.fillRect(0, offsetY, offsetX, 208);
      screen.fillRect(offsetX + 176, offsetY, offsetX, 208);
    }
  }

  protected void keyReleased(int keyCode) {
    loop.keyReleasedCurrent(keyCode);
  }

  protected void keyPressed(int keyCode) {
    loop.keyPressedCurrent(keyCode);
  }

  public void setLetterbox(boolean enabled, int color) {
    if (enabled) {
      // Each offset is half the spare space on its axis, e.g. a 240x320 canvas gives offsetX 32
      // and offsetY 56; a smaller canvas gives negative offsets.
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
    while (!loop.finished) {
      if (!loop.paused) {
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
