import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The town's services: shops, the inn and hiring a companion, each begun behind the
 * protection from the title's "New game" and reached by talking to its character, driven by keys.
 * tools/MakeData.java: level 6's second door (walk down, at 240, 456) leads to the town, level 0,
 * with the hero at (240, 72): Bo (action 13) stands left of him, the innkeeper (22) below, and in
 * a row right of her the two merchants (20, 21) and Lan (18) at x 300, 360, 420; the market door
 * (walk right) at (456, 72). In the market, level 3, the hero enters at (48, 128): the
 * equipment shopkeeper (20) above him, the item shopkeeper (21) right of him. Prices: items 2..4
 * Small Potion 20, Potion 40, Big Potion 60, 0 Herb not for sale; gear 21 Leather Shield 80,
 * 4 Sword 5 500.
 */
@RunWith(FreshGame.class)
public class TownTest {

    private static final int FIRE = GameHarness.FIRE, RIGHT_SOFT = GameHarness.RIGHT_SOFT,
            UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;

    private static void waitFor(GameHarness h, String what, BooleanSupplier c) {
        // Every wait in this class allows 400 frames.
        h.waitUntil(what, c, 400);
    }

    /** Fire facing a character: its dialogue event, fired through until the panel has slid out. */
    private static void talk(GameHarness h, int event) {
        h.waitForMap();
        h.press(FIRE);
        // Phase 3 is the panel shown and taking fire; fire is pressed while it stays there.
        waitFor(h, "the dialogue", () -> Game2.inDialog && Game2.talkBoxPhase == 3);
        assertEquals("dialogue event", event, Game2.dialogIndex);
        while (Game2.inDialog && Game2.talkBoxPhase == 3) {
            h.press(FIRE);
        }
        waitFor(h, "the panel slid out", () -> !Game2.inDialog);
    }

    /** New game through the opening; with Mei, the elder's talk first (she joins); then the town. */
    private static GameHarness toTown(boolean withMei) {
        GameHarness h = GameHarness.bootToTitle();
        // Right soft answers sound off; fire on row 0 starts a new game, and state 5 is the map.
        h.press(RIGHT_SOFT);
        h.press(FIRE);
        h.waitForState(5, 300);
        waitFor(h, "the opening dialogue", () -> Game2.inDialog && Game2.talkBoxPhase == 3);
        while (Game2.inDialog && Game2.talkBoxPhase == 3) {
            h.press(FIRE);
        }
        if (withMei) {
            // At y 256 the hero faces the elder; event 21 makes Mei join. fighterCount counts
            // followers only, so 1 with Mei.
            h.holdUntil(DOWN, "at the elder", () -> Fighter2.hero.y == 256);
            talk(h, 21);
            waitFor(h, "Mei joins", () -> Fighter2.fighterCount == 1);
        }
        h.holdUntil(RIGHT, "above the door", () -> Fighter2.hero.x >= 240);
        h.holdUntil(DOWN, "the town", () -> Game2.levelId == 0 && Game2.gameState == 5);
        h.waitForMap();
        assertEquals(240, Fighter2.hero.x);
        assertEquals(72, Fighter2.hero.y);
        return h;
    }

    /** The market (level 3) through the town's door. */
    private static GameHarness toMarket() {
        GameHarness h = toTown(false);
        h.holdUntil(RIGHT, "the market", () -> Game2.levelId == 3 && Game2.gameState == 5);
        h.waitForMap();
        return h;
    }

    /** Moves the shop list's cursor down to the given id. */
    private static void select(GameHarness h, int id) {
        // The cursor walks down to the id; the bound of itemTotal presses makes a missing id fail
        // instead of looping.
        for (int i = 0; Game2.shopListIds[Game2.listCursor] != id; i++) {
            assertTrue(id + " listed", i < Game2.itemTotal);
            h.press(DOWN);
        }
    }

    /** Fire on the selected row, then fire on "Yes" in the confirm box. */
    private static void confirm(GameHarness h) {
        h.press(FIRE);
        assertEquals("the confirm box", 1, Game2.shopViewMode);
        h.press(FIRE);
        assertEquals("back to the list", 0, Game2.shopViewMode);
    }

