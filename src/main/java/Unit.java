/**
 * Models one combatant in a turn-based battle as a tick-driven state machine tied to a PlayerStats
 * owner. setState(1) computes damage up front, and update waits ten ticks before moving to state
 * 6. In state 6 a projectile travels to the enemy over the skill's duration, then enemy.hit is
 * called. The target shows its hit effect in state 2 and the number in state 4. Only then does it
 * mark its attacker as having acted and return to idle state 0. Hit points are signed, with
 * negative values meaning damage.
 */
public class Unit {
  private final int[] xOffsets = { 5, 0, -6 };

  private final int[] yOffsets = { -5, 0, 6 };

  private AnimatedSprite animator;

  private Item item;

  private int skillIndex;

  private int stateTicks;

  private int state;

  public PlayerStats owner;

  public boolean selected;

  private Unit attacker;

  private Unit enemy;

  private int damage;

  private int hitPoints;

  private int delay;

  private int attackType;

  private int originX;

  private int originY;

  private int posX;

  private int posY;

  private int spriteBase;

  private int side;

  private boolean acted;

  private boolean dead;

  private boolean defending;

  protected Unit(PlayerStats owner, int side, int spriteBase) {
    attacker = null;
    enemy = null;
    damage = 0;
    hitPoints = 0;
    delay = 0;
    attackType = 0;
    originX = 0;
    originY = 0;
    posX = 0;
    posY = 0;
    acted = false;
    dead = false;
    defending = false;
    selected = false;
    skillIndex = 0;
    item = null;
    stateTicks = 0;
    state = 0;
    this.owner = owner;
    this.side = side;
    this.spriteBase = spriteBase;
    animator = new AnimatedSprite(2, 64, 3, xOffsets, yOffsets);
    if (owner.equipped.size() > 0) {
      item = (Item) owner.equipped.firstElement();
    }
  }

  protected void update() {
    // Death is recomputed from the owner's hp on every tick, so healing above zero brings the unit
    // back.
    if (owner.hp <= 0) {
      dead = true;
    } else {
      dead = false;
    }
    switch (state) {
      case 1:
        // delay counts updates from zero, since setState zeroes stateTicks and the increment below
        // follows each update.
        if (stateTicks == delay) {
          setState(6);
        }
        break;

      case 2:
        int count = 0;
        // Type 6 hits play 25 ticks of effect and all others 3 before the damage number appears.
        if (attackType == 6) {
          count = 25;
        } else {
          count = 3;
        }
        if (stateTicks < count) {
          animator.update();
        } else {
          setState(4);
        }
        break;

      case 4:
        if (stateTicks > 25) {
          // The target, not the attacker, ends the attacker's turn once the number has shown for
          // over 25 ticks.
          attacker.setActed(true);
          setState(0);
        }
        break;

      case 6:
        if (item != null) {
          Skill skill = item.availableSkills[skillIndex];
          if (stateTicks > skill.duration) {
            // This unit returns to idle before the hit is applied; with no enemy the turn simply
            // ends.
            setState(0);
            if (enemy != null) {
              enemy.hit(this, damage, skill.type);
            } else {
              System.err.println("target == null");
              setActed(true);
            }
          } else {
            moveTowardTarget();
          }
        }
        break;
    }
    stateTicks++;
  }

  private void moveTowardTarget() {
    try {
      Skill skill = item.availableSkills[skillIndex];
      // A side-1 target puts the start point on the left edge of this unit's sprite, any other
      // side on the right.
      boolean towardsEnemies = enemy.getSide() == 1;
      Point3D enemyPos = GameUtil.moveTowards(posX, posY, enemy.getOriginX(), enemy.getOriginY() - 25, 5, 4);
      posX = enemyPos.x;
      posY = enemyPos.y;
      // The end point is the enemy's origin x at its sprite's vertical middle, e.g. dx 100, x 40,
      // duration 20 and stateTicks 5 give posX 100 + (-60*5)/20 = 85.
      int x = enemy.getOriginX();
      int y = enemy.getOriginY() - GameUtil.sprites[enemy.getSpriteBase() + enemy.owner.id].height / 2;
      int dx = originX + GameUtil.sprites[spriteBase + owner.id].width / 2 * (!towardsEnemies ? 1 : -1);
      int dy = originY - GameUtil.sprites[spriteBase + owner.id].height / 2;
      // interpolate linearly from this unit to the enemy over the skill's duration
      posX = dx + ((x - dx) * stateTicks) / skill.duration;
      posY = dy + ((y - dy) * stateTicks) / skill.duration;
    } catch (Exception ex) {
    }
  }

