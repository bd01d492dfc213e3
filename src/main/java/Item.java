/**
 * Describes equipment and consumables by id, name, kind, level, power and offered skills, and
 * holds the fixed skill and item tables. Item(id, level) copies the template at allItems[id] and
 * adds level to its power, so a level 3 vampire axe has 25 + 3 = 28; this relies on each
 * template's id equalling its index, which holds for all eleven entries. The new item shares the
 * template's skill array. Static fields initialise in textual order, so skills must stay above
 * items and items above allItems, or the tables would hold nulls.
 */
public class Item {

    public Item() {
      
    }

    public Item(int id, int level) {
      this(id, allItems[id].name, allItems[id].kind, level, allItems[id].power + level, allItems[id].availableSkills);
    }

    public Item(int id, String name, int kind, int level, int power, Skill[] availableSkills) {
      this.id = id;
      this.name = name;
      this.level = level;
      this.kind = kind;
      this.power = power;
      this.availableSkills = availableSkills;
    }

    public int id = 0;

    public String name = "";

    public int level = 0;

    public int kind = 0;

    public int power = 0;

    public Skill[] availableSkills = new Skill[0];

    public static final Skill slashA = new Skill(8, "attack", 1000, 0, 1);

    public static final Skill slashB = new Skill(9, "attack", 1000, 0, 1);

    public static final Skill stab = new Skill(10, "attack", 1000, 0, 1);

    public static final Skill strike = new Skill(11, "attack", 1000, 0, 1);

    public static final Skill punch = new Skill(0, "attack", 1000, 0, 1);

    public static final Skill jab = new Skill(1, "attack", 1000, 0, 1);

    public static final Skill crazyCut = new Skill(4, "crazy cut", 1300, 15, 1);

    public static final Skill bash = new Skill(3, "bash", 1500, 20, 1);

    public static final Skill thrust = new Skill(2, "thrust", 1600, 30, 1);

    public static final Skill fireBall = new Skill(3, "fire ball", 1500, 10, 12);

    public static final Skill iceArrow = new Skill(4, "ice arrow", 1800, 15, 12);

    public static final Skill windBlast = new Skill(2, "wind blast", 1900, 20, 12);

    public static final Skill useItem = new Skill(7, "use", 1000, 0, 1);

    public static final Skill heal = new Skill(6, "heal", 2000, 5, 1);

    public static final Item swordItem = new Item(0, "sword", 1, 0, 15, new Skill[]{slashA});

    public static final Item vampireAxe = new Item(1, "vampire axe", 2, 0, 25, new Skill[]{slashB, crazyCut});

    public static final Item spearItem = new Item(2, "spear", 3, 0, 15, new Skill[]{stab});

    public static final Item cane = new Item(3, "cane", 0, 0, 10, new Skill[]{strike, iceArrow, heal});

    public static final Item smallPotion = new Item(4, "potion (s)", 5, 0, 5, new Skill[]{jab});

    public static final Item mediumPotion = new Item(5, "potion (s)", 5, 0, 50, new Skill[]{useItem});

    public static final Item devilSpear = new Item(6, "devil spear", 3, 0, 20, new Skill[]{stab, thrust});

    public static final Item largePotion = new Item(7, "potion (l)", 5, 0, 200, new Skill[]{useItem});

    public static final Item lyingMirror = new Item(8, "lying mirror", 5, 0, 0, new Skill[]{punch});

    public static final Item gemStone = new Item(9, "gem stone", 5, 0, 0, new Skill[]{punch});

    public static final Item rod = new Item(10, "rod", 0, 0, 10, new Skill[]{punch, fireBall, windBlast});

    public static final Item[] allItems = {swordItem, vampireAxe, spearItem, cane, smallPotion, mediumPotion, devilSpear, largePotion, lyingMirror, gemStone, rod};

}
