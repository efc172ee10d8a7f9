import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Save and load records, sound setup, text wrapping, dialogue display,
// the particle effect and the banner animation.
public class Game2 extends Canvas implements Runnable {
    public static byte gameState;
    public static Graphics screenGraphics;
    public static byte battleState;
    public static int sceneId;
    public static int viewX;
    public static int viewWidth;
    public static int viewHeight;
    public static int frameTick;
    public Image[] frameImages;
    public static Image bufferImage;
    public static String[] menuTexts;
    public Image backgroundImage;
    public static int selectIndex;
    public static int pageIndex;
    public static int menuCount;
    public static long flagBits;
    public static long[] stageFlags;
    public static boolean isPaused;
    public static int popupState;
    public Fighter2 currentRole;
    public static boolean firstEntry;
    public static byte talkMode;
    public static int inputLock;
    public static int cursorPos;
    public static int lineHeight;
    public static int messageId;
    public static int scrollOffset;
    public static int listTop;
    public static int listSize;
    public static byte teamSize;
    public static int timerValue;
    public static int defenseBonus;
    public static int actionRoll;
    public static int lastStage;
    public static int panelX;
    public static int panelY;
    public static int fillColor;
    public static int waitTicks;
    public String[] menuLabels;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static int fadeLevel;
    public static int bannerState;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int mapWidth;
    public static int mapHeight;
    public static final byte[] byteTable;
    public static int loopCount;
    public static boolean isSaving;
    public static boolean battleStarted;
    public static boolean isLoading;
    public static int effectTimer;
    public static int effectStep;
    public static int[] levelTable;
    public static int[] attackValues;
    public static int[] attackMaxValues;
    public static int[] curMp;
    public static int[] defenseMaxValues;
    public static int[] expTable;
    public static int[] bonusA;
    public static int[] bonusB;
    public static int gold;
    public static boolean isPlayerDead;
    public static int messageCount;
    public static byte[][] skillSlots;
    public static int[] skillSlotCount;
    public static byte[][] slotAssignments;
    public static byte[][] enemyDefs;
    public static int[] enemyStats;
    public static int[][] dataTable;
    public static int pendingCursor;
    public static int defaultTalkX;
    public static int defaultTalkY;
    private static int pendingFlags;
    private static int pendingArg1;
    private static int pendingArg2;
    private static boolean decryptReady;
    public static String[] itemNames;
    public static byte[] itemFlags;
    public static int[] itemPrices;
    public static int itemCount;
    public static String[] choiceLine1;
    public static String[] choiceLine2;
    public static int lineStep;
    public static boolean hasSelection;
    public static int saveSeed;
    public static int saveScore;
    public static int saveLevel;
    public static byte lastInputKey;
    public static String infoText;
    public static int infoTimer;
    public static int infoX3;
    public static int infoY4;
    public static int infoAlpha;
    public static int hoverIndex;
    public static int[] particleType;
    public static int[] particleX;
    public static int[] particleY;
    public static boolean isFirstRun;
    public static int loadIndex;
    public static int particleFrame;
    public static byte bannerMode;
    public static int bannerMax;
    public static int bannerHeight;
    public static int musicStep;
    public static int dialogCount;
    public static short[] dialogStarts;
    public static byte[] dialogSpeakers;
    public static String[] dialogLines3;
    public static int charCount;
    public static int charLimit;
    public static int dialogCurrent;
    public static int dialogIndex;
    public static int blinkTick;
    public static int blinkRate;
    public static int lastCharIndex;
    public static short[] keyBuffer;
    public static int keyHead;
    public static int animTarget;
    public static int stepDelay;
    public static boolean isLoaded;
    public static String dialogTarget;
    public static int emoteIndex;
    public static int emoteTimer;
    public static int emoteY;
    public static byte attackerSide;
    private int drawCounter;
    private int updateCounter;

