/*
 * Shows an about screen with a legal text whose links respond to taps, plus six buttons that each
 * open a related app or its store page. onCreate inflates the layout and finds the views. It then
 * hands each button, a launcher for one package and a boolean resource flag to bindDownloadButton,
 * which either attaches the launcher and shows the button or hides it. The nested launcher checks
 * at click time whether the package is installed: it starts the app if so, and otherwise tries the
 * store app before falling back to the store web page. The action bar's up arrow finishes the
 * activity.
 */
package com.jalrono.lib.utils.about;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.AppResources;
import com.jalrono.lib.utils.EnvironmentPickerClickListener;

/**
 * An about screen with buttons that open or download related apps, and a legal text.
 */
public class AboutActivity extends AppCompatActivity {

	private View trainButton = null;
	private View onTheWayButton = null;
	private View myPnrButton = null;
	private View jalronoButton = null;
	private View busesButton = null;
	private View cabButton = null;
	private TextView legalText = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(AppResources.layout.about);

		// Only the legal text is null-checked, so a layout without it still loads; the six buttons
		// below have no such check.
		legalText = (TextView) findViewById(AppResources.id.about_legal);
		if (legalText != null) {
			legalText.setMovementMethod(LinkMovementMethod.getInstance());
			legalText.setOnClickListener(new EnvironmentPickerClickListener());
		}

		// On API 14 and later the action bar home icon acts as an up arrow, and a tap on it
		// reaches onOptionsItemSelected as android.R.id.home.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ActionBar actionBar = getSupportActionBar();
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		trainButton = findViewById(AppResources.id.download_train);
		onTheWayButton = findViewById(AppResources.id.download_ontheway);
		myPnrButton = findViewById(AppResources.id.download_mypnr);
		jalronoButton = findViewById(AppResources.id.download_jalrono);
		busesButton = findViewById(AppResources.id.download_buses);
		cabButton = findViewById(AppResources.id.download_cab);

		// Each button's visibility comes from a boolean resource, so resource configurations
		// decide which buttons appear. Each launcher gets this activity as its context.
		bindDownloadButton(trainButton, new PlayStoreLauncher("com.jalrono.train.ixitrain", this),
				getResources().getBoolean(AppResources.bool.aboutus_trains_enabled));
		bindDownloadButton(onTheWayButton, new PlayStoreLauncher("com.jalrono.ontheway", this),
				getResources().getBoolean(AppResources.bool.aboutus_ontheway_enabled));
		bindDownloadButton(myPnrButton, new PlayStoreLauncher("com.jalrono.mypnr", this),
				getResources().getBoolean(AppResources.bool.aboutus_mypnr_enabled));
		bindDownloadButton(jalronoButton, new PlayStoreLauncher("com.jalrono", this),
				getResources().getBoolean(AppResources.bool.aboutus_jalrono_enabled));
		bindDownloadButton(busesButton, new PlayStoreLauncher("com.jalrono.bus", this),
				getResources().getBoolean(AppResources.bool.aboutus_buses_enabled));
		bindDownloadButton(cabButton, new PlayStoreLauncher("com.jalrono.cabs", this),
				getResources().getBoolean(AppResources.bool.aboutus_cab_enabled));

	}

	/**
	 * A false flag hides the button with GONE, so it takes no layout space and gets no listener.
	 * The view must be non-null in both branches, so every button id must exist in the layout.
	 */
	private void bindDownloadButton(View view, PlayStoreLauncher listener, Boolean enabled) {
		if (enabled) {
			view.setOnClickListener(listener);
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true so the home case reports the item as consumed; any other item is left to the
		// superclass.
		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Launches the given package if installed, otherwise opens its store page.
	 */
	public static final class PlayStoreLauncher implements View.OnClickListener {

		private Context context = null;
		private String packageName = null;

		public PlayStoreLauncher(String packageName, Context context) {
			this.context = context;
			this.packageName = packageName;
		}

		@Override
		public void onClick(View view) {
			// The install check runs on each click, not when the launcher is created, so
			// installing the app while this screen is open changes what the next click does.
			if (AppInfo.isPackageInstalled(context, packageName)) {
				Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
				context.startActivity(launchIntent);
			} else {
				// The market scheme is handled by a store app. If no activity accepts it,
				// ActivityNotFoundException switches to the https-less web URL, which a browser
				// can open.
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
				} catch (ActivityNotFoundException anfe) {
					context.startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
				}
			}
		}
	}
}
