package elements;

import abcd.GameConfig;
import ui.game.GameScreen2;

/**
 * The hero's progress: stats, experience, money and the two item grids. Everything is static and
 * reset at the start of every load.
 *
 * Item ids and where they are held:
 * 12-15 weapons, 16-19 shields, 20-23 armours, 24-28 magics (fire, light, return, pause, shield)
 * and 29-33 accessories sit in itemSlots at slotIndex(id) (0-3, 5-8, 10-13, 15-19, 20-24; 4, 9
 * and 14 stay empty) and the slot holds the id. Special items 50-63 sit in storeSlots[id - 50] and
 * the slot holds the id; 61 (life potion) is counted in lifePotions and 63 (flower) in flowers.
 * Fruits 40-43 sit in storeSlots[id - 26] (14-17), and those four cells hold the fruit count
 * instead of the id, because the save keeps storeSlots but not fruitCounts.
 */
public final class GameProgress {
	public static int hp;
	public static int maxHp;
	public static int mp;
	public static int maxMp;
	// Totals: level base + equipment + 5 per fruit eaten (see applyEquipment).
	public static int attack;
	public static int defense;
	// Stored from 28 upward; level 28 is the first entry of expTable.
	public static int level;
	// Cumulative experience.
	public static int exp;
	/**
	 * Total experience needed for level 29 + k; the steps grow by 100 each level (200, 300, 400
	 * ...). The last entry is the cap, so the highest level is 27 + length = 50.
	 */
	public static final int[] expTable = { 200, 500, 900, 1400, 2000, 2700, 3500, 4400, 5400, 6500, 7700, 9000,
			10400, 11900, 13500, 15200, 17000, 18900, 20900, 23000, 25200, 27500, 29900 };
	// expTable[level - 28], the total that reaches the next level.
	public static int nextExp;
	public static int gold;
	// Count of life potions (61).
	public static int lifePotions;
	// Count of flowers (63).
	public static int flowers;
	// Counts of fruits 40-43; not saved, rebuilt from storeSlots[14..17].
	public static int[] fruitCounts;
	// Only carried through the save.
	public static int potions;
	// Level part of attack and defence; grows on every level up and is saved.
	public static int attackBonus;
	public static int defenseBonus;
	// Fruits eaten: [0] attack +5 each, [1] defence +5, [2] maxHp +10, [3] maxMp +10.
	public static int[] bonusStats;
	/**
	 * Grid positions, not ids, -1 for nothing: 0 weapon, 1 shield, 2 armour, 3 magic, 4 accessory
	 * (all in itemSlots), 5 the marked storeSlots cell, 6 only saved.
	 */
	public static int[] equipped;
	// The 5-wide equipment grid, 25 cells, -1 empty.
	public static int[] itemSlots;
	// The 7-wide special item grid, 21 cells, -1 empty.
	public static int[] storeSlots;
	// Hp lost by the last hit (green strip of the HUD bar).
	public static int lastHpLoss;
	// Enemy hp after the last hit (third HUD bar).
	public static int enemyHp;
	// Damage just dealt (red strip and spark number).
	public static int lastDamage;
	// Max hp of the enemy hit last, the full mark of the third HUD bar; set by damageEnemy.
	public static int enemyMaxHp;
	// Mp cost of the last cast.
	public static int lastCost;
	// Turns on the level-up glow; the Hud clears it when the display ends.
	public static boolean leveledUp;
	// The four numbers of the equipment screen's panel: attack, defence, level and gold.
	public static int firstStat;
	public static int secondStat;
	public static int thirdStat;
	public static int fourthStat;

	// Level 28 values; every level above adds the growth below.
	private static final int BASE_ATTACK = 30;
	private static final int BASE_DEFENSE = 15;
	private static final int BASE_HP = 200;
	private static final int BASE_MP = 80;
	private static final int GROW_ATTACK = 3;
	private static final int GROW_DEFENSE = 2;
	private static final int GROW_HP = 12;
	private static final int GROW_MP = 6;

	// Stages 0-6 are Lamia village and its houses (GameStrings.mapNames), where magic is not cast.
	private static final int LAST_VILLAGE_STAGE = 6;