    // ------------------------------------------------------------------ shops

    @Test(timeout = 90000)
    public void theItemShopkeeperOpensTheShopToBuyByTabAndSellAtAQuarter() {
        GameHarness h = toMarket();
        // At x 146 the hero faces the item shopkeeper.
        h.holdUntil(RIGHT, "at the item shopkeeper", () -> Fighter2.hero.x == 146);
        talk(h, 50);
        assertEquals("the shop popup", 1, Game2.pendingPrompt);
        assertEquals("item shop", 0, Game2.currentCategory);
        h.frame();
        h.screenshot("town-shop-popup");

        h.press(FIRE); // Buy
        assertEquals(0, Game2.pendingPrompt);
        assertTrue(Game2.shopScreenOpen);
        assertEquals("buying", 0, Game2.shopTradeMode);
        assertEquals("tab 0: the restoratives", 7, Game2.itemTotal);
        select(h, 3); // Potion, 40
        // Gold and the owned count are taken before buying, for the checks below.
        int gold = Game2.gold, owned = Game2.findSlotQuantity(0, 3);
        h.press(FIRE);
        assertEquals("the confirm box", 1, Game2.shopViewMode);
        assertEquals("Yes", 0, Game2.popupCursor);
        h.press(DOWN);
        assertEquals("No", 1, Game2.popupCursor);
        // Back up to Yes before fire.
        h.press(UP);
        h.frame();
        h.screenshot("town-shop-confirm");
        h.press(FIRE);
        assertEquals(gold - 40, Game2.gold);
        assertEquals(owned + 1, Game2.findSlotQuantity(0, 3));
        assertEquals("the owned column", owned + 1, Game2.listEntryAmounts[Game2.listCursor]);
        // Message 61 follows each completed trade, 60 a lack of gold, 23 an item not for sale and
        // 62 nothing left to sell.
        h.assertMessage(61);

        // The sub-tabs: right to tab 1 (Smoke Ball, Wing), then tab 2, where the Herb is not for sale.
        h.press(RIGHT);
        assertEquals(1, Game2.categoryIndex);
        assertEquals(12, Game2.shopListIds[0]);
        assertEquals(31, Game2.shopListIds[1]);
        h.press(RIGHT);
        assertEquals(0, Game2.shopListIds[0]);
        h.press(FIRE);
        h.assertMessage(23);
        assertEquals(gold - 40, Game2.gold);

        h.press(RIGHT_SOFT);
        assertFalse("the right soft key leaves", Game2.shopScreenOpen);

        // Sell: only what the bag holds, at a quarter of the price.
        talk(h, 50);
        h.press(DOWN);
        h.press(FIRE);
        assertEquals("selling", 1, Game2.shopTradeMode);
        select(h, 3);
        h.frame();
        h.screenshot("town-shop-sell");
        confirm(h);
        // Selling pays a quarter of the price: 40 / 4 = 10.
        assertEquals(gold - 40 + 10, Game2.gold);
        assertEquals(owned, Game2.findSlotQuantity(0, 3));
        h.assertMessage(61);
        h.press(RIGHT_SOFT);
        assertFalse(Game2.shopScreenOpen);
    }

