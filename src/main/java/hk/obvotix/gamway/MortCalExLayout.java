/*
 * Shows the amount in a number field spelled out in words, in a panel that is visible only while
 * the soft keyboard is up. onMeasure guesses the keyboard state from how much height the layout
 * lost and shows or hides the panel. A caller enables the panel with showWordAmount, which parses
 * and converts the field. Tapping the panel switches between English and Chinese wording using the
 * stored lastAmount.
 */
package hk.obvotix.gamway;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class MortCalExLayout extends LinearLayout {

  /**
   * Full screen height in pixels, which onMeasure compares against the height it is given.
   */
  private int height;
  private float  density;
  private boolean wordAmountShown;
  private Context contextThis;
  private View viewWordAmount;
  private TextView textWordAmount;
  EditText editAmount;
  private boolean isWordAmount;
  private boolean isChiWordAmount;
  private boolean keyboardShown;
  private double lastAmount;
  
  public MortCalExLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.mortcalex, this);
    
    height = context.getResources().getDisplayMetrics().heightPixels;
    density = context.getResources().getDisplayMetrics().density;
    
    contextThis = context;

    viewWordAmount = findViewById(R.id.layoutWordAmount);
    textWordAmount = findViewById(R.id.textWordAmount);
    
    viewWordAmount.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Flips the wording language and rebuilds the text from the amount stored by the last
        // update.
        isChiWordAmount=!isChiWordAmount;
        updateWordAmount(lastAmount);
      }
    });
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int hiddenHeight = MeasureSpec.getSize(heightMeasureSpec);
    
    // The pixel loss is turned into dp, e.g. a 1920 screen given 1100 at density 3 gives about 273
    // dp, which counts as the keyboard shown.
    float heightDiff = (height-hiddenHeight) / density;
    
    // a large height loss means the soft keyboard is shown
    if (heightDiff > 250.0f) {
      onKeyboardShow();
    } else {
      onKeyboardHidden();
    }
    
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
  
  public void onKeyboardShow() {
    keyboardShown=true;
    setWordAmount();
  }
  
  public void onKeyboardHidden() {
    keyboardShown=false;
    hideWordAmount();
  }
  

  public void showWordAmount(EditText editText) {
    isWordAmount = true;
    editAmount = editText;
    
    // An empty or non-numeric field converts as 0; commas are stripped first so "1,234,567"
    // parses.
    double amount=0.0f;
    try {
      amount = Double.parseDouble(editAmount.getText().toString().replaceAll(",", ""));
    } catch (NumberFormatException e) {
    }
    
    updateWordAmount(amount);
    setWordAmount();
  }
  
  public void setWordAmount() {
    
    // The panel needs both the keyboard up and the caller's enable; wordAmountShown stops repeated
    // visibility changes on every measure pass.
    if (keyboardShown && isWordAmount && ! wordAmountShown) {
      wordAmountShown = true;
      viewWordAmount.setVisibility(VISIBLE);
    }
  }
  
  public void hideWordAmount() {
    
    if (wordAmountShown) {
      wordAmountShown = false;
      viewWordAmount.setVisibility(GONE);
    }
  }
  
  /**
   * Clears the caller's enable, so the panel stays hidden even when the keyboard next appears.
   */
  public void disableWordAmount() {
    isWordAmount=false;
    hideWordAmount();
  }
  
  public void updateWordAmount(double amount) {
    lastAmount = amount;
    String wordAmount="";
    if (isChiWordAmount) {
      // The Chinese converter also gets whether the app locale equals Locale.CHINA.
      wordAmount = NumberToChiWord.convert(amount, Language.getLocale(contextThis).equals(Locale.CHINA));
    } else {
      wordAmount = NumberToEngWord.convert(amount);
    }
    textWordAmount.setText(wordAmount);
  }
  
}
