package com.wellario.seattleclouds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.wellario.utils.asyncrequester.Requester;
import com.wellario.utils.asyncrequester.ResponseListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class SCMyAppsActivity extends Activity implements ResponseListener {
	
	private WebView mWebView;
	/**
	 * These hold the values typed at login until the response arrives, and are copied to App only
	 * on success.
	 */
	public String username;
	public String password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.refresh();
    }
    
    private void refresh(){
    	if (App.isAuthenticated){
    		setContentView(R.layout.myapps);
    		Button logoutBtn=(Button)findViewById(R.id.logoutBtn);
    		// Logging out clears the flag, saves the login info and redraws, which shows the login
    		// form.
    		logoutBtn.setOnClickListener(new View.OnClickListener(){
  		      public void onClick(View v) {
  		    	App.isAuthenticated=false;
  		    	((App)getApplication()).saveLoginInfo();
  		    	SCMyAppsActivity.this.refresh();
  		      }
    		});
    		mWebView=(WebView)findViewById(R.id.myappsWebView);
            mWebView.setVerticalScrollbarOverlay(true);
            mWebView.setInitialScale(getScale());
            mWebView.setWebViewClient(new WebViewClient() {
          	  @Override
          	  public boolean shouldOverrideUrlLoading(WebView view, String url) {
                int hit=view.getHitTestResult().getType();
        	    if (hit==WebView.HitTestResult.ANCHOR_TYPE || hit==WebView.HitTestResult.IMAGE_ANCHOR_TYPE
        	    	|| hit==WebView.HitTestResult.IMAGE_TYPE || hit==WebView.HitTestResult.SRC_ANCHOR_TYPE
        	    	|| hit==WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
				  ) {
              	  if (url.startsWith("app://"))
              		SCMyAppsActivity.this.startApp(url);
        	    }else{
        	      // load the URL only if the user has clicked on the screen without clicking a link
        	      view.loadUrl(url);	
        	    } 
           	    return true;
          	  }
            });
            mWebView.loadUrl("http://apps.example/myapps.aspx?username="+Uri.encode(App.username));
    	}else{
    		setContentView(R.layout.login);
    		EditText usernameEdit=(EditText)findViewById(R.id.usernameTextEdit);
    		// The form is prefilled from the stored credentials, so after a failed attempt it
    		// shows the last saved values rather than what was typed.
    		usernameEdit.setText(App.username);
    		EditText passwordEdit=(EditText)findViewById(R.id.passwordTextEdit);
    		passwordEdit.setText(App.password);
    		Button loginBtn=(Button)findViewById(R.id.loginBtn);
    		loginBtn.setOnClickListener(new View.OnClickListener(){
  		      public void onClick(View v) {
  		    	SCMyAppsActivity.this.username=((EditText)findViewById(R.id.usernameTextEdit)).getText().toString();
    			SCMyAppsActivity.this.password=((EditText)findViewById(R.id.passwordTextEdit)).getText().toString();
    			// hide keyboard
    			InputMethodManager inputManager=(InputMethodManager)SCMyAppsActivity.this.getSystemService(
	                   Context.INPUT_METHOD_SERVICE);
    			
    	        inputManager.hideSoftInputFromWindow(SCMyAppsActivity.this.getCurrentFocus().getWindowToken(), 
	                   InputMethodManager.HIDE_NOT_ALWAYS);    			
    			// Both values are URI-encoded so that characters such as & or spaces do not break
    			// the query.
    			HttpGet request=new HttpGet("http://apps.example/auth.ashx?username="+Uri.encode(SCMyAppsActivity.this.username)+"&password="+Uri.encode(SCMyAppsActivity.this.password));
    			Requester.sendRequest(request, SCMyAppsActivity.this);
  		      }
    		});
    	}
    }

	/**
	 * Reads the whole body, joining lines without separators, and compares it to ok ignoring case.
	 * Any other body is shown as a toast, and either way refresh redraws the screen for the
	 * current state. A read failure shows the exception text instead.
	 */
	public void onResponseReceived(HttpResponse response) {
		  String text;
		  try{
		    BufferedReader r=new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		    StringBuilder total=new StringBuilder();
		    for (String line=r.readLine(); line !=null; line=r.readLine()) 
			  total.append(line);
		    r.close();
		    text=total.toString();
		    if (text.equalsIgnoreCase("ok")){
		      // authentication succeeded - save username and password
		      App.username=this.username;
		      App.password=this.password;
		      App.isAuthenticated=true;
		      ((App)getApplication()).saveLoginInfo();
		    }else{
		      Toast t=Toast.makeText(this, text, Toast.LENGTH_LONG); 
		      t.show();  		      
		    }
		    refresh();
        }catch (Exception e){
    	  text=e.toString();
    	  Toast toast=Toast.makeText(this, text, Toast.LENGTH_LONG);
   	      toast.show();
        }
	}
	
	/**
	 * Returns the display width as a percentage of 320 pixels, used as the web view's initial
	 * scale; a 480-pixel-wide display gives 480/320*100 = 150.
	 */
	private int getScale(){
	    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
	    int width = display.getWidth();
	    Double val = new Double(width)/new Double(320);
	    val = val * 100d;
	    return val.intValue();
	}
	
	/*
	Start selected application.
	*/
	private void startApp(String url){
	  String[] paths=url.split("/");
	  App.appid=paths[paths.length-1];
	  
	  // get app folder
	  Intent intent=new Intent(this,MyAppTabActivity.class);
	  // MyAppTabActivity reads this extra only when App.isSeattleClouds is set.
	  intent.putExtra("apprelfolder", url.substring(21));
	  startActivity(intent);
	}

}
