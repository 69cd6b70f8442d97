/*
 * Opens UpgradesView under Robolectric on the shared MyApp. It checks buying an upgrade and the
 * affordability guard, saving on leave, and the cash video with its ten-minute wait. It also
 * checks the reset, whose result code 2 travels back through ToolView to MainActivity, which then
 * shows a new game that keeps the earned points.
 */
package com.ralrinor.mineclicker;

import static com.ralrinor.mineclicker.MainActivityTest.clickInDialog;
import static com.ralrinor.mineclicker.MainActivityTest.text;
import static com.ralrinor.mineclicker.MainActivityTest.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;

import com.heyzap.sdk.ads.IncentivizedAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpgradesViewTest {
	MyApp app;

	@Before
	public void setUp() {
		app = (MyApp) RuntimeEnvironment.getApplication();
	}

	UpgradesView open() {
		return Robolectric.buildActivity(UpgradesView.class).setup().get();
	}

	/**
	 * Reads which drawable resource an image button was given, to check its on or off look.
	 */
	static int image(UpgradesView shop, int id) {
		return shadowOf(((ImageButton) shop.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void confirmBuysTheSelectedUpgradeAndLeavingSavesIt() {
		app.dollars = 50;
		app.skills = 2;
		UpgradesView shop = open();
		assertEquals(R.drawable.button_tool, image(shop, R.id.tool_button));
		assertEquals(R.drawable.bookon, image(shop, R.id.book_button));
		assertFalse(visible(shop, R.id.confirm_button));
		shop.findViewById(R.id.tool_button).performClick();
		assertTrue(text(shop, R.id.selected_text).contains("Stone pickaxe"));
		shop.findViewById(R.id.confirm_button).performClick();
		// The first tool costs getBasicToolPrice(0) = 20, leaving 50 - 20 = 30. Skills 2 give new
		// tools +3 * 2 = 6% quality, so 106.
		assertEquals(1, app.tool);
		assertEquals(106, app.quality);
		assertEquals("Cash: $30", text(shop, R.id.dollars_text));
		assertEquals(R.drawable.toolon, image(shop, R.id.tool_button));
		shop.findViewById(R.id.click_button).performClick();
		// The first auto-click level costs 300 * 2.5^0 = 300, more than the 30 left, so confirm
		// stays hidden.
		assertTrue(text(shop, R.id.selected_text).contains(shop.getString(R.string.cantAfford)));
		assertFalse(visible(shop, R.id.confirm_button));
		// Calling confirmBuy directly, past the hidden button, must still change nothing.
		shop.confirmBuy(null);
		assertEquals(0, app.click);
		assertEquals(30, app.dollars, 0);
		shop.saveGame(null);
		assertTrue(shop.isFinishing());
		app.dollars = 0;
		// Clearing cash and reloading proves that saveGame wrote the purchase before finishing.
		app.loadSavedGame();
		assertEquals(30, app.dollars, 0);
		assertEquals(1, app.tool);
	}

	@Test
	public void videoPaysCashWhenShownAndOnceInTenMinutes() {
		IncentivizedAd.fetch();
		UpgradesView shop = open();
		shop.findViewById(R.id.playVideo).performClick();
		// The video is used up before Yes is clicked, so the bonus is not paid.
		IncentivizedAd.display(shop);
		clickInDialog(R.id.buttonYes);
		assertEquals(0, app.dollars, 0);
		shop = open();
		assertTrue(visible(shop, R.id.playVideo));
		shop.findViewById(R.id.playVideo).performClick();
		clickInDialog(R.id.buttonYes);
		// The bonus is 20 times the current stone's value, and the button hides afterwards.
		assertEquals(app.getBonusForVideo(), app.dollars, 0);
		assertFalse(visible(shop, R.id.playVideo));
		IncentivizedAd.fetch();
		// Even with a new video fetched, a new screen keeps the button hidden while the ten
		// minutes since lastVideoTime run.
		assertFalse(visible(open(), R.id.playVideo));
	}

	@Test
	public void resetGivesPointsAndTheMainScreenShowsANewGame() {
		app.lastStone = 30;
		app.stoneLevel = 12;
		app.tool = 3;
		app.creation = 4;
		app.dollars = 1000;
		app.saveGame();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Opening the tool screen from the main screen, and the upgrades screen from there, builds
		// the chain that the reset result travels back through.
		main.get().findViewById(R.id.pickaxe).performClick();
		main.pause();
		ToolView tool = Robolectric.buildActivity(ToolView.class).setup().get();
		tool.showUpgrades(null);
		UpgradesView shop = open();
		shop.deleteAll(null);
		clickInDialog(R.id.buttonYes);
		// Confirming the reset ends the shop with result code 2, which makes ToolView finish in
		// turn.
		assertEquals(2, shadowOf(shop).getResultCode());
		assertTrue(shop.isFinishing());
		shadowOf(tool).receiveResult(shadowOf(tool).getNextStartedActivity(), 2, null);
		assertTrue(tool.isFinishing());
		shadowOf(main.get()).receiveResult(shadowOf(main.get()).getNextStartedActivity(), 0, null);
		main.resume();
		// lastStone 30 earns 30 * 30 / 25 = 36 points, so 4 + 36 = 40.
		assertEquals(40, app.creation);
		assertEquals("Cash $0", text(main.get(), R.id.dollars_text));
		assertEquals("Sand", text(main.get(), R.id.stone_name));
		// The new shovel does 1 * (100 + 40) / 100 = 1.4 with the kept points.
		assertEquals("Ordinary Shovel\nDamage: 1.4", text(main.get(), R.id.pickaxe_text));
	}
}