    public static void appendReport(int i) {
        // Keeps hoverIndex set, so tickProduction then handles level-ups for the same award.
        setPendingReport(i);
        String msg = "";
        messageCount = 0;
        // Award columns: 0 is experience, 1 is gold, and each even column from 2 holds an item
        // number plus one with its count in the next column; odd columns from 3 match no branch,
        // and amounts of zero or less are skipped.
        for (int col = 0; col < Fighter.awardCols; col++) {
            int amount = Fighter.getAwardInfoValue2(i, col);
            if (amount <= 0) {
                continue;
            }
            if (col == 0) { // 经验
                msg = new StringBuffer().append(Game.getNormalString(119)).append(Game.getNormalString(72)).append(" ").append(amount).toString();
                addMessageLine(msg, messageCount++);
                for (int h = 0; h < 4; h++) {
                    int heroIndex = getTeamHeroIndex2(h);
                    // Slot 0 always gains; other slots gain only when their hero index is above 0.
                    if (h == 0 || (h > 0 && heroIndex > 0)) {
                        expTable[heroIndex] += amount;
                    }
                }
            } else if (col == 1) { // 金币
                msg = new StringBuffer().append(Game.getNormalString(119)).append(Game.getNormalString(73)).append(" ").append(amount).toString();
                addMessageLine(msg, messageCount++);
                gold += amount;
            } else if (col % 2 == 0) { // 物品
                // Stored item numbers are one-based; a value of 5 gives item index 4.
                int item = amount - 1;
                String itemName = Fighter.getItemName2(item);
                int count = Fighter.getAwardInfoValue2(i, col + 1);
                msg = new StringBuffer().append(Game.getNormalString(119)).append(": ").append(itemName).append(" ").append("x").append(count).toString();
                addMessageLine(msg, messageCount++);
                // One call per unit, so a count of 3 calls updateSlotCount three times.
                for (int j = 0; j < count; j++) {
                    updateSlotCount(0, item);
                }
            }
        }
    }
    public static void flushPending() {
        // -1 means nothing to resume; the value is reset after one try, whether or not the sound
        // was queued.
        if (SoundPlayer.resumeSound > -1) {
            if (!SoundPlayer.isSoundPlaying(SoundPlayer.resumeSound)) {
                queueAction(SoundPlayer.resumeSound, pendingArg2);
            }
            SoundPlayer.resumeSound = -1;
        }
    }
    /**
     * Each call overwrites the arguments, so only the last call before flushQueued plays.
     */
    public static void queueAction(int i, int i2) {
        pendingFlags |= 2;
        pendingArg1 = i;
        pendingArg2 = i2;
        itemCount = 0;
    }

    public static void flushQueued() {
        if ((pendingFlags & 2) != 0) {
            SoundPlayer.playSound(pendingArg1, pendingArg2);
        }
        // Every flag is cleared after a flush, not just bit 2.
        pendingFlags = 0;
    }

    public static void loadSounds() {
        SoundPlayer.setEnabled(decryptReady);
        // -1 in itemPrices marks an entry as not loaded; only entry 0 is checked, so the file is
        // read once unless loadSound gives a negative value for entry 0.
        if (itemPrices == null) {
            itemPrices = new int[5];
            for (int i = 0; i < 5; i++) {
                itemPrices[i] = -1;
            }
        }
        if (itemPrices[0] < 0) {
            // File layout: one count byte, then that many names as a 16-bit length and its bytes,
            // then a 32-bit blob length and the blob.
            InputStream inputStream = openResource("/sound.bin".getClass(), "/sound.bin");
            // More than 5 entries would overrun itemPrices.
            int readByte = Game.readByte(inputStream);
            for (int i2 = 0; i2 < readByte; i2++) {
                int readInt16 = Game.readInt16(inputStream);
                byte[] bArr = new byte[readInt16];
                Game.readBytes(inputStream, bArr, 0, readInt16);
                // Names are decoded with the platform default encoding.
                itemNames[i2] = new String(bArr);
            }
            int readInt = Game.readInt32(inputStream);
            byte[] bArr2 = new byte[readInt];
            Game.readBytes(inputStream, bArr2, 0, readInt);
            int i4 = 0;
            for (int i5 = 0; i5 < readByte; i5++) {
                // Each blob entry is a 32-bit size, one flag byte and that many bytes of sound; an
                // entry of size 100 takes 105 bytes, and the offset moves 4, 1, then 100.
                int readInt322 = Game.readInt32BE(bArr2, i4);
                i4 = i4 + 4;
                itemFlags[i5] = (byte) Game.byteAt(bArr2, i4);
                i4++;
                itemPrices[i5] = SoundPlayer.loadSound(i5, bArr2, i4, readInt322);
                i4 += readInt322;
            }
        }
    }
    public static String formatDate() {
        long currentTime = currentTime();
        // Keeps the last two digits of the year.
        int dateField = Game.getDateField(currentTime, 1) % 100;
        int dateField2 = Game.getDateField(currentTime, 2);
        int dateField3 = Game.getDateField(currentTime, 5);
        return new StringBuffer().append(padTwo(dateField)).append("-").append(padTwo(dateField2)).append("-").append(padTwo(dateField3)).toString();
    }

