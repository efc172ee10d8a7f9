import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game2 extends Canvas implements Runnable {

    public static Graphics screenGraphics;
    public static byte battleState;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int frameCounter2;
    public Image frameImages[];
    public static short glyphWidths[] = null;
    public static short heightTable[] = null;
    public static String stringTable2[];
    public static int centerX;
    public Image backgroundImage2;
    public static int menuIndex;
    public static int cursorIndex3;
    public int cursorX2;
    public int cursorY;
    public static int effectX[];
    public static int actionCost;
    public static String statusText;
    public static int borderWidth;
    public static boolean inBattle;
    public static int effectY[];
    public static int focusIndex;
    public static int hintX;
    public static int cursorX;
    public static int gold2;
    public static int sortMode0;
    public static byte activeSlot2;
    public static boolean bossPending;
    public static int sortMode;
    public static int fadeTimer;
    public static int gradientOffset;
    public static boolean inSubMenu;
    public static int frame;
    public static int listCursor;
    public static int animationPhase;
    public static boolean hasFilter;
    public static int activeSlot;
    public int detailX;
    public int detailY;
    public int detailBottom;
    public int detailHeight;
    public static int battleMode;
    public static int activeUnit;
    public static int dodgeRate;
    public static int blockRate;
    public static int effectType;
    public static int levelTable[];
    public static final int expThresholds[];
    public static int itemType;
    public static String captionText;
    public static int currentFighter;
    public static int battleState2;
    public static final int gradientColors[];
    public static final int gradientHeight;
    public static int dialogOffset;
    public int iconWidth2;
    public int iconHeight;
    public int panelLeft;
    public int panelTopY;
    public static int hoverSlot;
    public static int captionX;
    public static int captionWidth;
    public static int mapLoadState;
    public static int assetBlockIndex;
    public int detailTextX;
    public int detailTextY;
    public static String assetNames[];
    public static byte assetFlags[];
    public static int assetSizes[];
    public static int assetCursor;
    public static int assetLoaded;
    public static byte skillSlots[][];
    public static int skillSlotCount[];
    public static byte slotAssignments[][];
    public static byte enemyDefs[][];
    public static int enemyStats[];
    public static int dataTable[][];
    public static byte[] dialogCodes;
    public static String[] dialogTexts;
    public static int dialogIndex2;
    public static boolean dialogActive;
    public static int dialogIndex3;
    public static int portraitSide;
    public static int choiceCount;
    public static int choiceIndex;
    public static int animX;
    public static int choiceMax;
    public static int choicePending;
    public static final byte jumpTable[];
    public static int pendingCursor;
    public static int markerX;
    public static int markerY;
    public static int markerStep;
    public static int defaultTalkX;
    public static int defaultTalkY;
    public static byte attackerSide;

    /**
     * Builds the one-line caption for an entry. Flag 2 reads magic text, 0 reads item text, and 1
     * reads weapon text with the owner name and cost appended. A negative index always ends with
     * an empty caption.
     */
    public static void setCaption(int flag, int index, int margin) {
        if (flag == 2)
            captionText = Fighter.getMagicInfo2(index);
        else if (flag == 0)
            captionText = Fighter.getItemFunction2(index);
        else if (flag == 1) {
            String s4 = "";
            if (index >= 0) {
                int cost = Fighter.getWeaponInfoValue(index, 3);
                s4 = "(" + Fighter.nameTable[Fighter.getWeaponInfoValue(index, 1)] + " ," + Game.getNormalString(132) + ": " + cost + ")";
            }
            captionText = Fighter.getWeaponFunction(index) + s4;
        }
        if (index < 0)
            captionText = "";
        captionWidth = Game.smallFont.stringWidth(captionText);
        // Centers the caption when it fits between the two margins, otherwise starts it at
        // mid-screen. With screenWidth 240 and margin 28 the limit is 184 px. A 100 px caption
        // gets x = (240 - 100) >> 1 = 70, because the shift binds after the subtraction.
        captionX = captionWidth <= Game.screenWidth - (margin << 1) ? Game.screenWidth - captionWidth >> 1 : Game.halfScreenWidth;
    }

    public void drawHeader(Graphics g, int offset) {
        // The image is drawn at x 0, then drawn again with transform 1 starting at mid-screen.
        Game.drawImageAt(frameImages[19], 0, offset, 20, g);
        Game.drawTransformedImage(Game.halfScreenWidth, offset, glyphWidths[19], heightTable[19], 0, 0, frameImages[19], g, 1);
        drawToast(6, offset, Game.screenWidth - 12);
    }

    public void drawPanel(Graphics g, int offset) {
        // The panel is drawn only in the battle states that isNumKey accepts.
        if (!isNumKey(battleState))
            return;
        resetClip(g);
        Game.drawImageAt(frameImages[18], Game.halfScreenWidth, offset + 3, 17, g);
        // Each gradient row is drawn twice: once down from the top edge and once up from the
        // bottom edge at offset + dialogOffset.
        for (int i4 = 0; i4 < gradientHeight; i4++) {
            g.setColor(gradientColors[i4]);
            g.drawLine(0, offset + i4, Game.screenWidth, offset + i4);
            g.drawLine(0, offset + dialogOffset - i4, Game.screenWidth, offset + dialogOffset - i4);
        }
        drawGauge(g, 0, 0, offset, dialogOffset, Fighter2.fighterSlots[currentFighter].getHp(), Fighter2.fighterSlots[currentFighter].getMaxHp());
        drawGauge(g, 1, Game.screenWidth - 19 - 1, offset, dialogOffset, Fighter2.fighterSlots[currentFighter].getMp(), Fighter2.fighterSlots[currentFighter].getMaxMp());
        iconWidth2 = glyphWidths[27];
        // The icon image is a vertical strip of six equal frames.
        iconHeight = heightTable[27] / 6;
        panelLeft = 0 + (Game.halfScreenWidth + 0);
        panelTopY = 22 + offset;
        // Six icons sit in a 3 x 2 grid, 36 px apart across and 18 px down. Icon i uses frame i of
        // the strip.
        for (int i4 = 0; i4 < 6; i4++)
            Game.drawImageClipped(panelLeft + (i4 % 3) * 36, panelTopY + (i4 / 3) * 18, iconWidth2, iconHeight, 0, iconHeight * i4, frameImages[27], g);
        drawSlotIcon(g, getTeamHeroIndex2(currentFighter), 20, offset + 4);
        if (attackerSide != 2)
            drawNameBanner(g, getTeamHeroIndex2(currentFighter), Game.halfScreenWidth - 4 - getUnitWidth(0), offset + 6);
        int i4 = 19;
        int i5 = (offset + dialogOffset) - 8 - heightTable[6];
        Game.drawImageAt(frameImages[6], i4, i5, 20, g);
        Game.drawDigits(Fighter2.fighterSlots[currentFighter].getCurCount(), i4 + glyphWidths[6] + 4, i5 + 4, glyphWidths[9] / 13, 1, 0, frameImages[9], g, 0);
        if (battleMode == 0) {
            // Alternates 0 and 1 each frame, so the hover box shifts by 1 px and shrinks by 2 px
            // to make it pulse.
            int i2 = frameCounter2 % 2;
            int i3 = (panelLeft + (hoverSlot % 3 * 36)) - 6 + i2;
            int i6 = (panelTopY + (hoverSlot / 3 * 18)) - 4 + i2;
            int i7 = (iconWidth2 + 12) - (i2 << 1);
            int i8 = (iconHeight + 8) - (i2 << 1);
            if (battleState2 == 3) {
                // One corner image, redrawn with transform codes 1, 2 and 4 at the other three
                // corners of the box.
                Game.drawImageClipped(i3, i6, glyphWidths[5], glyphWidths[5], 0, 0, frameImages[5], g);
                Game.drawTransformedImage((i3 + i7) - glyphWidths[5], i6, glyphWidths[5], glyphWidths[5], 0, 0, frameImages[5], g, 1);
                Game.drawTransformedImage(i3, (i6 + i8) - heightTable[5], glyphWidths[5], glyphWidths[5], 0, 0, frameImages[5], g, 2);
                Game.drawTransformedImage((i3 + i7) - glyphWidths[5], (i6 + i8) - heightTable[5], glyphWidths[5], glyphWidths[5], 0, 0, frameImages[5], g, 4);
            }
        }
        if (battleMode == 0 || battleMode == -1) {
            if (battleState2 == 3)
                drawFighter2(g, activeUnit);
        } else if (battleMode == 2 || battleMode == 4) {
            if (effectType > 2) {
                // A dodgeRate of 4 or more picks slots 4 to 7, otherwise slots 0 to 3. Only live
                // fighters in that half are drawn.
                int base = dodgeRate >= 4 ? 4 : 0;
                for (int n = 0; n < 4; n++) {
                    int slot = n + base;
                    if (Fighter2.fighterSlots[slot].alive)
                        drawFighter2(g, slot);
                }

            } else {
                // A negative dodgeRate or blockRate means there is no fighter to mark.
                if (dodgeRate >= 0)
                    drawFighter2(g, dodgeRate);
                if (blockRate >= 0)
                    drawFighter2(g, blockRate);
            }
        }
        drawStatusIcons(currentFighter, Game.halfScreenWidth, Game.screenHeight - 10);
    }

    private void selectCategory(int type, int category, int index) {
        // The list cursor is reset for every type, including the default, which returns before any
        // caption is set.
        listCursor = 0;
        switch (type) {
            default:
                return;

            case 0:
                loadCategoryItems(category);
                break;

            case 1:
                loadSlotNames(index);
                assetLoaded = 4;
                break;

            case 2:
                // assetFlags shares the row in skillSlots, so assetNames must hold at least
                // skillSlotCount[index] entries.
                assetFlags = skillSlots[index];
                assetLoaded = skillSlotCount[index];
                assetSizes = new int[assetLoaded];
                for (int i4 = 0; i4 < assetLoaded; i4++) {
                    assetNames[i4] = Fighter.getMagicName2(assetFlags[i4]);
                    assetSizes[i4] = Fighter.getMagicInfoValue2(assetFlags[i4], 1);
                }

                break;
        }
        if (assetFlags != null)
            setCaption(type, assetFlags[0], 28);
    }

    /**
     * Seeds each of the four lists with its first id, expThresholds[t], and a count of 1.
     */
    public static void initTypeIds() {
        for (int i4 = 0; i4 < 4; i4++) {
            int i5 = expThresholds[i4];
            skillSlots[i4][0] = (byte) i5;
            skillSlotCount[i4] = 1;
        }

    }

    /**
     * Appends the ids from expThresholds[t] + 1 to expThresholds[t + 1] - 1 whose info value 4 is
     * at most levelTable[t]. Writing starts at index 1 while the existing count is incremented, so
     * the list must be reseeded by initTypeIds first. Ids must fit in a byte.
     */
    public static void buildTypeList(int t) {
        int j = expThresholds[t + 1] - expThresholds[t];
        int i = expThresholds[t];
        int k = 1;
        for (int l = 1; l < j; l++) {
            int i1 = i + l;
            if (Fighter.getMagicInfoValue2(i1, 4) <= levelTable[t]) {
                skillSlots[t][k++] = (byte) i1;
                skillSlotCount[t]++;
            }
        }

    }

    public static void updateSlotCount(int t, int item) {
        enemyStats[t] = addSlotCount(enemyDefs[t], dataTable[t], enemyStats[t], item);
    }

    /**
     * List 0 starts as ids 2, 5 and 12 with counts 2, 2 and 1, giving three entries. List 1 is
     * emptied and rebuilt from the slots of row 0.
     */
    private static void initSlotTables() {
        enemyDefs[0][0] = 2;
        dataTable[0][0] = 2;
        enemyDefs[0][1] = 5;
        dataTable[0][1] = 2;
        enemyDefs[0][2] = 12;
        dataTable[0][2] = 1;
        enemyStats[0] = 3;
        enemyStats[1] = 0;
        countSlotTypes(0);
    }

    /**
     * Each filled slot in the row adds one to that id's count in list 1. A value of -1 marks an
     * empty slot and is skipped.
     */
    public static void countSlotTypes(int team) {
        for (int i4 = 0; i4 < 4; i4++) {
            byte byte0 = slotAssignments[team][i4];
            if (byte0 >= 0)
                enemyStats[1] = addSlotCount(enemyDefs[1], dataTable[1], enemyStats[1], byte0);
        }

    }

    /**
     * Row i starts with id 5 * i in slot 0, id 20 in slot 1, and slots 2 and 3 empty (-1).
     */
    private static void initSlotAssignments() {
        for (int i4 = 0; i4 < 4; i4++) {
            slotAssignments[i4][0] = (byte) (5 * i4);
            slotAssignments[i4][1] = 20;
            slotAssignments[i4][2] = -1;
            slotAssignments[i4][3] = -1;
        }

    }

    private void loadSlotNames(int team) {
        // assetFlags is the same array as the row, so a write through either one changes both.
        // Four slots are always listed.
        assetFlags = slotAssignments[team];
        for (int i4 = 0; i4 < 4; i4++)
            if (assetFlags[i4] == -1)
                assetNames[i4] = Game.getNormalString(68);

            else
                assetNames[i4] = Fighter.getWeaponName2(assetFlags[i4]);
    }

    private void loadCategoryItems(int category) {
        assetLoaded = 0;
        if (enemyStats[0] <= 0)
            return;
        // The arrays are sized for the whole inventory, but only the first assetLoaded entries are
        // filled.
        byte abyte0[] = new byte[enemyStats[0]];
        int ai[] = new int[enemyStats[0]];
        for (int i4 = 0; i4 < enemyStats[0]; i4++) {
            int i5 = Fighter.getItemInfoValue2(enemyDefs[0][i4], 0);
            // Category 2 also takes every item whose class is above 2.
            if (category == i5 || category == 2 && i5 > category) {
                abyte0[assetLoaded] = enemyDefs[0][i4];
                ai[assetLoaded] = dataTable[0][i4];
                assetNames[assetLoaded] = Fighter.getItemName2(enemyDefs[0][i4]);
                assetLoaded++;
            }
        }

        assetFlags = abyte0;
        assetSizes = ai;
    }

    /**
     * Only type 1 fills the list. Any other type opens the dialog with the entries left from
     * before.
     */
    private void buildPickList(int team, int type, int slot) {
        dialogIndex3 = 0;
        switch (type) {
            case 1:
                byte byte0 = slotAssignments[team][slot];
                dialogIndex2 = 0;
                // A filled slot puts an unequip entry (-1) first.
                if (byte0 >= 0) {
                    dialogCodes[0] = -1;
                    dialogTexts[0] = Game.getNormalString(67);
                    dialogIndex2 = 1;
                }
                for (int i4 = 0; i4 < enemyStats[1]; i4++)
                    if (byte0 != enemyDefs[type][i4]) {
                        int i5 = Fighter.getWeaponInfoValue(enemyDefs[type][i4], 0);
                        int i6 = Fighter.getWeaponInfoValue(enemyDefs[type][i4], 1);
                        // Info value 0 is the slot the entry fits and value 1 is its owner. Owner
                        // 4 fits every row.
                        if (slot == i5 && (team == i6 || i6 == 4)) {
                            dialogCodes[dialogIndex2] = enemyDefs[type][i4];
                            dialogTexts[dialogIndex2] = Fighter.getWeaponName2(enemyDefs[type][i4]);
                            dialogIndex2++;
                        }
                    }

                // An empty list gets a single -1 entry, so dialogIndex2 is never 0 afterwards and
                // the wrap in handleInput2 cannot divide by zero.
                if (dialogIndex2 == 0) {
                    dialogCodes[0] = -1;
                    dialogTexts[0] = Game.getNormalString(68);
                    dialogIndex2 = 1;
                }
                if (dialogIndex2 <= 0)
                    captionText = Game.getNormalString(68);
                else
                    setCaption(1, dialogCodes[dialogIndex3], 28);
                break;
        }
        dialogActive = true;
    }

    private void drawPickList(int x, int y, int w, int h, int selected, int anchor) {
        drawFrame(screenGraphics, 1, x, y, w, h);
        // Visible rows are what fits in the frame after 12 px of padding. For example, h = 100
        // with 16 px rows shows 5.
        portraitSide = (h - 12) / assetBlockIndex;
        choiceIndex = clampScroll(selected, portraitSide, dialogIndex2);
        resetClip(screenGraphics);
        choiceCount = y + 10;
        int i4 = choiceCount;
        for (int i5 = choiceIndex; i5 < choiceIndex + portraitSide && i5 >= 0 && i5 < dialogIndex2 && i5 < dialogCodes.length; i5++) {
            int i6 = i5 != selected ? 0xb2a169 : 0xffffff;
            Game.drawText(dialogTexts[i5], screenGraphics, Game.halfScreenWidth, i4, i6, anchor);
            i4 += assetBlockIndex;
        }

        // The up arrow shows at the top while rows are scrolled off above. The down arrow shows at
        // the bottom while more rows remain below.
        if (choiceIndex > 0)
            drawArrow(screenGraphics, 0, 0xb2a169, Game.halfScreenWidth, y + 4);
        if (choiceIndex + portraitSide < dialogIndex2)
            drawArrow(screenGraphics, 1, 0xb2a169, Game.halfScreenWidth, (y + h) - 4 - 5);
    }

    private void handleInput2() {
        // This check does not exclude the keys below, so a move or confirm in the same frame still
        // runs.
        if (Game.isKeyPressed(64))
            dialogActive = false;
        if (Game.isKeyPressed(4)) {
            // Moving up from the first entry wraps to the last, and moving down from the last
            // wraps to 0.
            dialogIndex3 = dialogIndex3 != 0 ? dialogIndex3 - 1 : dialogIndex2 - 1;
            setCaption(1, dialogCodes[dialogIndex3], 28);
        } else
            if (Game.isKeyPressed(8)) {
            dialogIndex3 = (dialogIndex3 + 1) % dialogIndex2;
            setCaption(1, dialogCodes[dialogIndex3], 28);
        } else
            if (Game.isKeyPressed(16)) {
            byte byte0 = dialogCodes[dialogIndex3];
            // A value of -1 clears the slot. The row and assetFlags are written together.
            if (byte0 == -1) {
                slotAssignments[getTeamHeroIndex2(activeSlot)][listCursor] = -1;
                assetFlags[listCursor] = -1;
                assetNames[listCursor] = Game.getNormalString(68);
            } else {
                int i4 = Fighter.getWeaponInfoValue(byte0, 3);
                int i5 = getTeamHeroIndex2(activeSlot);
                // Info value 3 is the level needed. A failed check shows message 69 and keeps the
                // dialog open.
                if (i4 > levelTable[i5]) {
                    showCenterMessage(69);
                    return;
                }
                // Shared entries (owner 4 or above) are limited to the quantity held. If the
                // formation already uses as many in this slot as findSlotQuantity reports, message
                // 70 refuses the pick. The current hero's own slot never holds byte0, since the
                // list excluded it.
                if (Fighter.getWeaponInfoValue(byte0, 1) >= 4) {
                    int i6 = Fighter.getWeaponInfoValue(byte0, 0);
                    int i7 = findSlotQuantity(1, byte0);
                    int i8 = 0;
                    for (int i9 = 0; i9 < Fighter2.formationSize; i9++) {
                        int i10 = getTeamHeroIndex2(i9);
                        if (slotAssignments[i10][i6] == byte0)
                            i8++;
                    }

                    if (i8 >= i7) {
                        showCenterMessage(70);
                        return;
                    }
                }
                slotAssignments[getTeamHeroIndex2(activeSlot)][listCursor] = (byte) byte0;
                assetFlags[listCursor] = (byte) byte0;
                assetNames[listCursor] = Fighter.getWeaponName2(byte0);
            }
            // The dialog closes only after a confirmed change.
            dialogActive = false;
        }
    }

    // Adds id to the first n slots or bumps its count; returns the new slot count.
    private static int addSlotCount(byte slots[], int counts[], int n, int id) {
        // With slots {2, 5}, counts {2, 2} and n = 2, id 5 gives counts {2, 3} and returns 2. Id 7
        // writes slots[2] = 7 and counts[2] = 1, then returns 3. A new id needs room at index n.
        // When counts is null, only the distinct ids are kept.
        boolean exists = false;
        for (int i4 = 0; i4 < n; i4++)
            if (slots[i4] == id) {
                if (counts != null)
                    counts[i4]++;
                exists = true;
                break;
            }

        if (!exists) {
            slots[n] = (byte) id;
            if (counts != null)
                counts[n] = 1;
            n++;
        }
        return n;
    }

    // Lowers the count of id and drops its slot when none are left; returns the new slot count.
    private static int removeSlotCount(byte slots[], int counts[], int n, int id) {
        // Unlike addSlotCount, counts must not be null. An id that is not present leaves n
        // unchanged. Removal shifts later entries down, so their order is kept.
        for (int i4 = 0; i4 < n; i4++)
            if (slots[i4] == id) {
                counts[i4]--;
                if (counts[i4] <= 0) {
                    for (int i5 = i4; i5 < n - 1; i5++) {
                        slots[i5] = slots[i5 + 1];
                        counts[i5] = counts[i5 + 1];
                    }

                    n--;
                }
                break;
            }

        return n;
    }

    private void loadLevel(int mode, int team) {
        assetCursor = mode;
        listCursor = 0;
        itemType = -1;
        // Mode 2 lists the skills of that row. Any other mode lists the items whose info value 1
        // is 1 or 2.
        if (mode == 2) {
            assetFlags = skillSlots[team];
            assetSizes = new int[skillSlotCount[team]];
            for (int i4 = 0; i4 < skillSlotCount[team]; i4++) {
                assetNames[i4] = Fighter.getMagicName2(skillSlots[team][i4]);
                assetSizes[i4] = Fighter.getMagicInfoValue2(skillSlots[team][i4], 1);
            }
            assetLoaded = skillSlotCount[team];
        } else {
            assetLoaded = 0;
            // An empty inventory returns before setState2, so the state stays as it was.
            if (enemyStats[0] <= 0)
                return;
            byte abyte0[] = new byte[enemyStats[0]];
            int ai[] = new int[enemyStats[0]];
            for (int i4 = 0; i4 < enemyStats[0]; i4++) {
                int i5 = Fighter.getItemInfoValue2(enemyDefs[0][i4], 1);
                if (i5 == 2 || i5 == 1) {
                    abyte0[assetLoaded] = enemyDefs[0][i4];
                    ai[assetLoaded] = dataTable[0][i4];
                    assetNames[assetLoaded] = Fighter.getItemName2(enemyDefs[0][i4]);
                    assetLoaded++;
                }
            }

            assetSizes = ai;
            assetFlags = abyte0;
        }
        setState2(1);
    }

    private void drawTextList(Graphics g, String names[], int x, int y, int w) {
        drawFrame(g, 1, x, y, w, animX);
        // The plain list always shows four rows.
        mapLoadState = 4;
        choiceIndex = clampScroll(listCursor, mapLoadState, assetLoaded);
        resetClip(g);
        detailTextY = y + 12;
        detailTextX = x + 6;
        int detailLeft = detailTextX;
        int detailRight = x + w - 8;
        drawStringRows(names, detailLeft, detailTextY, detailRight, choiceIndex, listCursor, mapLoadState, 20);
        if (choiceIndex > 0)
            drawArrow(g, 1, 0xb2a169, Game.halfScreenWidth, (y + animX) - 4 - 5);
        if (choiceIndex + mapLoadState < assetLoaded)
            drawArrow(g, 0, 0xb2a169, Game.halfScreenWidth, y + 4);
    }

    public void drawStringRows(String names[], int x, int y, int x2, int startIndex, int marked, int count, int anchor) {
        if (names == null)
            return;
        resetClip(screenGraphics);
        // Rows stop at assetLoaded as well as names.length, so names may be longer than the loaded
        // list.
        for (int index = startIndex; index < startIndex + count && index >= 0 && index < assetLoaded && index < names.length; index++) {
            int color = index != marked ? 0xb2a169 : 0xffffff;
            Game.drawText(names[index], screenGraphics, x, y, color, anchor);
            if (!inBattle && animationPhase == 2) {
                // The icon strip has four cells picked by row index, so this mode shows at most
                // four rows. The icon is centered vertically on the text line.
                choiceMax = glyphWidths[10] / 4;
                choicePending = heightTable[10];
                int ch = y + ((Game.smallFontHeight - choicePending) >> 1);
                Game.drawImageClipped(x - choiceMax - 4, ch, choiceMax, choicePending, choiceMax * index, 0, frameImages[10], screenGraphics);
                resetClip(screenGraphics);
            } else if (hasFilter && (animationPhase == 1 || animationPhase == 3) || inBattle && battleMode == 1 && (assetCursor == 0 || assetCursor == 2))
                Game.drawText("" + assetSizes[index] + "", screenGraphics, x2 - 4, y, color, 24);
            y += assetBlockIndex;
        }
    }

    public static void drawArrow(Graphics g, int dir, int color, int ox, int oy) {
        resetClip(g);
        g.setColor(color);
        // Both arrows are five-row triangles. Case 0 widens downward from its tip at (ox, oy), so
        // it points up. The default narrows downward, so it points down.
        switch (dir) {
            case 0:
                for (int i4 = 0; i4 < 5; i4++) {
                    int i5 = ox - i4;
                    g.drawLine(i5, oy + i4, i5 + (i4 << 1), oy + i4);
                }

                break;

            default:
                for (int i4 = 0; i4 < 5; i4++) {
                    int i5 = (ox - 4) + i4;
                    g.drawLine(i5, oy + i4, (i5 + 9) - (i4 << 1), oy + i4);
                }

                break;
        }
    }

    public void drawFighter2(Graphics g, int index) {
        // Nothing is drawn while input is disabled.
        if (!Game.inputEnabled) {
            return;
        }
        if (index < 0 || index >= Fighter2.fighterSlots.length) {
            Game.logMessage("drawFighter() index: " + index);
            return;
        }
        int oy = Fighter2.fighterSlots[index].sprite.getOffsets()[1];
        int x = Fighter2.fighterSlots[index].getPosX() - Camera.viewX;
        int y = (Fighter2.fighterSlots[index].getPosY() + oy) - Camera.viewY;
        int w = glyphWidths[7] / 4;
        int h = heightTable[7];
        // The image is a strip of four cells. Slots 0 to 3 use cells 0 and 1, slots 4 to 7 use
        // cells 2 and 3, and the cell alternates each frame.
        int i6 = index < 4 ? 0 : 1;
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // Slots 0 to 3 are centered above the position, while slots 4 to 7 start 10 px to its
        // right.
        Game.drawImageClipped(x + (index < 4 ? -(w >> 1) : 10), y - (index < 4 ? h - 4 : 0), w, h, (i6 * 2 + frameCounter2 % 2) * w, 0, frameImages[7], g);
        if (index >= 4) {
            int i7 = Fighter2.fighterSlots[index].getHp();
            int i8 = Fighter2.fighterSlots[index].getMaxHp();
            fillRectBar(g, 0xffffff, x - 10, y, 20, 3);
            // The bar is 20 px at full health, so hp 45 of 90 fills 10 px. maxHp must not be 0.
            fillRectBar(g, healthColor(i7, i8), x - 10, y, (i7 * 20) / i8, 3);
            drawRectBar(g, 0, x - 10, y, 20, 3);
        }
    }

    public static int healthColor(int hp, int maxHp) {
        // Above 60% is green, above 30% is yellow, and the rest is red. Integer division makes the
        // bounds strict: hp 6 of 10 is yellow.
        if (hp > (maxHp * 60) / 100)
            return 0xff00;
        if (hp > (maxHp * 30) / 100)
            return 0xffd654;
        else
            return 0xff0000;

    }

    public void fillRectBar(Graphics g, int color, int x, int y, int w, int h) {
        // The clip is set to the full screen first, so a clip left by clipped image drawing cannot
        // cut the bar.
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public void drawRectBar(Graphics g, int color, int x, int y, int w, int h) {
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }

    private void drawStatusIcons(int index, int cx, int top) {
        Fighter fighter = getFighter2(index);
        if (fighter != null) {
            if (fighter.cooldown0 > 0)
                drawStatusIcon(0, 0, cx, top);
            // Both operands are plain fields, so the non-short-circuit | gives the same result as
            // ||.
            if (fighter.cooldown1 > 0 | fighter.frozen)
                drawStatusIcon(0, 1, cx, top);
            if (fighter.cooldown2 > 0)
                drawStatusIcon(1, 0, cx + 40, top);
            if (fighter.cooldown3 > 0 | fighter.stunned)
                drawStatusIcon(1, 1, cx + 40, top);

            if (fighter.speedBonus < 0)
                drawStatusIcon(2, -1, cx + 80, top);
        }
        // All eight slots must return a fighter here; unlike the first lookup, there is no null
        // check.
        for (int index2 = 0; index2 < 8; index2++) {
            Fighter f = getFighter2(index2);
            if (f.alive)
                f.drawIcon(screenGraphics, frameImages[24]);
        }

    }

    public static int getStateIconPos(int index) {
        // An out-of-range index is logged and yields 0, so drawing goes on with zero sizes.
        if (index < 0 || index >= jumpTable.length) {
            Game.logMessage("getStateIconPos() index: " + index);
            return 0;
        } else {
            return jumpTable[index];
        }
    }

    private void drawStatusIcon(int group, int slot, int x, int y) {
        // jumpTable holds four values per icon: source x, source y, width and height in
        // frameImages[24]. The frame of group g is record 3 + 3g, so group 0 uses entries 12 to
        // 15.
        int i4 = (3 + group * 3) << 2;
        int i5 = getStateIconPos(i4 + 0);
        int i6 = getStateIconPos(i4 + 1);
        int i7 = getStateIconPos(i4 + 2);
        int i8 = getStateIconPos(i4 + 3);
        Game.drawImageClipped(x, y - i8, i7, i8, i5, i6, frameImages[24], screenGraphics);
        // Group 2 has only its frame, and its slot is not used.
        if (group >= 2)
            return;
        // The badge is record 4 + 3g + slot and sits right of the frame with 1 px gaps; group 0
        // slot 1 is record 5. Frame and badge are both bottom-aligned at y.
        int i9 = (4 + group * 3 + slot) << 2;
        int i10 = getStateIconPos(i9 + 0);
        int i11 = getStateIconPos(i9 + 1);
        int i12 = getStateIconPos(i9 + 2);
        int i13 = getStateIconPos(i9 + 3);
        Game.drawImageClipped(x + i7 + 1 + slot * (i12 + 1), y - i13, i12, i13, i10, i11, frameImages[24], screenGraphics);
    }

    public static void setPanelOrigin(int x, int y) {
        markerX = x;
        // The marker is placed 36 px above the given point. frameImages[12] is a strip of nine
        // equal cells.
        markerY = y - 36;
        markerStep = glyphWidths[12] / 9;
    }

    public static void setSlotOrigin(int x, int y) {
        defaultTalkX = x;
        defaultTalkY = y;
    }

    private void drawSelectionMarker() {
        // A negative pendingCursor hides the marker. Otherwise it picks a cell from 0 to 8.
        if (pendingCursor < 0)
            return;
        int x = markerX - Camera.viewX - 10;
        int y = (markerY - heightTable[13]) - Camera.viewY;
        Game.drawImageAt(frameImages[13], x, y, 20, screenGraphics);
        Game.drawImageClipped(x + 5, y + 3, markerStep, heightTable[12], pendingCursor * markerStep, 0, frameImages[12], screenGraphics);
    }

    public void drawMarker(int x, int y) {
        int i4 = glyphWidths[12] / 9;
        // Always draws cell 1, centered on x with its bottom at y.
        Game.drawImageClipped(x - (i4 >> 1), y - heightTable[12], i4, heightTable[12], i4, 0, frameImages[12], screenGraphics);
    }

    public static void openMenu() {
        int i4 = Fighter2.hero.getState(0);
        int i5 = 0;
        // A nonzero hero state 0 queues action 1; otherwise action 2 is queued.
        int i6 = i4 != 0 ? 1 : 2;
        queueAction(i6, -1);
    }
    
}
