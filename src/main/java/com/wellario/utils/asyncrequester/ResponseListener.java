/*
 * Callback contract for receiving an HTTP response, as invoked by CallbackWrapper.run.
 */
package com.wellario.utils.asyncrequester;

import org.apache.http.HttpResponse;

public interface ResponseListener
{
	void onResponseReceived(HttpResponse response);
}
