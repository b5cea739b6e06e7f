/*
 * Shows a warning notice built from the custom_dialog layout, with the update help text, a warning
 * icon and a tick button. The constructor creates the dialog once, and each call to show fills its
 * views again and displays it.
 */
package com.fentavik.xboxlivefriends;

import android.app.Dialog;
import android.content.Context;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class UpdateNoticeDialog
{
  Context context;
  Dialog dialog = null;

  public UpdateNoticeDialog(Context context)
  {
    this.context = context;

    dialog = new Dialog(this.context);
    dialog.setContentView(R.layout.custom_dialog);
    dialog.setTitle("Important Notice!!!");
    // Back and outside taps cannot close the dialog, so the tick button's dismiss is the only way
    // out.
    dialog.setCancelable(false);
  }
  

  public void show()
  {
    showNotice();
  }

  private void showNotice()
  {
    TextView text = (TextView) dialog.findViewById(R.id.customDialogText);
    text.setText(context.getResources().getString(R.string.updateHelp));
    // Must run after setText, because it scans the text already set and turns addresses, links and
    // phone numbers into clickable spans.
    Linkify.addLinks(text, Linkify.ALL);
    ImageView image = (ImageView) dialog.findViewById(R.id.customDialogImage);

    image.setImageResource(R.drawable.warning);

    ImageButton dialogButton = (ImageButton) dialog
        .findViewById(R.id.dialogButtonOK);
    dialogButton.setBackgroundResource(R.drawable.tick);
    // if button is clicked, close the custom dialog
    dialogButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        dialog.dismiss();
      }
    });

    dialog.show();
  }

}