	// New-game state. Runs before GameScreen2.config exists, so it must not touch it.
	public static final void reset() {
		itemSlots = new int[25];
		storeSlots = new int[21];
		equipped = new int[7];
		clear(itemSlots);
		clear(storeSlots);
		clear(equipped);
		bonusStats = new int[4];
		fruitCounts = new int[4];
		level = 28;
		exp = 0;
		nextExp = expTable[0];
		attackBonus = BASE_ATTACK;
		defenseBonus = BASE_DEFENSE;
		attack = attackBonus;
		defense = defenseBonus;
		maxHp = hp = BASE_HP;
		maxMp = mp = BASE_MP;
		gold = 0;
		lifePotions = 0;
		flowers = 0;
		potions = 0;
		lastHpLoss = 0;
		enemyHp = 0;
		lastDamage = 0;
		enemyMaxHp = 0;
		lastCost = 0;
		leveledUp = false;
		refreshPanel();
	}

	private static void clear(int[] a) {
		for (int i = 0; i < a.length; i++) {
			a[i] = -1;
		}
	}

	// Marks the item held and adds n to its counter, if it has one.
	public static final void assignItem(int id, int n) {
		if (id >= 12 && id <= 33) {
			itemSlots[slotIndex(id)] = id;
		} else if (id >= 40 && id <= 43) {
			fruitCounts[id - 40] += n;
			storeSlots[id - 26] = fruitCounts[id - 40];
		} else if (id >= 50 && id <= 63) {
			storeSlots[id - 50] = id;
			if (id == 61) {
				lifePotions += n;
			} else if (id == 63) {
				flowers += n;
			}
		}
	}

	/**
	 * Uses n of a special item or fruit. False when it is not held or too few are left. A counted
	 * item leaves its cell when the count reaches 0; the others (wings 62, key items) leave at once,
	 * so the shop sells the wings again.
	 */
	public static final boolean consumeItem(int id, int n) {
		int pos = id >= 40 && id <= 43 ? id - 26 : id - 50;
		if (storeSlots[pos] == -1) {
			return false;
		}
		if (id == 61) {
			if (lifePotions < n) {
				return false;
			}
			lifePotions -= n;
			if (lifePotions == 0) {
				storeSlots[pos] = -1;
			}
		} else if (id == 63) {
			if (flowers < n) {
				return false;
			}
			flowers -= n;
			if (flowers == 0) {
				storeSlots[pos] = -1;
			}
		} else if (id >= 40 && id <= 43) {
			if (fruitCounts[id - 40] < n) {
				return false;
			}
			fruitCounts[id - 40] -= n;
			storeSlots[pos] = fruitCounts[id - 40] > 0 ? fruitCounts[id - 40] : -1;
		} else {
			storeSlots[pos] = -1;
		}
		return true;
	}

	// itemSlots position of an equipment id (12-33), -1 for any other id.
	public static final int slotIndex(int id) {
		if (id >= 12 && id <= 15) {
			return id - 12;
		}
		if (id >= 16 && id <= 19) {
			return id - 11;
		}
		if (id >= 20 && id <= 23) {
			return id - 10;
		}
		if (id >= 24 && id <= 33) {
			return id - 9;
		}
		return -1;
	}

	/**
	 * Id of the item at grid position pos, or -1 for an empty cell: k 6 reads itemSlots, k 10
	 * storeSlots. The equipment screen reads its grid through this call on entry and after every
	 * key, so the panel numbers are refreshed here too.
	 */
	public static final int lookupItem(int pos, int k) {
		if (k == 6) {
			refreshPanel();
			return itemSlots[pos];
		}
		if (storeSlots[pos] == -1) {
			return -1;
		}
		// The fruit cells hold a count, so their id comes from the position.
		return pos >= 14 ? pos + 26 : pos + 50;
	}

	// New game: attack and defence from the starting equipment, full hp and mp.
	public static final void recalculateStats() {
		recomputeMaxStats();
		nextExp = expTable[level - 28];
	}

