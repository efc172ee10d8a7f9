/*
 * Runs the map objects and battle effects. load() reads an object's record and updateState()
 * prepares it. updateAi() then advances it one step through its action logic, applyMotion() with
 * the tile checks in moveX()/moveY() and the object checks in pushX()/pushY(), and advanceFrame();
 * draw() renders it. The direction field doubles as the animation sequence: 0..3 are standing
 * facings, 4..7 are walking, and 8..15 are a second hero mode toggled in handleInput(). Static
 * state ties the objects together: the hero reference, up to three followers replaying the hero's
 * recorded path, and story bits in flagBits. It also holds the fight setup, in which startFight(),
 * initFighters(), initEnemies() and endFight() move the party and encounter into the eight
 * fighterSlots and back to the saved map position.
 */
import javax.microedition.lcdui.Graphics;

public class Fighter2 {

	/**
	 * Selects the FrameSet from Game.animations and drives the per-object switches in load(),
	 * updateAi() and handleInput(); 4, 6 and 51 mark the hero.
	 */
	public int action;
	public FrameSet frameSet;

	/**
	 * Frame currently shown, fetched from frameSet.getFramePart for the current direction and
	 * frameStep; -1 makes getHitBox() and getCollisionBox() keep their previous boxes.
	 */
	private int frameIndex;
	/**
	 * Sequence index that also encodes state: 0..3 are standing facings (0 toward larger y, 1
	 * toward smaller y, 2 toward smaller x, 3 toward larger x), 4..7 are walking, and 8..15 are
	 * the second hero mode; setDirection() reloads motion for it.
	 */
	public int direction;
	/**
	 * Sequence to switch to when the current one ends, read from frameSet.nextSequence; the value
	 * frameParts.length makes the object die at the end instead.
	 */
	private int nextAction;
	/**
	 * Step within the current sequence's list of (frame, ticks) pairs.
	 */
	private int frameStep;
	/**
	 * Ticks spent on the current step; canSwing() answers true only while it is 0.
	 */
	private byte frameTick;

	/**
	 * Set to 1 for a mirrored object; setFlip() keeps it equal to the X mirror only for hero
	 * actions.
	 */
	public byte facingFlag;
	/**
	 * Scene record index, used with readSceneField()/writeSceneByte() and with the stage and
	 * unlock flags in Game2.
	 */
	public int slot;
	/**
	 * Position of this object in Game.spritePool; pushX(), pushY(), findTarget() and
	 * isHeroSpotClear() skip this index when scanning the pool.
	 */
	public short poolIndex;
	/**
	 * Marks the object finished; from then on updateAi() only puts it into waiting state.
	 */
	public boolean dead;
	public int x; // position
	public int y;
	private int tempX;
	private int tempY;
	/**
	 * Added to x and y on each applyMotion() step before acceleration is applied; loaded per
	 * sequence by loadActionData().
	 */
	public int velX; // moving speed
	public int velY;
	public int accelX; // acceleration
	public int accelY;
	/**
	 * Switches by index: 0 X mirror, 1 Y mirror, 2 waiting, 3 keep updating when off screen, 4
	 * active, 5 hidden, 6 remove once isStillPresent() fails.
	 */
	private boolean[] flags;
	/**
	 * Sixteen per-object parameter bytes copied from the record. Their meaning depends on the
	 * action: the door destination in useDoor(), the chest contents in advanceFrame(), and dialog
	 * ids in handleInput().
	 */
	private byte[] stateData;
	/**
	 * Hit box [left, top, right, bottom] relative to x,y, refreshed from the current frame by
	 * getHitBox(); the movement and overlap tests read it.
	 */
	private byte[] bounds;
	/**
	 * Collision box in the same layout, refreshed by getCollisionBox() and used by overlaps() and
	 * canSwing().
	 */
	private byte[] collisionBox;

	/**
	 * The object loaded with a hero action; updateState() assigns it, and most static methods
	 * dereference it.
	 */
	public static Fighter2 hero;
	/**
	 * The constructor fills it only while it is still null.
	 */
	public static Game game;
	/**
	 * Text id stored by setText(); load() takes it from stateData[0].
	 */
	private int pendingText;

	/**
	 * Rectangle read from the record. It gives the wander limits in chooseAiMove() and updateAi()
	 * and the trigger area tested by inSameRegion(); equal left and right disables wandering.
	 */
	private int left; // move range
	private int top;
	private int right;
	private int bottom;

	/**
	 * One entry per follower position, -1 when empty. Other values are passed to
	 * Game.activateSprite and used as scene indexes, and slotOf() matches them as itemId-1.
	 */
	public static int[] activeSlots;
	public static final int slotCount;
	/**
	 * Ring buffer length, five entries per formation member; with three positions it is 20.
	 */
	public static final int historyLength;
	/**
	 * Ring buffer of hero positions written by recordHistory(); -1 marks an entry not yet written,
	 * so replayHistory() leaves the follower where it is.
	 */
	public static int[] historyX;
	public static int[] historyY;
	/**
	 * Follower objects in order; only the first fighterCount entries are valid.
	 */
	public static Fighter2[] fighters;
	public static int fighterCount;
	/**
	 * Follower position for objects placed by rebuildFighters(), -1 otherwise. It sets the history
	 * delay, and a set value makes isBlockingType() treat actions 12, 13 and 18 as passable.
	 */
	public int slotIndex;
	public static int historyIndex;
	public String name;
	/**
	 * Makes draw() show the blinking marker; updateMarker() recomputes it.
	 */
	public boolean showMarker;
	/**
	 * Attacker slot, target slot and hit animation passed to Game2.startHitAnim when an effect's
	 * sequence ends; -1 in pendingHitAnim means none.
	 */
	public int hitAttacker;
	public int hitTarget;
	public int pendingHitAnim;
	/**
	 * Makes the next hero updateState() skip the area name message; endFight() sets it.
	 */
	public static boolean suppressMessage;
	/**
	 * Transition argument indexed by direction % 4 in updateState().
	 */
	public static final int[] dirMask;
	public static boolean hasFighters;
	/**
	 * Filled by flagFightImages() with the 19 effect ids followed by the encounter ids.
	 */
	public static byte[] packBuf;
	public static int packOffset;
	/**
	 * Placement table built on first use by getFightPos(); row r holds x,y pairs for r+1 fighters.
	 */
	public static int[][] fightPositions;
	/**
	 * Battle slots: 0..3 hold the party and 4..7 the enemies; the slot walkers below cycle inside
	 * one half.
	 */
	public static Fighter[] fighterSlots;
	public static boolean inFight;
	public static int formationSize; // fighters plus the hero
	public static int savedLevel;
	/**
	 * Map and hero position saved by startFight() and restored by endFight().
	 */
	public static int savedX;
	public static int savedY;
	public static int savedDirection;
	public static int fightRound;
	/**
	 * Fight level for each map level, read through getFightLevel(); -1 means the level has none.
	 */
	public static byte[] fightLevels;
	/**
	 * Enemy ids chosen by pickEncounter(); only the first encounterSize entries are used.
	 */
	public static byte[] encounterIds;
	public static int encounterSize;
	/**
	 * getEncounterId() adds this base to a positive state byte minus one.
	 */
	public static int monsterIdBase;
	public static byte[] effectAnimIds;
	/**
	 * Set when an action 50 object is caught in updateAi().
	 */
	public static boolean encounterPending;

	/**
	 * Position before the last replayHistory() move, compared with the new one to choose the
	 * follower's walking direction.
	 */
	public int prevX;
	public int prevY;
	public int[] attrs;
	/**
	 * Offset from x or y to the leading edge plus a 2 pixel gap, set by moveX() or moveY().
	 */
	public int edgeOffset;
	public int probeTop;
	public int probeBottom;
	public int probeLeft;
	public int probeRight;
	public boolean moving;
	/**
	 * Follow-up id that endFight() checks after a victory; setFlag() also writes it.
	 */
	public static int pendingHeroAction;
	/**
	 * Item id taken from stateData[1] of an action 45 trigger before Game2.beginScene is called.
	 */
	public static int pendingItemId;
	public Fighter2 other;
	/**
	 * Destination set by useDoor(), warpTo() and endFight(). When transition is set, updateState()
	 * applies nextX, nextY and nextDir to the hero and then clears it.
	 */
	public static int nextLevel;
	public static int nextX;
	public static int nextY;
	public static int nextDir;
	public static boolean transition;
	public static String[] messageLog;
	public static int messageCount;
	/**
	 * Scratch corner points for isHeroSpotClear().
	 */
	public static int[][] probeTiles;
	/**
	 * Tile codes probed at the two ends of the leading edge; in moveY(), tileTop holds the right
	 * end and tileBottom the left end.
	 */
	public int tileTop;
	public int tileBottom;
	/**
	 * Bit n is set by setFlag(n); long shifts wrap modulo 64, so only ids 0..63 are distinct.
	 */
	public static long flagBits; // story progress, one bit per event
	/**
	 * One row per level id and one name per non-zero languageId, read in load() as
	 * areaNames[levelId][languageId-1].
	 */
	public static final String[][] areaNames;

	static {
		// Three follower positions, all empty at start.
		activeSlots = new int[] { -1, -1, -1 };
		slotCount = activeSlots.length;
		historyLength = (slotCount + 1) * 5;
		historyX = new int[historyLength];
		historyY = new int[historyLength];
		fighters = new Fighter2[slotCount];
		fighterCount = 0;
		historyIndex = 0;
		suppressMessage = false;
		dirMask = new int[] { 4, 2, 1, 0 };
		hasFighters = false;
		packOffset = 0;
		fightPositions = null;
		// Eight null battle slots; initFighters() and initEnemies() call setup on them, so they
		// must be filled before a fight.
		fighterSlots = new Fighter[8];
		inFight = false;
		fightLevels = new byte[] { -1, -1, 49, -1, 49, 48, -1, 49, 49, 50, 51, 52, 52, 49, 49, 49, 49, 49, 51, 52, 52,
				52, 52, 50, 51, 49, 51, 48, 49, 51, 52, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 52,
				52, -1, -1, -1, -1, -1, 49, 49, -1, };
		encounterIds = new byte[4];
		encounterSize = 0;
		monsterIdBase = Fighter.monsterIdStart;
		pendingHeroAction = -1;
		pendingItemId = -1;
		messageLog = new String[2];
		messageCount = 0;
		probeTiles = new int[4][2];
		// Rows must cover every level id that can reach load() while languageId is non-zero.
		areaNames = new String[][] { { "\u897f\u5c90\u5317\u57ce", "\u897f\u5c90\u5357\u57ce" },
				{ "\u897f\u5c90\u5357\u57ce", "\u897f\u5c90\u5357\u57ce" }, { "", "" }, { "\u6f7c\u95dc", "\u6f7c\u95dc" },
				{ "\u6f7c\u95dc\u5357\u90ca", "\u6f7c\u95dc\u5357\u90ca" },
				{ "\u6f7c\u95dc\u5317\u90ca", "\u6f7c\u95dc\u5317\u90ca" },
				{ "\u897f\u5c90\u5317\u6751", "\u897f\u5c90\u5357\u57ce" },
				{ "\u5317\u6751\u8fb2\u7530", "\u5317\u6751\u8fb2\u7530" },
				{ "\u5317\u6751\u90ca\u5916", "Suburb of North Village" },
				{ "\u7389\u6cc9\u51b0\u5cf0\u5c71\u8173", "\u7389\u6cc9\u51b0\u5cf0\u5c71\u8173" },
				{ "\u7389\u6cc9\u5c71\u6d1e", "\u7389\u6cc9\u5c71\u6d1e" },
				{ "\u7389\u6cc9\u51b0\u5cf0\u5c71\u9053", "\u7389\u6cc9\u51b0\u5cf0\u5c71\u9053" },
				{ "\u7389\u6cc9\u51b0\u5cf0\u5c71\u9802", "\u7389\u6cc9\u51b0\u5cf0\u5c71\u9802" },
				{ "\u6885\u5c71\u8352\u91ce", "\u6885\u5c71\u8352\u91ce" },
				{ "\u6885\u5c71\u5c71\u9053", "\u6885\u5c71\u5c71\u9053" },
				{ "\u6885\u5c71\u4e00\u5cf0", "\u6885\u5c71\u4e00\u5cf0" },
				{ "\u6885\u5c71\u4e8c\u5cf0", "\u6885\u5c71\u4e8c\u5cf0" },
				{ "\u6885\u5c71\u4e09\u5cf0", "\u6885\u5c71\u4e09\u5cf0" },
				{ "\u6885\u5c71\u6d1e\u7a9f", "\u6885\u5c71\u6d1e\u7a9f" },
				{ "\u6885\u5c71\u56db\u5cf0", "\u6885\u5c71\u56db\u5cf0" },
				{ "\u6885\u5c71\u4e94\u5cf0", "\u6885\u5c71\u4e94\u5cf0" },
				{ "\u6885\u5c71\u516d\u5cf0", "\u6885\u5c71\u516d\u5cf0" },
				{ "\u6885\u5c71\u4e03\u5cf0\u5cf0\u9802", "\u6885\u5c71\u4e03\u5cf0\u5cf0\u9802" },
				{ "\u9996\u967d\u5c71\u5317\u9e93", "\u9996\u967d\u5c71\u5317\u9e93" },
				{ "\u9996\u967d\u5c71\u77f3\u7a9f", "\u9996\u967d\u5c71\u77f3\u7a9f" },
				{ "\u9996\u967d\u5c71\u5357\u5c71\u8c37", "\u9996\u967d\u5c71\u5357\u5c71\u8c37" },
				{ "\u7d55\u9f8d\u5dba\u5bc6\u9053", "\u7d55\u9f8d\u5dba\u5bc6\u9053" },
				{ "\u7d55\u9f8d\u5dba\u8352\u8c37", "\u7d55\u9f8d\u5dba\u8352\u8c37" },
				{ "\u7d55\u9f8d\u5dba\u9752\u5c71\u9053", "\u7d55\u9f8d\u5dba\u9752\u5c71\u9053" },
				{ "\u81e5\u9f8d\u6d1e", "\u81e5\u9f8d\u6d1e" },
				{ "\u7d55\u9f8d\u5dba\u96ea\u8c37", "\u7d55\u9f8d\u5dba\u96ea\u8c37" }, { "\u524d\u5ef3", "\u524d\u5ef3" },
				{ "\u5f8c\u5b85", "\u5f8c\u5b85" }, { "\u71df\u623f", "\u71df\u623f" },
				{ "\u6b66\u5668\u5eab", "\u6b66\u5668\u5eab" }, { "\u6b66\u5668\u5e97", "\u6b66\u5668\u5e97" },
				{ "\u96dc\u8ca8\u5e97", "\u96dc\u8ca8\u5e97" }, { "\u5ba2\u68e7", "\u5ba2\u68e7" },
				{ "\u6c11\u5b85", "\u6c11\u5b85" }, { "\u6c11\u5b85", "\u6c11\u5b85" }, { "\u6c11\u623f", "\u6c11\u623f" },
				{ "\u6c11\u623f", "\u6c11\u623f" }, { "\u6c11\u623f", "\u6c11\u623f" }, { "\u6c11\u623f", "\u6c11\u623f" },
				{ "\u6c11\u623f", "\u6c11\u623f" }, { "\u5927\u6bbf", "\u5927\u6bbf" },
				{ "\u7d55\u9f8d\u5dba\u96ea\u5c71\u9053", "\u7d55\u9f8d\u5dba\u96ea\u5c71\u9053" },
				{ "\u9f8d\u7720\u7d55\u5730", "\u9f8d\u7720\u7d55\u5730" }, { "", "" }, { "", "" }, { "", "" }, { "", "" },
				{ "", "" }, { "\u897f\u5c90\u5317\u6751", "\u897f\u5c90\u5357\u57ce" },
				{ "\u5317\u6751\u8fb2\u7530", "\u5317\u6751\u8fb2\u7530" }, { "\u5927\u6bbf", "\u5927\u6bbf" }, };
	}

