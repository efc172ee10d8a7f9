import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Game canvas, including the battle system: skill/item effects, combat
 * animations, damage calculation, status effects, floating text, message
 * boxes and the turn-based command flow.
 */
public class Game2 extends Canvas implements Runnable {
    public static Game engine;
    public static Graphics screenGraphics;
    public static byte battleState;
    public static int bonusPercent;
    public static short[] heightTable;
    public static long startTime2;
    public static int infoY;
    public static int[] cellValues;
    public static int selectedItem;
    public static int menuIndex;
    public int cursorIndex3;
    public static int cursorRow;
    public static String statusText;
    public static long frameStamp;
    public static int[] buttonOrder;
    public static byte attackPhase;
    public static int panelWidth;
    public static int centerX;
    public static int aliveCount;
    public int buttonH;
    public static int attackBonus;
    public static int damageTotal;
    public static int bannerX;
    public static int buttonW;
    public static int menuLeft;
    public static int cursorX;
    public static int cursorBlink;
    public static int buttonWidth;
    public static int actorIndex;
    public static byte activeSlot2;
    public static int animFrame;
    public static int attackPower;
    public static int comboCount;
    public static int frameCounter2;
    public static int cursorPos;
    public static int borderWidth;
    public static int pendingRow;
    public static int actionCost;
    public static int boosterTimer;
    public static boolean bossPending;
    public static boolean battleStarted;
    public static final byte[] categoryIds;
    public static int[] critPercentTable;
    public static boolean actionPending;
    public static boolean doubleDamage;
    public static int battleMode;
    public static int activeUnit;
    public static int dodgeRate;
    public static int nextTargetIndex;
    public static int effectType;
    public static int attackerIndex;
    public static int actingIndex;
    public static int curseTurns;
    public static int healAmount;
    public static int manaCost;
    public static boolean autoBattle;
    public static int bonusRound;
    public boolean endFightAfterMessage;
    public static int lastEquipSlot;
    public static boolean inSkillMode;
    public static int bountyIndex;
    public static int[] recoverPercents;
    public static boolean effectPending;
    public static int bonusCount;
    public static int[] damageBonusList;
    public static String[] floatTexts;
    public static int[] floatX;
    public static int[] floatY;
    public static int[] floatTimer;
    public static int[] floatColor;
    public static boolean isPlayerDead;
    public static int eventId;
    public static int eventStep;
    public static int eventTimer;
    public static int eventCount;
    public static int cutsceneIndex;
    public static int cutsceneStep;
    public static int cutsceneTimer;
    public static String captionText;
    public static String[] messageLines;
    public static int messageCount;
    public static boolean[] messageRead;
    public static int[] messageColor;
    public static int currentFighter;
    public static int fighterLevel;
    public static int actionStep;
    public static int battleState2;
    public static int captionX;
    public static int captionWidth;
    public static byte[][] enemyDefs;
    public static int[] enemyStats;
    public static int[][] dataTable;
    public static byte attackerSide;

    /**
     * Applies effect id itemId to the fighter. bountyIndex, when it is not negative, is stored in
     * cooldownSlots so a later cure can find the slot. It is always reset to -1 on return,
     * including when itemId is negative.
     */
    public static void applyItem(Fighter fighter, int itemId) {
        if (bountyIndex < 0) {
            Game.logMessage("========================================== bountIndex: "
                    + bountyIndex);
        }
        int skillId = itemId;
        if (skillId < 0) {
            return;
        }
        switch (skillId) {
            case 0:
                fighter.addHp(30 * fighter.getMaxHp() / 100);
                break;
            case 6:
            case 7:
                fighter.requestRefresh();
                fighter.needsRefresh = false;
                if (bountyIndex >= 0) {
                    fighter.cooldownSlots[8] = bountyIndex;
                }
                break;
            case 8:
                fighter.requestRefresh();
                int oldStateId = 5;
                if (!Fighter.isHeroId(fighter.sprite.action)) {
                    oldStateId = 10;
                }
                // Takes 5% of max HP when the sprite action is a hero id, otherwise 10%. With
                // maxHp 200 that is 10 or 20.
                fighter.takeDamage(oldStateId * fighter.getMaxHp() / 100);
                break;
            case 9:
                fighter.requestRefresh();
                // The cooldown fields are percentages read by the damage code. Negative cooldown1
                // and cooldown3 make the target take 50% more physical and magic damage. The
                // positive values in cases 24 and 25 halve it.
                fighter.cooldown1 = -50;
                fighter.cooldown3 = -50;
                if (bountyIndex >= 0) {
                    fighter.cooldownSlots[1] = bountyIndex;
                    fighter.cooldownSlots[3] = bountyIndex;
                }
                break;
            case 13:
                fighter.requestRefresh();
                // Halves speed through a negative bonus. Speed 37 gives -18, because the shift
                // rounds down.
                fighter.speedBonus = -(fighter.speed >> 1);
                if (bountyIndex >= 0) {
                    fighter.cooldownSlots[4] = bountyIndex;
                }
                break;
            case 16:
                fighter.addHp(30 * fighter.getMaxHp() / 100);
                break;
            case 18:
                fighter.cooldown0 = 20;
                if (bountyIndex >= 0) {
                    fighter.cooldownSlots[0] = bountyIndex;
                }
                break;
            case 20:
                fighter.cooldown2 = 20;
                if (bountyIndex >= 0) {
                    fighter.cooldownSlots[2] = bountyIndex;
                }
                break;
            case 24:
                fighter.cooldown1 = 50;
                if (bountyIndex >= 0) {
                    fighter.cooldownSlots[1] = bountyIndex;
                }
                break;
            case 25:
                fighter.cooldown3 = 50;
                if (bountyIndex >= 0) {
                    fighter.cooldownSlots[3] = bountyIndex;
                }
                break;
            default:
                break;
        }
        bountyIndex = -1;
    }

