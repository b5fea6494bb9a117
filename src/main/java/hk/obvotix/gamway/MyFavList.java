/*
 * Shows the user's saved favourite properties as a paged list that grows as it scrolls. onResume
 * calls reloadActivity, which reads the stored favourites string and starts InitTask. InitTask's
 * background step fetches the first page of an XML feed through downloadXML into per-field arrays,
 * and onPostExecute turns them into PropListData rows via appendRecord and installs ListAdapter.
 * Later pages come from ListAdapter's cacheInBackground and appendCachedData, which repeat the
 * same download-then-append pair. recordStart, lastCount and the field arrays are shared state
 * that each download writes and the next append reads, so every appendRecord must follow a
 * successful downloadXML for the same page.
 */
package hk.obvotix.gamway;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MyFavList extends ABActivity {

    /**
     * Static, so every instance shares it; InitTask assigns it in its background step before any
     * adapter exists, and ListAdapter.getView relies on it being set.
     */
    private static LayoutInflater inflater;

    InitTask initTask;
    /**
     * One PropListData per row, where list position equals index; the wrapped ArrayAdapter's count
     * is kept equal to this list's size.
     */
    ArrayList<PropListData> dataModels;
    /**
     * Placeholder integers 0..n-1 for the first page; the wrapped adapter supplies only a row
     * count, while row content comes from dataModels.
     */
    ArrayList<Integer> items;
    /**
     * Set by getView to the row being bound; because it is a field rather than a local, it holds
     * whichever row was drawn last.
     */
    PropListData dataItems;

    /**
     * Parallel arrays for one downloaded page, where index i holds the i-th result element; a
     * field that is absent or empty in the feed stays null.
     */
    private String[] dRef, dThumbnail, dAddress, dGross, dSaleable, dPrice, dFloor, dRent, dUpdate, dCestate, dGreenform, dHosprice;
    private Activity activity;

    /**
     * Offset sent as start= for the next page and equal to the number of rows appended so far,
     * e.g. 0, then 20 after one full page, then 27 if the next page has 7.
     */
    int recordStart = 0;
    /**
     * Page size sent as count=; a page that returns exactly this many is taken to mean more rows
     * may follow.
     */
    final int recordCount = 20;
    /**
     * Number of results in the latest download, 0 after a failure or when nothing was fetched; it
     * bounds appendRecord's loop and decides which view is shown.
     */
    int lastCount = 0;
    ListAdapter lvadapter;
    /**
     * Feed filter built by InitTask from favoriteList; cacheInBackground reuses it for every later
     * page.
     */
    private String queryString;

    View proplistlayout, viewNoRecord;
    ListView proplistview;

    private final ImageDownloader imageDownloader = new ImageDownloader();

    /**
     * Raw favourites string read from preferences; when it is empty, InitTask skips the network
     * entirely.
     */
    String favoriteList = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onChangeLocale() {

        super.onChangeLocale();
        // All view lookups happen here, so proplistview, proplistlayout and viewNoRecord stay null
        // until this method has run; reloadActivity and onDestroy use them.
        setContentView(R.layout.myfavlist);

        TopBar.add(this, "MyFavList", getResources().getString(R.string.Nav_Myfav));

        proplistview = findViewById(android.R.id.list);
        proplistlayout = findViewById(R.id.layoutList);
        viewNoRecord = findViewById(R.id.layoutNoRecord);

        activity = this;
        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
        // dataModels is created here rather than at its declaration, so the clear in
        // reloadActivity needs this method to have run first.
        dataModels = new ArrayList<>();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume makes favourites that were changed on another screen appear
        // when the user returns.
        reloadActivity();
    }

    /**
     * reloadActivity
     */
    private void reloadActivity() {

        // The loading view replaces the list until InitTask's onPostExecute chooses between the
        // list and the no-record view.
        findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        proplistlayout.setVisibility(View.GONE);

        // Starting from an empty model list and offset 0 keeps list positions aligned with
        // dataModels indices after a reload.
        dataModels.clear();
        recordStart = 0;
        // Reset so an empty favourites list shows the no-record view
        lastCount = 0;

        // Read fresh on every reload; its content goes unchanged into the feed query as the myfav
        // parameter.
        favoriteList = myFavUtility.getStringFromPreferences(this, "", myFavUtility.KEY);

        initTask = new InitTask();
        initTask.execute(activity);

    }

    @Override
    public void onDestroy() {
        // The adapter is an inner class that holds this activity, so detaching it drops the list's
        // reference to it.
        proplistview.setAdapter(null);
        super.onDestroy();
    }

    /**
     * Fetches one page and unpacks it into the d* arrays, returning true on success. lastCount is
     * zeroed first, so a failure anywhere leaves it 0, which callers read as no rows; on success
     * it equals the number of result elements, e.g. 20 for a full page.
     */
    public boolean downloadXML(int recordStart, int recordCount) {

        boolean correct = false;

        lastCount = 0;

        try {

            URL url;
            // English selects a separate endpoint and sends no lang parameter, while every other
            // locale uses the shared endpoint with lang set. The agent code, device info and
            // queryString (which begins with "&") are appended, then start and count come from the
            // arguments.
            if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
                url = new URL("https://app.listings.example/agent/rss/property_search2v_en.php?os=android&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + queryString + "&start=" + recordStart + "&count=" + recordCount);
            } else {
                url = new URL("https://app.listings.example/agent/rss/property_search2v.php?lang=" + Language.getLang(activity) + "&os=android&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + queryString + "&start=" + recordStart + "&count=" + recordCount);
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document;
            // try-with-resources closes the stream once parsing ends, including when parse throws.
            try (InputStream in = url.openStream()) {
                InputSource is = new InputSource(in);

                /* Straight into the XML */
                document = db.parse(is);
            }
            // Normalising merges adjacent text nodes, so getFirstChild below returns a field's
            // whole text rather than a fragment.
            document.getDocumentElement().normalize();
            NodeList nodeList = document.getElementsByTagName("result");

            final int numNodes = nodeList.getLength();
            lastCount = numNodes;

            /* Identify the different data nodes */

            dRef = new String[numNodes];
            // Fresh arrays are made for each page, sized to the result count, so their indices
            // match nodeList positions.
            dThumbnail = new String[numNodes];
            dAddress = new String[numNodes];
            dGross = new String[numNodes];
            dSaleable = new String[numNodes];
            dPrice = new String[numNodes];
            dFloor = new String[numNodes];
            dRent = new String[numNodes];
            dUpdate = new String[numNodes];
            dCestate = new String[numNodes];
            dGreenform = new String[numNodes];
            dHosprice = new String[numNodes];

            Node nodeRoot, nodeChildren;
            NodeList childrenNodeList;
            String nodeName, nodeVal = "";

            for (int i = 0; i < numNodes; i++) {

                nodeRoot = nodeList.item(i);
                childrenNodeList = nodeRoot.getChildNodes();

                for (int j = 0; j < childrenNodeList.getLength(); j++) {

                    nodeChildren = childrenNodeList.item(j);
                    nodeName = nodeChildren.getNodeName();
                    // Whitespace text nodes between elements have no children either, so this
                    // check also skips formatting text before any name is matched.
                    if (!nodeChildren.hasChildNodes()) continue; // an empty element is a field the feed left out


                    // Names are compared case-insensitively; a child whose name matches no branch
                    // is ignored, leaving that index null.
                    if (nodeName.equalsIgnoreCase("ref")) {

                        // Only the first child's text is taken, and it is trimmed, so " 12/F " is
                        // stored as "12/F".
                        nodeVal = nodeChildren.getFirstChild().getNodeValue().trim();
                        dRef[i] = nodeVal;

                    } else if (nodeName.equalsIgnoreCase("thumbnail")) {

                        nodeVal = nodeChildren.getFirstChild().getNodeValue().trim();
                        dThumbnail[i] = nodeVal;

                    } else if (nodeName.equalsIgnoreCase("address")) {

                        nodeVal = nodeChildren.getFirstChild().getNodeValue().trim();
                        dAddress[i] = nodeVal;

                    } else if (nodeName.equalsIgnoreCase("gross")) {

                        nodeVal = nodeChildren.getFirstChild().getNodeValue().trim();
                        dGross[i] = nodeVal;

                    } else if (nodeName.equalsIgnoreCase("saleable")) {

                        nodeVal = nodeChildren.getFirstChild().getNodeValue().trim();
                        dSaleable[i] = nodeVal;

                    } else if (nodeName.equalsIgnoreCase("price")) {

                        nodeVal = nodeChildren.getFirstChild().getNodeValue().trim();
                        dPrice[i] = nodeVal;

                    } else if (nodeName.equalsIgnoreCase("floor")) {

                        nodeVal = nodeChildren.getFirstChild().getNodeValue().trim();
                        dFloor[i] = nodeVal;

                    } else if (nodeName.equalsIgnoreCase("rent")) {

                        nodeVal = nodeChildren.getFirstChild().getNodeValue().trim();
                        dRent[i] = nodeVal;

                    } else if (nodeName.equalsIgnoreCase("update")) {

                        nodeVal = nodeChildren.getFirstChild().getNodeValue().trim();
                        dUpdate[i] = nodeVal;

                    } else if (nodeName.equalsIgnoreCase("stockno")) {

                        // IGNORED

                    } else if (nodeName.equalsIgnoreCase("cestate")) {

                        nodeVal = nodeChildren.getFirstChild().getNodeValue().trim();
                        dCestate[i] = nodeVal;

                    } else if (nodeName.equalsIgnoreCase("greenform")) {

                        nodeVal = nodeChildren.getFirstChild().getNodeValue().trim();
                        dGreenform[i] = nodeVal;

                    } else if (nodeName.equalsIgnoreCase("hosprice")) {

                        nodeVal = nodeChildren.getFirstChild().getNodeValue().trim();
                        dHosprice[i] = nodeVal;

                    }
                }

            }

            correct = true;


        } catch (Exception e) {

            System.out.println("XML Pasing Excpetion = " + e);
            correct = false;
            // Any exception from the URL, network or parser lands here; lastCount is reset because
            // it may already have been set to numNodes before the failure.
            lastCount = 0;

        }

        return correct;

    }


    /**
     * appendRecord
     */
    public void appendRecord() {

        // Turns the page just downloaded into PropListData rows appended after the existing ones,
        // then advances recordStart. lastCount is read but never changed, so callers can still use
        // the page size afterwards.
        try {

            for (int i = 0; i < lastCount; i++) {
                // The two empty strings fill PropListData's remaining text arguments, and activity
                // is passed last.
                dataModels.add(new PropListData(dRef[i], dThumbnail[i], dAddress[i], dGross[i], dSaleable[i], dPrice[i], dFloor[i], dRent[i], dUpdate[i], dCestate[i], dGreenform[i], dHosprice[i], "", "", activity));
            }

            // For example, recordStart 20 and a 7-row page give 27, the start of the next request.
            recordStart += lastCount;

            // Null all data
            dRef = null;
            // The page arrays are released here; the next downloadXML allocates new ones before
            // appendRecord runs again.
            dThumbnail = null;
            dAddress = null;
            dGross = null;
            dSaleable = null;
            dPrice = null;
            dFloor = null;
            dRent = null;
            dUpdate = null;
            dCestate = null;
            dGreenform = null;
            dHosprice = null;

        } catch (Exception e) {
            // Failures are only logged and not rethrown, so the caller carries on as if the append
            // had succeeded.
            Log.d("error: ", e.toString());
        }

    }

    /**
     * clearAll
     *
     * @param view
     */
    public void clearAll(View view) {

        // Removes every stored favourite, then switches to the no-record view directly without
        // calling reloadActivity.
        myFavUtility.clearAllStringInPreferences(MyFavList.this);

        findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
        proplistlayout.setVisibility(View.GONE);

    }

    /**
     * setListAdapter
     */
    public void setListAdapter() {

        // Wraps the first page's placeholder list; this must run after appendRecord so that
        // dataModels already holds one model per item.
        lvadapter = new ListAdapter(items);
        proplistview.setAdapter(lvadapter);

        proplistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions at or past dataModels.size() belong to the pending row at the end,
                // which has no model to open.
                if (position < dataModels.size()) {

                    Intent intent = new Intent(MyFavList.this, PropDetail.class);
                    Bundle bundle = new Bundle();
                    // PropDetail receives the property's ref and cestate as string extras.
                    bundle.putString("ref", dataModels.get(position).getRef());
                    bundle.putString("cestate", dataModels.get(position).getCestate());
                    intent.putExtras(bundle);
                    startActivity(intent);

                }
            }
        });
    }


    /**
     * Rows within the wrapped adapter's count are drawn from dataModels, and any later position is
     * passed to super.getView. cacheInBackground and appendCachedData fetch and add the next page.
     */
    class ListAdapter extends EndlessAdapter {
        ListAdapter(ArrayList<Integer> list) {
            super(new ArrayAdapter<>(MyFavList.this, R.layout.myfavlist, R.id.textAddress, list));
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.myfavlistitem, parent, false);
            view.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
            // A full page of 20 suggests more rows may exist, so the loading view is shown; after
            // a short page, e.g. 7 rows, the pending row stays blank.
            if (lastCount == recordCount) {
                view.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            }
            return view;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {

            View row = convertView;
            ViewHolder holder;

            if (pos < getWrappedAdapter().getCount()) {

                // pos indexes dataModels directly, which works because appendCachedData grows the
                // wrapped adapter by exactly the rows that appendRecord added.
                dataItems = dataModels.get(pos);

                if (convertView == null) {

                    // Uses the static inflater set in InitTask's background step.
                    row = inflater.inflate(R.layout.myfavlistitem, parent, false);

                    // Storing the child views in a ViewHolder tag lets recycled rows skip the
                    // findViewById calls.
                    holder = new ViewHolder();
                    holder.imageThumbnail = row.findViewById(R.id.imageThumbnail);
                    holder.textAddress = row.findViewById(R.id.textAddress);
                    holder.textGross = row.findViewById(R.id.textGross);
                    holder.textSaleable = row.findViewById(R.id.textSaleable);
                    holder.textPrice = row.findViewById(R.id.textPrice);
                    holder.textFloor = row.findViewById(R.id.textFloor);
                    holder.textRent = row.findViewById(R.id.textRent);
                    holder.textUpdate = row.findViewById(R.id.textUpdate);
                    holder.tableRowArea = row.findViewById(R.id.tableRowArea);
                    holder.textHosprice = row.findViewById(R.id.textHosprice);
                    holder.iconMyfav = row.findViewById(R.id.icon_myfav);
                    row.setTag(holder);

                } else {

                    holder = (ViewHolder) row.getTag();
                }

                holder.textAddress.setText(dataItems.getAddress());
                holder.textGross.setText(dataItems.getGross());
                holder.textSaleable.setText(dataItems.getSaleable());
                holder.textPrice.setText(dataItems.getPrice());
                holder.textRent.setText(dataItems.getRent());
                holder.textUpdate.setText(dataItems.getUpdate());
                holder.textFloor.setText(dataItems.getFloor());

                // The price and hosprice views collapse when their text is empty, so a listing
                // without them leaves no blank line.
                if (dataItems.getPrice().length() > 0) {
                    holder.textPrice.setText(dataItems.getPrice());
                    holder.textPrice.setVisibility(View.VISIBLE);
                } else {
                    holder.textPrice.setVisibility(View.GONE);
                }

                if (dataItems.getHosprice().length() > 0) {
                    holder.textHosprice.setText(dataItems.getHosprice());
                    holder.textHosprice.setVisibility(View.VISIBLE);
                } else {
                    holder.textHosprice.setVisibility(View.GONE);
                }

                if (dataItems.getRent().length() > 0) {

                    holder.textRent.setText(dataItems.getRent());
                    holder.textRent.setVisibility(View.VISIBLE);

                }

                // A non-empty thumbnail address goes to imageDownloader together with the target
                // view, and an empty one shows the bundled placeholder.
                if (!dataItems.getThumbnail().equals("")) {

                    imageDownloader.download(dataItems.getThumbnail(), holder.imageThumbnail);

                } else {

                    holder.imageThumbnail.setImageResource(R.drawable.placeholder);
                    holder.imageThumbnail.setVisibility(View.VISIBLE);
                }

                // The listener is rebound on every bind, so it always uses this row's pos; a true
                // result from addFavoriteItem restarts the whole screen at page one through
                // reloadActivity.
                holder.iconMyfav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (myFavUtility.addFavoriteItem(activity, dataModels.get(pos).getRef())) {

                            reloadActivity();

                        }
                    }
                });


                // A greenform of "Y", in any case, switches the price to a separate colour; both
                // branches set a colour, so a recycled row never keeps the previous one.
                if (dataItems.getGreenform().equalsIgnoreCase("Y")) {

                    holder.textPrice.setTextColor(ContextCompat.getColor(activity, R.color.gfPriceTextColor));

                } else {
                    holder.textPrice.setTextColor(ContextCompat.getColor(activity, R.color.priceTextColor));
                }


            } else {
                // Positions past the wrapped count are left to EndlessAdapter, which supplies the
                // pending row.
                row = super.getView(pos, convertView, parent);
            }

            return row;
        }

        @Override
        protected boolean cacheInBackground() {

            // Uses the same queryString as the first page; the boolean result can be ignored
            // because lastCount already reports both failure and an empty page as 0.
            downloadXML(recordStart, recordCount);     // Retrieve and cache the rest of the pile

            // Reports whether the page had any rows.
            return lastCount > 0;

        }

        @SuppressWarnings("unchecked")
        @Override
        protected void appendCachedData() {

            if (lastCount > 0) {

                ArrayAdapter<Integer> a = (ArrayAdapter<Integer>) getWrappedAdapter();

                // appendRecord adds to dataModels, not to a, so off still reads the old count;
                // e.g. 20 existing rows and a 7-row page add entries 20..26 to both, keeping them
                // aligned.
                appendRecord();

                int off = a.getCount();

                for (int i = 0; i < lastCount; i++) {
                    a.add(i + off);
                }

            }

        }
    }


    protected class InitTask extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {

            // Setup LayoutInflater
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // When no favourites are saved, no request is made and the result is still COMPLETE,
            // so no error dialog appears.
            if (favoriteList.equals("")) {

                return "COMPLETE";

            } else {

                // The favourites string is sent unchanged as the myfav filter and kept for later
                // pages.
                queryString = "&myfav=" + favoriteList;

                // A failed download becomes XMLERROR, which onPostExecute turns into the
                // connection-failed dialog.
                if (!downloadXML(recordStart, recordCount)) {

                    return "XMLERROR";

                }

                return "COMPLETE";

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The dialog does not stop the view switch below; a failed download leaves lastCount
            // at 0, so the no-record view appears after the dialog.
            if (result.equals("XMLERROR")) {

                Dialog.connectionFailed(activity);

            }

            activity.findViewById(R.id.layoutLoading).setVisibility(View.GONE);

            // lastCount is the first page's size and appendRecord leaves it unchanged, so the loop
            // below makes one placeholder per appended model, e.g. 0..19 for a full page.
            if (lastCount > 0) {

                viewNoRecord.setVisibility(View.GONE);
                proplistlayout.setVisibility(View.VISIBLE);

                // Append Record
                appendRecord();

                // Create Integer array list for list adapter
                items = new ArrayList<>();

                for (int x = 0; x < lastCount; x++) {
                    items.add(x);
                }

                // Set list adapter
                setListAdapter();

            } else {

                viewNoRecord.setVisibility(View.VISIBLE);
                proplistlayout.setVisibility(View.GONE);

            }


        }
    }


    /**
     * Holds the child views of one list row; getView stores it as the row's tag.
     */
    public static class ViewHolder {
        ImageView imageThumbnail;
        TextView textAddress;
        TextView textGross;
        TextView textSaleable;
        TextView textPrice;
        TextView textFloor;
        TextView textRent;
        TextView textUpdate;
        TextView textHosprice;
        View tableRowArea;
        ImageView iconMyfav;
    }

}
