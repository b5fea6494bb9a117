/*
 * Shows the details of one property transaction, fetched as XML for the reference and year passed
 * in the launching intent. Each locale change rebuilds the layout and starts an InitTask. On a
 * background thread the task calls downloadXML, which fills the shared dDetail array and
 * lastCount. It then queues text for each view onto the UI thread. onPostExecute hides the loading
 * panel and uses lastCount to show either the detail panel or the no-record panel, adding a
 * connection dialog when the download failed.
 */
package hk.obvotix.gamway;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TranDetail extends ABActivity {

    /**
     * Set to this activity in onChangeLocale before the task starts; the task and downloadXML read
     * the locale through it.
     */
    private Activity activity;

    /**
     * Length of dDetail; the kName_ constants below are its indices 0 to 22, so a new field needs
     * a new index and a larger count.
     */
    final int detailFieldCount = 23;
    final int kName_Ref = 0;
    final int kName_Mem_no = 1;
    final int kName_Input = 2;
    final int kName_Nature = 3;
    final int kName_Usage = 4;
    final int kName_District = 5;
    final int kName_Building = 6;
    final int kName_Cbuilding = 7;
    final int kName_Street = 8;
    final int kName_Cstreet = 9;
    final int kName_Caddress = 10;
    final int kName_Eaddress = 11;
    final int kName_Gross = 12;
    final int kName_Price = 13;
    final int kName_Unitpriceg = 14;
    final int kName_Op = 15;
    final int kName_Le = 16;
    final int kName_Ler = 17;
    final int kName_Facing = 18;
    final int kName_Layout = 19;
    final int kName_Remark = 20;
    final int kName_Saleable = 21;
    final int kName_Unitpriceprh = 22;

    /**
     * Number of item elements in the last download, or 0 after a failure; onPostExecute chooses
     * the no-record panel when it is 0.
     */
    int lastCount = 0;

    /**
     * Grouped whole numbers, e.g. 1234.6 becomes "1,235"; the two amount formats add a dollar
     * sign, and amount3dFormat keeps three decimals.
     */
    DecimalFormat areaFormat = new DecimalFormat("#,##0");
    DecimalFormat amountFormat = new DecimalFormat("$#,##0");
    DecimalFormat amount3dFormat = new DecimalFormat("$#,##0.000");

    private String[] dDetail;	// property details parsed from the xml
    /**
     * Both are read from the intent extras and sent as the ref and yr query parameters.
     */
    private String pRef;
    private String pYear;

    InitTask initTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onChangeLocale() {
        super.onChangeLocale();

        // set the layout
        setContentView(R.layout.trandetail);
        TopBar.add(this, "TranDetail", getResources().getString(R.string.Transaction_Detail));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pRef = extras.getString("ref");
            pYear = extras.getString("year");
        }

        activity = this;

        initTask = new InitTask();
        initTask.execute(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fetches the feed for pRef and pYear, parses it with the JDK DOM parser and copies known
     * child elements into dDetail. Returns true only if the whole sequence finished without an
     * exception.
     */
    public boolean downloadXML() {

        boolean isOK = false;

        // Reset first so a failure part way through still leaves 0 for onPostExecute.
        lastCount = 0;

        try {

            URL url;
            // English uses its own feed path with no lang parameter; every other locale sends its
            // code from Language.getLang.
            if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
                url = new URL("http://feeds.example/agent/rss/tran_detail_en.php?" +
                              Utils.getDeviceInfoUrl(activity) +
                              "&ref=" + pRef +
                              "&yr=" + pYear);
            }
            else {
                url = new URL(
                        "http://feeds.example/agent/rss/tran_detail.php?" +
                                "lang=" + Language.getLang(activity) +
                                "&" + Utils.getDeviceInfoUrl(activity) +
                                "&ref=" + pRef +
                                "&yr=" + pYear);
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // refuse DTDs and entity expansion where the parser supports it
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc;
            // try-with-resources closes the network stream even when parse throws.
            try (InputStream in = url.openStream()) {
                doc = db.parse(new InputSource(in));
            }

            // normalize merges adjacent text nodes, so getFirstChild below returns an element's
            // whole text rather than one fragment.
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("item");
            int nodeCount = nodeList.getLength();
            lastCount = nodeCount;

            // A fresh array on each call, so fields from an earlier download never carry over.
            dDetail = new String[detailFieldCount];

            // With several item elements, later ones overwrite fields they share with earlier
            // ones, so the last non-empty value wins.
            for (int i=0; i<nodeCount; i++) {

                Node node = nodeList.item(i);
                NodeList childItemList = node.getChildNodes();

                for (int j=0; j<childItemList.getLength(); j++)
                {
                    Node childItem = childItemList.item(j);
                    String itemName = childItem.getNodeName();
                    if (!childItem.hasChildNodes()) continue; // an empty element is a field the feed left out

                    // Names match case-insensitively and unknown elements are ignored. Whitespace
                    // text between elements has no children, so the check above skips it before
                    // this chain.
                    if (itemName.equalsIgnoreCase("ref"))
                        dDetail[kName_Ref] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("mem_no"))
                        dDetail[kName_Mem_no] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("input"))
                        dDetail[kName_Input] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("nature"))
                        dDetail[kName_Nature] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("usage"))
                        dDetail[kName_Usage] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("district"))
                        dDetail[kName_District] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("street"))
                        dDetail[kName_Street] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("cstreet"))
                        dDetail[kName_Cstreet] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("building"))
                        dDetail[kName_Building] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("cbuilding"))
                        dDetail[kName_Cbuilding] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("caddress"))
                        dDetail[kName_Caddress] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("eaddress"))
                        dDetail[kName_Eaddress] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("gross"))
                        dDetail[kName_Gross] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("price"))
                        dDetail[kName_Price] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("unitpriceg"))
                        dDetail[kName_Unitpriceg] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("op"))
                        dDetail[kName_Op] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("le"))
                        dDetail[kName_Le] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("ler"))
                        dDetail[kName_Ler] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("facing"))
                        dDetail[kName_Facing] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("layout"))
                        dDetail[kName_Layout] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("remark"))
                        dDetail[kName_Remark] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("prhgarden"))
                        dDetail[kName_Saleable] = childItem.getFirstChild().getNodeValue().trim();
                    else if (itemName.equalsIgnoreCase("unitpricesprh"))
                        dDetail[kName_Unitpriceprh] = childItem.getFirstChild().getNodeValue().trim();
                }
            }

            // Fields the feed left out become empty strings, so the length checks in
            // doInBackground never meet null.
            for (int i=0; i<detailFieldCount; i++)
                if (dDetail[i] == null) dDetail[i] = "";

            isOK = true;

        } catch (Exception e) {
            System.out.println("XML Pasing Excpetion = " + e);
            lastCount = 0;
        }

        return isOK;
    }	// downloadXML

    /**
     * Runs the download off the UI thread and fills the views from there through the set helpers.
     * The String result is "XMLERROR" or "COMPLETE" and tells onPostExecute whether to show the
     * connection dialog.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String>
    {
        @Override
        protected String doInBackground(Context... params) {

            String returnString = "";

            if (downloadXML() == false)
                returnString = "XMLERROR";
            else
                returnString = "COMPLETE";

            // On failure no view is filled; onPostExecute handles the error display.
            if (returnString.equals("XMLERROR")) return returnString;

            // The header falls back when a field is empty: the building name first, else the
            // district; the street in the current language first, else the other language's
            // street.
            if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
                if (dDetail[kName_Building].length() != 0)
                    setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_Building], "");
                else
                    setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_District], "");

                if (dDetail[kName_Street].length() != 0)
                    setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Street], "");
                else
                    setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Cstreet], "");

                setDetailTextViewMultiLine(R.id.textCaddress, dDetail[kName_Eaddress], "--");
                setDetailTextViewMultiLine(R.id.textEaddress, dDetail[kName_Caddress], "--");
            }
            else {
                // Same fallback as the English branch, with the Chinese-named fields (cbuilding,
                // cstreet) tried first.
                if (dDetail[kName_Cbuilding].length() != 0)
                    setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_Cbuilding], "");
                else
                    setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_District], "");

                if (dDetail[kName_Cstreet].length() != 0)
                    setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Cstreet], "");
                else
                    setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Street], "");

                setDetailTextViewMultiLine(R.id.textCaddress, dDetail[kName_Caddress], "--");
                setDetailTextViewMultiLine(R.id.textEaddress, dDetail[kName_Eaddress], "--");
            }

            // An empty field shows "--".
            setDetailTextView(R.id.textInput, dDetail[kName_Input], "--");
            setDetailTextView(R.id.textNature, dDetail[kName_Nature], "--");
            setDetailTextView(R.id.textDistrict, dDetail[kName_District], "--");
            setDetailTextView(R.id.textUsage, dDetail[kName_Usage], "--");

            // value is reused for every numeric field below.
            Double value = 0.0;
            String formatted_value;
            // Areas get a unit suffix, e.g. gross "1234" shows "1,234" and then the sq_ft string.
            // An empty field shows "--" with no unit.
            if (dDetail[kName_Gross].length() == 0) formatted_value = "--";
            else {
                value = Double.parseDouble(dDetail[kName_Gross]);
                formatted_value = areaFormat.format(value) + " " + getResources().getString(R.string.sq_ft);
            }
            setDetailTextView(R.id.textGross, formatted_value, "");

            value = 0.0;
            if (dDetail[kName_Saleable].length() == 0) formatted_value = "--";
            else {
                value = Double.parseDouble(dDetail[kName_Saleable]);
                formatted_value = areaFormat.format(value) + " " + getResources().getString(R.string.sq_ft);
            }
            setDetailTextView(R.id.textSaleable, formatted_value, "");

            if (dDetail[kName_Price].length() == 0) formatted_value = "--";
            else
            {
                // For "en" the raw price is scaled by 0.01 and shown with three decimals, e.g.
                // "1234" becomes 12.34 and shows "$12.340". Other languages show the raw number,
                // e.g. "$1,234". Both add the _10T string.
                if (Language.getLang(activity).equals("en")) {
                    value = Double.parseDouble(dDetail[kName_Price])*0.01;
                    formatted_value = amount3dFormat.format(value) + " " + getResources().getString(R.string._10T);
                }
                else {
                    value = Double.parseDouble(dDetail[kName_Price]);
                    formatted_value = amountFormat.format(value) + " " + getResources().getString(R.string._10T);
                }
            }
            setDetailTextView(R.id.textPrice, formatted_value, "");

            // Both unit prices are formatted first and joined with " / " below, e.g. "$8,500 / --"
            // when only the first is present.
            if (dDetail[kName_Unitpriceg].length() == 0) formatted_value = "--";
            else {
                value = Double.parseDouble(dDetail[kName_Unitpriceg]);
                formatted_value = amountFormat.format(value);
            }
            String formatted_unitpriceg = formatted_value;

            if (dDetail[kName_Unitpriceprh].length() == 0) formatted_value = "--";
            else {
                value = Double.parseDouble(dDetail[kName_Unitpriceprh]);
                formatted_value = amountFormat.format(value);
            }
            String formatted_unitpriceprh = formatted_value;

            // The joined string always has text, so the empty default passed here never applies.
            setDetailTextView(R.id.textUnitprice, formatted_unitpriceg + " / " + formatted_unitpriceprh, "");

            setDetailTextView(R.id.textOp, dDetail[kName_Op], "--");
            setDetailTextView(R.id.textLe, dDetail[kName_Le], "--");
            setDetailTextView(R.id.textLer, dDetail[kName_Ler], "--");
            setDetailTextView(R.id.textFacing, dDetail[kName_Facing], "--");
            setDetailTextView(R.id.textLayout, dDetail[kName_Layout], "--");

            // The remark goes through the multi-line setter, as the addresses do.
            setDetailTextViewMultiLine(R.id.textRemark, dDetail[kName_Remark], "--");

            return returnString;
        }	// doInBackground

        /**
         * findViewById runs on the calling thread and only setText is posted. content must not be
         * null; downloadXML guarantees this for dDetail fields.
         */
        public void setHeaderTextView(int id, String content, String defaultContent) {

            TextView v = findViewById(id);

            // the task calls this from its background thread: the view is set on the UI thread
            runOnUiThread(() -> {
                if (content.length() == 0)
                    v.setText(defaultContent);
                else
                    v.setText(content);
            });
        }

        /**
         * Applies the same empty-to-default rule as setDetailTextView; the two have identical
         * bodies here.
         */
        public void setDetailTextViewMultiLine(int id, String content, String defaultContent) {

            TextView v = findViewById(id);

            runOnUiThread(() -> {
                if (content.length() == 0)
                    v.setText(defaultContent);
                else {
                    v.setText(content);
                }
            });
        }

        /**
         * Shows defaultContent when content is empty, else content, with the text set on the UI
         * thread.
         */
        public void setDetailTextView(int id, String content, String defaultContent) {

            TextView v = findViewById(id);

            runOnUiThread(() -> {
                if (content.length() == 0)
                    v.setText(defaultContent);
                else {
                    v.setText(content);
                }
            });
        }

        /**
         * These three overrides only call super.
         */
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
        /**
         * Runs on the UI thread after doInBackground returns. The loading panel is hidden on every
         * path. A failed download also reaches the no-record panel, because downloadXML leaves
         * lastCount at 0.
         */
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            if (result.equals("XMLERROR")) Dialog.connectionFailed(activity);
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            if (lastCount == 0)
                findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);

        }
    }	// AsyncTask
}