    /**
     * Runs one skill or item on the fighter in slot dstIdx. skillId is magicId shifted by 3, so
     * magicId 2 lands on case 5. After any branch the used entry is removed from enemyStats[0],
     * and curseTurns and bountyIndex are cleared to -1, so neither value outlives the call.
     */
    public static void castSkill(int magicId, int srcIdx, int dstIdx) {
        Fighter fighter = getFighter2(dstIdx);
        int skillId = magicId + 3;
        int oldState = 0;
        nextTargetIndex = -1;
        actingIndex = -1;
        effectType = 1;
        curseTurns = Fighter.getItemInfoValue2(magicId, 5);
        boolean flag = true;
        switch (skillId) {
            case 5:
            case 6:
            case 7:
                // recoverPercents needs at least three entries: cases 5..7 read index 0..2, and
                // cases 8..10 reuse the same entries.
                fighter.addHp(recoverPercents[skillId - 5] * fighter.getMaxHp() / 100);
                break;
            case 8:
            case 9:
            case 10:
                fighter.addMp(recoverPercents[skillId - 8] * fighter.getMaxMp() / 100, true);
                break;
            case 11:
                // Skills that forward to useItem set flag to false so applyEffect and the state
                // change below are not run a second time.
                useItem(2, srcIdx, dstIdx);
                flag = false;
                break;
            case 12:
                useItem(3, srcIdx, dstIdx);
                flag = false;
                break;
            case 13:
                useItem(4, srcIdx, dstIdx);
                flag = false;
                break;
            case 14:
                useItem(5, srcIdx, dstIdx);
                flag = false;
                break;
            case 15:
                // Cure branches only act when the matching effect is active. They reset the slot
                // that was recorded in cooldownSlots when the effect was added. Case 15 covers
                // both effect 6 and effect 8.
                if (fighter.containsSlot(6)) {
                    fighter.needsRefresh = true;
                    fighter.clearSlot(0);
                    fighter.resetSlot(fighter.cooldownSlots[8]);
                    fighter.setAction(-1);
                }
                if (fighter.containsSlot(8)) {
                    fighter.clearSlot(0);
                    fighter.resetSlot(-1);
                    fighter.setAction(-1);
                }
                break;
            case 16:
                if (fighter.containsSlot(7)) {
                    fighter.clearSlot(0);
                    fighter.resetSlot(fighter.cooldownSlots[8]);
                    fighter.setAction(-1);
                }
                break;
            case 17:
                if (fighter.containsSlot(9)) {
                    fighter.clearSlot(0);
                    fighter.resetSlot(fighter.cooldownSlots[1]);
                    fighter.setAction(-1);
                }
                break;
            case 18:
                if (fighter.containsSlot(13)) {
                    fighter.clearSlot(0);
                    fighter.resetSlot(fighter.cooldownSlots[4]);
                    fighter.setAction(-1);
                }
                break;
            case 19:
                useItem(24, srcIdx, dstIdx);
                flag = false;
                break;
            case 20:
                useItem(13, srcIdx, dstIdx);
                flag = false;
                break;
            case 21:
                useItem(10, srcIdx, dstIdx);
                flag = false;
                break;
            case 22:
            case 23:
                // Raises max HP by 5% (case 22) or 10% (case 23) and adds the same amount to
                // attack. With maxHp 300 and case 23: 300*5*2/100 = 30.
                int oldStateId = fighter.maxHp * 5 * (skillId - 22 + 1) / 100;
                fighter.maxHp += oldStateId;
                fighter.addBonusAtk(oldStateId);
                addFloatText(Game.getNormalString(7) + oldStateId,
                        fighter.posX, fighter.posY, 0xff0000);
                break;
            case 24:
            case 25:
                oldStateId = fighter.maxMp * 5 * (skillId - 24 + 1) / 100;
                fighter.maxMp += oldStateId;
                fighter.addBonusDef(oldStateId);
                addFloatText(Game.getNormalString(7) + oldStateId,
                        fighter.posX, fighter.posY, 0xff);
                break;
            case 26:
                recoverHpPercent(fighter, 30);
                healByPercent(fighter, 30);
                break;
            case 27:
                recoverHpPercent(fighter, 60);
                healByPercent(fighter, 60);
                break;
            case 28:
                recoverHpPercent(fighter, 100);
                healByPercent(fighter, 100);
                break;
            case 29:
                addTimedEffect(fighter, 2, 9);
                fighter.confused = true;
                break;
            case 30:
                addTimedEffect(fighter, 2, 10);
                fighter.charmed = true;
                break;
            case 31:
                addTimedEffect(fighter, 2, 5);
                // Sets luck so that luck plus baseLuck adds up to 100.
                fighter.luck = 100 - fighter.baseLuck;
                fighter.frozen = true;
                break;
            case 32:
                addTimedEffect(fighter, 2, 6);
                fighter.stunned = true;
                break;
            case 33:
                addTimedEffect(fighter, 2, 7);
                fighter.silenced = true;
                break;
            default:
                break;
        }
        if (flag) {
            applyEffect(srcIdx, dodgeRate, 88, -1);
            setBattleState(4);
            setState2(3);
        }
        enemyStats[0] = removeSlotCount(enemyDefs[0],
                dataTable[0], enemyStats[0], magicId);
        curseTurns = -1;
        bountyIndex = -1;
    }

