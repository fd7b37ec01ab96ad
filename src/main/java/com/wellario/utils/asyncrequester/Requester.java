package com.wellario.utils.asyncrequester;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.ProxySelector;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;

/**
 * Sends a request off the main thread and hands the response, or null when it failed, to the
 * listener on the main thread.
 */
public class Requester
{
	private static final String TAG = "Requester";

	public static void sendRequest(final HttpUriRequest request, ResponseListener listener)
	{
		final CallbackWrapper callback = new CallbackWrapper(listener);
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					DefaultHttpClient client = new DefaultHttpClient();
					client.setRoutePlanner(new ProxySelectorRoutePlanner(
							client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
					HttpResponse response = client.execute(request);
					// read the body here, so that the listener does no network I/O on the main thread
					if (response.getEntity() != null)
						response.setEntity(new BufferedHttpEntity(response.getEntity()));
					callback.setResponse(response);
				}
				catch (Exception e)
				{
					Log.e(TAG, "sendRequest: " + request.getURI(), e);
				}
				mainHandler.post(callback);
			}
		}.start();
	}
}
