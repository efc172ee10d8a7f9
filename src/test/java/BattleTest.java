import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Battles: the encounter, the commands, the enemies' turns, victory with its
 * rewards and defeat, each begun behind the protection from the title's New game and
 * played by keys. tools/MakeData.java: on level 8 a roaming monster (action 50) waits at (240, 160)
 * right of the entry (48, 160); the hero's state bytes list monsters 55..57 (Slime, Wolf, Bandit:
 * 30 HP, felled by one blow; blows of 15, 17 and 19 against a level-1 hero; the Bandit casts Venom,
 * magic 2, which strikes again at the next two rounds' start); the fight is on arena level 49. The
 * dice (Game.random) are seeded when level 8 is reached, so each test plays the same fight on
 * every run; the assertions follow the rules, not the dice.
 */
@RunWith(FreshGame.class)
public class BattleTest {

    private static final int FIRE = GameHarness.FIRE, RIGHT_SOFT = GameHarness.RIGHT_SOFT,
            LEFT_SOFT = GameHarness.LEFT_SOFT, UP = GameHarness.UP, DOWN = GameHarness.DOWN,
            LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;
    /** The command grid (fightmenu.png, 3 x 2): attack, magic, -, item, defend, escape. */
    private static final int ATTACK = 0, MAGIC = 1, ITEM = 3, DEFEND = 4, ESCAPE = 5;
    private static final int HEAL = 0, SMALL_POTION = 2, SMALL_ETHER = 5, SMOKE_BALL = 12;

    // ------------------------------------------------------------------ helpers

    /** Answers the sound question, New game, fire through the opening to the free map. */
    private static GameHarness toMap(int soundAnswer) {
        return GameHarness.bootToMap(soundAnswer);
    }

    /** Fire through dialogue and boxes until the map takes keys again. */
    private static void calm(GameHarness h) {
        h.toFreeMap();
    }

    private static void holdUntil(GameHarness h, int key, String what, BooleanSupplier c) {
        h.keyDown(key);
        h.waitUntil(what, c, 300);
        h.keyUp(key);
    }

    /** Right through level 6's door; on level 8 the dice are seeded. */
    private static void toLevel8(GameHarness h, long seed) {
        // Level 8 alone is not enough: gameState 5 must also hold, so that the door's transition
        // has finished before calm fires.
        holdUntil(h, RIGHT, "level 8", () -> Game2.levelId == 8 && Game2.gameState == 5);
        calm(h);
        // The dice are replaced only after arrival on level 8, so every roll of the fight follows
        // the seed. Each test's seed fixes its path, for example the failed escape that test 345
        // requires first.
        GameHarness.setStatic(Game.class, "random", new Random(seed));
    }

    /** From the map, level 8's monster; returns on the party's first turn in the arena. */
    private static GameHarness fight(GameHarness h, long seed) {
        toLevel8(h, seed);
        holdUntil(h, RIGHT, "the fight", () -> Game2.inBattle);
        // inBattle is set before the arena takes keys, so the test waits for the party's pick.
        turn(h);
        return h;
    }

    /** Frames until a hero may be picked, or the fight has reached its result pages or ended. */
    private static void turn(GameHarness h) {
        // && binds tighter than ||, so the last four tests form one group: the hero pick (mode -1)
        // in phase 3 on the party's side (0), after any transition. The 1500-frame limit covers
        // the enemies' whole turn.
        h.waitUntil("the party's turn", () -> Game2.messageBoxOpen || !Game2.inBattle || Game2.battleMode == 5
                || Game2.battleMode == -1 && Game2.battlePhase == 3 && Game2.actingSide == 0 && !Game.isTransitionActive(), 1500);
    }

    /** Fire on the hero, right over the grid to the command, fire. */
    private static void command(GameHarness h, int c) {
        turn(h);
        h.press(FIRE);
        assertEquals("the command grid", 0, Game2.battleMode);
        for (int i = 0; Game2.commandCursor != c; i++) {
            // Six presses of right reach each of the six cells once. More means the cursor never
            // lands on c.
            assertTrue(i < 6);
            h.press(RIGHT);
        }
        h.press(FIRE);
    }

