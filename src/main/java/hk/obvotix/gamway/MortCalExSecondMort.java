/*
 * Edits a second mortgage as a percentage of a given price, a loan amount, a term in years and an
 * annual rate, and shows the monthly payment that follows. Values arrive as string extras and
 * blank ones get defaults, but price has none, so it must arrive as a numeric extra. Each input
 * has a text watcher and, except the amount, a seek bar. A watcher stores its value, then, only
 * while allowEditTextChange is true, closes it, moves the bar and recalculates. The seek bar
 * listeners write text only while it is open, so updates made in code do not loop. cal returns the
 * values to the caller.
 */
package hk.obvotix.gamway;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;

public class MortCalExSecondMort extends ABActivity {

	/**
	 * All inputs are kept as strings; the watchers write them and the calculation methods parse
	 * them back.
	 */
	private String 			price, secondMortLoan, secondMortLoanAmount,
								secondMortYears, secondMortInterestRate,
								secondMortMonthlyPayment;
	
	DecimalFormat	roundToFormat		= new DecimalFormat("###0");
	DecimalFormat	amountToFormat		= new DecimalFormat("HK$ #,##0");
	DecimalFormat	amountXToFormat		= new DecimalFormat("#,##0");
	DecimalFormat	amountTwoDec 		= new DecimalFormat("0.00");
	
	TextView 		editTextPrice, textViewMonthlyPayment;
	EditText 		editTextLoan, editTextLoanAmount,
					editTextYears, editTextInterestRate;
	
    /**
     * Guard shared by every watcher and seek bar listener; it is false while code is pushing
     * values into views.
     */
    private boolean allowEditTextChange;
	
