import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The ending credits, music, pause and resume, each begun behind the
 * protection and driven by keys and the MIDlet's own pauseApp/startApp. The music is observed as
 * what the game asks SoundPlayer and MicroEmulator's MMAPI MIDI player to do (SoundPlayer's clip,
 * its player's state and loop count): this machine has no audio line, so MicroEmulator prints a
 * caught "Can not open line" when a player starts, and the player still reports STARTED.
 * The ending starts from story fight 46, the bandit leader's on level 8, won by keys.
 */
@RunWith(FreshGame.class)
public class EndingMusicPauseTest {

    private static final int RIGHT_SOFT = GameHarness.RIGHT_SOFT, LEFT_SOFT = GameHarness.LEFT_SOFT,
            FIRE = GameHarness.FIRE, DOWN = GameHarness.DOWN, RIGHT = GameHarness.RIGHT;

    // ------------------------------------------------------------------ helpers

    /** Answers the sound question with the given soft key, New game, fire through the opening to the free map. */
    private static GameHarness toMap(int soundAnswer) {
        GameHarness h = GameHarness.bootToTitle();
        h.press(soundAnswer);
        return newGame(h);
    }

    /** From the title's main menu: New game, fire through the opening to the free map. */
    private static GameHarness newGame(GameHarness h) {
        return h.newGame();
    }

    /** SoundPlayer's one MMAPI player (slot 0), or null. */
    private static Player player() {
        return ((Player[]) GameHarness.getStatic(SoundPlayer.class, "playerSlots"))[0];
    }

    /** Asserts SoundPlayer plays this clip: its MIDI player started with this loop count. */
    private static void assertPlaying(int clip, int loops) {
        assertEquals("clip", clip, SoundPlayer.currentSound);
        assertEquals("player started", Player.STARTED, player().getState());
        assertEquals("the playing player", player(), GameHarness.getStatic(SoundPlayer.class, "activePlayer"));
        // iLoopCount is read from MicroEmulator's player. In MMAPI, -1 loops without end and 1
        // plays once.
        assertEquals("loop count", loops, GameHarness.getField(player(), "iLoopCount"));
    }

    private static void assertSilent() {
        assertNull("no player playing", GameHarness.getStatic(SoundPlayer.class, "activePlayer"));
        // The player is null until a clip is first asked for.
        assertTrue("no player started", player() == null || player().getState() != Player.STARTED);
    }

    /**
     * MainMIDlet.startApp as the phone calls it on return: showCanvas sets the canvas current and
     * calls its showNotify (resumeInterruptedSound; startGameThread starts nothing, as the loop hideNotify
     * left running still runs: here the harness's parked one). MicroEmulator then repaints the
     * canvas on its event thread, a frame of the game that the harness takes as its last once the
     * event thread has run it. (MicroEmulator also sends the canvas, already current, a
     * hideNotify after that showNotify; it finds the game frozen and nothing playing yet, but
     * leaves Game.suspended set.)
     */
    private static void startApp(GameHarness h) throws Exception {
        // drainEvents runs through reflection so that the event thread's repaint and hideNotify
        // finish before anything is asserted.
        h.midlet().startApp();
        Method drain = GameHarness.class.getDeclaredMethod("drainEvents", MIDlet.class);
        drain.setAccessible(true);
        drain.invoke(null, h.midlet());
        Field last = GameHarness.class.getDeclaredField("lastGraphics");
        last.setAccessible(true);
        // Screenshots and pixel reads then use the frame the event thread drew, not the harness's
        // older one.
        last.set(h, Game.screenGraphics);
    }

    /**
     * From the free map, by keys: the elder, level 8's bandit leader and story fight 46
     * (GameHarness.toLeaderFight), won by fire alone (each hero strikes the first foe standing);
     * fire turns the result pages; back on level 8, panel 17, caption 143, then report 14 (and the
     * level-ups it brings); fire closes the boxes, and the last close starts the credits.
     */
    private static void toCredits(GameHarness h) {
        h.toLeaderFight(1);
        // Each poll presses fire, which picks the hero, the Attack command and the first enemy
        // standing. Up to 3000 polls.
        h.waitUntil("the victory", () -> {
            h.press(FIRE);
            return Game2.battleMode == 5;
        }, 3000);
        assertTrue("won", Game2.victory);
        h.waitUntil("the last dialogue", () -> {
            // Fire is pressed only while in battle, to turn the result pages. Dialogue event 17 is
            // then waited for without a press, so none of its pages is skipped.
            if (Game2.inBattle) {
                h.press(FIRE);
            }
            return Game2.inDialog && Game2.talkBoxPhase == 3;
        }, 400);
        assertEquals("back on level 8", 8, Game2.levelId);
        assertEquals("dialogue event 17", 17, Game2.dialogIndex);
        while (Game2.inDialog && Game2.talkBoxPhase == 3) {
            h.press(FIRE);
        }
        h.waitUntil("the caption", () -> Game2.captionPhase == 2, 100);
        assertEquals(Game.getNormalString(143), Game2.infoText);
        // The ending is queued as event 49 and runs only once the box closes.
        assertEquals("the ending waits for the box", 49, Game2.pendingEvent);
        h.frames(5);
        h.screenshot("ending-caption");
        h.waitUntil("the last report", () -> Game2.messageBoxOpen, 100);
        // Each fire closes one box. The assertion stops a fire from landing on a frame with no box
        // open before state 6.
        while (Game2.gameState == 5) {
            assertTrue("a box open until the credits", Game2.messageBoxOpen);
            h.press(FIRE);
        }
        h.waitForState(6, 100);
    }

