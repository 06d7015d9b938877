package zentemex.ad.sdk.android;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One asset that is waited for: it downloads its URL into bytes on its own thread, started by the
 * constructor, and reports them, or the error, to its listener. After cancel() it reports nothing.
 */
public class AdProxyConnector implements Runnable
{
	private final String name;
	private final String url;
	private final AdProxyConnectorListener listener;
	private volatile HttpURLConnection connection;
	private volatile boolean cancelled;
	private byte[] data;

	public AdProxyConnector(String name, String url, AdProxyConnectorListener listener)
	{
		this.name = name;
		this.url = url;
		this.listener = listener;
		// The fields are set before start(), so run() sees them; the listener may be called before
		// the caller even holds this object.
		new Thread(this, "AdProxyConnector " + name).start();
	}

	@Override
	public void run()
	{
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			data = in.readAllBytes();
			in.close();
			// A cancel during the download does not stop it; only the callback is dropped.
			if (!cancelled)
				listener.onAssetLoaded(this);
		}
		catch (Exception e)
		{
			if (!cancelled)
				listener.onAssetError(this, e);
		}
		finally
		{
			// Runs after success and error alike.
			disconnect();
		}
	}

	public String getName()
	{
		return name;
	}

	public byte[] getData()
	{
		return data;
	}

	public void disconnect()
	{
		HttpURLConnection c = connection;
		if (c != null)
			c.disconnect();
	}

	public void cancel()
	{
		cancelled = true;
	}
}
