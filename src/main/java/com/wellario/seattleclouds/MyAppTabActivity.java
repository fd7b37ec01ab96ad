/*
 * Shows the configured app as up to four tabs, after optionally syncing its files from the server.
 * onCreate puts up a placeholder tab and then runs DownloadContentTask, whose onPostExecute starts
 * ParseAppXml; it runs ParseAppXml directly when sync is disabled outside SeattleClouds mode.
 * ParseAppXml stores the parsed configuration in App.appConfig and, on success, calls loadContent,
 * which rebuilds the tabs from that shared config. The refresh menu item records the current tab
 * in a static field and relaunches this activity, so the new instance restores that tab once
 * loading completes. Both tasks use the shared dialog field to show progress.
 */
package com.wellario.seattleclouds;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.wellario.feedback.FeedbackActivity;
import com.wellario.seattleclouds.mosaic.ImgMetadata;
import com.wellario.seattleclouds.mosaic.MosaicActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class MyAppTabActivity extends TabActivity {
    
	private TabHost tabHost;
	private final static String TAG="MyAppTabActivity";
	/**
	 * Static so it survives the relaunch done by syncContent; loadContent applies it once and then
	 * resets it to 0.
	 */
	private static int selectedTabIndex=0;
	/**
	 * Defaults to the username and app id joined by the file separator; in SeattleClouds mode an
	 * apprelfolder extra overrides it.
	 */
	public String appRelativePath=App.username+File.separator+App.appid;
	public ProgressDialog dialog;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        tabHost=getTabHost();
        tabHost.setFocusableInTouchMode(false);
        tabHost.setFocusable(false);
        // The placeholder tab gives the TabHost something to show while the configuration loads;
        // loadContent clears it away.
        TabHost.TabSpec spec=tabHost.newTabSpec("controls");
        spec.setIndicator("Loading, please wait ...", null);
        spec.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return new View(MyAppTabActivity.this);
			}
        });

        tabHost.addTab(spec);
        
        // check for params or read XML
        if (App.isSeattleClouds){
          // In this mode the launching intent is expected to carry extras, and only apprelfolder
          // is read from them.
          Intent sourceIntent=getIntent();
		  Bundle theBundle=sourceIntent.getExtras();
		  if (theBundle.containsKey("apprelfolder"))
		    this.appRelativePath=theBundle.getString("apprelfolder");
        }
        // The download path also ends by parsing app.xml, so both branches reach loadContent on
        // success.
        if (App.isSeattleClouds || !App.syncDisabled){
          DownloadContentTask dct=new DownloadContentTask();
          dct.execute("myapplications/"+this.appRelativePath);
        }else {
          ParseAppXml pax=new ParseAppXml();
          pax.execute();        	
        }        
    } 
    
	/**
	 * Must run on the UI thread after App.appConfig is set. For each N from 1 to 4 it looks up the
	 * page tabN.html and chooses the tab activity by page type. A mosaic page passes its images,
	 * and a feedback page passes its fields and form settings. Any other type, or a missing page,
	 * opens tabN.html in a web view. The icon and label come from the props tabNicon and tabNtext,
	 * and any exception ends the rebuild and is only logged.
	 */
	public void loadContent()
	  {
	  try{
		MyAppConfig config=App.appConfig;
        tabHost=getTabHost();
        tabHost.setCurrentTab(0);
        // The host stays hidden while tabs are cleared and re-added, and is shown again only after
        // the last tab is in place.
        tabHost.setVisibility(View.GONE);
        tabHost.setFocusableInTouchMode(true);
		// clear previous content
		tabHost.clearAllTabs();
		// add new tabs 
	    for (int i=1; i <= 4; i++){
	        Intent intent;
	        Page apage=config.getPages().get("tab"+i+".html");
	        if (apage!=null && apage.getPagetype().equalsIgnoreCase("mosaic")){
	          intent=new Intent().setClass(this, MosaicActivity.class);
	          intent.putParcelableArrayListExtra("mosaicimages", (ArrayList<ImgMetadata>)apage.mosaicImages);
	        }else if (apage!=null && apage.getPagetype().equalsIgnoreCase("feedback")){
	          intent=new Intent(this, FeedbackActivity.class);
	          intent.putParcelableArrayListExtra("feedbackfields", (ArrayList<Field>)apage.fields);
	          intent.putExtra("headerimage", apage.getHeaderimage());
	          intent.putExtra("pageid", apage.getPageid());
	          intent.putExtra("sendtoaddress", apage.getSendtoaddress());
	          intent.putExtra("submitbutton", apage.getSubmitbutton());
	          intent.putExtra("confirmmessage", apage.getConfirmmessage());
	        }else{
	          intent=new Intent().setClass(this, WebViewActivity.class);
	          intent.putExtra("url", ((App)getApplication()).getAppFileURL("tab"+i+".html"));
	        }
	        InputStream is=null;
	        Drawable tabIcon = null;
	        try {
	        	// A failure to read the icon is logged, and the tab is then added without one.
	        	is=((App)getApplication()).getAppFileStream(config.getProps().get("tab"+i+"icon"));
	        	tabIcon=Drawable.createFromStream(is, "tab"+i+"icon");
	        }catch (IOException e){
	        	Log.e(TAG,"loadContent: "+e.toString(),e);
	        }finally{
	        	if (is!=null) is.close();
	        }
	        
	        TabHost.TabSpec spec=tabHost.newTabSpec("tab"+i+".html")
	              .setIndicator(config.getProps().get("tab"+i+"text"), tabIcon)
	              .setContent(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	        tabHost.addTab(spec);
	    }
	    // Restores the tab chosen before a refresh, then resets the index so that a normal launch
	    // opens the first tab.
	    tabHost.setCurrentTab(MyAppTabActivity.selectedTabIndex);
	    MyAppTabActivity.selectedTabIndex=0;
	    tabHost.setFocusableInTouchMode(true);
	    tabHost.setFocusable(true);
	    tabHost.setVisibility(View.VISIBLE);
	  }catch(Exception e){
		Log.e(TAG,"loadContent: "+e.toString(),e);
	  }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean shouldDisplay = false;
		// Returning false keeps the menu hidden, so the refresh item exists only when sync is
		// enabled.
		if(App.syncDisabled){
			shouldDisplay = false;
		}else{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.sync, menu);
			shouldDisplay = true;
		}
		return shouldDisplay;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.refresh:
	        	// Saved before the relaunch so the rebuilt activity reopens this tab.
	        	MyAppTabActivity.selectedTabIndex=tabHost.getCurrentTab();
	        	syncContent();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Relaunches this activity with the current relative folder; the menu is offered only when
	 * sync is enabled, so the new instance's onCreate always takes the download path.
	 */
	private void syncContent(){
		if (App.isSeattleClouds){
          Intent intent=new Intent(this,MyAppTabActivity.class);
          intent.putExtra("apprelfolder", this.appRelativePath);
          startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}else{
          Intent intent=new Intent(this,MyAppTabActivity.class);
          intent.putExtra("apprelfolder", this.appRelativePath);
          startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));			
		}
	}
    
    /**
     * Parses app.xml from the app's files off the UI thread and reports the outcome as a string:
     * COMPLETE! on success, otherwise the exception text, which onPostExecute shows as a toast.
     */
    protected class ParseAppXml extends AsyncTask <String,Integer,String>{
    	
    	private final static String TAG="MyAppTabActivity.ParseAppXml";
    	private final static String appXmlFileName="app.xml";
    	
      @Override
      protected String doInBackground(String... params) {
      	  try{	    	    
      	    // start parsing XML file
      		MyAppConfigHandler handler=new MyAppConfigHandler();
		    InputStream is=null;
		    try{
		      // Any failure while opening or parsing is wrapped so that the outer catch turns it
		      // into the returned message; the stream is closed either way.
		      is=((App)getApplication()).getAppFileStream(appXmlFileName);
		      Xml.parse(is, Xml.Encoding.UTF_8, handler);
		    }catch (Exception e){
		      throw new RuntimeException(e);
		    }finally{
		      if (is!=null) is.close();
		    }
	  
		    // retrieve application configuration object
		    App.appConfig=handler.getConfig();
      	  }catch(Exception e){
      		Log.e(TAG,"doInBackground: "+e.toString());
      		return e.toString();
      	  }    
    		
          // This exact string is the success signal that onPostExecute compares against.
          return "COMPLETE!";
      }
      
      @Override
      protected void onPreExecute() {
              dialog=new ProgressDialog(MyAppTabActivity.this);
              dialog.setMessage("Configuring...");
              dialog.setCancelable(true);
              dialog.show();
              super.onPreExecute();
      }
      
      @Override
      protected void onProgressUpdate(Integer... values) {
              super.onProgressUpdate(values);
      }
 
      @Override
      protected void onCancelled() {
              super.onCancelled();
              dialog.dismiss();
      }
    
      @Override
      protected void onPostExecute(String result) {
          super.onPostExecute(result);
          // loadContent runs before the dialog is dismissed; an error result is shown as a long
          // toast instead.
          if (result.equals("COMPLETE!")) loadContent();
          else Toast.makeText(MyAppTabActivity.this, result, Toast.LENGTH_LONG).show();
          dialog.dismiss();
      }   	
    	
    }

    /**
     * Syncs the app's files from the server into internal storage before app.xml is parsed. It
     * keeps a serialized map from file id to server datetime in files.dic. A listed file is
     * downloaded only when it is missing locally, has no recorded datetime, or its datetime
     * differs. Errors are logged and the task still reports COMPLETE!, so onPostExecute always
     * goes on to parse whatever app.xml is on disk.
     */
    public class DownloadContentTask extends AsyncTask <String,Integer,String>{
    	
    	private final static String TAG="MyAppTabActivity.DownloadContentTask";
    	private final static String fileListFile="files.dic";
    	/**
    	 * Set from a file start tag and used at that element's end tag, so the attributes of the
    	 * file element being closed drive the download.
    	 */
    	private String currentId="";
    	private String currentDateTime="";
    	/**
    	 * Read from the total element's nr attribute; it is the divisor for progress, so it must
    	 * be read before the first file end tag.
    	 */
    	private Integer totalnr=0;
    	private Integer progressnr=0;
    	private HashMap<String, String> filesdic=new HashMap<String, String>();

        // params[0] is "myapplications/<username>/<appid>"
        @Override
        protected String doInBackground(String... params) {
          try{       	    	  
            // With the path format described above, src[1] is the username and src[2] the app id;
            // the two directories are created one level at a time under getFilesDir.
            String[] src=params[0].split("/");
          	// use android.content.Context.getFilesDir 
              StringBuilder destinationPathBuilder = new StringBuilder(getFilesDir().getAbsolutePath()+"/"+src[1]);
              File scDir = new File(destinationPathBuilder.toString());
              if(!scDir.exists()){
            	  scDir.mkdir();
              }
              destinationPathBuilder.append("/" + src[2]);
              File scDir1 = new File(destinationPathBuilder.toString());
              if(!scDir1.exists()){
            	  scDir1.mkdir();
              }
              // The trailing separator lets file ids be appended directly.
              String destinationPath=destinationPathBuilder.append("/").toString();
          	  String sourcePath="http://apps.example/"+params[0]+"/";
          	  
          	  // download and parse xml file containing all files for the application
          	  
          	  // get existing list of files
          	  
          	  if ((new File(destinationPath+fileListFile)).exists()){
        		FileInputStream fin=new FileInputStream (destinationPath+fileListFile);
        	    ObjectInputStream stream=new ObjectInputStream(fin);
        	    try{
        	      // A missing or unreadable dictionary leaves the map empty, so every file already
        	      // on disk is downloaded again.
        	      filesdic=(HashMap<String, String>) stream.readObject();
        	    }catch (Exception e){        	    	
				}finally{
				  stream.close();
				}
          	  }
          	  if (filesdic==null) filesdic=new HashMap<String, String>();

          	  URL filesURL=new URL("http://apps.example/getfilelist.ashx?username="+src[1]+"&appid="+src[2]+"&uuid=");
          	  XmlPullParser parser=Xml.newPullParser();
          	  InputStream filesStream=null;
          	  FileOutputStream fos=null;
          	  try{
          	    // The stream reference is kept so the finally block can close it; a null encoding
          	    // lets the parser detect the encoding itself.
          	    parser.setInput(filesStream=filesURL.openStream(), null);

          	    int eventType=parser.getEventType();
          	    boolean done=false;
          	    while (eventType!=XmlPullParser.END_DOCUMENT && !done){
          	    	String name;
          	    	switch (eventType){
          	    	  case XmlPullParser.START_TAG:
          	    	    name=parser.getName();
          	    	    if (name.equalsIgnoreCase("file")){
          	    	    	// remember file id and datetime for checking
          	    	    	this.currentId=parser.getAttributeValue(null, "id");
          	    	    	this.currentDateTime=parser.getAttributeValue(null, "datetime");
          	    	    }else if (name.equalsIgnoreCase("total")){
          	    	    	this.totalnr=Integer.parseInt(parser.getAttributeValue(null, "nr"));
          	    	    }else if (name.equalsIgnoreCase("mustexit")){
          	    	    	// no action taken
          	    	    }
          	    	    break;
          	    	  case XmlPullParser.END_TAG:
          	    	    name=parser.getName();
          	    	    if (name.equalsIgnoreCase("file")){
          	    	    	// Ids that resolve outside the destination folder are skipped and not
          	    	    	// recorded, but they still count toward progress.
          	    	    	if (isInsideFolder(destinationPath, currentId)){
          	    	    	// get file
          	    	    	String theSrc=sourcePath+currentId;
          	    	    	String theDest=destinationPath+currentId;
          	    	    	// check if file exists
          	    	    	if (((new File(destinationPath+currentId)).exists())){
          	    	    	  // check creation date
          	    	    	  String oldDateTime=filesdic.get(currentId);
          	    	    	  // An existing file is replaced when the dictionary has no datetime
          	    	    	  // for it or when the datetimes differ, compared ignoring case.
          	    	    	  if (oldDateTime==null) ((App)getApplication()).saveRemoteFileToLocalDir(theSrc, theDest);
          	    	    	  else if (!oldDateTime.equalsIgnoreCase(currentDateTime)) 
          	    	    		  ((App)getApplication()).saveRemoteFileToLocalDir(theSrc, theDest);
          	    	    	}else{
          	    	    	  ((App)getApplication()).saveRemoteFileToLocalDir(theSrc, theDest);
          	    	    	}
          	    	    	// record file creation datetime
          	    	    	filesdic.put(currentId, this.currentDateTime);
          	    	    	}else{
          	    	    	  Log.e(TAG,"doInBackground: file id outside app folder: "+currentId);
          	    	    	}
          	    	    	this.progressnr++;
          	    	    	// Percent done in integer arithmetic: the 3rd of 12 files gives
          	    	    	// 3*100/12 = 25.
          	    	    	publishProgress(this.progressnr*100/this.totalnr);
          	    	    }
          	    	    break;
          	    	}
          	    	eventType=parser.next();
          	    }
          	    // save files dictionary for checking modifications next time
      		    fos=new FileOutputStream (destinationPath+fileListFile);
      		    // Written only after the whole list is processed, so an interrupted sync leaves
      		    // the previous dictionary in place.
      		    ObjectOutputStream out=new ObjectOutputStream(fos);
      		    out.writeObject(filesdic);
      		    out.close();
              }catch(Exception e){
            	// Wrapped so the outer catch logs it; the finally block still closes the network
            	// and file streams.
            	throw new RuntimeException(e);
          	  }finally{
          	    if (filesStream!=null) filesStream.close();
          	    if (fos!=null) fos.close();
          	  }
          	  
          }catch(Exception e){
        	Log.e(TAG,"doInBackground" + e.toString());
          }
          return "COMPLETE!";
        }
        
        /**
         * Resolves both paths canonically, so .. segments and symbolic links are followed before
         * the comparison. For folder /f/u/a/, the id img/x.png gives /f/u/a/img/x.png and passes,
         * while ../b.png gives /f/u/b.png and fails. Requiring a separator after the base also
         * rejects a sibling folder such as /f/u/ab.
         */
        private boolean isInsideFolder(String folder, String fileId) throws IOException {
            if (fileId==null) return false;
            String base=new File(folder).getCanonicalPath();
            String target=new File(folder, fileId).getCanonicalPath();
            return target.startsWith(base+File.separator);
        }

        @Override
        protected void onPreExecute() {
                dialog=new ProgressDialog(MyAppTabActivity.this);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setMessage("Loading...");
                dialog.setCancelable(true);
                dialog.show();
                super.onPreExecute();
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // Receives the percentage computed in doInBackground and sets the horizontal bar
                // to it.
                dialog.setProgress(values[0]);
        }
   
        @Override
        protected void onCancelled() {
                super.onCancelled();
                dialog.dismiss();
        }
      
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Parsing starts whether or not the sync succeeded.
            dialog.dismiss();
            // start processing app.xml
            ParseAppXml pax=new ParseAppXml();
            pax.execute();
        }
    }
    
}
