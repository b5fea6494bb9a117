/*
 * Shows one branch's details from the extras of the launching Intent: names, addresses, phone,
 * fax, photo and map image. Each locale change rebuilds the layout and reads the extras again into
 * the p-fields. It then starts an InitTask whose background step does nothing, so its
 * onPostExecute fills the views on the UI thread from those fields. Tapping the phone row asks for
 * confirmation before call() checks the CALL_PHONE permission; if the permission is missing,
 * call() requests it and onRequestPermissionsResult runs call() again once it is granted. The
 * share button sends exportToText() through a chooser.
 */
package hk.obvotix.gamway;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

public class BranchDetail extends ABActivity {

    /**
     * Branch fields are copied from the extras of the same keys in onChangeLocale. They stay null
     * when the Intent carries no extras.
     */
    private String pPhoto;
    private String pCname;
    private String pEname;
    private String pCaddress;
    private String pEaddress;
    private String pTel;
    private String pFax;
    private String pMap;
    private Activity activity;
    InitTask initTask;
    private final ImageDownloader imageDownloader = new ImageDownloader();
    int lastCount = 0;

    /**
     * Request code passed to requestPermissions in call(). onRequestPermissionsResult matches it
     * to route the result back to call().
     */
    static final int REQUEST_PERMISSIONS_PHONE_CALL = 101;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onChangeLocale() {
        super.onChangeLocale();

        // The layout is set here and not in onCreate, so every locale change inflates fresh views
        // before InitTask fills them.
        setContentView(R.layout.branchdetail);

        TopBar.add(this, "BranchDetail", this.getResources().getString(R.string.Branch_Detail));

        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pPhoto = extras.getString("photo");
            pCname = extras.getString("cname");
            pEname = extras.getString("ename");
            pCaddress = extras.getString("caddress");
            pEaddress = extras.getString("eaddress");
            pTel = extras.getString("tel");
            pFax = extras.getString("fax");
            pMap = extras.getString("map");
        }

