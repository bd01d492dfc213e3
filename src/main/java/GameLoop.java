/*
 * Runs the game logic on its own thread, ticking the current entry of screens about every
 * frameDelay milliseconds. When stop sets finished, the loop ends and the MIDlet is destroyed.
 * Ticks, paints and key events reach a screen only through synchronized methods here, so they are
 * serialized on the loop's lock. A subclass must fill screens and currentIndex before start is
 * called.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameLoop implements Runnable {
  protected byte currentIndex;
  private int frameDelay = 40;
  protected boolean finished;
  protected boolean paused;
  protected GameScreen[] screens;
  private ImageBank screen;
  private GameCanvas canvas;
  private MIDlet midlet;

  public GameLoop(MIDlet midlet, short imageCount, short soundCount) {
    this.midlet = midlet;
    screen = new ImageBank(imageCount);
    canvas = new GameCanvas(this);
    new SoundManager(soundCount);
  }

  public void start() {
    new Thread(this).start();
    new Thread(canvas).start();
    Display.getDisplay(midlet).setCurrent(canvas);
  }

  protected synchronized void hideCurrent() {
    screens[currentIndex].onHide();
  }

  protected synchronized void showCurrent() {
    screens[currentIndex].onResume();
  }

  protected synchronized void paintCurrent() {
    screens[currentIndex].render(screen);
  }

  protected synchronized void keyReleasedCurrent(int i) {
    screens[currentIndex].onKeyReleased(i);
  }

  protected synchronized void keyPressedCurrent(int i) {
    screens[currentIndex].onKeyPressed(i);
  }

  protected synchronized void updateCurrent() {
    screens[currentIndex].onTick();
  }

  public void setFrameDelay(int frameDelay) {
    this.frameDelay = frameDelay;
  }

  public void run() {
    while (!finished) {
      long l = System.currentTimeMillis();
      if (!paused) {
        updateCurrent();
      }
      l = System.currentTimeMillis() - l;
      try {
        // Sleep only for what is left of the frame, e.g. a 15 ms tick with frameDelay 40 sleeps 25
        // ms; a tick that overruns gets no sleep.
        if (l < frameDelay) {
          Thread.sleep(frameDelay - l);
        }
      } catch (Exception e) {
      }
    }

    midlet.notifyDestroyed();
  }

  public GameCanvas getCanvas() {
    return canvas;
  }

  public ImageBank getScreen() {
    return screen;
  }

  public void stop() {
    finished = true;
  }
}
