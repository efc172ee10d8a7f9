import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The world's jobs: the new game's first map (level 6), walking, doors, talking, story
 * events and message boxes, chests and travel mode, each begun behind the protection from the
 * title's "New game" and driven by keys. Level 6 (tools/MakeData.java): a 30 x 30 tile map with a
 * fence (tile row 8, x 64..256) above the hero at (160, 200), the elder (action 27) at (160, 264),
 * a chest at (96, 200) and a door (walk right) at (440, 200) to level 8, whose door (walk left)
 * leads back to (416, 200).
 */
@RunWith(FreshGame.class)
public class WorldTest {

    /**
     * The hero's sprite cell and tile 0 (grass), as tools/MakeData.java fills them. The pixel
     * checks compare these exact RGB values.
     */
    private static final int SPRITE_HERO = 0xE08040, GRASS = 0x3A7A3A;

    private static void waitFor(GameHarness h, String what, BooleanSupplier c) {
        // Every wait in this class shares the one limit of 400.
        h.waitUntil(what, c, 400);
    }

    /** Title, sound off, New game; returns on the first frame of level 6. */
    private static GameHarness newGame() {
        GameHarness h = GameHarness.bootToTitle();
        // The right soft key answers the sound prompt with off. Fire then takes the first title
        // row, New game.
        h.press(GameHarness.RIGHT_SOFT);
        h.press(GameHarness.FIRE);
        // State 1 follows New game at once. waitForState(5) then waits for state 5, the state the
        // door tests also wait on.
        assertEquals("New game loads", 1, Game2.gameState);
        h.waitForState(5, 300);
        return h;
    }

    private static void waitForPanel(GameHarness h, int event) {
        // The panel counts as open only once it has slid fully in (phase 3), and the event index
        // is checked only then.
        waitFor(h, "the dialogue panel open", () -> Game2.inDialog && Game2.talkBoxPhase == 3);
        assertEquals("dialogue event", event, Game2.dialogIndex);
    }

    /** Fire through every line of the open panel until it has slid out. */
    private static void fireThroughDialogue(GameHarness h) {
        // Each press shows a whole line or moves on, so this loop ends after the last line. Only
        // the test timeout bounds it.
        while (Game2.inDialog && Game2.talkBoxPhase == 3) {
            h.press(GameHarness.FIRE);
        }
        waitFor(h, "the panel slid out", () -> !Game2.inDialog);
    }

    /** New game through the opening dialogue, its fade and its report box, to the free map. */
    private static GameHarness toMap() {
        GameHarness h = newGame();
        waitForPanel(h, 0);
        fireThroughDialogue(h);
        h.waitForMap();
        return h;
    }

    private static Fighter2 sprite(int sceneSlot) {
        return Game.spritePool[Game.spriteSlots[sceneSlot]];
    }

    // ------------------------------------------------------------------ new game

    @Test(timeout = 60000)
    public void newGameShowsLevel6WithTheHeroAndOpensTheOpeningDialogue() {
        GameHarness h = newGame();
        assertEquals("level", 6, Game2.levelId);
        Fighter2 hero = Fighter2.hero;
        assertEquals("hero action", 4, hero.action);
        assertEquals(160, hero.x);
        assertEquals(200, hero.y);
        assertSame("the camera follows the hero", hero, Camera.focus);

        // No key: pending action 0 opens object 3's dialogue, event 0.
        waitForPanel(h, 0);
        assertTrue("story flag 0", Fighter2.hasFlag(0));
        h.frames(5);
        h.screenshot("world-new-game");
        // 12 px above the feet falls inside the 16 x 24 hero cell, and 40 px to its right is
        // outside it, on grass.
        assertEquals("hero drawn", SPRITE_HERO, h.pixel(hero.x - Camera.viewX, hero.y - Camera.viewY - 12));
        assertEquals("map drawn", GRASS, h.pixel(hero.x - Camera.viewX + 40, hero.y - Camera.viewY - 12));
    }

    // ------------------------------------------------------------------ walking

    @Test(timeout = 60000)
    public void heldArrowsWalkAndScrollTheMapAndBlockingTilesStopTheHero() {
        GameHarness h = toMap();
        Fighter2 hero = Fighter2.hero;
        h.hold(GameHarness.UP, 30);
        // Steps of 3 from 200 reach 152, where box A's top (y - 6 = 146) is still below the fence
        // row (y 128..143). A step to 149 would put it at 143.
        assertEquals("the fence (tile row 8 ends at y 144) stops the hero", 152, hero.y);
        assertEquals(160, hero.x);

        int viewX = Camera.viewX;
        h.hold(GameHarness.RIGHT, 40);
        // 40 frames at 3 px: 160 + 120.
        assertEquals("past the first screen", 280, hero.x);
        assertTrue("the map scrolls", Camera.viewX > viewX);
        h.screenshot("world-walk");

        h.hold(GameHarness.DOWN, 150);
        assertEquals("the bottom wall (y 464) stops him", 462, hero.y);
        // 30 rows x 16 px = 480, less the 320-pixel view.
        assertEquals("scrolled to the map's bottom", 480 - 320, Camera.viewY);
    }