    @Test(timeout = 90000)
    public void theEquipmentShopSellsGearForWhatGoldAllowsAndNothingLeftGivesNothingToSell() {
        GameHarness h = toMarket();
        h.holdUntil(UP, "at the equipment shopkeeper", () -> Fighter2.hero.y == 72);
        talk(h, 49);
        assertEquals("equipment shop", 1, Game2.currentCategory);
        h.press(RIGHT_SOFT);
        assertEquals("the right soft key closes the popup", 0, Game2.pendingPrompt);
        assertFalse(Game2.shopScreenOpen);

        talk(h, 49);
        h.press(FIRE); // Buy
        assertEquals("four tabs", 4, Game2.categoryTotal);
        int gold = Game2.gold;
        // Sword 5 costs 500; the test relies on the new game's gold being less, so it is refused
        // with gold unchanged.
        select(h, 4); // Sword 5, 500
        confirm(h);
        h.assertMessage(60);
        assertEquals(gold, Game2.gold);
        assertEquals(0, Game2.findSlotQuantity(1, 4));

        h.press(LEFT);
        // Left from tab 0 wraps to the last of the four tabs.
        assertEquals("left wraps to tab 3, the shields", 3, Game2.categoryIndex);
        assertEquals(21, Game2.shopListIds[0]);
        h.press(FIRE);
        // The confirm box opens on Yes; down then fire chooses No.
        h.press(DOWN); // No
        h.press(FIRE);
        assertEquals("No buys nothing", gold, Game2.gold);
        confirm(h);
        assertEquals(gold - 80, Game2.gold);
        assertEquals(1, Game2.findSlotQuantity(1, 21));
        h.assertMessage(61);
        h.press(RIGHT_SOFT);

        talk(h, 49);
        h.press(DOWN);
        h.press(FIRE); // Sell
        // Tab 0 lists only unequipped weapons, and none is owned.
        assertEquals("no unequipped weapon", 0, Game2.itemTotal);
        h.press(FIRE);
        assertEquals("fire on the empty list opens no confirm box", 0, Game2.shopViewMode);
        // Left wraps to tab 3, where the shield just bought is the only entry.
        h.press(LEFT);
        assertEquals("the only unequipped gear", 1, Game2.itemTotal);
        confirm(h);
        // 80 / 4 = 20 back.
        assertEquals(gold - 80 + 20, Game2.gold);
        assertEquals(0, Game2.findSlotQuantity(1, 21));
        h.assertMessage(61);
        // The emptied row still opens the confirm box; Yes then gives message 62 and gold stays at
        // gold - 80 + 20.
        confirm(h);
        h.assertMessage(62);
        assertEquals(gold - 60, Game2.gold);
    }

    // ------------------------------------------------------------------ the inn

    @Test(timeout = 90000)
    public void theInnkeeperGivesAGiftThenRestsThePartyForPartySizeTimes50() {
        GameHarness h = toTown(true);
        // At y 152 the hero faces the innkeeper.
        h.holdUntil(DOWN, "at the innkeeper", () -> Fighter2.hero.y == 152);
        int gold = Game2.gold;
        talk(h, 26);
        waitFor(h, "the gift (award row 5)", () -> Game2.messageBoxOpen);
        // The first talk (event 26) pays award row 5, 1600 gold; only the next talk (event 51)
        // gives the inn popup.
        assertEquals(gold + 1600, Game2.gold);
        assertEquals("no popup on the first talk", 0, Game2.pendingPrompt);
        talk(h, 51);
        assertEquals("the inn popup", 3, Game2.pendingPrompt);
        h.frame();
        h.screenshot("town-inn");

        // Worn down below full, so the rest's refill shows.
        Game2.heroHp[0] = 1; // the party worn down
        Game2.curMp[0] = 0;
        Game2.heroHp[1] = 2;
        Game2.curMp[1] = 1;
        h.press(FIRE); // Rest
        // Two in the party at 50 each: 100, taken at once on Rest, before the caption.
        assertEquals("hero and Mei: 2 x 50", gold + 1600 - 100, Game2.gold);
        waitFor(h, "the caption", () -> Game2.captionPhase == 2);
        assertEquals("You rest and feel refreshed.", Game2.infoText);
        h.frame();
        h.screenshot("town-inn-rest");
        h.waitForMap();
        for (int i = 0; i < 2; i++) {
            assertEquals(Game2.heroMaxHp[i], Game2.heroHp[i]);
            assertEquals(Game2.heroMaxMp[i], Game2.curMp[i]);
        }
    }

    @Test(timeout = 90000)
    public void theInnRefusesWithoutGoldAndNotNowChargesNothing() {
        GameHarness h = toTown(false);
        h.holdUntil(DOWN, "at the innkeeper", () -> Fighter2.hero.y == 152);
        // The gift talk comes first so the next talk brings the inn popup.
        talk(h, 26);
        h.waitForMap();
        talk(h, 51);
        h.press(DOWN);
        h.press(FIRE); // Not now
        assertEquals(0, Game2.pendingPrompt);
        assertEquals(0, Game2.captionPhase);

        // One short of the 50 a lone hero pays.
        Game2.gold = 49; // one hero: 50
        Game2.heroHp[0] = 1;
        talk(h, 51);
        h.press(FIRE);
        h.assertMessage(60);
        assertEquals(49, Game2.gold);
        // Forty frames give a rest time to show if one had begun.
        h.frames(40);
        assertEquals("no rest", 1, Game2.heroHp[0]);
    }

