/*
 * These tests start the game without a visible window through GameHarness and feed key presses
 * into the real canvas. They then read Game2, Game and SoundPlayer statics, using the harness's
 * reflection getters for the private ones. Together they cover the start-up screens, the landscape
 * guard, the sound question, the main menu and its sub-screens, and exit. Every menu test goes
 * through toMainMenu first, because the main menu only opens once the sound question is answered.
 * After each sound choice, record 1 of the record store is read back: byte 1 holds the sound flag
 * and byte 2 the language. Frames are compared pixel by pixel to prove the drawing changed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/**
 * The title's jobs, each begun behind the protection as GameHarness does and driven by
 * keys through the real canvas. Each test runs on a fresh phone (FreshGame).
 */
@RunWith(FreshGame.class)
public class TitleTest {

    /** Main menu rows (Game2.mainMenuItems): 0 new game, 25 continue, 3 sound, 4 help, 9 about, 5 exit. */
    private static final int ROW_SOUND = 2;
    private static final int ROW_HELP = 3;
    private static final int ROW_ABOUT = 4;
    private static final int ROW_EXIT = 5;
    /**
     * All six entries of mainMenuItems. The wrap checks use MENU_ROWS - 1, which is 5, as the last
     * row.
     */
    private static final int MENU_ROWS = 6;

    // ------------------------------------------------------------------ helpers

    private static int introPhase() {
        // Phase 0 is the sound question and phase 1 is the main menu, as assertMainMenuShown
        // expects.
        return GameHarness.getInt(Game2.class, "introPhase");
    }

    /**
     * Game2.soundOn and SoundPlayer.soundEnabled are two separate flags, so the tests check both
     * after a choice.
     */
    private static boolean soundOn() {
        return GameHarness.getBoolean(Game2.class, "soundOn");
    }

    private static boolean playerEnabled() {
        return GameHarness.getBoolean(SoundPlayer.class, "soundEnabled");
    }

    /**
     * getStatic returns Object, so the value is cast. The array it returns is the very instance
     * that the identity check compares with activePage.
     */
    private static byte[] mainMenuItems() {
        return (byte[]) GameHarness.getStatic(Game2.class, "mainMenuItems");
    }

    /** Asserts the main menu list is the open layer: its page, open, taking input. */
    private static void assertMainMenuShown() {
        assertEquals("gameState", 2, Game2.gameState);
        assertEquals("introPhase (1 = main menu)", 1, introPhase());
        // assertSame compares references, so another page with the same bytes would still fail
        // here.
        assertSame("the open list page is mainMenuItems", mainMenuItems(), Game2.activePage);
        assertTrue("listMenuOpen (the menu takes the keys)", Game2.listMenuOpen);
        assertEquals("menu rows", MENU_ROWS, Game2.activePageRows);
    }

    /** Start, reach the title, answer the sound question with the given soft key. */
    private static GameHarness toMainMenu(int answer) {
        GameHarness h = GameHarness.bootToTitle();
        assertEquals("the sound question is asked first", 0, introPhase());
        h.press(answer);
        assertMainMenuShown();
        return h;
    }

    /** Moves the menu cursor down from row 0 to the given row. */
    private static void moveTo(GameHarness h, int row) {
        // moveTo only counts presses from row 0, so it must be called straight after toMainMenu.
        assertEquals(0, Game2.listCursor);
        for (int i = 0; i < row; i++) {
            h.press(GameHarness.DOWN);
        }
        assertEquals("listCursor", row, Game2.listCursor);
        assertEquals("the row's item", mainMenuItems()[row], mainMenuItems()[Game2.listCursor]);
    }

