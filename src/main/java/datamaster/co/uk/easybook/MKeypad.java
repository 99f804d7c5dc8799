/*
 * Full-screen numeric keypad that collects one value, with its prompt chosen by the KeyType set on
 * the application object before launch. Key presses rebuild the text in the KeyValue view. OK can
 * first check a price, then broadcasts the text with a type tag in a package-restricted "KEYPAD"
 * intent, clears KeyType and closes. A gesture overlay recognises shapes from a raw gesture
 * library and opens a message overlay for the one named gestz. The receiver bound in onCreate is
 * released in onDestroy.
 */
package datamaster.co.uk.easybook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MKeypad extends Activity implements OnGesturePerformedListener {
    GestureLibrary mLibrary;
    private String GetType;
    private int MType;
    private ClsEasybookInf EBcon = new ClsEasybookInf();
    /**
     * Out-of-range price confirmations still refused; set to 2 only in onCreate.
     */
    private int priceAttempts;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.keypad);
        LoadGestLibs();
        // Paired with UnBindMe in onDestroy.
        EBcon.BindMe(this, mGenReceiver);
        APPEasybook ea = (APPEasybook) getApplicationContext();
        // A KeyType with no case below leaves GetType null and the layout's own texts, and OK then
        // sends a null tag.
        MType = ea.KeyType;
        TextView Title=(TextView)findViewById(R.id.KeyHeading);
        TextView Val=	(TextView)findViewById(R.id.KeyValue);
        priceAttempts=2;


        switch (MType) {
            case 1:
                Title.setText("Enter Key");
                Val.setText(" ");
                GetType = "Key";
                break;

            case 2:
                Title.setText("Enter Car Number");
                Val.setText(" ");
                GetType = "Car";
                break;

            case 3:
                Title.setText("Enter Driver Number");
                Val.setText(" ");
                GetType = "Dvr";
                break;

            case 4:
                Title.setText("Enter Price");
                // The "£" prefix is part of the edited text: Del can remove it like a digit, and
                // OK strips it before sending.
                Val.setText("£");
                GetType = "price";
                break;

            case 5:
                Title.setText("Enter Mileage");
                Val.setText("");
                GetType = "mileage";
                break;

            case 6:
                Title.setText("Enter Waiting Time");
                Val.setText("");
                GetType = "wtime";
                break;
            case 7:
                Title.setText("Enter Docket Number");
                Val.setText("");
                GetType = "docket";
                break;
            case 8:
                Title.setText("System Pin");
                Val.setText(" ");
                GetType = "Sys";
                break;
            case 9:
                Title.setText("Enter Pin");
                Val.setText(" ");
                GetType = "Pin";
                break;
            case 10:
                Title.setText("Enter Loyalty Card");
                Val.setText(" ");
                GetType = "Lcard";
                break;

            case 11:
                Title.setText("Enter Ticket Number");
                Val.setText(" ");
                GetType = "TickNum";
                break;
            case 12:
                Title.setText("Enter Tariff");
                Val.setText(" ");
                GetType = "Tariff";
                break;
            case 21:
                Title.setText("Enter Card Number");
                Val.setText(" ");
                GetType = "CCNum";
                break;
            case 22:
                Title.setText("Card Exp Date MMYY");
                Val.setText(" ");
                GetType = "CCExp";
                break;
            case 23:
                Title.setText("Card CVV Number");
                Val.setText(" ");
                GetType = "CCCVV";
                break;
            case 24:
                Title.setText("Issue No");
                Val.setText(" ");
                GetType = "CCIssue";
                break;
            case 25:
                Title.setText("Enter Fare");
                Val.setText("£");
                GetType = "CCFare";
                break;
            case 33:
                Title.setText("Enter Ticket Number");
                Val.setText(" ");
                GetType = "TickEnt";
                break;
        }


    }

    @Override
    protected void onDestroy() {
        Log.i("Easybook", "ME:**Destroy**");
        EBcon.UnBindMe();
        super.onDestroy();
    }

    public void cmdClicked(View x) {

        APPEasybook ea=(APPEasybook) getApplicationContext();

        String ToAdd="";
        TextView KV=	(TextView)findViewById(R.id.KeyValue);
        // The view's text is the whole entry so far; each press rebuilds it as Old plus ToAdd at
        // the end of this method.
        String Old=(String)KV.getText();
        Log.w("Easybook", "x=" + x.getId() + "  ?=2131230780");
        switch (x.getId()) {
            case R.id.CKey0:
                ToAdd = "0";
                break;
            case R.id.CKey1:
                ToAdd = "1";
                break;
            case R.id.CKey2:
                ToAdd = "2";
                break;
            case R.id.CKey3:
                ToAdd = "3";
                break;
            case R.id.CKey4:
                ToAdd = "4";
                break;
            case R.id.CKey5:
                ToAdd = "5";
                break;
            case R.id.CKey6:
                ToAdd = "6";
                break;
            case R.id.CKey7:
                ToAdd = "7";
                break;
            case R.id.CKey8:
                ToAdd = "8";
                break;
            case R.id.CKey9:
                ToAdd = "9";
                break;
            // The delete key and a tap on the value both remove the last character, and an empty
            // value stays empty.
            case R.id.CKeyDel:
                if (Old.length() > 0)
                    Old = Old.substring(0, Old.length() - 1);
                break;
            case R.id.KeyValue:
                if (Old.length() > 0)
                    Old = Old.substring(0, Old.length() - 1);
                break;
            case R.id.CKeyDot:
                ToAdd = ".";
                break;
            case R.id.CKeyOK:

                // Only price entries are checked; every other type goes straight to the broadcast.
                if (GetType!=null && GetType.toLowerCase().contentEquals("price"))                {
                    // A failed check breaks out before sending, so the activity stays open and the
                    // text is unchanged.
                    if (ea.Settings.SanityChkPounds && !Old.contains(".")) {
                        Toast.makeText(this, "Must be pounds and pence.", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The first value outside 1 to 29.99 is refused with a toast, which takes
                    // priceAttempts from 2 to 1; the next out-of-range OK takes it to 0 and is
                    // sent as is. Text that does not parse as a number skips this check and is
                    // sent.
                    if (ea.Settings.SanityChkPrice) {
                        try {
                            double mCost=Float.parseFloat(Old.replace("£",""));
                            if (mCost<1 || mCost>29.99) {
                                if (--priceAttempts>0) {
                                    Toast.makeText(this, "Check Value", Toast.LENGTH_SHORT).show();
                                    break;
                                }
                            }
                        } catch (Exception ee) {

                        }
                    }
                }

                // The receiver gets only digits and dots, with GetType naming which field they
                // belong to.
                Old=Old.replace("£","");
                Intent intent = new Intent("KEYPAD");
                intent.setPackage(getPackageName());
                intent.putExtra("Datamaster.co.uk.Pack", GetType);
                intent.putExtra("Datamaster.co.uk.Pack2", Old);
                sendBroadcast(intent);
                // KeyType returns to 0 only when a value is sent; leaving with Back keeps it set.
                ea.KeyType=0;
                this.finish();
                break;

            default:
                // Any other view wired to this handler appends "?" to the value.
                ToAdd="?";
        }

        // Runs after every case, including refused OK presses, where ToAdd is empty and the text
        // stays the same.
        KV.setText(Old+ToAdd);
    }



    @Override
    public void onBackPressed() {
        Log.d("CDA", "onBackPressed Called");
        TextView KV=	(TextView)findViewById(R.id.KeyValue);
        String Old=(String)KV.getText();
        KV.setText(Old.substring(0,Old.length()));
        super.onBackPressed();
    }

    private BroadcastReceiver mGenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("DATAUPDATE")) {
            }
        }

    };

    private void LoadGestLibs() {
        mLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
        // If the library fails to load, no listener is attached and gestures do nothing.
        if (!mLibrary.load()) {
            return;
        }
        GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
        gestures.addOnGesturePerformedListener(this);
    }

    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

        // Only a top prediction scoring above 2.5 and drawn at least 60 pixels high and wide is
        // acted on, so small strokes are ignored.
        if (predictions.size() > 0 && predictions.get(0).score > 2.5) {
            String result = predictions.get(0).name;
            if (gesture.getBoundingBox().height() < 60)
                return;
            if (gesture.getBoundingBox().width() < 60)
                return;


            // The gestz shape posts message type 99 through the application object and starts
            // MsgOverlay in a new task; other recognised names do nothing.
            if ("gestz".equalsIgnoreCase(result)) {
                APPEasybook ea=(APPEasybook) getApplicationContext();
                ea.MsgBody="REJECTED DEVICE PLEASE CONTACT OFFICE";
                ea.MsgType=99;
                Intent MMsg = new Intent(this, MsgOverlay.class);

                MMsg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(MMsg);
                return;

            }

        }
    }

}
