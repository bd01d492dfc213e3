public class ItemInfo {
  public int level;

  public int cost2;

  public int value;

  public String label;
}