  protected void paint(ImageBank screen, int pivotX, int pivotY) {
    int spriteOffsetX = 0;
    int color = 0;
    int sprite = 0;

    // Dead side-0 units draw a fixed sprite; dead side-1 units draw nothing, though their state
    // overlay still paints.
    if (dead) {
      if (side == 0) {
        int spriteId = 73;
        spriteOffsetX = pivotX - GameUtil.sprites[spriteId].width / 2;
        GameUtil.drawSprite(screen, spriteOffsetX, pivotY - GameUtil.sprites[spriteId].height, spriteId);
      }
    } else {
      int spriteId = spriteBase + owner.id;
      spriteOffsetX = pivotX - GameUtil.sprites[spriteId].width / 2;
      GameUtil.drawSprite(screen, spriteOffsetX, pivotY - GameUtil.sprites[spriteId].height, spriteId);
    }

    switch (state) {
      case 0:
        if (selected && side == 1) {
          GameUtil.setClip(screen, 0, 0, 176, 208);
          GameUtil.drawText(screen, owner.name + " lv" + owner.level, pivotX, pivotY, 1);
        }
        break;

      case 1:
        if (side == 1) {
          GameUtil.setClip(screen, 0, 0, 176, 208);
          GameUtil.drawText(screen, owner.name + " lv" + owner.level, pivotX, pivotY, 1);
        } else {
          try {
            if (owner.equipped != null && item != null) {
              // Type-7 skills show one fixed icon and other skills an icon chosen by the item's
              // kind, placed left of the unit and 15 pixels above the pivot.
              if (item.availableSkills[skillIndex].type == 7) {
                sprite = 62;
              } else {
                sprite = 48 + item.kind;
              }
              GameUtil.drawSprite(
                screen,
                spriteOffsetX - GameUtil.sprites[sprite].width / 2 - 5,
                pivotY - GameUtil.sprites[sprite].height - 15,
                sprite);
            }
          } catch (Exception ex) {
          }
        }
        break;

      case 2:
        // Types 2, 3 and 4 break out to draw one effect sprite at the origin; the other handled
        // types draw their own effect and return.
        switch (attackType) {
          case 2:
            sprite = 54;
            break;

          case 3:
            sprite = 57;
            break;

          case 4:
            sprite = 60;
            break;

          case 6:
          case 7:
            // Drawn at a random spot within this unit's width and height on each frame, so the
            // effect jumps around.
            GameUtil.drawSprite(
              screen,
              originX
                + GameUtil.sprites[spriteBase + owner.id].width / 2
                - GameUtil.randomUpTo(GameUtil.sprites[spriteBase + owner.id].width),
              originY - GameUtil.randomUpTo(GameUtil.sprites[spriteBase + owner.id].height),
              61);
            return;

          case 0:
          case 1:
          case 8:
          case 9:
          case 10:
          case 11:
            animator.startX = pivotX;
            animator.startY = pivotY - GameUtil.sprites[spriteBase + owner.id].height / 2;
            animator.reset();
            animator.draw(screen);
            return;

          default:
            return;
        }
        GameUtil.drawSprite(screen, originX - GameUtil.sprites[sprite].width / 2, originY - GameUtil.sprites[sprite].height, sprite);
        break;

      case 4:
        GameUtil.setClip(screen, 0, 0, 176, 208);
        // Negative numbers, meaning damage, use the menu font, and the small font is restored
        // afterwards because the current font is shared.
        if (hitPoints < 0) {
          GameUtil.useMenuFont();
        } else {
          GameUtil.useSmallFont();
        }
        GameUtil.drawText(screen, hitPoints + "", pivotX, pivotY - GameUtil.getLineHeight(), 1);
        GameUtil.useSmallFont();
        break;

      case 6:
        paintAttackEffect(screen);
        break;
    }
  }

  private void paintAttackEffect(ImageBank screen) {
    int sprite = 0;
    try {
      // Each element has two consecutive sprite ids picked by side; other skill types draw no
      // projectile.
      switch (item.availableSkills[skillIndex].type) {
        case 2:
          sprite = 52 + side;
          break;

        case 3:
          sprite = 55 + side;
          break;

        case 4:
          sprite = 58 + side;
          break;

        default:
          return;
      }
      GameUtil.drawSprite(
        screen,
        posX - GameUtil.sprites[sprite].width / 2,
        posY - GameUtil.sprites[sprite].height / 2,
        sprite);
    } catch (Exception ex) {
    }
  }

