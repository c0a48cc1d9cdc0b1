/*
 * Maps a chat message between the server's JSON and the object the thread keeps: fromJSON reads
 * every field the server may send, while toJSON writes only tmpid and text for the socket.
 * Timestamps are read as UTC in the "yyyy-MM-dd'T'HH:mm:ss" form, and a missing or unreadable one
 * leaves the field null.
 */
package me.caldavio.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * One chat message. status: 0 sent, 1 delivered, 2 read. timestamp stays null until the server
 * stamps the message.
 */
public class Message
{
	private long id;
	/**
	 * Client-side key set before sending; Thread.receive uses it to swap the local copy for the
	 * server's echo.
	 */
	private String tmpid;
	private String text;
	private String sender;
	private String sender_id;
	private Date timestamp;
	private int status;

	/**
	 * Reads a message as the server sends it; missing fields keep their defaults.
	 */
	public static Message fromJSON(JsonObject json)
	{
		Message msg = new Message();
		// Only a missing id falls back to 0; a present one must be numeric.
		msg.id = json.has("id") ? json.get("id").getAsLong() : 0;
		msg.tmpid = getString(json, "tmpid");
		msg.text = getString(json, "text");
		msg.sender = getString(json, "sender");
		msg.sender_id = getString(json, "sender_id");
		msg.status = json.has("status") ? json.get("status").getAsInt() : 0;
		String ts = getString(json, "timestamp");
		try
		{
			// DateFormat.parse ignores text after the seconds, so a trailing fraction or zone
			// suffix still parses.
			if (ts != null)
				msg.timestamp = dateFormat().parse(ts);
		}
		catch (ParseException e)
		{
			// A bad timestamp is only logged; the message is still returned, with timestamp null.
			e.printStackTrace();
		}
		return msg;
	}

	private static String getString(JsonObject json, String key)
	{
		JsonElement el = json.get(key);
		// A missing key and an explicit JSON null both give null; a number comes back as its text,
		// so 5 becomes "5".
		return el == null || el.isJsonNull() ? null : el.getAsString();
	}

	/**
	 * The message as the client sends it over the socket.
	 */
	public JsonObject toJSON()
	{
		JsonObject json = new JsonObject();
		// Id, sender and status are not sent; Thread.sendMessage may add tech_info to this object.
		json.addProperty("tmpid", tmpid);
		json.addProperty("text", text);
		return json;
	}

	/**
	 * A new formatter per call, because SimpleDateFormat keeps parse state and is not thread-safe.
	 */
	private static SimpleDateFormat dateFormat()
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df;
	}

	public String getTmpid()
	{
		return tmpid;
	}

	public void setTmpid(String tmpid)
	{
		this.tmpid = tmpid;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public void setSender(String sender)
	{
		this.sender = sender;
	}

	public String getSender_id()
	{
		return sender_id;
	}

	public void setSender_id(String sender_id)
	{
		this.sender_id = sender_id;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	public int getStatus()
	{
		return status;
	}
}