    // ------------------------------------------------------------------ hiring a companion

    private static void setFlags(int... flags) {
        for (int f : flags) {
            // 1L, so flags at 32 and above land in the long's upper half.
            Fighter2.flagBits |= 1L << f;
        }
    }

    /** Walks with the key held until the hero stops (blocked by someone), then faces that way. */
    private static void walkToStop(GameHarness h, int key) {
        h.waitForMap();
        h.keyDown(key);
        // Starting at -1, -1 makes the first poll never count as still; two polls at the same
        // place mean the hero is blocked.
        int[] last = {-1, -1};
        h.waitUntil("blocked", () -> {
            boolean still = last[0] == Fighter2.hero.x && last[1] == Fighter2.hero.y;
            last[0] = Fighter2.hero.x;
            last[1] = Fighter2.hero.y;
            return still;
        }, 200);
        // The key was held into the block, so the hero faces that way.
        h.keyUp(key);
        h.frame();
    }

    @Test(timeout = 120000)
    public void meetingTheTownsfolkLetsTheElderSendBoWhoJoinsForHisPriceAndFollows() {
        GameHarness h = toTown(true);
        // Bo, the two merchants, Lan and the innkeeper (story flags 27, 42, 43, 28, 44); their gifts
        // (award rows 3..5) pay Bo's fee.
        h.holdUntil(LEFT, "at Bo", () -> Fighter2.hero.x == 174);
        talk(h, 45);
        // xs and events run in step: the merchants at 300 and 360, Lan at 420, the innkeeper back
        // at 240.
        int[] xs = {300, 360, 420, 240};
        int[] events = {24, 25, 31, 26};
        for (int i = 0; i < 4; i++) {
            int x = xs[i];
            h.holdUntil(x > Fighter2.hero.x ? RIGHT : LEFT, "above the next", () -> Fighter2.hero.x == x);
            walkToStop(h, DOWN);
            assertEquals(152, Fighter2.hero.y);
            // hasFlags stays false until the last of them is met.
            assertFalse("not met all yet", Fighter2.hasFlags());
            h.waitForMap();
            h.press(FIRE);
            waitFor(h, "the dialogue", () -> Game2.inDialog && Game2.talkBoxPhase == 3);
            assertEquals("dialogue event", events[i], Game2.dialogIndex);
            // Fire through it; as the last one's panel slides out, her gift's box and then Mei's
            // word (event 3) follow.
            waitFor(h, "the map or Mei's word", () -> {
                // Fires through message boxes and other dialogues, and stops at the map or on
                // Mei's word (event 3).
                if (Game2.messageBoxOpen || Game2.inDialog && Game2.talkBoxPhase == 3 && Game2.dialogIndex != 3) {
                    h.press(FIRE);
                }
                return !Game2.inDialog || Game2.talkBoxPhase == 3 && Game2.dialogIndex == 3;
            });
        }
        assertTrue(Fighter2.hasFlags());
        assertEquals("Mei's word", 3, Game2.dialogIndex);
        h.frames(5);
        h.screenshot("town-all-met");
        while (Game2.inDialog && Game2.talkBoxPhase == 3) {
            h.press(FIRE);
        }
        waitFor(h, "the panel slid out", () -> !Game2.inDialog);
        h.waitForMap();
        assertEquals("back to the elder", 2, Game2.currentQuest);

        // The elder, on level 6: story flag 2.
        h.holdUntil(UP, "level 6", () -> Game2.levelId == 6 && Game2.gameState == 5);
        h.holdUntil(UP, "level with the elder", () -> Fighter2.hero.y == 264);
        walkToStop(h, LEFT);
        assertEquals("stopped by the elder", 174, Fighter2.hero.x);
        talk(h, 23);
        assertTrue(Fighter2.hasFlag(2));
        h.holdUntil(RIGHT, "above the door", () -> Fighter2.hero.x >= 240);
        h.holdUntil(DOWN, "the town", () -> Game2.levelId == 0 && Game2.gameState == 5);
        h.waitForMap();

        // The gifts come to 5000, which is also Bo's price: gold is 0 after Pay.
        assertEquals("the gifts: 5000", 5000, Game2.gold);
        h.holdUntil(LEFT, "at Bo", () -> Fighter2.hero.x == 174);
        talk(h, 47);
        assertEquals("the hire popup", 2, Game2.pendingPrompt);
        h.frame();
        h.screenshot("town-hire");
        h.press(FIRE); // Pay
        assertEquals("companion 1's price", 0, Game2.gold);
        waitFor(h, "the caption", () -> Game2.captionPhase == 2);
        assertEquals("The deal is done.", Game2.infoText);
        h.waitForMap();
        assertEquals("Bo joins after Mei", 2, Fighter2.fighterCount);
        Fighter2 bo = Fighter2.fighters[1];
        assertEquals(13, bo.action);
        assertEquals(3, Fighter2.formationSize);
        // Index 2 is Bo, the third party member after the hero and Mei.
        assertEquals("his first spell", 15, Game2.heroMagicIds[2][0]);

        // He trails the walking hero behind Mei, 10 recorded steps (30 px) back.
        h.keyDown(DOWN);
        // 12 frames down move the hero 36 px (3 px a frame): hero at 108, Mei at 92, Bo at 77.
        h.frames(12);
        assertEquals(72 + 36, Fighter2.hero.y);
        assertEquals(72 + 36 - 15 - 1, Fighter2.fighters[0].y);
        assertEquals(72 + 36 - 30 - 1, bo.y);
        assertEquals(Fighter2.hero.x, bo.x);
        h.screenshot("town-follow");
        h.keyUp(DOWN);

        // Up through the town's door: the village once the elder has sent the party out (level 53),
        // at the door's point, both followers with the hero; its east door still leads to level 8.
        h.holdUntil(RIGHT, "below the door", () -> Fighter2.hero.x == 240);
        // With story flag 2 set, the door leads to level 53, not level 6.
        h.holdUntil(UP, "level 53", () -> Game2.levelId == 53 && Game2.gameState == 5);
        h.waitForMap();
        assertEquals(240, Fighter2.hero.x);
        assertEquals(420, Fighter2.hero.y);
        assertEquals("Mei and Bo", 2, Fighter2.fighterCount);
        assertEquals(12, Fighter2.fighters[0].action);
        assertEquals(13, Fighter2.fighters[1].action);
        h.holdUntil(UP, "level with the east door", () -> Fighter2.hero.y == 201);
        assertEquals(Fighter2.hero.x, bo.x);
        assertTrue("Mei trails the hero", Fighter2.fighters[0].y > Fighter2.hero.y);
        assertTrue("Bo trails Mei", bo.y > Fighter2.fighters[0].y);
        h.holdUntil(RIGHT, "level 8", () -> Game2.levelId == 8 && Game2.gameState == 5);
        assertEquals(2, Fighter2.fighterCount);
    }

    @Test(timeout = 90000)
    public void boOffersToJoinOnlyAfterStoryFlag2AndWithoutGoldHeIsRefused() {
        GameHarness h = toTown(false);
        h.holdUntil(LEFT, "at Bo", () -> Fighter2.hero.x == 174);
        // Event 48 is Bo's talk before story flag 1; setFlags sets flags directly instead of
        // playing the story.
        talk(h, 48); // before story flag 1
        setFlags(1);
        talk(h, 45); // met: story flag 27
        assertTrue(Fighter2.hasFlag(27));
        // Event 46: met, but with no offer before story flag 2.
        talk(h, 46);
        assertEquals("no offer before story flag 2", 0, Game2.pendingPrompt);

        setFlags(2);
        int gold = Game2.gold;
        talk(h, 47);
        // Pay without his 5000 gold gives message 60 and takes nothing.
        h.press(FIRE);
        h.assertMessage(60);
        assertEquals(gold, Game2.gold);
        assertEquals(0, Game2.pendingPrompt);
        h.frames(40);
        assertEquals("no one joins", 0, Fighter2.fighterCount);
    }
}
