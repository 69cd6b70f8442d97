package com.ralrinor.mineclicker;

import android.app.Application;
import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The whole game: its state, the rules computed from it, the texts that describe it, and its
 * saving in SharedPreferences. Every activity reads and changes the game through this object.
 */
public class MyApp extends Application {
	public double dollars;
	public int tool;
	/** 100 is +0%: the tool hits with its basic damage. */
	public int quality;
	public int skills;
	public int luck;
	public int power;
	/** Auto-click level. */
	public int click;
	public int invest;
	/** Artifacts not used yet. */
	public int art;
	public int stoneLevel;
	/** Highest level unlocked. */
	public int lastStone;
	/** Transcendence points, each +1% damage; a reset keeps them. */
	public int creation;
	public int rated;
	public int ended;
	public int backgroundSeen;
	/** Seconds since 1970 of the last video watched for cash. */
	public long lastVideoTime;
	public double remainStoneStrength;
	public boolean showAd;
	public String endgame2;

	/** Tool images, indexed by getPickId(); callers clamp the index to the last one. */
	public static int[] picksIds = {R.drawable.pick0, R.drawable.pick1, R.drawable.pick2,
		R.drawable.pick3, R.drawable.pick4, R.drawable.pick5, R.drawable.pick6, R.drawable.pick7,
		R.drawable.pick8, R.drawable.pick9, R.drawable.pick10, R.drawable.pick11};
	/** Transition images: index id - 1 belongs to background id, 1 to 21. */
	public static int[] transIds = {R.drawable.trans1, R.drawable.trans2, R.drawable.trans3,
		R.drawable.trans4, R.drawable.trans5, R.drawable.trans6, R.drawable.trans7,
		R.drawable.trans8, R.drawable.trans9, R.drawable.trans10, R.drawable.trans11,
		R.drawable.trans12, R.drawable.trans13, R.drawable.trans14, R.drawable.trans15,
		R.drawable.trans16, R.drawable.trans17, R.drawable.trans18, R.drawable.trans19,
		R.drawable.trans20, R.drawable.trans21};
	/** Background of each background id, 0 to 21. */
	static int[] backgroundIds = {R.drawable.bg0, R.drawable.bg1, R.drawable.bg2, R.drawable.bg3,
		R.drawable.bg4, R.drawable.bg5, R.drawable.bg6, R.drawable.bg7, R.drawable.bg8,
		R.drawable.bg9, R.drawable.bg10, R.drawable.bg11, R.drawable.bg12, R.drawable.bg13,
		R.drawable.bg14, R.drawable.bg15, R.drawable.bg16, R.drawable.bg17, R.drawable.bg18,
		R.drawable.bg19, R.drawable.bg20, R.drawable.bg21};
	private static final String[] UNITS = {"", "K", "M", "B", "T", "Qa", "Qi", "Sx", "Sp", "Oc",
		"No", "Dc"};

	@Override
	public void onCreate() {
		super.onCreate();
		endgame2 = getString(R.string.endgame2);
		loadSavedGame();
	}

	private SharedPreferences preferences() {
		return getSharedPreferences("game", MODE_PRIVATE);
	}

	public void saveGame() {
		preferences().edit()
			.putLong("dollars", Double.doubleToLongBits(dollars))
			.putInt("tool", tool).putInt("quality", quality).putInt("skills", skills)
			.putInt("luck", luck).putInt("power", power).putInt("click", click)
			.putInt("invest", invest).putInt("art", art).putInt("stoneLevel", stoneLevel)
			.putInt("lastStone", lastStone).putInt("creation", creation).putInt("rated", rated)
			.putInt("ended", ended).putInt("backgroundSeen", backgroundSeen)
			.putLong("lastVideoTime", lastVideoTime)
			.commit();
	}

	/** Reads the saved game; what was never saved gets the value of a new game. */
	public void loadSavedGame() {
		SharedPreferences p = preferences();
		dollars = Double.longBitsToDouble(p.getLong("dollars", Double.doubleToLongBits(0)));
		tool = p.getInt("tool", 0);
		quality = p.getInt("quality", 100);
		skills = p.getInt("skills", 0);
		luck = p.getInt("luck", 0);
		power = p.getInt("power", 0);
		click = p.getInt("click", 0);
		invest = p.getInt("invest", 0);
		art = p.getInt("art", 0);
		stoneLevel = p.getInt("stoneLevel", 0);
		lastStone = p.getInt("lastStone", 0);
		creation = p.getInt("creation", 0);
		rated = p.getInt("rated", 0);
		ended = p.getInt("ended", 0);
		backgroundSeen = p.getInt("backgroundSeen", 0);
		lastVideoTime = p.getLong("lastVideoTime", 0);
	}

	/** Starts a new game that keeps only the transcendence points, and saves it. */
	public void deleteAll() {
		preferences().edit().clear().putInt("creation", creation).commit();
		loadSavedGame();
	}

