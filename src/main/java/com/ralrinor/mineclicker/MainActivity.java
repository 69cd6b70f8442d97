/*
 * Runs the main mining screen: a tap on the stone, or a timed auto-click, subtracts the tool's
 * damage from the stone's remaining strength kept in the shared MyApp state. When that strength
 * reaches zero, the stone's value is added to the cash, the next level is unlocked and setNewStone
 * builds a fresh stone. One Handler drives two self-reposting Runnables, a one-second income tick
 * and an auto-click. Both are started in onResume and removed in onPause, which also saves the
 * state. refreshTexts redraws cash, stone and tool text and, through showOverlay, the tutorial and
 * transition overlays, while dialogs handle the rating request and the back-press offer.
 */
package com.ralrinor.mineclicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.heyzap.sdk.ads.InterstitialAd;

import java.util.Random;

public class MainActivity extends Activity {
	/**
	 * One main-thread Handler posts both gameCycle and autoClick, so onPause and endGame can
	 * cancel both through it.
	 */
	Handler cycleHandler;
	Runnable gameCycle;
	Runnable autoClick;
	public MyApp appState;
	Resources res;
	private TextView dollarsView;
	private ImageView stone;
	private ImageView stoneSmall;
	private TextView overpicture;
	private TextView stoneName;
	private TextView stoneText;
	private TextView toolName;
	private ImageView toolImage;
	private LinearLayout layout;
	private Button left;
	private Button right;
	private String[] stonesNames;
	/**
	 * Per-stone hit counters, manual and automatic kept apart; setNewStone resets both to zero.
	 */
	int clicksForThisStone;
	int autoclicksForThisStone;
	/**
	 * Counts stones broken since onCreate and is not saved; onBackPressed shows the interstitial
	 * only while it is still zero.
	 */
	int stonesDestroyed;
	private int width;
	private int height;
	private int largeFontSize;
	private int smallFontSize;
	public Random rand;
	private AdView adView;

