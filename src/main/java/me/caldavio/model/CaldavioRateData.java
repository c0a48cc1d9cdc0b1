/*
 * Holds the rate-prompt switches, the store link and the timing thresholds, and round-trips them
 * through a hand-built JSON string in SharedPreferences. saveToPhone writes toJSONString, and
 * loadFromPhone reads it back through fromJSONString. If any of the six stored values cannot be
 * read, fromJSONString falls back to the constructor's defaults. The two colors never enter the
 * JSON, so they keep whatever the instance already holds across a save and load.
 */
package me.caldavio.model;

import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Rate-prompt settings, stored as JSON under "CaldavioRateData".
 */
public class CaldavioRateData
{
	boolean activatedRate;
	boolean activatedStars;
	
	String androidUrl;
	
	int rateAfterDays;
	int rateAfterLaunch;
	int remindAfterDays; 
	
	private int rateTextColor;
	private int rateBackgroundColor;
	
	/**
	 * Both prompts start off, and every threshold starts at Integer.MAX_VALUE, which puts it as
	 * far away as an int allows.
	 */
	CaldavioRateData()
	{
		this.activatedRate = false;
		this.activatedStars = false;
		
		this.androidUrl = "";
		
		this.rateAfterDays = Integer.MAX_VALUE;
		this.rateAfterLaunch = Integer.MAX_VALUE;
		this.remindAfterDays = Integer.MAX_VALUE;
		
		rateBackgroundColor = 0xff007aff;
		rateTextColor = 0xffffffff;
	}
	
	public String toJSONString()
	{
		String result = "";
		
		String rate_choice = Boolean.toString(this.activatedRate);
		String rate_stars = Boolean.toString(this.activatedStars);
		// Only backslashes are doubled before the URL goes between quotes; fromJSONString reads
		// the value back through Gson, which undoes that escaping.
		String url = this.androidUrl.replace("\\", "\\\\");
		String rate_after_days = Integer.toString(this.rateAfterDays);
		String rate_after_launch = Integer.toString(this.rateAfterLaunch);
		String remind_after_days = Integer.toString(this.remindAfterDays);
		
		result += "{\"rate_choice\" : "+rate_choice+", \"rate_stars\" : "+rate_stars+", \"android_url\" : \""+url+"\"";
		result += ", \"rate_after_days\" : "+rate_after_days+", \"rate_after_launch\" : "+rate_after_launch;
		result += ", \"remind_after_days\" : "+remind_after_days+"}";
		
		return result;
	}
	
	public void saveToPhone(SharedPreferences sp) 
	{
		SharedPreferences.Editor editor = sp.edit();
		
		String strToSave = toJSONString();
		editor.putString("CaldavioRateData", strToSave);
		
		editor.apply();
	}

	public CaldavioRateData fromJSONString(JsonElement root)
	{
		try
		{
			this.activatedRate = root.getAsJsonObject().get("rate_choice").getAsBoolean();
			this.activatedStars = root.getAsJsonObject().get("rate_stars").getAsBoolean();
			
			this.androidUrl = root.getAsJsonObject().get("android_url").getAsString();
			
			this.rateAfterDays = root.getAsJsonObject().get("rate_after_days").getAsInt();
			this.rateAfterLaunch = root.getAsJsonObject().get("rate_after_launch").getAsInt();
			this.remindAfterDays = root.getAsJsonObject().get("remind_after_days").getAsInt();
		}catch(Exception e)
		{
			this.activatedRate = false;
			this.activatedStars = false;
			
			this.androidUrl = "";
			
			this.rateAfterDays = Integer.MAX_VALUE;
			this.rateAfterLaunch = Integer.MAX_VALUE;
			this.remindAfterDays = Integer.MAX_VALUE;
		}
		
		return this;
	}
	
	public CaldavioRateData loadFromPhone(SharedPreferences sp) 
	{
		String jsonStr = sp.getString("CaldavioRateData", "");
		JsonParser parser = new JsonParser();
		// Parsing sits outside the try, so a stored string that is not valid JSON throws to the
		// caller, while well-formed JSON of the wrong shape is absorbed by fromJSONString.
		JsonElement root = parser.parse(jsonStr);
		
		try
		{
			fromJSONString(root);
		}catch(Exception e)
		{
			
		}
		return this;
	}

	public int getRateTextColor()
	{
		return rateTextColor;
	}

	public void setRateTextColor(int rateTextColor) 
	{
		this.rateTextColor = rateTextColor;
	}

	public int getRateBackgroundColor() 
	{
		return rateBackgroundColor;
	}

	public void setRateBackgroundColor(int rateBackgroundColor) 
	{
		this.rateBackgroundColor = rateBackgroundColor;
	}
}
