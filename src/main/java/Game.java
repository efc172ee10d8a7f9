/*
 * Runs the game's canvas: a loop thread asks for a frame about every 60 ms, and each paint latches
 * the key state gathered by the key callbacks and then hands update and drawing to the Game2
 * renderer. Level, animation, string, map and scene data come from indexed resource files whose
 * offset table is shared by openIndexedStream, getEntryLength and closeDataStream, so those run in
 * that order for each file. A fixed pool of 65 Fighter2 objects is kept packed as scene objects
 * are activated and released. Static helpers cover image loading and recolouring, flipped drawing,
 * screen transitions, digit strips and text.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public class Game extends FullCanvas implements Runnable {
    
    /**
     * Set to end the app: the first tick that sees it true stops the loop thread and destroys the
     * MIDlet.
     */
    public static boolean exitRequested = false;
    
    public static Font largeFont;
    public static Font smallFont;
    public static Font defaultFont;
    public static int smallFontHeight;
    public static int largeFontHeight;
    public static MainMIDlet midlet = null;
    public Thread gameThread = null;
    public static Graphics screenGraphics = null;
    public static boolean isFrozen = false;
    
    public Game2 renderer;
    /**
     * Key masks held down right now; pressKey sets bits and releaseKey clears them.
     */
    private static int liveKeys = 0;
    /**
     * Masks pressed since the last latchKeys, which copies and then empties it, so a press shorter
     * than one frame is still seen once.
     */
    private static int pressedKeyBuffer = 0;
    private static int releasedKeyBuffer = 0;
    /**
     * Snapshot of liveKeys taken at the start of each paint; isKeyHeld reads it, so the held state
     * stays fixed for the whole frame.
     */
    public static int keyStateFrame = 0;
    private static int pressedKeysFrame = 0;
    private static int releasedKeysFrame = 0;
    /**
     * While false, any key event wipes all key state instead of recording it; the transitions turn
     * it off and switch it back on when they finish.
     */
    public static boolean inputEnabled = true;
    
    public Camera camera = null;
    
    /**
     * Index 0 is the PNG extension and index 1 the raw extension that loadRawImage rebuilds;
     * imageFormat decides which one paths are rewritten to.
     */
    public static final String[] imageExtensions = {".png", ".i"};
    /**
     * 0 loads PNG resources as they are; 1 rewrites image paths to the raw extension and rebuilds
     * them in memory.
     */
    public static int imageFormat = 0;
    public byte[] magicBytes = { -2, -1, 127, 1 };
    
    public static int screenWidth;
    public static int screenHeight;
    public static int halfScreenWidth;
    public static int halfScreenHeight;
    
    /**
     * Header bytes for raw images: the first 16 go in front of the stored data and the last 12
     * after it.
     */
    public static final byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    public static Image[] imageCache = null;
    
    public static boolean suspended;
    public static long frameStartTime;
    public static long frameElapsed;
    public static long sleepTime;
    
    public static FrameSet[] animations = null;
    public static Image[] frameImages = null;
    /**
     * Pool of 65 sprites; entries 0 to activeSpriteCount-1 are the active ones and releaseSprite
     * keeps them packed at the front.
     */
    public static Fighter2[] spritePool = null;
    /**
     * Per scene object, the pool index of its active sprite, or -1 when it has none.
     */
    public static byte[] spriteSlots = null;
    public static byte activeSpriteCount = 0;
    /**
     * Bytes of the current scene from loadScene; sceneOffsets[i] points at object i's 2-byte size
     * field, and its flag byte lies 4 bytes after that point.
     */
    public static byte[] sceneData = null;
    public static int[] sceneOffsets = null;
    public static int sceneObjectCount;
    public static String[] imagePaths = null;
    public static String[] localizedTexts;
    /**
     * Per level, one byte per frame image: 1 means the level needs that image loaded, 0 that it
     * does not.
     */
    public static byte[][] levelImageFlags;
    /**
     * -1 until a level is loaded; changeLevel compares the new level against it to load and unload
     * only the images that differ.
     */
    public static int currentLevel = -1;
    public static int spare = 0;
    public static Fighter2 tempSprite;
    public static int sceneOffset;
    public static int sceneFlags;
    
    public int visibleBoxLeft;
    public int visibleBoxRight;
    public int visibleBoxBottom;
    public int visibleBoxTop;
    public int visibleBoxCenterX;
    public int visibleBoxCenterY;
    public int visibleBoxHalfSize;
    public byte[] scratchBytes = { 0, 0, 0, 0 };
    
    /**
     * Draw order filled by sortSprites, sized to match the 65-entry pool.
     */
    public static int[] sortOrder = new int[65];
    public int sortIndexA = 0;
    public int sortIndexB = 0;
    public int swapTemp;
    /**
     * End offsets of the file opened by openIndexedStream, four big-endian bytes each; valid until
     * closeDataStream drops it.
     */
    private static byte[] offsetTable;
    private static int offsetCount = 0;
    public long seed = 1L;
    public int currentIndex = -1;
    private static Random random = new Random();
    
    public static byte soundOn = 1;
    public static byte vibrateOn = 1;

    public static final short[] sineTable = { 0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024 };
    /**
     * Scratch bytes shared by readInt32 and readInt16.
     */
    private static byte[] intBuffer = new byte[4];
    
    /**
     * Results of drawRotatedImage's mapping: clip size after any quarter turn, then the region's
     * offset inside the transformed image.
     */
    public static int clipWidth;
    public static int clipHeight;
    public static int anchorX;
    public static int anchorY;
    /**
     * Sixteen 32x32 black tiles of rising opacity, made by initAlphaImages and tiled over an area
     * by drawAlphaImage.
     */
    public static Image[] alphaImages;
    public static int alphaRowCount;
    public static int alphaColCount;
    public static int alphaX;
    public static int alphaY;
    public static int alphaW;
    public static int alphaH;
    public static int tileCountX;
    public static int tileCountY;
    /**
     * Current square size of each strip in the strip transitions, between 0 and 36;
     * computeTileGrid sizes it to the larger of the two tile counts.
     */
    public static int[] transitionColumns;
    public static byte transitionType;
    /**
     * 0 idle, 1 runs drawOpenTransition, 2 runs drawCloseTransition; advanceTransition steps it 0,
     * 1, 2 and back to 0.
     */
    public static int transitionState;
    public static int transitionColumnCount;
    public static int transitionRowCount;
    /**
     * Size change per advance: 6 in state 2 and -6 otherwise, so subtracting it in
     * drawOpenTransition makes the squares grow.
     */
    public static short transitionStep;
    public static final byte[] directionBits = { 0, 1, 2, 4 };
    /**
     * Chooses the drawing in drawTransition: 0 the strip transition, 1 the grid transition.
     */
    public static int transitionPhase;
    public static int blockSize;
    public static int blockStep;
    public static int gridCols;
    public static int gridRows;
    public static int gridCells;
    public static int gridCenterRow;
    public static int gridCenterCol;
    /**
     * Size of each grid-transition cell, from blockSize down to 0; allocated when first needed.
     */
    public static int[][] cellSizes;
    public static int gridX;
    public static int gridY;
    public static int gridW;
    public static int gridH;
    public static int cellDrawSize;
    public static int cellHalfSize;
    public static int drawCellX;
    public static int drawCellY;
    /**
     * State of the two grid-transition walkers: row, column, the turn value handed to stepWalker
     * and the heading (0 up, 1 down, 2 left, 3 right).
     */
    public static int[] walkerRow = new int[2];
    public static int[] walkerCol = new int[2];
    public static int[] walkerTurn = new int[2];
    public static int[] walkerDir = new int[2];
    /**
     * Rise-and-fall heights for drawWaveDigits; each step is worth 4 pixels.
     */
    public static final byte[] bounceTable = { 0, 1, 2, 3, 4, 3, 2, 1 };
    
    public static short[] scratchShorts = new short[400];
    
    /**
     * Text that drawIndexedString slices with Game2.lineStarts; textCount bounds the index it
     * accepts.
     */
    public static String textBlob;
    public static int textCount;
    public static String[] normalStrings;

    public static int[] touchX = new int[2];
    public static int[] touchY = new int[2];

    /**
     * Fonts are set before the renderer is built, and initGame then fills the pool and loads the
     * data files.
     */
    public Game(MainMIDlet mainMIDlet) {
        midlet = mainMIDlet;
        initFonts();
        renderer = new Game2(this);
        initGame();
    }
    
    private void initFonts() {
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        defaultFont = Font.getDefaultFont();
        smallFontHeight = smallFont.getHeight();
        largeFontHeight = largeFont.getHeight();
        Game2.initLayout();
    }
    
    /**
     * Reads the canvas size and recomputes everything that depends on it through computeLayout.
     */
    public void updateScreenSize() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        computeLayout();
    }
    
    /**
     * Half sizes are set before Game2.initSizes, computeTileGrid and Camera.configureView run, so
     * they are current when those are called.
     */
    public void computeLayout() {
        halfScreenWidth = screenWidth >> 1;
        halfScreenHeight = screenHeight >> 1;
        Game2.initSizes();
        computeTileGrid();
        Camera.configureView();
    }
    
    /**
     * Adds a leading slash when missing. In raw mode, or for a path already ending in the raw
     * extension, everything from the first '.' on is replaced by that extension, so "a.b.png"
     * becomes "/a.i". Any exception is printed and gives null.
     */
    public static Image loadImage(String path) {
        try {
            Image image;

            if(path.indexOf("/") != 0)
            {
                path = "/" + path;
            }

            if (imageFormat == 1 || path.endsWith(imageExtensions[1])) {
                path = path.substring(0, path.indexOf("."));
                path += imageExtensions[1];
                logMessage("path: " + path);
                image = loadRawImage(path);
            } else {
                image = Image.createImage(path);
            }
            return image;
        } catch (Exception ex) {
            logMessage("loadImage error!  path: " + path);
            ex.printStackTrace();
            return null;
        }
    }
        
    /**
     * Builds a PNG in memory from a base image and writes a palette file's colours into it. Format
     * 0 copies the whole stream; format 1 rebuilds the PNG the way loadRawImage does. Returns null
     * on any exception, or when the palette chunk length is not a multiple of 3.
     */
    public static Image loadPaletteImage(String path, String palettePath) {
        byte[] pngData = null;
        
        try {
            if (imageFormat == 1) {
                // Raw mode swaps the last four characters of the path for the raw extension.
                path = path.substring(0, path.length() - 4) + imageExtensions[1];
            }
            
            InputStream imageStream = path.getClass().getResourceAsStream(path);
            InputStream paletteStream = palettePath.getClass().getResourceAsStream(palettePath);
            
            if (imageFormat == 0) {
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                int byteRead = 0;
                
                while ((byteRead = imageStream.read()) != -1) {
                    outStream.write(byteRead);
                }
                pngData = outStream.toByteArray();
                outStream.close();
            } else {
                // Raw header: one skipped byte, the data length, then a count of bytes to skip
                // before the data starts.
                skipBytes(imageStream, 1);
                int rawLength = readInt16(imageStream);
                int offset = readInt16(imageStream);
                skipBytes(imageStream, offset);
                
                // Same layout as loadRawImage: 16 header bytes, then the stored bytes, then the 12
                // trailing header bytes.
                int pngLength = 28 + rawLength;
                pngData = new byte[pngLength];
                System.arraycopy(pngHeader, 0, pngData, 0, 16);
                readBytes(imageStream, pngData, 16, rawLength);
                System.arraycopy(pngHeader, 16, pngData, pngLength - 12, 12);
            }
            
            // Walk the PNG chunks and overwrite the PLTE data with the palette stream
            int offset = 8;
            int chunkLength = 0;
            int chunkType = 0;
            
            // Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, so after
            // the header the walk skips chunkLength + 4 bytes.
            do {
                chunkLength = readInt32BE(pngData, offset);
                offset += 4;
                chunkType = readInt32BE(pngData, offset);
                offset += 4;
                
                switch (chunkType) {
                    // This type ends the walk; the loop condition stops on it.
                    case 1229278788:
                        break;
                        
                    case 1347179589:
                        if (chunkLength % 3 != 0) {
                            logMessage("MainView createByPlt() error: no plte data found");
                            return null;
                        }
                        
                        // The palette file starts with a colour count, and count times 3 RGB bytes
                        // overwrite the chunk data; 16 colours, for example, rewrite 48 bytes.
                        int colorCount = readByte(paletteStream) * 3;
                        
                        for (int i = 0; i < colorCount; i++) {
                            pngData[offset + i] = (byte)readByte(paletteStream);
                        }
                        
                        // The next 4 palette-file bytes replace the CRC that follows the chunk
                        // data.
                        for (int i = 0; i < 4; i++) {
                            pngData[offset + i + chunkLength] = (byte)readByte(paletteStream);
                        }
                        break;
                }
                
                offset += chunkLength + 4;
            } while (offset < pngData.length && chunkType != 1229278788);
            
            imageStream.close();
            paletteStream.close();
            return Image.createImage(pngData, 0, pngData.length);
        } catch (Exception ex) {
            logMessage("MainView createByPlt() error: createImage error");
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Raw layout: one skipped byte, a 16-bit data length, a 16-bit count of further bytes to skip,
     * then the data. The data goes between the first 16 and last 12 bytes of pngHeader; for length
     * 1000 the buffer is 1028 bytes, with data at 16..1015 and the tail at 1016..1027. Exceptions
     * reach the caller.
     */
    public static Image loadRawImage(String resourcePath) throws IOException {
        byte[] rawData = null;
        
        InputStream imageStream = resourcePath.getClass().getResourceAsStream(resourcePath);
        
        skipBytes(imageStream, 1);
        int dataLength = readInt16(imageStream);
        skipBytes(imageStream, readInt16(imageStream));
        
        int totalLength = 28 + dataLength;
        rawData = new byte[totalLength];
        System.arraycopy(pngHeader, 0, rawData, 0, 16);
        readBytes(imageStream, rawData, 16, dataLength);
        System.arraycopy(pngHeader, 16, rawData, totalLength - 12, 12);
        
        Image resultImage = Image.createImage(rawData, 0, totalLength);
        imageStream.close();
        imageStream = null;
        return resultImage;
    }
    
    public void showNotify() {
        // While Game2.hashMatch3 is true, nothing resumes and the loop thread is not started.
        if (Game2.hashMatch3()) {
            return;
        }
        
        // suspended pairs hideNotify with showNotify, so handleSoftKey runs once per hide and
        // show. If hashMatch3 returns early, suspended stays set and the next showNotify retries.
        if (suspended) {
            Game2.handleSoftKey();
            Game2.resumeInterruptedSound();
            suspended = false;
        }
        
        // Starts the loop thread again; startGameThread does nothing while the old one is still
        // set.
        startGameThread();
    }
    
    /**
     * Runs the soft-key handler and stops sound once per hide; the flag keeps a repeated hide from
     * doing it twice.
     */
    public void hideNotify() {
        if (!suspended) {
            Game2.handleSoftKey();
            SoundPlayer.stopCurrent();
            suspended = true;
        }
    }
    
    public void paint(Graphics graphics) {
        // Canvases wider than 240 pixels get only a message; no keys are latched and no game code
        // runs.
        if (getWidth() > 240) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            drawText("The game can only support portrait.", graphics, getWidth() / 2, getHeight() / 2, 16777215, 17);
            return;
        }
        
        screenGraphics = graphics;
        // Keys are latched before the renderer runs, so the whole frame sees one fixed key
        // snapshot.
        latchKeys();
        Game2.screenGraphics = graphics;
        
        // Order each frame: renderer update, then drawing, then scene update.
        renderer.update();
        renderer.renderScene();
        renderer.updateScene();
    }
    
    public void startGameThread() {
        // Allows one loop thread at a time; a new one starts only after stopGameThread has cleared
        // the field.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }
    
    public void stopGameThread() {
        // Clearing the field is what stops run, whose loop checks it once per frame.
        gameThread = null;
    }
    
    public void run() {
        try {
            int elapsed = 0;
            int sleepMillis = 0;

            while (gameThread != null) {
                elapsed = 0;
                sleepMillis = 0;

                frameStartTime = Game2.nowMillis();

                tick();

                elapsed = 0;
                sleepMillis = 0;

                frameElapsed = (Game2.nowMillis() - frameStartTime);
                // Frame budget of 60 ms: the sleep covers whatever tick left of it, and a frame
                // that took 60 ms or more goes straight on.
                sleepTime = (60 - frameElapsed);
                if (sleepTime > 0L) {
                    Thread.sleep(sleepTime);
                }
            }
        } catch (InterruptedException ex) {
            // An interrupted sleep ends the loop.
            logException(ex);
        }
    }
    
    public void tick() {
        repaint();
        // serviceRepaints waits until the requested paint has run, so each tick is a complete
        // frame before the pacing sleep.
        serviceRepaints();
        
        // Exit is checked after the frame; with the field cleared first, run stops once this tick
        // returns.
        if (exitRequested) {
            stopGameThread();
            
            try {
                // destroyApp runs before notifyDestroyed; a MIDletStateChangeException from it
                // skips notifyDestroyed.
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            } catch (MIDletStateChangeException e) {
            }
        }
    }
    
    /**
     * Platform callback: the key code becomes a bit mask, which is 0 for keys with no mapping.
     */
    public final void keyPressed(int keyCode) {
        pressKey(mapKey(keyCode));
    }
    
    /**
     * Records a press both as an edge for the next frame and as a held key. A mask of 0 changes
     * nothing.
     */
    public static void pressKey(int mask) {
        if (!inputEnabled) {
            clearKeyState();
            return;
        }
        
        pressedKeyBuffer |= mask;
        liveKeys |= mask;
    }
    
    /**
     * Records the release edge and drops the key from the held set.
     */
    public static void releaseKey(int mask) {
        if (!inputEnabled) {
            clearKeyState();
            return;
        }
        
        releasedKeyBuffer |= mask;
        liveKeys &= ~mask;
    }
    
    public final void keyReleased(int keyCode) {
        releaseKey(mapKey(keyCode));
    }
    
    public static final void clearKeyState() {
        liveKeys = 0;
        pressedKeyBuffer = 0;
        releasedKeyBuffer = 0;
    }
    
    /**
     * Called once per paint: copies the buffers into the frame snapshot and empties the edge
     * buffers. A key pressed and released between two paints shows as pressed this frame but not
     * as held.
     */
    private static final void latchKeys() {
        pressedKeysFrame = pressedKeyBuffer;
        keyStateFrame = liveKeys;
        releasedKeysFrame = releasedKeyBuffer;
        pressedKeyBuffer = 0;
        releasedKeyBuffer = 0;
    }
    
    /**
     * True only in the frame after the press was recorded, unlike isKeyHeld, which stays true
     * while the key is down.
     */
    public static final boolean isKeyPressed(int mask) {
        return (pressedKeysFrame & mask) != 0;
    }
    
    public static final boolean isKeyHeld(int mask) {
        return (keyStateFrame & mask) != 0;
    }
    
    /**
     * Mask bits: 1 left, 2 right, 4 up, 8 down, 16 fire, 32 and 64 the soft keys, and higher bits
     * for the other number keys, star and pound.
     */
    public static final int leftSoftKeyMask() {
        return 32;
    }
    
    public static final int rightSoftKeyMask() {
        return 64;
    }
    
    /**
     * Soft keys are matched first, then the fixed keypad codes, then game actions; a code that the
     * platform rejects or that maps to no action gives 0.
     */
    private int mapKey(int keyCode) {
        if (keyCode == KEY_SOFTKEY1) {
            return leftSoftKeyMask();
        }
        
        if (keyCode == KEY_SOFTKEY2) {
            return rightSoftKeyMask();
        }
        
        // The number, star and pound keys are tested before getGameAction, so digits 2, 4, 6, 8 and
        // 5 get the same masks (4, 1, 2, 8, 16) as the up, left, right, down and fire game actions
        // below.
        switch (keyCode) {
            case KEY_NUM0:
                return 128;
                
            case KEY_NUM1:
                return 256;
                
            case KEY_NUM2:
                return 4;
                
            case KEY_NUM3:
                return 1024;
                
            case KEY_NUM4:
                return 1;
                
            case KEY_NUM5:
                return 16;
                
            case KEY_NUM6:
                return 2;
                
            case KEY_NUM7:
                return 16384;
                
            case KEY_NUM8:
                return 8;
                
            case KEY_NUM9:
                return 65536;
                
            case KEY_STAR:
                return 131072;
                
            case KEY_POUND:
                return 262144;
        }
        
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException ex) {
            return 0;
        }
        
        switch (gameAction) {
            case UP:
                return 4;
                
            case DOWN:
                return 8;
                
            case LEFT:
                return 1;
                
            case RIGHT:
                return 2;
                
            case FIRE:
                return 16;
        }
        
        return 0;
    }
    
    public static void logException(Exception ex) {
        ex.printStackTrace();
    }
    
    public static void logMessage(String message) {
    }
    
    /**
     * Fills the whole pool up front, so activating a sprite never allocates; the camera exists
     * before the data files are read.
     */
    public void initGame() {
        spritePool = new Fighter2[65];
        for (int i = 0; i < spritePool.length; i++) {
            spritePool[i] = new Fighter2(this);
        }
        
        camera = new Camera();
        loadInitialData();
        Game2.resetStageFlags();
    }
    
    /**
     * Order matters: loadStrings(-1) creates imagePaths and frameImages, loadAnimations fills
     * animations, and loadLevels needs both frameImages.length and animations. A failure is
     * printed and the steps after it are skipped.
     */
    private void loadInitialData() {
        try {
            loadStrings(-1);
            loadAnimations();
            loadLevels();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Activates each inactive scene object that isSpriteVisible accepts, updates all active
     * sprites, moves the camera, then starts a fight if one was flagged during the update.
     */
    public void updateWorld() {
        int counter = 0;
        
        if (Game2.hashMatch3()) {
            return;
        }
        
        for (int i = 0; i < sceneObjectCount; i++) {
            if (spriteSlots[i] == -1 && isSpriteVisible(i)) {
                activateSprite(i);
            }
        }
        
        updateSprites();
        Camera.updateCamera(true);
        
        // The flag is cleared before startFight, so each request starts one fight.
        if (Fighter2.encounterPending) {
            Fighter2.encounterPending = false;
            Fighter2.startFight(true);
        }
    }
    
    public void updateSprites() {
        // Going downward means that if a sprite's update releases it, the sprite moved into its
        // index has already been updated; sprites added during the pass sit above the start and
        // wait for the next frame.
        for (int i = activeSpriteCount - 1; i >= 0; i--) {
            spritePool[i].updateAi();
        }
    }
    
    /**
     * Binds scene object slot to the next free pool sprite and loads it from sceneData. An
     * already-active slot returns its sprite, and an out-of-range slot returns null. The pool must
     * still have a free entry.
     */
    public static Fighter2 activateSprite(int slot) {
        if (slot >= 0 && slot < sceneObjectCount) {
            if (spriteSlots[slot] == -1) {
                // Sets the value-16 flag bit, the one isSpriteVisible requires.
                sceneData[sceneOffsets[slot] + 4] |= 16;
                
                tempSprite = spritePool[activeSpriteCount];
                tempSprite.poolIndex = activeSpriteCount;
                tempSprite.slot = slot;
                tempSprite.load(sceneData, sceneOffsets[slot]);
                
                spriteSlots[slot] = activeSpriteCount;
                activeSpriteCount++;
                
                return tempSprite;
            }
            
            return spritePool[spriteSlots[slot]];
        }
        
        return null;
    }
    
    /**
     * Takes the next pool sprite for an object with no scene entry; slot 9999 marks it, so
     * releaseSprite skips saving it and isSpriteVisible treats it as visible.
     */
    public static Fighter2 createSprite(int spriteType, int spriteDirection, int posX, int posY, int hitAttacker, int hitTarget, int pendingHitAnim, boolean flip) {
        tempSprite = spritePool[activeSpriteCount];
        tempSprite.poolIndex = activeSpriteCount;
        tempSprite.slot = 9999;
        tempSprite.configure(spriteType, spriteDirection, posX, posY, hitAttacker, hitTarget, pendingHitAnim, flip);
        activeSpriteCount++;
        
        return tempSprite;
    }
    
    /**
     * Removes a sprite while keeping the active ones packed at spritePool[0..activeSpriteCount-1].
     * The last active sprite moves into the freed entry, and its poolIndex and spriteSlots entry
     * are updated to match. The released object is parked just past the active range. Scene
     * sprites first save their state into sceneData, so reactivating the slot later reloads it.
     */
    public void releaseSprite(Fighter2 sprite) {
        int sceneSlot = sprite.slot;
        
        if (sceneSlot != 9999) {
            sprite.save(sceneData, sceneOffsets[sceneSlot]);
            spriteSlots[sceneSlot] = -1;
        }
        
        activeSpriteCount--;
        
        // Entries move only when the released sprite is not already last. Example: with 5 active,
        // releasing index 1 moves sprite 4 to index 1 and parks the released one at 4.
        if (sprite.poolIndex != activeSpriteCount) {
            short oldIndex = sprite.poolIndex;
            
            spritePool[oldIndex] = spritePool[activeSpriteCount];
            spritePool[oldIndex].poolIndex = oldIndex;
            spritePool[activeSpriteCount] = sprite;
            
            if (spritePool[oldIndex].slot != 9999) {
                spriteSlots[spritePool[oldIndex].slot] = (byte)oldIndex;
            }
        }
        
        sprite.reset();
    }
    
    public void clearSprites() {
        for (int i = 0; i < spritePool.length; i++) {
            spritePool[i].reset();
        }
        
        activeSpriteCount = 0;
    }
    
    /**
     * A scene object is visible only if bit 16 of its flag byte is set. Bit 8 makes it visible
     * regardless of the camera. Otherwise its box, 40 pixels each way from the centre read by
     * readSceneField (100 for action 0, 5 or 9), must overlap the camera view. Example: centre
     * (300, 200) with half size 40 spans 260..340 by 160..240.
     */
    public boolean isSpriteVisible(int slot) {
        int action;
        
        if (slot == 9999) {
            return true;
        }
        
        sceneOffset = sceneOffsets[slot];
        sceneFlags = sceneData[sceneOffset + 4];
        
        if ((sceneFlags & 16) == 0) {
            return false;
        }
        
        if ((sceneFlags & 8) != 0) {
            return true;
        }
        
        if (Camera.focus == null) {
            return false;
        }
        
        visibleBoxCenterX = Fighter2.readSceneField(slot, 6, 2);
        visibleBoxCenterY = Fighter2.readSceneField(slot, 8, 2);
        
        action = Fighter2.readSceneField(slot, 2, 1);
        visibleBoxHalfSize = 40;
        
        if (action == 0 || action == 5 || action == 9) {
            visibleBoxHalfSize = 100;
        }
        
        visibleBoxLeft = visibleBoxCenterX - visibleBoxHalfSize;
        visibleBoxTop = visibleBoxCenterY - visibleBoxHalfSize;
        
        // The overlap test runs in two halves: the box must not start beyond the far edge of the
        // view, then must not end before its near edge. Example: a view spanning 0..240 across
        // rejects a box spanning 260..340.
        if (Camera.viewX + Camera.viewWidth < visibleBoxLeft || Camera.viewY + Camera.viewHeight < visibleBoxTop) {
            return false;
        }
        
        visibleBoxRight = visibleBoxCenterX + visibleBoxHalfSize;
        visibleBoxBottom = visibleBoxCenterY + visibleBoxHalfSize;
        
        return !(Camera.viewX > visibleBoxRight || Camera.viewY > visibleBoxBottom);
    }
    
    /**
     * Bubble-sorts pool indices so sprites with lower y are drawn first. A pair swaps only when
     * the later entry has smaller y and a higher pool index. Every pass visits all adjacent pairs,
     * so n sprites cost about n squared comparisons.
     */
    private void sortSprites() {
        for (int i = 0; i < activeSpriteCount; i++) {
            sortOrder[i] = i;
        }
        
        for (int pass = 0; pass < activeSpriteCount; pass++) {
            for (int k = activeSpriteCount - 1; k > 0; k--) {
                sortIndexA = sortOrder[k];
                sortIndexB = sortOrder[k - 1];
                
                if (spritePool[sortIndexA].y < spritePool[sortIndexB].y && sortIndexA > sortIndexB) {
                    swapSortEntries(k, k - 1);
                }
            }
        }
    }
    
    public void swapSortEntries(int index1, int index2) {
        swapTemp = sortOrder[index1];
        sortOrder[index1] = sortOrder[index2];
        sortOrder[index2] = swapTemp;
    }
    
    /**
     * Sprites are drawn in sortOrder relative to the camera origin. A pending level change starts
     * after the draw, while Fighter2.transition is set.
     */
    public void drawSprites() {
        sortSprites();
        
        for (int i = 0; i < activeSpriteCount; i++) {
            spritePool[sortOrder[i]].draw(screenGraphics, Camera.viewX, Camera.viewY);
        }
        
        if (Fighter2.transition) {
            renderer.startLevelChange(Fighter2.nextLevel);
        }
    }
    
    /**
     * Indexed file layout: a 16-bit entry count N, N 32-bit big-endian end offsets, then the
     * entries back to back. Entry k starts at the end offset of entry k-1, or at 0 for entry 0,
     * and -1 picks the last entry. Example: offsets 100, 250, 400 put entry 1 at 100. The table
     * stays in offsetTable for getEntryLength.
     */
    private InputStream openIndexedStream(String resourcePath, int dataIndex) throws IOException {
        Class streamClass = resourcePath.getClass();
        String streamName = resourcePath;
        Object streamSource = null;
        String streamArg = null;
        
        InputStream inputStream = Game2.openResource(streamClass, streamName);
        offsetCount = readInt16(inputStream);
        offsetTable = new byte[offsetCount * 4];
        readBytes(inputStream, offsetTable, 0, offsetCount * 4);
        
        int offset = 0;
        
        if (dataIndex == -1) {
            dataIndex = offsetCount - 1;
        }
        
        if (dataIndex > 0) {
            offset = readInt32BE(offsetTable, (dataIndex - 1) * 4);
        }
        
        inputStream.skip(offset);
        return inputStream;
    }
    
    /**
     * Length of entry dataIndex from the shared table: with offsets 100, 250, 400, entry 1 is 250
     * - 100 = 150 bytes. Valid only between openIndexedStream and closeDataStream.
     */
    private int getEntryLength(int dataIndex) {
        int startOffset = 0;
        
        if (dataIndex > 0) {
            startOffset = readInt32BE(offsetTable, (dataIndex - 1) * 4);
        }
        
        return readInt32BE(offsetTable, dataIndex * 4) - startOffset;
    }
    
    /**
     * Closes the stream and drops the offset table, so getEntryLength must not be called after it.
     */
    private void closeDataStream(InputStream inputStream) throws Exception {
        Object streamRef = null;
        
        // While Game2.hashMatch3 reports tampering, the stream is left open and offsetTable is kept.
        if (Game2.hashMatch3()) {
            return;
        }
        
        inputStream.close();
        inputStream = null;
        offsetTable = null;
    }
    
    /**
     * Entry 0 of the level file holds a level count, then for each level a count and that many
     * animation ids. Each id marks its animation's image in that level's flags, which changeLevel
     * uses to decide what to keep loaded.
     */
    public void loadLevels() throws Exception {
        InputStream inputStream = openIndexedStream("/addi.bin", 0);
        
        int numLevels = readByte(inputStream);
        Game2.levelCount = (byte)numLevels;
        System.out.println("GamePlay.m_levelNum=" + Game2.levelCount);
        
        // One byte per frame image; setLevelFlags later reads its first packOffset bytes as
        // animation ids.
        Fighter2.packBuf = new byte[frameImages.length];
        levelImageFlags = new byte[numLevels][];
        
        for (int level = 0; level < numLevels; level++) {
            int count = readByte(inputStream);
            levelImageFlags[level] = new byte[frameImages.length];
            
            for (int i = 0; i < count; i++) {
                // Ids index animations, and each animation leads to its image through imageIndex.
                int imageId = animations[readByte(inputStream)].imageIndex;
                levelImageFlags[level][imageId] = 1;
            }
        }
        
        closeDataStream(inputStream);
    }
    
    /**
     * Writes value into level index's flag for the image of each of the first Fighter2.packOffset
     * animation ids in data. A negative index does nothing.
     */
    public static void setLevelFlags(byte[] data, int index, int value) {
        if (index < 0) {
            return;
        }
        
        for (int i = 0; i < Fighter2.packOffset; i++) {
            int imageId = animations[data[i]].imageIndex;
            levelImageFlags[index][imageId] = (byte)value;
        }
    }
    
    /**
     * Entry 0 holds a 16-bit animation count followed by each FrameSet's data, read in sequence by
     * FrameSet.load.
     */
    public void loadAnimations() throws Exception {
        InputStream inputStream = openIndexedStream("/anim.bin", 0);
        
        getEntryLength(0);
        
        int numAnimations = readInt16(inputStream);
        animations = new FrameSet[numAnimations];
        
        for (int i = 0; i < numAnimations; i++) {
            animations[i] = new FrameSet();
            animations[i].load(inputStream);
        }
        
        closeDataStream(inputStream);
    }
    
    /**
     * Hands entry mapId of the map file to camera.loadMap. Nothing is read while Game2.hashMatch3
     * is true.
     */
    public void loadMap(int mapId) throws Exception {
        InputStream inputStream = null;
        
        if (Game2.hashMatch3()) {
            return;
        }
        
        inputStream = openIndexedStream("/map.bin", mapId);
        getEntryLength(mapId);
        camera.loadMap(inputStream);
        
        closeDataStream(inputStream);
    }
    
    /**
     * Each entry holds an unsigned byte count and that many readUTF strings. The last entry (-1)
     * gives the image paths and sizes frameImages to match; any other index replaces
     * localizedTexts.
     */
    public void loadStrings(int dataIndex) throws Exception {
        DataInputStream dataStream = new DataInputStream(openIndexedStream("/str.bin", dataIndex));
        int numStrings = dataStream.readUnsignedByte();
        
        if (dataIndex == -1) {
            imagePaths = new String[numStrings];
            frameImages = new Image[numStrings];
            
            for (int i = 0; i < numStrings; i++) {
                imagePaths[i] = dataStream.readUTF();
            }
        } else {
            localizedTexts = new String[numStrings];
            
            for (int i = 0; i < numStrings; i++) {
                localizedTexts[i] = dataStream.readUTF();
            }
        }
        
        closeDataStream(dataStream);
    }
    
    /**
     * Reads entry sceneId whole into sceneData, then indexes it: a 16-bit object count, then for
     * each object a 16-bit size and that many bytes. Example: count 2 with sizes 10 and 6 gives
     * offsets 2 and 14. Every object starts inactive.
     */
    public void loadScene(int sceneId) throws Exception {
        InputStream inputStream = openIndexedStream("/scn.bin", sceneId);
        // getEntryLength runs before closeDataStream, which clears the table it reads.
        sceneData = new byte[getEntryLength(sceneId)];
        readBytes(inputStream, sceneData, 0, sceneData.length);
        closeDataStream(inputStream);
        
        int offset = 0;
        sceneObjectCount = readUInt16BE(sceneData, 0);
        
        sceneOffsets = new int[sceneObjectCount];
        spriteSlots = new byte[sceneObjectCount];
        
        for (int i = 0; i < sceneObjectCount; i++) {
            spriteSlots[i] = -1;
        }
        
        offset = 0 + 2;
        
        for (int i = 0; i < sceneObjectCount; i++) {
            sceneOffsets[i] = offset;
            int entrySize = readUInt16BE(sceneData, offset);
            offset += 2;
            offset += entrySize;
        }
    }
    
    /**
     * Loads frame image imageId on first use and caches it; the index comes back either way. In
     * raw mode the last four characters of the path become the raw extension. A failed load stores
     * null, so the next call tries again.
     */
    public static int ensureImageLoaded(int imageId) {
        int index = imageId;
        
        if (frameImages[index] != null) {
            return index;
        }
        
        String imagePath = "/" + imagePaths[imageId];
        
        if (imageFormat == 1) {
            imagePath = imagePath.substring(0, imagePath.length() - 4) + imageExtensions[1];
        }
        
        frameImages[index] = loadImage(imagePath);
        
        return index;
    }
    
    public static int getImageWidth(int imageId) {
        return frameImages[imageId].getWidth();
    }
    
    public static void unloadImage(int imageId) {
        if (frameImages[imageId] != null) {
            frameImages[imageId] = null;
        }
    }
    
    /**
     * Setting currentLevel to -1 makes the next changeLevel load the new level's images from
     * scratch.
     */
    public void unloadAllImages() {
        int numImages = frameImages.length;
        
        for (int i = 0; i < numImages; i++) {
            unloadImage(i);
        }
        
        currentLevel = -1;
    }
    
    /**
     * Coming from no level, it loads every image the new level flags. Otherwise it applies only
     * the difference: with old flags 1,1,0 and new flags 0,1,1, image 0 is dropped, 1 is kept and
     * 2 is loaded.
     */
    public void changeLevel(int newLevel) {
        int imageCount = levelImageFlags[newLevel].length;
        
        for (int i = 0; i < imageCount; i++) {
            if (currentLevel == -1) {
                if (levelImageFlags[newLevel][i] == 1) {
                    ensureImageLoaded(i);
                }
            } else {
                if (levelImageFlags[currentLevel][i] == 1 && levelImageFlags[newLevel][i] == 0) {
                    unloadImage(i);
                } else if (levelImageFlags[currentLevel][i] == 0 && levelImageFlags[newLevel][i] == 1) {
                    String imagePath = "/" + imagePaths[i];
                    
                    // On levels where Game2.isFightLevel is true, images matching isSpecialImagePath
                    // are built from one shared base image, recoloured with the ".plt" file named
                    // after the original path.
                    if (Game2.isFightLevel(newLevel) && isSpecialImagePath(imagePath)) {
                        String basePath = imagePath.substring(0, imagePath.length() - 4);
                        String palettePath = basePath + ".plt";
                        
                        frameImages[i] = loadPaletteImage("/molihong" + imageExtensions[0], palettePath);
                    } else {
                        ensureImageLoaded(i);
                    }
                }
            }
        }
        
        // currentLevel still holds the old level here, so the test is on the level being left,
        // while the flags cleared belong to the new level.
        if (Game2.isFightLevel(currentLevel)) {
            setLevelFlags(Fighter2.packBuf, newLevel, 0);
        }
        
        // packOffset is reset on every change, so setLevelFlags sees an empty list until it grows
        // again.
        Fighter2.packOffset = 0;
        currentLevel = newLevel;
    }
    
    /**
     * Matches any of the three path fragments anywhere in the path.
     */
    public static boolean isSpecialImagePath(String imagePath) {
        return imagePath.indexOf("/molihai") >= 0 || imagePath.indexOf("/moliqing") >= 0 || imagePath.indexOf("/molishou") >= 0;
    }
    
    /**
     * Drops the texts and scene bytes, marks every slot inactive and resets the pool; sceneOffsets
     * and spriteSlots stay allocated.
     */
    public void resetScene() {
        localizedTexts = null;
        sceneData = null;
        
        if (spriteSlots != null) {
            for (int i = 0; i < spriteSlots.length; i++) {
                spriteSlots[i] = -1;
            }
        }
        
        clearSprites();
        activeSpriteCount = 0;
    }
    
    /**
     * Inclusive on both ends: randomRange(3, 5) takes a value mod 3 and adds 3, giving 3, 4 or 5.
     */
    public static int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max + 1 - min) + min;
    }
    
    /**
     * Result lies in 0..max-1, so max must be positive.
     */
    public static int randomBelow(int max) {
        return Math.abs(random.nextInt()) % max;
    }
    
    /**
     * Reads four bytes big-endian through intBuffer; an I/O error gives -1.
     */
    public static int readInt32(InputStream inputStream) {
        try {
            for (int i = 0; i < 4; i++) {
                intBuffer[i] = (byte)inputStream.read();
            }
            
            return readInt32BE(intBuffer, 0);
        } catch (Exception ex) {
            return -1;
        }
    }
    
    /**
     * Reads two bytes as an unsigned big-endian value from 0 to 65535; an I/O error gives -1.
     */
    public static int readInt16(InputStream inputStream) {
        try {
            for (int i = 0; i < 2; i++) {
                intBuffer[i] = (byte)inputStream.read();
            }
            
            return readUInt16BE(intBuffer, 0);
        } catch (Exception ex) {
            return -1;
        }
    }
    
    public static int readByte(InputStream inputStream) {
        try {
            return inputStream.read();
        } catch (Exception ex) {
            return -1;
        }
    }
    
    /**
     * Signed byte at index, or -1 when the index is outside the buffer.
     */
    public static int byteAt(byte[] buffer, int index) {
        if (index >= 0 && index < buffer.length) {
            return buffer[index];
        }
        
        return -1;
    }
    
    /**
     * Copies length bytes, one read at a time, into buffer starting at offset; returns length, or
     * -1 on an I/O error.
     */
    public static int readBytes(InputStream inputStream, byte[] buffer, int offset, int length) {
        try {
            for (int i = 0; i < length; i++) {
                buffer[offset + i] = (byte)inputStream.read();
            }
            
            return length;
        } catch (Exception ex) {
            return -1;
        }
    }
    
    /**
     * Skips by reading count single bytes; errors are ignored.
     */
    public static int skipBytes(InputStream inputStream, int count) {
        try {
            for (int i = 0; i < count; i++) {
                inputStream.read();
            }
        } catch (Exception ex) {
        }
        
        return -1;
    }
    
    /**
     * Unsigned big-endian 16-bit read in which negative Java bytes get 256 added. Example: bytes 1
     * and -12 give 256 - 12 + 256 = 500.
     */
    public static final int readUInt16BE(byte[] buffer, int index) {
        int value = buffer[index++];
        
        if (value < 0) {
            value += 256;
        }
        
        value = (value << 8) + buffer[index];
        
        if (buffer[index] < 0) {
            value += 256;
        }
        
        return value;
    }
    
    /**
     * Each step shifts the result left 8 bits and adds the byte, adding 256 back when the byte was
     * negative, so bytes 0, 0, 1, -12 give 500. A top byte of 128 or more makes the result
     * negative.
     */
    public static final int readInt32BE(byte[] buffer, int index) {
        int result = 0;
        
        for (int i = 0; i < 4; i++) {
            result = (result << 8) + buffer[index];
            
            if (buffer[index] < 0) {
                result += 256;
            }
            
            index++;
        }
        
        return result;
    }
    
    /**
     * Reads a readUTF string starting at offset in buffer; any failure gives an empty string.
     */
    public static final String readUtfAt(byte[] buffer, int offset) {
        try {
            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(buffer));
            dataStream.skip(offset);
            return dataStream.readUTF();
        } catch (Exception ex) {
            return "";
        }
    }
    
    /**
     * Reads a Calendar field of timestamp in the GMT+8:00 zone. MONTH is turned from 0-based to
     * 1-based, so January gives 1. Returns -1 when the calendar or the field lookup fails.
     */
    public static int getDateField(long timestamp, int field) {
        Date date = new Date(timestamp);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        
        if (calendar == null) {
            return -1;
        }
        
        calendar.setTime(date);
        
        try {
            int value = calendar.get(field);
            
            if (field == Calendar.MONTH) {
                value++;
            }
            
            return value;
        } catch (Exception ex) {
            return -1;
        }
    }
    
    public static void computeTileGrid() {
        // Counts 36-pixel tiles plus one spare, or two when the size is not a multiple of 36: 240
        // gives 240/36 + 2 = 8, while 216 gives 7.
        tileCountX = screenWidth / 36 + (screenWidth % 36 == 0 ? 1 : 2);
        tileCountY = screenHeight / 36 + (screenHeight % 36 == 0 ? 1 : 2);
        
        int maxCount = (tileCountY > tileCountX) ? tileCountY : tileCountX;
        transitionColumns = new int[maxCount];
        
        initAlphaImages();
    }
    
    /**
     * Packs the flip and rotate flags into the codes drawRotatedImage accepts: 0 to 3 without
     * rotation, and 8, 32, 64 and 16 for the same flips with rotation.
     */
    public static int getFlipCode(boolean flipX, boolean flipY, boolean rotate) {
        if (!flipX && !flipY) {
            return rotate ? 8 : 0;
        }
        
        if (flipX && !flipY) {
            return rotate ? 32 : 1;
        }
        
        if (!flipX && flipY) {
            return rotate ? 64 : 2;
        }
        
        return rotate ? 16 : 3;
    }
    
    public static void drawTransformedImage(int screenX, int screenY, int width, int height, int srcX, int srcY, Image image, Graphics graphics, int transform) {
        drawRotatedImage(screenX, screenY, width, height, srcX, srcY, image, graphics, transform);
    }
    
    /**
     * Draws the width x height region at srcX, srcY of image at screenX, screenY under the given
     * code. The clip holds the region's on-screen size, swapped for quarter turns, and anchorX,
     * anchorY are where the region lands inside the transformed image.
     */
    public static void drawRotatedImage(int screenX, int screenY, int width, int height, int srcX, int srcY, Image image, Graphics graphics, int transform) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        
        clipWidth = width;
        clipHeight = height;
        anchorX = srcX;
        anchorY = srcY;
        
        // Map the flip code to a Nokia DirectGraphics manipulation and adjust the source anchor
        switch (transform) {
            case 1:
                transform = DirectGraphics.FLIP_HORIZONTAL;
                // Example: in a 100-wide image flipped horizontally, the region at x 10 with width
                // 20 moves to 100 - 10 - 20 = 70.
                anchorX = image.getWidth() - srcX - width;
                break;
                
            case 2:
                transform = DirectGraphics.FLIP_VERTICAL;
                anchorY = image.getHeight() - srcY - height;
                break;
                
            case 3:
            case 4:
                transform = DirectGraphics.ROTATE_180;
                anchorX = image.getWidth() - srcX - width;
                anchorY = image.getHeight() - srcY - height;
                break;
                
            case 8:
                clipWidth = height;
                clipHeight = width;
                transform = DirectGraphics.ROTATE_270;
                anchorX = image.getHeight() - srcY - height;
                anchorY = srcX;
                break;
                
            case 9:
            case 64:
                anchorX = image.getHeight() - srcY - height;
                anchorY = image.getWidth() - srcX - width;
                clipWidth = height;
                clipHeight = width;
                transform = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_270;
                break;
                
            case 16:
                clipWidth = height;
                clipHeight = width;
                transform = DirectGraphics.ROTATE_90;
                anchorX = srcY;
                anchorY = image.getWidth() - srcX - width;
                break;
                
            case 17:
            case 32:
                clipWidth = height;
                clipHeight = width;
                anchorX = srcY;
                anchorY = srcX;
                transform = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90;
                break;
                
            default:
                break;
        }
        
        graphics.setClip(screenX, screenY, clipWidth, clipHeight);
        
        // An untransformed draw goes through plain Graphics; anchor 20 is TOP | LEFT.
        if (transform == 0) {
            graphics.drawImage(image, screenX - anchorX, screenY - anchorY, 20);
        } else {
            directGraphics.drawImage(image, screenX - anchorX, screenY - anchorY, 20, transform);
        }
    }
    
    public static void fillScreen(Graphics graphics, int color) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Draws an outline and fills current/max of the inside, clamped to it, with the green part of
     * the colour rising with the fill. Example, horizontal: width 40, current 50 and max 100 give
     * an inner width of 38, a fill of 19 and green 200*19/38 = 100. Nothing is drawn when max is 0
     * or less.
     */
    public static final void drawProgressBar(Graphics graphics, int current, int max, int x, int y, int width, int height, boolean horizontal) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        
        if (max > 0) {
            
            graphics.setColor(0);
            graphics.drawRect(x, y, width, height);
            
            x++;
            y++;
            width--;
            height--;
            
            int innerWidth = width;
            int innerHeight = height;
            
            if (horizontal) {
                width--;
                int fillWidth = current * width / max;
                
                if (fillWidth > width) {
                    fillWidth = width;
                }
                
                if (fillWidth < 0) {
                    fillWidth = 0;
                }
                
                graphics.setColor(127, 200 * fillWidth / width, 0);
                graphics.fillRect(x, y, fillWidth, innerHeight);
            } else {
                height--;
                int fillHeight = current * (height) / max;
                
                if (fillHeight > height) {
                    fillHeight = height;
                }
                
                if (fillHeight < 0) {
                    fillHeight = 0;
                }
                
                graphics.setColor(127, 200 * fillHeight / height, 0);
                // A vertical fill is anchored at the bottom: its top is the bar's bottom minus
                // fillHeight.
                graphics.fillRect(x, y + height - fillHeight + 1, innerWidth, fillHeight);
            }
        }
    }
    
    /**
     * Shows the clipW x clipH part of image starting at imgX, imgY at clipX, clipY by shifting the
     * whole image and clipping; the digit drawers pick glyphs this way.
     */
    public static void drawImageClipped(int clipX, int clipY, int clipW, int clipH, int imgX, int imgY, Image image, Graphics graphics) {
        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.drawImage(image, clipX - imgX, clipY - imgY, 20);
    }
    
    public static void drawImageAt(Image image, int x, int y, int anchor, Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(image, x, y, anchor);
    }
    
    /**
     * Builds the 16 tiles once. Level i has (i+1)*98/16 percent opacity scaled to 0-255, so level
     * 0 is 15 and level 15 is 249.
     */
    public static void initAlphaImages() {
        if (alphaImages == null) {
            alphaImages = new Image[16];
            
            for (int i = 0; i < 16; i++) {
                int alpha = (i + 1) * 98 / 16;
                alpha = alpha * 255 / 100;
                // Keeps only the alpha byte, so every tile is black.
                int argb = alpha << 24 & ~0xFFFFFF;
                alphaImages[i] = createAlphaImage(argb, 32, 32);
            }
        }
    }
    
    /**
     * Counts round up: w = 70 gives 3 columns, and the clip in drawAlphaImage trims the overhang.
     */
    public static void setAlphaArea(int x, int y, int w, int h) {
        alphaColCount = w / 32;
        alphaColCount = (w % 32 == 0) ? alphaColCount : (alphaColCount + 1);
        alphaRowCount = h / 32;
        alphaRowCount = (h % 32 == 0) ? alphaRowCount : (alphaRowCount + 1);
        
        alphaX = x;
        alphaY = y;
        alphaW = w;
        alphaH = h;
    }
    
    /**
     * Covers the area set by setAlphaArea with tiles of the chosen level, clipped to the exact
     * area; a level outside 0..15 draws nothing.
     */
    public static void drawAlphaImage(int alphaLevel, Graphics graphics) {
        if (alphaLevel >= 0 && alphaLevel < 16) {
            graphics.setClip(alphaX, alphaY, alphaW, alphaH);
            
            for (int row = 0; row < alphaRowCount; row++) {
                for (int col = 0; col < alphaColCount; col++) {
                    graphics.drawImage(alphaImages[alphaLevel], alphaX + col * 32, alphaY + row * 32, 20);
                }
            }
        } else {
            logMessage("drawAlphaImage() error, imageIdx= " + alphaLevel);
        }
    }
    
    /**
     * Fills w*h pixels with one ARGB value and keeps its alpha; returns null for a size that is
     * not positive.
     */
    public static Image createAlphaImage(int argb, int w, int h) {
        if (w > 0 && h > 0) {
            int totalPixels = w * h;
            int[] pixels = new int[totalPixels];
            
            for (int i = 0; i < totalPixels; i++) {
                pixels[i] = argb;
            }
            
            return Image.createRGBImage(pixels, w, h, true);
        } else {
            System.out.println("createAlpImage with error width or height");
            return null;
        }
    }
    
    public static boolean isTransitionActive() {
        return transitionState != 0;
    }
    
    /**
     * Moves 0 to 1, 1 to 2 and 2 to 0, then refills the strips for the new state.
     */
    public static void advanceTransition() {
        transitionState = (byte)((transitionState + 1) % 3);
        resetTransitionColumns();
    }
    
    /**
     * Begins in state 2 with full squares, and type 3 is treated as 4. Types 2 and 4 swap axes so
     * the strips become rows: on 240x320, types 0 and 1 use 240/36+1 = 7 strips of 10 squares,
     * while types 2 and 4 use 10 strips of 7. Input stays off until a phase turns it back on.
     */
    public static void startTransition(int type) {
        transitionState = 2;
        transitionPhase = 0;
        transitionType = (byte)type;
        
        if (transitionType == 3) {
            transitionType = 4;
        }
        
        if (transitionType == 2 || transitionType == 4) {
            transitionColumnCount = screenHeight / 36 + 1;
            transitionRowCount = screenWidth / 36 + 1;
        } else {
            transitionColumnCount = screenWidth / 36 + 1;
            transitionRowCount = screenHeight / 36 + 1;
        }
        
        resetTransitionColumns();
        clearKeyState();
        inputEnabled = false;
    }
    
    /**
     * advance false redraws the current frame without stepping it.
     */
    public static void drawTransition(Graphics graphics, boolean advance) {
        switch (transitionPhase) {
            case 0:
                if (transitionState == 2) {
                    drawCloseTransition(graphics, advance);
                } else if (transitionState == 1) {
                    drawOpenTransition(graphics, advance);
                }
                break;
                
            case 1:
                drawGridCells(graphics);
                break;
        }
    }
    
    /**
     * State 2 starts every strip at the full 36 pixels, shrinking by 6; any other state starts at
     * 0, growing by 6.
     */
    public static void resetTransitionColumns() {
        int initialSize;
        
        if (transitionState == 2) {
            initialSize = 36;
            transitionStep = 6;
        } else {
            initialSize = 0;
            transitionStep = -6;
        }
        
        for (int i = 0; i < transitionColumnCount; i++) {
            transitionColumns[i] = initialSize;
        }
    }
    
    /**
     * Draws each strip's black squares at their current size, then, when advance is set, shrinks
     * them as a wave. Types 0 and 4 start from strip 0, types 1 and 2 from the last strip.
     */
    private static void drawCloseTransition(Graphics graphics, boolean advance) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        
        switch (transitionType) {
            case 0:
            case 1:
                for (int col = 0; col < transitionColumnCount; col++) {
                    if (transitionColumns[col] >= 0) {
                        for (int row = 0; row < transitionRowCount; row++) {
                            // Squares sit 4 pixels up and left of the 36-pixel cell centre: size
                            // 36 covers col*36-4 to col*36+32.
                            int halfSize = transitionColumns[col] / 2 + 4;
                            graphics.fillRect(col * 36 + 18 - halfSize, row * 36 + 18 - halfSize, transitionColumns[col], transitionColumns[col]);
                        }
                    }
                }
                break;
                
            case 2:
            case 4:
                for (int col = 0; col < transitionColumnCount; col++) {
                    if (transitionColumns[col] >= 0) {
                        for (int row = 0; row < transitionRowCount; row++) {
                            int halfSize = transitionColumns[col] / 2 + 4;
                            graphics.fillRect(row * 36 + 18 - halfSize, col * 36 + 18 - halfSize, transitionColumns[col], transitionColumns[col]);
                        }
                    }
                }
                break;
        }
        
        if (advance) {
            if (transitionType == 4 || transitionType == 0) {
                if (transitionColumns[0] > 0) {
                    transitionColumns[0] -= 6;
                }
            } else {
                if (transitionColumns[transitionColumnCount - 1] > 0) {
                    transitionColumns[transitionColumnCount - 1] -= 6;
                }
            }
            
            switch (transitionType) {
                case 0:
                case 4:
                    // The downward loop lets just one more strip start per advance: on the first,
                    // strips 0 and 1 drop to 30, and on the next strip 2 joins. Strips below 0 are
                    // no longer drawn.
                    for (int i = transitionColumnCount - 1; i > 0; i--) {
                        if (transitionColumns[i - 1] < 36) {
                            transitionColumns[i] -= 6;
                        }
                    }
                    
                    // When the far strip goes negative, state 2 moves to 0, ending the transition
                    // and enabling input.
                    if (transitionColumns[transitionColumnCount - 1] < 0) {
                        advanceTransition();
                        inputEnabled = true;
                    }
                    break;
                    
                case 1:
                case 2:
                    for (int i = 0; i < transitionColumnCount - 1; i++) {
                        if (transitionColumns[i + 1] < 36) {
                            transitionColumns[i] -= 6;
                        }
                    }
                    
                    if (transitionColumns[0] < 0) {
                        advanceTransition();
                        inputEnabled = true;
                    }
                    break;
            }
        }
    }
    
    /**
     * The same wave as drawCloseTransition, but growing from 0 because transitionStep is -6 here.
     * When the far strip passes 36, state 1 moves to 2 and the squares shrink again; this phase
     * does not turn input back on.
     */
    private static void drawOpenTransition(Graphics graphics, boolean advance) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        
        switch (transitionType) {
            case 0:
            case 1:
                for (int col = 0; col < transitionColumnCount; col++) {
                    if (transitionColumns[col] >= 0) {
                        for (int row = 0; row < transitionRowCount; row++) {
                            int halfSize = transitionColumns[col] / 2 + 4;
                            graphics.fillRect(col * 36 + 18 - halfSize, row * 36 + 18 - halfSize, transitionColumns[col], transitionColumns[col]);
                        }
                    }
                }
                break;
                
            case 2:
            case 4:
                for (int col = 0; col < transitionColumnCount; col++) {
                    if (transitionColumns[col] >= 0) {
                        for (int row = 0; row < transitionRowCount; row++) {
                            int halfSize = transitionColumns[col] / 2 + 4;
                            graphics.fillRect(row * 36 + 18 - halfSize, col * 36 + 18 - halfSize, transitionColumns[col], transitionColumns[col]);
                        }
                    }
                }
                break;
        }
        
        if (advance) {
            if (transitionType == 4 || transitionType == 0) {
                if (transitionColumns[0] < 36) {
                    transitionColumns[0] -= transitionStep;
                }
            } else {
                if (transitionColumns[transitionColumnCount - 1] < 36) {
                    transitionColumns[transitionColumnCount - 1] -= transitionStep;
                }
            }
            
            switch (transitionType) {
                case 0:
                case 4:
                    for (int i = transitionColumnCount - 1; i > 0; i--) {
                        if (transitionColumns[i - 1] > 0) {
                            transitionColumns[i] -= transitionStep;
                        }
                    }
                    
                    if (transitionColumns[transitionColumnCount - 1] > 36) {
                        advanceTransition();
                    }
                    break;
                    
                case 1:
                case 2:
                    for (int i = 0; i < transitionColumnCount - 1; i++) {
                        if (transitionColumns[i + 1] > 0) {
                            transitionColumns[i] -= transitionStep;
                        }
                    }
                    
                    if (transitionColumns[0] > 36) {
                        advanceTransition();
                    }
                    break;
            }
        }
    }
    
    /**
     * Covers x, y, w, h with a grid of squares screenHeight/8 wide that shrink by a tenth of that
     * per step: on a 320-high screen that is 40 and 4, and a 240-wide area gets 240/40 + 1 = 7
     * columns.
     */
    public static void startGridTransition(int x, int y, int w, int h) {
        blockSize = screenHeight / 8;
        blockStep = blockSize / 10;
        
        gridX = x;
        gridY = y;
        gridW = w;
        gridH = h;
        
        gridCols = w / blockSize + 1;
        gridRows = h / blockSize + 1;
        gridCells = gridCols * gridRows;
        gridCenterRow = gridRows >> 1;
        gridCenterCol = gridCols >> 1;
        
        if (cellSizes == null) {
            cellSizes = new int[gridRows][gridCols];
        }
        
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                cellSizes[row][col] = blockSize;
            }
        }
        
        // Walker 0 starts top-left heading right and walker 1 bottom-right heading left, both with
        // turn value 1.
        setWalker(0, 1, 3, 0, 0);
        setWalker(1, 1, 2, gridRows - 1, gridCols - 1);
        
        transitionState = 2;
        transitionPhase = 1;
        clearKeyState();
        inputEnabled = false;
    }
    
    public static void setWalker(int walkerIndex, int speed, int direction, int startRow, int startCol) {
        walkerTurn[walkerIndex] = speed;
        walkerDir[walkerIndex] = direction;
        walkerRow[walkerIndex] = startRow;
        walkerCol[walkerIndex] = startCol;
    }
    
    /**
     * Draws each cell as a black square centred on its grid point, then steps the walkers. The
     * offset centres the grid: gridH 320, blockSize 40 and 9 rows give (320 - 360 + 40)/2 = 0, so
     * centres sit at gridY, gridY + 40 and so on.
     */
    public static void drawGridCells(Graphics graphics) {
        Game2.resetClip(graphics);
        
        if (transitionState == 0) {
            return;
        }
        
        drawCellY = gridY + ((gridH - gridRows * blockSize + blockSize) >> 1);
        graphics.setColor(0);
        
        for (int row = 0; row < gridRows; row++) {
            drawCellX = gridX + ((gridW - gridCols * blockSize + blockSize) >> 1);
            
            for (int col = 0; col < gridCols; col++) {
                cellDrawSize = cellSizes[row][col];
                cellHalfSize = cellDrawSize >> 1;
                graphics.fillRect(drawCellX - cellHalfSize, drawCellY - cellHalfSize, cellDrawSize, cellDrawSize);
                drawCellX += blockSize;
            }
            
            drawCellY += blockSize;
        }
        
        updateGrid();
    }
    
    /**
     * Scans every cell. The walker's cell shrinks and the walker steps on, once per call thanks to
     * walkCheck even when it moves ahead in scan order. A cell already below blockSize keeps
     * shrinking, and sizes stop at 0. updateGrid calls this for both walkers, so such cells lose 2
     * * blockStep per frame.
     */
    public static void updateWalker(int walkerIndex) {
        int walkCheck = 1;
        
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                if (row == walkerRow[walkerIndex] && col == walkerCol[walkerIndex] && walkCheck != 0) {
                    cellSizes[row][col] -= blockStep;
                    int result = stepWalker(walkerIndex, row, col, walkerTurn[walkerIndex]);
                    // stepWalker packs the row in the high 16 bits and the column in the low 16.
                    walkerRow[walkerIndex] = (result & (~0xFFFF)) >> 16;
                    walkerCol[walkerIndex] = result & 0xFFFF;
                    walkCheck = 0;
                } else if (cellSizes[row][col] < blockSize) {
                    cellSizes[row][col] -= blockStep;
                }
                
                if (cellSizes[row][col] < 0) {
                    cellSizes[row][col] = 0;
                }
            }
        }
    }
    
    /**
     * The transition ends once the centre cell and its lower-right neighbour reach 0, which turns
     * input back on.
     */
    public static void updateGrid() {
        for (int walkerIndex = 0; walkerIndex < 2; walkerIndex++) {
            updateWalker(walkerIndex);
        }
        
        if (transitionState != 0) {
            if (cellSizes[gridCenterRow][gridCenterCol] == 0 && cellSizes[gridCenterRow + 1][gridCenterCol + 1] == 0) {
                transitionState = 0;
                inputEnabled = true;
                transitionState = 0;
            }
        }
    }
    
    public static int directionSign(int direction) {
        if (direction == 0) {
            return 1;
        }
        
        // Turn value 0 gives +1 and any other value -1; stepWalker uses it for the sideways shift.
        return -1;
    }
    
    /**
     * True once a cell has started shrinking, so walkers treat visited cells like walls.
     */
    public static boolean isCellFilled(int row, int col) {
        return cellSizes[row][col] != blockSize;
    }
    
    /**
     * Moves one cell along the heading. When the edge or a shrinking cell blocks it, the walker
     * shifts one cell sideways instead and turns. With turn value 1 the turns go right, down,
     * left, up, so both walkers spiral inward clockwise; at a boundary the sideways shift is
     * skipped.
     */
    public static int stepWalker(int walkerIndex, int row, int col, int direction) {
        int newCol = 0;
        int newRow = 0;
        int boundary;
        
        switch (walkerDir[walkerIndex]) {
            case 0:
                boundary = (direction == 0) ? 0 : (gridCols - 1);
                
                // Blocked above: with turn value 1 the boundary is the last column, so the shift
                // goes one column right and the heading becomes 3.
                if (row == 0 || isCellFilled(row - 1, col)) {
                    newCol = col;
                    newRow = row;
                    
                    if (col == boundary) {
                        newCol = boundary;
                    } else {
                        newCol = col - directionSign(direction);
                    }
                    
                    newRow = row;
                    walkerDir[walkerIndex] = (direction == 0) ? 2 : 3;
                } else {
                    newCol = col;
                    newRow = row - 1;
                }
                break;
                
            case 1:
                boundary = (direction == 0) ? (gridCols - 1) : 0;
                
                if (row == gridRows - 1 || isCellFilled(row + 1, col)) {
                    newCol = col;
                    newRow = row;
                    
                    if (col == boundary) {
                        newCol = boundary;
                    } else {
                        newCol = col + directionSign(direction);
                    }
                    
                    newRow = row;
                    walkerDir[walkerIndex] = (direction == 0) ? 3 : 2;
                } else {
                    newCol = col;
                    newRow = row + 1;
                }
                break;
                
            case 2:
                boundary = (direction == 0) ? (gridRows - 1) : 0;
                
                if (col == 0 || isCellFilled(row, col - 1)) {
                    newCol = col;
                    newRow = row;
                    
                    if (row == boundary) {
                        newRow = boundary;
                    } else {
                        newRow = row + directionSign(direction);
                    }
                    
                    newCol = col;
                    walkerDir[walkerIndex] = (direction == 0) ? 1 : 0;
                } else {
                    newCol = col - 1;
                    newRow = row;
                }
                break;
                
            case 3:
                boundary = (direction == 0) ? 0 : (gridRows - 1);
                
                if (col == gridCols - 1 || isCellFilled(row, col + 1)) {
                    newCol = col;
                    newRow = row;
                    
                    if (row == boundary) {
                        newRow = boundary;
                    } else {
                        newRow = row - directionSign(direction);
                    }
                    
                    newCol = col;
                    walkerDir[walkerIndex] = (direction == 0) ? 0 : 1;
                } else {
                    newCol = col + 1;
                    newRow = row;
                }
                break;
        }
        
        return (newRow << 16) | newCol;
    }
    
    /**
     * Draws value with glyphs from a horizontal strip, digit d at x = d * digitWidth;
     * overrideDigit above 9 adds that glyph in front. alignMode 1 ends the number at x: 305 with
     * width 8 and spacing 1 from x 100 starts at 73 and draws at 73, 82 and 91. Returns the x
     * after the last glyph and its spacing.
     */
    public static int drawDigits(int value, int x, int y, int digitWidth, int spacing, int overrideDigit, Image image, Graphics graphics, int alignMode) {
        String valueStr = String.valueOf(value);
        int numDigits = valueStr.length();
        int startX = 0;
        int digitHeight = image.getHeight();
        int offset = 0;
        
        if (overrideDigit > 9) {
            numDigits++;
            offset = 1;
        }
        
        if (alignMode == 1) {
            x -= numDigits * (digitWidth + spacing);
        }
        
        startX = x;
        
        for (int i = 0; i < numDigits; i++) {
            if (i == 0 && overrideDigit > 9) {
                drawImageClipped(startX, y, digitWidth, digitHeight, digitWidth * overrideDigit, 0, image, graphics);
            } else {
                // '0' is 48, so each character becomes its glyph index; offset skips the extra
                // leading glyph.
                int digitValue = valueStr.charAt(i - offset) - 48;
                drawImageClipped(startX, y, digitWidth, digitHeight, digitWidth * digitValue, 0, image, graphics);
            }
            
            startX += digitWidth + spacing;
        }
        
        return startX;
    }
    
    /**
     * Pops digits up one after another: digit i appears once wavePhase exceeds i, raised by
     * bounceTable[wavePhase - i] * 4 plus min(wavePhase, 8), and settles on the last table entry.
     * Example, phase 3: digit 0 sits at y - 15, digit 2 at y - 7, and digit 3 is not drawn yet.
     * Nothing is drawn past phase 25.
     */
    public static void drawWaveDigits(int value, int wavePhase, int x, int y, int digitWidth, int spacing, int overrideDigit, Image image, Graphics graphics) {
        if (wavePhase > 25) {
            return;
        }
        
        // After the bounce, the digits blink on odd phases only
        if (wavePhase > bounceTable.length + 8 && wavePhase % 2 == 0) {
            return;
        }
        
        String valueStr = String.valueOf(value);
        int numDigits = valueStr.length();
        int digitHeight = image.getHeight();
        int amplitude = 0;
        
        if (wavePhase < bounceTable.length) {
            amplitude = wavePhase;
        } else {
            amplitude = bounceTable.length;
        }
        
        int offset = 0;
        
        if (overrideDigit > 9) {
            numDigits++;
            offset = 1;
        }
        
        for (int i = 0; i < numDigits; i++) {
            int waveIdx = wavePhase - i;
            
            if (waveIdx >= 1) {
                if (waveIdx > bounceTable.length - 1) {
                    waveIdx = bounceTable.length - 1;
                }
                
                if (i == 0 && overrideDigit > 9) {
                    drawImageClipped(x, y - (bounceTable[waveIdx] << 2) - amplitude, digitWidth, digitHeight, digitWidth * overrideDigit, 0, image, graphics);
                } else {
                    int digitValue = valueStr.charAt(i - offset) - 48;
                    drawImageClipped(x + i * (digitWidth + spacing), y - (bounceTable[waveIdx] << 2) - amplitude, digitWidth, digitHeight, digitWidth * digitValue, 0, image, graphics);
                }
            }
        }
    }
    
    /**
     * Game2.wrapText must leave numLines + 1 boundaries in Game2.lineStarts. Returns null when
     * there are no lines.
     */
    public static String[] splitText(String text, int maxWidth) {
        int numLines = Game2.wrapText(text, maxWidth);
        
        if (numLines == 0) {
            return null;
        }
        
        String[] lines = new String[numLines];
        
        for (int i = 0; i < numLines; i++) {
            lines[i] = text.substring(Game2.lineStarts[i], Game2.lineStarts[i + 1]);
        }
        
        return lines;
    }
    
    /**
     * Only the ASCII letters a-z and A-Z count.
     */
    public static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
    
    /**
     * Always uses smallFont and leaves the clip as it is.
     */
    public static void drawText(String text, Graphics graphics, int x, int y, int color, int anchor) {
        graphics.setColor(color);
        graphics.setFont(smallFont);
        graphics.drawString(text, x, y, anchor);
    }
    
    /**
     * The shadow is drawn twice, offset down-right and up-left, under the text; a negative
     * shadowColor skips it.
     */
    public static void drawShadowText(String text, Graphics graphics, int x, int y, int textColor, int shadowColor, int anchor) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(smallFont);
        
        if (shadowColor >= 0) {
            graphics.setColor(shadowColor);
            graphics.drawString(text, x + 1, y + 1, anchor);
            graphics.drawString(text, x - 1, y - 1, anchor);
        }
        
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }
    
    /**
     * The first outline colour goes left and above, the second right and below; each is skipped
     * when negative.
     */
    public static void drawOutlinedText(String text, Graphics graphics, int x, int y, int textColor, int outlineColor1, int outlineColor2, int anchor) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(smallFont);
        
        if (outlineColor1 >= 0) {
            graphics.setColor(outlineColor1);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
        }
        
        if (outlineColor2 >= 0) {
            graphics.setColor(outlineColor2);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }
    
    /**
     * Reads a signed 16-bit count and that many readUTF strings; on error the stack trace is
     * printed and loading stops.
     */
    public static void loadNormalStrings(String resourcePath) {
        try {
            DataInputStream dataStream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
            short count = dataStream.readShort();
            normalStrings = new String[count];
            
            for (int i = 0; i < count; i++) {
                normalStrings[i] = dataStream.readUTF();
            }
            dataStream.close();
        } catch (Exception ex) {
            System.out.println("loadNormalString error!!!");
            ex.printStackTrace();
            return;
        }
    }
    
    /**
     * Out-of-range ids return the text "null".
     */
    public static String getNormalString(int stringId) {
        if (stringId >= 0 && stringId < normalStrings.length) {
            return normalStrings[stringId];
        }
        
        logMessage("m_txtData ID \u8d8a\u754c! strID: " + stringId + " , length: " + normalStrings.length);
        return "null";
    }
    
    /**
     * Draws the slice of textBlob between consecutive Game2.lineStarts entries. splitText reads the
     * same array, so whatever last filled it decides the slice.
     */
    public static void drawIndexedString(int stringIndex, Graphics graphics, int x, int y, int color, int anchor) {
        if (stringIndex < 0 || stringIndex >= textCount) {
            return;
        }
        
        graphics.setColor(color);
        graphics.drawString(textBlob.substring(Game2.lineStarts[stringIndex], Game2.lineStarts[stringIndex + 1]), x, y, anchor);
    }
}