    public static String formatTime() {
        long currentTime = currentTime();
        int dateField = Game.getDateField(currentTime, 11);
        int dateField2 = Game.getDateField(currentTime, 12);
        return new StringBuffer().append(padTwo(dateField)).append(":").append(padTwo(dateField2)).toString();
    }

    public static String padTwo(int i) {
        String str = new StringBuffer().append(i).append("").toString();
        // Only 0 to 99 give exactly two digits: 7 becomes "07", 12 stays "12".
        if (i < 10) {
            str = new StringBuffer().append(0).append(str).toString();
        }
        return str;
    }
    public static synchronized void initRecordStore() {

        try {
            RecordStore openRecordStore = RecordStore.openRecordStore("FengSB_ML", true);
            // A new store gets six empty records, which take IDs 1 to 6; setRecord in saveRecord
            // needs those IDs to exist already.
            if (openRecordStore.getNumRecords() == 0) {

                for (int i = 0; i < 6; i++) {


                    openRecordStore.addRecord(null, 0, 0);


                }
            }


            openRecordStore.closeRecordStore();
        } catch (Exception e) {
            Game.logMessage("initRecord() error");
            e.printStackTrace();
        }
    }

    public static synchronized boolean hasRecord(int i) {
        boolean z = false;


        try {

            RecordStore openRecordStore = RecordStore.openRecordStore("FengSB_ML", false);
            // An empty record means nothing was saved there; any exception, such as a missing
            // store or an unknown ID, also gives false.
            if (openRecordStore.getRecordSize(i) != 0) {
                z = true;
            }

            openRecordStore.closeRecordStore();
        } catch (Exception e) {
        }
        return z;
    }

