/*
 * Keeps the list of prompt outcomes, persists it as one JSON object holding a usages array, and
 * posts each outcome to the stats endpoint. Construction loads the stored list and immediately
 * resends every entry whose sent flag is false. The success callback flips that flag only in
 * memory, so the change is kept only if saveToPhone runs afterwards. generateUsage builds a new
 * entry but neither adds it to the list nor saves it.
 */
package me.caldavio.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.caldavio.Caldavio;
import me.caldavio.model.utils.CallbackNetwork;
import me.caldavio.network.NetworkRequest;

import org.apache.http.entity.StringEntity;

/**
 * Keeps the history of prompt outcomes in the "com.caldavio.caldavioLib" preferences under
 * "CaldavioRateUsage".
 */
public class CaldavioRateUsageManager
{
	List<CaldavioRateUsage> usages;
	
	public List<CaldavioRateUsage> getUsages()
	{
		return usages;
	}
	
	CaldavioRateUsageManager()
	{
		usages = new ArrayList<CaldavioRateUsage>();
		this.loadFromPhone();
		
		for (CaldavioRateUsage usage : usages)
		{
			if (!usage.sent)
			{
				sendUsage(usage);
			}
		}
	}
	
	/**
	 * repeated is true whenever the list already holds at least one usage. type must not be null,
	 * since equals is called on it; "rate" takes the rate texts from the Caldavio singleton and
	 * any other value takes the stars texts.
	 */
	public CaldavioRateUsage generateUsage(CaldavioRateUsage.CaldavioRateActionResult action, String type, int rateCount)
	{
		CaldavioRateUsage usage = new CaldavioRateUsage();
		
		usage.actionResult = action;
		usage.date = new Date();
		
		usage.starType = type;
		usage.rateCount = rateCount;
		
		usage.repeated = usages.size()>0;
		
		usage.sent = false;
		
		if (usage.starType.equals("rate"))
		{
			usage.headerText = Caldavio.getInstance().getRateHeaderText(); 
			usage.bodyText = Caldavio.getInstance().getRateBodyText();
		}
		else
		{
			usage.headerText = Caldavio.getInstance().getStarsHeaderText();
			usage.bodyText = Caldavio.getInstance().getStarsBodyText();
		}
		
		return usage;
	}
	
	public CaldavioRateUsageManager loadFromPhone()
	{
		SharedPreferences sp = Caldavio.getInstance().getContext().getSharedPreferences("com.caldavio.caldavioLib", Context.MODE_PRIVATE);
		
		String jsonStr = sp.getString("CaldavioRateUsage", "");
		JsonParser parser = new JsonParser();
		JsonElement root = parser.parse(jsonStr);
		
		// A structure error here, or in any single entry's parseJSON, drops the whole read and
		// leaves usages as it was before the call; a string that is not JSON at all throws from
		// parse above instead.
		try
		{
			JsonArray array = root.getAsJsonObject().get("usages").getAsJsonArray();
			this.usages = parseUsagesJSON(array);
		}catch(Exception e)
		{
			
		}
		
		return this;
	}
	
	public void saveToPhone() 
	{
		SharedPreferences sp = Caldavio.getInstance().getContext().getSharedPreferences("com.caldavio.caldavioLib", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sp.edit();
		
		String strToSave = toJSONString();
		editor.putString("CaldavioRateUsage", strToSave);
		
		editor.apply();
	}

	public String toJSONString() 
	{
		String result = "{";
		
		result += "\"usages\" : "+usagesJSONString(); 
		
		result += "}";
		
		return result;
	}
	
	private String usagesJSONString()
	{
		StringBuilder res = new StringBuilder();
		
		res.append("[");
		for (CaldavioRateUsage usage : usages)
		{
			res.append(usage.toJSONString());
			// A comma follows every element except the one that is, by reference, the list's last,
			// so three usages give "[a, b, c]" and an empty list gives "[]".
			if (usage!=usages.get(this.usages.size()-1))
				res.append(", ");
		}
		res.append("]");
		
		return res.toString();
	}
		
	private ArrayList<CaldavioRateUsage> parseUsagesJSON(JsonArray input)
	{
		ArrayList<CaldavioRateUsage> res = new ArrayList<CaldavioRateUsage>();
		
		for (JsonElement json : input)
		{
			CaldavioRateUsage usage = new CaldavioRateUsage();
			usage.parseJSON(json);
			res.add(usage);
		}
		
		return res;
	}
		
	public void sendUsage(final CaldavioRateUsage usage)
	{
		CallbackNetwork successCallback = new CallbackNetwork()
		{
			@Override
			public void run()
			{
				usage.sent = true;
			}
		};

		// Failure changes nothing, so an entry stored unsent is posted again when a manager is
		// next constructed.
		CallbackNetwork failureCallback = new CallbackNetwork()
		{
			@Override
			public void run()
			{
				
			}
		};
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("user-id", User.getInstance().getId());
		
		StringEntity strEntity = null;
		
		int partnerId = Partner.getInstance().getId();
		
		// With a partner id of 0 no request is made and the usage stays unsent.
		if (partnerId!=0)
		{
			try 
			{
				String post = usage.getPostString();
				strEntity = new StringEntity(post, "UTF-8");
				strEntity.setContentType("application/x-www-form-urlencoded;");
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}

			NetworkRequest nr = new NetworkRequest();
			String partnerIdStr = Integer.toString(partnerId);
			String url = "caldavio-server/stats/companies/"+partnerIdStr+"/stars-use/";
			nr.httpSent(url, "post", headers, strEntity, successCallback, failureCallback);
		}
	}
}
