package me.caldavio.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import me.caldavio.Caldavio;
import me.caldavio.CaldavioOverlay;

/**
 * Decides when the rate prompt shows, from the partner's rate settings and the launches counted in
 * the "com.caldavio.caldavioLib" preferences, and records what the user answered.
 */
public class RateManager
{
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Counts the launch and starts CaldavioOverlay with the stars or rate prompt once it is due.
	 */
	public static void appLaunched(Context context)
	{
		SharedPreferences sp = preferences(context);
		CaldavioRateData rateData = Partner.getInstance().loadFromPhone(sp).getRateData();
		// Loading the usages sends again those that were not sent before.
		Partner.getInstance().getRateUsages();

		long now = System.currentTimeMillis();
		long firstLaunch = sp.getLong("RateFirstLaunch", now);
		int launches = sp.getInt("RateLaunches", 0) + 1;
		sp.edit().putLong("RateFirstLaunch", firstLaunch).putInt("RateLaunches", launches).apply();

		if (sp.getBoolean("RateDone", false) || launches < rateData.rateAfterLaunch)
			return;
		long later = sp.getLong("RateLater", 0);
		if (later > 0 ? (now - later) / DAY < rateData.remindAfterDays
				: (now - firstLaunch) / DAY < rateData.rateAfterDays)
			return;

		Intent intent = new Intent(context, CaldavioOverlay.class);
		if (rateData.activatedStars)
			intent.putExtra("caldavio.send_stars", true);
		else if (rateData.activatedRate)
			intent.putExtra("caldavio.send_rate", true);
		else
			return;
		context.startService(intent);
	}

	/**
	 * Opens the partner's store link, else the store page of the app.
	 */
	public static void rateApp(Context context)
	{
		String url = Partner.getInstance().getRateData().androidUrl;
		if (url == null || url.equals(""))
			url = "market://details?id=" + context.getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The user went to the store or to support: no more prompts.
	 */
	public static void rateClicked()
	{
		preferences(Caldavio.getInstance().getContext()).edit().putBoolean("RateDone", true).apply();
	}

	public static void cancelRate()
	{
		rateClicked();
	}

	/**
	 * Postpones the prompt by remind_after_days from now.
	 */
	public static void rateLater()
	{
		preferences(Caldavio.getInstance().getContext()).edit()
				.putLong("RateLater", System.currentTimeMillis()).apply();
	}

	private static SharedPreferences preferences(Context context)
	{
		return context.getSharedPreferences("com.caldavio.caldavioLib", Context.MODE_PRIVATE);
	}
}