	/**
	 * Stone pictures indexed by stoneLevel. setNewStone clamps the index to stonesNames.length -
	 * 1, so the string array's length bounds which entries can be reached. Repeated entries make
	 * consecutive late levels share one picture.
	 */
	public static Integer[] pictureIds = {R.drawable.sand,
		R.drawable.clay, R.drawable.chalk, R.drawable.salt,
		R.drawable.limestone, R.drawable.sandstone,
		R.drawable.basalt, R.drawable.granite, R.drawable.marble,
		R.drawable.alabaster,
		R.drawable.quartz, R.drawable.sulfur, R.drawable.coal,
		R.drawable.copper, R.drawable.tin, R.drawable.lead,
		R.drawable.antimony, R.drawable.iron, R.drawable.silver,
		R.drawable.gold, R.drawable.platinium,
		R.drawable.malachite, R.drawable.obsidian,
		R.drawable.jade, R.drawable.amethyst,
		R.drawable.zircon, R.drawable.opal, R.drawable.topaz,
		R.drawable.sapphire, R.drawable.ruby, R.drawable.emerald,
		R.drawable.diamond, R.drawable.postperovskite,
		R.drawable.alien, R.drawable.core, R.drawable.hydrogen,
		R.drawable.elerium, R.drawable.kryptonite,
		R.drawable.dilithium, R.drawable.naquadria,
		R.drawable.living, R.drawable.adamantium, R.drawable.dark,
		R.drawable.quantum, R.drawable.degenerated,
		R.drawable.strange, R.drawable.neutronium,
		R.drawable.quark, R.drawable.strings,
		R.drawable.unobtainium, R.drawable.blackhole,
		R.drawable.wormhole, R.drawable.wormhole,
		R.drawable.wormhole, R.drawable.wormhole,
		R.drawable.wormhole, R.drawable.w5, R.drawable.w5,
		R.drawable.w5, R.drawable.w3, R.drawable.w3,
		R.drawable.w3, R.drawable.wormhole2, R.drawable.wormhole2,
		R.drawable.wormhole2, R.drawable.w1, R.drawable.w1,
		R.drawable.w7, R.drawable.w7, R.drawable.w6,
		R.drawable.w4, R.drawable.w9};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		appState = ((MyApp)getApplicationContext());
		res = getResources();
		stonesNames = res.getStringArray(R.array.stones);
		rand = new Random();
		layout = (LinearLayout)findViewById(R.id.main_layout);
		dollarsView = (TextView)findViewById(R.id.dollars_text);
		stone = (ImageView)findViewById(R.id.stone);
		stoneSmall = (ImageView)findViewById(R.id.stone_small);
		left = (Button)findViewById(R.id.left);
		right = (Button)findViewById(R.id.right);
		stoneName = (TextView)findViewById(R.id.stone_name);
		stoneText = (TextView)findViewById(R.id.stone_text);
		toolName = (TextView)findViewById(R.id.pickaxe_text);
		toolImage = (ImageView)findViewById(R.id.pickaxe);
		overpicture = (TextView)findViewById(R.id.overpicture);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		width = displaymetrics.widthPixels;
		height = displaymetrics.heightPixels;
		// The pressed copy is 47% of the width against the stone's 50%, so a press looks like the
		// stone shrinking: on a 1080 px wide screen, 540 px versus 507 px.
		stone.getLayoutParams().width = width / 2;
		stone.getLayoutParams().height = width / 2;
		stoneSmall.getLayoutParams().width = 47 * width / 100;
		stoneSmall.getLayoutParams().height = 47 * width / 100;
		stoneSmall.setVisibility(View.INVISIBLE);
		// The tool picture spans the width less 50 px, is at least 10 px, and is twice as wide as
		// it is high.
		int toolSize = Math.max(10, width - 50);
		toolImage.getLayoutParams().width = toolSize;
		toolImage.getLayoutParams().height = toolSize / 2;
		// Font sizes follow screen height, clamped to a range. At 1920 px height, small = 3 + 27 =
		// 30 capped to 21 and large = 3 + 38 = 41 capped to 27. At 800 px, small = 14 and large =
		// 19.
		smallFontSize = Math.min(21, Math.max(13, 3 + height / 70));
		largeFontSize = Math.min(27, Math.max(15, 3 + height / 50));
		dollarsView.setTextSize(largeFontSize);
		stoneName.setTextSize(largeFontSize);
		stoneText.setTextSize(smallFontSize);
		toolName.setTextSize(smallFontSize);
		// while pressed, the slightly smaller stone image is shown; release counts as a hit
		stone.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					stone.setVisibility(View.INVISIBLE);
					stoneSmall.setVisibility(View.VISIBLE);
				}
				if (e.getAction() == MotionEvent.ACTION_UP) {
					stone.setVisibility(View.VISIBLE);
					stoneSmall.setVisibility(View.INVISIBLE);
					clicksForThisStone++;
					hitStone();
				}
				// Returning true consumes the gesture, so the ACTION_UP that scores the hit
				// reaches this listener.
				return true;
			}
		});
		cycleHandler = new Handler();
		// The Runnables are kept in fields so the same instances can be posted and later removed
		// by identity.
		gameCycle = new Runnable() {
			@Override
			public void run() {
				gameStep();
			}
		};
		autoClick = new Runnable() {
			@Override
			public void run() {
				clickAutomaticaly();
			}
		};
		adView = (AdView)this.findViewById(R.id.adView);
		// The ad SDK start and fetch only log on failure, so the game runs without ads.
		try {
			HeyzapAds.start("YOUR_HEYZAP_PUBLISHER_ID", this);
			IncentivizedAd.fetch();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		stonesDestroyed = 0;
	}

	public void onPause() {
		try {
			adView.pause();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Saving and then removing both callbacks stops ticks while paused. onResume posts them
		// again, and without this removal each resume would add another running chain.
		super.onPause();
		appState.saveGame();
		cycleHandler.removeCallbacks(gameCycle);
		cycleHandler.removeCallbacks(autoClick);
	}

	public void onResume() {
		super.onResume();
		try {
			adView.resume();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// State is reloaded before scheduling and drawing. setNewStone then resets the current
		// stone to full strength, so damage on a stone is not kept across a pause.
		appState.loadSavedGame();
		scheduleCycle();
		scheduleClick();
		refreshBackground();
		setNewStone();
		refreshTexts();
		try {
			AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.build();
			adView.loadAd(adRequest);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void onDestroy() {
		try {
			adView.destroy();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Shows a full-screen translucent dialog at 7/8 width and 3/4 height. With initial true, Yes
	 * adds 50 to tool quality and reopens the dialog with initial false; that second dialog's Yes
	 * opens the getLink(R.string.minergame) address in a viewer. rated is set to 1 and saved as
	 * soon as the dialog is shown, before any button is pressed.
	 */
	public void askForRating(boolean initial) {
		// custom dialog
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setLayout(width * 7 / 8, height * 3 / 4);
		dialog.setContentView(R.layout.my_dialog);
		// set the custom dialog components - text, image and button
		TextView text = (TextView)dialog.findViewById(R.id.dialog_text);
		text.setText(initial ? res.getString(R.string.doyoulike) : res.getString(R.string.emptystring));
		ImageView image = (ImageView)dialog.findViewById(R.id.dialog_image);
		// The image is laid out at 5/6 of the screen width in a 2:1 box. If that throws, the text
		// falls back so the dialog still carries a message.
		int i = initial ? R.drawable.clover : R.drawable.whydontyou;
		try {
			image.setImageResource(i);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.width = width * 5 / 6;
			lp.height = lp.width / 2;
			lp.setMargins(20, 20, 20, 20);
			image.setLayoutParams(lp);
		} catch (Throwable e) {
			text.setText(
			    initial ? res.getString(R.string.doyoulike) : res.getString(R.string.wouldyougive));
		}
		Button buttonYes = (Button)dialog.findViewById(R.id.buttonYes);
		buttonYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (initial) {
					appState.quality += 50;
					askForRating(false);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(appState.getLink(R.string.minergame)));
					startActivity(intent);
				}
			}
		});
		Button buttonNo = (Button)dialog.findViewById(R.id.buttonNo);
		buttonNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		try {
			// A failure to show the dialog is swallowed, and rated is still set afterwards.
			dialog.show();
		} catch (Throwable e) {
		}
		appState.rated = 1;
		appState.saveGame();
	}

	/**
	 * When tool is below 2, Back opens an offer instead of leaving: Yes sets tool to 2 and quality
	 * to 300 and stays, while No or cancel finishes the activity. Otherwise the activity finishes,
	 * first showing an interstitial only when no stone was broken this session.
	 */
	public void onBackPressed() {
		if (appState.tool < 2) {
			// custom dialog
			final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.getWindow().setLayout(width * 7 / 8, height * 3 / 4);
			dialog.setContentView(R.layout.my_dialog);
			// set the custom dialog components - text, image and button
			TextView text = (TextView)dialog.findViewById(R.id.dialog_text);
			ImageView image = (ImageView)dialog.findViewById(R.id.dialog_image);
			try {
				image.setImageResource(R.drawable.pleasedont);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.width = 3 * width / 4;
				lp.height = lp.width;
				lp.setMargins(20, 20, 20, 0);
				// If the image layout succeeded, the text view collapses to zero height. The
				// fallback path shows the proposition text at 35 px instead.
				text.setHeight(0);
				image.setLayoutParams(lp);
			} catch (Throwable e) {
				text.setText(res.getString(R.string.proposition));
				text.setHeight(35);
			}
			dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					dialog.dismiss();
					finish();
				}
			});
			Button buttonYes = (Button)dialog.findViewById(R.id.buttonYes);
			buttonYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					appState.tool = 2;
					appState.quality = 300;
					refreshTexts();
				}
			});
			Button buttonNo = (Button)dialog.findViewById(R.id.buttonNo);
			buttonNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finish();
				}
			});
			try {
				dialog.show();
			} catch (Throwable e) {
			}
		} else {
			if (stonesDestroyed == 0) {
				try {
					InterstitialAd.display(this);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			finish();
		}
	}

	public void scheduleCycle() {
		// This is a one-shot post; gameStep posts again first, which forms a chain of one-second
		// ticks.
		cycleHandler.postDelayed(gameCycle, 1000);// scheduled by milliseconds
	}

	public void scheduleClick() {
		if (appState.click > 0) {
			// The delay is 60000 ms divided by the auto bonus, so the bonus acts as clicks per
			// minute: a bonus of 30 gives one click every 2000 ms. When click is zero, nothing is
			// posted and the chain ends.
			cycleHandler.postDelayed(autoClick, 60000 / appState.getAutoBonus(appState.click));//bonus bought for click
		}
	}

	public void gameStep() {
		// The next tick is queued before income is added and the screen is redrawn.
		scheduleCycle();
		appState.dollars += appState.getInvestBonus(appState.invest);
		refreshTexts();
	}

	public void clickAutomaticaly() {
		autoclicksForThisStone++;
		hitStone();
		// Reposting through scheduleClick keeps the auto-click chain alive only while click stays
		// above zero.
		scheduleClick();
	}

	/**
	 * Covers the screen with white text on the transition picture for the previous background, so
	 * background id 3 uses transIds[2], with the index floored at 0. Then ToolView starts;
	 * onActivityResult's refreshTexts replaces or hides this overlay.
	 */
	public void showTool(View v) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.setMargins(0, 0, 0, 0);
		overpicture.setLayoutParams(lp);
		overpicture.setVisibility(View.VISIBLE);
		overpicture.setTextSize(30);
		overpicture.setTextColor(Color.WHITE);

		try {
			overpicture.setBackgroundResource(MyApp.transIds[Math.max(0,
			                                  appState.getBackgroundId(appState.stoneLevel) - 1)]);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		overpicture.setText(res.getString(R.string.toolView));
		Intent i = new Intent(this, ToolView.class);
		startActivityForResult(i, 0);
	}

	public void setNewStone() {
		// Right is offered only up to lastStone.
		left.setVisibility(appState.stoneLevel < 1 ? View.INVISIBLE : View.VISIBLE);
		right.setVisibility(appState.stoneLevel < appState.lastStone ? View.VISIBLE : View.INVISIBLE);
		try {
			stone.setImageResource(pictureIds[Math.min(appState.stoneLevel, stonesNames.length - 1)]);
			stoneSmall.setImageResource(pictureIds[Math.min(appState.stoneLevel, stonesNames.length - 1)]);
		} catch (Throwable e) {
			// If setting the picture throws, the stone is retried at a quarter of the width.
			stone.getLayoutParams().width = width / 4;
			stone.getLayoutParams().height = width / 4;
			stone.setImageResource(pictureIds[Math.min(appState.stoneLevel, stonesNames.length - 1)]);
		}
		// Remaining strength goes back to full for the level, doubled on levels 50 and 71, and
		// both hit counters restart.
		appState.remainStoneStrength = appState.getStoneStrength();
		if(appState.stoneLevel == 50 || appState.stoneLevel == 71) appState.remainStoneStrength *= 2.0;
		clicksForThisStone = 0;
		autoclicksForThisStone = 0;
		refreshTexts();
	}
	public void hitStone() {
		// A single hit removes getRealDamage from the stone's remaining strength, and the stone
		// breaks once that value is zero or below.
		appState.remainStoneStrength -= appState.getRealDamage();
		if (appState.remainStoneStrength <= 0) {
			// lastStone rises to at least the next level, which unlocks Right. Cash is rounded
			// through round(..., 10000) after the stone's value is added.
			appState.lastStone = Math.max(appState.lastStone, appState.stoneLevel + 1);
			appState.dollars += appState.getStoneValue();
			appState.dollars = appState.round(appState.dollars, 10000);
			// Breaking the stone at index length - 2 while ended is 0 starts endGame and returns
			// before setNewStone. This leaves the stone's strength at or below zero and skips the
			// stonesDestroyed and art updates.
			if (appState.stoneLevel == stonesNames.length - 2 && appState.ended == 0) {
				// The end text stays until endGame's listener brings the next stone.
				endGame();
				return;
			}
			// nextInt(100) yields 0 to 99, so a luck bonus of 5 increments art on 5 of those 100
			// values, a 5% chance.
			if (rand.nextInt(100) < appState.getLuckBonus(appState.luck)) {
				appState.art++;
			}
			stonesDestroyed++;
			setNewStone();
		}
		refreshTexts();
	}

	/**
	 * Tries four cases in order: the tool-0 tutorial, the arrow hint when only level 1 is unlocked
	 * and level 0 is shown, a transition screen for a newly reached background, and otherwise
	 * hiding. The margin is (width + height) / 50, which is 60 px for a 1080 by 1920 screen.
	 */
	public void showOverlay() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		int margin = (width + height) / 50;
		overpicture.setTextSize(30);
		if (appState.tool == 0) {
			overpicture.setVisibility(View.VISIBLE);
			overpicture.setTextColor(Color.BLACK);
			overpicture.setShadowLayer(0, 0, 0, Color.BLACK);
			if (appState.dollars < 30) {
				// Under 30 dollars the tutorial box sits below the top 2/5 of the screen, leaving
				// the stone uncovered. From 30 dollars it sits above the bottom 2/5, near the
				// tool.
				lp.setMargins(margin, 2 * height / 5, margin, margin);
				try {
					overpicture.setBackgroundResource(R.drawable.tut1a);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				overpicture.setText(res.getString(R.string.tapthesand));
			} else {
				lp.setMargins(margin, margin, margin, 2 * height / 5);
				try {
					overpicture.setBackgroundResource(R.drawable.tut2a);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				overpicture.setText(res.getString(R.string.clicktheshowel));
			}
			overpicture.setLayoutParams(lp);
		} else if (appState.tool > 0 && appState.lastStone == 1 && appState.stoneLevel == 0) {
			overpicture.setVisibility(View.VISIBLE);
			overpicture.setTextColor(Color.BLACK);
			overpicture.setShadowLayer(0, 0, 0, Color.BLACK);
			lp.setMargins(margin, 2 * height / 5, margin, margin);
			overpicture.setLayoutParams(lp);
			try {
				overpicture.setBackgroundResource(R.drawable.tut3a);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			overpicture.setText(res.getString(R.string.clickrightarrow));
		} else if (appState.getBackgroundId(appState.stoneLevel) > appState.backgroundSeen
		           && (appState.getBackgroundId(appState.stoneLevel) < 10
		               || appState.getBackgroundId(appState.stoneLevel) == 21)) {
			overpicture.setVisibility(View.VISIBLE);
			overpicture.setTextColor(Color.WHITE);
			overpicture.setShadowLayer(3, 3, 3, Color.BLACK);
			if (appState.getBackgroundId(appState.stoneLevel) == 8 || appState.getBackgroundId(appState.stoneLevel) == 21) {
				overpicture.setTextSize(Math.min(30, width / 30));
			}
			lp.setMargins(0, 0, 0, 0);
			overpicture.setLayoutParams(lp);
			try {
				// Picture and text are chosen from backgroundSeen, the last seen id, not the new
				// one, and only when it is below 9 or exactly 20.
				if (appState.backgroundSeen < 9) {
					overpicture.setBackgroundResource(MyApp.transIds[appState.backgroundSeen]);
					overpicture.setText(appState.getAdvanceText(appState.backgroundSeen));
				}
				if (appState.backgroundSeen == 20) {
					overpicture.setBackgroundResource(MyApp.transIds[9]);
					overpicture.setText(appState.endgame2);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			overpicture.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					// A touch records the current background as seen. The next refreshTexts, at
					// most a second later from gameStep, then takes the final branch and hides the
					// overlay.
					appState.backgroundSeen = appState.getBackgroundId(appState.stoneLevel);
					return true;
				}
			});
		} else {
			appState.backgroundSeen = appState.getBackgroundId(appState.stoneLevel);
			overpicture.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Every redraw, including each one-second tick, runs showOverlay first, so overlay state is
	 * rechecked on every call.
	 */
	public void refreshTexts() {
		showOverlay();
		dollarsView.setText(res.getString(R.string.cash) + " $" + appState.toReadable(appState.dollars));
		stoneName.setText(appState.getStoneText());
		// Stone names above level 50 use the small font.
		stoneName.setTextSize(appState.stoneLevel <= 50 ? largeFontSize : smallFontSize);
		stoneText.setText(res.getString(R.string.value) + " $" + appState.toReadable(appState.getStoneValue()) + "\n" + res.getString(R.string.hitPoints) + 
		                  ": " + appState.toReadable(appState.remainStoneStrength) + "\n" + res.getString(R.string.hardness) + ": " + appState.toReadable(appState.getStoneHardness()));
		toolName.setText(appState.getToolDescription(appState.quality) + " " + appState.materialText(appState.tool, false) + 
		                 "\n" + res.getString(R.string.effectiveDamage) + ": " + appState.toReadable(appState.getRealDamage()));
		try {
			// The pick index is clamped to the last picture. If loading throws, the image shrinks
			// to half the width less 50 px, at least 10 px, and loading is retried.
			toolImage.setImageResource(MyApp.picksIds[Math.min(appState.getPickId(), MyApp.picksIds.length - 1)]);
		} catch (Throwable e) {
			int toolSize = Math.max(10, width / 2 - 50);
			toolImage.getLayoutParams().width = toolSize;
			toolImage.getLayoutParams().height = toolSize / 2;
			toolImage.setImageResource(MyApp.picksIds[Math.min(appState.getPickId(), MyApp.picksIds.length - 1)]);
		}
	}

	public void refreshBackground() {
		try {
			layout.setBackgroundResource(appState.getBackgroundForStone());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from a layout click with the tapped view; the background changes before the stone is
	 * rebuilt.
	 */
	public void previousLevel(View v) {
		if (appState.stoneLevel > 0) {
			appState.stoneLevel--;
			refreshBackground();
			setNewStone();
		}
	}

	public void nextLevel(View v) {
		if (appState.stoneLevel < appState.lastStone) {
			appState.stoneLevel++;
			refreshBackground();
			setNewStone();
			if (appState.stoneLevel >= 22 && appState.rated == 0) {
				askForRating(true);// every time until (appState.rated != 0)
			}
		}
	}

	/**
	 * Stops both timers and turns the cash view into full-height end text sized width / 30. Every
	 * touch event counts toward ended, with down, move and up each counted separately. At 12, the
	 * view shrinks to 5 px, the timers restart, setNewStone rebuilds the stone at the current
	 * stoneLevel, and the listener is removed. A nonzero ended then keeps hitStone from calling
	 * endGame again.
	 */
	public void endGame() {
		cycleHandler.removeCallbacks(gameCycle);
		cycleHandler.removeCallbacks(autoClick);
		dollarsView.setText(res.getString(R.string.endgame));
		dollarsView.getLayoutParams().height = height;
		dollarsView.setTextSize(width / 30);
		dollarsView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				appState.ended++;
				if (appState.ended >= 12) {
					dollarsView.getLayoutParams().height = 5;
					scheduleCycle();
					scheduleClick();
					setNewStone();
					refreshTexts();
					dollarsView.setOnTouchListener(null);
				}
				return true;
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// After ToolView returns, the screen is redrawn from the shared state, which also replaces
		// the overlay set by showTool.
		refreshTexts();
	}
}
