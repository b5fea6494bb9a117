/*
 * Shows a paged list of property search results fetched from a remote XML feed. onChangeLocale
 * reads the search criteria from the intent extras, normalises them, sets up the title and the
 * sale/lease segment, and then starts InitTask. InitTask builds the query string, downloads the
 * first page into the parallel d* arrays, and then on the UI thread turns them into PropListData
 * through appendRecord before installing ListAdapter. ListAdapter loads each later page the same
 * way, through cacheInBackground and then appendCachedData. The d* arrays and lastCount pass each
 * page from download to append, so a download must always come before its append, and recordStart
 * moves forward by lastCount on every append.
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
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 功能：物業搜尋結果
 */
public class PropList extends ABActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Static inflater, set in InitTask.doInBackground and used by ListAdapter.getView to inflate
     * rows, so rows can only be built after the first task has run.
     */
    private static LayoutInflater inflater;
    private Activity activity;
    ListView proplistview;
    ListAdapter lvadapter;
    View proplistlayout;
    /**
     * Rebuilt from scratch by createQueryString and placed in the feed URL after the device info
     * and before the start and count parameters.
     */
    private String queryString;

    /**
     * Parallel per-page arrays: index i in each one belongs to the i-th result element.
     * downloadXML allocates them and appendRecord consumes them and then sets them to null. A
     * field that a result element lacks, or leaves empty, stays null at that index.
     */
    private String  [] dRef,
                        dThumbnail,
                        dAddress,
                        dGross,
                        dSaleable,
                        dPrice,
                        dFloor,
                        dRent,
                        dUpdate,
                        dCestate,
                        dGreenform,
                        dHosprice;

    /**
     * Search criteria taken from the intent extras; onChangeLocale turns every one of them into a
     * non-null string before any query is built.
     */
    private String  searchInfoGdn1,
                    searchInfoGdn2,
                    searchInfoGross1,
                    searchInfoGross2,
                    searchInfoPrice1,
                    searchInfoPrice2,
                    searchInfoRent1,
                    searchInfoRent2,
                    searchInfoWebselect,
                    searchInfoBuilding,
                    pageTitle;

    /**
     * selectType 1, 2 or 3 overrides searchInfoLstype or searchInfoUsage in onChangeLocale;
     * isGfChecked adds the greenform parameter only when it is above 0.
     */
    private  int   selectType,
                    searchInfoLstype,
                    searchInfoDistrict,
                    searchInfoUsage,
                    isGfChecked;

    /**
     * Offset sent as start on the next request; it equals the number of records already appended
     * to dataModels.
     */
    int recordStart = 0;
    /**
     * Page size sent as count; getPendingView also compares it with lastCount to tell whether the
     * last page came back full.
     */
    final int recordCount = 20;

    /**
     * Number of result elements in the most recent download; downloadXML resets it to 0 first, so
     * a failed download reports zero records.
     */
    int lastCount = 0;
    ImageDownloader imageDownloader = new ImageDownloader();
    SegmentedRadioGroupColor segmentLstype;
    /**
     * Stays false until setup has checked the initial segment, so onCheckedChanged ignores that
     * programmatic check instead of starting a second load.
     */
    boolean isReload = false;
    /**
     * Preference string reloaded on every row bind so that the favourite icons follow changes made
     * elsewhere.
     */
    String favoriteList = "";

    //InitTask
    private InitTask initTask;
    /**
     * Holds every record appended so far across all pages; a list position is used directly as an
     * index into it.
     */
    ArrayList<PropListData> dataModels;

    /**
     * Record of the row currently being bound in getView; each getView call overwrites it.
     */
    PropListData dataItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onChangeLocale() {
        // All screen setup, including the layout, is done here rather than in onCreate.
        super.onChangeLocale();

        setContentView(R.layout.proplist);
        proplistview = findViewById(R.id.listView);
        proplistlayout = findViewById(R.id.layoutList);
        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

        // Get SearchFormData
        Bundle extra = getIntent().getExtras();
        // Missing keys fall back to the defaults given here: district -1 and isGfChecked -1 add
        // nothing to the query, and lstype 0 means all listing types.
        if (extra != null) {
            searchInfoDistrict = extra.getInt("district", -1);
            searchInfoLstype = extra.getInt("lstype", 0);
            searchInfoUsage = extra.getInt("usage", 0);
            isGfChecked = extra.getInt("isGfChecked", -1);
            searchInfoBuilding = extra.getString("building");
            searchInfoGdn1 = extra.getString("gdn1", "");
            searchInfoGdn2 = extra.getString("gdn2", "");
            searchInfoGross1 = extra.getString("gross1", "");
            searchInfoGross2 = extra.getString("gross2", "");
            searchInfoPrice1 = extra.getString("price1", "");
            searchInfoPrice2 = extra.getString("price2", "");
            searchInfoRent1 = extra.getString("rent1", "");
            searchInfoRent2 = extra.getString("rent2", "");
            searchInfoWebselect = extra.getString("webselect", "");
            selectType = extra.getInt("selecttype", 0);
            pageTitle = extra.getString("pagetitle", "");
        }

        // validate variable
        if (searchInfoBuilding == null) {
            searchInfoBuilding = "";
        }

        if (searchInfoGdn1 == null) {
            searchInfoGdn1 = "";
        }
        if (searchInfoGdn2 == null) {
            searchInfoGdn2 = "";
        }
        // When only an upper bound is given, the lower bound becomes "1" so the query always
        // carries both bounds; for example gdn2 "500" with an empty gdn1 sends
        // saleable1=1&saleable2=500. The gross, price and rent pairs below follow the same rule.
        if (searchInfoGdn2.length()>0 & searchInfoGdn1.length()==0) {
            searchInfoGdn1 = "1";
        }

        if (searchInfoGross1 == null) {
            searchInfoGross1 = "";
        }
        if (searchInfoGross2 == null) {
            searchInfoGross2 = "";
        }
        if (searchInfoGross2.length()>0 & searchInfoGross1.length()==0) {
            searchInfoGross1 = "1";
        }

        if (searchInfoPrice1 == null) {
            searchInfoPrice1 = "";
        }
        if (searchInfoPrice2 == null) {
            searchInfoPrice2 = "";
        }
        if (searchInfoPrice2.length()>0 & searchInfoPrice1.length() == 0) {
            searchInfoPrice1 = "1";
        }

        if (searchInfoRent1 == null) {
            searchInfoRent1 = "";
        }
        if (searchInfoRent2 == null) {
            searchInfoRent2 = "";
        }
        if (searchInfoRent2.length()>0 & searchInfoRent1.length() == 0) {
            searchInfoRent1 = "1";
        }

        if (searchInfoWebselect == null) {
            searchInfoWebselect ="";
        }
        // The subtitle row is shown only for a non-empty webselect value, using the text mapped by
        // getSubTitle.
        if (!searchInfoWebselect.equals("")) {
            TextView tv = findViewById(R.id.subTitleTextVeiw);
            tv.setVisibility(View.VISIBLE);
            tv.setText(getSubTitle(searchInfoWebselect));
        }

        if (pageTitle == null) {
            pageTitle = "";
        }

        String defaultTitle = getResources().getString(R.string.Search_Results);
        // selectType 1 fixes lstype at 2 and hides the segmented control so it cannot be changed.
        // Types 2 and 3 force usage to 2 and 8, and because usage 8 matches no case in
        // createQueryString, type 3 sends no usage parameter at all.
        if (selectType == 1) {
            searchInfoLstype = 2;
            findViewById(R.id.segmentedgroup).setVisibility(View.GONE);
        }else if (selectType == 2) {
            searchInfoUsage = 2;
        }else if (selectType == 3) {
            searchInfoUsage = 8;
        }

        // A non-empty pagetitle extra replaces the default Search_Results title.
        TopBar.add(this, "PropList", pageTitle.equals("")? defaultTitle:pageTitle);

        segmentLstype = findViewById(R.id.segmentLstype);
        segmentLstype.setOnCheckedChangeListener(this);
        // Any listener call caused by these checks returns early because isReload is still false,
        // so only the task started below loads data.
        if (this.searchInfoLstype == 0) {
            segmentLstype.check(R.id.btnAll);
        }else if (this.searchInfoLstype == 1) {
            segmentLstype.check(R.id.btnS);
        }else if (this.searchInfoLstype == 2) {
            segmentLstype.check(R.id.btnL);
        }

        isReload = true;

        // activity has to be set before the task starts, because doInBackground, downloadXML and
        // createQueryString all read it.
        dataModels = new ArrayList<PropListData>();
        activity = this;
        initTask = new InitTask();
        initTask.execute(activity);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Reacts only to the sale/lease segment; a change of lstype restarts the search from the
        // first record.
        if (group == segmentLstype) {
            if (!isReload) {
                return;
            }
            // An id that matches none of the three buttons falls back to 0, which means all
            // listing types.
            Integer lstype = 0;
            if (checkedId == R.id.btnAll) {
                lstype = 0;
            }else if (checkedId == R.id.btnS) {
                lstype = 1;
            }else if (checkedId == R.id.btnL) {
                lstype = 2;
            }
            reloadActivity(lstype);
        }
    }

    /**
     * Shows the loading view, hides the list, empties dataModels and resets recordStart to 0 so
     * the new search starts at the first record. A new InitTask is created each time because an
     * AsyncTask instance can be executed only once.
     */
    private void reloadActivity(Integer lstype) {
        this.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        this.proplistlayout.setVisibility(View.GONE);
        this.dataModels.clear();
        this.recordStart = 0;
        this.searchInfoLstype = lstype;
        this.initTask = new InitTask();
        this.initTask.execute(this);
    }

    /**
     * Every parameter is added with a leading "&" because the feed URL already carries other
     * parameters before queryString. For example, district 2 with lstype 1 and no other criteria
     * gives "&district=KKC&price1=0.001".
     */
    public void createQueryString() {

        queryString = "";

        // FillInDistrict
        switch (searchInfoDistrict) {
            case 1:
                queryString += "&district=KDH";
                break;
            case 2:
                queryString += "&district=KKC";
                break;
            case 3:
                queryString += "&district=KKL";
                break;
            case 4:
                queryString += "&district=KNC";
                break;
            case 5:
                queryString += "&district=KSP";
                break;
            case 6:
                queryString += "&district=KTW";
                break;
            case 7:
                queryString += "&district=KWH";
                break;
            case 8:
                queryString += "&district=KWT";
                break;
            default:
                break;
        }

        // FillInLstype
        switch (searchInfoLstype) {
            case 0:
                //all
                break;
            case 1:
                //s
                queryString += "&price1=0.001";
                break;
            case 2:
                //l
                queryString += "&rent1=1";
                break;
        }

        // FillInUsage
        switch (searchInfoUsage) {
            case 1:
                queryString += "&usage=R";
                break;
            case 2:
                queryString += "&usage=H";
                break;
            case 3:
                queryString += "&usage=C";
                break;
            case 4:
                queryString += "&usage=O";
                break;
            case 5:
                queryString += "&usage=I";
                break;
            case 6:
                queryString += "&usage=P";
                break;
            case 7:
                queryString += "&usage=V";
                break;
            default:
                break;
        }

        // FillInPropbuilding
        if (searchInfoBuilding.length() > 0) {
            // The building name is free text, so it is URL-encoded as UTF-8 before it is appended;
            // webselect below is appended without encoding.
            try {
                String encodeString = URLEncoder.encode(searchInfoBuilding,"UTF-8");
                queryString += "&bldg=" + encodeString;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (searchInfoWebselect.length() > 0) {
            queryString += "&webselect=" + searchInfoWebselect;
        }

        // FillInSaleable gdn1
        if (searchInfoGdn1.length() > 0) {
            try {
                String encodeString = URLEncoder.encode(searchInfoGdn1,"UTF-8");
                queryString += "&saleable1=" + encodeString;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // FillInSaleable gdn2
        if (searchInfoGdn2.length() > 0) {
            try {
                String encodeString = URLEncoder.encode(searchInfoGdn2,"UTF-8");
                queryString += "&saleable2=" + encodeString;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // FillInGross gross1
        if (searchInfoGross1.length() > 0) {
            try {
                String encodeString = URLEncoder.encode(searchInfoGross1,"UTF-8");
                queryString += "&area1=" + encodeString;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // FillInGross gross2
        if (searchInfoGross2.length() > 0) {
            try {
                String encodeString = URLEncoder.encode(searchInfoGross2,"UTF-8");
                queryString += "&area2=" + encodeString;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // FillInPrices price1 (non-English values are divided by 100)
        if (searchInfoPrice1.length() > 0) {
            // The entered value is parsed as a float and sent in its float form. With an English
            // locale, "5000" is sent as price1=5000.0; with any other locale it is divided by 100
            // and sent as price1=50.0.
            float price = Float.valueOf(searchInfoPrice1);
            if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
                queryString += "&price1=" + price;
            }else {
                price = price / 100;
                queryString += "&price1=" + price;
            }
        }

        // FillInPrices price2 (non-English values are divided by 100)
        if (searchInfoPrice2.length() > 0) {
            float price = Float.valueOf(searchInfoPrice2);
            if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
                queryString += "&price2=" + price;
            }else {
                price = price / 100;
                queryString += "&price2=" + price;
            }
        }

        // FillInRent rent1
        if (searchInfoRent1.length() > 0) {
            try {
                String encodeString = URLEncoder.encode(searchInfoRent1,"UTF-8");
                queryString += "&rent1=" + encodeString;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // FillInRent rent2
        if (searchInfoRent2.length() > 0) {
            try {
                String encodeString = URLEncoder.encode(searchInfoRent2,"UTF-8");
                queryString += "&rent2=" + encodeString;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // FillGreenFrom isGfChecked
        if (isGfChecked > 0) {
            queryString += "&greenform=" + 1;
        }

    }

    @Override
    public void onDestroy() {
        // Detaches the adapter from the list view before the activity is torn down.
        if (proplistview != null) {
            proplistview.setAdapter(null);
        }
        super.onDestroy();
    }

    /**
     * Fetches one page of results, starting at recordStart and holding at most recordCount
     * records, into the d* arrays and lastCount. Returns true only if the request and the parse
     * both finish without an exception; any exception is printed and leaves lastCount at 0.
     */
    public boolean downloadXML(int recordStart, int recordCount) {

        boolean correct = false;
        lastCount = 0;
        try {
            URL feedUrl;
            // The English locale uses a separate feed endpoint; both URLs carry the same agent
            // code, device info, queryString, start and count.
            if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
                feedUrl = new URL("https://app.estates-listing.example/agent/rss/property_search2v_en.php?agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + queryString + "&start=" + recordStart + "&count=" + recordCount);
            }else {
                feedUrl = new URL("https://app.estates-listing.example/agent/rss/property_search2v.php?agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + queryString + "&start=" + recordStart + "&count=" + recordCount);
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // keep the remote feed from pulling in external entities
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document xml = db.parse(new InputSource(feedUrl.openStream()));
            // normalize merges adjacent text nodes, so that getFirstChild below returns each
            // field's whole text rather than only part of it.
            xml.getDocumentElement().normalize();

            // Each result element is one listing; their count sets lastCount and the size of every
            // d* array.
            NodeList nodeList = xml.getElementsByTagName("result");

            this.lastCount = nodeList.getLength();
            dRef = new String[nodeList.getLength()];
            dThumbnail = new String[nodeList.getLength()];
            dAddress = new String[nodeList.getLength()];
            dGross = new String[nodeList.getLength()];
            dSaleable = new String[nodeList.getLength()];
            dPrice = new String[nodeList.getLength()];
            dFloor = new String[nodeList.getLength()];
            dRent = new String[nodeList.getLength()];
            dUpdate = new String[nodeList.getLength()];
            dCestate = new String[nodeList.getLength()];
            dGreenform = new String[nodeList.getLength()];
            dHosprice = new String[nodeList.getLength()];

            // Child tag names are matched case-insensitively and their text is trimmed; tags with
            // no match, including stockno, are skipped.
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                NodeList sub = node.getChildNodes();
                for (int j = 0; j < sub.getLength(); j++) {
                    Node node2 = sub.item(j);
                    String sNodeName = node2.getNodeName();
                    if (!node2.hasChildNodes()) continue; // an empty element is a field the feed left out
                    if (sNodeName.equalsIgnoreCase("ref")) {
                        dRef[i] = node2.getFirstChild().getNodeValue().trim();
                    } else if (sNodeName.equalsIgnoreCase("thumbnail")) {
                        dThumbnail[i] = node2.getFirstChild().getNodeValue().trim();
                    } else if (sNodeName.equalsIgnoreCase("address")) {
                        dAddress[i] = node2.getFirstChild().getNodeValue().trim();
                    } else if (sNodeName.equalsIgnoreCase("gross")) {
                        dGross[i] = node2.getFirstChild().getNodeValue().trim();
                    } else if (sNodeName.equalsIgnoreCase("saleable")) {
                        dSaleable[i] = node2.getFirstChild().getNodeValue().trim();
                    } else if (sNodeName.equalsIgnoreCase("price")) {
                        dPrice[i] = node2.getFirstChild().getNodeValue().trim();
                    } else if (sNodeName.equalsIgnoreCase("floor")) {
                        dFloor[i] = node2.getFirstChild().getNodeValue().trim();
                    } else if (sNodeName.equalsIgnoreCase("rent")) {
                        dRent[i] = node2.getFirstChild().getNodeValue().trim();
                    } else if (sNodeName.equalsIgnoreCase("update")) {
                        dUpdate[i] = node2.getFirstChild().getNodeValue().trim();
                    } else if (sNodeName.equalsIgnoreCase("stockno")) {
                        // stockno is ignored
                    } else if (sNodeName.equalsIgnoreCase("cestate")) {
                        dCestate[i] = node2.getFirstChild().getNodeValue().trim();
                    } else if (sNodeName.equalsIgnoreCase("greenform")) {
                        dGreenform[i] = node2.getFirstChild().getNodeValue().trim();
                    } else if (sNodeName.equalsIgnoreCase("hosprice")) {
                        dHosprice[i] = node2.getFirstChild().getNodeValue().trim();
                    }
                }
            }
            // This point is reached only when every node has been read without an exception.
            correct = true;
        } catch (Exception e) {
            System.out.println("XML Pasing Excpetion = " + e);
        }
        return correct;
    }

    /**
     * Turns the page held in the d* arrays into PropListData records appended to dataModels, so it
     * must run after a download and before the next one. It then moves recordStart forward and
     * clears the arrays.
     */
    public void appendRecord() {

        try {
            for (int i = 0; i < lastCount; i++) {
                PropListData item = new PropListData(
                        dRef[i],
                        dThumbnail[i],
                        dAddress[i],
                        dGross[i],
                        dSaleable[i],
                        dPrice[i],
                        dFloor[i],
                        dRent[i],
                        dUpdate[i],
                        dCestate[i],
                        dGreenform[i],
                        dHosprice[i],
                        "",
                        "",
                        activity
                );
                dataModels.add(item);
            }
            // For example, after a first full page recordStart goes from 0 to 20, so the next
            // request asks for start=20&count=20.
            recordStart += lastCount;

            dRef = null;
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
        }catch (Exception e) {
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding the rows on resume makes getView read the favourites again, so icons changed
        // on another screen appear correctly here.
        if (lvadapter != null) {
            lvadapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads the first page: it builds the query and downloads in the background, then fills the
     * list on the UI thread.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {
            // The static inflater is set here, before any row is bound, because getView depends on
            // it.
            PropList.inflater =  (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            createQueryString();
            // "XMLERROR" signals a failed download and "COMPLETE" a successful one; onPostExecute
            // checks for the first string.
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

            // After an error, lastCount is 0, so after the dialog the code below still hides the
            // loading view and shows the no-record view.
            if (result.equals("XMLERROR")) {
                Dialog.connectionFailed(activity);
            }

            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            View noRecord = findViewById(R.id.layoutNoRecord);
            if (lastCount <= 0) {
                noRecord.setVisibility(View.VISIBLE);
                proplistlayout.setVisibility(View.GONE);
            }else {
                noRecord.setVisibility(View.GONE);
                proplistlayout.setVisibility(View.VISIBLE);

                // The wrapped ArrayAdapter holds only the indices 0 to lastCount-1; its count sets
                // how many real rows exist, while the row content comes from dataModels at the
                // same position.
                ArrayList<Integer> list = new ArrayList<Integer>();

                // appendRecord has to run before the adapter is set, because getView reads
                // dataModels at each position.
                appendRecord();
                for (int i = 0; i < lastCount; i++) {
                    list.add(i);
                }
                lvadapter = new ListAdapter(list);
                proplistview.setAdapter(lvadapter);

                proplistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        // Positions at or beyond dataModels.size() belong to the pending row at
                        // the end of the list, so taps on them are ignored.
                        if (position < dataModels.size()) {
                            Intent intent = new Intent(PropList.this, PropDetail.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("ref", dataModels.get(position).getRef());
                            bundle.putString("cestate", dataModels.get(position).getCestate());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Adapter over the index list that draws rows from dataModels and loads more pages through
     * cacheInBackground and appendCachedData.
     */
    class ListAdapter extends EndlessAdapter {
        ListAdapter (ArrayList<Integer> list) {
            super(new ArrayAdapter<Integer>(PropList.this, R.layout.proplistitem, R.id.textAddress, list));
        }

        @Override
        protected View getPendingView(ViewGroup parent) {

            View ret = getLayoutInflater().inflate(R.layout.proplistitem, parent, false);
            ret.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
            // The loading indicator appears only when the last page was full, for example 20 of
            // 20; a shorter page leaves the pending row blank.
            if (lastCount == recordCount) {
                ret.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            }
            return (ret);
        }

        public View getView(final int pos, View convertView, ViewGroup parent) {
            View row = convertView;

            // Positions inside the wrapped adapter's count are real records; any other position is
            // handed to the superclass.
            if (pos < getWrappedAdapter().getCount()) {
                dataItems = dataModels.get(pos);
                final ViewHolder holder;
                // Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs
                // only once per inflated row.
                if (row == null) {
                    row = PropList.inflater.inflate(R.layout.proplistitem, parent, false);
                    holder = new ViewHolder();
                    holder.imageThumbnail = row.findViewById(R.id.imageThumbnail);
                    holder.textAddress = row.findViewById(R.id.textAddress);
                    holder.textGross = row.findViewById(R.id.textGross);
                    holder.textSaleable = row.findViewById(R.id.textSaleable);
                    holder.textPrice = row.findViewById(R.id.textPrice);
                    holder.textFloor = row.findViewById(R.id.textFloor);
                    holder.textRent = row.findViewById(R.id.textRent);
                    holder.textUpdate = row.findViewById(R.id.textUpdate);
                    holder.textHosprice = row.findViewById(R.id.textHosprice);
                    holder.iconMyfav = row.findViewById(R.id.icon_myfav);
                    row.setTag(holder);
                } else{
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.textAddress.setText(dataItems.getAddress());
                holder.textGross.setText(dataItems.getGross());
                holder.textSaleable.setText(dataItems.getSaleable());
                holder.textPrice.setText(dataItems.getPrice());
                holder.textRent.setText(dataItems.getRent());
                holder.textUpdate.setText(dataItems.getUpdate());
                holder.textFloor.setText(dataItems.getFloor());

                // Price and hosprice are hidden when empty, so a recycled row never keeps stale
                // text from another record.
                if (dataItems.getPrice().length() > 0) {
                    holder.textPrice.setText(dataItems.getPrice());
                    holder.textPrice.setVisibility(View.VISIBLE);
                }else {
                    holder.textPrice.setVisibility(View.GONE);
                }
                if (dataItems.getHosprice().length() > 0) {
                    holder.textHosprice.setText(dataItems.getHosprice());
                    holder.textHosprice.setVisibility(View.VISIBLE);
                }else {
                    holder.textHosprice.setVisibility(View.GONE);
                }

                if (dataItems.getRent().length() > 0) {
                    holder.textRent.setText(dataItems.getRent());
                    holder.textRent.setVisibility(View.VISIBLE);
                }

                // An empty thumbnail value shows the placeholder image instead of starting a
                // download.
                if (!dataItems.getThumbnail().equals("")) {
                    imageDownloader.download(dataItems.getThumbnail(), holder.imageThumbnail);
                }else {
                    holder.imageThumbnail.setImageResource(R.drawable.placeholder);
                    holder.imageThumbnail.setVisibility(View.VISIBLE);
                }
                // A plain substring test against the stored favourites string decides which
                // favourite icon is shown.
                favoriteList = myFavUtility.getStringFromPreferences(activity, "", myFavUtility.KEY);
                if (favoriteList.contains(dataItems.getRef())) {
                    holder.iconMyfav.setImageResource(R.drawable.icon_fav_on);
                }else {
                    holder.iconMyfav.setImageResource(R.drawable.icon_fav_off);
                }

                holder.iconMyfav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // pos is captured for this click. When addFavoriteItem returns true the
                        // icon is set to off, and when it returns false it is set to on.
                        boolean removed = myFavUtility.addFavoriteItem(activity,dataModels.get(pos).getRef());
                        if (removed) {
                            holder.iconMyfav.setImageResource(R.drawable.icon_fav_off);
                        }else {
                            holder.iconMyfav.setImageResource(R.drawable.icon_fav_on);
                        }
                    }
                });

                // Greenform "Y", matched without regard to case, selects gfPriceTextColor for the
                // price; any other value selects the normal price colour.
                if (dataItems.getGreenform().equalsIgnoreCase("Y")) {
                    holder.textPrice.setTextColor(ContextCompat.getColor(activity,R.color.gfPriceTextColor));
                }else {
                    holder.textPrice.setTextColor(ContextCompat.getColor(activity,R.color.priceTextColor));
                }
            }else {
                return super.getView(pos, convertView, parent);
            }
            return (row);
        }

        @Override
        protected boolean cacheInBackground() {
            // Runs the next-page download from the current recordStart; it returns false once a
            // page is empty or the download fails, since lastCount is 0 in both cases.
            downloadXML(recordStart, recordCount);
            return lastCount > 0;
        }

        @Override
        protected void appendCachedData() {
            // Appends the new page to dataModels and adds indices that continue from the current
            // count; for example 20 rows plus 20 new give 20 to 39, which keeps the wrapped count
            // equal to dataModels.size().
            if (lastCount > 0) {
                ArrayAdapter<Integer> a = (ArrayAdapter<Integer>) getWrappedAdapter();
                PropList.this.appendRecord();
                int startSize = a.getCount();
                for (int i = 0; i < lastCount; i++) {
                    a.add(startSize + i);
                }
            }
        }
    }

    /**
     * Caches the views of one list row so that a recycled row can be rebound without looking them
     * up again.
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

        private ImageView iconMyfav;
    }

    /**
     * Maps a webselect value to its localized subtitle text; any value not listed gives an empty
     * string.
     */
    public String getSubTitle(String webSelect) {
        String subTitle = "";
        switch (webSelect) {
            case "special":
                subTitle = getResources().getString(R.string.Nav_Special);
                break;

            case "starter":
                subTitle = getResources().getString(R.string.Nav_Starter);
                break;

            case "estate":
                subTitle = getResources().getString(R.string.Luxury_Estate);
                break;

            case "hos":
                subTitle = getResources().getString(R.string.Nav_HOS);
                break;

            case "rent":
                subTitle = getResources().getString(R.string.Nav_Rent);
                break;

            case "shop":
                subTitle = getResources().getString(R.string.Shop_Carpark);
                break;
            case "reduce":
                subTitle = getResources().getString(R.string.Home_Reduce);
                break;

            default:
                break;
        }
        return subTitle;
    }

}
