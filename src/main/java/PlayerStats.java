/*
 * Holds one character's level, experience, hit and magic points, stats, growth periods,
 * resistances, carried items and equipped items. The copy constructor overwrites the filled-up hp
 * and mp with the source's current values and gives the copy its own item vector, holding the same
 * Item objects, plus an empty equipped vector; the levelling constructor builds on that copy.
 */
import java.util.Vector;

public class PlayerStats {

  /**
   * Sets hp and mp to their maxima and hitCount to 0; rank precedes iceResistance in the
   * parameters, and the copy constructor passes them in that order.
   */
  public PlayerStats(int id, String name, int level, int experience, int maxHp, int maxMp, int attack, int defence, int magic, int initiative, int zone, int attackPeriod, int defencePeriod, int magicPeriod, int initiativePeriod, int periodH, int swordResistance, int axeResistance, int spearResistance, int caneResistance, int windResistance, int fireResistance,
          int rank, int iceResistance, Vector items) {
    this.id = id;
    this.name = name;
    this.level = level;
    this.experience = experience;
    this.hitCount = 0;
    this.maxHp = maxHp;
    this.hp = maxHp;
    this.maxMp = maxMp;
    this.mp = maxMp;
    this.attack = attack;
    this.defence = defence;
    this.magic = magic;
    this.initiative = initiative;
    this.zone = zone;
    this.attackPeriod = attackPeriod;
    this.defencePeriod = defencePeriod;
    this.magicPeriod = magicPeriod;
    this.initiativePeriod = initiativePeriod;
    this.periodH = periodH;
    this.swordResistance = swordResistance;
    this.axeResistance = axeResistance;
    this.spearResistance = spearResistance;
    this.caneResistance = caneResistance;
    this.windResistance = windResistance;
    this.fireResistance = fireResistance;
    this.iceResistance = iceResistance;
    this.rank = rank;
    this.items = items;
  }

  /**
   * Finds the first item whose name matches and reports whether one exists; with remove set it
   * also drops that object from equipped and items, so only one of several same-named items goes.
   */
  public boolean removeItemByName(String name, boolean remove) {
    boolean found = false;
    for (int i = 0; i < this.items.size(); i++) {
      Item item = (Item)(this.items.elementAt(i));

      if (item.name.equals(name)) {
        found = true;
        if (remove) {
          equipped.removeElement(item);
          this.items.removeElement(item);
        }
        break;
      }
    }
    return found;
  }

  public int id = 0;

  public String name = "";

  public int level = 0;

  public int experience = 0;

  public int hitCount = 0;

  public int maxHp = 0;

  public int hp = 0;

  public int maxMp = 0;

  public int mp = 0;

  public int  attack = 0;

  public int  defence = 0;

  public int  magic = 0;

  public int  initiative = 0;

  public int zone = 0;

  public int  attackPeriod = 1;

  public int  defencePeriod = 1;

  public int  magicPeriod = 1;

  public int  initiativePeriod = 1;

  public int  periodH = 1;

  public int  swordResistance = 0;

  public int  axeResistance = 0;

  public int  spearResistance = 0;

  public int caneResistance = 0;

  public int windResistance = 0;

  public int fireResistance = 0;

  public int iceResistance = 0;

  public int rank = 0;

  public Vector items = new Vector(10);

  public Vector equipped = new Vector(4);

  public PlayerStats(PlayerStats s) {
    this(s.id, s.name, s.level, s.experience, s.maxHp, s.maxMp, s.attack, s.defence, s.magic, s.initiative, s.zone, s.attackPeriod, s.defencePeriod, s.magicPeriod, s.initiativePeriod, s.periodH, s.swordResistance, s.axeResistance, s.spearResistance, s.caneResistance, s.windResistance, s.fireResistance, s.rank, s.iceResistance, new Vector(10));
    for (int i = 0; i < s.items.size(); i++) this.items.addElement(s.items.elementAt(i));
    this.hitCount = s.hitCount;
    this.hp = s.hp;
    this.mp = s.mp;
  }

  /**
   * Runs the loop steps + 1 times; each stat rises by one on iterations divisible by its period,
   * so periods must be nonzero, and hp and mp gain the new values each time. With attack 5,
   * defence 4, periods 1 and 2 and steps 2, attack goes 6, 7, 8, defence 5, 5, 6 and hp rises by
   * 11 + 12 + 14 = 37; steps 0 zeroes experience.
   */
  public PlayerStats(PlayerStats s, int steps) {
    this(s);
    level = steps;
    for (int i = 0; i <= steps; i++) {
      if (i % attackPeriod == 0) this.attack++;
      if (i % defencePeriod == 0) this.defence++;
      if (i % magicPeriod == 0) this.magic++;
      if (i % initiativePeriod == 0) this.initiative++;
      this.hp += this.attack + this.defence;
      this.mp += 2 * this.magic;
    }
    this.experience *= steps;
  }

}