    // ------------------------------------------------------------------ ending

    /** Event 49's caption and report; closing the box runs the credits, which scroll up and end in the title. */
    @Test(timeout = 120000)
    public void endingCreditsScrollThenTheTitle() {
        GameHarness h = toMap(RIGHT_SOFT);
        toCredits(h);
        assertTrue("string 54 wraps to many rows", Game.textCount > 10);
        int y = Game2.scrollY;
        h.frames(60);
        // The credits move one pixel a frame: 60 frames lower scrollY by 60.
        assertEquals("one pixel a frame", y - 60, Game2.scrollY);
        h.screenshot("ending-credits");
        int frames = h.waitForState(2, 1000);
        assertTrue("scrolled for a while", frames > 200);
        assertTrue("the title's main menu", Game2.listMenuOpen);
    }

    /** Right soft held skips the credits to the title. */
    @Test(timeout = 120000)
    public void rightSoftSkipsTheCredits() {
        GameHarness h = toMap(RIGHT_SOFT);
        toCredits(h);
        h.frames(10);
        h.keyDown(RIGHT_SOFT);
        assertTrue("skipped at once", h.waitForState(2, 20) < 20);
        h.keyUp(RIGHT_SOFT);
    }

    // ------------------------------------------------------------------ music

    /** Title clip 0 looping, map clip 1 looping (hero state byte 1); sound off stops it and keeps it off. */
    @Test(timeout = 120000)
    public void musicFollowsTheScreensAndSoundOffKeepsItOff() throws Exception {
        GameHarness h = GameHarness.bootToTitle();
        assertNull("silent until asked", player());
        // Left soft answers the sound question with sound on, so clip 0 starts here.
        h.press(LEFT_SOFT);
        assertPlaying(0, -1);
        newGame(h);
        assertEquals("hero state byte", 1, Fighter2.hero.getState(0));
        assertPlaying(1, -1);
        assertTrue("clip 1 is playing", SoundPlayer.isSoundPlaying(1));
        assertFalse("clip 0 is not", SoundPlayer.isSoundPlaying(0));
        toSoundScreen(h);
        h.press(RIGHT);
        h.press(FIRE);
        assertFalse("sound off", GameHarness.getBoolean(SoundPlayer.class, "soundEnabled"));
        assertEquals("back in the menu", 5, Game2.gameState);
        assertSilent();
        // resumeSound keeps clip 1 while the sound is off. The pause and return below must not
        // restart it.
        assertEquals("stopCurrent remembered the clip", 1, SoundPlayer.resumeSound);
        // A pause and a return re-queue the clip stopCurrent remembered; SoundPlayer refuses it.
        h.midlet().pauseApp();
        startApp(h);
        h.frames(3);
        assertSilent();
        // On again from the in-game menu: the map's clip, not the title's.
        toSoundScreen(h);
        h.screenshot("music-sound-off");
        h.press(RIGHT);
        h.press(FIRE);
        assertTrue("back in the menu", Game2.subScreenOpen);
        assertPlaying(1, -1);
    }

    /** The in-game menu's system tab (5), down to Sound (row 3), fire: the sound screen, state 8. */
    private static void toSoundScreen(GameHarness h) {
        // Opens the menu only when it is closed, and walks the tabs only at menu level 0. It can
        // therefore be called again while the system list is still shown.
        if (!Game2.subScreenOpen) {
            h.press(RIGHT_SOFT);
        }
        if (Game2.menuLevel == 0) {
            while (Game2.menuTab != 5) {
                h.press(RIGHT);
            }
            h.press(FIRE);
        }
        for (int i = 0; Game2.listCursor != 3; i++) {
            assertTrue("the Sound row", i < 8);
            h.press(DOWN);
        }
        h.press(FIRE);
        assertEquals("the sound screen", 8, Game2.gameState);
    }

    // ------------------------------------------------------------------ pause and resume

