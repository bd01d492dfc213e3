public class Unit {
  private final int[] xOffsets = { 5, 0, -6 };

  private final int[] yOffsets = { -5, 0, 6 };

  private AnimatedSprite animator;

  private Item target;

  private int targetIndex;

  private int stateTicks;

  private int state;

  public PlayerStats owner;

  public boolean flipped;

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

  private int column;

  private int side;

  private boolean invincible;

  private boolean dead;

  private boolean reversed;

  protected Unit(PlayerStats owner, int side, int column) {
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
    invincible = false;
    dead = false;
    reversed = false;
    flipped = false;
    targetIndex = 0;
    target = null;
    stateTicks = 0;
    state = 0;
    this.owner = owner;
    this.side = side;
    this.column = column;
    animator = new AnimatedSprite(2, 64, 3, xOffsets, yOffsets);
    if (owner.equipped.size() > 0) {
      target = (Item) owner.equipped.firstElement();
    }
  }

  protected void update() {
    if (owner.hp <= 0) {
      dead = true;
    } else {
      dead = false;
    }
    switch (state) {
      case 1:
        if (stateTicks == delay) {
          setState(6);
        }
        break;

      case 2:
        int count = 0;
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
          attacker.setInvincible(true);
          setState(0);
        }
        break;

      case 6:
        if (target != null) {
          Skill skill = target.availableSkills[targetIndex];
          if (stateTicks > skill.range) {
            setState(0);
            if (enemy != null) {
              enemy.hit(this, damage, skill.type);
            } else {
              System.err.println("target == null");
              setInvincible(true);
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
      Skill skill = target.availableSkills[targetIndex];
      boolean flag = enemy.getSide() == 1;
      Point3D enemyPos = GameUtil.moveTowards(posX, posY, enemy.getOriginX(), enemy.getOriginY() - 25, 5, 4);
      posX = enemyPos.x;
      posY = enemyPos.y;
      int x = enemy.getOriginX();
      int y = enemy.getOriginY() - GameUtil.sprites[enemy.getColumn() + enemy.owner.id].height / 2;
      int dx = originX + GameUtil.sprites[column + owner.id].width / 2 * (!flag ? 1 : -1);
      int dy = originY - GameUtil.sprites[column + owner.id].height / 2;
      int range = skill.range;
      // interpolate linearly from this unit to the enemy over the skill's range
      posX = dx + ((x - dx) * stateTicks) / range;
      posY = dy + ((y - dy) * stateTicks) / range;
    } catch (Exception ex) {
    }
  }

  protected void paint(ImageBank screen, int pivotX, int pivotY) {
    int spriteOffsetX = 0;
    int color = 0;
    int delta = 0;

    if (dead) {
      if (side == 0) {
        int spriteId = 73;
        spriteOffsetX = pivotX - GameUtil.sprites[spriteId].width / 2;
        GameUtil.drawSprite(screen, spriteOffsetX, pivotY - GameUtil.sprites[spriteId].height, spriteId);
      }
    } else {
      int spriteId = column + owner.id;
      spriteOffsetX = pivotX - GameUtil.sprites[spriteId].width / 2;
      GameUtil.drawSprite(screen, spriteOffsetX, pivotY - GameUtil.sprites[spriteId].height, spriteId);
    }

    switch (state) {
      case 0:
        if (flipped && side == 1) {
          int sheetId = pivotX;
          int spriteId = pivotY;
          GameUtil.drawRect(screen, 0, 0, 176, 208);
          GameUtil.drawText(screen, owner.name + " lv" + owner.level, sheetId, spriteId, 1);
        }
        break;

      case 1:
        if (side == 1) {
          int sheetId = pivotX;
          int spriteId = pivotY;
          GameUtil.drawRect(screen, 0, 0, 176, 208);
          GameUtil.drawText(screen, owner.name + " lv" + owner.level, sheetId, spriteId, 1);
        } else {
          try {
            if (owner.equipped != null && target != null) {
              if (target.availableSkills[targetIndex].type == 7) {
                delta = 62;
              } else {
                delta = 48 + target.power;
              }
              GameUtil.drawSprite(
                screen,
                spriteOffsetX - GameUtil.sprites[delta].width / 2 - 5,
                pivotY - GameUtil.sprites[delta].height - 15,
                delta);
            }
          } catch (Exception ex) {
          }
        }
        break;

      case 2:
        int count = 0;
        switch (attackType) {
          case 2:
            delta = 54;
            break;

          case 3:
            delta = 57;
            break;

          case 4:
            delta = 60;
            break;

          case 6:
          case 7:
            GameUtil.drawSprite(
              screen,
              originX
                + GameUtil.sprites[column + owner.id].width / 2
                - GameUtil.randomUpTo(GameUtil.sprites[column + owner.id].width),
              originY - GameUtil.randomUpTo(GameUtil.sprites[column + owner.id].height),
              61);
            return;

          case 0:
          case 1:
          case 8:
          case 9:
          case 10:
          case 11:
            animator.startX = pivotX;
            animator.startY = pivotY - GameUtil.sprites[column + owner.id].height / 2;
            animator.reset();
            animator.draw(screen);
            return;

          default:
            return;
        }
        GameUtil.drawSprite(screen, originX - GameUtil.sprites[delta].width / 2, originY - GameUtil.sprites[delta].height, delta);
        break;

      case 4:
        GameUtil.drawRect(screen, 0, 0, 176, 208);
        if (hitPoints < 0) {
          GameUtil.useMainFont();
        } else {
          GameUtil.useSmallFont();
        }
        int sheetId1 = pivotX;
        int spriteId2 = pivotY - GameUtil.getLineHeight();
        GameUtil.drawText(screen, hitPoints + "", sheetId1, spriteId2, 1);
        GameUtil.useSmallFont();
        break;

      case 6:
        paintAttackEffect(screen);
        break;
    }
  }

  private void paintAttackEffect(ImageBank screen) {
    int delta = 0;
    try {
      switch (target.availableSkills[targetIndex].type) {
        case 2:
          delta = 52 + side;
          break;

        case 3:
          delta = 55 + side;
          break;

        case 4:
          delta = 58 + side;
          break;

        default:
          return;
      }
      GameUtil.drawSprite(
        screen,
        posX - GameUtil.sprites[delta].width / 2,
        posY - GameUtil.sprites[delta].height / 2,
        delta);
    } catch (Exception ex) {
    }
  }

  private int computeDamage() {
    int delta = 0;
    int hp = 0;
    int damage = 0;

    try {
      Item lister = target;
      Skill skill = lister.availableSkills[targetIndex];
      if (skill.type == 6) {
        damage = owner.magic * 2 * skill.cost / 1000;
        hp = damage / 4;
        damage += GameUtil.randomUpTo(hp);
      } else {
        if (skill.type == 7) {
          damage = lister.worth;
          if (owner.equipped.contains(lister)) {
            owner.equipped.removeElement(lister);
          }
          owner.items.removeElement(target);
        } else {
          delta = owner.attack;
          if (skill.type == 1) {
            delta = delta * QuestGame.partySize / 2;
            hp = delta / 2;
          } else {
            hp = lister.worth;
          }
          damage = (delta + hp) * 2 * skill.cost / 1000;
          hp = damage / 4;
          damage += GameUtil.randomUpTo(hp);
          if (damage < 0) {
            damage = 0;
          } else {
            damage = -damage;
          }
        }
      }
      owner.mp -= skill.power;
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return damage;
  }

  protected void hit(Unit attacker, int hitPoints, int attackType) {
    this.attackType = attackType;
    this.attacker = attacker;
    this.hitPoints = hitPoints;
    if (reversed && this.hitPoints < 0) {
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

  public boolean isInvincible() {
    return invincible;
  }

  public boolean isDead() {
    return dead;
  }

  public void setInvincible(boolean invincible) {
    this.invincible = invincible;
  }

  public Unit getEnemy() {
    return enemy;
  }

  public int getSide() {
    return side;
  }

  public Item getTarget() {
    return target;
  }

  public int getTargetIndex() {
    return targetIndex;
  }

  public void setTarget(Item target) {
    this.target = target;
  }

  public void setTargetIndex(int targetIndex) {
    this.targetIndex = targetIndex;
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

  public int getColumn() {
    return column;
  }

  public boolean isReversed() {
    return reversed;
  }

  public void setReversed(boolean reversed) {
    this.reversed = reversed;
  }
}
