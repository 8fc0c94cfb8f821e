/*
 * Offers a translucent full-screen dialog that shows the place saved in usrPref under PLACE_PREF,
 * or "NA" if none is stored, along with a radius field. The close icon dismisses the dialog, and
 * the search button hands the parsed whole-mile radius to Near.searchNear.
 */
package com.solrovia.vine;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvator.vineflow.R;

public final class PrivacyDialog extends Dialog {

  TextView    place = null;
  SharedPreferences usrPref;
  ImageView close;
  EditText miles;
  Button search;
  Near near;
  
  public PrivacyDialog(Context context, SharedPreferences usrPref, Near near) {
    super(context, android.R.style.Theme_Translucent_NoTitleBar);
    // The animation style goes on the window attributes here, before the dialog is first shown.
    getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    this.usrPref = usrPref;
    this.near = near;
  }

  PrivacyDialog instance;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    instance = this;
    setContentView(R.layout.near_by_dialog);
    place = (TextView) findViewById(R.id.location_text);
    place.setText(usrPref.getString(Constants.PLACE_PREF, "NA"));
    close = (ImageView)findViewById(R.id.close_button);
    miles = (EditText)findViewById(R.id.edit_radius);
    search = (Button)findViewById(R.id.location_button);
    
    close.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        instance.dismiss();
      }
    });
    
    search.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // The dialog closes first, then the radius text is parsed. Blank or non-integer input, and
        // anything searchNear throws, ends in the "Please correct the miles" toast rather than a
        // crash.
        instance.dismiss();
        try {
          int radius = Integer.parseInt(""+miles.getText());
          near.searchNear(radius);
        }catch(Exception e) {
          Toast.makeText(getContext(), "Please correct the miles", Toast.LENGTH_SHORT).show();
        }
        
        
      }
    });
    
  }

  
  
  @Override
  protected void onStop() {
    super.onStop();
  }

}
