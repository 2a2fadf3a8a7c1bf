/*
 * Shows the text from the launching intent's "msg" extra and returns RESULT_OK to the caller only
 * when the OK button is pressed; leaving any other way keeps the canceled result set at the start
 * of onCreate.
 */
package jp.cyladex.hifiradar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class HiFiResultMessage extends Activity implements View.OnClickListener{
	ImageButton okbutton;
	String msg="None";
	TextView tv;
	
	/* Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		// Set first, so closing the screen by any route other than the OK button reports canceled.
		setResult(Activity.RESULT_CANCELED);
		super.onCreate(savedInstanceState); 
        setContentView(R.layout.hifiresultmessage); 

        okbutton=(ImageButton)findViewById(R.id.resultOKBtn);
        okbutton.setOnClickListener(this);
        
	    Bundle bundle = getIntent().getExtras();
        if ( bundle != null ) {
        	// If the extras lack "msg", getString yields null and replaces the "None" default.
        	msg = bundle.getString("msg");
        }
        tv = (TextView) findViewById(R.id.resultMSG);
        tv.setText(msg);
	}

	@Override
	public void onClick(View v) {
		if ( v == okbutton ) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
}
