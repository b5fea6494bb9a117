/*
 * Shows a paged list of news headlines read from an XML feed and opens the selected story's link
 * in WebViewer. onChangeLocale resets paging and the collected lists, then InitTask downloads the
 * first page through downloadXML, and appendRecord copies its per-field arrays into the m* lists.
 * onPostExecute installs ListAdapter, whose cacheInBackground and appendCachedData repeat that
 * download-then-append pair for each later page. recordStart, lastCount and the d* arrays are
 * shared between each download and the append that follows it, so appendRecord must come right
 * after a successful downloadXML.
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
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NewsList extends ABListActivity {

    private Activity activity;
    /**
     * Field values of the latest page, indexed by result element position; fields that are absent
     * or empty stay null.
     */
    private String[] dSno;
    private String[] dNewsdate;
    private String[] dNewstitle;
    private String[] dLink;

    /**
     * Values collected across all loaded pages; the four lists are kept the same length, so one
     * index addresses the same story in each.
     */
    ArrayList<String> mSno = new ArrayList<>();
    ArrayList<String> mNewsdate = new ArrayList<>();
    ArrayList<String> mNewstitle = new ArrayList<>();
    ArrayList<String> mLink = new ArrayList<>();

    /**
     * Offset of the next page to request, equal to the number of stories appended so far, e.g. 20
     * after one full page.
     */
    int recordStart = 0;
    final int recordCount = 20;
    /**
     * Result count of the latest download, 0 after a failure; it bounds appendRecord and decides
     * between the list and the no-record view.
     */
    int lastCount = 0;
    /**
     * Set by InitTask's background step; getView depends on it.
     */
    private LayoutInflater inflater;

    InitTask initTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onChangeLocale() {

        super.onChangeLocale();
        setContentView(R.layout.newslist);

        TopBar.add(this, "NewsList", getResources().getString(R.string.Gamway_News));

        activity = this;
        // a language change loads the list again from its first page
        recordStart = 0;
        // Clearing all four lists restarts positions at 0, so they match the indices of the
        // adapter built after this download.
        for (ArrayList<String> m : Arrays.asList(mSno, mNewsdate, mNewstitle, mLink))
            m.clear();
        // Starts the first download; InitTask builds the adapter when it finishes.
        initTask = new InitTask();
        initTask.execute(this);

    }

    @Override
    public void onDestroy() {
        this.setListAdapter(null);
        super.onDestroy();
    }

    /**
     * Downloads one page and fills the d* arrays, returning false on any exception. lastCount is
     * zeroed first and set to the result count only after parsing, so a failure leaves it 0.
     */
    public boolean downloadXML(int recordStart, int recordCount) {

        int x;
        boolean correct = false;
        lastCount = 0;

        try {

            String lang = Language.getLang(this);

            // The address comes from feedUrl, using the current language and the requested paging
            // values.
            URL url = new URL(feedUrl(lang, recordStart, recordCount));

            /* Handles the XML */
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            /* Takes the url string and establishes a connection */
            Document document;
            try (InputStream in = url.openStream()) {
                InputSource is = new InputSource(in);

                /* Straight into the XML */
                document = db.parse(is);
            }
            // Merges adjacent text nodes, so getFirstChild below returns a field's whole text.
            document.getDocumentElement().normalize();
            NodeList nodeList = document.getElementsByTagName("result");

            final int numNodes = nodeList.getLength();
            lastCount = numNodes;

            /* Identify the different data nodes */
            dSno = new String[numNodes];
            dNewsdate = new String[numNodes];
            dNewstitle = new String[numNodes];
            dLink = new String[numNodes];

            Node nodeRoot, nodeChildren;
            NodeList childrenNodeList;
            String nodeName, nodeVal = "";

            for (x = 0; x < numNodes; x++) {

                nodeRoot = nodeList.item(x);
                childrenNodeList = nodeRoot.getChildNodes();

                for (int j = 0; j < childrenNodeList.getLength(); j++) {

                    nodeChildren = childrenNodeList.item(j);
                    nodeName = nodeChildren.getNodeName();
                    // Whitespace text nodes between elements also have no children, so they are
                    // skipped here before any name is matched.
                    if (!nodeChildren.hasChildNodes()) continue; // an empty element is a field the feed left out


                    // Names are compared case-insensitively; unmatched children are ignored and
                    // leave that index null.
                    if (nodeName.equalsIgnoreCase("sno")) {

                        nodeVal = nodeChildren.getFirstChild().getNodeValue().trim();
                        dSno[x] = nodeVal;

                    } else if (nodeName.equalsIgnoreCase("newsdate")) {

                        nodeVal = nodeChildren.getFirstChild().getNodeValue().trim();
                        dNewsdate[x] = nodeVal;

                    } else if (nodeName.equalsIgnoreCase("newstitle")) {

                        nodeVal = nodeChildren.getFirstChild().getNodeValue().trim();
                        dNewstitle[x] = nodeVal;

                    } else if (nodeName.equalsIgnoreCase("link")) {

                        nodeVal = nodeChildren.getFirstChild().getNodeValue().trim();
                        dLink[x] = nodeVal;

                    }

                }

            }

            correct = true;


        } catch (Exception e) {

            System.out.println("XML Pasing Excpetion = " + e);
            correct = false;
            // Reset because lastCount may already hold numNodes when the failure happens during
            // the loop.
            lastCount = 0;

        }


        return correct;

    }


    /**
     * Built from the agent directory resource, then lang, os, start and count; e.g. recordStart 20
     * and recordCount 20 end the query with &start=20&count=20.
     */
    String feedUrl(String lang, int recordStart, int recordCount) {
        return "http://app.listings.example/" + getResources().getString(R.string.app_agent_dir) + "/rss/news_search.php?lang=" + lang + "&os=android&start=" + recordStart + "&count=" + recordCount;
    }

    /**
     * appendRecord
     */
    public void appendRecord() {

        // Missing fields become "" for sno and date and "--" for title and link, so each list
        // gains exactly one entry per story and all four stay index-aligned.
        for (int i = 0; i < lastCount; i++) {

            if (dSno[i] != null) {
                mSno.add(dSno[i]);
            } else {
                mSno.add("");
            }

            if (dNewsdate[i] != null) {
                mNewsdate.add(dNewsdate[i]);
            } else {
                mNewsdate.add("");
            }

            if (dNewstitle[i] != null) {
                mNewstitle.add(dNewstitle[i]);
            } else {
                mNewstitle.add("--");
            }

            if (dLink[i] != null) {
                mLink.add(dLink[i]);
            } else {
                mLink.add("--");
            }

        }

        // For example, a second full page moves recordStart from 20 to 40.
        recordStart += lastCount;

        // Null all data
        dSno = null;
        // Page arrays are released here; the next downloadXML allocates fresh ones.
        dNewsdate = null;
        dNewstitle = null;
        dLink = null;

    }


    /**
     * Rows below the wrapped adapter's count are drawn from mNewsdate and mNewstitle at the same
     * position, and later positions go to super.getView. cacheInBackground and appendCachedData
     * add further pages.
     */
    class ListAdapter extends EndlessAdapter {
        ListAdapter(ArrayList<Integer> list) {
            super(new ArrayAdapter<Integer>(NewsList.this, R.layout.newslistitem, R.id.textTitle, list));
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.newslistitem, null);
            view.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
            // The loading view appears only when the last page was full, meaning more stories may
            // follow.
            if (lastCount == recordCount) {
                view.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            }
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            ViewHolder holder;

            if (position < getWrappedAdapter().getCount()) {

                if (convertView == null) {

                    // Uses the inflater that InitTask set before the adapter was created.
                    row = inflater.inflate(R.layout.newslistitem, null);

                    holder = new ViewHolder();
                    holder.textNewsdate = row.findViewById(R.id.textNewsdate);
                    holder.textNewstitle = row.findViewById(R.id.textNewstitle);
                    row.setTag(holder);

                } else {
                    holder = (ViewHolder) row.getTag();
                }

                holder.textNewsdate.setText(mNewsdate.get(position));
                holder.textNewstitle.setText(mNewstitle.get(position));

                Utils.adjustTextWidth(holder.textNewstitle, 200.0F);


            } else {
                row = super.getView(position, convertView, parent);
            }

            return row;
        }


        @Override
        protected boolean cacheInBackground() {

            // The boolean result can be ignored because lastCount reports both failure and an
            // empty page as 0.
            downloadXML(recordStart, recordCount);     // Retrieve and cache the rest of the pile

            return lastCount > 0;

        }

        @SuppressWarnings("unchecked")
        @Override
        protected void appendCachedData() {

            if (lastCount > 0) {

                ArrayAdapter<Integer> a = (ArrayAdapter<Integer>) getWrappedAdapter();
                // appendRecord grows the m* lists, not a, so off is still the old count; e.g. 20
                // shown stories and a 20-story page add 20..39, matching the new list indices.
                appendRecord();
                int off = a.getCount();

                for (int i = 0; i < lastCount; i++) {
                    a.add(off + i);
                }
            }
        }
    }


    protected class InitTask extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {

            // Setup LayoutInflater
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A failure becomes XMLERROR, which onPostExecute shows as the connection-failed
            // dialog.
            if (!downloadXML(recordStart, recordCount)) {

                return "XMLERROR";

            }

            return "COMPLETE";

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

            if (result.equals("XMLERROR")) {

                Dialog.connectionFailed(activity);

            }

            activity.findViewById(R.id.layoutLoading).setVisibility(View.GONE);

            // A failed or empty first page shows the no-record view, and no adapter is created.
            if (lastCount == 0) {

                activity.findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);

            } else {


                ListView lv = findViewById(android.R.id.list);
                lv.setVisibility(View.VISIBLE);

                // Create Integer array list for list adapter
                ArrayList<Integer> items = new ArrayList<>();

                // Append Record
                if (lastCount > 0) {
                    // appendRecord runs before the placeholders are made, so the m* lists hold an
                    // entry for every index 0..lastCount-1 when the adapter first draws.
                    appendRecord();
                    for (int x = 0; x < lastCount; x++) {
                        items.add(x);
                    }
                }

                // Set list adapter
                setListAdapter(new ListAdapter(items));

                // News item click
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Positions at or past mSno.size() are the pending row at the end, which
                        // has no story.
                        if (position < mSno.size()) {

                            Intent intent = new Intent(NewsList.this, WebViewer.class);
                            Bundle bundle = new Bundle();
                            // WebViewer receives the title and link as extras; a story without
                            // them arrives as "--".
                            bundle.putString("title", mNewstitle.get(position));
                            bundle.putString("link", mLink.get(position));
                            intent.putExtras(bundle);
                            startActivity(intent);

                        }

                    }

                });
            }

        }

    }


    public static class ViewHolder {
        TextView textNewsdate;
        TextView textNewstitle;
    }

}
