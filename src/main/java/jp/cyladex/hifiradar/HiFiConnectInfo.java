/*
 * Collects a password for the calling screen. It returns RESULT_OK with the entered text and a
 * hex-or-ASCII choice, or RESULT_CANCELED. The radio group tracks the choice, and the OK and
 * cancel buttons end the activity with the matching result.
 */
package jp.cyladex.hifiradar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class HiFiConnectInfo extends Activity implements 
								View.OnClickListener,
								RadioGroup.OnCheckedChangeListener{
	private ImageButton okButton;
	private ImageButton cancelButton;
	private TextView password;
	/**
	 * 1 means ASCII and 0 means hex; ASCII until the user picks otherwise.
	 */
	private int checked = 1;
	private RadioGroup hexORascii;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preset so leaving without pressing a button reports a cancel.
		setResult(RESULT_CANCELED);
		// XMLからレイアウト設定を取得
        setContentView(R.layout.hificonnectex);

		okButton = (ImageButton)findViewById(R.id.ConnectOKBtn);
        okButton.setOnClickListener(this);
        cancelButton = (ImageButton)findViewById(R.id.ConnectCancelBtn);
        cancelButton.setOnClickListener(this);
		password = (TextView)findViewById(R.id.ConnectPassword);
		hexORascii = (RadioGroup)findViewById(R.id.hexorascii);
		hexORascii.setOnCheckedChangeListener(this);
        
		// Without extras WEP is assumed; the hex/ASCII choice is hidden only when "cap" is exactly
		// "WPA".
		String cap = "WEP";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			cap = extras.getString("cap");
        }
		if(cap.equals("WPA")){
			hexORascii.setVisibility(View.GONE);
		}
	}
	public void onClick(View view) {
		if(view == okButton){
			Intent intent = new Intent();
			// Returned under the keys "check" and "password".
			intent.putExtra("check", checked);
			intent.putExtra("password", password.getText().toString());
			setResult(RESULT_OK,intent);
			finish();
		}else if(view == cancelButton) {
			setResult(RESULT_CANCELED);
    		finish();
		}
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(checkedId == R.id.ASCII){
			checked = 1;
		}else if(checkedId == R.id.Hex){
			checked = 0;
		}
	}

}
