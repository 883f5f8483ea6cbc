package fr.evdaro.sourateyassen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

/**
 * Factory for the about dialog.
 *
 */
final class AboutDialogFactory {

	/**
	 * Reads the installed package's version name. If the package manager cannot find this app's
	 * own package, it returns an empty string, so the caller still formats a version line.
	 */
	private static String getAppVersion(final Context c) {
		try {
			return c.getPackageManager().getPackageInfo(
					c.getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			// Fall back to an empty version
		}
		return "";
	}

	/**
	 * Creates the about dialog.
	 *  
	 * @param c The parent context.
	 * @return The dialog built by the factory.
	 */
	static AlertDialog createAboutDialog(final Context c) {
		final String title = c.getString(R.string.about_dialog_title, c.getString(R.string.app_name));

		// The same themed wrapper is used for inflation and for the builder, so the inflated view
		// and the dialog frame share the about-dialog style.
		final ContextThemeWrapper w = new ContextThemeWrapper(c, R.style.AboutDialog);
		final View v = View.inflate(w, R.layout.about_dialog, null);

		final TextView appVersion = (TextView)v.findViewById(R.id.app_version);
		if (appVersion != null) {
			// The formatted resource is parsed as HTML, so markup in the string resource renders
			// as styled text.
			appVersion.setText(Html.fromHtml(c.getString(R.string.about_dialog_app_version, getAppVersion(c))));
		}

		final TextView appDeveloper = (TextView)v.findViewById(R.id.app_developer);
		if (appDeveloper != null) {
			appDeveloper.setText(
					Html.fromHtml(c.getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
			appDeveloper.setVisibility(View.VISIBLE);
		}

		final TextView buildVersion = (TextView)v.findViewById(R.id.build_version);
		if (buildVersion != null) {
			buildVersion.setText(c.getString(R.string.about_dialog_build_version, "4.4.1" + "/" + 324));
		}

		final TextView copyright = (TextView)v.findViewById(R.id.copyright);
		if (copyright != null) {
			copyright.setText(c.getString(R.string.about_dialog_copyright, "2015"));
		}
		
		final View separator = v.findViewById(R.id.about_separator);
		if (separator != null) {
			separator.setVisibility(View.VISIBLE);
		}

		final View andromo = v.findViewById(R.id.about_andromo);
		if (andromo != null) {
			andromo.setVisibility(View.GONE);
		}

		final View andromoLogo = v.findViewById(R.id.andromo_logo);
		if (andromoLogo != null) {
			andromoLogo.setVisibility(View.GONE);
		}

		final View andromoBanner = v.findViewById(R.id.andromo_banner);
		if (andromoBanner != null) {
			andromoBanner.setVisibility(View.GONE);
		}

		final TextView customText = (TextView)v.findViewById(R.id.custom_text);
		if (customText != null) {
			customText.setVisibility(View.GONE);
		}

		AnalyticsHelper.isEnabled();
		
		final View analyticsNotice = v.findViewById(R.id.analytics_notice);
		if (analyticsNotice != null) {
			analyticsNotice.setVisibility(View.GONE);
		}
	
		// The OK button has no listener, so pressing it simply dismisses the dialog. The dialog is
		// created but not shown, so the caller must call show() on it.
		return new AlertDialog.Builder(w)
			.setTitle(title)
			.setView(v)
			.setPositiveButton(android.R.string.ok, null)
			.setIcon(R.drawable.ic_launcher_icon)
			.create();
	}
}