    /** An object walked out of view is saved into its record with its whole flag byte and comes back with it. */
    @Test(timeout = 60000)
    public void anObjectLeftOutOfViewComesBackWithItsWholeFlagByte() {
        GameHarness h = toMap();
        // Level 6's records: 0..2 the companions, 3 the opening trigger, 4 the hero, 5 the elder,
        // 6 the chest.
        final int elder = 5; // level 6's scene slot of the elder
        assertEquals(27, sprite(elder).action);
        ((boolean[]) GameHarness.getField(sprite(elder), "flags"))[6] = true; // as loaded with bit 0x40
        h.holdUntil(GameHarness.RIGHT, "the elder out of view", () -> Game.spriteSlots[elder] == -1);
        // Record byte 4 is the flag byte: after the u16 size come the action, a zero byte, then
        // the flags.
        assertEquals("saved with bit 0x40", 0x40, Game.sceneData[Game.sceneOffsets[elder] + 4] & 0x40);
        h.holdUntil(GameHarness.LEFT, "the elder back in view", () -> Game.spriteSlots[elder] != -1);
        assertTrue("loaded with it", ((boolean[]) GameHarness.getField(sprite(elder), "flags"))[6]);
    }

    // ------------------------------------------------------------------ doors

    @Test(timeout = 60000)
    public void walkingIntoTheDoorLoadsTheOtherLevelPlacesTheHeroAndShowsTheAreaName() {
        GameHarness h = toMap();
        h.holdUntil(GameHarness.RIGHT, "level 8", () -> Game2.levelId == 8 && Game2.gameState == 5);
        Fighter2 hero = Fighter2.hero;
        // Level 6's door record holds x bytes 0, 48 and y bytes 0, 160.
        assertEquals(48, hero.x);
        assertEquals(160, hero.y);
        assertEquals("facing right", 3, hero.direction % 4);
        // 20 tiles of 16 px.
        assertEquals("level 8's map", 320, Camera.mapPixelWidth);
        assertEquals("Suburb of North Village", Game2.messageText);
        h.waitForMap();
        assertTrue("the banner shows after the entry transition", Game2.messageTimer < 30);
        h.screenshot("world-door");

        // Level 8's door wants a walk to the left and leads back.
        h.holdUntil(GameHarness.LEFT, "level 6", () -> Game2.levelId == 6 && Game2.gameState == 5);
        hero = Fighter2.hero;
        // Level 8's door record holds x bytes 1, 160 (416) and y bytes 0, 200.
        assertEquals(416, hero.x);
        assertEquals(200, hero.y);

        // Level 6's door wants a walk to the right: stepping onto it walking up does nothing.
        h.waitForMap();
        h.hold(GameHarness.DOWN, 10);
        // 8 frames at 3 px take x from 416 to the door's 440.
        h.hold(GameHarness.RIGHT, 8);
        h.hold(GameHarness.UP, 10);
        assertEquals(440, hero.x);
        assertEquals(200, hero.y);
        assertEquals(6, Game2.levelId);
        assertFalse(Fighter2.transition);
    }

    // ------------------------------------------------------------------ talking