	public String getStoneText() {
		String[] names = getResources().getStringArray(R.array.stones);
		return names[Math.min(stoneLevel, names.length - 1)];
	}

	public double getStoneStrength() {
		return 4 * Math.pow(1.75, stoneLevel);
	}

	public double getStoneHardness() {
		return getStoneStrength() * stoneLevel / 1000;
	}

	public double getStoneValue() {
		return 5 * Math.pow(1.6, stoneLevel);
	}

	/** 0 for the first levels, 20 for the last-but-one stone and 21 for the last. */
	public int getBackgroundId(int level) {
		if (level < 36) {
			return level / 4;
		}
		if (level < 70) {
			return 9 + (level - 36) * 11 / 34;
		}
		return Math.min(21, level - 50);
	}

	public int getBackgroundForStone() {
		return backgroundIds[getBackgroundId(stoneLevel)];
	}

	public double getBasicToolDamage(int tool) {
		return Math.pow(3, tool);
	}

	public double getEffectiveToolDamage() {
		return getBasicToolDamage(tool) * quality / 100;
	}

	public double getTotalEffectiveDamage() {
		return getEffectiveToolDamage() * (100 + getPowerBonus(power)) / 100 * (100 + creation) / 100;
	}

	/** The hardness is taken off each hit, but a hit always does at least a tenth of its damage. */
	public double getRealDamage() {
		double damage = getTotalEffectiveDamage();
		return Math.max(damage - getStoneHardness(), damage / 10);
	}

	public String getToolDescription(int quality) {
		String[] words = getResources().getStringArray(R.array.qualities);
		int i = (int) (Math.log(quality / 100.0) / Math.log(1.5));
		return words[Math.max(0, Math.min(words.length - 1, i))];
	}

	public String materialText(int tool, boolean details) {
		String[] tools = getResources().getStringArray(R.array.tools);
		String name = tool < tools.length ? tools[tool]
			: tools[tools.length - 1] + " " + (tool - tools.length + 2);
		return details ? name + " (damage " + toReadable(getBasicToolDamage(tool)) + ")" : name;
	}

	public int getPickId() {
		return tool;
	}

	public double getBasicToolPrice(int tool) {
		return 20 * Math.pow(3.2, tool);
	}

	public double getSkillsPrice(int skills) {
		return 100 * Math.pow(2, skills);
	}

	public double getLuckPrice(int luck) {
		return 50 * Math.pow(2, luck);
	}

	public double getPowerPrice(int power) {
		return 150 * Math.pow(2.2, power);
	}

	public double getAutoPrice(int click) {
		return 300 * Math.pow(2.5, click);
	}

	public double getInvestPrice(int invest) {
		return 100 * Math.pow(2.5, invest);
	}

	/** Added to the 0 to 99 roll of an artifact. */
	public int getSkillsBonus(int skills) {
		return 2 * skills;
	}

	/** Chance in % that a broken stone gives an artifact. */
	public int getLuckBonus(int luck) {
		return 2 * luck;
	}

	/** Extra damage in %. */
	public int getPowerBonus(int power) {
		return 25 * power;
	}

	/** Automatic hits a minute. */
	public int getAutoBonus(int click) {
		return 10 * click;
	}

	/** Cash a second. */
	public double getInvestBonus(int invest) {
		return invest == 0 ? 0 : Math.pow(2, invest);
	}

	public String knowledgeText(int skills) {
		return "+" + getSkillsBonus(skills) + " to artifact rolls, new tools +" + 3 * skills + "% quality";
	}

	public String investText(int invest) {
		return "$" + toReadable(getInvestBonus(invest)) + " per second";
	}

	public int getBonusForRestart() {
		return lastStone * lastStone / 25;
	}

	public double getBonusForVideo() {
		return 20 * getStoneValue();
	}

	/** Short form of a number: 1.5K, 2.25M, ... and 1.23E40 past the last unit. */
	public String toReadable(double value) {
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
		if (Math.abs(value) >= 1e36) {
			return new DecimalFormat("0.##E0", symbols).format(value);
		}
		int unit = 0;
		while (Math.abs(value) >= 1000) {
			value /= 1000;
			unit++;
		}
		return new DecimalFormat("0.##", symbols).format(value) + UNITS[unit];
	}

	/** Rounds to 1 / precision; a value too large to hold such fractions is returned as it is. */
	public double round(double value, int precision) {
		if (Math.abs(value) * precision >= 1e15) {
			return value;
		}
		return Math.round(value * precision) / (double) precision;
	}

	public String getAdvanceText(int i) {
		return getResources().getStringArray(R.array.advance)[i];
	}

	/** The game's page in the store. */
	public String getLink(int stringId) {
		return "https://play.google.com/store/apps/details?id=" + getString(stringId);
	}
}
