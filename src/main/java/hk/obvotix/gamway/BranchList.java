/*
 * Lists branches fetched from a remote XML feed and opens BranchDetail for a tapped row. On each
 * locale change, the paging counter and the ten m-lists are reset and an InitTask downloads the
 * feed in the background. downloadXML parses each item into per-field d-arrays sized to the item
 * count, and appendRecord moves them into the index-aligned m-lists. onPostExecute then builds a
 * ListAdapter whose wrapped ArrayAdapter holds row indexes, and getView reads each row's fields
 * from the m-lists by position. lastCount carries the size of the latest download between these
 * steps; a failure leaves it at 0, so the no-record view appears.
 */
package hk.obvotix.gamway;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BranchList extends ABListActivity {

    /**
     * Static, and filled in InitTask.doInBackground. getView inflates real rows with it only after
     * onPostExecute has installed the adapter, so it is always set by then.
     */
    private static LayoutInflater inflater;
    private Activity activity;

    /**
     * Per-download arrays with one slot per feed item. downloadXML writes them and appendRecord
     * sets them back to null. A slot stays null when its item lacks that field.
     */
    private String[] dRef;
    private String[] dPhoto;
    private String[] dCname;
    private String[] dEname;
    private String[] dCaddress;
    private String[] dEaddress;
    private String[] dTel;
    private String[] dFax;
    private String[] dEmail;
    private String[] dMap;
    /**
     * Accumulated rows. All ten lists grow together in appendRecord, by one entry per item, so a
     * single position indexes the same branch in each of them.
     */
    ArrayList<String> mRef = new ArrayList<String>();
    ArrayList<String> mPhoto = new ArrayList<String>();
    ArrayList<String> mCname = new ArrayList<String>();
    ArrayList<String> mEname = new ArrayList<String>();
    ArrayList<String> mCaddress = new ArrayList<String>();
    ArrayList<String> mEaddress = new ArrayList<String>();
    ArrayList<String> mTel = new ArrayList<String>();
    ArrayList<String> mFax = new ArrayList<String>();
    ArrayList<String> mEmail = new ArrayList<String>();
    ArrayList<String> mMap = new ArrayList<String>();
    /**
     * recordStart counts the items appended so far. recordCount is the page size that
     * getPendingView compares lastCount to. lastCount holds the number of items in the latest
     * download and is 0 after a failure.
     */
    int recordStart = 0;
    final int recordCount = 20;
    int lastCount = 0;
    private final ImageDownloader imageDownloader = new ImageDownloader();
    InitTask initTask;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onChangeLocale() {
        super.onChangeLocale();

        setContentView(R.layout.branchlist);

        TopBar.add(this, "BranchList", Language.MyLocalizedString(this, R.string.Branch));

        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

        activity = this;
        // a language change loads the list again from its first page
        recordStart = 0;
        for (ArrayList<String> m : Arrays.asList(mRef, mPhoto, mCname, mEname, mCaddress, mEaddress, mTel, mFax, mEmail, mMap))
            m.clear();
        initTask = new InitTask();
        initTask.execute(this);
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter before the activity is torn down.
        setListAdapter(null);

        super.onDestroy();
    }

    /**
     * Fetches and parses the whole feed for the current language plus device info, fills the
     * d-arrays and sets lastCount to the number of item elements. On any exception, including
     * network and parse errors, it returns false and leaves lastCount at 0.
     */
    public boolean downloadXML(int start, int count) {
        // Reset first, so a failure partway through never leaves a count from an earlier download.
        lastCount = 0;

        boolean ret = false;
        try {
            URL url = new URL("https://app.agency-feed.example/" + getResources().getString(R.string.app_agent_dir) + "/rss/branch2v.php?lang=" + Language.getLang(this) + "&" + Utils.getDeviceInfoUrl(activity));
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc;
            // The stream is closed as soon as parsing ends, whether parsing succeeds or throws.
            try (InputStream in = url.openStream()) {
                doc = db.parse(new InputSource(in));
            }
            doc.getDocumentElement().normalize();

            NodeList nodeList = doc.getElementsByTagName("item");
            lastCount = nodeList.getLength();

            // The arrays are sized to the item count, so index i always matches the i-th item
            // element.
            dRef = new String[lastCount];
            dPhoto = new String[lastCount];
            dCname = new String[lastCount];
            dEname = new String[lastCount];
            dCaddress = new String[lastCount];
            dEaddress = new String[lastCount];
            dTel = new String[lastCount];
            dFax = new String[lastCount];
            dEmail = new String[lastCount];
            dMap = new String[lastCount];

            for(int i=0;i<lastCount;i++){
                Node fstNode = nodeList.item(i);
                NodeList childNodeList = fstNode.getChildNodes();

                // Child names are matched case-insensitively, unknown names are ignored, and a
                // repeated field overwrites the earlier value. Whitespace text nodes have no
                // children and are skipped. For example, an item holding ref "7" and tel " 123 "
                // gives dRef "7", dTel "123" and null for every other field.
                for(int j=0;j<childNodeList.getLength();j++) {
                    Node item = childNodeList.item(j);
                    String name = item.getNodeName();
                    if (!item.hasChildNodes()) continue; // an empty element is a field the feed left out
                    if(name.equalsIgnoreCase("ref")) {
                        dRef[i] = item.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("photo")) {
                        dPhoto[i] = item.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("cname")) {
                        dCname[i] = item.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("ename")) {
                        dEname[i] = item.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("caddress")) {
                        dCaddress[i] = item.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("eaddress")) {
                        dEaddress[i] = item.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("tel")) {
                        dTel[i] = item.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("fax")) {
                        dFax[i] = item.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("email")) {
                        dEmail[i] = item.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("map")) {
                        dMap[i] = item.getFirstChild().getNodeValue().trim();
                    }
                }
            }
            ret = true;
        } catch(Exception e){
            System.out.println("XML Pasing Excpetion = " + e);
            ret = false;
            lastCount = 0;
        }
        return ret;
    }

    /**
     * Moves the last download into the m-lists, turning each null slot into an empty string. This
     * way every list gains exactly lastCount entries, and getView can call length() on them
     * safely. It then advances recordStart and drops the arrays, so it must run only once per
     * download while lastCount is above 0.
     */
    public void appendRecord() {
        for(int i=0;i<lastCount;i++) {
            if (dRef[i] != null) {
                mRef.add(dRef[i]);
            } else {
                mRef.add("");
            }
            if (dCname[i] != null) {
                mCname.add(dCname[i]);
            } else {
                mCname.add("");
            }
            if (dEname[i] != null) {
                mEname.add(dEname[i]);
            } else {
                mEname.add("");
            }
            if (dPhoto[i] != null) {
                mPhoto.add(dPhoto[i]);
            } else {
                mPhoto.add("");
            }
            if (dCaddress[i] != null) {
                mCaddress.add(dCaddress[i]);
            } else {
                mCaddress.add("");
            }
            if (dEaddress[i] != null) {
                mEaddress.add(dEaddress[i]);
            } else {
                mEaddress.add("");
            }
            if (dTel[i] != null) {
                mTel.add(dTel[i]);
            } else {
                mTel.add("");
            }
            if (dFax[i] != null) {
                mFax.add(dFax[i]);
            } else {
                mFax.add("");
            }
            if (dEmail[i] != null) {
                mEmail.add(dEmail[i]);
            } else {
                mEmail.add("");
            }
            if (dMap[i] != null) {
                mMap.add(dMap[i]);
            } else {
                mMap.add("");
            }
        }
        // For example, a first download of 12 items moves recordStart from 0 to 12.
        recordStart += lastCount;

        dRef = null;
        dPhoto = null;
        dCname = null;
        dEname = null;
        dCaddress = null;
        dEaddress = null;
        dTel = null;
        dFax = null;
        dEmail = null;
        dMap = null;
    }

    /**
     * Wraps an ArrayAdapter of Integer row indexes. The integers only count rows; each row's text
     * comes from the m-lists by position.
     */
    class ListAdapter extends EndlessAdapter {

        ListAdapter(ArrayList<Integer> list) {
            super(new ArrayAdapter(BranchList.this,
                    R.layout.branchlistitem,
                    R.id.textName,
                    list));
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.branchlistitem, parent, false);

            row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
            if (lastCount == recordCount) row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            return (row);
        }

        @Override
        public View getView(int position, View convertView,ViewGroup parent) {
            View v;

            // Positions below the wrapped adapter's count are real branches. Any position past
            // them is left to the superclass, which supplies the pending row.
            if (position < getWrappedAdapter().getCount()) {

                // A recycled view already carries its ViewHolder in its tag, so the child lookups
                // happen only when a row is first inflated.
                if (convertView == null) {
                    v = inflater.inflate(R.layout.branchlistitem, parent, false);
                    ViewHolder temp = new ViewHolder();
                    temp.imagePhoto = v.findViewById(R.id.imagePhoto);
                    temp.textName = v.findViewById(R.id.textName);
                    temp.textTel = v.findViewById(R.id.textTel);
                    temp.textFax = v.findViewById(R.id.textFax);
                    v.setTag(temp);
                } else {
                    v = convertView;
                }
                ViewHolder holder = (ViewHolder) v.getTag();

                if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
                    holder.textName.setText(mEname.get(position));
                } else{
                    holder.textName.setText(mCname.get(position));
                }
                // The tel line always carries its label, even when the number is empty.
                holder.textTel.setText(getResources().getString(R.string.Tel__CO) + " " + mTel.get(position));
                String fax = mFax.get(position);
                // The fax label is added only for a non-empty number, so a branch without a fax
                // shows a blank line. For example, "1234" becomes the Fax__CO label, a space and
                // "1234".
                if (fax.length() > 0) fax = getResources().getString(R.string.Fax__CO) + " " + fax;
                holder.textFax.setText(fax);
                // An empty photo URL gets the placeholder image, so a recycled row does not keep
                // the previous branch's photo when this branch has none.
                if (mPhoto.get(position).length() > 0) {
                    imageDownloader.download(mPhoto.get(position), holder.imagePhoto);
                } else {
                    holder.imagePhoto.setImageResource(R.drawable.placeholder);
                }

                if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
                    holder.textName.setText(mEname.get(position));
                } else{
                    holder.textName.setText(mCname.get(position));
                }
                holder.textTel.setText(getResources().getString(R.string.Tel__CO) + " " + mTel.get(position));
                holder.textFax.setText(fax);
            } else {
                v = super.getView(position, convertView, parent);
            }
            return (v);
        }

        @Override
        protected boolean cacheInBackground() {
            lastCount = 0;
            return(false);
        }

        @Override
        protected void appendCachedData() {
            if (lastCount > 0) {
                ArrayAdapter a = (ArrayAdapter) getWrappedAdapter();
                appendRecord();
                int x = a.getCount();
                for (int i=0;i<lastCount;i++) {
                    a.add(x+i);
                }
            }
        }

    }

    /**
     * Caches a row's child views in its tag, so getView skips findViewById on recycled rows.
     */
    public static class ViewHolder {
        ImageView imagePhoto;
        TextView textName;
        TextView textTel;
        TextView textFax;
    }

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

            // A failed download shows the connection dialog. lastCount is then 0, so the no-record
            // view below is shown as well.
            if (result.equals("XMLERROR")) {
                Dialog.connectionFailed(activity);
            }

            findViewById(R.id.layoutLoading).setVisibility(View.GONE);

            if (lastCount == 0) {
                findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
            } else {
                ListView listView = findViewById(android.R.id.list);
                listView.setVisibility(View.VISIBLE);

                //Init ArrayList & append record
                ArrayList<Integer> list = new ArrayList<Integer>();
                // The list gets indexes 0 to lastCount-1 right after appendRecord copies the rows,
                // so adapter positions line up with the m-lists.
                if (lastCount > 0) {
                    appendRecord();
                    for (int i=0;i<lastCount;i++)
                        list.add(i);
                }

                setListAdapter(new ListAdapter(list));

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Taps on the pending row past the loaded branches are ignored. The bundle
                        // keys match what BranchDetail reads, and a field the feed lacked is
                        // passed as an empty string rather than null.
                        if (position < mRef.size()) {
                            Intent intent = new Intent(BranchList.this, BranchDetail.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("ref", mRef.get(position));
                            bundle.putString("photo", mPhoto.get(position));
                            bundle.putString("cname", mCname.get(position));
                            bundle.putString("ename", mEname.get(position));
                            bundle.putString("caddress", mCaddress.get(position));
                            bundle.putString("eaddress", mEaddress.get(position));
                            bundle.putString("tel", mTel.get(position));
                            bundle.putString("fax", mFax.get(position));
                            bundle.putString("email", mEmail.get(position));
                            bundle.putString("map", mMap.get(position));
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                });
            }
        }

        @Override
        protected String doInBackground(Context... params) {
            // The inflater is fetched before downloading, so it is set before onPostExecute
            // installs the adapter that uses it. The returned string tells onPostExecute whether
            // to show the connection error.
            inflater = ( LayoutInflater )activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (!downloadXML(recordStart, recordCount)) return "XMLERROR";
            return "COMPLETE";
        }

    }

}
