/*
 * Shows a paged list of property transaction records fetched as XML from a remote feed, filtered
 * by the search criteria passed in the launching intent. onChangeLocale reads the criteria, clears
 * what was loaded and starts InitTask. Its background step builds the query string and downloads
 * the first page into the per-page d-arrays, and its UI step moves them into the m-lists with
 * appendRecord and installs ListAdapter. ListAdapter loads each later page through the same
 * downloadXML and appendRecord pair. recordStart, lastCount and the d-arrays are shared between
 * these steps, so every download must be followed by exactly one appendRecord before the next
 * download.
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
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TranList extends ABActivity {
    /**
     * Set in InitTask.doInBackground and used by ListAdapter.getView, so rows can only be drawn
     * after InitTask has run.
     */
    private LayoutInflater inflater = null;
    /**
     * Search criteria as positions and progress values from TranSearcher's controls;
     * createQueryString turns them into URL parameters.
     */
    private int searchInfoDistrict;
    private int searchInfoUsage;
    private String searchInfoBuilding;
    private int searchInfoArea;
    private int searchInfoYear;
    private int searchInfoMonth;
    /**
     * Filter parameters appended to every page request; each parameter starts with "&" because it
     * follows fixed parameters in the URL.
     */
    private String queryString;

    /**
     * Display strings for every record loaded so far, kept as parallel lists: index i in each list
     * is the same record and the same list position. They only grow through appendRecord.
     */
    ArrayList<String> mRef = new ArrayList<String>();
    ArrayList<String> mYear = new ArrayList<String>();
    ArrayList<String> mInput = new ArrayList<String>();
    ArrayList<String> mDistrict = new ArrayList<String>();
    ArrayList<String> mAddress = new ArrayList<String>();
    ArrayList<String> mFloor = new ArrayList<String>();
    ArrayList<String> mBlock_no = new ArrayList<String>();
    ArrayList<String> mGross = new ArrayList<String>();
    ArrayList<String> mPrice = new ArrayList<String>();

    /**
     * One page as parsed by downloadXML, indexed by position within the page; an entry stays null
     * when the record lacks that field. appendRecord consumes and then drops them.
     */
    private String[] dRef;
    private String[] dYear;
    private String[] dInput;
    private String[] dDistrict;
    private String[] dAddress;
    private String[] dGross;
    private String[] dPrice;
    private String[] dFloor;
    private String[] dBlock_no;

    /**
     * Offset of the next page to request; appendRecord advances it by lastCount, so after two full
     * pages it is 40.
     */
    int recordStart = 0;
    final int recordCount = 20;
    /**
     * Number of records in the most recent page, and 0 after any failure; it signals the empty
     * state and whether more pages may follow.
     */
    int lastCount = 0;

    DecimalFormat amount3dFormat = new DecimalFormat("$#,##0.000");
    DecimalFormat amountFormat = new DecimalFormat("$#,##0");

    View tranlistlayout;
    ListView tranlistview;
    ListAdapter lvadapter;

    Activity activity;

    InitTask initTask;
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Nothing else happens here; the layout, criteria and first load are set up in
		// onChangeLocale.
		super.onCreate(savedInstanceState);
    }
	
	@Override
	public void onChangeLocale(){
		super.onChangeLocale();
        setContentView(R.layout.tranlist);
		TopBar.add(this, "TranList", getResources().getString(R.string.Nav_Trans));
		
        tranlistview = findViewById(R.id.tranlist);

        Bundle extras = getIntent().getExtras();
        // Missing extras leave the fields at their Java defaults, which is 0 for the ints and null
        // for the building.
        if(extras != null){
            searchInfoDistrict = extras.getInt("district",0);
            searchInfoUsage = extras.getInt("usage",0);
            searchInfoBuilding = extras.getString("building","");
            searchInfoArea = extras.getInt("area",0);
            searchInfoYear = extras.getInt("year",0);
            searchInfoMonth = extras.getInt("month",0);
        }
        // createQueryString calls length() on the building, so it must not be null.
        if(searchInfoBuilding == null){
            searchInfoBuilding = "";
        }
        tranlistlayout = findViewById(R.id.tranListLayout);

        activity = this;

        // a language change loads the list again from its first page
        recordStart = 0;
        // Clearing keeps the m-lists aligned with the fresh adapter, whose positions start again
        // at 0; stale entries would otherwise sit in front of the new page.
        for (ArrayList<String> m : Arrays.asList(mRef, mYear, mInput, mDistrict, mAddress, mFloor, mBlock_no, mGross, mPrice))
            m.clear();

        // A new task is created each time because an AsyncTask instance can only be executed once.
        initTask = new InitTask();
        initTask.execute(this);


	}

    /**
     * Rebuilds queryString from scratch. Example: district 1, usage 0, area 2 and month 0 give
     * "&district=KDH&usage=R&yr=..." followed by "&area1=500&area2=600", with no month parameter.
     */
    public void createQueryString(){
        queryString = "";
        switch(searchInfoDistrict){
            case 0:
                queryString += "&district=KWT";
                break;
            case 1:
                queryString += "&district=KDH";
                break;
            case 2:
                queryString += "&district=KNC";
                break;
            case 3:
                queryString += "&district=KSP";
                break;
            default:
                break;
        }

        // Any other usage position adds no usage filter.
        if(searchInfoUsage == 0){
            queryString += "&usage=R";
        }else if(searchInfoUsage == 1){
            queryString += "&usage=P";
        }

        // Converts the year offset into a calendar year: 0 is the current year and 3 is three
        // years earlier. Every non-negative offset passes, so TranSearcher's values always send a
        // yr parameter.
        if(searchInfoYear >= 0){
            Date today = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(today);
            int year = c.get(Calendar.YEAR)-searchInfoYear;
            queryString += "&yr="+year;
        }

        // Month 0 means any month and sends nothing.
        if(searchInfoMonth > 0){
            queryString += "&mth="+searchInfoMonth;
        }

        if(searchInfoBuilding.length() > 0){
            try {
                // Encoding keeps spaces and non-ASCII characters intact in the URL; if it fails,
                // the building filter is left out and the request still goes ahead.
                String tempSearchInfoBuilding = URLEncoder.encode(searchInfoBuilding, "UTF-8");
                queryString += "&bldg="+tempSearchInfoBuilding;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Area 0 means any size. Bands 1 to 5 send a lower and an upper bound, and band 6 sends
        // only a lower bound.
        if(searchInfoArea>0){
            switch(searchInfoArea){
                case 1:
                    queryString += "&area1=1&area2=500";
                    break;
                case 2:
                    queryString += "&area1=500&area2=600";
                    break;
                case 3:
                    queryString += "&area1=600&area2=800";
                    break;
                case 4:
                    queryString += "&area1=800&area2=1000";
                    break;
                case 5:
                    queryString += "&area1=1000&area2=1500";
                    break;
                case 6:
                    queryString += "&area1=1500";
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onDestroy() {
        // Detaches the adapter so the list no longer references it while the activity is
        // destroyed.
        if(tranlistview!=null){
            tranlistview.setAdapter(null);
        }
        super.onDestroy();
    }

    /**
     * Fetches one page of count records starting at start and parses each result element's child
     * tags into the d-arrays. It returns true on success even when the page is empty. lastCount is
     * reset first so that any failure leaves it at 0.
     */
    public boolean downloadXML(int start, int count){
        boolean ret = false;
        lastCount = 0;
        try {
            URL xmlurl;
            // The English locale uses a separate endpoint without a lang parameter; other locales
            // pass their language code.
            if (Language.getLocale(activity).equals(Locale.ENGLISH)){
                xmlurl = new URL("http://app.realty-feed.example/agent/rss/tran_search_en.php?os=android&agtcode=" + getResources().getString(R.string.app_agtcode) + queryString + "&start="+start+"&count="+count);
            }else{
                xmlurl = new URL("http://app.realty-feed.example/agent/rss/tran_search.php?lang=" + Language.getLang(activity) + "&os=android&agtcode=" + getResources().getString(R.string.app_agtcode) + queryString + "&start="+start+"&count="+count);
            }
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc;
            // try-with-resources closes the stream after parsing, even when parsing throws.
            try (InputStream in = xmlurl.openStream()) {
                InputSource is = new InputSource(in);
                doc = builder.parse(is);
            }
            // Merges adjacent text nodes so that getFirstChild below returns a field's whole text.
            doc.getDocumentElement().normalize();

            NodeList nodelist = doc.getElementsByTagName("result");
            int nodelistlength = nodelist.getLength();
            // Set before the arrays are filled; if a later step throws, the catch sets it back to
            // 0.
            lastCount = nodelistlength;
            dRef = new String[nodelistlength];
            dYear = new String[nodelistlength];
            dInput = new String[nodelistlength];
            dDistrict = new String[nodelistlength];
            dAddress = new String[nodelistlength];
            dGross = new String[nodelistlength];
            dFloor = new String[nodelistlength];
            dBlock_no = new String[nodelistlength];
            dPrice = new String[nodelistlength];

            for (int i = 0; i < nodelistlength; i++) {
                NodeList nl = nodelist.item(i).getChildNodes();
                for (int x = 0; x < nl.getLength(); x++) {
                    Node node = nl.item(x);
                    if (!node.hasChildNodes()) continue; // an empty element is a field the feed left out
                    // Tag names match without regard to case, and unknown tags are ignored. Text
                    // nodes have no children, so the whitespace between elements is skipped by the
                    // check above.
                    if(node.getNodeName().equalsIgnoreCase("ref")){
                        dRef[i] = node.getFirstChild().getNodeValue().trim();
                    }else if(node.getNodeName().equalsIgnoreCase("year")){
                        dYear[i] = node.getFirstChild().getNodeValue().trim();
                    }else if(node.getNodeName().equalsIgnoreCase("input")){
                        dInput[i] = node.getFirstChild().getNodeValue().trim();
                    }else if(node.getNodeName().equalsIgnoreCase("district")){
                        dDistrict[i] = node.getFirstChild().getNodeValue().trim();
                    }else if(node.getNodeName().equalsIgnoreCase("address")){
                        dAddress[i] = node.getFirstChild().getNodeValue().trim();
                    }else if(node.getNodeName().equalsIgnoreCase("gross")){
                        dGross[i] = node.getFirstChild().getNodeValue().trim();
                    }else if(node.getNodeName().equalsIgnoreCase("price")){
                        dPrice[i] = node.getFirstChild().getNodeValue().trim();
                    }else if(node.getNodeName().equalsIgnoreCase("floor")){
                        dFloor[i] = node.getFirstChild().getNodeValue().trim();
                    }else if(node.getNodeName().equalsIgnoreCase("block_no")){
                        dBlock_no[i] = node.getFirstChild().getNodeValue().trim();
                    }
                }
            }
            ret = true;
        } catch (Exception ex) {
            System.out.println("XML Pasing Excpetion = " + ex);
            lastCount = 0;
        }

        return ret;
    }

    /**
     * Converts the current page into display strings and appends one entry to every m-list per
     * record, keeping the lists the same length. It must run once after each download, because it
     * nulls the d-arrays and advances recordStart.
     */
    public void appendRecord(){
        try{
            for (int i = 0; i < lastCount; i++) {
                // Missing fields get placeholders: "" for ref, year, district, gross and input;
                // "--" for address and price; and labelled "--" for floor and unit.
                if(dRef[i] != null){
                    mRef.add(dRef[i]);
                }else{
                    mRef.add("");
                }
                if(dYear[i] != null){
                    mYear.add(dYear[i]);
                }else{
                    mYear.add("");
                }
                if(dDistrict[i] != null){
                    mDistrict.add(dDistrict[i]);
                }else{
                    mDistrict.add("");
                }
                if(dAddress[i] != null){
                    mAddress.add(dAddress[i]);
                }else{
                    mAddress.add("--");
                }
                if(dGross[i] != null){
                    mGross.add(getResources().getString(R.string.GFA__CO)+dGross[i]+getResources().getString(R.string.sq_ft));
                }else{
                    mGross.add("");
                }

                if(dPrice[i] != null){
                    // A value that is not numeric throws here, and the catch below then ends the
                    // loop for the rest of the page.
                    Double dPriceDouble = Double.parseDouble(dPrice[i]);

                    // English shows the price scaled by 0.01 with three decimals, and other
                    // languages show it whole. For example, "1234500" becomes "$12,345.000" in
                    // English and "$1,234,500" otherwise, and a unit string is appended after it.
                    if(Language.getLang(this).equals("en")){
                        dPrice[i] = amount3dFormat.format(dPriceDouble*0.01);
                    }else{
                        dPrice[i] = amountFormat.format(dPriceDouble);
                    }

                    mPrice.add(dPrice[i]+getResources().getString(R.string._10T));
                }else{
                    mPrice.add("--");
                }
                if(dFloor[i] != null){
                    mFloor.add(getResources().getString(R.string.Floor__CO) + " " + dFloor[i]);
                }else{
                    mFloor.add(getResources().getString(R.string.Floor__CO) + " --");
                }
                if(dBlock_no[i] != null){
                    mBlock_no.add(getResources().getString(R.string.Unit__CO)+ " " + dBlock_no[i]);
                }else{
                    mBlock_no.add(getResources().getString(R.string.Unit__CO)+ " --");
                }
                if(dInput[i] != null){
                    mInput.add(dInput[i]);
                }else{
                    mInput.add("");
                }
            }

        }catch (Exception ex) {
            System.out.println("XML Pasing Excpetion = " + ex);
        }
        // Advances the offset by the page size, so after a first page of 20 records the next
        // request uses start=20.
        recordStart += lastCount;

        // Drops the page arrays; the next downloadXML allocates new ones.
        dRef = null;
        dYear = null;
        dDistrict = null;
        dAddress= null;
        dGross= null;
        dPrice= null;
        dFloor= null;
        dBlock_no= null;
        dInput = null;
    }

    /**
     * Holds a row's text views in the row's tag so that a recycled row skips the findViewById
     * lookups.
     */
    public static class ViewHolder{
        TextView textInput;
        TextView textAddress;
        TextView textFloor;
        TextView textBlock_no;
        TextView textGross;
        TextView textPrice;
    }

    /**
     * Loads the first page and then installs the list adapter and the click handling.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String>{
		@Override
        protected String doInBackground(Context... params) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            createQueryString();
            // recordStart is 0 here because onChangeLocale reset it.
            boolean downloadXMLStatus = downloadXML(recordStart,recordCount);
            if(!downloadXMLStatus){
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
            // After showing the error dialog, execution continues; lastCount is 0 after a failure,
            // so the no-record view is shown as well.
            if(result.equals("XMLERROR")){
                Dialog.connectionFailed(activity);
            }
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);

            // An empty first page shows the no-record view and installs no adapter.
            if(lastCount == 0){
                findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
                tranlistlayout.setVisibility(View.GONE);
                return;
            }

            tranlistlayout.setVisibility(View.VISIBLE);

            ArrayList<Integer> itemIds = new ArrayList<Integer>();
            // The record data is appended first. The ids 0 to lastCount-1 are positions into the
            // m-lists, and the wrapped ArrayAdapter's values serve only as its item count.
            appendRecord();
            for (int i=0; i < lastCount; i++) {
                itemIds.add(i);
            }
            lvadapter = new ListAdapter(itemIds);
            tranlistview.setAdapter(lvadapter);
            tranlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @SuppressWarnings("rawtypes")
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // A tap beyond the loaded records, such as on the trailing pending row, is
                    // ignored.
                    if(position < mRef.size()){
                        Intent intent = new Intent(TranList.this,TranDetail.class);
                        Bundle bundle = new Bundle();

                        // TranDetail receives only the ref and year of the tapped record.
                        bundle.putString("ref",mRef.get(position));
                        bundle.putString("year",mYear.get(position));

                        intent.putExtras(bundle);
                        startActivity(intent);

                    }
                }
            });



        }
    }


    /**
     * Wraps an ArrayAdapter of integer positions; the row text comes from the m-lists at the same
     * position. cacheInBackground fetches the next page and appendCachedData appends it.
     */
    class ListAdapter extends EndlessAdapter{
        ListAdapter(ArrayList<Integer> list){
            super(new ArrayAdapter<Integer>(TranList.this, R.layout.tranlistitem, R.id.textAddress, list));
        }
        @Override
        protected View getPendingView(ViewGroup parent){
            View row = getLayoutInflater().inflate(R.layout.tranlistitem, parent,false);
            row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
            // The loading indicator appears only when the last page was full (20 records), since a
            // shorter page, such as 7, means no more records follow.
            if(lastCount == recordCount){
                row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            }
            return(row);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
        	// Positions below the wrapped count are loaded records; any other position is passed
        	// to the superclass, which supplies the pending row.
        	if(position<getWrappedAdapter().getCount()){
	            final TranList.ViewHolder holder;
	
	            if(convertView==null){
	                convertView = inflater.inflate(R.layout.tranlistitem, parent, false);
	                holder = new TranList.ViewHolder();
	                holder.textInput = convertView.findViewById(R.id.textInput);
	                holder.textAddress = convertView.findViewById(R.id.textAddress);
	                holder.textFloor = convertView.findViewById(R.id.textFloor);
	                holder.textBlock_no = convertView.findViewById(R.id.textBlock_no);
	                holder.textGross = convertView.findViewById(R.id.textGross);
	                holder.textPrice = convertView.findViewById(R.id.textPrice);
	                convertView.setTag(holder);
	            }else{
	                holder = (TranList.ViewHolder) convertView.getTag();
	            }
	
	            holder.textInput.setText(mInput.get(position));
	            holder.textAddress.setText(mAddress.get(position));
	            holder.textFloor.setText(mFloor.get(position));
	            holder.textBlock_no.setText(mBlock_no.get(position));
	            holder.textGross.setText(mGross.get(position));
	            holder.textPrice.setText(mPrice.get(position));
	
	            // Each of the four fields that may be long is passed to Utils.adjustTextSizeToFit
	            // with its maximum width and 15.
	            Utils.adjustTextSizeToFit(holder.textFloor, holder.textFloor.getMaxWidth(), 15, mFloor.get(position));
	            Utils.adjustTextSizeToFit(holder.textBlock_no, holder.textBlock_no.getMaxWidth(), 15, mBlock_no.get(position));
	            Utils.adjustTextSizeToFit(holder.textGross, holder.textGross.getMaxWidth(), 15, mGross.get(position));
	            Utils.adjustTextSizeToFit(holder.textPrice, holder.textPrice.getMaxWidth(), 15, mPrice.get(position));
	
	            return(convertView);
            }else{
            	return super.getView(position, convertView, parent);
            }
        }
        @Override
        protected boolean cacheInBackground(){
        	// appendRecord has already advanced recordStart, so this requests the following page.
        	// The return value is unused because lastCount is 0 on failure.
        	downloadXML(recordStart,recordCount);

        	return(lastCount>0);
        }
        @Override
        protected void appendCachedData(){
            // An empty page appends nothing.
            if(lastCount>0){
                @SuppressWarnings("unchecked")
				ArrayAdapter<Integer> a = (ArrayAdapter<Integer>)getWrappedAdapter();
                appendRecord();
                // New ids continue from the current count so that they match the indexes
                // appendRecord just filled; with 20 items, 20 to 39 are added.
                int lastIndex = a.getCount();
                for(int i=0;i<lastCount;i++){
                	a.add(lastIndex+i);
                }
            }
        }
    }
}