    private static Fighter slot(int i) {
        return Fighter2.fighterSlots[i];
    }

    private static int count(int item) {
        return Game2.findSlotQuantity(0, item);
    }

    /** The items in the bag, counted one by one. */
    private static int units() {
        int n = 0;
        // bagCounts[0] counts entries and bagItemCounts their quantities. A drop of an item
        // already held raises units() while bagCounts stays the same.
        for (int i = 0; i < Game2.bagCounts[0]; i++) {
            n += Game2.bagItemCounts[0][i];
        }
        return n;
    }

    /** Whether rising damage digits (Game2.addRisingNumber) show this number. */
    private static boolean digits(int value) {
        // Eight effect slots. A slot counts only while its frame lies in 0..24: a slot below 0 is
        // idle and one at 25 or more has finished.
        for (int i = 0; i < 8; i++) {
            if (Game2.effectFrame[i] >= 0 && Game2.effectFrame[i] < 25 && Game2.risingNumberValue[i] == value) {
                return true;
            }
        }
        return false;
    }

    /** A line of the result page (Game2.resultLines). */
    private static String line(GameHarness h, int i) {
        return ((String[]) GameHarness.getField(h.canvas().renderer, "resultLines"))[i];
    }

    /** The in-game menu's tab, down to the entry with this id, fire, fire on the first hero. */
    private static void useFromMenu(GameHarness h, int tab, int id) {
        // The tab count is taken from the menu's first tab, so the menu must open there.
        h.press(RIGHT_SOFT);
        for (int i = 0; i < tab; i++) {
            h.press(RIGHT);
        }
        h.press(FIRE);
        // The loop is bounded by the list length, so an id that is absent fails instead of
        // looping.
        for (int i = 0; Game2.listEntryIds[Game2.listCursor] != id; i++) {
            assertTrue("entry " + id, i < Game2.listEntryCount);
            h.press(DOWN);
        }
        h.press(FIRE);
        h.press(FIRE);
    }

    // ------------------------------------------------------------------ encounter

    /** The monster homes in and touches the hero: arena 49, the party right, the enemies left, battle music. */
    @Test(timeout = 90000)
    public void touchingTheRoamingMonsterOpensTheArena() {
        GameHarness h = toMap(LEFT_SOFT);
        toLevel8(h, 1);
        Fighter2 wisp = Game.spritePool[Game.spriteSlots[6]];
        assertEquals(50, wisp.action);
        holdUntil(h, RIGHT, "the monster comes for the hero", () -> wisp.x < 240);
        assertEquals("it waits still until the hero is near", 160, wisp.y);
        holdUntil(h, RIGHT, "the fight", () -> Game2.inBattle);
        assertEquals("arena level (Fighter2.fightLevels[8])", 49, Game2.levelId);
        assertEquals(8, Fighter2.savedLevel);
        turn(h);
        assertEquals("the hero's battle sprite", 51, slot(0).sprite.action);
        assertEquals("the party stands right", 180, slot(0).posX);
        int enemies = Fighter2.encounterSize;
        assertTrue("1 or 2 enemies for one hero", enemies >= 1 && enemies <= 2);
        // Slots 0..3 hold the party and 4..7 the enemies. Only the first encounterSize enemy slots
        // are alive.
        for (int i = 4; i < 8; i++) {
            assertEquals(i < 4 + enemies, slot(i).alive);
        }
        for (int i = 4; i < 4 + enemies; i++) {
            assertEquals("enemies mirrored on the left", 60, slot(i).posX);
            assertTrue(Arrays.asList("Slime", "Wolf", "Bandit").contains(slot(i).name));
            assertEquals("monsterInfo2 HP", 30, slot(i).hp);
        }
        assertEquals("battle music", 4, SoundPlayer.currentSound);
        h.frames(2);
        h.screenshot("battle-arena");
        assertEquals("the hero drawn", 0xE08040, h.pixel(180, slot(0).posY - 12));
        assertEquals("the command panel", 0x4080C0, h.pixel(Game.halfScreenWidth + 10, Game.screenHeight - Game2.dialogPanelHeight + 26));
        assertEquals("the full HP gauge", 0xE02020, h.pixel(9, Game.screenHeight - 20));
        assertEquals("the full MP gauge", 0x2040E0, h.pixel(Game.screenWidth - 11, Game.screenHeight - 20));
    }