    /** pauseApp on the map opens the in-game menu and stops the music; startApp brings the music back. */
    @Test(timeout = 120000)
    public void pauseOnTheMapOpensTheMenuAndResumeRestartsTheMusic() throws Exception {
        GameHarness h = toMap(LEFT_SOFT);
        assertPlaying(1, -1);
        // The thread is kept so that after startApp it can be shown to be the same loop.
        Thread loop = h.canvas().gameThread;
        h.midlet().pauseApp();
        assertTrue("hidden", Game.suspended);
        assertTrue("the in-game menu", Game2.subScreenOpen);
        assertTrue("the world frozen", Game.isFrozen);
        assertEquals("stopCurrent remembers the clip", 1, SoundPlayer.resumeSound);
        assertSilent();
        h.frames(5); // the loop runs on while hidden; the music stays off
        assertSilent();
        h.screenshot("pause-map-menu");
        startApp(h);
        assertSame("showNotify started no second loop: the one loop ran on", loop, h.canvas().gameThread);
        assertPlaying(1, -1);
        // resumeInterruptedSound clears resumeSound to -1 once the clip has been restarted.
        assertEquals("resumeInterruptedSound took it", -1, SoundPlayer.resumeSound);
        assertTrue("still in the menu", Game2.subScreenOpen);
        h.press(RIGHT_SOFT);
        assertFalse("right soft closes it", Game2.subScreenOpen);
        assertFalse(Game.isFrozen);
    }

    /** From the free map: right through the door to level 8 and on into its roaming monster; returns when the battle takes keys. */
    private static void toBattle(GameHarness h) {
        h.keyDown(RIGHT);
        h.waitUntil("level 8", () -> Game2.levelId == 8 && Game2.gameState == 5, 300);
        h.keyUp(RIGHT);
        // Seeded after arrival on level 8, so every run fights the same encounter.
        GameHarness.setStatic(Game.class, "random", new Random(1)); // the same fight every run
        h.frames(30);
        h.keyDown(RIGHT);
        h.waitUntil("a battle", () -> Game2.inBattle && Game2.gameState == 5, 600);
        h.keyUp(RIGHT);
        // The battle takes keys only once clip 4 plays, the world is not frozen and input is
        // enabled.
        h.waitUntil("the battle taking keys", () -> SoundPlayer.currentSound == 4 && !Game.isFrozen && Game.inputEnabled, 200);
    }

    /** Pauses the battle: the pause screen (black, string 11), the music stopped; startApp brings the music back and the screen stays. */
    private static void pauseBattle(GameHarness h) throws Exception {
        h.midlet().pauseApp();
        assertTrue("the pause screen", Game2.pauseScreenShown);
        assertTrue("the battle frozen", Game.isFrozen);
        assertEquals("stopCurrent remembers the clip", 4, SoundPlayer.resumeSound);
        assertSilent();
        h.frame();
        assertEquals("black", 0, h.pixel(10, 10));
        startApp(h);
        assertPlaying(4, -1);
        // startApp restarts the music but leaves the pause screen shown until a soft key.
        assertTrue("the pause screen stays until a soft key", Game2.pauseScreenShown);
    }

    /** In battle: clip 4 looping; pauseApp shows the pause screen, left soft dismisses it; a win plays clip 3 once, then the map's clip. */
    @Test(timeout = 120000)
    public void battleMusicPauseScreenAndVictoryJingle() throws Exception {
        GameHarness h = toMap(LEFT_SOFT);
        toBattle(h);
        assertPlaying(4, -1);
        pauseBattle(h);
        h.screenshot("pause-battle");
        h.press(LEFT_SOFT);
        assertFalse("left soft dismisses it", Game2.pauseScreenShown);
        assertFalse(Game.isFrozen);
        for (int i = 0; !Game2.victory; i++) {
            assertTrue("the battle won", i < 300);
            h.press(FIRE);
            h.frames(3);
        }
        // The victory jingle plays once (loop count 1).
        assertPlaying(3, 1);
        for (int i = 0; Game2.inBattle || Game2.gameState != 5; i++) {
            assertTrue("back on the map", i < 300);
            h.press(FIRE);
        }
        // The hero state byte picks the map clip: nonzero gives clip 1, zero gives clip 2.
        int clip = Fighter2.hero.getState(0) != 0 ? 1 : 2; // level 8's hero state byte
        h.waitUntil("the map music", () -> SoundPlayer.currentSound == clip, 100);
        assertPlaying(clip, -1);
    }

    /** Right soft dismisses the battle's pause screen too. */
    @Test(timeout = 120000)
    public void rightSoftDismissesTheBattlePause() throws Exception {
        GameHarness h = toMap(LEFT_SOFT);
        toBattle(h);
        pauseBattle(h);
        h.press(RIGHT_SOFT);
        assertFalse(Game2.pauseScreenShown);
        assertFalse(Game.isFrozen);
    }
}