    @Test(timeout = 60000)
    public void fireFacingTheElderOpensTheDialogueAndItsFollowUpBringsAFollowerWhoTrails() {
        GameHarness h = toMap();
        h.hold(GameHarness.DOWN, 30);
        assertEquals("stopped by the elder", 256, Fighter2.hero.y);
        int gold = Game2.gold;
        h.press(GameHarness.FIRE);
        waitForPanel(h, 21);
        String[] names = (String[]) GameHarness.getField(h.canvas().renderer, "roleNameTable");
        // Speaker code n names roleNameTable[n - 1], so code 03 is the Elder.
        assertEquals("speaker", "Elder", names[Game2.getCurrentSpeaker() - 1]);
        int typed = Game2.revealedChars;
        h.frames(3);
        assertTrue("the text types out", Game2.revealedChars > typed && Game2.revealedChars < Game2.pageCharCount);
        h.screenshot("world-talk");

        // Each of down, fire and left soft first shows the whole line, then the next line.
        int[] keys = {GameHarness.FIRE, GameHarness.DOWN, GameHarness.LEFT_SOFT};
        for (int line = 0; line < 3; line++) {
            // The lines of all events are numbered in one run, and dialogStarts gives each event's
            // first line.
            assertEquals(Game2.dialogStarts[21] + line, Game2.dialogCurrent);
            h.press(keys[line]);
            // The first press only finishes the typing; the second moves on.
            assertTrue("whole line shown", Game2.revealedChars >= Game2.pageCharCount);
            h.press(keys[line]);
        }
        waitFor(h, "the panel slid out", () -> !Game2.inDialog);

        // The follow-up, stage action 1: a captioned fade in which Mei joins, then the report.
        waitFor(h, "the caption", () -> Game2.captionPhase == 2);
        assertEquals("Later...", Game2.infoText);
        waitFor(h, "the report", () -> Game2.messageBoxOpen);
        // fighterCount counts the companions, not the hero.
        assertEquals("Mei joins", 1, Fighter2.fighterCount);
        Fighter2 mei = Fighter2.fighters[0];
        assertEquals(12, mei.action);
        assertEquals(gold + 100, Game2.gold);
        h.waitForMap();
        // Its 40 experience takes Ren and Mei to level 2: heroInfo2's level-2 maxima, full.
        for (int i = 0; i < 2; i++) {
            assertEquals(2, Game2.heroLevels[i]);
            assertEquals(Fighter.getHeroInfoValue(i, 2, 1), Game2.heroMaxHp[i]);
            assertEquals(Game2.heroMaxHp[i], Game2.heroHp[i]);
            assertEquals(Fighter.getHeroInfoValue(i, 2, 2), Game2.heroMaxMp[i]);
            assertEquals(Game2.heroMaxMp[i], Game2.curMp[i]);
        }

        // She trails the walking hero by 5 recorded steps (15 px).
        h.keyDown(GameHarness.UP);
        h.frames(10);
        // 10 frames at 3 px up from 256.
        assertEquals(226, Fighter2.hero.y);
        assertEquals(160, mei.x);
        assertEquals(226 + 15 - 1, mei.y);
        h.screenshot("world-follow");
        h.keyUp(GameHarness.UP);
        h.hold(GameHarness.DOWN, 20);

        // Talking again gives the next line; the right soft key ends it at once.
        h.press(GameHarness.FIRE);
        waitForPanel(h, 22);
        h.press(GameHarness.RIGHT_SOFT);
        waitFor(h, "the panel slid out", () -> !Game2.inDialog);
        h.frames(5);
        assertFalse(Game2.messageBoxOpen);
        assertEquals(0, Game2.captionPhase);

        // Wrapping counts the first character, leaves trailing newlines out and takes an empty line.
        int w = Game.smallFont.charWidth('1');
        // Nine characters fit, so ten make two lines, the second starting at index 9.
        assertEquals(2, Game2.wrapText("1111111111", 9 * w));
        assertEquals(9, Game2.lineStarts[1]);
        assertEquals(1, Game2.wrapText("111\n", 9 * w));
        assertEquals(3, Game2.lineStarts[1]);
        // Empty text still counts as one line.
        assertEquals(1, Game2.wrapText("", 9 * w));
    }

    // ------------------------------------------------------------------ story events, message boxes

    @Test(timeout = 60000)
    public void theOpeningsPendingActionRunsItsDialogueFadeAndReportBoxThatFireCloses() {
        GameHarness h = newGame();
        waitForPanel(h, 0);
        fireThroughDialogue(h);
        // Stage action 0: a fade that takes no keys, then the report of award row 0.
        waitFor(h, "the fade", () -> Game2.captionPhase != 0);
        assertFalse(Game.inputEnabled);
        h.hold(GameHarness.RIGHT, 10);
        assertEquals("keys do nothing during the fade", 160, Fighter2.hero.x);
        waitFor(h, "the report", () -> Game2.messageBoxOpen);
        h.frame();
        h.screenshot("world-report");
        // Award row 0 gives 100 gold.
        assertEquals(100, Game2.gold);
        assertTrue(Game2.messageLines[0].endsWith(" 100"));
        h.press(GameHarness.DOWN);
        h.press(GameHarness.RIGHT);
        assertTrue("arrows leave the box open", Game2.messageBoxOpen);
        assertEquals(160, Fighter2.hero.x);
        h.press(GameHarness.FIRE);
        assertFalse(Game2.messageBoxOpen);
        assertFalse(Game.isFrozen);
        h.hold(GameHarness.RIGHT, 10);
        // 10 frames at 3 px from 160.
        assertEquals("the map takes keys again", 190, Fighter2.hero.x);
    }

    /** Level 40 is the cap: a story award takes a hero there no further. */
    @Test(timeout = 60000)
    public void theOpeningsAwardTakesAHeroAtLevel40NoFurther() {
        GameHarness h = newGame();
        waitForPanel(h, 0);
        Game2.heroLevels[0] = 40;
        // Experience is set to level 40's threshold, so closing the report runs the level-up,
        // which must stop at the cap.
        Game2.expTable[0] = Fighter.getHeroInfoValue(0, 40, 0);
        fireThroughDialogue(h);
        waitFor(h, "the report", () -> Game2.messageBoxOpen);
        h.press(GameHarness.FIRE); // its level-ups are applied as it closes
        assertEquals(40, Game2.heroLevels[0]);
    }

