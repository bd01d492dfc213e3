/**
 * Plain data holder for a text with stage, key and step numbers.
 */
public class ItemInfo {
  public int stage;

  public int key;

  public int step;

  public String text;
}
