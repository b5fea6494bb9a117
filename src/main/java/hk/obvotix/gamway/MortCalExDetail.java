/*
 * Shows a detailed breakdown of a mortgage: the summary rows, a stress test, miscellaneous costs,
 * registration fees, stamp duties and special stamp duty. The rows are built from loan inputs
 * passed in the launching intent. InitTask fills a set of parallel per-row arrays off the main
 * thread, and ListAdapter then draws them as a sectioned list. Tapping a checkable row toggles it,
 * saves the choice to SharedPreferences and recomputes the initial-expenses total. A second
 * segment loads a server-rendered detail page into a WebView. A persisted switch shows every
 * amount in HK dollars or converts it with the passed exchange rate.
 */
package hk.obvotix.gamway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * The layout and all state are built in onChangeLocale rather than onCreate, so the whole screen
 * is rebuilt, and the figures recalculated, whenever that callback runs.
 */
public class MortCalExDetail extends ABActivity implements RadioGroup.OnCheckedChangeListener {
    /**
     * 1 shows the summary list and 2 shows the WebView detail; onCheckedChanged sets it and
     * reloadActivity reads it.
     */
    private int selectType;
    private Activity activity;
    private WebView myWebView;
    /**
     * Becomes true once the detail URL has been loaded, so switching segments does not reload it;
     * toggleCurrency clears it so the page is fetched again with the new currency.
     */
    private boolean isLoadDetail;

    /**
     * The basic mortgage payment (including monthly insurance unless it is cancelled) plus, with a
     * second mortgage, that loan's payment; shown at the top and in shared text.
     */
    double dTotalMonthlyPayment;
    private InitTask initTask = null;
    /**
     * Persisted under savedMortCalExDetailShowCNYPrefix; when true every amount is multiplied by
     * pExrateCNY, so that extra must parse as a number whenever this is set.
     */
    private boolean showCNY;
    private String pExrateCNY;
    /**
     * An empty value means no exchange rate is available, and showMenu then offers no option to
     * switch to yuan.
     */
    private String pUpdateTimeCNY;
    /**
     * Intent extras kept as strings and parsed in calMortgage; pLoan and pSecondMortLoan are
     * percentages of the price, while pSecondMortLoanAmount is an absolute amount.
     */
    private String pPrice;
    private String pLoan;
    private String pYears;
    private String pInterestRate;

    private boolean pIsFirstTimeHomeBuyer;
    private boolean pIsCancelInsurance;
    private boolean pHasSecondMort;
    private String pSecondMortLoan;
    private String pSecondMortLoanAmount;
    private String pSecondMortYears;
    private String pSecondMortInterestRate;
    private String pSecondMortMonthlyPayment;


    /**
     * Per-row parallel arrays, each recordCount long and allocated in initRecord; position in the
     * list, kRecord_* index and array index are the same number.
     */
    private String[] dCaption;
    private String[] dAmount;
    private String[] dRemark;

    /**
     * Numeric amount of a row; -1 marks a row with no money value (headers, rate or term text,
     * remarks), which updateMortRecordAmount then leaves unformatted.
     */
    private double[] dValue;
    /**
     * Lower bound of an amount range, or -1 for a single amount; only the title deed row sets one,
     * so it shows as a range.
     */
    private double[] dValueFrom;
    private boolean[] dCanChecked;
    /**
     * True for rows counted in the initial-expenses total; set on first run by
     * resetSavedAmountChecked and later restored from saved codes by addSavedAmountChecked.
     */
    private boolean[] dChecked;
    /**
     * Stable text key of a checkable row, saved to preferences in place of its index because
     * indexes shift when the second-mortgage rows are added.
     */
    private String[] dCode;
    private int[] dSectionindex;
    /**
     * Number of preference slots, keyed prefix + 0 to prefix + 19; only eleven codes are written
     * on reset and fourteen rows are checkable, so there is room to spare.
     */
    final int savedMortCalExDetailAmountCheckedMaxIndex = 20;
    final String savedMortCalExDetailAmountCheckedPrefix = "savedMortCalExDetailAmountChecked4";
    final String savedMortCalExDetailShowCNYPrefix = "savedMortCalExDetailShowCNY";

    /**
     * Section numbers follow display order; sectionInPosition and isSectionHeader add up the row
     * counts in this same order to find where each section begins.
     */
    final int sectionCount = 7;
    final int kSection_Summary = 0;
    final int kSection_Stresstest = 1;
    final int kSection_Other = 2;
    final int kSection_Reg = 3;
    final int kSection_Stampduty = 4;
    final int kSection_Total = 5;
    final int kSection_SSD = 6;
    /**
     * Not final because secondMortRecordIndex adds six rows to the summary section.
     */
    int rowCount_Summary = 11;
    final int rowCount_Stresstest = 3;
    final int rowCount_Other = 7;
    final int rowCount_Reg = 6;
    final int rowCount_Stampduty = 5;
    /**
     * The total section has no rows, so sectionInPosition never returns it and it begins at the
     * same position as the SSD section.
     */
    final int rowCount_Total = 0;
    final int rowCount_SSD = 6;
    /**
     * 11 + 3 + 7 + 6 + 5 + 0 + 6 = 38 rows by default, and 44 after secondMortRecordIndex.
     */
    int recordCount = rowCount_Summary + rowCount_Stresstest + rowCount_Other + rowCount_Reg + rowCount_Stampduty + rowCount_Total + rowCount_SSD;
    /**
     * Default row layout without a second mortgage: summary 0 to 10, stress test 11 to 13, other
     * 14 to 20, registration 21 to 26, stamp duty 27 to 31, SSD 32 to 37; each header sits at its
     * section's start.
     */
    int kRecord_HeaderSummary = 0;
    int kRecord_Price = 1;
    int kRecord_Downpayment = 2;
    int kRecord_Loanamount = 3;
    int kRecord_LoanMonthlypayment = 4;
    int kRecord_MonthlyInsurance = 5;
    int kRecord_Monthlypayment = 6;
    int kRecord_Interestrate = 7;
    int kRecord_Years = 8;
    int kRecord_Totalpayment = 9;
    int kRecord_Totalinterestpaid = 10;
    int kRecord_HeaderStresstest = 11;
    int kRecord_Stresstest_interestrate = 12;
    int kRecord_Stresstest_income = 13;
    int kRecord_HeaderOther = 14;
    int kRecord_Spagreement = 15;
    int kRecord_Assignment = 16;
    int kRecord_Mortgagedeed = 17;
    int kRecord_Agencycommission = 18;
    int kRecord_Mortgageinsurance = 19;
    int kRecord_Expensesremark = 20;
    int kRecord_HeaderReg = 21;
    int kRecord_Spreg = 22;
    int kRecord_Grantdeed = 23;
    int kRecord_Regmortgagedeed = 24;
    int kRecord_Regfee = 25;
    int kRecord_Landregister = 26;
    int kRecord_HeaderStampduty = 27;
    int kRecord_Stampduty = 28;
    int kRecord_Stampdutydsd_New = 29;
    int kRecord_Stampdutydsd = 30;
    int kRecord_Stampdutybsd = 31;
    int kRecord_HeaderSSD = 32;
    int kRecord_Stampdutyssd6 = 33;
    int kRecord_Stampdutyssd12 = 34;
    int kRecord_Stampdutyssd36 = 35;
    int kRecord_Stampdutyremark = 36;
    int kRecord_Exrate = 37;

    SegmentedRadioGroupColor segmentType;

    TextView totalMonthlyPayment;
    TextView initial_Expenses;

    /**
     * Formatted total of checked rows, written by calTotalChecked and placed at the end of the
     * shared text.
     */
    String initialTotal;

    /**
     * Has no grouping separator, so its output parses back with Double.parseDouble; calMortgage
     * uses this round trip to round each amount to a whole number before storing it.
     */
    DecimalFormat roundToFormat = new DecimalFormat("###0");
    DecimalFormat amountToFormat = new DecimalFormat("$#,##0");
    DecimalFormat amountCNYToFormat = new DecimalFormat("\uffe5#,##0");