    public static void healByPercent(Fighter fighter, int percent) {
        fighter.addMp(fighter.getMaxMp() * percent / 100, false);
    }

    /**
     * oldState is the charge count. tickEffects decrements before it applies, so n charges give
     * n-1 applications: 2 charges give one tick. skillId also indexes cooldownSlots to remember
     * the slot. If slots 1..4 all hold charges, nothing is stored.
     */
    public static void addTimedEffect(Fighter fighter, int oldState, int skillId) {
        // slot 0 is never used for timed effects; take the first free one of 1..4
        for (int i1 = 1; i1 < 5; i1++) {
            if (fighter.slotCharges[i1] > 0) {
                continue;
            }
            fighter.slotTargets[i1] = activeUnit;
            fighter.slotCounters[i1] = 87;
            fighter.slotSources[i1] = 0;
            fighter.slotCharges[i1] = oldState;
            // Pending mode 0 puts the effect in the first pass of tickEffects.
            fighter.slotPending[i1] = 0;
            if (skillId >= 0 && skillId < fighter.cooldownSlots.length) {
                fighter.cooldownSlots[skillId] = i1;
            }
            break;
        }
    }

    public static void recoverHpPercent(Fighter fighter, int percent) {
        fighter.alive = true;
        fighter.addHp(fighter.getMaxHp() * percent / 100);
        fighter.setSpriteAction(0, true);
        fighter.selected = true;
    }

