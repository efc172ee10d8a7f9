import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Game2 extends Canvas implements Runnable {
    public static byte logic;
    public static Game engine;
    public static Graphics screenGraphics;
    public static byte battleState;
    public static byte levelCount;
    public static int timer;
    public static int timerMax;
    public static int frameCounter;
    public static int menuCount;
    public static int elapsedFrames;
    public static int menuTimer;
    public static int stateTick;
    public Image[] frameImages;
    public static short[] glyphWidths;
    public static short[] heightTable;
    public static Image backgroundImage;
    public static final String[][] imageNamesByStage;
    public static String[] patternImageNames;
    public static long stateStartTime;
    public static int centerX;
    public Image backgroundImage2;
    public Image backBuffer;
    public static int[] cellValues;
    public static int selectedItem;
    public static int menuIndex;
    public int cursorX2;
    public int cursorY;
    public static int[] effectX;
    public static int[] dataBuffer;
    public static int[] effectFrame;
    public static int[] costTable;
    public static int cursorIndex3;
    public static String statusText;
    public static int animationPhase;
    public static long flagBits;
    public static long frameStamp;
    public static long[] stageFlags;
    public static boolean inBattle;
    public static int startGold;
    public static int[] buttonOrder;
    public static boolean invertMove;
    public static int pageIndex;
    public Fighter2 fighter;
    public static int gold2;
    public static int hoveredItem;
    public static int choosed;
    public int animTick;
    public static boolean firstEntry;
    public static byte attackPhase;
    public static int cursorRow;
    public static int damageTotal;
    public static int panelWidth;
    public int itemCursor;
    public static int cursorPos;
    public static int animFrame;
    public static int lineHeight;
    public static int bannerX;
    public static int step;
    public static int actionCost;
    public static int attackPower;
    public static int actorIndex;
    public static int buttonWidth;
    public static int aliveCount;
    public static int bonusPercent;
    public static int focusIndex;
    public static int hintX;
    public static byte comboCount;
    public static boolean keyLocked;
    public static int attackBonus;
    public static int defenseBonus;
    public static int actionRoll;
    public static int lastStage;
    public String[][] textPages;
    public static int effectIndex;
    public static int animStep;
    public static int animRow;
    public static int buttonW;
    public static int buttonH;
    public static int menuTop;
    public static int menuLeft;
    public static int talkPage;
    public static int fontScale;
    public static int cursorX;
    public static int borderWidth;
    public static boolean cursorBlinkOn;
    public static boolean cursorShown;
    public static int dialogWidth;
    public static int bgIndex;
    public String[] optionLabels;
    public static int attackPower2;
    public static int defensePower;
    public static int optionMax;
    public static boolean optionLocked;
    public static int luckStat;
    public static int exitCode;
    public static int CHROMA_BG_SLOT;
    public static int CHROMA_BG_CELL;
    public static int cellWidth;
    public static int cellHeight;
    private static final byte[] mainMenuItems;
    public static final byte[] gameMenuItems;
    public static final byte[] optionMenuItems;
    public static final byte[] settingMenuItems;
    public static final byte[] soundMenuItems;
    public static int rowHeight;
    public static int gridCellH;
    public static int listCursor;
    public static byte menuMode;
    public static int categoryCount;
    public static byte[] activeCategories;
    public static int firstRowY;
    public static int[] damageBonusList;
    public static boolean doubleDamage;
    public static int barX;
    public static int barY;
    public static int firstVisibleRow;
    public static boolean battleStarted;
    public static int attackTimer;
    public static int hurtTimer;
    public static int healTimer;
    public static boolean gameOver;
    public static int animStep2;
    public static int[] statValues;
    public static int[] scrollDelta;
    public int infoX2;
    public int infoY2;
    public static boolean canContinue;
    public static boolean hasDetailPane;
    public static int fadeTimer;
    public static int stepCount;
    public static int bannerTimer;
    public static int bannerDelay;
    public static boolean hasFilter;
    public static int exitDelay;
    public static int activeSlot;
    public int[] slotValues;
    public int[] slotLimits;
    public int listX;
    public int listY;
    public int listWidth;
    public int listHeight;
    public int listRowHeight;
    public int listVisibleRows;
    public int listTop;
    public int listCount;
    public int listScroll;
    public int listSelected;
    public static boolean hasCursorMove;
    public int detailX;
    public int detailY;
    public int detailBottom;
    public int detailHeight;
    public static int infoX;
    public static int infoY;
    public static int popupX;
    public static int popupY;
    public static int contentY;
    public static int hintWidth;
    public static int gridX;
    public static int mapSeed;
    public static int gridY;
    public static int gridCols;
    public static int gridRows;
    public static int gridCellW;
    public static int gridSpacing;
    public static int iconColumns;
    public static int iconRows;
    public static int iconSpacing;
    public static final int[] borderColors;
    public int hudX;
    public int hudY;
    public static final byte[] iconFrames;
    public int iconIndex;
    public static int cellSlotWidth;
    public static int stageWidth;
    public static int iconCount;
    public static int iconW;
    public static int iconH;
    public static byte queueCapacity;
    public static byte[] eventQueue;
    public static int marginX;
    public static int margin;
    public static int iconStartX;
    public static int queueHead;
    public static int queueTail;
    public static int queueCount;
    public static int queueCursor;
    public static byte[] eventArgs;
    public static int scrollX;
    public static int scrollY;
    public static int scrollTargetX;
    public static int scrollTargetY;
    public static boolean scrolling;
    public static int shakeX;
    public static int shakeY;
    public static final int[] tipDurations;
    public static int mapCols;
    public static int mapRows;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapPixelWidth;
    public static int cameraY;
    public static int cameraX;
    public static int cameraMaxX;
    public static int cameraMaxY;
    public static int viewCols;
    public static int viewRows;
    public static int firstCol;
    public static int firstRow;
    public static int tileCount;
    public String[] messageLines;
    public static int[] messageColors;
    public static int messageCount;
    public static int messageTop;
    public static boolean messageShown;
    public static int[] roleHp;
    public static boolean needsRefresh;
    public static int[] roleMaxHp;
    public static int[] roleMp;
    public static int[] roleMaxMp;
    public static int[] roleAttack;
    public static int[] roleDefense;
    public static int[] roleSpeed;
    public static final int[] levelThresholds;
    public static int[] roleExp;
    public static int[] roleLevel;
    public static int selectedRole;
    public static int battleRound;
    public static int battleTurn;
    public static int enemyCount;
    public static int targetIndex;
    public static int skillIndex;
    public static int itemUseIndex;
    public static int damageValue;
    public static int healValue;
    public static int gold;
    public boolean turnEnded;
    public static int expGained;
    public int rewardIndex;
    public static int rewardX;
    public static int rewardY;
    public static int pendingEvent;
    public static boolean eventRunning;
    public static int eventStep;
    public static int eventTarget;
    public static int[] restCosts;
    public static boolean shopOpen;
    public static int shopIndex;
    public static int[] upgradeCosts;
    public static String[] roleNames;
    public static int[] roleX;
    public static int[] roleY;
    public static int[] roleDir;
    public static int[] roleFrame;
    public static boolean rolesVisible;
    public static int dialogX;
    public static int dialogY;
    public static int dialogW;
    public static int dialogH;
    public static int dialogLine;
    public static int dialogPage;
    public static int dialogTimer;
    public static String dialogText;
    public static String[] noticeTexts;
    public static int noticeCount;
    public static boolean[] noticeActive;
    public static int[] noticeTimers;
    public static int noticeX;
    public static int noticeY;
    public static int noticeIndex;
    public static int noticeSpeed;
    public static final int[] paletteColors;
    public static final int paletteSize;
    public static int paletteIndex;
    public int stateIndex;
    public int itemHeight;
    public int itemWidth;
    public int iconPadding;
    public int lineGap;
    public int boxPadding;
    public int actionNone;
    public int actionAttack;
    public int actionDefend;
    public int actionItem;
    public int actionMagic;
    public int actionEscape;
    public int actionSkill;
    public int actionCursor;
    public int actionCount;
    public int actionTop;
    public int actionSelected;
    public static int targetX;
    public static int targetY;
    public static int targetW;
    public static int targetH;
    public static int arrowFrame;
    public static int arrowTimer;
    public int menuOffsetX;
    public int menuOffsetY;
    public static String[] taskNames;
    public static byte[] taskStates;
    public static int[] taskIds;
    public static int taskCount;
    public static int taskCursor;
    public static byte[][] roleSkills;
    public static int[] roleSkillCount;
    public static byte[][] roleEquips;
    public static byte[][] bagItems;
    public static int[] bagCounts;
    public static int[][] bagItemCounts;
    public static byte[] shopItems;
    public static String[] shopItemNames;
    public static int shopCount;
    public static boolean shopBuying;
    public static int shopCursor;
    public static int shopTop;
    public static int sliderValue;
    public static int sliderMax;
    public static int tipX;
    public static int tipY;
    public static int tipWidth;
    public static int tipHeight;
    public static int tipTimer;
    public static final byte[] iconRects;
    public static int hoverIcon;
    public static int iconX;
    public static int iconY;
    public static int iconDx;
    public static int iconDy;
    public static int iconPhase;
    private static int fadeAlpha;
    private static int fadeStep;
    private static int fadeTarget;
    private static boolean fading;
    public static String[] saveNames;
    public static byte[] saveLevels;
    public static int[] saveTimes;
    public static int saveSlot;
    public static String[] choiceLine1;
    public static String[] choiceLine2;
    public static int choiceCount;
    public static boolean choiceConfirmed;
    public static int inputX;
    public static int inputY;
    public static int inputLength;
    public static byte inputMode;
    public static String inputText;
    public static int keyRepeat;
    public static int keyHoldTime;
    public static int keyPressedCode;
    public static int keyReleasedCode;
    public static int lastKeyCode;
    public static int[] touchX;
    public static int[] touchY;
    public static int[] touchState;
    public static boolean isFirstRun;
    public static int touchCount;
    public static int touchIndex;
    public static byte promptType;
    public static int promptX;
    public static int promptY;
    public static String promptText;
    public static final byte[] helpTextIds;
    public static final byte[] yesNoTextIds;
    public static final byte[] onOffTextIds;
    public static final byte[] hpTextIds;
    public static final byte[] mpTextIds;
    public static final byte[] expTextIds;
    public static final byte[] attackTextIds;
    public static final byte[] defenseTextIds;
    public static final byte[] backTextIds;
    public static int scriptPos;
    public static int scriptLength;
    public static short[] scriptCode;
    public static byte[] scriptData;
    public static String[] scriptStrings;
    public static Vector actorList;
    public static Vector removedActors;
    public static int scriptLine;
    public static int scriptWait;
    public static int scriptJump;
    public static int scriptCond;
    public static int scriptResult;
    public static int scriptActor;
    public static int scriptFrame;
    public static short[] scriptVars;
    public static int bubbleIndex;
    public static int bubbleFrames;
    public static int bubbleDelay;
    public static int bubbleDuration;
    public static boolean bubbleShown;
    public static String bubbleText;
    public static final String[] emotionNames;
    public static int emotionX;
    public static int emotionY;
    public static int emotionType;
    public static int emotionTimer;
    public static int emotionFrame;
    public static int emotionActor;
    public static int fightBgX;
    public static int fightBgY;
    public static int fightBgFrame;
    public static int fightBgTimer;
    public static short fightBgId;
    public static byte selectedLanguage;
    public static String languageText;
    public static int langCursor;
    public static int langX;
    public static int langY;
    public static int langTimer;
    public static byte attackerSide;
    public static final byte[] languageCodes;
    public static final String[] languageNames;
    private static String[] stringTable;
    private static byte[] data;
    private int runCounter = 0;
    private int inputLatch;
    private long lastTick;
    private static long startTime;
    private static MIDlet midletInstance;
    private Image offscreenImage;
    private byte fontSize12 = 2;
    private final byte[] bufferPool = new byte[256];
    private int bufferPos;
    private int bufferLen;
    private int bufferMark;
    private int bufferLimit;
    private int bufferStart;
    private int bufferEnd;
    private int bufferCap;
    private long bufferTime;
    private int bufferFlags;
    private byte[] bufferData;
    private int[] bufferIndex;
    private static int bufferSeed;
    private static int hashSeed0 = 1294978629;
    private static long hashSeed1 = 1031547196;
    private static int hashSeed2 = 2084609879;
    private static long hashSeed3 = 19526;
    private static int hashSeed4 = 2000126592;
    private static long hashSeed5 = 154875313;
    private static int hashSeed6 = -302347280;
    private static long hashSeed7 = 19526;
    private static int hashSeed8 = 1771883281;
    private static long hashSeed9 = 432195703;
    private static int hashSeed10 = -659906940;
    private static long hashSeed11 = 2000126592;
    private static int hashSeed12 = -624049017;
    private static long hashSeed13 = -302347280;
    private static int hashSeed14 = 2084609879;
    private static long hashSeed15 = -1882539868;
    private static int hashSeed16 = -1738881721;
    private static long hashSeed17 = -575189877;
    private static int hashSeed18 = -1757983097;
    private static long hashSeed19 = 149611364;

    static {
        stringTable = new String[20];
        data = new byte[1925];
        bufferSeed = 0;
        logic = -1;
        timer = -2;
        timerMax = -1;
        // Width and height of frameImages[n] sit at index n of these two tables; the menu code
        // reads them in pairs, e.g. frameImages[6] with glyphWidths[6] and heightTable[6]. Keep
        // all three at 40 entries.
        glyphWidths = new short[40];
        heightTable = new short[40];
        imageNamesByStage = new String[][] {
            new String[] {"logo2.png"},
            new String[0],
            new String[] {"corner.png", "save_icon.png", "backgroud.png", "smoke.png", "logorole.png", "choose.png", "name01.png"},
            new String[0],
            new String[0],
            new String[] {"corner.png", "save_icon.png", "menubar.png", "uiunit.png", "slidbg.png", "fightmenuBox.png", "lev.png", "fightsign.png", "num.png", "num2.png", "weapon_icon.png", "magic.png", "brow.png", "browbg.png", "name.png", "number.png", "huawen_01.png", "huawen_03.png", "fightBg.png", "tipsBg.png", "dialog_icon.png", "ui_icon.png", "menuchosed.png", "blood.png", "zhuangtai.png", "firstitem.png", "seconditem.png", "fightmenu.png"},
            new String[0],
            new String[0]
        };
        patternImageNames = new String[] {"/huawen_02.png", "/huawen_04.png"};
        cellValues = new int[2];
        effectX = new int[8];
        dataBuffer = new int[8];
        effectFrame = new int[8];
        costTable = new int[8];
        // Must stay 1: every flag helper shifts this value left by an id to get a single-bit mask,
        // so id 5 gives 1L << 5 = 32.
        frameStamp = 1L;
        startGold = 0;
        buttonOrder = new int[] {4, 2, 1, 0};
        invertMove = false;
        choosed = -1;
        firstEntry = true;
        attackPhase = 0;
        lastStage = -1;
        dialogWidth = 70;
        attackPower2 = 7;
        luckStat = -1;
        exitCode = -1;
        CHROMA_BG_SLOT = 19;
        CHROMA_BG_CELL = 15;
        mainMenuItems = new byte[] {0, 25, 3, 4, 9, 5, -1};
        gameMenuItems = new byte[] {11, 24, 25, 3, 4, 13, 5, 14};
        optionMenuItems = new byte[] {16, 17, 20};
        settingMenuItems = new byte[] {42, 43, 44, 1};
        soundMenuItems = new byte[] {45, 46, 47, 2};
        damageBonusList = new int[14];
        statValues = new int[6];
        scrollDelta = new int[2];
        canContinue = true;
        bannerTimer = 60;
        bannerDelay = 60;
        hasFilter = false;
        iconColumns = 4;
        borderColors = new int[] {4078096, 7957043, 0};
        iconFrames = new byte[] {33, 6, 0, 0, 11, 15, 0, 6, 11, 15, 11, 6, 11, 13, 22, 6, 19, 13, 0, 22, 11, 9, 21, 19, 11, 9,
            21, 28, 15, 24, 0, 35};
        queueCapacity = 50;
        // Sized from queueCapacity, so changing the capacity resizes the queue with it.
        eventQueue = new byte[queueCapacity];
        tipDurations = new int[] {5000, 3000};
        messageColors = new int[30];
        roleHp = new int[4];
        roleMaxHp = new int[4];
        roleMp = new int[4];
        roleMaxMp = new int[4];
        roleAttack = new int[4];
        roleDefense = new int[4];
        roleSpeed = new int[4];
        levelThresholds = new int[] {0, 10, 15, 21, 26};
        roleExp = new int[4];
        roleLevel = new int[4];
        selectedRole = -1;
        // Runs after startGold is set above, so a new game starts with startGold gold;
        // resetProgress restores the same amount.
        gold = startGold;
        pendingEvent = -1;
        eventTarget = -1;
        restCosts = new int[] {30, 60, 100};
        upgradeCosts = new int[] {100, 150, 200};
        roleNames = new String[4];
        roleX = new int[4];
        roleY = new int[4];
        roleDir = new int[4];
        roleFrame = new int[4];
        dialogText = "";
        noticeTexts = new String[] {"", "", "", "", "", "", "", ""};
        // Both arrays take their length from noticeTexts, so the three stay parallel at 8 entries.
        noticeActive = new boolean[noticeTexts.length];
        noticeTimers = new int[noticeTexts.length];
        paletteColors = new int[] {0, 4143632, 7957043, 4461335, 11706729, 4461334, 2821389, 8467999};
        // Derived, not typed, so it tracks the palette: 8 colours today.
        paletteSize = paletteColors.length;
        taskNames = new String[30];
        taskStates = new byte[30];
        roleSkills = new byte[4][16];
        roleSkillCount = new int[4];
        roleEquips = new byte[4][4];
        bagItems = new byte[2][60];
        bagCounts = new int[2];
        bagItemCounts = new int[2][60];
        shopItems = new byte[20];
        shopItemNames = new String[20];
        sliderValue = 0;
        sliderMax = 60;
        iconRects = new byte[] {0, 0, 13, 13, 0, 13, 13, 13, 13, 0, 13, 13, 13, 13, 14, 8, 26, 0, 8, 8, 34, 0, 7, 8, 27,
            8, 14, 8, 27, 16, 8, 8, 35, 16, 7, 8, 41, 0, 14, 18, 10, 24, 15, 15, 41, 24, 13, 14, 26, 25, 13, 13};
        hoverIcon = -1;
        saveNames = new String[5];
        saveLevels = new byte[5];
        choiceLine1 = new String[3];
        choiceLine2 = new String[3];
        inputText = "";
        lastKeyCode = -1;
        touchX = new int[5];
        touchY = new int[5];
        touchState = new int[5];
        promptText = "";
        helpTextIds = new byte[] {72, 73, 74, 75, 76, 77};
        yesNoTextIds = new byte[] {78, 79};
        onOffTextIds = new byte[] {80, 81};
        hpTextIds = new byte[] {82, 83, 84, 85};
        mpTextIds = new byte[] {86, 87, 84, 88};
        expTextIds = new byte[] {89, 90, 84, 91};
        attackTextIds = new byte[] {92, 93, 84, 94};
        defenseTextIds = new byte[] {95, 93, 84, 96};
        backTextIds = new byte[] {97, 98};
        actorList = new Vector<>();
        removedActors = new Vector<>();
        scriptVars = new short[100];
        bubbleFrames = 3;
        bubbleDelay = 20;
        bubbleDuration = 60;
        emotionNames = new String[] {"\u7591\u95ee", "\u60ca\u8bb6", "\u6c57", "...", "\u5fae\u7b11", "\u5927\u7b11",
            "\u4e0d\u597d\u610f\u601d", "\u4e0d\u6ee1", "\u6012"};
        attackerSide = 0;
        languageCodes = new byte[] {0, 1, 2, 0};
        languageNames = new String[] {"\u7b80\u4f53\u4e2d\u6587", "\u7e41\u9ad4\u4e2d\u6587", "English"};
        Object emptyRef = null;
        byte[] spareBuffer = new byte[1925];
        // Load the bundled data table; a missing resource leaves it zero-filled
        try {
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            resourceAsStream.read(data);
            resourceAsStream.close();
        } catch (Exception e) {}
    }

    /**
     * battleState is set to 6 after the scene switch; 6 is the stage enterStage checks before
     * queueing pending action 0 on the first entry.
     */
    public Game2(Game game) {
        frameImages = new Image[40];
        animTick = 0;
        itemCursor = 12;
        textPages = new String[16][];
        slotValues = new int[3];
        slotLimits = new int[3];
        iconIndex = 0;
        messageLines = new String[30];
        stateIndex = 0;
        itemHeight = 22;
        itemWidth = 36;
        iconPadding = 18;
        lineGap = 6;
        boxPadding = 4;
        actionNone = 0;
        actionAttack = 1;
        actionDefend = 2;
        actionItem = 3;
        actionMagic = 4;
        actionEscape = 5;
        actionSkill = 6;
        Game2.engine = game;
        initRecordStore();
        setScene(0);
        battleState = 6;
    }

    /**
     * Two background tiles start one screen width apart (0 and 240 on a 240-wide screen), so
     * together they cover the screen while scrolling. The integer math puts menuIndex at 2 * 320 /
     * 3 + 10 = 223 on a 320-high screen.
     */
    private static void initScrollOffsets() {
        for(int iLoad = 0; iLoad < 2; iLoad++) {
            cellValues[iLoad] = Game.screenWidth * iLoad;
        }
        selectedItem = 46;
        menuIndex = 2 * Game.screenHeight / 3 + 10;
    }

    private void drawListMenu() {
        Game.drawImageAt(frameImages[2], Game.halfScreenWidth, Game.halfScreenHeight, 3, screenGraphics);

        // Each tile moves 1 px left per frame and is drawn only while part of it overlaps the
        // screen.
        for(int iLoad = 0; iLoad < 2; iLoad++) {
            if(cellValues[iLoad] < Game.screenWidth && cellValues[iLoad] + glyphWidths[3] > 0) {
                Game.drawImageAt(frameImages[3], cellValues[iLoad],
                        selectedItem, 20, screenGraphics);
            }
            cellValues[iLoad]--;

            // A tile wraps back to the right edge only once it is wholly off the left side, i.e.
            // its x plus its width is below 0.
            if(cellValues[iLoad] + glyphWidths[3] < 0) {
                cellValues[iLoad] = Game.screenWidth;
            }
        }
        // Title
        Game.drawImageAt(frameImages[4], Game.halfScreenWidth, 10, 17, screenGraphics);

        // Draws one half of image 6: strip height is half the image, and the source offset picks
        // the top half when attackerSide is 0 or 1 and the bottom half when it is 2 or 3. With a
        // 40-px image the strip is 20 px at offset 0 or 20.
        int i = heightTable[6] / 2;
        int j = attackerSide / 2;

        Game.drawImageClipped((Game.screenWidth - glyphWidths[6]) >> 1,
                Game.screenHeight / 3, glyphWidths[6],
                i, 0, i * j, frameImages[6], screenGraphics);

        // Only barY rows are drawn, starting at the clamped first row; damageBonusList holds the y
        // of each visible slot, indexed from 0 for the first visible row.
        firstVisibleRow = clampScroll(listCursor, barY, categoryCount);
        resetClip(screenGraphics);
        for(int iRow = firstVisibleRow; iRow < firstVisibleRow + barY; iRow++) {
            int iRowY = damageBonusList[iRow - firstVisibleRow];

            // highlight the selected entry
            if(iRow == listCursor) {
                // Offsets the highlight so it is centred on the text line: the image height minus
                // the font height, halved.
                Game.drawImageAt(frameImages[5], Game.halfScreenWidth,
                        iRowY - ((heightTable[5] - Game.smallFontHeight) >> 1), 17, screenGraphics);
            }
            Game.drawShadowText(Game.getNormalString(mainMenuItems[iRow]), screenGraphics, Game.halfScreenWidth,
                    iRowY, 65535, 511, 17);
        }
    }

    public void drawChoiceMenu() {
        // Nothing is drawn while gold2 is 0.
        if (gold2 == 0)
            return;
        // The panel is a 120 x 128 box centred on screen; each choice takes a 42-px band starting
        // 5 px below its top.
        int x = (Game.screenWidth - 120) >> 1;
        int y = (Game.screenHeight - 128) >> 1;
        resetClip(screenGraphics);
        cursorX2 = x + 30;
        cursorY = y + 5;

        for(int j = 0; j < 3; j++) {
            drawFrame(screenGraphics, 2,
                      x, cursorY + j * 42,
                      120,
                      42);
            resetClip(screenGraphics);
            // The hovered row is drawn in a highlight colour; the others in white (0xFFFFFF).
            int t = (j == hoveredItem) ? 16504843 : 16777215;
            if(choiceLine1[j] != null) {
                // Anchor 24 is Graphics.RIGHT | Graphics.TOP, so both text lines end 10 px inside
                // the right edge of the box.
                Game.drawText(choiceLine1[j], screenGraphics,
                        x + 120 - 10,
                        cursorY + j * 42 + 4,
                        t, 24);
            }
            if(choiceLine2[j] != null) {
                Game.drawText(choiceLine2[j], screenGraphics,
                        x + 120 - 10,
                        cursorY + j * 42 +
                        Game.smallFontHeight + 4,
                        t, 24);
            }
            // A row with no first line, or one shorter than 3 characters, also gets the text for
            // string id 68 centred in its band (anchor 17 is HCENTER | TOP).
            if((choiceLine1[j] == null || choiceLine1[j].length() < 3)) {
                resetClip(screenGraphics);
                Game.drawText(Game.getNormalString(68), screenGraphics,
                              x + 60,
                              cursorY + j * 42 + 4 +
                              ((42 - Game.smallFontHeight) >> 1)
                              , t, 17);
            }
        }
        // The cursor sits 10 px inside the left edge, vertically centred in the hovered band.
        Game.drawImageAt(frameImages[1], x + 10,
                         cursorY + hoveredItem * 42 +
                         ((42 - heightTable[1]) >> 1), 20,
                         screenGraphics);
    }

    /**
     * Queues a rising number at world position (x, y). Values of 0 or less are ignored, and when
     * all 8 slots are busy the new effect is silently dropped.
     */
    public static void addEffect(int x, int y, int delay) {
        if(delay <= 0) {
            return;
        }

        for(int i = 0; i < 8; i++) {
            // A slot counts as free once its frame is outside 0..24, either never started or
            // finished.
            if(effectFrame[i] < 0 || effectFrame[i] >= 25) {
                effectFrame[i] = 0;
                effectX[i] = x;
                dataBuffer[i] = y;
                costTable[i] = delay;
                break;
            }
        }
    }

    /**
     * Effect positions are in world coordinates; the camera offset is subtracted only when
     * drawing.
     */
    public void drawEffects(Graphics g, int cameraX, int cameraY) {
        for(int i = 0; i < 8; i++) {
            if(effectFrame[i] >= 0 && effectFrame[i] < 25) {
                Game.drawWaveDigits(costTable[i], effectFrame[i],
                                    effectX[i] - cameraX, dataBuffer[i] - cameraY, 7, 0, 10, frameImages[8],
                                    g);

                // While Game.isFrozen the numbers stay drawn but do not advance. Otherwise each
                // lasts 25 frames and rises 2 px per frame, 50 px in total.
                if(!Game.isFrozen) {
                    effectFrame[i]++;
                    dataBuffer[i] -= 2;
                }
            }
        }
    }

    /**
     * Levels outside 0..levelCount-1 are logged and ignored, leaving the current stage untouched.
     */
    public void changeLevel2(int level) {
        if(level < 0 || level >= levelCount) {
            Game.logMessage("GamePlay changeLevel() " + level);
            return;
        }

        // battleState is updated before the scene reset and the switch to scene 5.
        byte oldLevel = battleState;
        battleState = (byte) level;

        // The flag word is kept when either the old or the new stage passes isNumKey; it is
        // cleared only when both fail.
        if(!isNumKey(oldLevel) && !isNumKey(battleState)) {
            flagBits = 0L;
        }
        engine.resetScene();
        setScene(5);
        Fighter2.clearFighters();
    }

    /**
     * Order matters: fighter slots must exist before updateWorld, and the one-time reset below
     * runs only on the first entry, after the fighters are set up.
     */
    private static void enterStage() {
        needsRefresh = false;
        isFirstRun = false;

        // Slots are allocated once; a non-null slot 0 is taken to mean the whole array is filled.
        if(Fighter2.fighterSlots[0] == null) {
            for(int i = 0; i < Fighter2.fighterSlots.length; i++) {
                Fighter2.fighterSlots[i] = new Fighter();
            }
        }
        engine.updateWorld();

        // Returning from a fight builds fresh fighters and marks the battle; otherwise fighters
        // are rebuilt, except on the very first entry.
        if(Fighter2.inFight) {
            Fighter2.inFight = false;
            Fighter2.initFighters();
            inBattle = true;
        } else if(!firstEntry) {
            Fighter2.rebuildFighters();
        }
        if(!firstEntry) {
            return;
        }
        // Runs once per game: firstEntry is cleared here and set nowhere in this class.
        resetProgress();
        initBattle();
        firstEntry = false;

        // Pending action 0 is queued only when Fighter2 flag 0 is still clear and the stage is 6.
        if(Fighter2.hasFlag(0)) {
            return;
        }
        if(battleState != 6) {
            return;
        }
        setPendingAction(0);
    }

    /**
     * The array is allocated once with levelCount entries; later calls zero it in place instead of
     * reallocating.
     */
    public static void resetStageFlags() {
        if(stageFlags == null) {
            stageFlags = new long[levelCount];
        } else {
            for(int i = 0; i < levelCount; i++) {
                stageFlags[i] = 0L;
            }
        }
    }

    /**
     * Starts a new run: every fight slot goes to -1, both flag words are cleared, gold returns to
     * startGold, and all per-stage flags are zeroed.
     */
    public static void resetProgress() {
        for(int i = 0; i < Fighter2.fightSlots.length; i++) {
            Fighter2.fightSlots[i] = -1;
        }
        Fighter2.flagBits = 0L;
        flagBits = 0L;
        actionRoll = 0;
        lastStage = -1;
        gold = startGold;
        resetStageFlags();
    }

    public static void setUnlockFlag(int actorID) {
        // Ids are limited to 0..63, one bit per id in a long. Java masks a long shift count to 6
        // bits, so an unchecked 64 would wrap to bit 0.
        if(actorID < 0 || actorID >= 64) {
            Game.logMessage("setGuiHuoFlag()  actorID: " + actorID);
            return;
        }
        flagBits |= frameStamp << actorID;
    }

    public static boolean isFlagClear(int actorID) {
        if(actorID < 0 || actorID >= 64) {
            Game.logMessage("setGuiHuoFlag()  actorID: " + actorID);
            return false;
        }
        return (flagBits & frameStamp << actorID) == 0;
    }

    /**
     * Marks the bit in the current stage's word, so stageFlags must already exist and battleState
     * must be below levelCount.
     */
    public static void setStageFlag(int actorID) {
        if(actorID < 0 || actorID >= 64) {
            Game.logMessage("setGuiHuoFlag()  actorID: " + actorID);
            return;
        }
        stageFlags[battleState] |= frameStamp << actorID;
    }

    /**
     * Returns false instead of failing for an id outside 0..63 or a stage outside the array.
     */
    public static boolean isStageFlagSet(int stage, int actorID) {
        if(actorID < 0 || actorID >= 64) {
            return false;
        }
        if(stageFlags == null) {}
        if(stage < 0 || stage >= stageFlags.length) {
            return false;
        }
        return (stageFlags[stage] & frameStamp << actorID) != 0L;
    }

}