    /**
     * Left at 0 unless secondMortRecordIndex assigns them, so they are only meaningful when
     * pHasSecondMort is true; getView checks that flag before comparing positions with them.
     */
    int kRecord_SubHeaderBasicMortgage;
    int kRecord_SubHeaderSecondMortgage;
    int kRecord_SecondMortLoanamount;
    int kRecord_SecondMortYears;
    int kRecord_SecondMortMonthlyPayment;
    int kRecord_SecondMortInterestrate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onChangeLocale() {
        super.onChangeLocale();

        // Inflating the layout here resets the WebView, the list and the loading overlays each
        // time the locale changes.
        setContentView(R.layout.mortcalexdetail);
        TopBar.add(this, "MortCalExDetail", Language.MyLocalizedString(this, R.string.Mortgage_Detail));

        Bundle extras = getIntent().getExtras();
        pPrice = extras.getString("price");
        pLoan = extras.getString("loan");
        pYears = extras.getString("years");
        pInterestRate = extras.getString("interestrate");
        pExrateCNY = extras.getString("exrateCNY");
        pUpdateTimeCNY = extras.getString("updateTimeCNY");
        pIsFirstTimeHomeBuyer = extras.getBoolean("isFirstTimeHomeBuyer");
        pIsCancelInsurance = extras.getBoolean("isCancelInsurance");
        pHasSecondMort = extras.getBoolean("hasSecondMort");
        pSecondMortLoan = extras.getString("secondMortLoan");
        pSecondMortLoanAmount = extras.getString("secondMortLoanAmount");
        pSecondMortYears = extras.getString("secondMortYears");
        pSecondMortInterestRate = extras.getString("secondMortInterestRate");
        pSecondMortMonthlyPayment = extras.getString("secondMortMonthlyPayment");
        // Has to run before InitTask starts, because initRecord sizes every array from recordCount
        // and calMortgage writes to the shifted indexes.
        if (pHasSecondMort) {
            secondMortRecordIndex();
        }

        segmentType = findViewById(R.id.segmentType);
        segmentType.setOnCheckedChangeListener(this);

        activity = this;
        // The screen always opens on the summary segment, whatever segment was showing before.
        selectType = 1;
        showCNY = getShowCNY();

        myWebView = findViewById(R.id.layoutDetailWebview);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        myWebView.clearCache(true);

        // The initial scale is 100 for each whole multiple of 320 pixels of width; for example, a
        // width of 1080 gives 1080 / 320 = 3 and a scale of 300.
        int display_width = Utils.getDisplayWidth(activity);
        int divide = display_width / 320;
        float zoom = divide * 100;
        myWebView.setInitialScale((int) zoom);

        // Hides the detail loading overlay only when the page reports full progress.
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if(progress == 100) {
                    findViewById(R.id.layoutDetailLoading).setVisibility(View.GONE);
                    findViewById(R.id.layoutDetailMain).setVisibility(View.VISIBLE);
                }
            }
        });
        // Opens links inside this WebView instead of passing them to another app.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        totalMonthlyPayment = findViewById(R.id.totalMonthlyPayment);
        initial_Expenses = findViewById(R.id.initial_Expenses);

        // Runs initRecord and calMortgage on a background thread; the list adapter and click
        // handling are attached only in onPostExecute, after every array is filled.
        initTask = new InitTask();
        initTask.execute(this);
    }

    /**
     * Switches to the second-mortgage row layout: two sub-headers and four second-mortgage rows
     * are inserted into the summary section, and every later index moves down.
     */
    public void secondMortRecordIndex() {
        // With the six extra rows the summary grows from 11 to 17 rows and recordCount from 38 to
        // 44.
        rowCount_Summary += 6;
        recordCount = rowCount_Summary + rowCount_Stresstest + rowCount_Other + rowCount_Reg + rowCount_Stampduty + rowCount_Total + rowCount_SSD;
        int index = 0;

        // The order of assignment here is the display order; each section header must land on its
        // section's start, for example HeaderStresstest = 17 = rowCount_Summary.
        kRecord_HeaderSummary = index++;
        kRecord_Price = index++;
        kRecord_Downpayment = index++;
        kRecord_SubHeaderBasicMortgage = index++;
        kRecord_Loanamount = index++;
        kRecord_LoanMonthlypayment = index++;
        kRecord_MonthlyInsurance = index++;
        kRecord_Monthlypayment = index++;
        kRecord_Interestrate = index++;
        kRecord_Years = index++;
        kRecord_SubHeaderSecondMortgage = index++;
        kRecord_SecondMortLoanamount = index++;
        kRecord_SecondMortMonthlyPayment = index++;
        kRecord_SecondMortInterestrate = index++;
        kRecord_SecondMortYears = index++;
        kRecord_Totalpayment = index++;
        kRecord_Totalinterestpaid = index++;
        kRecord_HeaderStresstest = index++;
        kRecord_Stresstest_interestrate = index++;
        kRecord_Stresstest_income = index++;
        kRecord_HeaderOther = index++;
        kRecord_Spagreement = index++;
        kRecord_Assignment = index++;
        kRecord_Mortgagedeed = index++;
        kRecord_Agencycommission = index++;
        kRecord_Mortgageinsurance = index++;
        kRecord_Expensesremark = index++;
        kRecord_HeaderReg = index++;
        kRecord_Spreg = index++;
        kRecord_Grantdeed = index++;
        kRecord_Regmortgagedeed = index++;
        kRecord_Regfee = index++;
        kRecord_Landregister = index++;
        kRecord_HeaderStampduty = index++;
        kRecord_Stampduty = index++;
        kRecord_Stampdutydsd_New = index++;
        kRecord_Stampdutydsd = index++;
        kRecord_Stampdutybsd = index++;
        kRecord_HeaderSSD = index++;
        kRecord_Stampdutyssd6 = index++;
        kRecord_Stampdutyssd12 = index++;
        kRecord_Stampdutyssd36 = index++;
        kRecord_Stampdutyremark = index++;
        kRecord_Exrate = index++;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens the action list and the event is marked as handled.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the same action list as the hardware menu key.
     */
    public void moreOnClick(View view) {
        showMenu();
    }

    @SuppressWarnings({
        "unused"
    })
    public void showMenu() {
        // One of three item lists is built; the position of Cancel depends on whether a currency
        // option is shown, so each listener maps its own indexes.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(Language.MyLocalizedString(this, R.string.Please_select_item));
            // Showing yuan already, so the third item switches back to HK dollars.
            if (showCNY) {
                builder.setItems(new String[]{Language.MyLocalizedString(this, R.string.Share), Language.MyLocalizedString(this, R.string.Reset_Initial_Expenses), Language.MyLocalizedString(this, R.string.Show_Currency_In_HK_DS), Language.MyLocalizedString(this, R.string.Cancel)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: //Share
                                share();
                                break;
                            case 1: //Reset Initial Expenses
                                resetTotalChecked();
                                break;
                            case 2: //Show Currency In HK Dollar
                                toggleCurrency(false);
                                break;
                            case 3: //Cancel
                                dialog.dismiss();
                                break;
                        }
                    }
                });
            } else {
                // No rate update time means there is no rate, so only Share, Reset and Cancel are
                // offered, with Cancel at index 2.
                if (pUpdateTimeCNY.length() == 0) {
                    builder.setItems(new String[]{Language.MyLocalizedString(this, R.string.Share), Language.MyLocalizedString(this, R.string.Reset_Initial_Expenses), Language.MyLocalizedString(this, R.string.Cancel)}, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: //Share
                                    share();
                                    break;
                                case 1: //Reset Initial Expenses
                                    resetTotalChecked();
                                    break;
                                case 2: //Cancel
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    });
                } else {
                    // A rate is present, so the third item switches the amounts to yuan.
                    builder.setItems(new String[]{Language.MyLocalizedString(this, R.string.Share), Language.MyLocalizedString(this, R.string.Reset_Initial_Expenses), Language.MyLocalizedString(this, R.string.Show_Currency_In_China_Yuan), Language.MyLocalizedString(this, R.string.Cancel)}, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: //Share
                                    share();
                                    break;
                                case 1: //Reset Initial Expenses
                                    resetTotalChecked();
                                    break;
                                case 2: //Show Currency In China Yuan
                                    toggleCurrency(true);
                                    break;
                                case 3: //Cancel
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    });
                }
            }
            
            builder.create().show();
        } catch (Exception ex) {
            // Any failure while building the dialog is only logged and no menu appears.
            Log.d("test", ex + "");
        }
    }

    /**
     * Sends the text built by exportToText as plain text through the system chooser.
     */
    public void share() {
        String stringToShare = exportToText();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, Language.MyLocalizedString(this, R.string.Mortgage_Calculator__HY_Summary));
        shareIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
        startActivity(Intent.createChooser(shareIntent, Language.MyLocalizedString(this, R.string.Share_via)));
    }

    /**
     * Saves the new choice, reformats every row amount and the top monthly figure, recomputes the
     * total and redraws the visible rows.
     */
    public void toggleCurrency(boolean newShowCNY) {
        showCNY = newShowCNY;
        saveShowCNY();
        updateMortRecordAmount();
        calTotalChecked();
        ((ListView) findViewById(R.id.list)).invalidateViews();
        // If the detail page was loaded in the old currency, clearing the flag makes
        // reloadActivity fetch it again; if the summary is showing, the fetch waits until the
        // detail segment is next chosen.
        if (isLoadDetail) {
            isLoadDetail = false;
            reloadActivity();
        }
    }

    /**
     * Builds the shared summary from the same row arrays that feed the list, so it follows the
     * current checks and currency.
     */
    public String exportToText() {
        String retValue = "";
        int exportedCount = 0;
        // Stops at the buyer's stamp duty row, so the SSD section, its remark and the
        // exchange-rate row are never exported.
        for (int i=0; i<=kRecord_Stampdutybsd; i++) {
            // With insurance cancelled, the insurance and loan-payment rows are left out, just as
            // getView hides them.
            if (pIsCancelInsurance && (i == kRecord_MonthlyInsurance || i == kRecord_LoanMonthlypayment || i == kRecord_Mortgageinsurance)) {
                continue;
            }
            // Rows with an empty caption carry only a remark and are skipped.
            if (dCaption[i].length() == 0) {
                continue;
            }
            // Rows that cannot be checked (headers and summary figures) are always exported, while
            // checkable expenses appear only when checked.
            if (dChecked[i] || dCanChecked[i] == false) {
                int sectionIndex = sectionInPosition(i);
                if (isSectionHeader(sectionIndex, i)) {
                    // A blank line separates sections, but none is placed before the first header.
                    if (exportedCount != 0) {
                        retValue += "\n";
                    }
                    retValue += "[" + dCaption[i] + "]\n";
                } else {
                    // The combined monthly payment line is written just before the total repayment
                    // row, converted at the exchange rate when yuan is shown.
                    if (i == kRecord_Totalpayment) {
                        if (showCNY) {
                            double dRealMonthlyPayment = dTotalMonthlyPayment * Double.parseDouble(pExrateCNY);
                            String sAmount = amountCNYToFormat.format(dRealMonthlyPayment);
                            retValue += getString(R.string.Total_Monthly_Payment) + " : " + sAmount + "\n";
                        } else {
                            String sAmount = amountToFormat.format(dTotalMonthlyPayment);
                            retValue += getString(R.string.Total_Monthly_Payment) + " : " + sAmount + "\n";
                        }
                    }
                    retValue += dCaption[i] + " : " + dAmount[i] + "\n";
                }
                exportedCount++;
            }
        }
        // With yuan shown, the rate and its update time are added so the converted figures can be
        // traced.
        if (showCNY) {
            retValue += "\nHK$ 1 = " + Language.MyLocalizedString(this, R.string.CNY) + "  \u00a5 " + pExrateCNY + " (" + pUpdateTimeCNY + ")\n";
        }
        retValue += "\n" + getString(R.string.Initial_Expenses) + " : " + initialTotal + "\n";
        retValue += "\n(" + Language.MyLocalizedString(this, R.string.Gamway_Mortgage_Calculator) + ")";
        return retValue;
    }

    /**
     * Restores the default checks, saves them and refreshes the total and the list.
     */
    public void resetTotalChecked() {
        resetSavedAmountChecked();
        calTotalChecked();
        ((ListView) findViewById(R.id.list)).invalidateViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * When the text is empty the default is used; getView passes an empty default and calls it
     * only for non-empty text.
     */
    public void setHeader(TextView textView, String myStr, String defaultStr) {
        if (myStr.length() == 0) {
            textView.setText(defaultStr);
        } else {
            textView.setText(myStr);
        }
    }

    public void setCaption(TextView textView, String myStr, String defaultStr) {
        if (myStr.length() == 0) {
            textView.setText(defaultStr);
        } else {
            textView.setText(myStr);
        }
    }

    public void setRemark(TextView textView, String myStr, String defaultStr) {
        if (myStr.length() == 0) {
            textView.setText(defaultStr);
        } else {
            textView.setText(myStr);
        }
    }

    public void setAmount(TextView textView, String myStr, String defaultStr) {
        if (myStr.length() == 0) {
            textView.setText(defaultStr);
        } else {
            textView.setText(myStr);
        }
    }

    //Check Which Segment Is Showing
    public void reloadActivity() {
        // Shows the layout for selectType; only the detail segment loads web content, and other
        // selectType values change nothing.
        if (selectType == 1) {
            //Summary
            findViewById(R.id.layoutDetail).setVisibility(View.GONE);
            findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
        } else if (selectType == 2) {
            //More Details
            findViewById(R.id.layoutInfo).setVisibility(View.GONE);
            findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);
            // The URL is loaded at most once until toggleCurrency clears the flag.
            if (!isLoadDetail) {
                isLoadDetail = true;
                String urlString;
                if (showCNY) {
                    // The update time is URL-encoded so spaces or symbols in it do not break the
                    // query; if encoding fails, an empty value is sent.
                    String encodeUpdateTimeCNY = "";
                    try {
                        encodeUpdateTimeCNY = URLEncoder.encode(pUpdateTimeCNY, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // The query carries the same inputs used locally, so the server can render
                    // matching detail; the yuan variant adds the rate, currency and encoded update
                    // time.
                    urlString = "http://backend.example/agent/rss/mortgage2v_detail_with_secondmort.php?lang=" + Language.getLang(this) + "&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity)
                            + "&p=" + pPrice + "&l=" + pLoan + "&y=" + pYears + "&i=" + pInterestRate
                            + "&sm=" + (pHasSecondMort ? "1" : "0") + "&sl=" + pSecondMortLoan + "&sy=" + pSecondMortYears + "&si=" + pSecondMortInterestRate
                            + "&exrate=" + pExrateCNY + "&cur=CNY&curupdatetime=" + encodeUpdateTimeCNY;
                } else {
                    urlString = "http://backend.example/agent/rss/mortgage2v_detail_with_secondmort.php?lang=" + Language.getLang(this) + "&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity)
                            + "&p=" + pPrice + "&l=" + pLoan + "&y=" + pYears + "&i=" + pInterestRate
                            + "&sm=" + (pHasSecondMort ? "1" : "0") + "&sl=" + pSecondMortLoan + "&sy=" + pSecondMortYears + "&si=" + pSecondMortInterestRate;
                }
                // The digest covers the finished URL plus a resource string and is computed before
                // the cid parameter is appended, so any change to the query changes the cid.
                String cid = Utils.md5(urlString + getResources().getString(R.string.KEY_MORTGAGE));
                urlString = urlString + "&cid=" + cid;

                myWebView.loadUrl(urlString);
            }
            // Focus is cleared so the WebView does not keep focus after the segment switch.
            myWebView.clearFocus();
        }
    }

    //Segment Change
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the segment control is handled; any other checked id leaves selectType as it was
        // but still refreshes the view.
        if (group == segmentType) {
            if (checkedId == R.id.btnSummary) {
                selectType = 1;
            } else if (checkedId == R.id.btnDetail) {
                selectType = 2;
            }
            reloadActivity();
        }
    }

    /**
     * Computes each section's starting row by summing earlier row counts and compares it with the
     * row; for example, with default counts row 14 is the header of kSection_Other (11 + 3).
     */
    public boolean isSectionHeader(int section, int row) {
        if (section == kSection_Summary) {
            return row == kRecord_HeaderSummary;
        }
        int currentRowCount = rowCount_Summary;
        if (section == kSection_Stresstest) {
            return row == currentRowCount;
        }
        currentRowCount += rowCount_Stresstest;
        if (section == kSection_Other) {
            return row == currentRowCount;
        }
        currentRowCount += rowCount_Other;
        if (section == kSection_Reg) {
            return row == currentRowCount;
        }
        currentRowCount += rowCount_Reg;
        if (section == kSection_Stampduty) {
            return row == currentRowCount;
        }
        currentRowCount += rowCount_Stampduty;
        // The total section has zero rows, so its start coincides with the SSD header, but
        // sectionInPosition never reports this section, so that case does not come up.
        if (section == kSection_Total) {
            return row == currentRowCount;
        }
        currentRowCount += rowCount_Total;
        if (section == kSection_SSD) {
            return row == currentRowCount;
        }
        return false;
    }

    /**
     * Walks the cumulative row counts until the position falls below one; for example, position 15
     * is past 11 and 14 but under 21, so it returns kSection_Other, and a position of recordCount
     * or more returns -1.
     */
    public int sectionInPosition(int position) {
        int currentRowCount = rowCount_Summary;
        if (position < currentRowCount) {
            return kSection_Summary;
        }
        currentRowCount = currentRowCount + rowCount_Stresstest;
        if (position < currentRowCount) {
            return kSection_Stresstest;
        }
        currentRowCount = currentRowCount + rowCount_Other;
        if (position < currentRowCount) {
            return kSection_Other;
        }
        currentRowCount = currentRowCount + rowCount_Reg;
        if (position < currentRowCount) {
            return kSection_Reg;
        }
        currentRowCount = currentRowCount + rowCount_Stampduty;
        if (position < currentRowCount) {
            return kSection_Stampduty;
        }
        currentRowCount = currentRowCount + rowCount_Total;
        if (position < currentRowCount) {
            return kSection_Total;
        }
        currentRowCount = currentRowCount + rowCount_SSD;
        if (position < currentRowCount) {
            return kSection_SSD;
        }
        return -1;
    }

    /**
     * An unknown section number gives 0 rows.
     */
    public int numberOfRowInSection(int section) {
        int currentRowCount = 0;
        if (section == kSection_Summary) {
            currentRowCount = rowCount_Summary;
        } else if (section == kSection_Stresstest) {
            currentRowCount = rowCount_Stresstest;
        } else if (section == kSection_Other) {
            currentRowCount = rowCount_Other;
        } else if (section == kSection_Reg) {
            currentRowCount = rowCount_Reg;
        } else if (section == kSection_Stampduty) {
            currentRowCount = rowCount_Stampduty;
        } else if (section == kSection_Total) {
            currentRowCount = rowCount_Total;
        } else if (section == kSection_SSD) {
            currentRowCount = rowCount_SSD;
        }
        return currentRowCount;
    }


    /**
     * Allocates every per-row array at the current recordCount, so secondMortRecordIndex must
     * already have run; the string arrays stay null until calMortgage fills every index.
     */
    public void initRecord() {
        dCaption = new String[recordCount];
        dAmount = new String[recordCount];
        dRemark = new String[recordCount];

        dSectionindex = new int[recordCount];

        dValueFrom = new double[recordCount];
        dValue = new double[recordCount];
        dCanChecked = new boolean[recordCount];
        dChecked = new boolean[recordCount];
        dCode = new String[recordCount];
    }

    /**
     * Runs on the InitTask background thread and fills every row index; it then formats amounts,
     * restores saved checks and computes the total, so it must follow initRecord.
     */
    public void calMortgage() {
        double dPrice = Double.parseDouble(pPrice);
        double dLoan = Double.parseDouble(pLoan);
        double dYears = Double.parseDouble(pYears);
        double dInterestRate = Double.parseDouble(pInterestRate);
        // For example, price 5,000,000 and loan 80 give a percentage of 0.8 and a down payment of
        // 1,000,000.
        double dPercentage = dLoan/100;
        double dDownpayment = (1-dPercentage) * dPrice;
        // Parsed even without a second mortgage, so that extra must always be present and numeric.
        double dSecondMortLoanAmount = Double.parseDouble(pSecondMortLoanAmount);
        String sPrefix = "";
        if (pHasSecondMort) {
            // The second mortgage covers part of the down payment; with a second loan of 500,000
            // the example above leaves 500,000, and the basic mortgage captions are indented under
            // their sub-header.
            dDownpayment = dDownpayment - dSecondMortLoanAmount;
            sPrefix = "    ";
        }
        double dLoanamount = dPercentage * dPrice;

        // The annual percentage becomes a monthly fraction; for example, 12 gives 0.01, a 1-year
        // factor of about 11.2551, and a payment of about 8,884.88 on a 100,000 loan.
        double dMonthlyInterestRate = dInterestRate/100/12;
        double dInterestFactor = getInterestFactor(dYears, dMonthlyInterestRate);
        double dLoanMonthlypayment = dLoanamount/dInterestFactor;
        int iYears = (int)dYears;
        // Years are truncated to a whole number for the insurance table, matching the truncation
        // inside getInterestFactor.
        double dMortgageInsurance = getMortgageInsurance(dPrice, dLoanamount, iYears);
        // The one-time premium is spread over the same term and rate as the loan, as if it were
        // borrowed along with it.
        double dMonthlyInsurance = dMortgageInsurance/dInterestFactor;
        double dMonthlyPayment;
        double dMortgageAndInsurance;
        // With insurance cancelled, neither the monthly payment nor the financed amount includes
        // the premium.
        if (!pIsCancelInsurance) {
            dMonthlyPayment = dLoanMonthlypayment + dMonthlyInsurance;
            dMortgageAndInsurance = dLoanamount + dMortgageInsurance;
        } else {
            dMonthlyPayment = dLoanMonthlypayment;
            dMortgageAndInsurance = dLoanamount;
        }
        // The total is months times payment; for example, 1 year at 8,884.88 gives 106,618.56, and
        // interest paid is that total minus the loan and any premium.
        int iMonth = iYears * 12;
        double dTotalPayment = iMonth * dMonthlyPayment;
        double dTotalInterestPaid = dTotalPayment - dMortgageAndInsurance;
        dTotalMonthlyPayment = dMonthlyPayment;

        // Headers and text-only rows pass -1 as the value so updateMortRecordAmount does not
        // overwrite the amount given here.
        updateRecordAtIndex(
            kRecord_HeaderSummary,
            Language.MyLocalizedString(this, R.string.Calculation_of_Mortgage_Terms_and_Estimate_of_Expenses),
            "",
            "-1",
            -1,
            false,
            "",
            "",
            kSection_Summary
        );
        updateRecordAtIndex(
            kRecord_Price,
            Language.MyLocalizedString(this, R.string.Property_Price),
            "",
            roundToFormat.format(dPrice),
            -1,
            false,
            "",
            "",
            kSection_Summary
        );
        // The down payment is the only checkable summary row, so it can be counted in the
        // initial-expenses total.
        updateRecordAtIndex(
            kRecord_Downpayment,
            Language.MyLocalizedString(this, R.string.Down_Payment),
            "",
            roundToFormat.format(dDownpayment),
            -1,
            true,
            "",
            "DOWNPAYMENT",
            kSection_Summary
        );
        if (!pIsCancelInsurance) {
            updateRecordAtIndex(
                kRecord_Loanamount,
                sPrefix + Language.MyLocalizedString(this, R.string.Loan_Amount) + " (" + pLoan + "%+" + Language.MyLocalizedString(this, R.string.Insurance) + ")",
                "",
                roundToFormat.format(dMortgageAndInsurance),
                -1,
                false,
                "",
                "",
                kSection_Summary
            );
        } else {
            updateRecordAtIndex(
                kRecord_Loanamount,
                sPrefix + Language.MyLocalizedString(this, R.string.Loan_Amount) + " (" + pLoan + "%)",
                "",
                roundToFormat.format(dMortgageAndInsurance),
                -1,
                false,
                "",
                "",
                kSection_Summary
            );
        }
        updateRecordAtIndex(
            kRecord_LoanMonthlypayment,
            sPrefix + Language.MyLocalizedString(this, R.string.Loan_Payment__LBMonthly_RB),
            "",
            roundToFormat.format(dLoanMonthlypayment),
            -1,
            false,
            "",
            "",
            kSection_Summary
        );
        updateRecordAtIndex(
            kRecord_MonthlyInsurance,
            sPrefix + Language.MyLocalizedString(this, R.string.Insurance__LBMonthly_RB),
            "",
            roundToFormat.format(dMonthlyInsurance),
            -1,
            false,
            "",
            "",
            kSection_Summary
        );
        if (!pIsCancelInsurance) {
            updateRecordAtIndex(
                kRecord_Monthlypayment,
                sPrefix + Language.MyLocalizedString(this, R.string.Monthly_Payment_S1),
                "",
                roundToFormat.format(dMonthlyPayment),
                -1,
                false,
                "",
                "",
                kSection_Summary
            );
        } else {
            updateRecordAtIndex(
                kRecord_Monthlypayment,
                sPrefix + Language.MyLocalizedString(this, R.string.Monthly_Payment_S2),
                "",
                roundToFormat.format(dMonthlyPayment),
                -1,
                false,
                "",
                "",
                kSection_Summary
            );
        }
        // The rate and term go in as amount text with value -1, so they display as given and are
        // never converted to yuan.
        updateRecordAtIndex(
            kRecord_Interestrate,
            sPrefix + Language.MyLocalizedString(this, R.string.Interest_Rate),
            pInterestRate + Language.MyLocalizedString(this, R.string._PT_) + iMonth + Language.MyLocalizedString(this, R.string._HYterm),
            "-1",
            -1,
            false,
            "",
            "",
            kSection_Summary
        );
        updateRecordAtIndex(
            kRecord_Years,
            sPrefix + Language.MyLocalizedString(this, R.string.Term),
            pYears + " " + Language.MyLocalizedString(this, R.string.Years),
            "-1",
            -1,
            false,
            "",
            "",
            kSection_Summary
        );
        // With a second mortgage this row is written again later with the combined total.
        updateRecordAtIndex(
                kRecord_Totalpayment,
                Language.MyLocalizedString(this, R.string.Total_Repayment),
                "",
                roundToFormat.format(dTotalPayment),
                -1,
                false,
                "",
                "",
                kSection_Summary
        );
        updateRecordAtIndex(
                kRecord_Totalinterestpaid,
                Language.MyLocalizedString(this, R.string.Total_Interest_Paid),
                "",
                roundToFormat.format(dTotalInterestPaid),
                -1,
                false,
                "",
                "",
                kSection_Summary
        );
        String remark = "";
        if (pHasSecondMort) {
            // The second mortgage years go through Integer.parseInt, so that extra must be a whole
            // number; a value like "10.5" would throw.
            double dSecondMortLoan = Double.parseDouble(pSecondMortLoan);
            double dSecondMortYears = Integer.parseInt(pSecondMortYears);
            double dSecondMortInterestrate = Double.parseDouble(pSecondMortInterestRate);
            // The monthly payment is taken on the percentage of the price, while the loan amount
            // row and the interest below use the absolute pSecondMortLoanAmount.
            double dSecondMortMonthlyPayment = calSecondMortMonthlyPayment(dPrice, dSecondMortLoan, dSecondMortYears, dSecondMortInterestrate);
            int iSecondMortYears = (int)dSecondMortYears;
            int iSecondMortMonth = iSecondMortYears * 12;
            double dSecondTotalPayment = iSecondMortMonth * dSecondMortMonthlyPayment;
            // The top monthly figure and the total repayment combine both loans.
            dTotalMonthlyPayment = dMonthlyPayment + dSecondMortMonthlyPayment;
            dTotalPayment = dTotalPayment + dSecondTotalPayment;

            // The two sub-header rows are plain captions with value -1; getView greys their
            // captions.
            updateRecordAtIndex(kRecord_SubHeaderBasicMortgage, getString(R.string.Basic_Mortgage), "", "-1", -1, false, "", "", kSection_Summary);
            updateRecordAtIndex(kRecord_SubHeaderSecondMortgage, getString(R.string.Second_Mortgage), "", "-1", -1, false, "", "", kSection_Summary);
            updateRecordAtIndex(
                kRecord_SecondMortLoanamount,
                sPrefix + Language.MyLocalizedString(this, R.string.Loan_Amount) + "(" + pSecondMortLoan + "%)",
                "",
                roundToFormat.format(dSecondMortLoanAmount),
                -1,
                false,
                "",
                "",
                kSection_Summary
            );
            updateRecordAtIndex(
                kRecord_SecondMortMonthlyPayment,
                sPrefix + Language.MyLocalizedString(this, R.string.Monthly_Payment),
                "",
                roundToFormat.format(dSecondMortMonthlyPayment),
                -1,
                false,
                "",
                "",
                kSection_Summary
            );
            updateRecordAtIndex(
                kRecord_SecondMortInterestrate,
                sPrefix + Language.MyLocalizedString(this, R.string.Interest_Rate),
                pSecondMortInterestRate + Language.MyLocalizedString(this, R.string._PT_) + iSecondMortMonth + Language.MyLocalizedString(this, R.string._HYterm),
                "-1",
                -1,
                false,
                "",
                "",
                kSection_Summary
            );
            updateRecordAtIndex(
                kRecord_SecondMortYears,
                sPrefix + Language.MyLocalizedString(this, R.string.Term),
                iSecondMortYears + " " + Language.MyLocalizedString(this, R.string.Years),
                "-1",
                -1,
                false,
                "",
                "",
                kSection_Summary
            );
            updateRecordAtIndex(
                    kRecord_Totalpayment,
                    Language.MyLocalizedString(this, R.string.Total_Repayment),
                    "",
                    roundToFormat.format(dTotalPayment),
                    -1,
                    false,
                    "",
                    "",
                    kSection_Summary
            );
            // Second mortgage interest is its total repayment minus its loan amount, added to the
            // basic mortgage interest.
            dTotalInterestPaid += dSecondTotalPayment - dSecondMortLoanAmount;
            updateRecordAtIndex(
                    kRecord_Totalinterestpaid,
                    Language.MyLocalizedString(this, R.string.Total_Interest_Paid),
                    "",
                    roundToFormat.format(dTotalInterestPaid),
                    -1,
                    false,
                    "",
                    "",
                    kSection_Summary
            );
            // The stress test below uses only the basic mortgage amount, and this suffix marks the
            // income caption to say so.
            remark = getString(R.string.__LBBasic_RB);
        }

        // The test adds 3 percentage points to the rate and reprices the financed amount (loan
        // plus premium unless cancelled); for example, a stressed payment of 20,000 gives a
        // minimum income of 20,000 / 0.6, about 33,333.
        double dStresstest_interestrate = dInterestRate+3;
        double dStresstest_interestratePercent = dStresstest_interestrate/100;
        double dStresstest_monthlyInterestRate = dStresstest_interestratePercent/12;
        double dStresstest_InterestFactor = getInterestFactor(dYears, dStresstest_monthlyInterestRate);
        double dStresstest_Monthlypayment = dMortgageAndInsurance/dStresstest_InterestFactor;
        // The 0.6 divisor matches the 60 written into the remark just below.
        String sStresstest_Income = roundToFormat.format(dStresstest_Monthlypayment/0.6);
        String sStresstest_Loan = roundToFormat.format(60);
        updateRecordAtIndex(
            kRecord_HeaderStresstest,
            Language.MyLocalizedString(this, R.string.Stress_Test),
            "",
            "-1",
            -1,
            false,
            "",
            "",
            kSection_Stresstest
        );
        updateRecordAtIndex(
            kRecord_Stresstest_interestrate,
            Language.MyLocalizedString(this, R.string.Test_Interest_Rate) + " (" + pInterestRate + "%+3%)",
            dStresstest_interestrate + "%",
            "-1",
            -1,
            false,
            "",
            "",
            kSection_Stresstest
        );
        updateRecordAtIndex(
            kRecord_Stresstest_income,
            Language.MyLocalizedString(this, R.string.Minimum_Income) + remark,
            "",
            sStresstest_Income,
            -1,
            false,
            Language.MyLocalizedString(this, R.string.Monthly_payment_can_not_exceed_income) + sStresstest_Loan + "%",
            "",
            kSection_Stresstest
        );
        updateRecordAtIndex(
            kRecord_HeaderOther,
            Language.MyLocalizedString(this, R.string.Miscellaneous_Expenses),
            "",
            "-1",
            -1,
            false,
            "",
            "",
            kSection_Other
        );
        updateRecordAtIndex(
            kRecord_Spagreement,
            Language.MyLocalizedString(this, R.string.S_ANP_Agreement),
            "",
            roundToFormat.format(getSPAgreement(dPrice)),
            -1,
            true,
            "",
            "SPAGREEMENT",
            kSection_Other
        );
        updateRecordAtIndex(
            kRecord_Assignment,
            Language.MyLocalizedString(this, R.string.Assignment_ST),
            "",
            roundToFormat.format(getAssignment(dPrice)),
            -1,
            true,
            "",
            "ASSIGNMENT",
            kSection_Other
        );
        // A fixed amount, formatted and parsed back so that it is stored like the computed rows.
        updateRecordAtIndex(
            kRecord_Mortgagedeed,
            Language.MyLocalizedString(this, R.string.Mortgage_Deed_ST),
            "",
            roundToFormat.format(7375),
            -1,
            true,
            "",
            "MORTGAGEDEED",
            kSection_Other
        );
        // Commission is 1% of the price; for example, 5,000,000 gives 50,000.
        updateRecordAtIndex(
            kRecord_Agencycommission,
            Language.MyLocalizedString(this, R.string.Agency_Commission),
            "",
            roundToFormat.format(dPrice*0.01),
            -1,
            true,
            "",
            "AGENCYCOMMISSION",
            kSection_Other
        );
        // Mortgage insurance is shown but not checkable, so it never enters the initial-expenses
        // total.
        updateRecordAtIndex(
            kRecord_Mortgageinsurance,
            Language.MyLocalizedString(this, R.string.Mortgage_Insurance),
            "",
            roundToFormat.format(dMortgageInsurance),
            -1,
            false,
            Language.MyLocalizedString(this, R.string._LBone_HYtime_payment_RB),
            "MORTGAGEINSURANCE",
            kSection_Other
        );
        // A caption-less row that only shows its remark; exportToText skips it and getView hides
        // its caption.
        updateRecordAtIndex(
            kRecord_Expensesremark,
            "",
            "",
            "-1",
            -1,
            false,
            Language.MyLocalizedString(this, R.string._STThe_exact_charges_to_be_determined_by_the_solicitors_DT),
            "",
            kSection_Other
        );
        updateRecordAtIndex(
            kRecord_HeaderReg,
            Language.MyLocalizedString(this, R.string.Registration_Fee),
            "",
            "-1",
            -1,
            false,
            "",
            "",
            kSection_Reg
        );
        updateRecordAtIndex(
            kRecord_Spreg,
            Language.MyLocalizedString(this, R.string.S_ANP_Reg),
            "",
            roundToFormat.format(210),
            -1,
            true,
            "",
            "SPREG",
            kSection_Reg
        );
        // The only range row: amountFromAsDouble of 230 with a value of 450 shows as "$230 -
        // $450", and the 450 upper bound is what the total adds.
        updateRecordAtIndex(
            kRecord_Grantdeed,
            Language.MyLocalizedString(this, R.string.Title_Deed),
            "",
            roundToFormat.format(450),
            230,
            true,
            "",
            "GRANTDEED",
            kSection_Reg
        );
        updateRecordAtIndex(
            kRecord_Regmortgagedeed,
            Language.MyLocalizedString(this, R.string.Mortgage_Deed),
            "",
            roundToFormat.format(210),
            -1,
            true,
            "",
            "REGMORTGAGEDEED",
            kSection_Reg
        );
        updateRecordAtIndex(
            kRecord_Regfee,
            Language.MyLocalizedString(this, R.string.Reg_Fee),
            "",
            roundToFormat.format(300),
            -1,
            true,
            "",
            "REGFEE",
            kSection_Reg
        );
        updateRecordAtIndex(
            kRecord_Landregister,
            Language.MyLocalizedString(this, R.string.Land_Register),
            "",
            roundToFormat.format(30),
            -1,
            true,
            "",
            "LANDREGISTER",
            kSection_Reg
        );
        updateRecordAtIndex(
            kRecord_HeaderStampduty,
            Language.MyLocalizedString(this, R.string.Stamp_Duty_NO),
            "",
            "-1",
            -1,
            false,
            "",
            "",
            kSection_Stampduty
        );
        // The three stamp-duty rows after the header are checkable but kept mutually exclusive by
        // the list click handler.
        updateRecordAtIndex(
            kRecord_Stampduty,
            Language.MyLocalizedString(this, R.string.First_Property),
            "",
            roundToFormat.format(getStampDuty(dPrice)),
            -1,
            true,
            "",
            "STAMPDUTY",
            kSection_Stampduty
        );
        updateRecordAtIndex(
            kRecord_Stampdutydsd,
            Language.MyLocalizedString(this, R.string.Non_Res_Property),
            "",
            roundToFormat.format(getStampDutyDSD(dPrice)),
            -1,
            true,
            "",
            "STAMPDUTYDSD",
            kSection_Stampduty
        );
        updateRecordAtIndex(
            kRecord_Stampdutydsd_New,
            Language.MyLocalizedString(this, R.string.Second_Res_Property),
            "",
            roundToFormat.format(getStampDutyDSD_New(dPrice)),
            -1,
            true,
            "",
            "STAMPDUTYDSD_NEW",
            kSection_Stampduty
        );
        updateRecordAtIndex(
            kRecord_Stampdutybsd,
            Language.MyLocalizedString(this, R.string.Buyer_SQs_Stamp_Duty_LBBSD_RB),
            "",
            roundToFormat.format(getStampDutyBSD(dPrice)),
            -1,
            true,
            Language.MyLocalizedString(this, R.string._Not_HK_People),
            "STAMPDUTYBSD",
            kSection_Stampduty
        );
        updateRecordAtIndex(
            kRecord_HeaderSSD,
            Language.MyLocalizedString(this, R.string.Special_Stamp_Duty_LBSSD_RD_NO),
            "",
            "-1",
            -1,
            false,
            "",
            "",
            kSection_SSD
        );
        // The SSD rows are informational only: they cannot be checked, are not totalled and are
        // not exported.
        updateRecordAtIndex(
            kRecord_Stampdutyssd6,
            Language.MyLocalizedString(this, R.string.Property_has_been_held_for_6_months_or_less),
            "",
            roundToFormat.format(getStampDutySSD6(dPrice)),
            -1,
            false,
            "",
            "",
            kSection_SSD
        );
        updateRecordAtIndex(
            kRecord_Stampdutyssd12,
            Language.MyLocalizedString(this, R.string.Property_has_been_held_for_more_than_6_months_but_for_12_months_or_less),
            "",
            roundToFormat.format(getStampDutySSD12(dPrice)),
            -1,
            false,
            "",
            "",
            kSection_SSD
        );
        updateRecordAtIndex(
            kRecord_Stampdutyssd36,
            Language.MyLocalizedString(this, R.string.Property_has_been_held_for_more_than_12_months_but_for_24_months_or_less),
            "",
            roundToFormat.format(getStampDutySSD36(dPrice)),
            -1,
            false,
            "",
            "",
            kSection_SSD
        );
        updateRecordAtIndex(
            kRecord_Stampdutyremark,
            "",
            "",
            "-1",
            -1,
            false,
            Language.MyLocalizedString(this, R.string._NOThe_exact_stamp_duty_to_be_determined_by_the_government_DT),
            "",
            kSection_SSD
        );
        // A placeholder for the exchange-rate line; updateMortRecordAmount writes its remark, or
        // clears it in HK dollars.
        updateRecordAtIndex(
            kRecord_Exrate,
            "",
            "",
            "-1",
            -1,
            false,
            "",
            "",
            kSection_SSD
        );

        // Runs only after every row is filled, because formatting loops over all indexes and
        // restoring checks looks up codes across the whole dCode array.
        updateMortRecordAmount();
        // On first run the default checks are written; after that the saved codes are applied on
        // top of the all-false dChecked.
        if (!checkSavedAmountCheckedDone()) {
            resetSavedAmountChecked();
        } else {
            addSavedAmountChecked();
        }
        calTotalChecked();
    }

    /**
     * Uses the same annuity factor as the basic loan; for example, 10% of 5,000,000 is 500,000,
     * which is divided by the factor for the given years and rate.
     */
    public double calSecondMortMonthlyPayment(double dPrice, double dSecondMortLoan, double dSecondMortYears, double dSecondMortInterestRate) {
        double dMonthlyInterestRate = dSecondMortInterestRate / 100 / 12;
        double dInterestFactor = getInterestFactor(dSecondMortYears, dMonthlyInterestRate);
        double dSecondLoanAmount = (dSecondMortLoan / 100) * dPrice;
        double dSecondMortMonthlyPayment = dSecondLoanAmount / dInterestFactor;
        return dSecondMortMonthlyPayment;
    }

    /**
     * Sums the upper values of checked rows; range rows therefore count their maximum.
     */
    public void calTotalChecked() {
        if (showCNY) {
            double dExrate = Double.parseDouble(pExrateCNY);
            double dRealCheckedTotal = 0;
            for (int i=0; i<recordCount; i++) {
                if (dChecked[i]) {
                    // Each converted row is rounded to a whole yuan before adding so the total
                    // matches the displayed rows; for example, rate 0.9 on 210 and 450 gives 189 +
                    // 405 = 594.
                    double dCNY = Double.parseDouble(roundToFormat.format(dValue[i] * dExrate));
                    dRealCheckedTotal += dCNY;
                }
            }
            initialTotal = amountCNYToFormat.format(dRealCheckedTotal);
        } else {
            double dCheckedTotal = 0;
            for (int i=0; i<recordCount; i++) {
                if (dChecked[i]) {
                    dCheckedTotal += dValue[i];
                }
            }
            initialTotal = amountToFormat.format(dCheckedTotal);
        }
        // the summary's task also calls this from its background thread
        final String sInitialTotal = initialTotal;
        runOnUiThread(() -> initial_Expenses.setText(sInitialTotal));
    }

    /**
     * Rebinds a row only if it is on screen: getChildAt works in visible-child positions, so the
     * first visible position is subtracted, and an off-screen row gives null and is redrawn from
     * dChecked when scrolled in.
     */
    public void updateItemAtPosition(int position) {
        ListView listView = findViewById(R.id.list);
        int visiblePosition = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(position - visiblePosition);
        if (view != null) {
            listView.getAdapter().getView(position, view, listView);
        }
    }

    /**
     * Regenerates every amount string from dValue and dValueFrom in the current currency and
     * updates the top monthly figure on the UI thread.
     */
    public void updateMortRecordAmount() {
        if (showCNY) {
            for (int i=0; i<recordCount; i++) {
                // Rows valued -1 keep the text stored by updateRecordAtIndex, such as the rate or
                // term.
                if (dValue[i] < 0) {
                    continue;
                }
                // A non-negative lower bound produces a "from - to" range string, with both ends
                // converted the same way.
                if (dValueFrom[i] >= 0) {
                    dAmount[i] = amountCNYToFormat.format(dValueFrom[i] * Double.parseDouble(pExrateCNY)) + " - " + amountCNYToFormat.format(dValue[i] * Double.parseDouble(pExrateCNY));
                } else {
                    dAmount[i] = amountCNYToFormat.format(dValue[i] * Double.parseDouble(pExrateCNY));
                }
            }
            // The exchange-rate row shows the rate and its update time only in yuan mode.
            dRemark[kRecord_Exrate] = "HK$ 1 = " + Language.MyLocalizedString(this, R.string.CNY) + " \u00a5 " + pExrateCNY + " (" + pUpdateTimeCNY + ")";
            final String sTotal = amountCNYToFormat.format(dTotalMonthlyPayment * Double.parseDouble(pExrateCNY)) + "";
            runOnUiThread(() -> totalMonthlyPayment.setText(sTotal));
        } else {
            for (int i=0; i<recordCount; i++) {
                if (dValue[i] < 0) {
                    continue;
                }
                if (dValueFrom[i] >= 0) {
                    dAmount[i] = amountToFormat.format(dValueFrom[i]) + " - " + amountToFormat.format(dValue[i]);
                } else {
                    dAmount[i] = amountToFormat.format(dValue[i]);
                }
            }
            dRemark[kRecord_Exrate] = "";
            final String sTotal = amountToFormat.format(dTotalMonthlyPayment) + "";
            runOnUiThread(() -> totalMonthlyPayment.setText(sTotal));
        }
    }

    /**
     * Stores one row; amountAsString is parsed, so it must be numeric, with "-1" for rows without
     * a value, and the amount string is usually empty because updateMortRecordAmount builds it
     * later.
     */
    public void updateRecordAtIndex(int index, String caption, String amount, String amountAsString, double amountFromAsDouble, boolean canChecked, String remark, String code, int sectionIndex) {
        dCaption[index] = caption;
        dAmount[index] = amount;
        dValue[index] = Double.parseDouble(amountAsString);
        dValueFrom[index] = amountFromAsDouble;
        dCanChecked[index] = canChecked;
        dRemark[index] = remark;
        dCode[index] = code;
        dSectionindex[index] = sectionIndex;
    }

    /**
     * Picks a premium table by price and loan-to-price ratio; for example, price 5,000,000 with
     * loan 4,500,000 gives a ratio of 0.90 and uses getNewMortgageInsurance, while the same price
     * with loan 4,000,000 uses getOldMortgageInsurance.
     */
    public double getMortgageInsurance(double dPrice, double dLoanamount, int iYears) {
        double dRate = (dLoanamount / dPrice);
        if (dPrice > 6000000) {
            return getNewMortgageInsurance(dPrice, dLoanamount, iYears);
        }
        if (dPrice <= 4000000) {
            return getOldMortgageInsurance(dPrice, dLoanamount, iYears);
        }

        //4,000,001 - 6,000,000
        if (dRate >= 0.90) {
            return getNewMortgageInsurance(dPrice, dLoanamount, iYears);
        } else {
            return getOldMortgageInsurance(dPrice, dLoanamount, iYears);
        }
    }

    /**
     * Banded by price, with each flat-rate band preceded by a band that adds 10% of the excess
     * over the lower limit; at the limits the two formulas nearly agree, for example 2,351,760
     * gives 35,276 and 35,276.4.
     */
    public double getStampDuty(double dPrice) {
        double dResult = 0;

        if (dPrice<=2000000) { // 0 <> 2,000,000
            dResult = 100;
        } else if ((dPrice>2000000) && (dPrice<=2351760)) { // 2,000,000 <> 2,351,760
            // For example, price 2,200,000 gives 100 + 200,000 × 0.1 = 20,100.
            dResult = 100 + (dPrice - 2000000) * 0.1;
        } else if ((dPrice>2351760) && (dPrice<=3000000)) { // 2,351,760 <> 3,000,000
            dResult = dPrice * 0.015;
        } else if ((dPrice>3000000) && (dPrice<=3290320)) { // 3,000,000 <> 3,290,320
            dResult = 45000 + (dPrice - 3000000) * 0.1;
        } else if ((dPrice>3290320) && (dPrice<=4000000)) { // 3,290,320 <> 4,000,000
            dResult = dPrice * 0.0225;
        } else if ((dPrice>4000000) && (dPrice<=4428570)) { // 4,000,000 <> 4,428,570
            dResult = 90000 + (dPrice - 4000000) * 0.1;
        } else if ((dPrice>4428570) && (dPrice<=6000000)) { // 4,428,570 <> 6,000,000
            dResult = dPrice * 0.03;
        } else if ((dPrice>6000000) && (dPrice<=6720000)) { // 6,000,000 <> 6,720,000
            dResult = 180000 + (dPrice - 6000000) * 0.1;
        } else if ((dPrice>6720000) && (dPrice<=20000000)) { // 6,720,000 <> 20,000,000
            dResult = dPrice * 0.0375;
        } else if ((dPrice>20000000) && (dPrice<=21739120)) { // 20,000,000 <> 21,739,120
            dResult = 750000 + (dPrice - 20000000) * 0.1;
        } else if ((dPrice>21739120)) { // 21,739,120 <> 
            dResult = dPrice * 0.0425;
        }
        // Results are rounded up to the next whole dollar.
        return Math.ceil(dResult);
    }

    /**
     * Same band pattern as getStampDuty, with doubled rates and a 20% excess step; for example, at
     * 2,176,470 the two formulas give 65,294 and 65,294.1.
     */
    public double getStampDutyDSD(double dPrice) {
        double dResult = 0;
        if (dPrice<=2000000) { // 0 <> 2,000,000
            dResult = dPrice * 1.5 / 100;
        } else if ((dPrice>2000000) && (dPrice<=2176470)) { // 2,000,000 <> 2,176,470
            dResult = 30000 + (dPrice - 2000000) * 20 / 100;
        } else if ((dPrice>2176470) && (dPrice<=3000000)) { // 2,176,470 <> 3,000,000
            dResult = dPrice * 3.0 / 100;
        } else if ((dPrice>3000000) && (dPrice<=3290330)) { // 3,000,000 <> 3,290,330
            dResult = 90000 + (dPrice - 3000000) * 20 / 100;
        } else if ((dPrice>3290330) && (dPrice<=4000000)) { // 3,290,330 <> 4,000,000
            dResult = dPrice * 4.5 / 100;
        } else if ((dPrice>4000000) && (dPrice<=4428580)) { // 4,000,000 <> 4,428,580
            dResult = 180000 + (dPrice - 4000000) * 20 / 100;
        } else if ((dPrice>4428580) && (dPrice<=6000000)) { // 4,428,580 <> 6,000,000
            dResult = dPrice * 6.0 / 100;
        } else if ((dPrice>6000000) && (dPrice<=6720000)) { // 6,000,000 <> 6,720,000
            dResult = 360000 + (dPrice - 6000000) * 20 / 100;
        } else if ((dPrice>6720000) && (dPrice<=20000000)) { // 6,720,000 <> 20,000,000
            dResult = dPrice * 7.5 / 100;
        } else if ((dPrice>20000000) && (dPrice<=21739130)) { // 20,000,000 <> 21,739,130
            dResult = 1500000 + (dPrice - 20000000) * 20 / 100;
        } else if ((dPrice>21739130)) { // 21,739,130 <> 
            dResult = dPrice * 8.5 / 100;
        }
        return Math.ceil(dResult);
    }

    /**
     * A flat 15% of the price, rounded up; for example, 5,000,000 gives 750,000.
     */
    public double getStampDutyDSD_New(double dPrice) {
        double dResult = 0;
        dResult = dPrice *  15 / 100;
        return Math.ceil(dResult);
    }

    public double getStampDutyBSD(double dPrice) {
        double dResult = 0;
        dResult = dPrice *  15 / 100;
        return Math.ceil(dResult);
    }

    /**
     * 20% of the price for the shortest holding period, rounded up; the next two give 15% and 10%.
     */
    public double getStampDutySSD6(double dPrice) {
        double dResult = 0;
        dResult = dPrice *  20 / 100;
        return Math.ceil(dResult);
    }

    public double getStampDutySSD12(double dPrice) {
        double dResult = 0;
        dResult = dPrice *  15 / 100;
        return Math.ceil(dResult);
    }

    public double getStampDutySSD36(double dPrice) {
        double dResult = 0;
        dResult = dPrice *  10 / 100;
        return Math.ceil(dResult);
    }

    /**
     * Tells whether default checks have ever been written; false on a new install sends
     * calMortgage to resetSavedAmountChecked.
     */
    public boolean checkSavedAmountCheckedDone() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean(savedMortCalExDetailAmountCheckedPrefix + "Done", false);
    }

    /**
     * Checks each row whose code appears in any saved slot; it only ever sets checks, and codes
     * not found in dCode are ignored.
     */
    public void addSavedAmountChecked() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        for (int i=0; i<savedMortCalExDetailAmountCheckedMaxIndex; i++) {
            String tmpCode = preferences.getString(savedMortCalExDetailAmountCheckedPrefix + i, "");
            if (tmpCode.length() > 0) {
                // Looks up the row by code, so saved choices carry over between the layouts with
                // and without a second mortgage.
                int index = Arrays.asList(dCode).indexOf(tmpCode);
                if (index >= 0) {
                    dChecked[index] = true;
                }
            }
        }
    }

    /**
     * Writes the default selection: every slot is blanked, the Done flag is set, and each
     * checkable row is checked and saved.
     */
    public void resetSavedAmountChecked() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean(savedMortCalExDetailAmountCheckedPrefix + "Done", true);

        for (int i=0; i<savedMortCalExDetailAmountCheckedMaxIndex; i++) {
            preferencesEditor.putString(savedMortCalExDetailAmountCheckedPrefix + i, "");
        }

        int index = 0;
        for (int i=0; i<recordCount; i++) {
            // These rows start unchecked, which leaves the first-property stamp duty as the only
            // default stamp duty.
            if (i == kRecord_Stampdutydsd || i == kRecord_Stampdutybsd || i == kRecord_Stampdutydsd_New || i == kRecord_Mortgageinsurance) {
                dChecked[i] = false;
                continue;
            }
            if (dCanChecked[i]) {
                dChecked[i] = true;
                // Codes go into consecutive slots from 0; the default layout writes eleven, well
                // under the twenty slots.
                preferencesEditor.putString(savedMortCalExDetailAmountCheckedPrefix + index, dCode[i]);
                index++;
            }
        }
        
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferencesEditor.apply();
    }

    /**
     * Keeps the saved slots in step with dChecked for one row: a newly checked code goes into the
     * first empty slot, and an unchecked code's slot is blanked.
     */
    public void updateSavedAmountChecked(int index) {
        String code = dCode[index];
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor preferencesEditor = preferences.edit();

        int targetIndex = -1;
        // Looks for an existing slot holding this row's code; -1 means none was found.
        for (int i=0; i<savedMortCalExDetailAmountCheckedMaxIndex; i++) {
            String tmpCode = preferences.getString(savedMortCalExDetailAmountCheckedPrefix + i, "");
            if (tmpCode.equals(code)) {
                targetIndex = i;
                break;
            }
        }
        if (dChecked[index]) {
            if (targetIndex == -1) {
                //Add
                int index2 = -1;
                // Because apply updates memory at once, several calls in the same click see each
                // other's writes and do not claim the same empty slot.
                for (int i=0; i<savedMortCalExDetailAmountCheckedMaxIndex; i++) {
                    String tmpCode = preferences.getString(savedMortCalExDetailAmountCheckedPrefix + i, "");
                    if (tmpCode.length() == 0) {
                        index2 = i;
                        break;
                    }
                }
                preferencesEditor.putString(savedMortCalExDetailAmountCheckedPrefix + index2, code);
                preferencesEditor.apply();
            }
        } else {
            // Blanking the slot leaves a gap that a later add may reuse.
            if (targetIndex != -1) {
                //Delete
                preferencesEditor.putString(savedMortCalExDetailAmountCheckedPrefix + targetIndex, "");
                preferencesEditor.apply();
            }
        }
    }

    /**
     * Saves the current currency choice so it is restored the next time the screen is built.
     */
    public void saveShowCNY() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean(savedMortCalExDetailShowCNYPrefix, showCNY);
        preferencesEditor.apply();
    }

    /**
     * HK dollars are the default when nothing has been saved.
     */
    public boolean getShowCNY() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean(savedMortCalExDetailShowCNYPrefix, false);
    }

    /**
     * Piecewise linear in steps of 10,000; for example, 800,000 gives 6,250 + 30 × 75 = 8,500, and
     * the band edges meet (500,000 gives 6,250, 1,000,000 gives 10,000 and 5,000,000 gives
     * 30,000).
     */
    public double getAssignment(double dPrice) {
        double dResult = 0;
        if (dPrice<=500000) { // 0 <> 500,000
            dResult = 3750 + (dPrice - 250000) / 10000 * 100;
        } else if ((dPrice>500000) && (dPrice<=1000000)) { // 500,000 <> 1,000,000
            dResult = 6250 + (dPrice - 500000) / 10000 * 75;
        } else if ((dPrice>1000000) && (dPrice<=5000000)) { // 1,000,000 <> 5,000,000
            dResult = 10000 + (dPrice - 1000000) / 10000 * 50;
        } else if ((dPrice>5000000)) { // 5,000,000 <>
            dResult = 30000 + (dPrice - 5000000) / 10000 * 25;
        }
        return dResult;
    }

    /**
     * Returns the sum of 1/(1+r)^k for k = 1 to n months, so the level payment is principal /
     * factor; with r = 0 the factor is n, for example 12 for one year.
     */
    public double getInterestFactor(double y, double r)
    {
        double dRate = r + 1;
        
        // Years are truncated before converting to months, so 0.5 years gives 0 months and a
        // factor of 0.
        int iT = ((int)y) * 12;
        
        //Interest Factor
        double dFactor = 0, dCompoundRate = dRate;
        //Loop For Rate Factor
        for (int i = 0; i < iT; i++) {
            //Loan Factor (Summation)
            dFactor = dFactor + (1 / dCompoundRate);
            // Raises the discount base one more power for the next month's term.
            dCompoundRate = dCompoundRate * dRate;
        }

        //Return Result
        return dFactor;
    }

    /**
     * Premium is a share of the loan chosen by ratio and term band; for example, a ratio of 0.9
     * over 25 years is over 85%, giving 4,500,000 × 0.0472 = 212,400.
     */
    public double getNewMortgageInsurance(double dPrice, double dLoanamount, int iYears) {
        double rate = dLoanamount/dPrice;
        
        double dFactor = 0;
        // A loan under 1 is treated as 0, so any matching band yields no premium.
        if(dLoanamount < 1){
            dLoanamount =0;
        }

        // A ratio of 60% or less needs no premium.
        if(rate <= .60){
            return dFactor; //Zero

        } else if(iYears <= 10){ // Periods up to 10
            if ((rate > .60) && (rate <= .80)) { // 60%<> 80%
                        dFactor = dLoanamount *.0132;               
            } else if((rate > .80) && (rate <= .85)) { // 80%<>85%
                        dFactor = dLoanamount *.0207;               
            } else if(rate > .85){ //Morethan85%
                        dFactor = dLoanamount *.0299;                
            }
        } else if((iYears >= 11) && (iYears <=15)){ // Periods 11 <> 15
            if ((rate > .60) && (rate <= .80)) { // 60%<> 80%
                        dFactor = dLoanamount *.0173;                 
            } else if((rate > .80) && (rate <= .85)) { // 80%<>85%
                        dFactor = dLoanamount *.0262;                 
            } else if(rate > .85){ //Morethan85%
                        dFactor = dLoanamount *.0366;                 
            }
        } else if((iYears >= 16) && (iYears <=20)){ // Periods 16 <> 20
            if ((rate > .60) && (rate <= .80)) { // 60%<> 80%
                        dFactor = dLoanamount *.0213;                 
            } else if((rate > .80) && (rate <= .85)) { // 80%<>85%
                        dFactor = dLoanamount *.0308;                 
            } else if(rate > .85){ //Morethan85%
                        dFactor = dLoanamount *.0431;                 
            }
        } else if((iYears >= 21) && (iYears <=25)){ // Periods 21 <> 25
            if ((rate > .60) && (rate <= .80)) { // 60%<> 80%
                        dFactor = dLoanamount *.023;                  
            } else if((rate > .80) && (rate <= .85)) { // 80%<>85%
                        dFactor = dLoanamount *.0339;                 
            } else if(rate > .85){ //Morethan85%
                        dFactor = dLoanamount *.0472;                 
           }
        } else if((iYears >= 26) && (iYears <=30)){ // Periods 26 <> 30
            if ((rate > .60) && (rate <= .80)) { // 60%<> 80%
                        dFactor = dLoanamount *.0247;                 
            } else if((rate > .80) && (rate <= .85)) { // 80%<>85%
                        dFactor = dLoanamount *.0351;                 
            } else if(rate > .85){ //Morethan85%
                        dFactor = dLoanamount *.05;                   
           }
        }

        return dFactor;
    }
    
    /**
     * Same structure as getNewMortgageInsurance with lower shares; for example, a price of
     * 3,000,000 with a loan of 2,400,000 (ratio 0.8) over 20 years gives 2,400,000 × 0.0185 =
     * 44,400.
     */
    public double getOldMortgageInsurance(double dPrice, double dLoanamount, int iYears){
        double rate = dLoanamount/dPrice;
        double dFactor = 0;
        if(dLoanamount < 1){
            dLoanamount =0;
        }
        if(rate <= .60){
            return dFactor; //Zero
        } else if(iYears <= 10){ // Periods up to 10
            if ((rate > .60) && (rate <= .80)) { // 60%<> 80%
                        dFactor = dLoanamount *.0115;               
            } else if((rate > .80) && (rate <= .85)) { // 80%<>85%
                        dFactor = dLoanamount *.018;               
            } else if(rate > .85){ //Morethan85%
                        dFactor = dLoanamount *.026;                
            }
        } else if((iYears >= 11) && (iYears <=15)){ // Periods 11 <> 15
            if ((rate > .60) && (rate <= .80)) { // 60%<> 80%
                        dFactor = dLoanamount *.015;                 
            } else if((rate > .80) && (rate <= .85)) { // 80%<>85%
                        dFactor = dLoanamount *.0228;                 
            } else if(rate > .85){ //Morethan85%
                        dFactor = dLoanamount *.0318;                 
            }
        } else if((iYears >= 16) && (iYears <=20)){ // Periods 16 <> 20
            if ((rate > .60) && (rate <= .80)) { // 60%<> 80%
                        dFactor = dLoanamount *.0185;               
            } else if((rate > .80) && (rate <= .85)) { // 80%<>85%
                        dFactor = dLoanamount *.0268;                 
            } else if(rate > .85){ //Morethan85%
                        dFactor = dLoanamount *.0375;                 
            }
        } else if((iYears >= 21) && (iYears <=25)){ // Periods 21 <> 25
            if ((rate > .60) && (rate <= .80)) { // 60%<> 80%
                        dFactor = dLoanamount *.02;                 
            } else if((rate > .80) && (rate <= .85)) { // 80%<>85%
                        dFactor = dLoanamount *.0295;                 
            } else if(rate > .85){ //Morethan85%
                        dFactor = dLoanamount *.041;                  
           }
        } else if((iYears >= 26) && (iYears <=30)){ // Periods 26 <> 30
            if ((rate > .60) && (rate <= .80)) { // 60%<> 80%
                        dFactor = dLoanamount *.0215;               
            } else if((rate > .80) && (rate <= .85)) { // 80%<>85%
                        dFactor = dLoanamount *.0305;               
            } else if(rate > .85){ //Morethan85%
                        dFactor = dLoanamount *.0435;                 
           }
        }

        return dFactor;
    }
    
    /**
     * A flat fee chosen by price band; for example, 5,000,000 falls in the 2,000,000 to 5,000,000
     * band and gives 2,000.
     */
    public double getSPAgreement(double dPrice) {
        double dResult = 0;
        if (dPrice<=500000) { // 0 <> 500,000
            dResult = 1250;
        } else if ((dPrice>500000) && (dPrice<=1000000)) { // 500,000 <> 1,000,000
            dResult = 1500;
        } else if ((dPrice>1000000) && (dPrice<=2000000)) { // 1,000,000 <> 2,000,000
            dResult = 1750;
        } else if ((dPrice>2000000) && (dPrice<=5000000)) { // 2,000,000 <> 5,000,000
            dResult = 2000;
        } else if ((dPrice>5000000) && (dPrice<=10000000)) { // 5,000,000 <> 10,000,000
            dResult = 2500;
        } else if ((dPrice>10000000)) { // 10,000,000 <>
            dResult = 3000;
        }
        return dResult;
    }

    /**
     * Builds all rows in doInBackground, then sets up the list and swaps out the loading view in
     * onPostExecute on the UI thread.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {
            // Arrays must exist before calMortgage writes to them.
            initRecord();
            calMortgage();
            return "COMPLETE";
        }

        /**
         * Sets a view's text, falling back to the default when the text is empty.
         */
        public void setDetailTextView(int resourceInt, String myStr, String defaultStr) {
            TextView tmpTextView = findViewById(resourceInt);
            if (myStr.length() == 0) {
                tmpTextView.setText(defaultStr);
            } else {
                tmpTextView.setText(myStr);
            }
        }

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

        /**
         * Runs after calMortgage has filled every array, so the adapter can read any index safely.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            ListView listView = findViewById(R.id.list);
            ListAdapter adapter = new ListAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Ignores taps beyond the records and on non-checkable rows such as headers
                    // and summary figures.
                    if (position >= recordCount) return;
                    if (!dCanChecked[position]) return;
                    ViewHolder holder = (ViewHolder)view.getTag();
                    // The tapped row's own checkbox is flipped through its cached holder, and
                    // dChecked is kept in step.
                    boolean newValue =! holder.checkboxSelected.isChecked();
                    holder.checkboxSelected.setChecked(newValue);
                    dChecked[position] = newValue;

                    // The persisted slots are updated right away, so the choice survives a reload.
                    updateSavedAmountChecked(position);

                    // The three stamp-duty rows are alternatives: tapping any of them, whether to
                    // check or uncheck it, unchecks the other two, saves that, and redraws them if
                    // they are visible.
                    if (position == kRecord_Stampduty) {
                        //Update kRecord_Stampdutydsd
                        dChecked[kRecord_Stampdutydsd] = false;
                        updateSavedAmountChecked(kRecord_Stampdutydsd);
                        //Update Visible Cell
                        updateItemAtPosition(kRecord_Stampdutydsd);

                        //Update kRecord_Stampdutydsd_New
                        dChecked[kRecord_Stampdutydsd_New] = false;
                        updateSavedAmountChecked(kRecord_Stampdutydsd_New);
                        //Update Visible Cell
                        updateItemAtPosition(kRecord_Stampdutydsd_New);
                    } else if (position == kRecord_Stampdutydsd) {
                        //Update kRecord_Stampduty
                        dChecked[kRecord_Stampduty] = false;
                        updateSavedAmountChecked(kRecord_Stampduty);
                        //Update Visible Cell
                        updateItemAtPosition(kRecord_Stampduty);

                        //Update kRecord_Stampdutydsd_New
                        dChecked[kRecord_Stampdutydsd_New] = false;
                        updateSavedAmountChecked(kRecord_Stampdutydsd_New);
                        //Update Visible Cell
                        updateItemAtPosition(kRecord_Stampdutydsd_New);
                    } else if (position == kRecord_Stampdutydsd_New) {
                        //Update kRecord_Stampduty
                        dChecked[kRecord_Stampduty] = false;
                        updateSavedAmountChecked(kRecord_Stampduty);
                        //Update Visible Cell
                        updateItemAtPosition(kRecord_Stampduty);

                        //Update kRecord_Stampdutydsd
                        dChecked[kRecord_Stampdutydsd] = false;
                        updateSavedAmountChecked(kRecord_Stampdutydsd);
                        //Update Visible Cell
                        updateItemAtPosition(kRecord_Stampdutydsd);
                    }
                    // The total is recalculated after all check changes, including the forced
                    // unchecks.
                    calTotalChecked();
                }
            });
            // Swaps the summary loading view for the filled list.
            findViewById(R.id.layoutInfoLoading).setVisibility(View.GONE);
            findViewById(R.id.layoutInfoMain).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the child views of one row layout, attached with setTag, so recycled rows skip
     * repeated findViewById lookups.
     */
    public static class ViewHolder {
        public View viewItem;
        public View viewItemIn;
        public View viewHeader;
        public TextView textHeader;
        public View viewRecord;
        public TextView textCaption;
        public TextView textAmount;
        public TextView textRemark;
        public CheckBox checkboxSelected;
    }

    /**
     * Serves one list item per record index, reading the activity's per-row arrays directly.
     */
    class ListAdapter extends BaseAdapter {

        @Override
        public boolean isEnabled(int position) {
            // Only checkable rows accept taps, so headers and fixed figures show no press state.
            return dCanChecked[position];
        }

        @Override
        public int getCount() {
            return recordCount;
        }

        @Override
        public Object getItem(int position) {
            return dCaption[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each row layout contains both a header part and a record part, and exactly one is made
         * visible depending on whether the position starts a section.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Inflates a new row only when no recycled view is offered; otherwise it reuses the
            // holder saved in the view's tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.mortcalexdetailitem, null);
                viewHolder = new ViewHolder();

                viewHolder.viewItem = convertView.findViewById(R.id.layoutItem);
                viewHolder.viewItemIn = convertView.findViewById(R.id.layoutItemIn);

                viewHolder.viewHeader = convertView.findViewById(R.id.tableRowHeader);
                viewHolder.textHeader = convertView.findViewById(R.id.textHeader);

                viewHolder.viewRecord = convertView.findViewById(R.id.tableRowRecord);
                viewHolder.textCaption = convertView.findViewById(R.id.textCaption);
                viewHolder.textAmount = convertView.findViewById(R.id.textAmount);
                viewHolder.textRemark = convertView.findViewById(R.id.textRemark);
                viewHolder.checkboxSelected = convertView.findViewById(R.id.checkboxSelected);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            int sectionIndex = sectionInPosition(position);
            int rowIndex = position;
            // A header with an empty caption hides completely, while its record part is always
            // hidden.
            if (isSectionHeader(sectionIndex, rowIndex)) {
                if (dCaption[position].length() > 0) {
                    setHeader(viewHolder.textHeader, dCaption[position], "");
                    viewHolder.viewHeader.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.viewHeader.setVisibility(View.GONE);
                }
                viewHolder.viewRecord.setVisibility(View.GONE);

            } else {
                if (dCaption[position].length() > 0) {
                    setCaption(viewHolder.textCaption, dCaption[position], "");
                    // Size and typeface are set on every bind because recycled views may carry
                    // styling from an earlier row.
                    viewHolder.textCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    viewHolder.textCaption.setTypeface(null, Typeface.NORMAL);
                    viewHolder.textCaption.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.textCaption.setVisibility(View.GONE);
                }

                if (dRemark[position].length() > 0) {
                    setRemark(viewHolder.textRemark, dRemark[position], "");
                    viewHolder.textRemark.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.textRemark.setVisibility(View.GONE);
                }

                if (dAmount[position].length() > 0) {
                    setAmount(viewHolder.textAmount, dAmount[position], "");
                    viewHolder.textAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    viewHolder.textAmount.setTextColor(Color.rgb(0, 0, 0));
                    viewHolder.textAmount.setTypeface(null, Typeface.NORMAL);
                    viewHolder.textAmount.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the amount column's space so captions line
                    // up.
                    viewHolder.textAmount.setVisibility(View.INVISIBLE);
                }

                // Non-checkable rows keep the checkbox space but hide the box; checkable rows
                // reflect dChecked on every bind.
                if (dCanChecked[position]) {
                    viewHolder.checkboxSelected.setVisibility(View.VISIBLE);
                    viewHolder.checkboxSelected.setChecked(dChecked[position]);
                } else {
                    viewHolder.checkboxSelected.setVisibility(View.INVISIBLE);
                }

                viewHolder.viewHeader.setVisibility(View.GONE);
                viewHolder.viewRecord.setVisibility(View.VISIBLE);
            }

            // Highlights the monthly payment rows and greys the sub-header captions in the
            // second-mortgage layout; the else branch covers the default layout, where the
            // sub-header indexes are not assigned.
            if (pHasSecondMort) {
                if (position == kRecord_SubHeaderBasicMortgage || position == kRecord_SubHeaderSecondMortgage) {
                    viewHolder.textCaption.setTextColor(Color.rgb(150,150,150));
                } else {
                    viewHolder.textCaption.setTextColor(Color.BLACK);
                }
                if (position == kRecord_Monthlypayment || position == kRecord_SecondMortMonthlyPayment) {
                    viewHolder.viewItem.setBackgroundColor(getResources().getColor(R.color.mortCalExDetailHighLightColor));
                } else {
                    viewHolder.viewItem.setBackgroundColor(Color.WHITE);
                }
            } else {
                if (position == kRecord_Monthlypayment) {
                    viewHolder.viewItem.setBackgroundColor(getResources().getColor(R.color.mortCalExDetailHighLightColor));
                } else {
                    viewHolder.viewItem.setBackgroundColor(Color.WHITE);
                }
            }

            //Remove Cell When Cancel Insurance Is On
            if (pIsCancelInsurance && (position == kRecord_MonthlyInsurance || position == kRecord_LoanMonthlypayment || position == kRecord_Mortgageinsurance)) {
                viewHolder.viewRecord.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

}
