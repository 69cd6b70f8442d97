/*
 * Drives MainActivity under Robolectric against the shared MyApp instance. Each test sets game
 * fields and opens the screen through open(), which saves those fields before the activity starts.
 * It then touches views, advances the main looper's clock or clicks the latest dialog, and checks
 * the texts, visibility, images, started intents and saved fields that follow. The static helpers
 * text, visible and clickInDialog are imported by the other screen tests.
 */
package com.ralrinor.mineclicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.heyzap.sdk.ads.IncentivizedAd;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	MyApp app;

	@Before
	public void setUp() {
		// The application Robolectric creates for the test is a MyApp, so fields written here are
		// the ones the activity reads.
		app = (MyApp) RuntimeEnvironment.getApplication();
	}

	/** Saves the state set so far, as a game left earlier, and opens the main screen on it. */
	ActivityController<MainActivity> open() {
		app.saveGame();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	static String text(Activity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	static boolean visible(Activity main, int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * MotionEvent.obtain takes down time, event time, action, x, y and meta state; position and
	 * timing are zero because only the action matters here.
	 */
	static void touch(View view, int action) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/**
	 * A full tap needs both halves: the down shows the small stone and hides the big one, and the
	 * up restores the big one (see the next test).
	 */
	static void tap(MainActivity main) {
		touch(main.findViewById(R.id.stone), MotionEvent.ACTION_DOWN);
		touch(main.findViewById(R.id.stone), MotionEvent.ACTION_UP);
	}

	/**
	 * Returns the dialog so callers can inspect it after the click.
	 */
	static Dialog clickInDialog(int buttonId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(buttonId).performClick();
		return dialog;
	}

	@Test
	public void newGameShowsTheSandTheShovelAndTheTutorial() {
		MainActivity main = open().get();
		assertEquals("Cash $0", text(main, R.id.dollars_text));
		assertEquals("Sand", text(main, R.id.stone_name));
		// Level 0 strength is 4 * 1.75^0 = 4, and the tool 0 shovel at quality 100 does 3^0 = 1.
		assertTrue(text(main, R.id.stone_text).contains("Hit points: 4"));
		assertEquals("Ordinary Shovel\nDamage: 1", text(main, R.id.pickaxe_text));
		assertEquals(main.getString(R.string.tapthesand), text(main, R.id.overpicture));
		assertTrue(visible(main, R.id.overpicture));
		assertEquals(R.drawable.sand, shadowOf(((ImageView) main.findViewById(R.id.stone))
			.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.pick0, shadowOf(((ImageView) main.findViewById(R.id.pickaxe))
			.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tapsBreakTheSandPayAndUnlockTheNextLevel() {
		MainActivity main = open().get();
		touch(main.findViewById(R.id.stone), MotionEvent.ACTION_DOWN);
		assertTrue(visible(main, R.id.stone_small));
		assertFalse(visible(main, R.id.stone));
		touch(main.findViewById(R.id.stone), MotionEvent.ACTION_UP);
		assertTrue(visible(main, R.id.stone));
		// One hit removes 1 point: damage 1 minus hardness 4 * 0 / 1000 = 0, floored at 1 / 10, is
		// still 1.
		assertTrue(text(main, R.id.stone_text).contains("Hit points: 3"));
		assertFalse(visible(main, R.id.right));
		for (int i = 0; i < 3; i++) {
			tap(main);
		}
		// Four hits break the sand, paying getStoneValue() = 5 * 1.6^0 = 5. The same level
		// restarts at 4 points while lastStone moves to 1 and the right arrow appears.
		assertEquals("Cash $5", text(main, R.id.dollars_text));
		assertTrue(text(main, R.id.stone_text).contains("Hit points: 4"));
		assertTrue(visible(main, R.id.right));
		assertEquals(1, app.lastStone);
		assertEquals(0, app.art);
	}

	@Test
	public void luckGivesAnArtifactFromABrokenStone() {
		// getLuckBonus(50) is 100%, so the artifact does not depend on the roll. Tool 3 does 27
		// damage, so one tap breaks the 4-point sand.
		app.luck = 50;
		app.tool = 3;
		MainActivity main = open().get();
		tap(main);
		assertEquals(1, app.art);
	}

	@Test
	public void investmentPaysEverySecond() {
		app.invest = 2;
		MainActivity main = open().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// invest 2 pays 2^2 = 4 a second, and three seconds of looper time give 12.
		assertEquals("Cash $12", text(main, R.id.dollars_text));
	}

	@Test
	public void autoClickHitsTheStoneEachMinute() {
		app.tool = 1;
		// click 6 gives getAutoBonus 60 hits a minute, one a second. Tool 1 does 3 damage, so
		// points stay 4 at 900 ms and drop to 1 after 1100 ms.
		app.click = 6;
		MainActivity main = open().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertTrue(text(main, R.id.stone_text).contains("Hit points: 4"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(text(main, R.id.stone_text).contains("Hit points: 1"));
	}

	@Test
	public void arrowsMoveThroughUnlockedLevelsAndChangeTheBackground() {
		app.tool = 1;
		app.lastStone = 4;
		app.stoneLevel = 3;
		app.backgroundSeen = 1;
		MainActivity main = open().get();
		main.findViewById(R.id.right).performClick();
		// Level 4 equals lastStone, so the right arrow hides. getBackgroundId(4) = 4 / 4 = 1
		// selects bg1.
		assertEquals("Limestone", text(main, R.id.stone_name));
		assertFalse(visible(main, R.id.right));
		assertEquals(R.drawable.bg1, shadowOf(main.findViewById(R.id.main_layout).getBackground())
			.getCreatedFromResId());
		main.findViewById(R.id.left).performClick();
		main.findViewById(R.id.left).performClick();
		// Back at level 2, getBackgroundId gives 2 / 4 = 0, so bg0.
		assertEquals("Chalk", text(main, R.id.stone_name));
		assertEquals(R.drawable.bg0, shadowOf(main.findViewById(R.id.main_layout).getBackground())
			.getCreatedFromResId());
		assertTrue(visible(main, R.id.right));
		main.findViewById(R.id.left).performClick();
		main.findViewById(R.id.left).performClick();
		assertEquals("Sand", text(main, R.id.stone_name));
		assertFalse(visible(main, R.id.left));
	}

	@Test
	public void overlaysGuideTheNewPlayer() {
		app.dollars = 30;
		MainActivity main = open().get();
		// The hints are chosen from the current fields: a new game with cash points at the shovel,
		// then one with a bought tool and an unlocked level points at the right arrow.
		assertEquals(main.getString(R.string.clicktheshowel), text(main, R.id.overpicture));
		app.tool = 1;
		app.lastStone = 1;
		main.refreshTexts();
		assertEquals(main.getString(R.string.clickrightarrow), text(main, R.id.overpicture));
		app.lastStone = 4;
		app.stoneLevel = 3;
		// Moving from level 3 to 4 changes the background id from 0 to 1, and the overlay then
		// shows the first advance text until it is touched.
		main.nextLevel(null);
		assertTrue(visible(main, R.id.overpicture));
		assertEquals(app.getAdvanceText(0), text(main, R.id.overpicture));
		touch(main.findViewById(R.id.overpicture), MotionEvent.ACTION_DOWN);
		main.refreshTexts();
		assertFalse(visible(main, R.id.overpicture));
	}

	@Test
	public void ratingPromptAtLevel22AddsQualityThenOpensTheStore() {
		app.tool = 1;
		app.lastStone = 22;
		app.stoneLevel = 21;
		MainActivity main = open().get();
		main.findViewById(R.id.right).performClick();
		assertEquals(main.getString(R.string.doyoulike), ((TextView) ShadowDialog.getLatestDialog()
			.findViewById(R.id.dialog_text)).getText().toString());
		// The first Yes in the rating prompt adds 50 to quality, 100 to 150, and a second Yes in
		// the next dialog opens the store page.
		clickInDialog(R.id.buttonYes);
		assertEquals(150, app.quality);
		clickInDialog(R.id.buttonYes);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(app.getLink(R.string.minergame), store.getDataString());
		// Reloading from preferences proves the rated flag was saved, not only set in memory.
		app.loadSavedGame();
		assertEquals(1, app.rated);
	}

	@Test
	public void backOffersABetterToolWhileTheToolIsWeak() {
		MainActivity main = open().get();
		main.onBackPressed();
		clickInDialog(R.id.buttonYes);
		// Accepting the offer jumps a new game from tool 0 to tool 2 at quality 300. A second back
		// press gets no offer and finishes.
		assertEquals(2, app.tool);
		assertEquals(300, app.quality);
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void backOfferDeclinedOrCancelledLeaves() {
		MainActivity main = open().get();
		main.onBackPressed();
		clickInDialog(R.id.buttonNo);
		assertTrue(main.isFinishing());
		assertEquals(0, app.tool);
		MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
		other.onBackPressed();
		// Dialog.cancel delivers its cancel listener through a message on the main looper, so the
		// looper must be idled before the activity has finished.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(other.isFinishing());
	}

	@Test
	public void lastButOneStoneEndsTheGameUntilTwelveTouches() {
		// Tool 40 does 3^40, about 1.2e19, far above level 70's strength 4 * 1.75^70, about 4e17,
		// so one tap breaks the stone. getBackgroundId(70) is 20, the last-but-one background.
		app.tool = 40;
		app.lastStone = 70;
		app.stoneLevel = 70;
		app.backgroundSeen = 20;
		MainActivity main = open().get();
		tap(main);
		assertEquals(main.getString(R.string.endgame), text(main, R.id.dollars_text));
		View end = main.findViewById(R.id.dollars_text);
		for (int i = 0; i < 11; i++) {
			touch(end, MotionEvent.ACTION_DOWN);
		}
		assertEquals(main.getString(R.string.endgame), text(main, R.id.dollars_text));
		// The end text stays through eleven touches and gives way to the cash text on the twelfth.
		// Breaking the stone again does not bring the end text back.
		touch(end, MotionEvent.ACTION_DOWN);
		assertTrue(text(main, R.id.dollars_text).startsWith("Cash $"));
		assertTrue(visible(main, R.id.right));
		tap(main);
		assertTrue(text(main, R.id.dollars_text).startsWith("Cash $"));
		main.findViewById(R.id.right).performClick();
		// Level 71 is the last stone, and reaching it shows the second end text.
		assertEquals(app.endgame2, text(main, R.id.overpicture));
	}

	@Test
	public void gameIsSavedOnPauseAndLoadedByTheNextProcess() {
		ActivityController<MainActivity> controller = open();
		for (int i = 0; i < 4; i++) {
			tap(controller.get());
		}
		controller.pause();
		// A fresh MyApp attached to the same base context reads the same preferences file in
		// onCreate, as a new process would. attachBaseContext is protected, so it is called by
		// reflection.
		MyApp next = new MyApp();
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, next, "attachBaseContext",
			ClassParameter.from(Context.class, app.getBaseContext()));
		next.onCreate();
		// Four taps on sand earn 5 and unlock level 1, and pause must have saved both.
		assertEquals(5, next.dollars, 0);
		assertEquals(1, next.lastStone);
	}

	@Test
	public void toolTapOpensTheToolScreen() {
		MainActivity main = open().get();
		main.findViewById(R.id.pickaxe).performClick();
		assertEquals(ToolView.class.getName(),
			shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(main.getString(R.string.toolView), text(main, R.id.overpicture));
	}

	@Test
	public void adsStartWithTheMainScreen() {
		MainActivity main = open().get();
		assertTrue(main.findViewById(R.id.adView) instanceof AdView);
		// isAvailable is true only after IncentivizedAd.fetch, so opening the main screen must
		// request a video.
		assertTrue(IncentivizedAd.isAvailable());
	}
}
