/*
 * Pops up an alert with a fixed title and icon, the given message, and a single OK button.
 */
package datamaster.co.uk.easybook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ClsMsgBox {
	AlertDialog albox;
	
	/**
	 * The dialog is shown as soon as it is built.
	 */
	ClsMsgBox(Context context, String Message){
		albox =new AlertDialog.Builder(context).create();
		
		// The listener does nothing, so pressing OK only dismisses the dialog.
		final DialogInterface.OnClickListener dialogClickListener=new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
			}
		};
		
		albox.setTitle("New Message"); 
		albox.setIcon(R.drawable.icon);
		albox.setMessage(Message);
		albox.setButton3("OK",dialogClickListener); albox.show();
	}

}
