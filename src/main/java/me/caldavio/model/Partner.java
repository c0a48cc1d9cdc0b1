package me.caldavio.model;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import me.caldavio.model.utils.CallbackCaldavio;
import me.caldavio.model.utils.CallbackNetwork;
import me.caldavio.network.NetworkRequest;

/**
 * The partner app: its API key, its id once the server has verified the key, and its rate-prompt
 * settings. verified is kept in memory only, so a fresh start verifies again.
 */
public class Partner
{
	private static Partner ourInstance = new Partner();

	private String apikey;
	private String appName;
	private int id;
	private boolean verified;
	private CaldavioRateData rateData = new CaldavioRateData();
	private CaldavioRateUsageManager rateUsages;

	public static Partner getInstance()
	{
		return ourInstance;
	}

	private Partner()
	{
	}

	/**
	 * Asks the server to verify the API key. A known key gives the partner id and its rate
	 * settings, and the user params pending since before the verification are sent.
	 * @param callback runs with success true for a known key, false otherwise
	 */
	public void validateApiKey(final CallbackCaldavio callback)
	{
		CallbackNetwork successCallback = new CallbackNetwork()
		{
			@Override
			public void run()
			{
				try
				{
					JsonObject json = NetworkRequest.parseJson(getResponseBody()).getAsJsonObject();
					id = json.get("id").getAsInt();
					rateData.fromJSONString(json.get("rate"));
					verified = true;
					callback.setSuccess(true);
					User.getInstance().sendSpecParams();
				}
				catch (Exception e)
				{
					callback.setSuccess(false);
				}
				callback.run();
			}
		};

		new NetworkRequest().httpSent("caldavio-server/rest/companies/validate/", "post",
				NetworkRequest.userHeaders(), NetworkRequest.formEntity("api_key", apikey, "app_name", appName),
				successCallback, NetworkRequest.failTo(callback));
	}

	public void saveToPhone(SharedPreferences sp)
	{
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("PartnerApiKey", apikey);
		editor.putString("PartnerAppName", appName);
		editor.putInt("PartnerId", id);
		editor.apply();

		rateData.saveToPhone(sp);
		if (rateUsages != null)
			rateUsages.saveToPhone();
	}

	public Partner loadFromPhone(SharedPreferences sp)
	{
		apikey = sp.getString("PartnerApiKey", apikey);
		appName = sp.getString("PartnerAppName", appName);
		id = sp.getInt("PartnerId", id);
		rateData.loadFromPhone(sp);
		return this;
	}

	/**
	 * Made when first asked for: loading it sends the usages that were not sent before.
	 */
	public CaldavioRateUsageManager getRateUsages()
	{
		if (rateUsages == null)
			rateUsages = new CaldavioRateUsageManager();
		return rateUsages;
	}

	public CaldavioRateData getRateData()
	{
		return rateData;
	}

	public String getApikey()
	{
		return apikey;
	}

	public void setApikey(String apikey)
	{
		this.apikey = apikey;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public int getId()
	{
		return id;
	}

	public boolean isVerified()
	{
		return verified;
	}
}