    /**
     * dstIdx must be 0..7. oldStateId 0 means a physical hit and anything else a magic hit. A
     * frozen target, or a failed evade roll, shows the text for string 66 and moves to battle
     * state 5 without dealing damage.
     */
    public static void startHitAnim(int magicId, int srcIdx, int dstIdx, boolean targetBack, int oldStateId) {
        Fighter fighter;
        if (dstIdx < 0 || dstIdx >= 8 || magicId < 0) {
            Game.logMessage("bornHitAnim() error index: " + dstIdx);
            return;
        }
        effectPending = true;
        fighter = getFighter2(srcIdx);
        Fighter fighter1 = getFighter2(dstIdx);
        if (fighter1.frozen) {
            effectPending = false;
            setBattleState(5);
            addFloatText(Game.getNormalString(66), getFighter2(dstIdx).getPosX(),
                    getFighter2(dstIdx).getPosY() - 40, 0xff0000);
            if (Fighter2.fighterSlots[srcIdx].alive) {
                Fighter2.fighterSlots[srcIdx].setSpriteAction(0, true);
            }
            return;
        }
        int fighterType = Fighter.getMagicInfoValue2(fighter1.state, 0);
        // The evade roll only applies in skill mode, when slots 0..3 hit slots 4..7 with a magic
        // hit whose magic type is 3. Magic info value 9 is subtracted from the evade chance before
        // it is compared with a roll in 0..99.
        if (inSkillMode && srcIdx < 4 && dstIdx >= 4 && oldStateId == 1 && fighterType == 3) {
            int oldState = Fighter.invertPercent(Fighter.calcEvade(
                    fighter.getSpeed(), fighter1.getLuck()));
            if (oldState - Fighter.getMagicInfoValue2(fighter1.state, 9) < Game.randomBelow(100)) {
                effectPending = false;
                setBattleState(5);
                addFloatText(Game.getNormalString(66), getFighter2(dstIdx).getPosX(),
                        getFighter2(dstIdx).getPosY() - 40, 0xff0000);
                if (Fighter2.fighterSlots[srcIdx].alive) {
                    Fighter2.fighterSlots[srcIdx].setSpriteAction(0, true);
                }
                return;
            }
        }
        Fighter fighter2 = Fighter2.fighterSlots[dstIdx];
        Game.createSprite(104, magicId, fighter2.getPosX(),
                fighter2.getPosY() + 1, srcIdx, dstIdx, -1, targetBack);
        // Direction 5 keeps its pose. randomizeDamage treats the same direction as a
        // reduced-damage case.
        if (fighter2.sprite.direction != 5) {
            fighter2.setSpriteAction(2, true);
        }
        if (oldStateId == 0) {
            applyAttackDamage(Fighter2.fighterSlots[attackerIndex], fighter2);
        } else {
            applyMagicDamage(fighter2);
        }
    }

    /**
     * Damage order: base, bonus percentage, randomizer, doubling when confused, target cooldown1
     * reduction, then attacker cooldown0 increase. Every step truncates. Example: base 80 with a
     * 100% bonus, confused gives 160, cooldown1 50 gives 80, cooldown0 20 gives 96.
     */
    public static void applyAttackDamage(Fighter fighter, Fighter fighter1) {
        int fighterState = fighter.getAttack();
        int targetDefense = fighter1.getMagicAttack();
        int damage = Fighter.calcDamage(fighterState, targetDefense);
        damage = damage * damageBonusList[bonusCount] / 100;
        if (bonusCount > 0) {
            String critText = Game.getNormalString(
                    bonusCount == 1 ? 130 : 131);
            String displayText = attackerSide == 2
                    ? Game.getNormalString(129) + critText
                    : critText + Game.getNormalString(129);
            // Subtracting the camera offset turns world coordinates into screen coordinates for
            // the float text.
            addFloatText(displayText, fighter1.getPosX() - Camera.viewX,
                    fighter1.getPosY() - Camera.viewY - 40, 0xff0000);
        }
        damage = randomizeDamage(fighter1, damage);
        if (fighter.confused) {
            damage *= 2;
        }
        if (fighter1.cooldown1 != 0) {
            damage -= damage * fighter1.cooldown1 / 100;
        }
        if (fighter.cooldown0 != 0) {
            damage += damage * fighter.cooldown0 / 100;
        }
        int oldState;
        // A shield-absorbed hit returns before takeDamage, so the attacker gets no temp bonus and
        // no kill reward.
        if (absorbByShield(fighter1, damage)) {
            return;
        }
        oldState = fighter1.takeDamage(damage);
        // Temp bonus and kill reward (monster info value 37) go only to attackers whose sprite
        // action is not a hero id.
        if (!Fighter.isHeroId(fighter.sprite.action)) {
            fighter.addTempBonus(oldState);
            if (fighter1.getHp() <= 0) {
                int oldStateId = Fighter.getMonsterRanValue2(fighter1.infoIndex,
                        37);
                fighter.idleTimer += oldStateId;
            }
        }
    }

    public static void applyLastEquipAction(int oldState) {
        Fighter fighter = getFighter2(oldState);
        if (lastEquipSlot < 0) {
            return;
        }
        switch (lastEquipSlot) {
            case 6:
            case 13:
                fighter.setAction(0);
                break;
            case 7:
                fighter.setAction(2);
                break;
            case 8:
                fighter.setAction(1);
                break;
            default:
                break;
        }
    }

