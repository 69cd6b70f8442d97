/*
 * Runs the upgrade shop screen for the game state held in the shared MyApp object. Each upgrade
 * button stores a number in selection and calls refreshTexts, which reads the matching price into
 * cost, describes the current and next level and shows the confirm button only when the cash
 * covers it. confirmBuy then spends cost and raises one level counter, so it depends on
 * refreshTexts having run for the same selection. Leaving through back or saveGame writes the game
 * only if isAnyChange was set. Separate dialogs offer a game reset for transcendence points and a
 * rewarded video for cash, the video limited by lastVideoTime.
 */
package com.ralrinor.mineclicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heyzap.sdk.ads.IncentivizedAd;
import com.heyzap.sdk.ads.InterstitialAd;

public class UpgradesView extends Activity {

	/**
	 * Application object holding the cash, upgrade levels, price formulas and save logic this
	 * screen reads and changes.
	 */
	public MyApp appState;
	/**
	 * 0 means nothing selected; 1 to 6 mean tool, skills, luck, power, click and invest, in that
	 * order, in both refreshTexts and confirmBuy.
	 */
	int selection = 0;
	/**
	 * Price of the selected upgrade, written by refreshTexts and spent by confirmBuy; it keeps its
	 * last value while selection is 0.
	 */
	double cost = 0;
	private TextView dollarsView;
	private TextView selectedText;
	private Button confirmButton;
	private Button videoButton;
	/**
	 * isAnyChange makes the exit paths save; isHighChange makes them show an interstitial first.
	 */
	boolean isAnyChange,isHighChange;
	private ImageButton toolButton;
	private ImageButton bookButton;
	private ImageButton clickButton;
	private ImageButton cloverButton;
	private ImageButton moneyButton;
	private ImageButton powerButton;
	private LinearLayout layout;
	/**
	 * Screen size in pixels, kept for sizing the dialogs.
	 */
	int width, height;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		

		setContentView(R.layout.upgrades_screen);
		// The cast needs the application context to be a MyApp instance, otherwise it throws
		// ClassCastException.
		appState = ((MyApp)getApplicationContext());
		layout = (LinearLayout) findViewById(R.id.main_layout);

		dollarsView = (TextView)findViewById(R.id.dollars_text);
		selectedText = (TextView)findViewById(R.id.selected_text);
		confirmButton = (Button)findViewById(R.id.confirm_button);
		videoButton = (Button)findViewById(R.id.playVideo);
		toolButton = (ImageButton)findViewById(R.id.tool_button);
		bookButton = (ImageButton)findViewById(R.id.book_button);
		clickButton = (ImageButton)findViewById(R.id.click_button);
		cloverButton = (ImageButton)findViewById(R.id.clover_button);
		moneyButton = (ImageButton)findViewById(R.id.money_button);
		powerButton = (ImageButton)findViewById(R.id.power_button);
		

		DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    width = displaymetrics.widthPixels;
	    height = displaymetrics.heightPixels;
	    // Text size is height/70 + 3, clamped to 15..21: height 1280 gives 18+3 = 21, height 800
	    // gives 11+3 = 14, raised to 15.
	    selectedText.setTextSize(Math.min(21,Math.max(15,(height / 70)+3)));
	    // Square button side from the smaller of a quarter width and a sixth height: 720x1280
	    // gives min(180, 213) = 180, with 18 px side margins.
	    int imageSize = Math.min(width/4,height/6);
	    
	    // One LayoutParams instance is shared by all six buttons, so editing it later would resize
	    // every one of them.
	    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.width = imageSize;
        layoutParams.height = layoutParams.width;
        int margin = imageSize / 10;
        layoutParams.setMargins(margin, 0, margin, 0);

	    toolButton.setLayoutParams(layoutParams);
	    bookButton.setLayoutParams(layoutParams);
	    clickButton.setLayoutParams(layoutParams);
	    cloverButton.setLayoutParams(layoutParams);
	    moneyButton.setLayoutParams(layoutParams);
	    powerButton.setLayoutParams(layoutParams);

		try {
		    // Throwable is caught so that an ad SDK error only hides the video button instead of
		    // crashing the screen.
		    appState.showAd = IncentivizedAd.isAvailable();
		}catch (Throwable e) {
	        appState.showAd = false;
		}
		// the video reward is offered at most once every 10 minutes
		if ((appState.lastVideoTime+600 > System.currentTimeMillis()/1000) || (!appState.showAd)) {
			videoButton.setVisibility(View.INVISIBLE);
		}

