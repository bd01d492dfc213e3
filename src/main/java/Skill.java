/**
 * Holds a skill's type code, name, power, MP cost and duration; the constructor takes mpCost
 * before duration.
 */
public class Skill {

  public int type;

  public String name;

  public int power;

  public int duration;

  public int mpCost;

  public Skill(int type, String name, int power, int mpCost, int duration) {
    this.type = type;
    this.name = name;
    this.power = power;
    this.mpCost = mpCost;
    this.duration = duration;
  }
}