    // ------------------------------------------------------------------ commands

    /**
     * With Mei in the party, up/down pick the hero and fire opens the grid; left/right step
     * it, up/down jump a row, right soft goes back; Attack, down to the next enemy, fire: the hero
     * runs over and the blow's digits show what the enemy lost.
     */
    @Test(timeout = 90000)
    public void heroPickCommandGridAndAttack() {
        GameHarness h = toMap(RIGHT_SOFT);
        h.hold(DOWN, 30); // the elder: Mei joins
        h.press(FIRE);
        calm(h);
        assertEquals(1, Fighter2.fighterCount);
        h.hold(UP, 19);
        fight(h, 6);
        assertEquals("Mei's battle sprite", 52, slot(1).sprite.action);
        assertEquals(0, Game2.activeUnit);
        h.press(DOWN);
        assertEquals("down: Mei", 1, Game2.activeUnit);
        h.press(UP);
        assertEquals(0, Game2.activeUnit);
        h.press(FIRE);
        assertEquals(0, Game2.battleMode);
        // Right steps through the cells in row order, past the row end (2 to 3). Down and up move
        // three cells and wrap between the two rows: up from 2 lands on 5, down from 4 lands on 1.
        int[][] moves = {{RIGHT, 1}, {RIGHT, 2}, {RIGHT, 3}, {LEFT, 2}, {DOWN, 5}, {UP, 2}, {UP, 5}, {LEFT, 4}, {DOWN, 1}, {LEFT, 0}};
        for (int[] m : moves) {
            h.press(m[0]);
            assertEquals(m[1], Game2.commandCursor);
        }
        h.frames(2);
        h.screenshot("battle-grid");
        h.press(RIGHT_SOFT);
        assertEquals("back to the hero", -1, Game2.battleMode);

        command(h, ATTACK);
        assertEquals("target an enemy", 2, Game2.battleMode);
        // Targeting starts on the first enemy slot. Down moves to slot 5 only when a second enemy
        // exists.
        assertEquals(4, Game2.markedSlot);
        if (Fighter2.encounterSize > 1) {
            h.press(DOWN);
            assertEquals(5, Game2.markedSlot);
        }
        h.frames(2);
        h.screenshot("battle-target");
        Fighter marked = slot(Game2.markedSlot);
        assertEquals("the target's full HP bar", 0x00FF00, h.pixel(marked.posX, marked.posY - 31));
        h.press(RIGHT_SOFT);
        assertEquals(0, Game2.battleMode);
        h.press(FIRE);
        // The target is read only after fire reopens targeting, because markedSlot may be set
        // afresh then. The next fire strikes it.
        Fighter target = slot(Game2.markedSlot);
        h.press(FIRE);
        assertEquals("the action runs", 3, Game2.battleMode);
        h.waitUntil("the hero runs", () -> slot(0).sprite.x < 180, 10);
        // A miss takes no HP and shows text 66 in floatTexts[0] instead, so either outcome ends
        // the wait.
        h.waitUntil("the blow", () -> target.hp < 30 || Game2.floatTimer[0] > 0, 30);
        h.frames(3);
        h.screenshot("battle-attack");
        if (target.hp < 30) {
            // 30 is the monsters' full HP. A target left at 12 must show the digits 18.
            assertTrue("damage shown", digits(30 - target.hp));
        } else {
            assertEquals("a miss", Game.getNormalString(66), Game2.floatTexts[0]);
        }
        turn(h);
        assertEquals("Mei's turn next", 1, Game2.activeUnit);
    }

