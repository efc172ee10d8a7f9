import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game2 extends Canvas implements Runnable {
	
	public static byte gameState; // 界面状态
	
	/** 主类引用 */
	public static Game engine;
	
	/** 主绘图组件 */
	public static Graphics screenGraphics;
	
	public static byte battleState;
	
	public static int frameCounter;
	
	public static int menuCount;
	
	public static int canvasWidth;
	
	public static int canvasHeight;
	
	/** 闪烁控制 */
	public static int frameCounter2;
	
	public Image frameImages[];
	
	public static short glyphWidths[];
	
	public static short heightTable[];
	
	/** 界面图片 */
	public static Image backgroundImage;
	
	public static final String imageNamesByStage[][];
	
	public static int centerX;
	
	public Image backgroundImage2;
	
	public Image backBuffer;
	
	public static int selectedItem;
	
	public static int menuIndex;
	
	public int tickValue;
	
	public static int[] effectX;
	
	public static int cursorIndex3;
	
	public static int animationPhase;
	
	public static boolean inBattle;
	
	public static int lastEvent;
	
	public static int pageIndex;
	
	public static int gold2;
	
	public static int hoveredItem;
	
	public static int cursorRow;
	
	public static int stateValue;
	
	public static int stateParam;
	
	public static int layoutTop;
	
	public static int layoutBottom;
	
	public static int layoutLeft;
	
	public static int layoutRight;
	
	public static int layoutFlags;
	
	public static byte heroSlot;
	
	public static int sliderPos2;
	
	public static int sliderPos;
	
	public static int buttonW;
	
	public static int infoY;
	
	public static int cellHeightX;
	
	public static int cursorBlink;
	
	public static int titleState;
	
	public static int lineHeight;
	
	public static int animFrame;
	
	private static final byte[] mainMenuData;
	
	public static final byte[] categoryIds;
	
	public static final byte[] pageDataB;
	
	public static final byte[] pageDataC;
	
	public static final byte[] armorCodes;
	
	public static int rowHeight;
	
	public static int listCursor;
	
	public static int categoryCount;
	
	public static byte[] activeCategories;
	
	public static int firstRowY;
	
	public static int[] damageBonusList;
	
	public static boolean doubleDamage;
	
	public static int barX;
	
	public static int barY;
	
	public static int firstVisibleRow;
	
	public static int attackTimer;
	
	public static int hurtTimer;
	
	public static int healTimer;
	
	public static boolean gameOver;
	
	public static int animStep2;
	
	public static int[] statValues;
	
	public static int[] scrollDelta;
	
	public int infoX2;
	
	public int infoY3;
	
	public static boolean canContinue;
	
	public static boolean hasDetailPane;
	
	public static int fadeTimer;
	
	public static int stepCount;
	
	public static int bannerTimer;
	
	public static int bannerDelay;
	
	public static boolean hasFilter;
	
	public static int exitCode;
	
	public static int activeSlot;
	
	public int[] dialogSpeeds;
	
	public int[] dialogDelays;
	
	public int cursorIndex;
	
	public int cursorMax;
	
	public int cursorMin;
	
	public int dragOffsetX;
	
	public int dragOffsetY;
	
	public int dropTargetX;
	
	public int dropTargetY;
	
	public int leftColumnY;
	
	public int popupTop;
	
	public int itemCursor;
	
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
	
	public static int infoY2Height;
	
	public static int contentY;
	
	public static int hintWidth;
	
	public static int gridX;
	
	public static int cellSlotWidth;
	
	public static int stageWidth;
	
	public static int iconCount;
	
	public static int marginX;
	
	public static int margin;
	
	public static int iconStartX;
	
	public int hudX;
	
	public int hudY;
	
	public int iconWidth;
	
	public static int[] levelTable;
	
	public static int[] attackValues;
	
	public static int[] attackMaxValues;
	
	public static int[] curMp;
	
	public static int[] defenseMaxValues;
	
	public static int[] expTable;
	
	public static int gold;
	
	public static String captionText;
	
	public static int captionX;
	
	public static int captionWidth;
	
	public static int mapLoadState;
	
	public int detailTextX;
	
	public int detailTextY;
	
	public static String[] assetNames;
	
	public static byte[] assetFlags;
	
	public static int assetLoaded;
	
	public static byte[][] slotAssignments;
	
	public static byte[][] enemyDefs;
	
	public static int[] enemyStats;
	
	public static int[][] dataTable;
	
	public static byte[] dialogCodes;
	
	public static boolean dialogActive;
	
	public static int dialogIndex3;
	
	public static int dialogWidth3;
	
	public static int dialogHeight2;
	
	private static boolean decryptReady;
	
	public static String pageText;
	
	public static final byte[] keyMapUp;
	
	public static byte difficultyCodes;
	
	public static final byte[] difficultyCodes2;
	
	public static final String[] languageNames;
	
	
	private static void drawSelectionMarks(int leftIdx, int rightIdx) {
		// Marks are only drawn while input is enabled; -1 leaves that side blank.
		if (!Game.inputEnabled) {
			return;
		}
		// The mark's frame is picked from a horizontal strip, lineHeight px per index.
		if (leftIdx != -1)
			Game.drawImageClipped(0, Game.screenHeight - animFrame,
					lineHeight, animFrame, lineHeight * leftIdx, 0,
					backgroundImage, screenGraphics);
		if (rightIdx != -1)
			Game.drawImageClipped(Game.screenWidth - lineHeight,
					Game.screenHeight - animFrame, lineHeight, animFrame,
					lineHeight * rightIdx, 0, backgroundImage, screenGraphics);
	}
	
	public static void showPage(byte aByte1[]) {
		// Reopening the page already shown is ignored.
		if (doubleDamage && aByte1 == activeCategories)
			return;
		if (!Game.inputEnabled)
			Game.inputEnabled = true;
		Game.clearKeyState();
		showPageLayout();
		// The last byte of a page array is the id of its title string, so it is not counted as a
		// row.
		categoryCount = aByte1.length - 1;
		listCursor = 0;
		if (aByte1 == mainMenuData) {
			titleState = 0;
			if (!SoundPlayer.isSoundPlaying(0))
				queueAction(0, -1);
		} else if (aByte1 == categoryIds)
			pushCursorPos(0, 1);
		else if (aByte1 == pageDataB) {
			listCursor = decryptReady ? 0 : 1;
			pushCursorPos(0, 1);
		} else if (aByte1 == difficultyCodes2) {
			listCursor = difficultyCodes;
			pushCursorPos(0, -1);
		} else if (aByte1 == pageDataC || aByte1 == armorCodes)
			pushCursorPos(0, 1);
		// Visible rows are what fits in barX less one row, capped at the entry count; e.g. barX
		// 160 with rowHeight 20 fits 7, so a 4-entry page shows 4, centred by starting (4 >> 1) *
		// 20 = 40 px above mid-screen.
		barY = Math.min(barX / rowHeight - 1, categoryCount);
		firstRowY = Game.halfScreenHeight - (barY >> 1) * rowHeight;
		// The main menu always shows 3 rows anchored to the bottom of the screen.
		if (aByte1 == mainMenuData) {
			barY = 3;
			firstRowY = Game.screenHeight - barY * rowHeight;
		}
		if (gameState == 5)
			lockInput();
		// listCursor must already hold its final value here, because the first visible row is
		// derived from it.
		firstVisibleRow = clampScroll(listCursor, barY, categoryCount);
		int i = firstRowY;
		for (int j = 0; j < categoryCount; j++) {
			// Row y positions are filled from the first visible row, so the array must hold at
			// least categoryCount entries and is read back as index minus firstVisibleRow.
			damageBonusList[j] = i;
			i += rowHeight;
		}

		// This flag stops the same page from being laid out twice in a row; it is cleared again
		// for categoryIds so that page can always be reopened.
		doubleDamage = true;
		activeCategories = aByte1;
		if (activeCategories != difficultyCodes2)
			loadPageText(aByte1);
		if (aByte1 == categoryIds)
			doubleDamage = false;
	}
	
	public static boolean hasPageText(byte byte0[]) {
		// A null page has no title; otherwise a positive last byte marks a title string.
		if (byte0 == null)
			return false;
		else
			return byte0[byte0.length - 1] > 0;
	}
	
	public static void loadPageText(byte byte0[]) {
		byte byte1 = byte0[byte0.length - 1];
		// A zero or negative title id gives an empty title.
		if (byte1 > 0)
			pageText = Game.getNormalString(byte1);
		else
			pageText = "";
	}
	
	public static void showDefaultPage() {
		showPage(gameState != 2 ? categoryIds : mainMenuData);
	}
	
	// 计算滚动列表的起始行
	public static int clampScroll(int i, int j, int k) {
		// When everything fits in one window, the list never scrolls.
		if (j >= k)
			return 0;
		if (i - (j >> 1) <= 0)
			return 0;
		if (i + (j >> 1) >= k)
			return k - j;
		else
			return i - (j >> 1);
	}
	
	private void drawPageText() {
		int i, j;
		
		// These pages have no title or list drawn here.
		if (activeCategories == categoryIds
				|| activeCategories == mainMenuData
				|| activeCategories == null)
			return;
		
		resetClip(screenGraphics);
		int l = firstRowY - rowHeight - 8 - 10;
		int i1 = (barY + 1) * rowHeight + 28;
		firstVisibleRow = clampScroll(listCursor, barY, categoryCount);
		
		if (activeCategories != difficultyCodes2) {
			drawTiledPanel(-8, l, Game.screenWidth + 16, i1);
			screenGraphics.setColor(0x0b6082);
			screenGraphics.fillRect(0, damageBonusList[listCursor
			        - firstVisibleRow] - 2, Game.screenWidth,
			        Game.smallFontHeight + 4);
			for (j = firstVisibleRow; j < firstVisibleRow + barY; j++)
				Game.drawShadowText(Game.getNormalString(activeCategories[j]),
				        screenGraphics, Game.halfScreenWidth,
				        damageBonusList[j - firstVisibleRow], 0xffff, 0x1ff, 17);
			if (hasPageText(activeCategories))
				Game.drawShadowText(pageText, screenGraphics,
				        Game.halfScreenWidth, firstRowY - rowHeight - 8,
				        0xffff, 0x1ff, 17);
		} else {
			
			// The difficulty page draws the language names on black and marks the cursor row in a
			// different colour instead of with a bar.
			clearBlack();
			for (i = firstVisibleRow; i < firstVisibleRow + barY; i++)
				if (i == listCursor)
					Game.drawShadowText(languageNames[i], screenGraphics,
					        Game.halfScreenWidth,
					        damageBonusList[i - firstVisibleRow], 0xb2a169,
					        0x1ff, 17);
				else
					Game.drawShadowText(languageNames[i], screenGraphics,
					        Game.halfScreenWidth,
					        damageBonusList[i - firstVisibleRow], 0xffff, 0x1ff,
					        17);
		}
	}
	
	public static void pauseAndGc(int i) {
		System.gc();
		// An interrupted sleep is logged and the caller still continues.
		try {
			Thread.sleep(i);
		} catch (InterruptedException interruptedexception) {
			Game.logMessage("releasePage  sleep error");
			interruptedexception.printStackTrace();
		}
	}
	
	public void updateTabCount() {
		stepCount = fadeTimer == 1 ? 3 : countUnlocked();
	}
	
	public void handleInput() {
		// Any nonzero gold2 blocks all menu input.
		if (gold2 != 0)
			return;
		
		// attackTimer 0 means focus is on the tab bar, and 1 means it is inside the current tab.
		if (attackTimer == 0) {
			if (Game.isKeyPressed(1))
				changeTab(1);
			else if (Game.isKeyPressed(2))
				changeTab(0);
			else if (Game.isKeyPressed(56)) {
				attackTimer = 1;
				activeSlot = 0;
				updateTabCount();
				pushCursorPos(-1, 1);
			} else if (Game.isKeyPressed(64))
				resetState();
		} else {
			if (dialogActive) {
				handleInput2();
				return;
			}
			
			if (Game.isKeyPressed(64)) {
				attackTimer = 0;
				pushCursorPos(0, 1);
			}
			else
				switch (fadeTimer) {
				case 5:
					handleSceneInput();
					return;
					
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					if (Game.isKeyPressed(1))
						changeRow(1);
					else if (Game.isKeyPressed(2))
						changeRow(0);
					else if (Game.isKeyPressed(4)) {
						if (hasDetailPane && assetLoaded > 0) {
							// Moving up from the first entry wraps to the last one.
							listCursor = listCursor != 0 ? listCursor - 1
							        : assetLoaded - 1;
							if (fadeTimer != 0 && assetFlags != null)
								updateItemPreview(fadeTimer - 1,
								        assetFlags[listCursor], 28);
						}
					} else if (Game.isKeyPressed(8)) {
						// The assetLoaded check also keeps the modulo below from dividing by zero.
						if (hasDetailPane && assetLoaded > 0) {
							listCursor = (listCursor + 1) % assetLoaded;
							if (fadeTimer != 0 && assetFlags != null)
								updateItemPreview(fadeTimer - 1,
								        assetFlags[listCursor], 28);
						}
					} else if (Game.isKeyPressed(16)) {
						if (fadeTimer == 2)
							buildPickList(
							        getTeamHeroIndex2(activeSlot), 1, listCursor);
						else if (fadeTimer == 1) {
							// Item 31 can only be used when battleState is neither 0 nor 1;
							// otherwise message 21 is shown.
							if (assetFlags[listCursor] == 31) {
								if (battleState != 0 && battleState != 1) {
									resetState();
									Fighter2.setNext(0, 382, 512, 0);
									enemyStats[0] = removeSlotCount2(enemyDefs[0],
									        dataTable[0], enemyStats[0],
									        assetFlags[listCursor]);
								} else {
									showCenterMessage(21);
								}
							} else {
								int k = Fighter.getItemInfoValue2(assetFlags[listCursor], 1);
								// Only items whose info value is 1 or 3 can be used from this tab.
								if (k == 1 || k == 3) {
									enterItemMode(0, assetFlags[listCursor]);
								} else {
									showCenterMessage(22);
								}
							}
						} else if (fadeTimer == 3) {
							byte byte0 = assetFlags[listCursor];
							if (Fighter.getMagicInfoValue2(byte0, 0) == 0) {
								int l = Fighter.getMagicInfoValue2(byte0, 1);
								int i1 = getTeamHeroIndex2(activeSlot);
								// The spell's cost, read from magic info value 1, must not exceed
								// the hero's current MP.
								if (l > curMp[i1])
									showCenterMessage(64);
								else
									enterItemMode(1, byte0);
							} else {
								showCenterMessage(22);
							}
						}
					}
					if (fadeTimer == 4) {
						if (Game.isKeyHeld(4)) {
							// The slider starts at this upper limit (see refreshTab), and each
							// step is 8 px.
							if (sliderPos < infoY + 16)
								sliderPos += 8;
							// Returning here means only one held direction moves the slider per
							// frame.
							break;
						}
						if (Game.isKeyHeld(8) && cursorBlink > buttonW)
							sliderPos -= 8;
					}
					break;

				}
		}
	}
	
	private void enterItemMode(int i, int j) {
		gameOver = true;
		pageIndex = 0;
		healTimer = i;
		hurtTimer = j;
		updateRole();
		resetState();
		pushCursorPos(-1, 1);
		// The panel goes to the bottom (screenHeight - 30) when the hero is in the upper half of
		// the view, and to the top otherwise.
		animStep2 = Fighter2.hero.y - Camera.viewY <= Game.halfScreenHeight ? Game.screenHeight - 30
		        : 0;
		lockInput();
	}
	
	public static void openMenu(int i) {
		attackTimer = 0;
		fadeTimer = i;
		hasFilter = true;
		canContinue = true;
		activeSlot = 0;
		listCursor = 0;
		pushCursorPos(0, 1);
	}
	
	public void changeTab(int i) {
		if (i == 0) {
			// Tabs wrap over 0..5; scrollDelta records the direction so the matching arrow lights
			// for one frame.
			fadeTimer = fadeTimer != 5 ? fadeTimer + 1 : 0;
			scrollDelta[0] = 1;
		} else {
			fadeTimer = fadeTimer != 0 ? fadeTimer - 1 : 5;
			scrollDelta[0] = -1;
		}
		refreshTab();
	}
	
	public void refreshTab() {
		if (fadeTimer == 0)
			loadStats(0);
		else
			loadCategoryItems(fadeTimer - 1, 0, 0);
		if (fadeTimer == 4)
			layoutMenu();
		activeSlot = 0;
		updateTabCount();
		canContinue = true;
		if (fadeTimer == 4) {
			sliderPos = infoY + 16;
			countUnlockedSkills();
		}
	}
	
	public static int countUnlocked() {
		int i = 0;
		for (int j = 0; j < Fighter2.fightSlots.length; j++)
			if (Fighter2.fightSlots[j] != -1)
				i++;
		// The result is one more than the number of slots that are not -1, so it is never below 1.
		return i + 1;
	}
	
	public static void loadStats(int i) {
		int j = levelTable[i];
		statValues[0] = expTable[i];
		statValues[1] = gold;
		int k = Fighter.getWeaponValueByIndex(slotAssignments[i][0]);
		int l = Fighter.getWeaponValueByIndex(slotAssignments[i][1]);
		int i1 = Fighter.getWeaponValueByIndex(slotAssignments[i][2]);
		int j1 = Fighter.getWeaponValueByIndex(slotAssignments[i][3]);
		int k1 = Fighter.addStatA(
		        Fighter.getHeroInfoValue2(i, j, 3), k);
		int l1 = Fighter.addStatB(
		        Fighter.getHeroInfoValue2(i, j, 4), l);
		int i2 = Fighter.addStatC(
		        Fighter.getHeroInfoValue2(i, j, 5), j1);
		int j2 = Fighter.addStatD(
		        Fighter.getHeroInfoValue2(i, j, 6), i1);
		statValues[2] = k1;
		statValues[3] = l1;
		statValues[4] = i2;
		statValues[5] = j2;
		int k2 = Fighter.getHeroInfoValue2(i, j, 0);
		for (int i3 = 0; i3 < 6; i3++) {
			// Entry 0 is shown as current/maximum, with the maximum taken from hero info value 0.
			if (i3 == 0)
				assetNames[i3] = (new StringBuffer())
				.append(Game.getNormalString(keyMapUp[i3]))
				.append(statValues[i3]).append("/").append(k2)
				.toString();
			else
				assetNames[i3] = new StringBuffer()
				        .append(Game.getNormalString(keyMapUp[i3]))
				        .append(statValues[i3]).toString();
		}
		
		// The stats list always has exactly these six lines.
		assetLoaded = 6;
	}
	
	public void changeRow(int i) {
		if (i == 0) {
			// Rows wrap over 0..stepCount-1; stepCount is at least 1 because countUnlocked adds
			// one and tab 1 uses a fixed 3.
			activeSlot = activeSlot != stepCount - 1 ? activeSlot + 1 : 0;
			scrollDelta[1] = 1;
		} else {
			activeSlot = activeSlot != 0 ? activeSlot - 1 : stepCount - 1;
			scrollDelta[1] = -1;
		}
		refreshRow();
	}
	
	public void refreshRow() {
		// Tab 1 passes activeSlot as the second argument, while tabs 2 and 3 pass the hero index
		// as the third; tabs 4 and 5 have nothing to reload.
		switch (fadeTimer) {
		case 0:
			loadStats(getTeamHeroIndex2(activeSlot));
			break;

		case 1:
			loadCategoryItems(0, activeSlot, 0);
			break;

		case 2:
			loadCategoryItems(1, 0, getTeamHeroIndex2(activeSlot));
			break;

		case 3:
			loadCategoryItems(2, 0, getTeamHeroIndex2(activeSlot));
			break;
		}
	}
	
	public void paintFrame(Graphics g) {
		resetClip(g);
		g.setColor(0x2b4c58); // 背景颜色
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		int i = 27;
		int j = marginX;
		margin = i + 1;
		int k = Game.screenWidth - (j << 1);
		// margin is 28 here, so e.g. a 320 px screen gives a frame 320 - 56 + 10 = 274 px tall.
		int l = Game.screenHeight - (margin << 1) + 10;
		tileImageVertical(g, j, margin, k, l);// 画框内背景的图
		drawFrameBg(g, 0, j, margin, k, l, false);
		paintTopIcons(g);
	}
	
	public void tileImageVertical(Graphics g, int i, int j, int k, int l) {
		
		// 裁剪框内部图片区域
		g.setClip(i + 2, j + 2, k - 4, l - 4);
		// Ceiling division so the last partial tile still covers the area; e.g. height 274 with 64
		// px tiles needs 4 tiles plus 1 for the remaining 18 px.
		int i1 = l / heightTable[16];// 垂直方向背景图片拼接数目
		if (l % heightTable[16] != 0)
			i1++;
		int j1 = j;
		// 画背景图
		for (int k1 = 0; k1 < i1; k1++) {
			// 绘制每一个
			g.drawImage(frameImages[16], i, j1, 20);
			// 计算画下一个的起始点
			j1 += heightTable[16];
		}
	}
	
	public void drawArrows(Graphics g, int i, int j, int k, int l) {
		int i1 = l == -1 ? 1 : 0; // 当前方向的箭头使用高亮帧
		int j1 = l == 1 ? 1 : 0; // 同上
		
		// 左箭头
		drawUnitIcon(g, 1 + i1, i, k, 1);
		// 右箭头
		drawUnitIcon(g, 1 + j1, j, k, 0);
	}
	
	// 画屏幕
	public void render() {
		// canContinue works as a dirty flag: the static frame is drawn once into the camera cache,
		// which is blitted every frame, and it is cleared at the end of this block so later frames
		// skip the redraw.
		Graphics g = canContinue ? Camera.cacheGraphics
		        : screenGraphics;
		
		if (canContinue) {
			infoX2 = getUnitWidth(1);// 获取左箭头宽度
			infoY3 = getUnitHeight(1);// 箭头高度
			// Shift binds after the subtraction, so the arrow is centred in the 27 px top bar.
			dialogSpeeds[2] = 27 - infoY3 >> 1;// 箭头位置
			hasDetailPane = false;
			hasCursorMove = false;// 初始化绘制状态
			paintFrame(g);
			switch (fadeTimer) {
			case 0:
				drawDetailPane(g);
				break;

			case 1:
				drawStatsTab(g);
				break;

			case 2:
				paintHeader(g);
				break;

			case 3:
				paintFooter(g);
				break;

			case 4:
				paintInfoPanel(g);
				break;

			case 5:
				paintCellGrid(g);
				break;
			}
			canContinue = false;
		}
		
		Game.drawImageAt(Camera.cacheImage, 0, 0, 20, screenGraphics);
		
		// Odd frames shift the arrows 1 px inward to make them blink; the tab arrows stay still
		// while inside a tab, and the row arrows stay still while on the tab bar.
		int i = frameCounter2 % 2;// 控制箭头闪动
		int j = i;
		frameCounter2++;
		if (attackTimer == 1)
			i = 0;
		dialogSpeeds[0] = 0;
		// 画界面上方向箭头
		dialogSpeeds[1] = Game.screenWidth - infoX2;
		drawArrows(
		        screenGraphics,
		        dialogSpeeds[0] + i,
		        dialogSpeeds[1] - i,
		        dialogSpeeds[2],
		        scrollDelta[0]);
		if (scrollDelta[0] != 0)
			scrollDelta[0] = 0;
		if (hasCursorMove) {
			if (attackTimer == 0)
				j = 0;
			drawArrows(
			        screenGraphics,
			        dialogDelays[0] + j,
			        dialogDelays[1] - j,
			        dialogDelays[2],
			        scrollDelta[1]);
			if (scrollDelta[1] != 0)
				scrollDelta[1] = 0;
		}
		
		// 画顶部菜单图标
		exitCode = clampScroll(fadeTimer, iconCount, 6);// 获取菜单起始序号
		
		int k = iconStartX;
		int l = heightTable[25] / 6;// 一个菜单项高度
		// The icon sheet has two columns (highlighted, normal) and six rows, one per tab.
		int i1 = glyphWidths[25] >> 1;// 一个菜单项宽度

		for (int k1 = exitCode; k1 < exitCode + iconCount; k1++) {
			int l1 = k + (glyphWidths[2] - glyphWidths[22] >> 1);
			if (fadeTimer == k1)
				// 画选框
				Game.drawImageAt(frameImages[22], l1, 0, 20, screenGraphics);
			int j2 = attackTimer != 1 ? k1 == fadeTimer ? 0 : 1 : 1;
			// 画菜单
			Game.drawImageClipped(
			        k + (glyphWidths[2] - i1) / 2,
			        27 - l >> 1,
			        i1,
			        l,
			        i1 * j2,
			        l * k1,
			        frameImages[25],
			        screenGraphics);
			k += glyphWidths[2];
		}
		

		switch (fadeTimer) {

		case 1: {
			resetClip(screenGraphics);
			int l2 = gridCols;
			int k3 = bannerTimer2;
			int j1 = heightTable[26] >> 1;
			// This sheet is 7 cells wide and 2 rows tall; the second row is the unselected look.
			int i2 = glyphWidths[26] / 7;
			for (int l3 = 0; l3 < 3; l3++) {
				int i3 = attackTimer == 0 ? 1 : l3 == activeSlot ? 0 : 1;
				Game.drawImageClipped(
				        l2 + (glyphWidths[2] - i2) / 2,
				        k3 + (heightTable[2] - 27 - j1 >> 1),
				        i2,
				        j1,
				        i2 * l3,
				        j1 * i3,
				        frameImages[26],
				        screenGraphics);
				l2 += glyphWidths[2];
			}
			
			break;
		}

		case 2:
		case 3:
		case 4:
			drawTabContent(screenGraphics);
			if (fadeTimer == 4)
				drawMenuPage(sliderPos2, sliderPos);
			break;

		case 0:
			drawTabContent(screenGraphics);
			break;

		case 5: {
			firstVisibleRow = clampScroll(listCursor, stageWidth, categoryCount);

			int x = gridX;
			for (int j1 = firstVisibleRow; j1 < firstVisibleRow + stageWidth; j1++) {
				resetClip(screenGraphics);
				int j3 = attackTimer != 1 || activeCategories != categoryIds ? 0x555555
				        : 0xffffff;
				Game.drawText(
				        Game.getNormalString(categoryIds[j1]),
				        screenGraphics,
				        Game.halfScreenWidth,
				        x + 4,
				        j3,
				        17);
				if (attackTimer == 1 && j1 == listCursor
				        && activeCategories == categoryIds)
					drawUnitIcon(screenGraphics, 4, hintWidth
					        - getUnitWidth(4) - 4, x
					        + (cellSlotWidth - getUnitWidth(4) >> 1), 0);
				x += cellSlotWidth + 2;
			}
			
			break;
		}
		}

		if (hasDetailPane) {
			if (assetLoaded > 0) {
				int k1 = fadeTimer != 2 ? 4 : 20;
				detailTextX = infoX + k1;
				detailTextY = infoY2 + 12;
				mapLoadState = (infoY2Height - 20)
				        / (Game.smallFontHeight + 2);
				int l1 = clampScroll(listCursor, mapLoadState, assetLoaded);
				drawStringRows(
				        assetNames,
				        detailTextX,
				        detailTextY,
				        detailX - 10,
				        l1,
				        listCursor,
				        mapLoadState,
				        20);
				if (fadeTimer != 0 && assetFlags[listCursor] >= 0
				        || dialogActive && dialogCodes[dialogIndex3] >= 0)
					drawToast(28, contentY, Game.screenWidth - 56);
			}
			
			drawScrollBar(
			        screenGraphics,
			        detailX,
			        detailY,
			        detailHeight,
			        listCursor,
			        assetLoaded);
		}
		
		if (dialogActive) {
			if (dialogWidth3 == 0)
				dialogWidth3 = Game.screenWidth - 40;
			drawDialog(
			        Game.screenWidth - dialogWidth3 >> 1,
			        Game.screenHeight - dialogHeight2 >> 1,
			        dialogWidth3,
			        dialogHeight2,
			        dialogIndex3,
			        17);
		}
	}
	
	public void drawToast(int i, int j, int k) {
		screenGraphics.setClip(i, j, k, 50);
		Game.drawText(
		        captionText,
		        screenGraphics,
		        captionX,
		        j + 4,
		        0xffffff,
		        20);
		// A caption wider than its box scrolls 2 px per frame and restarts at mid-screen once its
		// end passes the middle; hasFilter keeps it moving even while the game is frozen.
		if (captionWidth > k && (!Game.isFrozen || hasFilter)) {
			captionX -= 2;
			if (captionX + captionWidth < Game.halfScreenWidth)
				captionX = Game.halfScreenWidth;
		}
	}
	
	public static void resetClip(Graphics g) {
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	}
	
	public void drawTabContent(Graphics g) {
		int i = getTeamHeroIndex2(activeSlot);
		int j = 70;
		// Only the cached pass computes and stores these positions; the else branch reuses the
		// stored fields, so it must not run before one cached pass has drawn this tab.
		if (canContinue) {
			cursorMax = marginX + infoX2 + 4;
			cursorMin = margin + 8;
			dialogDelays[0] = marginX + 2;
			dialogDelays[1] = cursorMax + 65 + 2;
			dialogDelays[2] = margin + 8 + (65 - getUnitHeight(1) >> 1);
			hasCursorMove = true;
			drawFrame(
			        g,
			        2,
			        cursorMax,
			        cursorMin,
			        65,
			        65);
			int k = cursorMax + 4;
			cursorIndex = cursorMin + 65 + 4;
			bannerDelay = 57;
			Game.drawImageAt(frameImages[17], k, cursorIndex, 20, g);
			dragOffsetX = k + (bannerDelay >> 1);
			int l = dialogDelays[1] + 5 + getUnitHeight(1);
			int i1 = margin + 6;
			dropTargetY = l;
			leftColumnY = i1;
			
			drawGauge(
			        g,
			        0,
			        dropTargetY,
			        leftColumnY,
			        j,
			        attackValues[i],
			        attackMaxValues[i]);
			
			int j1 = l + (19 - bannerTimer >> 1);
			Game.drawImageAt(frameImages[17], j1, cursorIndex, 20, g);
			dragOffsetY = (j1 + (bannerTimer >> 1)) - 3;
			int k1 = 10;
			int l1 = l + (k1 + 19);
			int i2 = l1 + (k1 + getUnitWidth(0));
			int j2 = i2 + (19 - bannerTimer >> 1);
			hudX = l1;
			hudY = i1;
			popupTop = i2;
			itemCursor = i1;
			
			drawGauge(
			        g,
			        1,
			        popupTop,
			        itemCursor,
			        j,
			        curMp[i],
			        defenseMaxValues[i]);
			Game.drawImageAt(frameImages[17], j2, cursorIndex, 20, g);
			dropTargetX = (j2 + (bannerTimer >> 1)) - 3;
			if (iconWidth == 0)
				iconWidth = glyphWidths[21] / 4;
		} else {
			drawGauge(g, 0, dropTargetY, leftColumnY, j, attackValues[i],
					attackMaxValues[i]);
			drawGauge(g, 1, popupTop, itemCursor, j, curMp[i],
					defenseMaxValues[i]);
			resetClip(g);
			// The digit strip has 11 equal cells, and cell 10 is the separator drawn between the
			// two values.
			int l2 = glyphWidths[15] / 11;
			short word0 = heightTable[15];
			int i3 = dragOffsetX - (glyphWidths[17] >> 1) + 1;
			
			Game.drawImageAt(frameImages[6], i3, cursorIndex, 20, g);
			Game.drawDigits(
			        levelTable[i],
			        i3 + glyphWidths[6] + 3,
			        cursorIndex + 3,
			        l2,
			        1,
			        0,
			        frameImages[15],
			        g,
			        0);
			drawLabeledSlider(
			        attackValues[i],
			        attackMaxValues[i],
			        dragOffsetY,
			        cursorIndex + 2,
			        l2,
			        word0);
			drawLabeledSlider(
			        curMp[i],
			        defenseMaxValues[i],
			        dropTargetX,
			        cursorIndex + 2,
			        l2,
			        word0);
			drawSlotIcon(
			        g,
			        i,
			        cursorMax + (65 - iconWidth >> 1),
			        cursorMin + (65 - heightTable[21] >> 1));
		}
		cellHeightX = cursorIndex;
	}
	
	/**
	 * Draws the separator at k, the current value just left of it and the maximum just right of
	 * it, all taken from the same digit strip.
	 */
	public void drawLabeledSlider(int i, int j, int k, int l, int i1, int j1) {
		Game.drawImageClipped(
		        k,
		        l,
		        i1,
		        j1,
		        i1 * 10,
		        0,
		        frameImages[15],
		        screenGraphics);
		Game.drawDigits(
		        i,
		        k - 1,
		        l,
		        i1,
		        1,
		        0,
		        frameImages[15],
		        screenGraphics,
		        1);
		Game.drawDigits(
		        j,
		        k + i1 + 1,
		        l,
		        i1,
		        1,
		        0,
		        frameImages[15],
		        screenGraphics,
		        0);
	}
	
	public void drawDetailPane(Graphics g) {
		drawTabContent(g);
		layoutDetail(g, 10, cellHeightX + 20);
	}
	
	public void layoutDetail(Graphics g, int i, int j) {
		infoX = i;
		infoY2 = j;
		// 19 px on the right is kept for the scroll bar placed 5 px past the frame.
		infoWidth = Game.screenWidth - (i << 1) - 19;
		infoY2Height = Game.screenHeight - 27 - 10 - j;
		
		drawFrame(g, 0, i, j, infoWidth, infoY2Height);
		detailX = i + infoWidth + 5;
		detailY = j;
		detailBottom = detailY + infoY2Height;
		detailHeight = infoY2Height;
		hasDetailPane = true;
		drawScrollBar(g, detailX, detailY, detailHeight, 0, 1);
	}
	
	public void drawStatsTab(Graphics g) {
		// Centres three tab cells: half the screen less one and a half cell widths.
		gridCols = Game.halfScreenWidth - glyphWidths[2]
		        - (glyphWidths[2] >> 1);
		int i = margin + 8;
		bannerTimer2 = i;
		int j = heightTable[2] - 27;
		for (int k = 0; k < 3; k++)
			Game.drawImageClipped(gridCols + k
			        * glyphWidths[2], bannerTimer2, glyphWidths[2], j, 0, 27,
			        frameImages[2], g);
		
		dialogDelays[0] = (gridCols - getUnitWidth(1)) - 2;
		dialogDelays[1] = gridCols + glyphWidths[2] * 3 + 2;
		dialogDelays[2] = bannerTimer2 + ((j - getUnitHeight(1)) / 2);
		hasCursorMove = true;
		int l = i + (heightTable[2] - 27 + 4);
		layoutPanel(g, (marginX + 12) - 4, l);
	}
}
