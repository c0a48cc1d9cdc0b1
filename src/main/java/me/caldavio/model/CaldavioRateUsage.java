/*
 * Records one outcome of a rate prompt and converts it between three forms: the JSON object kept
 * in preferences, the Date parsed from its UTC timestamp, and the form-encoded body posted to the
 * server. parseJSON reads what toJSONString writes, including the quoted count and flags.
 * getPostString reuses getDateString, so both forms carry the same second-precision UTC time.
 */
package me.caldavio.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import me.caldavio.network.NetworkRequest;

public class CaldavioRateUsage
{
	/**
	 * Each constant carries the lowercase word used both in stored JSON and in the posted action
	 * field.
	 */
	public enum CaldavioRateActionResult
	{
		cancel("cancel"),
		store("store"),
		support("support"),
		later("later");
		
		private final String value;
		private CaldavioRateActionResult(String s) {
	        value = s;
	    }
		public String getStringValue() {
	        return value;
	    }
	};
	
	Date date;
	String starType;
	int rateCount;
	CaldavioRateActionResult actionResult; 
	/**
	 * device is not in toJSONString. A usage stored without its texts is reloaded with null texts.
	 */
	String device = "android";
	String headerText;
	String bodyText;
	
	boolean repeated;
	
	boolean sent;
	
	CaldavioRateUsage()
	{
		
	}

	public void parseJSON(JsonElement json)
	{
		String actionResultTmp = json.getAsJsonObject().get("action_result").getAsString();
		// An unrecognised word leaves actionResult unchanged, which is null on a freshly
		// constructed usage.
		switch(actionResultTmp)
		{
		case "cancel":
			this.actionResult = CaldavioRateActionResult.cancel;
			break;
		case "store":
			this.actionResult = CaldavioRateActionResult.store;
			break;
		case "later":
			this.actionResult = CaldavioRateActionResult.later;
			break;
		case "support":
			this.actionResult = CaldavioRateActionResult.support;
			break;
		default:
			break;
		}
		
		this.starType = json.getAsJsonObject().get("star_type").getAsString();
		this.rateCount = json.getAsJsonObject().get("rate_count").getAsInt();
		
		this.repeated = json.getAsJsonObject().get("repeated").getAsBoolean();
		
		this.sent = json.getAsJsonObject().get("sent").getAsBoolean();
		
		// Texts are optional, but once header_text is present body_text must be too, or get
		// returns null and the call throws.
		if (json.getAsJsonObject().has("header_text"))
		{
			this.headerText = json.getAsJsonObject().get("header_text").getAsString();
			this.bodyText = json.getAsJsonObject().get("body_text").getAsString();
		}
		
		SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		df1.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		String ts = json.getAsJsonObject().get("date").getAsString();
		// Splitting on the dot with limit -1 puts everything before the fractional seconds in
		// arrTS[0], so a stamp ending in ":05.250" is parsed from the part ending ":05". If that
		// parse fails, the whole string is tried, and if that also fails the date keeps its
		// previous value.
		String arrTS[] = ts.split("\\.", -1);
		try 
		{
			date = df1.parse(arrTS[0]);
		} 
		catch (Exception e1) 
		{
			try 
			{
				date = df1.parse(ts);
			} 
			catch (ParseException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	public String toJSONString()
	{
		StringBuilder res = new StringBuilder();
		
		res.append("{");
		
		// Count, repeated and sent are written as quoted strings; Gson's getAsInt and getAsBoolean
		// in parseJSON convert such string primitives back.
		res.append("\"rate_count\" : \"").append(this.rateCount).append("\", ")
				.append("\"date\": \"").append(getDateString()).append("\", ")
				.append("\"action_result\": \"").append(actionResult.getStringValue()).append("\", ")
				.append("\"repeated\": \"").append(this.repeated).append("\", ")
				.append("\"sent\": \"").append(this.sent).append("\", ")
				.append("\"star_type\" : ").append(starType);
		// The string form of JsonPrimitive supplies the surrounding quotes and escaping, and the
		// two texts are written only as a pair.
		if (headerText != null && bodyText != null)
			res.append(", \"header_text\": ").append(new JsonPrimitive(headerText))
					.append(", \"body_text\": ").append(new JsonPrimitive(bodyText));
		
		res.append("}");
		
		return res.toString();
	}
	
	public String getDateString()
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(date);
	}
	
	public String getPostString()
	{
		// Format star_type=<stars/rate>&rate_count=number&action=<cancel/store/support/later>&device=android&date=YYYY-MM-DDTHH:MM:SS&repeated=<1 or empty>&header_text=text&body_text=text
		String res = "star_type="+ starType
				+ "&rate_count="+rateCount
				+ "&action="+actionResult.getStringValue()
				+ "&device="+device
				+ "&date="+getDateString()
				+ "&repeated="+(repeated ? "1" : "")
				+ "&header_text="+NetworkRequest.formValue(headerText)
				+ "&body_text="+NetworkRequest.formValue(bodyText);
		
		System.out.println(res);
		
		return res;
	}
}