	/**
	 * Allocates the per-object arrays; the static game reference is taken only from the first
	 * instance.
	 */
	public Fighter2(final Game g) {
		this.action = -1;
		this.frameSet = null;
		this.facingFlag = 0;
		this.slot = 0;
		this.poolIndex = 0;
		this.dead = false;
		this.x = 0;
		this.y = 0;
		this.tempX = 0;
		this.tempY = 0;
		this.velX = 0;
		this.velY = 0;
		this.accelX = 0;
		this.accelY = 0;
		this.flags = null;
		this.stateData = null;
		this.bounds = new byte[] { 0, 0, 0, 0 };
		this.collisionBox = new byte[] { 0, 0, 0, 0 };
		this.slotIndex = -1;
		this.pendingHitAnim = -1;
		this.attrs = new int[5];
		if (Fighter2.game == null) {
			Fighter2.game = g;
		}
		this.flags = new boolean[8];
		this.stateData = new byte[16];
	}

	/**
	 * Returns stateData[stateIndex] as a signed value, so bytes above 127 come back negative.
	 */
	public int getState(final int stateIndex) {
		return this.stateData[stateIndex];
	}

	/**
	 * Places a battle effect or object at x,y with the given sequence and hit data; actions
	 * 100..103 are never mirrored.
	 */
	public void configure(int action, int direction, int x, int y, final int hitAttacker, final int hitTarget, final int hitAnim,
			boolean flip) {
		// Action 106 is moved 60 pixels toward the side named by Game2.magicAnimCode and given
		// a fixed direction, 8 for side 100 and 1 for side 101; any other side leaves it
		// unchanged.
		if (action == 106) {
			if (Game2.magicAnimCode == 100) {
				direction = 8;
				x = x - 70 + 10;
			} else if (Game2.magicAnimCode == 101) {
				direction = 1;
				x = x + 70 - 10;
			}
		}
		// Both ends of the effect lookup use the already-adjusted action, so a shifted action 106
		// still draws from animations[106].
		this.action = action;
		this.frameSet = Game.animations[this.action];
		this.direction = direction;
		if (this.action >= 100 && this.action <= 103) {
			flip = false;
		}
		this.setFlip(flip);
		this.setDirection(this.direction, true);
		this.x = x;
		this.y = y;
		this.hitAttacker = hitAttacker;
		this.hitTarget = hitTarget;
		this.pendingHitAnim = hitAnim;
	}

	/**
	 * Reads one object record at off, in this order: two skipped bytes, action, direction, flag
	 * byte, state byte count, x and y as 16-bit values, the left/top/right/bottom range, the state
	 * bytes, one skipped byte and a name string. save() writes back into the same layout.
	 */
	public void load(final byte[] data, int off) {
		off += 2;
		this.action = data[off++];
		this.frameSet = Game.animations[this.action];
		this.direction = data[off++];
		final byte bFlags = data[off++];
		// Flag byte bits: 0x1 mirror X, 0x2 mirror Y, 0x4 waiting, 0x8 flags[3], 0x20 hidden when
		// drawing, 0x40 removes the object once isStillPresent() says its event is done.
		this.setFlip((bFlags & 0x1) != 0x0);
		if (this.isFlipX()) {
			this.facingFlag = 1;
		}
		this.setFlipY((bFlags & 0x2) != 0x0);
		this.flags[2] = ((bFlags & 0x4) != 0x0);
		this.flags[3] = ((bFlags & 0x8) != 0x0);
		if (!this.flags[4]) {
		}
		this.flags[5] = ((bFlags & 0x20) != 0x0);
		this.flags[6] = ((bFlags & 0x40) != 0x0);
		this.showMarker = false;
		// Objects whose event is already done stop here, before their position or state bytes are
		// read.
		if (this.flags[6] && !this.isStillPresent()) {
			this.dead = true;
			return;
		}
		// Action 50 is dropped when the unlock flag for its slot is no longer clear.
		if (this.action == 50 && !Game2.isFlagClear(this.slot)) {
			this.dead = true;
			return;
		}
		final byte stateBytes = data[off++];
		this.x = Game.readUInt16BE(data, off);
		off += 2;
		this.y = Game.readUInt16BE(data, off);
		off += 2;
		this.left = Game.readUInt16BE(data, off + 0);
		this.top = Game.readUInt16BE(data, off + 2);
		this.right = Game.readUInt16BE(data, off + 4);
		this.bottom = Game.readUInt16BE(data, off + 6);
		off += 8;
		// The count must be at most 16, the size of stateData.
		if (stateBytes > 0) {
			System.arraycopy(data, off, this.stateData, 0, stateBytes);
			this.setText(this.firstByte());
		}
		off += stateBytes;
		// Skips one byte before the name.
		++off;
		// languageId 0 reads the name from the record; any other language takes it from areaNames
		// by level.
		if (Game2.languageId == 0) {
			this.name = Game.readUtfAt(data, off);
		} else {
			this.name = Fighter2.areaNames[Game2.levelId][Game2.languageId - 1];
		}
		String s = null;
		// Forced, so the motion values and next sequence load even when the direction is
		// unchanged.
		this.setDirection(this.direction, true);
		this.slotIndex = -1;
		this.moving = true;
		this.updateState();
	}

	/**
	 * Finishes load(). The hero takes any pending position, becomes the camera focus, and starts
	 * the transition and music. Other objects adjust their start state and marker.
	 */
	private void updateState() {
		if (this.isHeroAction()) {
			if (Fighter2.transition) {
				Fighter2.transition = false;
				this.x = Fighter2.nextX;
				this.y = Fighter2.nextY;
				this.setDirection(Fighter2.nextDir, true);
			}
			// Runs after the transition block, so a pending saved position wins when both are set.
			if (Game2.savedPosPending) {
				this.x = Game2.savedHeroX;
				this.y = Game2.savedHeroY;
				this.setDirection(Game2.savedHeroDir, true);
				Game2.savedPosPending = false;
			}
			Camera.setFocus(this, false);
			Fighter2.hero = this;
			// One suppression covers only the next arrival.
			if (Fighter2.suppressMessage) {
				Fighter2.suppressMessage = false;
			} else {
				Game2.showMessage(this.name);
			}
			// Fight levels wipe the area between the header and the dialog panel; other maps use a
			// transition chosen by facing.
			if (Game2.isFightLevel(Game2.levelId)) {
				final int gridHeight = Game.screenHeight - Game2.dialogPanelHeight - Game2.headerHeight;
				Game.startGridTransition(0, Game2.headerHeight, Game.screenWidth, gridHeight);
			} else {
				Game.startTransition(Fighter2.dirMask[this.direction % 4]);
			}
			if (Game2.isFightLevel(Game2.levelId)) {
				Game2.queueSound(4, -1);
			} else {
				Game2.queueMapMusic();
			}
		} else {
			switch (this.action) {
			case 3: {
				// An already flagged chest starting at direction 0 or 3 moves to 2 or 5. This
				// skips 1 and 4, the sequences whose end pays out in advanceFrame().
				if (Game2.isStageFlagSet(Game2.levelId, this.slot) && (this.direction == 3 || this.direction == 0)) {
					this.setDirection(this.direction + 2, true);
					break;
				}
				break;
			}
			case 50: {
				// A wanderer with a non-empty range gets a random start velocity.
				if (this.left != this.right) {
					this.velX = Game.randomRange(-1, 1);
					this.velY = Game.randomRange(-1, 1);
					break;
				}
				break;
			}
			}
			this.updateMarker();
		}
	}

	/**
	 * Sets showMarker, the blinking marker drawn by draw(), from quest state and story flags for
	 * the given action.
	 */
	public void updateMarker() {
		String s = null;
		// When Game2.hashMatch14() is true, the previous marker state is kept.
		if (Game2.hashMatch14()) {
			return;
		}
		this.showMarker = false;
		switch (this.action) {
		case 13: {
			if (Game2.isCurrentQuestOpen(1) && !hasFlag(27)) {
				this.showMarker = true;
				break;
			}
			break;
		}
		case 18: {
			if (Game2.isCurrentQuestOpen(1) && !hasFlag(28)) {
				this.showMarker = true;
				break;
			}
			break;
		}
		case 20:
		case 21:
		case 22: {
			// Actions 20..22 map to flags 42..44, the same flags that pickRewardDialog() sets.
			final int rewardIndex = this.action - 20;
			if (Game2.isCurrentQuestOpen(1) && !hasFlag(42 + rewardIndex)) {
				this.showMarker = true;
				break;
			}
			break;
		}
		case 23: {
			if (Game2.isCurrentQuestOpen(7) || Game2.isCurrentQuestOpen(9)) {
				this.showMarker = true;
				break;
			}
			if (hasFlag(38) && !hasFlag(17)) {
				this.showMarker = true;
				break;
			}
			break;
		}
		case 25: {
			if (Game2.isCurrentQuestOpen(5)) {
				this.showMarker = true;
				break;
			}
			break;
		}
		case 26: {
			if (Game2.isCurrentQuestOpen(13)) {
				this.showMarker = true;
				break;
			}
			break;
		}
		case 27: {
			// Only the first matching condition counts; the order matches pickStoryDialog()'s story
			// order.
			if (Game2.isCurrentQuestOpen(0)) {
				this.showMarker = true;
			} else if (Game2.isQuestDone(1) && !hasFlag(2)) {
				this.showMarker = true;
			} else if (Game2.isQuestDone(3) && !hasFlag(3)) {
				this.showMarker = true;
			} else if (Game2.isQuestDone(9) && !hasFlag(30)) {
				this.showMarker = true;
			} else if (Game2.isQuestDone(11) && !hasFlag(4)) {
				this.showMarker = true;
			} else if (hasFlag(47) && !hasFlag(22)) {
				this.showMarker = true;
			} else if (hasFlag(22) && !hasFlag(5)) {
				this.showMarker = true;
			}
			break;
		}
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34: {
			if (Game2.isCurrentQuestOpen(8)) {
				this.showMarker = true;
				break;
			}
			break;
		}
		case 35: {
			if (Game2.isCurrentQuestOpen(3)) {
				this.showMarker = true;
				break;
			}
			break;
		}
		case 36: {
			if (Game2.isCurrentQuestOpen(11)) {
				this.showMarker = true;
				break;
			}
			break;
		}
		case 38:
		case 37: {
			if (Game2.isCurrentQuestOpen(15)) {
				this.showMarker = true;
				break;
			}
			break;
		}
		case 45: {
			if (hasFlag(24) && !hasFlag(25)) {
				this.showMarker = true;
				break;
			}
			if (hasFlag(17) && !hasFlag(26)) {
				this.showMarker = true;
				break;
			}
			break;
		}
		}
	}

	/**
	 * Answers false once the story flag tied to the action is set, so load() removes flag-6
	 * objects whose event is finished; actions not listed always stay.
	 */
	private boolean isStillPresent() {
		switch (this.action) {
		case 26: {
			if (hasFlag(47)) {
				return false;
			}
			break;
		}
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34: {
			// Actions 28..34 map to flags 32..38, e.g. 30 to 34; these are the flags hasAllKeys()
			// checks.
			if (hasFlag(this.action - 28 + 32)) {
				return false;
			}
			break;
		}
		case 35: {
			if (hasFlag(29)) {
				return false;
			}
			break;
		}
		case 36: {
			if (hasFlag(20)) {
				return false;
			}
			break;
		}
		case 37: {
			if (hasFlag(48)) {
				return false;
			}
			break;
		}
		case 38: {
			if (hasFlag(49)) {
				return false;
			}
			break;
		}
		case 40: {
			if (hasFlag(0)) {
				return false;
			}
			break;
		}
		case 43: {
			if (hasFlag(23)) {
				return false;
			}
			break;
		}
		case 49: {
			if (hasFlag(40)) {
				return false;
			}
			break;
		}
		case 50: {
			if (hasFlag(39)) {
				return false;
			}
			break;
		}
		}
		return true;
	}

