import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Save and load: RMS store FengSB_ML, record 1 settings and slot marks, record 2 the
 * slot labels, records 3-5 slots 1-3. The first test saves to slot 2 from the in-game system tab;
 * the second starts on a restarted phone holding that store and loads slot 2 from the title;
 * the third saves and loads from the system tab in one game. Party and bag are given through the
 * game's own calls (Fighter2.addFighter, Game2.addToBag), as MenuTest does.
 */
@RunWith(FreshGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {

    /**
     * The harness's key codes, copied into short names so the presses below read plainly.
     */
    private static final int RIGHT_SOFT = GameHarness.RIGHT_SOFT, LEFT_SOFT = GameHarness.LEFT_SOFT,
            FIRE = GameHarness.FIRE, UP = GameHarness.UP, DOWN = GameHarness.DOWN,
            LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;
    /** Generator ids: item 23 Phoenix Feather, gear 1 Sword 2. */
    private static final int FEATHER = 23, SWORD_2 = 1;

    /** Answers the sound question, starts a new game, closes the opening until the map takes keys. */
    private static GameHarness toMap(int soundAnswer) {
        return GameHarness.bootToMap(soundAnswer);
    }

    /** Opens the system tab and fires on Save (row 1) or Load game (row 2): the slot chooser. */
    private static void openChooser(GameHarness h, int row) {
        h.press(RIGHT_SOFT);
        // Presses left until tab 5 (the system tab) is open; the bound of six presses makes a
        // wrong tab count fail instead of looping for ever.
        for (int i = 0; Game2.menuTab != 5; i++) {
            assertTrue("the system tab", i < 6);
            h.press(LEFT);
        }
        h.press(FIRE);
        // Row 1 is Save and row 2 is Load game, reached by that many down presses from row 0.
        for (int i = 0; i < row; i++) {
            h.press(DOWN);
        }
        h.press(FIRE);
        // The chooser's mode equals the row fired on (1 save, 2 load), and its cursor always
        // starts on slot 1.
        assertEquals("the slot chooser", row, Game2.slotChooserMode);
        assertEquals("on slot 1", 0, Game2.slotCursor);
    }

    /** Right soft twice: from inside the tab to the tab bar, then closed. */
    private static void closeMenu(GameHarness h) {
        h.press(RIGHT_SOFT);
        h.press(RIGHT_SOFT);
        assertFalse(Game2.subScreenOpen);
    }

    /** The level, hero x, y and facing a slot record starts with. */
    private static int[] heroInRecord(int id) {
        byte[] r = GameHarness.record(id);
        assertNotNull("record " + id, r);
        try {
            // The slot record starts with a byte level, an int x, an int y and a byte facing, read
            // big-endian; a record shorter than these 10 bytes fails the test through the
            // IOException.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(r));
            return new int[] {in.readByte(), in.readInt(), in.readInt(), in.readByte()};
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static int[] hero() {
        // Same order as heroInRecord, so the two arrays can be compared directly.
        return new int[] {Game2.levelId, Fighter2.hero.x, Fighter2.hero.y, Fighter2.hero.direction};
    }

    /**
     * Only the first bagCounts[bag] entries are live; an id not among them counts as 0. Bag 0
     * holds items and bag 1 gear.
     */
    private static int count(int bag, int id) {
        for (int i = 0; i < Game2.bagCounts[bag]; i++) {
            if (Game2.bagItems[bag][i] == id) {
                return Game2.bagItemCounts[bag][i];
            }
        }
        return 0;
    }

    /** Waits until the loaded map runs and takes keys. */
    private static void waitForMap(GameHarness h) {
        h.waitUntil("the loaded map", () -> Game2.gameState == 5 && Fighter2.hero != null
                && !Game.isFrozen && Game.inputEnabled && Game2.captionPhase == 0 && !Game2.messageBoxOpen, 400);
    }

    /** Everything a slot holds, as text (the magic and bag lists up to their counts). */
    private static String saved() {
        // Both sides of a comparison are built by this one method, so the field order only has to
        // stay the same between calls.
        StringBuilder s = new StringBuilder(Arrays.toString(hero()) + Arrays.toString(Fighter2.activeSlots)
                + Fighter2.flagBits + "/" + Game2.flagBits + "/" + Game2.currentQuest + "/" + Game2.lastDoneQuest
                + Arrays.deepToString(new Object[] {Game2.heroLevels, Game2.heroHp, Game2.heroMaxHp,
                    Game2.curMp, Game2.heroMaxMp, Game2.expTable, Game2.heroMaxHpBonus,
                    Game2.heroMaxMpBonus, Game2.slotAssignments, Game2.stageFlags}) + Game2.gold);
        // Lists are cut to their counts, so leftovers past a count never make two equal games look
        // different.
        for (int i = 0; i < 4; i++) {
            s.append(Arrays.toString(Arrays.copyOf(Game2.heroMagicIds[i], Game2.heroMagicCount[i])));
        }
        for (int i = 0; i < 2; i++) {
            s.append(Arrays.toString(Arrays.copyOf(Game2.bagItems[i], Game2.bagCounts[i])))
                    .append(Arrays.toString(Arrays.copyOf(Game2.bagItemCounts[i], Game2.bagCounts[i])));
        }
        return s.toString();
    }

    // ------------------------------------------------------------------ the jobs

    /**
     * The chooser shows three empty slots; fire on slot 2 saves there ("Saved.", its mark and
     * its date and time); fire on the used slot asks to overwrite: No keeps it, Overwrite saves
     * into that slot.
     */
    @Test(timeout = 90000)
    public void a_saveToSlot2FromTheSystemTab() {
        // Sound on; test b reads this answer back from record 1 after the restart.
        GameHarness h = toMap(LEFT_SOFT); // sound on
        Fighter2.addFighter(0); // hero 1 joins
        Game2.addToBag(0, FEATHER);
        openChooser(h, 1);
        h.screenshot("save-chooser-empty");
        assertNull("no labels yet", Game2.saveDateLabels[1]);
        // Down moves from slot 1 to slot 2; an empty slot saves without asking.
        h.press(DOWN);
        h.press(FIRE);
        assertTrue(Game2.messageBoxOpen);
        assertEquals("Saved.", Game2.messageLines[0]);
        h.press(FIRE);
        // Slots 1-3 are records 3-5, so slot 2 is record 4.
        assertNull("slot 1 empty", GameHarness.record(3));
        assertNull("slot 3 empty", GameHarness.record(5));
        assertArrayEquals("slot 2 holds the hero", hero(), heroInRecord(4));
        assertTrue("slot 2 marked", Game2.isSlotUsed(1));
        // Byte 0 of record 1 holds one bit per slot: slot 2 is bit 1, value 2.
        assertEquals("bit 1 of the mark byte in record 1", 2, GameHarness.record(1)[0] & 2);
        assertFalse(Game2.isSlotUsed(0) || Game2.isSlotUsed(2));
        assertTrue("date yy-mm-dd", Game2.saveDateLabels[1].matches("\\d\\d-\\d\\d-\\d\\d"));
        assertTrue("time hh:mm", Game2.saveTimeLabels[1].matches("\\d\\d:\\d\\d"));

        closeMenu(h); // and walk: the hero stands elsewhere, facing up
        h.hold(RIGHT, 10);
        h.hold(UP, 3);
        int[] there = hero();
        // Without a changed x, the checks on No and Overwrite below could not tell the old save
        // from the new one.
        assertNotEquals(heroInRecord(4)[1], there[1]);
        openChooser(h, 1);
        h.press(DOWN);
        h.press(FIRE);
        // Prompt 4 is the overwrite question; down moves to No.
        assertEquals("the overwrite question", 4, Game2.pendingPrompt);
        h.screenshot("save-overwrite");
        h.press(DOWN);
        h.press(FIRE); // No
        assertEquals(0, Game2.pendingPrompt);
        assertEquals("the chooser stays", 1, Game2.slotChooserMode);
        assertNotEquals("slot 2 kept", there[1], heroInRecord(4)[1]);
        // Fire on slot 2 again asks again; fire on the first choice is Overwrite.
        h.press(FIRE);
        h.press(FIRE); // Overwrite
        assertEquals("Saved.", Game2.messageLines[0]);
        h.press(FIRE);
        assertArrayEquals("saved into slot 2", there, heroInRecord(4));
        assertNull(GameHarness.record(3));
        assertNull(GameHarness.record(5));
        openChooser(h, 1);
        // One frame, so the screenshot shows the chooser with slot 2's label drawn.
        h.frame();
        h.screenshot("save-chooser-used");
    }

    /**
     * From the title, after a restart: record 1 brings back the sound choice and the slot
     * marks; fire on an empty slot gives its message; slot 2 puts the hero where he stood, with
     * his party and bag.
     */
    @Test(timeout = 90000)
    @FreshGame.Restart
    public void b_restartedPhoneLoadsSlot2FromTheTitle() {
        // Restart gives fresh game classes but keeps the record store from test a, so this test
        // needs a to run first (NAME_ASCENDING).
        GameHarness h = GameHarness.bootToTitle();
        assertTrue("sound on, from record 1", GameHarness.getBoolean(Game2.class, "soundOn"));
        assertTrue("slot 2 marked", Game2.isSlotUsed(1));
        assertFalse(Game2.isSlotUsed(0) || Game2.isSlotUsed(2));
        // Left soft answers the sound question again, and down then fire choose row 1, the
        // continue row.
        h.press(LEFT_SOFT);
        h.press(DOWN);
        h.press(FIRE); // Load game
        assertEquals("the load chooser", 2, Game2.slotChooserMode);
        h.frame();
        h.screenshot("load-title-chooser");
        // The cursor starts on slot 1, which is empty here.
        h.press(FIRE);
        assertTrue(Game2.messageBoxOpen);
        assertEquals("The slot is empty.", Game2.messageLines[0]);
        h.press(FIRE);
        assertEquals("the chooser stays", 2, Game2.slotChooserMode);
        h.press(DOWN);
        h.press(FIRE);
        waitForMap(h);
        h.frame();
        h.screenshot("load-title-map");
        assertArrayEquals("level, place and facing", heroInRecord(4), hero());
        // activeSlots[0] is 0 for hero 1 (addFighter(0)); formationSize counts the hero and his
        // follower.
        assertEquals("hero 1 in the party", 0, Fighter2.activeSlots[0]);
        assertEquals("hero and follower", 2, Fighter2.formationSize);
        assertEquals("the feather in the bag", 1, count(0, FEATHER));
    }

    /**
     * From the system tab: what changed after the save (place, party, stats, equipment, magic,
     * bag, story, chest and quest flags, gold) comes back as saved.
     */
    @Test(timeout = 90000)
    public void c_loadFromTheSystemTabRestoresTheSavedGame() {
        // Sound off.
        GameHarness h = toMap(RIGHT_SOFT);
        Fighter2.addFighter(0);
        Game2.addToBag(1, SWORD_2);
        // Walks left so the saved place differs from the start.
        h.hold(LEFT, 6);
        openChooser(h, 1);
        h.press(FIRE); // slot 1 is empty: saved at once
        h.press(FIRE);
        assertTrue(Game2.isSlotUsed(0));
        String saved = saved();

        closeMenu(h);
        h.hold(DOWN, 6);
        // Each change below touches a different part of saved(), and the assertNotEquals proves
        // the comparison sees them, so the final equality shows the load undid every one.
        Fighter2.addFighter(1);
        Game2.addToBag(0, FEATHER);
        Game2.addToBag(1, SWORD_2);
        Game2.setStageFlag(5);
        Game2.setUnlockFlag(7);
        Game2.setCurrentQuest(2);
        Game2.setQuestsDoneThrough(1);
        // 1L keeps the shift in long: an int shift by 40 would wrap to bit 8.
        Fighter2.flagBits |= 1L << 40;
        Game2.gold += 100;
        Game2.heroHp[0] -= 5;
        Game2.slotAssignments[0][0] = -1;
        assertNotEquals(saved, saved());

        openChooser(h, 2);
        // Slot 1 holds the save from above.
        h.press(FIRE);
        assertEquals("the chooser closes", 0, Game2.slotChooserMode);
        waitForMap(h);
        h.frame();
        h.screenshot("load-system-map");
        assertFalse("the menu is gone", Game2.subScreenOpen);
        assertEquals(saved, saved());
    }
}
