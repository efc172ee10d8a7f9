import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game2
extends Canvas
implements Runnable {
    public static byte gameState;
    public static Game engine;
    public static Graphics screenGraphics;
    public static byte battleState;
    public static int menuCount;
    public static int elapsedFrames;
    public static int mapWidth;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int frameCounter2;
    public Image[] frameImages;
    public static short[] glyphWidths;
    public static short[] heightTable;
    public static Image backgroundImage;
    public static final String[][] imageNamesByStage;
    public static long startTime2;
    public static int centerX;
    public Image backBuffer;
    public static int[] cellValues;
    public static int selectedItem;
    public static int menuIndex;
    public int cursorX2;
    public int cursorY;
    public static int[] dataBuffer;
    public static int cursorIndex3;
    public static String statusText;
    public static int animationPhase;
    public static boolean inBattle;
    public static int lastEvent;
    public static int[] buttonOrder;
    public static boolean reserveFlag;
    public static int pageIndex;
    public static int gold2;
    public static int hoveredItem;
    public static int lastKey;
    public int menuSubMode;
    public static int cursorRow;
    public static int damageTotal;
    public static int panelWidth;
    public int cursorPos;
    public static int animFrame;
    public static int bannerX;
    public static int actionCost;
    public static int attackPower;
    public static int actorIndex;
    public static int buttonWidth;
    public static int aliveCount;
    public static int bonusPercent;
    public static int focusIndex;
    public static int hintX;
    public static int comboCount;
    public static int keyState;
    public static int attackBonus;
    public static int defenseBonus;
    public static int actionRoll;
    public static int lastStage;
    public static int effectIndex;
    public static int animStep;
    public static int textTop;
    public static int buttonW;
    public static int buttonH;
    public static int infoY;
    public static int menuLeft;
    public static int cursorX;
    public static int borderWidth;
    public static int cursorBlink;
    public static int cursorSpeed;
    public static int dialogWidth;
    public static int bonusPoints;
    public String[] optionLabels;
    public static int attackPower2;
    public static int defensePower;
    public static int optionMax;
    public static boolean actionPending;
    public static int luckStat;
    public static int bannerState;
    public static int cellWidth;
    public static int cellHeight;
    public static int killCount;
    public static int coinCount;
    public static final byte[] categoryIds;
    public static final byte[] armorCodes;
    public static boolean doubleDamage;
    public static boolean battleStarted;
    public static boolean gameOver;
    public static int animStep2;
    public int infoX2;
    public int infoY3;
    public static boolean canContinue;
    public static boolean hasDetailPane;
    public static int fadeTimer;
    public static int bannerTimer;
    public static int bannerDelay;
    public static boolean hasFilter;
    public static int exitCode;
    public static int activeSlot;
    public int cursorMax;
    public int cursorMin;
    public int dragOffsetX;
    public int dragOffsetY;
    public int dropTargetX;
    public int dropTargetY;
    public int detailHeight;
    public static int gridCols;
    public static int bannerTimer2;
    public static int marginX;
    public static int margin;
    public static boolean menuLocked;
    public static int battleMode;
    public static int dialogWidth2;
    public static int dialogHeight;
    public String[] dialogLines2;
    public static int dialogLineCount;
    public static int[] attackValues;
    public static int[] attackMaxValues;
    public static int[] curMp;
    public static int[] defenseMaxValues;
    public static final int[] expThresholds;
    public static int bonusRound;
    public static boolean isPlayerDead;
    public static int dialogOffset;
    public static String[] assetNames;
    public static byte[][] skillSlots;
    public static byte[][] enemyDefs;
    public static int[] enemyStats;
    public static int[][] dataTable;
    public static int animX;
    public static int pendingCursor;
    public static int dialogCount;
    public static int animTarget;
    public static byte attackerSide;
    private int bufferEnd;
    public static byte activeSlot2;
    public static boolean inSubMenu;
    public static byte attackPhase;
    public String[][] dialogLines;
    public static boolean bossPending;

    /**
     * State-specific drawing comes first. The overlays that follow apply in every state, and the
     * selection marks are drawn last so they sit on top.
     */
    public void renderScene() {
        switch (gameState) {
            case 0: {
                // When doubleDamage is set, the splash is skipped and the page text drawn after
                // the switch takes its place.
                if (doubleDamage) break;
                this.drawSplash();
                break;
            }
            case 1: {
                if (menuCount == 0) {
                    Game.fillScreen(screenGraphics, 0xFFFFFF);
                    break;
                }
                this.drawProgress();
                break;
            }
            case 2: {
                this.clearBlack();
                if (attackPhase == 0) {
                    Game.drawText(Game.getNormalString(15), screenGraphics, Game.halfScreenWidth, Game.halfScreenHeight, 0xFFFFFF, 17);
                } else if (attackPhase != 2) {
                    this.drawContent();
                }
                this.drawChoiceMenu();
                break;
            }
            case 3: 
            case 4: {
                this.drawMenuFrame();
                this.drawSceneLayer(screenGraphics);
                break;
            }
            case 5: {
                // hasFilter takes precedence over menuLocked, and both replace world drawing. The
                // choice menu and popup are still drawn on every path.
                if (hasFilter) {
                    this.render();
                } else if (menuLocked) {
                    this.paintMenu();
                } else {
                    engine.camera.render(screenGraphics);
                    this.renderFlash();
                    engine.drawSprites();
                    if (Fighter2.isEnemySide() || Fighter2.isRightSide()) {
                        // In these two cases the hero is drawn a second time, after the sprites,
                        // so it appears above them.
                        Fighter2.hero.draw(screenGraphics, Camera.viewX, Camera.viewY);
                    }
                    this.drawSelectionMarker();
                    if (gameOver) {
                        int unitX;
                        int unitY;
                        int heroIndex = Game2.getTeamHeroIndex2(pageIndex);
                        Game2.drawFrame(screenGraphics, 1, 0, animStep2, Game.screenWidth, 30);
                        Game2.resetClip(screenGraphics);
                        int barWidth = 30;
                        int barHeight = 3;
                        int spacerX = 0;
                        int spacerY = 0;
                        // Index 0 is the hero. Any other index n reads fighters[n - 1].
                        if (heroIndex == 0) {
                            unitX = Fighter2.hero.x;
                            unitY = Fighter2.hero.y;
                        } else {
                            unitX = Fighter2.fighters[heroIndex - 1].x;
                            unitY = Fighter2.fighters[heroIndex - 1].y;
                        }
                        // The bars are centred over the unit and 50 px above it, in screen
                        // coordinates. For example, unit x 100, view x 20 and width 30 give 100 -
                        // 20 - 15 = 65.
                        int barX = unitX - Camera.viewX - (barWidth >> 1);
                        int barY = unitY - Camera.viewY - 50;
                        Game2.drawFillBar(0xFF0000, barX, barY, barWidth, barHeight, Game2.attackValues[heroIndex], Game2.attackMaxValues[heroIndex]);
                        // The second bar sits 2 px below the first: barY + 3 + 2.
                        Game2.drawFillBar(255, barX, barY + barHeight + 2, barWidth, barHeight, Game2.curMp[heroIndex], Game2.defenseMaxValues[heroIndex]);
                        Game.drawText(new StringBuffer().append(Game.getNormalString(18)).append(Fighter.nameTable[heroIndex]).toString(), screenGraphics, Game.halfScreenWidth, animStep2 + 8, 0xFFFFFF, 17);
                    }
                    this.drawParticles(screenGraphics, Camera.viewX, Camera.viewY);
                    this.drawEffects(screenGraphics, Camera.viewX, Camera.viewY);
                    this.drawTitleBanner();
                    this.paintBanner();
                    this.updateDropAnimation();
                    this.paintPhase();
                    Game.drawTransition(screenGraphics, true);
                    this.drawDialogBox();
                    this.drawOverlay();
                }
                this.drawChoiceMenu();
                this.paintPopup();
                break;
            }
            case 6: {
                this.drawScroll();
                break;
            }
            case 8: {
                this.drawMainMenu();
                break;
            }
        }
        if (doubleDamage) {
            this.drawPageText();
        }
        if (reserveFlag) {
            this.clearBlack();
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawString(Game.getNormalString(11), Game.halfScreenWidth, Game.halfScreenHeight - 12, 17);
        }
        this.drawMessageBox();
        this.drawSelectionMarks(luckStat, bannerState);
    }

    public static void reserveSlot(int slot) {
    }

    private void drawDialogBox() {
        if (inBattle) {
            Game2.drawHeader(screenGraphics, 0);
            Game2.drawPanel(screenGraphics, Game.screenHeight - dialogOffset);
            if (battleMode == 5) {
                // "-" binds tighter than ">>", so this centres the box vertically. For example,
                // screen 320 and box 100 give (320 - 100) >> 1 = 110.
                int boxTop = Game.screenHeight - dialogHeight >> 1;
                // boxY keeps the box top for the arrows, because boxTop advances one row per line.
                int boxY = boxTop;
                Game2.drawFrame(screenGraphics, 2, Game.screenWidth - dialogWidth2 >> 1, boxTop, dialogWidth2, dialogHeight);
                Game2.resetClip(screenGraphics);
                for (int row = 0; row < 4; ++row) {
                    int lineIndex = row + bonusRound;
                    if (lineIndex >= dialogLineCount) continue;
                    // lines wider than the screen scroll horizontally
                    if (Game.smallFont.stringWidth(this.dialogLines2[lineIndex]) > Game.screenWidth) {
                        Game.drawText(this.dialogLines2[lineIndex], screenGraphics, cursorPos, boxTop + 12, 0xFFFFFF, 20);
                    } else {
                        Game.drawText(this.dialogLines2[lineIndex], screenGraphics, Game.halfScreenWidth, boxTop + 12, 0xFFFFFF, 17);
                    }
                    boxTop += Game.largeFontHeight + 2;
                }
                // Every overflowing line shares the one cursorPos. It moves 1 px left per call and
                // wraps back to halfScreenWidth once it passes -halfScreenWidth.
                --cursorPos;
                if (cursorPos < -Game.halfScreenWidth) {
                    cursorPos = Game.halfScreenWidth;
                }
                // The down arrow shows only when lines remain past the 4 visible rows starting at
                // bonusRound. The up arrow shows only when scrolled past the first line.
                if (dialogLineCount > 4 + bonusRound) {
                    Game2.drawArrow(screenGraphics, 1, 11706729, Game.halfScreenWidth, boxY + dialogHeight - 10);
                }
                if (bonusRound > 0) {
                    Game2.drawArrow(screenGraphics, 0, 11706729, Game.halfScreenWidth, boxY + 5);
                }
            } else if (battleMode == 1) {
                int imageTop = Game.screenHeight - dialogOffset - animX;
                // The list is 128 px wide and centred. animX shifts it up from the panel edge.
                Game2.drawTextList(screenGraphics, assetNames, Game.screenWidth - 128 >> 1, imageTop, 128);
            }
        }
    }

    private void drawTitleBanner() {
        // The banner shows for 30 draws after cursorIndex3 is set below 30, and is centred at
        // width animationPhase.
        if (cursorIndex3 < 30) {
            int textY = Game.halfScreenHeight - 20;
            Game2.drawFrame(screenGraphics, 2, Game.screenWidth - animationPhase >> 1, textY - 4, animationPhase, Game.smallFontHeight + 8);
            Game2.resetClip(screenGraphics);
            Game.drawText(statusText, screenGraphics, Game.halfScreenWidth, textY, 65280, 17);
            ++cursorIndex3;
        }
    }

    /**
     * Calls are ignored while a panel is open or when index is outside [0, dialogCount). The panel
     * starts as a 32x32 square centred horizontally, with its centre half a height below the
     * bottom edge, so it starts fully off screen.
     */
    public static void openPanel(int index, int target) {
        if (inSubMenu || index < 0 || index >= dialogCount) {
            return;
        }
        Fighter2.resetFacing();
        Game2.resetCursorPos();
        inSubMenu = true;
        activeSlot2 = 0;
        attackPower = 32;
        // The panel is animated from renderScene through updateDropAnimation, not from
        // updateScene2. So it keeps sliding while lockInput has frozen updates, and unlockInput
        // only runs once the close animation ends.
        actorIndex = 32;
        bonusPercent = Game.halfScreenWidth;
        focusIndex = Game.screenHeight + (actorIndex >> 1);
        int frameWidth = glyphWidths[16] + 8;
        // The target width is frame image 16 plus 8, capped at the screen width.
        buttonWidth = frameWidth > Game.screenWidth ? Game.screenWidth : frameWidth;
        aliveCount = heightTable[16] + 8;
        animFrame = buttonWidth - 10;
        // keyState is the resting centre Y: the bottom edge minus half the target height minus the
        // background image height.
        keyState = Game.screenHeight - (aliveCount >> 1) - backgroundImage.getHeight();
        // This is the left x of the status rows. For example, screen 240 and glyph width 200 give
        // buttonWidth 208, animFrame 198, centre 120, and 120 - 99 + 10 = 31.
        attackBonus = bonusPercent - (animFrame >> 1) + 10;
        defenseBonus = animFrame - 24;
        animTarget = target;
        Game2.startDialog(index);
        Game2.lockInput();
        Game2.beginBanner();
    }

    public static void resetPopup() {
        // Only a fully open panel (state 3) is told to start shrinking. In other states only the
        // marker is reset.
        if (activeSlot2 == 3) {
            ++activeSlot2;
        }
        pendingCursor = -1;
        Game2.endBanner();
        // The previous marker pair is kept in killCount/coinCount before (-1, 3) is set.
        Game2.pushCursorPos(-1, 3);
    }

    public static void setCursorIndex(int index) {
        actionRoll = index;
    }

    public static void setMaxUnlocked(int index) {
        lastStage = index;
    }

    public static boolean isCursorAt(int index) {
        // This is true only for the entry at the cursor that has not yet been reached, that is, it
        // lies beyond lastStage.
        return actionRoll == index && lastStage < index;
    }

    public static boolean isUnlocked(int index) {
        // Entries up to and including lastStage count as reached. drawMenuLines strikes them
        // through.
        return index <= lastStage;
    }

    public void layoutMenu() {
        buttonH = marginX + 10;
        infoY = borderWidth + 20;
        // "<<" binds looser than "-", so this is screenWidth minus twice buttonH.
        menuLeft = Game.screenWidth - (buttonH << 1);
        cursorX = Game.screenHeight - infoY - margin - 10;
        animStep = buttonH + 8;
        effectIndex = menuLeft - 18;
        textTop = infoY + 16;
        buttonW = infoY + cursorX - 16;
        // The menu text is wrapped only once, on first layout, into strings 26..41 at width
        // effectIndex. dialogLines needs at least 16 rows, and later layout changes do not rewrap.
        if (this.dialogLines[0] == null) {
            for (int row = 0; row < 16; ++row) {
                this.dialogLines[row] = Game.splitText(Game.getNormalString(26 + row), effectIndex);
            }
        }
    }

    public int drawMenuLines(int index, int x, int y) {
        if (index < 0 || index >= this.dialogLines.length) {
            Game.logMessage(new StringBuffer().append("================index: ").append(index).append(" ,length: ").append(this.dialogLines.length).toString());
        }
        int lineCount = this.dialogLines[index].length;
        screenGraphics.setClip(0, infoY + 16, Game.screenWidth, cursorX - 32);
        for (int line = 0; line < lineCount; ++line) {
            // Lines outside the visible band [textTop, buttonW] are not drawn, but y still
            // advances. This keeps scrolled positions consistent.
            if (y + (Game.smallFontHeight + 2) < textTop || y > buttonW) {
                y += Game.smallFontHeight + 2;
                continue;
            }
            Game.drawText(this.dialogLines[index][line], screenGraphics, x, y, 0xFFFFFF, 20);
            // entries already reached are struck through
            if (index <= lastStage) {
                int halfHeight = Game.smallFontHeight >> 1;
                screenGraphics.setColor(0xFF0000);
                // The strike line runs through the vertical middle of the line, from 2 px left of
                // the text to 4 px past its end.
                screenGraphics.drawLine(x - 2, y + halfHeight, x + Game.smallFont.stringWidth(this.dialogLines[index][line]) + 4, y + halfHeight);
            }
            y += Game.smallFontHeight + 2;
        }
        // There is a 6 px gap after each entry. The returned y is where the next content starts.
        y += 6;
        return y;
    }

    public void countUnlockedSkills() {
        // This counts flags 32..38, so the result is 0..7. It is shown as "n/7" on menu page 8.
        cursorSpeed = 0;
        for (int slot = 0; slot < 7; ++slot) {
            if (!Fighter2.hasFlag(slot + 32)) continue;
            ++cursorSpeed;
        }
    }

    public void drawMenuPage(int x, int y) {
        cursorBlink = y;
        cursorBlink = this.drawMenuLines(actionRoll, x, cursorBlink);
        if (actionRoll == 8) {
            Game.drawText(new StringBuffer().append(Game.getNormalString(137)).append(cursorSpeed).append("/7").toString(), screenGraphics, x, cursorBlink, 0xFFFFFF, 20);
            cursorBlink += Game.smallFontHeight + 2;
            Game.drawText(Game.getNormalString(138), screenGraphics, x, cursorBlink, 0xFFFFFF, 20);
            cursorBlink += Game.smallFontHeight + 2;
        }
        if (cursorBlink > buttonW) {
            Game2.drawArrow(screenGraphics, 1, 11706729, Game.halfScreenWidth, infoY + cursorX - 5 - 5);
        }
        // textTop starts at infoY + 16 in layoutMenu. The up arrow appears only after the page has
        // been scrolled up from there.
        if (textTop < infoY + 16) {
            Game2.drawArrow(screenGraphics, 0, 11706729, Game.halfScreenWidth, infoY + 5);
        }
    }

    /**
     * Item ids from slots 0..4 with a positive hero state are packed to the front of bArray. Each
     * of the 4 party slots then gets a random pick from them, and repeats are allowed. Callers
     * overwrite some slots afterwards.
     */
    public static void packSelectedBytes() {
        Fighter2.partySize = 4;
        int slotBytes = 5;
        byte[] bArray = new byte[slotBytes];
        int filled = 0;
        for (int i = 0; i < slotBytes; ++i) {
            if (Fighter2.hero.getState(i) <= 0) continue;
            bArray[filled++] = (byte) Fighter2.getItemId(i);
        }
        for (int i = 0; i < Fighter2.partySize; ++i) {
            // filled is 0 when no slot 0..4 has a positive state.
            int pick = Game.randomBelow(filled);
            Fighter2.pickedSlots[i] = bArray[pick];
        }
    }

    public static void runStageAction(int stage) {
        switch (stage) {
            case 0: {
                Game2.beginScene("", stage);
                Game2.setPendingReport(0);
                break;
            }
            case 1: {
                Game2.setMaxUnlocked(0);
                Game2.beginScene(Game.getNormalString(139), stage);
                break;
            }
            case 3: {
                Game2.appendReport(6);
                Fighter2.pendingHeroAction = -1;
                break;
            }
            case 6: {
                Game2.packSelectedBytes();
                // Slot 2 is fixed after the random fill, so only slots 0, 1 and 3 stay random.
                Fighter2.pickedSlots[2] = 57;
                Fighter2.startFight(false);
                Game2.setPendingAction(6);
                actionPending = true;
                break;
            }
            case 8: {
                Fighter2.pickedSlots[0] = 60;
                Fighter2.partySize = 1;
                bossPending = true;
                Fighter2.startFight(false);
                break;
            }
            case 10: 
            case 11: 
            case 12: 
            case 13: 
            case 14: 
            case 15: 
            case 16: {
                int offset = stage - 10;
                Game2.packSelectedBytes();
                // Stages 10..16 map to even ids 63..75 in slot 2. For example, stage 13 gives 63 +
                // (3 << 1) = 69.
                Fighter2.pickedSlots[2] = (byte)(63 + (offset << 1));
                Fighter2.startFight(false);
                break;
            }
            case 17: {
                Game2.appendReport(10);
                Fighter2.pendingHeroAction = -1;
                enemyStats[0] = Game2.removeSlotCount(enemyDefs[0], dataTable[0], enemyStats[0], 0);
                break;
            }
            case 19: {
                Fighter2.pickedSlots[0] = 79;
                Fighter2.pickedSlots[1] = 80;
                Fighter2.pickedSlots[2] = 81;
                Fighter2.pickedSlots[3] = 82;
                Fighter2.partySize = 4;
                Fighter2.startFight(false);
                break;
            }
            case 20: {
                Game2.beginScene("", stage);
                break;
            }
            case 21: {
                Fighter2.pickedSlots[0] = 83;
                Fighter2.partySize = 1;
                Fighter2.startFight(false);
                break;
            }
            case 22: {
                Game2.appendReport(13);
                Fighter2.pendingHeroAction = -1;
                break;
            }
            case 23: {
                Game2.beginScene("", stage);
                break;
            }
            case 24: {
                Game2.setMaxUnlocked(5);
                Game2.setCursorIndex(6);
                Game2.appendReport(7);
                Fighter2.pendingHeroAction = -1;
                break;
            }
            case 26: {
                enemyStats[0] = Game2.removeSlotCount(enemyDefs[0], dataTable[0], enemyStats[0], 1);
                Game2.appendReport(11);
                lastKey = stage;
                break;
            }
            case 27: 
            case 28: 
            case 42: 
            case 43: 
            case 44: {
                if (stage >= 42 && stage <= 44) {
                    // Stages 42..44 append reports 3..5.
                    Game2.appendReport(3 + (stage - 42));
                }
                if (Fighter2.hasFlags()) {
                    Game2.setMaxUnlocked(1);
                    // Panel 3 opens only when Fighter2.hasFlags() holds. Otherwise only the
                    // pending action is cleared.
                    Game2.openPanel(3, 3);
                    Game2.setCursorIndex(2);
                }
                Fighter2.pendingHeroAction = -1;
                break;
            }
            case 29: {
                Game2.beginScene(Game.getNormalString(140), stage);
                break;
            }
            case 31: {
                Game2.appendReport(8);
                Fighter2.pendingHeroAction = -1;
                break;
            }
            case 39: {
                Fighter2.pickedSlots[0] = (byte)Fighter2.getItemId(0);
                Fighter2.pickedSlots[1] = (byte)Fighter2.getItemId(1);
                Fighter2.partySize = 2;
                Fighter2.startFight(false);
                break;
            }
            case 40: {
                Game2.beginScene("", stage);
                Game2.setPendingReport(1);
                break;
            }
            case 45: {
                int spriteId = 77;
                Fighter2.pickedSlots[0] = (byte)spriteId;
                Fighter2.pickedSlots[1] = 84;
                Fighter2.pickedSlots[2] = (byte)spriteId;
                Fighter2.pickedSlots[3] = (byte)spriteId;
                Fighter2.partySize = 4;
                Fighter2.startFight(false);
                break;
            }
            case 46: {
                int spriteId = 76;
                Fighter2.pickedSlots[0] = (byte)spriteId;
                Fighter2.pickedSlots[1] = 85;
                Fighter2.pickedSlots[2] = (byte)spriteId;
                Fighter2.pickedSlots[3] = (byte)spriteId;
                Fighter2.partySize = 4;
                Fighter2.startFight(false);
                break;
            }
            case 47: {
                Game2.beginScene(Game.getNormalString(141), stage);
                Game2.setMaxUnlocked(13);
                Game2.setCursorIndex(14);
                break;
            }
            case 48: {
                Game2.beginScene(Game.getNormalString(142), stage);
                break;
            }
            case 49: {
                Game2.beginScene(Game.getNormalString(143), stage);
                Game2.setMaxUnlocked(15);
                lastKey = 49;
                break;
            }
            case 50: {
                Game2.appendReport(12);
                Fighter2.pendingHeroAction = -1;
                break;
            }
            case 51: 
            case 52: {
                Game2.setMenuKind(2);
                break;
            }
            case 53: {
                Game2.openCategoryMenu(1);
                break;
            }
            case 54: {
                Game2.openCategoryMenu(0);
                break;
            }
            case 55: {
                Game2.setMenuKind(3);
            }
        }
    }

    /**
     * Both fields are set together. processPendingAction reads pendingHeroAction only while
     * actionPending is true.
     */
    public static void setPendingAction(int action) {
        Fighter2.pendingHeroAction = action;
        actionPending = true;
    }

    public void applyMenuAction(int action) {
        switch (action) {
            case 0: {
                Fighter2.setBattleStat(3, 4, (byte)0);
                Fighter2.hero.setDirection(0, true);
                break;
            }
            case 1: {
                Fighter2.addFighter(0);
                Game2.setPendingReport(2);
                break;
            }
            case 20: {
                Fighter2.setBattleStat(3, 4, (byte)0);
                Fighter2.setBattleStat(4, 4, (byte)0);
                Fighter2.setBattleStat(5, 4, (byte)0);
                Fighter2.setBattleStat(6, 4, (byte)0);
                break;
            }
            case 23: {
                Fighter2.setBattleStat(3, 4, (byte)0);
                break;
            }
            case 25: {
                Game2.setPendingAction(25);
                Fighter2.hero.x = 242;
                Fighter2.hero.y = 252;
                Fighter2.hero.setDirection(1, true);
                Fighter2.rebuildFighters();
                break;
            }
            case 26: {
                Fighter2.setNext(45, 240, 140, 1);
                Game2.setPendingAction(30);
                break;
            }
            case 29: {
                Fighter2.setBattleStat(3, 4, (byte)0);
                break;
            }
            case 38: {
                Game2.setPendingReport(9);
                break;
            }
            case 40: {
                Fighter2.setBattleStat(3, 4, (byte)0);
                Fighter2.hero.setDirection(0, true);
                break;
            }
            case 51: {
                Fighter2.addFighter(1);
                // countUnlocked() - 1 is used only in 0..2, the first three expThresholds entries.
                // The cast keeps just the low byte of the threshold.
                int unlockedIndex = Game2.countUnlocked() - 1;
                if (unlockedIndex >= 0 && unlockedIndex < 3) {
                    int expValue = Game2.expThresholds[unlockedIndex];
                    Game2.skillSlots[unlockedIndex][0] = (byte)expValue;
                }
                break;
            }
            case 52: {
                Fighter2.addFighter(2);
                int unlockedIndex = Game2.countUnlocked() - 1;
                if (unlockedIndex >= 0 && unlockedIndex < 3) {
                    int expValue = Game2.expThresholds[unlockedIndex];
                    Game2.skillSlots[unlockedIndex][0] = (byte)expValue;
                }
                break;
            }
            case 47: 
            case 48: 
            case 49: {
                Fighter2.setBattleStat(3, 4, (byte)0);
                if (action != 49) break;
                Game2.setPendingReport(14);
                break;
            }
            case 55: {
                // This refills the first four slots to their maximum values.
                for (int slot = 0; slot < 4; ++slot) {
                    Game2.attackValues[slot] = Game2.attackMaxValues[slot];
                    Game2.curMp[slot] = Game2.defenseMaxValues[slot];
                }
            }
        }
        // Every action, including ids with no case, ends with the camera refocused on the hero.
        Camera.setFocus(Fighter2.hero, false);
    }

    /**
     * Role ids 1, 4 and 6 map to portrait columns 0, 1 and 2. Any other id gives -1.
     */
    public static int mapStateToIndex(int state) {
        int index = -1;
        switch (state) {
            case 1: {
                index = 0;
                break;
            }
            case 4: {
                index = 1;
                break;
            }
            case 6: {
                index = 2;
            }
        }
        return index;
    }

    private void drawTiledPanel(int x, int y, int width, int height) {
        // The clip is inset 2 px so the tiles stay inside the border drawn afterwards. The clip is
        // left set, and callers reset it.
        screenGraphics.setClip(x + 2, y + 2, width - 4, height - 4);
        // Frame image 16 is stacked downward in steps of its own height until the panel height is
        // covered.
        for (int rowY = y; rowY < y + height; rowY += heightTable[16]) {
            screenGraphics.drawImage(this.frameImages[16], x, rowY, 0);
        }
        Game2.drawFrameBg(screenGraphics, 2, x, y, width, height, false);
    }

    private void updateDropAnimation() {
        if (!inSubMenu || isPlayerDead) {
            return;
        }
        hintX = bonusPercent - (attackPower >> 1);
        comboCount = focusIndex - (actorIndex >> 1);
        this.drawTiledPanel(hintX, comboCount, attackPower, actorIndex);
        // Portrait, label and status rows are drawn only in state 3, when the panel is fully open
        // and waiting for resetPopup.
        if (activeSlot2 == 3) {
            bonusPoints = Game.smallFontHeight + 8;
            int kind = this.currentRoleId();
            int kindIndex = Game2.mapStateToIndex(kind);
            // Frame image 20 is a strip of three equal portraits. mapStateToIndex picks the
            // column, and -1 draws no portrait.
            int frameW = glyphWidths[20] / 3;
            short frameH = heightTable[20];
            if (kindIndex >= 0) {
                Game.drawImageClipped(hintX, comboCount - frameH - bonusPoints, frameW, frameH, kindIndex * frameW, 0, this.frameImages[20], screenGraphics);
            }
            Game2.resetClip(screenGraphics);
            String label = this.getRoleName(kind - 1);
            // Role id 98 uses string 19 in place of a name from optionLabels.
            if (this.currentRoleId() == 98) {
                label = Game.getNormalString(19);
            }
            // An empty label (unknown role or no names loaded) draws no label box.
            if (!label.equals("")) {
                int labelX = hintX;
                int labelY = comboCount - bonusPoints;
                dialogWidth = Game.smallFont.stringWidth(label) + 20;
                this.drawTiledPanel(labelX, labelY, dialogWidth, bonusPoints);
                int textX = labelX + (dialogWidth >> 1);
                // The text is centred vertically in the label box: (bonusPoints - smallFontHeight)
                // >> 1.
                int textY = labelY + (bonusPoints - Game.smallFontHeight >> 1);
                Game2.resetClip(screenGraphics);
                Game.drawText(label, screenGraphics, textX, textY, 0xFFFFFF, 17);
            }
            // This is the height of three rows with a 2 px gap between them and none after the
            // last.
            int listHeight = (Game.smallFontHeight + 2) * 3 - 2;
            int listY = comboCount + (actorIndex - listHeight >> 1);
            Game2.drawStatusRows(screenGraphics, attackBonus, listY, 20);
        }
        // panel slides in, grows tall then wide, waits at state 3, then shrinks and slides out
        switch (activeSlot2) {
            case 0: {
                focusIndex -= bannerX;
                if (focusIndex < keyState) {
                    focusIndex = keyState;
                    ++activeSlot2;
                }
                break;
            }
            case 1: {
                actorIndex += actionCost;
                if (actorIndex > aliveCount) {
                    actorIndex = aliveCount;
                    ++activeSlot2;
                }
                break;
            }
            case 2: {
                attackPower += actionCost;
                if (attackPower > buttonWidth) {
                    attackPower = buttonWidth;
                    ++activeSlot2;
                    // Entering state 3 saves the previous marker pair and shows marker (4, 2).
                    Game2.pushCursorPos(4, 2);
                }
                break;
            }
            case 4: {
                if ((attackPower -= actionCost) >= 32) break;
                attackPower = 32;
                ++activeSlot2;
                break;
            }
            case 5: {
                if ((actorIndex -= actionCost) >= 32) break;
                actorIndex = 32;
                ++activeSlot2;
                break;
            }
            case 6: {
                focusIndex += bannerX;
                // The panel is closed only once its top edge has passed the bottom of the screen.
                if (focusIndex > Game.screenHeight + (actorIndex >> 1)) {
                    // inSubMenu is cleared before runStageAction so that the stage action can call
                    // openPanel and chain straight into the next panel. openPanel ignores calls
                    // while inSubMenu is true.
                    inSubMenu = false;
                    Game2.unlockInput();
                    // This consumes the stored action id. Stage actions that finish reset
                    // pendingHeroAction to -1 so the same action is not run twice.
                    Game2.runStageAction(Fighter2.pendingHeroAction);
                }
                break;
            }
        }
    }

    private String getRoleName(int index) {
        // This returns the empty string when names are not loaded or the index is out of range.
        // Callers treat that as "no label".
        if (this.optionLabels != null && index >= 0 && index < this.optionLabels.length) {
            return this.optionLabels[index];
        }
        return "";
    }

    public void loadRoleNames() {
        try {
            Object file = null;
            Object oos = null;
            Class class_ = "/heroInfo".getClass();
            // The file name depends on attackerSide. The file holds an int count followed by that
            // many UTF strings.
            String string = new StringBuffer().append("/roleName").append(attackerSide).append(".bin").toString();
            InputStream inputStream = openResource(class_, string);
            DataInputStream ois = new DataInputStream(inputStream);
            int size = ois.readInt();
            System.out.println(new StringBuffer().append("size=").append(size).toString());
            this.optionLabels = new String[size];
            for (int i = 0; i < size; ++i) {
                this.optionLabels[i] = ois.readUTF();
            }
        }
        catch (Exception e) {
            Game.logMessage("loadRoleName()");
            e.printStackTrace();
        }
    }

    /**
     * These calls are idempotent. Repeated lock or unlock calls leave Game.isFrozen unchanged.
     */
    public static void lockInput() {
        if (Game.isFrozen) {
            return;
        }
        Game.isFrozen = true;
    }

    public static void unlockInput() {
        if (!Game.isFrozen) {
            return;
        }
        Game.isFrozen = false;
    }

    public void updateScene2() {
        // Queued work is flushed even while frozen. The state update and the counters below run
        // only when not frozen.
        this.flushQueued();
        if (Game.isFrozen) {
            return;
        }
        switch (gameState) {
            case 1: {
                this.advanceFrame();
                break;
            }
            case 5: {
                engine.updateWorld();
                // Pending actions are not processed while in battle.
                if (inBattle) {
                    this.updateBattle();
                    break;
                }
                this.processPendingAction();
            }
        }
        ++frameCounter2;
        --defensePower;
        --optionMax;
    }

    /**
     * The stat reset for 32..38 runs before the transition check, so it applies even while a
     * transition is playing. The flag and panel work below waits until the transition ends.
     */
    public void processPendingAction() {
        if (!Game2.isNumKey(battleState) && actionPending) {
            switch (Fighter2.pendingHeroAction) {
                case 32: 
                case 33: 
                case 34: 
                case 35: 
                case 36: 
                case 37: {
                    Fighter2.setBattleStat(3, 4, (byte)0);
                    break;
                }
                case 38: {
                    Fighter2.setBattleStat(3, 4, (byte)0);
                }
            }
        }
        if (Game.isTransitionActive()) {
            return;
        }
        // This fires action 56 at most once: only after flag 25 is set, before flag 56 is set, and
        // once the hero is below y 130 in battleState 31.
        if (battleState == 31 && Fighter2.hasFlag(25) && !Fighter2.hasFlag(56) && Fighter2.hero.y > 130) {
            Game2.setPendingAction(56);
        }
        if (!Game2.isNumKey(battleState) && actionPending) {
            // The id is cleared before the switch so that a panel opened here cannot see and
            // re-run the same action. actionPending is cleared after the switch, on every path.
            int pending = Fighter2.pendingHeroAction;
            Fighter2.pendingHeroAction = -1;
            switch (pending) {
                case 0: {
                    Game2.openPanel(Fighter2.getBattleStat(3, 19, 1), 3);
                    Fighter2.setFlag(0);
                    break;
                }
                case 20: {
                    Game2.openPanel(14, 3);
                    Fighter2.setFlag(20);
                    Game2.setMaxUnlocked(11);
                    Game2.setCursorIndex(12);
                    break;
                }
                case 29: {
                    if (Fighter2.hasFlag(29)) break;
                    Game2.openPanel(Fighter2.getBattleStat(3, 20, 1), 3);
                    Fighter2.setFlag(29);
                    Game2.setMaxUnlocked(3);
                    Game2.setCursorIndex(4);
                    break;
                }
                case 30: {
                    Game2.openPanel(12, 3);
                    Fighter2.setFlag(30);
                    Game2.setCursorIndex(11);
                    break;
                }
                case 31: {
                    if (Fighter2.hasFlag(31)) break;
                    Game2.openPanel(9, 3);
                    Fighter2.setFlag(31);
                    Game2.setMaxUnlocked(7);
                    Game2.setCursorIndex(8);
                    break;
                }
                case 32: 
                case 33: 
                case 34: 
                case 35: 
                case 36: 
                case 37: {
                    Fighter2.setFlag(pending);
                    Fighter2.setBattleStat(3, 4, (byte)0);
                    break;
                }
                case 38: {
                    Game2.openPanel(10, 3);
                    Fighter2.setFlag(38);
                    Fighter2.setBattleStat(3, 4, (byte)0);
                    Game2.setMaxUnlocked(8);
                    Game2.setCursorIndex(9);
                    break;
                }
                case 40: {
                    Game2.openPanel(Fighter2.getBattleStat(3, 20, 1), 3);
                    Fighter2.setFlag(40);
                    break;
                }
                case 47: {
                    Game2.openPanel(15, 3);
                    Fighter2.setFlag(47);
                    break;
                }
                case 48: {
                    Game2.openPanel(16, 3);
                    Fighter2.setFlag(48);
                    break;
                }
                case 49: {
                    Game2.openPanel(17, 3);
                    Fighter2.setFlag(49);
                    break;
                }
                case 25: {
                    int flagId = 25;
                    // With no pending item the action is dropped, because actionPending is still
                    // cleared below.
                    if (Fighter2.pendingItemId < 0) break;
                    Game2.openPanel(Fighter2.pendingItemId, 3);
                    Fighter2.setFlag(flagId);
                    Game2.setCursorIndex(7);
                    Fighter2.pendingItemId = -1;
                    break;
                }
                case 56: {
                    Game2.openPanel(8, 3);
                    Fighter2.setFlag(56);
                }
            }
            actionPending = false;
        }
    }

    public static void resetCursorPos() {
        luckStat = -1;
        bannerState = -1;
    }

    /**
     * The current pair is saved to killCount/coinCount before the new pair replaces it.
     * renderScene draws the current pair last, on top of everything.
     */
    public static void pushCursorPos(int newX, int newY) {
        killCount = luckStat;
        coinCount = bannerState;
        luckStat = newX;
        bannerState = newY;
    }
}
