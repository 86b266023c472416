package com.pritetix.mihrajanatecha3if;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

        setContentView(R.layout.about_layout);

        // The toolbar is optional. Without it, getSupportActionBar falls back to whatever action
        // bar the theme provides, or null.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Display-home is disabled while home-as-up is enabled, so the bar shows only the back
        // arrow and the title, not the app icon.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // The about title resource is a format string, and the app name is substituted into
            // it.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView appVersion = (TextView) findViewById(R.id.app_version);
        if (appVersion != null) {
            // The version string is passed through Html.fromHtml, so the resource may contain
            // markup. The version name comes from AppInfo at run time, not from a constant.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));
        }

        TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // The developer name is injected wrapped in bold tags, and Html.fromHtml turns those
            // tags into styled text. The view is made visible explicitly because the layout may
            // start it hidden.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Northwind Studio</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null) {
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.6/411"));
        }

        TextView copyrightText = (TextView) findViewById(R.id.copyright);
        if (copyrightText != null) {
            copyrightText.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        // The visibility settings below fix which optional blocks of the shared layout appear.
        // Only the separator is forced visible; the analytics notice, platform branding and custom
        // text are all hidden.
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        View aboutAndromo = findViewById(R.id.about_andromo);
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }

        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
	}


	@Override
	protected void onStart() {
        super.onStart();

	}


	@Override
	protected void onStop() {
        super.onStop();

	}


    /**
     * For the home item, finish() closes the screen, and the call still falls through to the
     * superclass. Its return value is what the method returns for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int menuId = item.getItemId();
        switch (menuId) {
            // back/up arrow in toolbar
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