  /**
   * Returns signed hit points and charges the skill's MP. Type 6 gives positive points from magic,
   * e.g. magic 50 and power 1000 give 100 plus up to 25. Type 7 uses the item's power and consumes
   * the item, and other types give negative damage. If the skill lookup fails, 0 is returned and
   * no MP is spent.
   */
  private int computeDamage() {
    int base = 0;
    int bonus = 0;
    int damage = 0;

    try {
      Skill skill = item.availableSkills[skillIndex];
      if (skill.type == 6) {
        damage = owner.magic * 2 * skill.power / 1000;
        bonus = damage / 4;
        damage += GameUtil.randomUpTo(bonus);
      } else {
        if (skill.type == 7) {
          damage = item.power;
          if (owner.equipped.contains(item)) {
            owner.equipped.removeElement(item);
          }
          owner.items.removeElement(item);
        } else {
          base = owner.attack;
          if (skill.type == 1) {
            // Type 1 scales attack by half the party size, e.g. attack 20 with a party of 3 gives
            // base 30 and bonus 15.
            base = base * QuestGame.partySize / 2;
            bonus = base / 2;
          } else {
            bonus = item.power;
          }
          // E.g. base 20, item power 10 and skill power 1000 give 60 plus up to 15, returned as
          // -60 to -75.
          damage = (base + bonus) * 2 * skill.power / 1000;
          bonus = damage / 4;
          damage += GameUtil.randomUpTo(bonus);
          if (damage < 0) {
            damage = 0;
          } else {
            damage = -damage;
          }
        }
      }
      owner.mp -= skill.mpCost;
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return damage;
  }

  protected void hit(Unit attacker, int hitPoints, int attackType) {
    this.attackType = attackType;
    this.attacker = attacker;
    this.hitPoints = hitPoints;
    // Defending halves incoming damage and skips resistances. Otherwise the matching resistance
    // divides the points, truncating toward zero, e.g. -7 against resistance 2 becomes -3; a zero
    // resistance throws.
    if (defending && this.hitPoints < 0) {
      this.hitPoints /= 2;
    } else {
      if (attackType == 8) {
        this.hitPoints /= owner.swordResistance;
      } else if (attackType == 10) {
        this.hitPoints /= owner.spearResistance;
      } else if (attackType == 9) {
        this.hitPoints /= owner.axeResistance;
      } else if (attackType == 11) {
        this.hitPoints /= owner.caneResistance;
      } else if (attackType == 3) {
        this.hitPoints /= owner.fireResistance;
      } else if (attackType == 4) {
        this.hitPoints /= owner.iceResistance;
      } else if (attackType == 2) {
        this.hitPoints /= owner.windResistance;
      }
    }
    // Positive points heal; hp is kept between 0 and maxHp.
    owner.hp += this.hitPoints;
    if (owner.hp > owner.maxHp) {
      owner.hp = owner.maxHp;
    } else if (owner.hp < 0) {
      owner.hp = 0;
    }
    setState(2);
    if (attacker.side == 1 && this.hitPoints < 0) {
      SoundManager.vibrate();
    }
  }

  /**
   * Entering a state resets the tick counter. State 1 fixes the damage and spends MP at the start
   * of the action, and state 6 places the projectile at once.
   */
  protected void setState(int state) {
    this.state = state;
    stateTicks = 0;
    switch (state) {
      case 1:
        delay = 10;
        damage = computeDamage();
        break;

      case 6:
        moveTowardTarget();
        break;
    }
  }

  public void setEnemy(Unit enemy) {
    this.enemy = enemy;
  }

  public boolean hasActed() {
    return acted;
  }

  public boolean isDead() {
    return dead;
  }

  public void setActed(boolean acted) {
    this.acted = acted;
  }

  public Unit getEnemy() {
    return enemy;
  }

  public int getSide() {
    return side;
  }

  public Item getItem() {
    return item;
  }

  public int getSkillIndex() {
    return skillIndex;
  }

  public void setItem(Item item) {
    this.item = item;
  }

  public void setSkillIndex(int skillIndex) {
    this.skillIndex = skillIndex;
  }

  public int getOriginX() {
    return originX;
  }

  public int getOriginY() {
    return originY;
  }

  public void setOriginX(int originX) {
    this.originX = originX;
  }

  public void setOriginY(int originY) {
    this.originY = originY;
  }

  public int getSpriteBase() {
    return spriteBase;
  }

  public boolean isDefending() {
    return defending;
  }

  public void setDefending(boolean defending) {
    this.defending = defending;
  }
}
