/*
 * Loads a sprite definition from a stream and draws its animations from a sheet in
 * Game.frameImages. load reads, in order, the source rectangles of image parts, an optional byte
 * table, animations with their per-animation hit and collision boxes, and frames with their part
 * pairs, next sequence, motion bytes and delay, so the stream must follow this layout exactly.
 * drawAnimation places each part of one animation relative to a point, applying mirroring to both
 * its position and its transform code, and mapTransform turns that code into the flag passed to
 * Game.drawTransformedImage.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class FrameSet
{
    public int imageIndex;
    /**
     * Per frame, partCounts[f] pairs of shorts; getFramePart returns the first short of a pair.
     */
    public short frameParts[][];
    public byte partCounts[];
    public byte sequenceMotion[];
    public byte nextSequence[];
    /**
     * Per animation, four shorts per step: part index, transform code, x offset and y offset.
     */
    public short animations[][];
    public byte frameHitBoxes[];
    public byte frameCollisionBoxes[];
    /**
     * Four unsigned bytes per part, read by drawAnimation as source x, y, width and height in the
     * sheet.
     */
    public byte partSources[];
    public byte frameDelays[];
    public byte frameTable[][];

    /**
     * Reads the sprite data; the first 16-bit value and one leading byte per animation and per
     * frame are read and discarded. Exceptions from the reads propagate to the caller.
     */
    public void load(InputStream in) throws Exception
    {
        Game.readInt16(in);
        imageIndex = Game.readInt16(in);
        int partCount = Game.readInt16(in);
        partSources = new byte[partCount * 4];
        for(int i = 0; i < partCount; i++)
        {
            partSources[4 * i] = (byte) in.read();
            partSources[4 * i + 1] = (byte) in.read();
            partSources[4 * i + 2] = (byte) in.read();
            partSources[4 * i + 3] = (byte) in.read();
        }

        // A row count of zero leaves frameTable null.
        int tableRows = Game.readByte(in);
        if(tableRows > 0)
        {
            frameTable = new byte[tableRows][partCount];
            for(int r = 0; r < tableRows; r++)
                for(int c = 0; c < partCount; c++)
                    frameTable[r][c] = (byte) in.read();
        }

        int animCount = Game.readInt16(in);
        frameHitBoxes = new byte[animCount * 4];
        frameCollisionBoxes = new byte[animCount * 4];
        animations = new short[animCount][];

        for(int i = 0; i < animCount; i++)
        {
            Game.readByte(in);
            int frameStepCount = Game.readByte(in);
            animations[i] = new short[frameStepCount * 4];

            for(int j = 0; j < frameStepCount * 4; j++)
            {
                animations[i][j] = (short) Game.readInt16(in);
            }

            // Hit and collision boxes take four bytes each, stored at offset 4 * i for animation
            // i.
            Game.readBytes(in, frameHitBoxes, i << 2, 4);
            Game.readBytes(in, frameCollisionBoxes, i << 2, 4);
        }

        int frameCount = Game.readInt16(in);
        partCounts = new byte[frameCount];
        frameParts = new short[frameCount][];
        nextSequence = new byte[frameCount];
        sequenceMotion = new byte[frameCount * 4];
        frameDelays = new byte[frameCount];

        for(int f = 0; f < frameCount; f++)
        {
            Game.readByte(in);
            int sets = Game.readByte(in);
            // Each set is two shorts, so a frame with 3 sets stores 6 values.
            int totalParts = sets * 2;
            partCounts[f] = (byte) sets;
            frameParts[f] = new short[totalParts];

            for(int p = 0; p < totalParts; p++)
            {
                frameParts[f][p] = (short) Game.readInt16(in);
            }

            nextSequence[f] = (byte) Game.readByte(in);
            for(int k = 0; k < 4; k++)
            {
                sequenceMotion[f * 4 + k] = (byte) in.read();
            }

            frameDelays[f] = (byte) Game.readByte(in);
        }

    }

    /**
     * Returns the first short of pair partIndex in a frame as an unsigned value from 0 to 65535,
     * or -1 for an out-of-range index; partIndex 2 reads frameParts[frameIndex][4].
     */
    public int getFramePart(int frameIndex, int partIndex)
    {
        if(frameIndex < 0 || frameIndex >= partCounts.length)
            return -1;
        if(partIndex < 0 || partIndex >= partCounts[frameIndex])
            return -1;
        return frameParts[frameIndex][partIndex << 1] & 0xffff;
    }

    /**
     * Draws each step of one animation at (x, y) plus its offset, with the offset negated on a
     * mirrored axis. Mirroring swaps some transform codes and toggles bit 1 (horizontal) or bit 2
     * (vertical) in the rest, and the draw point is then moved back by the part's size on flipped
     * axes so the part covers the mirrored area: with x 100, offset 10 and a 20 px wide part,
     * horizontal mirroring draws it at 100 - 10 - 20 = 70, spanning 70 to 90.
     */
    public void drawAnimation(Graphics g, int x, int y, boolean horizontalMirror, boolean verticalMirror, int animIndex)
    {
        short entry[] = animations[animIndex];
        for(int i = 0; i < entry.length; i += 4)
        {
            int partOffset = (entry[i] & 0xff) << 2;
            int flipBits = entry[i + 1] & 0xff;
            int srcX = partSources[partOffset] & 0xff;
            int srcY = partSources[partOffset + 1] & 0xff;
            int srcW = partSources[partOffset + 2] & 0xff;
            int srcH = partSources[partOffset + 3] & 0xff;
            int drawX = x;
            int drawY = y;
            // mirroring the whole animation also remaps each part's own transform
            if(horizontalMirror)
            {
                drawX -= entry[i + 2];
                if(flipBits == 12)
                {
                    flipBits = 4;
                } else
                if(flipBits == 4)
                {
                    flipBits = 12;
                } else
                if(flipBits == 16)
                {
                    flipBits = 8;
                } else
                if(flipBits == 8)
                {
                    flipBits = 16;
                } else
                {
                    flipBits ^= 1;
                }
            } else
            {
                drawX += entry[i + 2];
            }
            if(verticalMirror)
            {
                drawY -= entry[i + 3];
                if(flipBits == 8)
                {
                    flipBits = 12;
                } else
                if(flipBits == 12)
                {
                    flipBits = 8;
                } else
                if(flipBits == 16)
                {
                    flipBits = 4;
                } else
                if(flipBits == 4)
                {
                    flipBits = 16;
                } else
                {
                    flipBits ^= 2;
                }
            } else
            {
                drawY += entry[i + 3];
            }
            // With bit 8 set, x is moved by the part's height and y by its width, so its extents
            // are treated as exchanged.
            if((flipBits & 8) != 0)
            {
                if((flipBits & 1) == 0)
                {
                    drawX -= srcH;
                }
                if((flipBits & 4) != 0)
                {
                    drawY -= srcW;
                }
                if((flipBits & 2) != 0)
                {
                    drawY -= srcW;
                }
            } else
            {
                if((flipBits & 1) != 0)
                {
                    drawX -= srcW;
                }
                if((flipBits & 2) != 0)
                {
                    drawY -= srcH;
                }
            }
            // Code 4 gets a further upward shift by the part's width.
            if(flipBits == 4)
            {
                drawY -= srcW;
            }
            int mappedFlag = mapTransform(flipBits);
            Game.drawTransformedImage(drawX, drawY, srcW, srcH, srcX, srcY, Game.frameImages[imageIndex], g, mappedFlag);
        }
    }

    /**
     * Translates a transform code to the flag for Game.drawTransformedImage: 1, 2 and 8 keep their
     * value, 3 gives 4, 4 gives 16, 16 gives 32, 12 gives 64, and any other code, 0 included,
     * gives 0.
     */
    public int mapTransform(int transform)
    {
        int drawFlags;
        switch(transform)
        {
        case 1:
            drawFlags = 1;
            break;

        case 2:
            drawFlags = 2;
            break;

        case 3:
            drawFlags = 4;
            break;

        case 4:
            drawFlags = 16;
            break;

        case 8:
            drawFlags = 8;
            break;

        case 16:
            drawFlags = 32;
            break;

        case 12:
            drawFlags = 64;
            break;

        default:
            drawFlags = 0;
            break;
        }
        return drawFlags;
    }

}
