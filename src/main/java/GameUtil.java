/*
 * Collects static helpers used across the game. Sprite drawing depends on state loaded once by
 * initSprites: the sprites table read from a resource, and spriteIndex, which turns a sprite's
 * sheet number into an ImageBank image. Text drawing goes through the static font field. setFonts
 * initialises it and useSmallFont or useMenuFont switch it, so callers that switch must switch
 * back. Record helpers wrap RecordStoreUtil using record numbers up to count+1.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public class GameUtil {

  public static String[] messages = new String[50];

  public static Sprite[] sprites;

  /**
   * Indexed by a sprite's sheet number; entries not set in initSprites stay 0.
   */
  public static int[] spriteIndex;

  public static int count;

  public static String[] names;
  private static int[] sheetWidths;
  private static int[] sheetHeights;
  public static final byte[] charWidths = { 6, 6, 6, 6, 6, 6, 6, 6, 5, 6, 6, 6, 7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 7, 6, 6, 6, 6, 6, 4, 6, 6, 6, 6,
  6, 6, 6, 6, 3, 3, 4, 7, 4, 6, 4, 3, 7, 7, 4, 6, 8, 7, 4, 2 };
  public static final char[] glyphs = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q',
  'r', 's', 't', 'u', 'v', 'w', 'u', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':',
  '.', '[', '/', ']', '?', ',', '!', '#', '*', '<', '>', 'V', '^', '\'', ' ' };
  public static final byte[] glyphWidths = { 7, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 7, 8, 7, 7, 7, 7, 7, 7, 6, 7, 7, 8, 7, 7, 7, 7, 4, 4, 5,
  8, 5, 7, 5, 4, 8, 8, 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 2 };
  public static final char[] altGlyphs = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q',
  'r', 's', 't', 'u', 'v', 'w', 'U', 'x', 'y', 'z', ':', '.', '[', '/', ']', '?', ',', '!', '#', '*', '0',
  '1', '2', '3', '4', '5', '6', '7', '8', '9', '^', '\'', ' ' };
  private byte textAlign;

  private int lineHeight;

  private int spacing;

  private boolean loaded;

  private static int seed;

  private static Random random;

  public static GlyphLayout font;

  public static GlyphLayout smallFont;

  public static GlyphLayout menuFont;

  public GameUtil() {
    lineHeight = 0;
    spacing = 0;
    loaded = false;
    textAlign = 0;
  }

  public static int getLineHeight() {
    return 7;
  }

  public static int centre(int outer, int inner) {
    return (outer - inner) / 2;
  }

  public static void setClip(ImageBank screen, int x, int y, int w, int h) {
    screen.setClip(x, y, w, h);
  }

  /**
   * Clips to the same rectangle it fills, so the clip stays narrowed after the call.
   */
  public static void fillRect(ImageBank screen, int x, int y, int w, int h, int color) {
    screen.setColor(color);
    setClip(screen, x, y, w, h);
    screen.fillRect(x, y, w, h);
  }

  public static String readStream(InputStream is) {
    int c;
    StringBuffer b = new StringBuffer();
    // Decodes with the platform default encoding and returns whatever was read before any error.
    InputStreamReader reader = new InputStreamReader(is);
    try {
      while ((c = reader.read()) != -1) {
        b.append((char) c);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return b.toString();
  }

  public static int[] unpackColor(int argb) {
    // Arithmetic shifts isolate each byte sign-extended, and adding 256 maps negatives back, e.g.
    // 0xFF804020 gives alpha -1 then 255, red -128 then 128, green 64 and blue 32.
    int a = argb >> 24;
    int r = argb << 8 >> 24;
    int g = argb << 16 >> 24;
    int b = argb << 24 >> 24;
    int aa = a < 0 ? 256 + a : a;
    int rr = r < 0 ? 256 + r : r;
    int gg = g < 0 ? 256 + g : g;
    int bb = b < 0 ? 256 + b : b;
    int aaa = aa < 0 ? 0 : aa > 255 ? 255 : aa;
    int rrr = rr < 0 ? 0 : rr > 255 ? 255 : rr;
    int ggg = gg < 0 ? 0 : gg > 255 ? 255 : gg;
    int bbb = bb < 0 ? 0 : bb > 255 ? 255 : bb;
    return new int[]{aaa, rrr, ggg, bbb};
  }

  public static int randomUpTo(int j) {
    if (j < 0) {
      return 0;
    }
    if (random == null) {
      random = new Random(System.currentTimeMillis());
    }
    // The remainder lies in -j..j and is made non-negative, so results span 0..j inclusive, e.g. j
    // 5 gives 0 to 5.
    int number = random.nextInt() % (j + 1);
    if (number < 0) {
      number = -number;
    }
    return number;
  }

  public static void drawGradient(ImageBank canvas, int x, int y, int w, int h, int fromColor, int toColor, int steps) {
    drawGradientFull(canvas, x, y, w, h, fromColor, toColor, steps, true);
  }

  // fills the area in horizontal strips, stepping the RGB color from fromColor towards toColor
  public static void drawGradientFull(ImageBank canvas, int x, int y, int w, int h, int fromColor, int toColor, int steps, boolean clip) {
    int xx = x;
    int yy = y;
    int ww = w;
    // Strip height is h/steps but at least one pixel; steps must be nonzero or this division
    // throws.
    int originalH = h / steps;
    int hh = originalH > 0 ? originalH : 1;
    boolean decreaseR = false;
    boolean decreaseG = false;
    boolean decreaseB = false;
    int[] tempA = unpackColor(fromColor);
    int[] tempB = unpackColor(toColor);
    int addR = 0;
    int addG = 0;
    int addB = 0;
    decreaseR = tempA[1] > tempB[1];
    // The per-strip change is the channel difference over steps, forced to plus or minus one when
    // that truncates to zero, e.g. 0 to 255 over 10 steps adds 25.
    addR = (tempB[1] - tempA[1]) / steps == 0 ? decreaseR ? -1 : 1 : (tempB[1] - tempA[1]) / steps;
    decreaseG = tempA[2] > tempB[2];
    addG = (tempB[2] - tempA[2]) / steps == 0 ? decreaseG ? -1 : 1 : (tempB[2] - tempA[2]) / steps;
    decreaseB = tempA[3] > tempB[3];
    addB = (tempB[3] - tempA[3]) / steps == 0 ? decreaseB ? -1 : 1 : (tempB[3] - tempA[3]) / steps;
    while (yy < y + h) {
      // The color is stepped before the first strip, so that strip is already one step past
      // fromColor. Each channel is clamped at toColor, and equal channels step by one and clamp
      // straight back.
      tempA[1] += addR;
      if (decreaseR) {
        if (tempA[1] < tempB[1]) {
          tempA[1] = tempB[1];
        }
      } else if (tempA[1] > tempB[1]) {
        tempA[1] = tempB[1];
      }
      tempA[2] += addG;
      if (decreaseG) {
        if (tempA[2] < tempB[2]) {
          tempA[2] = tempB[2];
        }
      } else if (tempA[2] > tempB[2]) {
        tempA[2] = tempB[2];
      }
      tempA[3] += addB;
      if (decreaseB) {
        if (tempA[3] < tempB[3]) {
          tempA[3] = tempB[3];
        }
      } else if (tempA[3] > tempB[3]) {
        tempA[3] = tempB[3];
      }
      int oldHH = hh;
      // The last strip is trimmed to end at y+h; hh is restored afterwards so yy advances by the
      // full strip height.
      if (yy + hh > y + h) {
        hh = y + h - yy;
      }
      // Alpha from unpackColor is not applied.
      canvas.setColorRgb(tempA[1], tempA[2], tempA[3]);
      if (clip) {
        canvas.setClip(xx, yy, ww, hh);
      }
      canvas.fillRect(xx, yy, ww, hh);
      hh = oldHH;
      yy += hh;
    }
  }

  public static Enumeration splitString(String a, char c) {
    Vector v = new Vector();
    int next = 0;
    int start = 0;
    next = a.indexOf(c, start);
    // A delimiter in the final position ends the loop, so it does not produce an empty trailing
    // token.
    while (next != -1 && next < a.length() - 1) {
      v.addElement(a.substring(start, next));
      start = next + 1;
      next = a.indexOf(c, start);
    }
    String temp = a.substring(start, a.length());
    // Drops one trailing delimiter, e.g. "a,b," yields a and b, while "a,,b" yields a, an empty
    // string and b; an empty input yields one empty string.
    if (temp.endsWith("" + c)) {
      temp = temp.substring(0, temp.length() - 1);
    }
    v.addElement(temp);
    return v.elements();
  }

  public static Point3D moveTowards(int ox, int oy, int tx, int ty, int xSpeed, int ySpeed) {
    Point3D newpos = new Point3D(ox, oy);
    // Each axis moves by its speed toward the target and is clamped so it never overshoots; an
    // axis already on target takes the else branch and clamps back to it.
    if (newpos.x < tx) {
      newpos.x += xSpeed;
      if (newpos.x > tx) {
        newpos.x = tx;
      }
    } else {
      newpos.x -= xSpeed;
      if (newpos.x < tx) {
        newpos.x = tx;
      }
    }
    if (newpos.y < ty) {
      newpos.y += ySpeed;
      if (newpos.y > ty) {
        newpos.y = ty;
      }
    } else {
      newpos.y -= ySpeed;
      if (newpos.y < ty) {
        newpos.y = ty;
      }
    }
    return newpos;
  }

  public static void saveRecord(String storeName, int recordID, byte[] data) {
    int count = 0;

    if (!RecordStoreUtil.recordStoreExists(storeName)) {
      RecordStoreUtil.createRecordStore(storeName);
    }
    count = RecordStoreUtil.getRecordCount(storeName);
    // Record number count+1 appends, a number up to count overwrites, and anything higher is not
    // stored.
    if (count + 1 == recordID) {
      RecordStoreUtil.addRecord(storeName, data);
    } else if (recordID <= RecordStoreUtil.getRecordCount(storeName)) {
      RecordStoreUtil.setRecord(storeName, recordID, data);
    }
  }

  public static byte[] loadRecord(String storeName, int recordID) {
    byte[] data = null;
    // The store is created if missing; a record number past the count gives null.
    if (!RecordStoreUtil.recordStoreExists(storeName)) {
      RecordStoreUtil.createRecordStore(storeName);
    }
    if (recordID <= RecordStoreUtil.getRecordCount(storeName)) {
      data = RecordStoreUtil.readRecord(storeName, recordID);
    } else {
      System.out.println("no such record");
    }
    return data;
  }

  public static boolean hasRecord(String storeName, int recordID) {
    // Unlike loadRecord, a missing store is not created here.
    if (!RecordStoreUtil.recordStoreExists(storeName)) {
      return false;
    }
    return recordID <= RecordStoreUtil.getRecordCount(storeName);
  }

  public static void initSprites() {
    // Sheets not listed map to image 0, and sheets 9 and 37 share image 4.
    spriteIndex = new int[50];
    spriteIndex[10] = 1;
    spriteIndex[33] = 2;
    spriteIndex[30] = 3;
    spriteIndex[9] = 4;
    spriteIndex[7] = 5;
    spriteIndex[11] = 6;
    spriteIndex[3] = 7;
    spriteIndex[2] = 8;
    spriteIndex[5] = 9;
    spriteIndex[22] = 10;
    spriteIndex[31] = 11;
    spriteIndex[6] = 12;
    spriteIndex[0] = 13;
    spriteIndex[34] = 14;
    spriteIndex[37] = 4;
    sprites = loadSpriteData("/gid");
  }

  public static Sprite[] loadSpriteData(String sid) {
    Sprite[] sprites = null;
    DataInputStream gid = RecordStoreUtil.openResource(sid);
    try {
      // Reads an int count, then five values per sprite for the Sprite constructor; on an error
      // the result is null or a partly filled array.
      int spriteCount = gid.readInt();
      sprites = new Sprite[spriteCount];
      for (int i = 0; i < spriteCount; i++) {
        Sprite sprite = new Sprite(gid.readByte(), gid.readShort(), gid.readShort(), gid.readUnsignedByte(), gid.readUnsignedByte());
        sprites[i] = sprite;
      }
      gid.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return sprites;
  }

  public static void drawSprite(ImageBank canvas, int x, int y, int id) {
    canvas.drawImageClipped(spriteIndex[sprites[id].sheet], x, y, sprites[id].width, sprites[id].height, -sprites[id].offsetX, -sprites[id].offsetY);
  }

  public static void drawSpriteTiled(ImageBank canvas, int x, int y, int w, int h, int id) {
    int index = sprites[id].sheet;
    int xx = x;
    int yy = y;
    // Tiles are drawn column by column at full size, so the last row and column can run past the
    // area, e.g. w 20 with width 8 draws columns at 0, 8 and 16.
    while (xx < x + w) {
      while (yy < y + h) {
        canvas.drawImageClipped(spriteIndex[index], xx, yy, sprites[id].width, sprites[id].height, -sprites[id].offsetX, -sprites[id].offsetY);
        yy += sprites[id].height;
      }
      xx += sprites[id].width;
      yy = y;
    }
  }

  public static void setFonts(GlyphLayout smallFont, GlyphLayout menuFont) {
    GameUtil.smallFont = smallFont;
    GameUtil.menuFont = menuFont;
    // The small font is current right after setup.
    font = smallFont;
  }

  public static void useSmallFont() {
    font = smallFont;
  }

  public static void useMenuFont() {
    font = menuFont;
  }

  public static int stringWidth(String s) {
    return font.measureString(s);
  }

  public static void drawText(ImageBank canvas, String text, int x, int y, int textAlign) {
    font.drawAligned(canvas, x, y, text, (byte) textAlign);
  }

  // returns bit 1 if lines are hidden above, bit 2 if lines are hidden below
  public static int drawWrappedText(ImageBank canvas, String t, int x, int y, int startLine, int align, int nextLineX, int clipY, int maxWidth, int maxHeight) {
    int xx = 0;
    int chop = 0;
    int rval = 0;
    if (t != null && t.length() > 0) {
      if (startLine > 0) {
        rval |= 1;
      }
      String[] lines = font.wrapLines(t.toCharArray(), maxWidth);
      // Centering shifts only by half the first line's width; later lines start at nextLineX and
      // are not centered.
      if (align == 1) {
        x -= font.measureChars(lines[0].toCharArray()) / 2;
      }
      // An out-of-range startLine is clamped to the last line, though bit 1 was already set from
      // the original value.
      if (startLine > lines.length - 1) {
        startLine = lines.length - 1;
      }
      xx = x;
      int line = startLine;
      for (int yPtr = y; yPtr < y + maxHeight && line < lines.length; line++) {
        font.drawText(canvas, xx, yPtr, lines[line]);
        yPtr += 11;
        xx = nextLineX;
      }
      if (line < lines.length) {
        rval |= 2;
      }
    }
    return rval;
  }

}
