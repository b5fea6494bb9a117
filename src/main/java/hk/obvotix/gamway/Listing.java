/*
 * Collects a property listing from a form screen, checks that the required boxes are filled, and
 * posts every field to a server script as a multipart request while a progress dialog shows how
 * far the upload has gone. onChangeLocale inflates the layout and binds the view fields.
 * sendOnClick validates those fields and starts a fresh uploadTask. The task calls getdata on its
 * worker thread to copy URL-encoded values into the shared string fields, then builds the request
 * from them. A reply whose first line is the expected success token closes the screen with
 * RESULT_OK; any other reply shows a retry message.
 */
package hk.obvotix.gamway;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class Listing extends ABActivity {
    /**
     * Set to this activity in onChangeLocale, and used by uploadTask to build its dialogs and to
     * finish the screen, so the task needs onChangeLocale to have run first.
     */
    private Activity activity;
    /**
     * Encoded copies of the form values, filled by getdata and read by doInBackground as multipart
     * part bodies; they stay after a send and are overwritten by the next getdata call.
     */
    String stringName = "", stringTel = "", stringFax = "", stringEmail = "", stringAddress = "", stringLstype = "", stringRegion = "", stringPropaddress = "",
            stringBuilding = "", stringBlock = "", stringFloor = "", stringUnit = "", stringSize = "",
            stringPrice = "", stringBedrooms = "", stringBathrooms = "", stringRemarks = "";
    /**
     * Bound in onChangeLocale; getdata dereferences every one of them, so they must be set before
     * any upload starts.
     */
    EditText editTextName, editTextTel, editTextFax, editTextEmail, editTextAddress,
            editTextPropaddress, editTextBuilding, editTextBlock, editTextFloor, editTextUnit,
            editTextSize, editTextPrice, editTextRemarks;
    /**
     * Read by selected position, not by item text, so the label mappings in getdata depend on the
     * item order in the layout.
     */
    Spinner spinnerLstype, spinnerRegion, spinnerBedrooms, spinnerBathrooms;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Rebuilds the whole screen: it replaces the content view, so any text already typed is lost
     * and the fields point at the new views afterwards.
     */
    public void onChangeLocale() {
        super.onChangeLocale();
        // Must come before the findViewById calls below, which would otherwise look up views in a
        // layout that is not yet set.
        setContentView(R.layout.listing);
        TopBar.add(this, "Listing", getResources().getString(R.string.Listing));
        activity = this;
        // Keeps the soft keyboard closed when the form first appears, even though the first
        // focusable view is a text box.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        editTextName = findViewById(R.id.editTextName);
        editTextTel = findViewById(R.id.editTextTel);
        editTextFax = findViewById(R.id.editTextFax);
        editTextEmail = findViewById(R.id.editTextEmail);
        editTextAddress = findViewById(R.id.editTextAddress);
        spinnerRegion = findViewById(R.id.spinnerRegion);
        spinnerLstype = findViewById(R.id.spinnerLstype);
        editTextPropaddress = findViewById(R.id.editTextPropaddress);
        editTextBuilding = findViewById(R.id.editTextBuilding);
        editTextBlock = findViewById(R.id.editTextBlock);
        editTextFloor = findViewById(R.id.editTextFloor);
        editTextUnit = findViewById(R.id.editTextUnit);
        editTextSize = findViewById(R.id.editTextSize);
        editTextPrice = findViewById(R.id.editTextPrice);
        spinnerBedrooms = findViewById(R.id.spinnerBedrooms);
        spinnerBathrooms = findViewById(R.id.spinnerBathrooms);
        editTextRemarks = findViewById(R.id.editTextRemarks);

        TextView mustInputLabel = findViewById(R.id.mustinput);
        TextView addressLabel = findViewById(R.id.address);
        TextView propertyNameLabel = findViewById(R.id.propertyname);
        TextView saleableLabel = findViewById(R.id.saleable);
        TextView nameLabel = findViewById(R.id.name);
        TextView phoneLabel = findViewById(R.id.phone);
        TextView priceLabel = findViewById(R.id.price);

        // Html.fromHtml lets these string resources carry markup, for example to style the labels
        // of boxes that must be filled in.
        mustInputLabel.setText(Html.fromHtml(getResources().getString(R.string.Must_Input)));
        addressLabel.setText(Html.fromHtml(getResources().getString(R.string.Listing_Address)));
        propertyNameLabel.setText(Html.fromHtml(getResources().getString(R.string.Listing_Property_Name)));
        saleableLabel.setText(Html.fromHtml(getResources().getString(R.string.Listing_Saleable)));
        nameLabel.setText(Html.fromHtml(getResources().getString(R.string.Listing_Name)));
        phoneLabel.setText(Html.fromHtml(getResources().getString(R.string.Listing_Tel)));
        priceLabel.setText(Html.fromHtml(getResources().getString(R.string.Listing_Price)));
    }


    /**
     * Validates six required boxes and either reports the first empty one or starts the upload,
     * which then reads all fields through getdata.
     */
    public void sendOnClick(View v) {
        // These locals shadow the fields of the same names and only feed the emptiness checks
        // below; the upload itself reads the fields.
        EditText editTextPropaddress = findViewById(R.id.editTextPropaddress);
        EditText editTextBuilding = findViewById(R.id.editTextBuilding);
        EditText editTextSize = findViewById(R.id.editTextSize);
        EditText editTextPrice = findViewById(R.id.editTextPrice);
        EditText editTextName = findViewById(R.id.editTextName);
        EditText editTextTel = findViewById(R.id.editTextTel);

        String stringPA = editTextPropaddress.getText().toString();
        String stringBName = editTextBuilding.getText().toString();
        String stringArea = editTextSize.getText().toString();
        String stringPrice = editTextPrice.getText().toString();
        String stringName = editTextName.getText().toString();
        String stringTel = editTextTel.getText().toString();
        String strmsg = "";
        // Checks run in form order and stop at the first empty box, so with both address and price
        // empty only the address message appears. Whitespace-only input counts as filled, because
        // only the length is tested.
        if (stringPA.length() == 0) {
            strmsg = getResources().getString(R.string.Listing_Msg_Address);
        } else if (stringBName.length() == 0) {
            strmsg = getResources().getString(R.string.Listing_Msg_Bname);
        } else if (stringArea.length() == 0) {
            strmsg = getResources().getString(R.string.Listing_Msg_Area);
        } else if (stringPrice.length() == 0) {
            strmsg = getResources().getString(R.string.Listing_Msg_Price);
        } else if (stringName.length() == 0) {
            strmsg = getResources().getString(R.string.Listing_Msg_Name);
        } else if (stringTel.length() == 0) {
            strmsg = getResources().getString(R.string.Listing_Msg_Tel);
        }

        // A non-empty message means a required box was empty: the user sees a dialog and nothing
        // is sent.
        if (strmsg.length() > 0) {
            AlertDialog.Builder build = new AlertDialog.Builder(this);
            build.setTitle(getResources().getString(R.string.Listing));
            build.setMessage(strmsg);
            build.setPositiveButton("OK", null);
            build.show();
        } else {
            // A new task is created on each tap because an AsyncTask instance can be executed only
            // once.
            new uploadTask().execute();
        }
    }

    //轉成utf-8 傳

    public void getdata() {
        // Each value is URL-encoded before it goes into the multipart body, so the server receives
        // percent-encoded text. For example, "Flat A" becomes "Flat+A". An empty box is sent as "",
        // whatever an earlier send in this activity stored.
        stringName = stringTel = stringFax = stringEmail = stringAddress = stringPropaddress = stringBuilding = stringBlock
                = stringFloor = stringUnit = stringSize = stringPrice = stringRemarks = "";
        // Each text box follows the same pattern: when the box has text, its URL-encoded form
        // replaces the "" set above. If encoding throws, the field stays "".
        String input = editTextName.getText().toString();
        if (input.length() > 0) {
            try {
                stringName = URLEncoder.encode(input, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        input = editTextTel.getText().toString();
        if (input.length() > 0) {
            try {
                stringTel = URLEncoder.encode(input, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        input = editTextFax.getText().toString();
        if (input.length() > 0) {
            try {
                stringFax = URLEncoder.encode(input, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        input = editTextEmail.getText().toString();
        if (input.length() > 0) {
            try {
                stringEmail = URLEncoder.encode(input, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        input = editTextAddress.getText().toString();
        if (input.length() > 0) {
            try {
                stringAddress = URLEncoder.encode(input, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Positions 0 to 2 map to fixed Chinese labels. Any other position, including none
        // selected, sends "--".
        switch (spinnerLstype.getSelectedItemPosition()) {
            case 0:
                stringLstype = "放售";
                break;
            case 1:
                stringLstype = "放租";
                break;
            case 2:
                stringLstype = "放售/放租";
                break;
            default:
                stringLstype = "--";
                break;
        }
        // Every branch of the switch assigns a non-empty label, so this encoding step always runs;
        // for example, each Chinese character becomes three percent-escaped bytes.
        if (stringLstype.length() > 0) {
            try {
                stringLstype = URLEncoder.encode(stringLstype, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        switch (spinnerRegion.getSelectedItemPosition()) {
            case 0:
                stringRegion = "香港島";
                break;
            case 1:
                stringRegion = "九龍";
                break;
            case 2:
                stringRegion = "新界";
                break;
            default:
                stringRegion = "--";
                break;
        }
        if (stringRegion.length() > 0) {
            try {
                stringRegion = URLEncoder.encode(stringRegion, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        input = editTextPropaddress.getText().toString();
        if (input.length() > 0) {
            try {
                stringPropaddress = URLEncoder.encode(input, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        input = editTextBuilding.getText().toString();
        if (input.length() > 0) {
            try {
                stringBuilding = URLEncoder.encode(input, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        input = editTextBlock.getText().toString();
        if (input.length() > 0) {
            try {
                stringBlock = URLEncoder.encode(input, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        input = editTextFloor.getText().toString();
        if (input.length() > 0) {
            try {
                stringFloor = URLEncoder.encode(input, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        input = editTextUnit.getText().toString();
        if (input.length() > 0) {
            try {
                stringUnit = URLEncoder.encode(input, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        input = editTextSize.getText().toString();
        if (input.length() > 0) {
            try {
                stringSize = URLEncoder.encode(input, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        input = editTextPrice.getText().toString();
        if (input.length() > 0) {
            try {
                stringPrice = URLEncoder.encode(input, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Position 0 and any position above 5 give "--". Positions 1 to 5 give the count followed
        // by a fixed Chinese suffix; for example, position 3 yields "3 間" before encoding.
        switch (spinnerBedrooms.getSelectedItemPosition()) {
            case 1:
                stringBedrooms = "1 間";
                break;
            case 2:
                stringBedrooms = "2 間";
                break;
            case 3:
                stringBedrooms = "3 間";
                break;
            case 4:
                stringBedrooms = "4 間";
                break;
            case 5:
                stringBedrooms = "5 間";
                break;
            default:
                stringBedrooms = "--";
                break;
        }
        if (stringBedrooms.length() > 0) {
            try {
                stringBedrooms = URLEncoder.encode(stringBedrooms, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Same mapping as bedrooms, applied to the bathrooms spinner.
        switch (spinnerBathrooms.getSelectedItemPosition()) {
            case 1:
                stringBathrooms = "1 間";
                break;
            case 2:
                stringBathrooms = "2 間";
                break;
            case 3:
                stringBathrooms = "3 間";
                break;
            case 4:
                stringBathrooms = "4 間";
                break;
            case 5:
                stringBathrooms = "5 間";
                break;
            default:
                stringBathrooms = "--";
                break;
        }
        if (stringBathrooms.length() > 0) {
            try {
                stringBathrooms = URLEncoder.encode(stringBathrooms, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        input = editTextRemarks.getText().toString();
        if (input.length() > 0) {
            try {
                stringRemarks = URLEncoder.encode(input, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Uploads the form: it shows a progress dialog on the UI thread, sends the multipart request
     * on a worker thread and reports the outcome in a dialog.
     */
    protected class uploadTask extends AsyncTask<HttpResponse, Integer, String> {
        /**
         * Byte length of the whole request body. The progress callback divides by it, so it is set
         * after all parts are added and before the request is sent.
         */
        long totalSize;
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, which blocks a second tap while a send is running;
            // onPostExecute dismisses it.
            pd = new ProgressDialog(activity);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage(Language.MyLocalizedString(activity, R.string.Listing_Msg_Sending));
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(HttpResponse... params) {
            try {
                HttpClient hc = new DefaultHttpClient();
                BasicHttpContext bc = new BasicHttpContext();

                // The agent directory comes from a string resource, so each build can post to its
                // own folder on the same host.
                HttpPost hp = new HttpPost("https://app.homes-portal.example/" + getResources().getString(R.string.app_agent_dir) + "/rss/listing.php");

                // Called here so the encoded fields are refreshed just before the parts are built
                // from them.
                getdata();
                CustomMultipartEntity mpe = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
                    @Override
                    public void transferred(long num) {
                        // Converts bytes written into a percentage; for example, 2048 of 8192
                        // bytes gives 0.25, times 100, giving 25.
                        publishProgress((int) ((num / (float) totalSize) * 100));
                    }
                });
                // The same timestamp string is hashed into cid and also sent as the ts part, so
                // both values in one request come from a single clock reading.
                String strTimeStamp = new SimpleDateFormat("yyyyMMddhhmmss", Locale.getDefault()).format(new Date());
                // The request id is an MD5 of the timestamp with a fixed suffix appended.
                String cid = Utils.md5(strTimeStamp + "YOUR_CID_SALT");
                mpe.addPart("cid", new StringBody(cid));

                // Part names are the keys the server script reads; each body is a value prepared
                // by getdata.
                mpe.addPart("propaddress", new StringBody(stringPropaddress));
                mpe.addPart("building", new StringBody(stringBuilding));
                mpe.addPart("block", new StringBody(stringBlock));
                mpe.addPart("floor", new StringBody(stringFloor));
                mpe.addPart("unit", new StringBody(stringUnit));
                mpe.addPart("region", new StringBody(stringRegion));
                mpe.addPart("lstype", new StringBody(stringLstype));
                mpe.addPart("size", new StringBody(stringSize));
                mpe.addPart("price", new StringBody(stringPrice));
                mpe.addPart("bedrooms", new StringBody(stringBedrooms));
                mpe.addPart("bathrooms", new StringBody(stringBathrooms));
                mpe.addPart("remarks", new StringBody(stringRemarks));
                mpe.addPart("name", new StringBody(stringName));
                mpe.addPart("tel", new StringBody(stringTel));
                mpe.addPart("fax", new StringBody(stringFax));
                mpe.addPart("email", new StringBody(stringEmail));
                mpe.addPart("address", new StringBody(stringAddress));
                mpe.addPart("ts", new StringBody(strTimeStamp));

                hp.setEntity(mpe);
                // Read only after setEntity and before execute, which is when the progress
                // callback begins to use it.
                totalSize = mpe.getContentLength();

                // Blocks this worker thread until the server replies.
                HttpResponse response = hc.execute(hp, bc);

                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8));
                // Only the first line of the reply body is returned; an empty body yields null.
                return reader.readLine();

            } catch (Exception e) {
                // Any failure while building, sending or reading the request maps to "Error",
                // which onPostExecute treats like any other non-success reply.
                return "Error";
            }

        }

        /**
         * Runs on the UI thread with the values passed to publishProgress; progress[0] is the
         * percentage from 0 to 100.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // updating progress bar value
            pd.setProgress(progress[0]);

        }

        @Override
        protected void onPostExecute(String result) {
            // The progress dialog is closed first, so it never stays on screen whatever happens
            // below.
            pd.dismiss();
            // Any exception while building or showing a result dialog is caught and ignored,
            // leaving the user with no dialog.
            try {
                // Success needs an exact match; null, "Error" and every other reply show the retry
                // message.
                if (result != null && result.equals("UPLOADCOMPLETE_200")) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(Language.MyLocalizedString(activity, R.string.Listing_Msg_SendSuccess));
                    builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.Complete), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialogInterface, final int i) {
                            final Intent data = new Intent();
                            // Tells the calling screen the listing was sent, then closes this one;
                            // this happens only when the user taps the button.
                            activity.setResult(RESULT_OK, data);
                            activity.finish();
                        }
                    });
                    builder.create().show();
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // The OK button has no listener, so the dialog just closes and the filled form
                    // stays on screen for another attempt.
                    builder.setMessage(Language.MyLocalizedString(activity, R.string.Upload_error_CM_Please_try_again_later_DT_DT_DT));
                    builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.OK), null);
                    builder.create().show();
                }
            } catch (Exception e) {
            }
        }

    }
}