    // Record 1 holds settings, record 2 the slot labels, records 3 to 5 the save slots.
    public static synchronized void saveRecord(int i) {
        try {
            RecordStore openRecordStore = RecordStore.openRecordStore("FengSB_ML", true);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                switch (i) {
                    case 1:
                        // Sets bit lineStep of lastInputKey before that byte is written;
                        // lastInputKey is a byte, so only bits 0 to 7 are kept.
                        setFlag(lineStep);
                        dataOutputStream.writeByte(lastInputKey);
                        dataOutputStream.writeBoolean(decryptReady);
                        dataOutputStream.writeByte(attackerSide);
                        break;
                    case 2:
                        for (int i2 = 0; i2 < 3; i2++) {
                            // writeUTF throws on null, so missing labels are stored as empty
                            // strings.
                            String str2 = choiceLine1[i2] == null ? "" : choiceLine1[i2];
                            String str3 = choiceLine2[i2] == null ? "" : choiceLine2[i2];
                            dataOutputStream.writeUTF(str2);
                            dataOutputStream.writeUTF(str3);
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
                        dataOutputStream.writeByte(battleState);
                        dataOutputStream.writeInt(Fighter2.hero.x);
                        dataOutputStream.writeInt(Fighter2.hero.y);
                        // direction % 4 keeps a non-negative direction in 0 to 3, so it fits one
                        // byte.
                        dataOutputStream.writeByte(Fighter2.hero.direction % 4);
                        int i3 = 0;
                        for (int length = Fighter2.fightSlots.length; i3 < length; i3++) {
                            dataOutputStream.writeByte(Fighter2.fightSlots[i3]);
                        }
                        dataOutputStream.writeLong(Fighter2.flagBits);
                        dataOutputStream.writeLong(flagBits);
                        dataOutputStream.writeByte(actionRoll);
                        dataOutputStream.writeByte(lastStage);
                        for (int i4 = 0; i4 < 4; i4++) {
                            dataOutputStream.writeShort(levelTable[i4]);
                            dataOutputStream.writeShort(attackValues[i4]);
                            dataOutputStream.writeShort(attackMaxValues[i4]);
                            dataOutputStream.writeShort(curMp[i4]);
                            dataOutputStream.writeShort(defenseMaxValues[i4]);
                            dataOutputStream.writeShort(expTable[i4]);
                            dataOutputStream.writeShort(bonusA[i4]);
                            dataOutputStream.writeShort(bonusB[i4]);
                            for (int i5 = 0; i5 < 4; i5++) {
                                dataOutputStream.writeByte(slotAssignments[i4][i5]);
                            }
                            int i6 = skillSlotCount[i4];
                            dataOutputStream.writeShort(i6);
                            for (int i7 = 0; i7 < i6; i7++) {
                                dataOutputStream.writeByte(skillSlots[i4][i7]);
                            }
                        }
                        for (int i8 = 0; i8 < 2; i8++) {
                            int i9 = enemyStats[i8];
                            dataOutputStream.writeShort(i9);
                            for (int i10 = 0; i10 < i9; i10++) {
                                dataOutputStream.writeByte(enemyDefs[i8][i10]);
                                // dataTable holds ints but is stored as one byte per entry, so
                                // only -128 to 127 survive a round trip.
                                dataOutputStream.writeByte(dataTable[i8][i10]);
                            }
                        }
                        int i11 = 0;
                        for (int length2 = stageFlags.length; i11 < length2; i11++) {
                            dataOutputStream.writeLong(stageFlags[i11]);
                        }
                        dataOutputStream.writeInt(gold);
                        int i12 = i - 3;
                        // These labels are set only after the slot data is written, and they live
                        // in record 2, so record 2 has to be written afterwards for them to
                        // persist.
                        choiceLine1[i12] = formatDate();
                        choiceLine2[i12] = formatTime();
                        break;
                }

                dataOutputStream.flush();
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                openRecordStore.setRecord(i, byteArray, 0, byteArray.length);

            openRecordStore.closeRecordStore();
            // Message 71 is shown only for save slots, and only when nothing threw before this
            // point.
            if (i >= 3 && i < 6) {
                showCenterMessage(71);
            }
        } catch (Exception e) {
            Game.logMessage(new StringBuffer().append("type: ").append(i).toString());
            Game.logMessage(new StringBuffer().append("writeRecord has error:").append(e).toString());
        }
    }

    public static synchronized boolean loadRecord(int i) {
        boolean z = false;


        try {

            // Opened without create, so a missing store throws and the method returns false.
            RecordStore openRecordStore = RecordStore.openRecordStore("FengSB_ML", false);
            if (hasRecord(i)) {


                byte[] record = openRecordStore.getRecord(i);
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                switch (i) {
                    case 1:
                        lastInputKey = dataInputStream.readByte();
                        decryptReady = dataInputStream.readBoolean();
                        SoundPlayer.setEnabled(decryptReady);
                        attackerSide = dataInputStream.readByte();
                        break;
                    case 2:
                        for (int i2 = 0; i2 < 3; i2++) {
                            choiceLine1[i2] = dataInputStream.readUTF();
                            choiceLine2[i2] = dataInputStream.readUTF();
                        }
                        break;
                    case 3:
                    case 4:
                    case 5:
                        battleState = dataInputStream.readByte();
                        // The int, int and byte written from the hero's x, y and direction are
                        // read back into saveSeed, saveScore and saveLevel, not into the hero.
                        saveSeed = dataInputStream.readInt();
                        saveScore = dataInputStream.readInt();
                        saveLevel = dataInputStream.readByte();

                        int i3 = 0;
                        for (int length = Fighter2.fightSlots.length; i3 < length; i3++) {

                            Fighter2.fightSlots[i3] = dataInputStream.readByte();
                        }

                        Fighter2.flagBits = dataInputStream.readLong();
                        flagBits = dataInputStream.readLong();
                        actionRoll = dataInputStream.readByte();
                        lastStage = dataInputStream.readByte();
                        int i4 = 0;
                        while (i4 < 4) {
                            levelTable[i4] = dataInputStream.readShort();
                            attackValues[i4] = dataInputStream.readShort();
                            attackMaxValues[i4] = dataInputStream.readShort();
                            curMp[i4] = dataInputStream.readShort();
                            defenseMaxValues[i4] = dataInputStream.readShort();
                            expTable[i4] = dataInputStream.readShort();
                            bonusA[i4] = dataInputStream.readShort();
                            bonusB[i4] = dataInputStream.readShort();
                            for (int i5 = 0; i5 < 4; i5++) {
                                slotAssignments[i4][i5] = dataInputStream.readByte();
                            }
                            short readShort = dataInputStream.readShort();
                            skillSlotCount[i4] = readShort;
                            // The stored count decides how many bytes follow; skillSlots[i4] must
                            // have room for that many entries.
                            for (int i6 = 0; i6 < readShort; i6++) {
                                skillSlots[i4][i6] = dataInputStream.readByte();
                            }
                            i4++;
                        }
                        for (int i7 = 0; i7 < 2; i7++) {
                            short readShort2 = dataInputStream.readShort();
                            enemyStats[i7] = readShort2;
                            for (int i8 = 0; i8 < readShort2; i8++) {
                                enemyDefs[i7][i8] = dataInputStream.readByte();
                                dataTable[i7][i8] = dataInputStream.readByte();
                            }
                        }
                        int i9 = 0;
                        for (int length2 = stageFlags.length; i9 < length2; i9++) {
                            stageFlags[i9] = dataInputStream.readLong();
                        }

                        gold = dataInputStream.readInt();
                        break;
                }
                z = true;
            } else {
                System.out.println(new StringBuffer().append("loadRecord has null!  type: ").append(i).toString());
            }


            openRecordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("loadRecord has error:").append(e).toString());
            System.out.println(new StringBuffer().append("type: ").append(i).toString());
        }
        return z;
    }
    public static boolean isSlotUsed(int i) {
        // A slot counts as used only when its bit is set and its label is longer than two
        // characters; the empty string stored for a missing label fails the length test.
        return (lastInputKey & (1 << i)) != 0 && choiceLine1[i] != null && choiceLine1[i].length() > 2;
    }

