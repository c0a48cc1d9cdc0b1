package me.caldavio.model;

import android.content.SharedPreferences;

import me.caldavio.model.utils.CallbackCaldavio;
import me.caldavio.model.utils.CallbackNetwork;
import me.caldavio.network.NetworkRequest;

/**
 * The user of the partner app, as the service knows it. id stays "" until registration.
 */
public class User
{
	private static User ourInstance = new User();

	private String id = "";
	private String deviceToken;
	private String pathToAvatar;
	private SpecialUserParams specialUserParams = new SpecialUserParams(this);

	public static User getInstance()
	{
		return ourInstance;
	}

	private User()
	{
	}

	/**
	 * Registers the user on the server with its device token; on success the new id is kept.
	 * @param callback runs with success true once the id is known, false otherwise
	 */
	public void registration(final CallbackCaldavio callback)
	{
		CallbackNetwork successCallback = new CallbackNetwork()
		{
			@Override
			public void run()
			{
				try
				{
					id = NetworkRequest.parseJson(getResponseBody()).getAsJsonObject().get("id").getAsString();
					callback.setSuccess(true);
				}
				catch (Exception e)
				{
					callback.setSuccess(false);
				}
				callback.run();
			}
		};

		new NetworkRequest().httpSent("caldavio-server/rest/users/", "post", NetworkRequest.userHeaders(),
				NetworkRequest.formEntity("device", "android", "device_token", deviceToken),
				successCallback, NetworkRequest.failTo(callback));
	}

	/**
	 * Keeps the device token; a registered user sends it to the server at once.
	 */
	public void setDeviceToken(String deviceToken)
	{
		this.deviceToken = deviceToken;
		if (isRegistered())
		{
			new NetworkRequest().httpSent("caldavio-server/rest/users/" + id + "/device-token/", "post",
					NetworkRequest.userHeaders(), NetworkRequest.formEntity("device_token", deviceToken),
					ignored(), ignored());
		}
	}

	/**
	 * Keeps the path of the avatar; a registered user uploads the picture at once.
	 */
	public void sentAvatar(String path)
	{
		this.pathToAvatar = path;
		if (isRegistered() && path != null && !path.equals(""))
		{
			new NetworkRequest().httpFileSent("caldavio-server/rest/users/" + id + "/avatar/", path,
					NetworkRequest.userHeaders(), ignored(), ignored());
		}
	}

	public void setExtId(String extId)
	{
		specialUserParams.setExtId(extId);
	}

	public void setEmail(String email)
	{
		specialUserParams.setEmail(email);
	}

	public void sendSpecParams()
	{
		specialUserParams.sendParams();
	}

	private static CallbackNetwork ignored()
	{
		return new CallbackNetwork()
		{
			@Override
			public void run()
			{
			}
		};
	}

	private boolean isRegistered()
	{
		return !id.equals("");
	}

	public void saveToPhone(SharedPreferences sp)
	{
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("UserId", id);
		editor.putString("UserDeviceToken", deviceToken);
		editor.putString("UserPathToAvatar", pathToAvatar);
		editor.apply();

		specialUserParams.saveToPhone(sp);
	}

	/**
	 * Loads the saved user. A device token, an avatar path or user params set in memory before
	 * this stay, and a changed token is sent for the loaded user.
	 */
	public User loadFromPhone(SharedPreferences sp)
	{
		String newToken = deviceToken;
		id = sp.getString("UserId", "");
		deviceToken = sp.getString("UserDeviceToken", null);
		if (pathToAvatar == null)
			pathToAvatar = sp.getString("UserPathToAvatar", null);
		if (specialUserParams.isSent())
			specialUserParams.loadFromPhone(sp);
		if (newToken != null && !newToken.equals(deviceToken))
			setDeviceToken(newToken);
		return this;
	}

	public String getId()
	{
		return id;
	}

	public String getPathToAvatar()
	{
		return pathToAvatar;
	}
}
