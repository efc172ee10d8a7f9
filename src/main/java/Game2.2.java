import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game2 extends Canvas implements Runnable {
    public static byte gameState;
    public static Game engine;
    public static Graphics screenGraphics;
    public static byte stageId;
    public static int previousState;
    public static int nextState;
    public static int loadImageCount;
    public static int loadStepCount;
    public static int loadStep;
    public static int extraLoadSteps;
    public static int stateTimer;
    public Image[] frameImages;
    public static short[] imageWidths;
    public static short[] imageHeights;
    public static Image signImage;
    public static final String[][] imageNamesByStage;
    public static String[] commonImagePaths;
    public static long splashStartTime;
    public static int splashIndex;
    public Image menuImage;
    public Image menuIconImage;
    public static int selectedItem;
    public static int menuIndex;
    public int cursorX;
    public int cursorY;
    public static int[] effectX;
    public static int messageTimer;
    public static String messageText;
    public static int messageWidth;
    public static boolean inBattle;
    public static int lastEvent;
    public static int[] buttonOrder;
    public static boolean exitPromptShown;
    public static int roleIndex;
    public Fighter2 currentRole;
    public static int menuMode;
    public static int slotCursor;
    public static int pendingEvent;
    public int menuSubMode;
    public static boolean firstEntry;
    public static byte introPhase;
    public static int scrollPageLines;
    public static int scrollMargin;
    public static int scrollY;
    public static int layoutWidth;
    public static int lineHeight;
    public static int buttonHeight;
    public static int buttonWidth;
    public static int focusIndex;
    public static int hintX;
    public static int keyState;
    public static byte dialogKind;
    public static boolean inDialog;
    public static int defenseBonus;
    public static int actionRoll;
    public static int animStep;
    public static int barWidth;
    public static int barHeight;
    public static int infoY;
    public static int tabIndex;
    public static int dialogWidth;
    public static int defensePower;
    public static boolean bannerShown;
    public static int bannerState;
    public static int signFrameWidth;
    public static int signFrameHeight;
    public static int savedMenuX;
    public static int savedMenuY;
    private static final byte[] introPage;
    public static final byte[] pauseMenuItems;
    public static final byte[] optionMenuItems;
    public static final byte[] confirmMenuItems;
    public static int rowHeight;
    public static int halfRowHeight;
    public static int menuCursor;
    public static byte selectedMenuItem;
    public static int menuItemCount;
    public static byte[] menuItems;
    public static int firstRowY;
    public static boolean listMenuOpen;
    public static int lowerAreaY;
    public static int menuPageSize;
    public static int menuScrollTop;
    public static boolean optionFlag;
    public static int menuLevel;
    public static int selectedSkill;
    public static int useKind;
    public static boolean choosingRole;
    public static int walkStep;
    public int offsetX;
    public int offsetY;
    public static int menuDepth;
    public static int tickCount;
    public static int blinkTimer;
    public static int shakeTimer;
    public static boolean subScreenOpen;
    public static int panelOffsetX;
    public static int panelOffsetY;
    public int dragStartX;
    public int dragStartY;
    public int selectionIndex;
    public static int frameTop;
    public static int pendingPrompt;
    public static boolean infoScreenOpen;
    public static int dialogBoxWidth;
    public static boolean returnToTitle;
    public static int[] heroLevels;
    public static int[] heroHp;
    public static int[] heroMaxHp;
    public static int[] heroMaxMp;
    public static final int[] healSkillIds;
    public static int[] heroMaxHpBonus;
    public static int[] heroMaxMpBonus;
    public static int[] healPercents;
    public static boolean messageBoxOpen;
    public static int messageScroll;
    public static int messageLineCount;
    public static int dialogPanelHeight;
    public static int dialogLineHeight;
    public static int statusLineHeight;
    public static byte[] itemIds;
    public static byte[][] itemLists;
    public static int[] itemListSizes;
    public static int[][] itemAmountLists;
    public static int statusPanelHeight;
    private static boolean soundOn;
    public static int saveSlotIndex;
    public static int headerHeight;
    public static byte[] dialogSpeakers;
    public static int dialogIndex;
    public static int lastDialogIndex;
    public static short settingIndex;
    public static byte languageId;
    public static final byte[] languageItems;
    private int tickBase;

    public static void showMessage(String text) {
        // A null or empty text only sets the timer to 30. A real text restarts the timer at 0 and
        // pads its width by 20 pixels.
        if (text != null && !text.equals("")) {
            messageTimer = 0;
            messageText = text;
            messageWidth = Game.smallFont.stringWidth(text) + 20;
            return;
        }
        messageTimer = 30;
    }

    public static void initLayout() {
        // Line height is at least 20: font height 16 gives 20, and 20 gives 22.
        lineHeight = Game.smallFontHeight > 18 ? Game.smallFontHeight + 2 : 20;
        rowHeight = Game.smallFontHeight + 2;
        halfRowHeight = rowHeight >> 1;
        layoutMenus();
    }

    public static void initSizes() {
        buttonHeight = 12;
        // 20% of the width; width 240 gives 48.
        buttonWidth = (Game.canvasWidth << 1) / 10;
        layoutWidth = Game.canvasWidth;
        lowerAreaY = Game.canvasHeight * 2 / 3;
        // The header is 15% of the screen height but at least 34; height 320 gives 48 and 200
        // gives 34.
        headerHeight = Game.canvasHeight * 3 / 20 > 34 ? Game.canvasHeight * 3 / 20 : 34;
        // A quarter of the height, clamped to 60..80; height 320 gives 80 and 208 gives 60.
        dialogPanelHeight = Game.canvasHeight >> 2;
        if (dialogPanelHeight > 80) {
            dialogPanelHeight = 80;
        }
        if (dialogPanelHeight < 60) {
            dialogPanelHeight = 60;
        }
        statusLineHeight = Game.smallFontHeight + 2;
        dialogLineHeight = Game.smallFontHeight + 6;
        statusPanelHeight = 4 * statusLineHeight + 20;
        dialogBoxWidth = Game.canvasWidth - 10;
        initScrollOffsets();
    }

    public void loadFrame(int index, int frame) {
        try {
            switch (frame) {
                case 0:
                    engine.loadStrings(index);
                    break;
                case 1:
                    engine.changeLevel(index);
                    pauseAndGc(300);
                    break;
                case 2:
                    engine.loadMap(index);
                    break;
                case 3:
                    engine.loadScene(index);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Game.logMessage(new StringBuffer().append("GamePlay loadSceneResource error!  frame: ").append(frame).toString());
            e.printStackTrace();
        }
    }

    public static void handleSoftKey() {
        // This acts only in state 5 when the game is not frozen. In battle it raises the exit
        // prompt; elsewhere it opens the pause menu unless the info screen is open.
        if (gameState == 5 && !Game.isFrozen) {
            lockInput();
            if (inBattle) {
                exitPromptShown = true;
                pushCursorPos(0, 1);
            } else if (!infoScreenOpen) {
                openMenu(0);
                loadStats(0);
            }
        }
    }

    private void resetState() {
        listMenuOpen = false;
        subScreenOpen = false;
        unlockInput();
        Camera.refreshView();
        pushCursorPos(-1, 3);
        Game.clearKeyState();
    }

    public static void updateMenuScroll() {
        menuScrollTop = calcScrollTop(menuCursor, menuPageSize, menuItemCount);
    }

    public void updateRole() {
        // Index 0 is the hero; any other index maps to fighters[roleIndex - 1].
        currentRole = roleIndex == 0 ? Fighter2.hero : Fighter2.fighters[roleIndex - 1];
    }

    public void handleRoleInput() {
        if (Game.isKeyPressed(5)) {
            // Keys 5 and 10 step through the formation with wrap-around, keeping roleIndex in
            // 0..formationSize-1.
            roleIndex = roleIndex == 0 ? Fighter2.formationSize - 1 : roleIndex - 1;
            updateRole();
            Game.logMessage(new StringBuffer().append("choseRoleIndex1: ").append(roleIndex).toString());
        } else if (Game.isKeyPressed(10)) {
            roleIndex = (roleIndex + 1) % Fighter2.formationSize;
            updateRole();
            Game.logMessage(new StringBuffer().append("choseRoleIndex2: ").append(roleIndex).toString());
        } else if (Game.isKeyPressed(16)) {
            // An invalid target shows the message and leaves input locked, so another role can be
            // picked.
            if (!canChooseRole()) {
                showCenterMessage(22);
                return;
            }
            applyItem(itemIds[menuCursor]);
            // removeItem returns the new size of list 0, which is stored back.
            itemListSizes[0] = removeItem(itemLists[0], itemAmountLists[0], itemListSizes[0], itemIds[menuCursor]);
            unlockInput();
        } else if (Game.isKeyPressed(64)) {
            handleSoftKey();
            // Cancelling reopens the pause menu, then menu 1 for items (useKind 0) or menu 3
            // otherwise.
            openMenu(useKind == 0 ? 1 : 3);
            selectCategory(menuDepth - 1, 0, 0);
            choosingRole = false;
            pushCursorPos(-1, 1);
        }
    }

    public boolean canChooseRole() {
        int heroIndex = getHeroIndex(roleIndex);
        if (useKind == 0) {
            // Item ids are offset by 3 to the codes used in applyItem, and both methods must use
            // the same offset.
            int itemCode = itemIds[menuCursor] + 3;
            // Revive items (26..28) need a fallen hero, all other items a living one
            if (itemCode >= 26 && itemCode <= 28 && heroHp[heroIndex] <= 0 || (itemCode < 26 || itemCode > 28) && heroHp[heroIndex] > 0) {
                return true;
            }
        } else if (selectedSkill == healSkillIds[0] && heroHp[heroIndex] > 0 || selectedSkill == healSkillIds[2] + 1) {
            return true;
        }
        return false;
    }

    public void applyItem(int action) {
        int heroIndex = getHeroIndex(roleIndex);
        int extra = 0;
        int percent = 0;
        String heroName = Fighter.nameTable[heroIndex];
        if (useKind == 1) {
            if (action == healSkillIds[0]) {
                // The MP value is negated so that adjustMp lowers MP before the heal is applied.
                adjustMp(heroIndex, -Fighter.getMagicInfoValue2(action, 1));
                adjustHp(heroIndex, healPercents[0] * heroMaxHp[heroIndex] / 100);
                initParticles(0, currentRole.x, currentRole.y);
                // Colour 16711680 is 0xFF0000 (red) for HP effects; MP effects use 255 (blue).
                addFloatText(new StringBuffer().append(heroName).append(Game.getNormalString(6)).append(healPercents[0]).append("%").toString(), currentRole.x - Camera.viewX,
                        currentRole.y - Camera.viewY - 16, 16711680);
            } else if (action == healSkillIds[2] + 1) {
                adjustMp(heroIndex, -Fighter.getMagicInfoValue2(action, 1));
                // Each formation member is healed by 50% of their own max HP. percent is only set
                // inside the loop, so with an empty formation the text shows 0%.
                for (int member = 0; member < Fighter2.formationSize; member++) {
                    int memberIndex = getHeroIndex(member);
                    percent = 50;
                    adjustHp(memberIndex, percent * heroMaxHp[memberIndex] / 100);
                }
                initParticles(0, currentRole.x, currentRole.y);
                addFloatText(new StringBuffer().append(Game.getNormalString(99)).append(Game.getNormalString(6)).append(percent).append("%").toString(),
                        currentRole.x - Camera.viewX, currentRole.y - Camera.viewY - 16, 16711680);
            }
        } else {
            // Codes 5..7 (HP) and 8..10 (MP) share healPercents[0..2]; the revive codes 26..28 use
            // the same three values.
            int code = action + 3;
            switch (code) {
                case 5:
                case 6:
                case 7:
                    {
                        int pct = healPercents[code - 5];
                        // For example, a healPercents value of 30 on max HP 250 restores 75.
                        adjustHp(heroIndex, pct * heroMaxHp[heroIndex] / 100);
                        initParticles(0, currentRole.x, currentRole.y);
                        addFloatText(new StringBuffer().append(heroName).append(Game.getNormalString(6)).append(pct).append("%").toString(),
                                currentRole.x - Camera.viewX, currentRole.y - Camera.viewY - 16, 16711680);
                        break;
                    }
                case 8:
                case 9:
                case 10:
                    {
                        int pct = healPercents[code - 8];
                        adjustMp(heroIndex, pct * heroMaxMp[heroIndex] / 100);
                        initParticles(1, currentRole.x, currentRole.y);
                        addFloatText(new StringBuffer().append(heroName).append(Game.getNormalString(6)).append(pct).append("%").toString(),
                                currentRole.x - Camera.viewX, currentRole.y - Camera.viewY - 16, 255);
                        break;
                    }
                case 22:
                case 23:
                    {
                        // Code 22 gives 5% and code 23 gives 10% of the level's base max HP, so
                        // base 300 at code 23 adds 30. Integer division truncates: 5% of 39 adds
                        // 1.
                        int pct = 5 * (code - 22 + 1);
                        int amount = Fighter.getHeroInfoValue2(heroIndex, heroLevels[heroIndex], 1) * pct / 100;
                        // The increase goes into heroMaxHpBonus as well as heroMaxHp, which keeps
                        // a separate running total of bonuses.
                        heroMaxHp[heroIndex] += amount;
                        heroMaxHpBonus[heroIndex] += amount;
                        initParticles(0, currentRole.x, currentRole.y);
                        addFloatText(new StringBuffer().append(heroName).append(Game.getNormalString(7)).append(pct).append("%").toString(),
                                currentRole.x - Camera.viewX, currentRole.y - Camera.viewY - 16, 16711680);
                        break;
                    }
                case 24:
                case 25:
                    {
                        int pct = 5 * (code - 24 + 1);
                        int amount = Fighter.getHeroInfoValue2(heroIndex, heroLevels[heroIndex], 2) * pct / 100;
                        heroMaxMp[heroIndex] += amount;
                        heroMaxMpBonus[heroIndex] += amount;
                        initParticles(1, currentRole.x, currentRole.y);
                        addFloatText(new StringBuffer().append(heroName).append(Game.getNormalString(7)).append(pct).append("%").toString(),
                                currentRole.x - Camera.viewX, currentRole.y - Camera.viewY - 16, 255);
                        break;
                    }
                case 26:
                case 27:
                case 28:
                    adjustHp(heroIndex, healPercents[code - 26] * heroMaxHp[heroIndex] / 100);
                    initParticles(0, currentRole.x, currentRole.y);
                    addFloatText(new StringBuffer().append(heroName).append(Game.getNormalString(8)).toString(), currentRole.x - Camera.viewX, currentRole.y - Camera.viewY - 16,
                            16711680);
                    break;
                default:
                    break;
            }
        }
        // Every path, including unknown codes, ends the role choice and resets the cursor.
        choosingRole = false;
        pushCursorPos(-1, 3);
    }

    public void setMenuMode(int mode) {
        // The list menu reopens only on return to mode 0 and not over a sub screen; that return
        // also restores the saved cursor.
        listMenuOpen = mode == 0 && !subScreenOpen;
        menuMode = mode;
        slotCursor = 0;
        if (menuMode == 0) {
            pushCursorPos(savedMenuX, savedMenuY);
        } else {
            pushCursorPos(0, 1);
        }
    }

    public void handleMenuInput() {
        if (Game.isKeyPressed(64)) {
            setMenuMode(0);
        } else if (Game.isKeyPressed(48)) {
            switch (menuMode) {
                case 1:
                    // An empty slot is saved at once; a used slot switches to menu kind 4 instead
                    // of saving here.
                    if (!isSlotUsed(slotCursor)) {
                        saveSlotIndex = slotCursor;
                        saveSlot(saveSlotIndex);
                        setMenuMode(0);
                        break;
                    }
                    setMenuKind(4);
                    break;
                case 2:
                    saveSlotIndex = slotCursor;
                    // Loading needs a used slot. An empty one shows message 12 and the slot menu
                    // stays open.
                    if (isSlotUsed(saveSlotIndex)) {
                        // The mode is reset to 0 before loadSlot, so the slot menu is closed
                        // whatever loading does.
                        setMenuMode(0);
                        loadSlot(saveSlotIndex);
                        break;
                    }
                    showCenterMessage(12);
                    break;
                default:
                    break;
            }
        } else if (Game.isKeyPressed(4)) {
            // There are three slots; the cursor wraps within 0..2.
            slotCursor = slotCursor == 0 ? 2 : slotCursor - 1;
        } else if (Game.isKeyPressed(8)) {
            slotCursor = slotCursor == 2 ? 0 : slotCursor + 1;
        }
    }

    public void handleListMenuInput() {
        if (Game.isKeyPressed(4)) {
            menuCursor = menuCursor == 0 ? menuItemCount - 1 : menuCursor - 1;
            updateMenuScroll();
        } else if (Game.isKeyPressed(8)) {
            menuCursor = menuCursor == menuItemCount - 1 ? 0 : menuCursor + 1;
            updateMenuScroll();
        } else if (Game.isKeyPressed(48)) {
            selectedMenuItem = menuItems[menuCursor];
            // This is an identity comparison: only the languageItems array itself marks the
            // language list. The return keeps its values out of the switch below, where the same
            // numbers are commands.
            if (menuItems == languageItems) {
                languageId = selectedMenuItem;
                // The choice is saved first, then names, strings, dialog and tables are reloaded;
                // id 2, for example, reads "/font2.bin" and "/dialog2.bin".
                saveRecord(1);
                loadRoleNames();
                Game.loadNormalStrings(new StringBuffer().append("/font").append(languageId).append(".bin").toString());
                loadDialogData(new StringBuffer().append("/dialog").append(languageId).append(".bin").toString());
                loadDataTables();
                setScene(2);
                return;
            }
            switch (selectedMenuItem) {
                case 0:
                    stageId = 6;
                    resetProgress();
                    setScene(5);
                    firstEntry = true;
                    break;
                case 3:
                    selectSlotScene(gameState, 8);
                    break;
                case 4:
                    selectSlotScene(gameState, 3);
                    break;
                case 5:
                    Game.exitRequested = true;
                    break;
                case 9:
                    selectSlotScene(gameState, 4);
                    break;
                case 11:
                    resetState();
                    break;
                case 13:
                    setScene(2);
                    break;
                case 16:
                    finishStep();
                    break;
                case 17:
                    finishStep();
                    break;
                case 24:
                    setMenuMode(1);
                    break;
                case 25:
                    setMenuMode(2);
                    break;
                case 42:
                case 43:
                case 44:
                    // Items 42..44 save to slots 0..2; items 45..47 load from them and do nothing
                    // for an empty slot.
                    saveSlotIndex = selectedMenuItem - 42;
                    saveSlot(saveSlotIndex);
                    finishStep();
                    break;
                case 45:
                case 46:
                case 47:
                    saveSlotIndex = selectedMenuItem - 45;
                    if (isSlotUsed(saveSlotIndex)) {
                        loadSlot(saveSlotIndex);
                    }
                    break;
                default:
                    break;
            }
        } else if (Game.isKeyPressed(64)) {
            // Back closes the option and confirm lists, returns the pause list to menu level 0,
            // and is ignored by other lists.
            if (menuItems != optionMenuItems && menuItems != confirmMenuItems) {
                if (menuItems == pauseMenuItems) {
                    menuLevel = 0;
                    pushCursorPos(0, 1);
                }
            } else {
                finishStep();
            }
        }
    }

    public void closeMessageBox() {
        messageBoxOpen = false;
        Game.isFrozen = false;
        tickProduction();
        // messageBoxOpen was cleared just above, so this check only fails if tickProduction set it
        // again; the pending event then waits for the next close.
        if (pendingEvent >= 0 && !messageBoxOpen) {
            if (pendingEvent == 26) {
                beginScene(Game.getNormalString(136), pendingEvent);
            } else if (pendingEvent == 49) {
                initScroll();
            }
            // Any pending value other than 26 or 49 is dropped without action.
            pendingEvent = -1;
        }
        if (returnToTitle) {
            setScene(2);
            returnToTitle = false;
            inBattle = false;
        }
    }

    public void update() {
        // Input goes only to the first open layer: message box, list menu, prompts, slot menu, sub
        // screen, info screen, battle, and finally the state itself.
        if (messageBoxOpen) {
            // 240 covers key bits 16, 32, 64 and 128, so any of them closes the box.
            if (Game.isKeyPressed(240)) {
                closeMessageBox();
            } else if (Game.isKeyPressed(8)) {
                // Four lines are visible, and scrolling stops with the last line on screen; 10
                // lines allow messageScroll 0..6.
                if (messageLineCount > 4) {
                    messageScroll++;
                    if (messageScroll + 4 > messageLineCount) {
                        messageScroll = messageLineCount - 4;
                    }
                }
            } else if (Game.isKeyPressed(4)) {
                messageScroll--;
                if (messageScroll < 0) {
                    messageScroll = 0;
                }
            }
            return;
        }
        if (listMenuOpen) {
            handleListMenuInput();
            return;
        }
        // Unlike the role and prompt checks, this branch does not return, so the same call goes on
        // to the layers below.
        if (exitPromptShown) {
            if (Game.isKeyPressed(32) || Game.isKeyPressed(64)) {
                exitPromptShown = false;
                Game.isFrozen = false;
                pushCursorPos(-1, -1);
            }
        } else {
            if (choosingRole) {
                handleRoleInput();
                return;
            }
            if (pendingPrompt != 0) {
                handlePromptInput();
                return;
            }
        }
        if (menuMode != 0) {
            handleMenuInput();
            return;
        }
        if (subScreenOpen) {
            handleSubScreenInput();
            return;
        }
        if (infoScreenOpen) {
            handleInfoInput();
            return;
        }
        if (inBattle) {
            handleBattleInput();
            return;
        }
        switch (gameState) {
            case 2:
                if (introPhase == 0) {
                    if (Game.isKeyPressed(32)) {
                        // Both answers move on to the intro page and save the sound choice; only
                        // soundOn differs.
                        showPage(introPage);
                        introPhase = 1;
                        soundOn = true;
                        SoundPlayer.setEnabled(soundOn);
                        saveRecord(1);
                        break;
                    }
                    if (Game.isKeyPressed(64)) {
                        showPage(introPage);
                        introPhase = 1;
                        soundOn = false;
                        SoundPlayer.setEnabled(soundOn);
                        saveRecord(1);
                    }
                }
                break;
            case 3:
                if (Game.isKeyHeld(4)) {
                    scrollUp();
                } else if (Game.isKeyHeld(8)) {
                    scrollDown();
                } else if (Game.isKeyPressed(32)) {
                    // settingIndex cycles through 0, 1 and 2.
                    applySetting((settingIndex + 1) % 3);
                }
                if (Game.isKeyPressed(64)) {
                    confirmChoice();
                    firstEntry = false;
                }
                break;
            case 4:
                if (Game.isKeyHeld(4)) {
                    scrollUp();
                    break;
                }
                if (Game.isKeyHeld(8)) {
                    scrollDown();
                    break;
                }
                if (Game.isKeyPressed(64)) {
                    confirmChoice();
                }
                break;
            case 5:
                if (inDialog) {
                    if (Game.isKeyPressed(56)) {
                        if (dialogKind == 3) {
                            applyOption();
                        }
                    } else if (Game.isKeyPressed(64)) {
                        int index = dialogIndex;
                        byte speaker = dialogSpeakers[index];
                        // A line from speaker 97 or 98 is shown once through showDialogLine.
                        // lastDialogIndex stops it repeating, so the next press ends the dialog.
                        if (lastDialogIndex != index && (speaker == 98 || speaker == 97)) {
                            lastDialogIndex = index;
                            showDialogLine(index);
                        } else {
                            endDialog();
                        }
                    }
                    // Keys are cleared so a press handled by the dialog reaches no other handler.
                    Game.clearKeyState();
                    return;
                }
                if (Game.isKeyPressed(64)) {
                    handleSoftKey();
                    return;
                }
                Fighter2.handleInput();
                break;
            case 6:
                if (Game.isKeyHeld(64)) {
                    setScene(2);
                }
                break;
            case 7:
                if (Game.isKeyHeld(4)) {
                    scrollUp();
                } else if (Game.isKeyHeld(8)) {
                    scrollDown();
                }
                if (Game.isKeyPressed(64)) {
                    confirmChoice();
                }
                break;
            case 8:
                if (Game.isKeyPressed(3)) {
                    menuCursor = (menuCursor + 1) % 2;
                    break;
                }
                if (Game.isKeyPressed(48)) {
                    // Cursor 0 means sound on and 1 means off, matching setState's setup for state
                    // 8. Nothing is saved unless the choice changes.
                    boolean wantOn = menuCursor == 0;
                    if (soundOn != wantOn) {
                        soundOn = wantOn;
                        SoundPlayer.setEnabled(soundOn);
                        saveRecord(1);
                        if (soundOn) {
                            // Turning sound on starts track 0, or resumes the alternate music
                            // while a sub screen is open.
                            if (!subScreenOpen) {
                                playMusic(0, -1);
                            } else {
                                resumeAltMusic();
                            }
                        } else {
                            SoundPlayer.stopCurrent();
                        }
                    }
                    confirmChoice();
                    break;
                }
                if (Game.isKeyPressed(64)) {
                    confirmChoice();
                }
                break;
            default:
                break;
        }
    }

    public static void setState(int mode) {
        // Entering any state resets its timer, load step, cursor, keys and every overlay, so
        // callers need not close menus first.
        gameState = (byte) mode;
        stateTimer = 0;
        loadStep = 0;
        unlockInput();
        resetCursorPos();
        Game.clearKeyState();
        Game.viewMoved = true;
        listMenuOpen = false;
        subScreenOpen = false;
        messageBoxOpen = false;
        switch (mode) {
            case 0:
                {
                    Object tempRef = null;
                    long tempLong = 0L;
                    Object tempRef2 = null;
                    splashStartTime = currentTime();
                    engine.updateScreenSize();
                    break;
                }
            case 1:
                SoundPlayer.stopCurrent();
                break;
            case 2:
                if (introPhase == 0) {
                    pushCursorPos(0, 2);
                    break;
                }
                if (introPhase == 2) {
                    pushCursorPos(0, -1);
                    break;
                }
                if (introPhase == 1) {
                    showPage(introPage);
                }
                break;
            case 3:
                pushCursorPos(4, 1);
                break;
            case 4:
                pushCursorPos(-1, 1);
                break;
            case 5:
                enterStage();
                // The default cursor is set only when the stage has no event to run.
                if (!hasStageEvent(stageId)) {
                    pushCursorPos(-1, 3);
                }
                break;
            case 6:
                pushCursorPos(-1, 1);
                break;
            case 8:
                // The cursor starts on the current sound setting.
                menuCursor = soundOn ? 0 : 1;
                pushCursorPos(0, 1);
                break;
            default:
                break;
        }
    }

    public void setScene(int scene) {
        // previousState has to be captured before setState(1) overwrites gameState with the
        // loading state.
        previousState = gameState;
        nextState = scene;
        // Staying in the same state keeps its images and scene loaded, and countStageImages then
        // reports zero images to load.
        if (previousState != scene) {
            unloadScene(previousState);
            SoundPlayer.currentSound = -1;
        }
        // Both counts are set here for advanceFrame, which reads them on every step; setState(1)
        // restarts loadStep at 0.
        loadImageCount = countStageImages(scene);
        loadStepCount = getLoadStepCount(scene, loadImageCount);
        setState(1);
        // Entering the stage clears the scene and the fighter list before any scene frame is
        // loaded.
        if (nextState == 5) {
            engine.resetScene();
            Fighter2.clearFighters();
        }
        listMenuOpen = false;
        subScreenOpen = false;
        resetCursorPos();
    }

    private static int countStageImages(int index) {
        // A state outside the table loads no images.
        if (index >= 0 && index < imageNamesByStage.length) {
            int length = imageNamesByStage[index].length;
            // Images of the state being left are still loaded
            if (index == previousState) {
                length = 0;
            }
            return length;
        }
        return 0;
    }

    private static int getLoadStepCount(int mode, int count) {
        extraLoadSteps = 0;
        // The stage state also loads its scene resources
        if (mode == 5) {
            extraLoadSteps = 5;
        }
        return count + extraLoadSteps;
    }

    private void drawProgress() {
        // With nothing to load, no bar is drawn, so a zero total never reaches drawProgressBar.
        if (loadStepCount <= 0) {
            return;
        }
        Game.fillScreen(screenGraphics, 0);
        // The bar is three quarters of the width, centred, 15 px above the bottom. Shifts bind
        // looser than * and -, so width 240 gives a bar 180 wide at x 30.
        int progressWidth = Game.canvasWidth * 3 >> 2;
        int progressX = Game.canvasWidth - progressWidth >> 1;
        int progressY = Game.canvasHeight - 10 - 5;
        Game.drawProgressBar(screenGraphics, loadStep, loadStepCount, progressX, progressY, progressWidth, 5, true);
    }

    private void drawContent() {
        drawListMenu();
    }

    // Performs one loading step: first the state's images, then its scene resources
    private void advanceFrame() {
        if (loadStep < loadImageCount) {
            // Each image's width and height are cached as shorts at the same index; drawSplash
            // reads them from there.
            frameImages[loadStep] = Game.loadImage(imageNamesByStage[nextState][loadStep]);
            imageWidths[loadStep] = (short) frameImages[loadStep].getWidth();
            imageHeights[loadStep] = (short) frameImages[loadStep].getHeight();
        } else if (loadImageCount < loadStepCount) {
            loadFrame(stageId, loadStep - loadImageCount);
        }
        // The switch to nextState happens on the step after the last load, so the bar reaches
        // loadStepCount first. On that step the branch above also passes frame extraLoadSteps,
        // which loadFrame ignores.
        if (loadStep >= loadStepCount) {
            setState(nextState);
        }
        loadStep++;
    }

    private void unloadScene(int kind) {
        switch (kind) {
            case 5:
                engine.resetScene();
                engine.unloadAllImages();
                break;
            default:
                break;
        }
        // All 40 image slots are dropped for every state before the pause for garbage collection.
        for (int i = 0; i < 40; i++) {
            frameImages[i] = null;
        }
        pauseAndGc(500);
    }

    private void loadImages() {
        try {
            menuImage = Game.loadImage(commonImagePaths[0]);
            menuIconImage = Game.loadImage(commonImagePaths[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadDataTables() {
        Fighter.loadMonsterInfo();
        Fighter.loadHeroInfo();
        Fighter.loadItemInfo2();
        Fighter.loadMagicInfo();
        Fighter.loadWeaponInfo2();
        Fighter.loadAwardInfo();
    }

    // Shows each splash image for 1.5 seconds, then loads the game data
    private void drawSplash() {
        Object tempRef = null;
        long tempLong = 0L;
        Object tempRef2 = null;
        if (currentTime() - splashStartTime > 1500L) {
            // Once the last splash image has had its 1.5 seconds, all shared data loads in one go
            // and the title state follows.
            if (splashIndex >= loadImageCount - 1) {
                signImage = Game.loadImage("/sign.png");
                // The sign image holds five frames side by side.
                signFrameWidth = signImage.getWidth() / 5;
                signFrameHeight = signImage.getHeight();
                loadRecord(1);
                loadRecord(2);
                loadSounds();
                loadImages();
                // languageId is set to 2 after loadRecord, so the files read here always use id 2.
                languageId = 2;
                loadRoleNames();
                Game.loadNormalStrings(new StringBuffer().append("/font").append(languageId).append(".bin").toString());
                loadDialogData(new StringBuffer().append("/dialog").append(languageId).append(".bin").toString());
                loadDataTables();
                setScene(2);
                return;
            }
            Object tempRef3 = null;
            long tempLong2 = 0L;
            Object tempRef4 = null;
            splashStartTime = currentTime();
            splashIndex++;
        }
        // The current splash is centred on white using the cached sizes.
        short imageWidth = imageWidths[splashIndex];
        short imageHeight = imageHeights[splashIndex];
        resetClip(screenGraphics);
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
        Game.drawImageClipped(Game.canvasWidth - imageWidth >> 1, Game.canvasHeight - imageHeight >> 1, imageWidth, imageHeight, 0, 0, frameImages[splashIndex], screenGraphics);
    }

    private static void clearBlack() {
        screenGraphics.setColor(0);
        resetClip(screenGraphics);
        screenGraphics.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
    }

    private static void clearColor(int color) {
        screenGraphics.setColor(color);
        resetClip(screenGraphics);
        screenGraphics.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
    }

    private void drawMenuFrame() {
        resetClip(screenGraphics);
        screenGraphics.setColor(2837592);
        screenGraphics.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
        int titleHeight = 27;
        int sideMargin = Game.canvasWidth / 20;
        frameTop = titleHeight + 1;
        int innerWidth = Game.canvasWidth - 2 * sideMargin;
        // The frame starts 28 px down with a 5% side margin. Its height leaves the same 28 px band
        // below, plus 6.
        int innerHeight = Game.canvasHeight - 2 * frameTop - 6;
        drawFrame(screenGraphics, 0, sideMargin, frameTop, innerWidth, innerHeight);
    }

    private void drawMainMenu() {
        drawMenuFrame();
        resetClip(screenGraphics);
        Game.drawShadowText(Game.getNormalString(15), screenGraphics, Game.halfScreenWidth, frameTop + 20, 16773632, 6305809, 17);
        int fillColor1 = menuCursor == 0 ? 16773632 : 9077248;
        int shadowColor1 = menuCursor == 0 ? 6305809 : 3415561;
        Game.drawShadowText(Game.getNormalString(16), screenGraphics, Game.halfScreenWidth - 40, Game.halfScreenHeight, fillColor1, shadowColor1, 17);
        int fillColor2 = menuCursor == 1 ? 16773632 : 9077248;
        int shadowColor2 = menuCursor == 1 ? 6305809 : 3415561;
        Game.drawShadowText(Game.getNormalString(17), screenGraphics, Game.halfScreenWidth + 40, Game.halfScreenHeight, fillColor2, shadowColor2, 17);
    }

    private void initScroll() {
        scrollMargin = Game.canvasHeight / 10;
        scrollPageLines = (Game.canvasHeight - (scrollMargin << 1)) / (Game.largeFontHeight + 2);
        scrollY = Game.canvasHeight - scrollMargin;
        Game.textCount = wrapText(Game.textBlob = Game.getNormalString(54), Game.halfScreenWidth);
        setScene(6);
    }

    private void drawScroll() {
        Game.fillScreen(screenGraphics, 0);
        // The clip keeps drawing between the margins, so rows slide in and out at the band edges.
        screenGraphics.setClip(0, scrollMargin, Game.canvasWidth, Game.canvasHeight - (scrollMargin << 1));
        int rowY = scrollY;
        for (int row = 0; row < Game.textCount; row++) {
            // Rows wholly outside the band are skipped; the row pitch is the small font height
            // plus 2.
            if (rowY + Game.smallFontHeight > scrollMargin && rowY < Game.canvasHeight - scrollMargin) {
                Game.drawIndexedString(row, screenGraphics, Game.halfScreenWidth, rowY, 16777215, 17);
            }
            rowY += Game.smallFontHeight + 2;
        }
        // The text moves up one pixel per frame, and the title state returns once its end passes
        // mid-screen.
        scrollY--;
        if (rowY < Game.halfScreenHeight) {
            setScene(2);
        }
    }

    public static void drawFillBar(int color, int x, int y, int width, int height, int value, int maxValue) {
        // A zero or negative maximum would divide by zero, so the bar is only logged.
        if (maxValue <= 0) {
            Game.logMessage(new StringBuffer().append("fillRect() maxValue: ").append(maxValue).toString());
            return;
        }
        resetClip(screenGraphics);
        screenGraphics.setColor(color);
        // Value 30 of 120 on width 40 fills 10 px; value is not clamped to maxValue.
        int filledWidth = value * width / maxValue;
        screenGraphics.fillRect(x, y, filledWidth, height);
        screenGraphics.setColor(0);
        // drawRect covers width + 1 pixels, so at full value the outline ends one pixel past the
        // fill.
        screenGraphics.drawRect(x, y, width, height);
    }
}