        // InitTask is started only after the extras are read, because its onPostExecute uses the
        // p-fields and activity.
        activity = this;
	    initTask = new InitTask();
        initTask.execute(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows text, or defaultText when text is empty. text must be non-null because its length is
     * read first. setDetailTextViewMultiLine and setDetailTextView below behave the same way for
     * their own views.
     */
    public void setHeaderTextView(int id, String text, String defaultText) {
        TextView textView = findViewById(id);
        if (text.length() == 0) {
            textView.setText(defaultText);
        } else {
            textView.setText(text);
        }
    }

    public void setDetailTextViewMultiLine(int id, String text, String defaultText) {
        TextView textView = findViewById(id);
        if (text.length() == 0) {
            textView.setText(defaultText);
        } else {
            textView.setText(text);
        }
    }

    public void setDetailTextView(int id, String text, String defaultText) {
        TextView textView = findViewById(id);
        if (text.length() == 0) {
            textView.setText(defaultText);
        } else {
            textView.setText(text);
        }
    }

    /**
     * Starts a direct call to pTel only when CALL_PHONE is already granted. Otherwise it just
     * requests the permission and returns, and the grant callback calls this method again. An
     * empty number starts nothing, and any exception from starting the call is ignored.
     */
    public void call() {
        String tel = pTel;
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CALL_PHONE}, REQUEST_PERMISSIONS_PHONE_CALL);
        } else {
            try {
                if (!"".equals(tel)) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + tel));
                    startActivity(intent);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the share text in the current locale's language: the name, then the address, tel and
     * fax, each after its localized label, with no newline after the fax. In English, for example:
     * pEname, newline, the Address_CO label plus pEaddress, newline, the Tel_CO label plus pTel,
     * newline, the Fax_CO label plus pFax.
     */
    public String exportToText() {
        String txt = "";

        if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
            txt += pEname + "\n";
            txt += getResources().getString(R.string.Address_CO) + pEaddress + "\n";
        } else{
            txt += pCname + "\n";
            txt += getResources().getString(R.string.Address_CO) + pCaddress + "\n";
        }

        txt += getResources().getString(R.string.Tel_CO) + pTel + "\n";
        txt += getResources().getString(R.string.Fax_CO) + pFax;

        return txt;
    }

    /**
     * Shares exportToText() as plain text with an empty subject, through a chooser titled with the
     * Share_via string.
     */
    public void shareOnClick(View v) {
        String strText = exportToText();

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "");
        share.putExtra(Intent.EXTRA_TEXT, strText);
        startActivity(Intent.createChooser(share, getResources().getString(R.string.Share_via)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_PHONE_CALL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission was just granted, so the call is tried again. A refusal or a
                    // cancelled request shows a toast instead.
                    call();
                } else {
                    Toast.makeText(BranchDetail.this, Language.MyLocalizedString(activity, R.string.Not_Use_Function), Toast.LENGTH_LONG).show();
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Has no background work. doInBackground returns at once, so the task only defers filling the
     * views to onPostExecute on the UI thread.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            //Photo
            if (pPhoto.length() > 0) {
                // Reached only when the photo URL is non-empty. An empty URL leaves the view with
                // the layout's own image.
                ImageView imagePhoto = findViewById(R.id.imagePhoto);
                if (pPhoto.length() > 0) {
                    imageDownloader.download(pPhoto, imagePhoto);
                } else {
                    imagePhoto.setImageResource(R.drawable.placeholder);
                }
            }

            // In English, the header and the textCaddress view show pEname and pEaddress, and
            // textEaddress shows pCaddress. Other locales put the c-fields first. An empty address
            // shows "--" and an empty name leaves the header blank.
            if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
                setHeaderTextView(R.id.textHeaderLine1, pEname, "");
                setDetailTextViewMultiLine(R.id.textCaddress, pEaddress, "--");
                setDetailTextViewMultiLine(R.id.textEaddress, pCaddress, "--");
            } else {
                setHeaderTextView(R.id.textHeaderLine1, pCname, "");
                setDetailTextViewMultiLine(R.id.textCaddress, pCaddress, "--");
                setDetailTextViewMultiLine(R.id.textEaddress, pEaddress, "--");
            }

            // An empty tel or fax shows "--".
            setDetailTextView(R.id.textTel, pTel, "--");
            setDetailTextView(R.id.textFax, pFax, "--");

            //Call
            findViewById(R.id.tablerowTel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Confirmation dialog titled with the Call string, a space, the locale's name
                    // and "?". Only the OK button, which is registered as the negative button,
                    // goes on to call(); Cancel just closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(BranchDetail.this);
                    if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
                        builder.setTitle(Language.MyLocalizedString(activity, R.string.Call) + " " + pEname + "?");
                    } else {
                        builder.setTitle(Language.MyLocalizedString(activity, R.string.Call) + " " + pCname + "?");
                    }
                    builder.setNegativeButton(Language.MyLocalizedString(activity, R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            call();
                        }
                    });
                    builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.Cancel), null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

            });

            // The map section stays hidden unless pMap is non-empty and is not the "--"
            // placeholder. When it is shown, the image is downloaded and layoutMap is made
            // visible.
            if (pMap.length() > 0 && !pMap.equals("--")) {
                ImageView imageMap = findViewById(R.id.imageMap);
                if (pMap.length() > 0) {
                    imageDownloader.download(pMap, imageMap);
                } else {
                    imageMap.setImageResource(R.drawable.placeholder);
                }
                findViewById(R.id.layoutMap).setVisibility(View.VISIBLE);
            }

            // The loading view is swapped for the detail view last, after every field has been
            // filled.
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);
        }

        /**
         * Returns "COMPLETE" without using the Context it is given.
         */
        @Override
        protected String doInBackground(Context... params) {
            return "COMPLETE";
        }

    }

}
