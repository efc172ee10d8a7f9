/*
 * Holds one combatant's battle state: hp, mp, stats, five effect slots and the effect flags those
 * slots own. It also holds the static hero, monster, magic, item, weapon and award tables, read
 * from binary resources named by Game2.languageId. setup binds a Fighter2 sprite and fills stats
 * from those tables through loadStats, so the load*Info methods have to run first. Otherwise
 * lookups log a message and return a fallback value. During battle, updateAction places the sprite
 * each tick and rolls hits. addHp, addMp and takeDamage change hp and mp and switch the sprite's
 * action through setSpriteAction. Static formulas give damage, evade, escape and experience
 * values.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Fighter
{
	/**
	 * The static nameTable is shared by every instance and is filled only by the first
	 * construction, from strings 123 to 127. Later instances reuse it as it stands.
	 */
	public Fighter()
	{
		if( nameTable == null )
		{
			nameTable = new String[] { Game.getNormalString( 123 ) , Game.getNormalString( 124 ) , Game.getNormalString( 125 ) , Game.getNormalString( 126 ) , Game.getNormalString( 127 ) };
		}
	}

	/**
	 * A value of -1 makes drawIcon return without drawing. Any other value selects a group of four
	 * entries in Game2's icon position table.
	 */
	public void setStatusIcon( int icon )
	{
		statusIcon = icon;
	}
	
	public void drawIcon( Graphics g , Image image )
	{
		if( statusIcon == -1 )
		{
			return;
		}
		// The icon alternates between two frame sets on even and odd frames. The second set starts
		// 10 actions later, at 4 values per action. The 1-pixel shift offset makes the icon jitter.
		int offset = Game2.blinkCounter % 2;
		// For example, statusIcon = 2 reads entries 8..11 on an even blink frame and is drawn in
		// place. On an odd frame it reads entries 48..51, from (2 + 10) << 2, and is drawn one
		// pixel up and to the left.
		int iconBase = offset == 0 ? statusIcon << 2 : ( statusIcon + 10 ) << 2;
		int srcX = Game2.getStateIconPos( iconBase );
		int srcY = Game2.getStateIconPos( iconBase + 1 );
		int width = Game2.getStateIconPos( iconBase + 2 );
		int height = Game2.getStateIconPos( iconBase + 3 );
		Game.drawImageClipped( sprite.x - offset - Camera.viewX , sprite.y + sprite.getHitBox()[ 1 ] + 10 - offset - Camera.viewY , width , height , srcX , srcY , image , g );
	}
	
	/**
	 * While sprite is null, setSpriteAction and updateAction return at once. Call setup again
	 * before using methods that read sprite.
	 */
	public void reset()
	{
		sprite = null;
		alive = false;
	}

	/**
	 * fighter2 must be non-null, and its action id decides which table supplies the name and
	 * stats. The sprite starts at startX and startY shifted by the camera's view offset, while
	 * posX and posY keep the unshifted values.
	 */
	public void setup( Fighter2 fighter2 , int level , int initialHp , int initialMp , int initialExp , int initialMaxHp , int initialMaxMp , int startX , int startY )
	{
		sprite = fighter2;
		startLevel = level;
		curLevel = startLevel;

		
		hp = initialHp;
		mp = initialMp;
		maxHp = initialMaxHp;
		maxMp = initialMaxMp;
		expPoints = initialExp;		
		posX = startX;
		posY = startY;
		sprite.x = posX + Camera.viewX;
		sprite.y = posY + Camera.viewY;
		// Every combat flag goes back to its neutral state, so effects from an earlier battle do
		// not carry over.
		alive = true;
		ableToAct = true;
		magicImmune = false;
		absorbsDamage = false;
		hasActed = false;
		evadesHits = false;
		learnedMagic = false;
		doublePhysDamage = false;
		doubleMagicDamage = false;
		// Ids at or past monsterIdStart take their name and stats from the monster table, offset by
		// Fighter2.monsterIdBase. Lower ids index nameTable from 51, so only ids 51..55 fit its five
		// entries.
		if( isMonsterId( sprite.action ) )
		{
			infoIndex = this.sprite.action - Fighter2.monsterIdBase;
		}
		else
		{
			infoIndex = this.sprite.action - 51;
		}
		if( isMonsterId( sprite.action ) )
			name = getMonsterName( infoIndex );
		else
		{
			name = nameTable[ infoIndex ];
		}
		// loadStats overwrites hp, mp, maxHp, maxMp, startLevel and expPoints for monster-table
		// ids, so the values passed in here only survive for the other ids.
		loadStats();
		// All five slots lose their id, attacker, animations and charges. Their pending values are
		// cleared by clearAllPending below.
		for( int slot = 0 ; slot < 5 ; slot++ )
		{
			clearSlot( slot );
		}
		// resetSlot(0) is called before effectOwnerSlots is cleared below, so it still sees the slot
		// indices left over from the previous setup. The hp check comes after loadStats, because
		// loadStats may replace hp.
		resetSlot( 0 );
		clearAllPending();
		// A fighter whose hp is 0 after loadStats starts dead, with action 3 forced.
		// setSpriteAction does not swap in 7 here, because that only happens for action 0.
		if( hp <= 0 )
		{
			alive = false;
			setSpriteAction( 3 , true );
		}
		setStatusIcon( -1 );
		killExp = 0;
		// All 11 effect entries are freed, so no slot owns an effect after setup.
		for( int effect = 0 ; effect < effectOwnerSlots.length ; effect++ )
		{
			effectOwnerSlots[ effect ] = -1;
		}
		// These effect values are only zeroed here and in resetSlot. getSpeed and getLuck add
		// speedBonus and luckBonus to the base stats.
		physDamageUpPct = 0;
		physDamageCutPct = 0;
		magicDamageUpPct = 0;
		magicDamageCutPct = 0;
		speedBonus = 0;
		luckBonus = 0;
	}

	/**
	 * Scans all five slotIds in order. A cleared slot holds -1, so hasEffect(-1) is true whenever
	 * any slot is empty.
	 */
	public boolean hasEffect( int effectId )
	{
		for( int slot = 0 ; slot < 5 ; slot++ )
		{
			if( slotIds[ slot ] == effectId )
			{
				return true;
			}
		}

		return false;
	}

	public void setActed( boolean acted )
	{
		hasActed = acted;
	}

	/**
	 * A negative slot is ignored, but slot must be below 5 or the array writes throw. Pending
	 * values and effect ownership are left alone; resetSlot handles those.
	 */
	public void clearSlot( int slot )
	{
		if( slot < 0 )
		{
			return;
		}
		slotCharges[ slot ] = 0;
		slotAttackers[ slot ] = -1;
		slotIds[ slot ] = -1;
		slotEffectAnims[ slot ] = -1;
		slotHitAnims[ slot ] = -1;
	}

	/**
	 * Unlike clearSlot, this checks both bounds, so an out-of-range slot does nothing.
	 */
	public void clearPending( int slot )
	{
		if( Game2.hashMatch14() )
		{
			return;
		}
		if( slot >= 0 && slot < slotPending.length )
		{
			slotPending[ slot ] = -1;
		}
	}

	public void clearAllPending()
	{
		for( int i = 0 ; i < 5 ; i++ )
		{
			slotPending[ i ] = -1;
		}

	}

	/**
	 * Releases one slot completely: its data, its pending value and every effect entry it owns.
	 * For example, if effectOwnerSlots[4] == 2, then resetSlot(2) zeroes speedBonus, hides the
	 * icon and frees entry 4. The other entries are left alone.
	 */
	public void resetSlot( int slot )
	{
		clearSlot( slot );
		clearPending( slot );
		// Each effectOwnerSlots entry records which slot owns that effect. Releasing the slot clears
		// the effect and frees the entry. An index of -1 matches entries that are already free.
		if( slot == effectOwnerSlots[ 0 ] )
		{
			physDamageUpPct = 0;
			effectOwnerSlots[ 0 ] = -1;
		}
		if( slot == effectOwnerSlots[ 1 ] )
		{
			physDamageCutPct = 0;
			effectOwnerSlots[ 1 ] = -1;
			// The icon is hidden only while icon 0 is showing, so an icon set by a different
			// effect stays on screen.
			if( statusIcon == 0 )
			{
				setStatusIcon( -1 );
			}
		}
		if( slot == effectOwnerSlots[ 2 ] )
		{
			magicDamageUpPct = 0;
			effectOwnerSlots[ 2 ] = -1;
		}
		if( slot == effectOwnerSlots[ 3 ] )
		{
			magicDamageCutPct = 0;
			effectOwnerSlots[ 3 ] = -1;
			if( statusIcon == 0 )
			{
				setStatusIcon( -1 );
			}
		}
		if( slot == effectOwnerSlots[ 4 ] )
		{
			speedBonus = 0;
			setStatusIcon( -1 );
			effectOwnerSlots[ 4 ] = -1;
		}
		if( slot == effectOwnerSlots[ 5 ] )
		{
			luckBonus = 0;
			evadesHits = false;
			effectOwnerSlots[ 5 ] = -1;
		}
		if( slot == effectOwnerSlots[ 6 ] )
		{
			magicImmune = false;
			effectOwnerSlots[ 6 ] = -1;
		}
		if( slot == effectOwnerSlots[ 7 ] )
		{
			absorbsDamage = false;
			effectOwnerSlots[ 7 ] = -1;
		}
		if( slot == effectOwnerSlots[ 8 ] )
		{
			ableToAct = true;
			effectOwnerSlots[ 8 ] = -1;
			setStatusIcon( -1 );
		}
		if( slot == effectOwnerSlots[ 9 ] )
		{
			doublePhysDamage = false;
			effectOwnerSlots[ 9 ] = -1;
		}
		if( slot == effectOwnerSlots[ 10 ] )
		{
			doubleMagicDamage = false;
			effectOwnerSlots[ 10 ] = -1;
		}
		// Slot 0 always hides the icon and restores ableToAct, whether or not it owns entry 8.
		if( slot == 0 )
		{
			setStatusIcon( -1 );
			ableToAct = true;
		}
	}

	/**
	 * Sets ableToAct and hides the icon without freeing effectOwnerSlots[8]. A later resetSlot of
	 * the owning slot will set the same values again.
	 */
	public void restoreAction()
	{
		if( Game2.hashMatch3() )
		{
			return;
		}
		else
		{
			ableToAct = true;
			setStatusIcon( -1 );
			return;
		}
	}

	/**
	 * force is passed straight to sprite.setDirection. For example, with fleeThreshold = 30 and hp
	 * = 20, a request for action 0 becomes action 7.
	 */
	public void setSpriteAction( int newAction , boolean force )
	{
		if( sprite == null )
		{
			return;
		}
		// For ids below monsterIdStart, an idle request under the flee threshold shows action 7
		// instead.
		if( !isMonsterId( sprite.action ) && newAction == 0 && hp < fleeThreshold )
		{
			newAction = 7;
		}
		sprite.setDirection( newAction , force );
	}

	/**
	 * The bonus accumulates across calls, and setup does not reset it, so it carries over between
	 * setups.
	 */
	public void addMaxHpBonus( int amount )
	{
		maxHpBonus += amount;
	}

	public void addMaxMpBonus( int amount )
	{
		maxMpBonus += amount;
	}

	/**
	 * For non-monster ids the action is chosen by hp: at or above fleeThreshold gives 0, from 1 up
	 * to below the threshold gives 7, and 0 gives a forced 3. Monster ids keep their current
	 * action.
	 */
	public void updateStateByHp()
	{
		if( Game2.hashMatch3() )
		{
			return;
		}
		if( !isMonsterId( sprite.action ) )
		{
			if( hp >= fleeThreshold )
				setSpriteAction( 0 , false );
			else
			if( hp > 0 )
				setSpriteAction( 7 , false );
			else
				setSpriteAction( 3 , true );
		}
	}

	/**
	 * Ids from monsterIdStart on take their stats and names from the monster tables.
	 */
	public static boolean isMonsterId( int id )
	{
		return id >= monsterIdStart;
	}

	/**
	 * Reads stats from the table that matches the sprite's action id. It must run after infoIndex
	 * is set, as setup does.
	 */
	public void loadStats()
	{
		if( isMonsterId( sprite.action ) )
		{
			// The monster columns used are 36 to 46: level, experience, gold, hp, mp, attack,
			// magic attack, defense, magic defense, speed and luck. Hp and mp also become the
			// maxima.
			attack = getMonsterInfoValue( infoIndex , 41 );
			magicAttack = getMonsterInfoValue( infoIndex , 42 );
			defense = getMonsterInfoValue( infoIndex , 43 );
			magicDefense = getMonsterInfoValue( infoIndex , 44 );
			hp = getMonsterInfoValue( infoIndex , 39 );
			mp = getMonsterInfoValue( infoIndex , 40 );
			speed = getMonsterInfoValue( infoIndex , 45 );
			luck = getMonsterInfoValue( infoIndex , 46 );
			startLevel = getMonsterInfoValue( infoIndex , 36 );
			curLevel = startLevel;
			expPoints = getMonsterInfoValue( infoIndex , 37 );
			goldDrop = getMonsterInfoValue( infoIndex , 38 );
			maxHp = hp;
			maxMp = mp;
		}
		else
		{
			damageDealt = 0;
			// Each of the four assignments for this hero is a weapon-table row. An assignment of
			// -1 adds 0 through getWeaponValueByIndex.
			weaponAtk = getWeaponValueByIndex( Game2.slotAssignments[ infoIndex ][0] );
			weaponMagicAtk = getWeaponValueByIndex( Game2.slotAssignments[ infoIndex ][1] );
			armorDef = getWeaponValueByIndex( Game2.slotAssignments[ infoIndex ][2] );
			armorMagicDef = getWeaponValueByIndex( Game2.slotAssignments[ infoIndex ][3] );

			// Hero columns 3 to 8 are read at curLevel. defense adds the value from assignment 3
			// and magicDefense the value from assignment 2.
			attack = addStatA( getHeroInfoValue( infoIndex , curLevel , 3 ) , weaponAtk );
			magicAttack = addStatB( getHeroInfoValue( infoIndex , curLevel , 4 ) ,weaponMagicAtk);
			defense = addStatC( getHeroInfoValue( infoIndex , curLevel , 5 ) , armorMagicDef );
			magicDefense = addStatD( getHeroInfoValue( infoIndex , curLevel , 6 ) , armorDef );
			speed = getHeroInfoValue( infoIndex , curLevel , 7 );
			luck = getHeroInfoValue( infoIndex , curLevel , 8 );
		}
		// Integer 30 percent of maxHp. For example, maxHp = 250 gives 75, and maxHp = 3 gives 0,
		// so with hp never below 0 action 7 is never substituted. The hero branch does not set
		// maxHp, so it uses the value from setup.
		fleeThreshold = 30 * maxHp / 100;
	}

	public int getAttack()
	{
		return attack;
	}

	public int getMagicAttack()
	{
		return magicAttack;
	}

	public int getDefense()
	{
		return defense;
	}

	public int getMagicDefense()
	{
		return magicDefense;
	}

	public int getSpeed()
	{
		return speed + speedBonus;
	}

	public int getLuck()
	{
		return luck + luckBonus;
	}

	/**
	 * hp is clamped to 0..maxHp. A dead fighter whose hp rises above 0 comes back to life and gets
	 * a new action from updateStateByHp. Only a net gain is shown. For example, hp 90 of 100 plus
	 * 30 gives 100 and shows "+10". Negative amounts show nothing and never set alive to false,
	 * even when hp reaches 0.
	 */
	public void addHp( int amount )
	{
		int oldHp = hp;
		hp += amount;
		if( hp <= 0 )
			hp = 0;
		else
		if( hp >= maxHp )
			hp = maxHp;
		if( !alive && hp > 0 )
		{
			alive = true;
			updateStateByHp();
		}
		int gained;
		if( ( gained = hp - oldHp ) > 0 )
			Game2.addFloatText( "+" + gained , posX , posY , 0xff0000 );
	}

	/**
	 * 增加mp
	 * @param count mp的值
	 * @param showNum 是否显示效果
	 */
	public void addMp( int count , boolean showNum )
	{
		int oldMp = mp;
		mp += count;
		if( mp <= 0 )
			mp = 0;
		else
		if( mp >= maxMp )
			mp = maxMp;
		int gained;
		if( ( gained = mp - oldMp ) > 0 && showNum )
		{
			Game2.addFloatText( "+" + gained , posX , posY , 0xff );
		}
	}

	/**
	 * moveDestY sits one pixel below destY. For action 6, except on sprite action 53, the velocity
	 * spreads the distance over the frame delay of action 6. For example, posX 100, destX 220 and
	 * a delay of 12 give velX 10. velY is measured to destY, not to moveDestY.
	 */
	public void moveTo( int target , int destX , int destY , int action , boolean isFangxiang )
	{
		targetSlot = target;
		moveDestX = destX;
		moveDestY = destY + 1;
		setSpriteAction( action , true );
		if( action == 6 && sprite.action != 53 )
		{
			byte frameDelay = sprite.frameSet.frameDelays[ action ];
			sprite.velX = ( moveDestX - posX ) / frameDelay;
			sprite.velY = ( destY - posY ) / frameDelay;
		}
	}

	public int getPosX()
	{
		// This returns 0 while Game2.hashMatch3 reports tampering, which also snaps idle sprites
		// to x = 0 in updateAction.
		if( Game2.hashMatch3() )
		{
			return 0;
		}
		else
		{
			return posX;
		}
	}

	public int getPosY()
	{
		return posY;
	}

	/**
	 * A nonzero i gives a point 70 to the right and zero gives 70 to the left. For example, posX
	 * 100 gives 170 or 30.
	 */
	public int getSideX( int i )
	{
		return posX + ( i != 0 ? 70 : -70 );
	}

	public int getHp()
	{
		return hp;
	}

	public int getMaxHp()
	{
		return maxHp;
	}

	public int getMaxMp()
	{
		return maxMp;
	}

	public int getMp()
	{
		return mp;
	}

	public int getStartLevel()
	{
		return startLevel;
	}

	public int getCurLevel()
	{
		return curLevel;
	}

	public boolean hasLeveledUp()
	{
		// This is true only once curLevel goes above startLevel. setup leaves them equal, so a new
		// fighter is not yet active.
		return alive && curLevel > startLevel;
	}

	public int getExpPoints()
	{
		return expPoints;
	}

	public int getGoldDrop()
	{
		return goldDrop;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Runs each tick, based on the sprite's current direction. Dead fighters and fighters without
	 * a sprite are skipped. Directions other than 0, 7 and 1 do nothing here.
	 */
	public void updateAction()
	{
		if( sprite == null )
		{
			return;
		}
		if( !alive )
		{
			return;
		}
		switch( sprite.direction )
		{
		default :
			break;

		case 0 : // '\0'
		case 7 : // '\007'
			// The idle action is chosen again from hp first, then a fighter with 0 hp is forced
			// into action 3 and marked dead. Finally the sprite is snapped back to its base
			// position.
			updateStateByHp();
			if( getHp() <= 0 )
			{
				setSpriteAction( 3 , true );
				alive = false;
			}
			sprite.x = getPosX();
			sprite.y = getPosY();
			break;

		case 1 : // '\001'
			// While in direction 1 the sprite stays at the move destination, and the hit roll
			// happens only on ticks when canSwing is true.
			sprite.x = moveDestX;
			sprite.y = moveDestY;
			if( sprite.canSwing() )
			{
				// The hit chance is 100 minus evade. The target's slot decides the side: a target
				// below slot 4 is hit by the acting enemy, any other by the acting hero.
				int hitChance = invertPercent( calcEvade( getSpeed() , Fighter2.fighterSlots[ targetSlot ].getLuck() ) );
				// For example, speed 20 against target luck 25 gives evade 20 and hitChance 80, so
				// a roll below 80 hits.
				if( Game.randomBelow( 100 ) < hitChance )
				{
					// The first argument is 3 when the target's sprite direction is 5, and 0
					// otherwise.
					Game2.startHitAnim( Game2.getFighter( targetSlot ).sprite.direction == 5 ? 3 : 0 , targetSlot < 4 ? Game2.markedSlot : Game2.activeUnit , targetSlot , targetSlot < 4 , 0 );
				}
				else
				{
					// On a miss, string 66 floats 40 pixels above the target's position, shifted
					// into view space.
					Game2.addFloatText( Game.getNormalString( 66 ) , Fighter2.fighterSlots[ targetSlot ].getPosX() - Camera.viewX , Fighter2.fighterSlots[ targetSlot ].getPosY() - Camera.viewY - 40 , 0xff0000 );
				}
			}
			break;
		}
	}

	/**
	 * Accumulates across calls. loadStats resets it to 0 only for non-monster ids.
	 */
	public void addDamageDealt( int amount )
	{
		damageDealt += amount;
	}

	public int takeDamage( int damage )
	{
		// Damage is capped at the remaining hp, so the return value is the hp actually lost. The
		// amount is shown only when above 0.
		int hpLost = hp >= damage ? damage : hp;
		// For example, hp 30 and damage 50 give hpLost 30, leaving hp 0. The fighter is then
		// marked dead with action 3 forced.
		hp -= hpLost;
		if( hp <= 0 )
		{
			hp = 0;
			setSpriteAction( 3 , true );
			alive = false;
		}
		Game2.addRisingNumber( posX , posY - 30 , hpLost );
		return hpLost;
	}

	/**
	 * No clamping is applied. For example, heroLuck 12 against enemySpeed 20 gives 12, and a large
	 * gap can give a value below 0 or above 100.
	 */
	public static int calcEscapeChance( int heroLuck , int enemySpeed )
	{
		return 20 + ( heroLuck - enemySpeed );
	}

	/**
	 * addStatA to addStatD are plain sums that loadStats uses to add equipment values to base
	 * stats.
	 */
	public static int addStatA( int base , int bonus )
	{
		return base + bonus;
	}

	public static int addStatB( int base , int bonus )
	{
		return base + bonus;
	}

	public static int addStatC( int base , int bonus )
	{
		return base + bonus;
	}

	/**
	 * For example, attackValue 40, defenseValue 25 and a roll of 3 give margin 15 and spread 120 /
	 * 100 = 1, so damage is 31. A roll of 5 gives spread 2 and damage 32.
	 */
	public static int calcDamage( int attackValue , int defenseValue )
	{
		int margin;
		if( ( margin = attackValue - defenseValue ) <= 0 )
		{
			return 1;
		}
		// The spread is -5..5 percent of attackValue. Integer division truncates toward zero, so a
		// small attackValue gives 0 and a negative roll gives 0 or less, and all of these are
		// lifted to 1. The final damage is twice the margin plus this spread, never below 1. A zero
		// or negative margin returns 1 before any random number is drawn.
		int spread = ( attackValue * Game.randomRange( -5 , 5 ) ) / 100;
		if( spread < 1 )
		{
			spread = 1;
		}
		int damage = margin * 2 + spread;
		if( damage < 1 )
		{
			damage = 1;
		}
		return damage;
	}

	public static int addStatD( int base , int bonus )
	{
		return base + bonus;
	}

	public static int calcMagicDamage( int attackValue , int defenseValue , int powerPct )
	{
		// Unlike calcDamage, the margin is worth four points per unit and is scaled by powerPct
		// before the spread is added.
		int margin = attackValue - defenseValue;
		int spread = ( Game.randomRange( -5 , 5 ) * attackValue) / 100;
		if( spread < 1 )
		{
			spread = 1;
		}
		// The margin can be negative here, because no early return guards it. For example,
		// attackValue = 50, defenseValue = 30, powerPct = 100 gives 20 * 4 * 100 / 100 = 80, plus a
		// spread of at least 1. A result below 1 is floored to 1.
		int damage = ( ( margin * 4 ) * powerPct ) / 100 + spread;
		if( damage < 1 )
		{
			damage = 1;
		}
		return damage;
	}

	public static int calcEvade( int attackerSpeed , int targetLuck )
	{
		// Evade is floored at 0 but has no upper cap. For example, targetLuck 100 against
		// attackerSpeed 0 gives 115, and invertPercent then gives a hit chance of -15.
		int evade = 15 + ( targetLuck - attackerSpeed );
		if( evade <= 0 )
		{
			evade = 0;
		}
		return evade;
	}

	public static int invertPercent( int percent )
	{
		return 100 - percent;
	}

	/**
	 * Rolls below 5 return 1, rolls of 5 and 6 return 2, and every other roll returns 0.
	 */
	public static int rollSpecial()
	{
		int roll = Game.randomBelow( 100 );
		if( roll < 5 )
		{
			return 1;
		}
		return roll < 7 ? 2 : 0;
	}

	public static int calcExpGain( int foeExp , int foeLevel , int heroLevel , int allyCount )
	{
		// Raising allyCount to at least 1 keeps the division below from dividing by zero.
		if( allyCount < 1 )
		{
			allyCount = 1;
		}
		// Divides first, so a foeExp smaller than allyCount makes the whole result 0 before the
		// floor. Each point of foeLevel over heroLevel adds 10 percent. For example, foeExp = 60,
		// allyCount = 2, foeLevel - heroLevel = 3 gives 30 * 130 / 100 = 39. The result is never
		// below 1.
		int gain = foeExp / allyCount * ( ( ( foeLevel - heroLevel ) * 10 ) + 100 ) / 100;
		if( gain < 1 )
		{
			gain = 1;
		}
		return gain;
	}

	/**
	 * Integer division with a floor of 1. For example, 20 gives 3, and 5, 0 or any negative value
	 * gives 1.
	 */
	public static int calcSixth( int value )
	{
		int sixth = value / 6;
		if( sixth < 1 )
		{
			sixth = 1;
		}
		return sixth;
	}

	public static void loadHeroInfo()
	{
		try
		{
			// Two 32-bit header values come first and are multiplied to give the count of values
			// that follow. heroCols is a quarter of the first header value. If any read throws,
			// the stack trace is printed and the table may be left null or partly filled.
			java.io.InputStream inputstream = "/heroInfo".getClass().getResourceAsStream( "/heroInfo" + Game2.languageId + ".bin" );
			int i = Game.readInt32( inputstream );
			int j = Game.readInt32( inputstream );
			heroCols = i / 4;
			heroValues = new int[ i * j ];
			for( int k = 0 ; k < heroValues.length ; k++ )
			{
				heroValues[ k ] = Game.readInt32( inputstream );
			}

			inputstream.close();
			inputstream = null;
		}
		catch( Exception exception )
		{
			exception.printStackTrace();
		}
	}

	public static int getHeroInfoValue( int hero , int level , int column )
	{
		// Each hero has a block of heroCols rows with 9 values each, and levels start at 1. For
		// example, heroCols 50, hero 1, level 3 and column 5 give 450 + 18 + 5 = 473.
		int idx = heroCols * 9 * hero + ( level - 1 ) * 9 + column;
		// Out-of-range or unloaded lookups log a message and return 0, so stats built from them
		// come out as 0.
		if( heroValues == null || idx < 0 || idx >= heroValues.length )
		{
			Game.logMessage( "Fighter getHeroInfoValue() Erroe 越界!!! " + hero + " , " + level + " , " + column );
			return 0;
		}
		else
		{
			return heroValues[ idx ];
		}
	}

	public static void loadMonsterInfo()
	{
		try
		{
			java.io.InputStream inputstream;
			// The two short header values are the row count and the column count.
			inputstream = ( "/monsterInfo" ).getClass().getResourceAsStream( "/monsterInfo" + Game2.languageId + ".bin" );
			DataInputStream datainputstream = new DataInputStream( inputstream );
			short rowCount = datainputstream.readShort();
			short colCount = datainputstream.readShort();
			monsterCount = rowCount;
			// Each record is a UTF name followed by colCount - 4 shorts.
			monsterCols = colCount - 4;
			monsterNames = new String[ rowCount ];
			monsterValues = new short[ rowCount * monsterCols ];
			int valueIndex = 0;
			for( int j = 0 ; j < rowCount ; j++ )
			{
				monsterNames[ j ] = datainputstream.readUTF();
				for( int k = 0 ; k < monsterCols ; k++ )
				{
					monsterValues[ valueIndex ] = datainputstream.readShort();
					valueIndex++;
				}
			}

			inputstream.close();
			inputstream = null;
		}
		catch( Exception exception )
		{
			exception.printStackTrace();
		}
	}

	public static String getMonsterName( int i )
	{
		// This returns the literal text "null" when the index is out of range or the table is not
		// loaded.
		if( monsterValues == null || i < 0 || i >= monsterNames.length )
		{
			Game.logMessage( "Fighter getMonsterName() Erroe 越界!!!" );
			return "null";
		}
		else
		{
			return monsterNames[ i ];
		}
	}

	public static int getMonsterInfoValue( int i , int column )
	{
		// Rows are monsterCols shorts wide. For example, monsterCols 47, row 2 and column 39 give
		// index 133.
		i = i * monsterCols + column;
		if( monsterValues == null || i < 0 || i >= monsterValues.length )
		{
			Game.logMessage( "Fighter getMonsterInfoValue() Erroe 越界!!!" );
			return 0;
		}
		else
		{
			return monsterValues[ i ];
		}
	}

	public static int[] rollItemDrops( int monster )
	{
		int roll = Game.randomBelow( 100 );
		// The column-35 value chooses between the two drop modes below.
		int k = getMonsterInfoValue( monster , 35 );
		int weightSum = 0;
		int candidates[] = new int[ 32 ];
		int candidateCount = 0;
		for( int column = 3 ; column <= 34 ; column++ )
		{
			// With a column-35 value of 100 or less, columns 3..34 act as cumulative weights
			// against one 0..99 roll. The first column whose running sum passes the roll wins, and
			// it is returned alone. If the sum never passes the roll, the method falls through and
			// returns null, because nothing was collected into candidates.
			if( k <= 100 )
			{
				int weight;
				// For example, column 3 = 20 and column 7 = 30 with a roll of 35: the sum 20 does
				// not pass 35, but 50 does, so the result is {7}.
				if( ( weight = getMonsterInfoValue( monster , column ) ) != 0 )
				{
					weightSum += weight;
					if( weightSum > roll )
					{
						return new int[] { column };
					}
				}
				continue;
			}
			// Otherwise every column whose value is 100 or more is a candidate. There are at most
			// 32 columns, which matches the size of candidates. An empty result returns null, not
			// an empty array.
			if( getMonsterInfoValue( monster , column ) >= 100 )
			{
				candidates[ candidateCount++ ] = column;
			}
		}

		if( candidateCount <= 0 )
		{
			return null;
		}
		int drops[] = new int[ candidateCount ];
		System.arraycopy( candidates , 0 , drops , 0 , candidateCount );
		return drops;
	}

	public static void loadMagicInfo()
	{
		try
		{
			java.io.InputStream inputstream;
			inputstream = ( "/magicInfo" ).getClass().getResourceAsStream( "/magicInfo" + Game2.languageId + ".bin" );
			DataInputStream datainputstream = new DataInputStream( inputstream );
			int rowCount = datainputstream.readShort();
			int colCount = datainputstream.readShort();
			magicCount = rowCount;
			magicCols = colCount - 2;
			// Each entry has two strings: the name at 2*i and the description at 2*i+1. The rest
			// of its colCount columns are shorts.
			magicNames = new String[ rowCount << 1 ];
			magicValues = new short[ rowCount * magicCols ];
			int nameIndex = 0;
			int valueIndex = 0;
			for( int i1 = 0 ; i1 < rowCount ; i1++ )
			{
				for( int j1 = 0 ; j1 < colCount ; j1++ )
				{
					if( j1 < 2 )
					{
						magicNames[ nameIndex++ ] = datainputstream.readUTF();
						continue;
					}
					magicValues[ valueIndex++ ] = datainputstream.readShort();
				}

			}

			inputstream.close();
			inputstream = null;
		}
		catch( Exception exception )
		{
			exception.printStackTrace();
		}
	}

	public static String getMagicName( int i )
	{
		// Names sit at even indices. For example, entry 3 reads index 6, and getMagicInfo reads
		// index 7.
		i <<= 1;
		if( magicNames == null || i < 0 || i >= magicNames.length )
		{
			Game.logMessage( "Fighter getMagicName() - 错误的返回值 idx: " + i + " ,length: " + ( magicNames == null ? 0 : magicNames.length ) );
			return "erro value";
		}
		else
		{
			return magicNames[ i ];
		}
	}

	public static String getMagicInfo( int i )
	{
		i = ( i << 1 ) + 1;
		if( magicNames == null || i < 0 || i >= magicNames.length )
		{
			Game.logMessage( "Fighter getMagicInfo() - 错误的返回值" );
			return "erro value";
		}
		else
		{
			return magicNames[ i ];
		}
	}

	/**
	 * Returns -1 for a bad index, while the hero and monster lookups return 0.
	 */
	public static int getMagicInfoValue( int i , int column )
	{
		i = i * magicCols + column;
		if( magicValues == null || i < 0 || i >= magicValues.length )
		{
			Game.logMessage( "Fighter getMagicInfoValue() - 错误的返回值" );
			return -1;
		}
		else
		{
			return magicValues[ i ];
		}
	}

	public static void loadItemInfo()
	{
		try
		{
			java.io.InputStream inputstream;
			// Uses the same layout as the magic table: two strings per row, then colCount - 2
			// shorts. Failures are logged through Game.logMessage instead of printing a stack
			// trace.
			inputstream = ( "/itemInfo" ).getClass().getResourceAsStream( "/itemInfo" + Game2.languageId + ".bin" );
			DataInputStream datainputstream = new DataInputStream( inputstream );
			int rowCount = datainputstream.readShort();
			int colCount = datainputstream.readShort();
			itemCount = rowCount;
			itemCols = colCount - 2;
			itemNames = new String[ rowCount << 1 ];
			itemValues = new short[ rowCount * ( colCount - 2 ) ];
			int nameIndex = 0;
			int valueIndex = 0;
			for( int i1 = 0 ; i1 < rowCount ; i1++ )
			{
				for( int j1 = 0 ; j1 < colCount ; j1++ )
				{
					if( j1 < 2 )
					{
						itemNames[ nameIndex++ ] = datainputstream.readUTF();
						continue;
					}
					itemValues[ valueIndex++ ] = datainputstream.readShort();
				}

			}

			inputstream.close();
			inputstream = null;
		}
		catch( Exception exception )
		{
			Game.logMessage( "Fighter loadItemInfo()" + exception.toString() );
		}
	}

	public static String getItemName( int i )
	{
		i <<= 1;
		if( itemNames == null || i < 0 || i >= itemNames.length )
		{
			Game.logMessage( "Fighter getItemName() - 错误的返回值" );
			return "error value";
		}
		else
		{
			return itemNames[ i ];
		}
	}

	public static String getItemFunction( int i )
	{
		i = ( i << 1 ) + 1;
		if( itemNames == null || i < 0 || i >= itemNames.length )
		{
			Game.logMessage( "Fighter getItemFunction() - 错误的返回值" );
			return "error value";
		}
		else
		{
			return itemNames[ i ];
		}
	}

	public static int getItemInfoValue( int i , int column )
	{
		i = i * itemCols + column;
		if( itemValues == null || i < 0 || i >= itemValues.length )
		{
			Game.logMessage( "Fighter getItemInfoValue() - 错误的返回值" );
			return -1;
		}
		else
		{
			return itemValues[ i ];
		}
	}

	public static void loadWeaponInfo()
	{
		try
		{
			java.io.InputStream inputstream;
			// Uses the same two-string, then shorts, row layout as the item table. The weapon row
			// width is weaponCols, which getWeaponInfoValue and getWeaponValueByIndex use for
			// indexing.
			inputstream = ( "/weaponInfo" ).getClass().getResourceAsStream( "/weaponInfo" + Game2.languageId + ".bin" );
			DataInputStream datainputstream = new DataInputStream( inputstream );
			int rowCount = datainputstream.readShort();
			int colCount = datainputstream.readShort();
			weaponCount = rowCount;
			weaponCols = colCount - 2;
			weaponNames = new String[ rowCount << 1 ];
			weaponValues = new short[ rowCount * ( colCount - 2 ) ];
			int nameIndex = 0;
			int valueIndex = 0;
			for( int i1 = 0 ; i1 < rowCount ; i1++ )
			{
				for( int j1 = 0 ; j1 < colCount ; j1++ )
				{
					if( j1 < 2 )
					{
						weaponNames[ nameIndex++ ] = datainputstream.readUTF();
						continue;
					}
					weaponValues[ valueIndex++ ] = datainputstream.readShort();
				}

			}

			inputstream.close();
			inputstream = null;
		}
		catch( Exception exception )
		{
			Game.logMessage( "Fighter loadWeaponInfo()" + exception.toString() );
		}
	}

	public static String getWeaponName( int i )
	{
		i <<= 1;
		if( weaponNames == null || i < 0 || i >= weaponNames.length )
		{
			Game.logMessage( "Fighter getWeaponName() - 错误的返回值" );
			return "error value";
		}
		else
		{
			return weaponNames[ i ];
		}
	}

	public static String getWeaponFunction( int i )
	{
		i = ( i << 1 ) + 1;
		if( weaponNames == null || i < 0 || i >= weaponNames.length )
		{
			Game.logMessage( "Fighter getWeaponName() - 错误的返回值" );
			return "error value";
		}
		else
		{
			return weaponNames[ i ];
		}
	}

	public static int getWeaponInfoValue( int i , int column )
	{
		i = weaponCols * i + column;
		if( weaponValues == null || i < 0 || i >= weaponValues.length )
		{
			Game.logMessage( "Fighter getWeaponName() - 错误的返回值" );
			return -1;
		}
		else
		{
			return weaponValues[ i ];
		}
	}

	/**
	 * An index of -1 means nothing is assigned and gives 0. Any other index reads column 4 of that
	 * weapon row, and a bad index gives -1.
	 */
	public static int getWeaponValueByIndex( int i )
	{
		if( i == -1 )
		{
			return 0;
		}
		i = weaponCols * i + 4;
		if( weaponValues == null || i < 0 || i >= weaponValues.length )
		{
			Game.logMessage( "Fighter getWeaponName() - 错误的返回值" );
			return -1;
		}
		else
		{
			return weaponValues[ i ];
		}
	}

	/**
	 * Type 0 reads the item table, type 1 the weapon table, and any other type the magic table.
	 */
	public static String getNameByType( int type , int index )
	{
		if( type == 0 )
		{
			return getItemName( index );
		}
		return type != 1 ? getMagicName( index ) : getWeaponName( index );
	}

	/**
	 * Type 0 reads column 2 of the item table. Any other type reads column 2 of the weapon table.
	 */
	public static int getEquipValue( int type , int index )
	{
		return type != 0 ? getWeaponInfoValue( index , 2 ) : getItemInfoValue( index , 2 );
	}

	public static void loadAwardInfo()
	{
		try
		{
			java.io.InputStream inputstream;
			// Rows have no string columns, so awardCols equals the full column count from the
			// header.
			inputstream = ( "/awardInfo" ).getClass().getResourceAsStream( "/awardInfo" + Game2.languageId + ".bin" );
			DataInputStream datainputstream = new DataInputStream( inputstream );
			int rowCount = datainputstream.readShort();
			int colCount = datainputstream.readShort();
			awardCount = rowCount;
			awardCols = colCount;
			awardValues = new short[ rowCount * colCount ];
			int valueIndex = 0;
			for( int l = 0 ; l < rowCount ; l++ )
			{
				for( int i1 = 0 ; i1 < colCount ; i1++ )
				{
					awardValues[ valueIndex++ ] = datainputstream.readShort();
				}

			}

			inputstream.close();
			inputstream = null;
		}
		catch( Exception exception )
		{
			Game.logMessage( "Fighter loadItemInfo()" + exception.toString() );
		}
	}

	public static int getAwardInfoValue( int i , int column )
	{
		i = awardCols * i + column;
		if( awardValues == null || i < 0 || i >= awardValues.length )
		{
			Game.logMessage( "Fighter getAwardInfoValue() - 错误的返回值" );
			return -1;
		}
		else
		{
			return awardValues[ i ];
		}
	}

	public static int getMonsterMagicType( int row , int j )
	{
		// Pair j starts at index 2j. A bad row or pair index logs a message and returns -1.
		j <<= 1;
		if( row < 0 || row >= magicTable.length || j < 0 || j >= magicTable[ row ].length )
		{
			Game.logMessage( "Fighter getMonsterMagicType() 索引越界" );
			return -1;
		}
		else
		{
			return magicTable[ row ][ j ];
		}
	}

	public static int getMonsterMagicValue( int row , int j )
	{
		j = ( j << 1 ) + 1;
		if( row < 0 || row >= magicTable.length || j < 0 || j >= magicTable[ row ].length )
		{
			Game.logMessage( "Fighter getMonsterMagicType() 索引越界" );
			return -1;
		}
		else
		{
			return magicTable[ row ][ j ];
		}
	}

	/**
	 * row must be within magicTable, because magicTable[row] is read before any bounds check. For
	 * example, row 5 {3, 40, 5, 10} gives 3 for rolls below 40, 5 for rolls 40 to 49, and -1
	 * otherwise.
	 */
	public static int pickMonsterMagic( int row )
	{
		int roll = Game.randomBelow( 100 );
		int pairCount = magicTable[ row ].length >> 1;
		int weightSum = 0;
		for( int pair = 0 ; pair < pairCount ; pair++ )
		{
			if( ( weightSum += getMonsterMagicValue( row , pair ) ) > roll )
			{
				return getMonsterMagicType( row , pair );
			}
		}

		return -1;
	}

	public int startLevel;
	public int curLevel;
	public int hp;
	public int maxHp;
	/**
	 * Set by loadStats to 30 percent of maxHp. For non-monster ids, hp below this value turns idle
	 * action 0 into action 7.
	 */
	public int fleeThreshold;
	public int mp;
	public int maxMp;
	public int posX;
	public int posY;
	public int targetSlot;
	public int moveDestX;
	public int moveDestY;
	public int maxHpBonus;
	public int maxMpBonus;
	public int killExp;
	public String name;
	/**
	 * Five parallel arrays indexed by slot number 0 to 4. A cleared slot holds -1 in each, except
	 * slotCharges, which holds 0.
	 */
	public int slotIds[] = new int[ 5 ];
	public int slotAttackers[] = new int[ 5 ];
	public int slotEffectAnims[] = new int[ 5 ];
	public int slotHitAnims[] = new int[ 5 ];
	public int slotCharges[] = new int[ 5 ];
	public int slotPending[] = new int[ 5 ];
	public int incomingMagicId;
	/**
	 * -1 means no icon. Other values pick a group of four entries in Game2's icon position table.
	 */
	public int statusIcon;
	public Fighter2 sprite;
	public boolean alive;
	public boolean hasActed;
	public boolean learnedMagic;
	public static String nameTable[];
	/**
	 * A row index into the monster table or nameTable, set by setup from the sprite's action id.
	 */
	public int infoIndex;
	/**
	 * Static and not final, so one value is shared by every fighter and by isMonsterId.
	 */
	public static int monsterIdStart = 55;
	public int attack;
	public int magicAttack;
	public int defense;
	public int magicDefense;
	public int speed;
	public int luck;
	public int expPoints;
	public int goldDrop;
	public int damageDealt;
	public int weaponAtk;
	public int weaponMagicAtk;
	public int armorMagicDef;
	public int armorDef;
	public int physDamageUpPct;
	public int physDamageCutPct;
	public int magicDamageUpPct;
	public int magicDamageCutPct;
	public int speedBonus;
	public int luckBonus;
	public boolean magicImmune;
	public boolean absorbsDamage;
	public boolean evadesHits;
	/**
	 * Each index is one effect, in the order resetSlot clears them: 0 is physDamageUpPct, 1
	 * physDamageCutPct, 2 magicDamageUpPct, 3 magicDamageCutPct, 4 speedBonus, 5 luckBonus with
	 * evadesHits, 6 magicImmune, 7 absorbsDamage, 8 ableToAct, 9 doublePhysDamage and 10
	 * doubleMagicDamage. Each holds the owning slot, or -1 when free.
	 */
	public int effectOwnerSlots[] = new int[ 11 ];
	public boolean doublePhysDamage;
	public boolean doubleMagicDamage;
	public boolean ableToAct;
	public static int heroValues[];
	/**
	 * Set to a quarter of the first header value of the hero resource. getHeroInfoValue multiplies
	 * it by 9 to get the size of one hero's block.
	 */
	public static int heroCols;
	public static short monsterValues[];
	public static int monsterCount;
	public static int monsterCols;
	public static String monsterNames[];
	public static String magicNames[];
	public static short magicValues[];
	public static int magicCount;
	public static int magicCols;
	public static int itemCount;
	public static int itemCols;
	public static String itemNames[];
	public static short itemValues[];
	public static int weaponCount;
	public static int weaponCols;
	public static String weaponNames[];
	public static short weaponValues[];
	public static int awardCount;
	public static int awardCols;
	public static short awardValues[];
	/**
	 * Each row lists (type, weight) pairs read by getMonsterMagicType and getMonsterMagicValue.
	 * Rows must have even length, or the last value is never read.
	 */
	public static final byte magicTable[][] = { 
		{ 7, 0 }, { 7, 0 }, { 2, 30 }, { 8, 10 }, { 3, 20 }, { 3, 40, 5, 10 }, 
		{ 8, 20 }, { 24, 10 }, { 4, 15 }, { 4, 10 }, { 5, 30, 24, 10 }, { 13, 10 }, 
		{ 24, 10, 3, 40 }, { 13, 10 }, { 25, 5, 1, 20, 0, 2 }, { 13, 10 }, { 8, 15, 4, 30 }, { 7, 10 }, 
		{ 7, 15, 5, 15, 0, 2 }, { 8, 10 }, { 6, 10, 1, 15, 2, 15, 0, 2 }, { 2, 10 }, { 5, 10 }, { 13, 10 }, 
		{ 26, 70, 18, 10, 2, 15, 16, 5 }, { 27, 70, 6, 10, 5, 20 }, { 28, 50, 9, 15, 3, 30, 16, 5 }, { 29, 70, 13, 10, 4, 20 }, { 18, 10, 6, 10 }, 
		{ 
			2, 13, 3, 13, 4, 13, 5, 13, 24, 5, 6, 5, 8, 5, 9, 4, 
			18, 3, 0, 5
		}, {
			2, 13, 3, 13, 4, 13, 5, 13, 24, 5, 6, 5, 8, 5, 9, 4, 
			18, 3, 0, 5
		}, { 2, 10 }, { 5, 10 }, { 3, 10 }, { 8, 10 }, { 7, 10 }
	};

}
