import java.util.Vector;

public class PlayerStats {

  public PlayerStats(int id, String name, int hp, int mp, int dex, int agi, int strength, int wealth, int vitality, int will, int sight, int hurt, int hpDiv, int mpDiv, int deathCycle, int poisonDur, int divX, int divY, int plusY, int minY, int notifyMsId, int logicTimerMs,
          int itemCount, int maxItems, Vector items) {
    this.id = id;
    this.name = name;
    this.turn = hp;
    this.multiplier = mp;
    this.hitCount = 0;
    this.maxHp = dex;
    this.totalDamage = dex;
    this.maxMp = agi;
    this.totalMp = agi;
    this.countB = strength;
    this.countA = wealth;
    this.countF = vitality;
    this.countC = will;
    this.zone = sight;
    this.periodB = hurt;
    this.periodA = hpDiv;
    this.periodF = mpDiv;
    this.periodC = deathCycle;
    this.periodH = poisonDur;
    this.offset = divX;
    this.count = divY;
    this.sum = plusY;
    this.scale = minY;
    this.speed = notifyMsId;
    this.rate = logicTimerMs;
    this.cap = maxItems;
    this.rank = itemCount;
    this.items = items;
  }

  public boolean removeItemByName(String name, boolean remove) {
    boolean found = false;
    for (int i = 0; i < this.items.size(); i++) {
      Item item = (Item)(this.items.elementAt(i));

      if (item.name.equals(name)) {
        found = true;
        if (remove) {
          list.removeElement(item);
          this.items.removeElement(item);
        }
        break;
      }
    }
    return found;
  }

  public int id = 0;

  public String name = "";

  public int turn = 0;

  public int multiplier = 0;                        // multiplier

  public int hitCount = 0;

  public int maxHp = 0;

  public int totalDamage = 0;

  public int maxMp = 0;

  public int totalMp = 0;

  public int  countB = 0;

  public int  countA = 0;

  public int  countF = 0;

  public int  countC = 0;

  public int zone = 0;

  public int  periodB = 1;

  public int  periodA = 1;

  public int  periodF = 1;

  public int  periodC = 1;

  public int  periodH = 1;

  public int  offset = 0;

  public int  count = 0;

  public int  sum = 0;

  public int scale = 0;

  public int speed = 0;

  public int rate = 0;

  public int cap = 0;

  public int rank = 0;

  public Vector items = new Vector(10);

  public Vector list = new Vector(4);

  public PlayerStats(PlayerStats s) {
    this(s.id, s.name, s.turn, s.multiplier, s.maxHp, s.maxMp, s.countB, s.countA, s.countF, s.countC, s.zone, s.periodB, s.periodA, s.periodF, s.periodC, s.periodH, s.offset, s.count, s.sum, s.scale, s.speed, s.rate, s.rank, s.cap, new Vector(10));
    for (int i = 0; i < s.items.size(); i++) this.items.addElement(s.items.elementAt(i));
    this.hitCount = s.hitCount;
    this.totalDamage = s.totalDamage;
    this.totalMp = s.totalMp;
  }

  public PlayerStats(PlayerStats s, int steps) {
    this(s);
    turn = steps;
    for (int i = 0; i <= steps; i++) {
      if (i % periodB == 0) this.countB++;
      if (i % periodA == 0) this.countA++;
      if (i % periodF == 0) this.countF++;
      if (i % periodC == 0) this.countC++;
      this.totalDamage += this.countB + this.countA;
      this.totalMp += 2 * this.countF;
    }
    this.multiplier *= steps;
  }

}
