package datamaster.co.uk.easybook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ClsMsgBox {
	AlertDialog albox;
	
	/**
	 * BoxType is the message text. The dialog is shown as soon as it is built.
	 */
	ClsMsgBox(Context context, String BoxType){
		albox =new AlertDialog.Builder(context).create();
		
		// Does nothing, so OK only closes the dialog.
		final DialogInterface.OnClickListener RvsiconYN=new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
			}
		};
		
		albox.setTitle("New Message"); 
		albox.setIcon(R.drawable.icon);
		albox.setMessage(BoxType);
		albox.setButton3("OK",RvsiconYN); albox.show();
	}

}