    /**
     * Only magic type 2 deals damage. Other types, and a negative state, return silently. A
     * stunned target shows the text for string 66 and takes nothing.
     */
    public static void applyMagicDamage(Fighter fighter) {
        Game.logMessage("-- \u9b54\u6cd5\u4f24\u5bb3\u7edf\u8ba1 --");
        if (fighter.state < 0) {
            return;
        }
        if (Fighter.getMagicInfoValue2(fighter.state, 0) != 2) {
            return;
        }
        if (fighter.stunned) {
            addFloatText(Game.getNormalString(66),
                    fighter.getPosX() - Camera.viewX,
                    fighter.getPosY() - Camera.viewY - 40, 0xff0000);
            return;
        }
        int fighterState = Fighter2.fighterSlots[attackerIndex].getDefense();
        int targetDef = fighter.getMagicDefense();
        int oldState = Fighter.getMagicInfoValue2(fighter.state, 2);
        int dmg = Fighter.calcPhysDamage(fighterState, targetDef, oldState);
        dmg = randomizeDamage(fighter, dmg);
        Fighter fighter1 = Fighter2.fighterSlots[attackerIndex];
        if (fighter1.charmed) {
            dmg *= 2;
        }
        // Mirrors the physical path: target cooldown3 reduces the damage, attacker cooldown2
        // increases it, both in percent.
        if (fighter.cooldown3 != 0) {
            dmg -= dmg * fighter.cooldown3 / 100;
        }
        if (fighter1.cooldown2 != 0) {
            dmg += dmg * fighter1.cooldown2 / 100;
        }
        if (absorbByShield(fighter, dmg)) {
            return;
        }
        int oldStateId = fighter.takeDamage(dmg);
        int oldState1 = fighter1.sprite.action;
        if (fighter1.sprite == null) {
            return;
        }
        if (!Fighter.isHeroId(oldState1)) {
            fighter1.addTempBonus(oldStateId);
            if (fighter.getHp() <= 0) {
                int oldStateId1 = Fighter.getMonsterRanValue2(
                        fighter.infoIndex, 37);
                fighter1.idleTimer += oldStateId1;
            }
        }
    }

    /**
     * A silenced fighter is healed by the full damage instead of losing HP. true tells the caller
     * to skip takeDamage.
     */
    public static boolean absorbByShield(Fighter fighter, int dmg) {
        if (fighter.silenced) {
            fighter.addHp(dmg);
            return true;
        }
        return false;
    }

    /**
     * Direction 5 scales damage to 40..60 percent with a floor of 1, so the hit never drops to
     * zero. Example: 50 * 45 / 100 = 22.
     */
    public static int randomizeDamage(Fighter fighter, int dmg) {
        if (fighter.sprite.direction == 5) {
            int newDmg = dmg * Game.randomRange(40, 60) / 100;
            return newDmg < 1 ? 1 : newDmg;
        }
        return dmg;
    }

    /**
     * Parameters are centre x, y and colour, despite their names. The text is centred on x and
     * lives 30 frames. With all four slots busy, the text is dropped.
     */
    public static void addFloatText(String text, int dstIdx, int magicId, int srcIdx) {
        for (int i1 = 0; i1 < 4; i1++) {
            if (floatTexts[i1] == null || floatTimer[i1] <= 0) {
                floatTexts[i1] = text;
                floatTimer[i1] = 30;
                floatX[i1] = dstIdx - (Game.smallFont.stringWidth(text) >> 1);
                floatY[i1] = magicId;
                floatColor[i1] = srcIdx;
                break;
            }
        }
    }

    public void drawFloatTexts() {
        for (int i1 = 0; i1 < 4; i1++) {
            if (floatTimer[i1] <= 0) {
                continue;
            }
            // Timer and rise stop while the game is frozen, so texts hold still behind message
            // boxes.
            if (!Game.isFrozen) {
                floatTimer[i1]--;
                floatY[i1]--;
            }
            // blink during the last frames
            if (floatTimer[i1] < 8 && floatTimer[i1] % 2 == 0) {
                continue;
            }
            resetClip(screenGraphics);
            Game.drawOutlinedText(
                    floatTexts[i1], screenGraphics, floatX[i1], floatY[i1],
                    floatColor[i1], 0xffffff, 0xffffff, 20);
        }
    }

    public static void updateTargetIndex() {
        if (effectType == 2) {
            nextTargetIndex = Fighter2.nextAliveSlot(dodgeRate);
        }
    }

    /**
     * Only one box can be open: isPlayerDead blocks a second call until the box is closed. The box
     * is text width + 10 wide and centred. Screen 240 with text 100 gives width 110 and x 65.
     */
    public static void showCenterMessage(int msgIdx) {
        if (Game.screenWidth < 100) {
            engine.updateScreenSize();
        }
        if (isPlayerDead) {
            return;
        }
        messageCount = 1;
        eventCount = Game.smallFontHeight + 24;
        isPlayerDead = true;
        Game.isFrozen = true;
        messageLines[0] = Game.getNormalString(msgIdx);
        eventTimer = Game.smallFont.stringWidth(messageLines[0]) + 10;
        eventId = Game.screenWidth - eventTimer >> 1;
        eventStep = Game.screenHeight - eventCount >> 1;
        cutsceneIndex = 0;
    }

