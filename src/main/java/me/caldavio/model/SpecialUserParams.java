/*
 * Holds a user's email and external id, with a flag saying whether the current values have reached
 * the server, and persists all three as JSON in SharedPreferences under "UserSpecialParams". The
 * setters clear the flag whenever a value changes to something non-empty. sendParams posts the
 * non-empty fields only while the flag is clear and the user has an id, and its success callback
 * sets the flag again. fromJSONString writes the fields directly, so loading restores the stored
 * flag instead of letting the setters clear it.
 */
package me.caldavio.model;

import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import me.caldavio.model.utils.CallbackNetwork;
import me.caldavio.network.NetworkRequest;

import org.apache.http.entity.StringEntity;

public class SpecialUserParams
{
	// local params
	private boolean isSent;
	private User user;
	
	// Server-side params
	private String extId;
	private String email;
	
	// construction 
	public SpecialUserParams(User backRef)
	{
		// With extId and email still null, the setters receive an empty value and so do not clear
		// the flag, and setSent(true) then marks the empty pair as already sent.
		setExtId("");
		setEmail("");
		setSent(true);
		
		setUser(backRef);
	}
	
	public void sendParams()
	{
		if (!isSent&&!this.user.getId().equals(""))
		{
			final String sentEmail = this.email;
			final String sentExtId = this.extId;
			CallbackNetwork successCallback = new CallbackNetwork()
			{
				@Override
				public void run()
				{
					// isSent becomes true only on success, and only if the values were not changed
					// meanwhile. Otherwise it stays false, so the next sendParams call sends again.
					if (sentEmail.equals(getEmail())&&sentExtId.equals(getExtId()))
						setSent(true);
				}
			};

			CallbackNetwork failureCallback = new CallbackNetwork()
			{
				@Override
				public void run()
				{
					System.out.print("Special Params failed ");
				}
			};
			
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("user-id", this.user.getId());
			
			StringEntity strEntity = null;
			String emailStr = "email="+NetworkRequest.formValue(this.email);
			String idStr = "ext-id="+NetworkRequest.formValue(this.extId);
			
			String result = "";
			// Only non-empty fields go into the body, URL-encoded. Email "a@b" with ext-id "7" gives
			// "email=a%40b&ext-id=7", and email alone gives "email=a%40b".
			if (this.email!=null&&!(this.email.equals("")))
			{
				if (this.extId!=null&&!(this.extId.equals("")))
				{
					result = emailStr+"&"+idStr;
				}
				else
				{
					result = emailStr;
				}
			}
			else if (this.extId!=null&&!(this.extId.equals("")))
			{
				result = idStr;
			}
		 
			try 
			{
				strEntity = new StringEntity(result, "UTF-8");
				strEntity.setContentType("application/x-www-form-urlencoded;");
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
			
			NetworkRequest nr = new NetworkRequest();
			int partnerId = Partner.getInstance().getId();
			// With a partner id of 0 no request is made, so isSent stays false and the next call
			// tries again.
			if (partnerId!=0)
			{
				String url = "caldavio-server/rest/users/"+user.getId()+"/companies/"+Integer.toString(partnerId)+"/spec-params/";
				nr.httpSent(url, "post", headers, strEntity, successCallback, failureCallback);
			}
		}
	}
	
	public void saveToPhone(SharedPreferences sp) 
	{
		SharedPreferences.Editor editor = sp.edit();
		
		String strToSave = toJSONString();
		editor.putString("UserSpecialParams", strToSave);
		
		editor.apply();
	}
	
	public SpecialUserParams loadFromPhone(SharedPreferences sp) 
	{
		String jsonStr = sp.getString("UserSpecialParams", "");
		JsonParser parser = new JsonParser();
		JsonElement root = parser.parse(jsonStr);
		
		try
		{
			fromJSONString(root);
		}catch(Exception e)
		{
			
		}
		
		return this;
	}
	
	public String toJSONString()
	{
		String result = "{";
		
		// Backslashes are escaped before quotes so that the backslash added for a quote is not
		// doubled again. isSent is written as a quoted string, which getAsBoolean still reads.
		result += "\"ext-id\":\""+this.getExtId().replace("\\", "\\\\").replace("\"", "\\\"")+"\",";
		result += "\"email\":\""+this.getEmail().replace("\\", "\\\\").replace("\"", "\\\"")+"\",";
		result += "\"isSent\":\""+Boolean.toString(this.isSent())+"\"";
		
		result += "}";
		
		return result;
	}
	
	public SpecialUserParams fromJSONString(JsonElement root)
	{
		try
		{
			this.extId = root.getAsJsonObject().get("ext-id").getAsString();
			this.email = root.getAsJsonObject().get("email").getAsString();
			this.isSent = root.getAsJsonObject().get("isSent").getAsBoolean();
		}catch(Exception e)
		{
			
		}
		
		return this;
	}

	// Getters/Setters
	
	public User getUser() 
	{
		return user;
	}

	public void setUser(User user) 
	{
		this.user = user;
	}

	public String getExtId() 
	{
		return extId;
	}

	public void setExtId(String extId) 
	{
		// Clearing the value or setting the same value keeps the flag; only a change to a
		// non-empty value marks the params for resending. A null argument throws here.
		if (!extId.equals(this.extId)&&!extId.equals("")) 
		{
			this.setSent(false);
		}
		this.extId = extId;
	}

	public String getEmail() 
	{
		return email;
	}

	public void setEmail(String email) 
	{
		if (!email.equals(this.email)&&!email.equals("")) 
		{
			this.setSent(false);
		}
		this.email = email;
	}

	public boolean isSent() 
	{
		return isSent;
	}

	public void setSent(boolean sent) 
	{
		this.isSent = sent;
	}
}