	/**
	 * Puts itemId into the first empty follower position and sets up its stats; when every
	 * position is full it does nothing.
	 */
	public static void addFighter(final int itemId) {
		for (int i = 0; i < Fighter2.activeSlots.length; ++i) {
			if (Fighter2.activeSlots[i] == -1) {
				// The hero is first turned to standing facing 0.
				Fighter2.hero.setDirection(0, true);
				Fighter2.activeSlots[i] = itemId;
				// The level is the hero's level minus one plus a roll of Game.randomRange(0, 2),
				// clamped to 1..40; hero level 1 with roll 0 gives 0, which is raised to 1.
				final int rolledLevel = Game2.heroLevels[0] - 1 + Game.randomRange(0, 2);
				int memberLevel;
				if (rolledLevel < 1) {
					memberLevel = 1;
				} else if (rolledLevel > 40) {
					memberLevel = 40;
				} else {
					memberLevel = rolledLevel;
				}
				// getTeamHeroIndex is given the 1-based slot, since slot 0 of the party is the
				// hero.
				final int member = Game2.getTeamHeroIndex(i + 1);
				Game2.initUnitStats(member, memberLevel);
				Game2.countSlotTypes(itemId + 1);
				Game2.buildMagicList(member);
				// Rebuilds the followers so the new member appears at once.
				rebuildFighters();
				return;
			}
		}
	}