    /**
     * Lines must be added in index order, since messageCount becomes lineIdx + 1. The box height
     * stops growing after four lines, and later lines are reached by scrolling. The width only
     * ever widens.
     */
    public static void addMessageLine(String line, int lineIdx) {
        if (Game.screenWidth < 100) {
            engine.updateScreenSize();
        }
        isPlayerDead = true;
        Game.isFrozen = true;
        messageLines[lineIdx] = line;
        if (lineIdx < 4) {
            eventCount = Game.smallFontHeight + 24 + lineIdx * (Game.smallFontHeight + 2);
        }
        int width = Game.smallFont.stringWidth(line) + 10;
        if (eventTimer < width) {
            eventTimer = width;
        }
        eventId = Game.screenWidth - eventTimer >> 1;

        // Lines wider than the screen minus 6 are flagged in messageRead and get colour 8.
        if (Game.screenWidth - 6 < width) {
            messageRead[lineIdx] = true;
            messageColor[lineIdx] = 8;
        } else {
            messageRead[lineIdx] = false;
        }
        eventStep = Game.screenHeight - eventCount >> 1;
        messageCount = lineIdx + 1;
        cutsceneIndex = 0;
    }

    public void drawMessageBox() {
        if (isPlayerDead) {
            drawFrame(screenGraphics, 2, eventId, eventStep, eventTimer + 12, eventCount);
            cutsceneStep = eventStep + 12;
            int k = cutsceneStep;
            // room for four lines
            int clipHeight = (Game.smallFontHeight + 2) << 2;
            cutsceneTimer = k + clipHeight;
            screenGraphics.setClip(0, k, Game.screenWidth, clipHeight);
            for (int j = 0; j < 4; j++) {
                if (cutsceneIndex + j < messageCount) {
                    Game.drawText(messageLines[cutsceneIndex + j],
                            screenGraphics, eventId + 4, k, 0xff00, 20);
                    k += Game.smallFontHeight + 2;
                }
            }

            // Arrows show that more lines lie below or above the visible window.
            if (messageCount > 4 + cutsceneIndex) {
                drawArrow(screenGraphics, 1, 11706729, Game.halfScreenWidth, eventStep + eventCount - 10);
            }
            if (cutsceneIndex > 0) {
                drawArrow(screenGraphics, 0, 11706729, Game.halfScreenWidth, eventStep + 5);
            }
        }
    }

    /**
     * Resets actionStep, so timed waits count frames from the last state change. Every state other
     * than 0 counts as skill mode. State 4 also reserves a slot.
     */
    public static void setBattleState(int newState) {
        battleState2 = newState;
        actionStep = 0;
        if (newState == 0) {
            inSkillMode = false;
        } else {
            inSkillMode = true;
        }
        if (newState == 4) {
            reserveSlot(Game.screenHeight);
        }
    }

    public static boolean isNumKey(int keyCode) {
        // Accepts the key codes for characters '0' through '4' only.
        return keyCode >= '0' && keyCode <= '4';
    }

    public void setAutoMode(boolean autoMode) {
        setState2(5);
        autoBattle = autoMode;
        if (autoMode) {
            computeDamage();
            queueAction(3, 1);
        }
        bonusRound = 0;
        setMenuPage(0);
        buildMenu(manaCost);
    }

