/*
 * Builds the home screen: it fetches one XML feed in the background, parses it into parallel
 * string arrays, and shows them in two horizontal RecyclerViews. InitTask.doInBackground fills two
 * listing groups (item1, item2) and four first-hand groups (itemfh1 to itemfh4); onPostExecute
 * points the a* and afh* fields at the first group of each and attaches new adapters. The two
 * segmented radio groups repoint those fields at another group and rebuild the matching adapter,
 * and the adapters read the fields by index on every bind. Buttons start list, search, map, detail
 * and web screens with Bundle extras, and onResume rebuilds the listing row when the favourite
 * count changed since onPause.
 */
package hk.obvotix.gamway;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Acts as its own listener for both segmented radio groups; onCheckedChanged tells them apart by
 * object identity.
 */
public class HomeFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * Kept across view re-creation so onCreateView can hand back the same inflated layout instead
     * of inflating a new one.
     */
    View rootView;
    public static LayoutInflater inflater;
    /**
     * First listing group, filled from item1 elements; each array has one slot per element, so
     * index s across all of them describes the same listing.
     */
    private String[] dRef;
    private String[] dDistrict;
    private String[] dBuilding;
    private String[] dGdn;
    private String[] dGross;
    private String[] dPrice;
    private String[] dGreenform;
    private String[] dRent;
    private String[] dHosprice;
    private String[] dFloor;
    private String[] dRoom;
    private String[] dThumbnail;
    /**
     * Arrays the listing adapter reads. They are plain references to either the d* or the d*2
     * arrays, so switching groups copies no data.
     */
    String[] aRef;
    String[] aDistrict;
    String[] aBuilding;
    String[] aGdn;
    String[] aGross;
    String[] aPrice;
    String[] aGreenform;
    String[] aRent;
    String[] aHosprice;
    String[] aFloor;
    String[] aRoom;
    String[] aThumbnail;
    /**
     * Created and started once per onViewCreated call.
     */
    InitTask initTask;
    /**
     * One downloader is shared by both adapters, so the listing and first-hand rows go through the
     * same instance.
     */
    final ImageDownloader imageDownloader = new ImageDownloader();
    Activity activity;
    Locale locale;
    SegmentedRadioGroup segmenttype, segmenttype2;
    RecyclerView rv, rv2;
    View openfh;
    /**
     * Comma-separated favourite refs from preferences; it is reloaded at fetch start and on every
     * listing bind, so its value is whatever was read last.
     */
    String favoriteList = "";
    /**
     * Favourite counts: onPause records the count and onResume compares the current count with it
     * to decide whether the listing row must be rebuilt.
     */
    int myfavnum = 0, oldmyfavnum = 0;

    /**
     * Second listing group, filled from item2 elements, with the same per-index layout as the
     * first group.
     */
    private String[] dRef2;
    private String[] dDistrict2;
    private String[] dBuilding2;
    private String[] dGdn2;
    private String[] dGross2;
    private String[] dPrice2;
    private String[] dGreenform2;
    private String[] dRent2;
    private String[] dHosprice2;
    private String[] dFloor2;
    private String[] dRoom2;
    private String[] dThumbnail2;

    /**
     * First-hand groups: dfh* is filled from itemfh1, dfh*1 from itemfh2, dfh*2 from itemfh3 and
     * dfh*3 from itemfh4, so each suffix is one less than its element number; afh* are the arrays
     * the first-hand adapter reads.
     */
    String[] dfhRef, dfhRef1,dfhRef2,dfhRef3,afhRef;
    String[] dfhBuilding,dfhBuilding1,dfhBuilding2,dfhBuilding3,afhBuilding;
    String[] dfhThumbnail,dfhThumbnail1,dfhThumbnail2,dfhThumbnail3,afhThumbnail;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When the view already exists it is returned as is. onViewCreated still runs afterwards,
        // so listeners are set again and a new InitTask is started.
        if (rootView != null)
            return rootView;
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        return rootView;
    }

    /**
     * Wires the two segmented groups, the RecyclerViews, every button and the language-dependent
     * enquiry views, and starts the feed download.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        segmenttype = rootView.findViewById(R.id.segmentGroup1);
        segmenttype.setOnCheckedChangeListener(this);
        segmenttype2 = rootView.findViewById(R.id.segmentGroup2);
        segmenttype2.setOnCheckedChangeListener(this);
        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

        rv = rootView.findViewById(R.id.rv);
        rv2 = rootView.findViewById(R.id.rv2);
        // Both rows scroll sideways. Layout managers are set here, before the task starts, because
        // onPostExecute only attaches adapters.
        rv.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        rv2.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        // rv and rv2 must already be assigned when this runs, since onPostExecute calls setAdapter
        // on both. The activity passed to execute is not read by doInBackground, which uses the
        // activity field instead.
        initTask = new InitTask();
        initTask.execute(activity);

        //event

        openfh = rootView.findViewById(R.id.openfh);
        openfh.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        openfh();
                    }
                }
        );

        // While the first tab of the top segment (btnDistrict1) is checked, this opens the list
        // filtered by "reduce"; any other checked state opens the list with no extras.
        rootView.findViewById(R.id.openProplist).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (segmenttype.getCheckedRadioButtonId() == R.id.btnDistrict1) {
                            proplistSearch("reduce");
                        } else openProplist();
                    }
                }
        );
        // Sends the typed keyword as the "building" extra; an empty field still sends an empty
        // string rather than omitting the key.
        rootView.findViewById(R.id.openPropSearcher).setOnClickListener(
                v -> {
                    EditText edt = rootView.findViewById(R.id.openKeywordSearch);
                    Intent intent = new Intent(activity, PropList.class);
                    Bundle b = new Bundle();
                    b.putString("building", edt.getText().toString());
                    intent.putExtras(b);
                    startActivity(intent);
                }
        );
        rootView.findViewById(R.id.openSearch).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, PropSearcher.class);
                        startActivity(intent);
                    }
                }
        );
        rootView.findViewById(R.id.openMapSearch).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, MapSearchV2.class);
                        startActivity(intent);
                    }
                }
        );

        // Each category button passes a fixed webselect key to proplistSearch, which opens
        // PropList with that key as its only extra.
        rootView.findViewById(R.id.btn_special).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        proplistSearch("special");
                    }
                }
        );
        rootView.findViewById(R.id.btn_starter).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        proplistSearch("starter");
                    }
                }
        );
        rootView.findViewById(R.id.btn_estate).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        proplistSearch("estate");
                    }
                }
        );
        rootView.findViewById(R.id.btn_hos).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        proplistSearch("hos");
                    }
                }
        );
        rootView.findViewById(R.id.btn_rent).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        proplistSearch("rent");
                    }
                }
        );
        rootView.findViewById(R.id.btn_shop).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        proplistSearch("shop");
                    }
                }
        );
        // Opens the chat link with ACTION_VIEW, so the system picks an installed app that handles
        // it.
        rootView.findViewById(R.id.openwp).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Uri uri = Uri.parse("https://api.whatsapp.com/send?phone=85255501234");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
        );

        View enquiry1 = rootView.findViewById(R.id.enquiry1);
        View enquiry2 = rootView.findViewById(R.id.enquiry2);


        // The value "en" shows enquiry2; every other language value shows enquiry1, so exactly one
        // of the two is visible.
        if (Language.getLang(activity).equals("en")){
            enquiry1.setVisibility(View.GONE);
            enquiry2.setVisibility(View.VISIBLE);
        }
        else{
            enquiry1.setVisibility(View.VISIBLE);
            enquiry2.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the listing adapter only when the favourite count differs from the one saved in
     * onPause. For example, a count of 3 at pause and 4 here (a favourite added on another screen)
     * gives a new adapter, whose binds re-read the favourites and redraw the heart icons. On the
     * first resume the saved count is 0, so any saved favourites trigger a rebuild; before the
     * fetch finishes aRef is null and the adapter shows no rows.
     */
    public void onResume()
    {
        super.onResume();
        myfavnum = myFavUtility.getTotalFav(activity);
        if (oldmyfavnum!=myfavnum) {
            oldmyfavnum=myfavnum;
            changeHlist();
        }
    }

    /**
     * Records the count on leaving, so onResume detects only changes made while this screen was
     * hidden.
     */
    public void onPause()
    {
        super.onPause();
        myfavnum = myFavUtility.getTotalFav(activity);
        oldmyfavnum=myfavnum;
    }


    /**
     * Sets a new adapter instead of notifying the old one, so every visible row is bound again
     * against the current a* arrays and favourites.
     */
    public void changeHlist()
    {
        rv.setAdapter(new MyRVAdapter(activity));
    }

    public void changefhList()
    {
        rv2.setAdapter(new ftListAdapter(activity));
    }

    /**
     * The top group switches between the two listing groups and the bottom group between the four
     * first-hand groups. An id that matches no branch leaves the arrays as they were but still
     * rebuilds the adapter. If the fetch has not finished, the chosen d* arrays are still null and
     * the row shows nothing.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group==segmenttype) {
            if (checkedId == R.id.btnDistrict1) {
                aRef = dRef;
                aDistrict = dDistrict;
                aBuilding = dBuilding;
                aGdn = dGdn;
                aGross = dGross;
                aPrice = dPrice;
                aHosprice = dHosprice;
                aGreenform = dGreenform;
                aRent = dRent;
                aFloor = dFloor;
                aRoom = dRoom;
                aThumbnail = dThumbnail;
            } else if (checkedId == R.id.btnDistrict2) {
                aRef = dRef2;
                aDistrict = dDistrict2;
                aBuilding = dBuilding2;
                aGdn = dGdn2;
                aGross = dGross2;
                aPrice = dPrice2;
                aHosprice = dHosprice2;
                aGreenform = dGreenform2;
                aRent = dRent2;
                aFloor = dFloor2;
                aRoom = dRoom2;
                aThumbnail = dThumbnail2;
            }

            changeHlist();
        }
        // A separate if rather than else-if; the two groups are different objects, so at most one
        // of the blocks matches.
        if (group==segmenttype2) {
            if (checkedId == R.id.btnS0) {
                afhRef = dfhRef;
                afhBuilding = dfhBuilding;
                afhThumbnail = dfhThumbnail;
            } else if (checkedId == R.id.btnS1) {
                afhRef = dfhRef1;
                afhBuilding = dfhBuilding1;
                afhThumbnail = dfhThumbnail1;
            } else if (checkedId == R.id.btnS2) {
                afhRef = dfhRef2;
                afhBuilding = dfhBuilding2;
                afhThumbnail = dfhThumbnail2;
            } else if (checkedId == R.id.btnS3) {
                afhRef = dfhRef3;
                afhBuilding = dfhBuilding3;
                afhThumbnail = dfhThumbnail3;
            }
            changefhList();
        }

    }

    /**
     * The link is the website resource plus the first-hand page, with a query giving the mobile
     * flag and the current language; overrideUrlLoading is passed as true for WebViewer.
     */
    public void openfh()
    {
        Intent intent = new Intent(activity, WebViewer.class);
        Bundle b = new Bundle();
        b.putString("title", Language.MyLocalizedString(activity, R.string.Firsthand));
        b.putString("link", getResources().getString(R.string.website) + "firsthand.php?os=mobile&lang="+Language.getLang(activity));
        b.putBoolean("overrideUrlLoading", true);
        intent.putExtras(b);
        startActivity(intent);

    }

    /**
     * Opens the full list with no extras.
     */
    public void openProplist()
    {
        Intent i = new Intent(activity, PropList.class);
        startActivity(i);
    }


    /**
     * The webselect key is the only extra; PropList decides what the key means.
     */
    public void proplistSearch(String webselect)
    {
        Intent intent = new Intent(activity, PropList.class);
        Bundle b= new Bundle();
        b.putString("webselect", webselect);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Shows the active listing group. It reads the outer fragment's a* fields at bind time rather
     * than keeping its own copy, so repointing those fields changes the data under an existing
     * adapter; changeHlist sets a new one after each switch.
     */
    public class MyRVAdapter extends RecyclerView.Adapter<MyRVAdapter.ViewHolder> {

        private Context context;

        MyRVAdapter(Context context){
            this.context = context;
        }
        /**
         * Looks up the child views once per holder, so bind only sets values and visibility.
         */
        @Override
        public MyRVAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 实例化展示的view
            View v = LayoutInflater.from(context).inflate(R.layout.hlistitem, parent, false);
            // 实例化viewholder
            ViewHolder viewHolder = new ViewHolder(v);

            viewHolder.rv_item_image = v.findViewById(R.id.imageThumbnail);
            viewHolder.textBname = v.findViewById(R.id.textBname);
            viewHolder.textGross = v.findViewById(R.id.textGross);
            viewHolder.textGdn = v.findViewById(R.id.textGdn);
            viewHolder.textPrice = v.findViewById(R.id.textPrice);
            viewHolder.textHosprice = v.findViewById(R.id.textHosprice);
            viewHolder.textRent = v.findViewById(R.id.textRent);
            viewHolder.iconMyfav = v.findViewById(R.id.icon_myfav);
            viewHolder.imgLoading = v.findViewById(R.id.imageLoading);
            return viewHolder;
        }

        // 数据的绑定
        @Override
        public void onBindViewHolder(final MyRVAdapter.ViewHolder holder, final int position) {
            // Any exception here, such as a null entry left by a feed element that lacked the
            // field, ends binding for this row with nothing logged; the views keep whatever the
            // recycled holder showed before.
            try {
                // set hos price
                if (aHosprice[position].length() > 0) {
                    String val = aHosprice[position] + getResources().getString(R.string.HOS_Price_S);
                    holder.textHosprice.setText(val);
                    holder.textHosprice.setVisibility(View.VISIBLE);
                } else {
                    holder.textHosprice.setVisibility(View.GONE);
                }

                // A non-empty price is first shown in the normal list colour. When greenform is
                // exactly "Y" (case-sensitive) the text is replaced by the price plus the GF
                // suffix in green; for example, price "5.2M" with greenform "Y" shows "5.2M"
                // followed by the suffix, while greenform "y" keeps the plain price.
                if (aPrice[position].length() > 0) {
                    String val = aPrice[position];
                    holder.textPrice.setText(val);
                    holder.textPrice.setTextColor(ContextCompat.getColor(context, R.color.hotlistprice));

                    if (aGreenform[position].equals("Y")) {
                        val = aPrice[position] + getResources().getString(R.string.GF_Price_S);
                        holder.textPrice.setText(val);
                        holder.textPrice.setTextColor(ContextCompat.getColor(context, R.color.colorGreen));
                    }
                    holder.textPrice.setVisibility(View.VISIBLE);

                } else {
                    holder.textPrice.setVisibility(View.GONE);
                }

                // Rent follows the same rule as HOS price: shown when non-empty, hidden otherwise.
                if (aRent[position].length() > 0) {
                    String val = aRent[position];
                    holder.textRent.setText(val);
                    holder.textRent.setVisibility(View.VISIBLE);
                } else {
                    holder.textRent.setVisibility(View.GONE);
                }

                holder.textBname.setText(aBuilding[position]);
                holder.textGross.setText(aGross[position]);
                holder.textGdn.setText(aGdn[position]);

                // Re-read on every bind, so a favourite toggled from another row or screen is
                // shown once this row binds again.
                favoriteList = myFavUtility.getStringFromPreferences(activity, "", myFavUtility.KEY);

                // Membership is a lookup in the split favourites list, so one ref never matches part of another.
                if (Arrays.asList(favoriteList.split(",")).contains(aRef[position])) {
                    holder.iconMyfav.setImageResource(R.drawable.icon_fav_on);
                } else {
                    holder.iconMyfav.setImageResource(R.drawable.icon_fav_off);
                }
                // A true result from addFavoriteItem shows the off icon and false shows the on
                // icon. The position is the one captured at bind time. When any favourite remains
                // afterwards, the host activity is cast to MainActivity to update its favourites
                // button, so this adapter requires that host.
                holder.iconMyfav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (myFavUtility.addFavoriteItem(activity, aRef[position])) {
                            holder.iconMyfav.setImageResource(R.drawable.icon_fav_off);
                        } else {
                            holder.iconMyfav.setImageResource(R.drawable.icon_fav_on);
                        }
                        if (myFavUtility.getFavoriteList(activity).length>0)
                            ((MainActivity)activity).changeMyfavbtn();
                    }
                });
                // A non-empty thumbnail is handed to the shared downloader for this image view; an
                // empty one shows the placeholder and makes the view visible.
                if (aThumbnail[position].length() > 0) {
                    imageDownloader.download(aThumbnail[position], holder.rv_item_image);
                } else {
                    holder.rv_item_image.setImageResource(R.drawable.placeholder);
                    holder.rv_item_image.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }
        }

        // 记录总条数
        @Override
        public int getItemCount() {
            // aRef stays null until onPostExecute runs, so the row is empty before the first fetch
            // completes; its length sets the item count, and the other a* arrays are indexed up to
            // that length.
            if (aRef!=null) return (aRef.length);
            else return 0;
        }

        /**
         * The click listener is set once per holder and asks for the adapter position at click
         * time, so a recycled holder opens the row it currently shows. Clicks made while the
         * position is NO_POSITION, such as during a layout change, are ignored. It passes the ref
         * and the building name to PropDetail.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{

            ImageView rv_item_image;
            ImageView iconMyfav;
            TextView textBname, textGross, textGdn, textPrice,textHosprice, textRent;
            ProgressBar imgLoading;
            public ViewHolder(View view){
                super(view);
                try {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = getAdapterPosition();
                            if (position!=RecyclerView.NO_POSITION) {
                                Intent intent = new Intent(activity, PropDetail.class);
                                Bundle b = new Bundle();
                                b.putString("ref", aRef[position]);
                                b.putString("cestate", aBuilding[position]);
                                intent.putExtras(b);
                                startActivity(intent);
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Downloads and parses the feed on a background thread, then hands the results to the views in
     * onPostExecute on the main thread. The d* and dfh* fields are written only here and are read
     * by the adapters after onPostExecute has repointed the active fields.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(Context... params) {

            // When there are saved favourites they are appended as the myfav query parameter; an
            // empty list leaves the parameter out entirely.
            favoriteList = myFavUtility.getStringFromPreferences(activity, "", myFavUtility.KEY);
            String strFavList="";
            if (!favoriteList.equals("")) strFavList="&myfav=" + favoriteList;
            try {
                // The path is built from the agent directory string resource, with the OS flag,
                // the optional favourites and the current language as query parameters.
                URL url = new URL("https://app.listings.example/" +
                        getResources().getString(R.string.app_agent_dir)+ "/rss/hotlist2v.php?os=android"+
                        strFavList+"&lang="+Language.getLang(activity));

                // A parser that does not recognise the DOCTYPE feature throws; the empty catch
                // below lets parsing continue with that parser's default settings.
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // refuse DOCTYPE declarations where the parser supports it
                try {
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (Exception ignored) {
                }

                DocumentBuilder db = dbf.newDocumentBuilder();

                Document document;
                // try-with-resources closes the stream once parsing ends, whether it succeeds or
                // throws.
                try (InputStream in = url.openStream()) {
                    document = db.parse(new InputSource(in));
                }

                // Merges adjacent text nodes, so getFirstChild in the loops below returns the
                // whole text of a field rather than one fragment of it.
                document.getDocumentElement().normalize();


                // One index per item1 element. Every array is sized to the element count, so all
                // of them share aRef's length and the adapter can index any of them; a field
                // absent from an element stays null at that index.
                NodeList nodeList = document.getElementsByTagName("item1");
                int itemsize = nodeList.getLength();
                dRef = new String[itemsize];
                dDistrict = new String[itemsize];
                dBuilding = new String[itemsize];
                dGross = new String[itemsize];
                dGdn = new String[itemsize];
                dPrice = new String[itemsize];
                dGreenform = new String[itemsize];

                dHosprice = new String[itemsize];
                dRent = new String[itemsize];
                dFloor = new String[itemsize];
                dRoom = new String[itemsize];
                dThumbnail = new String[itemsize];

                for (int s=0; s< itemsize; s++) {

                    Node item = nodeList.item(s);
                    NodeList itemnode = item.getChildNodes();

                    // Child names are matched case-insensitively, and unknown names, including
                    // whitespace text nodes, are skipped. Each value is the trimmed text of the
                    // field's first child. An element with no child gives a null first child, and
                    // the resulting NullPointerException goes to the outer catch, ending the whole
                    // parse at that point.
                    for (int i=0; i< itemnode.getLength(); i++) {
                        Node item2 = itemnode.item(i);
                        String nodename = item2.getNodeName();
                        if (nodename.equalsIgnoreCase("building")) {
                            Node nodeOne = item2.getFirstChild();
                            dBuilding[s] = nodeOne.getNodeValue().trim();

                        }
                        else if (nodename.equalsIgnoreCase("ref")) {
                            Node nodeOne = item2.getFirstChild();
                            dRef[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("district")) {
                            Node nodeOne = item2.getFirstChild();
                            dDistrict[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("gross")) {
                            Node nodeOne = item2.getFirstChild();
                            dGross[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("gdn")) {
                            Node nodeOne = item2.getFirstChild();
                            dGdn[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("price")) {
                            Node nodeOne = item2.getFirstChild();
                            dPrice[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("hosprice")) {
                            Node nodeOne = item2.getFirstChild();
                            dHosprice[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("greenform")) {
                            Node nodeOne = item2.getFirstChild();
                            dGreenform[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("rent")) {
                            Node nodeOne = item2.getFirstChild();
                            dRent[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("floor")) {
                            Node nodeOne = item2.getFirstChild();
                            dFloor[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("room")) {
                            Node nodeOne = item2.getFirstChild();
                            dRoom[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("thumbnail")) {
                            Node nodeOne = item2.getFirstChild();
                            dThumbnail[s] = nodeOne.getNodeValue().trim();
                        }
                    }
                }

                // The item2 elements go through the same mapping into the *2 arrays; itemsize and
                // nodeList are reused from the first group.
                nodeList = document.getElementsByTagName("item2");
                itemsize = nodeList.getLength();

                dRef2 = new String[itemsize];
                dDistrict2 = new String[itemsize];
                dBuilding2 = new String[itemsize];
                dGross2 = new String[itemsize];
                dGdn2 = new String[itemsize];
                dPrice2 = new String[itemsize];
                dGreenform2 = new String[itemsize];

                dHosprice2 = new String[itemsize];
                dRent2 = new String[itemsize];
                dFloor2 = new String[itemsize];
                dRoom2 = new String[itemsize];
                dThumbnail2 = new String[itemsize];

                for (int s=0; s< itemsize; s++) {

                    Node item = nodeList.item(s);
                    NodeList itemnode = item.getChildNodes();

                    for (int i=0; i< itemnode.getLength(); i++) {
                        Node item2 = itemnode.item(i);
                        String nodename = item2.getNodeName();
                        if (nodename.equalsIgnoreCase("building")) {
                            Node nodeOne = item2.getFirstChild();
                            dBuilding2[s] = nodeOne.getNodeValue().trim();

                        }
                        else if (nodename.equalsIgnoreCase("ref")) {
                            Node nodeOne = item2.getFirstChild();
                            dRef2[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("district")) {
                            Node nodeOne = item2.getFirstChild();
                            dDistrict2[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("gross")) {
                            Node nodeOne = item2.getFirstChild();
                            dGross2[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("gdn")) {
                            Node nodeOne = item2.getFirstChild();
                            dGdn2[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("price")) {
                            Node nodeOne = item2.getFirstChild();
                            dPrice2[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("hosprice")) {
                            Node nodeOne = item2.getFirstChild();
                            dHosprice2[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("greenform")) {
                            Node nodeOne = item2.getFirstChild();
                            dGreenform2[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("rent")) {
                            Node nodeOne = item2.getFirstChild();
                            dRent2[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("floor")) {
                            Node nodeOne = item2.getFirstChild();
                            dFloor2[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("room")) {
                            Node nodeOne = item2.getFirstChild();
                            dRoom2[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("thumbnail")) {
                            Node nodeOne = item2.getFirstChild();
                            dThumbnail2[s] = nodeOne.getNodeValue().trim();
                        }
                    }
                }

                // First-hand elements keep only building, ref and thumbnail; the bottom list needs
                // nothing else.
                nodeList = document.getElementsByTagName("itemfh1");
                itemsize = nodeList.getLength();

                dfhRef = new String[itemsize];
                dfhBuilding = new String[itemsize];
                dfhThumbnail = new String[itemsize];

                for (int s=0; s< itemsize; s++) {

                    Node item = nodeList.item(s);
                    NodeList itemnode = item.getChildNodes();

                    for (int i=0; i< itemnode.getLength(); i++) {
                        Node item2 = itemnode.item(i);
                        String nodename = item2.getNodeName();
                        if (nodename.equalsIgnoreCase("building")) {
                            Node nodeOne = item2.getFirstChild();
                            dfhBuilding[s] = nodeOne.getNodeValue().trim();

                        }
                        else if (nodename.equalsIgnoreCase("ref")) {
                            Node nodeOne = item2.getFirstChild();
                            dfhRef[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("thumbnail")) {
                            Node nodeOne = item2.getFirstChild();
                            dfhThumbnail[s] = nodeOne.getNodeValue().trim();
                        }
                    }
                }

                // The itemfh2 elements fill the arrays with suffix 1, in line with the shifted
                // naming.
                nodeList = document.getElementsByTagName("itemfh2");
                itemsize = nodeList.getLength();

                dfhRef1 = new String[itemsize];
                dfhBuilding1 = new String[itemsize];
                dfhThumbnail1 = new String[itemsize];

                for (int s=0; s< itemsize; s++) {

                    Node item = nodeList.item(s);
                    NodeList itemnode = item.getChildNodes();

                    for (int i=0; i< itemnode.getLength(); i++) {
                        Node item2 = itemnode.item(i);
                        String nodename = item2.getNodeName();
                        if (nodename.equalsIgnoreCase("building")) {
                            Node nodeOne = item2.getFirstChild();
                            dfhBuilding1[s] = nodeOne.getNodeValue().trim();

                        }
                        else if (nodename.equalsIgnoreCase("ref")) {
                            Node nodeOne = item2.getFirstChild();
                            dfhRef1[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("thumbnail")) {
                            Node nodeOne = item2.getFirstChild();
                            dfhThumbnail1[s] = nodeOne.getNodeValue().trim();
                        }
                    }
                }

                // The itemfh3 elements fill the arrays with suffix 2.
                nodeList = document.getElementsByTagName("itemfh3");
                itemsize = nodeList.getLength();

                dfhRef2 = new String[itemsize];
                dfhBuilding2 = new String[itemsize];
                dfhThumbnail2 = new String[itemsize];

                for (int s=0; s< itemsize; s++) {

                    Node item = nodeList.item(s);
                    NodeList itemnode = item.getChildNodes();

                    for (int i=0; i< itemnode.getLength(); i++) {
                        Node item2 = itemnode.item(i);
                        String nodename = item2.getNodeName();
                        if (nodename.equalsIgnoreCase("building")) {
                            Node nodeOne = item2.getFirstChild();
                            dfhBuilding2[s] = nodeOne.getNodeValue().trim();

                        }
                        else if (nodename.equalsIgnoreCase("ref")) {
                            Node nodeOne = item2.getFirstChild();
                            dfhRef2[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("thumbnail")) {
                            Node nodeOne = item2.getFirstChild();
                            dfhThumbnail2[s] = nodeOne.getNodeValue().trim();
                        }
                    }
                }

                // The itemfh4 elements fill the arrays with suffix 3, the group behind the fourth
                // segment button.
                nodeList = document.getElementsByTagName("itemfh4");
                itemsize = nodeList.getLength();

                dfhRef3 = new String[itemsize];
                dfhBuilding3 = new String[itemsize];
                dfhThumbnail3 = new String[itemsize];

                for (int s=0; s< itemsize; s++) {

                    Node item = nodeList.item(s);
                    NodeList itemnode = item.getChildNodes();

                    for (int i=0; i< itemnode.getLength(); i++) {
                        Node item2 = itemnode.item(i);
                        String nodename = item2.getNodeName();
                        if (nodename.equalsIgnoreCase("building")) {
                            Node nodeOne = item2.getFirstChild();
                            dfhBuilding3[s] = nodeOne.getNodeValue().trim();

                        }
                        else if (nodename.equalsIgnoreCase("ref")) {
                            Node nodeOne = item2.getFirstChild();
                            dfhRef3[s] = nodeOne.getNodeValue().trim();
                        }
                        else if (nodename.equalsIgnoreCase("thumbnail")) {
                            Node nodeOne = item2.getFirstChild();
                            dfhThumbnail3[s] = nodeOne.getNodeValue().trim();
                        }
                    }
                }

            }
            catch(Exception e) {
                // Any failure in fetching or parsing is printed and then ignored. Groups already
                // built keep their arrays, the group being parsed keeps what it had filled so far,
                // and later groups keep their earlier values (null on the first run).
                System.out.println("XML Pasing Excpetion = " + e);
            }

            // The result is the same whether or not parsing succeeded, so onPostExecute always
            // runs and shows whatever arrays exist.
            return "COMPLETE";
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Always selects the first group of each list, whatever the segment buttons currently
         * show. If another tab was chosen before the fetch ended, the rows go back to group one
         * while that tab stays checked.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            aRef = dRef;
            aDistrict = dDistrict;
            aBuilding = dBuilding;
            aGdn = dGdn;
            aGross = dGross;
            aPrice = dPrice;
            aHosprice = dHosprice;
            aGreenform = dGreenform;
            aRent = dRent;
            aFloor = dFloor;
            aRoom = dRoom;
            aThumbnail = dThumbnail;

            // The new adapter sees the arrays just assigned; with null arrays after a failed fetch
            // it reports zero items.
            rv.setAdapter(new MyRVAdapter(activity));

            afhRef = dfhRef;
            afhBuilding = dfhBuilding;
            afhThumbnail = dfhThumbnail;
            // The first-hand row is set up the same way, from the itemfh1 data.
            rv2.setAdapter(new ftListAdapter(activity));
        }

    }

    /**
     * Shows the active first-hand group, reading the afh* fields of the fragment at bind and click
     * time, so after a segment switch changefhList sets a new adapter over the new arrays.
     */
    public class ftListAdapter extends RecyclerView.Adapter<ftListAdapter.ViewHolder> {

        private Context context;

        ftListAdapter(Context context){
            this.context = context;
        }
        @Override
        public ftListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 实例化展示的view
            View v = LayoutInflater.from(context).inflate(R.layout.hfirsthandlistitem, parent, false);
            // 实例化viewholder
            ViewHolder viewHolder = new ViewHolder(v);

            viewHolder.rv_item_image = v.findViewById(R.id.imageThumbnail);
            viewHolder.rv_item_tv = v.findViewById(R.id.textBname);
            // The holder is also stored as the view's tag.
            v.setTag(viewHolder);
            return viewHolder;
        }

        // 数据的绑定
        @Override
        public void onBindViewHolder(final ftListAdapter.ViewHolder holder, int position) {
            // 设置名称
            holder.rv_item_tv.setText(afhBuilding[position]);

            // Only the thumbnail step is guarded. A null thumbnail entry is logged and the image
            // keeps what the recycled holder last showed; an empty one shows the placeholder.
            try {
                if (afhThumbnail[position].length() > 0) {
                    imageDownloader.download(afhThumbnail[position], holder.rv_item_image);
                } else {
                    holder.rv_item_image.setImageResource(R.drawable.placeholder);
                    holder.rv_item_image.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Log.d("Test", e.toString());
            }
        }

        // 记录总条数
        @Override
        public int getItemCount() {
            // The item count follows afhRef alone, so the building and thumbnail arrays are read
            // at the same indices and must have at least that length.
            if (afhRef!=null) return afhRef.length;
            else return 0;
        }

        /**
         * On click, the position is read at that moment and the detail link is built from the
         * website resource, the detail page, the ref at that position and the current language,
         * then opened in WebViewer. Because afhRef is read at click time, a segment switch between
         * bind and click uses the newly selected array.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{

            ImageView rv_item_image;
            TextView rv_item_tv;
            public ViewHolder(View v) {
                super(v);
                try {
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = getAdapterPosition();
                            if (position!=RecyclerView.NO_POSITION) {
                                Intent intent = new Intent(activity, WebViewer.class);
                                Bundle b = new Bundle();
                                b.putString("title", getResources().getString(R.string.Firsthand_Detail));
                                b.putString("link", getResources().getString(R.string.website) + "firsthand_detail.php?os=mobile&sno=" + afhRef[position] + "&lang=" + Language.getLang(activity));
                                intent.putExtras(b);
                                startActivity(intent);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.d("Test", e.toString());
                }
            }

        }

    }
}
