package me.caldavio.model;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.caldavio.fragments.CaldavioMessagesFragment;
import me.caldavio.model.utils.CallbackCaldavio;
import me.caldavio.model.utils.CallbackNetwork;
import me.caldavio.model.utils.MessageComparator;
import me.caldavio.network.NetworkRequest;

/**
 * The chat thread of the user with the partner: its messages and its socket. id stays <= 0
 * until initThread. Listeners hear the property "socketOpen" change.
 */
public class Thread
{
	private static Thread ourInstance = new Thread();

	private int id;
	private List<Message> messages = new ArrayList<Message>();
	private String techInfo;
	private boolean socketOpen;
	private boolean socketClosingByCommand;
	private boolean socketConnectStarted;
	private WebSocketClient mWebSocketClient;
	private CaldavioMessagesFragment messagesFragment;
	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

	public static Thread getInstance()
	{
		return ourInstance;
	}

	private Thread()
	{
		// Never connected: it only lets callers close it before the first connectWebSocket.
		mWebSocketClient = newClient();
	}

	/**
	 * Asks the server for the thread of the user with the partner and keeps its id. Called on the
	 * main thread, so the callback runs there too.
	 */
	public void initThread(final CallbackCaldavio callback)
	{
		CallbackNetwork successCallback = new CallbackNetwork()
		{
			@Override
			public void run()
			{
				try
				{
					id = NetworkRequest.parseJson(getResponseBody()).getAsJsonObject().get("id").getAsInt();
					callback.setSuccess(true);
				}
				catch (Exception e)
				{
					callback.setSuccess(false);
				}
				callback.run();
			}
		};
		String url = "caldavio-server/rest/users/" + User.getInstance().getId() + "/companies/"
				+ Partner.getInstance().getId() + "/threads/";
		new NetworkRequest().httpSent(url, "post", NetworkRequest.userHeaders(), NetworkRequest.formEntity(),
				successCallback, NetworkRequest.failTo(callback));
	}

	/**
	 * Replaces the messages with the thread's history from the server, oldest first.
	 */
	public void loadHistory(final CallbackCaldavio callback)
	{
		CallbackNetwork successCallback = new CallbackNetwork()
		{
			@Override
			public void run()
			{
				try
				{
					JsonArray array = NetworkRequest.parseJson(getResponseBody()).getAsJsonArray();
					List<Message> history = new ArrayList<Message>();
					for (JsonElement el : array)
						history.add(Message.fromJSON(el.getAsJsonObject()));
					Collections.sort(history, new MessageComparator());
					messages = history;
					refresh();
					callback.setSuccess(true);
				}
				catch (Exception e)
				{
					callback.setSuccess(false);
				}
				callback.run();
			}
		};
		new NetworkRequest().httpSent("caldavio-server/rest/threads/" + id + "/messages/", "get",
				NetworkRequest.userHeaders(), null, successCallback, NetworkRequest.failTo(callback));
	}

	/**
	 * Opens a new socket for the thread; the one before it is no longer heard.
	 */
	public void connectWebSocket()
	{
		socketClosingByCommand = false;
		socketConnectStarted = true;
		mWebSocketClient = newClient();
		mWebSocketClient.connect();
	}

	private WebSocketClient newClient()
	{
		URI uri = URI.create(NetworkRequest.baseUrl().replaceFirst("^http", "ws")
				+ "caldavio-server/ws/threads/" + id + "/");
		return new WebSocketClient(uri, NetworkRequest.userHeaders())
		{
			@Override
			public void onOpen(ServerHandshake handshake)
			{
				if (this != mWebSocketClient)
					close();
				else
					setSocketOpen(true);
			}

			@Override
			public void onMessage(final String text)
			{
				if (this == mWebSocketClient)
					onMainThread(new Runnable()
					{
						@Override
						public void run()
						{
							receive(Message.fromJSON(new JsonParser().parse(text).getAsJsonObject()));
						}
					});
			}

			@Override
			public void onClose(int code, String reason, boolean remote)
			{
				// A close that the caller ordered is not reported: the caller sets the state.
				if (this == mWebSocketClient)
				{
					if (socketClosingByCommand)
						socketOpen = false;
					else
						setSocketOpen(false);
				}
			}

			@Override
			public void onError(Exception ex)
			{
				System.out.println("Caldavio socket: " + ex);
			}
		};
	}

	/**
	 * Shows the message at once and sends it; the tech info goes with the first message after it
	 * was set.
	 */
	public void sendMessage(Message msg)
	{
		messages.add(msg);
		refresh();
		JsonObject json = msg.toJSON();
		if (techInfo != null)
		{
			json.addProperty("tech_info", techInfo);
			techInfo = null;
		}
		mWebSocketClient.send(json.toString());
	}

	/**
	 * A message from the socket replaces the user's own one with the same tmpid, else it is added.
	 */
	private void receive(Message msg)
	{
		for (int i = 0; i < messages.size(); i++)
		{
			if (msg.getTmpid() != null && msg.getTmpid().equals(messages.get(i).getTmpid())
					&& User.getInstance().getId().equals(messages.get(i).getSender_id()))
			{
				messages.set(i, msg);
				refresh();
				return;
			}
		}
		messages.add(msg);
		refresh();
	}

	private void refresh()
	{
		if (messagesFragment != null)
			messagesFragment.refreshAdapter();
	}

	private static void onMainThread(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}

	private void setSocketOpen(boolean open)
	{
		boolean old = socketOpen;
		socketOpen = open;
		changes.firePropertyChange("socketOpen", old, open);
	}

	/**
	 * The last of the user's messages, whatever its status.
	 */
	public Message getLastSended()
	{
		return lastOfUser(0);
	}

	/**
	 * The last of the user's messages that the operator has read.
	 */
	public Message getLastSeen()
	{
		return lastOfUser(2);
	}

	private Message lastOfUser(int minStatus)
	{
		for (int i = messages.size() - 1; i >= 0; i--)
		{
			Message m = messages.get(i);
			if (User.getInstance().getId().equals(m.getSender_id()) && m.getStatus() >= minStatus)
				return m;
		}
		return null;
	}

	public void saveToPhone(SharedPreferences sp)
	{
		sp.edit().putInt("ThreadId", id).apply();
	}

	public Thread loadFromPhone(SharedPreferences sp)
	{
		id = sp.getInt("ThreadId", id);
		return this;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		changes.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		changes.removePropertyChangeListener(listener);
	}

	public int getId()
	{
		return id;
	}

	public List<Message> getMessages()
	{
		return messages;
	}

	public void setTechInfo(String techInfo)
	{
		this.techInfo = techInfo;
	}

	public boolean isSocketOpen()
	{
		return socketOpen;
	}

	/**
	 * True from connectWebSocket until its socket closes, so also while it is still opening.
	 */
	public boolean isSocketConnecting()
	{
		return socketConnectStarted && !mWebSocketClient.isClosing() && !mWebSocketClient.isClosed();
	}

	public void setSocketClosingByCommand(boolean socketClosingByCommand)
	{
		this.socketClosingByCommand = socketClosingByCommand;
	}

	public WebSocketClient getmWebSocketClient()
	{
		return mWebSocketClient;
	}

	public void setMessagesFragment(CaldavioMessagesFragment messagesFragment)
	{
		this.messagesFragment = messagesFragment;
	}
}