    public static void setFlag(int i) {
        lastInputKey = (byte) (lastInputKey | (1 << i));
    }

    public void loadSlot(int i) {
        loadRecord(3 + i);

        setScene(5);
        hasSelection = true;
        firstEntry = false;
        Fighter2.pendingHeroAction = -1;
        unlockInput();
    }

    public void saveSlot(int i) {
        saveRecord(3 + i);
        // Order matters: writing the slot updates choiceLine1 and choiceLine2, and record 1
        // carries the slot bit, so both records are written after the slot itself.
        saveRecord(1);
        saveRecord(2);
        resetCursorPos();
        // After a save started from battle, return to scene 2 and clear the flag.
        if (battleStarted) {
            setScene(2);
            unlockInput();
            battleStarted = false;
        } else {
            showDefaultPage();
        }
    }
    public static void beginScene(String str, int i) {
        infoText = str;
        infoTimer = i;
        advancePhase();
        infoY4 = 0;
        Fighter2.pendingHeroAction = -1;
        Game.setAlphaArea(0, 0, Game.screenWidth, Game.screenHeight);
        // Each fade runs 16 frames.
        infoAlpha = 16;
        Game.clearKeyState();
        // Input stays off until phase 3 of paintPhase finishes.
        Game.inputEnabled = false;
    }

    public static void setPendingReport(int i) {
        hoverIndex = i;
    }