    /**
     * Rules: Magic lists the spells with their MP costs, heals the chosen hero and spends the
     * caster's MP; Item lists the battle items with their counts, and a used potion heals and is
     * used up; Defend takes blows at 40..60% (Game2.randomizeDamage), an enemy's blow being
     * 2 x (attack - 13) + 1 against a level-1 hero, times 1, 1.5 or 2 on a rolled critical.
     */
    @Test(timeout = 90000)
    public void magicAndItemsHealAndDefendHalvesTheBlows() {
        GameHarness h = fight(toMap(RIGHT_SOFT), 5);
        command(h, DEFEND);
        assertEquals("the defend pose", 5, slot(0).sprite.direction);
        int blows = 0;
        int hp = slot(0).hp;
        h.waitUntil("the enemies' side", () -> Game2.actingSide == 1, 60);
        for (int n = 0; Game2.actingSide == 1; n++) {
            assertTrue("back to the party", n < 300);
            h.frame();
            Fighter enemy = slot(Game2.markedSlot);
            // Only a drop while the acting enemy shows pose 1, its blow, is counted, so a status
            // tick or a spell never enters the 40..60% check.
            if (slot(0).hp < hp && enemy.sprite.direction == 1) {
                // Worked example: an enemy attack of 20 gives 2 x (20 - 13) + 1 = 15. At the 100%
                // tier a defended blow must take 6..9, since 6 x 100 >= 15 x 40 and 9 x 100 <= 15
                // x 60.
                int full = (2 * (enemy.getAttack() - 13) + 1) * Game2.critDamagePercents[Game2.critTier] / 100;
                int taken = hp - slot(0).hp;
                assertTrue(taken + " of " + full, taken * 100 >= full * 40 && taken * 100 <= full * 60);
                blows++;
            }
            // HP is read again every frame so each drop is measured once, against the HP just
            // before it.
            hp = slot(0).hp;
        }
        assertTrue("the enemies struck", blows > 0);

        command(h, MAGIC);
        assertEquals("the spell list", 1, Game2.battleMode);
        assertEquals("Heal", Game2.listEntryNames[0]);
        assertEquals("MP cost", 4, Game2.listEntryAmounts[0]);
        h.frames(2);
        h.screenshot("battle-magic");
        h.press(FIRE);
        assertEquals("pick the hero", 4, Game2.battleMode);
        assertEquals(0, Game2.markedSlot);
        hp = slot(0).hp;
        h.press(FIRE);
        // 26 MP at the start, minus Heal's cost of 4, leaves 22.
        assertEquals("MP spent", 26 - 4, slot(0).mp);
        // 30 is 30% of the level-1 hero's 100 max HP. min keeps the result at the cap.
        assertEquals("healed 30%", Math.min(100, hp + 30), slot(0).hp);
        // The float shows the HP actually gained, for example +5 from 95.
        assertEquals("+" + (slot(0).hp - hp), Game2.floatTexts[0]);

        command(h, ITEM);
        assertEquals("the item list", 1, Game2.battleMode);
        assertEquals(3, Game2.listEntryCount);
        assertEquals("Small Potion", Game2.listEntryNames[0]);
        assertEquals("count", 3, Game2.listEntryAmounts[0]);
        h.press(FIRE);
        assertEquals(4, Game2.battleMode);
        hp = slot(0).hp;
        h.press(FIRE);
        assertEquals(Math.min(100, hp + 30), slot(0).hp);
        assertEquals("used up", 2, count(SMALL_POTION));
        h.frames(3);
        h.screenshot("battle-item");
    }

