import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameLoop implements Runnable {
  protected byte currentIndex;
  private int frameDelay = 40;
  protected boolean finished;
  protected boolean paused;
  protected GameScreen[] units;
  private ImageBank screen;
  private GameCanvas canvas;
  private MIDlet midlet;

  public GameLoop(MIDlet midlet, short i, short j) {
    this.midlet = midlet;
    screen = new ImageBank(i);
    canvas = new GameCanvas(this);
    new SoundManager(j);
  }

  public void start() {
    new Thread(this).start();
    new Thread(canvas).start();
    Display.getDisplay(midlet).setCurrent(canvas);
  }

  protected synchronized void hideCurrent() {
    units[currentIndex].onHide();
  }

  protected synchronized void showCurrent() {
    units[currentIndex].onUpdate();
  }

  protected synchronized void paintCurrent() {
    units[currentIndex].render(screen);
  }

  protected synchronized void keyReleasedCurrent(int i) {
    units[currentIndex].onKeyReleased(i);
  }

  protected synchronized void keyPressedCurrent(int i) {
    units[currentIndex].onKeyPressed(i);
  }

  protected synchronized void updateCurrent() {
    units[currentIndex].onDestroy();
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