	/**
	 * attack = attackBonus + weapon + 5 per attack fruit; defense = defenseBonus + shield + armour
	 * + 5 per defence fruit. Leaves hp, mp and their maxima alone, so it is also the step after a
	 * load, where it rebuilds the fruit counts from the freshly loaded storeSlots.
	 */
	public static final void applyEquipment() {
		ItemCatalog items = GameScreen2.config;
		attack = attackBonus + items.getBonus(equipped[0]) + 5 * bonusStats[0];
		defense = defenseBonus + items.getBonus(equipped[1]) + items.getBonus(equipped[2]) + 5 * bonusStats[1];
		for (int i = 0; i < 4; i++) {
			fruitCounts[i] = storeSlots[14 + i] == -1 ? 0 : storeSlots[14 + i];
		}
		refreshPanel();
	}

	// Max hp and mp from level and fruits, then a full restore (the end of a story fight).
	public static final void recomputeMaxStats() {
		maxHp = BASE_HP + GROW_HP * (level - 28) + 10 * bonusStats[2];
		maxMp = BASE_MP + GROW_MP * (level - 28) + 10 * bonusStats[3];
		hp = maxHp;
		mp = maxMp;
		applyEquipment();
	}

	private static void refreshPanel() {
		firstStat = attack;
		secondStat = defense;
		thirdStat = level;
		fourthStat = gold;
	}

	/**
	 * The magic cast on the fire key: 0 a shot is fired and its cost paid, 1 not a combat area, 2
	 * too little mp, 6 no magic equipped, 7 pause (27) was cast and the caller starts its freeze.
	 * Costs: fire 10, light 20, pause 30, halved with the ring (33). 3, which the caller ignores, is
	 * the answer for the shield (28), which works while it is equipped, and for return magic (26),
	 * whose own cast the caller has already tried and reported.
	 */
	public static final int castMagic() {
		if (equipped[3] == -1) {
			return 6;
		}
		if (GameConfig.stage <= LAST_VILLAGE_STAGE) {
			return 1;
		}
		int id = itemSlots[equipped[3]];
		if (id == 26 || id == 28) {
			return 3;
		}
		int cost = id == 24 ? 10 : id == 25 ? 20 : 30;
		if (equipped[4] == slotIndex(33)) {
			cost >>= 1;
		}
		if (mp < cost) {
			return 2;
		}
		lastCost = cost;
		mp -= cost;
		return id == 27 ? 7 : 0;
	}

	public static final void healHp(int n) {
		hp = hp + n > maxHp ? maxHp : hp + n;
	}

	public static final void healMp(int n) {
		mp = mp + n > maxMp ? maxMp : mp + n;
	}

	/**
	 * Adds experience and takes every level it reaches, up to the cap of expTable. Each level adds
	 * 3 attack, 2 defence, 12 max hp and 6 max mp; hp and mp rise by the same amounts.
	 */
	public static final void gainExp(int n) {
		exp += n;
		while (level - 28 + 1 < expTable.length && exp >= nextExp) {
			level++;
			nextExp = expTable[level - 28];
			attackBonus += GROW_ATTACK;
			defenseBonus += GROW_DEFENSE;
			maxHp += GROW_HP;
			maxMp += GROW_MP;
			hp += GROW_HP;
			mp += GROW_MP;
			leveledUp = true;
		}
		applyEquipment();
	}

	public static final void addGold(int n) {
		gold += n;
		fourthStat = gold;
	}

	/**
	 * Experience for beating an enemy: 10% more per level the enemy is above the hero and 10% less
	 * per level below, kept within half and one and a half times; at least 1 when exp is positive.
	 */
	public static final int scaleByTier(int exp, int heroLevel, int enemyLevel) {
		int percent = 100 + 10 * (enemyLevel - heroLevel);
		percent = percent < 50 ? 50 : percent > 150 ? 150 : percent;
		int scaled = exp * percent / 100;
		return scaled < 1 && exp > 0 ? 1 : scaled;
	}

	// The enemy's hp after damage, never below 0; targetMaxHp becomes the full mark of the enemy bar.
	public static final int damageEnemy(int targetMaxHp, int targetHp, int damage) {
		enemyMaxHp = targetMaxHp;
		return targetHp - damage > 0 ? targetHp - damage : 0;
	}
}
