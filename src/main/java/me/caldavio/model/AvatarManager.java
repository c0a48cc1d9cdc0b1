package me.caldavio.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import me.caldavio.model.utils.CallbackNetwork;
import me.caldavio.network.NetworkRequest;

/**
 * Avatars of the message senders, downloaded once from the server and kept as files on the phone.
 */
public class AvatarManager
{
	public interface AvatarLoadListener
	{
		void onAvatarLoaded();
	}

	private static AvatarManager ourInstance = new AvatarManager();

	private HashMap<String, Bitmap> avatars = new HashMap<String, Bitmap>();
	private HashSet<String> requested = new HashSet<String>();
	private File dir;
	private boolean initialized;
	private AvatarLoadListener delegate;

	public static AvatarManager getInstance()
	{
		return ourInstance;
	}

	private AvatarManager()
	{
	}

	/**
	 * Loads the avatars kept on the phone.
	 */
	public void init(Context context)
	{
		dir = new File(context.getFilesDir(), "caldavio_avatars");
		dir.mkdirs();
		for (File f : dir.listFiles())
		{
			Bitmap bm = BitmapFactory.decodeFile(f.getPath());
			if (bm != null)
				avatars.put(f.getName().replace(".png", ""), bm);
		}
		initialized = true;
	}

	/**
	 * The kept avatar of the sender; else null while it is downloaded once, and the delegate hears
	 * when it has arrived.
	 */
	public Bitmap getAvatarForSender(final String id)
	{
		if (avatars.containsKey(id) || !requested.add(id))
			return avatars.get(id);

		CallbackNetwork successCallback = new CallbackNetwork()
		{
			@Override
			public void run()
			{
				byte[] body = getResponseBody();
				Bitmap bm = BitmapFactory.decodeByteArray(body, 0, body.length);
				if (bm == null)
					return;
				avatars.put(id, bm);
				try
				{
					FileOutputStream out = new FileOutputStream(new File(dir, id + ".png"));
					out.write(body);
					out.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				if (delegate != null)
					delegate.onAvatarLoaded();
			}
		};
		CallbackNetwork failureCallback = new CallbackNetwork()
		{
			@Override
			public void run()
			{
			}
		};
		new NetworkRequest().httpSent("caldavio-server/rest/users/" + id + "/avatar/", "get",
				NetworkRequest.userHeaders(), null, successCallback, failureCallback);
		return null;
	}

	/**
	 * The kept avatar of the sender, or null when there is none.
	 */
	public Bitmap getNotificationAvatarForSender(String id)
	{
		return avatars.get(id);
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	public void setDelegate(AvatarLoadListener delegate)
	{
		this.delegate = delegate;
	}
}