	/**
	 * Returns the 1-based position of the activeSlots entry equal to itemId-1, or 0 for itemId 0
	 * or no match; with activeSlots {-1, 4, -1}, slotOf(5) is 2.
	 */
	public static int slotOf(final int itemId) {
		if (itemId == 0) {
			return 0;
		}
		for (int i = 0; i < Fighter2.activeSlots.length; ++i) {
			if (Fighter2.activeSlots[i] == itemId - 1) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * Rebuilds the follower list from activeSlots. Only objects with action 12, 13 or 18 become
	 * followers; they are placed at the hero one pixel higher, with scene byte 4 set to 16 so
	 * updateAi() does not mark them dead.
	 */
	public static void rebuildFighters() {
		Fighter2.hasFighters = false;
		Fighter2.fighterCount = 0;
		for (int i = 0; i < Fighter2.slotCount; ++i) {
			if (Fighter2.activeSlots[i] != -1) {
				Fighter2.fighters[Fighter2.fighterCount] = Game.activateSprite(Fighter2.activeSlots[i]);
				final int action = Fighter2.fighters[Fighter2.fighterCount].action;
				// The action is read before the null test, so a null from Game.activateSprite would
				// throw here first.
				if ((action == 12 || action == 13 || action == 18) && Fighter2.fighters[Fighter2.fighterCount] != null) {
					Fighter2.fighters[Fighter2.fighterCount].x = Fighter2.hero.x;
					Fighter2.fighters[Fighter2.fighterCount].y = Fighter2.hero.y - 1;
					writeSceneByte(Fighter2.fighters[Fighter2.fighterCount].slot, 4, (byte) 16);
					Fighter2.fighters[Fighter2.fighterCount].setDirection(Fighter2.nextDir, true);
					Fighter2.fighters[Fighter2.fighterCount].slotIndex = Fighter2.fighterCount;
					++Fighter2.fighterCount;
					Fighter2.hasFighters = true;
				}
			}
		}
		// Counts the hero too, so it is 1..4 and serves as the row size for getFightPos().
		Fighter2.formationSize = Fighter2.fighterCount + 1;
		// History is cleared only when followers exist; they then stay put until it refills.
		if (Fighter2.hasFighters) {
			Fighter2.historyIndex = 0;
			for (int i = 0; i < Fighter2.historyLength; ++i) {
				Fighter2.historyX[i] = -1;
				Fighter2.historyY[i] = -1;
			}
		}
	}

	/**
	 * Drops every follower and clears the history; activeSlots is left as it is.
	 */
	public static void clearFighters() {
		Fighter2.hasFighters = false;
		Fighter2.historyIndex = 0;
		Fighter2.fighterCount = 0;
		for (int i = 0; i < Fighter2.historyLength; ++i) {
			Fighter2.historyX[i] = -1;
			Fighter2.historyY[i] = -1;
		}
		if (Fighter2.fighters != null) {
			for (int i = 0; i < Fighter2.fighters.length; ++i) {
				Fighter2.fighters[i] = null;
			}
		}
	}

	/**
	 * Deactivating also goes through setWaiting(true), which passes the object to
	 * Game.releaseSprite.
	 */
	public void setActive(final boolean active) {
		this.flags[4] = active;
		if (!active) {
			this.setWaiting(true);
		}
	}

	/**
	 * Actions 4, 6 and 51 belong to the hero.
	 */
	private boolean isHeroAction() {
		return this.action == 4 || this.action == 6 || this.action == 51;
	}

	/**
	 * Levels outside the table are logged and give -1, the same value as table entries without a
	 * fight.
	 */
	public static int getFightLevel(final int mapLevel) {
		if (mapLevel >= 0 && mapLevel < Fighter2.fightLevels.length) {
			return Fighter2.fightLevels[mapLevel];
		}
		Game.logMessage("getFightLevel() level: " + mapLevel);
		return -1;
	}

	/**
	 * Saves the hero's map, position and standing facing, loads the fight level through
	 * flagFightImages() and the renderer, and starts the battle; pickEncounter() must already have
	 * filled encounterIds.
	 */
	public static void startFight(final boolean forced) {
		Fighter2.inFight = true;
		Fighter2.savedLevel = Game2.levelId;
		Fighter2.savedX = Fighter2.hero.x;
		Fighter2.savedY = Fighter2.hero.y;
		// direction % 4 stores a standing facing, so the hero returns standing.
		Fighter2.savedDirection = Fighter2.hero.direction % 4;
		final int fightLevel = getFightLevel(Game2.levelId);
		// Must run before renderer.startLevelChange(), since it fills packBuf and loads the fight's
		// resources.
		flagFightImages(fightLevel);
		Game2.actionStep = 0;
		Game2.selectActiveFighter(-1);
		Fighter2.game.renderer.startLevelChange(fightLevel);
		Fighter2.fightRound = 0;
		Game2.startBattle();
		Game2.canEscape = forced;
	}

	/**
	 * Saves unit stats. A total party loss ends the game; otherwise a transition back to the saved
	 * position is set, and after a win the follow-up in pendingHeroAction is turned into a
	 * Game2.setPendingAction call.
	 */
	public static void endFight() {
		Game2.saveUnitStats();
		if (!Game2.victory) {
			boolean allFallen = true;
			// A loss ends the game only when all four party slots have no hp; otherwise the party
			// returns to the map.
			for (int i = 0; i < 4; ++i) {
				if (Fighter2.fighterSlots[i].getHp() > 0) {
					allFallen = false;
					break;
				}
			}
			if (allFallen) {
				Game2.showCenterMessage(115);
				Game2.returnToTitle = true;
				return;
			}
		}
		Fighter2.nextLevel = Fighter2.savedLevel;
		Fighter2.nextX = Fighter2.savedX;
		Fighter2.nextY = Fighter2.savedY;
		Fighter2.nextDir = Fighter2.savedDirection;
		Fighter2.transition = true;
		// Keeps updateState() from showing the area name when the hero reappears.
		Fighter2.suppressMessage = true;
		Game2.inBattle = false;
		if (Game2.victory) {
			switch (Fighter2.pendingHeroAction) {
			case 6: {
				Game2.setPendingAction(29);
				break;
			}
			case 8: {
				Game2.setPendingAction(31);
				break;
			}
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16: {
				// Follow-ups 10..16 map to 32..38, e.g. 12 to 34.
				Game2.setPendingAction(32 + (Fighter2.pendingHeroAction - 10));
				break;
			}
			case 19: {
				Game2.setPendingAction(20);
				break;
			}
			case 21: {
				Game2.setPendingAction(47);
				break;
			}
			case 39: {
				Game2.setPendingAction(40);
				// This follow-up also overrides the return point.
				Fighter2.nextX = 160;
				Fighter2.nextY = 170;
				Fighter2.nextDir = 1;
				break;
			}
			case 46: {
				Game2.setPendingAction(49);
				break;
			}
			case 45: {
				Game2.setPendingAction(48);
				break;
			}
			default: {
				Game2.actionPending = false;
				break;
			}
			}
		}
	}

	/**
	 * Fills party slot 0 with the hero and slots 1..3 from activeSlots using Game2 stats, placed
	 * by getFightPos() for formationSize. It then sets up the enemies and starts side turn 0.
	 * Index 0 in the Game2 arrays is the hero, so a follower's index is activeSlots[k]+1.
	 */
	public static void initFighters() {
		if (Fighter2.fighterSlots[0] == null) {
			Game.logMessage("fighter is null");
		}
		Fighter2.fighterSlots[0].setup(Fighter2.hero, Game2.heroLevels[0], Game2.heroHp[0], Game2.curMp[0],
				Game2.expTable[0], Game2.heroMaxHp[0], Game2.heroMaxMp[0],
				getFightPos(Fighter2.formationSize, 0, 0), getFightPos(Fighter2.formationSize, 0, 1));
		Fighter2.fighterSlots[0].maxHpBonus = Game2.heroMaxHpBonus[0];
		Fighter2.fighterSlots[0].maxMpBonus = Game2.heroMaxMpBonus[0];
		int i = 1;
		int j = 0;
		for (int k = 0; k < Fighter2.activeSlots.length; ++k) {
			if (Fighter2.activeSlots[k] != -1) {
				Fighter2.fighters[j] = Game.activateSprite(Fighter2.activeSlots[k] + 1);
				if (Fighter2.fighters[j] != null) {
					// Sets the 0x10 bit in scene byte 4, which updateAi() reads to keep these
					// objects alive.
					writeSceneByte(Fighter2.fighters[j].slot, 4, (byte) 16);
					final int heroIndex = Fighter2.activeSlots[k] + 1;
					Fighter2.fighterSlots[i].setup(Fighter2.fighters[j], Game2.heroLevels[heroIndex], Game2.heroHp[heroIndex],
							Game2.curMp[heroIndex], Game2.expTable[heroIndex], Game2.heroMaxHp[heroIndex], Game2.heroMaxMp[heroIndex],
							getFightPos(Fighter2.formationSize, j + 1, 0), getFightPos(Fighter2.formationSize, j + 1, 1));
					Fighter2.fighterSlots[i].maxHpBonus = Game2.heroMaxHpBonus[heroIndex];
					Fighter2.fighterSlots[i].maxMpBonus = Game2.heroMaxMpBonus[heroIndex];
					++i;
					++j;
				}
			} else {
				// An empty activeSlots entry resets the next party slot; a non-null miss from
				// activateSprite resets nothing.
				Fighter2.fighterSlots[i++].reset();
			}
		}
		initEnemies();
		Game2.tallyParty();
		Game2.selectActiveFighter(-1);
		Game2.startSideTurn(0);
	}

	/**
	 * rowSize is the row size 1..4, indexInRow the index in that row, coordinate 0 for x or 1 for
	 * y; the table is built once from the screen size.
	 */
	public static int getFightPos(final int rowSize, final int indexInRow, final int coordinate) {
		// Built once, so later changes to screen size or panel height are not picked up.
		if (Fighter2.fightPositions == null) {
			// With screenHeight 320 and dialogPanelHeight 80, areaTop is 74, areaBottom 240,
			// centerY 157 and areaHeight 166, so a row of two sits at y 129 and 184.
			final int areaTop = Game.screenHeight / 5 + 10;
			final int areaBottom = Game.screenHeight - Game2.dialogPanelHeight;
			final int centerY = areaBottom + areaTop >> 1;
			final int areaHeight = areaBottom - areaTop;
			final int spacingForTwo = areaHeight / 3;
			final int spacingForThree = areaHeight / 4;
			final int spacingForFour = areaHeight / 5;
			final int columnX = Game.screenWidth * 3 / 4;
			final int leftColumnX = columnX;
			// In rows of three and four, some entries shift 20 pixels right to stagger the column.
			final int rightColumnX = columnX + 20;
			Fighter2.fightPositions = new int[][] { { columnX, centerY }, { columnX, areaTop + spacingForTwo, columnX, areaTop + spacingForTwo * 2 },
					{ leftColumnX, areaTop + spacingForThree * 2, rightColumnX, areaTop + spacingForThree * 3, rightColumnX, areaTop + spacingForThree },
					{ leftColumnX, areaTop + spacingForFour, rightColumnX, areaTop + spacingForFour * 2, leftColumnX, areaTop + spacingForFour * 3, rightColumnX, areaTop + spacingForFour * 4 } };
		}
		// Each row holds x,y pairs, so entry indexInRow sits at 2*indexInRow+coordinate.
		final int entryIndex = indexInRow * 2 + coordinate;
		// Invalid requests are logged and return 0 instead of throwing.
		if (indexInRow < 0 || indexInRow >= Fighter2.fightPositions.length) {
			Game.logMessage("CElement getFightPos() index: " + indexInRow);
			return 0;
		}
		if (indexInRow > rowSize - 1) {
			Game.logMessage(
					"CElement getFightPos() index: " + indexInRow + " ,num: " + rowSize);
			return 0;
		}
		if (entryIndex < 0 || entryIndex >= Fighter2.fightPositions[rowSize - 1].length) {
			Game.logMessage("CElement getFightPos() idx: " + entryIndex + "," + rowSize);
			return 0;
		}
		return Fighter2.fightPositions[rowSize - 1][entryIndex];
	}

	/**
	 * Builds packBuf as the fight's load list and hands it to Game.setLevelFlags; a negative fight
	 * level does nothing.
	 */
	public static void flagFightImages(final int fightLevel) {
		if (fightLevel < 0) {
			return;
		}
		// effect actions 88..106 are loaded with every fight
		if (Fighter2.effectAnimIds == null) {
			Fighter2.effectAnimIds = new byte[19];
			for (int i = 0; i < Fighter2.effectAnimIds.length; ++i) {
				Fighter2.effectAnimIds[i] = (byte) (88 + i);
			}
		}
		System.arraycopy(Fighter2.effectAnimIds, 0, Fighter2.packBuf, 0, Fighter2.effectAnimIds.length);
		Fighter2.packOffset = Fighter2.effectAnimIds.length;
		// Enemy ids picked by pickEncounter() follow the 19 effect ids; packBuf must hold 19 +
		// encounterSize bytes.
		System.arraycopy(Fighter2.encounterIds, 0, Fighter2.packBuf, Fighter2.packOffset, Fighter2.encounterSize);
		Fighter2.packOffset += Fighter2.encounterSize;
		Game.setLevelFlags(Fighter2.packBuf, fightLevel, 1);
	}

	/**
	 * A stateData byte k > 0 maps to item monsterIdBase + k - 1; 0 or negative means none, -1.
	 */
	public static int getEncounterId(final int stateIndex) {
		// Reads the hero's state bytes; e.g. byte 3 gives monsterIdBase + 2.
		final byte monsterNumber = Fighter2.hero.stateData[stateIndex];
		if (monsterNumber > 0) {
			return monsterNumber - 1 + Fighter2.monsterIdBase;
		}
		return -1;
	}

	/**
	 * Chooses how many enemies to fight and which ones, drawing from the hero's first five state
	 * bytes.
	 */
	public static void pickEncounter() {
		// When countUnlocked() is 2, the size is drawn by Game.randomRange(1, 3); when it is 0,
		// both bounds are 1. The upper bound is capped at 4, the size of encounterIds.
		int minEnemies = Game2.countUnlocked() - 1;
		if (minEnemies < 1) {
			minEnemies = 1;
		}
		final int maxEnemies = Game2.countUnlocked() + 1;
		Fighter2.encounterSize = Game.randomRange(minEnemies, (maxEnemies > 4) ? 4 : maxEnemies);
		final int maxCandidates = 5;
		final byte[] candidates = new byte[maxCandidates];
		int candidateCount = 0;
		// Positive bytes in stateData[0..4] become candidate enemy ids, so an id that repeats is
		// more likely to be picked.
		for (int i = 0; i < maxCandidates; ++i) {
			if (Fighter2.hero.stateData[i] > 0) {
				candidates[candidateCount++] = (byte) getEncounterId(i);
			}
		}
		for (int i = 0; i < Fighter2.encounterSize; ++i) {
			// When no stateData byte is positive candidateCount stays 0, and the result depends on
			// Game.randomBelow(0).
			final int picked = Game.randomBelow(candidateCount);
			Fighter2.encounterIds[i] = candidates[picked];
		}
	}

	/**
	 * Effect actions 88..106, unless Game2.hashMatch16() is true.
	 */
	private boolean isSpecialAction() {
		String s = null;
		if (Game2.hashMatch16()) {
			return false;
		}
		return this.action >= 88 && this.action <= 106;
	}

	/**
	 * Creates one object per encounter id at Game2.spawnX/spawnY and sets each up in slots 4
	 * onward, mirrored across the screen from the party positions.
	 */
	public static void initEnemies() {
		if (Fighter2.fighterSlots[4] == null) {
			Game.logMessage("CElement initEnemy() fighter is null");
			return;
		}
		int enemyIndex = 0;
		for (int i = 0; i < Fighter2.encounterSize; ++i) {
			final Fighter2 spawnFighter = Game.createSprite(Fighter2.encounterIds[i], 0, Game2.spawnX, Game2.spawnY, -1, -1, -1,
					false);
			if (spawnFighter != null) {
				spawnFighter.setActive(true);
				// x is Game.screenWidth minus the party-side x, so the enemies stand on the
				// opposite side.
				Fighter2.fighterSlots[enemyIndex + 4].setup(spawnFighter, 0, 0, 0, 0, 0, 0, Game.screenWidth - getFightPos(Fighter2.encounterSize, enemyIndex, 0),
						getFightPos(Fighter2.encounterSize, enemyIndex, 1));
				++enemyIndex;
			}
		}
		// Slots beyond encounterSize are reset, even when a spawn failed and left a gap.
		for (int j = Fighter2.encounterSize; j < 4; ++j) {
			Fighter2.fighterSlots[j + 4].reset();
		}
	}

	/**
	 * Steps within one half: 3 wraps to 0 and 7 wraps to 4.
	 */
	public static int nextSlot(final int fromSlot) {
		if (fromSlot < 4) {
			return (fromSlot + 1) % 4;
		}
		return (fromSlot + 1 - 4) % 4 + 4;
	}

	/**
	 * Reverse step: 0 wraps to 3 and 4 wraps to 7.
	 */
	public static int prevSlot(final int fromSlot) {
		if (fromSlot < 4) {
			return (fromSlot == 0) ? 3 : (fromSlot - 1);
		}
		return (fromSlot == 4) ? 7 : (fromSlot - 1);
	}

	/**
	 * Finds the next living slot after fromSlot in the same half, which can be fromSlot itself
	 * when it is the only one alive; gives -1 after more than eight steps without one.
	 */
	public static int nextAliveSlot(final int fromSlot) {
		int nextSlot = nextSlot(fromSlot);
		for (int n2 = 0; !Fighter2.fighterSlots[nextSlot].alive; nextSlot = nextSlot(nextSlot)) {
			if (++n2 > 8 || nextSlot < 0) {
				return -1;
			}
		}
		return nextSlot;
	}

	/**
	 * It stops at a slot that has a sprite and is not alive.
	 */
	public static int nextFallenSlot(final int fromSlot) {
		int nextSlot = nextSlot(fromSlot);
		for (int n2 = 0; Fighter2.fighterSlots[nextSlot].sprite == null || Fighter2.fighterSlots[nextSlot].alive;
				nextSlot = nextSlot(nextSlot)) {
			if (++n2 > 8 || nextSlot < 0) {
				return -1;
			}
		}
		return nextSlot;
	}

	/**
	 * Backward form of nextFallenSlot().
	 */
	public static int prevFallenSlot(final int fromSlot) {
		int prevSlot = prevSlot(fromSlot);
		for (int n2 = 0; Fighter2.fighterSlots[prevSlot].sprite == null || Fighter2.fighterSlots[prevSlot].alive;
				prevSlot = prevSlot(prevSlot)) {
			if (++n2 > 8 || prevSlot < 0) {
				return -1;
			}
		}
		return prevSlot;
	}

	/**
	 * Backward form of nextAliveSlot(), with the same step limit.
	 */
	public static int prevAliveSlot(final int fromSlot) {
		int prevSlot = prevSlot(fromSlot);
		int count = 0;
		while (!Fighter2.fighterSlots[prevSlot].alive) {
			prevSlot = prevSlot(prevSlot);
			if (++count > 8 || prevSlot < 0) {
				return -1;
			}
		}
		return prevSlot;
	}

	/**
	 * Walks living slots for one that has not acted and is able to act.
	 */
	public static int nextAttackSlot(final int fromSlot) {
		int nextAliveSlot = nextAliveSlot(fromSlot);
		int count = 0;
		do {
			if (!Fighter2.fighterSlots[nextAliveSlot].hasActed && Fighter2.fighterSlots[nextAliveSlot].ableToAct) {
				return nextAliveSlot;
			}
			nextAliveSlot = nextAliveSlot(nextAliveSlot);
		} while (++count <= 8 && nextAliveSlot >= 0);
		return -1;
	}

	/**
	 * Backward form of nextAttackSlot().
	 */
	public static int prevAttackSlot(final int fromSlot) {
		int prevAliveSlot = prevAliveSlot(fromSlot);
		int count = 0;
		do {
			if (!Fighter2.fighterSlots[prevAliveSlot].hasActed && Fighter2.fighterSlots[prevAliveSlot].ableToAct) {
				return prevAliveSlot;
			}
			prevAliveSlot = prevAliveSlot(prevAliveSlot);
		} while (++count <= 8 && prevAliveSlot >= 0);
		return -1;
	}

	/**
	 * rowIndex is the row, 0 for party or 1 for enemies, so the scan starts at slot rowIndex*4.
	 */
	public static int firstAliveInRow(final int rowIndex) {
		int count = 0;
		int i = rowIndex * 4;
		// If the starting slot is dead, nextAliveSlot() continues the search within that half.
		while (!Fighter2.fighterSlots[i].alive) {
			i = nextAliveSlot(i);
			if (++count > 8 || i == -1) {
				return -1;
			}
		}
		return i;
	}

	/**
	 * Retries random columns until one is alive; rowHasAlive() first guarantees one exists, so the
	 * loop ends.
	 */
	public static int randomAliveInRow(final int rowIndex) {
		if (!rowHasAlive(rowIndex)) {
			return -1;
		}
		int column = Game.randomBelow(4);
		while (!Fighter2.fighterSlots[column + rowIndex * 4].alive) {
			column = Game.randomBelow(4);
		}
		return column + rowIndex * 4;
	}

	/**
	 * Checks the four slots of one half.
	 */
	public static boolean rowHasAlive(final int rowIndex) {
		for (int i = 0; i < 4; ++i) {
			if (Fighter2.fighterSlots[i + rowIndex * 4].alive) {
				return true;
			}
		}
		return false;
	}

	/**
	 * byteWidth is the field width in bytes: 1, 2 or 4; any other width reads 0.
	 */
	public static int readSceneField(final int sceneIndex, final int fieldOffset, final int byteWidth) {
		// Fields are relative to the scene record start in Game.sceneOffsets; a width 1 read
		// returns the signed byte.
		final int dataOffset = Game.sceneOffsets[sceneIndex] + fieldOffset;
		switch (byteWidth) {
		case 1: {
			return Game.sceneData[dataOffset];
		}
		case 2: {
			return Game.readUInt16BE(Game.sceneData, dataOffset);
		}
		case 4: {
			return Game.readInt32BE(Game.sceneData, dataOffset);
		}
		default: {
			return 0;
		}
		}
	}

	/**
	 * Writes one byte at the same offset that readSceneField() reads.
	 */
	public static void writeSceneByte(final int sceneIndex, final int fieldOffset, final byte byteValue) {
		Game.sceneData[Game.sceneOffsets[sceneIndex] + fieldOffset] = byteValue;
	}

	/**
	 * Always true on fight levels. Otherwise tests whether the box at the world position overlaps
	 * the screen once the camera view is subtracted; at screen x 318 with box left -8 and screen
	 * width 320, the left edge 310 is still on screen.
	 */
	public static boolean inView(final int worldX, final int worldY, final byte[] hitBox) {
		if (Game2.isFightLevel(Game2.levelId)) {
			return true;
		}
		final int screenX = worldX - Camera.viewX;
		final int screenY = worldY - Camera.viewY;
		return screenX + hitBox[2] > 0 && screenX + hitBox[0] < Game.screenWidth && screenY + hitBox[3] > 0 && screenY + hitBox[1] < Game.screenHeight;
	}

	/**
	 * Writes the hero's position into the ring buffer, then moves each follower to its delayed
	 * entry. The index advances only while the hero walks, so standing keeps overwriting one
	 * entry.
	 */
	private void recordHistory() {
		String s = null;
		if (Game2.hashMatch16()) {
			return;
		}
		if (Fighter2.hero == null) {
			Game.logMessage("s_Hero is null");
		}
		// In the second mode (direction 8 and up) nothing is recorded.
		if (Fighter2.hero.direction >= 8) {
			return;
		}
		if (this.isHeroAction() && Fighter2.hasFighters) {
			Fighter2.historyX[Fighter2.historyIndex] = this.x;
			Fighter2.historyY[Fighter2.historyIndex] = this.y;
			for (int i = 0; i < Fighter2.fighterCount; ++i) {
				replayHistory(Fighter2.fighters[i]);
			}
			if (Fighter2.hero.direction >= 4) {
				++Fighter2.historyIndex;
			}
			if (Fighter2.historyIndex >= Fighter2.historyLength) {
				Fighter2.historyIndex = 0;
			}
		}
	}

	/**
	 * Random walking for actions 19, 24, 39 and 41 within their range; other actions, an empty
	 * range, and action 50 leave the direction alone.
	 */
	public void chooseAiMove() {
		String s = null;
		if (Game2.hashMatch14()) {
			return;
		}
		if (this.left == this.right || this.top == this.bottom || this.action == 50) {
			return;
		}
		if (this.action == 19 || this.action == 41 || this.action == 24 || this.action == 39) {
			final int roll = Game.randomBelow(100);
			// From standing, a roll below 10 starts walking: action 19 walks in its facing plus 4,
			// the others in a random walking direction.
			if (this.direction <= 3) {
				if (roll < 10) {
					if (this.action == 19) {
						this.setDirection(this.direction + 4, true);
					} else {
						this.setDirection(Game.randomRange(4, 7), true);
					}
				}
			} else if (!this.moving) {
				// A walker stopped by a wall or an object returns to standing.
				this.setDirection(this.direction % 4, true);
			}
			switch (this.action) {
			// Action 19 reverses when it passes the range edge; e.g. walking in 4 past the bottom
			// turns it to 5.
			case 19: {
				switch (this.direction) {
				case 4: {
					if (this.y > this.bottom) {
						this.setDirection(5, true);
						break;
					}
					break;
				}
				case 5: {
					if (this.y < this.top) {
						this.setDirection(4, true);
						break;
					}
					break;
				}
				case 6: {
					if (this.x < this.left) {
						this.setDirection(7, true);
						break;
					}
					break;
				}
				case 7: {
					if (this.x > this.right) {
						this.setDirection(6, true);
						break;
					}
					break;
				}
				}
				break;
			}
			default: {
				// The other actions stop when walking out past an edge, or on a roll below 5.
				if (this.x < this.left && this.direction == 6) {
					this.setDirection(this.direction % 4, true);
				} else if (this.x > this.right && this.direction == 7) {
					this.setDirection(this.direction % 4, true);
				} else if (this.y < this.top && this.direction == 5) {
					this.setDirection(this.direction % 4, true);
				} else if (this.y > this.bottom && this.direction == 4) {
					this.setDirection(this.direction % 4, true);
				} else if (Game.randomBelow(100) < 5) {
					this.setDirection(this.direction % 4, true);
				}
				break;
			}
			}
		}
	}

	/**
	 * Runs one step for an object. Finished objects wait. Off-screen objects are set not waiting
	 * and skip the step, unless flags[3] or Game.isSpriteVisible keeps them going. Others run
	 * action logic, marker, motion and animation in that order.
	 */
	public void updateAi() {
		if (this.dead) {
			this.setWaiting(true);
			return;
		}
		if (!inView(this.x, this.y, this.bounds) && !this.flags[3] && !Fighter2.game.isSpriteVisible(this.slot)) {
			this.setWaiting(false);
		} else {
			switch (this.action) {
			case 12:
			case 13:
			case 18:
			case 26:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 40:
			case 43:
			case 49: {
				// These actions stay alive while bit 0x10 of scene byte 4 is set.
				// rebuildFighters() and initFighters() set that bit, and the second-mode key in
				// handleInput() clears it for followers.
				this.dead = ((readSceneField(this.slot, 4, 1) & 0x10) == 0x0);
				break;
			}
			case 17: {
				// Turns from facing 0/1 to 2/3 while the hero is within 16 pixels, and turns back
				// when the hero leaves.
				if (!Game2.isFightLevel(Game2.levelId)) {
					if (this.overlapsWith(Fighter2.hero, 16)) {
						if (this.direction < 2) {
							this.setDirection(this.direction + 2, true);
						}
					} else if (this.direction >= 2) {
						this.setDirection(this.direction - 2, true);
					}
					break;
				}
				break;
			}
			case 50: {
				if (this.left != this.right) {
					// A wanderer picks a fresh random velocity when stopped or on a roll below 3;
					// otherwise it steers back inside its range.
					if (this.velX == 0 && this.velY == 0) {
						this.velX = Game.randomRange(-1, 1);
						this.velY = Game.randomRange(-1, 1);
					} else if (Game.randomBelow(100) < 3) {
						this.velX = Game.randomRange(-1, 1);
						this.velY = Game.randomRange(-1, 1);
					} else {
						if (this.x > this.right) {
							this.velX = Game.randomRange(-1, 0);
						} else if (this.x < this.left) {
							this.velX = Game.randomRange(0, 1);
						}
						if (this.y < this.top) {
							this.velY = Game.randomRange(0, 1);
						} else if (this.y > this.bottom) {
							this.velY = Game.randomRange(-1, 0);
						}
					}
				}
				// When the hero touches it outside the 8..15 directions, it moves 2 pixels per
				// step toward the hero, with a 2 pixel dead zone on each axis.
				if (Fighter2.hero.overlaps(this)) {
					if (!isRightSide() && !isEnemySide()) {
						if (this.x > Fighter2.hero.x + 2) {
							this.velX = -2;
						} else if (this.x < Fighter2.hero.x - 2) {
							this.velX = 2;
						} else {
							this.velX = 0;
						}
						if (this.y > Fighter2.hero.y + 2) {
							this.velY = -2;
						} else if (this.y < Fighter2.hero.y - 2) {
							this.velY = 2;
						} else {
							this.velY = 0;
						}
						// Within 4 pixels it is consumed: it dies, its unlock flag is set, and an
						// encounter is chosen and flagged.
						if (this.overlapsWith(Fighter2.hero, 4) && !isRightSide() && !isEnemySide()) {
							this.dead = true;
							Game2.setUnlockFlag(this.slot);
							pickEncounter();
							Fighter2.encounterPending = true;
						}
					}
				}
				break;
			}
			default: {
				break;
			}
			}
			this.updateMarker();
			this.applyMotion();
			this.advanceFrame();
		}
	}

	/**
	 * Moves a follower to the history entry five steps per position behind the hero and points it
	 * in the direction of that move.
	 */
	private static void replayHistory(final Fighter2 fighter) {
		if (fighter == null) {
			return;
		}
		// followers trail the hero by five recorded steps each
		int historySlot = Fighter2.historyIndex - (fighter.slotIndex + 1) * 5;
		// Wraps into the buffer; e.g. historyIndex 3 and slotIndex 1 give 3-10 = -7, which becomes
		// 13.
		if (historySlot < 0) {
			historySlot += Fighter2.historyLength;
		}
		if (Fighter2.historyX[historySlot] >= 0) {
			fighter.prevX = fighter.x;
			fighter.prevY = fighter.y;
			fighter.x = Fighter2.historyX[historySlot];
			fighter.y = Fighter2.historyY[historySlot] - 1;
			int walkDirection;
			// A change in x takes priority over y; no change keeps the standing facing.
			if (fighter.x > fighter.prevX) {
				walkDirection = 7;
			} else if (fighter.x < fighter.prevX) {
				walkDirection = 6;
			} else if (fighter.y > fighter.prevY) {
				walkDirection = 4;
			} else if (fighter.y < fighter.prevY) {
				walkDirection = 5;
			} else {
				walkDirection = fighter.direction % 4;
			}
			// Not forced, so an unchanged direction keeps the walk animation running.
			fighter.setDirection(walkDirection, false);
		}
	}

	/**
	 * Stores the text id unless Game2.hashMatch14() is true.
	 */
	public void setText(final int textId) {
		String s = null;
		if (Game2.hashMatch14()) {
			return;
		}
		this.pendingText = textId;
	}

	/**
	 * Moves by the current velocity first and accelerates afterwards, so a new acceleration
	 * affects the next step; velY is capped at 15 in the downward direction only.
	 */
	private void applyMotion() {
		this.x += this.velX;
		this.y += this.velY;
		this.velX += this.accelX;
		this.velY += this.accelY;
		if (this.velY > 15) {
			this.velY = 15;
		}
		// Refreshes bounds before the edge checks read it.
		this.getHitBox();
		// Only one axis is checked per step, X first; vertical collisions run only when velX is 0.
		if (this.velX != 0) {
			this.moving = true;
			this.moveX(this.velX > 0);
			this.pushX(this.velX > 0, null);
		} else if (this.velY != 0) {
			this.moving = true;
			this.moveY(this.velY > 0);
			this.pushY(this.velY > 0, null);
		}
		// History and AI run after the collisions, so they see the corrected position.
		this.recordHistory();
		this.chooseAiMove();
	}

	/**
	 * edgeOffset is the leading edge offset plus 2; the position is kept 8 pixels from the map edge.
	 */
	private void moveX(final boolean movingRight) {
		this.edgeOffset = (movingRight ? (this.bounds[2] + 2) : (this.bounds[0] - 2));
		final int edgeX = this.x + this.edgeOffset;
		// Map clamp: with map width 320 and bounds[2] 7 while moving right, the edge is x+9, so x
		// is held at 303 at most.
		if (movingRight && edgeX > Camera.mapPixelWidth - 8) {
			this.x = Camera.mapPixelWidth - 8 - this.edgeOffset;
			this.stopX();
		} else if (!movingRight && edgeX < 8) {
			this.x = 8 - this.edgeOffset;
			this.stopX();
		}
		// In the 12..15 mode the hero skips the tile and object checks.
		if (this.isHeroAction() && isRightSide()) {
			return;
		}
		this.probeTop = this.y + this.bounds[1];
		this.probeBottom = this.y + this.bounds[3];
		this.tileTop = Camera.tileAtPixel(edgeX, this.probeTop);
		this.tileBottom = Camera.tileAtPixel(edgeX, this.probeBottom);
		// Snapping happens only while the edge has not passed the middle of its tile.
		final int tileMidX = snapX(edgeX, false) + (Camera.tileWidth >> 1);
		if (isTileBlocked(this.tileTop) || isTileBlocked(this.tileBottom)) {
			if ((movingRight && edgeX < tileMidX) || (!movingRight && edgeX > tileMidX)) {
				// Moving right floors the edge to its tile's left boundary, e.g. tile width 16 and
				// edge 37 give 32; moving left rounds up to the next boundary.
				this.x = snapX(edgeX, !movingRight) - this.edgeOffset;
				this.stopX();
			}
			// If one end is free, the object slides 2 pixels toward it, which lets it round
			// corners.
			if (!isTileBlocked(this.tileTop)) {
				this.y -= 2;
			} else if (!isTileBlocked(this.tileBottom)) {
				this.y += 2;
			}
		}
	}

	/**
	 * Only action 50 loses its velocity; the others keep it and rely on moving=false, which
	 * chooseAiMove() reads.
	 */
	private void stopX() {
		if (this.action == 50) {
			this.velX = 0;
		}
		this.moving = false;
	}

	/**
	 * Y counterpart of stopX().
	 */
	private void stopY() {
		if (this.action == 50) {
			this.velY = 0;
		}
		this.moving = false;
	}

	/**
	 * Same as moveX on the Y axis; edgeOffset holds the Y edge offset here.
	 */
	private void moveY(final boolean movingDown) {
		this.edgeOffset = (movingDown ? (this.bounds[3] + 2) : (this.bounds[1] - 2));
		final int edgeY = this.y + this.edgeOffset;
		if (movingDown && edgeY > Camera.mapPixelHeight - 8) {
			this.y = Camera.mapPixelHeight - 8 - this.edgeOffset;
			this.stopY();
		} else if (!movingDown && edgeY < 8) {
			this.y = 8 - this.edgeOffset;
			this.stopY();
		}
		if (this.isHeroAction() && isRightSide()) {
			return;
		}
		this.probeRight = this.x + this.bounds[2];
		this.probeLeft = this.x + this.bounds[0];
		this.tileTop = Camera.tileAtPixel(this.probeRight, edgeY);
		this.tileBottom = Camera.tileAtPixel(this.probeLeft, edgeY);
		// The tile middle is measured from the floored tile edge.
		final int tileMidY = snapY(this.y + this.edgeOffset, true) + (Camera.tileHeight >> 1);
		if (isTileBlocked(this.tileTop) || isTileBlocked(this.tileBottom)) {
			if ((movingDown && this.y + this.edgeOffset < tileMidY) || (!movingDown && this.y + this.edgeOffset > tileMidY)) {
				this.y = snapY(edgeY, movingDown) - this.edgeOffset;
				this.stopY();
			}
			// Slides 2 pixels toward the free end: right when the right probe is clear, left when
			// only the left one is.
			if (!isTileBlocked(this.tileTop)) {
				this.x += 2;
			} else if (!isTileBlocked(this.tileBottom)) {
				this.x -= 2;
			}
		}
	}

	/**
	 * Actions 19..48 count as solid things to talk to.
	 */
	public static boolean isBlockingType(final int actionId) {
		return actionId > 18 && actionId <= 48;
	}

	/**
	 * Also counts 11, 17, action 3 (opened through openChest()), and 12, 13 and 18 when they are
	 * not following the hero.
	 */
	public static boolean isBlockingType(final Fighter2 candidate) {
		final int action = candidate.action;
		if (isBlockingType(action)) {
			return true;
		}
		if (action == 11 || action == 17) {
			return true;
		}
		if ((action == 12 || action == 18 || action == 13) && candidate.slotIndex < 0) {
			return true;
		}
		return action == 3;
	}

	/**
	 * Fires a one-time event while this object stands strictly inside the trigger's rectangle. A
	 * non-negative storyFlag opens dialog dialogId and sets that flag, which also becomes
	 * pendingHeroAction.
	 */
	private void checkRegionTrigger(final Fighter2 triggerSprite) {
		if (!this.inSameRegion(triggerSprite)) {
			return;
		}
		final int action = triggerSprite.action;
		byte dialogId = triggerSprite.stateData[1];
		int storyFlag = -1;
		switch (action) {
		case 35: {
			dialogId = triggerSprite.stateData[1];
			storyFlag = 6;
			break;
		}
		case 36: {
			if (hasFlag(30) && !hasFlag(20)) {
				dialogId = triggerSprite.stateData[1];
				storyFlag = 19;
				break;
			}
			break;
		}
		case 40: {
			if (!hasFlag(0)) {
				storyFlag = 0;
				break;
			}
			break;
		}
		// dialogId is set but storyFlag stays -1, so no dialog opens.
		case 50: {
			dialogId = -1;
			break;
		}
		case 49: {
			if (!hasFlag(40)) {
				storyFlag = 39;
				break;
			}
			break;
		}
		// The first visit sets pendingItemId and starts scene 25 instead of opening a dialog.
		case 45: {
			if (!hasFlag(25)) {
				Fighter2.pendingItemId = triggerSprite.stateData[1];
				Game2.beginScene("", 25);
				break;
			}
			if (hasFlag(17) && !hasFlag(26)) {
				dialogId = triggerSprite.stateData[2];
				storyFlag = 26;
				break;
			}
			break;
		}
		case 43: {
			if (!hasFlag(23)) {
				storyFlag = 23;
				dialogId = triggerSprite.stateData[1];
				break;
			}
			break;
		}
		}
		if (storyFlag >= 0) {
			Game2.openPanel(dialogId, 3);
			setFlag(storyFlag);
		}
	}

	/**
	 * While this object moves on X, stops it against every other pool object it touches within 1
	 * pixel, or sends the hero through a door of action 11. excluded is skipped, so avoidY() does
	 * not hit again the object it is sidestepping.
	 */
	private void pushX(final boolean movingRight, final Fighter2 excluded) {
		String s = null;
		if (Game2.hashMatch14()) {
			return;
		}
		if ((this.isHeroAction() && isRightSide()) || this.action == 50) {
			return;
		}
		for (int i = Game.activeSpriteCount - 1; i >= 0; --i) {
			if (i != this.poolIndex) {
				// other is a field, and nested calls through avoidY() overwrite it, so it is
				// reloaded on each pass.
				this.other = Game.spritePool[i];
				if (this.other != excluded) {
					// Objects with slot 0..2 and a follower index are skipped unless the level is
					// 2.
					if (Game2.levelId == 2 || this.other.slot > 2 || this.other.slotIndex == -1) {
						this.checkRegionTrigger(this.other);
						if (this.overlapsWith(this.other, 1)) {
							if (this.isHeroAction() && this.other.action == 11) {
								this.useDoor(this.other);
							} else {
								final int ownLeft = this.x + this.bounds[0];
								final int ownRight = this.x + this.bounds[2];
								final int otherLeft = this.other.x + this.other.bounds[0];
								final int otherRight = this.other.x + this.other.bounds[2];
								// Moving right into an object further right puts this object's
								// right edge 2 pixels left of that object's left edge.
								if (movingRight && ownLeft < otherLeft) {
									this.x = otherLeft - this.bounds[2] - 2;
									this.avoidY(this.other);
									this.stopX();
								} else if (!movingRight && ownRight > otherRight) {
									this.x = otherRight - this.bounds[0] + 2;
									this.avoidY(this.other);
									this.stopX();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Y counterpart of pushX(), sidestepping with avoidX().
	 */
	private void pushY(final boolean movingDown, final Fighter2 excluded) {
		if ((this.isHeroAction() && isRightSide()) || this.action == 50) {
			return;
		}
		for (int i = Game.activeSpriteCount - 1; i >= 0; --i) {
			if (i != this.poolIndex) {
				this.other = Game.spritePool[i];
				if (excluded != this.other) {
					if (Game2.levelId == 2 || this.other.slot > 2 || this.other.slotIndex == -1) {
						this.checkRegionTrigger(this.other);
						if (this.overlapsWith(this.other, 1)) {
							if (this.isHeroAction() && this.other.action == 11) {
								this.useDoor(this.other);
							} else {
								final int ownTop = this.y + this.bounds[1];
								final int ownBottom = this.y + this.bounds[3];
								final int otherTop = this.other.y + this.other.bounds[1];
								final int otherBottom = this.other.y + this.other.bounds[3];
								if (movingDown && ownTop < otherTop) {
									this.y = otherTop - this.bounds[3] - 2;
									this.avoidX(this.other);
									this.stopY();
								} else if (!movingDown && ownBottom > otherBottom) {
									this.y = otherBottom - this.bounds[1] + 2;
									this.avoidX(this.other);
									this.stopY();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Door stateData layout: [0] destination map, [1..2] and [3..4] arrival x and y big-endian,
	 * [5] arrival direction, [6] required facing with 4 meaning any, [7] non-zero disables the
	 * door.
	 */
	public void useDoor(final Fighter2 doorSprite) {
		if (doorSprite.stateData[7] != 0) {
			return;
		}
		int destMap;
		final int doorMap = destMap = doorSprite.stateData[0];
		final byte requiredFacing = doorSprite.stateData[6];
		// direction - 4 turns walking 4..7 into facing 0..3, so a door with facing 1 opens only
		// for a hero walking in direction 5.
		if (requiredFacing != this.direction - 4 && requiredFacing != 4) {
			return;
		}
		// Story flags redirect or refuse some destinations; a refusal turns the hero to standing.
		switch (doorMap) {
		case 6: {
			if (hasFlag(2) && !hasFlag(3)) {
				destMap = 53;
				break;
			}
			break;
		}
		case 7: {
			if (hasFlag(2) && !hasFlag(23)) {
				destMap = 54;
				break;
			}
			break;
		}
		case 35:
		case 36:
		case 37: {
			if (!hasFlag(1)) {
				Game2.showCenterMessage(117);
				Fighter2.hero.setDirection(Fighter2.hero.direction % 4, true);
				return;
			}
			break;
		}
		case 22: {
			if (!hasAllBadges()) {
				Fighter2.hero.setDirection(Fighter2.hero.direction % 4, true);
				Game2.showCenterMessage(116);
				return;
			}
			break;
		}
		case 45: {
			if (hasFlag(24) && !hasFlag(26)) {
				destMap = 55;
				break;
			}
			break;
		}
		default: {
			destMap = doorMap;
			break;
		}
		}
		// Further gates by current level: on 53, walking toward facing 1 is refused; on 2, several
		// destinations need flags; and from 54, going to 53 needs flag 23.
		if (Game2.levelId == 53) {
			if (Fighter2.hero.direction % 4 == 1) {
				Fighter2.hero.setDirection(Fighter2.hero.direction % 4, true);
				Game2.showCenterMessage(118);
				return;
			}
		} else if (Game2.levelId == 2) {
			boolean allowed = true;
			switch (destMap) {
			case 23: {
				if (!hasFlag(4)) {
					allowed = false;
					break;
				}
				break;
			}
			case 9: {
				if (!hasFlag(25)) {
					allowed = false;
					break;
				}
				break;
			}
			case 5: {
				if (!hasFlag(20) && Fighter2.hero.direction % 4 == 0) {
					Fighter2.pendingHeroAction = -1;
					Game2.openPanel(123, 3);
					return;
				}
				break;
			}
			case 13: {
				if (!hasFlag(31)) {
					allowed = false;
					break;
				}
				break;
			}
			case 26: {
				if (!hasFlag(5)) {
					allowed = false;
					break;
				}
				break;
			}
			case 4: {
				if (!hasFlag(30)) {
					allowed = false;
					break;
				}
				break;
			}
			}
			if (!allowed) {
				Fighter2.pendingHeroAction = -1;
				Game2.openPanel(122, 3);
				return;
			}
		} else if (Game2.levelId == 54 && destMap == 53 && !hasFlag(23)) {
			Fighter2.pendingHeroAction = -1;
			Game2.openPanel(124, 3);
			return;
		}
		Fighter2.nextLevel = destMap;
		// E.g. bytes 0x01 and 0x40 give x 320.
		Fighter2.nextX = ((doorSprite.stateData[1] << 8 & 0xFF00) | (doorSprite.stateData[2] & 0xFF));
		Fighter2.nextY = ((doorSprite.stateData[3] << 8 & 0xFF00) | (doorSprite.stateData[4] & 0xFF));
		Fighter2.nextDir = doorSprite.stateData[5];
		Fighter2.transition = true;
	}

	/**
	 * True when flags 32..37 are all set.
	 */
	public static boolean hasAllBadges() {
		for (int i = 0; i < 6; ++i) {
			if (!hasFlag(32 + i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A warp inside the current map stores the destination but sets no transition, so
	 * updateState() does not apply it.
	 */
	public static void warpTo(final int destMap, final int destX, final int destY, final int destDir) {
		Fighter2.nextLevel = destMap;
		Fighter2.nextX = destX;
		Fighter2.nextY = destY;
		Fighter2.nextDir = destDir;
		if (destMap != Game2.levelId) {
			Fighter2.transition = true;
		}
	}

	/**
	 * When not already moving on X, sidesteps 2 pixels away from the obstacle on X, then checks
	 * objects (skipping the obstacle) and tiles in that direction.
	 */
	private void avoidX(final Fighter2 obstacle) {
		if (this.velX != 0) {
			return;
		}
		if (this.x + this.bounds[0] < obstacle.x + obstacle.bounds[0]) {
			this.x -= 2;
			this.pushX(false, obstacle);
			this.moveX(false);
		} else if (this.x + this.bounds[2] > obstacle.x + obstacle.bounds[2]) {
			this.x += 2;
			this.pushX(true, obstacle);
			this.moveX(true);
		}
	}

	/**
	 * Y counterpart of avoidX().
	 */
	private void avoidY(final Fighter2 obstacle) {
		if (this.velY != 0) {
			return;
		}
		if (this.y + this.bounds[1] < obstacle.y + obstacle.bounds[1]) {
			this.y -= 2;
			this.pushY(false, obstacle);
			this.moveY(false);
		} else if (this.y + this.bounds[3] > obstacle.y + obstacle.bounds[3]) {
			this.y += 2;
			this.pushY(true, obstacle);
			this.moveY(true);
		}
	}

	/**
	 * True only on the first tick of a frame whose collision box is non-empty.
	 */
	public boolean canSwing() {
		this.getCollisionBox();
		return this.collisionBox[0] < this.collisionBox[2] && this.collisionBox[1] < this.collisionBox[3]
				&& this.frameTick == 0;
	}

	/**
	 * Advances the animation by one tick. At the end of a sequence it either kills the object
	 * (sentinel next sequence or effect action), pays out an opened chest, or moves on to the next
	 * sequence.
	 */
	private void advanceFrame() {
		++this.frameTick;
		// frameParts holds (frame, ticks) pairs per direction, so the tick count for a step sits at
		// 2*step+1.
		if (this.frameTick < this.frameSet.frameParts[this.direction][(this.frameStep << 1) + 1]) {
			return;
		}
		++this.frameStep;
		if (this.frameStep > this.frameSet.partCounts[this.direction] - 1) {
			// nextAction equal to frameParts.length means there is no follow-on sequence.
			if (this.nextAction == this.frameSet.frameParts.length || this.isSpecialAction()) {
				if (this.isSpecialAction()) {
					// Effect 104, and effects without a hit animation, hand back to the attacker's
					// hp-based state; otherwise the stored hit animation starts once.
					if (this.action == 104) {
						Fighter2.fighterSlots[Game2.attackerIndex].updateStateByHp();
					} else if (this.pendingHitAnim >= 0) {
						// hitTarget below 4 is passed as a flag, matching party slots 0..3.
						Game2.startHitAnim(this.pendingHitAnim, this.hitAttacker, this.hitTarget, this.hitTarget < 4, 1);
						this.pendingHitAnim = -1;
					} else {
						Fighter2.fighterSlots[Game2.attackerIndex].updateStateByHp();
					}
				}
				this.dead = true;
				return;
			}
			// an opened chest hands out its two items and its money
			if (this.action == 3 && (this.direction == 1 || this.direction == 4)) {
				for (int i = 0; i < 2; ++i) {
					final int pairOffset = i << 1;
					announce(this.stateData[pairOffset], this.stateData[pairOffset + 1]);
				}
				// Money is stateData[4..5] as a big-endian unsigned 16-bit value; 0 gives no money.
				final int moneyAmount = ((this.stateData[4] << 8 & 0xFF00) | (this.stateData[5] & 0xFF));
				if (moneyAmount > 0) {
					Game2.gold += moneyAmount;
					Game2.addMessageLine(Game.getNormalString(119) + Game.getNormalString(122) + ": " + moneyAmount, Fighter2.messageCount);
					++Fighter2.messageCount;
				}
				// openChest() resets messageCount, so 0 here means nothing was given.
				if (Fighter2.messageCount == 0) {
					Game2.showCenterMessage(120);
				}
				// Marks the chest as opened, so updateState() skips the payout sequences on the
				// next load.
				Game2.setStageFlag(this.slot);
			}
			// Not forced, so a sequence that repeats itself keeps its motion; frameStep is zeroed
			// anyway so it loops.
			this.setDirection(this.nextAction, false);
			this.frameStep = 0;
		}
		this.frameIndex = this.frameSet.getFramePart(this.direction, this.frameStep);
		this.frameTick = 0;
	}

	/**
	 * Keeps waiting and active opposite, and passes the object to Game.releaseSprite either way.
	 */
	public void setWaiting(final boolean shouldWait) {
		this.flags[2] = shouldWait;
		this.flags[4] = !shouldWait;
		Fighter2.game.releaseSprite(this);
	}

	/**
	 * Writes direction, packed flags, x, y and state bytes back into the layout load() reads.
	 * Action, range and the state byte count stay as stored, and the count is read from data to
	 * know how many state bytes to write.
	 */
	public void save(final byte[] data, int off) {
		off += 3;
		data[off++] = (byte) this.direction;
		byte packedFlags = 0;
		if (this.isFlipX()) {
			++packedFlags;
		}
		if (this.isFlipY()) {
			packedFlags += 2;
		}
		if (this.flags[2]) {
			packedFlags += 4;
		}
		if (this.flags[3]) {
			packedFlags += 8;
		}
		if (this.flags[4]) {
			// Bit 0x10 stores flags[4].
			packedFlags += 16;
		}
		if (this.flags[5]) {
			packedFlags += 32;
		}
		if (this.flags[6]) {
			packedFlags += 64;
		}
		data[off++] = packedFlags;
		final byte stateCount = data[off++];
		data[off++] = (byte) (this.x >> 8);
		data[off++] = (byte) this.x;
		data[off++] = (byte) (this.y >> 8);
		data[off++] = (byte) this.y;
		off += 8;
		if (stateCount > 0) {
			for (int i = 0; i < stateCount; ++i) {
				data[off++] = this.stateData[i];
			}
		}
	}

	/**
	 * Six of the eight flags are cleared and stateData is set to -1, which getEncounterId() reads
	 * as no item.
	 */
	public void reset() {
		for (int i = 0; i < 6; ++i) {
			this.flags[i] = false;
		}
		for (int i = 0; i < 16; ++i) {
			this.stateData[i] = -1;
		}
		this.velX = 0;
		this.velY = 0;
		this.accelX = 0;
		this.accelY = 0;
		// Direction -1 makes loadActionData() log and skip until a real direction is set.
		this.direction = -1;
		this.nextAction = -1;
		this.facingFlag = 0;
		this.poolIndex = -1;
		this.dead = false;
	}

	/**
	 * Copies the frame's 4-byte box at frameIndex*4 and mirrors it. X mirroring maps [l, r] to
	 * [-r, -l], e.g. [-5, 3] to [-3, 5].
	 */
	public byte[] getCollisionBox() {
		if (this.frameIndex != -1) {
			System.arraycopy(this.frameSet.frameCollisionBoxes, this.frameIndex << 2, this.collisionBox, 0, 4);
			if (this.isFlipX()) {
				byte b = this.collisionBox[0];
				this.collisionBox[0] = (byte) -this.collisionBox[2];
				this.collisionBox[2] = (byte) -b;
			}
			if (this.isFlipY()) {
				byte b = this.collisionBox[1];
				this.collisionBox[1] = (byte) -this.collisionBox[3];
				this.collisionBox[3] = (byte) -b;
			}
		}
		return this.collisionBox;
	}

	/**
	 * Same as getCollisionBox() but into bounds. A frame past the table returns a new empty box,
	 * which boxOverlap() never counts, and leaves bounds unchanged.
	 */
	public byte[] getHitBox() {
		if (this.frameIndex != -1) {
			if (this.frameIndex << 2 > this.frameSet.frameHitBoxes.length - 1) {
				return new byte[] { 0, 0, 0, 0 };
			}
			System.arraycopy(this.frameSet.frameHitBoxes, this.frameIndex << 2, this.bounds, 0, 4);
			if (this.isFlipX()) {
				byte b = this.bounds[0];
				this.bounds[0] = (byte) -this.bounds[2];
				this.bounds[2] = (byte) -b;
			}
			if (this.isFlipY()) {
				byte b = this.bounds[1];
				this.bounds[1] = (byte) -this.bounds[3];
				this.bounds[3] = (byte) -b;
			}
		}
		return this.bounds;
	}

	/**
	 * Tests this object's current bounds, without refreshing them, against the other's collision
	 * box with no margin; false when Game2.hashMatch16() is true.
	 */
	public boolean overlaps(final Fighter2 otherSprite) {
		String s = null;
		if (Game2.hashMatch16()) {
			return false;
		}
		return this.boxOverlap(otherSprite.x, otherSprite.y, otherSprite.getCollisionBox(), 0);
	}

	/**
	 * The bounds are strict, so a position on the rectangle's edge is outside.
	 */
	public boolean inSameRegion(final Fighter2 regionOwner) {
		return this.x > regionOwner.left && this.x < regionOwner.right && this.y > regionOwner.top && this.y < regionOwner.bottom;
	}

	/**
	 * Refreshes both hit boxes, then widens this one by margin.
	 */
	public boolean overlapsWith(final Fighter2 otherSprite, final int margin) {
		this.getHitBox();
		return this.boxOverlap(otherSprite.x, otherSprite.y, otherSprite.getHitBox(), margin);
	}

	public boolean boxOverlap(final int boxX, final int boxY, final byte[] otherBox, final int margin) {
		// An empty or inverted box never overlaps; margin enlarges this object's box by margin
		// pixels on every side.
		return otherBox[0] < otherBox[2] && otherBox[1] < otherBox[3] && boxX + otherBox[0] <= this.x + this.bounds[2] + margin
				&& boxY + otherBox[1] <= this.y + this.bounds[3] + margin
				&& boxX + otherBox[2] >= this.x + this.bounds[0] - margin && boxY + otherBox[3] >= this.y + this.bounds[1] - margin;
	}

	/**
	 * Loads the new sequence's motion values whenever the direction changes.
	 */
	public boolean setDirection(final int newDirection, final boolean force) {
		return this.setDirectionNow(newDirection, force, true);
	}

	/**
	 * Returns true only when nothing changed; forcing (force) restarts the sequence even for the
	 * same direction.
	 */
	public boolean setDirectionNow(final int direction, final boolean force, final boolean loadMotion) {
		if (direction == this.direction && !force) {
			return true;
		}
		this.direction = direction;
		this.frameStep = 0;
		this.frameTick = 0;
		this.frameIndex = this.frameSet.getFramePart(this.direction, this.frameStep);
		if (loadMotion) {
			this.loadActionData();
		}
		return false;
	}

	/**
	 * Loads velocity, acceleration and next sequence for the direction from the four
	 * sequenceMotion entries at direction*4, negated on each mirrored axis.
	 */
	public void loadActionData() {
		String s = null;
		if (Game2.hashMatch14()) {
			return;
		}
		final int motionIndex = this.direction << 2;
		if (motionIndex < 0) {
			Game.logMessage("type: " + this.action);
			return;
		}
		this.velX = this.frameSet.sequenceMotion[motionIndex];
		this.velY = this.frameSet.sequenceMotion[motionIndex + 1];
		this.accelX = this.frameSet.sequenceMotion[motionIndex + 2];
		this.accelY = this.frameSet.sequenceMotion[motionIndex + 3];
		this.nextAction = this.frameSet.nextSequence[this.direction];
		if (this.isFlipX()) {
			this.velX = -this.velX;
			this.accelX = -this.accelX;
		}
		if (this.isFlipY()) {
			this.velY = -this.velY;
			this.accelY = -this.accelY;
		}
	}

	/**
	 * Sets the X mirror; hero objects also copy it into facingFlag.
	 */
	public void setFlip(final boolean flipped) {
		if (this.isHeroAction()) {
			this.facingFlag = (byte) ((flipped ? 1 : 0));
		}
		this.flags[0] = flipped;
	}

	public void setFlipY(final boolean flipped) {
		this.flags[1] = flipped;
	}

	public boolean isFlipX() {
		return this.flags[0];
	}

	public boolean isFlipY() {
		return this.flags[1];
	}

	/**
	 * Hidden objects (flags[5]) draw nothing. The marker, 36 pixels above the object, shows when
	 * blinkCounter % 5 is 0, 1 or 2, three of every five counts.
	 */
	public void draw(final Graphics g, final int cameraX, final int cameraY) {
		if (this.flags[5]) {
			return;
		}
		final int screenX = this.x - cameraX;
		final int screenY = this.y - cameraY;
		this.frameSet.drawAnimation(g, screenX, screenY, this.isFlipX(), this.isFlipY(), this.frameIndex);
		if (this.showMarker && Game2.blinkCounter % 5 < 3) {
			Fighter2.game.renderer.drawMarker(screenX - 1, screenY - 36);
		}
	}

	/**
	 * Tile codes 1..5 are solid.
	 */
	public static boolean isTileBlocked(final int tileCode) {
		return tileCode >= 1 && tileCode <= 5;
	}

	/**
	 * Adds quantity copies of itemType to bag 0 and logs one message line; a zero or negative type
	 * or count gives nothing.
	 */
	public static void announce(final int itemType, final int quantity) {
		if (itemType <= 0 || quantity <= 0) {
			return;
		}
		for (int i = 0; i < quantity; ++i) {
			Game2.addToBag(0, itemType);
		}
		Game2.addMessageLine(Game.getNormalString(119) + Fighter.getItemName(itemType) + "x" + quantity, Fighter2.messageCount);
		++Fighter2.messageCount;
	}

	/**
	 * Starts the opening sequence of a closed chest (0 to 1, 3 to 4) and resets messageCount for
	 * the payout lines; other directions do nothing.
	 */
	public static void openChest(final Fighter2 chestSprite) {
		final int direction = chestSprite.direction;
		Fighter2.messageCount = 0;
		switch (direction) {
		case 0:
		case 3: {
			chestSprite.setDirection(direction + 1, true);
			break;
		}
		}
	}

	/**
	 * True when activeSlots holds 1, found through slotOf(2).
	 */
	public static boolean hasRupees() {
		return slotOf(2) > 0;
	}

	/**
	 * Picks the standing facing toward the hero from the hero's position relative to this box,
	 * testing the vertical offset first; a hero above the box and within its width gives 1. Only
	 * the listed actions turn.
	 */
	private void aimAtHero() {
		int newFacing;
		if (this.y + this.bounds[1] > Fighter2.hero.y) {
			if (Fighter2.hero.x < this.x + this.bounds[0]) {
				newFacing = 2;
			} else if (Fighter2.hero.x > this.x + this.bounds[2]) {
				newFacing = 3;
			} else {
				newFacing = 1;
			}
		} else if (this.y + this.bounds[3] < Fighter2.hero.y) {
			if (Fighter2.hero.x < this.x + this.bounds[0]) {
				newFacing = 2;
			} else if (Fighter2.hero.x > this.x + this.bounds[2]) {
				newFacing = 3;
			} else {
				newFacing = 0;
			}
		} else if (this.x + this.bounds[0] > Fighter2.hero.x) {
			if (Fighter2.hero.y < this.y + this.bounds[1]) {
				newFacing = 1;
			} else if (Fighter2.hero.y > this.y + this.bounds[3]) {
				newFacing = 0;
			} else {
				newFacing = 2;
			}
		} else if (Fighter2.hero.y < this.y + this.bounds[1]) {
			newFacing = 1;
		} else if (Fighter2.hero.y > this.y + this.bounds[3]) {
			newFacing = 0;
		} else {
			newFacing = 3;
		}
		switch (this.action) {
		case 12:
		case 13:
		case 18:
		case 24:
		case 25:
		case 27:
		case 38:
		case 39:
		case 41:
		case 46:
		case 47:
		case 48: {
			this.direction = newFacing;
			this.setDirection(this.direction, true);
			break;
		}
		}
	}

	/**
	 * Reads keys for the hero. In directions 0..3, held keys 4, 8, 1 and 2 walk in 5, 4, 6 and 7,
	 * key 128 switches to the 8..15 mode, and key 16 talks to or opens what is ahead. In 8..11 the
	 * same keys walk in 13, 12, 14 and 15, and 128 switches back.
	 */
	public static void handleInput() {
		if (Fighter2.hero == null) {
			return;
		}
		if (isPlayerSide()) {
			if (Game.isKeyHeld(4)) {
				Fighter2.hero.setDirection(5, true);
			} else if (Game.isKeyHeld(8)) {
				Fighter2.hero.setDirection(4, true);
			} else if (Game.isKeyHeld(1)) {
				Fighter2.hero.setDirection(6, true);
			} else if (Game.isKeyHeld(2)) {
				Fighter2.hero.setDirection(7, true);
			} else if (Game.isKeyPressed(128)) {
				if (hasRupees()) {
					// Entering the mode clears scene byte 4 of every follower slot, so updateAi()
					// marks those followers dead.
					Fighter2.hero.setDirection(Fighter2.hero.direction + 8, true);
					for (int i = 0; i < Fighter2.activeSlots.length; ++i) {
						if (Fighter2.activeSlots[i] != -1) {
							writeSceneByte(Fighter2.activeSlots[i], 4, (byte) 0);
						}
					}
				}
			} else if (Game.isKeyPressed(16)) {
				// dialogId stays -1 unless a branch picks one; dialog ids are stateData entries
				// plus 21, or plus 90 for action 17.
				int dialogId = -1;
				final Fighter2 targetSprite = findTarget(true);
				if (targetSprite != null) {
					final int action = targetSprite.action;
					if (action == 3) {
						openChest(targetSprite);
						return;
					}
					// The target turns toward the hero before the dialog is chosen.
					if (isBlockingType(targetSprite)) {
						targetSprite.aimAtHero();
						switch (action) {
						case 11: {
							final byte rewardNumber = targetSprite.stateData[7];
							if (rewardNumber > 0) {
								dialogId = pickRewardDialog(rewardNumber - 1);
							}
							break;
						}
						case 13: {
							if (hasFlag(1) && !hasFlag(27)) {
								// setFlag(27) also sets pendingHeroAction to 27.
								dialogId = targetSprite.stateData[0] + 21;
								setFlag(27);
								break;
							}
							if (hasFlag(27) && !hasFlag(2)) {
								dialogId = targetSprite.stateData[1] + 21;
								break;
							}
							if (hasFlag(2)) {
								Fighter2.pendingHeroAction = 51;
								dialogId = targetSprite.stateData[2] + 21;
								break;
							}
							if (!hasFlag(1)) {
								dialogId = targetSprite.stateData[3] + 21;
								Fighter2.pendingHeroAction = -1;
							}
							break;
						}
						case 17: {
							dialogId = targetSprite.stateData[0] + 90;
							break;
						}
						case 18: {
							if (hasFlag(1) && !hasFlag(28)) {
								dialogId = targetSprite.stateData[0] + 21;
								setFlag(28);
								break;
							}
							if (hasFlag(28) && !hasFlag(2)) {
								dialogId = targetSprite.stateData[1] + 21;
								break;
							}
							if (hasFlag(2)) {
								Fighter2.pendingHeroAction = 52;
								dialogId = targetSprite.stateData[2] + 21;
								break;
							}
							if (!hasFlag(1)) {
								dialogId = targetSprite.stateData[3] + 21;
								Fighter2.pendingHeroAction = -1;
							}
							break;
						}
						case 20:
						case 21: {
							final int rewardIndex = action - 20;
							// On level 3 these two actions talk and queue 53+rewardIndex directly
							// instead of using pickRewardDialog().
							if (Game2.levelId == 3) {
								dialogId = targetSprite.stateData[0] + 21;
								Fighter2.pendingHeroAction = 53 + rewardIndex;
								break;
							}
							dialogId = pickRewardDialog(rewardIndex);
							break;
						}
						case 22: {
							dialogId = pickRewardDialog(action - 20);
							break;
						}
						case 23: {
							if (hasFlag(25)) {
								if (!hasFlag(8)) {
									dialogId = targetSprite.stateData[0] + 21;
									setFlag(8);
									break;
								}
								if (!hasAllKeys()) {
									dialogId = targetSprite.stateData[1] + 21;
									break;
								}
								if (hasAllKeys() && !hasFlag(17)) {
									dialogId = targetSprite.stateData[2] + 21;
									setFlag(17);
									Game2.setQuestsDoneThrough(9);
									Game2.setCurrentQuest(10);
									break;
								}
								dialogId = targetSprite.stateData[3] + 21;
							}
							break;
						}
						case 25: {
							if (hasFlag(24)) {
								dialogId = targetSprite.stateData[2] + 21;
								break;
							}
							if (hasFlag(3)) {
								dialogId = targetSprite.stateData[1] + 21;
								setFlag(24);
								break;
							}
							dialogId = targetSprite.stateData[0] + 21;
							break;
						}
						case 26: {
							dialogId = targetSprite.stateData[0] + 21;
							Fighter2.pendingHeroAction = 21;
							break;
						}
						case 27: {
							dialogId = pickStoryDialog(targetSprite);
							break;
						}
						case 28:
						case 29:
						case 30:
						case 31:
						case 32:
						case 33:
						case 34: {
							// Actions 28..34 set flags 10..16; e.g. 31 sets 13.
							final int storyFlag = action - 28 + 10;
							dialogId = targetSprite.stateData[0] + 21;
							setFlag(storyFlag);
							break;
						}
						case 36: {
							dialogId = -1;
							break;
						}
						case 37: {
							dialogId = targetSprite.stateData[0] + 21;
							Fighter2.pendingHeroAction = 45;
							break;
						}
						case 38: {
							dialogId = targetSprite.stateData[0] + 21;
							Fighter2.pendingHeroAction = 46;
							break;
						}
						case 45: {
							if (Game2.levelId == 45) {
								dialogId = targetSprite.stateData[0] + 21;
								break;
							}
							if (hasFlag(25) && !hasFlag(26)) {
								dialogId = targetSprite.stateData[0] + 21;
							}
							break;
						}
						default: {
							dialogId = targetSprite.stateData[0] + 21;
							break;
						}
						}
					}
					if (dialogId >= 0) {
						Game2.setTalkPartnerPos(targetSprite.x, targetSprite.y);
						Game2.openPanel(dialogId, 3);
					}
				}
			}
		} else if (isEnemySide()) {
			if (Game.isKeyHeld(4)) {
				Fighter2.hero.setDirection(13, true);
			} else if (Game.isKeyHeld(8)) {
				Fighter2.hero.setDirection(12, true);
			} else if (Game.isKeyHeld(1)) {
				Fighter2.hero.setDirection(14, true);
			} else if (Game.isKeyHeld(2)) {
				Fighter2.hero.setDirection(15, true);
			} else if (Game.isKeyPressed(128)) {
				// Switching back requires free tiles and no overlapping object at the hero's spot.
				if (!isHeroSpotClear()) {
					Game2.showCenterMessage(121);
					return;
				}
				Fighter2.hero.setDirection(Fighter2.hero.direction - 8, true);
				// Followers are rebuilt when the hero leaves the mode.
				rebuildFighters();
			}
		}
		// Checked after the keys above, so a released walk key still returns the hero to standing
		// in this call.
		if (walkKeyReleased()) {
			Fighter2.hero.setDirection(Fighter2.hero.direction - 4, true);
		}
	}

	/**
	 * Checks the four corner tiles of the hero's box, then every other pool object except actions
	 * 11 and 14 within 1 pixel.
	 */
	public static boolean isHeroSpotClear() {
		final int heroTop = Fighter2.hero.y + Fighter2.hero.bounds[1];
		final int heroBottom = Fighter2.hero.y + Fighter2.hero.bounds[3];
		final int heroLeft = Fighter2.hero.x + Fighter2.hero.bounds[0];
		final int heroRight = Fighter2.hero.x + Fighter2.hero.bounds[2];
		Fighter2.probeTiles[0][0] = heroLeft;
		Fighter2.probeTiles[0][1] = heroTop;
		Fighter2.probeTiles[1][0] = heroRight;
		Fighter2.probeTiles[1][1] = heroTop;
		Fighter2.probeTiles[2][0] = heroRight;
		Fighter2.probeTiles[2][1] = heroBottom;
		Fighter2.probeTiles[3][0] = heroLeft;
		Fighter2.probeTiles[3][1] = heroBottom;
		for (int i = 0; i < 4; ++i) {
			if (isTileBlocked(Camera.tileAtPixel(Fighter2.probeTiles[i][0], Fighter2.probeTiles[i][1]))) {
				return false;
			}
		}
		for (int i = Game.activeSpriteCount - 1; i >= 0; --i) {
			if (i != Fighter2.hero.poolIndex) {
				final Fighter2 occupant = Game.spritePool[i];
				if (occupant.action != 11 && occupant.action != 14 && Fighter2.hero.overlapsWith(occupant, 1)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Checks flags 32..38, one more than hasAllBadges().
	 */
	public static boolean hasAllKeys() {
		for (int i = 0; i < 7; ++i) {
			if (!hasFlag(32 + i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Chooses the speaker's dialog from the first unmet story step, setting flags and quests along
	 * the way; returns -1 when no step applies.
	 */
	public static int pickStoryDialog(final Fighter2 speaker) {
		int dialogId = -1;
		if (!hasFlag(1)) {
			setFlag(1);
			dialogId = speaker.stateData[0] + 21;
			Game2.setCurrentQuest(1);
		} else if (!hasFlags()) {
			dialogId = speaker.stateData[1] + 21;
		} else if (!hasFlag(2)) {
			setFlag(2);
			dialogId = speaker.stateData[2] + 21;
			Game2.setCurrentQuest(3);
		} else if (hasFlag(29) && !hasFlag(3)) {
			setFlag(3);
			dialogId = speaker.stateData[4] + 21;
			Game2.setCurrentQuest(5);
		} else if (hasFlag(3) && !hasFlag(24)) {
			dialogId = speaker.stateData[5] + 21;
		} else if (hasFlag(2) && !hasFlag(29)) {
			dialogId = speaker.stateData[3] + 21;
		} else if (hasFlag(30) && !hasFlag(20)) {
			dialogId = speaker.stateData[6] + 21;
		} else if (hasFlag(20) && !hasFlag(50)) {
			dialogId = speaker.stateData[7] + 21;
			setFlag(50);
		} else if (hasFlag(50) && !hasFlag(4)) {
			dialogId = speaker.stateData[8] + 21;
			setFlag(4);
			Game2.setCurrentQuest(13);
		} else if (hasFlag(4) && !hasFlag(47)) {
			dialogId = speaker.stateData[9] + 21;
		} else if (hasFlag(47) && !hasFlag(22)) {
			dialogId = speaker.stateData[10] + 21;
			setFlag(22);
		} else if (hasFlag(22) && !hasFlag(5)) {
			dialogId = speaker.stateData[11] + 21;
			setFlag(5);
			Game2.setCurrentQuest(15);
		} else if (hasFlag(5) && !hasBothFlags()) {
			dialogId = speaker.stateData[12] + 21;
		}
		return dialogId;
	}

	/**
	 * Checks flags 48 and 49.
	 */
	public static boolean hasBothFlags() {
		return hasFlag(48) && hasFlag(49);
	}

	/**
	 * True when flags 42..44, 27 and 28 are all set.
	 */
	public static boolean hasFlags() {
		for (int i = 0; i < 3; ++i) {
			if (!hasFlag(42 + i)) {
				return false;
			}
		}
		if (!hasFlag(27)) {
			return false;
		}
		if (!hasFlag(28)) {
			return false;
		}
		return true;
	}

	/**
	 * First call for rewardIndex sets flag 42+rewardIndex and returns 24+rewardIndex; later calls
	 * return 49+rewardIndex and queue hero action 53+rewardIndex.
	 */
	public static int pickRewardDialog(final int rewardIndex) {
		// E.g. rewardIndex 1 uses flag 43 and gives 25 the first time, then 50 with follow-up 54.
		final int rewardFlag = 42 + rewardIndex;
		int dialogId;
		if (!hasFlag(rewardFlag)) {
			setFlag(rewardFlag);
			dialogId = 24 + rewardIndex;
		} else {
			dialogId = 49 + rewardIndex;
			Fighter2.pendingHeroAction = 53 + rewardIndex;
		}
		return dialogId;
	}

	/**
	 * True when the target's edge lies ahead of the hero's on the side the hero faces, e.g. facing
	 * 1 with the hero's top below the target's top. Any direction other than 0, 1 or 2 uses the
	 * right-facing test.
	 */
	private static boolean isBehind(final Fighter2 targetSprite) {
		if (Fighter2.hero.direction == 1) {
			if (Fighter2.hero.y + Fighter2.hero.bounds[1] > targetSprite.y + targetSprite.bounds[1]) {
				return true;
			}
		} else if (Fighter2.hero.direction == 0) {
			if (Fighter2.hero.y + Fighter2.hero.bounds[3] < targetSprite.y + targetSprite.bounds[3]) {
				return true;
			}
		} else if (Fighter2.hero.direction == 2) {
			if (Fighter2.hero.x + Fighter2.hero.bounds[2] > targetSprite.x + targetSprite.bounds[2]) {
				return true;
			}
		} else if (Fighter2.hero.x + Fighter2.hero.bounds[0] < targetSprite.x + targetSprite.bounds[0]) {
			return true;
		}
		return false;
	}

	/**
	 * Searches from the last entity, so later entities win ties; blockingOnly limits the search to
	 * blocking types.
	 */
	private static Fighter2 findTarget(final boolean blockingOnly) {
		for (int i = Game.activeSpriteCount - 1; i >= 0; --i) {
			if (i != Fighter2.hero.poolIndex) {
				final Fighter2 candidate = Game.spritePool[i];
				// A hit-box overlap within 6 pixels or a collision-box overlap counts.
				if ((Fighter2.hero.overlapsWith(candidate, 6) || Fighter2.hero.overlaps(candidate)) && (!blockingOnly || isBlockingType(candidate))) {
					if (isBehind(candidate)) {
						return candidate;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Covers standing directions only, so while the hero walks, handleInput() takes no new choice
	 * until walkKeyReleased().
	 */
	public static boolean isPlayerSide() {
		return Fighter2.hero.direction >= 0 && Fighter2.hero.direction <= 3;
	}

	public static boolean isEnemySide() {
		return Fighter2.hero.direction >= 8 && Fighter2.hero.direction <= 11;
	}

	public static boolean isRightSide() {
		return Fighter2.hero.direction >= 12 && Fighter2.hero.direction <= 15;
	}

	/**
	 * Turns the hero to standing while keeping the mode; e.g. 13 becomes 9 and 5 becomes 1.
	 */
	public static void resetFacing() {
		int direction = Fighter2.hero.direction % 4;
		if (Fighter2.hero.direction >= 8) {
			direction += 8;
		}
		Fighter2.hero.setDirection(direction, true);
	}

	/**
	 * True when the hero walks (4..7 or 12..15) but the key for that direction is no longer held.
	 */
	public static boolean walkKeyReleased() {
		return (!Game.isKeyHeld(4) && isAction(Fighter2.hero.direction, 5)) || (!Game.isKeyHeld(8) && isAction(Fighter2.hero.direction, 4))
				|| (!Game.isKeyHeld(1) && isAction(Fighter2.hero.direction, 6)) || (!Game.isKeyHeld(2) && isAction(Fighter2.hero.direction, 7));
	}

	public static boolean isAction(final int currentDir, final int baseDir) {
		// Matches baseDir or the same action 8 directions later.
		return currentDir == baseDir || currentDir == baseDir + 8;
	}

	/**
	 * Floors to the tile edge, or to the next edge when roundUp is set; integer division rounds
	 * negatives toward zero.
	 */
	public static int snapX(final int pixelX, final boolean roundUp) {
		if (roundUp) {
			return (pixelX / Camera.tileWidth + 1) * Camera.tileWidth;
		}
		return pixelX / Camera.tileWidth * Camera.tileWidth;
	}

	/**
	 * roundDown floors to the tile edge and false gives the next edge, the reverse of snapX()'s
	 * flag.
	 */
	public static int snapY(final int pixelY, final boolean roundDown) {
		if (roundDown) {
			return pixelY / Camera.tileHeight * Camera.tileHeight;
		}
		return (pixelY / Camera.tileHeight + 1) * Camera.tileHeight;
	}

	private int firstByte() {
		return this.stateData[0];
	}

	/**
	 * Also overwrites pendingHeroAction with flagId, so the last setFlag() before a fight decides
	 * endFight()'s follow-up.
	 */
	public static void setFlag(final int flagId) {
		Fighter2.flagBits |= 1L << flagId;
		Fighter2.pendingHeroAction = flagId;
	}

	public static boolean hasFlag(final int flagId) {
		return (Fighter2.flagBits & 1L << flagId) != 0x0L;
	}
}
