import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's data and placeholder art into src/main/resources, each file laid out the way
 * the code reads it. Run from the repository root: java tools/MakeData.java
 * Text is English (language 2). The art is blank placeholders: a plain fill and an outline per
 * cell, sized to how the code cuts each image.
 */
public class MakeData {
    static final Path OUT = Paths.get("src/main/resources");
    /**
     * Every container below has one entry per level 0..55, empty levels included, so ids keep
     * their positions.
     */
    static final int LEVELS = 56;      // level ids 0..55 (Fighter2.areaNames, fightLevels)
    static final int START_LEVEL = 6;  // the new game's level (Game2.levelId = 6)
    static final int VILLAGE_SENT_OUT = 53;  // level 6 once the elder has sent the party out
    static final int HERO_ANIM = 4;    // a hero is action 4, 6 or 51 (Fighter2.isHeroAction)
    static final int OPENING_DIALOG = 0;

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        images();
        battleImages();
        sound();
        font();
        roleNames();
        dialog();
        tables();
        containers();
    }

    // ---------------------------------------------------------------- output helpers

    /** A DataOutputStream over a byte buffer: big-endian, and writeUTF is Java's modified UTF-8. */
    static class Out extends DataOutputStream {
        Out() { super(new ByteArrayOutputStream()); }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
        /**
         * Each value is cut to its low 8 bits, so -6 is written as 0xFA.
         */
        Out b(int... v) throws IOException { for (int x : v) writeByte(x); return this; }
        /**
         * Each value is cut to its low 16 bits.
         */
        Out s(int... v) throws IOException { for (int x : v) writeShort(x); return this; }
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
    }

    /** Game.openIndexedStream: u16 N, N cumulative u32 end offsets, then the entries. */
    static byte[] indexed(List<byte[]> entries) throws IOException {
        Out o = new Out();
        o.writeShort(entries.size());
        // Offsets count from the first entry and only ends are written: entries of 3 and 5 bytes
        // give 3 and 8.
        int end = 0;
        for (byte[] e : entries) { end += e.length; o.writeInt(end); }
        for (byte[] e : entries) o.write(e);
        return o.bytes();
    }

    // ---------------------------------------------------------------- images

    /** A cols x rows sheet of cells, each filled and outlined, so how the code cuts it shows. */
    static void png(String name, int w, int h, int cols, int rows, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        Color fill = new Color(rgb);
        // Integer division: any remainder of w or h stays blank at the right or bottom edge.
        int cw = w / cols, ch = h / rows;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                g.setColor(fill);
                g.fillRect(c * cw, r * ch, cw, ch);
                g.setColor(fill.darker().darker());
                g.drawRect(c * cw, r * ch, cw - 1, ch - 1);
            }
        }
        g.dispose();
        ImageIO.write(img, "png", OUT.resolve(name).toFile());
    }

    static void images() throws IOException {
        // Splash, imageNamesByStage[0]: centred on white.
        png("logo2.png", 120, 60, 1, 1, 0x3060A0);
        // Soft-key marks: 5 frames side by side (signFrameWidth = width / 5);
        // 0 ok/yes, 1 back, 2 no, 3 menu, 4 next, as pushSoftKeyMarks pairs them.
        png("sign.png", 200, 16, 5, 1, 0x406080);
        // patternImageNames: the cap and the tile along the bottom of every frame (drawCappedBar).
        png("huawen_02.png", 24, 6, 1, 1, 0x806020);
        png("huawen_04.png", 12, 6, 1, 1, 0x806020);

        // Shared by imageNamesByStage[2] and [5] (frameImages[0] and [1]).
        png("corner.png", 24, 8, 3, 1, 0xC0A040);       // 3 corner styles (drawFrameBg: width / 3)
        png("save_icon.png", 12, 12, 1, 1, 0xE0E040);   // slot-menu cursor

        // imageNamesByStage[2], the title.
        png("backgroud.png", 240, 320, 1, 1, 0x102040); // drawn centred behind the title
        png("smoke.png", 240, 24, 1, 1, 0x304060);      // band scrolling at y 46
        png("logorole.png", 160, 50, 1, 1, 0x604020);   // logo at the top centre
        png("choose.png", 160, 18, 1, 1, 0x205080);     // bar behind the chosen row
        png("name01.png", 160, 40, 1, 2, 0xA04020);     // top half languages 0/1, bottom half 2/3

        // imageNamesByStage[5], the game (frameImages[n] in this order).
        png("menubar.png", 36, 47, 1, 1, 0x405060);     // 36 wide: 6 top icons fit; 27 px top, tab cell below
        png("uiunit.png", 34, 60, 1, 1, 0x506070);      // holds the iconFrames rects (up to 33 x 59)
        png("slidbg.png", 15, 23, 1, 1, 0x304050);      // 13 px cap, then a 10 px middle tile
        png("fightmenuBox.png", 6, 6, 1, 1, 0xE0E0E0);  // one square corner
        png("lev.png", 16, 9, 1, 1, 0xC0C0C0);          // the "level" label
        png("fightsign.png", 48, 12, 4, 1, 0xE04040);   // 4 cells (width / 4)
        png("num.png", 77, 10, 11, 1, 0xF0F0F0);        // 7 px digits 0..9 and glyph 10
        png("num2.png", 91, 9, 13, 1, 0xF0F0F0);        // 13 glyphs (width / 13)
        png("weapon_icon.png", 48, 12, 4, 1, 0x808080); // 4 cells (width / 4)
        png("magic.png", 45, 18, 5, 2, 0x60C0F0);       // 9 x 9 particles, 5 columns, a row per kind
        png("brow.png", 144, 16, 9, 1, 0xF0F080);       // 9 emotion cells (width / 9)
        png("browbg.png", 26, 22, 1, 1, 0xFFFFFF);      // bubble behind an emotion
        png("name.png", 160, 12, 4, 1, 0x806040);       // 4 hero names (width / 4)
        png("number.png", 66, 8, 11, 1, 0xF0F0F0);      // 11 digit cells, cell 10 the separator
        png("huawen_01.png", 240, 64, 1, 1, 0x203040);  // panel tile; its width + 8 - 34 is the dialogue wrap width
        png("huawen_03.png", 57, 14, 1, 1, 0x605040);   // plate under level, HP and MP
        png("fightBg.png", 240, 80, 1, 1, 0x302010);    // battle command panel
        png("tipsBg.png", 120, 24, 1, 1, 0x403020);     // drawn at 0 and mirrored at mid-screen
        png("dialog_icon.png", 144, 48, 3, 1, 0xD0A080);// 3 portraits (width / 3)
        png("ui_icon.png", 128, 32, 4, 1, 0xD0A080);    // 4 hero icons (width / 4)
        png("menuchosed.png", 36, 27, 1, 1, 0xE0C040);  // frame round the chosen top icon
        png("zhuangtai.png", 56, 40, 1, 1, 0x408040);   // holds the iconRects rects (up to 55 x 39)
        png("firstitem.png", 48, 120, 2, 6, 0x4080C0);  // 2 columns x 6 tabs
        png("seconditem.png", 210, 28, 7, 2, 0x4080C0); // 7 columns x 2 rows
        png("fightmenu.png", 30, 96, 1, 6, 0x4080C0);   // 6 battle commands stacked

        // Level images, named by str.bin's path list: a strip of 16 x 24 sprite cells (SPRITE_CELLS,
        // one colour each) and a 3-tile sheet (16 x 16 tiles).
        BufferedImage sp = new BufferedImage(16 * SPRITE_CELLS.length, 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sp.createGraphics();
        for (int c = 0; c < SPRITE_CELLS.length; c++) {
            g.setColor(new Color(SPRITE_CELLS[c])); g.fillRect(16 * c, 0, 16, 24);
            g.setColor(new Color(SPRITE_CELLS[c]).darker().darker()); g.drawRect(16 * c, 0, 15, 23);
        }
        g.dispose();
        ImageIO.write(sp, "png", OUT.resolve("sprite.png").toFile());
        BufferedImage t = new BufferedImage(48, 16, BufferedImage.TYPE_INT_RGB);
        g = t.createGraphics();
        g.setColor(new Color(0x3A7A3A)); g.fillRect(0, 0, 16, 16);   // tile 0: grass
        g.setColor(new Color(0x707070)); g.fillRect(16, 0, 16, 16);  // tile 1: wall
        g.setColor(Color.DARK_GRAY); g.drawRect(16, 0, 15, 15);
        g.setColor(new Color(0xB09060)); g.fillRect(32, 0, 16, 16);  // tile 2: sand
        g.dispose();
        ImageIO.write(t, "png", OUT.resolve("tile.png").toFile());
    }

    // ---------------------------------------------------------------- sound.bin

    static int[][] TUNES = {
        {60, 64, 67, 72, 67, 64},  // 0 title and menus
        {67, 69, 71, 74, 71, 69},  // 1 map
        {64, 62, 60, 62, 64, 64},  // 2 map
        {72, 76, 79, 84},          // 3 victory
        {57, 57, 60, 57, 55, 57},  // 4 battle
    };

    /** A format-0 Standard MIDI File: one track, one instrument, quarter notes. */
    static byte[] midi(int[] notes) throws IOException {
        Out track = new Out();
        track.b(0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20);   // tempo 500000 us per quarter
        track.b(0, 0xC0, 0);                           // program 0
        for (int n : notes) {
            track.b(0, 0x90, n, 100);                  // note on
            // 96 ticks is one quarter note at the 96 ticks per quarter set in the header.
            track.b(96, 0x80, n, 0);                   // note off a quarter later
        }
        track.b(0, 0xFF, 0x2F, 0);                     // end of track
        byte[] body = track.bytes();
        Out o = new Out();
        // Format 0, one track, 96 ticks per quarter note.
        o.writeBytes("MThd"); o.writeInt(6); o.s(0, 1, 96);
        o.writeBytes("MTrk"); o.writeInt(body.length); o.write(body);
        return o.bytes();
    }

    /** Game2.loadSounds: u8 S, S names (u16 len + bytes), u32 B, blob = S x {u32 size, u8 flag, data}. */
    static void sound() throws IOException {
        String[] names = {"title", "map1", "map2", "victory", "battle"};
        Out blob = new Out();
        for (int[] tune : TUNES) {
            byte[] m = midi(tune);
            blob.writeInt(m.length);
            blob.writeByte(2);                         // flag: every clip is played as audio/midi
            blob.write(m);
        }
        Out o = new Out();
        o.writeByte(names.length);
        // The length counts chars and writeBytes keeps only each char's low byte, so names must be
        // ASCII.
        for (String n : names) { o.writeShort(n.length()); o.writeBytes(n); }
        byte[] b = blob.bytes();
        o.writeInt(b.length);
        o.write(b);
        write("sound.bin", o.bytes());
    }

    // ---------------------------------------------------------------- font2.bin

    /** UI strings by id (Game.getNormalString); "" marks an id the code never shows. */
    static final String[] UI = {
        /* 0 */ "New game", "Save", "Load", "Sound", "Help",
        /* 5 */ "Exit", " heals ", " max +", " is revived", "About",
        /* 10 */ "A role-playing game for Java ME phones.\nThe art in this build is blank placeholders.",
        /* 11 */ "Resume", "The slot is empty.", "Back to title", "Menu",
        /* 15 */ "Enable sound?", "On", "Off", "Use on: ", "Voice",
        /* 20 */ "Sound", "Cannot use it here.", "Cannot use it now.", "Not for sale.", "Save",
        /* 25 */ "Load game",
        /* 26..41: quest log entries, one per step */
        "Go to the village square, where the elder is waiting with the other villagers. Talk to him"
                + " to hear why he called everyone together this morning. On the way, open the chest"
                + " beside the house: it holds a few things for the road. When you are ready, the door"
                + " to the east leads out of the village. The right soft key opens the menu, where you"
                + " can look at your party, use items, change equipment, read this log and save.",
        "Meet the townsfolk: Bo, Lan, the two merchants and the innkeeper.", "Go back to the elder.",
        "Set out along the east road.", "Cross the river at the old ford.",
        "Ask at the inn in the next town.", "Climb to the shrine on the mountain.",
        "Drive the bandits out of the pass.", "Gather the seven scattered stones.",
        "Take the stones to the shrine.", "Follow the bandit leader to his fort.",
        "Open the gate of the fort.", "Free the prisoners in the fort.",
        "Return to the village with the news.", "Face the bandit leader.", "Rest at last.",
        /* 42 */ "Slot 1", "Slot 2", "Slot 3", "Slot 1", "Slot 2", "Slot 3",
        /* 48 */ "2 or Up, 8 or Down, 4 or Left, 6 or Right: walk.\n5 or Fire: talk, search, choose.\n"
                + "Right soft key: menu and back.",
        /* 49 */ "Pick a command for each hero in turn.\nWin to gain experience, gold and items.",
        /* 50 */ "Potions restore HP or MP.\nEquip weapons and armour from the menu.",
        /* 51 */ "Controls", "Battle", "Items",
        /* 54: the ending credits (Game2.initScroll wraps them to half the screen width) */
        "THE END. The pass is safe, and Ren and Mei walk home to the village at last. Thank you for"
                + " playing. Story and maps: the project team. Battles and menus: the project team."
                + " Music: five short MIDI tunes. Art: blank placeholders, waiting for an artist."
                + " Played on MicroEmulator. See you on the next journey!",
        /* 55 */ "",
        /* 56 */ "Item", "Price", "Own",
        /* 59 */ "You rest and feel refreshed.",
        /* 60 */ "Not enough gold.", "Done.", "You have none.", "There is no escape!", "Not enough MP.",
        /* 65 */ "No one to revive.", "Miss", "Unequip", "Empty", "Level too low.",
        /* 70 */ "None left.", "Saved.",
        /* 72: stat labels, each followed by its value */
        "EXP ", "Gold ", "Attack ", "M.Attack ", "Defense ", "M.Defense ",
        /* 78 */ "The deal is done.", "The deal is done.",
        /* 80 */ "Victory!", "Battle over.",
        /* 82: popups, options 0..2 then title */
        "Buy", "Sell", "Leave", "Shop",
        /* 86 */ "Pay", "Not now", "Pay the fee?",
        /* 89 */ "Rest", "Not now", "Inn",
        /* 92 */ "Yes", "No", "Confirm?",
        /* 95 */ "Overwrite", "Overwrite save?",
        /* 97 */ "Escaped!", "Could not escape!", "All",
        /* 100..114 */ "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        /* 115 */ "Game over", "The way is sealed.", "You cannot leave yet.", "You cannot go this way.",
        /* 119 */ "Got ", "It is empty.", "No room to change back.", "Gold",
        /* 123: hero names, then 127 for gear any hero may use */
        "Ren", "Mei", "Bo", "Lan", "All",
        /* 128 */ "No items.", "Power ", "x1.5", "x2", "Lv",
        /* 133 */ "levels up!", "level", "learned", "Some time later...",
        /* 137 */ "Found: ", "Find them all.",
        /* 139: scene captions */
        "Later...", "That night...", "Some days later...", "Meanwhile...", "Finally...",
        /* 144 */ "Lv ",
    };

    /** Game.loadNormalStrings: s16 count, count x utf. */
    static void font() throws IOException {
        // The code shows strings by fixed id (121, 144 and others), so an added or dropped entry
        // would shift every later id. This check stops the run when that happens.
        if (UI.length != 145) throw new IllegalStateException("UI strings: " + UI.length);
        Out o = new Out();
        o.writeShort(UI.length);
        // writeUTF throws if a string encodes to more than 65535 bytes.
        for (String s : UI) o.writeUTF(s);
        write("font2.bin", o.bytes());
    }

    // ---------------------------------------------------------------- roleName2.bin, dialog2.bin

    /** Speaker code n names roleNameTable[n - 1]; codes 1, 4 and 6 also have a portrait. */
    static final String[] ROLES = {"Ren", "Villager", "Elder", "Mei", "Guard", "Bo", "Lan",
            /* 08, 09: the town's shopkeepers and innkeeper */ "Merchant", "Innkeeper",
            /* 10: level 8's bandit leader (action 38) */ "Bandit Leader"};

    /** Game2.loadRoleNames: s32 count, count x utf. */
    static void roleNames() throws IOException {
        Out o = new Out();
        // The count is 32-bit here, unlike the 16-bit counts of the other text files.
        o.writeInt(ROLES.length);
        for (String s : ROLES) o.writeUTF(s);
        write("roleName2.bin", o.bytes());
    }

    /** Dialogue events; each line is a 2-digit speaker code and non-empty text. */
    static final String[][] DIALOG = {
        /* 0: the opening of level 6 */ {
            "01Morning already? I overslept again.",
            "03Ren! Come to the square, everyone is waiting.",
            "01I am on my way!",
        },
        /* 1..20: events other jobs open */ {}, {},
        /* 3: the last of Bo, Lan, the two merchants and the innkeeper met (Fighter2.hasFlags; stage
           actions 27, 28, 42..44 open it) */ {
            "04That is everyone in town. Let us go back to the elder.",
        },
        {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
        /* 17: after the bandit leader falls (Game2.processPendingAction 49); then caption 143, report 14, credits */ {
            "04It is over. The bandit leader will trouble no one again.",
            "01Then the pass is safe. Let us go home, Mei.",
        },
        {}, {}, {},
        /* 21: the elder (action 27) first; Fighter2.pickStoryDialog opens state byte 0 + 21 */ {
            "03Ren, there you are. Mei has been looking for you.",
            "01Mei? Where is she?",
            "04Right here! The road is long, so I am coming with you.",
        },
        /* 22: the elder afterwards, state byte 1 + 21, until the townsfolk are met */ {
            "03Have you met everyone in town? Bo, Lan, the merchants and the innkeeper.",
        },
        /* 23: the elder once they are (state byte 2: story flag 2) */ {
            "03You have met them all. Bo is a fine sword; take him along if you can pay him.",
        },
        /* 24, 25: the town's merchants (actions 20, 21 off the market) first, Fighter2.pickRewardDialog(0, 1);
           then award rows 3, 4 (stage actions 42, 43) */ {
            "08Welcome! A purse from the merchants of the town, for the road.",
        }, {
            "08And one from me. Good luck out there.",
        },
        /* 26: the innkeeper (action 22) first, Fighter2.pickRewardDialog(2); then award row 5 (stage action 44) */ {
            "09Welcome to the inn! Here, a little something for the road.",
            "09Come back whenever you need a rest.",
        },
        /* 27: the elder after story flag 2, state byte 6 + 21 */ {
            "03Take care on the road, you two.",
        },
        /* 28..30 */ {}, {}, {},
        /* 31..34: Lan (action 18), state bytes 10..13: met after story flag 1 (sets flag 28), later,
           the hire offer after flag 2 (stage action 52), before flag 1 */ {
            "07I am Lan. So you are leaving the village at last?",
            "01We are. The road is long.",
        }, {
            "07Safe travels.",
        }, {
            "07I could come along too, for a fee.",
        }, {
            "07Have you seen the elder yet? He was looking for you.",
        },
        /* 35: the bandit leader (action 38), state byte 14 + 21; then story fight 46 */ {
            "10So you found my hideout. Guards, get them!",
        },
        /* 36..44 */ {}, {}, {}, {}, {}, {}, {}, {}, {},
        /* 45..48: Bo (action 13), state bytes 24..27: met after story flag 1 (sets flag 27), later,
           the hire offer after flag 2 (stage action 51), before flag 1 */ {
            "06I am Bo. I hear you are setting out on a journey.",
            "01We are. The road is long.",
        }, {
            "06Good luck on the road.",
        }, {
            "06Take me along? My sword is yours, for a fee.",
        }, {
            "06Have you seen the elder yet? He was looking for you.",
        },
        /* 49..51: the shop and inn greetings (stage actions 53, 54, 55): the equipment shopkeeper
           (action 20) and the item shopkeeper (21) on level 3 talk state byte + 21, the innkeeper
           (22) after the first talk */ {
            "08Arms and armour, the finest in town!",
        }, {
            "08Potions, ethers, all you need for the road.",
        }, {
            "09A bed for the night? Rest well.",
        },
    };

    /** Game2.loadDialog: s16 events, each s16 lines and that many utf lines. */
    static void dialog() throws IOException {
        Out o = new Out();
        // An event's id is its position, so the empty events keep 21 and the later ids in place.
        o.writeShort(DIALOG.length);
        for (String[] event : DIALOG) {
            o.writeShort(event.length);
            for (String line : event) o.writeUTF(line);
        }
        write("dialog2.bin", o.bytes());
    }

    // ---------------------------------------------------------------- the six Fighter tables

    static void tables() throws IOException {
        // heroInfo2.bin: s32 rows (4 heroes x levels), s32 cols 9, rows*cols s32, hero-major.
        // Columns: exp to next level, max HP, max MP, attack, magic attack, defense,
        // magic defense, speed, luck.
        int levels = 40;
        Out o = new Out();
        o.writeInt(4 * levels);
        o.writeInt(9);
        for (int hero = 0; hero < 4; hero++) {
            for (int lv = 1; lv <= levels; lv++) {
                // Hero 0 at level 1 gets 30 experience to next, 100 HP, 26 MP and attack 13; hero
                // 1 at level 2 gets 130 HP.
                int[] v = {30 * lv * lv, 80 + 20 * lv + 10 * hero, 20 + 6 * lv + 5 * hero, 10 + 3 * lv,
                        8 + 3 * lv, 6 + 2 * lv, 5 + 2 * lv, 10 + lv + hero, 5 + lv};
                for (int x : v) o.writeInt(x);
            }
        }
        write("heroInfo2.bin", o.bytes());

        // monsterInfo2.bin: s16 count, s16 W = 51, count x {utf name, W-4 s16}. Columns read:
        // 3..34 drop weights for item id + 3 (35 mode <= 100: one roll, Fighter.rollItemDrops),
        // 36 level, 37 experience, 38 gold, 39 HP, 40 MP, 41 attack, 42 magic attack (what a
        // hero's blow is reduced by, Game2.applyAttackDamage), 43 defense (the strength of its
        // magic, applyMagicDamage), 44 magic defense, 45 speed, 46 luck. Which spells a monster
        // casts is Fighter.magicTable's row: the Bandit casts Venom (id 2) 30% of its turns.
        // A hero of level 1 fells one with a blow (33) and takes 15, 17 or 19 a blow; the
        // experience of one takes him to level 3. Story fight 46's guards (row 21) fall to a blow
        // too and strike softer; their leader (row 30) takes three blows and casts most turns
        // (magicTable row 30: Venom, Twin Bolt, Storm and others). The rows between are monsters of
        // story fights this data does not hold, left blank.
        o = new Out();
        // 31 rows for ids 55..85. W is 51, but each row holds 47 shorts (W - 4).
        o.s(LEADER - FIRST_MONSTER + 1, 51);
        for (int m = 0; m <= LEADER - FIRST_MONSTER; m++) {
            int id = FIRST_MONSTER + m;
            o.writeUTF(m < MONSTERS.length ? MONSTERS[m] : id == GUARD ? "Guard" : id == LEADER ? "Bandit Leader" : "");
            // 47 zeros, so a row not filled below is a blank monster with no drops.
            short[] v = new short[47];
            if (m < MONSTERS.length) {
                // The column is the item id + 3: column 8 is the Small Ether (id 5) and column 5
                // the Small Potion (id 2). The Wolf's weight is 50; the others' is 100.
                v[m == 2 ? 3 + 5 : 3 + 2] = (short) (m == 1 ? 50 : 100);   // Small Ether, or Small Potion
                // Gold is 10, 15 and 20 for the Slime, Wolf and Bandit.
                v[35] = 100; v[36] = 1; v[37] = 160; v[38] = (short) (10 + 5 * m);
                v[39] = 30; v[40] = 10; v[41] = (short) (20 + m);
                v[42] = 0; v[43] = 12; v[44] = 5; v[45] = 0; v[46] = 5;
            } else if (id == GUARD || id == LEADER) {
                boolean lead = id == LEADER;
                v[35] = 100; v[36] = (short) (lead ? 5 : 3); v[37] = (short) (lead ? 300 : 100); v[38] = (short) (lead ? 200 : 30);
                v[39] = (short) (lead ? 90 : 30); v[40] = 50; v[41] = (short) (lead ? 18 : 14);
                v[42] = 0; v[43] = 12; v[44] = 5; v[45] = 0; v[46] = 5;
            }
            for (short x : v) o.writeShort(x);
        }
        write("monsterInfo2.bin", o.bytes());

        // magicInfo2.bin: s16 count, s16 W = 12, count x {utf name, utf description, W-2 s16}.
        // Columns: 0 type (0, 1 own side; 2, 3 foes), 1 MP cost, 2 power, 3 turns, 4 level learned,
        // 5 scope, 6 effect animation (88 + value - 1), 7 hit animation + 1, 8 spare, 9 evade modifier.
        // Hero t owns ids levelThresholds[t] .. levelThresholds[t+1]-1 = 0..9, 10..14, 15..20, 21..25;
        // its first spell is known from level 1. Id 0 heals one hero, id 16 the whole party (hero 2
        // knows it from level 1, so it is listed as soon as hero 2 joins: Fighter2.addFighter). Heals
        // play no hit animation. Id 2, Venom, strikes again at each of the next two rounds' start.
        // Scope 1 hits the target alone; id 3, Twin Bolt, has scope 2 (the target and the next
        // living one of its side) and id 5, Storm, scope 3 (the whole side).
        int[] thresholds = {0, 10, 15, 21, 26};
        o = new Out();
        // 26 spells with W 12, so 10 shorts a row.
        o.s(26, 12);
        for (int id = 0; id < 26; id++) {
            int hero = 0;
            while (id >= thresholds[hero + 1]) hero++;
            int rank = id - thresholds[hero];
            boolean heal = id == 0 || id == 16;
            o.writeUTF(id == 0 ? "Heal" : id == 16 ? "Heal All" : id == 2 ? "Venom" : id == 3 ? "Twin Bolt" : id == 5 ? "Storm" : "Spell " + id);
            o.writeUTF(id == 0 ? "Restores one hero's HP." : id == 16 ? "Restores the party's HP."
                    : id == 2 ? "Poisons a foe for two rounds." : id == 3 ? "Strikes two foes." : id == 5 ? "Strikes every foe." : "Strikes a foe.");
            // Id 12 gets type 2, MP 8, power 40 and is learned at level 5. Id 16 is learned at
            // level 1 whatever its rank.
            o.s(heal ? 0 : 2, 4 + 2 * rank, 20 + 10 * rank, id == 2 ? 3 : 0, id == 16 ? 1 : 1 + 2 * rank, id == 16 || id == 5 ? 3 : id == 3 ? 2 : 1,
                    id == 2 ? 2 : 1, heal ? 0 : 1, 0, 0);
        }
        write("magicInfo2.bin", o.bytes());

        // itemInfo2.bin: s16 count, s16 W = 8, count x {utf name, utf description, W-2 s16}.
        // Columns: 0 shop tab (0..2; 3 for the unused ids, which no shop lists), 1 use (1 menu and
        // battle, 2 battle, 3 menu), 2 price (0: not for sale; sold back at a quarter),
        // 3 target side + 1, 4 scope, 5 turns. The menu's item codes are id + 3: ids 2..4 restore
        // HP, 5..7 MP, 23 revives a fallen hero (code 26); 31 takes the party back to town (level 0)
        // except on levels 0 and 1. Ids 13..22 and 24..30 are unused. The new game holds ids 2, 5
        // and 12.
        String[][] items = {
            {"Herb", "A bitter herb."}, {"Tea", "A cup of tea."},
            {"Small Potion", "Restores 30% HP."}, {"Potion", "Restores 60% HP."},
            {"Big Potion", "Restores all HP."}, {"Small Ether", "Restores 30% MP."},
            {"Ether", "Restores 60% MP."}, {"Big Ether", "Restores all MP."},
            {"Rope", "A length of rope."}, {"Lamp", "An oil lamp."}, {"Key", "An old key."},
            {"Letter", "A sealed letter."}, {"Smoke Ball", "Clouds a foe."},
            {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""},
            {"Phoenix Feather", "Revives a fallen hero."},
            {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""},
            {"Wing", "Takes the party back to town."},
        };
        o = new Out();
        // 32 items with W 8, so 6 shorts a row.
        o.s(items.length, 8);
        for (int id = 0; id < items.length; id++) {
            o.writeUTF(items[id][0]);
            o.writeUTF(items[id][1]);
            boolean potion = id >= 2 && id <= 7 || id == 23;
            // Potion prices are 20 x ((id + 1) % 3 + 1): ids 2, 3, 4 cost 20, 40, 60, as do 5, 6,
            // 7, and id 23 costs 20.
            o.s(potion ? 0 : id == 12 || id == 31 ? 1 : items[id][0].isEmpty() ? 3 : 2, potion ? 1 : id == 12 ? 2 : id == 31 ? 3 : 0,
                    potion ? 20 * ((id + 1) % 3 + 1) : id == 12 || id == 31 ? 30 : id == 8 || id == 9 ? 10 : 0,
                    potion ? 1 : 2, 1, id == 12 ? 2 : 0);
        }
        write("itemInfo2.bin", o.bytes());

        // weaponInfo2.bin: s16 count, s16 W = 7, count x {utf name, utf description, W-2 s16}.
        // Columns: 0 equipment slot (0..3), 1 owner (hero 0..3, 4 any), 2 price, 3 level needed,
        // 4 bonus. Hero i starts with id 5 * i in slot 0 and every hero with id 20 in slot 1. Id 21
        // is a shield for slot 3 that any hero may use.
        o = new Out();
        // 22 entries with W 7, so 5 shorts a row.
        o.s(22, 7);
        for (int id = 0; id < 22; id++) {
            // id / 5 is the owner and id % 5 the rank: id 7 is hero 1's third weapon, priced 300,
            // needing level 5, with bonus 9.
            int hero = id / 5, rank = id % 5;
            o.writeUTF(id == 20 ? "Cloth Robe" : id == 21 ? "Leather Shield" : new String[] {"Sword ", "Staff ", "Bow ", "Fan "}[hero] + (rank + 1));
            o.writeUTF(id == 20 ? "Plain cloth armour." : id == 21 ? "A light shield." : "A plain weapon.");
            if (id == 20) o.s(1, 4, 50, 1, 2);
            else if (id == 21) o.s(3, 4, 80, 1, 4);
            else o.s(0, hero, 100 * (rank + 1), 1 + 2 * rank, 3 + 3 * rank);
        }
        write("weaponInfo2.bin", o.bytes());

        // awardInfo2.bin: s16 count, s16 W = 4, count*W s16: exp, gold, item id + 1, item count
        // (0 or less is skipped). Rows used: 0..14 (setPendingReport 0, 1, 2, 9, 14; appendReport
        // 3..13). Row 0 is given when the opening dialogue of the new game ends (stage action 0).
        // Rows 3..5, the gifts of the town's merchants and innkeeper (stage actions 42..44), bring
        // the gold to Bo's fee (Game2.hireFees[0], 5000).
        o = new Out();
        o.s(15, 4);
        // The item column is id + 1, so 3 gives one Small Potion (id 2).
        o.s(0, 100, 2 + 1, 1);
        // Row r gives 20r experience and 50r gold, so row 2 gives 40 and 100. Rows 3..5 give 3 x
        // 1600 = 4800.
        for (int row = 1; row < 15; row++) o.s(20 * row, row >= 3 && row <= 5 ? 1600 : 50 * row, 0, 0);
        write("awardInfo2.bin", o.bytes());
    }

    // ---------------------------------------------------------------- the indexed containers

    static final String[] IMAGE_PATHS = {"sprite.png", "tile.png"};  // image ids 0 and 1
    static final int SPRITE_IMAGE = 0, TILE_IMAGE = 1;
    static final int ANIMS = 107;                                     // animation ids 0..106 (battle effects 88..106)

    /** sprite.png's cells: 0 hero, 1..3 companions 1..3, 4 elder, 5 chest, 6 open chest, 7 door, 8 townsfolk, 9 bandit leader. */
    static final int[] SPRITE_CELLS = {0xE08040, 0xE060A0, 0x6080E0, 0x60C0C0, 0xC0C040, 0x805020, 0xD0A040, 0x402010,
            0x40A0A0, 0x802020};
    static final int CHEST_ANIM = 3, DOOR_ANIM = 11, ELDER_ANIM = 27;
    static final int[] COMPANION_ANIMS = {12, 13, 18};  // companions 1..3 (Fighter2.rebuildFighters)
    static final int SECOND_LEVEL = 8;                  // Fighter2.areaNames[8] has the English name
    static final int[] FEET = {-6, -6, 6, 0}, DOOR_BOX = {-8, -24, 8, 0};

    /**
     * FrameSet.load: a 16 x 24 part per sprite.png cell, a drawable frame per part (the part with
     * its feet at x, y; box A tested against tiles and objects, box B the body), then the
     * sequences, each {frame, ticks, next, vx, vy}: one step, its motion, speed 1 (never 0).
     */
    static byte[] frameSet(int[] cells, int[] boxA, int[][] seqs) throws IOException {
        Out o = new Out();
        o.s(0, SPRITE_IMAGE, cells.length);            // ignored, image, parts
        for (int c : cells) o.b(16 * c, 0, 16, 24);    // part: x, y, w, h in the image
        o.b(0);                                        // no frame table
        o.s(cells.length);
        for (int f = 0; f < cells.length; f++) {
            o.b(0, 1).s(f, 0, -8, -24);                // 1 part: index, flip, dx, dy
            o.b(boxA);
            o.b(-8, -24, 8, 0);
        }
        o.s(seqs.length);
        for (int[] q : seqs) {
            o.b(0, 1).s(q[0], q[1]);                   // 1 step: frame, ticks
            o.b(q[2]);                                 // next sequence
            o.b(q[3], q[4], 0, 0);                     // motion
            o.b(1);                                    // speed
        }
        return o.bytes();
    }

    /**
     * 16 sequences: 0..3 stand (loop), 4..7 walk down, up, left, right 3 px a tick (0 for a
     * companion, whom Fighter2.replayHistory moves) and fall back to standing; 8..15 the same again
     * (the hero's travel mode, Fighter2.handleInput).
     */
    static byte[] actor(int cell, int[] boxA) throws IOException {
        // Companions get no motion of their own, since the replay moves them.
        int v = cell >= 1 && cell <= 3 ? 0 : 3;
        int[][] walk = {{0, v}, {0, -v}, {-v, 0}, {v, 0}};
        int[][] seqs = new int[16][];
        for (int s = 0; s < 16; s++) {
            int k = s % 8;
            // Sequence 13, for one, moves (0, -3) and then falls back to 9; the standing sequences
            // loop on themselves.
            seqs[s] = k < 4 ? new int[] {0, 1, s, 0, 0} : new int[] {0, 1, s - 4, walk[k - 4][0], walk[k - 4][1]};
        }
        return frameSet(new int[] {cell}, boxA, seqs);
    }

    /**
     * The chest (action 3): 0 and 3 closed; fire turns them to 1 and 4, which open over 4 ticks and
     * at their end hand out the contents (Fighter2.advanceFrame), then 2 and 5 stay open.
     */
    static byte[] chest() throws IOException {
        int[][] seqs = {{0, 1, 0, 0, 0}, {1, 4, 2, 0, 0}, {1, 1, 2, 0, 0},
                        {0, 1, 3, 0, 0}, {1, 4, 5, 0, 0}, {1, 1, 5, 0, 0}};
        // Part 0 is cell 5 (closed) and part 1 is cell 6 (open), and frames follow the parts.
        return frameSet(new int[] {5, 6}, FEET, seqs);
    }

    static byte[] animation(int id) throws IOException {
        // 50 is the roaming wisp, and 51 up are party sprites, monsters and effects, so these are
        // checked first.
        if (id == ROAMING_ANIM || id >= PARTY_ANIMS[0]) return battleAnimation(id);
        switch (id) {
            case CHEST_ANIM: return chest();
            case DOOR_ANIM: return actor(7, DOOR_BOX);
            case ELDER_ANIM: return actor(4, FEET);
            case 12: return actor(1, FEET);
            case 13: return actor(2, FEET);
            case 18: return actor(3, FEET);
            case 20: case 21: case 22: return actor(8, FEET);  // the shopkeepers and the innkeeper
            case 38: return actor(9, FEET);                    // the bandit leader
            default: return actor(0, FEET);            // the hero (4) and ids no level uses
        }
    }

    /**
     * Camera.loadMap: skipped byte, u16 sheet, u16 cols, u16 rows, u16 tile w, h, cols*rows u16.
     * A wall round the edge (none round an empty map, floor 511) and walls {col0, row0, col1, row1}.
     */
    static byte[] map(int cols, int rows, int floor, int[]... walls) throws IOException {
        Out o = new Out();
        o.b(0).s(TILE_IMAGE, cols, rows, 16, 16);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // Floor 511 (empty) gets no edge wall, leaving unused levels a bare 1 x 1 map.
                boolean wall = floor != 511 && (x == 0 || y == 0 || x == cols - 1 || y == rows - 1);
                for (int[] w : walls) wall |= x >= w[0] && x <= w[2] && y >= w[1] && y <= w[3];
                // bits 0-8 tile id (511 empty), bits 9-13 attribute: 1 blocks movement
                o.writeShort(wall ? 1 | 1 << 9 : floor);
            }
        }
        return o.bytes();
    }

    /** A scene object record as Fighter2.load reads it (size = 19 + state bytes + name). */
    static void object(Out o, int action, int flags, int x, int y, int[] state) throws IOException {
        // The size leaves out its own 2 bytes. 4 bytes, 6 shorts (12), the skipped byte and the
        // empty UTF's 2-byte length make 19.
        o.writeShort(19 + state.length);
        o.b(action, 0, flags, state.length).s(x, y, 0, 0, 0, 0);
        for (int b : state) o.writeByte(b);
        o.b(0).writeUTF("");                           // skipped byte, name (read for language 0 only)
    }

    /**
     * Objects 0..2 of a level the party walks: companions 1..3, absent until they join
     * (Fighter2.addFighter(k) puts object k in the party; rebuildFighters wants action 12, 13 or 18).
     */
    static void companions(Out o) throws IOException {
        for (int a : COMPANION_ANIMS) object(o, a, 0, 0, 0, new int[0]);
    }

    static final int TOWN = 0, MARKET = 3;

    /**
     * The town: level 0, where the Wing (item 31) lands the party at (382, 512), reached from level
     * 6's second door, and its market, level 3, the stage on which Fighter2.handleInput lets the
     * shopkeepers open their shop at the first talk. Town: Bo (object 1, action 13) stands left of
     * the entry until he is hired (dialogue state bytes + 21: met, later, hire offer, before story
     * flag 1); the innkeeper (action 22, Fighter2.pickRewardDialog: a gift first, then the inn) below it;
     * right of him, in a row, the two merchants (actions 20, 21: off the market a gift first, then
     * their shop) and Lan (object 2, action 18: talks as Bo does); doors back up to level 6 and
     * right to the market. Market: the equipment shopkeeper (action 20)
     * above the entry, the item shopkeeper (21) right of it, each talking state byte + 21; the door
     * back (walk left).
     */
    static byte[] town(int level, Out scene) throws IOException {
        if (level == TOWN) {
            scene.s(10);
            object(scene, COMPANION_ANIMS[0], 0, 0, 0, new int[0]);
            // Flag 0x10 marks the object present. Bo's and Lan's state bytes are their dialogue
            // ids less 21 (45..48 and 31..34).
            object(scene, COMPANION_ANIMS[1], 0x10, 160, 72, new int[] {24, 25, 26, 27});
            object(scene, COMPANION_ANIMS[2], 0x10, 420, 160, new int[] {10, 11, 12, 13});
            object(scene, 0, 0, 0, 0, new int[0]);
            object(scene, HERO_ANIM, 0x18, 382, 512, new int[] {1});
            object(scene, 22, 0x10, 240, 160, new int[0]);
            // Door bytes: level 6, x 0, 240 (240), y 1, 164 (420), facing 1, walk 1, enabled 0.
            object(scene, DOOR_ANIM, 0x10, 240, 40, new int[] {START_LEVEL, 0, 240, 1, 164, 1, 1, 0});
            object(scene, DOOR_ANIM, 0x10, 456, 72, new int[] {MARKET, 0, 48, 0, 128, 3, 3, 0});
            object(scene, 20, 0x10, 300, 160, new int[0]);
            object(scene, 21, 0x10, 360, 160, new int[0]);
            return map(30, 36, 0);
        }
        scene.s(8);
        companions(scene);
        object(scene, 0, 0, 0, 0, new int[0]);
        object(scene, HERO_ANIM, 0x18, 48, 128, new int[] {1});
        // x bytes 1, 176 are 432 and y bytes 0, 72 are 72.
        object(scene, DOOR_ANIM, 0x10, 20, 128, new int[] {TOWN, 1, 176, 0, 72, 2, 2, 0});
        object(scene, 20, 0x10, 48, 64, new int[] {28});
        object(scene, 21, 0x10, 160, 128, new int[] {29});
        return map(20, 20, 2);
    }

    // ---------------------------------------------------------------- battles

    /**
     * Level 8's roaming monster (action 50) homes in on the hero once his body is inside its box B
     * and starts a fight on touch (Fighter2.updateAi); Fighter2.fightLevels[8] sends the fight to
     * arena level 49. Fighter2.pickEncounter draws 1 to party size + 1 enemies from the map's monster
     * list, the hero's state bytes: byte k > 0 is monster 55 + k - 1 (state byte 0 also picks the
     * map music). In the arena the party stands right (object 0 the hero, objects 1..3 companions
     * 1..3, as Fighter2.initFighters activates them) and the enemies mirrored on the left.
     */
    static final int ROAMING_ANIM = 50, ARENA = 49, ROAMING_X = 240, ROAMING_Y = 160;
    static final int[] MONSTER_LIST = {1, 2, 3};
    static final int[] PARTY_ANIMS = {51, 52, 53, 54};     // battle sprites of heroes 0..3 (Fighter.nameTable)
    static final String[] MONSTERS = {"Slime", "Wolf", "Bandit"};  // ids 55.., monster row = id - 55
    static final int FIRST_MONSTER = 55, FIRST_EFFECT = 88, LAST_EFFECT = 106;
    /** Story fight 46 (Game2.runStageAction): three guards (id 76) and the bandit leader (85). */
    static final int GUARD = 76, LEADER = 85;
    /** Image paths after IMAGE_PATHS: the roaming wisp, a cell per monster, one per effect 88..106, the guard, the leader. */
    static final String[] BATTLE_IMAGES = new String[1 + MONSTERS.length + LAST_EFFECT - FIRST_EFFECT + 1 + 2];
    static {
        BATTLE_IMAGES[0] = "wisp.png";
        for (int m = 0; m < MONSTERS.length; m++) BATTLE_IMAGES[1 + m] = MONSTERS[m].toLowerCase() + ".png";
        for (int e = FIRST_EFFECT; e <= LAST_EFFECT; e++) BATTLE_IMAGES[1 + MONSTERS.length + e - FIRST_EFFECT] = "fx" + e + ".png";
        BATTLE_IMAGES[BATTLE_IMAGES.length - 2] = "guard.png";
        BATTLE_IMAGES[BATTLE_IMAGES.length - 1] = "leader.png";
    }

    static int battleImage(String name) {
        // Battle images follow the two level images, so wisp.png is image 2.
        return IMAGE_PATHS.length + List.of(BATTLE_IMAGES).indexOf(name);
    }

    static void battleImages() throws IOException {
        png("wisp.png", 16, 16, 1, 1, 0x80C0FF);
        // Game2.drawGauge: caps and track in the left 19 columns, the fills in the right 7: HP from
        // row 0, MP from row 56.
        BufferedImage gauge = new BufferedImage(26, 112, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = gauge.createGraphics();
        g.setColor(new Color(0x402020)); g.fillRect(0, 0, 26, 112);
        g.setColor(new Color(0xE02020)); g.fillRect(19, 0, 7, 56);
        g.setColor(new Color(0x2040E0)); g.fillRect(19, 56, 7, 56);
        g.dispose();
        ImageIO.write(gauge, "png", OUT.resolve("blood.png").toFile());
        int[] colours = {0x40C040, 0x808090, 0xA04040};
        for (int m = 0; m < MONSTERS.length; m++) png(BATTLE_IMAGES[1 + m], 32, 32, 1, 1, colours[m]);
        png("guard.png", 32, 32, 1, 1, 0x806040);
        png("leader.png", 32, 32, 1, 1, 0x600000);
        for (int e = FIRST_EFFECT; e <= LAST_EFFECT; e++) {
            // One hue per effect, spread evenly over the 19 ids.
            png("fx" + e + ".png", 24, 24, 1, 1, Color.HSBtoRGB((e - FIRST_EFFECT) / 19f, 0.6f, 1f) & 0xFFFFFF);
        }
    }

    /**
     * A FrameSet over one w x h cell at srcX of an image, its feet at the sprite's x, y. frames:
     * {flip code, box B left, top, right, bottom}, box A the cell; seqs: {next, speed, then frame,
     * ticks pairs}.
     */
    static byte[] cellSet(int image, int srcX, int w, int h, int[] boxA, int[][] frames, int[][] seqs) throws IOException {
        Out o = new Out();
        // An ignored short, the image, one part at srcX, then 0: no frame table.
        o.s(0, image, 1).b(srcX, 0, w, h, 0);
        o.s(frames.length);
        for (int[] f : frames) {
            // f[0] is the part's flip code; frame 2's 4 lays the part on its side.
            o.b(0, 1).s(0, f[0], -w / 2, -h);
            o.b(boxA).b(f[1], f[2], f[3], f[4]);
        }
        o.s(seqs.length);
        for (int[] q : seqs) {
            // The step count comes from the frame and ticks pairs after next and speed.
            o.b(0, (q.length - 2) / 2);
            for (int i = 2; i < q.length; i++) o.writeShort(q[i]);
            // Next, four zero motion bytes, then the speed: sequence 6 {1, 8, 0, 8} goes on to 1
            // at speed 8.
            o.b(q[0], 0, 0, 0, 0, q[1]);
        }
        return o.bytes();
    }

    /**
     * The wisp on the map: box B is how near the hero must come. A fighter (Fighter.updateAction,
     * Fighter.moveTo, Game2's turns): frame 0 stands, frame 1 strikes (box B set: the blow lands on
     * its first tick, Fighter2.canSwing), frame 2 lies (rotated); sequences 0 stand, 1 a tick then
     * the blow, back to 0, 2 hurt, 3 fallen, 4 cast, 5 defend, 6 the run to the target (8 ticks,
     * the speed Fighter.moveTo divides the way by), then 1; 7 weak. An effect plays 8 ticks in any
     * of 16 sequences (Game2.startHitAnim picks it), then ends.
     */
    static byte[] battleAnimation(int id) throws IOException {
        int[] none = {0, 0, 0, 0, 0};
        if (id == ROAMING_ANIM) {
            int[][] still = new int[16][];
            // Each of the 16 sequences loops on itself on frame 0.
            for (int s = 0; s < 16; s++) still[s] = new int[] {s, 1, 0, 1};
            return cellSet(battleImage("wisp.png"), 0, 16, 16, FEET, new int[][] {{0, -40, -48, 40, 32}}, still);
        }
        if (id >= FIRST_EFFECT && id <= LAST_EFFECT) {
            int[][] play = new int[16][];
            for (int s = 0; s < 16; s++) play[s] = new int[] {s, 1, 0, 8};
            return cellSet(battleImage("fx" + id + ".png"), 0, 24, 24, new int[] {-12, -24, 12, 0}, new int[][] {none}, play);
        }
        int[][] frames = {none, {0, -8, -24, 8, 0}, {4, 0, 0, 0, 0}};
        int[][] seqs = {{0, 1, 0, 1}, {0, 1, 0, 1, 1, 8}, {0, 1, 0, 6}, {3, 1, 2, 1},
                        {4, 1, 0, 1}, {5, 1, 0, 1}, {1, 8, 0, 8}, {7, 1, 0, 1}};
        int m = id - FIRST_MONSTER;
        if (m >= 0 && m < MONSTERS.length || id == GUARD || id == LEADER) {
            String image = id == GUARD ? "guard.png" : id == LEADER ? "leader.png" : BATTLE_IMAGES[1 + m];
            return cellSet(battleImage(image), 0, 32, 32, new int[] {-16, -32, 16, 0}, frames, seqs);
        }
        int cell = id - PARTY_ANIMS[0];                 // ids no fight uses look like the hero
        return cellSet(SPRITE_IMAGE, 16 * (cell < 4 ? cell : 0), 16, 24, new int[] {-8, -24, 8, 0}, frames, seqs);
    }

    /** Arena level 49: a screen of grass, the hero (object 0) and companions 1..3 (objects 1..3). */
    static byte[] arena(Out scene) throws IOException {
        scene.s(4);
        // The hero's record is active (0x18); the companions' records have flag 0 until
        // initFighters activates them.
        object(scene, PARTY_ANIMS[0], 0x18, 180, 200, new int[0]);
        for (int k = 1; k < 4; k++) object(scene, PARTY_ANIMS[k], 0, 0, 0, new int[0]);
        return map(15, 20, 0);
    }

    static void containers() throws IOException {
        List<byte[]> str = new ArrayList<>(), maps = new ArrayList<>(), scenes = new ArrayList<>();
        for (int level = 0; level < LEVELS; level++) {
            // One byte per level keeps the level ids aligned with map.bin and scn.bin.
            str.add(new byte[] {0});                   // level texts: none (never read back)
            Out scene = new Out();
            if (level == START_LEVEL || level == VILLAGE_SENT_OUT) {
                // 30 x 30 tiles, a fence above the hero. Object 3's state byte 1 (record byte +19)
                // is the opening dialogue. The hero: flag 0x10 present, 0x08 active before the
                // camera has a focus; state 0 picks map music 1. The elder (story giver) talks
                // dialogue state byte + 21. The chest: two item/count pairs, then the money as a
                // 16-bit value. The door (action 11): level, x and y as 16-bit values, facing, the
                // walk direction it wants (3 right), 0 enabled. A second door (walk down) leads to the town.
                // Level 53 (Fighter2.attack's door to level 6 while story flag 2 is set and flag 3 is
                // not) is the same village without the opening and the chest.
                boolean first = level == START_LEVEL;
                // Columns 4..15 of row 8 cover x 64..255 and y 128..143.
                maps.add(map(30, 30, 0, new int[] {4, 8, 15, 8}));
                // Level 53 has no chest, so its doors sit one scene slot lower than level 6's.
                scene.s(first ? 9 : 8);
                companions(scene);
                // State byte 1 is the dialogue event the trigger opens.
                object(scene, 0, 0, 0, 0, first ? new int[] {0, OPENING_DIALOG} : new int[0]);
                object(scene, HERO_ANIM, 0x18, 160, 200, new int[] {1});
                // Elder dialogue ids 21, 22, 23 and 27.
                object(scene, ELDER_ANIM, 0x10, 160, 264, new int[] {0, 1, 2, 6});
                // Item 3 x 2, item 9 x 1, then bytes 0, 200: 200 gold.
                if (first) object(scene, CHEST_ANIM, 0x10, 96, 200, new int[] {3, 2, 9, 1, 0, 200});
                // Level 8, x 48, y 160, facing 3, wants walk 3 (right), enabled.
                object(scene, DOOR_ANIM, 0x10, 440, 200, new int[] {SECOND_LEVEL, 0, 48, 0, 160, 3, 3, 0});
                object(scene, DOOR_ANIM, 0x10, 240, 456, new int[] {TOWN, 0, 240, 0, 72, 0, 0, 0});
            } else if (level == SECOND_LEVEL) {
                // 20 x 20 tiles of sand; the door back (walk left) puts the hero left of level 6's door.
                // The hero's state bytes are also the map's monster list (battles section), and a
                // roaming monster waits right of the entry; the bandit leader (action 38: talks state
                // byte + 21, then story fight 46) stands below it.
                maps.add(map(20, 20, 2));
                scene.s(8);
                companions(scene);
                object(scene, 0, 0, 0, 0, new int[0]);
                object(scene, HERO_ANIM, 0x18, 48, 160, MONSTER_LIST);
                // x bytes 1, 160 are 416 and y is 200; walk 2 is left.
                object(scene, DOOR_ANIM, 0x10, 20, 160, new int[] {START_LEVEL, 1, 160, 0, 200, 2, 2, 0});
                object(scene, ROAMING_ANIM, 0x10, ROAMING_X, ROAMING_Y, new int[0]);
                object(scene, 38, 0x10, 48, 264, new int[] {14});
            } else if (level == ARENA) {
                maps.add(arena(scene));
            } else if (level == TOWN || level == MARKET) {
                maps.add(town(level, scene));
            } else {
                maps.add(map(1, 1, 511));
                scene.s(0);
            }
            scenes.add(scene.bytes());
        }
        // str.bin's last entry is the image path list (Game.loadStrings(-1)): u8 count, utf paths.
        Out paths = new Out();
        // A u8 count: 2 + 25 = 27 paths now, 255 at most.
        paths.writeByte(IMAGE_PATHS.length + BATTLE_IMAGES.length);
        for (String p : IMAGE_PATHS) paths.writeUTF(p);
        for (String p : BATTLE_IMAGES) paths.writeUTF(p);
        str.add(paths.bytes());
        write("str.bin", indexed(str));
        write("map.bin", indexed(maps));
        write("scn.bin", indexed(scenes));

        // anim.bin entry 0: u16 count, then the FrameSets.
        Out anim = new Out();
        // All 107 FrameSets go in a single entry, in id order.
        anim.writeShort(ANIMS);
        for (int i = 0; i < ANIMS; i++) anim.write(animation(i));
        write("anim.bin", indexed(List.of(anim.bytes())));

        // addi.bin entry 0: u8 levels, per level u8 count and the animation ids whose image it needs.
        Out addi = new Out();
        addi.writeByte(LEVELS);
        for (int level = 0; level < LEVELS; level++) {
            // The first byte is the count, so 7 ids must follow.
            if (level == START_LEVEL) addi.b(7, HERO_ANIM, 12, 13, 18, ELDER_ANIM, CHEST_ANIM, DOOR_ANIM);
            else if (level == VILLAGE_SENT_OUT) addi.b(6, HERO_ANIM, 12, 13, 18, ELDER_ANIM, DOOR_ANIM);
            else if (level == SECOND_LEVEL) addi.b(7, HERO_ANIM, 12, 13, 18, DOOR_ANIM, ROAMING_ANIM, 38);
            else if (level == ARENA) addi.b(PARTY_ANIMS.length).b(PARTY_ANIMS);
            else if (level == TOWN) addi.b(8, HERO_ANIM, 12, 13, 18, 20, 21, 22, DOOR_ANIM);
            else if (level == MARKET) addi.b(7, HERO_ANIM, 12, 13, 18, 20, 21, DOOR_ANIM);
            else addi.b(0);
        }
        write("addi.bin", indexed(List.of(addi.bytes())));
    }
}
