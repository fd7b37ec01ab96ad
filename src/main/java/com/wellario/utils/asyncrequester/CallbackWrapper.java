package com.wellario.utils.asyncrequester;

import org.apache.http.HttpResponse;

/**
 * Call setResponse before run; otherwise the listener receives null.
 */
public class CallbackWrapper implements Runnable
{
	private HttpResponse response;
    private ResponseListener callbackActivity;
    
    public CallbackWrapper(ResponseListener listener)
    {
        callbackActivity = listener;
    }
    
	@Override
	public void run()
	{
		callbackActivity.onResponseReceived(response);
	}

	public void setResponse(HttpResponse response)
	{
		this.response = response;
	}
}
