import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game2 extends Canvas implements Runnable
{
    public static Game game;
    public static Graphics screenGraphics;
    public static byte battleState;
    public static int gameMode;
    public static int previousMode;
    public static int viewWidth;
    public static int viewHeight;
    public static int frameCounter2;
    public Image[] frameImages;
    public static short[] glyphWidths;
    public static short[] heightTable;
    public static String[] messageLines;
    public static int tickCount;
    public Image backgroundImage2;
    public Image backBuffer;
    public static int pressedKey;
    public static int releasedKey;
    public int animFrame;
    public static int[] rowValues;
    public static int[] columnValues;
    public static int[] extraValues;
    public static long lastTickTime;
    public static boolean inBattle;
    public static int[] flagValues;
    public static int hoveredItem;
    public static int selectedIndex;
    public int scrollOffset;
    public static int offsetY;
    public static int baseValue;
    public static int fadeLevel;
    public static int stageIndex;
    public static int heroIndex;
    public static int itemIndex;
    public static int noticeTimer;
    public static int buttonH;
    public static int infoY;
    public static int menuLeft;
    public static int cursorX;
    public static int borderWidth;
    public static int killCount;
    public static int coinCount;
    public static final byte[] categoryIds;
    public static int listCursor;
    public static int categoryCount;
    public static byte[] activeCategories;
    public static int[] scrollDelta;
    public static boolean canContinue;
    public static boolean hasDetailPane;
    public int[] dialogDelays;
    public int panelLeft;
    public int panelTop;
    public int panelRight;
    public static boolean hasCursorMove;
    public int detailX;
    public int detailY;
    public int detailBottom;
    public int detailHeight;
    public static int gridCols;
    public static int bannerTimer2;
    public static int infoX;
    public static int infoY2;
    public static int infoWidth;
    public static int infoHeight;
    public static int contentY;
    public static int hintWidth;
    public static int gridX;
    public static int mapSeed;
    public static int cellSlotWidth;
    public static int stageWidth;
    public static int iconCount;
    public static int marginX;
    public static int margin;
    public static int iconStartX;
    public static final int[] borderColors;
    public static final byte[] fontMap;
    public int iconWidth;
    public static int headerHeight;
    public static int headerY;
    public static int expBarWidth;
    public static int footerY;
    public static int itemSlots;
    public static byte[] dialogBuffer;
    public static int itemTotal;
    public static int lineStep;
    public static int maxVisibleLines;
    public static int categoryIndex;
    public static int cursorIndex2;
    public static int menuVisibleBottom;
    public static int menuCount2;
    public static byte[] compressedData;
    public static int popupBoxHeight;
    public static int popupBoxTop;
    public static int detailY2;
    public static int currentCategory;
    public static boolean menuLocked;
    public static int categoryTotal;
    public static int castMode;
    public static final int[] difficultyBase;
    public static int dodgeRate;
    public static int gold;
    public static String captionText;
    public static int[] assetSizes;
    public static byte[][] slotAssignments;
    public static byte[][] enemyDefs;
    public static int[] enemyStats;
    public static int[][] dataTable;
    public static int recordIndex;
    public static byte lastInputKey;
    public static final byte[] keyMapLeft;
    public static final byte[] keyMapRight;
    public static final byte[] keyMapFire;
    public static final byte[] keyMapMenu;
    public static final byte[] keyMapBack;
    public static final byte[] confirmLabels;

    public void drawCappedBar(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x + 2, y + 2, w - 4, h - 4);
        g.setColor(196655);
        g.fillRect(x, y, w, h);
        // The clip is inset 2 px on every side, so the fill and the bottom tiles never cover the
        // frame edge. Tiles stop one cap-width short, and the cap is right-aligned at x + w. The
        // clip stays set on return, so callers must reset it.
        for(int i = 0; i < w - backgroundImage2.getWidth(); i += backBuffer.getWidth()){ g.drawImage(backBuffer, x + i, (y + h) - 4, 36); }
        g.drawImage(backgroundImage2, x + w, (y + h) - 4, 40);
    }

    public void drawTiledBar(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x + 2, y + 2, w - 4, h - 4);
        g.setColor(196655);
        g.fillRect(x, y, w, h);
        // Tiles run the full width with no end cap. The last tile may extend past x + w, but the
        // inset clip hides it.
        for(int i = 0; i < w; i += backBuffer.getWidth()){ g.drawImage(backBuffer, x + i, (y + h) - 4, 36); }
    }

    /**
     * Lays out the list box and the caption strip below it, and records their geometry in fields
     * that paintMenu reads every frame.
     */
    public void layoutPanel(Graphics g, int x, int y)
    {
        infoX = x;
        infoY2 = y;
        infoWidth = Game.screenWidth - (x << 1);
        // Keeps 70 px free at the bottom of the screen for the caption strip and the gold line.
        infoHeight = (Game.screenHeight - 70) - y;
        drawFrame(g, 0, x, y, infoWidth, infoHeight);
        detailX = (x + infoWidth) + 5;
        // The scroll bar sits 5 px right of the box but never starts less than 19 px from the
        // screen's right edge.
        if(detailX > Game.screenWidth - 19) detailX = Game.screenWidth - 19;
        detailY = y;
        detailBottom = detailY + infoHeight;
        detailHeight = infoHeight;
        int i = marginX + Game.screenWidth / 20;
        // infoWidth is overwritten here with the narrower strip width. Code after this point,
        // including paintMenu's row count via infoHeight, sees the strip values.
        infoWidth = Game.screenWidth - (i << 1);
        contentY = detailBottom + 8;
        drawTiledBar(g, i, contentY, infoWidth, 30);
        drawFrameBg(g, 1, i, contentY, infoWidth, 30, false);
        hasDetailPane = true;
        // With pos 0 and total 1 this only matters when canContinue is set, where it draws the
        // bar's track.
        drawScrollBar(g, detailX, detailY, detailHeight, 0, 1);
    }

    public void paintHeader(Graphics g)
    {
        drawTabContent(g);
        layoutPanel(g, marginX + 12 - 4, borderWidth + 20);
    }

    public void paintFooter(Graphics g)
    {
        drawTabContent(g);
        layoutPanel(g, marginX + 12 - 4, borderWidth + 20);
    }

    public void paintInfoPanel(Graphics g)
    {
        drawTabContent(g);
        drawFrame(g, 0, buttonH, infoY, menuLeft, cursorX);
    }

    public void paintCellGrid(Graphics g)
    {
        activeCategories = categoryIds;
        // The last entry of categoryIds is not counted as a row.
        categoryCount = categoryIds.length - 1;
        String s = Game.getNormalString(categoryIds[0]);
        // Every cell is as wide as the first label plus 28 px, and hintWidth centres that width
        // horizontally.
        mapSeed = Game.smallFont.stringWidth(s) + 28;
        hintWidth = Game.screenWidth - mapSeed >> 1;
        cellSlotWidth = Game.largeFontHeight + 8;
        // Rows that fit vertically, capped at categoryCount. gridX centres the stack on the screen
        // height.
        stageWidth = (Game.screenHeight - (margin * 2) - 20) / (cellSlotWidth + 2);
        stageWidth = stageWidth < categoryCount ? stageWidth : categoryCount;
        gridX = (Game.screenHeight - (stageWidth * (cellSlotWidth + 2))) >> 1;
        int i = gridX;
        for(int j = 0; j < stageWidth; j++)
        {
            drawFrame(g, 2, hintWidth, i, mapSeed, cellSlotWidth);
            i += cellSlotWidth + 2;
        }
    }

    public void paintTopIcons(Graphics g)
    {
        short w = glyphWidths[2];
        int i = getUnitWidth(1);
        // As many icons as fit between two unit-1 margins, centred on halfScreenWidth. For
        // example, width 240, margin 10 and icon 20 gives 11 icons starting at 10.
        iconCount = (Game.screenWidth - (i << 1)) / w;
        iconStartX = Game.halfScreenWidth - ((iconCount * w) >> 1);
        for(int j = 0; j < iconCount; j++)
        {
            Game.drawImageClipped(iconStartX + j * w, 0, w, 27, 0, 0, frameImages[2], g);
            resetClip(g);
        }
    }

    public void drawFrame(Graphics g, int type, int x, int y, int w, int h)
    {
        drawFrameBg(g, type, x, y, w, h, true);
    }

    public void drawFrameBg(Graphics g, int type, int x, int y, int w, int h, boolean drawBg)
    {
        // frameImages[0] holds three corner styles side by side. type picks the column, so type
        // must be 0..2.
        int i = glyphWidths[0] / 3;
        short h2 = heightTable[0];
        int j = type * i;
        if(drawBg)
        {
            drawCappedBar(g, x, y, w, h);
        }
        resetClip(g);
        // The straight edges start and end k px from each corner so the corner images cover the
        // joins. Type 1 uses a fixed 10.
        int k = type == 1 ? 10 : i;
        g.setColor(0);
        g.drawLine(x + k, y, (x + w) - k, y);
        g.drawLine(x + k, (y + h) - 1, (x + w) - k, (y + h) - 1);
        g.drawLine(x, y + k, x, (y + h) - k);
        g.drawLine((x + w) - 1, y + k, (x + w) - 1, (y + h) - k);
        // One rounded rectangle per border colour, each 1 px further in than the last.
        for(int l = 0; l < borderColors.length; l++)
        {
            g.setColor(borderColors[l]);
            g.drawRoundRect((x + 1) + l, (y + 1) + l, (w - 3) - l * 2, (h - 3) - l * 2, 3, 3);
        }
        Game.drawTransformedImage(x, y, i, h2, j, 0, frameImages[0], g, 1);
        Game.drawTransformedImage(((x + w) - i), y, i, h2, j, 0, frameImages[0], g, 0);
        Game.drawTransformedImage(x, ((y + h) - h2), i, h2, j, 0, frameImages[0], g, 4);
        Game.drawTransformedImage(((x + w) - i), ((y + h) - h2), i, h2, j, 0, frameImages[0], g, 2);
    }

    public void drawGauge(Graphics g, int type, int x, int y, int h, int val, int maxVal)
    {
        // A non-positive maximum draws nothing, which also avoids dividing by zero below.
        if(maxVal <= 0) return;
        int i = type == 0 ? 0 : 80;
        int j = type == 0 ? 66 : 99;
        int k = 19;
        Game.drawImageClipped(x, y, 19, 19, 0, i, frameImages[23], g);
        Game.drawImageClipped(x, ((y + h) - 13), 19, 13, 0, j, frameImages[23], g);
        Game.drawImageClipped(x, y + 19, 19, ((h - 19) - 13), 0, k, frameImages[23], g);
        int i2 = 19;
        int j2 = type == 0 ? 0 : 56;
        int i1 = y + 19;
        int j1 = ((y + h) - 13) + 2;
        // The fill height is proportional to val over the track between the caps, and it grows
        // upward from j1. For example, h = 60 gives a 30 px track, so val 5 of 10 fills 15 px. val
        // is not clamped to maxVal.
        int k1 = val * (j1 - i1) / maxVal;
        Game.drawImageClipped(x + 6, j1 - k1, 7, k1, i2, j2, frameImages[23], g);
    }

    public void drawNameBanner(Graphics g, int index, int x, int y)
    {
        // The banner sheet holds four names side by side, so index must be 0..3.
        if(index < 0 || index > 3) { Game.logMessage(("GamePlay drawUIName(): index越界" + index)); return; }
        int w = glyphWidths[14] / 4;
        Game.drawImageClipped(x + ((getUnitWidth(0) - w) >> 1), y + getUnitHeight(0), w, heightTable[14], w * index, 0, frameImages[14], g);
    }

    public void drawUnitIcon(Graphics g, int index, int x, int y, int anchor)
    {
        // fontMap holds four bytes per unit: width, height, source x and source y. The check
        // rejects any index whose whole record is not inside the table.
        int i = index << 2;
        if(i < 0 || i + 3 >= fontMap.length)
        {
            Game.logMessage(("GamePlaye drawUIUnit() 错误索引: " + i));
            return;
        }
        Game.drawTransformedImage(x, y, fontMap[i], fontMap[i + 1], fontMap[i + 2], fontMap[i + 3], frameImages[3], g, anchor);
    }

    public int getUnitWidth(int index)
    {
        int i = index << 2;
        if(i < 0 || i + 3 >= fontMap.length)
        {
            Game.logMessage(("GamePlaye getUnitW() 错误索引: " + i));
            return 0;
        }
        return fontMap[i];
    }

    public int getUnitHeight(int index)
    {
        int i = index << 2;
        if(i < 0 || i + 3 >= fontMap.length)
        {
            Game.logMessage(("GamePlaye getUnitW() 错误索引: " + i));
            return 0;
        }
        return fontMap[i + 1];
    }

    public void drawScrollBar(Graphics g, int x, int y, int h, int pos, int total)
    {
        if(canContinue)
        {
            // (h - 26) is rounded to the nearest multiple of 10 for the 10 px middle tiles. For
            // example, h = 83 gives 57, rounded to 60, so the track can overrun or fall short of h
            // by up to 4 px.
            int i = (h - 26) % 10 < 5 ? 0 : 10;
            int j = (h - 26) / 10 * 10 + i;
            int k = j + 26;
            for(int l = 0; l < j; l += 10) Game.drawImageClipped(x, y + 13 + l, glyphWidths[4], 10, 0, 13, frameImages[4], g);
            Game.drawImageClipped(x, y, glyphWidths[4], 13, 0, 0, frameImages[4], g);
            // The bottom cap is the 13 px top cap drawn with transform 2.
            Game.drawTransformedImage(x, (y + k) - 13, glyphWidths[4], 13, 0, 0, frameImages[4], g, 2);
        }
        else drawUnitIcon(g, 7, x + 2, y + 10 + ((pos * (h - 20 - getUnitHeight(7))) / (total > 1 ? total - 1 : 1)), 0);
    }

    public void drawSlotIcon(Graphics g, int index, int x, int y)
    {
        // The slot icon width is computed on first use; sheet 21 holds four icons.
        if(iconWidth == 0) iconWidth = glyphWidths[21] / 4;
        Game.drawImageClipped(x, y, iconWidth, heightTable[21], iconWidth * index, 0, frameImages[21], g);
    }

    public void paintMenu()
    {
        // While canContinue is set, the static frame is built once into the camera cache. After
        // that, every frame blits the cache and draws only the parts that change. openShop sets
        // the flag to force a rebuild.
        Graphics g = canContinue ? Camera.cacheGraphics : screenGraphics;
        if(canContinue)
        {
            headerHeight = Game.largeFontHeight + 6;
            headerY = headerHeight;
            footerY = Game.screenHeight - headerY - 27 + 6;
            expBarWidth = Game.screenWidth - 10;
            resetClip(g);
            g.setColor(2837592);
            g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            drawFrame(g, 1, 5, 0, expBarWidth, headerHeight);
            tileImageVertical(g, 5, headerY, expBarWidth, footerY);
            drawFrameBg(g, 0, 5, headerY, expBarWidth, footerY, false);
            // This is the left edge of three tab cells centred on the screen: half the screen
            // width minus 1.5 cell widths.
            gridCols = Game.halfScreenWidth - glyphWidths[2] - (glyphWidths[2] >> 1);
            bannerTimer2 = headerY + 6;
            int i = heightTable[2] - 27;
            for(int j = 0; j < 3; j++) Game.drawImageClipped(gridCols + j * glyphWidths[2], bannerTimer2, glyphWidths[2], i, 0, 27, frameImages[2], g);
            // Stores the x of the left and right arrows and their shared y for the per-frame arrow
            // drawing below.
            dialogDelays[0] = gridCols - getUnitWidth(1) - 2;
            dialogDelays[1] = gridCols + glyphWidths[2] * 3 + 2;
            dialogDelays[2] = bannerTimer2 + ((i - getUnitHeight(1)) / 2);
            hasCursorMove = true;
            lineStep = bannerTimer2 + i + 6;
            layoutPanel(g, 10, lineStep);
            drawScrollBar(g, detailX, detailY, detailHeight, listCursor, itemTotal);
            canContinue = false;
        }
        Game.drawImageAt(Camera.cacheImage, 0, 0, 20, screenGraphics);
        menuVisibleBottom = clampScroll(categoryIndex, 3, categoryTotal);
        int k = gridCols;
        int i1 = heightTable[26] >> 1;
        int l = glyphWidths[26] / 7;
        for(int j1 = menuVisibleBottom; j1 < menuVisibleBottom + 3; j1++)
        {
            int k1 = j1 == categoryIndex ? 0 : 1;
            int l1 = currentCategory * 3 + j1;
            // Sheet 26 has 7 columns and two rows. The column is currentCategory * 3 + tab, and
            // row 0 is used for the selected tab.
            Game.drawImageClipped(k + ((glyphWidths[2] - l) / 2), bannerTimer2 + ((heightTable[2] - 27 - i1) >> 1), l, i1, l * l1, i1 * k1, frameImages[26], screenGraphics);
            k += glyphWidths[2];
        }
        if(hasCursorMove)
        {
            // The arrows move 1 px outward on every other frame. scrollDelta[1] is zeroed after
            // one frame, so a tab change shows for a single frame.
            int i2 = frameCounter2 % 2;
            drawArrows(screenGraphics, dialogDelays[0] - i2, dialogDelays[1] + i2, dialogDelays[2], scrollDelta[1]);
            if(scrollDelta[1] != 0) scrollDelta[1] = 0;
        }
        resetClip(screenGraphics);
        // 展示金币
        Game.drawText((Game.getNormalString(73) + gold), screenGraphics, Game.halfScreenWidth, (Game.screenHeight - Game.smallFontHeight - 4), 65280, 17);
        Game.drawText(Game.getNormalString(keyMapRight[castMode]), screenGraphics, Game.halfScreenWidth, 4, 16777215, 17);
        // Rows that fit in the box, minus one for the header line.
        maxVisibleLines = (infoHeight - 10) / (Game.smallFontHeight + 2) - 1;
        int j2 = clampScroll(listCursor, maxVisibleLines, itemTotal);
        detailY2 = lineStep + 6;
        int k2 = detailY2;
        int l2 = 18;
        int i3 = Game.halfScreenWidth + 30;
        int j3 = Game.screenWidth - 10 - glyphWidths[4] + 8;
        Game.drawText((Game.getNormalString(56) + "/" + Game.getNormalString(57) + "/" + Game.getNormalString(58)), screenGraphics, l2 + 6, k2, 11706729, 20);
        k2 += Game.smallFontHeight + 4;
        for(int i = j2; i < j2 + maxVisibleLines && i < itemTotal; i++)
        {
            int k3 = i == listCursor ? 16777215 : 11706729;
            Game.drawText(Fighter.getNameByType(currentCategory, dialogBuffer[i]), screenGraphics, l2, k2, k3, 20);
            int l3 = Fighter.getEquipValue(currentCategory, dialogBuffer[i]);
            if(l3 > 0)
            {
                // In castMode 1 the shown price is 25% of the value, matching the refund in
                // buyItem.
                if(castMode == 1) l3 = l3 * 25 / 100;
                Game.drawText(l3 + "", screenGraphics, i3, k2, k3, 17);
            }
            Game.drawText((assetSizes[i] > 0 ? "" + assetSizes[i] : "-"), screenGraphics, j3 - 2, k2, k3, 24);
            k2 += Game.smallFontHeight + 2;
        }
        drawToast(28, contentY, Game.screenWidth - 56);
        drawScrollBar(screenGraphics, detailX, detailY, detailHeight, listCursor, itemTotal);
        // itemSlots 1 overlays the two-option confirm box on the list.
        if(itemSlots == 1)
        {
            popupBoxHeight = (Game.smallFontHeight << 1) + 40;
            popupBoxTop = Game.screenHeight - popupBoxHeight >> 1;
            drawFrame(screenGraphics, 2, Game.screenWidth - 120 >> 1, popupBoxTop, 120, popupBoxHeight);
            resetClip(screenGraphics);
            for(int i2 = 0; i2 < 2; i2++)
            {
                int color = i2 == cursorIndex2 ? 16777215 : 11706729;
                Game.drawText(Game.getNormalString(keyMapBack[i2]), screenGraphics, Game.halfScreenWidth, (popupBoxTop + 8 + (Game.largeFontHeight + 2) * i2), color, 17);
            }
        }
    }

    private static void setMenuKind(int kind)
    {
        menuCount2 = kind;
        cursorIndex2 = 0;
        // The popup title is entry 3 of the chosen table, and entries 0..2 are its three options.
        popupBoxHeight = Game.smallFontHeight * 4 + 50;
        popupBoxTop = Game.screenHeight - popupBoxHeight >> 1;
        switch(kind)
        {
            case 1: compressedData = keyMapRight; break;
            case 2: compressedData = keyMapFire; break;
            case 3: compressedData = keyMapMenu; break;
            case 4: compressedData = confirmLabels; break;
        }
        pushCursorPos(-1, 1);
    }

    private void paintPopup()
    {
        if(menuCount2 == 0) return;
        drawFrame(screenGraphics, 2, Game.screenWidth - 120 >> 1, popupBoxTop, 120, popupBoxHeight);
        resetClip(screenGraphics);
        Game.drawText(Game.getNormalString(compressedData[3]), screenGraphics, Game.halfScreenWidth, (popupBoxTop + 8), 65280, 17);
        for(int i = 0; i < 3; i++)
        {
            int i2 = i == cursorIndex2 ? 16777215 : 11706729;
            Game.drawText(Game.getNormalString(compressedData[i]), screenGraphics, Game.halfScreenWidth, popupBoxTop + 10 + (Game.largeFontHeight + 2) * (i + 1), i2, 17);
        }
    }

    // 加载可装备的列表
    public void loadItemList(int type)
    {
        itemTotal = 0;
        int i = 0;
        // type2 values below 3 are matched against item kinds, and higher values against weapon
        // kind + 3.
        int type2= currentCategory * 3 + type;
        if(castMode == 0)
        {
            // castMode 0 lists every catalogue entry of the kind with its owned quantity, which is
            // 0 when none is held. castMode 1 lists only entries held in row currentCategory.
            assetSizes = new int[Fighter.itemCount];
            if(type2 < 3)
            {
                for(int j = 0; j < Fighter.itemCount; j++)
                {
                    if(Fighter.getItemInfoValue2(j, 0) == type2)
                    {
                            dialogBuffer[itemTotal] = (byte)j;
                            assetSizes[itemTotal] = findSlotQuantity(currentCategory, j);
                            itemTotal++;
                    }
                }
            }

            else
            {
                assetSizes = new int[Fighter.weaponCount];
                for(int j = 0; j < Fighter.weaponCount; j++)
                {
                    if(Fighter.getWeaponInfoValue(j, 0) + 3 == type2)
                    {
                        dialogBuffer[itemTotal] = (byte)j;
                        assetSizes[itemTotal] = findSlotQuantity(currentCategory, j);
                        itemTotal++;
                    }
                }
            }
        }
        else
        {
            int total = enemyStats[currentCategory];
            // If nothing is held, a 40-entry array is still allocated.
            assetSizes = new int[total <= 0 ? 40 : total];
            int j = 0;
            for(int k = 0; k < total; k++)
            {
                byte byte0 = enemyDefs[currentCategory][k];
                int idx = type2 < 3 ? Fighter.getItemInfoValue2(byte0, 0) : Fighter.getWeaponInfoValue(byte0, 0) + 3;
                // Category 1 also skips an entry when countSlotsOf(id) is not below its held
                // quantity, or once j reaches that quantity.
                if((currentCategory != 1 || countSlotsOf(byte0) < dataTable[currentCategory][k] && j < dataTable[currentCategory][k]) &&
                        idx == type2)
                {
                    dialogBuffer[itemTotal] = byte0;
                    assetSizes[itemTotal] = dataTable[currentCategory][k];

                    itemTotal++;
                    j++;
                }
            }
        }
        // The cursor always returns to the top. With an empty list the caption is cleared instead
        // of shown.
        listCursor = 0;
        if(itemTotal > 0) showCaption(currentCategory, dialogBuffer[listCursor], 28);
        else captionText = "";
    }

    public static int countSlotsOf(int id)
    {
        int i = 0;
        // Counts matches over the whole 4×4 assignment grid.
        for(int j = 0; j < 4; j++) for(int k = 0; k < 4; k++) if(slotAssignments[j][k] == id) i++;

        return i;
    }

    public static int findSlotQuantity(int category, int id)
    {
        int i = 0;
        // Returns the quantity of the first match, or 0 when the id is not held in that row.
        for(int j = 0; j < enemyStats[category]; j++) if(enemyDefs[category][j] == id) { i = dataTable[category][j]; break; }

        return i;
    }

    public void openShop(int type, int mode)
    {
        // A second open while the menu is up is ignored until exitMenu clears menuLocked.
        if(menuLocked) return;
        menuLocked = true;
        canContinue = true;
        categoryIndex = 0;
        // Shop type 0 has 3 tabs and any other type has 4. paintMenu always draws three of them.
        categoryTotal = type == 0 ? 3 : 4;
        currentCategory = type;  //  当前商店的类型
        castMode = mode;
        loadItemList(categoryIndex);
        pushCursorPos(-1, 1);
    }

    public void exitMenu()
    {
        menuLocked = false;
        Camera.refreshView();
        resetCursorPos();
        if(isNumKey(battleState) == false) pushCursorPos(-1, 3);
        else updateFighterInfo(dodgeRate);
        // Key state is cleared last, after the mode has been switched.
        Game.clearKeyState();
    }

    public void setViewMode(int mode)
    {
        itemSlots = mode;
        cursorIndex2 = 0;
    }

    private static void openCategoryMenu(int category)
    {
        currentCategory = category;
        setMenuKind(1);
    }

    public int getUnlockCost()
    {
        int level = Fighter2.formationSize;
        // There is a minimum of one: formation size 0 or 1 costs 50, and size 3 costs 150.
        level = level < 1 ? 1 : level;
        return level * 50;
    }


    public void handleMenuKeys()
    {
        if(Game.isKeyPressed(4))
        {
            // Moves the cursor back through options 0..2, wrapping from 0 to 2. The next key wraps
            // forward.
            cursorIndex2 = cursorIndex2 == 0 ? 2 : cursorIndex2 - 1;
        }
        else if(Game.isKeyPressed(8))
        {
            cursorIndex2 = (cursorIndex2 + 1) % 3;
        }
        else if(Game.isKeyPressed(16))
        {
            switch(menuCount2)
            {
                case 1:
                    if(cursorIndex2 < 2) openShop(currentCategory, cursorIndex2);
                    break;

                case 2:
                    if(cursorIndex2 == 0){
                        // pendingHeroAction must be at least 51 and stay inside difficultyBase and
                        // keyMapLeft. Gold is deducted only when it covers the price.
                        int i1 = Fighter2.pendingHeroAction-51;
                        if (gold >= difficultyBase[i1]){
                            gold -= difficultyBase[i1];
                            beginScene(Game.getNormalString(keyMapLeft[i1]), Fighter2.pendingHeroAction);
                        }
                        else{
                            showCenterMessage(60);
                        }
                    } break;
                case 3:
                    if(cursorIndex2 == 0)
                    {
                        int unlockCost = getUnlockCost();
                        if (gold >= unlockCost){
                            beginScene(Game.getNormalString(59), Fighter2.pendingHeroAction);
                            // The pending action is read into beginScene before it is cleared.
                            Fighter2.pendingHeroAction = -1;
                            gold -= unlockCost;
                        }
                        else{
                            showCenterMessage(60);
                        }

                    } break;
                case 4:
                    if(cursorIndex2 == 0)
                    {
                        recordIndex = hoveredItem;
                        Game.logMessage(("recordFlag: " + lastInputKey + " ,recordIndex: " + recordIndex));
                        saveSlot(recordIndex);
                        setMenuMode(0);
                    } break;
            }
            // Every confirm closes the popup, whichever option was chosen. Outside battle the
            // pending action is dropped too.
            pushCursorPos(killCount, coinCount);
            menuCount2 = 0;
            if(!inBattle) Fighter2.pendingHeroAction = -1;
        }
        else if(Game.isKeyPressed(64))
        {
            pushCursorPos(killCount, coinCount);
            if(!inBattle) Fighter2.pendingHeroAction = -1;
            menuCount2 = 0;
        }
    }

    public void handleViewKeys()
    {
        switch(itemSlots)
        {
            case 0:
                if(Game.isKeyPressed(1))
                {
                    categoryIndex = categoryIndex == 0 ? categoryTotal - 1 : categoryIndex - 1;    //选中当前的tab
                    loadItemList(categoryIndex);
                    scrollDelta[1] = -1;
                    break;
                }
                else if(Game.isKeyPressed(2))
                {
                    categoryIndex = (categoryIndex + 1) % categoryTotal;
                    loadItemList(categoryIndex);
                    scrollDelta[1] = 1;
                    break;
                }
                else if(Game.isKeyPressed(8))
                {
                    if(itemTotal > 0)
                    {
                        // Both directions wrap. The itemTotal > 0 guard keeps the modulo and the
                        // caption lookup off an empty list.
                        listCursor = (listCursor + 1) % itemTotal;
                        showCaption(currentCategory, dialogBuffer[listCursor], 28);
                    }
                    break;
                }
                else if(Game.isKeyPressed(4))
                {
                    if(itemTotal > 0)
                    {
                        listCursor = listCursor == 0 ? itemTotal - 1 : listCursor - 1;
                        showCaption(currentCategory, dialogBuffer[listCursor], 28);
                    }
                    break;
                }
                else if(Game.isKeyPressed(48))
                {
                    if(Fighter.getEquipValue(currentCategory,dialogBuffer[listCursor]) > 0)setViewMode(1);
                    else showCenterMessage(23);
                    break;
                }
                else if(Game.isKeyPressed(64)) exitMenu();
                break;

            case 1:
                if(Game.isKeyPressed(12))
                {
                    // The confirm box has two options, and both keys toggle between them.
                    cursorIndex2 = (cursorIndex2 + 1) % 2;
                    break;
                }
                else if(Game.isKeyPressed(16))
                {
                    // Only option 0 acts: category 1 goes to useSkill, and the others buy or sell.
                    // Either way the view returns to the list.
                    if(cursorIndex2 == 0){
                            // 增减物品
                            if(currentCategory == 1)
                            {
                                useSkill();
                            }
                            else buyItem();
                    }
                    setViewMode(0);
                    break;
                }
                else if(Game.isKeyPressed(64)) setViewMode(0);
                break;
        }
    }

    private void buyItem()
    {
        byte index = dialogBuffer[listCursor];
        int price = Fighter.getEquipValue(currentCategory, index);
        if(castMode == 0)
        {
            if(gold >= price)
            {
                gold -= price;
                // Stock is kept in row 0 of enemyDefs, dataTable and enemyStats. addSlotCount
                // returns the new entry count.
                enemyStats[0] = addSlotCount(enemyDefs[0], dataTable[0], enemyStats[0], index);
                assetSizes[listCursor]++;
                showCenterMessage(61);
            }
            else showCenterMessage(60);
        }
        else
        {
            // The refund is 25% of the price with integer division, so a price of 30 refunds 7.
            // Selling needs the id to be present in row 0.
            int refund = price * 25 / 100;
            if(!containsByte(enemyDefs[0], enemyStats[0], index)) showCenterMessage(62);
            else
            {
                gold += refund;
                enemyStats[0] = removeSlotCount(enemyDefs[0], dataTable[0], enemyStats[0], index);
                assetSizes[listCursor]--;
                showCenterMessage(61);
            }
        }
    }


}
