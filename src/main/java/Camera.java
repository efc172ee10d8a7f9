/*
 * Draws a scrolling tile map through an off-screen cache image two tiles wider and taller than the
 * view, addressed with wrap-around so that scrolling only redraws newly exposed tiles.
 * configureView sizes the view and creates the buffers, loadMap reads the tile grid and sets the
 * scroll limits, and setFocus or refreshView fills the whole cache. Each frame updateCamera moves
 * viewX and viewY toward the focus fighter within the limits, and render draws the tile columns
 * and rows that came into view, then copies the cache to the screen. All of this state is static
 * and shared, so configureView must run before anything is drawn into the cache.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Camera
{
    /**
     * Tile size used for the cache layout and map drawing; loadMap overwrites it from the map
     * data.
     */
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int cellPixelWidth = 16;
    public static int cellPixelHeight = 16;
    /**
     * Index into Game.frameImages of the tile sheet; -1 means none, and createBuffers resets it to
     * that.
     */
    public static int sheetIndex = -1;
    public static int sheetColumns;
    public static int mapCols;
    public static int mapRows;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * Map tiles in row-major order, mapCols per row; each short packs the tile id, flip bits and
     * attribute bits that drawRegion and tileAtPixel read.
     */
    public static short tiles[];
    public static int gridCols;
    public static int gridRows;
    public static int gridSize;
    /**
     * Top-left pixel of the view in map coordinates; it can be negative when a small map is
     * centred.
     */
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Size of the cache image in tiles; tile (x, y) is stored at cell (x % cacheCols, y %
     * cacheRows).
     */
    private static int cacheCols;
    private static int cacheRows;
    public static int visibleCols;
    public static int visibleRows;
    /**
     * Tile range currently drawn into the cache, inclusive at both ends; render compares it with
     * the visible range to find what to draw.
     */
    private static int cacheLeft;
    private static int cacheTop;
    private static int cacheRight;
    private static int cacheBottom;
    /**
     * Visible tile range computed by render; tileAtPixel also writes tileLeft and tileTop.
     */
    public static int tileLeft;
    public static int tileTop;
    public static int tileRight;
    public static int tileBottom;
    /**
     * Wrapped pixel positions of the view's start and end inside the cache image, set by render.
     */
    public int offsetX;
    public int offsetXEnd;
    public int offsetY;
    public int offsetYEnd;
    public static boolean noWrapX;
    public static boolean noWrapY;
    private static Graphics screenGraphics = null;
    /**
     * Working values of the drawRegion loop, held in statics rather than locals.
     */
    public static int tileIndex;
    public static int cellScreenX;
    public static int cellScreenY;
    public static int tileId;
    public static int tileFlags;
    public static int sourceX;
    public static int sourceY;
    public static int tileX;
    public static int tileY;
    public static Fighter2 focus;
    /**
     * Scroll limits for viewX and viewY; resetBounds sets each maximum to map size minus view
     * size, so 40 columns of 16 px with a 240 px view gives 400.
     */
    public static int maxViewX;
    public static int minViewX;
    public static int maxViewY;
    public static int minViewY;
    public static int focusOffsetY;
    public static int targetX;
    public static int targetY;
    public static int scrollStep = 0;
    public static int prevViewX;
    public static int prevViewY;
    /**
     * Screen point where the focus fighter is placed: the horizontal centre, and a tenth of the
     * screen height below the vertical centre.
     */
    public static int focusScreenX = 0;
    public static int focusScreenY = 0;
    public static byte scrollStepX = 32;
    public static byte scrollStepY = 32;
    /**
     * Three x positions within the view at 4/11, 7/11 and 1/2 of its width; for a 240 px view they
     * are 87, 152 and 120.
     */
    public static int layoutBreaks[] = new int[3];

    /**
     * True when the last updateCamera call changed viewX or viewY.
     */
    public static boolean viewMoved;
    public static Image cacheImage;
    public static Image tileImage;
    public static Graphics cacheGraphics;
    public static Graphics tileGraphics;

    /**
     * Sizes the view to the screen, derives the cache size and recreates the buffers. For a 240 px
     * view with 16 px tiles, cacheCols is 240 / 16 + 2 = 17, so the cache is 272 px wide. render
     * only adds newly exposed tiles, so the whole cache is refilled only by refreshView or
     * setFocus.
     */
    public static void configureView()
    {
        viewWidth = Game.screenWidth;
        viewHeight = Game.screenHeight - 0;
        cacheCols = viewWidth / tileWidth + 2;
        cacheRows = viewHeight / tileHeight + 2;
        visibleCols = viewWidth / tileWidth + 2;
        visibleRows = viewHeight / tileHeight + 2;
        layoutBreaks[0] = (4 * viewWidth) / 11;
        layoutBreaks[1] = (7 * viewWidth) / 11;
        layoutBreaks[2] = viewWidth >> 1;
        focusOffsetY = (viewHeight >> 1) + 30;
        focusScreenX = Game.halfScreenWidth;
        focusScreenY = Game.halfScreenHeight + Game.screenHeight / 10;
        createBuffers();
    }

    /**
     * Creates the wrapping cache image and a one-tile scratch image used for flipped tiles;
     * resetting sheetIndex to -1 makes the next loadMap treat its sheet as new, so no earlier
     * sheet is released.
     */
    private static void createBuffers()
    {
        cacheImage = Image.createImage(cacheCols * tileWidth,
                cacheRows * tileHeight);
        cacheGraphics = cacheImage.getGraphics();
        tileImage = Image.createImage(tileWidth, tileHeight);
        tileGraphics = tileImage.getGraphics();
        sheetIndex = -1;
    }

    /**
     * Reads a map from the stream: one skipped byte, the tile sheet index, the column and row
     * counts, the tile width and height, then one 16-bit value per tile, row by row. The scroll
     * limits are recomputed and the focus cleared, so setFocus must be called before render will
     * draw.
     */
    public void loadMap(InputStream in)
    {
        Game.skipBytes(in, 1);
        int oldSheetIndex=sheetIndex;
        sheetIndex = Game.readInt16(in);
        // A different sheet replaces the old one, whose image slot is cleared so it can be
        // released; the range check skips the case of no previous sheet.
        if(sheetIndex!=oldSheetIndex && oldSheetIndex >=0 && oldSheetIndex < Game.frameImages.length)
        {
            Game.frameImages[oldSheetIndex]=null;
        }
        Game.ensureImageLoaded(sheetIndex);
        mapCols = Game.readInt16(in);
        mapRows = Game.readInt16(in);
        tileWidth = Game.readInt16(in);
        tileHeight = Game.readInt16(in);
        // Tiles per row of the sheet: a 256 px sheet of 16 px tiles gives 16, so tile id 35 is at
        // column 3, row 2.
        sheetColumns = Game.getImageWidth(sheetIndex) / tileWidth;
        int count = mapCols * mapRows;
        mapPixelWidth = mapCols * tileWidth;
        mapPixelHeight = mapRows * tileHeight;
        tiles = new short[count];

        for(int i = 0; i < count; i++)
        {
            tiles[i] = (short) Game.readInt16(in);
        }

        // The grid that tileAtPixel uses matches the tile map exactly.
        gridCols = mapCols;
        gridRows = mapRows;
        cellPixelWidth = tileWidth;
        cellPixelHeight = tileHeight;
        gridSize = gridCols * gridRows;
        resetBounds();
    }

    /**
     * Sets the scroll limits from the map and view sizes, moves the view to the origin and clears
     * focus, so the next setFocus with any fighter redraws the cache. A map smaller than the view
     * gives a negative maximum, and updateCamera centres such a map instead.
     */
    public void resetBounds()
    {
        maxViewX = mapCols * tileWidth - viewWidth;
        minViewX = 0;
        maxViewY = mapRows * tileHeight - viewHeight;
        minViewY = 0;
        viewX = 0;
        viewY = 0;
        focus = null;
    }

    /**
     * Brings the cache up to date for the current view, then copies it to the screen. On each axis
     * it draws only the tiles past the cached edge on the side the view moved toward, over the new
     * range of the other axis, and then stores the new range. Without a focus it draws nothing and
     * logs the level id.
     */
    public void render(Graphics g)
    {
        screenGraphics = g;
        if(focus == null)
        {
            System.out.println("error render: level" + Game2.levelId);
            return;
        }
        tileLeft = viewX / tileWidth;
        tileTop = viewY / tileHeight;
        tileRight = (viewX + viewWidth) / tileWidth;
        tileBottom = (viewY + viewHeight) / tileHeight;
        // Moving right draws columns cacheRight+1 to tileRight, and moving left draws tileLeft to
        // cacheLeft-1. With 16 px tiles and a 240 px view, viewX going from 96 to 112 moves
        // tileRight from 21 to 22, so only column 22 is drawn.
        if(tileLeft != cacheLeft || tileRight != cacheRight)
        {
            if(tileRight > cacheRight)
            {
                drawRegion(cacheRight + 1, tileTop, tileRight, tileBottom);
            } else
            if(tileLeft < cacheLeft)
            {
                drawRegion(tileLeft, tileTop, cacheLeft - 1, tileBottom);
            }
            cacheLeft = tileLeft;
            cacheRight = tileRight;
        }
        if(tileTop != cacheTop || tileBottom != cacheBottom)
        {
            if(tileBottom > cacheBottom)
            {
                drawRegion(tileLeft, cacheBottom + 1, tileRight, tileBottom);
            } else
            if(tileTop < cacheTop)
            {
                drawRegion(tileLeft, tileTop, tileRight, cacheTop - 1);
            }
            cacheTop = tileTop;
            cacheBottom = tileBottom;
        }
        // the cache image wraps around, so it is blitted in up to four pieces
        offsetX = viewX % (cacheCols * tileWidth);
        offsetY = viewY % (cacheRows * tileHeight);
        offsetXEnd = (viewX + viewWidth) % (cacheCols * tileWidth);
        offsetYEnd = (viewY + viewHeight) % (cacheRows * tileHeight);
        // noWrap means the view's span lies within one copy of the cache on that axis, so one
        // piece covers it.
        noWrapX = offsetX < offsetXEnd;
        noWrapY = offsetY < offsetYEnd;
        // The screen is cleared to black first, so any area the cache pieces leave uncovered stays
        // black.
        screenGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        if(noWrapX && noWrapY)
        {
            blitCache(offsetX, offsetY, viewWidth, viewHeight, 0, 0);
        } else
        if(noWrapY)
        {
            // Example: a 272 px cache with viewX 100 and a 240 px view gives offsetX 100 and
            // offsetXEnd 340 % 272 = 68, so the right 172 px of the cache go to screen x 0 and its
            // first 68 px to screen x 172.
            int firstWidth = cacheCols * tileWidth - offsetX;
            blitCache(offsetX, offsetY, firstWidth, viewHeight, 0, 0);
            blitCache(0, offsetY, offsetXEnd, viewHeight, firstWidth, 0);
        } else
        if(noWrapX)
        {
            int firstHeight = cacheRows * tileHeight - offsetY;
            blitCache(offsetX, offsetY, viewWidth, firstHeight, 0, 0);
            blitCache(offsetX, 0, viewWidth, offsetYEnd, 0, firstHeight);
        } else
        {
            // When both axes wrap, the cache's bottom-right, bottom-left, top-right and top-left
            // regions go to the screen's top-left, top-right, bottom-left and bottom-right.
            int leftWidth = cacheCols * tileWidth - offsetX;
            int topHeight = cacheRows * tileHeight - offsetY;
            blitCache(offsetX, offsetY, leftWidth, topHeight, 0, 0);
            blitCache(0, offsetY, offsetXEnd, topHeight, leftWidth, 0);
            blitCache(offsetX, 0, leftWidth, offsetYEnd, 0, topHeight);
            blitCache(0, 0, offsetXEnd, offsetYEnd, leftWidth, topHeight);
        }
    }

    /**
     * Returns the raw tile value at a tile coordinate, or -1 outside the map. The short is
     * sign-extended, so a value with bit 0x8000 set comes back negative, and callers mask the bits
     * they need.
     */
    public static int getTile(int x, int y)
    {
        if(y < 0 || y >= mapRows || x < 0 || x >= mapCols)
        {
            return -1;
        }
        return tiles[y * mapCols + x % mapCols];
    }

    /**
     * Draws the tiles of an inclusive tile rectangle into their wrapped cells of the cache,
     * skipping rows and columns outside the map, so callers may pass ranges past its edges. Tile
     * column 20 with 17 cache columns lands at cache x 3 * 16 = 48. It draws through the static
     * tileGraphics and cacheGraphics, so configureView must have run and a map must be loaded.
     */
    public static void drawRegion(int xStart, int yStart, int xEnd, int yEnd)
    {
        tileY = yStart;
        do
        {
            if(tileY > yEnd)
            {
                break;
            }
            if(tileY >= 0 && tileY < mapRows)
            {
                tileX = xStart;
                do
                {
                    if(tileX > xEnd)
                    {
                        break;
                    }
                    if(tileX >= 0 && tileX < mapCols)
                    {
                        tileIndex = getTile(tileX, tileY);
                        cellScreenX = tileX % cacheCols * tileWidth;
                        cellScreenY = tileY % cacheRows * tileHeight;
                        // low 9 bits hold the tile id (511 = empty), 0x4000 and 0x8000 the flips
                        tileId = tileIndex & 0x1ff;
                        if(tileId != 511)
                        {
                            tileFlags = 0;
                            // A plain tile is drawn straight from the sheet; a flipped one is
                            // first copied to the scratch image's origin, so the transform applies
                            // to that tile alone.
                            tileFlags = Game.getFlipCode((tileIndex & 0x4000) != 0, (tileIndex & 0x8000) != 0, false);
                            sourceX = tileId % sheetColumns * tileWidth;
                            sourceY = tileId / sheetColumns * tileHeight;
                            if(tileFlags == 0)
                            {
                                Game.drawTransformedImage(cellScreenX, cellScreenY, tileWidth, tileHeight, sourceX, sourceY, Game.frameImages[sheetIndex], cacheGraphics, tileFlags);
                            } else
                            {
                                tileGraphics.setClip(0, 0, tileWidth, tileHeight);
                                // Anchor 20 is Graphics.TOP | Graphics.LEFT; drawing the sheet at
                                // minus the tile's source position puts that tile at the scratch
                                // image's origin, inside its clip.
                                tileGraphics.drawImage(Game.frameImages[sheetIndex], 0 - sourceX, 0 - sourceY, 20);
                                Game.drawTransformedImage(cellScreenX, cellScreenY, tileWidth, tileHeight, 0, 0, tileImage, cacheGraphics, tileFlags);
                            }
                        } else
                        {
                            // An empty cell is filled black so that no tile from an earlier pass
                            // through the wrapped cell stays visible.
                            cacheGraphics.setClip(cellScreenX, cellScreenY, tileWidth, tileHeight);
                            cacheGraphics.setColor(0);
                            cacheGraphics.fillRect(cellScreenX, cellScreenY, tileWidth, tileHeight);
                        }
                    }
                    tileX++;
                } while(true);
            }
            tileY++;
        } while(true);
    }

    /**
     * Copies the cx by cy cache region starting at (sx, sy) to screen position (dx, dy): the clip
     * limits drawing to the destination, and the whole image is offset so the source point lands
     * there. It does nothing before render has stored the screen Graphics.
     */
    public void blitCache(int sx, int sy, int cx, int cy, int dx, int dy)
    {
        if(screenGraphics != null)
        {
            screenGraphics.setClip(dx, dy, cx, cy);
            screenGraphics.drawImage(cacheImage, dx - sx, dy - sy, 20);
        }
    }

    /**
     * Moves the view toward the focus fighter, placed at focusScreenX and focusScreenY, clamped to
     * the scroll limits; fight levels leave the view alone. With smooth set, each axis moves a
     * quarter of the remaining gap, at most 32 px: a 200 px gap moves 32, a 10 px gap moves 2, and
     * a gap under 4 px moves 0, so the view can rest up to 3 px short.
     */
    public static void updateCamera(boolean smooth)
    {
        if(Game2.isFightLevel(Game2.levelId))
        {
            return;
        }
        if(focus == null)
        {
            targetX = minViewX;
            targetY = minViewY;
        } else
        {
            targetX = focus.x - focusScreenX;
            targetY = focus.y - focusScreenY;
            if(smooth)
            {
                scrollStep = 0;
                if(targetX < viewX)
                {
                    // The shift binds after the subtraction, so this is (viewX - targetX) / 4 for
                    // a positive gap.
                    scrollStep = viewX - targetX >> 2;
                    scrollStep = scrollStep <= 32 ? scrollStep : 32;
                    targetX = viewX - scrollStep;
                } else
                if(targetX > viewX)
                {
                    scrollStep = targetX - viewX >> 2;
                    scrollStep = scrollStep <= 32 ? scrollStep : 32;
                    targetX = viewX + scrollStep;
                }
                if(targetY < viewY)
                {
                    scrollStep = viewY - targetY >> 2;
                    scrollStep = scrollStep <= 32 ? scrollStep : 32;
                    targetY = viewY - scrollStep;
                } else
                if(targetY > viewY)
                {
                    scrollStep = targetY - viewY >> 2;
                    scrollStep = scrollStep <= 32 ? scrollStep : 32;
                    targetY = viewY + scrollStep;
                }
            }
            // Clamping comes after smoothing, so it bounds the real new view position.
            if(targetX < minViewX)
            {
                targetX = minViewX;
            } else
            if(targetX > maxViewX)
            {
                targetX = maxViewX;
            }
            if(targetY < minViewY)
            {
                targetY = minViewY;
            } else
            if(targetY > maxViewY)
            {
                targetY = maxViewY;
            }
            prevViewX = viewX;
            prevViewY = viewY;
            viewX = targetX;
            viewY = targetY;
            // A map no wider than the screen is centred instead: 160 px of map on a 240 px screen
            // gives viewX = -40, a 40 px black margin on each side.
            if(mapPixelWidth <= Game.screenWidth)
            {
                viewX = mapPixelWidth - Game.screenWidth >> 1;
            }
            if(mapPixelHeight <= Game.screenHeight)
            {
                if(Game2.inBattle)
                {
                    // In battle, a short map is offset vertically by -Game2.headerHeight instead
                    // of being centred.
                    viewY = -Game2.headerHeight;
                } else
                {
                    viewY = mapPixelHeight - Game.screenHeight >> 1;
                }
            }
            // Compares against the positions saved before this update, centring included.
            viewMoved = prevViewX != viewX || prevViewY != viewY;
        }
    }

    /**
     * Changes the followed fighter and, unless it is already the focus, scrolls or snaps the view,
     * then redraws the whole visible range into a cleared cache.
     */
    public static void setFocus(Fighter2 value, boolean smooth)
    {
        if(focus == value)
        {
            return;
        }
        focus = value;
        updateCamera(smooth);
        if(focus != null)
        {
            cacheLeft = viewX / tileWidth;
        }
        cacheTop = viewY / tileHeight;
        cacheRight = (viewX + viewWidth) / tileWidth;
        cacheBottom = (viewY + viewHeight) / tileHeight;
        clearCache();
        drawRegion(cacheLeft, cacheTop, cacheRight, cacheBottom);
    }

    /**
     * Does the same full redraw as setFocus, without changing the focus or moving the view.
     */
    public static void refreshView()
    {
        cacheLeft = viewX / tileWidth;
        cacheTop = viewY / tileHeight;
        cacheRight = (viewX + viewWidth) / tileWidth;
        cacheBottom = (viewY + viewHeight) / tileHeight;
        clearCache();
        drawRegion(cacheLeft, cacheTop, cacheRight, cacheBottom);
    }

    /**
     * Fills the whole cache black, resetting the clip first because drawRegion leaves it narrowed
     * to a single cell.
     */
    public static void clearCache()
    {
        cacheGraphics.setClip(0, 0, cacheImage.getWidth(),
                cacheImage.getHeight());
        cacheGraphics.setColor(0);
        cacheGraphics.fillRect(0, 0, cacheImage.getWidth(),
                cacheImage.getHeight());
    }

    /**
     * Returns the attribute bits of the tile under a map pixel, a value from 0 to 31, or -1 when
     * the computed index is outside the grid. Pixel (40, 35) with 16 px cells is tile (2, 2),
     * index 2 * gridCols + 2. It overwrites the shared tileLeft and tileTop.
     */
    public static int tileAtPixel(int pixelX, int pixelY)
    {
        tileLeft = pixelX / cellPixelWidth;
        tileTop = pixelY / cellPixelHeight;
        tileIndex = tileTop * gridCols + tileLeft % gridCols;
        if(tileIndex < 0 || tileIndex >= gridSize)
            return -1;
        // bits 9-13 of a tile hold its attribute
        return (tiles[tileIndex] & 0x3E00) >> 9;
    }

}
