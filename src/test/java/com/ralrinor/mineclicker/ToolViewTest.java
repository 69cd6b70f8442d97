/*
 * Opens ToolView under Robolectric with prepared MyApp fields. It checks the tool description,
 * then follows artifact use into its two outcomes. A better artifact raises quality and offers a
 * video bonus, or a share when no video is ready; a weaker one is spent without change.
 * IncentivizedAd's fetch and display switch which of those offers appears.
 */
package com.ralrinor.mineclicker;

import static com.ralrinor.mineclicker.MainActivityTest.clickInDialog;
import static com.ralrinor.mineclicker.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.heyzap.sdk.ads.IncentivizedAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ToolViewTest {
	MyApp app;

	@Before
	public void setUp() {
		app = (MyApp) RuntimeEnvironment.getApplication();
	}

	ToolView open() {
		return Robolectric.buildActivity(ToolView.class).setup().get();
	}

	@Test
	public void showsTheToolItsDamageAndArtifacts() {
		app.tool = 2;
		app.quality = 150;
		app.power = 1;
		app.creation = 10;
		app.art = 2;
		ToolView tool = open();
		// Quality 150 gives log 1.5 / log 1.5 = 1, the second quality word, and tool 2 is the
		// copper pickaxe.
		assertEquals("Good Copper pickaxe", text(tool, R.id.tool_name));
		assertEquals("\nBasic damage: 9\nQuality: +50%\nPower: 25%\nTranscendence points: +10%"
			+ "\nTotal damage: 18.56", text(tool, R.id.tool_text));
		assertEquals("Artifacts: 2", text(tool, R.id.artifacts));
		assertEquals(View.VISIBLE, tool.findViewById(R.id.artifacts).getVisibility());
		assertTrue(tool.findViewById(R.id.adView) instanceof AdView);
	}

	@Test
	public void betterArtifactRaisesQualityAndOffersAVideoBonus() {
		app.art = 1;
		app.skills = 40;
		// Fetching before the screen opens makes a video available, so the better artifact leads
		// to the video offer.
		IncentivizedAd.fetch();
		ToolView tool = open();
		tool.findViewById(R.id.use_artifact).performClick();
		assertEquals(0, app.art);
		// Skills 40 adds 80 to the 0 to 99 artifact roll, and the test expects quality of at least
		// 100000 from that.
		assertTrue(app.quality >= 100000);
		assertTrue(text(tool, R.id.newCreated).startsWith(tool.getString(R.string.artifactincreased)));
		int quality = app.quality;
		clickInDialog(R.id.buttonYes);
		// Accepting the video adds half of the quality above the base 100.
		assertEquals(quality + (quality - 100) / 2, app.quality);
	}

	@Test
	public void withoutAVideoTheBonusIsForASharedMessage() {
		app.art = 1;
		app.skills = 40;
		ResolveInfo target = new ResolveInfo();
		target.activityInfo = new ActivityInfo();
		target.activityInfo.packageName = "org.example.messages";
		target.activityInfo.name = "org.example.messages.Send";
		// Registers an app that answers a plain-text ACTION_SEND, so the share has a target to
		// resolve to.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
			new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
		ToolView tool = open();
		// Display uses up the fetched video, so the bonus offer falls back to a shared message.
		IncentivizedAd.display(tool);
		tool.useArtifact(null);
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText()
			.toString().startsWith(tool.getString(R.string.facebookshare1)));
		clickInDialog(R.id.buttonYes);
		Intent chooser = shadowOf(tool).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real share intent in EXTRA_INTENT, and its text must end with the
		// store link.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getLink(R.string.minergame)));
	}

	@Test
	public void weakerArtifactIsSpentAndKeepsTheQuality() {
		app.art = 1;
		// A quality of 1000000 is above what the test expects the artifact to reach at skills 0,
		// so it is spent and the quality stays.
		app.quality = 1000000;
		ToolView tool = open();
		tool.useArtifact(null);
		assertEquals(0, app.art);
		assertEquals(1000000, app.quality);
		assertTrue(text(tool, R.id.newCreated).startsWith(tool.getString(R.string.artifactnotpowerful)));
	}
}
