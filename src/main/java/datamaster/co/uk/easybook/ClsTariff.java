/*
 * Computes a fare from a price sheet indexed by tenths of a mile, plus waiting time, surcharge,
 * multiplier, minimums, extras and discounts, using settings read from a ClsPacket. The
 * constructor parses the packet and then resets every per-job adjustment, so AddSerCharge,
 * SetMultiplier, AddDiscount and SetAltMinFare only take effect when called after it. PriceJob
 * turns distance and waiting seconds into a rounded-down price and keeps the figure before
 * discount for GetPreDiscountPrice. PriceExtras applies the same extras and discount steps to a
 * price the caller supplies. Adjustments persist across calls until they are changed.
 */
package datamaster.co.uk.easybook;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

@SuppressWarnings("ALL")
public class ClsTariff {

	public float InitFare;
	public float TrueMinFare;
	public float IWTRate;
	private float AltMinFare;
	private boolean HasErrors;
	public float WTRate;
	private float RPMile;
	private float Tsheet[];
	private int TsheetSize;
	private int RoundFactor;
	private float PreDiscountPrice;
	private float Sercharge,Multiplier;
	private float Discount,Discount2;
	public boolean ExtrasEnabled1;
	public boolean ExtrasEnabled2;
	private float ExtrasRate1;
	private float ExtrasRate2;
	public boolean PostChargeWaiting;

	public void SetAltMinFare(float mMinFare) {
		AltMinFare=mMinFare;
	}

	public float GetExtras(int mExt1Count,int mExt2Count) {

		return (ExtrasRate1*mExt1Count)+(ExtrasRate2*mExt2Count);

	}
	public void AddSerCharge(float mSerCharge) {
		this.Sercharge = mSerCharge;
	}

	public void SetMultiplier(float mMultiplier) {

		// A zero multiplier would make every fare zero, so it is treated as 1.
		if (mMultiplier == 0.0f) mMultiplier = 1;
		this.Multiplier = mMultiplier;
	}

	public void AddDiscount(int mDiscount, float mFaredif) {

		if (mDiscount==0) {
			this.Discount = 1;
		} else  {
			// Turns a percentage off into a factor, so 15 gives 0.85; mFaredif is a flat amount
			// subtracted after that factor is applied.
			this.Discount = ((float)(100-mDiscount)/100);
		}
		this.Discount2 = mFaredif;

	}

	public float GetPreDiscountPrice() {
		return PreDiscountPrice;
	}

	private void ClearAdditional(){

		this.Sercharge=0;
		this.Multiplier=1;
		this.Discount=1;
		this.Discount2=0;
		PreDiscountPrice=0;
		this.AltMinFare=0;
	}

	public String Vers;

	public ClsTariff(ClsPacket mPack) {

		Vers = mPack.SeekData("Vers");
		WTRate = VALF(mPack.SeekData("WTime"));
		IWTRate = VALF(mPack.SeekData("IWTime"));
		RPMile = VALF(mPack.SeekData("AdMls"));
		RoundFactor=VAL(mPack.SeekData("Round"));
		SetTSheet(mPack.SeekData("Sheet"));
		InitFare = VALF(mPack.SeekData("Min"));
		TrueMinFare=VALF(mPack.SeekData("TruMin"));

		ExtrasRate1=VALF(mPack.SeekData("ExtR1"));
		ExtrasRate2=VALF(mPack.SeekData("ExtR2"));
		// An extra is enabled only by a positive rate, and a missing or unreadable rate parses as
		// 0 and leaves it off.
		if (ExtrasRate1>0) ExtrasEnabled1=true;
		if (ExtrasRate2>0) ExtrasEnabled2=true;

		// Decides whether waiting time is added after the InitFare minimum check instead of before
		// it.
		PostChargeWaiting = mPack.SeekData("Cwt").contains("C");
		ClearAdditional();

	}

	public float PriceExtras(float mPreExtra,int mExt1Count,int mExt2Count,boolean UseSubDec) {

		PreDiscountPrice=mPreExtra+((ExtrasRate1*mExt1Count)+(ExtrasRate2*mExt2Count));
		return RoundDown((PreDiscountPrice*Discount)-Discount2);
	}