    private static boolean sameImage(BufferedImage a, BufferedImage b) {
        // Different sizes return false before the loops, so getRGB is never asked for a pixel
        // beyond the smaller image.
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) {
            return false;
        }
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static int countColour(BufferedImage img, int rgb) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // The mask drops the alpha byte, so an opaque white 0xFFFFFFFF counts as 0xFFFFFF.
                if ((img.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    // ------------------------------------------------------------------ start-up

    /** The logo on white, then loading, then the title with the sound question. */
    @Test(timeout = 60000)
    public void startUpShowsTheLogoThenLoadsAndReachesTheTitle() {
        GameHarness h = GameHarness.boot();
        List<Integer> states = new ArrayList<Integer>();
        boolean logoOnWhite = false;
        long start = System.currentTimeMillis();
        // The loop is capped at 400 frames and stops as soon as the title state 2 is reached.
        for (int n = 0; n < 400 && Game2.gameState != 2; n++) {
            int before = Game2.gameState;
            // A state is stored only when it differs from the last one stored, so a splash lasting
            // many frames shows up once, giving a list like [0, 1].
            if (states.isEmpty() || states.get(states.size() - 1) != before) {
                states.add(before);
            }
            h.frame();
            // White is only noted on frames that both began and ended in state 0, so a frame that
            // has just left the splash is never sampled.
            if (Game2.gameState == 0 && before == 0 && h.pixel(0, 0) == 0xFFFFFF) {
                logoOnWhite = true;
            }
            if (Game2.gameState == 0) {
                try {
                    // The harness sleeps only during the splash, so real time passes and the
                    // splash can end within the frame cap. This also lets the later elapsed-time
                    // check pass.
                    Thread.sleep(GameHarness.FRAME_MILLIS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // The state that ended the loop is appended here. A run seen as [0, 1] becomes [0, 1, 2].
        states.add((int) Game2.gameState);
        assertEquals("states seen from the harness's first frame: " + states, 2, Game2.gameState);
        assertTrue("the logo splash (state 0) came before the title: " + states, states.contains(0));
        // The second-to-last entry must be 1. In [0, 1, 2], get(1) is 1, so loading came directly
        // before the title.
        assertEquals("loading (state 1) right before the title: " + states, 1,
                (int) states.get(states.size() - 2));
        assertTrue("the logo is drawn on white", logoOnWhite);
        assertTrue("the splash lasts its 1.5 s", System.currentTimeMillis() - start > 1000);

        // The data the splash loads is there: the strings and the title's images.
        assertNotNull(Game.getNormalString(15));
        assertTrue("string 15 (the sound question) has text", Game.getNormalString(15).length() > 0);
        // Entry i of the renderer's frameImages must hold the image named by entry i of the
        // stage-2 name list.
        Image[] images = (Image[]) GameHarness.getField(h.canvas().renderer, "frameImages");
        String[] titleImages = ((String[][]) GameHarness.getStatic(Game2.class, "imageNamesByStage"))[2];
        for (int i = 0; i < titleImages.length; i++) {
            assertNotNull("title image " + titleImages[i] + " loaded", images[i]);
        }
        // The question is drawn: white text on black.
        h.frame();
        h.screenshot("title-sound-question");
        BufferedImage frame = h.frameImage();
        assertEquals(0x000000, h.pixel(0, 0));
        assertTrue("white question text on the title", countColour(frame, 0xFFFFFF) > 20);
    }

    /** On a screen wider than 240 the canvas shows only its portrait message; no game logic runs. */
    @Test(timeout = 60000)
    public void aLandscapeScreenShowsOnlyThePortraitMessage() {
        // A width of 320 is wider than 240, which triggers the portrait-only guard.
        GameHarness h = GameHarness.boot(320, 240);
        assertEquals(320, h.canvas().getWidth());
        int state = Game2.gameState;
        // loadStep is captured before any input. If it is unchanged afterwards, the loader did not
        // advance either.
        int loadStep = GameHarness.getInt(Game2.class, "loadStep");
        // Fire is held for 30 frames and then released, to show that input is ignored as well as
        // ticking.
        h.keyDown(GameHarness.FIRE);
        h.frames(30);
        h.keyUp(GameHarness.FIRE);
        h.frame();
        h.screenshot("portrait-message");
        assertEquals("no game logic ran: gameState", state, Game2.gameState);
        assertEquals("no game logic ran: loadStep", loadStep, GameHarness.getInt(Game2.class, "loadStep"));
        BufferedImage frame = h.frameImage();
        assertEquals("black background", 0x000000, h.pixel(0, 0));
        int white = countColour(frame, 0xFFFFFF);
        assertTrue("the white message is drawn", white > 20);
        // The message sits around the middle line.
        boolean middle = false;
        // Rows 100 to 139 form a band 20 pixels either side of the middle of a 240-high screen.
        for (int x = 0; x < 320; x++) {
            for (int y = 100; y < 140; y++) {
                if (h.pixel(x, y) == 0xFFFFFF) {
                    middle = true;
                }
            }
        }
        assertTrue("the message is at mid-height", middle);
    }

    // ------------------------------------------------------------------ the sound question

    /** Left soft answers "sound on": SoundPlayer is enabled and record 1 stores it. */
    @Test(timeout = 60000)
    public void soundQuestionLeftSoftTurnsSoundOnAndSavesIt() {
        GameHarness h = GameHarness.bootToTitle();
        assertEquals(0, introPhase());
        h.press(GameHarness.LEFT_SOFT);
        assertMainMenuShown();
        assertTrue("Game2.soundOn", soundOn());
        assertTrue("SoundPlayer enabled", playerEnabled());
        byte[] r1 = GameHarness.record(1);
        assertNotNull("record 1 written", r1);
        // Byte 0 of record 1 is the flags byte; SaveLoadTest reads its bit 1 as slot 2's mark.
        // Here only bytes 1 and 2 are checked.
        assertEquals("record 1 length (flags byte, sound flag, language)", 3, r1.length);
        assertEquals("record 1 sound flag", 1, r1[1]);
        assertEquals("record 1 language", 2, r1[2]);
        h.frame();
        h.screenshot("title-main-menu");
    }

    /** Right soft answers "sound off": SoundPlayer is disabled and record 1 stores it. */
    @Test(timeout = 60000)
    public void soundQuestionRightSoftTurnsSoundOffAndSavesIt() {
        GameHarness h = GameHarness.bootToTitle();
        assertEquals(0, introPhase());
        h.press(GameHarness.RIGHT_SOFT);
        assertMainMenuShown();
        assertFalse("Game2.soundOn", soundOn());
        assertFalse("SoundPlayer enabled", playerEnabled());
        assertFalse("no title music while off", SoundPlayer.isSoundPlaying(0));
        byte[] r1 = GameHarness.record(1);
        assertNotNull("record 1 written", r1);
        assertEquals("record 1 sound flag", 0, r1[1]);
    }

    /** Other keys leave the question open. */
    @Test(timeout = 60000)
    public void soundQuestionIgnoresOtherKeys() {
        GameHarness h = GameHarness.bootToTitle();
        // None of these keys is a soft key, and only the soft keys answer the question.
        h.press(GameHarness.FIRE);
        h.press(GameHarness.DOWN);
        h.press(GameHarness.KEY_0);
        assertEquals(2, Game2.gameState);
        assertEquals("still the question", 0, introPhase());
        // A null record 1 shows that answering the question is what first writes it.
        assertNull("nothing saved yet", GameHarness.record(1));
    }

    // ------------------------------------------------------------------ the main menu

    /** Up/down move the cursor with wrap, and the highlight moves with it. */
    @Test(timeout = 60000)
    public void mainMenuUpAndDownMoveTheCursorWithWrap() {
        GameHarness h = toMainMenu(GameHarness.RIGHT_SOFT);
        assertEquals(0, Game2.listCursor);
        h.frame();
        // This frame captures the highlight on row 0, for comparison once the cursor has moved.
        BufferedImage onFirst = h.frameImage();
        h.press(GameHarness.UP);
        // Up from row 0 wraps to row 5, and down from row 5 wraps back to row 0.
        assertEquals("up from the first row wraps to the last", MENU_ROWS - 1, Game2.listCursor);
        h.press(GameHarness.DOWN);
        assertEquals("down from the last row wraps to the first", 0, Game2.listCursor);
        h.press(GameHarness.DOWN);
        assertEquals(1, Game2.listCursor);
        h.frame();
        assertFalse("the highlight moved on screen", sameImage(onFirst, h.frameImage()));
        // DOWN held for five frames moves the cursor from 1 to 2 only, so the cursor steps on a
        // press, not on every held frame.
        h.hold(GameHarness.DOWN, 5);
        assertEquals("a held key moves once", 2, Game2.listCursor);
        assertMainMenuShown();
    }

    /** Help (state 3): fire opens it, left soft turns its three pages, right soft goes back. */
    @Test(timeout = 60000)
    public void helpHasThreePagesAndGoesBackToTheMenu() {
        GameHarness h = toMainMenu(GameHarness.RIGHT_SOFT);
        moveTo(h, ROW_HELP);
        h.press(GameHarness.FIRE);
        assertEquals("Help is state 3", 3, Game2.gameState);
        assertEquals("first page", 0, Game2.helpPage);
        h.frame();
        h.screenshot("help-page-1");
        BufferedImage page1 = h.frameImage();
        // Each left soft press turns one page. The third press wraps from page 2 back to page 0.
        h.press(GameHarness.LEFT_SOFT);
        assertEquals("second page", 1, Game2.helpPage);
        h.frame();
        assertFalse("page 2 looks different", sameImage(page1, h.frameImage()));
        h.press(GameHarness.LEFT_SOFT);
        assertEquals("third page", 2, Game2.helpPage);
        h.press(GameHarness.LEFT_SOFT);
        assertEquals("back to the first page", 0, Game2.helpPage);
        assertEquals(3, Game2.gameState);
        h.press(GameHarness.RIGHT_SOFT);
        assertMainMenuShown();
    }

    /** About (state 4): left soft chooses it, right soft goes back to the menu. */
    @Test(timeout = 60000)
    public void aboutOpensWithLeftSoftAndGoesBack() {
        GameHarness h = toMainMenu(GameHarness.RIGHT_SOFT);
        moveTo(h, ROW_ABOUT);
        h.press(GameHarness.LEFT_SOFT);
        assertEquals("About is state 4", 4, Game2.gameState);
        h.frame();
        h.screenshot("about");
        // Fire and left soft are pressed inside About to show that neither one leaves it.
        h.press(GameHarness.FIRE);
        h.press(GameHarness.LEFT_SOFT);
        assertEquals("only right soft leaves About", 4, Game2.gameState);
        h.press(GameHarness.RIGHT_SOFT);
        assertMainMenuShown();
    }

    /** The sound setting (state 8): left/right toggle, fire applies and saves, back to the menu. */
    @Test(timeout = 60000)
    public void soundSettingTogglesAppliesAndSaves() {
        GameHarness h = toMainMenu(GameHarness.RIGHT_SOFT);
        assertFalse(soundOn());
        moveTo(h, ROW_SOUND);
        h.press(GameHarness.FIRE);
        assertEquals("the sound setting is state 8", 8, Game2.gameState);
        // In the setting, cursor 0 means on and cursor 1 means off. It opens on the current value.
        assertEquals("the cursor starts on the current setting (off)", 1, Game2.listCursor);
        h.frame();
        h.screenshot("sound-setting");
        h.press(GameHarness.LEFT);
        assertEquals("left toggles", 0, Game2.listCursor);
        h.press(GameHarness.RIGHT);
        assertEquals("right toggles", 1, Game2.listCursor);
        // With two options, right from 1 wraps to 0, so left and right both just toggle.
        h.press(GameHarness.RIGHT);
        assertEquals(0, Game2.listCursor);
        assertFalse("nothing applied before fire", soundOn());
        h.press(GameHarness.FIRE);
        assertTrue("fire applies: sound on", soundOn());
        assertTrue("SoundPlayer enabled", playerEnabled());
        byte[] r1 = GameHarness.record(1);
        assertNotNull(r1);
        assertEquals("record 1 sound flag", 1, r1[1]);
        assertMainMenuShown();
    }

    /** Right soft leaves the sound setting without applying it. */
    @Test(timeout = 60000)
    public void soundSettingRightSoftGoesBackWithoutApplying() {
        GameHarness h = toMainMenu(GameHarness.LEFT_SOFT);
        // Record 1 was written by the "on" answer. It is kept here to prove that backing out
        // rewrites nothing.
        byte[] before = GameHarness.record(1);
        moveTo(h, ROW_SOUND);
        // Left soft opens the selected row just as fire does.
        h.press(GameHarness.LEFT_SOFT);
        assertEquals(8, Game2.gameState);
        assertEquals("the cursor starts on the current setting (on)", 0, Game2.listCursor);
        h.press(GameHarness.RIGHT);
        assertEquals(1, Game2.listCursor);
        h.press(GameHarness.RIGHT_SOFT);
        assertMainMenuShown();
        assertTrue("still on", soundOn());
        assertTrue(playerEnabled());
        assertArrayEquals("record 1 unchanged", before, GameHarness.record(1));
    }

    /** Exit: the game's loop ends the MIDlet after the frame that chose it. */
    @Test(timeout = 60000)
    public void exitDestroysTheMidletAfterTheFrame() {
        GameHarness h = toMainMenu(GameHarness.RIGHT_SOFT);
        moveTo(h, ROW_EXIT);
        assertFalse(Game.exitRequested);
        MainMIDlet midlet = h.midlet();
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        // Fire is held down rather than pressed, so that the single tickFrame below sees it.
        h.keyDown(GameHarness.FIRE);
        // After this one pass, exitRequested is set, the game thread is stopped, and the MIDlet's
        // canvas is cleared, all without any further frame.
        h.tickFrame(); // one pass of Game.tick: the frame, then its exit check
        assertTrue("Game.exitRequested", Game.exitRequested);
        assertNull("the loop is stopped (gameThread)", h.canvas().gameThread);
        assertNull("destroyApp ran (canvas cleared)", midlet.canvas);
        // MicroEmulator's current MIDlet is no longer this one once destroyApp has run.
        assertNotEquals("MicroEmulator no longer runs the MIDlet", midlet, MIDletBridge.getCurrentMIDlet());
    }
}
