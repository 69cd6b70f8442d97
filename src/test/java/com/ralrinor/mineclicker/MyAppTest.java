/*
 * Checks MyApp's formulas without any activity. One test walks the stone, price and background
 * curves over levels 0 to 71. The others trace the damage chain, the reset that keeps
 * transcendence points, and the short number and rounding forms through worked values.
 */
package com.ralrinor.mineclicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {
	MyApp app = (MyApp) RuntimeEnvironment.getApplication();

	@Test
	public void stonesPricesAndBackgroundsRiseWithTheLevel() {
		// Each pass compares level with level - 1, so every curve must rise strictly, and
		// background ids must never fall, from 0 up to 71.
		for (int level = 1; level <= 71; level++) {
			app.stoneLevel = level - 1;
			double strength = app.getStoneStrength(), hardness = app.getStoneHardness();
			double value = app.getStoneValue();
			app.stoneLevel = level;
			assertTrue(app.getStoneStrength() > strength && app.getStoneHardness() > hardness);
			assertTrue(app.getStoneValue() > value);
			assertTrue(app.getBackgroundId(level) >= app.getBackgroundId(level - 1));
			assertTrue(app.getBasicToolPrice(level) > app.getBasicToolPrice(level - 1));
			assertTrue(app.getSkillsPrice(level) > app.getSkillsPrice(level - 1));
			assertTrue(app.getLuckPrice(level) > app.getLuckPrice(level - 1));
			assertTrue(app.getPowerPrice(level) > app.getPowerPrice(level - 1));
			assertTrue(app.getAutoPrice(level) > app.getAutoPrice(level - 1));
			assertTrue(app.getInvestPrice(level) > app.getInvestPrice(level - 1));
		}
		assertEquals(0, app.getBackgroundId(0));
		// Pins the segment joins of getBackgroundId: 36 starts the second segment at 9 + 0, 70
		// gives min(21, 20) = 20 and 71 gives 21.
		assertEquals(9, app.getBackgroundId(36));
		assertEquals(20, app.getBackgroundId(70));
		assertEquals(21, app.getBackgroundId(71));
		assertTrue(app.getBasicToolPrice(0) <= 30);
	}

	@Test
	public void damageTakesQualityPowerPointsAndHardness() {
		app.tool = 2;
		app.quality = 200;
		// Tool 2 does 3^2 = 9, and quality 200 doubles it to 18.
		assertEquals(18, app.getEffectiveToolDamage(), 1e-9);
		app.power = 2;
		app.creation = 20;
		// Power 2 adds 25 * 2 = 50% and 20 points add 20%, so 18 * 1.5 * 1.2 = 32.4.
		assertEquals(18 * 1.5 * 1.2, app.getTotalEffectiveDamage(), 1e-9);
		app.stoneLevel = 10;
		// At level 10 hardness is about 10.8, so subtracting it leaves more than the 3.24 floor.
		assertEquals(32.4 - app.getStoneHardness(), app.getRealDamage(), 1e-9);
		app.stoneLevel = 40;
		// At level 40 hardness is near 8.5e8, so the damage / 10 floor, 3.24, is used.
		assertEquals(3.24, app.getRealDamage(), 1e-9);
	}

	@Test
	public void deleteAllStartsANewGameKeepingThePoints() {
		app.tool = 5;
		app.dollars = 1e9;
		app.stoneLevel = app.lastStone = 40;
		app.creation = 64;
		app.saveGame();
		app.deleteAll();
		assertEquals(0, app.tool);
		assertEquals(100, app.quality);
		assertEquals(0, app.dollars, 0);
		assertEquals(0, app.lastStone);
		// Clearing the field and reloading proves the kept 64 came from the preferences and not
		// from memory.
		app.creation = 0;
		app.loadSavedGame();
		assertEquals(64, app.creation);
		assertEquals(0, app.stoneLevel);
	}

	@Test
	public void numbersStayShortAndRoundingKeepsLargeCash() {
		assertEquals("0", app.toReadable(0));
		assertEquals("1.36", app.toReadable(1.36));
		assertEquals("12.35K", app.toReadable(12345));
		// 9.999e35 is under 1e36, so it is divided by 1000 eleven times and takes the last unit,
		// Dc.
		assertEquals("999.9Dc", app.toReadable(9.999e35));
		assertEquals("1.5E300", app.toReadable(1.5e300));
		assertEquals(1.2346, app.round(1.23456, 10000), 0);
		assertEquals(1e300, app.round(1e300, 10000), 0);
		// 123456789012.5 * 10000 is about 1.23e15, past the 1e15 limit, so it comes back
		// unrounded.
		assertEquals(123456789012.5, app.round(123456789012.5, 10000), 0);
	}
}
