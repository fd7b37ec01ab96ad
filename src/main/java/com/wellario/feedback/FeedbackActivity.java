/*
 * Shows a feedback form built from a list of field descriptions passed in the launching intent,
 * and posts the user's answers to a form-handling web endpoint. onCreate adds one PickerView row
 * per known field type, followed by a submit button. Date and time rows open dialogs, location
 * rows start MapsActivity, and image and camera rows start the gallery or the camera. targetPV
 * records which row a started activity belongs to, so that onActivityResult can write the result
 * back into that row. submitFeedback walks the rows in order, uploads any chosen images, and sends
 * every value as one URL-encoded POST.
 */
package com.wellario.feedback;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.Field;
import com.wellario.seattleclouds.R;
import com.wellario.utils.asyncrequester.Requester;
import com.wellario.utils.asyncrequester.ResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackActivity extends Activity implements ResponseListener {
	private static final String TAG = "FeedbackActivity";
	
	/**
	 * Field descriptions from the "feedbackfields" extra, in display order; each one becomes at
	 * most one row.
	 */
	private ArrayList<Field> theFields;
	
	private String imgFileName;
	private String pageId;
	private String sendToAddress;
	private String submitbuttontext;
	private String confirmationmessage;
		
	/**
	 * The form container; the submit row is always its last child, and submitFeedback reads values
	 * back from its children.
	 */
	private LinearLayout ll;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult tells results apart only by
	 * these.
	 */
	static final int SELECT_LOCATION = 1300;
	static final int SELECT_IMAGE = 1301;
	static final int SELECT_CAMERA = 1302;
	
	/**
	 * Source kinds for decodeBitmapFromUri: CONTENT opens the uri through the content resolver,
	 * FILE opens uri.getPath() as a plain file.
	 */
	static final int CONTENT = 1801;
	static final int FILE = 1802;
	/**
	 * Target size in pixels for the longer side of preview images; see decodeBitmapFromUri.
	 */
	static final int IMAGE_MAX_SIZE = 220;
	
	/**
	 * The row whose picker, map or camera is currently open; it is set just before each
	 * startActivityForResult call.
	 */
	private PickerView targetPV;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		 
		if(extras!= null)
		{
			theFields = extras.getParcelableArrayList("feedbackfields");
			imgFileName = extras.getString("headerimage");
			pageId = extras.getString("pageid");
			sendToAddress = extras.getString("sendtoaddress");
			submitbuttontext = extras.getString("submitbutton");
			confirmationmessage = extras.getString("confirmmessage");
		}
		
		setContentView(R.layout.feedback);
		
		ImageView iv = (ImageView) findViewById(R.id.feedbackLogo);
		
		Drawable headerImg = null;
		
		// If the header stream fails to open or decode, headerImg stays null and the layout's own
		// logo is left in place.
		InputStream is = null;
		try {
			is = ((App)(this.getApplication())).getAppFileStream(imgFileName);
			headerImg = Drawable.createFromStream(is, imgFileName);
		} catch (IOException e) {
			Log.e(TAG, "onCreate: ", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}	
		
		if (headerImg != null)
			iv.setImageDrawable(headerImg);
		
		ll = (LinearLayout)findViewById(R.id.feedbackLL);
		
		// A field whose fieldType matches none of the branches gets no row, so it is never shown
		// or submitted.
		for (Field f:theFields)
		{
			if (f.fieldType.equalsIgnoreCase("date"))
			{
				// The third argument is the row type code that submitFeedback branches on: 0 date,
				// 1 time, 2 location, 3 image, 4 camera, 5 text, 6 email.
				final PickerView datePV = new PickerView(this, f, 0);
				datePV.field = f;
				
				datePV.btn .setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DatePickerDialog dpd = new DatePickerDialog(FeedbackActivity.this, datePV.mDateSetListener, datePV.mYear, datePV.mMonth, datePV.mDay);
						dpd.setOwnerActivity(FeedbackActivity.this);
						dpd.show();
					}
				});
				
				ll.addView(datePV);
			}
			else if (f.fieldType.equalsIgnoreCase("time"))
			{
				final PickerView timePV = new PickerView(this, f, 1);
				timePV.field = f;
				
				timePV.btn .setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TimePickerDialog dpd = new TimePickerDialog(FeedbackActivity.this, timePV.mTimeSetListener, timePV.mHour, timePV.mMinute, true);
						dpd.setOwnerActivity(FeedbackActivity.this);
						dpd.show();
					}
				});
				
				ll.addView(timePV);
			}
			else if (f.fieldType.equalsIgnoreCase("location"))
			{
				final PickerView locationPV = new PickerView(this, f, 2);
				locationPV.field = f;
				
				locationPV.btn .setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						targetPV = locationPV;
						Intent intent = new Intent(FeedbackActivity.this, MapsActivity.class);
						startActivityForResult(intent, SELECT_LOCATION);
					}
				});
				
				ll.addView(locationPV);
			}
			else if (f.fieldType.equalsIgnoreCase("text"))
			{
				PickerView textPV = new PickerView(this, f, 5);
				textPV.field = f;				
				ll.addView(textPV);
			}
			else if (f.fieldType.equalsIgnoreCase("email"))
			{
				PickerView emailPV = new PickerView(this, f, 6);
				emailPV.field = f;				
				ll.addView(emailPV);
			}
			else if (f.fieldType.equalsIgnoreCase("image"))
			{
				final PickerView imagePV = new PickerView(this, f, 3);
				imagePV.field = f;
				
				imagePV.btn .setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						targetPV = imagePV;
						Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(photoPickerIntent, SELECT_IMAGE);
					}
				});
				
				ll.addView(imagePV);
			}
			else if (f.fieldType.equalsIgnoreCase("camera"))
			{
				final PickerView cameraPV = new PickerView(this, f, 4);
				cameraPV.field = f;
								
				cameraPV.btn .setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						targetPV = cameraPV;
				
						// The camera writes the photo to a file named after the field id
						Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
						// The path is derived only from fieldId, so onActivityResult can rebuild
						// the same file when the camera returns.
						File photo = new File(Environment.getExternalStorageDirectory(),  cameraPV.field.fieldId + ".jpg");
						Uri photoUri = Uri.fromFile(photo);
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
						startActivityForResult(cameraIntent, SELECT_CAMERA);
					}
				});
				
				ll.addView(cameraPV);
			}
		}
		
		// The submit row is inflated with ll as parent so it gets ll's layout params, but it is
		// attached only after all field rows.
		LinearLayout submitLayout = (LinearLayout) getLayoutInflater().inflate( R.layout.feedbacksubmitbutton, ll, false );
		Button submitBtn = (Button)submitLayout.findViewById(R.id.submitBtn);
		submitBtn.setText(submitbuttontext);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				submitFeedback();
			}
		});
		
		ll.addView(submitLayout);
		
		// the field that a picker, the map or the camera was started for, kept when the form is recreated
		if (savedInstanceState != null && savedInstanceState.containsKey("targetpv"))
			targetPV = (PickerView) ll.getChildAt(savedInstanceState.getInt("targetpv"));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The position in ll is saved instead of the view itself, since views cannot go into a
		// Bundle.
		if (targetPV != null)
			outState.putInt("targetpv", ll.indexOfChild(targetPV));
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // Each branch acts only on RESULT_OK, so a cancelled picker leaves the row unchanged.
	    if (requestCode == SELECT_IMAGE)
	    {
	    	if(resultCode == RESULT_OK){        
		        Uri selectedImage = data.getData();
		        Bitmap b = decodeBitmapFromUri(selectedImage, CONTENT);
		        targetPV.imgView.setImageBitmap(b);
		        // The uri is kept so that submitFeedback can read the full image bytes later; the
		        // ImageView only shows a downsampled preview.
		        targetPV.imageUri = selectedImage;
	    	}
	    }
	    else if (requestCode == SELECT_CAMERA)
	    {
	    	if(resultCode == RESULT_OK){
	    		// This rebuilds the same path the camera was told to write to, because
	    		// EXTRA_OUTPUT was set when the camera was started.
	    		File file = new File(Environment.getExternalStorageDirectory(),  targetPV.field.fieldId + ".jpg");
	    		
				Uri fileUri = Uri.fromFile(file);
				
				Bitmap b = decodeBitmapFromUri(fileUri, FILE);
				
				targetPV.imgView.setImageBitmap(b);
		        targetPV.imageUri = fileUri;
	    	}
	    }
	    else if (requestCode == SELECT_LOCATION)
	    {
	    	if(resultCode == RESULT_OK){
	    		
	    		// MapsActivity returns the address text under "data" and the coordinates in
	    		// decimal degrees.
	    		String address = data.getExtras().getString( "data" );
	    		
	    		targetPV.ev.setText(address);
	    		targetPV.latitude = data.getExtras().getDouble("latitude");
	    		targetPV.longitude = data.getExtras().getDouble( "longitude" );
	    		
	    	}
	    }
	}
	
	
	private void submitFeedback(){
					
		String postURLString = "http://forms.example/sendnativeform.ashx";
		
        // Fixed parameters that identify the recipient, user, app and page; the capacity of 4 is
        // only a starting size, since one pair per row is added after these.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("sendtoaddress", this.sendToAddress));
        nameValuePairs.add(new BasicNameValuePair("username", App.username)); 
        nameValuePairs.add(new BasicNameValuePair("appid", App.appid)); 
        nameValuePairs.add(new BasicNameValuePair("pageid", this.pageId));        
        
        String paramname = "";
        String paramvalue = "";
        
        try {
        	for (int i=0; i<ll.getChildCount(); i++)
    		{
        		// Exact class equality skips the submit row and any other non-PickerView child.
        		if (ll.getChildAt(i).getClass().equals(PickerView.class))
        		{
        			PickerView tempPV = (PickerView)ll.getChildAt(i);
        			paramname = "";
        			paramvalue = "";
        			// Validation stops at the first failing row: nothing is posted, but images of
        			// rows above it have already been uploaded.
        			if (!tempPV.requirementSatisfied())
        			{
        				Toast.makeText(this, tempPV.getRequirementMessage(), 10).show();
        				return;
        			}
        			// date, time, text and email fields send their text HTML-encoded
        			if (tempPV.type == 0 || tempPV.type == 1 
        					|| tempPV.type == 5 || tempPV.type == 6 )
	        		{
	    				paramname = tempPV.field.fieldLabel;
	    				paramvalue = TextUtils.htmlEncode(tempPV.ev.getText().toString());
	        		}
	        		else if (tempPV.type == 2)
	        		{
	        			paramname = tempPV.field.fieldLabel;
	        			// The value is the encoded address text followed by an HTML map link built
	        			// from the raw coordinates, for example "47.6,-122.3".
	        			paramvalue = TextUtils.htmlEncode(tempPV.ev.getText().toString())
	        						+ " <a href=\"http://maps.google.com/maps?q="
	        						+ tempPV.latitude + "," + tempPV.longitude + "\">VIEW MAP</a>";
	        		}
	        		else if (tempPV.type == 3 || tempPV.type == 4)
	        		{
	        			paramname = tempPV.field.fieldLabel;
	        			
	    	    		// A row with no chosen image still submits, using a default image tag.
	    	    		if (tempPV.imageUri == null)
	    	    		{
	    	    			paramvalue = "<img src=\"http://forms.example/formimages/default.png\">";
	    	    		}
	    	    		else
	    	    		{
	    	    			// Upload the image under a random id and link to it from the form
	    	    			String guid = UUID.randomUUID().toString();
	    	    			
	    	    			String postFormImageURLString = "http://forms.example/saveformimage.ashx?uuid=" + guid;
	    					
	    					paramvalue = "<a href=\"http://forms.example/formimages/" + guid 
	    							+ ".png\"><img src=\"http://forms.example/formimages/" + guid 
	    							+ ".png\" style='max-width:500px;height:auto;'></a>";

	    					InputStream is = getContentResolver().openInputStream(tempPV.imageUri);
	    
	    				    // The whole image is read into memory; readBytes leaves the stream
	    				    // open, so it is closed here.
	    				    ByteArrayEntity bae = 	new ByteArrayEntity(readBytes(is));
	    				    is.close();
	    						    
	    					HttpPost postMethod = new HttpPost(postFormImageURLString);
	    					postMethod.setEntity(bae);
	    					// The upload response is ignored, and the form POST below does not
	    					// wait on it here.
	    					Requester.sendRequest(postMethod, new ResponseListener() 
	    			        {
	    						@Override
	    						public void onResponseReceived(HttpResponse response) 
	    				    	{
	    				    	}
	    			        });
	    	    		}
	        			
	        		}
	        		
        			// The label plus ":" becomes the parameter name, so two rows with the same
        			// label produce two pairs with the same name.
        			nameValuePairs.add(new BasicNameValuePair( paramname + ":", paramvalue));
        		}
    		}

			HttpPost post = new HttpPost(postURLString);
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		
			Requester.sendRequest(post, this);    
	        
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}   
	}

	
	@Override
	public void onResponseReceived( HttpResponse response ) {
		
		// The confirmation is shown for any response, whatever its status.
		Toast t = Toast.makeText(this, confirmationmessage, 10);
		t.show();
	}
	
	
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1; the caller owns the stream and
	 * must close it.
	 */
	public byte[] readBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
		    byteBuffer.write(buffer, 0, len);
		}

		return byteBuffer.toByteArray();
		
	}
	
	
	/**
	 * Decodes a preview bitmap in two passes, because the first pass consumes the stream, so it is
	 * opened again. It returns null if opening or decoding fails.
	 */
	private Bitmap decodeBitmapFromUri(Uri uri, int type) {
		Bitmap b = null;
		try {
			
			BitmapFactory.Options o = new BitmapFactory.Options();
	        // This pass reads only the image dimensions into o, without allocating pixels.
	        o.inJustDecodeBounds = true;
	        
	        InputStream is;
	        if (type == CONTENT)
	        	BitmapFactory.decodeStream(is = getContentResolver().openInputStream(uri), null, o);
	        else
	        	BitmapFactory.decodeStream(is = new FileInputStream(new File(uri.getPath())), null, o);
	        is.close();
	        
	        // Downsample by a power of two so the image fits roughly within IMAGE_MAX_SIZE
	        int scale = 1;
	        if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
	            // The exponent is log2(max side / 220), rounded. For a 1000 px side, 220/1000 =
	            // 0.22 gives 2.18, which rounds to 2, so scale 4 and about 250 px. For 3000 px it
	            // gives 3.77, which rounds to 4, so scale 16 and about 187 px.
	            scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / 
	               (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	        }

	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        
	        if (type == CONTENT)
	        	b = BitmapFactory.decodeStream(is = getContentResolver().openInputStream(uri), null, o2);
	        else
	        	b = BitmapFactory.decodeStream(is = new FileInputStream(new File(uri.getPath())), null, o2);
	        is.close();
		} catch (Exception e) {
			Log.e(TAG, "decodeBitmapFromUri: " + e.toString());
		}
		
		return b;
	}

}
