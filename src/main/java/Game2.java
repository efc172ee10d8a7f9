import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class Game2 extends Canvas implements Runnable {
    public static byte gameState;
    public static Game engine;
    public static Graphics screenGraphics;
    public static byte levelId;
    public static byte levelCount;
    public static int timer;
    public static int timerMax;
    public static int frameCounter;
    public static int loadStepTotal;
    public static int elapsedFrames;
    public static int menuTimer;
    public static int stateTick;
    public Image[] frameImages;
    public static short[] imageWidths;
    public static short[] imageHeights;
    public static Image signImage;
    public static final String[][] imageNamesByStage;
    public static String[] patternImageNames;
    public static long stateStartTime;
    public static int centerX;
    public Image menuImage;
    public Image menuIconImage;
    public static int[] titleBgTileX;
    public static int titleBgTileY;
    public static int menuIndex;
    public int cursorX2;
    public int slotChooserTop;
    public static int[] effectX;
    public static int[] risingNumberY;
    public static int[] effectFrame;
    public static int[] risingNumberValue;
    public static int cursorIndex3;
    public static String statusText;
    public static int menuTab;
    public static long flagBits;
    public static long flagBitOne;
    public static long[] stageFlags;
    public static boolean inBattle;
    public static int startGold;
    public static int[] buttonOrder;
    public static boolean pauseScreenShown;
    public static int rolePickIndex;
    public Fighter2 fighter;
    public static int slotChooserMode;
    public static int slotCursor;
    public static int pendingEvent;
    public int animTick;
    public static boolean firstEntry;
    public static byte introPhase;
    public static int cursorRow;
    public static int damageTotal;
    public static int panelWidth;
    public int mpGaugeTop;
    public static int resultMarqueeX;
    public static int talkTextWidth;
    public static int lineHeight;
    public static int talkBoxSlideStep;
    public static int step;
    public static int talkBoxGrowStep;
    public static int talkBoxWidth;
    public static int talkBoxHeight;
    public static int talkBoxFullWidth;
    public static int talkBoxFullHeight;
    public static int talkBoxCenterX;
    public static int talkBoxCenterY;
    public static int talkBoxX;
    public static byte talkBoxPhase;
    public static boolean keyLocked;
    public static int talkTextX;
    public static int talkWrapWidth;
    public static int currentQuest;
    public static int lastDoneQuest;
    public String[][] textPages;
    public static int questWrapWidth;
    public static int questTextX;
    public static int animRow;
    public static int questViewBottom;
    public static int questBoxX;
    public static int menuTop;
    public static int questBoxWidth;
    public static int talkPage;
    public static int fontScale;
    public static int questBoxHeight;
    public static int heroHeaderBaseY;
    public static boolean cursorBlinkOn;
    public static boolean cursorShown;
    public static int talkLabelWidth;
    public static int bgIndex;
    public String[] roleNameTable;
    public static int attackPower2;
    public static int defensePower;
    public static int optionMax;
    public static boolean optionLocked;
    public static int leftSoftKeyMark;
    public static int firstShownTab;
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
    public static byte selectedMenuItem;
    public static int activePageRows;
    public static byte[] activePage;
    public static int firstRowY;
    public static int[] pageRowYs;
    public static boolean listMenuOpen;
    public static int pageListMaxHeight;
    public static int pageVisibleRows;
    public static int firstVisibleRow;
    public static boolean battleStarted;
    public static int menuLevel;
    public static int selectedSkill;
    public static int useKind;
    public static boolean choosingRole;
    public static int rolePanelY;
    public static int[] statValues;
    public static int[] scrollDelta;
    public int arrowWidth;
    public static int infoBoxY;
    public static boolean menuCacheDirty;
    public static boolean hasDetailPane;
    public static int rowChoiceCount;
    public static int gaugeOrnamentWidth;
    public static int levelOrnamentWidth;
    public static boolean subScreenOpen;
    public static int exitDelay;
    public static int activeSlot;
    public int[] tabArrowPos;
    public int[] rowArrowPos;
    public int listX;
    public int listY;
    public int listWidth;
    public int listHeight;
    public int listRowHeight;
    public int listVisibleRows;
    public static int listTop;
    public static int listEntryCount;
    public int listScroll;
    public int listSelected;
    public static boolean hasCursorMove;
    public int detailX;
    public int detailY;
    public int detailBottom;
    public int detailHeight;
    public static int infoX;
    public static int questBoxY;
    public static int popupX;
    public static int popupY;
    public static int contentY;
    public static int systemCellX;
    public static int systemTopY;
    public static int systemCellWidth;
    public static int gridY;
    public static int tabRowX;
    public static int gridRows;
    public static int gridCellW;
    public static int gridSpacing;
    public static int menuFrameInset;
    public static int iconRows;
    public static int iconSpacing;
    public static final int[] borderColors;
    public int hudX;
    public int hudY;
    public static final byte[] iconFrames;
    public int iconIndex;
    public static int systemCellHeight;
    public static int systemVisibleRows;
    public static int shownTabCount;
    public static int iconW;
    public static int iconH;
    public static byte shopListCapacity;
    public static byte[] shopListIds;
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
    public static boolean shopScreenOpen;
    public static int shakeX;
    public static int shakeY;
    public static final int[] hireFees;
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
    public String[] resultLines;
    public static int[] droppedItems;
    public static int droppedItemCount;
    public static int resultLineCount;
    public static boolean victory;
    public static int[] battleExpGain;
    public static boolean needsRefresh;
    public static int[] heroLevels;
    public static int[] heroHp;
    public static int[] heroMaxHp;
    public static int[] curMp;
    public static int[] heroMaxMp;
    public static int[] expTable;
    public static final int[] levelThresholds;
    public static int[] heroMaxHpBonus;
    public static int[] heroMaxMpBonus;
    public static int selectedRole;
    public static int battleRound;
    public static int battleTurn;
    public static int enemyCount;
    public static int markedSlot;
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
    public static boolean eventRunning;
    public static int messageBoxY;
    public static int eventTarget;
    public static int[] healPercents;
    public static boolean shopOpen;
    public static int shopIndex;
    public static int[] critDamagePercents;
    public static String[] floatTexts;
    public static int[] floatX;
    public static int[] floatY;
    public static int[] floatTimer;
    public static int[] floatColor;
    public static boolean messageBoxOpen;
    public static int dialogX;
    public static int dialogY;
    public static int dialogW;
    public static int dialogH;
    public static int messageScroll;
    public static int dialogPage;
    public static int dialogTimer;
    public static String dialogText;
    public static String[] messageLines;
    public static int messageCount;
    public static boolean[] messageRead;
    public static int[] messageColor;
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
    public static String[] listEntryNames;
    public static byte[] listEntryIds;
    public static int[] listEntryAmounts;
    public static int battleListKind;
    public static byte[][] heroMagicIds;
    public static int[] heroMagicCount;
    public static byte[][] slotAssignments;
    public static byte[][] bagItems;
    public static int[] bagCounts;
    public static int[][] bagItemCounts;
    public static byte[] pickListIds;
    public static String[] pickListNames;
    public static int shopCount;
    public static boolean shopBuying;
    public static int shopCursor;
    public static int shopTop;
    public static int sliderValue;
    public static int pickListHeight;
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
    public static String[] soundClipNames;
    public static byte[] soundTypes;
    public static int[] saveTimes;
    public static int saveSlot;
    public static String[] saveDateLabels;
    public static String[] saveTimeLabels;
    public static int pickListTextY;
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
    public static byte returnState;
    public static int[] particleAnimCols;
    public static int[] particleX;
    public static int[] particleY;
    public static boolean particlesActive;
    public static int touchCount;
    public static int touchIndex;
    public static byte promptType;
    public static int promptX;
    public static int promptY;
    public static String promptText;
    public static final byte[] statLabelIds;
    public static final byte[] hireDoneTextIds;
    public static final byte[] battleEndTextIds;
    public static final byte[] shopPromptTextIds;
    public static final byte[] hirePromptTextIds;
    public static final byte[] innPromptTextIds;
    public static final byte[] confirmTextIds;
    public static final byte[] overwritePromptTextIds;
    public static final byte[] escapeTextIds;
    public static int scriptPos;
    public static int scriptLength;
    public static short[] scriptCode;
    public static byte[] scriptData;
    public static String[] scriptStrings;
    public static Vector loadedLines;
    public static Vector loadedSpeakers;
    public static int scriptLine;
    public static int scriptWait;
    public static int scriptJump;
    public static int scriptCond;
    public static int scriptResult;
    public static int scriptActor;
    public static int scriptFrame;
    public static short[] lineStarts;
    public static int bubbleIndex;
    public static int bubbleFrames;
    public static int dialogLineStep;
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
    public static byte languageId;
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
    public static int previousState;
    public static int nextState;
    public static int loadImageCount;
    public static int loadStep;
    public static int extraLoadSteps;
    public static int stateTimer;
    public static long splashStartTime;
    public static int splashIndex;
    public static int messageTimer;
    public static String messageText;
    public static int messageWidth;
    public static int lastEvent;
    public Fighter2 currentRole;
    public int menuSubMode;
    public static int scrollPageLines;
    public static int scrollMargin;
    public static int layoutWidth;
    public static int talkBoxRestY;
    public static boolean inDialog;
    public static int barWidth;
    public static int barHeight;
    public static int tabIndex;
    public static boolean bannerShown;
    public static int rightSoftKeyMark;
    public static int signFrameWidth;
    public static int signFrameHeight;
    public static int prevLeftSoftKeyMark;
    public static int prevRightSoftKeyMark;
    public static int halfRowHeight;
    public static boolean optionFlag;
    public static int walkStep;
    public int offsetX;
    public static int offsetY;
    public static int tickCount;
    public static int blinkTimer;
    public static int shakeTimer;
    public static int panelOffsetX;
    public static int panelOffsetY;
    public int dragStartX;
    public int dragStartY;
    public int selectionIndex;
    public static int frameTop;
    public static int pendingPrompt;
    public static int dialogBoxWidth;
    public static boolean returnToTitle;
    public static int dialogPanelHeight;
    public static int dialogLineHeight;
    public static int statusLineHeight;
    public static int statusPanelHeight;
    private static boolean soundOn;
    public static int saveSlotIndex;
    public static int headerHeight;
    public static byte[] dialogSpeakers;
    public static int dialogCurrent;
    public static int lastDialogIndex;
    public static short helpPage;
    private int tickBase;
    public static int mapWidth;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int blinkCounter;
    public static long startTime2;
    public static int talkBoxY;
    public static int questScrollY;
    public static int questTextEnd;
    public static int foundStoneCount;
    public static int talkLabelHeight;
    public static boolean actionPending;
    public int arrowHeight;
    public int portraitBoxX;
    public int portraitBoxY;
    public int levelOrnamentCenterX;
    public int hpSlashX;
    public int mpSlashX;
    public int hpGaugeLeft;
    public static int tabRowY;
    public static int battleMode;
    public static int resultScrollTop;
    public static int shownEmotion;
    public static int dialogCount;
    public static int linesPerPage;
    public static boolean bossPending;
    public int tickValue;
    public static int stateValue;
    public static int stateParam;
    public static int layoutTop;
    public static int layoutBottom;
    public static int layoutLeft;
    public static int layoutRight;
    public static int layoutFlags;
    public static byte heroSlot;
    public static int titleState;
    public static int levelRowY;
    public int hpGaugeTop;
    public int mpGaugeLeft;
    public static int infoWidth;
    public static int infoBoxHeight;
    public int iconWidth;
    public static String captionText;
    public static int captionX;
    public static int captionWidth;
    public static int detailVisibleRows;
    public int detailTextX;
    public int detailTextY;
    public static boolean pickListOpen;
    public static int pickListCursor;
    public static int pickListWidth;
    public static String pageText;
    public static int gameMode;
    public static int previousMode;
    public static int viewWidth;
    public static int viewHeight;
    public static int pressedKey;
    public static int releasedKey;
    public static int[] rowValues;
    public static int[] columnValues;
    public static int[] extraValues;
    public static long lastTickTime;
    public static int[] flagValues;
    public static int selectedIndex;
    public static int scrollOffset;
    public static int baseValue;
    public static int fadeLevel;
    public static int stageIndex;
    public static int heroIndex;
    public static int itemIndex;
    public static int noticeTimer;
    public int panelLeft;
    public int panelTop;
    public int panelRight;
    public static int infoHeight;
    public static int headerY;
    public static int expBarWidth;
    public static int footerY;
    public static int shopViewMode;
    public static int itemTotal;
    public static int lineStep;
    public static int maxVisibleLines;
    public static int categoryIndex;
    public static int popupCursor;
    public static int menuVisibleBottom;
    public static byte[] popupTextIds;
    public static int popupBoxHeight;
    public static int popupBoxTop;
    public static int listHeaderY;
    public static int currentCategory;
    public static int categoryTotal;
    public static int shopTradeMode;
    public static byte usedSlotMask;
    public static String[] textLines;
    public static int textLineCount;
    public static int viewX;
    public int viewY;
    public static int[] colorTable;
    public static String titleText;
    public static boolean paused;
    public static int sleepTime;
    public static byte gameSubState;
    public static int loadProgress;
    public static int mapHeight;
    public static int playerX;
    public static int playerY;
    public static int playerDir;
    public static int moveStep;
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
    public static int messageBoxX;
    public static int dialogIndex;
    public static boolean canEscape;
    public int menuX;
    public int menuY;
    public int menuWidth;
    public int menuHeight;
    public static int activeUnit;
    public static int nextTargetIndex;
    public static int effectType;
    public static int attackerIndex;
    public static int effectId;
    public static int hitAnimId;
    public static int effectAnimId;
    public static int effectTurns;
    public static int actingSide;
    public static int resultPage;
    public static int resultBoxHeight;
    public static int actionType;
    public static int heroLevelSum;
    public static int enemyLevelSum;
    public static int heroExpSum;
    public static int enemyExpSum;
    public static int goldReward;
    public static int enemyHpSum;
    public boolean escaped;
    public static int magicAnimCode;
    public int targetSide;
    public static int selectedActionId;
    public static int actionKind;
    public static int activeEffectId;
    public static int flashFrames;
    public static boolean effectHit;
    public static int critTier;
    public static int activeHeroIndex;
    public static int battlePhase;
    public static int commandCursor;
    public static int pendingRow;
    public static int boosterTimer;
    public static boolean inSkillMode;
    public static int effectStatusSlot;
    public static int messageBoxWidth;
    public static int messageBoxHeight;
    public static int messageTextTop;
    public static int cutsceneTimer;
    public static int currentFighter;
    public static int actionStep;
    public static String[] stringTable2;
    public static int[] effectY;
    public static int sortMode0;
    public static int sortMode;
    public static int gradientOffset;
    public static int frame;
    public static int itemType;
    public int commandIconWidth;
    public int iconHeight;
    public int panelTopY;
    public static int pickListCount;
    public static int pickListRows;
    public static int listScrollTop;
    public static int equipIconWidth;
    public static int equipIconHeight;
    public static int markerX;
    public static int markerY;
    public static int emotionCellWidth;
    public static int defaultTalkX;
    public static int defaultTalkY;
    public static int sceneId;
    public static int frameTick;
    public static Image bufferImage;
    public static String[] menuTexts;
    public static int selectIndex;
    public static boolean isPaused;
    public static int popupState;
    public static byte talkMode;
    public static int inputLock;
    public static int messageId;
    public static int listSize;
    public static byte teamSize;
    public static int timerValue;
    public static int panelX;
    public static int panelY;
    public static int fillColor;
    public static int waitTicks;
    public String[] menuLabels;
    public static int shakeTime;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int loopCount;
    public static boolean isSaving;
    public static boolean isLoading;
    public static int effectTimer;
    public static int effectStep;
    private static int pendingFlags;
    private static int queuedSound;
    private static int queuedSoundLoops;
    public static int[] soundLoadResults;
    public static int itemCount;
    public static boolean savedPosPending;
    public static int savedHeroX;
    public static int savedHeroY;
    public static int savedHeroDir;
    public static String infoText;
    public static int captionAction;
    public static int captionPhase;
    public static int captionFrame;
    public static int fadeFrames;
    public static int pendingReport;
    public static int particleAge;
    public static int particleFrame;
    public static byte bannerMode;
    public static int bannerMax;
    public static int bannerHeight;
    public static int musicStep;
    public static short[] dialogStarts;
    public static String[] dialogLines;
    public static int eventFirstLine;
    public static int eventLastLine;
    public static int lineSpeaker;
    public static int pageFirstLine;
    public static int lastLineIndex;
    public static int revealedChars;
    public static int dialogWrapWidth;
    public static boolean typewriterOn;
    public static String lineEmotionName;
    public static int pageCharCount;
    public static int dialogPageColor;
    public static int dialogTextColor;
    private int drawCounter;
    private int updateCounter;
    public static int rowIndex;
    public static int emoteX;
    public static int textLineHeight;
    public static int textVisibleRows;
    public static int emoteCount;
    public static int textTop;
    public static int textScrollY;
    public static int emoteDelay;
    public static String textPageTitle;
    public static int textPageMarginX;
    public static int textPageLineCount;
    public static int textPageLineY;
    public static int textMode;
    private byte fontSize = 2;

    static {
        stringTable = new String[20];
        data = new byte[1925];
        bufferSeed = 0;
        gameState = -1;
        timer = -2;
        timerMax = -1;
        // Width and height of frameImages[n] sit at index n of these two tables; the menu code
        // reads them in pairs, e.g. frameImages[6] with imageWidths[6] and imageHeights[6]. Keep
        // all three at 40 entries.
        imageWidths = new short[40];
        imageHeights = new short[40];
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
        titleBgTileX = new int[2];
        effectX = new int[8];
        risingNumberY = new int[8];
        effectFrame = new int[] {-1, -1, -1, -1, -1, -1, -1, -1};
        risingNumberValue = new int[8];
        // Must stay 1: every flag helper shifts this value left by an id to get a single-bit mask,
        // so id 5 gives 1L << 5 = 32.
        flagBitOne = 1L;
        startGold = 0;
        buttonOrder = new int[] {4, 2, 1, 0};
        pauseScreenShown = false;
        pendingEvent = -1;
        firstEntry = true;
        introPhase = 0;
        lastDoneQuest = -1;
        talkLabelWidth = 70;
        attackPower2 = 7;
        leftSoftKeyMark = -1;
        firstShownTab = -1;
        CHROMA_BG_SLOT = 19;
        CHROMA_BG_CELL = 15;
        mainMenuItems = new byte[] {0, 25, 3, 4, 9, 5, -1};
        gameMenuItems = new byte[] {11, 24, 25, 3, 4, 13, 5, 14};
        optionMenuItems = new byte[] {16, 17, 20};
        settingMenuItems = new byte[] {42, 43, 44, 1};
        soundMenuItems = new byte[] {45, 46, 47, 2};
        pageRowYs = new int[14];
        statValues = new int[6];
        scrollDelta = new int[2];
        menuCacheDirty = true;
        gaugeOrnamentWidth = 60;
        levelOrnamentWidth = 60;
        subScreenOpen = false;
        menuFrameInset = 4;
        borderColors = new int[] {4078096, 7957043, 0};
        iconFrames = new byte[] {33, 6, 0, 0, 11, 15, 0, 6, 11, 15, 11, 6, 11, 13, 22, 6, 19, 13, 0, 22, 11, 9, 21, 19, 11, 9,
            21, 28, 15, 24, 0, 35};
        shopListCapacity = 50;
        // Sized from shopListCapacity, so changing the capacity resizes the queue with it.
        shopListIds = new byte[shopListCapacity];
        hireFees = new int[] {5000, 3000};
        droppedItems = new int[30];
        battleExpGain = new int[4];
        heroLevels = new int[4];
        heroHp = new int[4];
        heroMaxHp = new int[4];
        curMp = new int[4];
        heroMaxMp = new int[4];
        expTable = new int[4];
        levelThresholds = new int[] {0, 10, 15, 21, 26};
        heroMaxHpBonus = new int[4];
        heroMaxMpBonus = new int[4];
        selectedRole = -1;
        // Runs after startGold is set above, so a new engine starts with startGold gold;
        // resetProgress restores the same amount.
        gold = startGold;
        pendingEvent = -1;
        eventTarget = -1;
        healPercents = new int[] {30, 60, 100};
        critDamagePercents = new int[] {100, 150, 200};
        floatTexts = new String[4];
        floatX = new int[4];
        floatY = new int[4];
        floatTimer = new int[4];
        floatColor = new int[4];
        dialogText = "";
        messageLines = new String[] {"", "", "", "", "", "", "", ""};
        // Both arrays take their length from messageLines, so the three stay parallel at 8 entries.
        messageRead = new boolean[messageLines.length];
        messageColor = new int[messageLines.length];
        paletteColors = new int[] {0, 4143632, 7957043, 4461335, 11706729, 4461334, 2821389, 8467999};
        // Derived, not typed, so it tracks the palette: 8 colours today.
        paletteSize = paletteColors.length;
        listEntryNames = new String[30];
        listEntryIds = new byte[30];
        heroMagicIds = new byte[4][16];
        heroMagicCount = new int[4];
        slotAssignments = new byte[4][4];
        bagItems = new byte[2][60];
        bagCounts = new int[2];
        bagItemCounts = new int[2][60];
        pickListIds = new byte[20];
        pickListNames = new String[20];
        sliderValue = 0;
        pickListHeight = 60;
        iconRects = new byte[] {0, 0, 13, 13, 0, 13, 13, 13, 13, 0, 13, 13, 13, 13, 14, 8, 26, 0, 8, 8, 34, 0, 7, 8, 27,
            8, 14, 8, 27, 16, 8, 8, 35, 16, 7, 8, 41, 0, 14, 18, 10, 24, 15, 15, 41, 24, 13, 14, 26, 25, 13, 13};
        hoverIcon = -1;
        soundClipNames = new String[5];
        soundTypes = new byte[5];
        saveDateLabels = new String[3];
        saveTimeLabels = new String[3];
        inputText = "";
        pendingReport = -1;
        particleAnimCols = new int[5];
        particleX = new int[5];
        particleY = new int[5];
        promptText = "";
        statLabelIds = new byte[] {72, 73, 74, 75, 76, 77};
        hireDoneTextIds = new byte[] {78, 79};
        battleEndTextIds = new byte[] {80, 81};
        shopPromptTextIds = new byte[] {82, 83, 84, 85};
        hirePromptTextIds = new byte[] {86, 87, 84, 88};
        innPromptTextIds = new byte[] {89, 90, 84, 91};
        confirmTextIds = new byte[] {92, 93, 84, 94};
        overwritePromptTextIds = new byte[] {95, 93, 84, 96};
        escapeTextIds = new byte[] {97, 98};
        loadedLines = new Vector<>();
        loadedSpeakers = new Vector<>();
        lineStarts = new short[100];
        bubbleFrames = 3;
        dialogLineStep = 20;
        bubbleDuration = 60;
        emotionNames = new String[] {"\u7591\u95ee", "\u60ca\u8bb6", "\u6c57", "...", "\u5fae\u7b11", "\u5927\u7b11",
            "\u4e0d\u597d\u610f\u601d", "\u4e0d\u6ee1", "\u6012"};
        languageId = 0;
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
     * levelId is set to 6 after the scene switch; 6 is the stage enterStage checks before
     * queueing pending action 0 on the first entry.
     */
    public Game2(Game engine) {
        frameImages = new Image[40];
        animTick = 0;
        mpGaugeTop = 12;
        textPages = new String[16][];
        tabArrowPos = new int[3];
        rowArrowPos = new int[3];
        iconIndex = 0;
        resultLines = new String[30];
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
        Game2.engine = engine;
        initRecordStore();
        setScene(0);
        levelId = 6;
    }

    /**
     * Two background tiles start one screen width apart (0 and 240 on a 240-wide screen), so
     * together they cover the screen while shopScreenOpen. The integer math puts menuIndex at 2 *
     * 320 / 3 + 10 = 223 on a 320-high screen.
     */
    private static void initScrollOffsets() {
        for(int bgTile = 0; bgTile < 2; bgTile++) {
            titleBgTileX[bgTile] = Game.screenWidth * bgTile;
        }
        titleBgTileY = 46;
        menuIndex = 2 * Game.screenHeight / 3 + 10;
    }

    private void drawTitleMenu() {
        Game.drawImageAt(frameImages[2], Game.halfScreenWidth, Game.halfScreenHeight, 3, screenGraphics);

        // Each tile moves 1 px left per frame and is drawn only while part of it overlaps the
        // screen.
        for(int tileIndex = 0; tileIndex < 2; tileIndex++) {
            if(titleBgTileX[tileIndex] < Game.screenWidth && titleBgTileX[tileIndex] + imageWidths[3] > 0) {
                Game.drawImageAt(frameImages[3], titleBgTileX[tileIndex],
                        titleBgTileY, 20, screenGraphics);
            }
            titleBgTileX[tileIndex]--;

            // A tile wraps back to the right edge only once it is wholly off the left side, i.e.
            // its x plus its width is below 0.
            if(titleBgTileX[tileIndex] + imageWidths[3] < 0) {
                titleBgTileX[tileIndex] = Game.screenWidth;
            }
        }
        // Title
        Game.drawImageAt(frameImages[4], Game.halfScreenWidth, 10, 17, screenGraphics);

        // Draws one half of image 6: strip height is half the image, and the source offset picks
        // the top half when languageId is 0 or 1 and the bottom half when it is 2 or 3. With a
        // 40-px image the strip is 20 px at offset 0 or 20.
        int stripHeight = imageHeights[6] / 2;

        Game.drawImageClipped((Game.screenWidth - imageWidths[6]) >> 1,
                Game.screenHeight / 3, imageWidths[6],
                stripHeight, 0, stripHeight * (languageId / 2), frameImages[6], screenGraphics);

        // Only pageVisibleRows rows are drawn, starting at the clamped first row; pageRowYs holds
        // the y of each visible slot, indexed from 0 for the first visible row.
        firstVisibleRow = clampScroll(listCursor, pageVisibleRows, activePageRows);
        resetClip(screenGraphics);
        for(int iRow = firstVisibleRow; iRow < firstVisibleRow + pageVisibleRows; iRow++) {
            int iRowY = pageRowYs[iRow - firstVisibleRow];

            // highlight the selected entry
            if(iRow == listCursor) {
                // Offsets the highlight so it is centred on the text line: the image height minus
                // the font height, halved.
                Game.drawImageAt(frameImages[5], Game.halfScreenWidth,
                        iRowY - ((imageHeights[5] - Game.smallFontHeight) >> 1), 17, screenGraphics);
            }
            Game.drawShadowText(Game.getNormalString(mainMenuItems[iRow]), screenGraphics, Game.halfScreenWidth,
                    iRowY, 65535, 511, 17);
        }
    }

    public void drawSlotChooser() {
        // Nothing is drawn while slotChooserMode is 0.
        if (slotChooserMode == 0)
            return;
        // The panel is a 120 x 128 box centred on screen; each choice takes a 42-px band starting
        // 5 px below its top.
        int x = (Game.screenWidth - 120) >> 1;
        int y = (Game.screenHeight - 128) >> 1;
        resetClip(screenGraphics);
        cursorX2 = x + 30;
        slotChooserTop = y + 5;

        for(int j = 0; j < 3; j++) {
            drawFrame(screenGraphics, 2,
                      x, slotChooserTop + j * 42,
                      120,
                      42);
            resetClip(screenGraphics);
            // The hovered row is drawn in a highlight colour; the others in white (0xFFFFFF).
            int textColor = (j == slotCursor) ? 16504843 : 16777215;
            if(saveDateLabels[j] != null) {
                // Anchor 24 is Graphics.RIGHT | Graphics.TOP, so both text lines end 10 px inside
                // the right edge of the box.
                Game.drawText(saveDateLabels[j], screenGraphics,
                        x + 120 - 10,
                        slotChooserTop + j * 42 + 4,
                        textColor, 24);
            }
            if(saveTimeLabels[j] != null) {
                Game.drawText(saveTimeLabels[j], screenGraphics,
                        x + 120 - 10,
                        slotChooserTop + j * 42 +
                        Game.smallFontHeight + 4,
                        textColor, 24);
            }
            // A row with no first line, or one shorter than 3 characters, also gets the text for
            // string id 68 centred in its band (anchor 17 is HCENTER | TOP).
            if((saveDateLabels[j] == null || saveDateLabels[j].length() < 3)) {
                resetClip(screenGraphics);
                Game.drawText(Game.getNormalString(68), screenGraphics,
                              x + 60,
                              slotChooserTop + j * 42 + 4 +
                              ((42 - Game.smallFontHeight) >> 1)
                              , textColor, 17);
            }
        }
        // The cursor sits 10 px inside the left edge, vertically centred in the hovered band.
        Game.drawImageAt(frameImages[1], x + 10,
                         slotChooserTop + slotCursor * 42 +
                         ((42 - imageHeights[1]) >> 1), 20,
                         screenGraphics);
    }

    /**
     * Queues a rising number at world position (x, y). Values of 0 or less are ignored, and when
     * all 8 slots are busy the new effect is silently dropped.
     */
    public static void addRisingNumber(int x, int y, int delay) {
        if(delay <= 0) {
            return;
        }

        for(int i = 0; i < 8; i++) {
            // A slot counts as free once its frame is outside 0..24, either never started or
            // finished.
            if(effectFrame[i] < 0 || effectFrame[i] >= 25) {
                effectFrame[i] = 0;
                effectX[i] = x;
                risingNumberY[i] = y;
                risingNumberValue[i] = delay;
                break;
            }
        }
    }

    /**
     * Effect positions are in world coordinates; the camera offset is subtracted only when
     * drawing.
     */
    public void drawRisingNumbers(Graphics g, int cameraX, int cameraY) {
        for(int i = 0; i < 8; i++) {
            if(effectFrame[i] >= 0 && effectFrame[i] < 25) {
                Game.drawWaveDigits(risingNumberValue[i], effectFrame[i],
                                    effectX[i] - cameraX, risingNumberY[i] - cameraY, 7, 0, 10, frameImages[8],
                                    g);

                // While Game.isFrozen the numbers stay drawn but do not advance. Otherwise each
                // lasts 25 frames and rises 2 px per frame, 50 px in total.
                if(!Game.isFrozen) {
                    effectFrame[i]++;
                    risingNumberY[i] -= 2;
                }
            }
        }
    }

    /**
     * Levels outside 0..levelCount-1 are logged and ignored, leaving the current stage untouched.
     */
    public void startLevelChange(int level) {
        if(level < 0 || level >= levelCount) {
            Game.logMessage("GamePlay changeLevel() " + level);
            return;
        }

        // levelId is updated before the scene reset and the switch to scene 5.
        byte oldLevel = levelId;
        levelId = (byte) level;

        // The flag word is kept when either the old or the new stage passes isFightLevel; it is
        // cleared only when both fail.
        if(!isFightLevel(oldLevel) && !isFightLevel(levelId)) {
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
        particlesActive = false;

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
        // Runs once per engine: firstEntry is cleared here and set nowhere in this class.
        resetProgress();
        initHeroes();
        firstEntry = false;

        // Pending action 0 is queued only when Fighter2 flag 0 is still clear and the stage is 6.
        if(Fighter2.hasFlag(0)) {
            return;
        }
        if(levelId != 6) {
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
        for(int i = 0; i < Fighter2.activeSlots.length; i++) {
            Fighter2.activeSlots[i] = -1;
        }
        Fighter2.flagBits = 0L;
        flagBits = 0L;
        currentQuest = 0;
        lastDoneQuest = -1;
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
        flagBits |= flagBitOne << actorID;
    }

    public static boolean isFlagClear(int actorID) {
        if(actorID < 0 || actorID >= 64) {
            Game.logMessage("setGuiHuoFlag()  actorID: " + actorID);
            return false;
        }
        return (flagBits & flagBitOne << actorID) == 0;
    }

    /**
     * Marks the bit in the current stage's word, so stageFlags must already exist and levelId
     * must be below levelCount.
     */
    public static void setStageFlag(int actorID) {
        if(actorID < 0 || actorID >= 64) {
            Game.logMessage("setGuiHuoFlag()  actorID: " + actorID);
            return;
        }
        stageFlags[levelId] |= flagBitOne << actorID;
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
        return (stageFlags[stage] & flagBitOne << actorID) != 0L;
    }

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
    }

    public static void initSizes() {
        talkBoxSlideStep = 12;
        // 20% of the width; width 240 gives 48.
        talkBoxGrowStep = (Game.screenWidth << 1) / 10;
        layoutWidth = Game.screenWidth;
        pageListMaxHeight = Game.screenHeight * 2 / 3;
        // The header is 15% of the screen height but at least 34; height 320 gives 48 and 200
        // gives 34.
        headerHeight = Game.screenHeight * 3 / 20 > 34 ? Game.screenHeight * 3 / 20 : 34;
        // A quarter of the height, clamped to 60..80; height 320 gives 80 and 208 gives 60.
        dialogPanelHeight = Game.screenHeight >> 2;
        if (dialogPanelHeight > 80) {
            dialogPanelHeight = 80;
        }
        if (dialogPanelHeight < 60) {
            dialogPanelHeight = 60;
        }
        statusLineHeight = Game.smallFontHeight + 2;
        dialogLineHeight = Game.smallFontHeight + 6;
        statusPanelHeight = 4 * statusLineHeight + 20;
        dialogBoxWidth = Game.screenWidth - 10;
        initScrollOffsets();
    }

    public void loadStageResource(int index, int frame) {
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
            Game.logMessage("GamePlay loadSceneResource error!  frame: " + frame);
            e.printStackTrace();
        }
    }

    public static void handleSoftKey() {
        // This acts only in state 5 when the engine is not frozen. In battle it raises the exit
        // prompt; elsewhere it opens the pause menu unless the info screen is open.
        if (gameState == 5 && !Game.isFrozen) {
            lockInput();
            if (inBattle) {
                pauseScreenShown = true;
                pushSoftKeyMarks(0, 1);
            } else if (!shopScreenOpen) {
                openMenu(0);
                loadStats(0);
            }
        }
    }

    private void closeGameMenu() {
        listMenuOpen = false;
        subScreenOpen = false;
        unlockInput();
        Camera.refreshView();
        pushSoftKeyMarks(-1, 3);
        Game.clearKeyState();
    }

    public static void updateMenuScroll() {
        firstVisibleRow = clampScroll(listCursor, pageVisibleRows, activePageRows);
    }

    public void updateRole() {
        // Index 0 is the hero; any other index maps to fighters[rolePickIndex - 1].
        currentRole = rolePickIndex == 0 ? Fighter2.hero : Fighter2.fighters[rolePickIndex - 1];
    }

    public void handleRoleInput() {
        if (Game.isKeyPressed(5)) {
            // Keys 5 and 10 step through the formation with wrap-around, keeping rolePickIndex in
            // 0..formationSize-1.
            rolePickIndex = rolePickIndex == 0 ? Fighter2.formationSize - 1 : rolePickIndex - 1;
            updateRole();
            Game.logMessage("choseRoleIndex1: " + rolePickIndex);
        } else if (Game.isKeyPressed(10)) {
            rolePickIndex = (rolePickIndex + 1) % Fighter2.formationSize;
            updateRole();
            Game.logMessage("choseRoleIndex2: " + rolePickIndex);
        } else if (Game.isKeyPressed(16)) {
            // An invalid target shows the message and leaves input locked, so another role can be
            // picked.
            if (!canChooseRole()) {
                showCenterMessage(22);
                return;
            }
            applyItem(listEntryIds[listCursor]);
            // removeSlotCount returns the new size of list 0, which is stored back.
            bagCounts[0] = removeSlotCount(bagItems[0], bagItemCounts[0], bagCounts[0], listEntryIds[listCursor]);
            unlockInput();
        } else if (Game.isKeyPressed(64)) {
            handleSoftKey();
            // Cancelling reopens the pause menu, then menu 1 for items (useKind 0) or menu 3
            // otherwise.
            openMenu(useKind == 0 ? 1 : 3);
            selectCategory(menuTab - 1, 0, 0);
            choosingRole = false;
            pushSoftKeyMarks(-1, 1);
        }
    }

    public boolean canChooseRole() {
        int heroIndex = getTeamHeroIndex(rolePickIndex);
        if (useKind == 0) {
            // Item ids are offset by 3 to the codes used in applyItem, and both methods must use
            // the same offset.
            int itemCode = listEntryIds[listCursor] + 3;
            // Revive items (26..28) need a fallen hero, all other items a living one
            if (itemCode >= 26 && itemCode <= 28 && heroHp[heroIndex] <= 0 || (itemCode < 26 || itemCode > 28) && heroHp[heroIndex] > 0) {
                return true;
            }
        } else if (selectedSkill == levelThresholds[0] && heroHp[heroIndex] > 0 || selectedSkill == levelThresholds[2] + 1) {
            return true;
        }
        return false;
    }

    public void applyItem(int action) {
        int heroIndex = getTeamHeroIndex(rolePickIndex);
        int percent = 0;
        String heroName = Fighter.nameTable[heroIndex];
        if (useKind == 1) {
            if (action == levelThresholds[0]) {
                // The MP value is negated so that adjustMp lowers MP before the heal is applied. The
                // caster (the hero whose magic list is open, whose MP handleInput checked) pays.
                adjustMp(getTeamHeroIndex(activeSlot), -Fighter.getMagicInfoValue(action, 1));
                adjustHp(heroIndex, healPercents[0] * heroMaxHp[heroIndex] / 100);
                initParticles(0, currentRole.x, currentRole.y);
                // Colour 16711680 is 0xFF0000 (red) for HP effects; MP effects use 255 (blue).
                addFloatText(heroName + Game.getNormalString(6) + healPercents[0] + "%", currentRole.x - Camera.viewX,
                        currentRole.y - Camera.viewY - 16, 16711680);
            } else if (action == levelThresholds[2] + 1) {
                adjustMp(getTeamHeroIndex(activeSlot), -Fighter.getMagicInfoValue(action, 1));
                // Each formation member is healed by 50% of their own max HP. percent is only set
                // inside the loop, so with an empty formation the text shows 0%.
                for (int member = 0; member < Fighter2.formationSize; member++) {
                    int memberIndex = getTeamHeroIndex(member);
                    percent = 50;
                    adjustHp(memberIndex, percent * heroMaxHp[memberIndex] / 100);
                }
                initParticles(0, currentRole.x, currentRole.y);
                addFloatText(Game.getNormalString(99) + Game.getNormalString(6) + percent + "%",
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
                        addFloatText(heroName + Game.getNormalString(6) + pct + "%",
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
                        addFloatText(heroName + Game.getNormalString(6) + pct + "%",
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
                        int amount = Fighter.getHeroInfoValue(heroIndex, heroLevels[heroIndex], 1) * pct / 100;
                        // The increase goes into heroMaxHpBonus as well as heroMaxHp, which keeps
                        // a separate running total of bonuses.
                        heroMaxHp[heroIndex] += amount;
                        heroMaxHpBonus[heroIndex] += amount;
                        initParticles(0, currentRole.x, currentRole.y);
                        addFloatText(heroName + Game.getNormalString(7) + pct + "%",
                                currentRole.x - Camera.viewX, currentRole.y - Camera.viewY - 16, 16711680);
                        break;
                    }
                case 24:
                case 25:
                    {
                        int pct = 5 * (code - 24 + 1);
                        int amount = Fighter.getHeroInfoValue(heroIndex, heroLevels[heroIndex], 2) * pct / 100;
                        heroMaxMp[heroIndex] += amount;
                        heroMaxMpBonus[heroIndex] += amount;
                        initParticles(1, currentRole.x, currentRole.y);
                        addFloatText(heroName + Game.getNormalString(7) + pct + "%",
                                currentRole.x - Camera.viewX, currentRole.y - Camera.viewY - 16, 255);
                        break;
                    }
                case 26:
                case 27:
                case 28:
                    adjustHp(heroIndex, healPercents[code - 26] * heroMaxHp[heroIndex] / 100);
                    initParticles(0, currentRole.x, currentRole.y);
                    addFloatText(heroName + Game.getNormalString(8), currentRole.x - Camera.viewX, currentRole.y - Camera.viewY - 16,
                            16711680);
                    break;
                default:
                    break;
            }
        }
        // Every path, including unknown codes, ends the role choice and resets the cursor.
        choosingRole = false;
        pushSoftKeyMarks(-1, 3);
    }

    public void setSlotChooserMode(int mode) {
        // The list menu reopens only on return to mode 0 and not over a sub screen; that return
        // also restores the saved cursor.
        listMenuOpen = mode == 0 && !subScreenOpen;
        slotChooserMode = mode;
        slotCursor = 0;
        if (slotChooserMode == 0) {
            pushSoftKeyMarks(prevLeftSoftKeyMark, prevRightSoftKeyMark);
        } else {
            pushSoftKeyMarks(0, 1);
        }
    }

    public void handleSlotChooserInput() {
        if (Game.isKeyPressed(64)) {
            setSlotChooserMode(0);
        } else if (Game.isKeyPressed(48)) {
            switch (slotChooserMode) {
                case 1:
                    // An empty slot is saved at once; a used slot switches to menu kind 4 instead
                    // of saving here.
                    if (!isSlotUsed(slotCursor)) {
                        saveSlotIndex = slotCursor;
                        saveSlot(saveSlotIndex);
                        setSlotChooserMode(0);
                        break;
                    }
                    openPrompt(4);
                    break;
                case 2:
                    saveSlotIndex = slotCursor;
                    // Loading needs a used slot. An empty one shows message 12 and the slot menu
                    // stays open.
                    if (isSlotUsed(saveSlotIndex)) {
                        // The mode is reset to 0 before loadSlot, so the slot menu is closed
                        // whatever loading does.
                        setSlotChooserMode(0);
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

    // Closes a sub-list and returns to the root list; On (16) and Off (17) first set the sound.
    private void finishStep() {
        if (selectedMenuItem == 16 || selectedMenuItem == 17) {
            soundOn = selectedMenuItem == 16;
            SoundPlayer.setEnabled(soundOn);
            saveRecord(1);
        }
        showDefaultPage();
    }

    public void handleListMenuInput() {
        if (Game.isKeyPressed(4)) {
            listCursor = listCursor == 0 ? activePageRows - 1 : listCursor - 1;
            updateMenuScroll();
        } else if (Game.isKeyPressed(8)) {
            listCursor = listCursor == activePageRows - 1 ? 0 : listCursor + 1;
            updateMenuScroll();
        } else if (Game.isKeyPressed(48)) {
            selectedMenuItem = activePage[listCursor];
            // This is an identity comparison: only the languageCodes array itself marks the
            // language list. The return keeps its values out of the switch below, where the same
            // numbers are commands.
            if (activePage == languageCodes) {
                languageId = selectedMenuItem;
                // The choice is saved first, then names, strings, dialog and tables are reloaded;
                // id 2, for example, reads "/font2.bin" and "/dialog2.bin".
                saveRecord(1);
                loadRoleNames();
                Game.loadNormalStrings("/font" + languageId + ".bin");
                loadDialog("/dialog" + languageId + ".bin");
                loadDataTables();
                setScene(2);
                return;
            }
            switch (selectedMenuItem) {
                case 0:
                    levelId = 6;
                    resetProgress();
                    setScene(5);
                    firstEntry = true;
                    break;
                case 3:
                    openSideScreen(gameState, 8);
                    break;
                case 4:
                    openSideScreen(gameState, 3);
                    break;
                case 5:
                    Game.exitRequested = true;
                    break;
                case 9:
                    openSideScreen(gameState, 4);
                    break;
                case 11:
                    closeGameMenu();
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
                    setSlotChooserMode(1);
                    break;
                case 25:
                    setSlotChooserMode(2);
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
            if (activePage != optionMenuItems && activePage != settingMenuItems) {
                if (activePage == gameMenuItems) {
                    menuLevel = 0;
                    pushSoftKeyMarks(0, 1);
                }
            } else {
                finishStep();
            }
        }
    }

    public void closeMessageBox() {
        messageBoxOpen = false;
        Game.isFrozen = false;
        applyPendingLevelUps();
        // messageBoxOpen was cleared just above, so this check only fails if applyPendingLevelUps
        // set it again; the pending event then waits for the next close.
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
                // Four lines are visible, and shopScreenOpen stops with the last line on screen; 10
                // lines allow messageScroll 0..6.
                if (messageCount > 4) {
                    messageScroll++;
                    if (messageScroll + 4 > messageCount) {
                        messageScroll = messageCount - 4;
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
        if (pauseScreenShown) {
            if (Game.isKeyPressed(32) || Game.isKeyPressed(64)) {
                pauseScreenShown = false;
                Game.isFrozen = false;
                pushSoftKeyMarks(-1, -1);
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
        if (slotChooserMode != 0) {
            handleSlotChooserInput();
            return;
        }
        if (subScreenOpen) {
            handleInput();
            return;
        }
        if (shopScreenOpen) {
            handleShopInput();
            return;
        }
        if (inBattle) {
            handleKeyInput();
            return;
        }
        switch (gameState) {
            case 2:
                if (introPhase == 0) {
                    if (Game.isKeyPressed(32)) {
                        // Both answers move on to the intro page and save the sound choice; only
                        // soundOn differs.
                        showPage(mainMenuItems);
                        introPhase = 1;
                        soundOn = true;
                        SoundPlayer.setEnabled(soundOn);
                        saveRecord(1);
                        break;
                    }
                    if (Game.isKeyPressed(64)) {
                        showPage(mainMenuItems);
                        introPhase = 1;
                        soundOn = false;
                        SoundPlayer.setEnabled(soundOn);
                        saveRecord(1);
                    }
                }
                break;
            case 3:
                if (Game.isKeyHeld(4)) {
                    scrollTextPageUp();
                } else if (Game.isKeyHeld(8)) {
                    scrollTextPageDown();
                } else if (Game.isKeyPressed(32)) {
                    // helpPage cycles through 0, 1 and 2.
                    showHelpPage((helpPage + 1) % 3);
                }
                if (Game.isKeyPressed(64)) {
                    closeSideScreen();
                    firstEntry = false;
                }
                break;
            case 4:
                if (Game.isKeyHeld(4)) {
                    scrollTextPageUp();
                    break;
                }
                if (Game.isKeyHeld(8)) {
                    scrollTextPageDown();
                    break;
                }
                if (Game.isKeyPressed(64)) {
                    closeSideScreen();
                }
                break;
            case 5:
                if (inDialog) {
                    if (Game.isKeyPressed(56)) {
                        if (talkBoxPhase == 3) {
                            revealOrAdvance();
                        }
                    } else if (Game.isKeyPressed(64)) {
                        int index = dialogCurrent;
                        byte speaker = dialogSpeakers[index];
                        // A line from speaker 97 or 98 is shown once through showDialogLine.
                        // lastDialogIndex stops it repeating, so the next press ends the dialog.
                        if (lastDialogIndex != index && (speaker == 98 || speaker == 97)) {
                            lastDialogIndex = index;
                            showDialogLine(index);
                        } else {
                            closeTalkBox();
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
                    scrollTextPageUp();
                } else if (Game.isKeyHeld(8)) {
                    scrollTextPageDown();
                }
                if (Game.isKeyPressed(64)) {
                    closeSideScreen();
                }
                break;
            case 8:
                if (Game.isKeyPressed(3)) {
                    listCursor = (listCursor + 1) % 2;
                    break;
                }
                if (Game.isKeyPressed(48)) {
                    // Cursor 0 means sound on and 1 means off, matching setState's setup for state
                    // 8. Nothing is saved unless the choice changes.
                    boolean wantOn = listCursor == 0;
                    if (soundOn != wantOn) {
                        soundOn = wantOn;
                        SoundPlayer.setEnabled(soundOn);
                        saveRecord(1);
                        if (soundOn) {
                            // Turning sound on starts track 0, or the map music when the
                            // screen returns to the in-game menu (closeSideScreen).
                            if (returnState != 5) {
                                queueSound(0, -1);
                            } else {
                                queueMapMusic();
                            }
                        } else {
                            SoundPlayer.stopCurrent();
                        }
                    }
                    closeSideScreen();
                    break;
                }
                if (Game.isKeyPressed(64)) {
                    closeSideScreen();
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
        clearSoftKeyMarks();
        Game.clearKeyState();
        Camera.viewMoved = true;
        listMenuOpen = false;
        subScreenOpen = false;
        messageBoxOpen = false;
        switch (mode) {
            case 0:
                {
                    Object tempRef = null;
                    long tempLong = 0L;
                    Object tempRef2 = null;
                    splashStartTime = nowMillis();
                    engine.updateScreenSize();
                    break;
                }
            case 1:
                SoundPlayer.stopCurrent();
                break;
            case 2:
                if (introPhase == 0) {
                    pushSoftKeyMarks(0, 2);
                    break;
                }
                if (introPhase == 2) {
                    pushSoftKeyMarks(0, -1);
                    break;
                }
                if (introPhase == 1) {
                    showPage(mainMenuItems);
                }
                break;
            case 3:
                pushSoftKeyMarks(4, 1);
                break;
            case 4:
                pushSoftKeyMarks(-1, 1);
                break;
            case 5:
                enterStage();
                // The default cursor is set only when the stage has no event to run.
                if (!isFightLevel(levelId)) {
                    pushSoftKeyMarks(-1, 3);
                }
                break;
            case 6:
                pushSoftKeyMarks(-1, 1);
                break;
            case 8:
                // The cursor starts on the current sound setting.
                listCursor = soundOn ? 0 : 1;
                pushSoftKeyMarks(0, 1);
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
        // Both counts are set here for runLoadStep, which reads them on every step; setState(1)
        // restarts loadStep at 0.
        loadImageCount = countStageImages(scene);
        loadStepTotal = getLoadStepCount(scene, loadImageCount);
        setState(1);
        // Entering the stage clears the scene and the fighter list before any scene frame is
        // loaded.
        if (nextState == 5) {
            engine.resetScene();
            Fighter2.clearFighters();
        }
        listMenuOpen = false;
        subScreenOpen = false;
        clearSoftKeyMarks();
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
        if (loadStepTotal <= 0) {
            return;
        }
        Game.fillScreen(screenGraphics, 0);
        // The bar is three quarters of the width, centred, 15 px above the bottom. Shifts bind
        // looser than * and -, so width 240 gives a bar 180 wide at x 30.
        int progressWidth = Game.screenWidth * 3 >> 2;
        int progressX = Game.screenWidth - progressWidth >> 1;
        int progressY = Game.screenHeight - 10 - 5;
        Game.drawProgressBar(screenGraphics, loadStep, loadStepTotal, progressX, progressY, progressWidth, 5, true);
    }

    private void drawContent() {
        drawTitleMenu();
    }

    // Performs one loading step: first the state's images, then its scene resources
    private void runLoadStep() {
        if (loadStep < loadImageCount) {
            // Each image's width and height are cached as shorts at the same index; drawSplash
            // reads them from there.
            frameImages[loadStep] = Game.loadImage(imageNamesByStage[nextState][loadStep]);
            imageWidths[loadStep] = (short) frameImages[loadStep].getWidth();
            imageHeights[loadStep] = (short) frameImages[loadStep].getHeight();
        } else if (loadImageCount < loadStepTotal) {
            loadStageResource(levelId, loadStep - loadImageCount);
        }
        // The switch to nextState happens on the step after the last load, so the bar reaches
        // loadStepTotal first. On that step the branch above also passes frame extraLoadSteps,
        // which loadStageResource ignores.
        if (loadStep >= loadStepTotal) {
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
            menuImage = Game.loadImage(patternImageNames[0]);
            menuIconImage = Game.loadImage(patternImageNames[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadDataTables() {
        Fighter.loadMonsterInfo();
        Fighter.loadHeroInfo();
        Fighter.loadItemInfo();
        Fighter.loadMagicInfo();
        Fighter.loadWeaponInfo();
        Fighter.loadAwardInfo();
    }

    // Shows each splash image for 1.5 seconds, then loads the engine data
    private void drawSplash() {
        Object tempRef = null;
        long tempLong = 0L;
        Object tempRef2 = null;
        if (nowMillis() - splashStartTime > 1500L) {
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
                Game.loadNormalStrings("/font" + languageId + ".bin");
                loadDialog("/dialog" + languageId + ".bin");
                loadDataTables();
                setScene(2);
                return;
            }
            Object tempRef3 = null;
            long tempLong2 = 0L;
            Object tempRef4 = null;
            splashStartTime = nowMillis();
            splashIndex++;
        }
        // The current splash is centred on white using the cached sizes.
        short imageWidth = imageWidths[splashIndex];
        short imageHeight = imageHeights[splashIndex];
        resetClip(screenGraphics);
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        Game.drawImageClipped(Game.screenWidth - imageWidth >> 1, Game.screenHeight - imageHeight >> 1, imageWidth, imageHeight, 0, 0, frameImages[splashIndex], screenGraphics);
    }

    private static void clearBlack() {
        screenGraphics.setColor(0);
        resetClip(screenGraphics);
        screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    }

    private static void clearColor(int color) {
        screenGraphics.setColor(color);
        resetClip(screenGraphics);
        screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    }

    private void drawMenuFrame() {
        resetClip(screenGraphics);
        screenGraphics.setColor(2837592);
        screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        int titleHeight = 27;
        int sideMargin = Game.screenWidth / 20;
        frameTop = titleHeight + 1;
        int innerWidth = Game.screenWidth - 2 * sideMargin;
        // The frame starts 28 px down with a 5% side margin. Its height leaves the same 28 px band
        // below, plus 6.
        int innerHeight = Game.screenHeight - 2 * frameTop - 6;
        drawFrame(screenGraphics, 0, sideMargin, frameTop, innerWidth, innerHeight);
    }

    private void drawSoundChoice() {
        drawMenuFrame();
        resetClip(screenGraphics);
        Game.drawShadowText(Game.getNormalString(15), screenGraphics, Game.halfScreenWidth, frameTop + 20, 16773632, 6305809, 17);
        int fillColor1 = listCursor == 0 ? 16773632 : 9077248;
        int shadowColor1 = listCursor == 0 ? 6305809 : 3415561;
        Game.drawShadowText(Game.getNormalString(16), screenGraphics, Game.halfScreenWidth - 40, Game.halfScreenHeight, fillColor1, shadowColor1, 17);
        int fillColor2 = listCursor == 1 ? 16773632 : 9077248;
        int shadowColor2 = listCursor == 1 ? 6305809 : 3415561;
        Game.drawShadowText(Game.getNormalString(17), screenGraphics, Game.halfScreenWidth + 40, Game.halfScreenHeight, fillColor2, shadowColor2, 17);
    }

    private void initScroll() {
        scrollMargin = Game.screenHeight / 10;
        scrollPageLines = (Game.screenHeight - (scrollMargin << 1)) / (Game.largeFontHeight + 2);
        scrollY = Game.screenHeight - scrollMargin;
        Game.textCount = wrapText(Game.textBlob = Game.getNormalString(54), Game.halfScreenWidth);
        setScene(6);
    }

    private void drawScroll() {
        Game.fillScreen(screenGraphics, 0);
        // The clip keeps drawing between the margins, so rows slide in and out at the band edges.
        screenGraphics.setClip(0, scrollMargin, Game.screenWidth, Game.screenHeight - (scrollMargin << 1));
        int rowY = scrollY;
        for (int row = 0; row < Game.textCount; row++) {
            // Rows wholly outside the band are skipped; the row pitch is the small font height
            // plus 2.
            if (rowY + Game.smallFontHeight > scrollMargin && rowY < Game.screenHeight - scrollMargin) {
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
            Game.logMessage("fillRect() maxValue: " + maxValue);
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

    /**
     * State-specific drawing comes first. The overlays that follow apply in every state, and the
     * selection marks are drawn last so they sit on top.
     */
    public void renderScene() {
        switch (gameState) {
            case 0: {
                // When listMenuOpen is set, the splash is skipped and the page text drawn after
                // the switch takes its place.
                if (listMenuOpen) break;
                this.drawSplash();
                break;
            }
            case 1: {
                if (loadStepTotal == 0) {
                    Game.fillScreen(screenGraphics, 0xFFFFFF);
                    break;
                }
                this.drawProgress();
                break;
            }
            case 2: {
                this.clearBlack();
                if (introPhase == 0) {
                    Game.drawText(Game.getNormalString(15), screenGraphics, Game.halfScreenWidth, Game.halfScreenHeight, 0xFFFFFF, 17);
                } else if (introPhase != 2) {
                    this.drawContent();
                }
                this.drawSlotChooser();
                break;
            }
            case 3: 
            case 4: {
                this.drawMenuFrame();
                this.drawTextPage(screenGraphics);
                break;
            }
            case 5: {
                // subScreenOpen takes precedence over shopScreenOpen, and both replace world
                // drawing. The choice menu and popup are still drawn on every path.
                if (subScreenOpen) {
                    this.render();
                } else if (shopScreenOpen) {
                    this.drawShopScreen();
                } else {
                    engine.camera.render(screenGraphics);
                    this.renderFlash();
                    engine.drawSprites();
                    if (Fighter2.isEnemySide() || Fighter2.isRightSide()) {
                        // In these two cases the hero is drawn a second time, after the sprites,
                        // so it appears above them.
                        Fighter2.hero.draw(screenGraphics, Camera.viewX, Camera.viewY);
                    }
                    this.drawEmotionIcon();
                    if (choosingRole) {
                        int unitX;
                        int unitY;
                        int heroIndex = Game2.getTeamHeroIndex(rolePickIndex);
                        drawFrame(screenGraphics, 1, 0, rolePanelY, Game.screenWidth, 30);
                        Game2.resetClip(screenGraphics);
                        int barWidth = 30;
                        int barHeight = 3;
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
                        Game2.drawFillBar(0xFF0000, barX, barY, barWidth, barHeight, Game2.heroHp[heroIndex], Game2.heroMaxHp[heroIndex]);
                        // The second bar sits 2 px below the first: barY + 3 + 2.
                        Game2.drawFillBar(255, barX, barY + barHeight + 2, barWidth, barHeight, Game2.curMp[heroIndex], Game2.heroMaxMp[heroIndex]);
                        Game.drawText(Game.getNormalString(18) + Fighter.nameTable[heroIndex], screenGraphics, Game.halfScreenWidth, rolePanelY + 8, 0xFFFFFF, 17);
                    }
                    this.drawParticles(screenGraphics, Camera.viewX, Camera.viewY);
                    this.drawRisingNumbers(screenGraphics, Camera.viewX, Camera.viewY);
                    this.drawTitleBanner();
                    this.paintBanner();
                    this.drawTalkBox();
                    this.paintPhase();
                    Game.drawTransition(screenGraphics, true);
                    this.drawDialogBox();
                    this.drawFloatTexts();
                }
                this.drawSlotChooser();
                this.paintPopup();
                break;
            }
            case 6: {
                this.drawScroll();
                break;
            }
            case 8: {
                this.drawSoundChoice();
                break;
            }
        }
        if (listMenuOpen) {
            this.drawPageText();
        }
        if (pauseScreenShown) {
            this.clearBlack();
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawString(Game.getNormalString(11), Game.halfScreenWidth, Game.halfScreenHeight - 12, 17);
        }
        this.drawMessageBox();
        this.drawSoftKeyMarks(leftSoftKeyMark, rightSoftKeyMark);
    }

    public static void reserveSlot(int slot) {
    }

    private void drawDialogBox() {
        if (inBattle) {
            drawHeader(screenGraphics, 0);
            drawPanel(screenGraphics, Game.screenHeight - dialogPanelHeight);
            if (battleMode == 5) {
                // "-" binds tighter than ">>", so this centres the box vertically. For example,
                // screen 320 and box 100 give (320 - 100) >> 1 = 110.
                int boxTop = Game.screenHeight - resultBoxHeight >> 1;
                // boxY keeps the box top for the arrows, because boxTop advances one row per line.
                int boxY = boxTop;
                drawFrame(screenGraphics, 2, Game.screenWidth - dialogBoxWidth >> 1, boxTop, dialogBoxWidth, resultBoxHeight);
                Game2.resetClip(screenGraphics);
                for (int row = 0; row < 4; ++row) {
                    int lineIndex = row + resultScrollTop;
                    if (lineIndex >= resultLineCount) continue;
                    // lines wider than the screen scroll horizontally
                    if (Game.smallFont.stringWidth(this.resultLines[lineIndex]) > Game.screenWidth) {
                        Game.drawText(this.resultLines[lineIndex], screenGraphics, resultMarqueeX, boxTop + 12, 0xFFFFFF, 20);
                    } else {
                        Game.drawText(this.resultLines[lineIndex], screenGraphics, Game.halfScreenWidth, boxTop + 12, 0xFFFFFF, 17);
                    }
                    boxTop += Game.largeFontHeight + 2;
                }
                // Every overflowing line shares the one resultMarqueeX. It moves 1 px left per call
                // and wraps back to halfScreenWidth once it passes -halfScreenWidth.
                --resultMarqueeX;
                if (resultMarqueeX < -Game.halfScreenWidth) {
                    resultMarqueeX = Game.halfScreenWidth;
                }
                // The down arrow shows only when lines remain past the 4 visible rows starting at
                // resultScrollTop. The up arrow shows only when scrolled past the first line.
                if (resultLineCount > 4 + resultScrollTop) {
                    Game2.drawArrow(screenGraphics, 1, 11706729, Game.halfScreenWidth, boxY + resultBoxHeight - 10);
                }
                if (resultScrollTop > 0) {
                    Game2.drawArrow(screenGraphics, 0, 11706729, Game.halfScreenWidth, boxY + 5);
                }
            } else if (battleMode == 1) {
                int imageTop = Game.screenHeight - dialogPanelHeight - statusPanelHeight;
                // The list is 128 px wide and centred. statusPanelHeight shifts it up from the panel edge.
                drawTextList(screenGraphics, listEntryNames, Game.screenWidth - 128 >> 1, imageTop, 128);
            }
        }
    }

    private void drawTitleBanner() {
        // The banner shows for 30 draws after messageTimer is set below 30, and is centred at
        // width messageWidth.
        if (messageTimer < 30) {
            int textY = Game.halfScreenHeight - 20;
            drawFrame(screenGraphics, 2, Game.screenWidth - messageWidth >> 1, textY - 4, messageWidth, Game.smallFontHeight + 8);
            Game2.resetClip(screenGraphics);
            Game.drawText(messageText, screenGraphics, Game.halfScreenWidth, textY, 65280, 17);
            ++messageTimer;
        }
    }

    /**
     * Calls are ignored while a panel is open or when index is outside [0, dialogCount). The panel
     * starts as a 32x32 square centred horizontally, with its centre half a height below the
     * bottom edge, so it starts fully off screen.
     */
    public static void openPanel(int index, int target) {
        if (inDialog || index < 0 || index >= dialogCount) {
            return;
        }
        Fighter2.resetFacing();
        Game2.clearSoftKeyMarks();
        inDialog = true;
        talkBoxPhase = 0;
        talkBoxWidth = 32;
        // The panel is animated from renderScene through drawTalkBox, not from
        // updateScene. So it keeps sliding while lockInput has frozen updates, and unlockInput
        // only runs once the close animation ends.
        talkBoxHeight = 32;
        talkBoxCenterX = Game.halfScreenWidth;
        talkBoxCenterY = Game.screenHeight + (talkBoxHeight >> 1);
        int frameWidth = imageWidths[16] + 8;
        // The target width is frame image 16 plus 8, capped at the screen width.
        talkBoxFullWidth = frameWidth > Game.screenWidth ? Game.screenWidth : frameWidth;
        talkBoxFullHeight = imageHeights[16] + 8;
        talkTextWidth = talkBoxFullWidth - 10;
        // talkBoxRestY is the resting centre Y: the bottom edge minus half the target height minus
        // the background image height.
        talkBoxRestY = Game.screenHeight - (talkBoxFullHeight >> 1) - signImage.getHeight();
        // This is the left x of the status rows. For example, screen 240 and glyph width 200 give
        // talkBoxFullWidth 208, talkTextWidth 198, centre 120, and 120 - 99 + 10 = 31.
        talkTextX = talkBoxCenterX - (talkTextWidth >> 1) + 10;
        talkWrapWidth = talkTextWidth - 24;
        linesPerPage = target;
        Game2.startDialog(index);
        Game2.lockInput();
        Game2.beginBanner();
    }

    public static void closeTalkBox() {
        // Only a fully open panel (state 3) is told to start shrinking. In other states only the
        // marker is reset.
        if (talkBoxPhase == 3) {
            ++talkBoxPhase;
        }
        shownEmotion = -1;
        Game2.endBanner();
        // The previous marker pair is kept in prevLeftSoftKeyMark/prevRightSoftKeyMark before
        // (-1, 3) is set.
        Game2.pushSoftKeyMarks(-1, 3);
    }

    public static void setCurrentQuest(int index) {
        currentQuest = index;
    }

    public static void setQuestsDoneThrough(int index) {
        lastDoneQuest = index;
    }

    public static boolean isCurrentQuestOpen(int index) {
        // This is true only for the entry at the cursor that has not yet been reached, that is, it
        // lies beyond lastDoneQuest.
        return currentQuest == index && lastDoneQuest < index;
    }

    public static boolean isQuestDone(int index) {
        // Entries up to and including lastDoneQuest count as reached. drawQuestEntry strikes them
        // through.
        return index <= lastDoneQuest;
    }

    public void layoutQuestLog() {
        questBoxX = menuFrameInset + 10;
        questBoxY = heroHeaderBaseY + 20;
        // "<<" binds looser than "-", so this is screenWidth minus twice questBoxX.
        questBoxWidth = Game.screenWidth - (questBoxX << 1);
        questBoxHeight = Game.screenHeight - questBoxY - margin - 10;
        questTextX = questBoxX + 8;
        questWrapWidth = questBoxWidth - 18;
        questScrollY = questBoxY + 16;
        questViewBottom = questBoxY + questBoxHeight - 16;
        // The menu text is wrapped only once, on first layout, into strings 26..41 at width
        // questWrapWidth. textPages needs at least 16 rows, and later layout changes do not rewrap.
        if (this.textPages[0] == null) {
            for (int row = 0; row < 16; ++row) {
                this.textPages[row] = Game.splitText(Game.getNormalString(26 + row), questWrapWidth);
            }
        }
    }

    public int drawQuestEntry(int index, int x, int y) {
        if (index < 0 || index >= this.textPages.length) {
            Game.logMessage("================index: " + index + " ,length: " + this.textPages.length);
        }
        int lineCount = this.textPages[index].length;
        screenGraphics.setClip(0, questBoxY + 16, Game.screenWidth, questBoxHeight - 32);
        for (int line = 0; line < lineCount; ++line) {
            // Lines outside the visible band [questScrollY, questViewBottom] are not drawn, but y
            // still advances. This keeps scrolled positions consistent.
            if (y + (Game.smallFontHeight + 2) < questScrollY || y > questViewBottom) {
                y += Game.smallFontHeight + 2;
                continue;
            }
            Game.drawText(this.textPages[index][line], screenGraphics, x, y, 0xFFFFFF, 20);
            // entries already reached are struck through
            if (index <= lastDoneQuest) {
                int halfHeight = Game.smallFontHeight >> 1;
                screenGraphics.setColor(0xFF0000);
                // The strike line runs through the vertical middle of the line, from 2 px left of
                // the text to 4 px past its end.
                screenGraphics.drawLine(x - 2, y + halfHeight, x + Game.smallFont.stringWidth(this.textPages[index][line]) + 4, y + halfHeight);
            }
            y += Game.smallFontHeight + 2;
        }
        // There is a 6 px gap after each entry. The returned y is where the next content starts.
        y += 6;
        return y;
    }

    public void countFoundStones() {
        // This counts flags 32..38, so the result is 0..7. It is shown as "n/7" on menu page 8.
        foundStoneCount = 0;
        for (int slot = 0; slot < 7; ++slot) {
            if (!Fighter2.hasFlag(slot + 32)) continue;
            ++foundStoneCount;
        }
    }

    public void drawQuestLog(int x, int y) {
        questTextEnd = y;
        questTextEnd = this.drawQuestEntry(currentQuest, x, questTextEnd);
        if (currentQuest == 8) {
            Game.drawText(Game.getNormalString(137) + foundStoneCount + "/7", screenGraphics, x, questTextEnd, 0xFFFFFF, 20);
            questTextEnd += Game.smallFontHeight + 2;
            Game.drawText(Game.getNormalString(138), screenGraphics, x, questTextEnd, 0xFFFFFF, 20);
            questTextEnd += Game.smallFontHeight + 2;
        }
        if (questTextEnd > questViewBottom) {
            Game2.drawArrow(screenGraphics, 1, 11706729, Game.halfScreenWidth, questBoxY + questBoxHeight - 5 - 5);
        }
        // questScrollY starts at questBoxY + 16 in layoutQuestLog. The up arrow appears only after
        // the page has been scrolled up from there.
        if (questScrollY < questBoxY + 16) {
            Game2.drawArrow(screenGraphics, 0, 11706729, Game.halfScreenWidth, questBoxY + 5);
        }
    }

    /**
     * Item ids from slots 0..4 with a positive hero state are packed to the front of candidateIds.
     * Each of the 4 party slots then gets a random pick from them, and repeats are allowed. Callers
     * overwrite some slots afterwards.
     */
    public static void rollEncounterIds() {
        Fighter2.encounterSize = 4;
        int slotBytes = 5;
        byte[] candidateIds = new byte[slotBytes];
        int filled = 0;
        for (int i = 0; i < slotBytes; ++i) {
            if (Fighter2.hero.getState(i) <= 0) continue;
            candidateIds[filled++] = (byte) Fighter2.getEncounterId(i);
        }
        for (int i = 0; i < Fighter2.encounterSize; ++i) {
            // filled is 0 when no slot 0..4 has a positive state.
            int pick = Game.randomBelow(filled);
            Fighter2.encounterIds[i] = candidateIds[pick];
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
                Game2.setQuestsDoneThrough(0);
                Game2.beginScene(Game.getNormalString(139), stage);
                break;
            }
            case 3: {
                Game2.appendReport(6);
                Fighter2.pendingHeroAction = -1;
                break;
            }
            case 6: {
                Game2.rollEncounterIds();
                // Slot 2 is fixed after the random fill, so only slots 0, 1 and 3 stay random.
                Fighter2.encounterIds[2] = 57;
                Fighter2.startFight(false);
                Game2.setPendingAction(6);
                actionPending = true;
                break;
            }
            case 8: {
                Fighter2.encounterIds[0] = 60;
                Fighter2.encounterSize = 1;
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
                Game2.rollEncounterIds();
                // Stages 10..16 map to even ids 63..75 in slot 2. For example, stage 13 gives 63 +
                // (3 << 1) = 69.
                Fighter2.encounterIds[2] = (byte)(63 + (offset << 1));
                Fighter2.startFight(false);
                break;
            }
            case 17: {
                Game2.appendReport(10);
                Fighter2.pendingHeroAction = -1;
                bagCounts[0] = Game2.removeSlotCount(bagItems[0], bagItemCounts[0], bagCounts[0], 0);
                break;
            }
            case 19: {
                Fighter2.encounterIds[0] = 79;
                Fighter2.encounterIds[1] = 80;
                Fighter2.encounterIds[2] = 81;
                Fighter2.encounterIds[3] = 82;
                Fighter2.encounterSize = 4;
                Fighter2.startFight(false);
                break;
            }
            case 20: {
                Game2.beginScene("", stage);
                break;
            }
            case 21: {
                Fighter2.encounterIds[0] = 83;
                Fighter2.encounterSize = 1;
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
                Game2.setQuestsDoneThrough(5);
                Game2.setCurrentQuest(6);
                Game2.appendReport(7);
                Fighter2.pendingHeroAction = -1;
                break;
            }
            case 26: {
                bagCounts[0] = Game2.removeSlotCount(bagItems[0], bagItemCounts[0], bagCounts[0], 1);
                Game2.appendReport(11);
                pendingEvent = stage;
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
                    Game2.setQuestsDoneThrough(1);
                    // Panel 3 opens only when Fighter2.hasFlags() holds. Otherwise only the
                    // pending action is cleared.
                    Game2.openPanel(3, 3);
                    Game2.setCurrentQuest(2);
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
                Fighter2.encounterIds[0] = (byte)Fighter2.getEncounterId(0);
                Fighter2.encounterIds[1] = (byte)Fighter2.getEncounterId(1);
                Fighter2.encounterSize = 2;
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
                Fighter2.encounterIds[0] = (byte)spriteId;
                Fighter2.encounterIds[1] = 84;
                Fighter2.encounterIds[2] = (byte)spriteId;
                Fighter2.encounterIds[3] = (byte)spriteId;
                Fighter2.encounterSize = 4;
                Fighter2.startFight(false);
                break;
            }
            case 46: {
                int spriteId = 76;
                Fighter2.encounterIds[0] = (byte)spriteId;
                Fighter2.encounterIds[1] = 85;
                Fighter2.encounterIds[2] = (byte)spriteId;
                Fighter2.encounterIds[3] = (byte)spriteId;
                Fighter2.encounterSize = 4;
                Fighter2.startFight(false);
                break;
            }
            case 47: {
                Game2.beginScene(Game.getNormalString(141), stage);
                Game2.setQuestsDoneThrough(13);
                Game2.setCurrentQuest(14);
                break;
            }
            case 48: {
                Game2.beginScene(Game.getNormalString(142), stage);
                break;
            }
            case 49: {
                Game2.beginScene(Game.getNormalString(143), stage);
                Game2.setQuestsDoneThrough(15);
                pendingEvent = 49;
                break;
            }
            case 50: {
                Game2.appendReport(12);
                Fighter2.pendingHeroAction = -1;
                break;
            }
            case 51: 
            case 52: {
                Game2.openPrompt(2);
                break;
            }
            case 53: {
                Game2.openShopPrompt(1);
                break;
            }
            case 54: {
                Game2.openShopPrompt(0);
                break;
            }
            case 55: {
                Game2.openPrompt(3);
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
                Fighter2.writeSceneByte(3, 4, (byte)0);
                Fighter2.hero.setDirection(0, true);
                break;
            }
            case 1: {
                Fighter2.addFighter(0);
                Game2.setPendingReport(2);
                break;
            }
            case 20: {
                Fighter2.writeSceneByte(3, 4, (byte)0);
                Fighter2.writeSceneByte(4, 4, (byte)0);
                Fighter2.writeSceneByte(5, 4, (byte)0);
                Fighter2.writeSceneByte(6, 4, (byte)0);
                break;
            }
            case 23: {
                Fighter2.writeSceneByte(3, 4, (byte)0);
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
                Fighter2.warpTo(45, 240, 140, 1);
                Game2.setPendingAction(30);
                break;
            }
            case 29: {
                Fighter2.writeSceneByte(3, 4, (byte)0);
                break;
            }
            case 38: {
                Game2.setPendingReport(9);
                break;
            }
            case 40: {
                Fighter2.writeSceneByte(3, 4, (byte)0);
                Fighter2.hero.setDirection(0, true);
                break;
            }
            case 51: {
                Fighter2.addFighter(1);
                // countUnlocked() - 1 is used only in 0..2, the first three levelThresholds entries.
                // The cast keeps just the low byte of the threshold.
                int unlockedIndex = Game2.countUnlocked() - 1;
                if (unlockedIndex >= 0 && unlockedIndex < 3) {
                    Game2.heroMagicIds[unlockedIndex][0] = (byte)Game2.levelThresholds[unlockedIndex];
                }
                break;
            }
            case 52: {
                Fighter2.addFighter(2);
                int unlockedIndex = Game2.countUnlocked() - 1;
                if (unlockedIndex >= 0 && unlockedIndex < 3) {
                    Game2.heroMagicIds[unlockedIndex][0] = (byte)Game2.levelThresholds[unlockedIndex];
                }
                break;
            }
            case 47: 
            case 48: 
            case 49: {
                Fighter2.writeSceneByte(3, 4, (byte)0);
                if (action != 49) break;
                Game2.setPendingReport(14);
                break;
            }
            case 55: {
                // This refills the first four slots to their maximum values.
                for (int slot = 0; slot < 4; ++slot) {
                    Game2.heroHp[slot] = Game2.heroMaxHp[slot];
                    Game2.curMp[slot] = Game2.heroMaxMp[slot];
                }
            }
        }
        // Every action, including ids with no case, ends with the camera refocused on the hero.
        Camera.setFocus(Fighter2.hero, false);
    }

    /**
     * Role ids 1, 4 and 6 map to portrait columns 0, 1 and 2. Any other id gives -1.
     */
    public static int portraitColumnOf(int state) {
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
        for (int rowY = y; rowY < y + height; rowY += imageHeights[16]) {
            screenGraphics.drawImage(this.frameImages[16], x, rowY, 0);
        }
        drawFrameBg(screenGraphics, 2, x, y, width, height, false);
    }

    private void drawTalkBox() {
        if (!inDialog || messageBoxOpen) {
            return;
        }
        talkBoxX = talkBoxCenterX - (talkBoxWidth >> 1);
        talkBoxY = talkBoxCenterY - (talkBoxHeight >> 1);
        this.drawTiledPanel(talkBoxX, talkBoxY, talkBoxWidth, talkBoxHeight);
        // Portrait, label and status rows are drawn only in state 3, when the panel is fully open
        // and waiting for closeTalkBox.
        if (talkBoxPhase == 3) {
            talkLabelHeight = Game.smallFontHeight + 8;
            int kind = this.getCurrentSpeaker();
            int kindIndex = Game2.portraitColumnOf(kind);
            // Frame image 20 is a strip of three equal portraits. portraitColumnOf picks the
            // column, and -1 draws no portrait.
            int frameW = imageWidths[20] / 3;
            short frameH = imageHeights[20];
            if (kindIndex >= 0) {
                Game.drawImageClipped(talkBoxX, talkBoxY - frameH - talkLabelHeight, frameW, frameH, kindIndex * frameW, 0, this.frameImages[20], screenGraphics);
            }
            Game2.resetClip(screenGraphics);
            String label = this.getRoleName(kind - 1);
            // Role id 98 uses string 19 in place of a name from roleNameTable.
            if (this.getCurrentSpeaker() == 98) {
                label = Game.getNormalString(19);
            }
            // An empty label (unknown role or no names loaded) draws no label box.
            if (!label.equals("")) {
                int labelX = talkBoxX;
                int labelY = talkBoxY - talkLabelHeight;
                talkLabelWidth = Game.smallFont.stringWidth(label) + 20;
                this.drawTiledPanel(labelX, labelY, talkLabelWidth, talkLabelHeight);
                int textX = labelX + (talkLabelWidth >> 1);
                // The text is centred vertically in the label box: (talkLabelHeight -
                // smallFontHeight) >> 1.
                int textY = labelY + (talkLabelHeight - Game.smallFontHeight >> 1);
                Game2.resetClip(screenGraphics);
                Game.drawText(label, screenGraphics, textX, textY, 0xFFFFFF, 17);
            }
            // This is the height of three rows with a 2 px gap between them and none after the
            // last.
            int listHeight = (Game.smallFontHeight + 2) * 3 - 2;
            int listY = talkBoxY + (talkBoxHeight - listHeight >> 1);
            Game2.drawDialogText(screenGraphics, talkTextX, listY, 20);
        }
        // panel slides in, grows tall then wide, waits at state 3, then shrinks and slides out
        switch (talkBoxPhase) {
            case 0: {
                talkBoxCenterY -= talkBoxSlideStep;
                if (talkBoxCenterY < talkBoxRestY) {
                    talkBoxCenterY = talkBoxRestY;
                    ++talkBoxPhase;
                }
                break;
            }
            case 1: {
                talkBoxHeight += talkBoxGrowStep;
                if (talkBoxHeight > talkBoxFullHeight) {
                    talkBoxHeight = talkBoxFullHeight;
                    ++talkBoxPhase;
                }
                break;
            }
            case 2: {
                talkBoxWidth += talkBoxGrowStep;
                if (talkBoxWidth > talkBoxFullWidth) {
                    talkBoxWidth = talkBoxFullWidth;
                    ++talkBoxPhase;
                    // Entering state 3 saves the previous marker pair and shows marker (4, 2).
                    Game2.pushSoftKeyMarks(4, 2);
                }
                break;
            }
            case 4: {
                if ((talkBoxWidth -= talkBoxGrowStep) >= 32) break;
                talkBoxWidth = 32;
                ++talkBoxPhase;
                break;
            }
            case 5: {
                if ((talkBoxHeight -= talkBoxGrowStep) >= 32) break;
                talkBoxHeight = 32;
                ++talkBoxPhase;
                break;
            }
            case 6: {
                talkBoxCenterY += talkBoxSlideStep;
                // The panel is closed only once its top edge has passed the bottom of the screen.
                if (talkBoxCenterY > Game.screenHeight + (talkBoxHeight >> 1)) {
                    // inDialog is cleared before runStageAction so that the stage action can call
                    // openPanel and chain straight into the next panel. openPanel ignores calls
                    // while inDialog is true.
                    inDialog = false;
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
        if (this.roleNameTable != null && index >= 0 && index < this.roleNameTable.length) {
            return this.roleNameTable[index];
        }
        return "";
    }

    public void loadRoleNames() {
        try {
            Object file = null;
            Object oos = null;
            Class class_ = "/heroInfo".getClass();
            // The file name depends on languageId. The file holds an int count followed by that
            // many UTF strings.
            String string = "/roleName" + languageId + ".bin";
            InputStream inputStream = openResource(class_, string);
            DataInputStream dataIn = new DataInputStream(inputStream);
            int size = dataIn.readInt();
            System.out.println("size=" + size);
            this.roleNameTable = new String[size];
            for (int i = 0; i < size; ++i) {
                this.roleNameTable[i] = dataIn.readUTF();
            }
            dataIn.close();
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

    public void updateScene() {
        // Queued work is flushed even while frozen. The state update and the counters below run
        // only when not frozen.
        this.flushQueued();
        if (Game.isFrozen) {
            return;
        }
        switch (gameState) {
            case 1: {
                this.runLoadStep();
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
        ++blinkCounter;
        --defensePower;
        --optionMax;
    }

    /**
     * The stat reset for 32..38 runs before the transition check, so it applies even while a
     * transition is playing. The flag and panel work below waits until the transition ends.
     */
    public void processPendingAction() {
        if (!Game2.isFightLevel(levelId) && actionPending) {
            switch (Fighter2.pendingHeroAction) {
                case 32: 
                case 33: 
                case 34: 
                case 35: 
                case 36: 
                case 37: {
                    Fighter2.writeSceneByte(3, 4, (byte)0);
                    break;
                }
                case 38: {
                    Fighter2.writeSceneByte(3, 4, (byte)0);
                }
            }
        }
        if (Game.isTransitionActive()) {
            return;
        }
        // This fires action 56 at most once: only after flag 25 is set, before flag 56 is set, and
        // once the hero is below y 130 in levelId 31.
        if (levelId == 31 && Fighter2.hasFlag(25) && !Fighter2.hasFlag(56) && Fighter2.hero.y > 130) {
            Game2.setPendingAction(56);
        }
        if (!Game2.isFightLevel(levelId) && actionPending) {
            // The id is cleared before the switch so that a panel opened here cannot see and
            // re-run the same action. actionPending is cleared after the switch, on every path.
            int pending = Fighter2.pendingHeroAction;
            Fighter2.pendingHeroAction = -1;
            switch (pending) {
                case 0: {
                    Game2.openPanel(Fighter2.readSceneField(3, 19, 1), 3);
                    Fighter2.setFlag(0);
                    break;
                }
                case 20: {
                    Game2.openPanel(14, 3);
                    Fighter2.setFlag(20);
                    Game2.setQuestsDoneThrough(11);
                    Game2.setCurrentQuest(12);
                    break;
                }
                case 29: {
                    if (Fighter2.hasFlag(29)) break;
                    Game2.openPanel(Fighter2.readSceneField(3, 20, 1), 3);
                    Fighter2.setFlag(29);
                    Game2.setQuestsDoneThrough(3);
                    Game2.setCurrentQuest(4);
                    break;
                }
                case 30: {
                    Game2.openPanel(12, 3);
                    Fighter2.setFlag(30);
                    Game2.setCurrentQuest(11);
                    break;
                }
                case 31: {
                    if (Fighter2.hasFlag(31)) break;
                    Game2.openPanel(9, 3);
                    Fighter2.setFlag(31);
                    Game2.setQuestsDoneThrough(7);
                    Game2.setCurrentQuest(8);
                    break;
                }
                case 32: 
                case 33: 
                case 34: 
                case 35: 
                case 36: 
                case 37: {
                    Fighter2.setFlag(pending);
                    Fighter2.writeSceneByte(3, 4, (byte)0);
                    break;
                }
                case 38: {
                    Game2.openPanel(10, 3);
                    Fighter2.setFlag(38);
                    Fighter2.writeSceneByte(3, 4, (byte)0);
                    Game2.setQuestsDoneThrough(8);
                    Game2.setCurrentQuest(9);
                    break;
                }
                case 40: {
                    Game2.openPanel(Fighter2.readSceneField(3, 20, 1), 3);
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
                    Game2.setCurrentQuest(7);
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

    public static void clearSoftKeyMarks() {
        leftSoftKeyMark = -1;
        rightSoftKeyMark = -1;
    }

    /**
     * The current pair is saved to prevLeftSoftKeyMark/prevRightSoftKeyMark before the new pair
     * replaces it. renderScene draws the current pair last, on top of everything.
     */
    public static void pushSoftKeyMarks(int newLeftMark, int newRightMark) {
        prevLeftSoftKeyMark = leftSoftKeyMark;
        prevRightSoftKeyMark = rightSoftKeyMark;
        leftSoftKeyMark = newLeftMark;
        rightSoftKeyMark = newRightMark;
    }
	
	
	private static void drawSoftKeyMarks(int leftIdx, int rightIdx) {
		// Marks are only drawn while input is enabled; -1 leaves that side blank.
		if (!Game.inputEnabled) {
			return;
		}
		// The mark's frame is picked from a horizontal strip, signFrameWidth px per index.
		if (leftIdx != -1)
			Game.drawImageClipped(0, Game.screenHeight - signFrameHeight,
					signFrameWidth, signFrameHeight, signFrameWidth * leftIdx, 0,
					signImage, screenGraphics);
		if (rightIdx != -1)
			Game.drawImageClipped(Game.screenWidth - signFrameWidth,
					Game.screenHeight - signFrameHeight, signFrameWidth, signFrameHeight,
					signFrameWidth * rightIdx, 0, signImage, screenGraphics);
	}
	
	public static void showPage(byte pageItems[]) {
		// Reopening the page already shown is ignored.
		if (listMenuOpen && pageItems == activePage)
			return;
		if (!Game.inputEnabled)
			Game.inputEnabled = true;
		Game.clearKeyState();
		// The last byte of a page array is the id of its title string, so it is not counted as a
		// row.
		activePageRows = pageItems.length - 1;
		listCursor = 0;
		if (pageItems == mainMenuItems) {
			titleState = 0;
			if (!SoundPlayer.isSoundPlaying(0))
				queueSound(0, -1);
		} else if (pageItems == gameMenuItems)
			pushSoftKeyMarks(0, 1);
		else if (pageItems == optionMenuItems) {
			listCursor = soundOn ? 0 : 1;
			pushSoftKeyMarks(0, 1);
		} else if (pageItems == languageCodes) {
			listCursor = languageId;
			pushSoftKeyMarks(0, -1);
		} else if (pageItems == settingMenuItems || pageItems == soundMenuItems)
			pushSoftKeyMarks(0, 1);
		// Visible rows are what fits in pageListMaxHeight less one row, capped at the entry count;
		// e.g. pageListMaxHeight 160 with rowHeight 20 fits 7, so a 4-entry page shows 4, centred
		// by starting (4 >> 1) * 20 = 40 px above mid-screen.
		pageVisibleRows = Math.min(pageListMaxHeight / rowHeight - 1, activePageRows);
		firstRowY = Game.halfScreenHeight - (pageVisibleRows >> 1) * rowHeight;
		// The main menu always shows 3 rows anchored to the bottom of the screen.
		if (pageItems == mainMenuItems) {
			pageVisibleRows = 3;
			firstRowY = Game.screenHeight - pageVisibleRows * rowHeight;
		}
		if (gameState == 5)
			lockInput();
		// listCursor must already hold its final value here, because the first visible row is
		// derived from it.
		firstVisibleRow = clampScroll(listCursor, pageVisibleRows, activePageRows);
		int nextRowY = firstRowY;
		for (int j = 0; j < activePageRows; j++) {
			// Row y positions are filled from the first visible row, so the array must hold at
			// least activePageRows entries and is read back as index minus firstVisibleRow.
			pageRowYs[j] = nextRowY;
			nextRowY += rowHeight;
		}

		// This flag stops the same page from being laid out twice in a row; it is cleared again
		// for gameMenuItems so that page can always be reopened.
		listMenuOpen = true;
		activePage = pageItems;
		if (activePage != languageCodes)
			loadPageText(pageItems);
		if (pageItems == gameMenuItems)
			listMenuOpen = false;
	}
	
	public static boolean hasPageText(byte pageBytes[]) {
		// A null page has no title; otherwise a positive last byte marks a title string.
		if (pageBytes == null)
			return false;
		else
			return pageBytes[pageBytes.length - 1] > 0;
	}
	
	public static void loadPageText(byte pageData[]) {
		byte titleId = pageData[pageData.length - 1];
		// A zero or negative title id gives an empty title.
		if (titleId > 0)
			pageText = Game.getNormalString(titleId);
		else
			pageText = "";
	}
	
	public static void showDefaultPage() {
		showPage(gameState != 2 ? gameMenuItems : mainMenuItems);
	}
	
	// 计算滚动列表的起始行
	public static int clampScroll(int selectedRow, int visibleRows, int rowTotal) {
		// When everything fits in one window, the list never scrolls.
		if (visibleRows >= rowTotal)
			return 0;
		if (selectedRow - (visibleRows >> 1) <= 0)
			return 0;
		if (selectedRow + (visibleRows >> 1) >= rowTotal)
			return rowTotal - visibleRows;
		else
			return selectedRow - (visibleRows >> 1);
	}
	
	private void drawPageText() {
		int i, j;
		
		// These pages have no title or list drawn here.
		if (activePage == gameMenuItems
				|| activePage == mainMenuItems
				|| activePage == null)
			return;
		
		resetClip(screenGraphics);
		int pagePanelTop = firstRowY - rowHeight - 8 - 10;
		int pagePanelHeight = (pageVisibleRows + 1) * rowHeight + 28;
		firstVisibleRow = clampScroll(listCursor, pageVisibleRows, activePageRows);
		
		if (activePage != languageCodes) {
			drawTiledPanel(-8, pagePanelTop, Game.screenWidth + 16, pagePanelHeight);
			screenGraphics.setColor(0x0b6082);
			screenGraphics.fillRect(0, pageRowYs[listCursor
			        - firstVisibleRow] - 2, Game.screenWidth,
			        Game.smallFontHeight + 4);
			for (j = firstVisibleRow; j < firstVisibleRow + pageVisibleRows; j++)
				Game.drawShadowText(Game.getNormalString(activePage[j]),
				        screenGraphics, Game.halfScreenWidth,
				        pageRowYs[j - firstVisibleRow], 0xffff, 0x1ff, 17);
			if (hasPageText(activePage))
				Game.drawShadowText(pageText, screenGraphics,
				        Game.halfScreenWidth, firstRowY - rowHeight - 8,
				        0xffff, 0x1ff, 17);
		} else {
			
			// The difficulty page draws the language names on black and marks the cursor row in a
			// different colour instead of with a bar.
			clearBlack();
			for (i = firstVisibleRow; i < firstVisibleRow + pageVisibleRows; i++)
				if (i == listCursor)
					Game.drawShadowText(languageNames[i], screenGraphics,
					        Game.halfScreenWidth,
					        pageRowYs[i - firstVisibleRow], 0xb2a169,
					        0x1ff, 17);
				else
					Game.drawShadowText(languageNames[i], screenGraphics,
					        Game.halfScreenWidth,
					        pageRowYs[i - firstVisibleRow], 0xffff, 0x1ff,
					        17);
		}
	}
	
	public static void pauseAndGc(int sleepMillis) {
		System.gc();
		// An interrupted sleep is logged and the caller still continues.
		try {
			Thread.sleep(sleepMillis);
		} catch (InterruptedException interruptedexception) {
			Game.logMessage("releasePage  sleep error");
			interruptedexception.printStackTrace();
		}
	}
	
	public void updateRowChoiceCount() {
		rowChoiceCount = menuTab == 1 ? 3 : countUnlocked();
	}
	
	public void handleInput() {
		// Any nonzero slotChooserMode blocks all menu input.
		if (slotChooserMode != 0)
			return;
		
		// menuLevel 0 means focus is on the tab bar, and 1 means it is inside the current tab.
		if (menuLevel == 0) {
			if (Game.isKeyPressed(1))
				changeTab(1);
			else if (Game.isKeyPressed(2))
				changeTab(0);
			else if (Game.isKeyPressed(56)) {
				menuLevel = 1;
				activeSlot = 0;
				updateRowChoiceCount();
				pushSoftKeyMarks(-1, 1);
			} else if (Game.isKeyPressed(64))
				closeGameMenu();
		} else {
			if (pickListOpen) {
				handlePickListInput();
				return;
			}
			
			if (Game.isKeyPressed(64)) {
				menuLevel = 0;
				pushSoftKeyMarks(0, 1);
			}
			else
				switch (menuTab) {
				case 5:
					handleListMenuInput();
					return;
					
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					if (Game.isKeyPressed(1))
						changeRow(1);
					else if (Game.isKeyPressed(2))
						changeRow(0);
					else if (Game.isKeyPressed(4)) {
						if (hasDetailPane && listEntryCount > 0) {
							// Moving up from the first entry wraps to the last one.
							listCursor = listCursor != 0 ? listCursor - 1
							        : listEntryCount - 1;
							if (menuTab != 0 && listEntryIds != null)
								setCaption(menuTab - 1,
								        listEntryIds[listCursor], 28);
						}
					} else if (Game.isKeyPressed(8)) {
						// The listEntryCount check also keeps the modulo below from dividing by
						// zero.
						if (hasDetailPane && listEntryCount > 0) {
							listCursor = (listCursor + 1) % listEntryCount;
							if (menuTab != 0 && listEntryIds != null)
								setCaption(menuTab - 1,
								        listEntryIds[listCursor], 28);
						}
					} else if (Game.isKeyPressed(16)) {
						if (menuTab == 2)
							buildPickList(
							        getTeamHeroIndex(activeSlot), 1, listCursor);
						else if (menuTab == 1) {
							// Item 31 can only be used when levelId is neither 0 nor 1;
							// otherwise message 21 is shown.
							if (listEntryIds[listCursor] == 31) {
								if (levelId != 0 && levelId != 1) {
									closeGameMenu();
									Fighter2.warpTo(0, 382, 512, 0);
									bagCounts[0] = removeSlotCount(bagItems[0],
									        bagItemCounts[0], bagCounts[0],
									        listEntryIds[listCursor]);
								} else {
									showCenterMessage(21);
								}
							} else {
								int usageKind = Fighter.getItemInfoValue(listEntryIds[listCursor], 1);
								// Only items whose info value is 1 or 3 can be used from this tab.
								if (usageKind == 1 || usageKind == 3) {
									enterItemMode(0, listEntryIds[listCursor]);
								} else {
									showCenterMessage(22);
								}
							}
						} else if (menuTab == 3) {
							byte spellId = listEntryIds[listCursor];
							if (Fighter.getMagicInfoValue(spellId, 0) == 0) {
								int mpCost = Fighter.getMagicInfoValue(spellId, 1);
								int casterIndex = getTeamHeroIndex(activeSlot);
								// The spell's cost, read from magic info value 1, must not exceed
								// the hero's current MP.
								if (mpCost > curMp[casterIndex])
									showCenterMessage(64);
								else
									enterItemMode(1, spellId);
							} else {
								showCenterMessage(22);
							}
						}
					}
					if (menuTab == 4) {
						if (Game.isKeyHeld(4)) {
							// The slider starts at this upper limit (see refreshTab), and each
							// step is 8 px.
							if (questScrollY < questBoxY + 16)
								questScrollY += 8;
							// Returning here means only one held direction moves the slider per
							// frame.
							break;
						}
						if (Game.isKeyHeld(8) && questTextEnd > questViewBottom)
							questScrollY -= 8;
					}
					break;

				}
		}
	}
	
	private void enterItemMode(int useType, int entryId) {
		choosingRole = true;
		rolePickIndex = 0;
		useKind = useType;
		selectedSkill = entryId;
		updateRole();
		closeGameMenu();
		pushSoftKeyMarks(-1, 1);
		// The panel goes to the bottom (screenHeight - 30) when the hero is in the upper half of
		// the view, and to the top otherwise.
		rolePanelY = Fighter2.hero.y - Camera.viewY <= Game.halfScreenHeight ? Game.screenHeight - 30
		        : 0;
		lockInput();
	}
	
	public static void openMenu(int startTab) {
		menuLevel = 0;
		menuTab = startTab;
		subScreenOpen = true;
		menuCacheDirty = true;
		activeSlot = 0;
		listCursor = 0;
		pushSoftKeyMarks(0, 1);
	}
	
	public void changeTab(int tabDirection) {
		if (tabDirection == 0) {
			// Tabs wrap over 0..5; scrollDelta records the direction so the matching arrow lights
			// for one frame.
			menuTab = menuTab != 5 ? menuTab + 1 : 0;
			scrollDelta[0] = 1;
		} else {
			menuTab = menuTab != 0 ? menuTab - 1 : 5;
			scrollDelta[0] = -1;
		}
		refreshTab();
	}
	
	public void refreshTab() {
		if (menuTab == 0)
			loadStats(0);
		else
			selectCategory(menuTab - 1, 0, 0);
		if (menuTab == 4)
			layoutQuestLog();
		activeSlot = 0;
		updateRowChoiceCount();
		menuCacheDirty = true;
		if (menuTab == 4) {
			questScrollY = questBoxY + 16;
			countFoundStones();
		}
	}
	
	public static int countUnlocked() {
		int usedSlots = 0;
		for (int j = 0; j < Fighter2.activeSlots.length; j++)
			if (Fighter2.activeSlots[j] != -1)
				usedSlots++;
		// The result is one more than the number of slots that are not -1, so it is never below 1.
		return usedSlots + 1;
	}
	
	public static void loadStats(int statsHeroIndex) {
		int heroLevel = heroLevels[statsHeroIndex];
		statValues[0] = expTable[statsHeroIndex];
		statValues[1] = gold;
		int weaponAtk = Fighter.getWeaponValueByIndex(slotAssignments[statsHeroIndex][0]);
		int weaponMagicAtk = Fighter.getWeaponValueByIndex(slotAssignments[statsHeroIndex][1]);
		int armorDef = Fighter.getWeaponValueByIndex(slotAssignments[statsHeroIndex][2]);
		int armorMagicDef = Fighter.getWeaponValueByIndex(slotAssignments[statsHeroIndex][3]);
		int attackStat = Fighter.addStatA(
		        Fighter.getHeroInfoValue(statsHeroIndex, heroLevel, 3), weaponAtk);
		int magicAttackStat = Fighter.addStatB(
		        Fighter.getHeroInfoValue(statsHeroIndex, heroLevel, 4), weaponMagicAtk);
		int defenseStat = Fighter.addStatC(
		        Fighter.getHeroInfoValue(statsHeroIndex, heroLevel, 5), armorMagicDef);
		int magicDefenseStat = Fighter.addStatD(
		        Fighter.getHeroInfoValue(statsHeroIndex, heroLevel, 6), armorDef);
		statValues[2] = attackStat;
		statValues[3] = magicAttackStat;
		statValues[4] = defenseStat;
		statValues[5] = magicDefenseStat;
		int nextLevelExp = Fighter.getHeroInfoValue(statsHeroIndex, heroLevel, 0);
		for (int statIndex = 0; statIndex < 6; statIndex++) {
			// Entry 0 is shown as current/maximum, with the maximum taken from hero info value 0.
			if (statIndex == 0)
				listEntryNames[statIndex] = Game.getNormalString(statLabelIds[statIndex]) + statValues[statIndex] + "/" + nextLevelExp;
			else
				listEntryNames[statIndex] = Game.getNormalString(statLabelIds[statIndex]) + statValues[statIndex];
		}
		
		// The stats list always has exactly these six lines.
		listEntryCount = 6;
	}
	
	public void changeRow(int rowDirection) {
		if (rowDirection == 0) {
			// Rows wrap over 0..rowChoiceCount-1; rowChoiceCount is at least 1 because
			// countUnlocked adds one and tab 1 uses a fixed 3.
			activeSlot = activeSlot != rowChoiceCount - 1 ? activeSlot + 1 : 0;
			scrollDelta[1] = 1;
		} else {
			activeSlot = activeSlot != 0 ? activeSlot - 1 : rowChoiceCount - 1;
			scrollDelta[1] = -1;
		}
		refreshRow();
	}
	
	public void refreshRow() {
		// Tab 1 passes activeSlot as the second argument, while tabs 2 and 3 pass the hero index
		// as the third; tabs 4 and 5 have nothing to reload.
		switch (menuTab) {
		case 0:
			loadStats(getTeamHeroIndex(activeSlot));
			break;

		case 1:
			selectCategory(0, activeSlot, 0);
			break;

		case 2:
			selectCategory(1, 0, getTeamHeroIndex(activeSlot));
			break;

		case 3:
			selectCategory(2, 0, getTeamHeroIndex(activeSlot));
			break;
		}
	}
	
	public void paintFrame(Graphics g) {
		resetClip(g);
		g.setColor(0x2b4c58); // 背景颜色
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		int topBarHeight = 27;
		int boxLeft = menuFrameInset;
		margin = topBarHeight + 1;
		int boxWidth = Game.screenWidth - (boxLeft << 1);
		// margin is 28 here, so e.g. a 320 px screen gives a frame 320 - 56 + 10 = 274 px tall.
		int boxHeight = Game.screenHeight - (margin << 1) + 10;
		tileImageVertical(g, boxLeft, margin, boxWidth, boxHeight);// 画框内背景的图
		drawFrameBg(g, 0, boxLeft, margin, boxWidth, boxHeight, false);
		drawTabBar(g);
	}
	
	public void tileImageVertical(Graphics g, int areaX, int areaY, int areaWidth, int areaHeight) {
		
		// 裁剪框内部图片区域
		g.setClip(areaX + 2, areaY + 2, areaWidth - 4, areaHeight - 4);
		// Ceiling division so the last partial tile still covers the area; e.g. height 274 with 64
		// px tiles needs 4 tiles plus 1 for the remaining 18 px.
		int tilesNeeded = areaHeight / imageHeights[16];// 垂直方向背景图片拼接数目
		if (areaHeight % imageHeights[16] != 0)
			tilesNeeded++;
		int tileY = areaY;
		// 画背景图
		for (int k1 = 0; k1 < tilesNeeded; k1++) {
			// 绘制每一个
			g.drawImage(frameImages[16], areaX, tileY, 20);
			// 计算画下一个的起始点
			tileY += imageHeights[16];
		}
	}
	
	public void drawArrows(Graphics g, int leftArrowX, int rightArrowX, int arrowsY, int scrollDirection) {
		int leftHighlight = scrollDirection == -1 ? 1 : 0; // 当前方向的箭头使用高亮帧
		int rightHighlight = scrollDirection == 1 ? 1 : 0; // 同上
		
		// 左箭头
		drawUnitIcon(g, 1 + leftHighlight, leftArrowX, arrowsY, 1);
		// 右箭头
		drawUnitIcon(g, 1 + rightHighlight, rightArrowX, arrowsY, 0);
	}
	
	// 画屏幕
	public void render() {
		// menuCacheDirty works as a dirty flag: the static frame is drawn once into the camera
		// cache, which is blitted every frame, and it is cleared at the end of this block so later
		// frames skip the redraw.
		Graphics g = menuCacheDirty ? Camera.cacheGraphics
		        : screenGraphics;
		
		if (menuCacheDirty) {
			arrowWidth = getUnitWidth(1);// 获取左箭头宽度
			arrowHeight = getUnitHeight(1);// 箭头高度
			// Shift binds after the subtraction, so the arrow is centred in the 27 px top bar.
			tabArrowPos[2] = 27 - arrowHeight >> 1;// 箭头位置
			hasDetailPane = false;
			hasCursorMove = false;// 初始化绘制状态
			paintFrame(g);
			switch (menuTab) {
			case 0:
				drawStatusTab(g);
				break;

			case 1:
				drawItemsTab(g);
				break;

			case 2:
				drawEquipTab(g);
				break;

			case 3:
				drawMagicTab(g);
				break;

			case 4:
				drawQuestTab(g);
				break;

			case 5:
				drawSystemTab(g);
				break;
			}
			menuCacheDirty = false;
		}
		
		Game.drawImageAt(Camera.cacheImage, 0, 0, 20, screenGraphics);
		
		// Odd frames shift the arrows 1 px inward to make them blink; the tab arrows stay still
		// while inside a tab, and the row arrows stay still while on the tab bar.
		int tabArrowShift = blinkCounter % 2;// 控制箭头闪动
		int rowArrowShift = tabArrowShift;
		blinkCounter++;
		if (menuLevel == 1)
			tabArrowShift = 0;
		tabArrowPos[0] = 0;
		// 画界面上方向箭头
		tabArrowPos[1] = Game.screenWidth - arrowWidth;
		drawArrows(
		        screenGraphics,
		        tabArrowPos[0] + tabArrowShift,
		        tabArrowPos[1] - tabArrowShift,
		        tabArrowPos[2],
		        scrollDelta[0]);
		if (scrollDelta[0] != 0)
			scrollDelta[0] = 0;
		if (hasCursorMove) {
			if (menuLevel == 0)
				rowArrowShift = 0;
			drawArrows(
			        screenGraphics,
			        rowArrowPos[0] + rowArrowShift,
			        rowArrowPos[1] - rowArrowShift,
			        rowArrowPos[2],
			        scrollDelta[1]);
			if (scrollDelta[1] != 0)
				scrollDelta[1] = 0;
		}
		
		// 画顶部菜单图标
		firstShownTab = clampScroll(menuTab, shownTabCount, 6);// 获取菜单起始序号
		
		int tabCellX = iconStartX;
		int tabIconHeight = imageHeights[25] / 6;// 一个菜单项高度
		// The icon sheet has two columns (highlighted, normal) and six rows, one per tab.
		int tabIconWidth = imageWidths[25] >> 1;// 一个菜单项宽度

		for (int tabNumber = firstShownTab; tabNumber < firstShownTab + shownTabCount; tabNumber++) {
			int highlightX = tabCellX + (imageWidths[2] - imageWidths[22] >> 1);
			if (menuTab == tabNumber)
				// 画选框
				Game.drawImageAt(frameImages[22], highlightX, 0, 20, screenGraphics);
			int iconColumn = menuLevel != 1 ? tabNumber == menuTab ? 0 : 1 : 1;
			// 画菜单
			Game.drawImageClipped(
			        tabCellX + (imageWidths[2] - tabIconWidth) / 2,
			        27 - tabIconHeight >> 1,
			        tabIconWidth,
			        tabIconHeight,
			        tabIconWidth * iconColumn,
			        tabIconHeight * tabNumber,
			        frameImages[25],
			        screenGraphics);
			tabCellX += imageWidths[2];
		}
		

		switch (menuTab) {

		case 1: {
			resetClip(screenGraphics);
			int subTabX = tabRowX;
			int subTabY = tabRowY;
			int subTabIconHeight = imageHeights[26] >> 1;
			// This sheet is 7 cells wide and 2 rows tall; the second row is the unselected look.
			int subTabIconWidth = imageWidths[26] / 7;
			for (int l3 = 0; l3 < 3; l3++) {
				int subTabIconRow = menuLevel == 0 ? 1 : l3 == activeSlot ? 0 : 1;
				Game.drawImageClipped(
				        subTabX + (imageWidths[2] - subTabIconWidth) / 2,
				        subTabY + (imageHeights[2] - 27 - subTabIconHeight >> 1),
				        subTabIconWidth,
				        subTabIconHeight,
				        subTabIconWidth * l3,
				        subTabIconHeight * subTabIconRow,
				        frameImages[26],
				        screenGraphics);
				subTabX += imageWidths[2];
			}
			
			break;
		}

		case 2:
		case 3:
		case 4:
			drawHeroHeader(screenGraphics);
			if (menuTab == 4)
				drawQuestLog(questTextX, questScrollY);
			break;

		case 0:
			drawHeroHeader(screenGraphics);
			break;

		case 5: {
			firstVisibleRow = clampScroll(listCursor, systemVisibleRows, activePageRows);

			int optionRowY = systemTopY;
			for (int j1 = firstVisibleRow; j1 < firstVisibleRow + systemVisibleRows; j1++) {
				resetClip(screenGraphics);
				int optionTextColor = menuLevel != 1 || activePage != gameMenuItems ? 0x555555
				        : 0xffffff;
				Game.drawText(
				        Game.getNormalString(gameMenuItems[j1]),
				        screenGraphics,
				        Game.halfScreenWidth,
				        optionRowY + 4,
				        optionTextColor,
				        17);
				if (menuLevel == 1 && j1 == listCursor
				        && activePage == gameMenuItems)
					drawUnitIcon(screenGraphics, 4, systemCellX
					        - getUnitWidth(4) - 4, optionRowY
					        + (systemCellHeight - getUnitWidth(4) >> 1), 0);
				optionRowY += systemCellHeight + 2;
			}
			
			break;
		}
		}

		if (hasDetailPane) {
			if (listEntryCount > 0) {
				detailTextX = infoX + (menuTab != 2 ? 4 : 20);
				detailTextY = infoBoxY + 12;
				detailVisibleRows = (infoBoxHeight - 20)
				        / (Game.smallFontHeight + 2);
				drawStringRows(
				        listEntryNames,
				        detailTextX,
				        detailTextY,
				        detailX - 10,
				        clampScroll(listCursor, detailVisibleRows, listEntryCount),
				        listCursor,
				        detailVisibleRows,
				        20);
				if (menuTab != 0 && listEntryIds[listCursor] >= 0
				        || pickListOpen && pickListIds[pickListCursor] >= 0)
					drawToast(28, contentY, Game.screenWidth - 56);
			}
			
			drawScrollBar(
			        screenGraphics,
			        detailX,
			        detailY,
			        detailHeight,
			        listCursor,
			        listEntryCount);
		}
		
		if (pickListOpen) {
			if (pickListWidth == 0)
				pickListWidth = Game.screenWidth - 40;
			drawPickList(
			        Game.screenWidth - pickListWidth >> 1,
			        Game.screenHeight - pickListHeight >> 1,
			        pickListWidth,
			        pickListHeight,
			        pickListCursor,
			        17);
		}
	}
	
	public void drawToast(int toastX, int toastY, int toastWidth) {
		screenGraphics.setClip(toastX, toastY, toastWidth, 50);
		Game.drawText(
		        captionText,
		        screenGraphics,
		        captionX,
		        toastY + 4,
		        0xffffff,
		        20);
		// A caption wider than its box scrolls 2 px per frame and restarts at mid-screen once its
		// end passes the middle; subScreenOpen keeps it moving even while the engine is frozen.
		if (captionWidth > toastWidth && (!Game.isFrozen || subScreenOpen)) {
			captionX -= 2;
			if (captionX + captionWidth < Game.halfScreenWidth)
				captionX = Game.halfScreenWidth;
		}
	}
	
	public static void resetClip(Graphics g) {
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	}
	
	public void drawHeroHeader(Graphics g) {
		int tabHeroIndex = getTeamHeroIndex(activeSlot);
		int gaugeHeight = 70;
		// Only the cached pass computes and stores these positions; the else branch reuses the
		// stored fields, so it must not run before one cached pass has drawn this tab.
		if (menuCacheDirty) {
			portraitBoxX = menuFrameInset + arrowWidth + 4;
			portraitBoxY = margin + 8;
			rowArrowPos[0] = menuFrameInset + 2;
			rowArrowPos[1] = portraitBoxX + 65 + 2;
			rowArrowPos[2] = margin + 8 + (65 - getUnitHeight(1) >> 1);
			hasCursorMove = true;
			drawFrame(
			        g,
			        2,
			        portraitBoxX,
			        portraitBoxY,
			        65,
			        65);
			int levelOrnamentX = portraitBoxX + 4;
			levelRowY = portraitBoxY + 65 + 4;
			levelOrnamentWidth = 57;
			Game.drawImageAt(frameImages[17], levelOrnamentX, levelRowY, 20, g);
			levelOrnamentCenterX = levelOrnamentX + (levelOrnamentWidth >> 1);
			int hpGaugeX = rowArrowPos[1] + 5 + getUnitHeight(1);
			int gaugeTop = margin + 6;
			hpGaugeLeft = hpGaugeX;
			hpGaugeTop = gaugeTop;
			
			drawGauge(
			        g,
			        0,
			        hpGaugeLeft,
			        hpGaugeTop,
			        gaugeHeight,
			        heroHp[tabHeroIndex],
			        heroMaxHp[tabHeroIndex]);
			
			int hpOrnamentX = hpGaugeX + (19 - gaugeOrnamentWidth >> 1);
			Game.drawImageAt(frameImages[17], hpOrnamentX, levelRowY, 20, g);
			hpSlashX = (hpOrnamentX + (gaugeOrnamentWidth >> 1)) - 3;
			int columnGap = 10;
			int l1 = hpGaugeX + (columnGap + 19);
			int mpGaugeX = l1 + (columnGap + getUnitWidth(0));
			int mpOrnamentX = mpGaugeX + (19 - gaugeOrnamentWidth >> 1);
			hudX = l1;
			hudY = gaugeTop;
			mpGaugeLeft = mpGaugeX;
			mpGaugeTop = gaugeTop;
			
			drawGauge(
			        g,
			        1,
			        mpGaugeLeft,
			        mpGaugeTop,
			        gaugeHeight,
			        curMp[tabHeroIndex],
			        heroMaxMp[tabHeroIndex]);
			Game.drawImageAt(frameImages[17], mpOrnamentX, levelRowY, 20, g);
			mpSlashX = (mpOrnamentX + (gaugeOrnamentWidth >> 1)) - 3;
			if (iconWidth == 0)
				iconWidth = imageWidths[21] / 4;
		} else {
			drawGauge(g, 0, hpGaugeLeft, hpGaugeTop, gaugeHeight, heroHp[tabHeroIndex],
					heroMaxHp[tabHeroIndex]);
			drawGauge(g, 1, mpGaugeLeft, mpGaugeTop, gaugeHeight, curMp[tabHeroIndex],
					heroMaxMp[tabHeroIndex]);
			resetClip(g);
			// The digit strip has 11 equal cells, and cell 10 is the separator drawn between the
			// two values.
			int digitCellWidth = imageWidths[15] / 11;
			short digitCellHeight = imageHeights[15];
			int levelLabelX = levelOrnamentCenterX - (imageWidths[17] >> 1) + 1;
			
			Game.drawImageAt(frameImages[6], levelLabelX, levelRowY, 20, g);
			Game.drawDigits(
			        heroLevels[tabHeroIndex],
			        levelLabelX + imageWidths[6] + 3,
			        levelRowY + 3,
			        digitCellWidth,
			        1,
			        0,
			        frameImages[15],
			        g,
			        0);
			drawValueOverMax(
			        heroHp[tabHeroIndex],
			        heroMaxHp[tabHeroIndex],
			        hpSlashX,
			        levelRowY + 2,
			        digitCellWidth,
			        digitCellHeight);
			drawValueOverMax(
			        curMp[tabHeroIndex],
			        heroMaxMp[tabHeroIndex],
			        mpSlashX,
			        levelRowY + 2,
			        digitCellWidth,
			        digitCellHeight);
			drawSlotIcon(
			        g,
			        tabHeroIndex,
			        portraitBoxX + (65 - iconWidth >> 1),
			        portraitBoxY + (65 - imageHeights[21] >> 1));
		}
		heroHeaderBaseY = levelRowY;
	}
	
	/**
	 * Draws the separator at separatorX, the current value just left of it and the maximum just
	 * right of it, all taken from the same digit strip.
	 */
	public void drawValueOverMax(int currentValue, int maximumValue, int separatorX, int digitsY, int digitWidth, int digitHeight) {
		Game.drawImageClipped(
		        separatorX,
		        digitsY,
		        digitWidth,
		        digitHeight,
		        digitWidth * 10,
		        0,
		        frameImages[15],
		        screenGraphics);
		Game.drawDigits(
		        currentValue,
		        separatorX - 1,
		        digitsY,
		        digitWidth,
		        1,
		        0,
		        frameImages[15],
		        screenGraphics,
		        1);
		Game.drawDigits(
		        maximumValue,
		        separatorX + digitWidth + 1,
		        digitsY,
		        digitWidth,
		        1,
		        0,
		        frameImages[15],
		        screenGraphics,
		        0);
	}
	
	public void drawStatusTab(Graphics g) {
		drawHeroHeader(g);
		layoutDetail(g, 10, heroHeaderBaseY + 20);
	}
	
	public void layoutDetail(Graphics g, int paneX, int paneY) {
		infoX = paneX;
		infoBoxY = paneY;
		// 19 px on the right is kept for the scroll bar placed 5 px past the frame.
		infoWidth = Game.screenWidth - (paneX << 1) - 19;
		infoBoxHeight = Game.screenHeight - 27 - 10 - paneY;
		
		drawFrame(g, 0, paneX, paneY, infoWidth, infoBoxHeight);
		detailX = paneX + infoWidth + 5;
		detailY = paneY;
		detailBottom = detailY + infoBoxHeight;
		detailHeight = infoBoxHeight;
		hasDetailPane = true;
		drawScrollBar(g, detailX, detailY, detailHeight, 0, 1);
	}
	
	public void drawItemsTab(Graphics g) {
		// Centres three tab cells: half the screen less one and a half cell widths.
		tabRowX = Game.halfScreenWidth - imageWidths[2]
		        - (imageWidths[2] >> 1);
		int tabRowTop = margin + 8;
		tabRowY = tabRowTop;
		int tabCellHeight = imageHeights[2] - 27;
		for (int k = 0; k < 3; k++)
			Game.drawImageClipped(tabRowX + k
			        * imageWidths[2], tabRowY, imageWidths[2], tabCellHeight, 0, 27,
			        frameImages[2], g);
		
		rowArrowPos[0] = (tabRowX - getUnitWidth(1)) - 2;
		rowArrowPos[1] = tabRowX + imageWidths[2] * 3 + 2;
		rowArrowPos[2] = tabRowY + ((tabCellHeight - getUnitHeight(1)) / 2);
		hasCursorMove = true;
		layoutPanel(g, (menuFrameInset + 12) - 4, tabRowTop + (imageHeights[2] - 27 + 4));
	}

    public void drawCappedBar(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x + 2, y + 2, w - 4, h - 4);
        g.setColor(196655);
        g.fillRect(x, y, w, h);
        // The clip is inset 2 px on every side, so the fill and the bottom tiles never cover the
        // frame edge. Tiles stop one cap-width short, and the cap is right-aligned at x + w. The
        // clip stays set on return, so callers must reset it.
        for(int i = 0; i < w - menuImage.getWidth(); i += menuIconImage.getWidth()){ g.drawImage(menuIconImage, x + i, (y + h) - 4, 36); }
        g.drawImage(menuImage, x + w, (y + h) - 4, 40);
    }

    public void drawTiledBar(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x + 2, y + 2, w - 4, h - 4);
        g.setColor(196655);
        g.fillRect(x, y, w, h);
        // Tiles run the full width with no end cap. The last tile may extend past x + w, but the
        // inset clip hides it.
        for(int i = 0; i < w; i += menuIconImage.getWidth()){ g.drawImage(menuIconImage, x + i, (y + h) - 4, 36); }
    }

    /**
     * Lays out the list box and the caption strip below it, and records their geometry in fields
     * that drawShopScreen reads every frame.
     */
    public void layoutPanel(Graphics g, int x, int y)
    {
        infoX = x;
        infoBoxY = y;
        infoWidth = Game.screenWidth - (x << 1);
        // Keeps 70 px free at the bottom of the screen for the caption strip and the gold line.
        infoHeight = (Game.screenHeight - 70) - y;
        drawFrame(g, 0, x, y, infoWidth, infoHeight);
        detailX = (x + infoWidth) + 5;
        // The scroll bar sits 5 px right of the box but never starts less than 19 px from the
        // screen's right edge.
        if(detailX > Game.screenWidth - 19) detailX = Game.screenWidth - 19;
        detailY = y;
        detailBottom = detailY + infoHeight;
        detailHeight = infoHeight;
        int stripX = menuFrameInset + Game.screenWidth / 20;
        // infoWidth is overwritten here with the narrower strip width. Code after this point,
        // including drawShopScreen's row count via infoHeight, sees the strip values.
        infoWidth = Game.screenWidth - (stripX << 1);
        contentY = detailBottom + 8;
        drawTiledBar(g, stripX, contentY, infoWidth, 30);
        drawFrameBg(g, 1, stripX, contentY, infoWidth, 30, false);
        hasDetailPane = true;
        // With pos 0 and total 1 this only matters when menuCacheDirty is set, where it draws the
        // bar's track.
        drawScrollBar(g, detailX, detailY, detailHeight, 0, 1);
    }

    public void drawEquipTab(Graphics g)
    {
        drawHeroHeader(g);
        layoutPanel(g, menuFrameInset + 12 - 4, heroHeaderBaseY + 20);
    }

    public void drawMagicTab(Graphics g)
    {
        drawHeroHeader(g);
        layoutPanel(g, menuFrameInset + 12 - 4, heroHeaderBaseY + 20);
    }

    public void drawQuestTab(Graphics g)
    {
        drawHeroHeader(g);
        drawFrame(g, 0, questBoxX, questBoxY, questBoxWidth, questBoxHeight);
    }

    public void drawSystemTab(Graphics g)
    {
        activePage = gameMenuItems;
        // The last entry of gameMenuItems is not counted as a row.
        activePageRows = gameMenuItems.length - 1;
        String firstLabel = Game.getNormalString(gameMenuItems[0]);
        // Every cell is as wide as the first label plus 28 px, and systemCellX centres that width
        // horizontally.
        systemCellWidth = Game.smallFont.stringWidth(firstLabel) + 28;
        systemCellX = Game.screenWidth - systemCellWidth >> 1;
        systemCellHeight = Game.largeFontHeight + 8;
        // Rows that fit vertically, capped at activePageRows. systemTopY centres the stack on the
        // screen height.
        systemVisibleRows = (Game.screenHeight - (margin * 2) - 20) / (systemCellHeight + 2);
        systemVisibleRows = systemVisibleRows < activePageRows ? systemVisibleRows : activePageRows;
        systemTopY = (Game.screenHeight - (systemVisibleRows * (systemCellHeight + 2))) >> 1;
        int cellY = systemTopY;
        for(int j = 0; j < systemVisibleRows; j++)
        {
            drawFrame(g, 2, systemCellX, cellY, systemCellWidth, systemCellHeight);
            cellY += systemCellHeight + 2;
        }
    }

    public void drawTabBar(Graphics g)
    {
        short barCellWidth = imageWidths[2];
        int sideArrowWidth = getUnitWidth(1);
        // As many icons as fit between two unit-1 margins, centred on halfScreenWidth. For
        // example, width 240, margin 10 and icon 20 gives 11 icons starting at 10.
        shownTabCount = (Game.screenWidth - (sideArrowWidth << 1)) / barCellWidth;
        iconStartX = Game.halfScreenWidth - ((shownTabCount * barCellWidth) >> 1);
        for(int j = 0; j < shownTabCount; j++)
        {
            Game.drawImageClipped(iconStartX + j * barCellWidth, 0, barCellWidth, 27, 0, 0, frameImages[2], g);
            resetClip(g);
        }
    }

    public void drawFrame(Graphics g, int type, int x, int y, int w, int h)
    {
        drawFrameBg(g, type, x, y, w, h, true);
    }

    public void drawFrameBg(Graphics g, int type, int x, int y, int w, int h, boolean drawBg)
    {
        // frameImages[0] holds three corner styles side by side. type picks the column, so type
        // must be 0..2.
        int cornerWidth = imageWidths[0] / 3;
        short cornerHeight = imageHeights[0];
        int cornerSrcX = type * cornerWidth;
        if(drawBg)
        {
            drawCappedBar(g, x, y, w, h);
        }
        resetClip(g);
        // The straight edges start and end edgeInset px from each corner so the corner images cover
        // the joins. Type 1 uses a fixed 10.
        int edgeInset = type == 1 ? 10 : cornerWidth;
        g.setColor(0);
        g.drawLine(x + edgeInset, y, (x + w) - edgeInset, y);
        g.drawLine(x + edgeInset, (y + h) - 1, (x + w) - edgeInset, (y + h) - 1);
        g.drawLine(x, y + edgeInset, x, (y + h) - edgeInset);
        g.drawLine((x + w) - 1, y + edgeInset, (x + w) - 1, (y + h) - edgeInset);
        // One rounded rectangle per border colour, each 1 px further in than the last.
        for(int l = 0; l < borderColors.length; l++)
        {
            g.setColor(borderColors[l]);
            g.drawRoundRect((x + 1) + l, (y + 1) + l, (w - 3) - l * 2, (h - 3) - l * 2, 3, 3);
        }
        Game.drawTransformedImage(x, y, cornerWidth, cornerHeight, cornerSrcX, 0, frameImages[0], g, 1);
        Game.drawTransformedImage(((x + w) - cornerWidth), y, cornerWidth, cornerHeight, cornerSrcX, 0, frameImages[0], g, 0);
        Game.drawTransformedImage(x, ((y + h) - cornerHeight), cornerWidth, cornerHeight, cornerSrcX, 0, frameImages[0], g, 4);
        Game.drawTransformedImage(((x + w) - cornerWidth), ((y + h) - cornerHeight), cornerWidth, cornerHeight, cornerSrcX, 0, frameImages[0], g, 2);
    }

    public void drawGauge(Graphics g, int type, int x, int y, int h, int val, int maxVal)
    {
        // A non-positive maximum draws nothing, which also avoids dividing by zero below.
        if(maxVal <= 0) return;
        int topCapSrcY = type == 0 ? 0 : 80;
        int bottomCapSrcY = type == 0 ? 66 : 99;
        int middleSrcY = 19;
        Game.drawImageClipped(x, y, 19, 19, 0, topCapSrcY, frameImages[23], g);
        Game.drawImageClipped(x, ((y + h) - 13), 19, 13, 0, bottomCapSrcY, frameImages[23], g);
        Game.drawImageClipped(x, y + 19, 19, ((h - 19) - 13), 0, middleSrcY, frameImages[23], g);
        int fillSrcX = 19;
        int fillSrcY = type == 0 ? 0 : 56;
        int trackTop = y + 19;
        int trackBottom = ((y + h) - 13) + 2;
        // The fill height is proportional to val over the track between the caps, and it grows
        // upward from trackBottom. For example, h = 60 gives a 30 px track, so val 5 of 10 fills 15
        // px. val is not clamped to maxVal.
        int fillHeight = val * (trackBottom - trackTop) / maxVal;
        Game.drawImageClipped(x + 6, trackBottom - fillHeight, 7, fillHeight, fillSrcX, fillSrcY, frameImages[23], g);
    }

    public void drawNameBanner(Graphics g, int index, int x, int y)
    {
        // The banner sheet holds four names side by side, so index must be 0..3.
        if(index < 0 || index > 3) { Game.logMessage(("GamePlay drawUIName(): index越界" + index)); return; }
        int w = imageWidths[14] / 4;
        Game.drawImageClipped(x + ((getUnitWidth(0) - w) >> 1), y + getUnitHeight(0), w, imageHeights[14], w * index, 0, frameImages[14], g);
    }

    public void drawUnitIcon(Graphics g, int index, int x, int y, int anchor)
    {
        // iconFrames holds four bytes per unit: width, height, source x and source y. The check
        // rejects any index whose whole record is not inside the table.
        int i = index << 2;
        if(i < 0 || i + 3 >= iconFrames.length)
        {
            Game.logMessage(("GamePlaye drawUIUnit() 错误索引: " + i));
            return;
        }
        Game.drawTransformedImage(x, y, iconFrames[i], iconFrames[i + 1], iconFrames[i + 2], iconFrames[i + 3], frameImages[3], g, anchor);
    }

    public int getUnitWidth(int index)
    {
        int i = index << 2;
        if(i < 0 || i + 3 >= iconFrames.length)
        {
            Game.logMessage(("GamePlaye getUnitW() 错误索引: " + i));
            return 0;
        }
        return iconFrames[i];
    }

    public int getUnitHeight(int index)
    {
        int i = index << 2;
        if(i < 0 || i + 3 >= iconFrames.length)
        {
            Game.logMessage(("GamePlaye getUnitW() 错误索引: " + i));
            return 0;
        }
        return iconFrames[i + 1];
    }

    public void drawScrollBar(Graphics g, int x, int y, int h, int pos, int total)
    {
        if(menuCacheDirty)
        {
            // (h - 26) is rounded to the nearest multiple of 10 for the 10 px middle tiles. For
            // example, h = 83 gives 57, rounded to 60, so the track can overrun or fall short of h
            // by up to 4 px.
            int roundingStep = (h - 26) % 10 < 5 ? 0 : 10;
            int middleLength = (h - 26) / 10 * 10 + roundingStep;
            int trackLength = middleLength + 26;
            for(int l = 0; l < middleLength; l += 10) Game.drawImageClipped(x, y + 13 + l, imageWidths[4], 10, 0, 13, frameImages[4], g);
            Game.drawImageClipped(x, y, imageWidths[4], 13, 0, 0, frameImages[4], g);
            // The bottom cap is the 13 px top cap drawn with transform 2.
            Game.drawTransformedImage(x, (y + trackLength) - 13, imageWidths[4], 13, 0, 0, frameImages[4], g, 2);
        }
        else drawUnitIcon(g, 7, x + 2, y + 10 + ((pos * (h - 20 - getUnitHeight(7))) / (total > 1 ? total - 1 : 1)), 0);
    }

    public void drawSlotIcon(Graphics g, int index, int x, int y)
    {
        // The slot icon width is computed on first use; sheet 21 holds four icons.
        if(iconWidth == 0) iconWidth = imageWidths[21] / 4;
        Game.drawImageClipped(x, y, iconWidth, imageHeights[21], iconWidth * index, 0, frameImages[21], g);
    }

    public void drawShopScreen()
    {
        // While menuCacheDirty is set, the static frame is built once into the camera cache. After
        // that, every frame blits the cache and draws only the parts that change. openShop sets
        // the flag to force a rebuild.
        Graphics g = menuCacheDirty ? Camera.cacheGraphics : screenGraphics;
        if(menuCacheDirty)
        {
            headerHeight = Game.largeFontHeight + 6;
            headerY = headerHeight;
            footerY = Game.screenHeight - headerY - 27 + 6;
            expBarWidth = Game.screenWidth - 10;
            resetClip(g);
            g.setColor(2837592);
            g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            drawFrame(g, 1, 5, 0, expBarWidth, headerHeight);
            tileImageVertical(g, 5, headerY, expBarWidth, footerY);
            drawFrameBg(g, 0, 5, headerY, expBarWidth, footerY, false);
            // This is the left edge of three tab cells centred on the screen: half the screen
            // width minus 1.5 cell widths.
            tabRowX = Game.halfScreenWidth - imageWidths[2] - (imageWidths[2] >> 1);
            tabRowY = headerY + 6;
            int tabStripHeight = imageHeights[2] - 27;
            for(int j = 0; j < 3; j++) Game.drawImageClipped(tabRowX + j * imageWidths[2], tabRowY, imageWidths[2], tabStripHeight, 0, 27, frameImages[2], g);
            // Stores the x of the left and right arrows and their shared y for the per-frame arrow
            // drawing below.
            rowArrowPos[0] = tabRowX - getUnitWidth(1) - 2;
            rowArrowPos[1] = tabRowX + imageWidths[2] * 3 + 2;
            rowArrowPos[2] = tabRowY + ((tabStripHeight - getUnitHeight(1)) / 2);
            hasCursorMove = true;
            lineStep = tabRowY + tabStripHeight + 6;
            layoutPanel(g, 10, lineStep);
            drawScrollBar(g, detailX, detailY, detailHeight, listCursor, itemTotal);
            menuCacheDirty = false;
        }
        Game.drawImageAt(Camera.cacheImage, 0, 0, 20, screenGraphics);
        menuVisibleBottom = clampScroll(categoryIndex, 3, categoryTotal);
        int shopTabX = tabRowX;
        int shopTabIconHeight = imageHeights[26] >> 1;
        int shopTabIconWidth = imageWidths[26] / 7;
        for(int shopTab = menuVisibleBottom; shopTab < menuVisibleBottom + 3; shopTab++)
        {
            int shopTabRow = shopTab == categoryIndex ? 0 : 1;
            int shopTabColumn = currentCategory * 3 + shopTab;
            // Sheet 26 has 7 columns and two rows. The column is currentCategory * 3 + tab, and
            // row 0 is used for the selected tab.
            Game.drawImageClipped(shopTabX + ((imageWidths[2] - shopTabIconWidth) / 2), tabRowY + ((imageHeights[2] - 27 - shopTabIconHeight) >> 1), shopTabIconWidth, shopTabIconHeight, shopTabIconWidth * shopTabColumn, shopTabIconHeight * shopTabRow, frameImages[26], screenGraphics);
            shopTabX += imageWidths[2];
        }
        if(hasCursorMove)
        {
            // The arrows move 1 px outward on every other frame. scrollDelta[1] is zeroed after
            // one frame, so a tab change shows for a single frame.
            int arrowShift = blinkCounter % 2;
            drawArrows(screenGraphics, rowArrowPos[0] - arrowShift, rowArrowPos[1] + arrowShift, rowArrowPos[2], scrollDelta[1]);
            if(scrollDelta[1] != 0) scrollDelta[1] = 0;
        }
        resetClip(screenGraphics);
        // 展示金币
        Game.drawText((Game.getNormalString(73) + gold), screenGraphics, Game.halfScreenWidth, (Game.screenHeight - Game.smallFontHeight - 4), 65280, 17);
        Game.drawText(Game.getNormalString(shopPromptTextIds[shopTradeMode]), screenGraphics, Game.halfScreenWidth, 4, 16777215, 17);
        // Rows that fit in the box, minus one for the header line.
        maxVisibleLines = (infoHeight - 10) / (Game.smallFontHeight + 2) - 1;
        int firstVisibleLine = clampScroll(listCursor, maxVisibleLines, itemTotal);
        listHeaderY = lineStep + 6;
        int lineY = listHeaderY;
        int nameX = 18;
        int priceX = Game.halfScreenWidth + 30;
        int quantityX = Game.screenWidth - 10 - imageWidths[4] + 8;
        Game.drawText((Game.getNormalString(56) + "/" + Game.getNormalString(57) + "/" + Game.getNormalString(58)), screenGraphics, nameX + 6, lineY, 11706729, 20);
        lineY += Game.smallFontHeight + 4;
        for(int i = firstVisibleLine; i < firstVisibleLine + maxVisibleLines && i < itemTotal; i++)
        {
            int lineColor = i == listCursor ? 16777215 : 11706729;
            Game.drawText(Fighter.getNameByType(currentCategory, shopListIds[i]), screenGraphics, nameX, lineY, lineColor, 20);
            int itemPrice = Fighter.getEquipValue(currentCategory, shopListIds[i]);
            if(itemPrice > 0)
            {
                // In shopTradeMode 1 the shown price is 25% of the value, matching the refund in
                // tradeItem.
                if(shopTradeMode == 1) itemPrice = itemPrice * 25 / 100;
                Game.drawText(itemPrice + "", screenGraphics, priceX, lineY, lineColor, 17);
            }
            Game.drawText((listEntryAmounts[i] > 0 ? "" + listEntryAmounts[i] : "-"), screenGraphics, quantityX - 2, lineY, lineColor, 24);
            lineY += Game.smallFontHeight + 2;
        }
        drawToast(28, contentY, Game.screenWidth - 56);
        drawScrollBar(screenGraphics, detailX, detailY, detailHeight, listCursor, itemTotal);
        // shopViewMode 1 overlays the two-option confirm box on the list.
        if(shopViewMode == 1)
        {
            popupBoxHeight = (Game.smallFontHeight << 1) + 40;
            popupBoxTop = Game.screenHeight - popupBoxHeight >> 1;
            drawFrame(screenGraphics, 2, Game.screenWidth - 120 >> 1, popupBoxTop, 120, popupBoxHeight);
            resetClip(screenGraphics);
            for(int i2 = 0; i2 < 2; i2++)
            {
                int color = i2 == popupCursor ? 16777215 : 11706729;
                Game.drawText(Game.getNormalString(confirmTextIds[i2]), screenGraphics, Game.halfScreenWidth, (popupBoxTop + 8 + (Game.largeFontHeight + 2) * i2), color, 17);
            }
        }
    }

    private static void openPrompt(int kind)
    {
        pendingPrompt = kind;
        popupCursor = 0;
        // The popup title is entry 3 of the chosen table, and entries 0..2 are its three options.
        popupBoxHeight = Game.smallFontHeight * 4 + 50;
        popupBoxTop = Game.screenHeight - popupBoxHeight >> 1;
        switch(kind)
        {
            case 1: popupTextIds = shopPromptTextIds; break;
            case 2: popupTextIds = hirePromptTextIds; break;
            case 3: popupTextIds = innPromptTextIds; break;
            case 4: popupTextIds = overwritePromptTextIds; break;
        }
        pushSoftKeyMarks(-1, 1);
    }

    private void paintPopup()
    {
        if(pendingPrompt == 0) return;
        drawFrame(screenGraphics, 2, Game.screenWidth - 120 >> 1, popupBoxTop, 120, popupBoxHeight);
        resetClip(screenGraphics);
        Game.drawText(Game.getNormalString(popupTextIds[3]), screenGraphics, Game.halfScreenWidth, (popupBoxTop + 8), 65280, 17);
        for(int i = 0; i < 3; i++)
        {
            Game.drawText(Game.getNormalString(popupTextIds[i]), screenGraphics, Game.halfScreenWidth, popupBoxTop + 10 + (Game.largeFontHeight + 2) * (i + 1),
                    i == popupCursor ? 16777215 : 11706729, 17);
        }
    }

    // 加载可装备的列表
    public void loadItemList(int type)
    {
        itemTotal = 0;
        // type2 values below 3 are matched against item kinds, and higher values against weapon
        // kind + 3.
        int type2= currentCategory * 3 + type;
        if(shopTradeMode == 0)
        {
            // shopTradeMode 0 lists every catalogue entry of the kind with its owned quantity,
            // which is 0 when none is held. shopTradeMode 1 lists only entries held in row
            // currentCategory.
            listEntryAmounts = new int[Fighter.itemCount];
            if(type2 < 3)
            {
                for(int j = 0; j < Fighter.itemCount; j++)
                {
                    if(Fighter.getItemInfoValue(j, 0) == type2)
                    {
                            shopListIds[itemTotal] = (byte)j;
                            listEntryAmounts[itemTotal] = findSlotQuantity(currentCategory, j);
                            itemTotal++;
                    }
                }
            }

            else
            {
                listEntryAmounts = new int[Fighter.weaponCount];
                for(int j = 0; j < Fighter.weaponCount; j++)
                {
                    if(Fighter.getWeaponInfoValue(j, 0) + 3 == type2)
                    {
                        shopListIds[itemTotal] = (byte)j;
                        listEntryAmounts[itemTotal] = findSlotQuantity(currentCategory, j);
                        itemTotal++;
                    }
                }
            }
        }
        else
        {
            int total = bagCounts[currentCategory];
            // If nothing is held, a 40-entry array is still allocated.
            listEntryAmounts = new int[total <= 0 ? 40 : total];
            int j = 0;
            for(int k = 0; k < total; k++)
            {
                byte heldId = bagItems[currentCategory][k];
                int itemKind = type2 < 3 ? Fighter.getItemInfoValue(heldId, 0) : Fighter.getWeaponInfoValue(heldId, 0) + 3;
                // Category 1 also skips an entry when countSlotsOf(id) is not below its held
                // quantity, or once j reaches that quantity.
                if((currentCategory != 1 || countSlotsOf(heldId) < bagItemCounts[currentCategory][k] && j < bagItemCounts[currentCategory][k]) &&
                        itemKind == type2)
                {
                    shopListIds[itemTotal] = heldId;
                    listEntryAmounts[itemTotal] = bagItemCounts[currentCategory][k];

                    itemTotal++;
                    j++;
                }
            }
        }
        // The cursor always returns to the top. With an empty list the caption is cleared instead
        // of shown.
        listCursor = 0;
        if(itemTotal > 0) setCaption(currentCategory, shopListIds[listCursor], 28);
        else captionText = "";
    }

    public static int countSlotsOf(int id)
    {
        int i = 0;
        // Counts matches over the whole 4×4 assignment grid.
        for(int j = 0; j < 4; j++) for(int k = 0; k < 4; k++) if(slotAssignments[j][k] == id) i++;

        return i;
    }

    public static int findSlotQuantity(int category, int id)
    {
        int i = 0;
        // Returns the quantity of the first match, or 0 when the id is not held in that row.
        for(int j = 0; j < bagCounts[category]; j++) if(bagItems[category][j] == id) { i = bagItemCounts[category][j]; break; }

        return i;
    }

    public void openShop(int type, int mode)
    {
        // A second open while the menu is up is ignored until closeShop clears shopScreenOpen.
        if(shopScreenOpen) return;
        shopScreenOpen = true;
        menuCacheDirty = true;
        categoryIndex = 0;
        // Shop type 0 has 3 tabs and any other type has 4. drawShopScreen always draws three of
        // them.
        categoryTotal = type == 0 ? 3 : 4;
        currentCategory = type;  //  当前商店的类型
        shopTradeMode = mode;
        loadItemList(categoryIndex);
        pushSoftKeyMarks(-1, 1);
    }

    public void closeShop()
    {
        shopScreenOpen = false;
        Camera.refreshView();
        clearSoftKeyMarks();
        if(!isFightLevel(levelId)) pushSoftKeyMarks(-1, 3);
        else updateFighterInfo(markedSlot);
        // Key state is cleared last, after the mode has been switched.
        Game.clearKeyState();
    }

    public void setViewMode(int mode)
    {
        shopViewMode = mode;
        popupCursor = 0;
    }

    private static void openShopPrompt(int category)
    {
        currentCategory = category;
        openPrompt(1);
    }

    public int getInnPrice()
    {
        int level = Fighter2.formationSize;
        // There is a minimum of one: formation size 0 or 1 costs 50, and size 3 costs 150.
        level = level < 1 ? 1 : level;
        return level * 50;
    }


    public void handlePromptInput()
    {
        if(Game.isKeyPressed(4))
        {
            // Moves the cursor back through options 0..2, wrapping from 0 to 2. The next key wraps
            // forward.
            popupCursor = popupCursor == 0 ? 2 : popupCursor - 1;
        }
        else if(Game.isKeyPressed(8))
        {
            popupCursor = (popupCursor + 1) % 3;
        }
        else if(Game.isKeyPressed(16))
        {
            switch(pendingPrompt)
            {
                case 1:
                    if(popupCursor < 2) openShop(currentCategory, popupCursor);
                    break;

                case 2:
                    if(popupCursor == 0){
                        // pendingHeroAction must be at least 51 and stay inside hireFees and
                        // hireDoneTextIds. Gold is deducted only when it covers the price.
                        int offerIndex = Fighter2.pendingHeroAction-51;
                        if (gold >= hireFees[offerIndex]){
                            gold -= hireFees[offerIndex];
                            beginScene(Game.getNormalString(hireDoneTextIds[offerIndex]), Fighter2.pendingHeroAction);
                        }
                        else{
                            showCenterMessage(60);
                        }
                    } break;
                case 3:
                    if(popupCursor == 0)
                    {
                        int unlockCost = getInnPrice();
                        if (gold >= unlockCost){
                            beginScene(Game.getNormalString(59), Fighter2.pendingHeroAction);
                            // The pending action is read into beginScene before it is cleared.
                            Fighter2.pendingHeroAction = -1;
                            gold -= unlockCost;
                        }
                        else{
                            showCenterMessage(60);
                        }

                    } break;
                case 4:
                    if(popupCursor == 0)
                    {
                        saveSlotIndex = slotCursor;
                        Game.logMessage(("recordFlag: " + usedSlotMask + " ,recordIndex: " + saveSlotIndex));
                        saveSlot(saveSlotIndex);
                        setSlotChooserMode(0);
                    } break;
            }
            // Every confirm closes the popup, whichever option was chosen. Outside battle the
            // pending action is dropped too.
            pushSoftKeyMarks(prevLeftSoftKeyMark, prevRightSoftKeyMark);
            pendingPrompt = 0;
            if(!inBattle) Fighter2.pendingHeroAction = -1;
        }
        else if(Game.isKeyPressed(64))
        {
            pushSoftKeyMarks(prevLeftSoftKeyMark, prevRightSoftKeyMark);
            if(!inBattle) Fighter2.pendingHeroAction = -1;
            pendingPrompt = 0;
        }
    }

    public void handleShopInput()
    {
        switch(shopViewMode)
        {
            case 0:
                if(Game.isKeyPressed(1))
                {
                    categoryIndex = categoryIndex == 0 ? categoryTotal - 1 : categoryIndex - 1;    //选中当前的tab
                    loadItemList(categoryIndex);
                    scrollDelta[1] = -1;
                    break;
                }
                else if(Game.isKeyPressed(2))
                {
                    categoryIndex = (categoryIndex + 1) % categoryTotal;
                    loadItemList(categoryIndex);
                    scrollDelta[1] = 1;
                    break;
                }
                else if(Game.isKeyPressed(8))
                {
                    if(itemTotal > 0)
                    {
                        // Both directions wrap. The itemTotal > 0 guard keeps the modulo and the
                        // caption lookup off an empty list.
                        listCursor = (listCursor + 1) % itemTotal;
                        setCaption(currentCategory, shopListIds[listCursor], 28);
                    }
                    break;
                }
                else if(Game.isKeyPressed(4))
                {
                    if(itemTotal > 0)
                    {
                        listCursor = listCursor == 0 ? itemTotal - 1 : listCursor - 1;
                        setCaption(currentCategory, shopListIds[listCursor], 28);
                    }
                    break;
                }
                else if(Game.isKeyPressed(48))
                {
                    if(itemTotal > 0)
                    {
                        if(Fighter.getEquipValue(currentCategory,shopListIds[listCursor]) > 0)setViewMode(1);
                        else showCenterMessage(23);
                    }
                    break;
                }
                else if(Game.isKeyPressed(64)) closeShop();
                break;

            case 1:
                if(Game.isKeyPressed(12))
                {
                    // The confirm box has two options, and both keys toggle between them.
                    popupCursor = (popupCursor + 1) % 2;
                    break;
                }
                else if(Game.isKeyPressed(16))
                {
                    // Only option 0 acts: category 1 goes to tradeWeapon, and the others buy or
                    // sell. Either way the view returns to the list.
                    if(popupCursor == 0){
                            // 增减物品
                            if(currentCategory == 1)
                            {
                                tradeWeapon();
                            }
                            else tradeItem();
                    }
                    setViewMode(0);
                    break;
                }
                else if(Game.isKeyPressed(64)) setViewMode(0);
                break;
        }
    }

    private void tradeItem()
    {
        byte index = shopListIds[listCursor];
        int price = Fighter.getEquipValue(currentCategory, index);
        if(shopTradeMode == 0)
        {
            if(gold >= price)
            {
                gold -= price;
                // Stock is kept in row 0 of bagItems, bagItemCounts and bagCounts. addSlotCount
                // returns the new entry count.
                bagCounts[0] = addSlotCount(bagItems[0], bagItemCounts[0], bagCounts[0], index);
                listEntryAmounts[listCursor]++;
                showCenterMessage(61);
            }
            else showCenterMessage(60);
        }
        else
        {
            // The refund is 25% of the price with integer division, so a price of 30 refunds 7.
            // Selling needs the id to be present in row 0.
            int refund = price * 25 / 100;
            if(!containsByte(bagItems[0], bagCounts[0], index)) showCenterMessage(62);
            else
            {
                gold += refund;
                bagCounts[0] = removeSlotCount(bagItems[0], bagItemCounts[0], bagCounts[0], index);
                listEntryAmounts[listCursor]--;
                showCenterMessage(61);
            }
        }
    }

    /**
     * Buys or sells the selected shop entry; selling refunds a quarter of the
     * price and clears a matching slot entry when too few copies are left.
     */
    private void tradeWeapon() {
        byte weaponId = shopListIds[listCursor];
        int cost = Fighter.getEquipValue(currentCategory, weaponId);
        if (shopTradeMode == 0) {
            // Having exactly enough gold is sufficient.
            if (gold >= cost) {
                gold -= cost;
                bagCounts[1] = addSlotCount(bagItems[1], bagItemCounts[1], bagCounts[1], weaponId);
                listEntryAmounts[listCursor]++;
                showCenterMessage(61);
            } else {
                showCenterMessage(60);
            }
        } else {
            // Selling needs at least one copy at this list position; otherwise nothing changes.
            if (listEntryAmounts[listCursor] <= 0) {
                showCenterMessage(62);
                return;
            }
            // Integer arithmetic rounds the refund down, so a price of 150 returns 37 gold.
            int refund = cost * 25 / 100;
            gold += refund;
            bagCounts[1] = removeSlotCount(bagItems[1], bagItemCounts[1], bagCounts[1], weaponId);
            listEntryAmounts[listCursor]--;
            showCenterMessage(61);
            int heldCount = findSlotQuantity(1, weaponId);
            int slotKey = Fighter.getWeaponInfoValue(weaponId, 0);
            int slotRow = Fighter.getWeaponInfoValue(weaponId, 1);
            // For rows 4 and up, the first slot-key entry found is cleared once the remaining
            // quantity drops below 4. The search runs from the last formation member back, and
            // only one entry is cleared per sale.
            if (slotRow >= 4) {
                if (heldCount < 4) {
                    for (int i = Fighter2.formationSize - 1; i >= 0; i--) {
                        int team = getTeamHeroIndex(i);
                        if (slotAssignments[team][slotKey] != -1) {
                            slotAssignments[team][slotKey] = -1;
                            return;
                        }
                    }
                    return;
                }
            } else if (heldCount <= 0) {
                int team = getTeamHeroIndex(slotRow);
                if (slotAssignments[team][slotKey] != -1) {
                    slotAssignments[team][slotKey] = -1;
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
    public void awardBattleRewards() {
        for (int slot = 0; slot < 4; slot++) {
            if (getFighter(slot).sprite != null && getFighter(slot).alive) {
                int team = getTeamHeroIndex(slot);
                int bonusSixth = Fighter.calcSixth(Fighter2.fighterSlots[slot].killExp);
                battleExpGain[team] = 0;
                int aliveAllies = 0;
                // aliveAllies is the same for every slot. It is passed to calcExpGain for each
                // enemy in slots 4 to 7.
                for (int i = 0; i < 4; i++) {
                    if (Fighter2.fighterSlots[i].sprite != null && Fighter2.fighterSlots[i].alive) {
                        aliveAllies++;
                    }
                }
                for (int i = 0; i < 4; i++) {
                    Fighter foe = getFighter(i + 4);
                    if (foe.sprite != null) {
                        int expShare = Fighter.calcExpGain(foe.getExpPoints(), foe.getCurLevel(), getFighter(slot).getStartLevel(), aliveAllies);
                        battleExpGain[team] += expShare;
                    }
                }
                // bonusSixth is added once per hero, after the enemy shares.
                battleExpGain[team] += bonusSixth;
                expTable[team] += battleExpGain[team];
                int level = heroLevels[team];
                // Each pass compares experience with the threshold for the current level and then
                // raises level. For example, level 3 with 120 experience and a level-3 threshold
                // of 100 makes the hero level 4, and the next pass tests the level-4 threshold.
                // The loop never raises level past 40.
                do {
                    if (level >= 40 || expTable[team] < Fighter.getHeroInfoValue(team, level++, 0)) {
                        break;
                    }
                    // Every level gained refills HP and MP to the new maximum, including the
                    // stored bonuses.
                    heroLevels[team] = level;
                    Fighter2.fighterSlots[slot].curLevel = level;
                    Fighter2.fighterSlots[slot].maxHp = Fighter.getHeroInfoValue(team, level, 1) + heroMaxHpBonus[team];
                    Fighter2.fighterSlots[slot].hp = Fighter2.fighterSlots[slot].maxHp;
                    Fighter2.fighterSlots[slot].maxMp = Fighter.getHeroInfoValue(team, level, 2) + heroMaxMpBonus[team];
                    Fighter2.fighterSlots[slot].mp = Fighter2.fighterSlots[slot].maxMp;
                    // learnLevelMagic runs once per level gained, so several levels in one battle
                    // can each add a magic, while learnedMagic is only a flag.
                    if (learnLevelMagic(team)) {
                        getFighter(slot).learnedMagic = true;
                    }
                    // The experience used for a level is taken off only when hasLeveledUp is true,
                    // and never leaves the total below zero.
                    if (Fighter2.fighterSlots[slot].hasLeveledUp()) {
                        int spent = Fighter.getHeroInfoValue(team, level - 1, 0);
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
            int dropId = droppedItems[i];
            if (dropId >= 0) {
                bagCounts[0] = addSlotCount(bagItems[0], bagItemCounts[0], bagCounts[0], dropId);
            }
        }
    }

    /**
     * Sets a hero to the given level with full HP and MP and no experience.
     */
    public static void initUnitStats(int slot, int level) {
        // The level is stored through a byte cast.
        heroLevels[slot] = (byte) level;
        heroHp[slot] = Fighter.getHeroInfoValue(slot, heroLevels[slot], 1);
        curMp[slot] = Fighter.getHeroInfoValue(slot, heroLevels[slot], 2);
        // A fresh hero starts at full HP and MP, so the maximums equal the current values.
        heroMaxHp[slot] = heroHp[slot];
        heroMaxMp[slot] = curMp[slot];
        expTable[slot] = 0;
    }

    /**
     * Resets every hero to level 1 and rebuilds the slot tables.
     */
    public static void initHeroes() {
        for (int slot = 0; slot < 4; slot++) {
            initUnitStats(slot, 1);
        }
        initSlotAssignments();
        initMagicLists();
        initSlotTables();
    }

    /**
     * Copies the stats of the heroes in the party slots back into the hero tables.
     */
    public static void saveUnitStats() {
        for (int slot = 0; slot < 4; slot++) {
            Fighter fighter = getFighter(slot);
            if (fighter.sprite != null) {
                int row = fighter.infoIndex;
                // A type id outside 0 to 3 stops the copy for that slot and for every later one.
                if (row < 0 || row >= 4) {
                    return;
                }
                heroLevels[row] = fighter.getCurLevel();
                heroHp[row] = fighter.getHp();
                heroMaxHp[row] = fighter.getMaxHp();
                curMp[row] = fighter.getMp();
                heroMaxMp[row] = fighter.getMaxMp();
                heroMaxHpBonus[row] = fighter.maxHpBonus;
                heroMaxMpBonus[row] = fighter.maxMpBonus;
            }
        }
    }

    /**
     * Changes a hero's HP by delta, kept between 0 and the maximum.
     */
    public void adjustHp(int slot, int delta) {
        heroHp[slot] += delta;
        // For example, HP 5 with a delta of -8 becomes 0, and HP 28 of 30 with a delta of 5
        // becomes 30.
        if (heroHp[slot] >= heroMaxHp[slot]) {
            heroHp[slot] = heroMaxHp[slot];
        } else if (heroHp[slot] <= 0) {
            heroHp[slot] = 0;
        }
    }

    /**
     * Changes a hero's MP by delta, kept between 0 and the maximum.
     */
    public void adjustMp(int slot, int delta) {
        curMp[slot] += delta;
        if (curMp[slot] >= heroMaxMp[slot]) {
            curMp[slot] = heroMaxMp[slot];
        } else if (curMp[slot] <= 0) {
            curMp[slot] = 0;
        }
    }

    /**
     * Looks up the magic learned at the hero's current level and, if there is
     * one, appends it to the hero's list.
     */
    public boolean learnLevelMagic(int slot) {
        int levelReached = heroLevels[slot];
        int found = -1;
        // The search covers magic ids from levelThresholds[slot] up to but excluding
        // levelThresholds[slot + 1]. Only the first id whose column 4 equals the hero's level is
        // recorded.
        for (int i = levelThresholds[slot]; i < levelThresholds[slot + 1]; i++) {
            if (Fighter.getMagicInfoValue(i, 4) == levelReached) {
                found = i;
                break;
            }
        }
        if (found >= 0) {
            heroMagicIds[slot][heroMagicCount[slot]] = (byte) found;
            heroMagicCount[slot]++;
            return true;
        }
        return false;
    }

    /**
     * Fills the battle result lines for the given page.
     */
    public void buildResultPage(int kind) {
        resultLineCount = 0;
        if (kind == 0) {
            resultLines[resultLineCount++] = victory ? Game.getNormalString(battleEndTextIds[0]) : Game.getNormalString(battleEndTextIds[1]);
            for (int i = 0; i < 4; i++) {
                if (Fighter2.fighterSlots[i].hasLeveledUp()) {
                    // languageId 2 inserts spaces between text pieces and leaves out the level
                    // number.
                    if (languageId == 2) {
                        resultLines[resultLineCount++] = Fighter2.fighterSlots[i].name + " " + Game.getNormalString(133);
                    } else {
                        resultLines[resultLineCount++] = Fighter2.fighterSlots[i].name + Game.getNormalString(133) + Fighter2.fighterSlots[i].getCurLevel()
                                + Game.getNormalString(134);
                    }
                }
            }
        } else if (kind == 1) {
            // Gold is credited each time page 1 is built, so building it more than once per battle
            // pays the reward again.
            gold += goldReward;
            resultLines[resultLineCount++] = Game.getNormalString(119) + (languageId == 2 ? " " : "") + Game.getNormalString(73) + goldReward;
            for (int i = 0; i < 4; i++) {
                if (Fighter2.fighterSlots[i].alive) {
                    int team = getTeamHeroIndex(i);
                    resultLines[resultLineCount++] = Fighter2.fighterSlots[i].getName() + (languageId == 2 ? " " : "") + Game.getNormalString(119) + (languageId == 2 ? " " : "") + Game.getNormalString(72)
                            + battleExpGain[team];
                }
            }
        } else if (kind == 2) {
            for (int i = 0; i < droppedItemCount; i++) {
                String itemName = Fighter.getItemName(droppedItems[i]);
                resultLines[resultLineCount++] = Game.getNormalString(119) + (languageId == 2 ? " " : "") + Game.getNormalString(56) + " " + itemName;
            }
        } else if (kind == 3) {
            for (int i = 0; i < 4; i++) {
                if (Fighter2.fighterSlots[i].learnedMagic) {
                    int team = getTeamHeroIndex(i);
                    // Only the most recently learned magic is named, even if several were learned.
                    resultLines[resultLineCount++] = Fighter2.fighterSlots[i].getName() + (languageId == 2 ? " " : "") + Game.getNormalString(135) + " "
                            + Fighter.getMagicName(heroMagicIds[team][heroMagicCount[team] - 1]);
                }
            }
        }
        // Only four lines are visible at once. For example, 6 lines with a font height of 12 give
        // 4 * 14 + 24 = 80 pixels.
        resultBoxHeight = (resultLineCount > 4 ? 4 : resultLineCount) * (Game.largeFontHeight + 2) + 24;
        // A page's lines too wide for the screen start scrolling at x 12.
        resultMarqueeX = 12;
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
                heroLevelSum += Fighter2.fighterSlots[i].getCurLevel();
                heroExpSum += Fighter2.fighterSlots[i].getExpPoints();
            }
            int enemy = i + 4;
            if (Fighter2.fighterSlots[enemy].alive) {
                enemyLevelSum += Fighter2.fighterSlots[enemy].getCurLevel();
                enemyExpSum += Fighter2.fighterSlots[enemy].getExpPoints();
                goldReward += Fighter2.fighterSlots[enemy].getGoldDrop();
                enemyHpSum += Fighter2.fighterSlots[enemy].getHp();
                enemyCount++;
                int[] dropCandidates = Fighter.rollItemDrops(getFighter(enemy).infoIndex);
                if (dropCandidates != null) {
                    for (int j = 0; j < dropCandidates.length; j++) {
                        // Candidate ids below 3 are not drops; the rest are stored shifted down by
                        // 3. droppedItems must have room for every candidate of up to four
                        // enemies.
                        int dropId = dropCandidates[j] - 3;
                        if (dropId >= 0) {
                            droppedItems[droppedItemCount++] = dropId;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the current result page.
     */
    public static void setResultPage(int page) {
        resultPage = page;
    }

    /**
     * Maps a party slot to its index in the hero tables.
     */
    public static int getTeamHeroIndex(int index) {
        if (index >= 0 && index <= Fighter2.activeSlots.length) {
            if (index == 0) {
                return 0;
            }
            // Slot 0 always maps to hero 0, and slot k maps to fightSlots[k - 1] + 1. For example,
            // a fightSlots[0] of 2 sends slot 1 to hero 3. The upper bound is inclusive because of
            // this shift by one.
            return Fighter2.activeSlots[index - 1] + 1;
        }
        // Out-of-range slots are logged and give -1.
        Game.logMessage("getTeamHeroIndex() index: " + index);
        return -1;
    }

    /**
     * Resets the per-battle state left by the previous fight: the command mode, the turn step,
     * the victory flag and the result page.
     */
    public static void startBattle() {
        setBattleMode(-1);
        setBattleState(0);
        victory = false;
        resultPage = 0;
    }

    /**
     * Switches the battle input state and sets up its menu.
     */
    public static void setBattleMode(int state) {
        battleMode = state;
        clearSoftKeyMarks();
        switch (state) {
            case -1:
                // States -1, 1, 2 and 4 reserve the full screen height, while state 0 leaves room
                // for the command bar.
                reserveSlot(Game.screenHeight);
                break;
            case 0:
                setFocusIndex(activeUnit);
                pushSoftKeyMarks(-1, 1);
                reserveSlot(Game.screenHeight - dialogPanelHeight);
                break;
            case 1:
                setCaption(battleListKind, listEntryIds[listCursor], 6);
                nextTargetIndex = -1;
                pushSoftKeyMarks(-1, 1);
                reserveSlot(Game.screenHeight);
                break;
            case 2:
            case 4:
                setFocusIndex(markedSlot);
                pushSoftKeyMarks(-1, 1);
                reserveSlot(Game.screenHeight);
                break;
            case 6:
                levelRowY = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Opens the command menu for one side.
     */
    public static void startSideTurn(int side) {
        actingSide = side;
        if (side == 0) {
            selectFighter(Fighter2.firstAliveInRow(0));
        } else {
            selectActiveFighter(Fighter2.firstAliveInRow(1));
            levelRowY = 0;
        }
        levelRowY = 0;
        setBattleState(3);
    }

    /**
     * Tries to flee from the battle.
     */
    public void attemptEscape() {
        // When escape is not allowed, the hero's turn is not used.
        if (!canEscape) {
            showCenterMessage(63);
            return;
        }
        int luck = getFighter(activeUnit).getLuck();
        int speedSum = 0;
        int count = 0;
        for (int i = 4; i < 8; i++) {
            Fighter foe = getFighter(i);
            if (foe.alive) {
                speedSum += foe.getSpeed();
                count++;
            }
        }
        // The threshold uses the average speed of living enemies in slots 4 to 7. The roll must be
        // below it to flee.
        int threshold = Fighter.calcEscapeChance(luck, speedSum / count);
        int roll = Game.randomBelow(100);
        // The hero's turn is used whether or not the escape works.
        setBattleMode(6);
        getFighter(activeUnit).setActed(true);
        if (roll < threshold) {
            showCenterMessage(escapeTextIds[0]);
            escaped = true;
        } else {
            showCenterMessage(escapeTextIds[1]);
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
                    activeUnit = Fighter2.prevAttackSlot(activeUnit);
                    selectFighter(activeUnit);
                    break;
                }
                if (Game.isKeyPressed(8)) {
                    activeUnit = Fighter2.nextAttackSlot(activeUnit);
                    selectFighter(activeUnit);
                    break;
                }
                if (Game.isKeyPressed(16) && !getFighter(activeUnit).hasActed) {
                    setBattleMode(0);
                }
                break;
            case 0:
                // Commands are ignored until battlePhase reaches 3.
                if (battlePhase != 3) {
                    return;
                }
                if (Game.isKeyPressed(64)) {
                    setBattleMode(-1);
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
                            effectType = 0;
                            nextTargetIndex = -1;
                            attackerIndex = activeUnit;
                            selectActiveFighter(Fighter2.firstAliveInRow(1));
                            setBattleMode(2);
                            break;
                        case 1:
                            loadBattleList(2, activeHeroIndex);
                            break;
                        case 2:
                            openMenu(0);
                            break;
                        case 3:
                            loadBattleList(0, activeHeroIndex);
                            if (listEntryCount <= 0) {
                                showCenterMessage(128);
                                return;
                            }
                            break;
                        case 4:
                            Fighter2.fighterSlots[activeUnit].setSpriteAction(5, true);
                            setBattleState(5);
                            Fighter2.fighterSlots[activeUnit].setActed(true);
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
                    listCursor = listCursor == 0 ? listEntryCount - 1 : listCursor - 1;
                    setCaption(battleListKind, listEntryIds[listCursor], 6);
                    break;
                }
                if (Game.isKeyPressed(8)) {
                    listCursor = (listCursor + 1) % listEntryCount;
                    setCaption(battleListKind, listEntryIds[listCursor], 6);
                    break;
                }
                if (Game.isKeyPressed(16)) {
                    if (battleListKind == 2) {
                        // A spell costing exactly the hero's MP is allowed.
                        if (Fighter.getMagicInfoValue(listEntryIds[listCursor], 1) > Fighter2.fighterSlots[activeUnit].getMp()) {
                            showCenterMessage(64);
                            return;
                        }
                        setMagicAction(listEntryIds[listCursor]);
                    } else {
                        int kind = Fighter.getItemInfoValue(listEntryIds[listCursor], 1);
                        // Only items of kind 1 or 2 can be used in battle.
                        if (kind != 1 && kind != 2) {
                            showCenterMessage(22);
                            return;
                        }
                        setItemAction(listEntryIds[listCursor]);
                    }
                    // Items with ids 23 to 25 need at least one party hero who is not active.
                    // Otherwise the message is shown and the list stays open.
                    if (battleListKind == 0 && isReviveCode(listEntryIds[listCursor] + 3) && !hasFallenHero()) {
                        showCenterMessage(65);
                        break;
                    }
                    markedSlot = Fighter2.firstAliveInRow(targetSide);
                    if (targetSide == 0) {
                        // Hero targeting starts its search from slot 3.
                        markedSlot = nextHeroTargetSlot(3, listEntryIds[listCursor]);
                    }
                    updateTargetIndex();
                    setBattleMode(4);
                    break;
                }
                if (Game.isKeyPressed(64)) {
                    setBattleMode(0);
                }
                break;
            case 2:
                if (Game.isKeyPressed(4)) {
                    selectActiveFighter(Fighter2.prevAliveSlot(markedSlot));
                    break;
                }
                if (Game.isKeyPressed(8)) {
                    selectActiveFighter(Fighter2.nextAliveSlot(markedSlot));
                    break;
                }
                if (Game.isKeyPressed(16)) {
                    if (markedSlot >= 0) {
                        int standX = Fighter2.fighterSlots[markedSlot].getSideX(1);
                        int posY = Fighter2.fighterSlots[markedSlot].getPosY();
                        critTier = Fighter.rollSpecial();
                        if (critTier > 0) {
                            startFlash();
                        }
                        Fighter2.fighterSlots[activeUnit].moveTo(markedSlot, standX, posY, 6, true);
                        setBattleMode(3);
                        setBattleState(4);
                        Fighter2.fighterSlots[activeUnit].setActed(true);
                    }
                    break;
                }
                if (Game.isKeyPressed(64)) {
                    setBattleMode(0);
                    setFocusIndex(activeUnit);
                }
                break;
            case 4:
                if (Game.isKeyPressed(4)) {
                    // Hero targets move through prevHeroTargetSlot and nextHeroTargetSlot, so items
                    // 23 to 25 step between fallen slots rather than living ones. Enemy targets
                    // step between living slots.
                    selectActiveFighter(markedSlot < 4 ? prevHeroTargetSlot(markedSlot, listEntryIds[listCursor]) : Fighter2.prevAliveSlot(markedSlot));
                    updateTargetIndex();
                    break;
                }
                if (Game.isKeyPressed(8)) {
                    selectActiveFighter(markedSlot < 4 ? nextHeroTargetSlot(markedSlot, listEntryIds[listCursor]) : Fighter2.nextAliveSlot(markedSlot));
                    updateTargetIndex();
                    break;
                }
                if (Game.isKeyPressed(16)) {
                    if (actionKind == 1) {
                        castMagic(listEntryIds[listCursor], activeUnit, markedSlot);
                        int cost = Fighter.getMagicInfoValue(listEntryIds[listCursor], 1);
                        Fighter2.fighterSlots[activeUnit].addMp(-cost, true);
                    } else {
                        useBattleItem(listEntryIds[listCursor], activeUnit, markedSlot);
                    }
                    Fighter2.fighterSlots[activeUnit].setActed(true);
                    break;
                }
                if (Game.isKeyPressed(64)) {
                    setBattleMode(1);
                }
                break;
            case 5:
                // The mask 48 tests two key bits at once, 16 and 32.
                if (Game.isKeyPressed(48)) {
                    switch (resultPage) {
                        case 0:
                            if (victory) {
                                resultPage++;
                                buildResultPage(resultPage);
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
                    if (resultLineCount > 4) {
                        resultScrollTop++;
                        // The scroll stays between 0 and resultLineCount - 4; with 6 lines it stops
                        // at 2.
                        if (resultScrollTop + 4 > resultLineCount) {
                            resultScrollTop = resultLineCount - 4;
                        }
                    }
                    break;
                }
                if (Game.isKeyPressed(4)) {
                    resultScrollTop--;
                    if (resultScrollTop < 0) {
                        resultScrollTop = 0;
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
    public void setMagicAction(int id) {
        actionType = Fighter.getMagicInfoValue(id, 0);
        effectType = Fighter.getMagicInfoValue(id, 5);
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
    public static boolean isReviveCode(int id) {
        return id >= 26 && id <= 28;
    }

    /**
     * Returns whether a party slot holds a hero that is not active.
     */
    public boolean hasFallenHero() {
        for (int i = 0; i < 4; i++) {
            Fighter fighter = getFighter(i);
            if (fighter.sprite != null && !fighter.alive) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the next hero slot to target with the selected action.
     */
    public static int nextHeroTargetSlot(int slot, int id) {
        if (actionKind == 2 && isReviveCode(id + 3)) {
            return Fighter2.nextFallenSlot(slot);
        }
        return Fighter2.nextAliveSlot(slot);
    }

    /**
     * Returns the previous hero slot to target with the selected action.
     */
    public static int prevHeroTargetSlot(int slot, int id) {
        if (actionKind == 2 && isReviveCode(id + 3)) {
            return Fighter2.prevFallenSlot(slot);
        }
        return Fighter2.prevAliveSlot(slot);
    }

    /**
     * Stores the type, target side and target scope of the selected item.
     */
    public void setItemAction(int id) {
        actionType = Fighter.getItemInfoValue(id, 0);
        // Column 3 stores the side counting from 1.
        targetSide = Fighter.getItemInfoValue(id, 3) - 1;
        selectedActionId = id;
        actionKind = 2;
        effectType = Fighter.getItemInfoValue(id, 4);
    }

    /**
     * Advances to the next non-empty result page and ends the battle after the last one.
     */
    public void nextPage() {
        resultScrollTop = 0;
        buildResultPage(resultPage + 1);
        resultPage++;
        // Empty pages are skipped. Pages above 3 never produce lines, so moving on from page 3
        // always ends the fight.
        while (resultLineCount <= 0) {
            buildResultPage(resultPage + 1);
            resultPage++;
            if (resultPage > 3) {
                Fighter2.endFight();
                return;
            }
        }
    }

    /**
     * Performs the given magic from the attacker on the target and on any
     * further targets its scope covers.
     */
    public static void castMagic(int castMagicId, int attacker, int target) {
        effectId = castMagicId;
        activeEffectId = castMagicId;
        effectType = Fighter.getMagicInfoValue(castMagicId, 5);
        updateTargetIndex();
        // Enemy casters of magic types 0 and 1 retarget a random living fighter from row 1.
        if (attacker >= 4) {
            actionType = Fighter.getMagicInfoValue(castMagicId, 0);
            if (actionType == 1 || actionType == 0) {
                target = Fighter2.randomAliveInRow(1);
            }
        }
        magicAnimCode = Fighter.getMagicInfoValue(castMagicId, 6);
        if (magicAnimCode == 100 || magicAnimCode == 101) {
            effectAnimId = 106;
        } else {
            // Effect types other than 100 and 101 map to animation ids from 88 upward; for
            // example, type 3 gives 90. applyEffect treats ids of 88 and above as sprite effects.
            effectAnimId = magicAnimCode - 1 + 88;
        }
        attackerIndex = attacker;
        hitAnimId = Fighter.getMagicInfoValue(castMagicId, 7) - 1;
        effectTurns = Fighter.getMagicInfoValue(castMagicId, 3);
        Fighter fighter = Fighter2.fighterSlots[target];
        Fighter2.fighterSlots[attacker].moveTo(target, fighter.getPosX(), fighter.getPosY(), 4, target >= 4);
        // A scope above 2 hits every living member of the target's side, slots 0 to 3 or 4 to 7.
        if (effectType > 2) {
            int first = target < 4 ? 0 : 4;
            for (int i = 0; i < 4; i++) {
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
                if (effectType == 2) {
                    int partner = Fighter2.nextAliveSlot(target);
                    if (partner >= 0 && partner != target) {
                        applyEffect(attacker, partner, effectAnimId, hitAnimId);
                    }
                }
            } else if (nextTargetIndex >= 0 && getFighter(nextTargetIndex).alive && nextTargetIndex != markedSlot) {
                applyEffect(attacker, nextTargetIndex, effectAnimId, hitAnimId);
            }
        }
        setBattleState(4);
        setBattleMode(3);
        // These are cleared only after every applyEffect call above, because those calls read
        // effectTurns and effectId.
        effectTurns = 0;
        activeEffectId = -1;
    }

    /**
     * Applies the current effect to one target; lasting effects are stored in
     * a status slot of the target.
     */
    public static void applyEffect(int attacker, int target, int effectAnim, int hitAnim) {
        if (!getFighter(target).alive) {
            return;
        }
        if (attacker < 0 || target < 0) {
            return;
        }
        // The flag is set before the animation calls and checked after them. If it is cleared, the
        // effect is skipped entirely.
        effectHit = true;
        attackerIndex = attacker;
        hitAnimId = hitAnim;
        Fighter fighter = Fighter2.fighterSlots[target];
        fighter.incomingMagicId = effectId;
        activeEffectId = effectId;
        if (effectAnim >= 88) {
            Game.createSprite(effectAnim, 0, fighter.getPosX(), fighter.getPosY() + 2, attacker, target, hitAnim, target < 4);
        } else if (hitAnim >= 0) {
            startHitAnim(hitAnim, attacker, target, true, 1);
        }
        if (!effectHit) {
            return;
        }
        // Effects lasting fewer than one turn take effect at once and use no status slot.
        if (effectTurns < 1) {
            applyItem(getFighter(target), effectId);
            setEffectStatusIcon(target);
            return;
        }
        // Magic of type 3 always takes status slot 0 and replaces whatever was there. Other types
        // take the first free slot from 1 to 4.
        if (Fighter.getMagicInfoValue(effectId, 0) != 3) {
            for (int i = 1; i < 5; i++) {
                if (fighter.slotIds[i] == -1) {
                    fighter.slotAttackers[i] = attacker;
                    fighter.slotIds[i] = effectId;
                    fighter.slotEffectAnims[i] = effectAnim;
                    fighter.slotHitAnims[i] = hitAnim;
                    fighter.slotCharges[i] = effectTurns;
                    // This is 0 when caster and target are on the same side (both below 4, or both
                    // 4 and up), and 1 otherwise.
                    fighter.slotPending[i] = attacker < 4 && target < 4 || attacker >= 4 && target >= 4 ? 0 : 1;
                    // effectStatusSlot records the slot used, so applyItem below can tie the
                    // effect's stat change to it. When slots 1 to 4 are all taken, nothing is
                    // stored, effectStatusSlot stays -1, and the effect below is still applied.
                    effectStatusSlot = i;
                    break;
                }
            }
        } else {
            fighter.slotAttackers[0] = attacker;
            fighter.slotIds[0] = effectId;
            fighter.slotEffectAnims[0] = effectAnim;
            fighter.slotHitAnims[0] = hitAnim;
            fighter.slotCharges[0] = effectTurns;
            fighter.slotPending[0] = attacker < 4 && target < 4 || attacker >= 4 && target >= 4 ? 0 : 1;
            effectStatusSlot = 0;
        }
        if (Fighter.getMagicInfoValue(effectId, 0) == 2) {
            startFlash();
        }
        applyItem(getFighter(target), effectId);
        setEffectStatusIcon(target);
    }

    /**
     * Starts a screen flash lasting 20 frames.
     */
    public static void startFlash() {
        flashFrames = 20;
    }

    /**
     * Fills the screen with black while the flash is running.
     */
    public void renderFlash() {
        // Each call draws one black frame and counts flashFrames down by one.
        if (flashFrames > 0) {
            resetClip(screenGraphics);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            flashFrames--;
        }
    }

    /**
     * Applies effect id itemId to the fighter. effectStatusSlot, when it is not negative, is stored
     * in effectOwnerSlots so a later cure can find the slot. It is always reset to -1 on return,
     * including when itemId is negative.
     */
    public static void applyItem(Fighter fighter, int itemId) {
        if (effectStatusSlot < 0) {
            Game.logMessage("========================================== bountIndex: "
                    + effectStatusSlot);
        }
        int skillId = itemId;
        if (skillId < 0) {
            effectStatusSlot = -1;
            return;
        }
        switch (skillId) {
            case 0:
                fighter.addHp(30 * fighter.getMaxHp() / 100);
                break;
            case 6:
            case 7:
                fighter.restoreAction();
                fighter.ableToAct = false;
                if (effectStatusSlot >= 0) {
                    fighter.effectOwnerSlots[8] = effectStatusSlot;
                }
                break;
            case 8:
                fighter.restoreAction();
                int hpLossPct = 5;
                if (!Fighter.isMonsterId(fighter.sprite.action)) {
                    hpLossPct = 10;
                }
                // Takes 5% of max HP when the sprite action is a monster id, otherwise 10%. With
                // maxHp 200 that is 10 or 20.
                fighter.takeDamage(hpLossPct * fighter.getMaxHp() / 100);
                break;
            case 9:
                fighter.restoreAction();
                // The damage percentages are read by the damage code. Negative physDamageCutPct
                // and magicDamageCutPct make the target take 50% more physical and magic damage. The
                // positive values in cases 24 and 25 halve it.
                fighter.physDamageCutPct = -50;
                fighter.magicDamageCutPct = -50;
                if (effectStatusSlot >= 0) {
                    fighter.effectOwnerSlots[1] = effectStatusSlot;
                    fighter.effectOwnerSlots[3] = effectStatusSlot;
                }
                break;
            case 13:
                fighter.restoreAction();
                // Halves speed through a negative bonus. Speed 37 gives -18, because the shift
                // rounds down.
                fighter.speedBonus = -(fighter.speed >> 1);
                if (effectStatusSlot >= 0) {
                    fighter.effectOwnerSlots[4] = effectStatusSlot;
                }
                break;
            case 16:
                fighter.addHp(30 * fighter.getMaxHp() / 100);
                break;
            case 18:
                fighter.physDamageUpPct = 20;
                if (effectStatusSlot >= 0) {
                    fighter.effectOwnerSlots[0] = effectStatusSlot;
                }
                break;
            case 20:
                fighter.magicDamageUpPct = 20;
                if (effectStatusSlot >= 0) {
                    fighter.effectOwnerSlots[2] = effectStatusSlot;
                }
                break;
            case 24:
                fighter.physDamageCutPct = 50;
                if (effectStatusSlot >= 0) {
                    fighter.effectOwnerSlots[1] = effectStatusSlot;
                }
                break;
            case 25:
                fighter.magicDamageCutPct = 50;
                if (effectStatusSlot >= 0) {
                    fighter.effectOwnerSlots[3] = effectStatusSlot;
                }
                break;
            default:
                break;
        }
        effectStatusSlot = -1;
    }

    /**
     * Runs one skill or item on the fighter in slot targetSlot. skillId is usedItemId shifted by 3,
     * so usedItemId 2 lands on case 5. After any branch the used entry is removed from
     * bagCounts[0], and effectTurns and effectStatusSlot are cleared to -1, so neither value
     * outlives the call.
     */
    public static void useBattleItem(int usedItemId, int userSlot, int targetSlot) {
        Fighter fighter = getFighter(targetSlot);
        int skillId = usedItemId + 3;
        nextTargetIndex = -1;
        effectId = -1;
        effectType = 1;
        effectTurns = Fighter.getItemInfoValue(usedItemId, 5);
        boolean runEffect = true;
        switch (skillId) {
            case 5:
            case 6:
            case 7:
                // healPercents needs at least three entries: cases 5..7 read index 0..2, and
                // cases 8..10 reuse the same entries.
                fighter.addHp(healPercents[skillId - 5] * fighter.getMaxHp() / 100);
                break;
            case 8:
            case 9:
            case 10:
                fighter.addMp(healPercents[skillId - 8] * fighter.getMaxMp() / 100, true);
                break;
            case 11:
                // Skills that forward to castMagic set runEffect to false so applyEffect and the
                // state change below are not run a second time.
                castMagic(2, userSlot, targetSlot);
                runEffect = false;
                break;
            case 12:
                castMagic(3, userSlot, targetSlot);
                runEffect = false;
                break;
            case 13:
                castMagic(4, userSlot, targetSlot);
                runEffect = false;
                break;
            case 14:
                castMagic(5, userSlot, targetSlot);
                runEffect = false;
                break;
            case 15:
                // Cure branches only act when the matching effect is active. They reset the slot
                // that was recorded in effectOwnerSlots when the effect was added. Case 15 covers
                // both effect 6 and effect 8.
                if (fighter.hasEffect(6)) {
                    fighter.ableToAct = true;
                    fighter.clearSlot(0);
                    fighter.resetSlot(fighter.effectOwnerSlots[8]);
                    fighter.setStatusIcon(-1);
                }
                if (fighter.hasEffect(8)) {
                    fighter.clearSlot(0);
                    fighter.resetSlot(-1);
                    fighter.setStatusIcon(-1);
                }
                break;
            case 16:
                if (fighter.hasEffect(7)) {
                    fighter.clearSlot(0);
                    fighter.resetSlot(fighter.effectOwnerSlots[8]);
                    fighter.setStatusIcon(-1);
                }
                break;
            case 17:
                if (fighter.hasEffect(9)) {
                    fighter.clearSlot(0);
                    fighter.resetSlot(fighter.effectOwnerSlots[1]);
                    fighter.setStatusIcon(-1);
                }
                break;
            case 18:
                if (fighter.hasEffect(13)) {
                    fighter.clearSlot(0);
                    fighter.resetSlot(fighter.effectOwnerSlots[4]);
                    fighter.setStatusIcon(-1);
                }
                break;
            case 19:
                castMagic(24, userSlot, targetSlot);
                runEffect = false;
                break;
            case 20:
                castMagic(13, userSlot, targetSlot);
                runEffect = false;
                break;
            case 21:
                castMagic(10, userSlot, targetSlot);
                runEffect = false;
                break;
            case 22:
            case 23:
                // Raises max HP by 5% (case 22) or 10% (case 23) and adds the same amount to
                // attack. With maxHp 300 and case 23: 300*5*2/100 = 30.
                int gain = fighter.maxHp * 5 * (skillId - 22 + 1) / 100;
                fighter.maxHp += gain;
                fighter.addMaxHpBonus(gain);
                addFloatText(Game.getNormalString(7) + gain,
                        fighter.posX, fighter.posY, 0xff0000);
                break;
            case 24:
            case 25:
                gain = fighter.maxMp * 5 * (skillId - 24 + 1) / 100;
                fighter.maxMp += gain;
                fighter.addMaxMpBonus(gain);
                addFloatText(Game.getNormalString(7) + gain,
                        fighter.posX, fighter.posY, 0xff);
                break;
            case 26:
                recoverHpPercent(fighter, 30);
                restoreMpPercent(fighter, 30);
                break;
            case 27:
                recoverHpPercent(fighter, 60);
                restoreMpPercent(fighter, 60);
                break;
            case 28:
                recoverHpPercent(fighter, 100);
                restoreMpPercent(fighter, 100);
                break;
            case 29:
                addTimedEffect(fighter, 2, 9);
                fighter.doublePhysDamage = true;
                break;
            case 30:
                addTimedEffect(fighter, 2, 10);
                fighter.doubleMagicDamage = true;
                break;
            case 31:
                addTimedEffect(fighter, 2, 5);
                // Sets luck so that luck plus luckBonus adds up to 100.
                fighter.luck = 100 - fighter.luckBonus;
                fighter.evadesHits = true;
                break;
            case 32:
                addTimedEffect(fighter, 2, 6);
                fighter.magicImmune = true;
                break;
            case 33:
                addTimedEffect(fighter, 2, 7);
                fighter.absorbsDamage = true;
                break;
            default:
                break;
        }
        if (runEffect) {
            applyEffect(userSlot, markedSlot, 88, -1);
            setBattleState(4);
            setBattleMode(3);
        }
        bagCounts[0] = removeSlotCount(bagItems[0],
                bagItemCounts[0], bagCounts[0], usedItemId);
        effectTurns = -1;
        effectStatusSlot = -1;
    }

    public static void restoreMpPercent(Fighter fighter, int percent) {
        fighter.addMp(fighter.getMaxMp() * percent / 100, false);
    }

    /**
     * charges is the charge count. tickEffects decrements before it applies, so n charges give n-1
     * applications: 2 charges give one tick. ownerIndex also indexes effectOwnerSlots to remember
     * the slot. If slots 1..4 all hold charges, nothing is stored.
     */
    public static void addTimedEffect(Fighter fighter, int charges, int ownerIndex) {
        // slot 0 is never used for timed effects; take the first free one of 1..4
        for (int statusSlot = 1; statusSlot < 5; statusSlot++) {
            if (fighter.slotCharges[statusSlot] > 0) {
                continue;
            }
            fighter.slotAttackers[statusSlot] = activeUnit;
            fighter.slotEffectAnims[statusSlot] = 87;
            fighter.slotHitAnims[statusSlot] = 0;
            fighter.slotCharges[statusSlot] = charges;
            // Pending mode 0 puts the effect in the first pass of tickEffects.
            fighter.slotPending[statusSlot] = 0;
            if (ownerIndex >= 0 && ownerIndex < fighter.effectOwnerSlots.length) {
                fighter.effectOwnerSlots[ownerIndex] = statusSlot;
            }
            break;
        }
    }

    public static void recoverHpPercent(Fighter fighter, int percent) {
        fighter.alive = true;
        fighter.addHp(fighter.getMaxHp() * percent / 100);
        fighter.setSpriteAction(0, true);
        fighter.hasActed = true;
    }

    /**
     * targetSlot must be 0..7. hitKind 0 means a physical hit and anything else a magic hit. An
     * evadesHits target, or a failed evade roll, shows the text for string 66 and moves to battle
     * state 5 without dealing damage.
     */
    public static void startHitAnim(int hitAnim, int attackerSlot, int targetSlot, boolean targetBack, int hitKind) {
        Fighter striker;
        if (targetSlot < 0 || targetSlot >= 8 || hitAnim < 0) {
            Game.logMessage("bornHitAnim() error index: " + targetSlot);
            return;
        }
        effectHit = true;
        striker = getFighter(attackerSlot);
        Fighter defender = getFighter(targetSlot);
        if (defender.evadesHits) {
            effectHit = false;
            setBattleState(5);
            addFloatText(Game.getNormalString(66), getFighter(targetSlot).getPosX(),
                    getFighter(targetSlot).getPosY() - 40, 0xff0000);
            if (Fighter2.fighterSlots[attackerSlot].alive) {
                Fighter2.fighterSlots[attackerSlot].setSpriteAction(0, true);
            }
            return;
        }
        int magicType = Fighter.getMagicInfoValue(defender.incomingMagicId, 0);
        // The evade roll only applies in skill mode, when slots 0..3 hit slots 4..7 with a magic
        // hit whose magic type is 3. Magic info value 9 is subtracted from the evade chance before
        // it is compared with a roll in 0..99.
        if (inSkillMode && attackerSlot < 4 && targetSlot >= 4 && hitKind == 1 && magicType == 3) {
            int hitChance = Fighter.invertPercent(Fighter.calcEvade(
                    striker.getSpeed(), defender.getLuck()));
            if (hitChance - Fighter.getMagicInfoValue(defender.incomingMagicId, 9) < Game.randomBelow(100)) {
                effectHit = false;
                setBattleState(5);
                addFloatText(Game.getNormalString(66), getFighter(targetSlot).getPosX(),
                        getFighter(targetSlot).getPosY() - 40, 0xff0000);
                if (Fighter2.fighterSlots[attackerSlot].alive) {
                    Fighter2.fighterSlots[attackerSlot].setSpriteAction(0, true);
                }
                return;
            }
        }
        Fighter victim = Fighter2.fighterSlots[targetSlot];
        Game.createSprite(104, hitAnim, victim.getPosX(),
                victim.getPosY() + 1, attackerSlot, targetSlot, -1, targetBack);
        // Direction 5 keeps its pose. randomizeDamage treats the same direction as a
        // reduced-damage case.
        if (victim.sprite.direction != 5) {
            victim.setSpriteAction(2, true);
        }
        if (hitKind == 0) {
            applyAttackDamage(Fighter2.fighterSlots[attackerIndex], victim);
        } else {
            applyMagicDamage(victim);
        }
    }

    /**
     * Damage order: base, bonus percentage, randomizer, doubling for doublePhysDamage, target
     * physDamageCutPct reduction, then attacker physDamageUpPct increase. Every step truncates.
     * Example: base 80 with a 100% bonus, doublePhysDamage gives 160, physDamageCutPct 50 gives
     * 80, physDamageUpPct 20 gives 96.
     */
    public static void applyAttackDamage(Fighter striker, Fighter defender) {
        int attack = striker.getAttack();
        int damage = Fighter.calcDamage(attack, defender.getMagicAttack());
        damage = damage * critDamagePercents[critTier] / 100;
        if (critTier > 0) {
            String critText = Game.getNormalString(
                    critTier == 1 ? 130 : 131);
            String displayText = languageId == 2
                    ? Game.getNormalString(129) + critText
                    : critText + Game.getNormalString(129);
            // Subtracting the camera offset turns world coordinates into screen coordinates for
            // the float text.
            addFloatText(displayText, defender.getPosX() - Camera.viewX,
                    defender.getPosY() - Camera.viewY - 40, 0xff0000);
        }
        damage = randomizeDamage(defender, damage);
        if (striker.doublePhysDamage) {
            damage *= 2;
        }
        if (defender.physDamageCutPct != 0) {
            damage -= damage * defender.physDamageCutPct / 100;
        }
        if (striker.physDamageUpPct != 0) {
            damage += damage * striker.physDamageUpPct / 100;
        }
        int dealt;
        // A shield-absorbed hit returns before takeDamage, so the attacker gets no damage dealt and
        // no kill reward.
        if (absorbByShield(defender, damage)) {
            return;
        }
        dealt = defender.takeDamage(damage);
        // Damage dealt and kill reward (monster info value 37) go only to attackers whose sprite
        // action is not a monster id.
        if (!Fighter.isMonsterId(striker.sprite.action)) {
            striker.addDamageDealt(dealt);
            if (defender.getHp() <= 0) {
                int expReward = Fighter.getMonsterInfoValue(defender.infoIndex,
                        37);
                striker.killExp += expReward;
            }
        }
    }

    public static void setEffectStatusIcon(int targetSlot) {
        Fighter fighter = getFighter(targetSlot);
        if (activeEffectId < 0) {
            return;
        }
        switch (activeEffectId) {
            case 6:
            case 13:
                fighter.setStatusIcon(0);
                break;
            case 7:
                fighter.setStatusIcon(2);
                break;
            case 8:
                fighter.setStatusIcon(1);
                break;
            default:
                break;
        }
    }

    /**
     * Only magic type 2 deals damage. Other types, and a negative state, return silently. A
     * magicImmune target shows the text for string 66 and takes nothing.
     */
    public static void applyMagicDamage(Fighter fighter) {
        Game.logMessage("-- \u9b54\u6cd5\u4f24\u5bb3\u7edf\u8ba1 --");
        if (fighter.incomingMagicId < 0) {
            return;
        }
        if (Fighter.getMagicInfoValue(fighter.incomingMagicId, 0) != 2) {
            return;
        }
        if (fighter.magicImmune) {
            addFloatText(Game.getNormalString(66),
                    fighter.getPosX() - Camera.viewX,
                    fighter.getPosY() - Camera.viewY - 40, 0xff0000);
            return;
        }
        int casterPower = Fighter2.fighterSlots[attackerIndex].getDefense();
        int targetDef = fighter.getMagicDefense();
        int dmg = Fighter.calcMagicDamage(casterPower, targetDef, Fighter.getMagicInfoValue(fighter.incomingMagicId, 2));
        dmg = randomizeDamage(fighter, dmg);
        Fighter caster = Fighter2.fighterSlots[attackerIndex];
        if (caster.doubleMagicDamage) {
            dmg *= 2;
        }
        // Mirrors the physical path: target magicDamageCutPct reduces the damage, attacker
        // magicDamageUpPct increases it, both in percent.
        if (fighter.magicDamageCutPct != 0) {
            dmg -= dmg * fighter.magicDamageCutPct / 100;
        }
        if (caster.magicDamageUpPct != 0) {
            dmg += dmg * caster.magicDamageUpPct / 100;
        }
        if (absorbByShield(fighter, dmg)) {
            return;
        }
        int dealt = fighter.takeDamage(dmg);
        int casterAction = caster.sprite.action;
        if (caster.sprite == null) {
            return;
        }
        if (!Fighter.isMonsterId(casterAction)) {
            caster.addDamageDealt(dealt);
            if (fighter.getHp() <= 0) {
                int expReward = Fighter.getMonsterInfoValue(
                        fighter.infoIndex, 37);
                caster.killExp += expReward;
            }
        }
    }

    /**
     * An absorbsDamage fighter is healed by the full damage instead of losing HP. true tells the
     * caller to skip takeDamage.
     */
    public static boolean absorbByShield(Fighter fighter, int dmg) {
        if (fighter.absorbsDamage) {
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
     * Parameters are centre x, y and colour. The text is centred on x and
     * lives 30 frames. With all four slots busy, the text is dropped.
     */
    public static void addFloatText(String text, int midX, int baseY, int rgb) {
        for (int textSlot = 0; textSlot < 4; textSlot++) {
            if (floatTexts[textSlot] == null || floatTimer[textSlot] <= 0) {
                floatTexts[textSlot] = text;
                floatTimer[textSlot] = 30;
                floatX[textSlot] = midX - (Game.smallFont.stringWidth(text) >> 1);
                floatY[textSlot] = baseY;
                floatColor[textSlot] = rgb;
                break;
            }
        }
    }

    public void drawFloatTexts() {
        for (int textSlot = 0; textSlot < 4; textSlot++) {
            if (floatTimer[textSlot] <= 0) {
                continue;
            }
            // Timer and rise stop while the engine is frozen, so texts hold still behind message
            // boxes.
            if (!Game.isFrozen) {
                floatTimer[textSlot]--;
                floatY[textSlot]--;
            }
            // blink during the last frames
            if (floatTimer[textSlot] < 8 && floatTimer[textSlot] % 2 == 0) {
                continue;
            }
            resetClip(screenGraphics);
            Game.drawOutlinedText(
                    floatTexts[textSlot], screenGraphics, floatX[textSlot], floatY[textSlot],
                    floatColor[textSlot], 0xffffff, 0xffffff, 20);
        }
    }

    public static void updateTargetIndex() {
        if (effectType == 2) {
            nextTargetIndex = Fighter2.nextAliveSlot(markedSlot);
        }
    }

    /**
     * Only one box can be open: messageBoxOpen blocks a second call until the box is closed. The box
     * is text width + 10 wide and centred. Screen 240 with text 100 gives width 110 and x 65.
     */
    public static void showCenterMessage(int msgIdx) {
        if (Game.screenWidth < 100) {
            engine.updateScreenSize();
        }
        if (messageBoxOpen) {
            return;
        }
        messageCount = 1;
        messageBoxHeight = Game.smallFontHeight + 24;
        messageBoxOpen = true;
        Game.isFrozen = true;
        messageLines[0] = Game.getNormalString(msgIdx);
        messageBoxWidth = Game.smallFont.stringWidth(messageLines[0]) + 10;
        messageBoxX = Game.screenWidth - messageBoxWidth >> 1;
        messageBoxY = Game.screenHeight - messageBoxHeight >> 1;
        messageScroll = 0;
    }

    /**
     * Lines must be added in index order, since messageCount becomes lineIdx + 1. The box height
     * stops growing after four lines, and later lines are reached by shopScreenOpen. The width only
     * ever widens.
     */
    public static void addMessageLine(String line, int lineIdx) {
        if (Game.screenWidth < 100) {
            engine.updateScreenSize();
        }
        messageBoxOpen = true;
        Game.isFrozen = true;
        messageLines[lineIdx] = line;
        if (lineIdx < 4) {
            messageBoxHeight = Game.smallFontHeight + 24 + lineIdx * (Game.smallFontHeight + 2);
        }
        int width = Game.smallFont.stringWidth(line) + 10;
        if (messageBoxWidth < width) {
            messageBoxWidth = width;
        }
        messageBoxX = Game.screenWidth - messageBoxWidth >> 1;

        // Lines wider than the screen minus 6 are flagged in messageRead and get colour 8.
        if (Game.screenWidth - 6 < width) {
            messageRead[lineIdx] = true;
            messageColor[lineIdx] = 8;
        } else {
            messageRead[lineIdx] = false;
        }
        messageBoxY = Game.screenHeight - messageBoxHeight >> 1;
        messageCount = lineIdx + 1;
        messageScroll = 0;
    }

    public void drawMessageBox() {
        if (messageBoxOpen) {
            drawFrame(screenGraphics, 2, messageBoxX, messageBoxY, messageBoxWidth + 12, messageBoxHeight);
            messageTextTop = messageBoxY + 12;
            int k = messageTextTop;
            // room for four lines
            int clipHeight = (Game.smallFontHeight + 2) << 2;
            cutsceneTimer = k + clipHeight;
            screenGraphics.setClip(0, k, Game.screenWidth, clipHeight);
            for (int j = 0; j < 4; j++) {
                if (messageScroll + j < messageCount) {
                    Game.drawText(messageLines[messageScroll + j],
                            screenGraphics, messageBoxX + 4, k, 0xff00, 20);
                    k += Game.smallFontHeight + 2;
                }
            }

            // Arrows show that more lines lie below or above the visible window.
            if (messageCount > 4 + messageScroll) {
                drawArrow(screenGraphics, 1, 11706729, Game.halfScreenWidth, messageBoxY + messageBoxHeight - 10);
            }
            if (messageScroll > 0) {
                drawArrow(screenGraphics, 0, 11706729, Game.halfScreenWidth, messageBoxY + 5);
            }
        }
    }

    /**
     * Resets actionStep, so timed waits count frames from the last state change. Every state other
     * than 0 counts as skill mode. State 4 also reserves a slot.
     */
    public static void setBattleState(int newState) {
        battlePhase = newState;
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

    public static boolean isFightLevel(int level) {
        // The fight levels are 48 to 52, the codes of the characters '0' through '4'.
        return level >= '0' && level <= '4';
    }

    public void showBattleResult(boolean autoMode) {
        setBattleMode(5);
        victory = autoMode;
        if (autoMode) {
            awardBattleRewards();
            queueSound(3, 1);
        }
        resultScrollTop = 0;
        setResultPage(0);
        buildResultPage(resultPage);
    }

    /**
     * actingSide selects the side (0 = slots 0..3, 1 = slots 4..7). The acting side's mode 0 slots
     * tick first, then the other side's mode 1 slots. Any applied effect leads to state 1, which
     * waits 30 frames. Otherwise state 2 continues at once.
     */
    public void tickEffects() {
        boolean anyApplied = false;
        // first the pending mode 0 slots of the acting side, then the mode 1 slots of the other side
        int sideBase = actingSide == 0 ? 0 : 4;
        effectId = -1;
        int sideSize = 4;
        for (int i = 0; i < sideSize; i++) {
            int unit = i + sideBase;
            if (!Fighter2.fighterSlots[unit].alive) {
                continue;
            }
            for (int statusSlot = 0; statusSlot < 5; statusSlot++) {
                if (Fighter2.fighterSlots[unit].slotPending[statusSlot] != 0) {
                    continue;
                }
                if (Fighter2.fighterSlots[unit].slotCharges[statusSlot] >= 1) {
                    Fighter2.fighterSlots[unit].slotCharges[statusSlot]--;
                    if (Fighter2.fighterSlots[unit].slotCharges[statusSlot] >= 1) {
                        effectId = Fighter2.fighterSlots[unit].slotIds[statusSlot];
                        applyEffect(Fighter2.fighterSlots[unit].slotAttackers[statusSlot], unit,
                                Fighter2.fighterSlots[unit].slotEffectAnims[statusSlot],
                                Fighter2.fighterSlots[unit].slotHitAnims[statusSlot]);
                        anyApplied = true;
                    }
                    if (Fighter2.fighterSlots[unit].slotCharges[statusSlot] == 0) {
                        Fighter2.fighterSlots[unit].clearSlot(statusSlot);
                    }
                }
                // Slots out of charges are reset even when they were already empty.
                if (Fighter2.fighterSlots[unit].slotCharges[statusSlot] <= 0) {
                    Fighter2.fighterSlots[unit].resetSlot(statusSlot);
                }
            }
        }
        sideBase = actingSide == 0 ? 4 : 0;
        for (int k1 = 0; k1 < sideSize; k1++) {
            int unit = k1 + sideBase;
            if (!Fighter2.fighterSlots[unit].alive) {
                continue;
            }
            for (int statusSlot = 0; statusSlot < 5; statusSlot++) {
                if (Fighter2.fighterSlots[unit].slotPending[statusSlot] != 1) {
                    continue;
                }
                if (Fighter2.fighterSlots[unit].slotCharges[statusSlot] >= 1) {
                    Fighter2.fighterSlots[unit].slotCharges[statusSlot]--;
                    if (Fighter2.fighterSlots[unit].slotCharges[statusSlot] >= 1) {
                        effectId = Fighter2.fighterSlots[unit].slotIds[statusSlot];
                        applyEffect(Fighter2.fighterSlots[unit].slotAttackers[statusSlot], unit,
                                Fighter2.fighterSlots[unit].slotEffectAnims[statusSlot],
                                Fighter2.fighterSlots[unit].slotHitAnims[statusSlot]);
                        anyApplied = true;
                    }
                    if (Fighter2.fighterSlots[unit].slotCharges[statusSlot] == 0) {
                        Fighter2.fighterSlots[unit].clearSlot(statusSlot);
                    }
                }
                if (Fighter2.fighterSlots[unit].slotCharges[statusSlot] <= 0) {
                    Fighter2.fighterSlots[unit].resetSlot(statusSlot);
                }
            }

        }

        if (anyApplied) {
            setBattleState(1);
        } else {
            setBattleState(2);
        }
    }

    public void resetGroupFighters() {
        int sideBase = actingSide * 4;
        for (int j = 0; j < 4; j++) {
            int unit = j + sideBase;
            if (Fighter2.fighterSlots[unit].alive) {
                Fighter2.fighterSlots[unit].setSpriteAction(0, true);
            }
        }
    }

    /**
     * Row 1 is checked first, so when both rows are empty showBattleResult(true) wins.
     */
    public boolean checkBattleOver() {
        if (!Fighter2.rowHasAlive(1)) {
            showBattleResult(true);
            return true;
        }
        if (!Fighter2.rowHasAlive(0)) {
            showBattleResult(false);
            return true;
        }
        return false;
    }

    public void handleCommandState() {
        // State 4 times out into state 5 after 30 frames.
        if (battlePhase == 4 && actionStep > 30) {
            setBattleState(5);
        }
        switch (actingSide) {
            case 0:
                if (battlePhase == 3) {
                    canFighterAct(activeUnit);
                } else if (battlePhase == 5) {
                    if (!checkBattleOver()) {
                        if (Fighter2.fighterSlots[activeUnit].sprite.direction != 5) {
                            Fighter2.fighterSlots[activeUnit].setSpriteAction(0, true);
                        }
                        int nextSlot = Fighter2.nextAttackSlot(activeUnit);
                        if (nextSlot >= 0) {
                            selectFighter(nextSlot);
                            setBattleMode(-1);
                            setBattleState(3);
                        } else {
                            startSideTurn(1);
                            setBattleState(0);
                            resetGroupFighters();
                        }
                    }
                }
                break;
            case 1:
                if (battlePhase == 3) {
                    if (!canFighterAct(markedSlot)) {
                        return;
                    }
                    int targetSlot = Fighter2.randomAliveInRow(0);
                    int magicId = Fighter.pickMonsterMagic(Fighter2.fighterSlots[markedSlot].infoIndex);
                    attackerIndex = markedSlot;
                    if (magicId >= 0) {
                        addFloatText(Fighter.getMagicName(magicId),
                                Fighter2.fighterSlots[markedSlot].getPosX() - Camera.viewX,
                                Fighter2.fighterSlots[markedSlot].getPosY() - Camera.viewY - 40, 0xff0000);
                        castMagic(magicId, markedSlot, targetSlot);
                    } else {
                        // A physical attack moves the attacker to 70 pixels left of the target.
                        // critTier is rolled here and indexes critDamagePercents later.
                        int dstX = Fighter2.fighterSlots[targetSlot].getPosX() - 70;
                        int dstY = Fighter2.fighterSlots[targetSlot].getPosY();
                        critTier = Fighter.rollSpecial();
                        Fighter2.fighterSlots[markedSlot].moveTo(targetSlot, dstX, dstY, 1, true);
                    }
                    setBattleMode(3);
                    setBattleState(4);
                    actionStep = 0;
                } else if (battlePhase == 5) {
                    if (!checkBattleOver()) {
                        Fighter2.fighterSlots[markedSlot].setSpriteAction(0, true);
                        int nextSlot = Fighter2.nextAttackSlot(markedSlot);
                        // A lower or equal next slot means every fighter in slots 4..7 has acted.
                        // The round then ends and control returns to slot 0..3 selection.
                        if (nextSlot > markedSlot) {
                            selectActiveFighter(nextSlot);
                            setBattleState(3);
                        } else {
                            setBattleMode(-1);
                            resetFighterStates();
                            startSideTurn(0);
                            selectFighter(Fighter2.firstAliveInRow(0));
                            canFighterAct(activeUnit);
                            setBattleState(0);
                            resetGroupFighters();
                            Fighter2.fightRound++;
                            // A pending boss fight ends itself once six rounds have passed.
                            if (bossPending && Fighter2.fightRound >= 6) {
                                victory = true;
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
            Fighter2.fighterSlots[i].setActed(false);
        }
    }

    /**
     * A negative index only logs and returns false. Otherwise, a fighter that is not ableToAct or
     * hasActed already makes the whole turn jump to state 5.
     */
    public boolean canFighterAct(int slotIndex) {
        if (slotIndex < 0) {
            Game.logMessage("checkFighterCanAction() index: " + slotIndex);
            return false;
        }
        if (getFighter(slotIndex).ableToAct
                && !getFighter(slotIndex).hasActed) {
            return true;
        } else {
            setBattleState(5);
            return false;
        }
    }

    /**
     * All eight fighters animate every frame, even while battleMode 5 pauses the turn gameState. Mode
     * 6 waits 10 frames for the message, then ends the fight or resumes at state 5.
     */
    public void updateBattle() {
        for (int i = 0; i < 8; i++) {
            Fighter2.fighterSlots[i].updateAction();
        }

        if (battleMode != 5) {
            if (battleMode == 6) {
                if (actionStep > 10) {
                    if (escaped) {
                        Fighter2.endFight();
                    } else {
                        setBattleState(5);
                        setBattleMode(3);
                    }
                    messageBoxOpen = false;
                }
            } else {
                switch (battlePhase) {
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
    public static Fighter getFighter(int slotIndex) {
        if (slotIndex >= 0 && slotIndex < Fighter2.fighterSlots.length) {
            return Fighter2.fighterSlots[slotIndex];
        } else {
            Game.logMessage("getFighter() index: " + slotIndex);
            return null;
        }
    }

    public static void selectFighter(int slotIndex) {
        activeUnit = slotIndex;
        activeHeroIndex = getTeamHeroIndex(activeUnit);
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
        markedSlot = slotIndex;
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
        captionText = Game.getNormalString(144)
                + Fighter2.fighterSlots[slotIndex].curLevel + "  " + Fighter2.fighterSlots[slotIndex].name;
        captionWidth = Game.smallFont.stringWidth(captionText);
        // A caption wider than the screen minus 12 falls back to halfScreenWidth. Otherwise it is
        // centred: screen 240 with caption 100 gives x 70.
        captionX = captionWidth > Game.screenWidth - 12
                ? Game.halfScreenWidth
                : Game.screenWidth - captionWidth >> 1;
    }

    /**
     * Builds the one-line caption for an entry. entryKind 2 reads magic text, 0 reads item text,
     * and 1 reads weapon text with the owner name and cost appended. A negative index always ends
     * with an empty caption.
     */
    public static void setCaption(int entryKind, int index, int margin) {
        if (entryKind == 2)
            captionText = Fighter.getMagicInfo(index);
        else if (entryKind == 0)
            captionText = Fighter.getItemFunction(index);
        else if (entryKind == 1) {
            String ownerSuffix = "";
            if (index >= 0) {
                int cost = Fighter.getWeaponInfoValue(index, 3);
                ownerSuffix = "(" + Fighter.nameTable[Fighter.getWeaponInfoValue(index, 1)] + " ," + Game.getNormalString(132) + ": " + cost + ")";
            }
            captionText = Fighter.getWeaponFunction(index) + ownerSuffix;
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
        Game.drawTransformedImage(Game.halfScreenWidth, offset, imageWidths[19], imageHeights[19], 0, 0, frameImages[19], g, 1);
        drawToast(6, offset, Game.screenWidth - 12);
    }

    public void drawPanel(Graphics g, int offset) {
        // The panel is drawn only in the battle states that isFightLevel accepts.
        if (!isFightLevel(levelId))
            return;
        resetClip(g);
        Game.drawImageAt(frameImages[18], Game.halfScreenWidth, offset + 3, 17, g);
        // Each gradient row is drawn twice: once down from the top edge and once up from the
        // bottom edge at offset + dialogPanelHeight.
        for (int i4 = 0; i4 < paletteSize; i4++) {
            g.setColor(paletteColors[i4]);
            g.drawLine(0, offset + i4, Game.screenWidth, offset + i4);
            g.drawLine(0, offset + dialogPanelHeight - i4, Game.screenWidth, offset + dialogPanelHeight - i4);
        }
        drawGauge(g, 0, 0, offset, dialogPanelHeight, Fighter2.fighterSlots[currentFighter].getHp(), Fighter2.fighterSlots[currentFighter].getMaxHp());
        drawGauge(g, 1, Game.screenWidth - 19 - 1, offset, dialogPanelHeight, Fighter2.fighterSlots[currentFighter].getMp(), Fighter2.fighterSlots[currentFighter].getMaxMp());
        commandIconWidth = imageWidths[27];
        // The icon image is a vertical strip of six equal frames.
        iconHeight = imageHeights[27] / 6;
        panelLeft = Game.halfScreenWidth;
        panelTopY = 22 + offset;
        // Six icons sit in a 3 x 2 grid, 36 px apart across and 18 px down. Icon i uses frame i of
        // the strip.
        for (int i4 = 0; i4 < 6; i4++)
            Game.drawImageClipped(panelLeft + (i4 % 3) * 36, panelTopY + (i4 / 3) * 18, commandIconWidth, iconHeight, 0, iconHeight * i4, frameImages[27], g);
        drawSlotIcon(g, getTeamHeroIndex(currentFighter), 20, offset + 4);
        if (languageId != 2)
            drawNameBanner(g, getTeamHeroIndex(currentFighter), Game.halfScreenWidth - 4 - getUnitWidth(0), offset + 6);
        int levelX = 19;
        int levelY = (offset + dialogPanelHeight) - 8 - imageHeights[6];
        Game.drawImageAt(frameImages[6], levelX, levelY, 20, g);
        Game.drawDigits(Fighter2.fighterSlots[currentFighter].getCurLevel(), levelX + imageWidths[6] + 4, levelY + 4, imageWidths[9] / 13, 1, 0, frameImages[9], g, 0);
        if (battleMode == 0) {
            // Alternates 0 and 1 each frame, so the hover box shifts by 1 px and shrinks by 2 px
            // to make it pulse.
            int pulse = blinkCounter % 2;
            int hoverX = (panelLeft + (commandCursor % 3 * 36)) - 6 + pulse;
            int hoverY = (panelTopY + (commandCursor / 3 * 18)) - 4 + pulse;
            int hoverW = (commandIconWidth + 12) - (pulse << 1);
            int hoverH = (iconHeight + 8) - (pulse << 1);
            if (battlePhase == 3) {
                // One corner image, redrawn with transform codes 1, 2 and 4 at the other three
                // corners of the box.
                Game.drawImageClipped(hoverX, hoverY, imageWidths[5], imageWidths[5], 0, 0, frameImages[5], g);
                Game.drawTransformedImage((hoverX + hoverW) - imageWidths[5], hoverY, imageWidths[5], imageWidths[5], 0, 0, frameImages[5], g, 1);
                Game.drawTransformedImage(hoverX, (hoverY + hoverH) - imageHeights[5], imageWidths[5], imageWidths[5], 0, 0, frameImages[5], g, 2);
                Game.drawTransformedImage((hoverX + hoverW) - imageWidths[5], (hoverY + hoverH) - imageHeights[5], imageWidths[5], imageWidths[5], 0, 0, frameImages[5], g, 4);
            }
        }
        if (battleMode == 0 || battleMode == -1) {
            if (battlePhase == 3)
                drawFighter(g, activeUnit);
        } else if (battleMode == 2 || battleMode == 4) {
            if (effectType > 2) {
                // A markedSlot of 4 or more picks slots 4 to 7, otherwise slots 0 to 3. Only live
                // fighters in that half are drawn.
                int base = markedSlot >= 4 ? 4 : 0;
                for (int n = 0; n < 4; n++) {
                    int slot = n + base;
                    if (Fighter2.fighterSlots[slot].alive)
                        drawFighter(g, slot);
                }

            } else {
                // A negative markedSlot or nextTargetIndex means there is no fighter to mark.
                if (markedSlot >= 0)
                    drawFighter(g, markedSlot);
                if (nextTargetIndex >= 0)
                    drawFighter(g, nextTargetIndex);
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
                selectCategory(category);
                break;

            case 1:
                loadSlotNames(index);
                listEntryCount = 4;
                break;

            case 2:
                // listEntryIds shares the row in heroMagicIds, so listEntryNames must hold at least
                // heroMagicCount[index] entries.
                listEntryIds = heroMagicIds[index];
                listEntryCount = heroMagicCount[index];
                listEntryAmounts = new int[listEntryCount];
                for (int i4 = 0; i4 < listEntryCount; i4++) {
                    listEntryNames[i4] = Fighter.getMagicName(listEntryIds[i4]);
                    listEntryAmounts[i4] = Fighter.getMagicInfoValue(listEntryIds[i4], 1);
                }

                break;
        }
        if (listEntryIds != null)
            setCaption(type, listEntryIds[0], 28);
    }

    /**
     * Seeds each of the four lists with its first id, levelThresholds[t], and a count of 1.
     */
    public static void initMagicLists() {
        for (int i4 = 0; i4 < 4; i4++) {
            heroMagicIds[i4][0] = (byte) levelThresholds[i4];
            heroMagicCount[i4] = 1;
        }

    }

    /**
     * Appends the ids from levelThresholds[t] + 1 to levelThresholds[t + 1] - 1 whose info value 4 is
     * at most heroLevels[t]. Writing starts at index 1 while the existing count is incremented, so
     * the list must be reseeded by initMagicLists first. Ids must fit in a byte.
     */
    public static void buildMagicList(int t) {
        int rangeSize = levelThresholds[t + 1] - levelThresholds[t];
        int firstId = levelThresholds[t];
        int writeIndex = 1;
        for (int l = 1; l < rangeSize; l++) {
            int candidateId = firstId + l;
            if (Fighter.getMagicInfoValue(candidateId, 4) <= heroLevels[t]) {
                heroMagicIds[t][writeIndex++] = (byte) candidateId;
                heroMagicCount[t]++;
            }
        }

    }

    public static void addToBag(int t, int item) {
        bagCounts[t] = addSlotCount(bagItems[t], bagItemCounts[t], bagCounts[t], item);
    }

    /**
     * List 0 starts as ids 2, 5 and 12 with counts 2, 2 and 1, giving three entries. List 1 is
     * emptied and rebuilt from the slots of row 0.
     */
    private static void initSlotTables() {
        bagItems[0][0] = 2;
        bagItemCounts[0][0] = 2;
        bagItems[0][1] = 5;
        bagItemCounts[0][1] = 2;
        bagItems[0][2] = 12;
        bagItemCounts[0][2] = 1;
        bagCounts[0] = 3;
        bagCounts[1] = 0;
        countSlotTypes(0);
    }

    /**
     * Each filled slot in the row adds one to that id's count in list 1. A value of -1 marks an
     * empty slot and is skipped.
     */
    public static void countSlotTypes(int team) {
        for (int i4 = 0; i4 < 4; i4++) {
            byte weaponId = slotAssignments[team][i4];
            if (weaponId >= 0)
                bagCounts[1] = addSlotCount(bagItems[1], bagItemCounts[1], bagCounts[1], weaponId);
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
        // listEntryIds is the same array as the row, so a write through either one changes both.
        // Four slots are always listed.
        listEntryIds = slotAssignments[team];
        for (int i4 = 0; i4 < 4; i4++)
            if (listEntryIds[i4] == -1)
                listEntryNames[i4] = Game.getNormalString(68);

            else
                listEntryNames[i4] = Fighter.getWeaponName(listEntryIds[i4]);
    }

    private void selectCategory(int category) {
        listEntryCount = 0;
        if (bagCounts[0] <= 0)
            return;
        // The arrays are sized for the whole inventory, but only the first listEntryCount entries
        // are filled.
        byte listIds[] = new byte[bagCounts[0]];
        int listCounts[] = new int[bagCounts[0]];
        for (int i4 = 0; i4 < bagCounts[0]; i4++) {
            int itemClass = Fighter.getItemInfoValue(bagItems[0][i4], 0);
            // Category 2 also takes every item whose class is above 2.
            if (category == itemClass || category == 2 && itemClass > category) {
                listIds[listEntryCount] = bagItems[0][i4];
                listCounts[listEntryCount] = bagItemCounts[0][i4];
                listEntryNames[listEntryCount] = Fighter.getItemName(bagItems[0][i4]);
                listEntryCount++;
            }
        }

        listEntryIds = listIds;
        listEntryAmounts = listCounts;
    }

    /**
     * Only type 1 fills the list. Any other type opens the dialog with the entries left from
     * before.
     */
    private void buildPickList(int team, int type, int slot) {
        pickListCursor = 0;
        switch (type) {
            case 1:
                byte equippedId = slotAssignments[team][slot];
                pickListCount = 0;
                // A filled slot puts an unequip entry (-1) first.
                if (equippedId >= 0) {
                    pickListIds[0] = -1;
                    pickListNames[0] = Game.getNormalString(67);
                    pickListCount = 1;
                }
                for (int i4 = 0; i4 < bagCounts[1]; i4++)
                    if (equippedId != bagItems[type][i4]) {
                        int fitSlot = Fighter.getWeaponInfoValue(bagItems[type][i4], 0);
                        int weaponOwner = Fighter.getWeaponInfoValue(bagItems[type][i4], 1);
                        // Info value 0 is the slot the entry fits and value 1 is its owner. Owner
                        // 4 fits every row.
                        if (slot == fitSlot && (team == weaponOwner || weaponOwner == 4)) {
                            pickListIds[pickListCount] = bagItems[type][i4];
                            pickListNames[pickListCount] = Fighter.getWeaponName(bagItems[type][i4]);
                            pickListCount++;
                        }
                    }

                // An empty list gets a single -1 entry, so pickListCount is never 0 afterwards and
                // the wrap in handlePickListInput cannot divide by zero.
                if (pickListCount == 0) {
                    pickListIds[0] = -1;
                    pickListNames[0] = Game.getNormalString(68);
                    pickListCount = 1;
                }
                if (pickListCount <= 0)
                    captionText = Game.getNormalString(68);
                else
                    setCaption(1, pickListIds[pickListCursor], 28);
                break;
        }
        pickListOpen = true;
    }

    private void drawPickList(int x, int y, int w, int h, int selected, int anchor) {
        drawFrame(screenGraphics, 1, x, y, w, h);
        // Visible rows are what fits in the frame after 12 px of padding. For example, h = 100
        // with 16 px rows shows 5.
        pickListRows = (h - 12) / statusLineHeight;
        listScrollTop = clampScroll(selected, pickListRows, pickListCount);
        resetClip(screenGraphics);
        pickListTextY = y + 10;
        int entryY = pickListTextY;
        for (int i5 = listScrollTop; i5 < listScrollTop + pickListRows && i5 >= 0 && i5 < pickListCount && i5 < pickListIds.length; i5++) {
            Game.drawText(pickListNames[i5], screenGraphics, Game.halfScreenWidth, entryY, i5 != selected ? 0xb2a169 : 0xffffff, anchor);
            entryY += statusLineHeight;
        }

        // The up arrow shows at the top while rows are scrolled off above. The down arrow shows at
        // the bottom while more rows remain below.
        if (listScrollTop > 0)
            drawArrow(screenGraphics, 0, 0xb2a169, Game.halfScreenWidth, y + 4);
        if (listScrollTop + pickListRows < pickListCount)
            drawArrow(screenGraphics, 1, 0xb2a169, Game.halfScreenWidth, (y + h) - 4 - 5);
    }

    private void handlePickListInput() {
        // This check does not exclude the keys below, so a move or confirm in the same frame still
        // runs.
        if (Game.isKeyPressed(64))
            pickListOpen = false;
        if (Game.isKeyPressed(4)) {
            // Moving up from the first entry wraps to the last, and moving down from the last
            // wraps to 0.
            pickListCursor = pickListCursor != 0 ? pickListCursor - 1 : pickListCount - 1;
            setCaption(1, pickListIds[pickListCursor], 28);
        } else
            if (Game.isKeyPressed(8)) {
            pickListCursor = (pickListCursor + 1) % pickListCount;
            setCaption(1, pickListIds[pickListCursor], 28);
        } else
            if (Game.isKeyPressed(16)) {
            byte pickedId = pickListIds[pickListCursor];
            // A value of -1 clears the slot. The row and listEntryIds are written together.
            if (pickedId == -1) {
                slotAssignments[getTeamHeroIndex(activeSlot)][listCursor] = -1;
                listEntryIds[listCursor] = -1;
                listEntryNames[listCursor] = Game.getNormalString(68);
            } else {
                int requiredLevel = Fighter.getWeaponInfoValue(pickedId, 3);
                int teamIndex = getTeamHeroIndex(activeSlot);
                // Info value 3 is the level needed. A failed check shows message 69 and keeps the
                // dialog open.
                if (requiredLevel > heroLevels[teamIndex]) {
                    showCenterMessage(69);
                    return;
                }
                // Shared entries (owner 4 or above) are limited to the quantity held. If the
                // formation already uses as many in this slot as findSlotQuantity reports, message
                // 70 refuses the pick. The current hero's own slot never holds pickedId, since the
                // list excluded it.
                if (Fighter.getWeaponInfoValue(pickedId, 1) >= 4) {
                    int fitSlot = Fighter.getWeaponInfoValue(pickedId, 0);
                    int heldCount = findSlotQuantity(1, pickedId);
                    int inUse = 0;
                    for (int formationPos = 0; formationPos < Fighter2.formationSize; formationPos++) {
                        if (slotAssignments[getTeamHeroIndex(formationPos)][fitSlot] == pickedId)
                            inUse++;
                    }

                    if (inUse >= heldCount) {
                        showCenterMessage(70);
                        return;
                    }
                }
                slotAssignments[getTeamHeroIndex(activeSlot)][listCursor] = pickedId;
                listEntryIds[listCursor] = pickedId;
                listEntryNames[listCursor] = Fighter.getWeaponName(pickedId);
            }
            // The dialog closes only after a confirmed change.
            pickListOpen = false;
        }
    }

    // Adds id to the first slotCount slots or bumps its count; returns the new slot count.
    private static int addSlotCount(byte slots[], int counts[], int slotCount, int id) {
        // With slots {2, 5}, counts {2, 2} and slotCount = 2, id 5 gives counts {2, 3} and returns
        // 2. Id 7 writes slots[2] = 7 and counts[2] = 1, then returns 3. A new id needs room at
        // index slotCount. When counts is null, only the distinct ids are kept.
        boolean exists = false;
        for (int i4 = 0; i4 < slotCount; i4++)
            if (slots[i4] == id) {
                if (counts != null)
                    counts[i4]++;
                exists = true;
                break;
            }

        if (!exists) {
            slots[slotCount] = (byte) id;
            if (counts != null)
                counts[slotCount] = 1;
            slotCount++;
        }
        return slotCount;
    }

    // Lowers the count of id and drops its slot when none are left; returns the new slot count.
    private static int removeSlotCount(byte slots[], int counts[], int slotCount, int id) {
        // Unlike addSlotCount, counts must not be null. An id that is not present leaves slotCount
        // unchanged. Removal shifts later entries down, so their order is kept.
        for (int i4 = 0; i4 < slotCount; i4++)
            if (slots[i4] == id) {
                counts[i4]--;
                if (counts[i4] <= 0) {
                    for (int i5 = i4; i5 < slotCount - 1; i5++) {
                        slots[i5] = slots[i5 + 1];
                        counts[i5] = counts[i5 + 1];
                    }

                    slotCount--;
                }
                break;
            }

        return slotCount;
    }

    private void loadBattleList(int mode, int team) {
        battleListKind = mode;
        listCursor = 0;
        itemType = -1;
        // Mode 2 lists the skills of that row. Any other mode lists the items whose info value 1
        // is 1 or 2.
        if (mode == 2) {
            listEntryIds = heroMagicIds[team];
            listEntryAmounts = new int[heroMagicCount[team]];
            for (int i4 = 0; i4 < heroMagicCount[team]; i4++) {
                listEntryNames[i4] = Fighter.getMagicName(heroMagicIds[team][i4]);
                listEntryAmounts[i4] = Fighter.getMagicInfoValue(heroMagicIds[team][i4], 1);
            }
            listEntryCount = heroMagicCount[team];
        } else {
            listEntryCount = 0;
            // An empty inventory returns before setBattleMode, so the state stays as it was.
            if (bagCounts[0] <= 0)
                return;
            byte listIds[] = new byte[bagCounts[0]];
            int listCounts[] = new int[bagCounts[0]];
            for (int i4 = 0; i4 < bagCounts[0]; i4++) {
                int battleUse = Fighter.getItemInfoValue(bagItems[0][i4], 1);
                if (battleUse == 2 || battleUse == 1) {
                    listIds[listEntryCount] = bagItems[0][i4];
                    listCounts[listEntryCount] = bagItemCounts[0][i4];
                    listEntryNames[listEntryCount] = Fighter.getItemName(bagItems[0][i4]);
                    listEntryCount++;
                }
            }

            listEntryAmounts = listCounts;
            listEntryIds = listIds;
        }
        // With no battle item either, the state stays too; the caller then shows message 128.
        if (listEntryCount > 0)
            setBattleMode(1);
    }

    private void drawTextList(Graphics g, String names[], int x, int y, int w) {
        drawFrame(g, 1, x, y, w, statusPanelHeight);
        // The plain list always shows four rows.
        detailVisibleRows = 4;
        listScrollTop = clampScroll(listCursor, detailVisibleRows, listEntryCount);
        resetClip(g);
        detailTextY = y + 12;
        detailTextX = x + 6;
        int detailLeft = detailTextX;
        int detailRight = x + w - 8;
        drawStringRows(names, detailLeft, detailTextY, detailRight, listScrollTop, listCursor, detailVisibleRows, 20);
        if (listScrollTop > 0)
            drawArrow(g, 0, 0xb2a169, Game.halfScreenWidth, y + 4);
        if (listScrollTop + detailVisibleRows < listEntryCount)
            drawArrow(g, 1, 0xb2a169, Game.halfScreenWidth, (y + statusPanelHeight) - 4 - 5);
    }

    public void drawStringRows(String names[], int x, int y, int x2, int startIndex, int marked, int count, int anchor) {
        if (names == null)
            return;
        resetClip(screenGraphics);
        // Rows stop at listEntryCount as well as names.length, so names may be longer than the
        // loaded list.
        for (int index = startIndex; index < startIndex + count && index >= 0 && index < listEntryCount && index < names.length; index++) {
            int color = index != marked ? 0xb2a169 : 0xffffff;
            Game.drawText(names[index], screenGraphics, x, y, color, anchor);
            if (!inBattle && menuTab == 2) {
                // The icon strip has four cells picked by row index, so this mode shows at most
                // four rows. The icon is centered vertically on the text line.
                equipIconWidth = imageWidths[10] / 4;
                equipIconHeight = imageHeights[10];
                int iconTop = y + ((Game.smallFontHeight - equipIconHeight) >> 1);
                Game.drawImageClipped(x - equipIconWidth - 4, iconTop, equipIconWidth, equipIconHeight, equipIconWidth * index, 0, frameImages[10], screenGraphics);
                resetClip(screenGraphics);
            } else if (subScreenOpen && (menuTab == 1 || menuTab == 3) || inBattle && battleMode == 1 && (battleListKind == 0 || battleListKind == 2))
                Game.drawText("" + listEntryAmounts[index] + "", screenGraphics, x2 - 4, y, color, 24);
            y += statusLineHeight;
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
                    int lineX = ox - i4;
                    g.drawLine(lineX, oy + i4, lineX + (i4 << 1), oy + i4);
                }

                break;

            default:
                for (int i4 = 0; i4 < 5; i4++) {
                    int lineX = (ox - 4) + i4;
                    g.drawLine(lineX, oy + i4, (lineX + 9) - (i4 << 1), oy + i4);
                }

                break;
        }
    }

    public void drawFighter(Graphics g, int index) {
        // Nothing is drawn while input is disabled.
        if (!Game.inputEnabled) {
            return;
        }
        if (index < 0 || index >= Fighter2.fighterSlots.length) {
            Game.logMessage("drawFighter() index: " + index);
            return;
        }
        int oy = Fighter2.fighterSlots[index].sprite.getHitBox()[1];
        int x = Fighter2.fighterSlots[index].getPosX() - Camera.viewX;
        int y = (Fighter2.fighterSlots[index].getPosY() + oy) - Camera.viewY;
        int w = imageWidths[7] / 4;
        int h = imageHeights[7];
        // The image is a strip of four cells. Slots 0 to 3 use cells 0 and 1, slots 4 to 7 use
        // cells 2 and 3, and the cell alternates each frame.
        int cellPair = index < 4 ? 0 : 1;
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // Slots 0 to 3 are centered above the position, while slots 4 to 7 start 10 px to its
        // right.
        Game.drawImageClipped(x + (index < 4 ? -(w >> 1) : 10), y - (index < 4 ? h - 4 : 0), w, h, (cellPair * 2 + blinkCounter % 2) * w, 0, frameImages[7], g);
        if (index >= 4) {
            int curHp = Fighter2.fighterSlots[index].getHp();
            int fullHp = Fighter2.fighterSlots[index].getMaxHp();
            fillRectBar(g, 0xffffff, x - 10, y, 20, 3);
            // The bar is 20 px at full health, so hp 45 of 90 fills 10 px. maxHp must not be 0.
            fillRectBar(g, healthColor(curHp, fullHp), x - 10, y, (curHp * 20) / fullHp, 3);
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
        Fighter fighter = getFighter(index);
        if (fighter != null) {
            if (fighter.physDamageUpPct > 0)
                drawStatusIcon(0, 0, cx, top);
            // Both operands are plain fields, so the non-short-circuit | gives the same result as
            // ||.
            if (fighter.physDamageCutPct > 0 | fighter.evadesHits)
                drawStatusIcon(0, 1, cx, top);
            if (fighter.magicDamageUpPct > 0)
                drawStatusIcon(1, 0, cx + 40, top);
            if (fighter.magicDamageCutPct > 0 | fighter.magicImmune)
                drawStatusIcon(1, 1, cx + 40, top);

            if (fighter.speedBonus < 0)
                drawStatusIcon(2, -1, cx + 80, top);
        }
        // All eight slots must return a fighter here; unlike the first lookup, there is no null
        // check.
        for (int index2 = 0; index2 < 8; index2++) {
            Fighter f = getFighter(index2);
            if (f.alive)
                f.drawIcon(screenGraphics, frameImages[24]);
        }

    }

    public static int getStateIconPos(int index) {
        // An out-of-range index is logged and yields 0, so drawing goes on with zero sizes.
        if (index < 0 || index >= iconRects.length) {
            Game.logMessage("getStateIconPos() index: " + index);
            return 0;
        } else {
            return iconRects[index];
        }
    }

    private void drawStatusIcon(int group, int slot, int x, int y) {
        // iconRects holds four values per icon: source x, source y, width and height in
        // frameImages[24]. The frame of group g is record 3 + 3g, so group 0 uses entries 12 to
        // 15.
        int frameBase = (3 + group * 3) << 2;
        int frameSrcX = getStateIconPos(frameBase + 0);
        int frameSrcY = getStateIconPos(frameBase + 1);
        int frameSrcW = getStateIconPos(frameBase + 2);
        int frameSrcH = getStateIconPos(frameBase + 3);
        Game.drawImageClipped(x, y - frameSrcH, frameSrcW, frameSrcH, frameSrcX, frameSrcY, frameImages[24], screenGraphics);
        // Group 2 has only its frame, and its slot is not used.
        if (group >= 2)
            return;
        // The badge is record 4 + 3g + slot and sits right of the frame with 1 px gaps; group 0
        // slot 1 is record 5. Frame and badge are both bottom-aligned at y.
        int badgeBase = (4 + group * 3 + slot) << 2;
        int badgeSrcX = getStateIconPos(badgeBase + 0);
        int badgeSrcY = getStateIconPos(badgeBase + 1);
        int badgeSrcW = getStateIconPos(badgeBase + 2);
        int badgeSrcH = getStateIconPos(badgeBase + 3);
        Game.drawImageClipped(x + frameSrcW + 1 + slot * (badgeSrcW + 1), y - badgeSrcH, badgeSrcW, badgeSrcH, badgeSrcX, badgeSrcY, frameImages[24], screenGraphics);
    }

    public static void setEmotionAnchor(int x, int y) {
        markerX = x;
        // The marker is placed 36 px above the given point. frameImages[12] is a strip of nine
        // equal cells.
        markerY = y - 36;
        emotionCellWidth = imageWidths[12] / 9;
    }

    public static void setTalkPartnerPos(int x, int y) {
        defaultTalkX = x;
        defaultTalkY = y;
    }

    private void drawEmotionIcon() {
        // A negative shownEmotion hides the marker. Otherwise it picks a cell from 0 to 8.
        if (shownEmotion < 0)
            return;
        int x = markerX - Camera.viewX - 10;
        int y = (markerY - imageHeights[13]) - Camera.viewY;
        Game.drawImageAt(frameImages[13], x, y, 20, screenGraphics);
        Game.drawImageClipped(x + 5, y + 3, emotionCellWidth, imageHeights[12], shownEmotion * emotionCellWidth, 0, frameImages[12], screenGraphics);
    }

    public void drawMarker(int x, int y) {
        int markerCellWidth = imageWidths[12] / 9;
        // Always draws cell 1, centered on x with its bottom at y.
        Game.drawImageClipped(x - (markerCellWidth >> 1), y - imageHeights[12], markerCellWidth, imageHeights[12], markerCellWidth, 0, frameImages[12], screenGraphics);
    }

    public static void queueMapMusic() {
        int heroState = Fighter2.hero.getState(0);
        // A nonzero hero state 0 queues sound 1; otherwise sound 2 is queued.
        queueSound(heroState != 0 ? 1 : 2, -1);
    }

    public static void appendReport(int awardId) {
        // Keeps pendingReport set, so applyPendingLevelUps then handles level-ups for the same
        // award.
        setPendingReport(awardId);
        String msg = "";
        messageCount = 0;
        // Award columns: 0 is experience, 1 is gold, and each even column from 2 holds an item
        // number plus one with its count in the next column; odd columns from 3 match no branch,
        // and amounts of zero or less are skipped.
        for (int col = 0; col < Fighter.awardCols; col++) {
            int amount = Fighter.getAwardInfoValue(awardId, col);
            if (amount <= 0) {
                continue;
            }
            if (col == 0) { // 经验
                msg = Game.getNormalString(119) + Game.getNormalString(72) + " " + amount;
                addMessageLine(msg, messageCount++);
                for (int h = 0; h < 4; h++) {
                    int heroIndex = getTeamHeroIndex(h);
                    // Slot 0 always gains; other slots gain only when their hero index is above 0.
                    if (h == 0 || (h > 0 && heroIndex > 0)) {
                        expTable[heroIndex] += amount;
                    }
                }
            } else if (col == 1) { // 金币
                msg = Game.getNormalString(119) + Game.getNormalString(73) + " " + amount;
                addMessageLine(msg, messageCount++);
                gold += amount;
            } else if (col % 2 == 0) { // 物品
                // Stored item numbers are one-based; a value of 5 gives item index 4.
                int item = amount - 1;
                String itemName = Fighter.getItemName(item);
                int count = Fighter.getAwardInfoValue(awardId, col + 1);
                msg = Game.getNormalString(119) + ": " + itemName + " " + "x" + count;
                addMessageLine(msg, messageCount++);
                // One call per unit, so a count of 3 calls addToBag three times.
                for (int j = 0; j < count; j++) {
                    addToBag(0, item);
                }
            }
        }
    }
    public static void resumeInterruptedSound() {
        // -1 means nothing to resume; the value is reset after one try, whether or not the sound
        // was queued.
        if (SoundPlayer.resumeSound > -1) {
            if (!SoundPlayer.isSoundPlaying(SoundPlayer.resumeSound)) {
                queueSound(SoundPlayer.resumeSound, queuedSoundLoops);
            }
            SoundPlayer.resumeSound = -1;
        }
    }
    /**
     * Each call overwrites the arguments, so only the last call before flushQueued plays.
     */
    public static void queueSound(int soundId, int loops) {
        pendingFlags |= 2;
        queuedSound = soundId;
        queuedSoundLoops = loops;
        itemCount = 0;
    }

    public static void flushQueued() {
        if ((pendingFlags & 2) != 0) {
            SoundPlayer.playSound(queuedSound, queuedSoundLoops);
        }
        // Every flag is cleared after a flush, not just bit 2.
        pendingFlags = 0;
    }

    public static void loadSounds() {
        SoundPlayer.setEnabled(soundOn);
        // -1 in soundLoadResults marks an entry as not loaded; only entry 0 is checked, so the file
        // is read once unless loadSound gives a negative value for entry 0.
        if (soundLoadResults == null) {
            soundLoadResults = new int[5];
            for (int i = 0; i < 5; i++) {
                soundLoadResults[i] = -1;
            }
        }
        if (soundLoadResults[0] < 0) {
            // File layout: one count byte, then that many names as a 16-bit length and its bytes,
            // then a 32-bit blob length and the blob.
            InputStream inputStream = openResource("/sound.bin".getClass(), "/sound.bin");
            // More than 5 entries would overrun soundLoadResults.
            int clipCount = Game.readByte(inputStream);
            for (int i2 = 0; i2 < clipCount; i2++) {
                int nameLength = Game.readInt16(inputStream);
                byte[] nameBytes = new byte[nameLength];
                Game.readBytes(inputStream, nameBytes, 0, nameLength);
                // Names are decoded with the platform default encoding.
                soundClipNames[i2] = new String(nameBytes);
            }
            int blobLength = Game.readInt32(inputStream);
            byte[] blob = new byte[blobLength];
            Game.readBytes(inputStream, blob, 0, blobLength);
            int blobOffset = 0;
            for (int i5 = 0; i5 < clipCount; i5++) {
                // Each blob entry is a 32-bit size, one flag byte and that many bytes of sound; an
                // entry of size 100 takes 105 bytes, and the offset moves 4, 1, then 100.
                int clipSize = Game.readInt32BE(blob, blobOffset);
                blobOffset = blobOffset + 4;
                soundTypes[i5] = (byte) Game.byteAt(blob, blobOffset);
                blobOffset++;
                soundLoadResults[i5] = SoundPlayer.loadSound(i5, blob, blobOffset, clipSize);
                blobOffset += clipSize;
            }
            try {
                inputStream.close();
            } catch (Exception e) {}
        }
    }
    public static String formatDate() {
        long nowMillis = nowMillis();
        // Keeps the last two digits of the year.
        int year = Game.getDateField(nowMillis, Calendar.YEAR) % 100;
        int month = Game.getDateField(nowMillis, Calendar.MONTH);
        int day = Game.getDateField(nowMillis, Calendar.DAY_OF_MONTH);
        return padTwo(year) + "-" + padTwo(month) + "-" + padTwo(day);
    }

    public static String formatTime() {
        long nowMillis = nowMillis();
        int hour = Game.getDateField(nowMillis, Calendar.HOUR_OF_DAY);
        int minute = Game.getDateField(nowMillis, Calendar.MINUTE);
        return padTwo(hour) + ":" + padTwo(minute);
    }

    public static String padTwo(int number) {
        String str = number + "";
        // Only 0 to 99 give exactly two digits: 7 becomes "07", 12 stays "12".
        if (number < 10) {
            str = "0" + str;
        }
        return str;
    }
    public static synchronized void initRecordStore() {

        try {
            RecordStore recordStore = RecordStore.openRecordStore("FengSB_ML", true);
            // A new store gets six empty records, which take IDs 1 to 6; setRecord in saveRecord
            // needs those IDs to exist already.
            if (recordStore.getNumRecords() == 0) {

                for (int i = 0; i < 6; i++) {


                    recordStore.addRecord(null, 0, 0);


                }
            }


            recordStore.closeRecordStore();
        } catch (Exception e) {
            Game.logMessage("initRecord() error");
            e.printStackTrace();
        }
    }

    public static synchronized boolean hasRecord(int recordId) {
        boolean hasData = false;


        try {

            RecordStore recordStore = RecordStore.openRecordStore("FengSB_ML", false);
            // An empty record means nothing was saved there; any exception, such as a missing
            // store or an unknown ID, also gives false.
            if (recordStore.getRecordSize(recordId) != 0) {
                hasData = true;
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        return hasData;
    }

    // Record 1 holds settings, record 2 the slot labels, records 3 to 5 the save slots.
    public static synchronized void saveRecord(int recordId) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("FengSB_ML", true);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                switch (recordId) {
                    case 1:
                        // Sets the bit of the slot being saved in usedSlotMask before that byte
                        // is written; usedSlotMask is a byte, so only bits 0 to 7 are kept.
                        markSlotUsed(saveSlotIndex);
                        dataOutputStream.writeByte(usedSlotMask);
                        dataOutputStream.writeBoolean(soundOn);
                        dataOutputStream.writeByte(languageId);
                        break;
                    case 2:
                        for (int i2 = 0; i2 < 3; i2++) {
                            // writeUTF throws on null, so missing labels are stored as empty
                            // strings.
                            String dateLabel = saveDateLabels[i2] == null ? "" : saveDateLabels[i2];
                            String timeLabel = saveTimeLabels[i2] == null ? "" : saveTimeLabels[i2];
                            dataOutputStream.writeUTF(dateLabel);
                            dataOutputStream.writeUTF(timeLabel);
                        }
                        break;
                    case 3:
                    case 4:
                    case 5:
                        // Writer and reader must keep this exact order and these widths, so a
                        // field added on one side only shifts every later read. Values pass
                        // through writeShort and writeByte, so each must fit a signed 16-bit or
                        // 8-bit value to come back unchanged; an expTable value of 40000 reads
                        // back as -25536.
                        dataOutputStream.writeByte(levelId);
                        dataOutputStream.writeInt(Fighter2.hero.x);
                        dataOutputStream.writeInt(Fighter2.hero.y);
                        // direction % 4 keeps a non-negative direction in 0 to 3, so it fits one
                        // byte.
                        dataOutputStream.writeByte(Fighter2.hero.direction % 4);
                        int i3 = 0;
                        for (int length = Fighter2.activeSlots.length; i3 < length; i3++) {
                            dataOutputStream.writeByte(Fighter2.activeSlots[i3]);
                        }
                        dataOutputStream.writeLong(Fighter2.flagBits);
                        dataOutputStream.writeLong(flagBits);
                        dataOutputStream.writeByte(currentQuest);
                        dataOutputStream.writeByte(lastDoneQuest);
                        for (int i4 = 0; i4 < 4; i4++) {
                            dataOutputStream.writeShort(heroLevels[i4]);
                            dataOutputStream.writeShort(heroHp[i4]);
                            dataOutputStream.writeShort(heroMaxHp[i4]);
                            dataOutputStream.writeShort(curMp[i4]);
                            dataOutputStream.writeShort(heroMaxMp[i4]);
                            dataOutputStream.writeShort(expTable[i4]);
                            dataOutputStream.writeShort(heroMaxHpBonus[i4]);
                            dataOutputStream.writeShort(heroMaxMpBonus[i4]);
                            for (int i5 = 0; i5 < 4; i5++) {
                                dataOutputStream.writeByte(slotAssignments[i4][i5]);
                            }
                            int skillCount = heroMagicCount[i4];
                            dataOutputStream.writeShort(skillCount);
                            for (int i7 = 0; i7 < skillCount; i7++) {
                                dataOutputStream.writeByte(heroMagicIds[i4][i7]);
                            }
                        }
                        for (int i8 = 0; i8 < 2; i8++) {
                            int entryCount = bagCounts[i8];
                            dataOutputStream.writeShort(entryCount);
                            for (int i10 = 0; i10 < entryCount; i10++) {
                                dataOutputStream.writeByte(bagItems[i8][i10]);
                                // bagItemCounts holds ints but is stored as one byte per entry, so
                                // only -128 to 127 survive a round trip.
                                dataOutputStream.writeByte(bagItemCounts[i8][i10]);
                            }
                        }
                        int i11 = 0;
                        for (int length2 = stageFlags.length; i11 < length2; i11++) {
                            dataOutputStream.writeLong(stageFlags[i11]);
                        }
                        dataOutputStream.writeInt(gold);
                        int slotNumber = recordId - 3;
                        // These labels are set only after the slot data is written, and they live
                        // in record 2, so record 2 has to be written afterwards for them to
                        // persist.
                        saveDateLabels[slotNumber] = formatDate();
                        saveTimeLabels[slotNumber] = formatTime();
                        break;
                }

                dataOutputStream.flush();
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                recordStore.setRecord(recordId, byteArray, 0, byteArray.length);

            recordStore.closeRecordStore();
            // Message 71 is shown only for save slots, and only when nothing threw before this
            // point.
            if (recordId >= 3 && recordId < 6) {
                showCenterMessage(71);
            }
        } catch (Exception e) {
            Game.logMessage("type: " + recordId);
            Game.logMessage("writeRecord has error:" + e);
        }
    }

    public static synchronized boolean loadRecord(int recordId) {
        boolean loaded = false;


        try {

            // Opened without create, so a missing store throws and the method returns false.
            RecordStore recordStore = RecordStore.openRecordStore("FengSB_ML", false);
            // The size is read on this store: hasRecord closes the store it opens, and on a host
            // that hands back the same store without counting opens that closes this one too.
            if (recordStore.getRecordSize(recordId) != 0) {


                byte[] record = recordStore.getRecord(recordId);
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                switch (recordId) {
                    case 1:
                        usedSlotMask = dataInputStream.readByte();
                        soundOn = dataInputStream.readBoolean();
                        SoundPlayer.setEnabled(soundOn);
                        languageId = dataInputStream.readByte();
                        break;
                    case 2:
                        for (int i2 = 0; i2 < 3; i2++) {
                            saveDateLabels[i2] = dataInputStream.readUTF();
                            saveTimeLabels[i2] = dataInputStream.readUTF();
                        }
                        break;
                    case 3:
                    case 4:
                    case 5:
                        levelId = dataInputStream.readByte();
                        // The hero's x, y and direction wait in savedHeroX, savedHeroY and
                        // savedHeroDir; loadSlot sets savedPosPending and the hero takes them when
                        // he loads.
                        savedHeroX = dataInputStream.readInt();
                        savedHeroY = dataInputStream.readInt();
                        savedHeroDir = dataInputStream.readByte();

                        int i3 = 0;
                        for (int length = Fighter2.activeSlots.length; i3 < length; i3++) {

                            Fighter2.activeSlots[i3] = dataInputStream.readByte();
                        }

                        Fighter2.flagBits = dataInputStream.readLong();
                        flagBits = dataInputStream.readLong();
                        currentQuest = dataInputStream.readByte();
                        lastDoneQuest = dataInputStream.readByte();
                        int i4 = 0;
                        while (i4 < 4) {
                            heroLevels[i4] = dataInputStream.readShort();
                            heroHp[i4] = dataInputStream.readShort();
                            heroMaxHp[i4] = dataInputStream.readShort();
                            curMp[i4] = dataInputStream.readShort();
                            heroMaxMp[i4] = dataInputStream.readShort();
                            expTable[i4] = dataInputStream.readShort();
                            heroMaxHpBonus[i4] = dataInputStream.readShort();
                            heroMaxMpBonus[i4] = dataInputStream.readShort();
                            for (int i5 = 0; i5 < 4; i5++) {
                                slotAssignments[i4][i5] = dataInputStream.readByte();
                            }
                            short skillCount = dataInputStream.readShort();
                            heroMagicCount[i4] = skillCount;
                            // The stored count decides how many bytes follow; heroMagicIds[i4] must
                            // have room for that many entries.
                            for (int i6 = 0; i6 < skillCount; i6++) {
                                heroMagicIds[i4][i6] = dataInputStream.readByte();
                            }
                            i4++;
                        }
                        for (int i7 = 0; i7 < 2; i7++) {
                            short entryCount = dataInputStream.readShort();
                            bagCounts[i7] = entryCount;
                            for (int i8 = 0; i8 < entryCount; i8++) {
                                bagItems[i7][i8] = dataInputStream.readByte();
                                bagItemCounts[i7][i8] = dataInputStream.readByte();
                            }
                        }
                        int i9 = 0;
                        for (int length2 = stageFlags.length; i9 < length2; i9++) {
                            stageFlags[i9] = dataInputStream.readLong();
                        }

                        gold = dataInputStream.readInt();
                        break;
                }
                loaded = true;
            } else {
                System.out.println("loadRecord has null!  type: " + recordId);
            }


            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("loadRecord has error:" + e);
            System.out.println("type: " + recordId);
        }
        return loaded;
    }
    public static boolean isSlotUsed(int slotNumber) {
        // A slot counts as used only when its bit is set and its label is longer than two
        // characters; the empty string stored for a missing label fails the length test.
        return (usedSlotMask & (1 << slotNumber)) != 0 && saveDateLabels[slotNumber] != null && saveDateLabels[slotNumber].length() > 2;
    }

    public static void markSlotUsed(int slotNumber) {
        usedSlotMask = (byte) (usedSlotMask | (1 << slotNumber));
    }

    public void loadSlot(int slotNumber) {
        loadRecord(3 + slotNumber);

        setScene(5);
        savedPosPending = true;
        firstEntry = false;
        Fighter2.pendingHeroAction = -1;
        unlockInput();
    }

    public void saveSlot(int slotNumber) {
        saveRecord(3 + slotNumber);
        // Order matters: writing the slot updates saveDateLabels and saveTimeLabels, and record 1
        // carries the slot bit, so both records are written after the slot itself.
        saveRecord(1);
        saveRecord(2);
        clearSoftKeyMarks();
        // After a save started from battle, return to scene 2 and clear the flag.
        if (battleStarted) {
            setScene(2);
            unlockInput();
            battleStarted = false;
        } else {
            showDefaultPage();
        }
    }
    public static void beginScene(String sceneText, int sceneAction) {
        infoText = sceneText;
        captionAction = sceneAction;
        advancePhase();
        captionFrame = 0;
        Fighter2.pendingHeroAction = -1;
        Game.setAlphaArea(0, 0, Game.screenWidth, Game.screenHeight);
        // Each fade runs 16 frames.
        fadeFrames = 16;
        Game.clearKeyState();
        // Input stays off until phase 3 of paintPhase finishes.
        Game.inputEnabled = false;
    }

    public static void setPendingReport(int awardId) {
        pendingReport = awardId;
    }

    public static void advancePhase() {
        // Phases cycle 0 to 3 and back; the award report is applied only when the cycle wraps to 0
        // with a pending index.
        captionPhase = (captionPhase + 1) % 4;
        if (captionPhase == 0 && pendingReport >= 0) {
            appendReport(pendingReport);
        }
    }
    public void applyPendingLevelUps() {

        if (pendingReport >= 0) {
            int shownLevel;
            messageCount = 0;
            for (int i3 = 0; i3 < 4; i3++) {
                int teamIndex = getTeamHeroIndex(i3);
                if (i3 == 0 || (i3 > 0 && teamIndex > 0)) {
                    int prevLevel = heroLevels[teamIndex];
                    int expNeeded = Fighter.getHeroInfoValue(teamIndex, heroLevels[teamIndex], 0);
                    // At most one level per hero per call; leftover experience is kept, so 130
                    // against a threshold of 100 leaves 30.
                    if (prevLevel < 40 && expTable[teamIndex] >= expNeeded) {
                        heroLevels[teamIndex] = prevLevel + 1;

                        // Stats come from the table row of the new level plus the bonus, and
                        // current values are refilled to the new maxima.
                        heroMaxHp[teamIndex] = Fighter.getHeroInfoValue(teamIndex, prevLevel + 1, 1) + heroMaxHpBonus[teamIndex];
                        heroHp[teamIndex] = heroMaxHp[teamIndex];
                        heroMaxMp[teamIndex] = Fighter.getHeroInfoValue(teamIndex, prevLevel + 1, 2) + heroMaxMpBonus[teamIndex];
                        curMp[teamIndex] = heroMaxMp[teamIndex];
                        expTable[teamIndex] = expTable[teamIndex] - expNeeded;

                        // languageId 2 pads words with spaces and leaves out the level number
                        // text.
                        StringBuffer levelLine = new StringBuffer().append(Fighter.nameTable[teamIndex]).append(languageId == 2 ? " " : "").append(Game.getNormalString(133)).append(languageId == 2 ? " " : "");
                        if (languageId == 2) {
                            shownLevel = 0;
                        } else {
                            shownLevel = prevLevel + 1;
                        }
                        addMessageLine(levelLine.append(languageId == 2 ? "" : shownLevel + " " + Game.getNormalString(134)).toString(), messageCount++);
                        // The message names the last filled entry of heroMagicIds.
                        if (learnLevelMagic(teamIndex)) {
                            addMessageLine(Fighter.nameTable[teamIndex] + (languageId == 2 ? " " : "") + Game.getNormalString(135) + (languageId == 2 ? " " : "") + Fighter.getMagicName(heroMagicIds[teamIndex][heroMagicCount[teamIndex] - 1]), messageCount++);
                        }
                    }
                }
            }
            pendingReport = -1;
        }
    }
    private void paintPhase() {
        if (captionPhase == 0) {
            return;
        }
        switch (captionPhase) {
            case 1:
                Game.drawAlphaImage(captionFrame, screenGraphics);
                captionFrame++;
                if (captionFrame >= fadeFrames) {
                    advancePhase();
                    captionFrame = 0;
                    return;
                }
                return;
            // Text holds for 21 frames, then the menu action runs once while the screen is
            // covered, and the fade-out starts from fadeFrames - 1.
            case 2:
                clearColor(0);
                // 16777215 is 0xFFFFFF, white.
                Game.drawText(infoText, screenGraphics, Game.halfScreenWidth, Game.halfScreenHeight, 16777215, 17);
                captionFrame++;
                if (captionFrame > 20) {
                    advancePhase();
                    captionFrame = fadeFrames - 1;
                    applyMenuAction(captionAction);
                    return;
                }
                return;
            // Counts back down to 0; input is re-enabled only here.
            case 3:
                Game.drawAlphaImage(captionFrame, screenGraphics);
                captionFrame--;
                if (captionFrame < 0) {
                    advancePhase();
                    Game.inputEnabled = true;
                    return;
                }
                return;
            default:
                return;
        }
    }
    public static void initParticles(int frameRow, int originX, int originY) {
        particlesActive = true;
        particleAge = 0;
        particleFrame = frameRow;
        for (int i4 = 0; i4 < 5; i4++) {
            // particleAnimCols is the column (0 to 4) of a 9x9 cell in frameImages[11];
            // particleFrame picks the row.
            particleAnimCols[i4] = Game.randomRange(0, 4);
            particleX[i4] = originX + Game.randomRange(-15, 15);
            particleY[i4] = originY + Game.randomRange(-40, 0);
        }
    }

    private void resetParticle(int particle, int originX, int originY) {
        particleAnimCols[particle] = 0;
        particleX[particle] = originX + Game.randomRange(-15, 15);
        particleY[particle] = originY + Game.randomRange(-32, 0);
    }

    /**
     * viewOffsetX and viewOffsetY are view offsets subtracted from world positions.
     */
    private void drawParticles(Graphics graphics, int viewOffsetX, int viewOffsetY) {
        if (!particlesActive || Fighter2.hero == null) {
            return;
        }
        for (int particle = 0; particle < 5; particle++) {
            Game.drawImageClipped(particleX[particle] - viewOffsetX, particleY[particle] - viewOffsetY, 9, 9, particleAnimCols[particle] * 9, particleFrame * 9, frameImages[11], graphics);
            if (!Game.isFrozen) {
                particleAnimCols[particle] = particleAnimCols[particle] + 1;
                // After its fifth frame a particle respawns at frame 0 around currentRole.
                if (particleAnimCols[particle] >= 5) {
                    resetParticle(particle, currentRole.x, currentRole.y);
                }
            }
        }
        if (!Game.isFrozen) {
            particleAge++;
            // The effect ends after more than 100 unfrozen frames; frozen frames neither animate
            // nor count.
            if (particleAge > 100) {
                particlesActive = false;
            }
        }
    }
    public static void beginBanner() {
        bannerMode = 1;
        bannerHeight = 0;
    }

    public static void endBanner() {
        bannerMode = 3;
    }

    /**
     * Modes: 0 off, 1 bars grow, 2 hold, 3 bars shrink, 6 pixels per frame.
     */
    private void paintBanner() {
        if (!messageBoxOpen && bannerMode != 0) {
            screenGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, Game.screenWidth, bannerHeight);
            screenGraphics.fillRect(0, Game.screenHeight - bannerHeight, Game.screenWidth, bannerHeight);
            // 5592405 is 0x555555, a gray; 2-pixel lines edge each bar.
            screenGraphics.setColor(5592405);
            screenGraphics.fillRect(0, bannerHeight, Game.screenWidth, 2);
            screenGraphics.fillRect(0, (Game.screenHeight - bannerHeight) - 2, Game.screenWidth, 2);
            switch (bannerMode) {
                case 1:
                    bannerHeight += 6;
                    // With bannerMax 30 the heights run 6 to 30, then the step to 36 clamps to 30
                    // and switches to hold.
                    if (bannerHeight > bannerMax) {
                        bannerHeight = bannerMax;
                        bannerMode++;
                        return;
                    }
                    return;
                case 3:
                    bannerHeight -= 6;
                    // The bars are drawn once more at height 0 before switching off and setting
                    // rightSoftKeyMark to 3.
                    if (bannerHeight < 0) {
                        bannerMode = 0;
                        rightSoftKeyMark = 3;
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }
    public static void captureProgress() {
        musicStep = lineHeight;
    }

    public static void configureDialogText(int wrapWidth, boolean typewriter) {
        dialogWrapWidth = wrapWidth;
        typewriterOn = typewriter;
    }

    public static void startDialog(int dialogEvent) {
        // Both guards only log and return, leaving the dialogue state untouched.
        if (dialogLines == null || dialogSpeakers == null) {
            System.out.println("\u65e0\u5bf9\u8bdd\u8d44\u6e90!!!");
        } else if (dialogEvent < 0 || dialogEvent >= dialogCount) {
            System.out.println("\u5bf9\u8bdd\u4e8b\u4ef6ID\u8d8a\u754c!!!");
        } else {
            dialogIndex = dialogEvent;
            // Event dialogEvent covers lines dialogStarts[dialogEvent] to
            // dialogStarts[dialogEvent+1] - 1, so dialogStarts needs dialogCount + 1 entries; with
            // starts {0, 3, 7}, event 1 shows lines 3 to 6.
            eventFirstLine = dialogStarts[dialogEvent];
            dialogCurrent = eventFirstLine;
            eventLastLine = dialogStarts[dialogEvent + 1] - 1;
            showDialogLine(eventFirstLine);
        }
    }

    public static void advanceText() {
        // Moves forward one page of linesPerPage lines; when typewriterOn the reveal restarts from
        // character 0.
        pageFirstLine += linesPerPage;
        if (typewriterOn) {
            revealedChars = 0;
        }


        // pageCharCount becomes the character count of the page that starts at line pageFirstLine,
        // taken as the difference of two line offsets.
        pageCharCount = lineStarts[Math.min(pageFirstLine + linesPerPage, lastLineIndex + 1)] - lineStarts[pageFirstLine];
        dialogPageColor = dialogTextColor;
        // Once the page start passes the last line, the next dialogue line of the event is shown.
        if (pageFirstLine > lastLineIndex) {
            nextLine();
        }

    }

    public static void nextLine() {
        dialogCurrent++;
        if (dialogCurrent > eventLastLine) {
            closeTalkBox();
        } else {
            showDialogLine(dialogCurrent);
        }
    }

    // Splits the text into lines no wider than the given width; line start offsets go into
    // lineStarts.
    public static int wrapText(String str, int maxWidth) {
        if (str == null) {
            return 0;
        }
        char charAt;
        int length = str.length();
        int lineWidth = 0;
        int scanPos = 1;
        int lineTotal = 0;
        while (scanPos <= length && str.charAt(length - scanPos) == '\n') {
            scanPos++;
        }
        // Trailing newlines are left out, and the scan starts at the first character.
        length -= scanPos - 1;
        scanPos = 0;


        // lineStarts[0] is always 0 and the last entry is the text length less its trailing
        // newlines, so a return value n uses n + 1 entries; offsets {0, 14, 27} for a 27-character
        // text return 2.
        lineStarts[lineTotal] = 0;
        lineTotal++;
        while (scanPos < length) {


            charAt = str.charAt(scanPos);
            lineWidth += charWidth(charAt);
            if (lineWidth > maxWidth || charAt == '\n') {
                if (languageId == 2) {
                    // In word mode a break inside a word steps back to the non-letter before it,
                    // so the whole word starts the next line.
                    if (Game.isLetter(charAt) && Game.isLetter(str.charAt(scanPos - 1))) {
                        int backStep = 2;
                        while (Game.isLetter(str.charAt(scanPos - backStep))) {
                            backStep++;
                        }
                        scanPos -= backStep;
                    } else if (charAt == ',' || charAt == '.') {
                        scanPos++;
                    }
                } else if (charAt != '\n') {
                    // The overflowing character is scanned again with the width reset, so it
                    // counts toward the new line.
                    scanPos--;
                }
                // In states 3 and 4 the newline is cut out of Game.textBlob and scanning continues
                // on that string, so there str must be Game.textBlob or the offsets will not match
                // it.
                if (charAt == '\n' && (gameState == 4 || gameState == 3)) {
                    Game.textBlob = Game.textBlob.substring(0, scanPos) + Game.textBlob.substring(scanPos + 1);
                    str = Game.textBlob;
                    length--;
                }
                lineStarts[lineTotal] = (short) scanPos;
                lineTotal++;
                lineWidth = 0;
            }

            scanPos++;
        }
        lineStarts[lineTotal] = (short) length;
        return lineTotal;
    }

    public static void showDialogLine(int lineId) {
        // A line outside the current event's range is logged and skipped with no state changed.
        if (lineId < eventFirstLine || lineId > eventLastLine) {
            System.out.println("talkerID \u8d8a\u754c!!!");
            return;
        }
        shownEmotion = -1;
        lineEmotionName = null;
        configureDialogText(talkWrapWidth, dialogSpeakers[lineId] != 99);
        typewriterOn = dialogSpeakers[lineId] != 99;
        pageFirstLine = 0;
        String str = dialogLines[lineId];
        // Text from "[" onward is not shown; the part between "[" and "]" becomes lineEmotionName,
        // so "Go on[ab]" shows "Go on" with target "ab".
        int openBracket = str.indexOf("[");
        int closeBracket = str.indexOf("]");
        if (openBracket >= 0 && closeBracket > openBracket) {
            lineEmotionName = str.substring(openBracket + 1, closeBracket);
            str = str.substring(0, openBracket);
        }
        lastLineIndex = wrapText(str, dialogWrapWidth) - 1;


        // Speaker code 99 clears typewriterOn; such a line starts with revealedChars at the full
        // text length instead of 0.
        if (typewriterOn) {
            revealedChars = 0;
        } else {
            revealedChars = lineStarts[lastLineIndex + 1];
        }


        // Characters from the current line start to the end of the text; offsets {0, 12, 20} with
        // pageFirstLine 0 give 20.
        pageCharCount = lineStarts[lastLineIndex + 1] - lineStarts[pageFirstLine];
        lineSpeaker = getCurrentSpeaker();
        dialogTextColor = 16768363;
        dialogPageColor = dialogTextColor;

        if (lineEmotionName != null) {

            shownEmotion = indexOfLabel(lineEmotionName);

            // Type 6 anchors the panel on the first fighter, or on its battle-stat position when
            // that slot is empty (-1); type 1 uses the hero; any other type uses the default
            // point.
            if (lineSpeaker == 6) {
                if (Fighter2.activeSlots[0] == -1) {
                    setEmotionAnchor(Fighter2.readSceneField(0, 6, 2), Fighter2.readSceneField(0, 8, 2));
                } else {
                    setEmotionAnchor(Fighter2.fighters[0].x, Fighter2.fighters[0].y);
                }
            } else if (lineSpeaker == 1) {
                setEmotionAnchor(Fighter2.hero.x, Fighter2.hero.y);
            } else {
                setEmotionAnchor(defaultTalkX, defaultTalkY);
            }
        }

    }

    private static int indexOfLabel(String label)
    {
        for(int index = 0; index < emotionNames.length; index++)
        {
            if(label.equals(emotionNames[index]))
            {
                return index;
            }
        }

        return -1;
    }

    public static void revealOrAdvance()
    {
        // The first call jumps the reveal to pageCharCount; later calls advance the text.
        if(revealedChars < pageCharCount)
        {
            revealedChars = pageCharCount;
        } else
        {
            advanceText();
        }
    }

    public static int getCurrentSpeaker()
    {
        if(dialogCurrent >= 0 && dialogCurrent < dialogSpeakers.length)
        {
            return dialogSpeakers[dialogCurrent];
        } else
        {
            Game.logMessage("getCurrentSpeaker() \u7D22\u5F15\u8D8A\u754C  m_curID= " + dialogCurrent);
            return -1;
        }
    }

    public static int getLineSpeaker()
    {
        return lineSpeaker;
    }

    public static void drawDialogText(Graphics graphics, int startX, int startY, int maxLines)
    {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setFont(Game.smallFont);
        graphics.setColor(dialogPageColor);
        for(int index = 0; index < linesPerPage; index++)
        {
            int groupIndex = pageFirstLine + index;
            if(groupIndex > lastLineIndex)
            {
                continue;
            }
            // This is a typewriter reveal: the line start of group pageFirstLine plus revealedChars
            // characters, clamped to each line's own start and end. Entry i+1 is the end of line
            // i, so lineStarts needs lastLineIndex + 1 entries.
            int clampedEnd = lineStarts[pageFirstLine] + revealedChars;
            if(clampedEnd > lineStarts[groupIndex + 1])
            {
                clampedEnd = lineStarts[groupIndex + 1];
            } else
            if(clampedEnd < lineStarts[groupIndex])
            {
                clampedEnd = lineStarts[groupIndex];
            }
            if(clampedEnd > lineStarts[groupIndex])
            {
                drawColorText(graphics, dialogLines[dialogCurrent].substring(lineStarts[groupIndex], clampedEnd), startX, startY);
            }
            startY += dialogLineStep;
        }

        // revealedChars grows on every draw, revealing one more character per frame.
        revealedChars++;
    }

    public static void drawColorText(Graphics graphics, String text, int startX, int startY)
    {
        int length = text.length();
        int drawX = startX;
        for(int index = 0; index < length; index++)
        {
            char currentChar = text.charAt(index);
            // Braces are never drawn; they switch colour, and the new colour stays set after the
            // call returns.
            if(currentChar == '{')
            {
                emoteX = graphics.getColor();
                dialogTextColor = 65280;
                graphics.setColor(65280);
                continue;
            }
            if(currentChar == '}')
            {
                emoteX = graphics.getColor();
                dialogTextColor = 16768363;
                graphics.setColor(16768363);
                continue;
            } else
            {
                graphics.drawChar(currentChar, drawX, startY, 20);
                drawX += Game.smallFont.charWidth(currentChar);
            }
        }

    }

    public static void loadDialog(String resourceName)
    {
        clearDialogData();
        try
        {
            DataInputStream stream = new DataInputStream(openResource(resourceName.getClass(), resourceName));
            // Layout: a short group count, then per group a short line count and that many UTF
            // lines. Each line starts with a 2-digit speaker id that Byte.parseByte must accept.
            dialogCount = stream.readShort();
            // There is one extra entry so group g spans dialogStarts[g] to dialogStarts[g+1]. For
            // example, groups of 3 and 2 lines give {0, 3, 5}.
            dialogStarts = new short[dialogCount + 1];
            int totalLines = 0;
            int groupOffset = 0;
            for(int groupIndex = 0; groupIndex < dialogCount; groupIndex++)
            {
                short count = stream.readShort();
                totalLines += count;
                // The short cast limits offsets to 32767 lines in total.
                dialogStarts[groupIndex] = (short)groupOffset;
                groupOffset += count;
                for(int lineIndex = 0; lineIndex < count; lineIndex++)
                {
                    String lineText = stream.readUTF();
                    byte speakerId = Byte.parseByte(lineText.substring(0, 2));
                    loadedSpeakers.addElement(new Byte(speakerId));
                    loadedLines.addElement(lineText.substring(2, lineText.length()));
                }

            }

            int groupEnd = loadedLines.size();
            dialogStarts[dialogCount] = (short)groupEnd;
            dialogLines = new String[groupEnd];
            dialogSpeakers = new byte[groupEnd];
            loadedLines.copyInto(dialogLines);
            for(int index = 0; index < groupEnd; index++)
            {
                dialogSpeakers[index] = ((Byte)loadedSpeakers.elementAt(index)).byteValue();
            }

            loadedLines.removeAllElements();
            loadedSpeakers.removeAllElements();
            stream.close();
        }
        catch(Exception exception)
        {
            System.out.println("loadDialog error!!!");
            exception.printStackTrace();
        }
    }

    public static void clearDialogData()
    {
        dialogLines = null;
        dialogSpeakers = null;
        dialogStarts = null;
        loadedLines.removeAllElements();
        loadedSpeakers.removeAllElements();
        System.gc();
    }

    private static int charWidth(char c)
    {
        return Game.smallFont.charWidth(c);
    }

    public static void resetTextPageLayout()
    {
        textPageMarginX = 30;
        textTop = 40;
        textTop = 47;
    }

    public static void openSideScreen(int callerState, int pageState)
    {
        resetTextPageLayout();
        textLineHeight = Game.smallFontHeight + 2;
        // Visible rows are the height between the top and bottom margins divided by row height.
        // For example, (320 - 94) / 14 = 16.
        textVisibleRows = (Game.screenHeight - (textTop << 1)) / textLineHeight;
        returnState = (byte)callerState;
        setState(pageState);
        helpPage = 0;
        if(pageState == 3)
        {
            showHelpPage(0);
        } else
        if(pageState == 4)
        {
            showAboutPage();
        } else
        if(pageState == 7)
        {
            showHelpPage(2);
        } else
        if(pageState != 8)
        {
            textMode = 0;
        }
    }

    public static void closeSideScreen()
    {
        clearSoftKeyMarks();
        // State 5 is set directly with subScreenOpen instead of going through setState.
        if(returnState == 5)
        {
            gameState = returnState;
            subScreenOpen = true;
        } else
        {
            setState(returnState);
        }
    }

    public static void showHelpPage(int modeValue)
    {
        helpPage = (byte)modeValue;
        String bodyText = "";

        // Modes 0..2 pick title keys 51..53 and body keys 48..50. Any other mode leaves the body
        // empty.
        int key = helpPage + 51;
        switch(key)
        {
        case 51:
            bodyText = Game.getNormalString(48);
            break;

        case 52:
            bodyText = Game.getNormalString(49);
            break;

        case 53:
            bodyText = Game.getNormalString(50);
            break;
        }
        textPageTitle = Game.getNormalString(key);
        int rowWidth = (Game.screenWidth - (textPageMarginX << 1)) - 10;
        Game.textBlob = bodyText;
        Game.textCount = wrapText(bodyText, rowWidth);
        textPageLineCount = Game.textCount;
        emoteCount = 0;
        emoteDelay = modeValue;
        textScrollY = textTop;
    }

    public static void drawTextPage(Graphics graphics)
    {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        Game.drawText(textPageTitle, graphics, Game.screenWidth - Game.smallFont.stringWidth(textPageTitle) >> 1, 4, 0xffffff, 20);
        textPageLineY = textScrollY;
        graphics.setClip(0, textTop, Game.screenWidth, textLineHeight * textVisibleRows);
        for(int lineIndex = 0; lineIndex < textPageLineCount; lineIndex++)
        {
            // Only lines touching the clip window are drawn, but every line still advances y so
            // positions stay aligned. textScrollY is the y of the first line.
            if(textPageLineY + textLineHeight >= textTop && textPageLineY <= textTop + textLineHeight * textVisibleRows)
            {
                Game.drawIndexedString(lineIndex, graphics, textPageMarginX, textPageLineY, 0xffffff, 20);
                textPageLineY += textLineHeight;
            } else
            {
                textPageLineY += textLineHeight;
            }
        }

        if(hasMoreAbove())
        {
            drawArrow(graphics, 0, 0xb2a169, Game.halfScreenWidth, textTop - 10);
        }
        if(hasMoreBelow())
        {
            drawArrow(graphics, 1, 0xb2a169, Game.halfScreenWidth, textTop + textLineHeight * textVisibleRows + 2);
        }
    }

    public static boolean hasMoreBelow()
    {
        return textScrollY + textPageLineCount * textLineHeight > textTop + textLineHeight * textVisibleRows;
    }

    public static boolean hasMoreAbove()
    {
        return textScrollY < textTop;
    }

    public static void scrollTextPageDown()
    {
        textScrollY -= 10;
        if(!hasMoreBelow())
        {
            // If the list was already at the top, it stays there. Otherwise the last line is
            // pinned to the bottom edge of the window.
            if(textScrollY + 10 == textTop)
            {
                textScrollY = textTop;
            } else
            {
                textScrollY = textTop + textLineHeight * textVisibleRows - textPageLineCount * textLineHeight;
            }
        }
    }

    public static void scrollTextPageUp()
    {
        textScrollY += 10;
        if(!hasMoreAbove())
        {
            textScrollY = textTop;
        }
    }

    public static void showAboutPage()
    {
        String bodyText = Game.getNormalString(10);
        int rowWidth = (Game.screenWidth - (textPageMarginX << 1)) - 10;
        Game.textBlob = bodyText;
        Game.textCount = wrapText(bodyText, rowWidth);
        textPageLineCount = Game.textCount;
        emoteCount = 0;
        textScrollY = textTop;
        textPageTitle = Game.getNormalString(9);
    }

    // RC4 key schedule
    private void initCipherState(byte[] keyBytes)
    {
        for(int iIndex = 0; iIndex < 256; iIndex++)
        {
            bufferPool[iIndex] = (byte)iIndex;
        }

        int jIndex = 0;
        for(int iIndex = 0; iIndex < 256; iIndex++)
        {
            // Masking after the sum keeps jIndex in 0..255 even though the bytes are
            // sign-extended. keyBytes must not be empty or the modulo throws.
            jIndex = jIndex + bufferPool[iIndex] + keyBytes[iIndex % keyBytes.length] & 0xff;
            byte tmp = bufferPool[iIndex];
            bufferPool[iIndex] = bufferPool[jIndex];
            bufferPool[jIndex] = tmp;
        }

        // Resetting both indices makes every new key start its keystream at the first byte.
        bufferPos = 0;
        bufferLen = 0;
    }

    private static final int hashString(String input)
    {
        byte[] dataBytes = input.getBytes();
        int hashValue = 147;
        try
        {
            // Bytes are hashed from last to first, and overflow simply wraps. For example, "A"
            // gives 147*147 ^ 65 = 21609 ^ 65 = 21544. An empty string gives 147.
            for(int dataIndex = dataBytes.length; dataIndex > 0;)
            {
                dataIndex--;
                hashValue = hashValue * 147 ^ dataBytes[dataIndex];
            }

        }
        catch(Exception exception) { }
        return hashValue;
    }

    public static long nowMillis()
    {
        if(bufferSeed >= 1)
        {
            return System.currentTimeMillis();
        } else
        {
            return 0L;
        }
    }

    public static InputStream openResource(Class owner, String resourceName)
    {
        // Until run has finished this returns null, so an early loadDialog fails on its first read
        // and only logs.
        if(bufferSeed >= 1)
        {
            if(owner != null)
            {
                return owner.getResourceAsStream(resourceName);
            }
            // A lookup without a class needs an absolute path.
            if(!resourceName.startsWith("/"))
            {
                resourceName = (new StringBuffer()).append("/").append(resourceName).toString();
            }
            return "".getClass().getResourceAsStream(resourceName);
        } else
        {
            return null;
        }
    }

    // Decodes a text by shifting each char down by one and xoring it with its position
    private String transformText(String inputText)
    {
        char[] chars = new char[inputText.length()];
        inputText.getChars(0, inputText.length(), chars, 0);
        int keyShift = (char)0;
        for(int index = 0; index < chars.length; index++)
        {
            chars[index] = (char)((chars[index] - 1) ^ keyShift++);
        }

        return new String(chars);
    }

    // RC4 keystream applied to a byte range
    private void cipherBlock(byte[] input, int inOffset, byte[] output, int outOffset, int length)
    {
        // State carries across calls in bufferPos/bufferLen, so one range split over several calls
        // gives the same bytes as a single call. Input and output may overlap at the same offset
        // because each byte is read before it is written.
        int posIndex = bufferPos;
        int lenIndex = bufferLen;
        for(int index = 0; index < length; index++)
        {
            posIndex = posIndex + 1 & 0xff;
            lenIndex = lenIndex + bufferPool[posIndex] & 0xff;
            byte tmp = bufferPool[posIndex];
            bufferPool[posIndex] = bufferPool[lenIndex];
            bufferPool[lenIndex] = tmp;
            // The index is masked because the sum of two signed bytes can be negative.
            output[outOffset + index] = (byte)(input[inOffset + index] ^ bufferPool[bufferPool[posIndex] + bufferPool[lenIndex] & 0xff]);
        }

        bufferPos = posIndex;
        bufferLen = lenIndex;
    }

    // SHA-1 initial state
    private final void resetDigest()
    {
        bufferMark = 0x67452301;
        bufferLimit = -271733879;
        bufferStart = -1732584194;
        bufferEnd = 271733878;
        bufferCap = 0;
        bufferTime = 0L;
        bufferFlags = 0;
        bufferCap = -1009589776;
        bufferData = new byte[64];
        bufferIndex = new int[80];
    }

    private static void writeInt32BE(byte[] output, int offset, int value)
    {
        output[offset] = (byte)(value >>> 24);
        output[offset + 1] = (byte)(value >>> 16);
        output[offset + 2] = (byte)(value >>> 8);
        output[offset + 3] = (byte)value;
    }

    // SHA-1 compression of one 64-byte block
    private void processBlock(byte[] block, int offset)
    {
        int[] w = bufferIndex;
        int i = 0;
        while (i < 16) {
            // The top byte needs no mask because the shift by 24 discards the sign-extension bits.
            w[i] = (block[offset] << 24) |
                   ((block[offset + 1] & 0xFF) << 16) |
                   ((block[offset + 2] & 0xFF) << 8) |
                   (block[offset + 3] & 0xFF);
            i++;
            offset += 4;
        }

        i = 16;
        while (i < 80) {
            int val = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (val << 1) | (val >>> 31);
            i++;
        }

        int a = bufferMark;
        int b = bufferLimit;
        int c = bufferStart;
        int d = bufferEnd;
        int e = bufferCap;

        i = 0;
        while (i < 20) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + w[i] + 1518500249;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }

        while (i < 40) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[i] + 1859775393;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }

        while (i < 60) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[i] + -1894007588;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }

        while (i < 80) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[i] + -899497514;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }

        bufferMark += a;
        bufferLimit += b;
        bufferStart += c;
        bufferEnd += d;
        bufferCap += e;

        // This counts message bits: 64 bytes * 8 = 512 per block.
        bufferTime += 512L;
    }

    private final void finishDigest(byte[] output, int offset)
    {
        byte[] buffer = bufferData;
        if(buffer != null)
        {
            int idx = bufferFlags;
            // The bit length is the full blocks plus the buffered bytes * 8. For example, 70 bytes
            // gives 512 + 6*8 = 560.
            long lengthBits = bufferTime + (idx << 3);
            buffer[idx++] = -128;
            // After the 0x80 byte, more than 56 used bytes leaves no room for the 8-byte length,
            // so an extra padded block is compressed first. At exactly 56 the length still fits.
            if(idx > 56)
            {
                while(idx < 64)
                {
                    buffer[idx++] = 0;
                }
                processBlock(buffer, 0);
                idx = 0;
            }
            while(idx < 56)
            {
                buffer[idx++] = 0;
            }
            writeInt32BE(buffer, 56, (int)(lengthBits >> 32));
            writeInt32BE(buffer, 60, (int)lengthBits);
            processBlock(buffer, 0);
            // After this, repeat calls only re-emit the stored words without padding again. Any
            // further update needs resetDigest.
            bufferData = null;
            bufferIndex = null;
        }
        writeInt32BE(output, offset, bufferMark);
        writeInt32BE(output, offset + 4, bufferLimit);
        writeInt32BE(output, offset + 8, bufferStart);
        writeInt32BE(output, offset + 12, bufferEnd);
        writeInt32BE(output, offset + 16, bufferCap);
    }

    private final byte[] digestBytes()
    {
        byte[] digest = new byte[20];
        finishDigest(digest, 0);
        return digest;
    }

    private final void updateDigest(byte[] input, int offset, int length)
    {
        // A partial buffer is filled first. If it is still short, length is below 64, so the loop
        // is skipped and the bytes are appended.
        if(bufferFlags > 0)
        {
            int remaining = 64 - bufferFlags;
            if(length >= remaining)
            {
                System.arraycopy(input, offset, bufferData, bufferFlags, remaining);
                processBlock(bufferData, 0);
                bufferFlags = 0;
                offset += remaining;
                length -= remaining;
            }
        }
        while(length >= 64)
        {
            processBlock(input, offset);
            offset += 64;
            length -= 64;
        }
        // Here bufferFlags + length is always below 64.
        System.arraycopy(input, offset, bufferData, bufferFlags, length);
        bufferFlags += length;
    }

    public static Displayable getCurrentDisplayable()
    {
        // Until run has finished, this returns null even when a screen is current.
        if(Display.getDisplay(midletInstance).getCurrent() == null)
        {
            return null;
        } else
        {
            return bufferSeed < 1 ? null : Display.getDisplay(midletInstance).getCurrent();
        }
    }

    private void incrementSeed()
    {
        bufferSeed++;
    }

    private static int readInt32BE(byte[] data, int offset)
    {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    // Checks the header byte, decrypts with a digest-derived key and verifies the trailing digest
    private byte[] decryptData(byte[] keyBytes, byte[] encryptedData)
    {
        // Input layout: byte 0 must equal fontSize (2), bytes 1..7 are a plain header, and the
        // rest is encrypted. Once decrypted it holds a 4-byte size, a 4-byte -1, the payload and a
        // 20-byte digest at the end. 36 = 8 + 8 + 20 is the smallest valid input. For example,
        // length 100 gives 92 decrypted bytes, the digest at decrypted[72..91] and a 64-byte
        // payload.
        int length = encryptedData.length;
        if(length < 36 || encryptedData[0] != fontSize)
        {
            throw new IllegalArgumentException();
        } else
        {
            // Each digest pass must begin with resetDigest, because finishDigest nulls bufferData
            // and bufferIndex and a later updateDigest would throw.
            resetDigest();
            updateDigest(encryptedData, 1, 7);
            updateDigest(keyBytes, 0, keyBytes.length);
            // The cipher key is the 20-byte digest of header bytes 1..7 followed by keyBytes, so
            // any change to the header also changes the keystream.
            initCipherState(digestBytes());
            byte[] decrypted = new byte[length - 8];
            cipherBlock(encryptedData, 8, decrypted, 0, length - 8);
            resetDigest();
            updateDigest(encryptedData, 0, 8);
            // The check covers the 8 plain header bytes plus the decrypted bytes before the
            // trailing digest: (length - 8) - 20 = length - 28.
            updateDigest(decrypted, 0, length - 28);
            byte[] digest = digestBytes();
            boolean matches = true;
            for(int i = 0; i < 20; i++)
            {
                if(digest[i] != decrypted[length - 28 + i])
                {
                    matches = false;
                    break;
                }
            }

            if(!matches)
            {
                throw new IllegalArgumentException();
            }
            int recordSize = readInt32BE(decrypted, 0);
            int magic = readInt32BE(decrypted, 4);
            // The result is sized by the stored size, not by the payload. If the stored size is
            // below length - 36, the copy throws; if it is above, the tail stays zero.
            byte[] result = new byte[recordSize];
            if(magic != -1)
            {
                throw new IllegalArgumentException();
            } else
            {
                System.arraycopy(decrypted, 8, result, 0, length - 36);
                return result;
            }
        }
    }

    private byte[] loadEncryptedData()
    {
        try
        {
            byte[] key = new byte[16];
            // Each transformed half must yield exactly 8 bytes. A shorter one makes the copy
            // throw, and the method then returns null.
            byte[] part1 = transformText("36a;5d3d").getBytes();
            System.arraycopy(part1, 0, key, 0, 8);
            byte[] part2 = transformText("1ed;be?1").getBytes();
            System.arraycopy(part2, 0, key, 8, 8);
            return decryptData(key, data);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    private void loadResources()
    {
        try
        {
            data = loadEncryptedData();
            int offset = 0;
            for(int index = 0; index < stringTable.length; index++)
            {
                // Each entry is a big-endian int stored as decimal text. The image starts at byte
                // 80, so at most 80 / 4 = 20 entries fit before it, matching the 20 entries paint
                // transforms.
                stringTable[index] = (new StringBuffer()).append("").append((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff).toString();
                offset += 4;
            }

            offscreenImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if(offscreenImage == null)
            {
                midletInstance.notifyDestroyed();
            }
        }
        catch(Exception e)
        {
            data = null;
            midletInstance.notifyDestroyed();
        }
    }

    private static final void DrawEffect(Graphics graphics, String text, int x, int y)
    {
        // Drawing black at four one-pixel offsets, then white on top, outlines the text.
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(0xffffff);
        graphics.drawString(text, x, y, 20);
    }

    public void cycleCanvas() throws Exception
    {
        ((MainMIDlet)midletInstance).releaseCanvas();
        ((MainMIDlet)midletInstance).resumeCanvas();
    }

    public Game2(MIDlet simple, int dt)
    {
		// bufferPool (made by its initialiser) must exist before loadResources runs the cipher,
		// and midletInstance before it, since a failure calls notifyDestroyed.
		inputLatch = 64;
		lastTick = 2048L;
		startTime = 0L;
		runCounter = 0;
		midletInstance = simple;
		loadResources();
		setFullScreenMode(true);
		Display.getDisplay(midletInstance).setCurrent(this);
    }

    private void tick()
    {
    }

    public void run()
    {
        // Simulated time advances by inputLatch (64) per frame, and only while shown. 2048 / 64 =
        // 32 frames of at least 64 ms each. After that startTime stays at 2048, which the hash
        // checks subtract.
        while(startTime < lastTick)
        {
            if(isShown())
            {
                long frameStart = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                long elapsed = System.currentTimeMillis() - frameStart;
                int sleepTime = (int)elapsed;
                if(sleepTime < inputLatch)
                {
                    try
                    {
                        Thread.sleep(inputLatch - sleepTime);
                    }
                    catch(Exception e) { }
                    startTime += inputLatch;
                    continue;
                }
                startTime += inputLatch;
            }
        }
        // Once bufferSeed reaches 1, nowMillis, openResource and getCurrentDisplayable start
        // returning real values and paint stops drawing the splash.
        incrementSeed();
        try
        {
            cycleCanvas();
        }
        catch(Exception e) { }
    }

    public void startThread()
    {
        Thread thread = new Thread(this);
        thread.start();
    }

    public void paint(Graphics graphics)
    {
        if(bufferSeed < 1)
        {
            if(runCounter < 20)
            {
                // One entry is transformed per frame, and only until 20 are done, so each is
                // changed exactly once.
                stringTable[runCounter] = transformText(stringTable[runCounter]);
                runCounter++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);
            if(offscreenImage != null)
            {
                graphics.drawImage(offscreenImage, getWidth() / -2, getHeight() / -2, 3);
            }

            return;
        }
    }

    public static boolean hashMatch3()
    {
        // This returns true when the hash minus startTime differs from the stored value. The same
        // rule holds for the checks on entries 14 and 16.
        return hashSeed3 != (long)hashString(stringTable[3]) - startTime;
    }

    public static boolean hashMatch14()
    {
        return hashSeed14 != hashString(stringTable[14]) - startTime;
    }

    public static boolean hashMatch16()
    {
        return hashSeed16 != hashString(stringTable[16]) - startTime;
    }
}