    /**
     * healAmount selects the side (0 = slots 0..3, 1 = slots 4..7). The acting side's mode 0 slots
     * tick first, then the other side's mode 1 slots. Any applied effect leads to state 1, which
     * waits 30 frames. Otherwise state 2 continues at once.
     */
    public void tickEffects() {
        boolean flag = false;
        // first the pending mode 0 slots of the acting side, then the mode 1 slots of the other side
        int k = healAmount == 0 ? 0 : 4;
        actingIndex = -1;
        int j1 = 4;
        for (int i = 0; i < j1; i++) {
            int j = i + k;
            if (!Fighter2.fighterSlots[j].alive) {
                continue;
            }
            for (int l = 0; l < 5; l++) {
                if (Fighter2.fighterSlots[j].slotPending[l] != 0) {
                    continue;
                }
                if (Fighter2.fighterSlots[j].slotCharges[l] >= 1) {
                    Fighter2.fighterSlots[j].slotCharges[l]--;
                    if (Fighter2.fighterSlots[j].slotCharges[l] >= 1) {
                        actingIndex = Fighter2.fighterSlots[j].slotIds[l];
                        applyEffect(Fighter2.fighterSlots[j].slotTargets[l], j,
                                Fighter2.fighterSlots[j].slotCounters[l],
                                Fighter2.fighterSlots[j].slotSources[l]);
                        flag = true;
                    }
                    if (Fighter2.fighterSlots[j].slotCharges[l] == 0) {
                        Fighter2.fighterSlots[j].clearSlot(l);
                    }
                }
                // Slots out of charges are reset even when they were already empty.
                if (Fighter2.fighterSlots[j].slotCharges[l] <= 0) {
                    Fighter2.fighterSlots[j].resetSlot(l);
                }
            }
        }
        k = healAmount == 0 ? 4 : 0;
        for (int k1 = 0; k1 < j1; k1++) {
            int l1 = k1 + k;
            if (!Fighter2.fighterSlots[l1].alive) {
                continue;
            }
            for (int i2 = 0; i2 < 5; i2++) {
                if (Fighter2.fighterSlots[l1].slotPending[i2] != 1) {
                    continue;
                }
                if (Fighter2.fighterSlots[l1].slotCharges[i2] >= 1) {
                    Fighter2.fighterSlots[l1].slotCharges[i2]--;
                    if (Fighter2.fighterSlots[l1].slotCharges[i2] >= 1) {
                        actingIndex = Fighter2.fighterSlots[l1].slotIds[i2];
                        applyEffect(Fighter2.fighterSlots[l1].slotTargets[i2], l1,
                                Fighter2.fighterSlots[l1].slotCounters[i2],
                                Fighter2.fighterSlots[l1].slotSources[i2]);
                        flag = true;
                    }
                    if (Fighter2.fighterSlots[l1].slotCharges[i2] == 0) {
                        Fighter2.fighterSlots[l1].clearSlot(i2);
                    }
                }
                if (Fighter2.fighterSlots[l1].slotCharges[i2] <= 0) {
                    Fighter2.fighterSlots[l1].resetSlot(i2);
                }
            }

        }

        if (flag) {
            setBattleState(1);
        } else {
            setBattleState(2);
        }
    }

    public void resetGroupFighters() {
        int k = healAmount * 4;
        for (int j = 0; j < 4; j++) {
            int i = j + k;
            if (Fighter2.fighterSlots[i].alive) {
                Fighter2.fighterSlots[i].setSpriteAction(0, true);
            }
        }
    }

    /**
     * Row 1 is checked first, so when both rows are empty setAutoMode(true) wins.
     */
    public boolean checkBattleOver() {
        if (!Fighter2.rowHasAlive(1)) {
            setAutoMode(true);
            return true;
        }
        if (!Fighter2.rowHasAlive(0)) {
            setAutoMode(false);
            return true;
        }
        return false;
    }

