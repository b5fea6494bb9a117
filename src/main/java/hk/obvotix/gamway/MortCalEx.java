/*
 * Mortgage calculator screen with three modes, picked by a segmented radio group. The first mode
 * works out the monthly payment from price, loan %, years and rate. The second works out the price
 * from a monthly payment. The third works out the term in years from price and payment. All inputs
 * and results live in the String fields below. Each mode's EditTexts and SeekBars write those
 * fields and call a cal* method, which stores rounded results and refreshes the views through a
 * show*Result method. The allowEditTextChange flag stops the text watchers and seek-bar listeners
 * from setting each other off in a loop. An HKD to CNY rate is fetched in the background on each
 * resume and shown beside the payment when enabled from the "more" screen, and a second mortgage
 * can be added from a separate screen.
 */
package hk.obvotix.gamway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself on the mode selector, so onCheckedChanged picks which of the three layouts
 * reloadActivity shows.
 */
public class MortCalEx extends ABActivity  implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Rounds to a whole number with no grouping, so 13270.5 becomes "13270" under DecimalFormat's
	 * default half-even rounding; the cal* methods store their results through it, which keeps the
	 * fields parseable as plain numbers.
	 */
	DecimalFormat roundToFormat = new DecimalFormat("###0");
	/**
	 * Display format for currency results; 2000000 becomes "HK$ 2,000,000".
	 */
	DecimalFormat amountToFormat = new DecimalFormat("HK$ #,##0");
	/**
	 * Grouped number without the currency prefix, used for the CNY amount.
	 */
	DecimalFormat amountXToFormat = new DecimalFormat("#,##0");
	/**
	 * Two decimals, used to turn a rate bar's hundredths back into a percent string.
	 */
	DecimalFormat amountTwoDec = new DecimalFormat("0.00");

	/**
	 * Price in whole dollars as a plain digit string, for example "5000000"; shared by all three
	 * modes.
	 */
	private String price;
	/**
	 * Loan as a percent of price, for example "60".
	 */
	private String loan;
	private String loanAmount;
	private String downPayment;
	private String monthlyPayment;
	private String monthlyInsurance;
	private String loanMonthlyPayment;
	/**
	 * Term in whole years; calYears can set it to "-1" when no term fits, which showMP and
	 * showPrice replace with "25".
	 */
	private String years;
	/**
	 * Annual rate in percent, for example "2.375".
	 */
	private String interestRate;
	private String exrateCNY;
	/**
	 * Empty until the first successful rate fetch; toggleCNY shows nothing while it is empty.
	 */
	private String updateTimeCNY;
	private boolean isFirstTimeHomeBuyer;
	/**
	 * When true, monthlyPayment excludes the insurance share and the breakdown text is left empty.
	 */
	private boolean isCancelInsurance;
	
	/**
	 * Set only when the second-mortgage screen returns RESULT_OK and cleared by resetSecondMort;
	 * price and years modes clear it on entry.
	 */
	private boolean hasSecondMort;
	/**
	 * Second-mortgage loan as a percent of price; its amount is recomputed from price in
	 * calSecondMortMonthlyPayment.
	 */
	private String secondMortLoan;
	private String secondMortLoanAmount;
	private String secondMortYears;
	private String secondMortInterestRate;
	private String secondMortMonthlyPayment;

	private MortCalExLayout mortCalExLayout;

	SegmentedRadioGroupColor actionBarOption;
	
	View mpLayout;
	/**
	 * Price bar counts in units of 10,000, so progress 500 stands for 5,000,000.
	 */
	SeekBar priceBar;
	/**
	 * The three loan bars stay in step: each loan watcher sets all three.
	 */
	SeekBar loanBar; // %
	SeekBar yearBar;
	/**
	 * Rate bars count hundredths of a percent, so 2.375 becomes progress 237.
	 */
	SeekBar rateBar;
	
	View priceLayout;
	SeekBar monthlyPayment2Bar;
	SeekBar loan2Bar; // %
	SeekBar year2Bar;
	SeekBar rate2Bar;
	
	View yearsLayout;
	SeekBar price3Bar;
	SeekBar monthlyPayment3Bar;
	SeekBar loan3Bar; // %
	SeekBar rate3Bar;
	
	/**
	 * Re-entrancy guard; a watcher sets it false before pushing values into other bars and fields,
	 * so their listeners skip recomputing, and sets it true again afterwards.
	 */
	private boolean allowEditTextChange;
	/**
	 * 1, 2 or 3 for the payment, price and years modes; set in onCheckedChanged and read by
	 * reloadActivity.
	 */
	private int selectType;
	
	TextView msg;

    private static final int MORTCALEXMORE_ACTIVITY_REQUEST_CODE = 100;
    private static final int MORTCALEXSECONDMORT_ACTIVITY_REQUEST_CODE = 101;
    
	/**
	 * Toggled by the "more" screen's result; toggleCNY needs both this and a fetched rate.
	 */
	private boolean showCNY;
	
    /**
     * Optional starting price passed in the intent, in units of 10,000.
     */
    private String pPrice;  

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only seeds state here; the views are built and wired in onChangeLocale, which reads
		// selectType and updateTimeCNY as set below.
		super.onCreate(savedInstanceState);
		
		updateTimeCNY = "";
		selectType = 1;
		allowEditTextChange = true;
		showCNY = false;

	}

	@Override
	public void onChangeLocale() {
		// Builds the whole screen: content view, views, mode selection, default data, listeners,
		// any passed-in price, then the visible layout.
		super.onChangeLocale();

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Views must exist before resetData runs, because calMonthlyPayment ends in showMPResult
		// and toggleCNY, which look views up.
		mortCalExLayout = new MortCalExLayout(this, null);
		setContentView(mortCalExLayout);
		
		TopBar.add(this, "MortCalEx", getResources().getString(R.string.Mortgage_Calculator));
		
		msg = findViewById(R.id.msg);
		
		mpLayout = findViewById(R.id.layoutMP);
		priceBar = findViewById(R.id.priceBar);
		loanBar = findViewById(R.id.loanBar);
		yearBar = findViewById(R.id.yearBar);
		rateBar = findViewById(R.id.rateBar);

		priceLayout = findViewById(R.id.layoutPrice);
		monthlyPayment2Bar = priceLayout.findViewById(R.id.monthlyPayment2Bar);
		loan2Bar = priceLayout.findViewById(R.id.loan2Bar);
		year2Bar = priceLayout.findViewById(R.id.year2Bar);
		rate2Bar = priceLayout.findViewById(R.id.rate2Bar);

		yearsLayout = findViewById(R.id.layoutYears);
		price3Bar = yearsLayout.findViewById(R.id.price3Bar);
		monthlyPayment3Bar = yearsLayout.findViewById(R.id.monthlyPayment3Bar);
		loan3Bar = yearsLayout.findViewById(R.id.loan3Bar);
		rate3Bar = yearsLayout.findViewById(R.id.rate3Bar);
		
		actionBarOption = findViewById(R.id.actionBarOption);

		// Checks the saved mode before the listener is attached, so this does not trigger
		// onCheckedChanged.
		if (selectType == 1) {
			actionBarOption.check(R.id.btnMP);
		}
		else if (selectType == 2) {
			actionBarOption.check(R.id.btnPrice);
		}
		else if (selectType == 3) {
			actionBarOption.check(R.id.btnYears);
		}

		// Attached after the initial check so switching starts only with user input.
		actionBarOption.setOnCheckedChangeListener(this);
		
		// resetData runs before the setup* methods attach listeners, so the view updates it
		// triggers do not feed back into the watchers.
		resetData();
		setupMP();
		setupPrice();
		setupYears();

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
        	pPrice = bundle.getString("price");
        }

        
        // pPrice is in units of 10,000; "800" gives priceBar 800 and price "8000000".
        if (pPrice != null) {
        	double a = 0;

    		try {
    			// An unparsable value leaves a at 0, so no price is set, but the loan and payment
    			// are still recomputed from the current fields.
    			a = Float.parseFloat(pPrice);
    		} catch (NumberFormatException e) {
    		}
    		
    		if (a > 0) {
        		// With listeners now attached and the guard open, this can also update the price
        		// EditText through the bar listener.
        		priceBar.setProgress((int)a);
        		a = a * 10000.0;
        		price = "" + (int) a;
            	// Prices above 6,000,000 and below 10,000,000 default to a 60% loan, and
            	// 10,000,000 and up to 50%; for example "1200" gives 12,000,000 and loan "50".
            	// Lower prices keep the current loan.
            	if (a < 10000000 & a > 6000000)
            		loan = "60";
            	else if (a >= 10000000)
            		loan = "50";
    		}

    		// Loan amount first, since calMonthlyPayment reads the price and loan it leaves
    		// behind.
    		calLoanAmount_MP();
    		calMonthlyPayment();
    		
        }
		
		// Copies the computed fields into the layout for the current mode and makes that layout
		// visible.
		reloadActivity();
		
	}
    
	@Override
    public void onResume() {
        super.onResume();
        
        // Starts a new background fetch on every resume; the rate shows once the task posts its
        // result.
        updateExRateHKDCNY();
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key opens the same "more" screen as the on-screen button.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
    public void moreOnClick(View v) {
    	showMenu();
    }
    
    private void showMenu(){
        // Passes the CNY toggle and the last fetched rate and time, so the "more" screen can show
        // them.
        final Intent intent = new Intent(this, MortCalExMore.class);
        final Bundle bundle = new Bundle();
        bundle.putBoolean("showcny", showCNY);
        bundle.putString("exrateCNY", exrateCNY);
        bundle.putString("updateTimeCNY", updateTimeCNY);
        intent.putExtras(bundle);
        startActivityForResult(intent, MORTCALEXMORE_ACTIVITY_REQUEST_CODE);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results leave the state as it is; only RESULT_OK is applied.
        switch(requestCode) { 
            case (MORTCALEXMORE_ACTIVITY_REQUEST_CODE) : { 
                if (resultCode == Activity.RESULT_OK) { 
                	// A result without extras keeps the old showCNY, but the display is still
                	// refreshed.
                	Bundle bundle = data.getExtras();
                	if (bundle != null) {
                		showCNY = bundle.getBoolean("showcny");
                	}
                	toggleCNY();
                } 
                break; 
            }
            case (MORTCALEXSECONDMORT_ACTIVITY_REQUEST_CODE) : { 
                if (resultCode == Activity.RESULT_OK) {
                	// The screen returns percent, years, rate and payment but no loan amount;
                	// calSecondMortMonthlyPayment recomputes both amount and payment from price.
                	secondMortLoan = data.getStringExtra("secondMortLoan");
                	secondMortYears = data.getStringExtra("secondMortYears");
                	secondMortInterestRate = data.getStringExtra("secondMortInterestRate");
                	secondMortMonthlyPayment = data.getStringExtra("secondMortMonthlyPayment");
                	
                	// Must be set before calMonthlyPayment, which only includes the second
                	// mortgage when this flag is true.
                	hasSecondMort = true;
                	calMonthlyPayment();
                }
                break; 
            } 
        } 
    }    

    
    /**
     * Shows the monthly payment in CNY under the payment-mode result, or hides it.
     */
    public void toggleCNY() {
		View view = null;
		TextView textViewMonthlyPaymentEx = null;
		double dMonthlyPaymentEx;
		double dMonthlyPayment;
		double dExchange;

		view = findViewById(R.id.layoutMP);
		textViewMonthlyPaymentEx = view.findViewById(R.id.textViewMonthlyPaymentEx);
    	
		// Needs a fetched rate (non-empty update time) and the user's toggle; otherwise the line
		// is hidden and cleared.
		if (updateTimeCNY.length() != 0 && showCNY) {
			dExchange = Utils.toDouble(exrateCNY);
			dMonthlyPayment = Utils.toDouble(monthlyPayment);
			// The CNY figure covers both mortgages: 13,270 plus 10,607 gives 23,877 before
			// conversion.
			if (hasSecondMort)
				dMonthlyPayment = dMonthlyPayment + Utils.toDouble(secondMortMonthlyPayment);
			// HKD times the rate; at a rate of "0.9", 13,270 gives 11,943.
			dMonthlyPaymentEx = dMonthlyPayment * dExchange;
			
			textViewMonthlyPaymentEx.setText("(HK$1 = \u00A5" + exrateCNY + ") " + getResources().getString(R.string.CNY) + "\u00A5 " + amountXToFormat.format(dMonthlyPaymentEx));
			textViewMonthlyPaymentEx.setVisibility(View.VISIBLE);
		} else {
			textViewMonthlyPaymentEx.setVisibility(View.INVISIBLE);
			textViewMonthlyPaymentEx.setText("");
		}
		
	}

    public void updateExRateHKDCNY() {
    	// A fresh task each call; an AsyncTask instance can run only once.
    	new updateExRateTask().execute();
    }    
    
	/**
	 * Wires the payment-mode fields and bars; each change writes the shared field and recomputes
	 * the payment.
	 */
	public void setupMP() {
		
		final EditText editTextPrice = mpLayout.findViewById(R.id.editTextPrice);
		final EditText editTextLoan = mpLayout.findViewById(R.id.editTextLoan);
		final EditText editTextLoanAmount = mpLayout.findViewById(R.id.editTextLoanAmount);
		final EditText editTextYears = mpLayout.findViewById(R.id.editTextYears);
		final EditText editTextInterestRate = mpLayout.findViewById(R.id.editTextInterestRate);

		// The amount-in-words helper follows the focused money field and hides when it loses
		// focus.
		editTextPrice.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					mortCalExLayout.showWordAmount(editTextPrice);
				else
					mortCalExLayout.hideWordAmount();
			}
		});

		// The grouping watcher is added before the recompute watcher below, which strips commas
		// before parsing.
		editTextPrice.addTextChangedListener(new NumberTextWatcher2(
				editTextPrice, "#,##0"));

		editTextPrice.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// Removes grouping commas, so "5,000,000" parses as 5000000; the cast drops any
				// fraction.
				String d = s.toString().replaceAll(",", "");
				int progress = (int) Utils.toDouble(d);

				// The shared price updates even while the guard is closed, so programmatic text
				// changes still land in the field.
				price = "" + progress;
				if (allowEditTextChange) {
					allowEditTextChange = false;
					// Both price bars follow in units of 10,000; 5,000,000 gives 500.
					priceBar.setProgress(progress / 10000);
					price3Bar.setProgress(progress / 10000);
					// Loan amount before payment, so the payment uses the current price and loan.
					calLoanAmount_MP();
					calMonthlyPayment();
					mortCalExLayout.showWordAmount(editTextPrice);
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		priceBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Ignored while a watcher holds the guard; otherwise progress 500 writes "5000000"
				// into the price field, whose watcher does the recompute.
				if (allowEditTextChange) {
					String priceString = Integer.toString(progress * 10000);
					editTextPrice.setText(priceString);
				}
			}
		});

		editTextLoan.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}
		});

		// No word helper for percent fields, so focus disables it.
		editTextLoan.addTextChangedListener(new NumberTextWatcher(editTextLoan));
		
		editTextLoan.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				String d = s.toString();
				double a = Utils.toDouble(d);
				
				int progress = (int) a; 
				
				loan = "" + progress;
				
				// Updates all three loan bars, so the other modes open with the same loan %.
				if (allowEditTextChange) {
					allowEditTextChange = false;
					loanBar.setProgress(progress);
					loan2Bar.setProgress(progress);
					loan3Bar.setProgress(progress);
					calLoanAmount_MP();
					calMonthlyPayment();
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		loanBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (allowEditTextChange) {
					// Writes the percent as text and lets the loan watcher recompute.
					editTextLoan.setText(Integer.toString(progress));
				}
			}
		});

		editTextLoanAmount
				.setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus)
							mortCalExLayout
									.showWordAmount(editTextLoanAmount);
						else
							mortCalExLayout.hideWordAmount();
					}
				});

		editTextLoanAmount
				.addTextChangedListener(new NumberTextWatcher2(editTextLoanAmount, "#,###"));

		// Editing the amount works backwards to the loan %, then recomputes the payment.
		editTextLoanAmount.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				String d = s.toString().replaceAll(",", "");
				int progress = (int) Utils.toDouble(d);

				loanAmount = "" + progress;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					// Derives the loan % from this amount and price, so 3,000,000 of 5,000,000
					// gives "60".
					calLoan_MP();
					calMonthlyPayment();
					mortCalExLayout.showWordAmount(editTextLoanAmount);
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		// Only the payment and price modes have a years bar; the years mode shows a computed value
		// instead.
		editTextYears.addTextChangedListener(new NumberTextWatcher(editTextYears));
		
		editTextYears.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}
		});
		editTextYears.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				String d = s.toString();
				int progress = (int) Utils.toDouble(d);
				
				// Stored even when the guard is closed, as with the other fields.
				years = "" + progress;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					// The years bar and year2Bar both follow the typed term.
					yearBar.setProgress(progress);
					year2Bar.setProgress(progress);
					calMonthlyPayment();
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		yearBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				// The bar listener only writes the text, and the watcher above does the recompute.
				if (allowEditTextChange) {
						editTextYears.setText(String.valueOf(progress));
				}
			}
		});

		editTextInterestRate.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}
		});
		
		// The rate field has no grouping watcher; its text is parsed as typed.
		editTextInterestRate.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				String d = s.toString();
				double p = Utils.toDouble(d);
				
				// Stored as the parsed double's string, so "2.375" stays "2.375" and "3" becomes
				// "3.0".
				interestRate = "" + p;
				
				if (allowEditTextChange) {
					allowEditTextChange = false;
					// Truncated to hundredths: 2.375 gives 237.
					rateBar.setProgress((int) (p * 100));
					rate2Bar.setProgress((int) (p * 100));
					rate3Bar.setProgress((int) (p * 100));
					calMonthlyPayment();
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		rateBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (allowEditTextChange) {
					// Bar progress to percent text: 237 gives "2.37", which then replaces the rate
					// through the watcher.
					editTextInterestRate.setText("" + amountTwoDec.format(progress * 0.01));
				}
			}
		});

	}

	/**
	 * Wires the price mode, where the monthly payment, loan %, years and rate are inputs and
	 * calPrice derives the price.
	 */
	public void setupPrice() {
		final EditText editTextMonthlyPayment2 = priceLayout.findViewById(R.id.editTextMonthlyPayment2);
		final EditText editTextLoan2 = priceLayout.findViewById(R.id.editTextLoan2);
		final EditText editTextLoanAmount2 = priceLayout.findViewById(R.id.editTextLoanAmount2);
		final EditText editTextYears2 = priceLayout.findViewById(R.id.editTextYears2);
		final EditText editTextInterestRate2 = priceLayout.findViewById(R.id.editTextInterestRate2);

		editTextMonthlyPayment2
				.setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus)
							mortCalExLayout
									.showWordAmount(editTextMonthlyPayment2);
						else
							mortCalExLayout.hideWordAmount();
					}
				});

		// Monthly payment uses the plain watcher; commas are still stripped below before parsing.
		editTextMonthlyPayment2.addTextChangedListener(new NumberTextWatcher(
				editTextMonthlyPayment2));

		editTextMonthlyPayment2.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				String d = s.toString().replaceAll(",", "");
				int monthlyPayment2 = (int) Utils.toDouble(d);

				// Becomes the shared monthlyPayment that calPrice turns back into a loan amount.
				monthlyPayment = monthlyPayment2 + "";
				if (allowEditTextChange) {
					allowEditTextChange = false;
					// The payment bars count whole dollars, so payment and progress match one to
					// one.
					monthlyPayment2Bar.setProgress(monthlyPayment2);
					monthlyPayment3Bar.setProgress(monthlyPayment2);
					
					// Price mode recomputes the loan amount, down payment and price from the
					// payment.
					calPrice();
					
					mortCalExLayout
							.showWordAmount(editTextMonthlyPayment2);
					
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		monthlyPayment2Bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (allowEditTextChange) {
					// Bar progress is written as the payment text, and the watcher above
					// recomputes.
					editTextMonthlyPayment2.setText(Integer.toString(progress));
				}
			}
		});

		editTextLoan2.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}
		});

		editTextLoan2.addTextChangedListener(new NumberTextWatcher(editTextLoan2));
		
		// Same shared loan % as the other modes, so all three loan bars are set.
		editTextLoan2.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				String d = s.toString().replaceAll(",", "");
				int progress = (int) Utils.toDouble(d);
				
				loan = "" + progress;
				
				if (allowEditTextChange) {
					allowEditTextChange = false;
					loanBar.setProgress(progress);
					loan2Bar.setProgress(progress);
					loan3Bar.setProgress(progress);
					
					// A new loan % changes how the fixed loan amount splits into price and down
					// payment.
					calPrice();
					
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		// The loan amount here is a result only, so the field is disabled and showPriceResult
		// fills it.
		editTextLoanAmount2.addTextChangedListener(new NumberTextWatcher(editTextLoanAmount2));
		editTextLoanAmount2.setEnabled(false);
		
		loan2Bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (allowEditTextChange) {
					editTextLoan2.setText(Integer.toString(progress));
				}
			}
		});

		editTextYears2.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}
		});

		editTextYears2.addTextChangedListener(new NumberTextWatcher(editTextYears2));
		editTextYears2.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				String d = s.toString();
				int progress = (int) Utils.toDouble(d);

				years = "" + progress;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					yearBar.setProgress(progress);
					year2Bar.setProgress(progress);
                    
					// A longer term at the same payment gives a larger loan amount and price.
					calPrice();
					
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		year2Bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (allowEditTextChange) {
					editTextYears2.setText(Integer.toString(progress));
				}
			}
		});

		editTextInterestRate2.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}
		});

		editTextInterestRate2.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				String d = s.toString();
				double p = Utils.toDouble(d);
				
				interestRate = p + "";
				
				if (allowEditTextChange) {
					allowEditTextChange = false;
					rateBar.setProgress((int) (p * 100));
					rate2Bar.setProgress((int) (p * 100));
					rate3Bar.setProgress((int) (p * 100));
					// A new rate changes the annuity factor that calPrice multiplies the payment
					// by.
					calPrice();
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		rate2Bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (allowEditTextChange) {
					// Same hundredths-to-percent conversion as rateBar.
					editTextInterestRate2.setText("" + amountTwoDec.format(progress * 0.01));
				}
			}
		});
	}

	/**
	 * Wires the years mode, where price, loan and payment are inputs and calYears finds how many
	 * whole years the payment needs.
	 */
	public void setupYears() {
		final EditText editTextPrice3 = yearsLayout.findViewById(R.id.editTextPrice3);
		final EditText editTextLoan3 = yearsLayout.findViewById(R.id.editTextLoan3);
		final EditText editTextLoanAmount3 = yearsLayout.findViewById(R.id.editTextLoanAmount3);
		final EditText editTextMonthlyPayment3 = yearsLayout.findViewById(R.id.editTextMonthlyPayment3);
		final EditText editTextInterestRate3 = yearsLayout.findViewById(R.id.editTextInterestRate3);

		editTextPrice3.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					mortCalExLayout.showWordAmount(editTextPrice3);
				else
					mortCalExLayout.hideWordAmount();
			}
		});

		editTextPrice3.addTextChangedListener(new NumberTextWatcher2(
				editTextPrice3, "#,##0"));

		editTextPrice3.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				String d = s.toString().replaceAll(",", "");
				int progress = (int) Utils.toDouble(d);

				// Both price bars follow, as in the payment mode.
				price = "" + progress;
				if (allowEditTextChange) {
					allowEditTextChange = false;
					priceBar.setProgress(progress / 10000);
					price3Bar.setProgress(progress / 10000);
					// Loan amount first, since calYears derives the loan from price and loan % and
					// then divides by the payment.
					calLoanAmount_Years();
					calYears();
					mortCalExLayout.showWordAmount(editTextPrice3);
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		price3Bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (allowEditTextChange) {
					// Same 10,000-unit scale as priceBar.
					String priceString = Integer.toString(progress * 10000);
					editTextPrice3.setText(priceString);
				}
			}
		});

		editTextLoan3.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}
		});

		editTextLoan3.addTextChangedListener(new NumberTextWatcher(editTextLoan3));
		
		editTextLoan3.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				String d = s.toString().replaceAll(",", "");
				int progress = (int) Utils.toDouble(d);
				
				loan = "" + progress;
				
				if (allowEditTextChange) {
					allowEditTextChange = false;
					loanBar.setProgress(progress);
					loan2Bar.setProgress(progress);
					loan3Bar.setProgress(progress);
					// Changing the % here rewrites the years-mode loan amount before the term is
					// found.
					calLoanAmount_Years();
					calYears();
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		loan3Bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (allowEditTextChange) {
					editTextLoan3.setText(Integer.toString(progress));
				}
			}
		});

		editTextLoanAmount3
				.setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus)
							mortCalExLayout
									.showWordAmount(editTextLoanAmount3);
						else
							mortCalExLayout.hideWordAmount();
					}
				});

		editTextLoanAmount3.addTextChangedListener(new NumberTextWatcher(editTextLoanAmount3));

		// An edited amount is turned back into a loan % of the current price before the term is
		// found.
		editTextLoanAmount3.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				String d = s.toString().replaceAll(",", "");
				int progress = (int) Utils.toDouble(d);

				loanAmount = "" + progress;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					// Updates the loan % field from the amount, then recomputes years from price
					// and %.
					calLoan_Years();
					calYears();
					mortCalExLayout.showWordAmount(editTextLoanAmount3);
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		editTextMonthlyPayment3
				.setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus)
							mortCalExLayout
									.showWordAmount(editTextMonthlyPayment3);
						else
							mortCalExLayout.hideWordAmount();
					}
				});

		editTextMonthlyPayment3.addTextChangedListener(new NumberTextWatcher(
				editTextMonthlyPayment3));

		// The payment is the divisor of the term search, so each edit reruns calYears.
		editTextMonthlyPayment3.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				String d = s.toString().replaceAll(",", "");
				int progress = (int) Utils.toDouble(d);

				monthlyPayment = "" + progress;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					monthlyPayment2Bar.setProgress(progress);
					monthlyPayment3Bar.setProgress(progress);
					// A payment at or below the interest alone makes calYears store "-1", which
					// shows the incorrect-input text.
					calYears();
					mortCalExLayout.showWordAmount(editTextMonthlyPayment3);
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		monthlyPayment3Bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (allowEditTextChange) {
					editTextMonthlyPayment3.setText(Integer.toString(progress));
				}
			}
		});

		editTextInterestRate3.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}
		});
		
		editTextInterestRate3.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				String d = s.toString();
				double p = Utils.toDouble(d);
				
				interestRate = p + "";
				
				if (allowEditTextChange) {
					allowEditTextChange = false;
					rateBar.setProgress((int) (p * 100));
					rate2Bar.setProgress((int) (p * 100));
					rate3Bar.setProgress((int) (p * 100));
					// A higher rate lengthens the term, since each month's discount factor
					// shrinks.
					calYears();
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		rate3Bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				return;
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (allowEditTextChange) {
					// Same hundredths-to-percent conversion as the other rate bars.
					editTextInterestRate3.setText("" + amountTwoDec.format(progress * 0.01));
				}
			}
		});
	}
	
	/**
	 * Values other than 1 to 3 show nothing new.
	 */
	public void reloadActivity() {
		
		if (selectType == 1) {
			showMP();
		}
		else if (selectType == 2) {
			showPrice();
		}
		else if (selectType == 3) {
			showYears();
		}
	}
	
	/**
	 * Fills the payment layout from the shared fields and shows it, hiding the other two.
	 */
	public void showMP() {
		View view = null;

		EditText editTextPrice = null;
		EditText editTextLoan = null;
		EditText editTextLoanAmount = null;
		EditText editTextYears = null;
		EditText editTextInterestRate = null;

		// Closed so the setText calls below do not set off recomputes; opened again at the end.
		allowEditTextChange = false;

		// A failed term search leaves "-1", so the mode falls back to 25 years before computing.
		if (Integer.parseInt(years) == -1) {
			years = "25";
		}

		// Recomputes first, so the fields and results below show current values.
		calMonthlyPayment();
		
		view = findViewById(R.id.layoutMP);

		editTextPrice = view.findViewById(R.id.editTextPrice);
		editTextLoan = view.findViewById(R.id.editTextLoan);
		editTextLoanAmount = view.findViewById(R.id.editTextLoanAmount);
		editTextYears = view.findViewById(R.id.editTextYears);
		editTextInterestRate = view.findViewById(R.id.editTextInterestRate);

		editTextPrice.setText(price + "");
		editTextLoan.setText(loan + "");
		editTextLoanAmount.setText(loanAmount + "");
		editTextYears.setText("" + years);
		editTextInterestRate.setText(interestRate + "");

		// Refreshes the result text, which calMonthlyPayment has also just done.
		showMPResult();

		View layoutPrice = findViewById(R.id.layoutPrice);
		View layoutYears = findViewById(R.id.layoutYears);

		view.setVisibility(View.VISIBLE);
		layoutPrice.setVisibility(View.GONE);
		layoutYears.setVisibility(View.GONE);
		
		// Reopened last, so from here only user edits set off recomputes.
		allowEditTextChange = true;
	}
	
	/**
	 * Draws the down payment and payment results, and the second-mortgage panel or its
	 * placeholder.
	 */
	public void showMPResult() {
		View view = null;

		TextView textViewDownPayment, textViewMonthlyPayment, textViewMonthlyPaymentDesc, textViewMonthlyPaymentBasicDesc;
		TextView textViewTotalPaymentLabel;
		View secondMortOn, secondMortOff;
		double dDownPayment, dMonthlyPayment;
		String dMonthlyPaymentDesc = "";

		view = findViewById(R.id.layoutMP);
		
		textViewDownPayment = view.findViewById(R.id.textViewDownPayment);
		textViewMonthlyPayment = view.findViewById(R.id.textViewMonthlyPayment);
		secondMortOn = view.findViewById(R.id.viewSecondMortOn);
		secondMortOff = view.findViewById(R.id.viewSecondMortOff);
		textViewTotalPaymentLabel = view.findViewById(R.id.textViewTotalPaymentLabel);
		textViewMonthlyPaymentDesc = view.findViewById(R.id.textViewMonthlyPaymentDesc);
		textViewMonthlyPaymentBasicDesc = view.findViewById(R.id.textViewMonthlyPaymentBasicDesc);

		// Fields are plain digit strings; formatting here adds "HK$" and grouping.
		dDownPayment = Utils.toDouble(downPayment);
		textViewDownPayment.setText(amountToFormat.format(dDownPayment));

		dMonthlyPayment = Utils.toDouble(monthlyPayment);

		// The breakdown reads like "Payment HK$ 13,270 + Insurance HK$ 0"; with insurance
		// cancelled it stays empty.
		if (!isCancelInsurance) {
			dMonthlyPaymentDesc = getResources().getString(R.string.Payment)
					+ " " + amountToFormat.format(Utils.toDouble(loanMonthlyPayment)) + " + " + getResources().getString(R.string.Insurance)
					+ " " + amountToFormat.format(Utils.toDouble(monthlyInsurance));
		}
		
		// With a second mortgage the headline is the total and the first mortgage moves to a basic
		// line.
		if (hasSecondMort) {
			TextView textViewMonthlyPaymentBasic, textViewMonthlyPaymentSecond;		
			TextView textViewSecondMortDesc;
			double dMonthlyPaymentSecond;
			
			textViewMonthlyPaymentSecond = view.findViewById(R.id.textViewMonthlyPaymentSecond);
			textViewMonthlyPaymentBasic = view.findViewById(R.id.textViewMonthlyPaymentBasic);
			textViewSecondMortDesc = view.findViewById(R.id.textViewSecondMortDesc);
			
			// Already worked out by calSecondMortMonthlyPayment during calMonthlyPayment.
			dMonthlyPaymentSecond = Utils.toDouble(secondMortMonthlyPayment);
			
			textViewMonthlyPaymentSecond.setText(amountToFormat.format(dMonthlyPaymentSecond));
			textViewMonthlyPaymentBasic.setText(amountToFormat.format(dMonthlyPayment));
			// Total shown is first plus second payment, for example 13,270 + 10,607 = 23,877.
			textViewMonthlyPayment.setText(amountToFormat.format(dMonthlyPayment + dMonthlyPaymentSecond));

			textViewTotalPaymentLabel.setText(R.string.Total_Monthly_Payment_S2);
			// Summary line built from the second mortgage's %, rounded amount, rate and years.
			textViewSecondMortDesc.setText(getString(R.string.Loan_Amount__CO_) + secondMortLoan + "% (" + amountToFormat.format(Utils.toDouble(secondMortLoanAmount)) + "), " + secondMortInterestRate + getString(R.string._PT) + ", " + secondMortYears + " " + getString(R.string.Years));
			textViewMonthlyPaymentDesc.setVisibility(View.GONE);
			textViewMonthlyPaymentBasicDesc.setText(dMonthlyPaymentDesc);
			textViewMonthlyPaymentBasicDesc.setVisibility(View.VISIBLE);
			
			secondMortOn.setVisibility(View.VISIBLE);
			secondMortOff.setVisibility(View.GONE);
		}
		else {
			textViewMonthlyPayment.setText(amountToFormat.format(dMonthlyPayment));
			textViewTotalPaymentLabel.setText(R.string.Monthly_Payment);		

			// Only without a second mortgage do the other modes' payment bars take this payment,
			// so they start from the first-mortgage figure.
			monthlyPayment2Bar.setProgress((int) dMonthlyPayment);
			monthlyPayment3Bar.setProgress((int) dMonthlyPayment);

			
			textViewMonthlyPaymentBasicDesc.setVisibility(View.GONE);
			textViewMonthlyPaymentDesc.setText(dMonthlyPaymentDesc);
			textViewMonthlyPaymentDesc.setVisibility(View.VISIBLE);
			
			
			secondMortOn.setVisibility(View.GONE);
			secondMortOff.setVisibility(View.VISIBLE);
		}
		
		
	}
	
	/**
	 * Shows the price mode, filled from the shared fields and recomputed if the term was invalid.
	 */
	public void showPrice() {
		View view = null;

		EditText editTextMonthlyPayment2 = null;
		EditText editTextLoan2 = null;
		EditText editTextLoanAmount2 = null;
		EditText editTextYears2 = null;
		EditText editTextInterestRate2 = null;
		
		TextView textViewDownPayment2, textViewPrice2;

		allowEditTextChange = false;

		// Price mode works from the first mortgage only, so a second mortgage is cleared with a
		// notice and the payment recomputed.
		if (hasSecondMort) {
			resetSecondMort(true);
			calMonthlyPayment();
		}
		
		// A "-1" left by calYears is reset to 25 years and the price recomputed with it.
		if (Integer.parseInt(years) == -1) {
			years = "25";
			calPrice();
		}

		view = findViewById(R.id.layoutPrice);
		
		editTextMonthlyPayment2 = view.findViewById(R.id.editTextMonthlyPayment2);
		editTextLoan2 = view.findViewById(R.id.editTextLoan2);
		editTextLoanAmount2 = view.findViewById(R.id.editTextLoanAmount2);
		editTextYears2 = view.findViewById(R.id.editTextYears2);
		editTextInterestRate2 = view.findViewById(R.id.editTextInterestRate2);
		textViewDownPayment2 = view.findViewById(R.id.textViewDownPayment2);
		textViewPrice2 = view.findViewById(R.id.textViewPrice2);

		// These setText calls run with the guard closed, so they only update fields and do not
		// recompute.
		editTextMonthlyPayment2.setText(monthlyPayment + "");
		editTextLoan2.setText(loan + "");
		editTextLoanAmount2.setText(loanAmount + "");
		editTextYears2.setText("" + years);
		editTextInterestRate2.setText(interestRate + "");
		textViewDownPayment2.setText("" + downPayment);
		textViewPrice2.setText(price + "");

		// Reformats the down payment and price, overwriting the raw strings just set above.
		showPriceResult(price);

		View layoutMP = findViewById(R.id.layoutMP);
		View layoutYears = findViewById(R.id.layoutYears);
		
		layoutMP.setVisibility(View.GONE);
		layoutYears.setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);
				

		// Reopened so later edits drive calPrice.
		allowEditTextChange = true;
	}
	
	/**
	 * Shows loan amount, down payment and the given price, and moves both price bars.
	 */
	public void showPriceResult(String priceString) {
		View view = null;

		TextView textViewDownPayment2, textViewPrice2;
		EditText editTextLoanAmount2 = null;
		double dPrice, dDownPayment;
		String dDownPaymentString;

		view = findViewById(R.id.layoutPrice);

		textViewDownPayment2 = view.findViewById(R.id.textViewDownPayment2);
		textViewPrice2 = view.findViewById(R.id.textViewPrice2);
		editTextLoanAmount2 = view.findViewById(R.id.editTextLoanAmount2);


		// Written while the guard is closed by the callers, so the field's watcher does not
		// recompute.
		editTextLoanAmount2.setText(loanAmount + "");

		dDownPayment = Utils.toDouble(downPayment);
		dDownPaymentString = amountToFormat.format(dDownPayment);

		textViewDownPayment2.setText(dDownPaymentString);


		dPrice = Utils.toDouble(priceString);
				
		textViewPrice2.setText(amountToFormat.format(dPrice));
		
		// The cast binds before the division, so this is integer division: 5,000,000 gives 500.
		priceBar.setProgress((int) dPrice / 10000);
		price3Bar.setProgress((int) dPrice / 10000);
	}
	
	/**
	 * Shows the years mode; like the price mode, it first clears any second mortgage.
	 */
	public void showYears() {

		allowEditTextChange = false;

		// Years are found from the first mortgage only, so the second mortgage is cleared with a
		// notice.
		if (hasSecondMort) {
			resetSecondMort(true);
			calMonthlyPayment();
		}
		
		View view = null;

		EditText editTextPrice3 = null;
		EditText editTextLoan3 = null;
		EditText editTextLoanAmount3 = null;
		EditText editTextMonthlyPayment3 = null;
		EditText editTextInterestRate3 = null;

		view = findViewById(R.id.layoutYears);

		editTextPrice3 = view.findViewById(R.id.editTextPrice3);
		editTextLoan3 = view.findViewById(R.id.editTextLoan3);
		editTextLoanAmount3 = view
				.findViewById(R.id.editTextLoanAmount3);
		editTextMonthlyPayment3 = view
				.findViewById(R.id.editTextMonthlyPayment3);
		editTextInterestRate3 = view
				.findViewById(R.id.editTextInterestRate3);


		// There is no years input here; the term appears only in showYearsResult.
		editTextPrice3.setText(price + "");
		editTextLoan3.setText(loan + "");
		editTextLoanAmount3.setText(loanAmount + "");
		editTextMonthlyPayment3.setText(monthlyPayment + "");
		editTextInterestRate3.setText(interestRate + "");

		// Shows the stored term without a new search; calYears runs only when an input changes.
		showYearsResult();

		View layoutMP = findViewById(R.id.layoutMP);
		View layoutPrice = findViewById(R.id.layoutPrice);

		view.setVisibility(View.VISIBLE);
		layoutMP.setVisibility(View.GONE);
		layoutPrice.setVisibility(View.GONE);

		allowEditTextChange = true;
	}

	/**
	 * Shows the down payment and the term, or an error text when the term search failed.
	 */
	public void showYearsResult() {

		View view = null;

		TextView textViewDownPayment3, textViewYears3;
		String downPaymentString = "";
		double dDownPayment;
		int iYears;

		view = findViewById(R.id.layoutYears);

		textViewDownPayment3 = view.findViewById(R.id.textViewDownPayment3);
		textViewYears3 = view.findViewById(R.id.textViewYears3);

		dDownPayment = Utils.toDouble(downPayment);
		downPaymentString = amountToFormat.format(dDownPayment);
		textViewDownPayment3.setText(downPaymentString);
		
		// years is always an integer string from the cal* methods, so it can be parsed as an int.
		iYears = Integer.parseInt(years);
		
		// -1 is the term search's not-found result; the bars are left unchanged then.
		if (iYears == -1) {
			textViewYears3.setText(getResources().getString(R.string.Incorrect_Input_EM));
		} else {
			textViewYears3.setText(years);
			
			yearBar.setProgress(iYears);
			year2Bar.setProgress(iYears);
		}
	}

	/**
	 * Maps the three mode buttons to selectType and redraws; other groups are ignored.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == actionBarOption) {
			switch (checkedId) {
				case R.id.btnMP:
					this.selectType = 1;
					break;
				case R.id.btnPrice:
					this.selectType = 2;
					break;
				case R.id.btnYears:
					this.selectType = 3;
					break;
				default:
					break;
			}
			
			// Runs even for an unknown id, which redraws the current mode.
			reloadActivity();
		}
	}
	
	/**
	 * Payment-mode loan amount: price times loan %, written to the field, then the warning
	 * updated.
	 */
	public void calLoanAmount_MP() {
		double dPrice, dLoan, dLoanAmount;
		View view = null;
		EditText editTextLoanAmount = null;

		dPrice = Utils.toDouble(price);
		dLoan = Utils.toDouble(loan);

		view = findViewById(R.id.layoutMP);
		editTextLoanAmount  = view.findViewById(R.id.editTextLoanAmount);

		dLoanAmount = 0;
		
		// A zero or negative price or % gives 0 rather than a negative amount.
		if (dPrice > 0 && dLoan > 0) {
			dLoanAmount = dPrice * dLoan / 100;
		}
		
		// 5,000,000 at 60% gives "3000000".
		loanAmount =  "" + roundToFormat.format(dLoanAmount);
		editTextLoanAmount.setText(loanAmount);

		// The warning text depends on price, % and amount, so it is refreshed with each new
		// amount.
		setMsg(dPrice, dLoan, dLoanAmount);

	}
	
	/**
	 * Inverse of calLoanAmount_MP: loan % from amount and price, rounded to a whole percent.
	 */
	public void calLoan_MP() {
		double dPrice, dLoan, dLoanAmount;
		View view = null;
		EditText editTextLoan = null;

		dPrice = Utils.toDouble(price);
		dLoanAmount = Utils.toDouble(loanAmount);
		
		dLoan = 0;
		

		// 3,000,000 of 5,000,000 gives 60; with no price or amount the % becomes 0.
		if (dPrice > 0 && dLoanAmount > 0) {
			dLoan = dLoanAmount / dPrice * 100;
		}
		
		view = findViewById(R.id.layoutMP);
		editTextLoan = view.findViewById(R.id.editTextLoan);
		
		loan =  "" + roundToFormat.format(dLoan);
		editTextLoan.setText(loan);
		setMsg(dPrice, dLoan, dLoanAmount);
	}
	
	
	/**
	 * Computes the payment-mode results: down payment, first-mortgage payment, insurance share and
	 * total, then redraws.
	 */
	public void calMonthlyPayment() {
		double dDownPayment, dMonthlyPayment, dPrice, dLoan, dYears, dInterestRate, dLoanAmount, dMortgageInsurance;
		double i, n;
		double dMonthlyPaymentInsurance = 0;

		// Runs first so secondMortLoanAmount and secondMortMonthlyPayment are current before the
		// down payment and display use them.
		calSecondMortMonthlyPayment();
		
		dPrice = Utils.toDouble(price);
		dLoan = Utils.toDouble(loan);
		dYears = Utils.toDouble(years);
		dInterestRate = Utils.toDouble(interestRate);

		Log.d("debug", "===" + interestRate);
		
		// Reset to "0" so a term of zero or less (including "-1") shows zeros.
		downPayment = "0";
		monthlyPayment = "0";
		monthlyInsurance = "0";
		loanMonthlyPayment = "0";
		if (dYears > 0) {
			dMonthlyPayment = 0;
			// 5,000,000 at 60% gives a down payment of 2,000,000.
			dDownPayment = dPrice * (1 - dLoan / 100);
			// The second mortgage funds part of the down payment: 2,000,000 minus 1,000,000 leaves
			// 1,000,000.
			if (hasSecondMort) {
				dDownPayment = dDownPayment - Utils.toDouble(secondMortLoanAmount);
			}
			
			dLoanAmount = dPrice * (dLoan / 100);

			// Monthly rate: 2.375% gives about 0.0019792.
			i = (dInterestRate / 100) / 12;
			n = getInterestFactor(dYears, i);

			// Loan divided by the annuity factor; 3,000,000 over 300 months at that rate gives a
			// factor near 226.07 and a payment near 13,270.
			dMonthlyPayment = dLoanAmount / n;
			loanMonthlyPayment = roundToFormat.format(dMonthlyPayment);

			// The insurance premium depends on price, loan and the term truncated to whole years.
			dMortgageInsurance = getMortgageInsurance(dPrice, dLoanAmount,
					(int) dYears);
			// The premium is spread over the term with the same factor as the loan, so it is paid
			// as a monthly amount.
			dMonthlyPaymentInsurance = dMortgageInsurance / n;
			monthlyInsurance = roundToFormat.format(dMonthlyPaymentInsurance);

			// Rounding happens after the sum, so the total may differ by 1 from the sum of the two
			// rounded parts.
			if (!isCancelInsurance)
				monthlyPayment = roundToFormat.format(dMonthlyPayment
						+ dMonthlyPaymentInsurance);
			else
				monthlyPayment = roundToFormat.format(dMonthlyPayment);
			
			downPayment = roundToFormat.format(dDownPayment);
		}
		
		showMPResult();
		toggleCNY();
	}

	/**
	 * Reverses the payment calculation: the loan amount is the payment times the annuity factor,
	 * and the loan % splits it into price and down payment.
	 */
	public void calPrice() {
		double dDownPayment, dMonthlyPayment, dPrice, dLoan, dYears, dInterestRate, dLoanAmount;
		double i, n;

		dMonthlyPayment = Utils.toDouble(monthlyPayment);
		dLoan = Utils.toDouble(loan);
		dYears = Utils.toDouble(years);
		dInterestRate = Utils.toDouble(interestRate);

		dPrice = 0;
		dDownPayment = 0;
		boolean isCancelInsurance = this.isCancelInsurance;
		
		// Same monthly rate and factor as calMonthlyPayment, so a payment from there maps back to
		// about the same loan.
		i = (dInterestRate / 100) / 12;
		n = getInterestFactor(dYears, i);

		// 13,270 times a factor near 226.07 gives about 3,000,000.
		dLoanAmount = dMonthlyPayment * n;
		
		// Without a loan % there is no down payment to derive.
		dDownPayment = dLoan > 0 ? dLoanAmount / dLoan * (100 - dLoan) : 0;
		// At 60%, 3,000,000 / 60 × 40 = 2,000,000 down, so the price is 5,000,000.
		dPrice = dLoanAmount + dDownPayment;

		loanAmount = roundToFormat.format(dLoanAmount);
		downPayment = roundToFormat.format(dDownPayment);

		// The price is shown but not stored in the price field; only the loan amount and down
		// payment are saved.
		showPriceResult(roundToFormat.format(dPrice));
		
		// The warning uses the derived, unrounded price and loan amount.
		setMsg(dPrice, dLoan, dLoanAmount);
	}
	
	/**
	 * Years-mode version of calLoanAmount_MP; it writes to the years layout's field and does not
	 * update the warning.
	 */
	public void calLoanAmount_Years() {
		double dPrice, dLoan, dLoanAmount;
		View view = null;
		EditText editTextLoanAmount = null;

		dPrice = Utils.toDouble(price);
		dLoan = Utils.toDouble(loan);

		view = findViewById(R.id.layoutYears);
		editTextLoanAmount = view.findViewById(R.id.editTextLoanAmount3);

		dLoanAmount = 0;
		
		if (dPrice > 0 && dLoan > 0) {
			dLoanAmount = dPrice * dLoan / 100;
		}

		loanAmount = "" + roundToFormat.format(dLoanAmount);
		editTextLoanAmount.setText(loanAmount);

		
	}
	
	/**
	 * Years-mode loan % from amount and price, written to the years layout's field.
	 */
	public void calLoan_Years() {
		double dPrice, dLoan, dLoanAmount;
		View view = null;
		EditText editTextLoan = null;

		dPrice = Utils.toDouble(price);
		dLoanAmount = Utils.toDouble(loanAmount);

		dLoan = 0;
		
		if (dPrice > 0 && dLoanAmount > 0) {
			dLoan = dLoanAmount / dPrice * 100;
		}

		view = findViewById(R.id.layoutYears);
		editTextLoan = view.findViewById(R.id.editTextLoan3);
		
		loan = "" + roundToFormat.format(dLoan);
		editTextLoan.setText(loan);
		
	}

	/**
	 * Finds the whole number of years the monthly payment takes to clear the loan at the given
	 * rate.
	 */
	public void calYears() {
		double dDownPayment, dMonthlyPayment, dPrice, dLoan, dYears, dInterestRate, dLoanAmount;
		double i, n;
		dPrice = Utils.toDouble(price);
		dLoan = Utils.toDouble(loan);
		dInterestRate = Utils.toDouble(interestRate);
		dMonthlyPayment = Utils.toDouble(monthlyPayment);
		dYears = Integer.parseInt(years);
		
		// Loan amount comes from price and %, not from the loanAmount field.
		dDownPayment = dPrice * (1 - dLoan / 100);
		dLoanAmount = dPrice - dDownPayment;
		


		i = dInterestRate / 100;
		// The annuity factor the payment needs: 3,000,000 at 12,500 a month needs 240.
		n = dLoanAmount / dMonthlyPayment;
		

		// At a 0% rate each month's discount factor is 1, so a need of 240 takes 240 months and
		// gives 20 years.
		int iGetYears = getYears(n, i / 12);
		downPayment = roundToFormat.format(dDownPayment);
		dYears = iGetYears;
		// Stores -1 as "-1" when no term fits, which showYearsResult and cal both treat as
		// invalid.
		years = roundToFormat.format(dYears);

		showYearsResult();
		
		setMsg(dPrice, dLoan, dLoanAmount);
	}

	// Counts the months until the discounted payments cover n; -1 when the limit is reached.
	public int getYears(double n, double r) {
		// Counts months while subtracting each month's discount factor from n.
		int month = 0;

		
		// r becomes the monthly growth factor 1 + i; the discount factor is its inverse power.
		r += 1;

		double compoundRate = r;
		double discountRate = (1 / compoundRate);


		// Stops once n is used up or after 1189 months; a payment at or below the interest never
		// uses up n, so the cap ends the loop.
		while (n > 0 && month < 1189) {
			n -= discountRate;
			month += 1;
			compoundRate = compoundRate * r;
			discountRate = (1 / compoundRate);
		}

		// Whole years, rounded down: 245 months gives 20; n of 0 gives 0 years.
		if (month < 1189) {
			return (int) Math.floor(month / 12);
		} else {
			return -1;
		}
	}

	/**
	 * Default inputs: 5,000,000 price, 60% loan, 25 years, 2.375% rate; the results are recomputed
	 * at the end.
	 */
	public void resetData() {
		price = "5000000";
		loan = "60";
		loanAmount = "3000000";
		years = "25";
		interestRate = "2.375";

		downPayment = "0";
		monthlyPayment = "0";

		isFirstTimeHomeBuyer = false;
		isCancelInsurance = false;

		// Clears any second mortgage without a notice dialog.
		resetSecondMort(false);
		
		// Fills downPayment, monthlyPayment and the insurance fields from the defaults and redraws
		// the payment results.
		calMonthlyPayment();
	}

	/**
	 * Reset button handler: defaults, then the current mode's layout is refilled.
	 */
	public void reset(View view) {
		resetData();
		reloadActivity();
	}
	
	/**
	 * Opens the second-mortgage screen with the price and the current second-mortgage values; its
	 * result comes back through onActivityResult.
	 */
	public void secondMortOnClick(View view) {
        final Intent intent = new Intent(this, MortCalExSecondMort.class);
        final Bundle bundle = new Bundle();
        bundle.putString("price", price);
        bundle.putString("secloan", secondMortLoan);
        bundle.putString("secyears", secondMortYears);
        bundle.putString("secinterestrate", secondMortInterestRate);
        bundle.putString("secmonthlyPayment", secondMortMonthlyPayment);
        intent.putExtras(bundle);
        startActivityForResult(intent, MORTCALEXSECONDMORT_ACTIVITY_REQUEST_CODE);
	}
	
	/**
	 * Checks the inputs in order and opens the detail screen with the full state, or shows the
	 * first missing input.
	 */
	public void cal(View v) {

		String str;
		// A "-1" term fails the years check below, so a failed term search blocks the detail
		// screen.
		int iYears = Integer.parseInt(years);

		str = "";

		// Only the first failing check is reported, in the order price, loan, payment, years,
		// rate.
		if (price.length() == 0) {
			str = getResources().getString(R.string.Please_input_the_price);
		} else if (loan.length() == 0) {
			str = getResources().getString(R.string.Please_input_the_loan_amount);
		} else if (monthlyPayment.length() == 0) {
			str = getResources().getString(R.string.Please_input_the_monthly_payment);
		} else if (iYears <= 0) {
			str = getResources().getString(R.string.Please_input_the_year);
		} else if (interestRate.length() == 0) {
			str = getResources().getString(R.string.Please_input_the_interest_rate);
		}

		// Any message means an input failed; the dialog shows it and nothing is opened.
		if (str.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.Mortgage_Cal));
			builder.setMessage(str);
			builder.setPositiveButton(getResources().getString(R.string.OK),
					null);
			builder.show();
			return;
		}

		// The detail screen gets the inputs, CNY rate and second-mortgage values, but no computed
		// payment for the first mortgage.
		Intent i = new Intent(this, MortCalExDetail.class);

		Bundle bundle = new Bundle();

		bundle.putString("price", price);
		bundle.putString("loan", loan);
		bundle.putString("years", years);
		bundle.putString("interestrate", interestRate);
		bundle.putString("exrateCNY", exrateCNY);
		bundle.putString("updateTimeCNY", updateTimeCNY);
		bundle.putBoolean("isFirstTimeHomeBuyer", isFirstTimeHomeBuyer);
		bundle.putBoolean("isCancelInsurance", isCancelInsurance);
		
		bundle.putBoolean("hasSecondMort", hasSecondMort);
		bundle.putString("secondMortLoan", secondMortLoan);
		bundle.putString("secondMortLoanAmount", secondMortLoanAmount);
		bundle.putString("secondMortYears", secondMortYears);
		bundle.putString("secondMortInterestRate", secondMortInterestRate);
		bundle.putString("secondMortMonthlyPayment", secondMortMonthlyPayment);

		i.putExtras(bundle);

		startActivity(i);
	}
	
	/**
	 * Delete button handler: drop the second mortgage and recompute the payment without it.
	 */
	public void secondMortDeleteOnClick(View v) {
		resetSecondMort(false);
		calMonthlyPayment();	
	}
	
	/**
	 * Clears the second mortgage back to 20%, 10 years, 5.0% with zero amounts; with showDialog a
	 * notice is shown first.
	 */
	public void resetSecondMort(boolean showDialog) {
		if (showDialog) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        
	        alert.setMessage(R.string.Notes__CO_Second_Mortgage_has_been_cleared_DT);
	
	        alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton){
	            }
	        });
	        alert.show();
		}
		
		// The flag is cleared even when the dialog is shown, without waiting for OK.
		hasSecondMort = false;
		secondMortLoan = "20";
		secondMortYears = "10";
		secondMortInterestRate = "5.0";
		secondMortMonthlyPayment = "0";
		secondMortLoanAmount = "0";
	}
	
	/**
	 * Recomputes the second mortgage's amount and payment from the current price; with no second
	 * mortgage the payment becomes "0".
	 */
	public void calSecondMortMonthlyPayment() {
		if (hasSecondMort) {
			double dSecondMortLoan, dSecondMortLoanAmount, dSecondMortYears, dSecondMortInterestRate, dSecondMortMonthlyPayment, dPrice;
			
			dPrice = Utils.toDouble(price);
			dSecondMortLoan = Utils.toDouble(secondMortLoan);
			dSecondMortYears = Utils.toDouble(secondMortYears);
			dSecondMortInterestRate = Utils.toDouble(secondMortInterestRate);
			
			// 5,000,000 at 20% gives a second loan of 1,000,000.
			dSecondMortLoanAmount = dPrice * (dSecondMortLoan / 100);
			
			dSecondMortMonthlyPayment = 0;
			
			// A term of zero or less leaves the payment at 0 but still keeps the amount.
			if (dSecondMortYears > 0) {
				double i, n;

				i = (dSecondMortInterestRate / 100) / 12;
				n = getInterestFactor(dSecondMortYears, i);

				// 1,000,000 over 10 years at 5% gives a factor near 94.28 and a payment near
				// 10,607.
				dSecondMortMonthlyPayment = dSecondMortLoanAmount / n;
			}
				
			secondMortLoanAmount = roundToFormat.format(dSecondMortLoanAmount);
			secondMortMonthlyPayment = roundToFormat.format(dSecondMortMonthlyPayment);
			
		} else {
			secondMortMonthlyPayment = "0";
		}

	}


	/**
	 * Picks the premium table by price band and loan-to-price ratio and returns the premium
	 * amount.
	 */
	public double getMortgageInsurance(double dPrice, double dLoanAmount,
			int iYears) {
		double dMortgageInsurance = 0;

		// Prices up to 4,000,000 always use getOldMortgageInsurance.
		if (dPrice <= 4000000) {
			dMortgageInsurance = getOldMortgageInsurance(dPrice, dLoanAmount,
					iYears);
		} else if (dPrice > 4000000 && dPrice <= 6000000) {
			if (dLoanAmount / dPrice >= 0.9) {
				dMortgageInsurance = getNewMortgageInsurance(dPrice,
						dLoanAmount, iYears);
			} else {
				dMortgageInsurance = getOldMortgageInsurance(dPrice,
						dLoanAmount, iYears);
			}
		} else if (dPrice > 6000000) {
			dMortgageInsurance = getNewMortgageInsurance(dPrice, dLoanAmount,
					iYears);
		}

		return dMortgageInsurance;
	}

	/**
	 * Shows one of twelve message strings, or hides the message, chosen by price band and loan %
	 * (and loan amount in two bands).
	 */
	public void setMsg(double dPrice, double dLoan, double dLoanAmount) {
		// Price 0 falls here; for example 3,000,000 at 70% shows Ma2.
		if (dPrice <= 4000000) {
			if (dLoan > 90) {
				msg.setVisibility(View.VISIBLE);
				msg.setText(getResources().getString(R.string.Ma1));
			} else if (dLoan > 60) {
				msg.setVisibility(View.VISIBLE);
				msg.setText(getResources().getString(R.string.Ma2));
			} else {
				msg.setVisibility(View.GONE);
			}
		} else if ((dPrice > 4000000) && (dPrice <= 8000000)) {
			// Small loans: 4,200,000 at 85% is 3,570,000, within 3,600,000, so it shows Ma3.
			if (dPrice <= 4500000 && dLoanAmount <= 3600000) {
				if (dLoan > 60) {
					msg.setVisibility(View.VISIBLE);
					msg.setText(getResources().getString(R.string.Ma3));
				} else {
					msg.setVisibility(View.GONE);
				}
			} else if (dPrice <= 6000000) {
				if (dLoan > 90) {
					msg.setVisibility(View.VISIBLE);
					msg.setText(getResources().getString(R.string.Ma4));
				} else if (dLoan > 80) {
					msg.setVisibility(View.VISIBLE);
					msg.setText(getResources().getString(R.string.Ma5));
				} else {
					msg.setVisibility(View.GONE);
				}
			} else {
				if (dLoan > 90) {
					msg.setVisibility(View.VISIBLE);
					msg.setText(getResources().getString(R.string.Ma6));
				} else if (dLoan > 60) {
					msg.setVisibility(View.VISIBLE);
					msg.setText(getResources().getString(R.string.Ma7));
				} else {
					msg.setVisibility(View.GONE);
				}
			}
		} else if (dPrice > 8000000 && dPrice < 9000000) {
			// The loan amount is checked too: 8,500,000 at 85% is 7,225,000, over 7,200,000, so it
			// shows Ma8.
			if (dLoan > 90 || dLoanAmount > 7200000) {
				msg.setVisibility(View.VISIBLE);
				msg.setText(getResources().getString(R.string.Ma8));
			} else if (dLoan > 60) {
				msg.setVisibility(View.VISIBLE);
				msg.setText(getResources().getString(R.string.Ma9));
			} else {
				msg.setVisibility(View.GONE);
			}
		} 
		else if (dPrice >= 9000000 && dPrice <= 10000000) {
			if (dLoan > 80 ) {
				msg.setVisibility(View.VISIBLE);
				msg.setText(getResources().getString(R.string.Ma10));
			} else if (dLoan > 60) {
				msg.setVisibility(View.VISIBLE);
				msg.setText(getResources().getString(R.string.Ma11));
			} else {
				msg.setVisibility(View.GONE);
			}
		} 
		else if (dPrice > 10000000) {
			if (dLoan > 50) {
				msg.setVisibility(View.VISIBLE);
				msg.setText(getResources().getString(R.string.Ma12));
			} else {
				msg.setVisibility(View.GONE);
			}
		}
	}
	
	// Sum of the monthly discount factors over the whole years of the term.
	public double getInterestFactor(double years, double i) {
		double n, d;
		// Growth factor 1 + i; d is its j-th power, so 1/d is that month's discount factor.
		i = i + 1;
		d = 1;
		n = 0;
		// The term is truncated to whole years times 12; 25 years gives 300 terms, and at i of 0
		// the result is simply 300.
		for (int j = 0; j < (int) years * 12; j++) {
			d = d * i;
			n += 1 / d;
		}

		return n;
	}

	/**
	 * Returns the premium as loan amount times a rate chosen by term band and loan-to-price ratio.
	 */
	public double getNewMortgageInsurance(double dPrice, double dLoanAmount,
			int iYears) {
		double dMortgageInsurance = 0;
		
		// Ratio of loan to price, for example 7,200,000 / 8,000,000 = 0.9.
		double percentage = dLoanAmount / dPrice;

		// Loans under 1 give no premium, so a zero price with zero loan never reaches the ratio
		// checks.
		if (dLoanAmount < 1) {
			dLoanAmount = 0;
		} else {
			// Ratios up to 0.60 give no premium in any term band.
			if (percentage <= 0.60) {
				dMortgageInsurance = 0;
			} else if (iYears <= 10) {
				if (percentage > 0.60 && percentage <= 0.80) {
					dMortgageInsurance = dLoanAmount * 0.0132;
				} else if (percentage > 0.80 && percentage <= 0.85) {
					dMortgageInsurance = dLoanAmount * 0.0207;
				} else if (percentage > 0.85) {
					dMortgageInsurance = dLoanAmount * 0.0299;
				}
			} else if (iYears >= 11 && iYears <= 15) {
				if (percentage > 0.60 && percentage <= 0.80) {
					dMortgageInsurance = dLoanAmount * 0.0173;
				} else if (percentage > 0.80 && percentage <= 0.85) {
					dMortgageInsurance = dLoanAmount * 0.0262;
				} else if (percentage > 0.85) {
					dMortgageInsurance = dLoanAmount * 0.0366;
				}
			} else if (iYears >= 16 && iYears <= 20) {
				if (percentage > 0.60 && percentage <= 0.80) {
					dMortgageInsurance = dLoanAmount * 0.0213;
				} else if (percentage > 0.80 && percentage <= 0.85) {
					dMortgageInsurance = dLoanAmount * 0.0308;
				} else if (percentage > 0.85) {
					dMortgageInsurance = dLoanAmount * 0.0431;
				}
			} else if (iYears >= 21 && iYears <= 25) {
				if (percentage > 0.60 && percentage <= 0.80) {
					dMortgageInsurance = dLoanAmount * 0.0230;
				} else if (percentage > 0.80 && percentage <= 0.85) {
					dMortgageInsurance = dLoanAmount * 0.0339;
				} else if (percentage > 0.85) {
					dMortgageInsurance = dLoanAmount * 0.0472;
				}
			} else if (iYears >= 26 && iYears <= 30) {
				if (percentage > 0.60 && percentage <= 0.80) {
					dMortgageInsurance = dLoanAmount * 0.0247;
				} else if (percentage > 0.80 && percentage <= 0.85) {
					dMortgageInsurance = dLoanAmount * 0.0351;
				} else if (percentage > 0.85) {
					dMortgageInsurance = dLoanAmount * 0.05;
				}
			}
		}

		return dMortgageInsurance;
	}

	/**
	 * Same structure as getNewMortgageInsurance with a lower set of rates; used for cheaper homes
	 * or lower ratios.
	 */
	public double getOldMortgageInsurance(double dPrice, double dLoanAmount,
			int iYears) {
		double dMortgageInsurance = 0;
		double percentage = dLoanAmount / dPrice;


		if (dLoanAmount < 1) {
			dLoanAmount = 0;
		} else {
			// The defaults hit this: 3,000,000 / 5,000,000 is 0.6, so the premium is 0.
			if (percentage <= 0.60) {
				dMortgageInsurance = 0;
			} else if (iYears <= 10) {
				if (percentage > 0.60 && percentage <= 0.80) {
					dMortgageInsurance = dLoanAmount * 0.0115;
				} else if (percentage > 0.80 && percentage <= 0.85) {
					dMortgageInsurance = dLoanAmount * 0.0180;
				} else if (percentage > 0.85) {
					dMortgageInsurance = dLoanAmount * 0.0260;
				}
			} else if (iYears >= 11 && iYears <= 15) {
				if (percentage > 0.60 && percentage <= 0.80) {
					dMortgageInsurance = dLoanAmount * 0.0150;
				} else if (percentage > 0.80 && percentage <= 0.85) {
					dMortgageInsurance = dLoanAmount * 0.0228;
				} else if (percentage > 0.85) {
					dMortgageInsurance = dLoanAmount * 0.0318;
				}
			} else if (iYears >= 16 && iYears <= 20) {
				if (percentage > 0.60 && percentage <= 0.80) {
					dMortgageInsurance = dLoanAmount * 0.0185;
				} else if (percentage > 0.80 && percentage <= 0.85) {
					dMortgageInsurance = dLoanAmount * 0.0268;
				} else if (percentage > 0.85) {
					dMortgageInsurance = dLoanAmount * 0.0375;
				}
			} else if (iYears >= 21 && iYears <= 25) {
				if (percentage > 0.60 && percentage <= 0.80) {
					dMortgageInsurance = dLoanAmount * 0.0200;
				} else if (percentage > 0.80 && percentage <= 0.85) {
					dMortgageInsurance = dLoanAmount * 0.0295;
				} else if (percentage > 0.85) {
					dMortgageInsurance = dLoanAmount * 0.0410;
				}
			} else if (iYears >= 26 && iYears <= 30) {
				if (percentage > 0.60 && percentage <= 0.80) {
					dMortgageInsurance = dLoanAmount * 0.0215;
				} else if (percentage > 0.80 && percentage <= 0.85) {
					dMortgageInsurance = dLoanAmount * 0.0305;
				} else if (percentage > 0.85) {
					dMortgageInsurance = dLoanAmount * 0.0435;
				}
			}
		}

		return dMortgageInsurance;
	}

	
    /**
     * Fetches the HKD to CNY rate off the main thread and stores it in exrateCNY and
     * updateTimeCNY.
     */
    protected class updateExRateTask extends AsyncTask<HttpResponse, Integer, String> {
        
		@Override
        protected void onPreExecute() {
        }
		
        /**
         * Returns the response body, or the string "Error" if the request or the read fails.
         */
        protected String doInBackground(HttpResponse... s) {
        	String url = "http://rates.example/agent/rss/exrate.php?id=HKDCNY";
        	
        	DefaultHttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
            HttpPost httpPost = new HttpPost(url);
            // A POST with a JSON content type but no body.
            httpPost.setHeader("Content-type", "application/json");
            String result = "";
            InputStream inputStream = null;
            HttpResponse httpResponse;
            
             try {
                 httpResponse = httpClient.execute(httpPost);
                 HttpEntity httpEntity = httpResponse.getEntity();
                 inputStream = httpEntity.getContent();
             } catch (Exception e) {
                 // "Error" is not JSON, so onPostExecute's parse fails and the old rate stays.
                 return "Error";
             }
             
             try {
                 // Reads line by line and adds a newline after each line.
                 BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8),8);
                 StringBuilder sb = new StringBuilder();
                 String line = null;
                 while ((line = reader.readLine()) != null) {
                 	sb.append(line + "\n");
                 } 
                 
                 result = sb.toString(); 
                 
                 
             } catch (Exception e) {
                 return "Error";
             } finally {
            	 // Closes the stream on both the success and the read-failure path.
            	 try {
					inputStream.close();
            	 } catch (Exception e) {
            	 }
             }
            
             return result;
        }
        
        /**
         * Runs on the main thread, so it can update fields and views.
         */
        @Override
        protected void onPostExecute(final String result) {

    		JSONObject json = null;
    		String hkdcny, date, time;
    		// Expects an object with a "results" array whose first entry has "hkdcny", "date" and
    		// "time" strings; any other shape is dropped by the catch.
    		try {
              	json = new JSONObject(result);
                JSONArray results = json.getJSONArray("results"); 
                
          		
                int totalResults = results.length();

                // An empty array leaves the old rate and update time unchanged.
                if (totalResults > 0) {
    	    		json = results.getJSONObject(0);
    	    		hkdcny = json.getString("hkdcny");
    	    		date = json.getString("date");
    	    		time = json.getString("time");
    	    		
    	    		// A non-empty update time allows toggleCNY to show the converted payment if
    	    		// showCNY is set.
    	    		exrateCNY = hkdcny;
    	    		updateTimeCNY = date + " " + time;
    	    		
    	    		toggleCNY();
                }
                
        	} catch (JSONException e) {
        	}
        	
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
        	
        }

    }

}
