import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The in-game menu: right soft on the map opens the tab bar (Game2.menuTab = tab 0..5,
 * menuLevel 0 = tab bar, 1 = inside a tab), each tab driven by keys. Each test starts a new game
 * behind the protection and closes the opening dialogue and boxes with fire, as a person would.
 * What the party gets from chests, shops, recruiting or battle (other issues' jobs) is given
 * through the game's own calls: Game2.addToBag (bag 0 items, bag 1 gear),
 * Fighter2.addFighter (a companion joins); a fallen or hurt hero is a hero with 0 or less HP.
 */
@RunWith(FreshGame.class)
public class MenuTest {

    private static final int RIGHT_SOFT = GameHarness.RIGHT_SOFT, LEFT_SOFT = GameHarness.LEFT_SOFT,
            FIRE = GameHarness.FIRE, UP = GameHarness.UP, DOWN = GameHarness.DOWN,
            LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;
    /** Generator ids: items 5 Small Ether, 23 Phoenix Feather, 31 Wing; gear 1 Sword 2 (level 3), 21 Leather Shield. */
    private static final int ETHER = 5, FEATHER = 23, WING = 31, SWORD_2 = 1, SHIELD = 21;
    /** Game2.gameMenuItems rows: Resume, Save, Load game, Sound, Help, Back to title, Exit. */
    private static final int SAVE = 1, LOAD = 2, SOUND = 3, HELP = 4, TITLE = 5, EXIT = 6;

    // ------------------------------------------------------------------ helpers

    /** New game; fire closes the opening dialogue and boxes until the map takes keys. */
    private static GameHarness toMap() {
        return GameHarness.bootToMap(RIGHT_SOFT);
    }

    private static void press(GameHarness h, int key, int times) {
        for (int i = 0; i < times; i++) {
            h.press(key);
        }
    }

    /** Right soft opens the menu on tab 0; right moves to the tab; fire enters it. */
    private static void enterTab(GameHarness h, int tab) {
        h.press(RIGHT_SOFT);
        press(h, RIGHT, tab);
        h.press(FIRE);
        assertEquals("tab", tab, Game2.menuTab);
        assertEquals("inside the tab", 1, Game2.menuLevel);
    }

    /** Down until the list cursor is on the entry with this id (Game2.listEntryIds). */
    private static void moveToEntry(GameHarness h, int id) {
        // The assertion caps the presses at the list's length, so an entry that is not listed
        // fails the test instead of pressing down until the timeout.
        for (int i = 0; Game2.listEntryIds[Game2.listCursor] != id; i++) {
            assertTrue("entry " + id + " listed", i < Game2.listEntryCount);
            h.press(DOWN);
        }
    }

    private static int count(int item) {
        // Looks only in bag 0, the items bag, and returns 0 when the item is absent.
        for (int i = 0; i < Game2.bagCounts[0]; i++) {
            if (Game2.bagItems[0][i] == item) {
                return Game2.bagItemCounts[0][i];
            }
        }
        return 0;
    }

    /** Down until the system list's cursor is on this row. */
    private static void toRow(GameHarness h, int row) {
        for (int i = 0; Game2.listCursor != row; i++) {
            // Capped at seven presses, one per row of Game2.gameMenuItems.
            assertTrue("row " + row, i < 7);
            h.press(DOWN);
        }
    }

    /** Counts pixels of one colour in a rectangle of the last frame. */
    private static int countColour(GameHarness h, int rgb, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                n += h.pixel(x, y) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    // ------------------------------------------------------------------ the jobs

    /** Right soft opens the tab bar; left/right wrap over the tabs; down/fire/left soft enter; right soft backs out and closes; the map walks again. */
    @Test(timeout = 90000)
    public void rightSoftOpensTheTabBarAndClosesIt() {
        GameHarness h = toMap();
        h.press(RIGHT_SOFT);
        assertTrue("menu open", Game2.subScreenOpen);
        assertTrue("the world is frozen", Game.isFrozen);
        assertEquals(0, Game2.menuTab);
        assertEquals("on the tab bar", 0, Game2.menuLevel);
        h.screenshot("menu-tab-bar");
        h.press(LEFT);
        // The tab bar wraps: left from tab 0 goes to tab 5.
        assertEquals("left from tab 0 wraps to 5", 5, Game2.menuTab);
        h.press(RIGHT);
        h.press(RIGHT);
        assertEquals(1, Game2.menuTab);
        // Each of these keys enters the tab; right soft then goes back to the bar and the menu
        // stays open.
        int[] enter = {DOWN, FIRE, LEFT_SOFT};
        for (int key : enter) {
            h.press(key);
            assertEquals("entered the tab", 1, Game2.menuLevel);
            h.press(RIGHT_SOFT);
            assertEquals("back on the tab bar", 0, Game2.menuLevel);
            assertTrue(Game2.subScreenOpen);
        }
        // Right soft on the tab bar closes the menu.
        h.press(RIGHT_SOFT);
        assertFalse("closed", Game2.subScreenOpen);
        assertFalse(Game.isFrozen);
        int y = Fighter2.hero.y;
        h.hold(DOWN, 8);
        assertNotEquals("the hero walks again", y, Fighter2.hero.y);
    }

    /** The character sheet with equipment bonuses; left/right cycle the party. */
    @Test(timeout = 90000)
    public void statusShowsTheSheetAndCyclesTheParty() {
        GameHarness h = toMap();
        Fighter2.addFighter(0); // hero 1 joins
        enterTab(h, 0);
        // heroInfo2 level 1: exp 30, attack 13, m.attack 11, defence 8, m.defence 7;
        // Sword 1 (slot 0) +3 attack, Cloth Robe (slot 1) +2 m.attack.
        String[] sheet = {"EXP 0/30", "Gold " + Game2.gold, "Attack 16", "M.Attack 13", "Defense 8", "M.Defense 7"};
        for (int i = 0; i < 6; i++) {
            assertEquals(sheet[i], Game2.listEntryNames[i]);
        }
        h.frame();
        h.screenshot("menu-status");
        h.press(RIGHT);
        assertEquals(1, Game2.getTeamHeroIndex(Game2.activeSlot));
        int lv = Game2.heroLevels[1];
        // The attack of hero 1 grows by 3 a level; at level 2 that is 10 + 6 + 3 from the Staff =
        // 19.
        assertEquals("Staff 1 adds 3", "Attack " + (10 + 3 * lv + 3), Game2.listEntryNames[2]);
        // EXP needed is 30 times level squared; level 2 needs 120.
        assertEquals("EXP 0/" + 30 * lv * lv, Game2.listEntryNames[0]);
        h.press(RIGHT);
        // With a party of two, a second right wraps back to hero 0.
        assertEquals("wraps to the hero", "Attack 16", Game2.listEntryNames[2]);
        h.press(LEFT);
        assertEquals(1, Game2.activeSlot);
    }

    /** Fire on a healing item opens the hero picker; fire uses it: MP raised, count down. */
    @Test(timeout = 90000)
    public void itemsHealTheChosenHero() {
        GameHarness h = toMap();
        // Two Heals first lower MP from 26 to 18, so the Ether has room to raise it.
        for (int i = 0; i < 2; i++) { // Heal twice: 4 MP each
            enterTab(h, 3);
            // The first fire picks Heal and opens the hero picker; the second casts it on hero 0.
            press(h, FIRE, 2);
        }
        assertEquals(26 - 8, Game2.curMp[0]);
        enterTab(h, 1);
        assertEquals("category 0", 0, Game2.activeSlot);
        int ethers = count(ETHER);
        moveToEntry(h, ETHER);
        h.press(FIRE);
        assertTrue("the hero picker", Game2.choosingRole);
        // While the picker is up the menu is closed, so the map shows the party.
        assertFalse("the menu gives way to the map", Game2.subScreenOpen);
        h.screenshot("menu-item-picker");
        h.press(FIRE);
        // 30% of 26 is 7.8, which integer division cuts to 7; 18 + 7 = 25.
        assertEquals("Small Ether: +30% of 26", 18 + 7, Game2.curMp[0]);
        assertEquals(ethers - 1, count(ETHER));
        assertFalse(Game2.choosingRole);
        assertFalse("the map runs again", Game.isFrozen);
    }

    /** A revive item only on a fallen hero, a potion only on a living one; right soft goes back to the tab. */
    @Test(timeout = 90000)
    public void reviveOnlyOnAFallenHero() {
        GameHarness h = toMap();
        Fighter2.addFighter(0);
        Game2.addToBag(0, FEATHER);
        enterTab(h, 1);
        moveToEntry(h, FEATHER);
        // The first fire opens the picker and the second targets hero 0, who is alive, so the
        // Feather is refused.
        press(h, FIRE, 2);
        h.assertMessage(22);
        assertTrue("still picking", Game2.choosingRole);
        h.press(RIGHT_SOFT);
        assertTrue("back in the menu", Game2.subScreenOpen);
        assertEquals(1, Game2.menuTab);
        Game2.heroHp[1] = 0; // hero 1 has fallen
        // Fire re-enters the Items tab from the tab bar.
        h.press(FIRE);
        moveToEntry(h, FEATHER);
        h.press(FIRE);
        h.press(RIGHT);
        h.press(FIRE);
        // Integer percentage; a max HP of 55 revives with 16.
        assertEquals("revived with 30%", 30 * Game2.heroMaxHp[1] / 100, Game2.heroHp[1]);
        assertEquals(0, count(FEATHER));
        // Hero 1 is knocked down again, so the potion has a fallen target to be refused on.
        Game2.heroHp[1] = 0;
        enterTab(h, 1);
        moveToEntry(h, 2); // Small Potion
        h.press(FIRE);
        h.press(RIGHT);
        h.press(FIRE);
        h.assertMessage(22);
        assertEquals(0, Game2.heroHp[1]);
    }

    /** The Wing warps the party to town (level 0); in town the code forbids it (message 21). */
    @Test(timeout = 90000)
    public void wingReturnsToTownExceptInTown() {
        GameHarness h = toMap();
        Game2.addToBag(0, WING);
        Game2.addToBag(0, WING); // two Wings
        enterTab(h, 1);
        h.press(RIGHT);
        assertEquals("category 1", 1, Game2.activeSlot);
        moveToEntry(h, WING);
        h.press(FIRE);
        assertFalse("the menu closes", Game2.subScreenOpen);
        // Waits up to 300 frames for the warp to finish: level 0 loaded, state 5, world unfrozen
        // and no transition running.
        h.waitUntil("level 0", () -> Game2.levelId == 0 && Game2.gameState == 5 && !Game.isFrozen && !Game.isTransitionActive(), 300);
        assertEquals(1, count(WING));
        enterTab(h, 1);
        h.press(RIGHT);
        moveToEntry(h, WING);
        h.press(FIRE);
        h.screenshot("menu-wing-in-town");
        h.assertMessage(21);
        assertEquals(0, Game2.levelId);
        assertEquals(1, count(WING));
    }

    /** Fire opens the pick list of owned gear that fits; level too low, unequip, equip, stock used up. */
    @Test(timeout = 90000)
    public void equipmentPicksFittingGear() {
        GameHarness h = toMap();
        Fighter2.addFighter(0);
        Game2.addToBag(1, SWORD_2);
        Game2.addToBag(1, SHIELD);
        enterTab(h, 2);
        h.press(FIRE);
        assertTrue("pick list", Game2.pickListOpen);
        assertEquals(2, Game2.pickListCount);
        assertEquals("Unequip", Game2.pickListNames[0]);
        assertEquals("Sword 2", Game2.pickListNames[1]);
        h.press(DOWN);
        h.screenshot("menu-equip-pick");
        // Sword 2 needs level 3 and the hero is level 1, so message 69 refuses it.
        h.press(FIRE);
        h.assertMessage(69);
        assertEquals("Sword 1 kept", 0, Game2.slotAssignments[0][0]);
        h.press(UP);
        h.press(FIRE);
        assertFalse(Game2.pickListOpen);
        assertEquals("unequipped", -1, Game2.slotAssignments[0][0]);
        // Up from slot 0 wraps to the last slot, 3.
        h.press(UP); // slot 3
        h.press(FIRE);
        assertEquals("only the shield fits slot 3", 1, Game2.pickListCount);
        h.press(FIRE);
        assertEquals(SHIELD, Game2.slotAssignments[0][3]);
        h.press(RIGHT); // hero 1; up from slot 0 to slot 3
        h.press(UP);
        // The only shield is already worn by hero 0, so it is offered but refused with message 70.
        press(h, FIRE, 2);
        h.assertMessage(70);
        assertEquals("one shield, worn by the hero", -1, Game2.slotAssignments[1][3]);
        press(h, RIGHT_SOFT, 2);
        // Two lefts go from tab 2 back to the status tab.
        press(h, LEFT, 2);
        // 16 less the 3 of the removed Sword 1 is 13; 8 plus 4 from the shield gives 12.
        assertEquals("Attack 13", Game2.listEntryNames[2]);
        assertEquals("Defense 12", Game2.listEntryNames[4]);
    }

    /** A healing spell picks a target and its caster pays the MP; a group heal; other spells give their message. */
    @Test(timeout = 90000)
    public void magicHealsAndTheCasterPays() {
        GameHarness h = toMap();
        Fighter2.addFighter(0); // heroes 1 and 2 join, in the story's order
        Fighter2.addFighter(1);
        int mp1 = Game2.curMp[1], mp2 = Game2.curMp[2];
        enterTab(h, 3);
        assertEquals("Heal", Game2.listEntryNames[0]);
        assertEquals("MP cost", 4, Game2.listEntryAmounts[0]);
        h.frame();
        h.screenshot("menu-magic");
        h.press(FIRE);
        assertTrue(Game2.choosingRole);
        h.press(RIGHT); // on hero 1
        h.press(FIRE);
        // Hero 0 casts on hero 1; the caster's MP drops and the target's MP stays the same.
        assertEquals("the caster pays", 26 - 4, Game2.curMp[0]);
        assertEquals(mp1, Game2.curMp[1]);
        Game2.heroHp[0] = 10;
        enterTab(h, 3);
        // Two rights cycle to hero 2's spell list.
        press(h, RIGHT, 2);
        assertEquals("Spell 15", Game2.listEntryNames[0]);
        h.press(FIRE);
        h.assertMessage(22);
        h.press(DOWN);
        assertEquals("Heal All", Game2.listEntryNames[1]);
        press(h, FIRE, 2);
        assertEquals(mp2 - 6, Game2.curMp[2]);
        // Integer half of max HP added to the 10 that were left.
        assertEquals("the party heals 50%", 10 + Game2.heroMaxHp[0] / 2, Game2.heroHp[0]);
        // Hero 0 has 26 - 4 = 22 MP; five Heals at 4 leave 2.
        for (int i = 0; i < 5; i++) { // 22 MP: five more Heals leave 2
            enterTab(h, 3);
            press(h, FIRE, 2);
        }
        enterTab(h, 3);
        h.press(FIRE);
        // 2 MP is below the 4 that Heal costs, so message 64 appears and no picker opens.
        h.assertMessage(64);
        assertFalse(Game2.choosingRole);
        assertEquals(2, Game2.curMp[0]);
    }

    /** The current entry, struck through once finished; held up/down scroll it. */
    @Test(timeout = 90000)
    public void questLogScrollsAndStrikesFinishedEntries() {
        GameHarness h = toMap();
        enterTab(h, 4);
        h.frame();
        h.screenshot("menu-quest");
        int top = Game2.questScrollY;
        int x0 = Game2.questBoxX, y0 = Game2.questBoxY, x1 = x0 + Game2.questBoxWidth, y1 = y0 + Game2.questBoxHeight;
        assertEquals("not finished: no red line", 0, countColour(h, 0xFF0000, x0, y0, x1, y1));
        h.hold(DOWN, 3);
        // Three held frames at 8 px each scroll the text up by 24.
        assertEquals("8 px a frame", top - 24, Game2.questScrollY);
        // 60 frames are more than enough to reach the end, and scrolling must stop there.
        h.hold(DOWN, 60);
        assertTrue("stops at the end", Game2.questTextEnd <= Game2.questViewBottom);
        h.hold(UP, 60);
        assertEquals("back at the top", top, Game2.questScrollY);
        Game2.setQuestsDoneThrough(0); // the story finishes entry 0
        h.frame();
        h.screenshot("menu-quest-done");
        // More than 100 red pixels means a strike line, not stray red dots.
        assertTrue("struck through in red", countColour(h, 0xFF0000, x0, y0, x1, y1) > 100);
    }

    /** Resume, save and load (the slot chooser opens), sound, help, back to title. */
    @Test(timeout = 90000)
    public void systemEntriesDoWhatTheTitlesDo() {
        GameHarness h = toMap();
        enterTab(h, 5);
        h.screenshot("menu-system");
        h.press(FIRE);
        assertFalse("Resume closes the menu", Game2.subScreenOpen);
        assertFalse(Game.isFrozen);
        enterTab(h, 5);
        toRow(h, SAVE);
        // Left soft activates a row just as fire does.
        h.press(LEFT_SOFT);
        assertEquals("the save slot chooser", 1, Game2.slotChooserMode);
        h.press(RIGHT_SOFT);
        assertEquals(0, Game2.slotChooserMode);
        toRow(h, LOAD);
        h.press(FIRE);
        assertEquals("the load slot chooser", 2, Game2.slotChooserMode);
        h.press(RIGHT_SOFT);
        toRow(h, SOUND);
        h.press(FIRE);
        assertEquals("sound setting", 8, Game2.gameState);
        h.press(RIGHT);
        h.press(FIRE);
        // Read through reflection.
        assertTrue("sound on", GameHarness.getBoolean(Game2.class, "soundOn"));
        assertEquals("back in the menu", 5, Game2.gameState);
        assertTrue(Game2.subScreenOpen);
        toRow(h, HELP);
        h.press(FIRE);
        assertEquals("help", 3, Game2.gameState);
        h.press(RIGHT_SOFT);
        assertEquals(5, Game2.gameState);
        assertTrue(Game2.subScreenOpen);
        toRow(h, TITLE);
        h.press(FIRE);
        // Up to 200 frames to reach state 2, the title.
        h.waitForState(2, 200);
        assertTrue("the title's menu", Game2.listMenuOpen);
        assertFalse(Game2.subScreenOpen);
    }

    /** Exit ends the MIDlet after its frame, as the title's Exit does. */
    @Test(timeout = 90000)
    public void systemExitEndsTheMidlet() {
        GameHarness h = toMap();
        enterTab(h, 5);
        // Presses DOWN EXIT times, six, to move from Resume on row 0 down to the Exit row.
        press(h, DOWN, EXIT);
        // The midlet is taken before the exit so its canvas can still be checked once destroyApp
        // has cleared it.
        MainMIDlet midlet = h.midlet();
        // Key down and a single frame tick, not a full press, so the exit is checked right after
        // the frame that handles the key.
        h.keyDown(FIRE);
        h.tickFrame();
        assertTrue(Game.exitRequested);
        assertNull("destroyApp ran", midlet.canvas);
    }
}
