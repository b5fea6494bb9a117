/*
 * A two-row settings screen: one row toggles showing China Yuan amounts with a checkbox, the other
 * opens the loan-to-value page in WebViewer. onChangeLocale reads the current choice and the
 * exchange-rate text from the intent extras and fills four parallel arrays indexed by SHOWCNY_ROW
 * and LTVR_ROW. ListAdapter draws each row from these arrays. Taps update selectedItem, and the
 * back key returns the yuan choice to the caller as the extra "showcny".
 */
package hk.obvotix.gamway;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

public class MortCalExMore extends ABListActivity {
  
  /**
   * Parallel per-row arrays: checkedItem marks rows that show a checkbox instead of a disclosure
   * arrow, and selectedItem holds each checkbox's state.
   */
  private String[] titleItem;
  private String[] remarkItem;
  private boolean[] checkedItem;
  private boolean[] selectedItem;
  
  private final int SHOWCNY_ROW = 0;
  private final int LTVR_ROW = 1;
  
  boolean pShowCNY;
  
  String pUpdateTimeCNY;
  String pExrateCNY;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public void onChangeLocale() {
    super.onChangeLocale();
    
    setContentView(R.layout.mortcalexmore);
    
    TopBar.add(this, "MortCalExMore", getResources().getString(R.string.More_DT_DT_DT));
    
    Bundle extras = getIntent().getExtras(); 
    if(extras !=null) {
       pShowCNY = extras.getBoolean("showcny");
       pExrateCNY = extras.getString("exrateCNY");
       pUpdateTimeCNY = extras.getString("updateTimeCNY");
    }
    
    // Missing extras become empty strings, so the length check and concatenation below always have
    // text.
    if (pExrateCNY == null) { pExrateCNY = ""; }
    if (pUpdateTimeCNY == null) { pUpdateTimeCNY = ""; }
    
    titleItem = new String[2];
    remarkItem = new String[2];
    checkedItem = new boolean[2];
    selectedItem = new boolean[2];
    
    titleItem[SHOWCNY_ROW] = getResources().getString(R.string.Monthly_Payment__HY__Show_China_Yuan);
    // The rate line appears only when an update time was passed; otherwise the remark shows the
    // network-error message.
    if ( pUpdateTimeCNY.length() != 0 ) {
      remarkItem[SHOWCNY_ROW] = "HK$ 1 = \u00A5 " + pExrateCNY + " (" + pUpdateTimeCNY + ")";
    } else {
      remarkItem[SHOWCNY_ROW] = getResources().getString(R.string.Can_SQt_connect_to_the_internet_CM_please_check_the_network_settings_DT);
    }

    checkedItem[SHOWCNY_ROW] = true;
    selectedItem[SHOWCNY_ROW] = pShowCNY; 
    
    titleItem[LTVR_ROW] = getResources().getString(R.string.Loan_To_Value_Ratio);
    remarkItem[LTVR_ROW] = "";
    checkedItem[LTVR_ROW] = false;
    selectedItem[LTVR_ROW] = false;
    
    setListAdapter(new ListAdapter());
    final ListView list = findViewById(android.R.id.list);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < titleItem.length)  {
          if (checkedItem[position]) {
            // The view's own checkbox is toggled and the value is mirrored into selectedItem,
            // which back() and later redraws read.
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            boolean selected=!viewHolder.checkboxSelected.isChecked();
            viewHolder.checkboxSelected.setChecked(selected);
            selectedItem[position] = selected;
          } else if (position == LTVR_ROW) {
            showLTVR();
          }
        }
      }
    });
    
  }
  
  public void showLTVR() {
    final Intent intent = new Intent(this, WebViewer.class);
    final Bundle bundle = new Bundle();
    bundle.putString("title", getResources().getString(R.string.Loan_To_Value_Ratio));
    // Only the "en" language gets the English page; every other language gets the other one.
    if (Language.getLang(this).equals("en")) {
      bundle.putString("link", "http://app.listings.example/others/ltvr_eng.php");
    } else {
      bundle.putString("link", "http://app.listings.example/others/ltvr.php");
    }
    // WebViewer also receives a fixed page width and zoom turned off.
    bundle.putInt("pagewidth", 320);
    bundle.putBoolean("zoomSupport", false);
    intent.putExtras(bundle);
    startActivity(intent);
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is intercepted so the screen returns its result before finishing; returning true
    // consumes the key.
    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
      back();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  public void back() {
    final Intent intent = new Intent();
    final Bundle bundle = new Bundle();
    // Only the yuan choice goes back; the loan-to-value row has no setting to return.
    bundle.putBoolean("showcny", selectedItem[SHOWCNY_ROW]);
    intent.putExtras(bundle);
    setResult(RESULT_OK, intent);
    finish();
  }
  
  @Override
  public void onDestroy() {
    this.setListAdapter(null);
    super.onDestroy();
  }

  class ListAdapter extends BaseAdapter {
      
    @Override
    public int getCount() {
      // Always 2 rows, the length of the arrays built in onChangeLocale.
      return titleItem.length;
    }

    @Override
    public Object getItem(int position) {
      return titleItem[position];
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      View theView = convertView;
            
      ViewHolder holder;
            
      if (theView == null) {
        theView = getLayoutInflater().inflate(R.layout.mortcalexmoreitem, parent, false);
              
        holder = new ViewHolder();
        holder.textTitle = theView.findViewById(R.id.textTitle);
        holder.textRemark = theView.findViewById(R.id.textRemark);
        holder.imageArrowDisclosure = theView.findViewById(R.id.imageArrowDisclosure);
        holder.checkboxSelected = theView.findViewById(R.id.checkboxSelected);
        
        theView.setTag(holder);
              
      } else {
        holder = (ViewHolder) theView.getTag();
      }
      
      // adjust font size
      holder.textTitle.setText(titleItem[position]);
      Utils.adjustTextSizeToFit(holder.textTitle, 260.0f, 18, titleItem[position]);

      // An empty remark hides its view, so the loan-to-value row shows only its title.
      if (remarkItem[position].length() == 0) {
        holder.textRemark.setVisibility(View.GONE);
      } else {
        holder.textRemark.setText(remarkItem[position]);
        Utils.adjustTextSizeToFit(holder.textRemark, 260.0f, 15, remarkItem[position]);
        holder.textRemark.setVisibility(View.VISIBLE);
      }
      
      // Checkbox rows hide the arrow and the other rows hide the checkbox, so each row shows
      // exactly one of the two.
      if (checkedItem[position]) {
        holder.imageArrowDisclosure.setVisibility(View.GONE);
        holder.checkboxSelected.setVisibility(View.VISIBLE);
      } else {
        holder.imageArrowDisclosure.setVisibility(View.VISIBLE);
        holder.checkboxSelected.setVisibility(View.GONE);
      }
      
      // The checked state is set on every bind because recycled views may carry another row's
      // state.
      holder.checkboxSelected.setChecked(selectedItem[position]);
      
      return theView;
    }

  }
  
  public static class ViewHolder {
    TextView textTitle;
    TextView textRemark;
    View imageArrowDisclosure;
    CheckBox checkboxSelected;
  }
}