    /**
     * Rules: without the MP a spell is refused (message 64) and the list stays; the Smoke Ball
     * (battle only) is used up and its 2 turns (itemInfo2 column 5) stay on the enemy as a status;
     * with no battle item left, only the chest's Lamp, Item says so (message 128) and the grid
     * stays; neither refusal uses the turn. Before the fight the menu uses up the ethers and
     * potions and casts Heal six times (26 MP - 24).
     */
    @Test(timeout = 120000)
    public void noMpNoItemsAreRefusedWithTheirMessages() {
        GameHarness h = toMap(RIGHT_SOFT);
        h.hold(LEFT, 25); // the chest: Potion x2, Lamp
        h.press(FIRE);
        calm(h);
        // With the items used up, six casts of Heal at 4 MP each spend 24 of the 26 MP. That
        // leaves 2, below Heal's cost.
        int[][] uses = {{1, SMALL_ETHER}, {1, SMALL_ETHER}, {1, 3}, {1, 3}, {1, SMALL_POTION}, {1, SMALL_POTION},
            {1, SMALL_POTION}, {3, HEAL}, {3, HEAL}, {3, HEAL}, {3, HEAL}, {3, HEAL}, {3, HEAL}};
        for (int[] u : uses) {
            useFromMenu(h, u[0], u[1]);
        }
        calm(h);
        assertEquals(2, Game2.curMp[0]);
        assertEquals("the Smoke Ball and the Lamp left", 2, Game2.bagCounts[0]);
        fight(h, 7);

        command(h, MAGIC);
        h.press(FIRE);
        h.assertMessage(64);
        assertEquals("the list stays", 1, Game2.battleMode);
        assertEquals(2, slot(0).mp);
        h.press(RIGHT_SOFT);
        assertEquals(0, Game2.battleMode);
        // A second right soft goes back to the hero pick, so that command's fire opens the grid
        // and does not pick a command.
        h.press(RIGHT_SOFT);

        command(h, ITEM);
        assertEquals("the Lamp is not listed", 1, Game2.listEntryCount);
        h.press(FIRE);
        assertEquals("the Smoke Ball targets an enemy", 4, Game2.markedSlot);
        h.press(FIRE);
        assertEquals(0, count(SMOKE_BALL));
        assertEquals("a status for its turns", 2, slot(4).slotCharges[1]);

        command(h, ITEM);
        h.assertMessage(128);
        // After the refusal the grid still takes keys. Phase 3 shows the party's turn was not
        // used.
        h.press(DOWN);
        assertEquals("still the grid", 0, Game2.battleMode);
        assertEquals(3, Game2.battlePhase);
    }

    /**
     * Rules: Escape rolls luck against the enemies' speed; a miss says so and the enemies act,
     * a success ends the fight where it began. The monster is back once level 8 is entered again,
     * and its fight starts afresh (Game2.startBattle), not in the escape's mode 6.
     */
    @Test(timeout = 90000)
    public void escapeFailsOrSucceedsByTheRoll() {
        GameHarness h = fight(toMap(RIGHT_SOFT), 3);
        int x = Fighter2.savedX, fails = 0;
        while (true) {
            command(h, ESCAPE);
            assertEquals(6, Game2.battleMode);
            if (Game2.messageLines[0].equals(Game.getNormalString(98))) {
                fails++;
                h.press(FIRE);
                h.waitUntil("the enemies' turn", () -> Game2.actingSide == 1, 30);
                continue;
            }
            h.assertMessage(97);
            break;
        }
        assertTrue("a failed try first", fails > 0);
        h.waitUntil("back on the map", () -> Game2.levelId == 8 && Game2.gameState == 5 && !Game2.inBattle, 300);
        assertEquals(x, Fighter2.hero.x);
        assertEquals("HP kept", slot(0).hp, Game2.heroHp[0]);
        // HP below 100 proves the failed tries' blows were carried to the map, not reset.
        assertTrue(Game2.heroHp[0] < 100);

        calm(h);
        // Leaving for level 6 and coming back brings the monster back.
        holdUntil(h, LEFT, "level 6", () -> Game2.levelId == 6 && Game2.gameState == 5);
        calm(h);
        fight(h, 3);
        assertEquals("the hero to pick", -1, Game2.battleMode);
        // A fresh fight starts at round 0 in the hero pick, not in the escape's mode 6.
        assertEquals(0, Fighter2.fightRound);
    }