    public void handleCommandState() {
        // State 4 times out into state 5 after 30 frames.
        if (battleState2 == 4 && actionStep > 30) {
            setBattleState(5);
        }
        switch (healAmount) {
            case 0:
                if (battleState2 == 3) {
                    canFighterAct(activeUnit);
                } else if (battleState2 == 5) {
                    if (!checkBattleOver()) {
                        if (Fighter2.fighterSlots[activeUnit].sprite.direction != 5) {
                            Fighter2.fighterSlots[activeUnit].setSpriteAction(0, true);
                        }
                        int dstIdx = Fighter2.nextAttackSlot(activeUnit);
                        if (dstIdx >= 0) {
                            selectFighter(dstIdx);
                            setState2(-1);
                            setBattleState(3);
                        } else {
                            openMenu2(1);
                            setBattleState(0);
                            resetGroupFighters();
                        }
                    }
                }
                break;
            case 1:
                if (battleState2 == 3) {
                    if (!canFighterAct(dodgeRate)) {
                        return;
                    }
                    int dstIdx = Fighter2.randomAliveInRow(0);
                    int magicId = Fighter.pickMonsterMagic(Fighter2.fighterSlots[dodgeRate].infoIndex);
                    attackerIndex = dodgeRate;
                    if (magicId >= 0) {
                        addFloatText(Fighter.getMagicName2(magicId),
                                Fighter2.fighterSlots[dodgeRate].getPosX() - Camera.viewX,
                                Fighter2.fighterSlots[dodgeRate].getPosY() - Camera.viewY - 40, 0xff0000);
                        useItem(magicId, dodgeRate, dstIdx);
                    } else {
                        // A physical attack moves the attacker to 70 pixels left of the target.
                        // bonusCount is rolled here and indexes damageBonusList later.
                        int dstX = Fighter2.fighterSlots[dstIdx].getPosX() - 70;
                        int dstY = Fighter2.fighterSlots[dstIdx].getPosY();
                        bonusCount = Fighter.rollSpecial();
                        Fighter2.fighterSlots[dodgeRate].moveTo(dstIdx, dstX, dstY, 1, true);
                    }
                    setState2(3);
                    setBattleState(4);
                    actionStep = 0;
                } else if (battleState2 == 5) {
                    if (!checkBattleOver()) {
                        Fighter2.fighterSlots[dodgeRate].setSpriteAction(0, true);
                        int dstIdx = Fighter2.nextAttackSlot(dodgeRate);
                        // A lower or equal next slot means every fighter in slots 4..7 has acted.
                        // The round then ends and control returns to slot 0..3 selection.
                        if (dstIdx > dodgeRate) {
                            selectActiveFighter(dstIdx);
                            setBattleState(3);
                        } else {
                            setState2(-1);
                            resetFighterStates();
                            openMenu2(0);
                            selectFighter(Fighter2.firstAliveInRow(0));
                            canFighterAct(activeUnit);
                            setBattleState(0);
                            resetGroupFighters();
                            Fighter2.fightRound++;
                            // A pending boss fight ends itself once six rounds have passed.
                            if (bossPending && Fighter2.fightRound >= 6) {
                                autoBattle = true;
                                bossPending = false;
                                Fighter2.endFight();
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public void resetFighterStates() {
        for (int i = 0; i < 4; i++) {
            Fighter2.fighterSlots[i].setActive(false);
        }
    }

    /**
     * A negative index only logs and returns false. Otherwise, a fighter that is not ready or
     * already selected makes the whole turn jump to state 5.
     */
    public boolean canFighterAct(int slotIndex) {
        if (slotIndex < 0) {
            Game.logMessage("checkFighterCanAction() index: " + slotIndex);
            return false;
        }
        if (getFighter2(slotIndex).needsRefresh
                && !getFighter2(slotIndex).selected) {
            return true;
        } else {
            setBattleState(5);
            return false;
        }
    }

    /**
     * All eight fighters animate every frame, even while battleMode 5 pauses the turn logic. Mode
     * 6 waits 10 frames for the message, then ends the fight or resumes at state 5.
     */
    public void updateBattle() {
        for (int i = 0; i < 8; i++) {
            Fighter2.fighterSlots[i].updateAction();
        }

        if (battleMode != 5) {
            if (battleMode == 6) {
                if (actionStep > 10) {
                    if (endFightAfterMessage) {
                        Fighter2.endFight();
                    } else {
                        setBattleState(5);
                        setState2(3);
                    }
                    isPlayerDead = false;
                }
            } else {
                switch (battleState2) {
                    case 1:
                        if (actionStep >= 30) {
                            if (!checkBattleOver()) {
                                setBattleState(3);
                            }
                        }
                        break;
                    case 2:
                        if (!checkBattleOver()) {
                            setBattleState(3);
                        }
                        break;
                    case 0:
                        if (actionStep > 10) {
                            tickEffects();
                        }
                        break;
                    default:
                        break;
                }
                handleCommandState();
            }
        }
        actionStep++;
    }

    /**
     * Returns null for an index outside fighterSlots and logs it.
     */
    public static Fighter getFighter2(int slotIndex) {
        if (slotIndex >= 0 && slotIndex < Fighter2.fighterSlots.length) {
            return Fighter2.fighterSlots[slotIndex];
        } else {
            Game.logMessage("getFighter() index: " + slotIndex);
            return null;
        }
    }

    public static void selectFighter(int slotIndex) {
        activeUnit = slotIndex;
        fighterLevel = getTeamHeroIndex2(activeUnit);
        setFocusIndex(activeUnit);
        updateFighterInfo(slotIndex);
    }

    /**
     * Negative indices fall back to focus 0.
     */
    public static void setFocusIndex(int actorIdx) {
        if (actorIdx >= 0) {
            currentFighter = actorIdx;
        } else {
            currentFighter = 0;
        }
    }

    public static void selectActiveFighter(int slotIndex) {
        dodgeRate = slotIndex;
        updateFighterInfo(slotIndex);
        // Only slots 0..3 move the focus.
        if (slotIndex < 4) {
            setFocusIndex(slotIndex);
        }
    }

    public static void updateFighterInfo(int slotIndex) {
        if (slotIndex < 0 || slotIndex >= Fighter2.fighterSlots.length) {
            return;
        }
        int dstIdx = Fighter2.fighterSlots[slotIndex].curCount;
        captionText = Game.getNormalString(144)
                + dstIdx + "  " + Fighter2.fighterSlots[slotIndex].name;
        captionWidth = Game.smallFont.stringWidth(captionText);
        // A caption wider than the screen minus 12 falls back to halfScreenWidth. Otherwise it is
        // centred: screen 240 with caption 100 gives x 70.
        captionX = captionWidth > Game.screenWidth - 12
                ? Game.halfScreenWidth
                : Game.screenWidth - captionWidth >> 1;
    }

}
