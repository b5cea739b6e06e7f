/*
 * Walks the user through five guide pages inside a single Dialog, swapping its text and image in
 * place. show() opens page one. Each page rebinds the OK button so that tapping it loads the next
 * page. The last page turns web, email, phone and map text into links, gives the button a tick
 * background and dismisses the dialog when tapped.
 */
package com.fentavik.xboxlivefriends;

import android.app.Dialog;
import android.content.Context;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class GuideDialog {

	Context context;
	Dialog dialog = null;

	/**
	 * Builds the dialog once, so that every page reuses the same views from custom_dialog.
	 */
	public GuideDialog(Context context){
		this.context = context;
		dialog = new Dialog(this.context);
		dialog.setContentView(R.layout.custom_dialog);
		dialog.setTitle("Xbox Friends Widget Guide");
	}
	
	public void show(){
		showGuide1();
		
	}

	
	
	private void showGuide1(){
		((TextView)dialog.findViewById(R.id.customDialogText)).setText(context.getResources().getString(R.string.Guide1));
		((ImageView)dialog.findViewById(R.id.customDialogImage)).setImageResource(R.drawable.guide1);
		ImageButton ok = (ImageButton)dialog.findViewById(R.id.dialogButtonOK);
		// The button holds only one click listener, so replacing it on each page moves the chain
		// forward by one step.
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGuide2();
			}
		});
		// On later pages the dialog is already showing, and calling show again just keeps it on
		// screen with the new content.
		dialog.show();
	}
	
	
	private void showGuide2(){
		((TextView)dialog.findViewById(R.id.customDialogText)).setText(context.getResources().getString(R.string.Guide2));
		((ImageView)dialog.findViewById(R.id.customDialogImage)).setImageResource(R.drawable.guide2);
		ImageButton ok = (ImageButton)dialog.findViewById(R.id.dialogButtonOK);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGuide3();
			}
		});
		dialog.show();
	}
	
	
	private void showGuide3(){
		((TextView)dialog.findViewById(R.id.customDialogText)).setText(context.getResources().getString(R.string.Guide3));
		((ImageView)dialog.findViewById(R.id.customDialogImage)).setImageResource(R.drawable.guide3);
		ImageButton ok = (ImageButton)dialog.findViewById(R.id.dialogButtonOK);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGuide4();
			}
		});
		dialog.show();
	}
	
	
	private void showGuide4(){
		((TextView)dialog.findViewById(R.id.customDialogText)).setText(context.getResources().getString(R.string.Guide4));
		((ImageView)dialog.findViewById(R.id.customDialogImage)).setImageResource(R.drawable.guide4);
		
		ImageButton ok = (ImageButton)dialog.findViewById(R.id.dialogButtonOK);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGuide5();
			}
		});
		dialog.show();
	}
	
	private void showGuide5(){
		TextView guideText = (TextView)dialog.findViewById(R.id.customDialogText);
		guideText.setText(context.getResources().getString(R.string.Guide5));
		// Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses in the
		// final text tappable.
		Linkify.addLinks(guideText, Linkify.ALL);
		((ImageView)dialog.findViewById(R.id.customDialogImage)).setImageResource(R.drawable.finish_flag);
		ImageButton ok = (ImageButton)dialog.findViewById(R.id.dialogButtonOK);
		// The tick background marks this page as the last one. The listener below closes the
		// dialog instead of going on.
		ok.setBackgroundResource(R.drawable.tick);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