    public static void advancePhase() {
        // Phases cycle 0 to 3 and back; the award report is applied only when the cycle wraps to 0
        // with a pending index.
        infoX3 = (infoX3 + 1) % 4;
        if (infoX3 == 0 && hoverIndex >= 0) {
            appendReport(hoverIndex);
        }
    }
    public void tickProduction() {

        if (hoverIndex >= 0) {
            int i;
            messageCount = 0;
            for (int i3 = 0; i3 < 4; i3++) {
                int teamHeroIndex2 = getTeamHeroIndex2(i3);
                if (i3 == 0 || (i3 > 0 && teamHeroIndex2 > 0)) {
                    int i4 = levelTable[teamHeroIndex2];
                    int heroInfoValue2 = Fighter.getHeroInfoValue2(teamHeroIndex2, levelTable[teamHeroIndex2], 0);
                    // At most one level per hero per call; leftover experience is kept, so 130
                    // against a threshold of 100 leaves 30.
                    if (expTable[teamHeroIndex2] >= heroInfoValue2) {
                        levelTable[teamHeroIndex2] = i4 + 1;

                        // Stats come from the table row of the old level i4 plus the bonus, and
                        // current values are refilled to the new maxima.
                        attackMaxValues[teamHeroIndex2] = Fighter.getHeroInfoValue2(teamHeroIndex2, i4, 1) + bonusA[teamHeroIndex2];
                        attackValues[teamHeroIndex2] = attackMaxValues[teamHeroIndex2];
                        defenseMaxValues[teamHeroIndex2] = Fighter.getHeroInfoValue2(teamHeroIndex2, i4, 2) + bonusB[teamHeroIndex2];
                        curMp[teamHeroIndex2] = defenseMaxValues[teamHeroIndex2];
                        expTable[teamHeroIndex2] = expTable[teamHeroIndex2] - heroInfoValue2;

                        // attackerSide 2 pads words with spaces and leaves out the level number
                        // text.
                        StringBuffer append = new StringBuffer().append(Fighter.nameTable[teamHeroIndex2]).append(attackerSide == 2 ? " " : "").append(Game.getNormalString(133)).append(attackerSide == 2 ? " " : "");
                        if (attackerSide == 2) {
                            i = 0;
                        } else {
                            i = i4 + 1;
                        }
                        addMessageLine(append.append(attackerSide == 2 ? "" : new StringBuffer().append(i).append(" ").append(Game.getNormalString(134)).toString()).toString(), messageCount++);
                        // The message names the last filled entry of skillSlots.
                        if (recordItem(teamHeroIndex2)) {
                            addMessageLine(new StringBuffer().append(Fighter.nameTable[teamHeroIndex2]).append(attackerSide == 2 ? " " : "").append(Game.getNormalString(135)).append(attackerSide == 2 ? " " : "").append(Fighter.getMagicName2(skillSlots[teamHeroIndex2][skillSlotCount[teamHeroIndex2] - 1])).toString(), messageCount++);
                        }
                    }
                }
            }
            hoverIndex = -1;
        }
    }
    private void paintPhase() {
        if (infoX3 == 0) {
            return;
        }
        switch (infoX3) {
            case 1:
                Game.drawAlphaImage2(infoY4, screenGraphics);
                infoY4++;
                if (infoY4 >= infoAlpha) {
                    advancePhase();
                    infoY4 = 0;
                    return;
                }
                return;
            // Text holds for 21 frames, then the menu action runs once while the screen is
            // covered, and the fade-out starts from infoAlpha - 1.
            case 2:
                clearColor(0);
                // 16777215 is 0xFFFFFF, white.
                Game.drawText(infoText, screenGraphics, Game.halfScreenWidth, Game.halfScreenHeight, 16777215, 17);
                infoY4++;
                if (infoY4 > 20) {
                    advancePhase();
                    infoY4 = infoAlpha - 1;
                    applyMenuAction(infoTimer);
                    return;
                }
                return;
            // Counts back down to 0; input is re-enabled only here.
            case 3:
                Game.drawAlphaImage2(infoY4, screenGraphics);
                infoY4--;
                if (infoY4 < 0) {
                    advancePhase();
                    Game.inputEnabled = true;
                    return;
                }
                return;
            default:
                return;
        }
    }
    public static void initParticles(int i, int i2, int i3) {
        isFirstRun = true;
        loadIndex = 0;
        particleFrame = i;
        for (int i4 = 0; i4 < 5; i4++) {
            // particleType is the column (0 to 4) of a 9x9 cell in frameImages[11]; particleFrame
            // picks the row.
            particleType[i4] = Game.randomRange(0, 4);
            particleX[i4] = i2 + Game.randomRange(-15, 15);
            particleY[i4] = i3 + Game.randomRange(-40, 0);
        }
    }

