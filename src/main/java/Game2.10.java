import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Game2 extends Canvas implements Runnable
{
    public static byte gameState;
    public static byte battleState;
    private int runCounter;
    private int inputLatch;
    public int cursorX2;
    public int cursorY;
    public static int animationPhase;
    public Fighter2 currentRole;
    public static boolean firstEntry;

    public static int animFrame;
    public static int rowIndex;
    public static int coinCount;
    public static byte[] categoryIds;
    public static byte[] armorCodes;
    public static int gridCellH;
    public static int listCursor;
    public static int categoryCount;
    public static byte[] activeCategories;
    public static int firstRowY;
    public static int barX;
    public static int barY;
    public static int firstVisibleRow;
    public static boolean hasFilter;
    public static String[] floatTexts;
    public static int dialogCount;
    public static short[] dialogStarts;
    public static byte[] dialogSpeakers;
    public static String[] dialogLines3;
    public static Vector pendingEvents;
    public static Vector pendingMessages;
    public static int dialogCurrent;
    public static int blinkTick;
    public static int blinkRate;
    public static int lastCharIndex;

    public static short[] keyBuffer;
    public static int keyHead;
    public static int animTarget;
    public static int stepLimit;
    public static String[] emoteLabels;

    public static int emoteIndex;
    public static int emoteTimer;
    public static int emoteX;
    public static int emoteY;
    public static int emoteAlpha;
    public static int emoteStep;
    public static int emoteCount;
    public static int emoteMax;
    public static int emoteSpeed;
    public static int emoteDelay;
    public static short seedValue;
    public static byte lastKeyCode;
    public static String saveName;
    public static int saveScore2;
    public static int saveLevel2;
    public static int saveTime2;
    public static int textMode;
    private static String[] stringTable;
    private static byte[] data;
    private long lastTick;
    private static long startTime;
    private static MIDlet midletInstance;
    private Image offscreenImage;
    private byte fontSize = 2;
    private final byte[] bufferPool;
    private int bufferPos;
    private int bufferLen;
    private int bufferMark;
    private int bufferLimit;
    private int bufferStart;
    private int bufferEnd;
    private int bufferCap;
    private long bufferTime;
    private int bufferFlags;
    private byte[] bufferData;
    private int[] bufferIndex;
    private static int bufferSeed;
    private static long hashSeed3 = 19526L;
    private static int hashSeed14 = 2084609879;
    private static int hashSeed16 = -1738881721;

    private static int indexOfLabel(String label)
    {
        for(int index = 0; index < emoteLabels.length; index++)
        {
            if(label.equals(emoteLabels[index]))
            {
                return index;
            }
        }

        return -1;
    }

    public static void clampKeyHead()
    {
        // The first call jumps the reveal to emoteIndex; later calls advance the text.
        if(keyHead < emoteIndex)
        {
            keyHead = emoteIndex;
        } else
        {
            advanceText();
        }
    }

    public static int getIconIndex()
    {
        if(dialogCurrent >= 0 && dialogCurrent < dialogSpeakers.length)
        {
            return dialogSpeakers[dialogCurrent];
        } else
        {
            Game.logMessage((new StringBuffer()).append("getIconIndex() \u7D22\u5F15\u8D8A\u754C  m_curID= ").append(dialogCurrent).toString());
            return -1;
        }
    }

    public static int getBlinkTick()
    {
        return blinkTick;
    }

    public static void drawKeyText(Graphics graphics, int startX, int startY, int maxLines)
    {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setFont(Game.smallFont);
        graphics.setColor(emoteTimer);
        for(int index = 0; index < animTarget; index++)
        {
            int groupIndex = blinkRate + index;
            if(groupIndex > lastCharIndex)
            {
                continue;
            }
            // This is a typewriter reveal: the line start of group blinkRate plus keyHead
            // characters, clamped to each line's own start and end. Entry i+1 is the end of line
            // i, so keyBuffer needs lastCharIndex + 1 entries.
            int clampedEnd = keyBuffer[blinkRate] + keyHead;
            if(clampedEnd > keyBuffer[groupIndex + 1])
            {
                clampedEnd = keyBuffer[groupIndex + 1];
            } else
            if(clampedEnd < keyBuffer[groupIndex])
            {
                clampedEnd = keyBuffer[groupIndex];
            }
            if(clampedEnd > keyBuffer[groupIndex])
            {
                drawColorText(graphics, dialogLines3[dialogCurrent].substring(keyBuffer[groupIndex], clampedEnd), startX, startY);
            }
            startY += stepLimit;
        }

        // keyHead grows on every draw, revealing one more character per frame.
        keyHead++;
    }

    public static void drawColorText(Graphics graphics, String text, int startX, int startY)
    {
        int length = text.length();
        int drawX = startX;
        for(int index = 0; index < length; index++)
        {
            char currentChar = text.charAt(index);
            // Braces are never drawn; they switch colour, and the new colour stays set after the
            // call returns.
            if(currentChar == '{')
            {
                emoteX = graphics.getColor();
                emoteY = 65280;
                graphics.setColor(65280);
                continue;
            }
            if(currentChar == '}')
            {
                emoteX = graphics.getColor();
                emoteY = 16768363;
                graphics.setColor(16768363);
                continue;
            } else
            {
                graphics.drawChar(currentChar, drawX, startY, 20);
                drawX += Game.smallFont.charWidth(currentChar);
            }
        }

    }

    public static void loadDialog(String resourceName)
    {
        clearDialogData();
        try
        {
            DataInputStream stream = new DataInputStream(openResource(resourceName.getClass(), resourceName));
            // Layout: a short group count, then per group a short line count and that many UTF
            // lines. Each line starts with a 2-digit speaker id that Byte.parseByte must accept.
            dialogCount = stream.readShort();
            // There is one extra entry so group g spans dialogStarts[g] to dialogStarts[g+1]. For
            // example, groups of 3 and 2 lines give {0, 3, 5}.
            dialogStarts = new short[dialogCount + 1];
            int totalLines = 0;
            int groupOffset = 0;
            for(int groupIndex = 0; groupIndex < dialogCount; groupIndex++)
            {
                short count = stream.readShort();
                totalLines += count;
                // The short cast limits offsets to 32767 lines in total.
                short groupStart = (short)groupOffset;
                dialogStarts[groupIndex] = groupStart;
                groupOffset += count;
                for(int lineIndex = 0; lineIndex < count; lineIndex++)
                {
                    String lineText = stream.readUTF();
                    byte speakerId = Byte.parseByte(lineText.substring(0, 2));
                    pendingMessages.addElement(new Byte(speakerId));
                    String dialogText = lineText.substring(2, lineText.length());
                    pendingEvents.addElement(dialogText);
                }

            }

            int groupEnd = pendingEvents.size();
            dialogStarts[dialogCount] = (short)groupEnd;
            dialogLines3 = new String[groupEnd];
            dialogSpeakers = new byte[groupEnd];
            pendingEvents.copyInto(dialogLines3);
            for(int index = 0; index < groupEnd; index++)
            {
                dialogSpeakers[index] = ((Byte)pendingMessages.elementAt(index)).byteValue();
            }

            pendingEvents.removeAllElements();
            pendingMessages.removeAllElements();
        }
        catch(Exception exception)
        {
            System.out.println("loadDialog error!!!");
            exception.printStackTrace();
        }
    }

    public static void clearDialogData()
    {
        dialogLines3 = null;
        dialogSpeakers = null;
        dialogStarts = null;
        pendingEvents.removeAllElements();
        pendingMessages.removeAllElements();
        System.gc();
    }

    private static int charWidth(char c)
    {
        return Game.smallFont.charWidth(c);
    }

    public static void resetEmoteDefaults()
    {
        saveScore2 = 30;
        emoteMax = 40;
        emoteMax = 47;
    }

    public static void beginEmote(int emoteId, int statePtr)
    {
        resetEmoteDefaults();
        emoteAlpha = Game.smallFontHeight + 2;
        // Visible rows are the height between the top and bottom margins divided by row height.
        // For example, (320 - 94) / 14 = 16.
        emoteStep = (Game.screenHeight - (emoteMax << 1)) / emoteAlpha;
        lastKeyCode = (byte)emoteId;
        lastKeyCode = lastKeyCode;
        setState(statePtr);
        seedValue = 0;
        if(statePtr == 3)
        {
            setRowMode(0);
        } else
        if(statePtr == 4)
        {
            resetEmoteList();
        } else
        if(statePtr == 7)
        {
            setRowMode(2);
        } else
        if(statePtr != 8)
        {
            textMode = 0;
        }
    }

    public static void handleDialogEnd()
    {
        resetCursorPos();
        // State 5 is set directly with hasFilter instead of going through setState.
        if(lastKeyCode == 5)
        {
            gameState = lastKeyCode;
            hasFilter = true;
        } else
        {
            setState(lastKeyCode);
        }
    }

    public static void setRowMode(int modeValue)
    {
        seedValue = (byte)modeValue;
        String name = "";

        // Modes 0..2 pick title keys 51..53 and body keys 48..50. Any other mode leaves the body
        // empty.
        int key = seedValue + 51;
        switch(key)
        {
        case 51:
            name = Game.getNormalString(48);
            break;

        case 52:
            name = Game.getNormalString(49);
            break;

        case 53:
            name = Game.getNormalString(50);
            break;
        }
        saveName = Game.getNormalString(key);
        int rowWidth = (Game.screenWidth - (saveScore2 << 1)) - 10;
        Game.textBlob = name;
        Game.textCount = wrapText(name, rowWidth);
        saveLevel2 = Game.textCount;
        emoteCount = 0;
        emoteDelay = modeValue;
        emoteSpeed = emoteMax;
    }

    public static void drawEmotes(Graphics graphics)
    {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        Game.drawText(saveName, graphics, Game.screenWidth - Game.smallFont.stringWidth(saveName) >> 1, 4, 0xffffff, 20);
        saveTime2 = emoteSpeed;
        graphics.setClip(0, emoteMax, Game.screenWidth, emoteAlpha * emoteStep);
        for(int lineIndex = 0; lineIndex < saveLevel2; lineIndex++)
        {
            // Only lines touching the clip window are drawn, but every line still advances y so
            // positions stay aligned. emoteSpeed is the y of the first line.
            if(saveTime2 + emoteAlpha >= emoteMax && saveTime2 <= emoteMax + emoteAlpha * emoteStep)
            {
                Game.drawIndexedString(lineIndex, graphics, saveScore2, saveTime2, 0xffffff, 20);
                saveTime2 += emoteAlpha;
            } else
            {
                saveTime2 += emoteAlpha;
            }
        }

        if(hasMoreAbove())
        {
            drawArrow(graphics, 0, 0xb2a169, Game.halfScreenWidth, emoteMax - 10);
        }
        if(hasMoreBelow())
        {
            drawArrow(graphics, 1, 0xb2a169, Game.halfScreenWidth, emoteMax + emoteAlpha * emoteStep + 2);
        }
    }

    public static boolean hasMoreBelow()
    {
        return emoteSpeed + saveLevel2 * emoteAlpha > emoteMax + emoteAlpha * emoteStep;
    }

    public static boolean hasMoreAbove()
    {
        return emoteSpeed < emoteMax;
    }

    public static void scrollEmotesDown()
    {
        emoteSpeed -= 10;
        if(!hasMoreBelow())
        {
            // If the list was already at the top, it stays there. Otherwise the last line is
            // pinned to the bottom edge of the window.
            if(emoteSpeed + 10 == emoteMax)
            {
                emoteSpeed = emoteMax;
            } else
            {
                emoteSpeed = emoteMax + emoteAlpha * emoteStep - saveLevel2 * emoteAlpha;
            }
        }
    }

    public static void scrollEmotesUp()
    {
        emoteSpeed += 10;
        if(!hasMoreAbove())
        {
            emoteSpeed = emoteMax;
        }
    }

    public static void resetEmoteList()
    {
        String name = Game.getNormalString(10);
        int rowWidth = (Game.screenWidth - (saveScore2 << 1)) - 10;
        Game.textBlob = name;
        Game.textCount = wrapText(name, rowWidth);
        saveLevel2 = Game.textCount;
        emoteCount = 0;
        emoteSpeed = emoteMax;
        saveName = Game.getNormalString(9);
    }

    // RC4 key schedule
    private void initCipherState(byte[] keyBytes)
    {
        for(int iIndex = 0; iIndex < 256; iIndex++)
        {
            bufferPool[iIndex] = (byte)iIndex;
        }

        int jIndex = 0;
        for(int iIndex = 0; iIndex < 256; iIndex++)
        {
            // Masking after the sum keeps jIndex in 0..255 even though the bytes are
            // sign-extended. keyBytes must not be empty or the modulo throws.
            jIndex = jIndex + bufferPool[iIndex] + keyBytes[iIndex % keyBytes.length] & 0xff;
            byte tmp = bufferPool[iIndex];
            bufferPool[iIndex] = bufferPool[jIndex];
            bufferPool[jIndex] = tmp;
        }

        // Resetting both indices makes every new key start its keystream at the first byte.
        bufferPos = 0;
        bufferLen = 0;
    }

    private static final int hashString(String input)
    {
        byte[] dataBytes = input.getBytes();
        int hashValue = 147;
        try
        {
            // Bytes are hashed from last to first, and overflow simply wraps. For example, "A"
            // gives 147*147 ^ 65 = 21609 ^ 65 = 21544. An empty string gives 147.
            for(int dataIndex = dataBytes.length; dataIndex > 0;)
            {
                dataIndex--;
                hashValue = hashValue * 147 ^ dataBytes[dataIndex];
            }

        }
        catch(Exception exception) { }
        return hashValue;
    }

    public static long nowMillis()
    {
        if(bufferSeed >= 1)
        {
            return System.currentTimeMillis();
        } else
        {
            return 0L;
        }
    }

    public static InputStream openResource(Class owner, String resourceName)
    {
        // Until run has finished this returns null, so an early loadDialog fails on its first read
        // and only logs.
        if(bufferSeed >= 1)
        {
            if(owner != null)
            {
                return owner.getResourceAsStream(resourceName);
            }
            // A lookup without a class needs an absolute path.
            if(!resourceName.startsWith("/"))
            {
                resourceName = (new StringBuffer()).append("/").append(resourceName).toString();
            }
            return "".getClass().getResourceAsStream(resourceName);
        } else
        {
            return null;
        }
    }

    // Decodes a text by shifting each char down by one and xoring it with its position
    private String transformText(String inputText)
    {
        char[] chars = new char[inputText.length()];
        inputText.getChars(0, inputText.length(), chars, 0);
        int keyShift = (char)0;
        for(int index = 0; index < chars.length; index++)
        {
            chars[index] = (char)((chars[index] - 1) ^ keyShift++);
        }

        return new String(chars);
    }

    // RC4 keystream applied to a byte range
    private void cipherBlock(byte[] input, int inOffset, byte[] output, int outOffset, int length)
    {
        // State carries across calls in bufferPos/bufferLen, so one range split over several calls
        // gives the same bytes as a single call. Input and output may overlap at the same offset
        // because each byte is read before it is written.
        int posIndex = bufferPos;
        int lenIndex = bufferLen;
        for(int index = 0; index < length; index++)
        {
            posIndex = posIndex + 1 & 0xff;
            lenIndex = lenIndex + bufferPool[posIndex] & 0xff;
            byte tmp = bufferPool[posIndex];
            bufferPool[posIndex] = bufferPool[lenIndex];
            bufferPool[lenIndex] = tmp;
            // The index is masked because the sum of two signed bytes can be negative.
            output[outOffset + index] = (byte)(input[inOffset + index] ^ bufferPool[bufferPool[posIndex] + bufferPool[lenIndex] & 0xff]);
        }

        bufferPos = posIndex;
        bufferLen = lenIndex;
    }

    // SHA-1 initial state
    private final void resetDigest()
    {
        bufferMark = 0x67452301;
        bufferLimit = -271733879;
        bufferStart = -1732584194;
        bufferEnd = 271733878;
        bufferCap = 0;
        bufferTime = 0L;
        bufferFlags = 0;
        bufferCap = -1009589776;
        bufferData = new byte[64];
        bufferIndex = new int[80];
    }

    private static void writeInt32BE(byte[] output, int offset, int value)
    {
        output[offset] = (byte)(value >>> 24);
        output[offset + 1] = (byte)(value >>> 16);
        output[offset + 2] = (byte)(value >>> 8);
        output[offset + 3] = (byte)value;
    }

    // SHA-1 compression of one 64-byte block
    private void processBlock(byte[] block, int offset)
    {
        int[] w = bufferIndex;
        int i = 0;
        while (i < 16) {
            // The top byte needs no mask because the shift by 24 discards the sign-extension bits.
            w[i] = (block[offset] << 24) |
                   ((block[offset + 1] & 0xFF) << 16) |
                   ((block[offset + 2] & 0xFF) << 8) |
                   (block[offset + 3] & 0xFF);
            i++;
            offset += 4;
        }

        i = 16;
        while (i < 80) {
            int val = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (val << 1) | (val >>> 31);
            i++;
        }

        int a = bufferMark;
        int b = bufferLimit;
        int c = bufferStart;
        int d = bufferEnd;
        int e = bufferCap;

        i = 0;
        while (i < 20) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + w[i] + 1518500249;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }

        while (i < 40) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[i] + 1859775393;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }

        while (i < 60) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[i] + -1894007588;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }

        while (i < 80) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[i] + -899497514;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }

        bufferMark += a;
        bufferLimit += b;
        bufferStart += c;
        bufferEnd += d;
        bufferCap += e;

        // This counts message bits: 64 bytes * 8 = 512 per block.
        bufferTime += 512L;
    }

    private final void finishDigest(byte[] output, int offset)
    {
        byte[] buffer = bufferData;
        if(buffer != null)
        {
            int idx = bufferFlags;
            // The bit length is the full blocks plus the buffered bytes * 8. For example, 70 bytes
            // gives 512 + 6*8 = 560.
            long lengthBits = bufferTime + (idx << 3);
            buffer[idx++] = -128;
            // After the 0x80 byte, more than 56 used bytes leaves no room for the 8-byte length,
            // so an extra padded block is compressed first. At exactly 56 the length still fits.
            if(idx > 56)
            {
                while(idx < 64)
                {
                    buffer[idx++] = 0;
                }
                processBlock(buffer, 0);
                idx = 0;
            }
            while(idx < 56)
            {
                buffer[idx++] = 0;
            }
            writeInt32BE(buffer, 56, (int)(lengthBits >> 32));
            writeInt32BE(buffer, 60, (int)lengthBits);
            processBlock(buffer, 0);
            // After this, repeat calls only re-emit the stored words without padding again. Any
            // further update needs resetDigest.
            bufferData = null;
            bufferIndex = null;
        }
        writeInt32BE(output, offset, bufferMark);
        writeInt32BE(output, offset + 4, bufferLimit);
        writeInt32BE(output, offset + 8, bufferStart);
        writeInt32BE(output, offset + 12, bufferEnd);
        writeInt32BE(output, offset + 16, bufferCap);
    }

    private final byte[] digestBytes()
    {
        byte[] digest = new byte[20];
        finishDigest(digest, 0);
        return digest;
    }

    private final void updateDigest(byte[] input, int offset, int length)
    {
        // A partial buffer is filled first. If it is still short, length is below 64, so the loop
        // is skipped and the bytes are appended.
        if(bufferFlags > 0)
        {
            int remaining = 64 - bufferFlags;
            if(length >= remaining)
            {
                System.arraycopy(input, offset, bufferData, bufferFlags, remaining);
                processBlock(bufferData, 0);
                bufferFlags = 0;
                offset += remaining;
                length -= remaining;
            }
        }
        while(length >= 64)
        {
            processBlock(input, offset);
            offset += 64;
            length -= 64;
        }
        // Here bufferFlags + length is always below 64.
        System.arraycopy(input, offset, bufferData, bufferFlags, length);
        bufferFlags += length;
    }

    public static Displayable getCurrentDisplayable()
    {
        // Until run has finished, this returns null even when a screen is current.
        if(Display.getDisplay(midletInstance).getCurrent() == null)
        {
            return null;
        } else
        {
            return bufferSeed < 1 ? null : Display.getDisplay(midletInstance).getCurrent();
        }
    }

    private void incrementSeed()
    {
        bufferSeed++;
    }

    private static int readInt32BE(byte[] data, int offset)
    {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    // Checks the header byte, decrypts with a digest-derived key and verifies the trailing digest
    private byte[] decryptData(byte[] keyBytes, byte[] encryptedData)
    {
        // Input layout: byte 0 must equal fontSize (2), bytes 1..7 are a plain header, and the
        // rest is encrypted. Once decrypted it holds a 4-byte size, a 4-byte -1, the payload and a
        // 20-byte digest at the end. 36 = 8 + 8 + 20 is the smallest valid input. For example,
        // length 100 gives 92 decrypted bytes, the digest at decrypted[72..91] and a 64-byte
        // payload.
        int length = encryptedData.length;
        if(length < 36 || encryptedData[0] != fontSize)
        {
            throw new IllegalArgumentException();
        } else
        {
            // Each digest pass must begin with resetDigest, because finishDigest nulls bufferData
            // and bufferIndex and a later updateDigest would throw.
            resetDigest();
            updateDigest(encryptedData, 1, 7);
            updateDigest(keyBytes, 0, keyBytes.length);
            // The cipher key is the 20-byte digest of header bytes 1..7 followed by keyBytes, so
            // any change to the header also changes the keystream.
            initCipherState(digestBytes());
            byte[] decrypted = new byte[length - 8];
            cipherBlock(encryptedData, 8, decrypted, 0, length - 8);
            resetDigest();
            updateDigest(encryptedData, 0, 8);
            // The check covers the 8 plain header bytes plus the decrypted bytes before the
            // trailing digest: (length - 8) - 20 = length - 28.
            updateDigest(decrypted, 0, length - 28);
            byte[] digest = digestBytes();
            boolean matches = true;
            for(int i = 0; i < 20; i++)
            {
                if(digest[i] != decrypted[length - 28 + i])
                {
                    matches = false;
                    break;
                }
            }

            if(!matches)
            {
                throw new IllegalArgumentException();
            }
            int recordSize = readInt32BE(decrypted, 0);
            int magic = readInt32BE(decrypted, 4);
            // The result is sized by the stored size, not by the payload. If the stored size is
            // below length - 36, the copy throws; if it is above, the tail stays zero.
            byte[] result = new byte[recordSize];
            if(magic != -1)
            {
                throw new IllegalArgumentException();
            } else
            {
                System.arraycopy(decrypted, 8, result, 0, length - 36);
                return result;
            }
        }
    }

    private byte[] loadEncryptedData()
    {
        try
        {
            byte[] key = new byte[16];
            // Each transformed half must yield exactly 8 bytes. A shorter one makes the copy
            // throw, and the method then returns null.
            byte[] part1 = transformText("36a;5d3d").getBytes();
            System.arraycopy(part1, 0, key, 0, 8);
            byte[] part2 = transformText("1ed;be?1").getBytes();
            System.arraycopy(part2, 0, key, 8, 8);
            return decryptData(key, data);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    private void loadResources()
    {
        try
        {
            data = loadEncryptedData();
            int offset = 0;
            for(int index = 0; index < stringTable.length; index++)
            {
                // Each entry is a big-endian int stored as decimal text. The image starts at byte
                // 80, so at most 80 / 4 = 20 entries fit before it, matching the 20 entries paint
                // transforms.
                stringTable[index] = (new StringBuffer()).append("").append((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff).toString();
                offset += 4;
            }

            offscreenImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if(offscreenImage == null)
            {
                midletInstance.notifyDestroyed();
            }
        }
        catch(Exception e)
        {
            data = null;
            midletInstance.notifyDestroyed();
        }
    }

    private static final void DrawEffect(Graphics graphics, String text, int x, int y)
    {
        // Drawing black at four one-pixel offsets, then white on top, outlines the text.
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(0xffffff);
        graphics.drawString(text, x, y, 20);
    }

    public void cycleCanvas() throws Exception
    {
        ((MainMIDlet)midletInstance).releaseCanvas();
        ((MainMIDlet)midletInstance).resumeCanvas();
    }

    public Game2(MIDlet simple, int dt)
    {
		// bufferPool must exist before loadResources runs the cipher, and midletInstance before
		// it, since a failure calls notifyDestroyed.
		bufferPool = new byte[256];
		inputLatch = 64;
		lastTick = 2048L;
		startTime = 0L;
		runCounter = 0;
		midletInstance = simple;
		loadResources();
		setFullScreenMode(true);
		Display.getDisplay(midletInstance).setCurrent(this);
    }

    private void tick()
    {
    }

    public void run()
    {
        // Simulated time advances by inputLatch (64) per frame, and only while shown. 2048 / 64 =
        // 32 frames of at least 64 ms each. After that startTime stays at 2048, which the hash
        // checks subtract.
        while(startTime < lastTick)
        {
            if(isShown())
            {
                long frameStart = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                long elapsed = System.currentTimeMillis() - frameStart;
                int sleepTime = (int)elapsed;
                if(sleepTime < inputLatch)
                {
                    try
                    {
                        Thread.sleep(inputLatch - sleepTime);
                    }
                    catch(Exception e) { }
                    startTime += inputLatch;
                    continue;
                }
                startTime += inputLatch;
            }
        }
        // Once bufferSeed reaches 1, nowMillis, openResource and getCurrentDisplayable start
        // returning real values and paint stops drawing the splash.
        incrementSeed();
        try
        {
            cycleCanvas();
        }
        catch(Exception e) { }
    }

    public void startThread()
    {
        Thread thread = new Thread(this);
        thread.start();
    }

    public void paint(Graphics graphics)
    {
        if(bufferSeed < 1)
        {
            if(runCounter < 20)
            {
                // One entry is transformed per frame, and only until 20 are done, so each is
                // changed exactly once.
                stringTable[runCounter] = transformText(stringTable[runCounter]);
                runCounter++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);
            if(offscreenImage != null)
            {
                graphics.drawImage(offscreenImage, getWidth() / -2, getHeight() / -2, 3);
            }

            return;
        }
    }

    public static boolean hashMatch3()
    {
        // This returns true when the hash minus startTime differs from the stored value. The same
        // rule holds for the checks on entries 14 and 16.
        return hashSeed3 != (long)hashString(stringTable[3]) - startTime;
    }

    public static boolean hashMatch14()
    {
        return hashSeed14 != hashString(stringTable[14]) - startTime;
    }

    public static boolean hashMatch16()
    {
        return hashSeed16 != hashString(stringTable[16]) - startTime;
    }

}