		try{
			// A failure to load the background is only logged; the screen still opens.
			layout.setBackgroundResource(appState.getBackgroundForStone());
		}catch(Throwable e) {
			e.printStackTrace();
		}

		isAnyChange = false;
		isHighChange = false;
		// First draw, with selection 0, shows the prompt text and hides confirm.
		refreshTexts();
	}
	
	/**
	 * Redraws cash, button icons and the selection text from appState, and sets cost as a side
	 * effect for confirmBuy.
	 */
	public void refreshTexts () {
		dollarsView.setText("Cash: $"+appState.toReadable(appState.dollars));
		// Each icon compares cash with the price of the next level, choosing one drawable when
		// affordable and another when not; any error leaves the icons as they were and the text
		// below still updates.
		try{
		bookButton.setImageResource((appState.dollars >= appState.getSkillsPrice(appState.skills)) ? R.drawable.button_book : R.drawable.bookon );
		clickButton.setImageResource((appState.dollars >= appState.getAutoPrice(appState.click)) ? R.drawable.button_click : R.drawable.clickon );
		cloverButton.setImageResource((appState.dollars >= appState.getLuckPrice(appState.luck)) ? R.drawable.button_clover : R.drawable.cloveron );
		moneyButton.setImageResource((appState.dollars >= appState.getInvestPrice(appState.invest)) ? R.drawable.button_money : R.drawable.moneyon );
		powerButton.setImageResource((appState.dollars >= appState.getPowerPrice(appState.power)) ? R.drawable.button_power : R.drawable.poweron );
		toolButton.setImageResource((appState.dollars >= appState.getBasicToolPrice(appState.tool)) ? R.drawable.button_tool : R.drawable.toolon );
		}catch (Throwable e){
			
		}
		
		Resources res = getResources(); 
	    switch (selection) {
	    	case 0: confirmButton.setVisibility(View.INVISIBLE);
	    		selectedText.setText(res.getString(R.string.selectUpgrade));
	    		break;
	    	// Each case fetches the price for the current level, then shows current value ==>
	    	// value at level+1.
	    	case 1: cost = appState.getBasicToolPrice(appState.tool);
	    		// The cantAfford note is appended only when dollars < cost.
	    		selectedText.setText(res.getString(R.string.betterToolUpgrade)+".\n"+appState.materialText(appState.tool,true)+"\n==>\n"+appState.materialText(appState.tool+1,true)+"\n"+res.getString(R.string.buyfor)+" $"+appState.toReadable(cost)+(appState.dollars >= cost ? "" : " "+res.getString(R.string.cantAfford)));
	    		break;
	    	case 2: cost = appState.getSkillsPrice(appState.skills);
	    		selectedText.setText(res.getString(R.string.artifactKnowledgeUpgrade)+".\n"+appState.knowledgeText(appState.skills)+"\n==>\n"+appState.knowledgeText(appState.skills+1)+"\n"+res.getString(R.string.buyfor)+" $"+appState.toReadable(cost)+(appState.dollars >= cost ? "" : " "+res.getString(R.string.cantAfford)));
	    		break;
	    	case 3: cost = appState.getLuckPrice(appState.luck);
	    		selectedText.setText(res.getString(R.string.luckUpgrade)+".\n"+appState.toReadable(appState.getLuckBonus(appState.luck))+"%"+" ==> "+appState.toReadable(appState.getLuckBonus(appState.luck+1))+"%"+"\n"+res.getString(R.string.buyfor)+" $"+appState.toReadable(cost)+(appState.dollars >= cost ? "" : " "+res.getString(R.string.cantAfford)));
	    		break;
	    	case 4: cost = appState.getPowerPrice(appState.power);
	    		selectedText.setText(res.getString(R.string.powerUpgrade)+".\n"+appState.toReadable(appState.getPowerBonus(appState.power))+"%"+" ==> "+appState.toReadable(appState.getPowerBonus(appState.power+1))+"%"+"\n"+res.getString(R.string.buyfor)+" $"+appState.toReadable(cost)+(appState.dollars >= cost ? "" : " "+res.getString(R.string.cantAfford)));
	    		break;
	    	case 5: cost = appState.getAutoPrice(appState.click);
	    		selectedText.setText(res.getString(R.string.autoclickUpgrade)+"\n"+appState.toReadable(appState.getAutoBonus(appState.click))+res.getString(R.string.perMinute)+" ==> "+appState.toReadable(appState.getAutoBonus(appState.click+1))+res.getString(R.string.perMinute)+"\n"+res.getString(R.string.buyfor)+" $"+appState.toReadable(cost)+(appState.dollars >= cost ? "" : " "+res.getString(R.string.cantAfford)));
	    		break;
	    	case 6: cost = appState.getInvestPrice(appState.invest);
	    		selectedText.setText(res.getString(R.string.investmentUpgrade)+"\n"+appState.investText(appState.invest)+"\n==>\n"+appState.investText(appState.invest+1)+"\n"+res.getString(R.string.buyfor)+" $"+appState.toReadable(cost)+(appState.dollars >= cost ? "" : " "+res.getString(R.string.cantAfford)));
	    		break;
	    }
	    // Confirm is shown only with an upgrade selected and enough cash.
	    confirmButton.setVisibility(((selection == 0) || (appState.dollars < cost)) ? View.INVISIBLE : View.VISIBLE);

	}
	
	/**
	 * Re-checks cash against the stored cost: with dollars 500 and cost 300, cash drops to 200 and
	 * one level is added; with too little cash nothing changes.
	 */
	public void confirmBuy (View view) {
		if (appState.dollars >= cost) {
			appState.dollars -= cost;
			isAnyChange = true;
			switch (selection) {
    		case 1: 	
    			appState.tool++;
            	// Quality is reset to 100 plus 3 per skills level at purchase time: skills 4 gives
            	// 112.
            	appState.quality = 100+appState.skills*3;
    			break;
    		case 2: appState.skills++; 
    			break;
    		case 3: appState.luck++; 
    			break;
    		case 4: appState.power++;
    			break;
    		case 5: appState.click++;
    			break;
    		case 6: appState.invest++;
    			break;
			}
		}

		// Cleared even after a failed purchase, so the next buy needs a fresh selection and so a
		// freshly computed cost.
		selection = 0;
		refreshTexts();
	}
	
	/**
	 * These click handlers only choose an upgrade and redraw; nothing is spent until confirmBuy.
	 */
	public void improveMaterial (View view) {
		selection = 1;
		refreshTexts();
	}

	public void improveSkills (View view) {
		selection = 2;
		refreshTexts();
	}
	
	public void improveLuck (View view) {
		selection = 3;
		refreshTexts();
	}
	
	public void improvePower (View view) {
		selection = 4;
		refreshTexts();
	}
	
	/**
	 * Selection 5 prices and raises the click level.
	 */
	public void improveDrill (View view) {
		selection = 5;
		refreshTexts();
	}
	
	/**
	 * Selection 6 prices and raises the invest level.
	 */
	public void improveAuto (View view) {
		selection = 6;
		refreshTexts();
	}

	/**
	 * Saving happens before super.onBackPressed finishes the activity, so the changes are written
	 * while this screen is closing.
	 */
	@Override
	public void onBackPressed() {  	
		if (isHighChange) {
	        try {
	        	InterstitialAd.display(this);
	        } catch (Throwable e) {
	            e.printStackTrace();
	        }
		}
    	if (isAnyChange) {
    		selectedText.setText("Saving...");
    		appState.saveGame();
    	}
		super.onBackPressed();
	}
	
	/**
	 * Same save path as back, but ends with finish(); no result code is set here, unlike the reset
	 * path.
	 */
	public void saveGame (View view) {
		if (isHighChange) {
	        try {
	        	InterstitialAd.display(this);
	        } catch (Throwable e) {
	            e.printStackTrace();
	        }
		}
    	if (isAnyChange) {
    		selectedText.setText("Saving...");
    		appState.saveGame();
    	}
		finish();
	}

	public void deleteAll (View view) {
	    final Dialog dialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Dialog fills 7/8 of the width and 3/4 of the height: 720x1280 gives 630x960.
		dialog.getWindow().setLayout(width * 7/8, height * 3 / 4);
		dialog.setContentView(R.layout.my_dialog);
		TextView text = (TextView) dialog.findViewById(R.id.dialog_text);
		ImageView image = (ImageView) dialog.findViewById(R.id.dialog_image);

		// Computed here only for the message; the yes button asks for the bonus again when it is
		// applied.
		int n = appState.getBonusForRestart();
		String s = "By resetting game now, you will get "+n+" new transcendence points, giving you additional bonus "+n+"% to damage in future games (total value of bonus will be "+(appState.creation+n)+"%)\nDo you want to do this?";
		try {
			// The pick index is clamped to the last entry, so indexes past the table reuse the
			// last image.
			image.setImageResource (MyApp.picksIds [Math.min(appState.getPickId(),MyApp.picksIds.length-1)]);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	        layoutParams.width = 3 * width / 8;
	        layoutParams.height = layoutParams.width;
	        layoutParams.setMargins(20, 20, 20, 0);
	        text.setText(s);
			text.setHeight(width/3);
	        image.setLayoutParams(layoutParams);
		} catch (Throwable e){
	        text.setText(s);
			text.setHeight(35);
		}
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});	
        Button buttonYes = (Button)dialog.findViewById(R.id.buttonYes);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        	    dialog.dismiss();
    			// The restart bonus is added to creation before deleteAll runs, using its value at
    			// the moment of the tap.
    			appState.creation = appState.creation + appState.getBonusForRestart();
        	    appState.deleteAll();
        	    // Tells the calling activity that the game was reset.
        	    UpgradesView.this.setResult(ToolView.RESULT_DELETE_ALL);
        		// Closes the shop so the caller receives RESULT_DELETE_ALL.
        		finish();
            }
        });
        Button buttonNo = (Button)dialog.findViewById(R.id.buttonNo);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        	    dialog.dismiss();
            }
        });
        try{
        	// A failure to show the dialog is ignored, leaving the screen unchanged.
        	dialog.show();
        } catch (Throwable e){
        	
        }		
	}

	public void proposeVideo (View view) {
		// Availability is checked again, since it may have changed since onCreate; if no video is
		// ready, no dialog appears.
		try {
		    appState.showAd = IncentivizedAd.isAvailable();
		}catch (Throwable e) {
	        appState.showAd = false;
		}
        if (appState.showAd) {
    	    final Dialog dialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
    	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
    		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		dialog.getWindow().setLayout(width * 7/8, height * 3 / 4);
    		dialog.setContentView(R.layout.my_dialog);
    		TextView text = (TextView) dialog.findViewById(R.id.dialog_text);
    		// The reward shown is read from getBonusForVideo, the same call used to pay it.
    		text.setText("Would you like to watch short video and receive $"+appState.toReadable(appState.getBonusForVideo())+"?");
    		ImageView image = (ImageView) dialog.findViewById(R.id.dialog_image);
    		try {
    			image.setImageResource (MyApp.picksIds [Math.min(appState.getPickId(),MyApp.picksIds.length-1)]);
    			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    	        layoutParams.width = 3 * width / 4;
    	        layoutParams.height = layoutParams.width / 2;
    	        layoutParams.setMargins(20, 20, 20, 20);
    	        image.setLayoutParams(layoutParams);
    		} catch (Throwable e){
    		}

            Button buttonYes = (Button)dialog.findViewById(R.id.buttonYes);
            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
            	    // The cash reward and the timestamp are applied right after display is called,
            	    // without waiting for the video to end, and only when showVideo found one to display.
            	    dialog.dismiss();
            	    showVideo();
            	    if (appState.showAd) {
            	        appState.lastVideoTime = System.currentTimeMillis()/1000;
                    	appState.dollars += appState.getBonusForVideo();
            	        isAnyChange = true;
            	    }
            	    // The button is hidden whether or not a video was shown, until the activity is
            	    // created again.
            	    videoButton.setVisibility(View.INVISIBLE);
            		// Redraws cash and icons so the new balance is reflected at once.
            		refreshTexts();
                }
            });
            Button buttonNo = (Button)dialog.findViewById(R.id.buttonNo);
            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
            	    dialog.dismiss();
                }
            });
            try{
            	dialog.show();
            } catch (Throwable e){
            	
            }
        }
	}

    /**
     * Shows an incentivized ad only when one is available and records the result in showAd for the
     * caller; fetch runs every time so another ad is requested for the next offer.
     */
    public void showVideo () {
		try {
		    appState.showAd = IncentivizedAd.isAvailable();
		}catch (Throwable e) {
	        appState.showAd = false;
		}
        if (appState.showAd) {
	        IncentivizedAd.display(this);
        }
        IncentivizedAd.fetch();
    }

}