    private void resetParticle(int i, int i2, int i3) {
        particleType[i] = 0;
        particleX[i] = i2 + Game.randomRange(-15, 15);
        particleY[i] = i3 + Game.randomRange(-32, 0);
    }

    /**
     * i and i2 are view offsets subtracted from world positions.
     */
    private void drawParticles(Graphics graphics, int i, int i2) {
        if (!isFirstRun || Fighter2.hero == null) {
            return;
        }
        for (int i3 = 0; i3 < 5; i3++) {
            Game.drawImageClipped(particleX[i3] - i, particleY[i3] - i2, 9, 9, particleType[i3] * 9, particleFrame * 9, frameImages[11], graphics);
            if (!Game.isFrozen) {
                particleType[i3] = particleType[i3] + 1;
                // After its fifth frame a particle respawns at frame 0 around currentRole.
                if (particleType[i3] >= 5) {
                    resetParticle(i3, currentRole.x, currentRole.y);
                }
            }
        }
        if (!Game.isFrozen) {
            loadIndex++;
            // The effect ends after more than 100 unfrozen frames; frozen frames neither animate
            // nor count.
            if (loadIndex > 100) {
                isFirstRun = false;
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
        if (!isPlayerDead && bannerMode != 0) {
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
                    // bannerState to 3.
                    if (bannerHeight < 0) {
                        bannerMode = 0;
                        bannerState = 3;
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

    public static void setTextSpeed(int i, boolean z) {
        stepDelay = i;
        isLoaded = z;
    }

    public static void startDialog(int i) {
        // Both guards only log and return, leaving the dialogue state untouched.
        if (dialogLines3 == null || dialogSpeakers == null) {
            System.out.println("\u65e0\u5bf9\u8bdd\u8d44\u6e90!!!");
        } else if (i < 0 || i >= dialogCount) {
            System.out.println("\u5bf9\u8bdd\u4e8b\u4ef6ID\u8d8a\u754c!!!");
        } else {
            dialogIndex = i;
            // Event i covers lines dialogStarts[i] to dialogStarts[i+1] - 1, so dialogStarts needs
            // dialogCount + 1 entries; with starts {0, 3, 7}, event 1 shows lines 3 to 6.
            charCount = dialogStarts[i];
            dialogCurrent = charCount;
            charLimit = dialogStarts[i + 1] - 1;
            showDialogLine(charCount);
        }
    }

    public static void advanceText() {
        // Moves forward one page of animTarget lines; when isLoaded the reveal restarts from
        // character 0.
        blinkRate += animTarget;
        if (isLoaded) {
            keyHead = 0;
        }


        // emoteIndex becomes the character count of the page that starts at line blinkRate, taken
        // as the difference of two line offsets.
        emoteIndex = keyBuffer[blinkRate + animTarget] - keyBuffer[blinkRate];
        emoteTimer = emoteY;
        // Once the page start passes the last line, the next dialogue line of the event is shown.
        if (blinkRate > lastCharIndex) {
            nextLine();
        }

    }

    public static void nextLine() {
        dialogCurrent++;
        if (dialogCurrent > charLimit) {
            resetPopup();
        } else {
            showDialogLine(dialogCurrent);
        }
    }

    // Splits the text into lines no wider than the given width; line start offsets go into keyBuffer.
    public static int wrapText(String str, int i) {
        if (str == null) {
            return 0;
        }
        char charAt;
        int length = str.length();
        int i2 = 0;
        int i3 = 1;
        int i4 = 0;
        int i5 = 32;
        while (str.charAt(length - i3) == '\n') {
            i3++;
        }


        // keyBuffer[0] is always 0 and the last entry is the text length, so a return value n uses
        // n + 1 entries; offsets {0, 14, 27} for a 27-character text return 2.
        keyBuffer[i4] = (short) 0;
        i4++;
        while (i3 < length) {


            charAt = str.charAt(i3);
            i2 += charWidth(charAt);
            if (i2 > i || charAt == '\n') {
                if (attackerSide == 2) {
                    // In word mode a break inside a word steps back to the non-letter before it,
                    // so the whole word starts the next line.
                    if (Game.isLetter(charAt) && Game.isLetter(str.charAt(i3 - 1))) {
                        int i6 = 2;
                        while (Game.isLetter(str.charAt(i3 - i6))) {
                            i6++;
                        }
                        i3 -= i6;
                    } else if (charAt == ',' || charAt == '.') {
                        i3++;
                    }
                } else if (charAt != '\n') {
                    // The overflowing character is scanned again with the width reset, so it
                    // counts toward the new line.
                    i3--;
                }
                // In states 3 and 4 the newline is cut out of Game.textBlob and scanning continues
                // on that string, so there str must be Game.textBlob or the offsets will not match
                // it.
                if (charAt == '\n' && (gameState == (byte) 4 || gameState == (byte) 3)) {
                    Game.textBlob = new StringBuffer().append(Game.textBlob.substring(0, i3)).append(Game.textBlob.substring(i3 + 1)).toString();
                    str = Game.textBlob;
                    length = str.length();
                }
                keyBuffer[i4] = (short) i3;
                i4++;
                i2 = 0;
            }

            i3++;
        }
        keyBuffer[i4] = (short) length;
        return i4;
    }

    public static void showDialogLine(int i) {
        // A line outside the current event's range is logged and skipped with no state changed.
        if (i < charCount || i > charLimit) {
            System.out.println("talkerID \u8d8a\u754c!!!");
            return;
        }
        pendingCursor = -1;
        dialogTarget = null;
        setTextSpeed(defenseBonus, (int) dialogSpeakers[i] != 99);
        boolean z = dialogSpeakers[i] != (byte) 99;
        isLoaded = z;
        blinkRate = 0;
        String str = dialogLines3[i];
        // Text from "[" onward is not shown; the part between "[" and "]" becomes dialogTarget, so
        // "Go on[ab]" shows "Go on" with target "ab".
        int indexOf = str.indexOf("[");
        int indexOf2 = str.indexOf("]");
        if (indexOf >= 0 && indexOf2 > indexOf) {
            dialogTarget = str.substring(indexOf + 1, indexOf2);
            str = str.substring(0, indexOf);
        }
        int i2 = 0;
        lastCharIndex = wrapText(str, stepDelay) - 1;


        // Speaker code 99 clears isLoaded; such a line starts with keyHead at the full text length
        // instead of 0.
        if (isLoaded) {
            keyHead = 0;
        } else {
            keyHead = keyBuffer[lastCharIndex + 1];
        }


        // Characters from the current line start to the end of the text; offsets {0, 12, 20} with
        // blinkRate 0 give 20.
        emoteIndex = keyBuffer[lastCharIndex + 1] - keyBuffer[blinkRate];
        blinkTick = getEntryType();
        emoteY = 16768363;
        emoteTimer = emoteY;

        if (dialogTarget != null) {

            int parseTalkerId = parseTalkerId(dialogTarget);

            pendingCursor = parseTalkerId;

            // Type 6 anchors the panel on the first fighter, or on its battle-stat position when
            // that slot is empty (-1); type 1 uses the hero; any other type uses the default
            // point.
            if (blinkTick == 6) {
                if (Fighter2.fightSlots[0] == -1) {
                    setPanelOrigin(Fighter2.getBattleStat(0, 6, 2), Fighter2.getBattleStat(0, 8, 2));
                } else {
                    setPanelOrigin(Fighter2.fighters[0].x, Fighter2.fighters[0].y);
                }
            } else if (blinkTick == 1) {
                setPanelOrigin(Fighter2.hero.x, Fighter2.hero.y);
            } else {
                setPanelOrigin(defaultTalkX, defaultTalkY);
            }
        }

    }

}
