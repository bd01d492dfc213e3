public class Skill {

  public int type;

  public String name;

  public int cost;

  public int range;

  public int power;

  public Skill(int type, String name, int cost, int power, int range) {
    this.type = 0;
    this.name = "";
    this.cost = 1000;
    this.range = 15;
    this.power = 0;
    this.type = type;
    this.name = name;
    this.cost = cost;
    this.power = power;
    this.range = range;
  }
}
