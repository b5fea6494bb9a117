/*
 * Collects a buyer enquiry for one property, checks it, and posts it as multipart form fields.
 * onChangeLocale sets the layout, reads ref and webser from the intent, binds the input views, and
 * computes the fixed source values and the cid checksum once. sendOnClick checks the inputs,
 * URL-encodes the non-empty ones into the contact fields, and starts EnquiryUploadTask. That task
 * reads those shared fields on a background thread and reports the first line of the reply. A
 * success reply shows a dialog that returns RESULT_OK and closes the screen; any other reply
 * leaves the form open for another try.
 */
package hk.obvotix.gamway;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class PropEnquiry extends ABActivity
{
	private Activity activity;
	/**
	 * ref and webser come from the intent extras and stay null when the intent has none.
	 */
	private String pRef, pWebser, mobileno;
	CheckBox checkBoxContactView;
	EditText editTextContactName, editTextContactTel, editTextContactEmail, editTextContactMsg;
	/**
	 * sourceid and sourcetype are fixed in onChangeLocale; cid is their checksum together with ref
	 * and webser, and it is sent with every enquiry.
	 */
	String sourceid, sourcetype, cid;
	
	private static final int REQUEST_CODE_ASK_PERMISSIONS = 101;
	
	/**
	 * Values the task sends: sendOnClick fills them before starting the task, URL-encoded when
	 * non-empty.
	 */
	String contactName = "";
	String contactTel = "";
	String contactEmail = "";
	String contactView = "";
	String contactMsg = "";
	
	/**
	 * Raw text of each input, read again in the encoding step of sendOnClick.
	 */
	String stringName = "";
	String stringTel = "";
	String stringEmail = "";
	String stringMsg = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
	}
	@Override
    public void onChangeLocale()
	{
        super.onChangeLocale();

        setContentView(R.layout.propenquiry);
	    
	    // Adds the shared top bar with the localized Buyer Enquiry title.
	    TopBar.add(this, "PropEnquiry",
	    		Language.MyLocalizedString(this,R.string.Buyer_Enquiry));
	    activity = this;
	    
	    // Keeps the soft keyboard hidden when the form first appears, even though the form opens
	    // on text inputs.
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	    
	    Bundle extras = getIntent().getExtras();
	    // With no extras, pRef and pWebser stay null, and the string concatenation for cid then
	    // hashes the text "null" in their place.
	    if(extras != null)
	    {
	    	pRef = extras.getString("ref");
	    	pWebser = extras.getString("webser");
	    }

	    editTextContactName = findViewById(R.id.editTextContactName);
	    editTextContactEmail = findViewById(R.id.editTextContactEmail);
	    editTextContactTel = findViewById(R.id.editTextContactTel);
	    checkBoxContactView = findViewById(R.id.checkBoxContactView);
	    editTextContactMsg = findViewById(R.id.editTextContactMsg);
			    
	    // Fixed source identifiers sent with every enquiry and included in cid.
	    sourceid = "GP1";
	    sourcetype = "A";
	    // checksum of the request parameters, checked by the server
	    cid = Utils.md5(pRef+pWebser+sourceid+sourcetype+"ENQUIRY_SALT_PLACEHOLDER");
		
	}
	
	public void sendOnClick(View view)
    {
        // Checking builds at most one message: because the checks are chained with else-if, only
        // the first failing rule is reported.
        String errorMsg = "";
        
    	contactName = editTextContactName.getText().toString();
    	contactEmail = editTextContactEmail.getText().toString();
    	contactTel = editTextContactTel.getText().toString();
    	contactMsg = editTextContactMsg.getText().toString();
    	// Rules in order: a name is required, then a phone or an email, then a message unless the
    	// contact-view box is ticked. Example: name and email filled, message empty, box ticked
    	// passes all three.
    	if(contactName.length() == 0)
    	{
    		errorMsg += Language.MyLocalizedString(this,R.string.Please_enter_your_name);
    	}
    	else if(contactTel.length() == 0 && contactEmail.length() == 0)
    	{
    		errorMsg += Language.MyLocalizedString(this,R.string.Please_input_phone_or_email);
    	}
    	else if(contactMsg.length() == 0 && !checkBoxContactView.isChecked())
    	{
    		errorMsg += Language.MyLocalizedString(this,R.string.Please_input_message);
    	}
    	
        // Any message means the form stays as it is and no task starts.
        if(errorMsg.length() > 0)
        {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    builder.setTitle(Language.MyLocalizedString(this,R.string.Buyer_Enquiry));
    	    builder.setMessage(errorMsg);
    	    builder.setPositiveButton(Language.MyLocalizedString(this,R.string.OK), null);
    	    builder.show(); 
        }
    	else
    	{
			// Each non-empty field is read again and URL-encoded, so "Chan Tai Man" becomes
			// "Chan+Tai+Man"; empty fields keep the empty text read above.
			stringName = editTextContactName.getText().toString();
			if(stringName.length() > 0)
			{
				try {
					contactName = URLEncoder.encode(stringName, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			stringTel = editTextContactTel.getText().toString();
			if(stringTel.length() > 0)
			{
				try {
					contactTel = URLEncoder.encode(stringTel, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			stringEmail = editTextContactEmail.getText().toString();
			if(stringEmail.length() > 0)
			{
				try {
					contactEmail = URLEncoder.encode(stringEmail, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			// The checkbox is sent as "1" when ticked and "0" when not.
			if(checkBoxContactView.isChecked())
    	    {
				contactView = "1";
    	    }
    	    else
    	    {
    	    	contactView = "0";
    	    }

			stringMsg = editTextContactMsg.getText().toString();
			if(stringMsg.length() > 0)
			{
				try {
					contactMsg = URLEncoder.encode(stringMsg, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
        	// All contact fields are set before execute, so the background thread sees the values
        	// from this click.
        	new EnquiryUploadTask().execute();
    	}
    }
	
	/**
	 * Shows a progress dialog, sends one multipart POST, and returns the first reply line as the
	 * result; execute() passes no params.
	 */
	protected class EnquiryUploadTask extends AsyncTask<HttpResponse, Integer, String>
    {
        ProgressDialog pd;        
        /**
         * Set to the body length after all parts are added and before the request runs, so the
         * progress listener has a denominator.
         */
        long totalSize;
                 
        @Override
        protected void onPreExecute()
        {
            pd = new ProgressDialog(activity);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage(Language.MyLocalizedString(activity, R.string.Sending_the_message_DT_DT_DT));
            pd.setCancelable(false);
            pd.show();
        }
        
        @Override
        protected String doInBackground(HttpResponse... params)
        {
        	try
        	{
        		HttpClient httpClient = new DefaultHttpClient();
        		HttpContext localContext = new BasicHttpContext();
        		// All values go in the body as form parts; nothing is added to the query string.
        		HttpPost request = new HttpPost("https://api.example/admin/app_property_enquiry.php");
        		        		        	       
                CustomMultipartEntity entity = new CustomMultipartEntity(
                        new CustomMultipartEntity.ProgressListener()
                        {
                            @Override
                            public void transferred(long num) 
                            {
                                // Bytes written as a percentage of the body: for example, 3,000 of
                                // 12,000 gives 25.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        }
                );
                                
                // The part names are the keys the server reads. The contact values are already
                // URL-encoded, so they arrive percent-encoded inside the multipart body.
                entity.addPart("ref", new StringBody(pRef));
                entity.addPart("webser", new StringBody(pWebser));
                entity.addPart("sourceid", new StringBody(sourceid));
                entity.addPart("sourcetype", new StringBody(sourcetype));
                entity.addPart("cid", new StringBody(cid));
                entity.addPart("contactname", new StringBody(contactName));
                entity.addPart("contacttel", new StringBody(contactTel));
                entity.addPart("contactemail", new StringBody(contactEmail));
                entity.addPart("contactview", new StringBody(contactView));
                entity.addPart("contactmsg", new StringBody(contactMsg));
                
                request.setEntity(entity);
                totalSize = entity.getContentLength();
                
                HttpResponse response = httpClient.execute(request, localContext);
                
                // Get the response from the server
                
                InputStream is = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                
                // Only the first reply line is used; onPostExecute compares it with the success
                // token.
                return reader.readLine();
        	}
        	catch(Exception e)
        	{
                // Any exception, including a failed connection, becomes "Error" and shows the
                // retry dialog.
                return "Error";
        	}
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            pd.setProgress(progress[0]);
        }
        
        @Override
        protected void onPostExecute(String result)
        {
            pd.dismiss();
            
            try
            {
                // Success needs an exact match of the first reply line; a null from an empty body
                // falls to the error branch.
                if(result != null && result.equals("UPLOADCOMPLETE_200"))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(Language.MyLocalizedString(activity, R.string.Your_enquiry_have_been_sent_EM));
                    builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.Complete), new DialogInterface.OnClickListener()
                				{
                					@Override
                					public void onClick(DialogInterface dialog, int which)
                					{
                						Intent intent = new Intent();
                        			
                						// The only button after success returns RESULT_OK and
                						// closes the form.
                						activity.setResult(RESULT_OK, intent);
                						activity.finish();
                					}});
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else
                {
                    // On failure the form stays open with its text intact, ready to send again.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(Language.MyLocalizedString(activity, R.string.Upload_error_CM_Please_try_again_later_DT_DT_DT));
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

	private static final String[] REQUIRED_SDK_PERMISSIONS = new String[]{
			"android.permission.GET_ACCOUNTS",
			"android.permission.READ_PHONE_STATE"};
}
