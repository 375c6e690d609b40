package elements;

/**
 * Combat stats of one enemy, built from its kind. Fighters (kinds 100-198) come in ten tiers of ten
 * kinds each, tier (kind - 100) / 10. Tier 0 matches the starting hero (level 28, attack 50,
 * defence 42, hp 200): a ram from the side takes 30 of its 80 hp, and its hits take only the least
 * damage, 1 hp, because a fighter pressed against a hero who cannot give way strikes on every
 * update. Each tier adds about what two hero levels add. Gold is paid in hundreds (the HUD popup is
 * measured for three digits). Kinds below 100 use tier 0. 199 is the guardian, 200 the turret (hurt
 * only by upward shots, 30 to 50 each) and 201 the boss (met around level 32); their exp and gold
 * are never paid out.
 */
public class UnitTemplate {
	// Rows for kinds 199, 200 and 201: hp, attack, defense, exp, gold, level.
	private static final int[][] SPECIAL = {
		{260, 45, 24, 0, 0, 31},
		{240, 50, 10, 0, 0, 32},
		{400, 54, 30, 0, 0, 34},
	};
	public int hp;
	public int maxHp;
	public int attack;
	public int defense;
	public int exp;
	public int gold;
	public int level;

	public UnitTemplate(int kind) {
		if (kind >= 199) {
			int[] row = SPECIAL[Math.min(kind, 201) - 199];
			maxHp = row[0];
			attack = row[1];
			defense = row[2];
			exp = row[3];
			gold = row[4];
			level = row[5];
		} else {
			int tier = kind < 100 ? 0 : (kind - 100) / 10;
			maxHp = 80 + 40 * tier;
			attack = 42 + 5 * tier;
			defense = 20 + 6 * tier;
			exp = 40 + 20 * tier;
			gold = 100 + 50 * tier;
			level = 28 + 2 * tier;
		}
		hp = maxHp;
	}
}
