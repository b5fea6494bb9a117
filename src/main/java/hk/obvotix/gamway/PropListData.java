/*
 * Turns one property listing's raw string fields into display text when it is built, then hands
 * them out through getters. Null plain fields become empty text. The gross and saleable area
 * fields get a localized label and unit, or " --" when missing. Price, Hosprice and rent are
 * parsed as numbers and formatted behind a localized label. The activity is used only to look up
 * localized strings and the current locale.
 */
package hk.obvotix.gamway;

import android.app.Activity;

import java.text.DecimalFormat;
import java.util.Locale;

public class PropListData
{
	private String mRef;
	private String mThumbnail;
	private String mAddress;
	private String mGross;
	private String mSaleable;
	private String mPrice;
	private String mFloor;
	private String mRent;
	private String mUpdate;
	private String mCestate;
	private String mGreenform;
	private String mHosprice;
	private String mTitle;
	private String mWebselect;

	/**
	 * '$' is literal text in these patterns. amountFormat gives whole numbers with grouping, so
	 * 1250.6 becomes "$1,251", while amount3dFormat keeps three decimals.
	 */
	DecimalFormat amountFormat = new DecimalFormat("$#,##0");
	DecimalFormat amount3dFormat = new DecimalFormat("$#,##0.000");

	Activity activity;

	public PropListData(String aRef, String aThumbnail, String aAddress, String aGross,
						String aSaleable, String aPrice, String aFloor, String aRent,
						String aUpdate, String aCestate, String aGreenform, String aHosprice,
						String aTitle, String aWebselect,
						Activity activity)
	{
		this.activity = activity;
		
		if(aRef != null)
		{
			mRef = aRef;
		}
		else
		{
			mRef = "";
		}
		
		if(aThumbnail != null)
		{
			mThumbnail = aThumbnail;
		}
		else
		{
			mThumbnail = "";
		}
		
		if(aAddress != null)
		{
			mAddress = aAddress;
		}
		else
		{
			mAddress = "";
		}
		
		// Example: "650" becomes the GFA label, " 650 ", then the square-foot label; null gives
		// the label followed by " --".
		if(aGross != null)
		{
			mGross = Language.MyLocalizedString(this.activity, R.string.GFA__CO) + " " + aGross + " " + Language.MyLocalizedString(this.activity, R.string.sq_ft);
		}
		else
		{
			mGross = Language.MyLocalizedString(this.activity, R.string.GFA__CO) +" --";
		}
		
		if(aSaleable != null)
		{
			mSaleable = Language.MyLocalizedString(this.activity, R.string.SA__CO) + " " + aSaleable + " " + Language.MyLocalizedString(this.activity, R.string.sq_ft);
		}
		else
		{
			mSaleable = Language.MyLocalizedString(this.activity, R.string.SA__CO) +" --";
		}
		
		// A non-null greenform switches the price label to Greenform_List and is kept. Otherwise
		// the Price label is used and mGreenform is empty.
		if (aGreenform != null) {
			if (aPrice != null) {
				// In the English locale the price is scaled by 0.01 and shown with three decimals,
				// so "1250" becomes "$12.500"; other locales show "$1,250". Both forms add the
				// _10T suffix.
				if (Language.getLocale(this.activity).equals(Locale.ENGLISH)) {
					// parseDouble throws NumberFormatException on non-numeric text, and that
					// exception escapes the constructor.
					Double a = Double.parseDouble(aPrice);
					a= a * 0.01;
					mPrice = Language.MyLocalizedString(this.activity, R.string.Greenform_List) + " " + amount3dFormat.format(a) + Language.MyLocalizedString(this.activity, R.string._10T);
				} else {
					Double a = Double.parseDouble(aPrice);
					mPrice = Language.MyLocalizedString(this.activity, R.string.Greenform_List) + " " + amountFormat.format(a) + Language.MyLocalizedString(this.activity, R.string._10T);
				}
			} else {
				mPrice = "";
			}
			mGreenform = aGreenform;
		} else {
			if (aPrice != null) {
				if (Language.getLocale(this.activity).equals(Locale.ENGLISH)) {
					Double a = Double.parseDouble(aPrice);
					a = a * 0.01;
					mPrice = Language.MyLocalizedString(this.activity, R.string.Price__CO) + " " + amount3dFormat.format(a) + Language.MyLocalizedString(this.activity, R.string._10T);
				} else {
					Double a = Double.parseDouble(aPrice);
					mPrice = Language.MyLocalizedString(this.activity, R.string.Price__CO) + " " + amountFormat.format(a) + Language.MyLocalizedString(this.activity, R.string._10T);
				}
			} else {
				mPrice = "";
			}
			mGreenform = "";
		}

		// Uses the same locale scaling and formatting as the price, under the Price_HP label.
		if(aHosprice != null) {
			if (Language.getLocale(this.activity).equals(Locale.ENGLISH)) {
				Double aHosPrice = Double.parseDouble(aHosprice);
				aHosPrice = aHosPrice * 0.01;
				mHosprice = Language.MyLocalizedString(this.activity, R.string.Price_HP) + " " + amount3dFormat.format( aHosPrice ) + Language.MyLocalizedString(this.activity, R.string._10T);
			} else {
				Double aHosPrice = Double.parseDouble(aHosprice);
				mHosprice = Language.MyLocalizedString(this.activity, R.string.Price_HP) + " " + amountFormat.format(aHosPrice) + Language.MyLocalizedString(this.activity, R.string._10T);
			}
		} else {
			mHosprice = "";
		}

		if(aRent != null)
		{
			// Rent is never scaled: "15000" becomes "$15,000" in every locale, with no suffix.
			Double a = Double.parseDouble(aRent);

			mRent = Language.MyLocalizedString(this.activity, R.string.Rent__CO) + " " + amountFormat.format(a);
		}
		else
		{
			mRent = "";
		}
		
		if(aFloor != null)
		{
			mFloor = aFloor;
		}
		else
		{
			mFloor = "";
		}
		
		if(aUpdate != null)
		{
			mUpdate = aUpdate;
		}
		else
		{
			mUpdate = "";
		}
		
		if(aCestate != null)
		{
			mCestate = aCestate;
		}
		else
		{
			mCestate = "";
		}
		
		if(aTitle != null)
		{
			mTitle = aTitle;
		}
		else
		{
			mTitle = "";
		}
		
		if(aWebselect != null)
		{
			mWebselect = aWebselect;
		}
		else
		{
			mWebselect = "";
		}
	}
	
	public String getRef()
	{
		return mRef;
	}
	
	public String getThumbnail()
	{
		return mThumbnail;
	}
	
	public String getAddress()
	{
		return mAddress;
	}
	
	public String getGross()
	{
		return mGross;
	}
	
	public String getSaleable()
	{
		return mSaleable;
	}	

	public String getPrice()
	{
		return mPrice;
	}

	public String getFloor(){return mFloor;}

	public String getRent()
	{
		return mRent;
	}	
	
	public String getUpdate()
	{
		return mUpdate;
	}
	
	public String getCestate()
	{
		return mCestate;
	}

	public String getGreenform()
	{
		return mGreenform;
	}

	public String getHosprice()
	{
		return mHosprice;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
	
	public String getWebselect()
	{
		return mWebselect;
	}	
}