    // ------------------------------------------------------------------ the enemies' turns

    /**
     * After the party the enemies act in turn, by blow or spell, and a spell hits as far as
     * its scope (magicInfo2 column 5) says, showing the effect animation its column 6 names: Venom
     * one hero, Twin Bolt the target and the next living hero, Storm the whole party. Venom's status
     * strikes again at the start of the next enemy turns, and each round counts up. Story fight 46,
     * whose bandit leader casts them, with Ren and Mei defending.
     */
    @Test(timeout = 120000)
    public void enemiesStrikeOrCastAsFarAsTheirScopeAndStatusesTick() {
        GameHarness h = toMap(RIGHT_SOFT).toLeaderFight(1);
        Set<String> cast = new HashSet<>();
        boolean ticked = false;
        // At most 12 rounds. The loop stops early once Venom has ticked and all three spells have
        // been seen.
        for (int round = 0; round < 12 && !(ticked && cast.size() == 3); round++) {
            assertEquals(round, Fighter2.fightRound);
            command(h, DEFEND);
            command(h, DEFEND);
            h.waitUntil("the enemies' side", () -> Game2.actingSide == 1, 60);
            // Charges are read on entering the enemies' side, before the ticks take one.
            int[] charges = {slot(0).slotCharges[1], slot(1).slotCharges[1]};
            h.waitUntil("statuses ticked", () -> Game2.battlePhase != 0, 30);
            for (int i = 0; i < 2; i++) {
                if (charges[i] > 1) {
                    assertEquals("a tick takes a charge", charges[i] - 1, slot(i).slotCharges[1]);
                    assertEquals("and strikes again (state 1)", 1, Game2.battlePhase);
                    ticked = true;
                }
            }
            // actor starts at the first enemy slot and moves on after its action is seen once, so
            // each enemy is checked in turn.
            for (int actor = 4, n = 0; Game2.actingSide == 1; n++) {
                assertTrue("the party's turn again", n < 300 && Game2.battleMode != 5);
                if (Game2.battlePhase == 4 && Game2.markedSlot == actor) {
                    int pose = slot(actor).sprite.direction;
                    assertTrue("a blow (1) or a spell (4)", pose == 1 || pose == 4);
                    if (pose == 4) {
                        int magic = Game2.effectId, scope = Fighter.getMagicInfoValue(magic, 5);
                        assertEquals(Fighter.getMagicName(magic), Game2.floatTexts[0]);
                        // Worked example: column 6 = 1 gives animation 88.
                        assertEquals("column 6's animation", 88 + Fighter.getMagicInfoValue(magic, 6) - 1, Game2.effectAnimId);
                        int hits = 0;
                        for (int i = 0; i < Game.activeSpriteCount; i++) {
                            Fighter2 fx = Game.spritePool[i];
                            hits += fx.action == Game2.effectAnimId && fx.hitAttacker == actor ? 1 : 0;
                        }
                        int living = (slot(0).alive ? 1 : 0) + (slot(1).alive ? 1 : 0);
                        assertEquals(Fighter.getMagicName(magic) + "'s scope " + scope,
                                scope > 2 ? living : Math.min(scope, living), hits);
                        if (magic == 2 || magic == 3 || magic == 5) {
                            cast.add(Fighter.getMagicName(magic));
                            h.screenshot("battle-spell-" + magic);
                        }
                    }
                    actor++;
                }
                h.frame();
            }
            turn(h);
        }
        assertEquals("Venom, Twin Bolt and Storm cast", 3, cast.size());
        assertTrue("Venom ticked", ticked);
    }

