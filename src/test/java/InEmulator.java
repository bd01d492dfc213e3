import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: the game is started as the host starts it, and the test
 * class is loaded by the MIDlet's own class loader, so that it reaches the running game's objects.
 * The static helpers step the game the way its loop does, with the loop held.
 */
public class InEmulator extends BlockJUnit4ClassRunner {

  private static MIDletClassLoader loader;

  private static Image screen;

  public InEmulator(Class<?> test) throws Exception {
    super(load(test));
  }

  /**
   * The emulator starts once for all test classes. Later classes reuse the static loader, and the
   * method is synchronized so the emulator is not started twice.
   */
  private static synchronized Class<?> load(Class<?> test) throws Exception {
    if (loader == null) {
      Headless.main(new String[] {"GameMIDlet"});
      loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
      // Classes named here are loaded without the MIDlet loader's preprocessing, so JUnit's
      // annotations and this runner match those the runner itself uses.
      String[] shared = {"org.junit.Test", "org.junit.Before", "org.junit.Assert", "org.junit.runner.RunWith", "org.microemu.MIDletBridge", InEmulator.class.getName()};
      for (int i = 0; i < shared.length; i++) {
        loader.disableClassPreporcessing(shared[i]);
      }
    }
    // Loading through the MIDlet's loader gives the test the running game's classes, not separate
    // copies from the classpath.
    return loader.loadClass(test.getName());
  }

  /** Reads a field, private or not, of an object (or of a class, for a static one). */
  public static Object get(Object owner, String name) {
    try {
      // A Class means a static field. getDeclaredField finds only fields declared on that very
      // class, not inherited ones.
      Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner instanceof Class ? null : owner);
    } catch (Exception e) {
      // Wraps the checked reflection exceptions, so tests need not declare them.
      throw new IllegalStateException(e);
    }
  }

  public static int getInt(Object owner, String name) {
    // Fails with ClassCastException if the field is not an int.
    return ((Integer) get(owner, name)).intValue();
  }

  /** A fresh drawing surface the size of the phone's screen. */
  public static Graphics screen() {
    if (screen == null) {
      // The 176 by 220 image is made once; each call hands out a new Graphics over that same
      // image.
      screen = Image.createImage(176, 220);
    }
    return screen.getGraphics();
  }
}