	public float PriceJob(float mDist, float mWtSecs, float mMiles, int mExt1Count, int mExt2Count, boolean UseSubDec) {

		// A sheet that failed to parse prices every job at 0.
		if (HasErrors) return 0;
		float mWT;
		// WTRate is per minute, so 150 seconds at 0.20 gives 0.50.
		mWT = WTRate * (mWtSecs / 60);
		int mSubDec=0;
		if (UseSubDec) {
			mSubDec=GetSubDec(mDist);
		}
		// The sheet is indexed in tenths of a mile. With UseSubDec, the hundredths digit
		// interpolates between neighbouring steps.
		float mTotal =GetTSheetPrice(GetRealDec(mDist),mSubDec);

		if (!PostChargeWaiting) mTotal += mWT;
		if (mTotal < InitFare) mTotal = InitFare;

		// post-charge waiting is added after the minimum fare check
		mTotal=(PostChargeWaiting)?(mTotal+mWT)+Sercharge:(mTotal)+Sercharge;

		mTotal=mTotal*Multiplier;

		// AltMinFare is applied after surcharge and multiplier but before extras and discount, so
		// the discounted result can end up below it.
		if (mTotal < AltMinFare) mTotal = AltMinFare;

		PreDiscountPrice=mTotal + ((ExtrasRate1*mExt1Count)+(ExtrasRate2*mExt2Count));
		// Example with RoundFactor 10: a sheet price of 8.14 plus 0.50 waiting is 8.64, above a
		// 5.00 minimum; with no surcharge or extras and multiplier 1, a 10% discount gives 7.776,
		// and RoundDown makes that 7.70.
		mTotal=RoundDown((PreDiscountPrice*Discount)-Discount2);


		return mTotal;
	}

	public void SetTSheet(String Dta) {

		try {
			String Bit[];
			Bit = Dta.split(",");
			TsheetSize = Bit.length;
			// TsheetSize is one less than the number of comma fields, and only that many entries
			// are filled, each divided by 100. A bad field becomes 0 through VALF, while a null
			// Dta throws and sets HasErrors.
			TsheetSize--;
			Tsheet = new float[Bit.length];
			for (int ii = 0; ii < TsheetSize; ii++) {
				Tsheet[ii] = VALF(Bit[ii]) / 100;
			}

		} catch (Exception ee) {
			HasErrors = true;
		}
	}

	private float XGetTSheetPrice(float mMiles) {

		int mIndex = (int) (mMiles * 10);
		if (mIndex > TsheetSize - 1) {
			float mPrice =Tsheet[TsheetSize - 1] + ((mMiles - 20) * RPMile);
			return mPrice;
		}
		return Tsheet[mIndex];
	}

	private float GetTSheetPrice(float mMiles,int SubDec) {

		float mPrice;
		int mIndex = (int) (mMiles * 10);
		// With no next step to interpolate towards, the price is the last filled entry plus RPMile
		// for each mile over 19.9.
		if (mIndex > TsheetSize -2 ) {
			mPrice =Tsheet[TsheetSize - 1] + ((mMiles - 19.9f) * RPMile);
		} else {
			float mBase,mStep;
			mBase = Tsheet[mIndex];
			mStep = Tsheet[mIndex+1];
			// Moves SubDec tenths of the way to the next step, so base 8.00, next 8.20 and SubDec
			// 7 give 8.14.
			return (((mStep-mBase)/10)*SubDec)+mBase;
		}
		return mPrice;
	}

	private float RoundUp(float mValue) {
		if (mValue==0) return 0;
		int cPrice,mBand;
		float bPrice;
		cPrice=(int)((mValue*100)-1);
		mBand=RoundFactor-(cPrice%RoundFactor);
		cPrice=cPrice+mBand;
		bPrice=(float)cPrice/100;
		return bPrice;

	}


	/**
	 * Truncates to whole pence, then down to a multiple of RoundFactor. For example, with a factor
	 * of 10, 7.56 gives 7.50. A float just below a whole penny, such as 7.5999994 for 7.60, counts
	 * as that penny. RoundFactor must be non-zero.
	 */
	private float RoundDown(float mValue) {

		if (mValue==0) return 0;
		int cPrice;
		float bPrice;
		cPrice=Math.round(mValue*1000)/10;
		cPrice=cPrice-(cPrice%RoundFactor);
		bPrice=(float)cPrice/100;
		return bPrice;

	}

	/**
	 * Null, blank or non-numeric text gives 0, so a missing packet field reads as 0; VAL below
	 * does the same for integers.
	 */
	public float VALF(String TT) {
		try {
			TT = TT.trim();
			return Float.parseFloat(TT);
		} catch (Exception es) {
			return 0;
		}
	}

	public int VAL(String TT) {
		try {
			TT = TT.trim();
			return Integer.parseInt(TT);
		} catch (Exception es) {
			return 0;
		}
	}

	private int GetSubDec(float mReal) {

		// With "#0.00", 3.47 formats as "3.47", and the text from two places past the "." is the
		// hundredths digit, 7.
		String mFDec=DecFormat(mReal,"#0.00");
		int mSpos=mFDec.indexOf(".")+2;
		return Integer.parseInt(mFDec.substring(mSpos));
	}

	private float GetRealDec(float mReal) {

		// Cuts the same two-decimal text just after the tenths, so 3.47 gives 3.4 and the
		// hundredths are dropped rather than rounded.
		String mFDec=DecFormat(mReal,"#0.00");
		int mSpos=mFDec.indexOf(".")+2;
		return VALF(mFDec.substring(0,mSpos));
	}

	private String DecFormat(float mReal,String Maske) {
		// A fixed locale keeps the "." that GetSubDec and GetRealDec look for.
		DecimalFormat mFormat = new DecimalFormat(Maske, DecimalFormatSymbols.getInstance(Locale.UK));
		return mFormat.format(mReal);
	}

}