    // ------------------------------------------------------------------ chests

    @Test(timeout = 90000)
    public void fireFacingTheChestGivesItsItemsAndGoldAndItStaysOpenAfterReload() {
        GameHarness h = toMap();
        h.hold(GameHarness.LEFT, 25);
        assertEquals("stopped by the chest", 110, Fighter2.hero.x);
        Fighter2 chest = sprite(6);
        // Chest sequence 0 is closed and sequence 2 is open.
        assertEquals("closed", 0, chest.direction);
        int gold = Game2.gold;
        h.press(GameHarness.FIRE);
        waitFor(h, "the chest's box", () -> Game2.messageBoxOpen);
        h.frame();
        h.screenshot("world-chest");
        assertEquals("open", 2, chest.direction);
        // Money bytes 0x00 0xC8: 200, read unsigned.
        assertEquals(gold + 200, Game2.gold);
        // The chest's pairs are item 3 twice and item 9 once, giving three report lines with the
        // gold.
        assertEquals(2, Game2.findSlotQuantity(0, 3));
        assertEquals(1, Game2.findSlotQuantity(0, 9));
        assertEquals(3, Game2.messageCount);
        // Level 6, scene slot 6: the chest is marked as opened, which is what the reload reads.
        assertTrue(Game2.isStageFlagSet(6, 6));
        h.press(GameHarness.LEFT_SOFT);
        assertFalse("the left soft key closes the box", Game2.messageBoxOpen);

        h.press(GameHarness.FIRE);
        h.frames(10);
        assertFalse("an open chest gives nothing more", Game2.messageBoxOpen);
        assertEquals(gold + 200, Game2.gold);

        // Through the door and back: the chest is loaded open.
        h.holdUntil(GameHarness.RIGHT, "level 8", () -> Game2.levelId == 8 && Game2.gameState == 5);
        h.holdUntil(GameHarness.LEFT, "level 6", () -> Game2.levelId == 6 && Game2.gameState == 5);
        h.waitForMap();
        // Long enough to walk back from the door at x 416 to the chest.
        h.hold(GameHarness.LEFT, 110);
        assertEquals(110, Fighter2.hero.x);
        assertEquals("loaded open", 2, sprite(6).direction);
        h.press(GameHarness.FIRE);
        h.frames(10);
        assertFalse(Game2.messageBoxOpen);
        assertEquals(gold + 200, Game2.gold);
    }

    // ------------------------------------------------------------------ travel mode

    @Test(timeout = 60000)
    public void keyZeroWithCompanion2TogglesTravelModeThroughObstacles() {
        GameHarness h = toMap();
        Fighter2 hero = Fighter2.hero;
        h.press(GameHarness.KEY_0);
        assertEquals("no companion 2: key 0 does nothing", 0, hero.direction);

        // Companion 2 is object 1, with action 13.
        Fighter2.addFighter(1); // as stage action 51 lets companion 2 join
        Fighter2 bo = Fighter2.fighters[0];
        assertEquals(13, bo.action);
        h.press(GameHarness.KEY_0);
        assertTrue("travel mode", hero.direction >= 8);
        h.frame();
        // Scene slot 1 is companion 2's.
        assertEquals("the companion is gone", -1, Game.spriteSlots[1]);

        h.hold(GameHarness.UP, 20);
        // 200 - 20 x 3 = 140, inside the fence row: travel mode ignores blocking tiles.
        assertEquals("on the fence", 140, hero.y);
        h.screenshot("world-travel");
        h.press(GameHarness.KEY_0);
        // The hero cannot change back to walking while he stands in a blocking tile.
        assertTrue("no room to change back: message 121", Game2.messageBoxOpen);
        assertEquals(Game.getNormalString(121), Game2.messageLines[0]);
        h.press(GameHarness.RIGHT_SOFT);
        assertFalse("the right soft key closes the box", Game2.messageBoxOpen);
        assertTrue(hero.direction >= 8);

        h.hold(GameHarness.UP, 10);
        // 140 - 30, past the fence row's top at 128.
        assertEquals("past the fence", 110, hero.y);
        h.press(GameHarness.KEY_0);
        assertTrue("walking again", hero.direction < 4);
        assertNotEquals("the companion is back", -1, Game.spriteSlots[1]);
        assertEquals(1, Fighter2.fighterCount);
        h.hold(GameHarness.DOWN, 10);
        assertEquals("the fence stops him again", 126, hero.y);
    }
}