	SeekBar loanBar, yearBar, rateBar;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mortcalexsecondmort);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);		// no keyboard pop up when start up

        TopBar.add(this, "MortCalExSecondMort",	
        		getResources().getString(R.string.Second_Mortgage));
        
        // Set before any listener is attached, since the seek bar listeners act only while this is
        // true.
        allowEditTextChange = true;
        
        editTextPrice = findViewById(R.id.editTextPrice);        
        editTextLoan = findViewById(R.id.editTextLoan); 
    	editTextLoanAmount = findViewById(R.id.editTextLoanAmount);  
    	
        editTextYears = findViewById(R.id.editTextYears); 
        editTextInterestRate = findViewById(R.id.editTextInterestRate);          

        textViewMonthlyPayment  = findViewById(R.id.textViewMonthlyPayment);
        
        //------set seek bar-------
        loanBar = findViewById(R.id.loanBar);
        yearBar = findViewById(R.id.yearBar);
        rateBar = findViewById(R.id.rateBar);
        //--------------------------
        
        // the loan amount cannot be typed in directly
        editTextLoanAmount.setEnabled(false);
        					
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
        	price 					= extras.getString("price");
        	secondMortLoan 			= extras.getString("secloan");
        	secondMortYears 		= extras.getString("secyears");
        	secondMortInterestRate 	= extras.getString("secinterestrate");
        	secondMortMonthlyPayment= extras.getString("secmonthlyPayment");
        }
        
        // default values when none were passed in
        if (secondMortLoan == null || secondMortLoan.equals(""))
        	secondMortLoan = "20";
        
        if (secondMortYears == null || secondMortYears.equals(""))
        	secondMortYears = "10";
        
        if (secondMortInterestRate == null || secondMortInterestRate.equals(""))
        	secondMortInterestRate = "5.0";
        
        double priceDbl = Double.parseDouble(price);
        double loanPerDbl = Double.parseDouble(secondMortLoan);
        // Percent of price, truncated to whole dollars: 20 percent of 5,000,000 gives 1,000,000.
        int loanAmtInt = (int) (loanPerDbl / 100 * priceDbl);
        String loanAmtString = amountXToFormat.format(loanAmtInt);
        
        editTextPrice.setText("" + amountXToFormat.format(priceDbl));
        editTextLoan.setText(secondMortLoan);
        editTextLoanAmount.setText(loanAmtString );
    	editTextYears.setText(secondMortYears);
    	editTextInterestRate.setText(secondMortInterestRate);

        // Listeners are attached only after the fields are filled above. The bars still start
        // unset, so calMonthlyPayment can fire their listeners.
        setupMP();
        calMonthlyPayment();
    }
    
    @Override 
    public void onResume()
    {
    	super.onResume();
    }   
    
    public void calMonthlyPayment()
    {
    	double price			= Double.parseDouble(this.price);
    	double loan			= Double.parseDouble(this.secondMortLoan);
    	double years			= Double.parseDouble(this.secondMortYears);
    	double rate			= Double.parseDouble(this.secondMortInterestRate);
    	double monthlyPayment	= 0;
    	
    	// A zero term would make the factor 0, so the payment stays 0 instead. The numerator
    	// reduces to price * loan / 100, the loan amount; 1,000,000 over 10 years at 5 percent
    	// gives a factor near 94.28 and about 10,607 a month.
    	if (years > 0)
    		monthlyPayment = (price - price * (1 - loan / 100)) /
    				getInterestFactor(years, rate / 100 / 12);
    	
    	// From onCreate the guard is still open, so these calls can fire the seek bar listeners
    	// and come back in through the text watchers.
    	loanBar.setProgress((int) loan);
    	yearBar.setProgress((int) years);
    	// The rate bar counts hundredths of a percent: 5.0 becomes 500.
    	rateBar.setProgress((int) (rate * 100));

    	// Kept rounded and without grouping so the caller gets a plain number.
    	secondMortMonthlyPayment= roundToFormat.format(monthlyPayment);
    	textViewMonthlyPayment.setText(amountToFormat.format(monthlyPayment));
    }

    // when loan left text view is changing the value, the other right text view will
	// automatically changing too (call calLoanAmount_MP())
    public void setupMP()
	{		
		// Loan
		editTextLoan.addTextChangedListener(new NumberTextWatcher(editTextLoan));
		editTextLoan.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				double value = 0;
				try {
					value = Utils.toDouble(s.toString());
				} catch (NumberFormatException nfe) {
				}
				// Input that fails to parse leaves 0; the percentage is truncated to a whole
				// number.
				secondMortLoan = "" + (int) value;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					loanBar.setProgress((int) value);
					// The amount is recomputed while the guard is closed, so its watcher only
					// stores the new amount before the payment is recalculated.
					calLoanAmount_MP();
					calMonthlyPayment();
					allowEditTextChange = true;
				}
			}// afterTextChange
		});// editTextLoan
		loanBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar sb, int sbv, boolean fromUser) {
				if (allowEditTextChange) {
					// Runs for user drags and for code calls while the guard is open; the text
					// watcher then does the recalculation.
					editTextLoan.setText("" + sbv);
				}
			}// on progressChanged

			@Override
			public void onStartTrackingTouch(SeekBar sb) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar sb) {
			}
		});// loanBar

		editTextLoanAmount.addTextChangedListener(new NumberTextWatcher2(
				editTextLoanAmount, "#,###"));
		editTextLoanAmount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				double value = 0;
				String n = "";
				try {
					// Grouping commas put in by the formatters are removed before parsing; an
					// empty field leaves 0.
					n = s.toString().replaceAll(",", "");
					value = Double.parseDouble(n);
				} catch (NumberFormatException nfe) {
				}
				// Stored before the guard check, so even code-driven changes leave a comma-free
				// integer string here.
				secondMortLoanAmount = "" + (int) value;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					calLoan_MP();
					calMonthlyPayment();
					allowEditTextChange = true;
				}
			}// afterTextChange

		});

		// Years--------------------------------------
		editTextYears.addTextChangedListener(new NumberTextWatcher(editTextYears));
		editTextYears.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				double value = 0;
				try {
					value = Double.parseDouble(s.toString());
				} catch (NumberFormatException nfe) {	}
				// The term is truncated to whole years: 12.5 becomes 12.
				secondMortYears = "" + (int) value;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					yearBar.setProgress((int) value);
					calMonthlyPayment();
					allowEditTextChange = true;
				}
			}// afterTextChange
		});// editTextYears
		yearBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar sb, int sbv, boolean fromUser) {
				if (allowEditTextChange)
					editTextYears.setText("" + sbv);
			}// on progressChanged

			@Override
			public void onStartTrackingTouch(SeekBar sb) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar sb) {
			}
		});// yearBar--------------------------------------

		editTextInterestRate.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				double value = 0;
				try {
					value = Double.parseDouble(s.toString());
				} catch (NumberFormatException nfe) {	}
				// Kept as a decimal string such as 5.25, unlike the integer-only percentage and
				// years.
				secondMortInterestRate = "" + value;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					rateBar.setProgress((int) (value * 100));
					calMonthlyPayment();
					allowEditTextChange = true;
				}
			}// afterTextChange
		});// editTextInterestRate

		rateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar sb, int sbv, boolean fromUser) {
				if (allowEditTextChange)
					editTextInterestRate.setText("" + amountTwoDec.format(sbv * 0.01d));
			}// on progressChanged

			@Override
			public void onStartTrackingTouch(SeekBar sb) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar sb) {
			}
		});// rateBar
	}
    
    public void calLoanAmount_MP()
    {
    	double price	= Double.parseDouble(this.price);
    	double loan		= Double.parseDouble(this.secondMortLoan);
    	double out = 0;
    	// A zero or negative price or percentage gives an amount of 0.
    	if (price > 0 && loan > 0)
    		out = price * loan / 100;
    	
    	secondMortLoanAmount = amountXToFormat.format(out);
    	// This text change makes the amount watcher replace the grouped string with its comma-free
    	// form, which calLoan_MP parses.
    	editTextLoanAmount.setText(secondMortLoanAmount);
    }
    
    public void calLoan_MP()
    {
    	double price		= Double.parseDouble(this.price);
    	double loanAmount	= Double.parseDouble(this.secondMortLoanAmount);
    	double out = 0;
    	// Guards the division by price; the result is a percent, so 750,000 of 5,000,000 gives 15.
    	if (price > 0 && loanAmount > 0)
    		out = (loanAmount / price) * 100;
    	
    	secondMortLoan = roundToFormat.format(out);
    	editTextLoan.setText(secondMortLoan);
    }
    
    public void cancel(View button) {
    	finish();
    }
    
    public void cal(View button)
    {  
    	Intent resultIntent = new Intent();
        
    	// These result keys differ from the keys read in onCreate.
    	resultIntent.putExtra("secondMortLoan", secondMortLoan);
        resultIntent.putExtra("secondMortYears", secondMortYears);
        resultIntent.putExtra("secondMortInterestRate", secondMortInterestRate);
        resultIntent.putExtra("secondMortMonthlyPayment", secondMortMonthlyPayment);
        
        // Nothing is returned if the user leaves through cancel instead.
        setResult(RESULT_OK, resultIntent);
        finish(); 
    }
    
    // gives the sum of 1/(1+w) + 1/(1+w)^2 + ... + 1/(1+w)^N, with N = n * 12 months
	  public double getInterestFactor(double n, double w) {
	    double factor = 1.0 + w, sum = 0.0;
	    // The cast applies to n before the multiply, so 10 years gives 120 months.
	    int N = (int) n * 12;

	    for (int i = 0; i < N; i++) {
	      // Adds the present value of one unit paid at the end of month i + 1; with w of 0 each
	      // term is 1 and the sum equals N.
	      sum = sum + 1.0 / factor;
	      factor = factor * (1.0 + w);
	    }
	    return sum;
	  }
}