    // ------------------------------------------------------------------ victory

    /**
     * The last enemy falls: victory and the level-up, then fire/left soft turn the pages
     * (gold and experience, drops, learned magic); the map where it began, the rewards kept and
     * the stats of heroInfo2's level 3; the monster is gone.
     */
    @Test(timeout = 90000)
    public void victoryPagesLevelUpAndBackToTheMap() {
        GameHarness h = fight(toMap(RIGHT_SOFT), 4);
        // Gold, bag units and the map position are taken before the win, so the rewards can be
        // checked as differences.
        int x = Fighter2.savedX, gold = Game2.gold, bag = units();
        int goldReward = Game2.goldReward, drops = Game2.droppedItemCount;
        while (Game2.battleMode != 5) {
            command(h, ATTACK);
            h.press(FIRE);
            turn(h);
        }
        h.frames(2);
        h.screenshot("battle-victory");
        assertEquals("Victory!", line(h, 0));
        assertEquals("Ren levels up!", line(h, 1));
        assertEquals("level 3", 3, Game2.heroLevels[0]);
        assertEquals("heroInfo2 max HP at level 3", Fighter.getHeroInfoValue(0, 3, 1), slot(0).maxHp);
        assertEquals("refilled", slot(0).maxHp, slot(0).hp);
        h.press(FIRE);
        assertEquals(1, Game2.resultPage);
        assertEquals(gold + goldReward, Game2.gold);
        h.press(LEFT_SOFT);
        assertEquals("the drops", 2, Game2.resultPage);
        assertEquals(drops, Game2.resultLineCount);
        h.press(FIRE);
        assertEquals(3, Game2.resultPage);
        assertEquals("Ren learned Spell 1", line(h, 0));
        h.press(FIRE);
        h.waitUntil("back on level 8", () -> Game2.levelId == 8 && Game2.gameState == 5 && !Game2.inBattle, 300);
        calm(h);
        assertEquals(x, Fighter2.hero.x);
        assertEquals(gold + goldReward, Game2.gold);
        assertEquals("one of each drop kept", bag + drops, units());
        // 140 is level 3's max HP, kept once back on the map.
        assertEquals(140, Game2.heroMaxHp[0]);
        assertEquals("the monster is gone", -1, Game.spriteSlots[6]);
    }

    /** Level 40 is the cap: a hero there with the experience for the next level stays at 40. */
    @Test(timeout = 90000)
    public void aHeroAtLevel40GainsNoLevelFromAWin() {
        GameHarness h = fight(toMap(RIGHT_SOFT), 4);
        Game2.heroLevels[0] = 40;
        // The experience is set to heroInfo2 column 0 at level 40, so the win's experience would
        // pass it; only the cap keeps the level at 40.
        Game2.expTable[0] = Fighter.getHeroInfoValue(0, 40, 0);
        while (Game2.battleMode != 5) {
            command(h, ATTACK);
            h.press(FIRE);
            turn(h);
        }
        assertEquals(40, Game2.heroLevels[0]);
    }

    // ------------------------------------------------------------------ defeat

    /** Defending only, the hero falls: the defeat page, then the game-over box, whose closing returns to the title. */
    @Test(timeout = 120000)
    public void defeatEndsInGameOverAndTheTitle() {
        GameHarness h = fight(toMap(RIGHT_SOFT), 6);
        while (Game2.battleMode != 5) {
            command(h, DEFEND);
            turn(h);
        }
        assertFalse(slot(0).alive);
        assertEquals(Game.getNormalString(81), line(h, 0));
        h.press(FIRE);
        h.frames(2);
        h.screenshot("battle-game-over");
        // The game-over box opens over the battle, so inBattle is still set until it closes.
        assertTrue("the game-over box over the battle", Game2.inBattle);
        h.assertMessage(115);
        h.waitForState(2, 300);
        assertFalse(Game2.inBattle);
    }
}
