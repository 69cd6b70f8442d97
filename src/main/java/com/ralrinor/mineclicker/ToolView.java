/*
 * Shows the player's current tool (image, name, stats and artifact count), reading and changing
 * the shared MyApp application state. Tapping the artifact button spends one artifact to roll a
 * random quality, and stores it only if the resulting damage beats the current effective damage. A
 * large jump opens a dialog that offers a further bonus for a rewarded video or for sharing to an
 * app matched by "facebook". The isAnyChange flag makes both exit paths save the game, and
 * returning from the upgrades screen refreshes the texts. The banner ad follows the activity's
 * pause, resume and destroy calls.
 */
package com.ralrinor.mineclicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.heyzap.sdk.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ToolView extends Activity {
	public Resources res;
	public Random rand; 
	public MyApp appState;
	
	/**
	 * Offset from RESULT_FIRST_USER so these codes cannot clash with RESULT_OK or RESULT_CANCELED;
	 * onActivityResult closes this screen on RESULT_DELETE_ALL.
	 */
	public static final int RESULT_DO_NOTHING = RESULT_FIRST_USER;
	public static final int RESULT_DELETE_ALL = RESULT_FIRST_USER + 1;

	int width;
	int height;

	/**
	 * When set, an interstitial is shown on leaving; isAnyChange instead decides whether saveGame
	 * runs on leaving.
	 */
	boolean isHighChange;
	private boolean isAnyChange;

	private LinearLayout layout;
	private ImageButton artifactButton;
	private ImageView toolImage;
	private TextView toolName;
	private TextView toolText;
	private TextView artifacts;
	private TextView newCreated;

	private int tinyFontSize;
	private int smallFontSize;
	private int largeFontSize;
	
	private AdView adView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.tool_view);

		appState = ((MyApp) getApplicationContext());
		
		res = getResources();

		layout = (LinearLayout) findViewById(R.id.main_layout);
		// A failed background lookup is only logged, so the layout keeps its default background.
		try{
			layout.setBackgroundResource(appState.getBackgroundForStone());
		}catch(Throwable e){
			e.printStackTrace();
		}
		toolImage = (ImageView) findViewById(R.id.pickaxe);
		toolName = (TextView) findViewById(R.id.tool_name);
		toolText = (TextView) findViewById(R.id.tool_text);
		artifacts = (TextView) findViewById(R.id.artifacts);
		newCreated = (TextView) findViewById(R.id.newCreated);

		artifactButton = (ImageButton) findViewById(R.id.use_artifact);

		rand = new Random();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		width = displaymetrics.widthPixels;
		height = displaymetrics.heightPixels;

		// Font sizes scale with screen height but are clamped; for a height of 1280, large is 28
		// capped to 27, small is 21, and tiny is 21 capped to 18.
		largeFontSize = Math.min(27, Math.max(15, height / 50 + 3));
		smallFontSize = Math.min(21, Math.max(13, height / 70 + 3));
		tinyFontSize = Math.min(18, Math.max(13, height / 70 + 3));

		// The tool image spans the screen width less 50 px at a 2:1 ratio, with a 10 px floor for
		// very narrow screens.
		int toolSize = Math.max(10, width - 50);
		toolImage.getLayoutParams().width = toolSize;
		toolImage.getLayoutParams().height = toolSize / 2;

		toolName.setTextSize(largeFontSize);
		toolText.setTextSize(smallFontSize);
		artifacts.setTextSize(smallFontSize);
		newCreated.setTextSize(smallFontSize);
		
		adView = (AdView) this.findViewById(R.id.adView);
		
		isAnyChange = false;
		isHighChange = false;
		refreshTexts();
	}

	@Override
	public void onPause(){
		adView.pause();
		super.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();
		try{
			// Ad load failures are swallowed so that adView.resume still runs.
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			adView.loadAd(adRequest);
		}catch(Throwable e){
			e.printStackTrace();
		}
		adView.resume();
	}
	
	@Override
	public void onDestroy(){
		adView.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// The interstitial and the save happen before super.onBackPressed finishes the activity.
		if(isHighChange){
			try{
				InterstitialAd.display(this);
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
		if(isAnyChange){
			toolName.setText("Saving...");
			appState.saveGame();
		}
		super.onBackPressed();
	}
	
	/**
	 * Button handler that mirrors onBackPressed but ends with finish().
	 */
	public void goBack(View v) {
		if(isHighChange){
			try{
				InterstitialAd.display(this);
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
		if(isAnyChange){
			toolName.setText("Saving...");
			appState.saveGame();
		}
		finish();
	}

	/**
	 * Does nothing without at least one artifact; otherwise it consumes one and marks the game as
	 * changed, whatever the roll.
	 */
	public void useArtifact(View v) {
		if (appState.art >= 1) {
			appState.art--;

			int quality = 80;
			// Each roll is 0 to 99 plus the skills bonus. A roll of about 80 or more keeps the
			// loop going, adding half the roll each time, until quality reaches 100000. Example
			// with a bonus of 0: a roll of 90 gives 80+45=125, then a roll of 50 ends the loop at
			// 150, shown as +50%. The compound += truncates the double back to int.
			double x = rand.nextInt(100)
					+ appState.getSkillsBonus(appState.skills);
			while (x * 100 + rand.nextInt(100) >= 8000 && quality < 100000) {
				quality += x / 2;
				x = (rand.nextInt(100) + appState
						.getSkillsBonus(appState.skills));
			}
			quality += x / 2;
			// Low rolls are clamped; a single roll of 30 gives 95, which becomes 100, i.e. +0%.
			if(quality < 100){
				quality = 100;
			}
			
			// The rolled quality scales the basic damage and is adopted only if it beats the
			// current effective damage. The message reports the percentage either way.
			double newDamage = appState.getBasicToolDamage(appState.tool) * quality / 100.;
			if(newDamage > appState.getEffectiveToolDamage()){
				newCreated.setText(res.getString(R.string.artifactincreased)
						+ Long.toString(quality - 100) + "%");
				
				int oldQuality = appState.quality;
				appState.quality = quality;
				
				// The sharing offer appears only for a gain of over 30% relative to the old
				// quality; from 150 this needs more than 195.
				if(quality > oldQuality * 1.3){
					askForSharing();
				}
			}else{
				newCreated.setText(res.getString(R.string.artifactnotpowerful)
						+ Long.toString(quality - 100) + "%");
			}

			isAnyChange = true;
			refreshTexts();
		}
	}

	public void askForSharing(){
		
		final Dialog dialog;
		
		try{
			// Availability is checked again here; any exception from the ad SDK falls back to the
			// share wording.
			appState.showAd = IncentivizedAd.isAvailable();
		}catch(Throwable e){
			appState.showAd = false;
		}
		dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The dialog takes 7/8 of the screen width and 3/4 of its height, using the sizes measured
		// in onCreate.
		dialog.getWindow().setLayout(7 * width / 8, 3 * height / 4);

		dialog.setContentView(R.layout.my_dialog);
		
		TextView text = (TextView) dialog.findViewById(R.id.dialog_text);
		if(appState.showAd){
			text.setText("Congratulations, you have increased quality of your " +
					appState.materialText(appState.tool, false) + " " +
					"to +" + Long.toString(appState.quality - 100) + "%. " +
					"Would you like to get additional +" + ( (appState.quality - 100) / 2) + " quality bonus for watching short ad video?");
		}else{
			text.setText(res.getString(R.string.facebookshare1) + " " +
					appState.materialText(appState.tool, false) + " " +
					res.getString(R.string.facebookshare2) +
					Long.toString(appState.quality - 100) +
					res.getString(R.string.facebookshare3) +
					((appState.quality - 100) / 2) +
					res.getString(R.string.facebookshare4));
		}
		ImageView image = (ImageView) dialog.findViewById(R.id.dialog_image);
		
		try{
			// The pick id is clamped to the last image, so ids past the array still show a
			// picture.
			image.setImageResource(MyApp.picksIds[Math.min(appState.getPickId(),
					MyApp.picksIds.length - 1)]);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.width = width * 3 / 4;
			lp.height = lp.width / 2;
			lp.setMargins(20,20,20,20);
			image.setLayoutParams(lp);
		}catch(Throwable e){}

		Button buttonYes = (Button) dialog.findViewById(R.id.buttonYes);
		buttonYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
				
				// The bonus is half of the current bonus, added at tap time before the video or
				// share starts; quality 160 becomes 190.
				appState.quality += (appState.quality - 100) / 2;
				
				if(appState.showAd){
					showVideo();
				}else{
					share();	
				}
				
				refreshTexts();
			}
		});

		Button buttonNo = (Button) dialog.findViewById(R.id.buttonNo);
		buttonNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		try{
			dialog.show();
		}catch(Throwable e){}
	}
	/**
	 * Shows a rewarded video only if one is available, and calls fetch afterwards either way to
	 * request the next one.
	 */
	public void showVideo(){
		try{
			appState.showAd = IncentivizedAd.isAvailable();
		}catch(Throwable e){
			appState.showAd = false;
		}
		if (appState.showAd){
			IncentivizedAd.display(this);
		}
		IncentivizedAd.fetch();
	}
	private void share(){
		final String nameApp = "facebook";
		final String toolName = appState.materialText(appState.tool, false);
		String text = "I'm mining " + appState.getStoneText() + " using " + toolName + " in " + 
				appState.getLink(R.string.minergame);
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, text);
		// Lists every activity that accepts plain-text ACTION_SEND; if there are none, nothing is
		// launched.
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
		if (!resInfo.isEmpty()){
			for (ResolveInfo info : resInfo) {
				Intent targetedShare = new Intent(Intent.ACTION_SEND);
				targetedShare.setType("text/plain"); 
				// The match is a lowercase substring test on the package name or the activity
				// name.
				if (info.activityInfo.packageName.toLowerCase().contains(nameApp) || info.activityInfo.name.toLowerCase().contains(nameApp)) {
					targetedShare.putExtra(Intent.EXTRA_TEXT, text);
					targetedShare.setPackage(info.activityInfo.packageName);
					targetedShareIntents.add(targetedShare);
				}
			}
			// With no match the generic chooser is used. Otherwise the first match becomes the
			// chooser target and the rest go in EXTRA_INITIAL_INTENTS.
			if(targetedShareIntents.isEmpty()){
				startActivity(Intent.createChooser(share, "Select app to share"));
			}else{
				Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
				startActivity(chooserIntent);
			}
		}
	}
	public void showUpgrades(View v) {
		Intent i = new Intent(this, UpgradesView.class);
		// Request code 0; the outcome is handled in onActivityResult.
		startActivityForResult(i, 0);
	}

	public void refreshTexts() {
		try{
			toolImage.setImageResource(MyApp.picksIds[Math.min(appState.getPickId(),
					MyApp.picksIds.length - 1)]);
			artifactButton
					.setBackgroundResource(appState.art > 0 ? R.drawable.button_artifact
							: R.drawable.useartifacton);
		}catch(Throwable e){
			// If setting the image or the button background throws, the image is shrunk to half
			// the width less 50 px and the image is set again.
			int toolSize = Math.max(10, width / 2 - 50);
			toolImage.getLayoutParams().width = toolSize;
			toolImage.getLayoutParams().height = toolSize / 2;
			toolImage.setImageResource(MyApp.picksIds[Math.min(appState.getPickId(),
					MyApp.picksIds.length - 1)]);
		}
		toolName.setText(appState.getToolDescription(appState.quality) + " "
				+ appState.materialText(appState.tool, false));
		// The smaller font is used when the extra transcendence line is present.
		toolText.setTextSize(appState.creation == 0 ? smallFontSize : tinyFontSize);
		toolText
				.setText("\nBasic damage: "
						+ appState.toReadable(appState
								.getBasicToolDamage(appState.tool)) + "\nQuality: +"
						+ appState.toReadable(appState.quality - 100) + "%"
						+ "\nPower: "
						+ appState.toReadable(appState.getPowerBonus(appState.power)) + "%"
						+ (appState.creation == 0 ? "" : "\nTranscendence points: +" + 
								appState.creation + "%")
						+ "\nTotal damage: "
						+ appState.toReadable(appState.getTotalEffectiveDamage()));
		artifacts.setText("Artifacts: " + appState.toReadable(appState.art));
		// INVISIBLE rather than GONE keeps the layout from shifting when the count reaches zero.
		artifacts.setVisibility(appState.art > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Texts are refreshed after any return, since upgrades may have changed the tool or stats;
		// RESULT_DELETE_ALL also closes this screen.
		refreshTexts();
		if (resultCode == RESULT_DELETE_ALL) {
			finish();
		}
	}
}
