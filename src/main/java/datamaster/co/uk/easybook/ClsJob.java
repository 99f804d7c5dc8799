/*
 * Holds one dispatched job. DecodeJob fills it from a packet: it starts from ClearJob's defaults,
 * reads fields by key and turns the GPFlags text into booleans. VAL, VALF and DecodeType turn
 * missing or malformed text into 0 rather than throwing. GetArchive and GetArchiveUnAcpt serialise
 * the job into a record whose fields are separated by the 0x02 character and which ends with "E"
 * and 0x04. CheckJobTime returns the gap in minutes between the pickup time and the clock.
 */
package datamaster.co.uk.easybook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ClsJob {

    public String Jid;

    public boolean IsJobDecoded = false;

    public String OfferOveride;
    public String Pick1;
    public String Pick2;
    public String Pick3;
    public int Pick3i;
    public String Dest1;
    public String Dest2;
    public String Dest3;
    public int Dest3i;

    public String Account;

    public String CustName;
    public String AccountRef;

    public int Tariff;
    public int TariffMode;

    public String PTime;
    public String RxTime;

    public String Comments;
    public String Flags;

    public int AutoPOBCount;

    public boolean EnablePOB;
    public boolean EnableRingBack;
    public boolean EnableAutoPOB;
    public boolean EnableClear;


    public boolean isMultiPick;
    public boolean isMultiDrop;
    public int MultPntDone;
    public boolean Drop1Done;

    public boolean ReqRecMultiPnts;

    public boolean isFixedPrice;
    public boolean isQuotedPrice;
    public boolean isAccount;
    public boolean isTicket;
    public boolean isTicketReq;

    public boolean isWaitRet;
    public boolean isRegular;
    public boolean isPrebooked;

    public boolean ReqRingback;
    public int RingBackType;
    public boolean doneRingback;

    public boolean ReqDocket;
    public boolean ReqPrice;
    public boolean ReqWaiting;
    public boolean ReqMileage;
    public boolean AutoPrice;
    public boolean doneSoonClr;
    public boolean doneWaitRet;

    public String WaitingAt;
    public String WaitMilage;

    public boolean ReturnPriceInfo;
    public String PricedAt;
    public String MileageAt;
    public String ExtrasAt;

    public boolean WrapUp;
    public boolean IsComplete;

    public int OvMeterMode;

    public String[] SigData;
    public int SigDataSize;
    public int SigDataWidth;

    public boolean ReqSig;

    public boolean GotSig;
    public String SigName;
    public String Sig;

    public float Sercharge;
    public float PriceMul;
    public int DiscountPercent;
    public float DiscountFixed;
    public float AltMinFare;

    public ClsTariff JobTariff;

    public String SentPrice;

    public int extras1;
    public int extras2;

    public String ExInfo1;
    public String ExInfo2;

    public String LCard;

    public boolean POBDone;

    public String XXXStatus;

    public int MultCount;
    public String CarType;

    public String[] MPick = new String[8];
    public String[] MDrop = new String[8];

    public String PickType;
    public String DestType;

    public int PickTypeCode;
    public int DestTypeCode;

    public boolean DestExI;
    public boolean PickExI;

    public String PCpick;
    public String PCdrop;

    public String OSpick;
    public String OSdrop;

    public String DocketNum;

    public boolean StripeOK;
    public String StripeToken;
    public int StripeState;

    /**
     * ClearJob sets Pick1 to "Not Avalible" and the constructor then replaces it with "Never Set",
     * so a new object and a cleared one show different pickup text.
     */
    public ClsJob() {
        ClearJob();
        Pick1 = "Never Set";
    }

    /**
     * Does the same decoding as DecodeJob but discards the returned wait mode.
     */
    public void XXClsJob(ClsPacket Pak) {
        DecodeJob(Pak);
    }

    public void ClearJob() {

        EnablePOB = false;
        EnableRingBack = false;
        EnableAutoPOB = false;
        EnableClear = false;
        AutoPOBCount = 0;

        StripeToken = "";
        StripeState = 0;
        StripeOK = false;

        Pick1 = "Not Avalible";

        OfferOveride = "";
        PTime = "";
        CustName = "";
        Account = "";
        AccountRef = "";

        isMultiPick = false;
        isMultiDrop = false;
        ReqRecMultiPnts = false;

        Drop1Done = false;
        POBDone = false;
        MultPntDone = 0;


        isFixedPrice = false;
        isQuotedPrice = false;
        isAccount = false;
        isTicket = false;
        isTicketReq = false;
        isWaitRet = false;
        isRegular = false;
        isPrebooked = false;

        ReqRingback = false;
        RingBackType = 0;
        doneRingback = false;

        ReqDocket = false;
        ReqPrice = false;
        ReqWaiting = false;
        ReqMileage = false;
        AutoPrice = false;
        doneSoonClr = false;
        doneWaitRet = false;

        ReturnPriceInfo = false;
        Tariff = 0;
        TariffMode = 0;

        WrapUp = false;
        IsComplete = false;

        OvMeterMode = 0;

        SigData = null;
        SigDataSize = 0;
        SigDataWidth = 0;
        ReqSig = false;
        GotSig = false;
        SigName = "";
        Sig = "";

        Sercharge = 0;
        PriceMul = 1.0f;
        DiscountPercent = 0;
        DiscountFixed = 0;
        AltMinFare = 0;

        ExInfo1 = "";
        ExInfo2 = "";
        MultCount = 0;
        CarType = "";

        // Only slots 1 to 5 of the eight-slot arrays are used, and slots 0, 6 and 7 are never
        // assigned, so they stay null.
        for (int n = 1; n <6; n++) {
            MPick[n] = "";
            MDrop[n] = "";
        }

        DestExI = false;
        PickExI = false;

        WaitMilage = "0";

        PickType = "";
        DestType = "";
        PickTypeCode = 0;
        DestTypeCode = 0;

        // Stamps RxTime at clearing time, so DecodeJob's call records the moment the job was
        // decoded.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");

        RxTime = sdf.format(new Date());
    }


    public String DecodeJob(ClsPacket Pak) {

        String WaitMode = "";
        int tInt = 0;

        // Clearing first matters because the flag tests below only ever set booleans to true, so
        // each job must start from false.
        ClearJob();

        OfferOveride = Pak.SeekData("OOver");
        CustName = Pak.SeekData("Name");

        Pick1 = Pak.SeekData("Pick1");
        Pick2 = Pak.SeekData("Pick2");
        Pick3 = Pak.SeekData("Pick3");

        Dest1 = Pak.SeekData("Dest1");
        Dest2 = Pak.SeekData("Dest2");
        Dest3 = Pak.SeekData("Dest3");

        PickType = Pak.SeekData("PUTyp");
        DestType = Pak.SeekData("DPTyp");
        PickTypeCode = DecodeType(PickType);
        DestTypeCode = DecodeType(DestType);

        // Non-numeric text leaves the int copy at 0.
        try {
            Dest3i = Integer.parseInt(Dest3);
        } catch (Exception yy) {
            Dest3i = 0;
        }

        try {
            Pick3i = Integer.parseInt(Pick3);
        } catch (Exception yy) {
            Pick3i = 0;
        }

        Account = Pak.SeekData("Acc");
        AccountRef = Pak.SeekData("AccRef");

        // TariffMode becomes 1 only when Tarf parses as an integer. Otherwise it keeps ClearJob's
        // 0.
        try {
            Tariff = Integer.parseInt(Pak.SeekData("Tarf"));
            TariffMode = 1;
        } catch (Exception ee) {
            Tariff = 0;
        }

        OvMeterMode = VAL(Pak.SeekData("MM"));

        try {
            WaitMode = Pak.SeekData("TarfWM");
        } catch (Exception ee) {
        }

        PTime = Pak.SeekData("Time");

        // This replaces the value read from "Name" above.
        CustName = Pak.SeekData("CustName");

        Comments = Pak.SeekData("Comment");

        Flags = Pak.SeekData("GPFlags");

        MultCount = 0;

        // MultCount ends as the highest index from 1 to 5 holding a pick or a drop. For example,
        // MP1 and MD3 filled gives MultCount 3 with both multi flags true.
        for (int n = 1; n < 6; n++) {
            MPick[n] = Pak.SeekData("MP" + n);
            if (!MPick[n].contentEquals("")) {
                isMultiPick = true;
                MultCount = n;
            }

            MDrop[n] = Pak.SeekData("MD" + n);
            if (!MDrop[n].contentEquals("")) {
                isMultiDrop = true;
                MultCount = n;
            }
        }

        SentPrice = Pak.SeekData("FPri");

        // Flags are case-sensitive substring matches and later tests can override earlier ones.
        // "Qp" clears the fixed price set by "Fb", and "TR" also sets the ticket flag. Of Rl, Rm
        // and Rx the last one present wins, so Rl with Rx gives RingBackType 2.
        if (Flags.contains("Fb")) {
            isFixedPrice = true;
        }

        if (Flags.contains("Qp")) {
            isQuotedPrice = true;
            isFixedPrice = false;
        }

        if (Flags.contains("Rg")) {
            isRegular = true;
        }

        if (Flags.contains("Ac")) {
            isAccount = true;
        }

        if (Flags.contains("Pb")) {
            isPrebooked = true;
        }

        if (Flags.contains("Tr")) {
            isTicket = true;
        }

        if (Flags.contains("TR")) {
            isTicket = true;
            isTicketReq = true;
        }

        if (Flags.contains("Wr")) {
            isWaitRet = true;
        }

        if (Flags.contains("Rb")) {
            ReqRingback = true;
        }

        if (Flags.contains("+Lp")) {
            ReqRecMultiPnts = true;
        }

        if (Flags.contains("+d")) {
            ReqDocket = true;
        }

        if (Flags.contains("+sg")) {
            ReqSig = true;
        }

        if (Flags.contains("Rl")) {
            RingBackType = 0;
        }

        if (Flags.contains("Rm")) {
            RingBackType = 1;
        }

        if (Flags.contains("Rx")) {
            RingBackType = 2;
        }

        if (Flags.contains("qS")) {
            ReqSig = true;
        }

        if (Flags.contains("qP")) {
            ReqPrice = true;
        }

        if (Flags.contains("qD")) {
            ReqDocket = true;
        }

        if (Flags.contains("qW")) {
            ReqWaiting = true;
        }

        if (Flags.contains("qM")) {
            ReqMileage = true;
        }

        // qA is tested after qP, qW and qM, so it cancels those requests and sets AutoPrice
        // whatever else is present.
        if (Flags.contains("qA")) {
            ReqMileage = false;
            ReqWaiting = false;
            ReqPrice = false;
            AutoPrice = true;
        }

        Sercharge = VALF(Pak.SeekData("Extra"));
        PriceMul = VALF(Pak.SeekData("PMul"));
        DiscountPercent = VAL(Pak.SeekData("DiscP"));
        DiscountFixed = VALF(Pak.SeekData("DiscF"));
        AltMinFare = VALF(Pak.SeekData("AMinF"));

        ExInfo1 = Pak.SeekData("Info1");
        ExInfo2 = Pak.SeekData("Info2");

        // Fills a default only when Info2 is empty. The account test runs last, so a fixed-price
        // account job shows "On Account" plus the account code, and a quoted job without an
        // account shows empty text.
        if (ExInfo2.length() == 0) {
            if (isFixedPrice) {
                ExInfo2 = "Fixed Price";
            }

            if (isQuotedPrice) {
                ExInfo2 = "";
            }

            if (isAccount) {
                ExInfo2 = "On Account " + Account;
            }

        }

        PCpick = Pak.SeekData("PCP");
        PCdrop = Pak.SeekData("PCD");

        try {
            tInt = Integer.parseInt(Pak.SeekData("EXi"));
        } catch (Exception iii) {
        }

        // EXi acts as two bits: 1 sets the pickup flag, 2 the destination flag and 3 both. A
        // missing or bad value leaves tInt at 0, so neither is set.
        if (tInt == 1 | tInt == 3) {

            PickExI = true;
        }

        if (tInt == 2 | tInt == 3) {

            DestExI = true;
        }

        OSpick = Pak.SeekData("PLc");
        OSdrop = Pak.SeekData("DLc");

        CarType = Pak.SeekData("CTyp");

        Jid = Pak.SeekData("JID");

        IsJobDecoded = true;
        // Returns the raw TarfWM text to the caller without storing it on the job.
        return WaitMode;
    }


    /**
     * Writes status, receive time, Pick1, Pick3, the destination pair, an "Ac" or "X" account
     * marker, customer, car type and job ID. For status 3 or 4 the destination is written as "Not
     * Revealed" and "0".
     */
    public String GetArchive(int stat) {

        String b = "";
        char x = 0x02;
        char last = 0x04;

        b = b + stat + x;
        b = b + RxTime + x;
        b = b + Pick1 + x;
        b = b + Pick3 + x;

        if (stat == 3 || stat == 4) {
            b = b + "Not Revealed" + x;
            b = b + '0' + x;
        } else {
            b = b + Dest1 + x;
            b = b + Dest3 + x;
        }

        if (isAccount) {
            b = b + "Ac" + x;
        } else {
            b = b + "X" + x;
        }



        b = b + CustName + x;
        b = b + CarType + x;
        b = b + Jid + x;

        b = b + "E" + last;

        return b;

    }

    /**
     * Uses the same layout as GetArchive, but the pickup is hidden and the destination, customer,
     * car type and job ID are blank, leaving status, receive time, Pick3 and "X".
     */
    public String GetArchiveUnAcpt(int stat) {

        String b = "";
        char x = 0x02;
        char last = 0x04;

        b = b + stat + x;
        b = b + RxTime + x;
        b = b + "Not Revealed" + x;

        b = b + Pick3 + x;

        b = b + x;
        b = b + '0' + x;

            b = b + "X" + x;

        b = b + x; // CustName
        b = b + x; //  C TYPE
        b = b + x;

        b = b + "E" + last;

        return b;

    }

    public void XXXArchive(Context con,int stat) {

        String b = "";
        char x = 0x02;
        char last = 0x04;


        b = b + stat + x;
        b = b + RxTime + x;
        b = b + Pick1 + " " + Pick3 + x;
        b = b + Dest3 + x;

        if (isAccount) {
            b = b + "A" + x;
        } else {
            b = b + "X" +x;
        }

        b = b + "E" +last;



    }



    /**
     * Drops the first character of SentPrice before parsing, so "X12.50" gives 12.5. A null, empty
     * or unparsable value is caught and gives 0.
     */
    public float GetFixedPrice() {

        String strprice;

        Log.e("Easybook", "FIXEDPRICE="+SentPrice);

        strprice = "";
        try {
            strprice = SentPrice.substring(1);
        } catch (Exception yy) {
        }

        return VALF(strprice);
    }


    /**
     * Trims the text, then parses it. Any exception, including one from a null input, gives 0.
     */
    public float VALF(String inp) {
        float value;
        try {
            value = Float.parseFloat(inp.trim());
        } catch (Exception xx) {
            value = 0;
        }
        return value;
    }

    public int VAL(String inp) {
        int value;
        try {
            value = Integer.parseInt(inp.trim());
        } catch (Exception xx) {
            value = 0;
        }
        return value;
    }

    /**
     * Returns 2 for "RS", and 1 for "RH" or any text starting with "C", else 0. Empty text makes
     * substring throw, and the catch keeps 0.
     */
    private int DecodeType(String ty) {
        int res = 0;
        try {
            if (ty.contentEquals("")) {  res = 0;}
            if (ty.contentEquals("RS")) { res = 2; }
            if (ty.contentEquals("RH")) { res = 1; }
            if (ty.substring(0, 1).contentEquals("C")) { res = 1; }
        } catch (Exception e) {}
        return res;
    }


    /**
     * Returns the minutes from now until PTime, folded into plus or minus 12 hours so times across
     * midnight compare the short way. PTime 00:10 at 23:50 gives -1420, which becomes +20.
     * Unparsable text returns -99.
     */
    public Long CheckJobTime() {

        Date d1 = null;
        Date d2 = null;

        try {
            d1 = new SimpleDateFormat("HH:mm", Locale.UK).parse(PTime);
        } catch (ParseException e) {
            return (long) -99;
        }
        Calendar now = Calendar.getInstance();
        // The current time is built as unpadded text such as "9:5". Parsing it with the same
        // pattern as PTime puts both on the same base date, so their difference is only the
        // time-of-day gap.
        @SuppressLint("SimpleDateFormat") String CT = now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE);

        try {
            d2 = new SimpleDateFormat("HH:mm", Locale.UK).parse(CT);
        } catch (ParseException e) {
            return (long) -99;
        }

        long diff = d1.getTime() - d2.getTime();
        long diffMinutes = diff / (60 * 1000);

        if (diffMinutes > 12 * 60) {
            diffMinutes = diffMinutes - (24 * 60);
        }
        if (diffMinutes < -12 * 60) {
            diffMinutes = diffMinutes + (24 * 60);
        }

        return diffMinutes;
    }
}
