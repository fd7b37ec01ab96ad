/*
 * Adapts a ResponseListener into a Runnable that hands over the response stored by setResponse.
 */
package com.wellario.utils.asyncrequester;

import org.apache.http.HttpResponse;

public class CallbackWrapper implements Runnable
{
	private HttpResponse response;
    private ResponseListener listener;
    
    public CallbackWrapper(ResponseListener listener)
    {
        this.listener = listener;
    }
    
	@Override
	public void run()
	{
		// The listener receives null if setResponse was not called first.
		listener.onResponseReceived(response);
	}

	public void setResponse(HttpResponse response)
	{
		this.response = response;
	}
}
