/*
 * Shows a photo chosen earlier, passed in by path through the launching intent, and uploads it as
 * a JPEG. onChangeLocale loads the layout, reads the intent extras and builds a scaled bitmap. The
 * upload button then starts ImageUploadTask, which reads that bitmap and the ref, webser and
 * imageFrom values held in fields. The task shows a progress dialog and posts the photo on a
 * background thread. Back on the UI thread, it turns the first line of the server's reply into a
 * dialog whose buttons set the activity result and finish it.
 */
package hk.obvotix.gamway;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class PropDetailUploadPhoto extends ABActivity {

	/**
	 * Kept so the inner task and its dialog listeners have a Context and can set this activity's
	 * result; assigned at the end of onChangeLocale.
	 */
	private Activity activity;
    private Bitmap bitmap;
    /**
     * Compared with UPLOAD_FROM_CAMERA after a successful upload to choose which follow-up
     * question to show.
     */
    private int pImageFrom;
    private String pImagePath, pRef, pWebser;
    private Uri imageUri;
	private final static int UPLOAD_FROM_CAMERA = 1;

    /**
     * Passed as the size argument to Utils.getThumbnail when the preview bitmap is built.
     */
    final int IMAGE_SIZE = 900;

    public PropDetailUploadPhoto()
    {
        // Stays null until onChangeLocale loads the thumbnail, so uploadOnClick does nothing
        // before then.
        bitmap = null;
    }
        
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onChangeLocale()
    {
        super.onChangeLocale();

        // The layout is set here rather than in onCreate, so every view lookup below and in the
        // task needs this method to have run first.
        setContentView(R.layout.propdetailuploadphoto);

        // getExtras is not checked for null, so the launching intent must carry imagePath,
        // imageFrom, ref and webser.
        Bundle extras = getIntent().getExtras();
        pImagePath = extras.getString("imagePath");
        pImageFrom = extras.getInt("imageFrom");
        pRef = extras.getString("ref");
        pWebser = extras.getString("webser");
        
        imageUri = Uri.parse(pImagePath);
        
        final ImageView imageView = findViewById(R.id.imageView);
  		// The same bitmap object is shown in the preview and later compressed for upload, so the
  		// image shown is the image sent.
  		bitmap = Utils.getThumbnail(this, imageUri,IMAGE_SIZE);
  		imageView.setImageBitmap(bitmap);

        activity = this;

    }
    
    public void uploadOnClick(View view)
	{
    	// With no thumbnail the button does nothing, rather than starting a task that would
    	// compress a null bitmap.
    	if(bitmap != null)
    	{
    		new ImageUploadTask().execute();
    	}
	}
    
    public void cancelOnClick(View view)
	{
    	// Returns RESULT_CANCELED with an empty intent, the same result the OK button gives after
    	// a successful upload.
    	setResult(RESULT_CANCELED, new Intent());
		finish();
	}
    
    @Override
    public void onDestroy()
    {
        // Frees the bitmap's pixel memory and clears the field so nothing later uses the recycled
        // bitmap.
        if(bitmap != null)
        {
            bitmap.recycle();
            bitmap = null;
        }
        super.onDestroy();
    }
    
    /**
     * execute() is called with no arguments, so params is empty. The String result is the first
     * line of the server reply, or "Error" on any exception.
     */
    protected class ImageUploadTask extends AsyncTask<HttpResponse, Integer, String>
    {
        ProgressDialog pd;
        
        /**
         * Content length of the multipart body, set just before the request runs so the progress
         * listener can turn bytes written into a percentage.
         */
        long totalSize;
                 
        @Override
        protected void onPreExecute()
        {
            pd = new ProgressDialog(activity);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage(Language.MyLocalizedString(activity, R.string.Uploading_Photo_DT_DT_DT));
            // Not cancellable, so the user cannot dismiss it and use the screen while the request
            // is in flight.
            pd.setCancelable(false);
            pd.show();
        }
        
        @Override
        protected String doInBackground(HttpResponse... params)
        {
        	try
        	{
        		String op;
        		
        		// The toggle picks the op sent to the server: checked gives upload_view, unchecked
        		// gives upload_unit.
        		ToggleButton buttonView = findViewById(R.id.buttonUnitView);
  		        if(buttonView.isChecked())
  		        {
  		        	op="upload_view";
  		        }
  		        else
  		        {
  		        	op="upload_unit";
  		        }
  		        
        		// checksum of the request parameters, checked by the server
        		String cid = Utils.md5(pRef+pWebser+op+"UPLOAD_SALT_PLACEHOLDER");
        			        		    		
        		HttpClient httpClient = new DefaultHttpClient();
        		HttpContext localContext = new BasicHttpContext();
        		// ref, webser, op and cid travel in the query string, appended without encoding,
        		// while the photo goes in the body.
        		HttpPost request = new HttpPost("https://api.example/admin/app_property_uploadphoto.php?"
        											+"ref="+pRef+"&webser="+pWebser+"&op="+op+"&cid="+cid);
                
                CustomMultipartEntity entity = new CustomMultipartEntity(
                        new CustomMultipartEntity.ProgressListener()
                        {
                            @Override
                            public void transferred(long num) 
                            {
                                // Example: with totalSize 200,000 and 50,000 bytes written,
                                // 50000/200000f is 0.25, which gives 25.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        }
                );

                // JPEG-encode the photo
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality is 85 on a 0–100 scale, and the whole JPEG is held in memory as one byte
                // array.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                byte[] imgData = baos.toByteArray();
                
                entity.addPart("imgfile[]", new ByteArrayBody(imgData, "AndroidPhoto.jpg"));
                request.setEntity(entity);
                // Read after setEntity and before execute, so totalSize is already set when the
                // listener fires during the write.
                totalSize = entity.getContentLength();
                
                HttpResponse response = httpClient.execute(request, localContext);
                
                // Get the response from the server
                
                InputStream is = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                
                // Only the first line of the reply is returned, and onPostExecute compares it with
                // the success token.
                return reader.readLine();
        	}
        	catch(Exception e)
        	{
                // Any failure, whether network or reading, collapses to "Error", which
                // onPostExecute shows as the retry message.
                return "Error";
        	}
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            // progress[0] runs from 0 to 100, matching the dialog's default maximum of 100.
            pd.setProgress(progress[0]);
        }
        
        @Override
        protected void onPostExecute(String result)
        {
            // Dismissed before either result dialog appears so it never stays on top of them.
            pd.dismiss();
            try
            {
                // Success needs an exact match of the first reply line; anything else, including
                // null from an empty body, takes the error branch.
                if(result != null && result.equals("UPLOADCOMPLETE_200"))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(Language.MyLocalizedString(activity, R.string.Upload_Complete));
                    // Camera uploads ask about taking another photo, gallery uploads about
                    // choosing the next one.
                    if(pImageFrom == UPLOAD_FROM_CAMERA)
                    {
                    	builder.setMessage
                    	(Language.MyLocalizedString(activity, R.string.Take_photo_again_QM));
                    }
                    else
                    {
                    	builder.setMessage
                    	(Language.MyLocalizedString(activity, R.string.Choose_next_photo_QM));
                    }
                    builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.Complete), new DialogInterface.OnClickListener()
                				{
                					@Override
                					public void onClick(DialogInterface dialog, int which)
                					{
                						Intent intent = new Intent();
                        			
                						// Complete returns RESULT_OK, while the negative button
                						// below returns RESULT_CANCELED; both close the screen
                						// after a finished upload.
                						activity.setResult(RESULT_OK, intent);
                						activity.finish();
                					}});
                    builder.setNegativeButton(Language.MyLocalizedString(activity, R.string.OK), new DialogInterface.OnClickListener()
                				{
                					@Override
                					public void onClick(DialogInterface dialog, int which)
                					{
                						Intent intent = new Intent();
                			            
                						activity.setResult(RESULT_CANCELED, intent);
                						activity.finish();
                					}});
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else
                {
                    // On failure the activity stays open, so the user can press upload again.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage
                    (Language.MyLocalizedString(activity, R.string.Upload_error_CM_Please_try_again_later_DT_DT_DT));
                    builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.OK), null);
                    AlertDialog alert = builder.create();
                    alert.show();
                    
                }
                
            }
            catch(Exception e)
            {
            }
        }
            
    }
    
    
}
