import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Game2 extends Canvas implements Runnable {
    public static Graphics screenGraphics;
    public static byte gameMode;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int frameCounter;
    public static String[] textLines;
    public static int textLineCount;
    public int viewX;
    public int viewY;
    public static int[] colorTable;
    public static String titleText;
    public static boolean paused;
    public static int tickCount;
    public static int sleepTime;
    public static byte gameSubState;
    public static int loadProgress;
    public static int loadStep;
    public static int mapWidth;
    public int menuOpenTimer;
    public static int mapHeight;
    public static int cameraX;
    public static int cameraY;
    public static int playerX;
    public static int playerY;
    public static int playerDir;
    public static int moveStep;
    public static int stepCount;
    public static int encounterCounter;
    public static int encounterRate;
    public static byte mapId;
    public static int spawnX;
    public static int spawnY;
    public static int tileSize;
    public static int tileColumns;
    public String[][] pageTexts;
    public static int tileRows;
    public static int npcCount;
    public static int eventId;
    public static int eventStep;
    public static int dialogIndex;
    public static boolean canEscape;
    public static int listCursor;
    public int menuX;
    public int menuY;
    public int menuWidth;
    public int menuHeight;
    public static byte[] dialogBuffer;
    public static int castMode;
    public static int shopMode;
    public static int battleMode;
    public static int activeHero;
    public static int targetIndex;
    public static int secondTarget;
    public static int targetScope;
    public static int attackerIndex;
    public static int effectId;
    public static int hitAnimId;
    public static int effectAnimId;
    public static int effectTurns;
    public static int menuSide;
    public static int menuPage;
    public static int resultBoxHeight;
    public String[] menuLines;
    public static int[] droppedItems;
    public static int droppedItemCount;
    public static int menuLineCount;
    public static boolean victory;
    public static int[] damageTable;
    public static int[] levelTable;
    public static int[] curHp;
    public static int[] attackMaxValues;
    public static int[] curMp;
    public static int[] defenseMaxValues;
    public static int[] expTable;
    public static final int[] expThresholds;
    public static int[] bonusA;
    public static int[] bonusB;
    public static int actionType;
    public static int menuScroll;
    public static int heroLevelSum;
    public static int enemyLevelSum;
    public static int heroExpSum;
    public static int enemyExpSum;
    public static int goldReward;
    public static int enemyHpSum;
    public static int enemyCount;
    public static int gold;
    public boolean escaped;
    public static int effectType;
    public int targetSide;
    public static int selectedActionId;
    public static int actionKind;
    public static int activeEffectId;
    public static int bossIndex;
    public static int ePoints;
    public static boolean effectHit;
    public static int specialRoll;
    public static int listSource;
    public static int cursorIndex;
    public static int menuOpenState;
    public static int commandBarHeight;
    public static int commandCursor;
    public static byte[] listItems;
    public static int[] assetSizes;
    public static int listType;
    public static int listCount;
    public static byte[][] learnedMagicIds;
    public static int[] learnedMagicCount;
    public static byte[][] skillSlots;
    public static byte[][] enemyDefs;
    public static int[] enemyStats;
    public static int[][] dataTable;
    public static final byte[] resultTitleIds;
    public static final byte[] escapeMessageIds;
    public static byte languageId;

    /**
     * Buys or sells the selected shop entry; selling refunds a quarter of the
     * price and clears a matching slot entry when too few copies are left.
     */
    private void useSkill() {
        byte costId = dialogBuffer[listCursor];
        int cost = Fighter.getEquipValue(castMode, costId);
        if (shopMode == 0) {
            // Having exactly enough gold is sufficient.
            if (gold >= cost) {
                gold -= cost;
                enemyStats[1] = addSlotCount(enemyDefs[1], dataTable[1], enemyStats[1], costId);
                assetSizes[listCursor]++;
                showMessage(61);
            } else {
                showMessage(60);
            }
        } else {
            // Selling needs at least one copy at this list position; otherwise nothing changes.
            if (assetSizes[listCursor] <= 0) {
                showMessage(62);
                return;
            }
            // Integer arithmetic rounds the refund down, so a price of 150 returns 37 gold.
            int refund = cost * 25 / 100;
            gold += refund;
            enemyStats[1] = removeSlotCount(enemyDefs[1], dataTable[1], enemyStats[1], costId);
            assetSizes[listCursor]--;
            showMessage(61);
            int fightersAlive = findSlotQuantity(1, costId);
            int slotKey = Fighter.getWeaponInfoValue(costId, 0);
            int slotRow = Fighter.getWeaponInfoValue(costId, 1);
            // For rows 4 and up, the first slot-key entry found is cleared once the remaining
            // quantity drops below 4. The search runs from the last formation member back, and
            // only one entry is cleared per sale.
            if (slotRow >= 4) {
                if (fightersAlive < 4) {
                    for (int i = Fighter2.formationSize - 1; i >= 0; i--) {
                        int team = getTeamHeroIndex2(i);
                        if (skillSlots[team][slotKey] != -1) {
                            skillSlots[team][slotKey] = -1;
                            return;
                        }
                    }
                    return;
                }
            } else if (fightersAlive <= 0) {
                int team = getTeamHeroIndex2(slotRow);
                if (skillSlots[team][slotKey] != -1) {
                    skillSlots[team][slotKey] = -1;
                }
            }
        }
    }

    /**
     * Returns whether one of the first count entries of the array equals value.
     */
    public static boolean containsByte(byte[] bytes, int count, int value) {
        // A count of zero returns false, and count must not exceed the array length.
        for (int i = 0; i < count; i++) {
            if (bytes[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the experience earned in battle to each active hero, applies
     * level-ups and stores the dropped items.
     */
    public void computeDamage() {
        for (int slot = 0; slot < 4; slot++) {
            if (getFighter2(slot).unitData != null && getFighter2(slot).alive) {
                int team = getTeamHeroIndex2(slot);
                int bonusSixth = Fighter.calcSixth(Fighter2.fighterSlots[slot].expBase);
                damageTable[team] = 0;
                int aliveAllies = 0;
                // aliveAllies is the same for every slot. It is passed to calcScaledValue for each
                // enemy in slots 4 to 7.
                for (int i = 0; i < 4; i++) {
                    if (Fighter2.fighterSlots[i].unitData != null && Fighter2.fighterSlots[i].alive) {
                        aliveAllies++;
                    }
                }
                for (int i = 0; i < 4; i++) {
                    Fighter foe = getFighter2(i + 4);
                    if (foe.unitData != null) {
                        int physDamage = Fighter.calcScaledValue(foe.getExpValue(), foe.getLevel(), getFighter2(slot).getExpRate(), aliveAllies);
                        damageTable[team] += physDamage;
                    }
                }
                // bonusSixth is added once per hero, after the enemy shares.
                damageTable[team] += bonusSixth;
                expTable[team] += damageTable[team];
                int level = levelTable[team];
                // Each pass compares experience with the threshold for the current level and then
                // raises level. For example, level 3 with 120 experience and a level-3 threshold
                // of 100 makes the hero level 4, and the next pass tests the level-4 threshold.
                // The loop never raises level past 40.
                do {
                    if (expTable[team] < Fighter.getHeroInfoValue2(team, level++, 0)) {
                        break;
                    }
                    // Every level gained refills HP and MP to the new maximum, including the
                    // stored bonuses.
                    levelTable[team] = level;
                    Fighter2.fighterSlots[slot].level = level;
                    Fighter2.fighterSlots[slot].maxHp = Fighter.getHeroInfoValue2(team, level, 1) + bonusA[team];
                    Fighter2.fighterSlots[slot].hp = Fighter2.fighterSlots[slot].maxHp;
                    Fighter2.fighterSlots[slot].maxMp = Fighter.getHeroInfoValue2(team, level, 2) + bonusB[team];
                    Fighter2.fighterSlots[slot].mp = Fighter2.fighterSlots[slot].maxMp;
                    // recordItem runs once per level gained, so several levels in one battle can
                    // each add a magic, while learnedMagic is only a flag.
                    if (recordItem(team)) {
                        getFighter2(slot).learnedMagic = true;
                    }
                    // The experience used for a level is taken off only when hasLeveledUp is true,
                    // and never leaves the total below zero.
                    if (Fighter2.fighterSlots[slot].hasLeveledUp()) {
                        int spent = Fighter.getHeroInfoValue2(team, level - 1, 0);
                        expTable[team] -= spent;
                        if (expTable[team] < 0) {
                            expTable[team] = 0;
                        }
                    }
                } while (level < 40);
            }
        }
        // Negative ids are skipped.
        for (int i = 0; i < droppedItemCount; i++) {
            int enemyId = droppedItems[i];
            if (enemyId >= 0) {
                enemyStats[0] = addSlotCount(enemyDefs[0], dataTable[0], enemyStats[0], enemyId);
            }
        }
    }

    /**
     * Sets a hero to the given level with full HP and MP and no experience.
     */
    public static void initUnitStats(int slot, int level) {
        // The level is stored through a byte cast.
        levelTable[slot] = (byte) level;
        curHp[slot] = Fighter.getHeroInfoValue2(slot, levelTable[slot], 1);
        curMp[slot] = Fighter.getHeroInfoValue2(slot, levelTable[slot], 2);
        // A fresh hero starts at full HP and MP, so the maximums equal the current values.
        attackMaxValues[slot] = curHp[slot];
        defenseMaxValues[slot] = curMp[slot];
        expTable[slot] = 0;
    }

    /**
     * Resets every hero to level 1 and rebuilds the slot tables.
     */
    public static void initBattle() {
        for (int slot = 0; slot < 4; slot++) {
            initUnitStats(slot, 1);
        }
        initSlotAssignments();
        initTypeIds();
        initSlotTables();
    }

    /**
     * Copies the stats of the heroes in the party slots back into the hero tables.
     */
    public static void saveUnitStats() {
        for (int slot = 0; slot < 4; slot++) {
            Fighter fighter = getFighter2(slot);
            if (fighter.unitData != null) {
                int row = fighter.typeId;
                // A type id outside 0 to 3 stops the copy for that slot and for every later one.
                if (row < 0 || row >= 4) {
                    return;
                }
                levelTable[row] = fighter.getLevel();
                curHp[row] = fighter.getHp();
                attackMaxValues[row] = fighter.getMaxHp();
                curMp[row] = fighter.getMp();
                defenseMaxValues[row] = fighter.getMaxMp();
                bonusA[row] = fighter.hpBonus;
                bonusB[row] = fighter.mpBonus;
            }
        }
    }

    /**
     * Changes a hero's HP by delta, kept between 0 and the maximum.
     */
    public void adjustHp(int slot, int delta) {
        curHp[slot] += delta;
        // For example, HP 5 with a delta of -8 becomes 0, and HP 28 of 30 with a delta of 5
        // becomes 30.
        if (curHp[slot] >= attackMaxValues[slot]) {
            curHp[slot] = attackMaxValues[slot];
        } else if (curHp[slot] <= 0) {
            curHp[slot] = 0;
        }
    }

    /**
     * Changes a hero's MP by delta, kept between 0 and the maximum.
     */
    public void adjustMp(int slot, int delta) {
        curMp[slot] += delta;
        if (curMp[slot] >= defenseMaxValues[slot]) {
            curMp[slot] = defenseMaxValues[slot];
        } else if (curMp[slot] <= 0) {
            curMp[slot] = 0;
        }
    }

    /**
     * Looks up the magic learned at the hero's current level and, if there is
     * one, appends it to the hero's list.
     */
    public boolean recordItem(int slot) {
        int heroId = levelTable[slot];
        int found = -1;
        // The search covers magic ids from expThresholds[slot] up to but excluding
        // expThresholds[slot + 1]. Only the first id whose column 4 equals the hero's level is
        // recorded.
        for (int i = expThresholds[slot]; i < expThresholds[slot + 1]; i++) {
            if (Fighter.getMagicInfoValue2(i, 4) == heroId) {
                found = i;
                break;
            }
        }
        if (found >= 0) {
            learnedMagicIds[slot][learnedMagicCount[slot]] = (byte) found;
            learnedMagicCount[slot]++;
            return true;
        }
        return false;
    }

    /**
     * Fills the battle result lines for the given page.
     */
    public void buildMenu(int kind) {
        menuLineCount = 0;
        if (kind == 0) {
            menuLines[menuLineCount++] = victory ? Game.getNormalString(resultTitleIds[0]) : Game.getNormalString(resultTitleIds[1]);
            for (int i = 0; i < 4; i++) {
                if (Fighter2.fighterSlots[i].hasLeveledUp()) {
                    // languageId 2 inserts spaces between text pieces and leaves out the level
                    // number.
                    if (languageId == 2) {
                        menuLines[menuLineCount++] = new StringBuffer().append(Fighter2.fighterSlots[i].name).append(" ").append(Game.getNormalString(133)).toString();
                    } else {
                        menuLines[menuLineCount++] = new StringBuffer().append(Fighter2.fighterSlots[i].name).append(Game.getNormalString(133)).append(Fighter2.fighterSlots[i].getLevel()).append(Game.getNormalString(
                                134)).toString();
                    }
                }
            }
        } else if (kind == 1) {
            // Gold is credited each time page 1 is built, so building it more than once per battle
            // pays the reward again.
            gold += goldReward;
            menuLines[menuLineCount++] = new StringBuffer().append(Game.getNormalString(119)).append(languageId == 2 ? " " : "").append(Game.getNormalString(73)).append(goldReward).toString();
            for (int i = 0; i < 4; i++) {
                if (Fighter2.fighterSlots[i].alive) {
                    int team = getTeamHeroIndex2(i);
                    menuLines[menuLineCount++] = new StringBuffer().append(Fighter2.fighterSlots[i].getDisplayName()).append(languageId == 2 ? " " : "").append(Game.getNormalString(119)).append(languageId == 2 ? " " : "").append(Game.getNormalString(72)).append(
                            damageTable[team]).toString();
                }
            }
        } else if (kind == 2) {
            for (int i = 0; i < droppedItemCount; i++) {
                String itemName = Fighter.getItemName2(droppedItems[i]);
                menuLines[menuLineCount++] = new StringBuffer().append(Game.getNormalString(119)).append(languageId == 2 ? " " : "").append(Game.getNormalString(56)).append(" ").append(itemName).toString();
            }
        } else if (kind == 3) {
            for (int i = 0; i < 4; i++) {
                if (Fighter2.fighterSlots[i].learnedMagic) {
                    int team = getTeamHeroIndex2(i);
                    // Only the most recently learned magic is named, even if several were learned.
                    menuLines[menuLineCount++] = new StringBuffer().append(Fighter2.fighterSlots[i].getDisplayName()).append(languageId == 2 ? " " : "").append(Game.getNormalString(135)).append(" ").append(Fighter.getMagicName2(
                            learnedMagicIds[team][learnedMagicCount[team] - 1])).toString();
                }
            }
        }
        // Only four lines are visible at once. For example, 6 lines with a font height of 12 give
        // 4 * 14 + 24 = 80 pixels.
        resultBoxHeight = (menuLineCount > 4 ? 4 : menuLineCount) * (Game.fontHeight + 2) + 24;
        menuOpenTimer = 12;
    }

    /**
     * Sums the levels and rewards of both sides and collects the enemies' drops.
     */
    public static void tallyParty() {
        heroLevelSum = 0;
        enemyLevelSum = 0;
        heroExpSum = 0;
        enemyExpSum = 0;
        goldReward = 0;
        droppedItemCount = 0;
        enemyHpSum = 0;
        enemyCount = 0;
        for (int i = 0; i < 4; i++) {
            // Only living fighters count, so fallen enemies give no gold, experience or drops.
            if (Fighter2.fighterSlots[i].alive) {
                heroLevelSum += Fighter2.fighterSlots[i].getLevel();
                heroExpSum += Fighter2.fighterSlots[i].getExpValue();
            }
            int enemy = i + 4;
            if (Fighter2.fighterSlots[enemy].alive) {
                enemyLevelSum += Fighter2.fighterSlots[enemy].getLevel();
                enemyExpSum += Fighter2.fighterSlots[enemy].getExpValue();
                goldReward += Fighter2.fighterSlots[enemy].getGoldReward();
                enemyHpSum += Fighter2.fighterSlots[enemy].getHp();
                enemyCount++;
                int[] magicIds = Fighter.rollMagicCandidates(getFighter2(enemy).typeId);
                if (magicIds != null) {
                    for (int j = 0; j < magicIds.length; j++) {
                        // Candidate ids below 3 are not drops; the rest are stored shifted down by
                        // 3. droppedItems must have room for every candidate of up to four
                        // enemies.
                        int magicIndex = magicIds[j] - 3;
                        if (magicIndex >= 0) {
                            droppedItems[droppedItemCount++] = magicIndex;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the current result page.
     */
    public static void setMenuPage(int page) {
        menuPage = page;
    }

    /**
     * Maps a party slot to its index in the hero tables.
     */
    public static int getTeamHeroIndex2(int index) {
        if (index >= 0 && index <= Fighter2.fightSlots.length) {
            if (index == 0) {
                return 0;
            }
            // Slot 0 always maps to hero 0, and slot k maps to fightSlots[k - 1] + 1. For example,
            // a fightSlots[0] of 2 sends slot 1 to hero 3. The upper bound is inclusive because of
            // this shift by one.
            return Fighter2.fightSlots[index - 1] + 1;
        }
        // Out-of-range slots are logged and give -1.
        Game.logMessage(new StringBuffer().append("getTeamHeroIndex() index: ").append(index).toString());
        return -1;
    }

    /**
     * Switches the battle input state and sets up its menu.
     */
    public static void setState2(int state) {
        battleMode = state;
        resetCursorPos();
        switch (state) {
            case -1:
                // States -1, 1, 2 and 4 reserve the full screen height, while state 0 leaves room
                // for the command bar.
                reserveSlot(Game.screenHeight);
                break;
            case 0:
                focusFighter(activeHero);
                setMenuOffset(-1, 1);
                reserveSlot(Game.screenHeight - commandBarHeight);
                break;
            case 1:
                setAssetFrame(listType, listItems[listCursor], 6);
                secondTarget = -1;
                setMenuOffset(-1, 1);
                reserveSlot(Game.screenHeight);
                break;
            case 2:
            case 4:
                focusFighter(targetIndex);
                setMenuOffset(-1, 1);
                reserveSlot(Game.screenHeight);
                break;
            case 6:
                cursorIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Opens the command menu for one side.
     */
    public static void openMenu2(int side) {
        menuSide = side;
        if (side == 0) {
            selectHero(Fighter2.getMaxPartyIndex(0));
        } else {
            selectTarget(Fighter2.getMaxPartyIndex(1));
            cursorIndex = 0;
        }
        cursorIndex = 0;
        setTurnPhase(3);
    }

    /**
     * Tries to flee from the battle.
     */
    public void attemptEscape() {
        // When escape is not allowed, the hero's turn is not used.
        if (!canEscape) {
            showMessage(63);
            return;
        }
        int luck = getFighter2(activeHero).getLuck();
        int speedSum = 0;
        int count = 0;
        for (int i = 4; i < 8; i++) {
            Fighter foe = getFighter2(i);
            if (foe.alive) {
                speedSum += foe.getSpeed();
                count++;
            }
        }
        // The threshold uses the average speed of living enemies in slots 4 to 7. The roll must be
        // below it to flee.
        int threshold = Fighter.calcHitRate(luck, speedSum / count);
        int roll = Game.randomBelow(100);
        // The hero's turn is used whether or not the escape works.
        setState2(6);
        getFighter2(activeHero).setActionDone(true);
        if (roll < threshold) {
            showMessage(escapeMessageIds[0]);
            escaped = true;
        } else {
            showMessage(escapeMessageIds[1]);
            escaped = false;
        }
    }

    /**
     * Handles key presses for the current battle input state.
     */
    private void handleKeyInput() {
        switch (battleMode) {
            case -1:
                if (Game.isKeyPressed(4)) {
                    activeHero = Fighter2.prevAttackSlot(activeHero);
                    selectHero(activeHero);
                    break;
                }
                if (Game.isKeyPressed(8)) {
                    activeHero = Fighter2.nextAttackSlot(activeHero);
                    selectHero(activeHero);
                    break;
                }
                if (Game.isKeyPressed(16) && !getFighter2(activeHero).hasActed) {
                    setState2(0);
                }
                break;
            case 0:
                // Commands are ignored until menuOpenState reaches 3.
                if (menuOpenState != 3) {
                    return;
                }
                if (Game.isKeyPressed(64)) {
                    setState2(-1);
                    break;
                }
                if (Game.isKeyPressed(2)) {
                    // The six commands wrap around. Keys 4 and 8 move by three; for example,
                    // cursor 1 moving back by three becomes 4.
                    commandCursor = (commandCursor + 1) % 6;
                    break;
                }
                if (Game.isKeyPressed(1)) {
                    commandCursor = commandCursor == 0 ? 5 : commandCursor - 1;
                    break;
                }
                if (Game.isKeyPressed(4)) {
                    commandCursor -= 3;
                    if (commandCursor < 0) {
                        commandCursor += 6;
                    }
                    break;
                }
                if (Game.isKeyPressed(8)) {
                    commandCursor = (commandCursor + 3) % 6;
                    break;
                }
                if (Game.isKeyPressed(16)) {
                    switch (commandCursor) {
                        case 0:
                            targetScope = 0;
                            secondTarget = -1;
                            attackerIndex = activeHero;
                            selectTarget(Fighter2.getMaxPartyIndex(1));
                            setState2(2);
                            break;
                        case 1:
                            openList(2, listSource);
                            break;
                        case 2:
                            openSubMenu(0);
                            break;
                        case 3:
                            openList(0, listSource);
                            if (listCount <= 0) {
                                showMessage(128);
                                return;
                            }
                            break;
                        case 4:
                            Fighter2.fighterSlots[activeHero].setAction(5, true);
                            setTurnPhase(5);
                            Fighter2.fighterSlots[activeHero].setActionDone(true);
                            break;
                        case 5:
                            attemptEscape();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1:
                if (Game.isKeyPressed(4)) {
                    listCursor = listCursor == 0 ? listCount - 1 : listCursor - 1;
                    setAssetFrame(listType, listItems[listCursor], 6);
                    break;
                }
                if (Game.isKeyPressed(8)) {
                    listCursor = (listCursor + 1) % listCount;
                    setAssetFrame(listType, listItems[listCursor], 6);
                    break;
                }
                if (Game.isKeyPressed(16)) {
                    if (listType == 2) {
                        // A spell costing exactly the hero's MP is allowed.
                        if (Fighter.getMagicInfoValue2(listItems[listCursor], 1) > Fighter2.fighterSlots[activeHero].getMp()) {
                            showMessage(64);
                            return;
                        }
                        setItemInfo(listItems[listCursor]);
                    } else {
                        int kind = Fighter.getItemInfoValue2(listItems[listCursor], 1);
                        // Only items of kind 1 or 2 can be used in battle.
                        if (kind != 1 && kind != 2) {
                            showMessage(22);
                            return;
                        }
                        setSpellInfo(listItems[listCursor]);
                    }
                    // Items with ids 23 to 25 need at least one party hero who is not active.
                    // Otherwise the message is shown and the list stays open.
                    if (listType == 0 && isEquipmentId(listItems[listCursor] + 3) && !hasReserveUnits()) {
                        showMessage(65);
                        break;
                    }
                    targetIndex = Fighter2.getMaxPartyIndex(targetSide);
                    if (targetSide == 0) {
                        // Hero targeting starts its search from slot 3.
                        targetIndex = lookupBonus(3, listItems[listCursor]);
                    }
                    updateTargetIndex();
                    setState2(4);
                    break;
                }
                if (Game.isKeyPressed(64)) {
                    setState2(0);
                }
                break;
            case 2:
                if (Game.isKeyPressed(4)) {
                    selectTarget(Fighter2.getPrevAliveSlot(targetIndex));
                    break;
                }
                if (Game.isKeyPressed(8)) {
                    selectTarget(Fighter2.getNextAliveSlot(targetIndex));
                    break;
                }
                if (Game.isKeyPressed(16)) {
                    if (targetIndex >= 0) {
                        int srcSide = Fighter2.fighterSlots[targetIndex].getEdgeX(1);
                        int posY = Fighter2.fighterSlots[targetIndex].getY();
                        specialRoll = Fighter.rollSpecial();
                        if (specialRoll > 0) {
                            resetShakeTimer();
                        }
                        Fighter2.fighterSlots[activeHero].startAction(targetIndex, srcSide, posY, 6, true);
                        setState2(3);
                        setTurnPhase(4);
                        Fighter2.fighterSlots[activeHero].setActionDone(true);
                    }
                    break;
                }
                if (Game.isKeyPressed(64)) {
                    setState2(0);
                    focusFighter(activeHero);
                }
                break;
            case 4:
                if (Game.isKeyPressed(4)) {
                    // Hero targets move through lookupBonus2 and lookupBonus, so items 23 to 25
                    // step between ready slots rather than living ones. Enemy targets step between
                    // living slots.
                    selectTarget(targetIndex < 4 ? lookupBonus2(targetIndex, listItems[listCursor]) : Fighter2.getPrevAliveSlot(targetIndex));
                    updateTargetIndex();
                    break;
                }
                if (Game.isKeyPressed(8)) {
                    selectTarget(targetIndex < 4 ? lookupBonus(targetIndex, listItems[listCursor]) : Fighter2.getNextAliveSlot(targetIndex));
                    updateTargetIndex();
                    break;
                }
                if (Game.isKeyPressed(16)) {
                    if (actionKind == 1) {
                        useItem(listItems[listCursor], activeHero, targetIndex);
                        int cost = Fighter.getMagicInfoValue2(listItems[listCursor], 1);
                        Fighter2.fighterSlots[activeHero].changeMp(-cost, true);
                    } else {
                        castSkill(listItems[listCursor], activeHero, targetIndex);
                    }
                    Fighter2.fighterSlots[activeHero].setActionDone(true);
                    break;
                }
                if (Game.isKeyPressed(64)) {
                    setState2(1);
                }
                break;
            case 5:
                // The mask 48 tests two key bits at once, 16 and 32.
                if (Game.isKeyPressed(48)) {
                    switch (menuPage) {
                        case 0:
                            if (victory) {
                                menuPage++;
                                buildMenu(menuPage);
                                return;
                            }
                            Fighter2.endFight();
                            return;
                        default:
                            nextPage();
                            return;
                    }
                }
                if (Game.isKeyPressed(8)) {
                    if (menuLineCount > 4) {
                        menuScroll++;
                        // The scroll stays between 0 and menuLineCount - 4; with 6 lines it stops
                        // at 2.
                        if (menuScroll + 4 > menuLineCount) {
                            menuScroll = menuLineCount - 4;
                        }
                    }
                    break;
                }
                if (Game.isKeyPressed(4)) {
                    menuScroll--;
                    if (menuScroll < 0) {
                        menuScroll = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the type and target scope of the selected magic.
     */
    public void setItemInfo(int id) {
        actionType = Fighter.getMagicInfoValue2(id, 0);
        targetScope = Fighter.getMagicInfoValue2(id, 5);
        // Magic types 0 and 1 target the own side (0), and every other type targets side 1.
        if (actionType != 1 && actionType != 0) {
            targetSide = 1;
        } else {
            targetSide = 0;
        }
        selectedActionId = id;
        actionKind = 1;
    }

    /**
     * Returns whether the id lies in the range 26 to 28.
     */
    public static boolean isEquipmentId(int id) {
        return id >= 26 && id <= 28;
    }

    /**
     * Returns whether a party slot holds a hero that is not active.
     */
    public boolean hasReserveUnits() {
        for (int i = 0; i < 4; i++) {
            Fighter fighter = getFighter2(i);
            if (fighter.unitData != null && !fighter.alive) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the next hero slot to target with the selected action.
     */
    public static int lookupBonus(int slot, int id) {
        if (actionKind == 2 && isEquipmentId(id + 3)) {
            return Fighter2.getNextReadySlot(slot);
        }
        return Fighter2.getNextAliveSlot(slot);
    }

    /**
     * Returns the previous hero slot to target with the selected action.
     */
    public static int lookupBonus2(int slot, int id) {
        if (actionKind == 2 && isEquipmentId(id + 3)) {
            return Fighter2.getPrevReadySlot(slot);
        }
        return Fighter2.getPrevAliveSlot(slot);
    }

    /**
     * Stores the type, target side and target scope of the selected item.
     */
    public void setSpellInfo(int id) {
        actionType = Fighter.getItemInfoValue2(id, 0);
        // Column 3 stores the side counting from 1.
        targetSide = Fighter.getItemInfoValue2(id, 3) - 1;
        selectedActionId = id;
        actionKind = 2;
        targetScope = Fighter.getItemInfoValue2(id, 4);
    }

    /**
     * Advances to the next non-empty result page and ends the battle after the last one.
     */
    public void nextPage() {
        menuScroll = 0;
        buildMenu(menuPage + 1);
        menuPage++;
        // Empty pages are skipped. Pages above 3 never produce lines, so moving on from page 3
        // always ends the fight.
        while (menuLineCount <= 0) {
            buildMenu(menuPage + 1);
            menuPage++;
            if (menuPage > 3) {
                Fighter2.endFight();
                return;
            }
        }
    }

    /**
     * Performs the given magic from the attacker on the target and on any
     * further targets its scope covers.
     */
    public static void useItem(int item, int attacker, int target) {
        effectId = item;
        activeEffectId = item;
        targetScope = Fighter.getMagicInfoValue2(item, 5);
        updateTargetIndex();
        // Enemy casters of magic types 0 and 1 retarget a random living fighter from row 1.
        if (attacker >= 4) {
            actionType = Fighter.getMagicInfoValue2(item, 0);
            if (actionType == 1 || actionType == 0) {
                target = Fighter2.getRandomAliveInRow(1);
            }
        }
        effectType = Fighter.getMagicInfoValue2(item, 6);
        if (effectType == 100 || effectType == 101) {
            effectAnimId = 106;
        } else {
            // Effect types other than 100 and 101 map to animation ids from 88 upward; for
            // example, type 3 gives 90. applyEffect treats ids of 88 and above as sprite effects.
            effectAnimId = effectType - 1 + 88;
        }
        attackerIndex = attacker;
        hitAnimId = Fighter.getMagicInfoValue2(item, 7) - 1;
        effectTurns = Fighter.getMagicInfoValue2(item, 3);
        Fighter fighter = Fighter2.fighterSlots[target];
        int slotCount = attacker < 4 ? 4 : 4;
        Fighter2.fighterSlots[attacker].startAction(target, fighter.getX(), fighter.getY(), slotCount, target >= 4);
        // A scope above 2 hits every living member of the target's side, slots 0 to 3 or 4 to 7.
        if (targetScope > 2) {
            int first = target < 4 ? 0 : 4;
            int last = first == 0 ? 4 : 4;
            for (int i = 0; i < last; i++) {
                int member = i + first;
                if (Fighter2.fighterSlots[member].alive) {
                    applyEffect(attacker, member, effectAnimId, hitAnimId);
                }
            }
        } else {
            applyEffect(attacker, target, effectAnimId, hitAnimId);
            if (target < 4) {
                // Scope 2 on a hero also hits the next living hero. On an enemy, the earlier
                // second target is hit instead, if it is alive and differs from the target.
                if (targetScope == 2) {
                    int partner = Fighter2.getNextAliveSlot(target);
                    if (partner >= 0 && partner != target) {
                        applyEffect(attacker, partner, effectAnimId, hitAnimId);
                    }
                }
            } else if (secondTarget >= 0 && getFighter2(secondTarget).alive && secondTarget != targetIndex) {
                applyEffect(attacker, secondTarget, effectAnimId, hitAnimId);
            }
        }
        setTurnPhase(4);
        setState2(3);
        // These are cleared only after every applyEffect call above, because those calls read
        // effectTurns and effectId.
        effectTurns = 0;
        activeEffectId = -1;
    }

    /**
     * Applies the current effect to one target; lasting effects are stored in
     * a status slot of the target.
     */
    public static void applyEffect(int attacker, int target, int effect, int turns) {
        if (!getFighter2(target).alive) {
            return;
        }
        if (attacker < 0 || target < 0) {
            return;
        }
        // The flag is set before the animation calls and checked after them. If it is cleared, the
        // effect is skipped entirely.
        effectHit = true;
        attackerIndex = attacker;
        hitAnimId = turns;
        Fighter fighter = Fighter2.fighterSlots[target];
        fighter.lastEffectId = effectId;
        activeEffectId = effectId;
        if (effect >= 88) {
            Game.createSprite(effect, 0, fighter.getX(), fighter.getY() + 2, attacker, target, turns, target < 4);
        } else if (turns >= 0) {
            startHitAnim(turns, attacker, target, true, 1);
        }
        if (!effectHit) {
            return;
        }
        // Effects lasting fewer than one turn take effect at once and use no status slot.
        if (effectTurns < 1) {
            applyItem(getFighter2(target), effectId);
            applyStatusAction(target);
            return;
        }
        // Magic of type 3 always takes status slot 0 and replaces whatever was there. Other types
        // take the first free slot from 1 to 4.
        if (Fighter.getMagicInfoValue2(effectId, 0) != 3) {
            for (int i = 1; i < 5; i++) {
                if (fighter.statusIds[i] == -1) {
                    fighter.statusCasters[i] = attacker;
                    fighter.statusIds[i] = effectId;
                    fighter.statusAnims[i] = effect;
                    fighter.statusHitAnims[i] = turns;
                    fighter.statusTurns[i] = effectTurns;
                    // This is 0 when caster and target are on the same side (both below 4, or both
                    // 4 and up), and 1 otherwise.
                    fighter.statusHostile[i] = attacker < 4 && target < 4 || attacker >= 4 && target >= 4 ? 0 : 1;
                    // ePoints records the slot used. When slots 1 to 4 are all taken, nothing is
                    // stored, ePoints keeps its old value, and the effect below is still applied.
                    ePoints = i;
                    break;
                }
            }
        } else {
            fighter.statusCasters[0] = attacker;
            fighter.statusIds[0] = effectId;
            fighter.statusAnims[0] = effect;
            fighter.statusHitAnims[0] = turns;
            fighter.statusTurns[0] = effectTurns;
            fighter.statusHostile[0] = attacker < 4 && target < 4 || attacker >= 4 && target >= 4 ? 0 : 1;
            ePoints = 0;
        }
        if (Fighter.getMagicInfoValue2(effectId, 0) == 2) {
            resetShakeTimer();
        }
        applyItem(getFighter2(target), effectId);
        applyStatusAction(target);
    }

    /**
     * Starts a screen flash lasting 20 frames.
     */
    public static void resetShakeTimer() {
        bossIndex = 20;
    }

    /**
     * Fills the screen with black while the flash is running.
     */
    public void renderFlash() {
        // Each call draws one black frame and counts bossIndex down by one.
        if (bossIndex > 0) {
            resetClip(screenGraphics);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            bossIndex--;
        }
    }
}
