/*
 * Lets the user edit an SMS text passed in under the "originSms" extra, with a live character
 * count shown against 70. Confirm starts sfsms with the edited text under "newSms" and closes this
 * screen. Cancel and the Back key start sfsms with no extras. Every exit goes forward to sfsms
 * through a new intent rather than returning a result.
 */
package com.cyriro.sfsms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EditSMSActivity extends Activity {

	private Button okButton;
	private Button cancelButton;
	
	private EditText editSmsEditText;
	private TextView editSMSCountSmsLengthTextView;
	
	/**
	 * One listener serves both buttons and tells them apart by view id, so it expects only Buttons
	 * with these two ids to be registered.
	 */
	private View.OnClickListener myListener = new View.OnClickListener() {
		public void onClick(View v) {
			Button b = (Button) v;
			switch(b.getId()) {
				case R.id.editSMSConfirmBtn:
					Intent backToSfsmsIntent = new Intent();
					
					//在intent中加入Bundle，返回新的短信内容
					Bundle outputBundle = new Bundle();
					outputBundle.putString("newSms", editSmsEditText.getText().toString());
					backToSfsmsIntent.putExtras(outputBundle);
					
					backToSfsmsIntent.setClass(EditSMSActivity.this, sfsms.class);
					EditSMSActivity.this.startActivity(backToSfsmsIntent);
		        	EditSMSActivity.this.finish();
					break;
				case R.id.editSMSCancelBtn:
					Intent backToSfsmsIntent2 = new Intent();
					backToSfsmsIntent2.setClass(EditSMSActivity.this, sfsms.class);
					EditSMSActivity.this.startActivity(backToSfsmsIntent2);
		        	EditSMSActivity.this.finish();
					break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editsms);
		
		okButton = (Button)findViewById(R.id.editSMSConfirmBtn);
		cancelButton = (Button)findViewById(R.id.editSMSCancelBtn);
		
		editSmsEditText = (EditText)findViewById(R.id.editSmsEditText);
		editSMSCountSmsLengthTextView = (TextView)findViewById(R.id.editSMSCountSmsLengthTextView01);
		
		//在Bundle里取得原来的短信内容
		Bundle inputBundle = this.getIntent().getExtras();
		// Precondition: the launching intent carries an extras bundle, since it is read here
		// without a null check.
		String originSms = inputBundle.getString("originSms");
		editSmsEditText.setText(originSms);
		// Set once by hand because the watcher below is attached only afterwards, so the setText
		// above does not trigger it; for example, a 12-character original shows "12 / 70".
		editSMSCountSmsLengthTextView.setText(editSmsEditText.getText().length() + " / 70");
		
		okButton.setOnClickListener(myListener);
		cancelButton.setOnClickListener(myListener);
		
		TextWatcher tw = new TextWatcher() {
			
			//对发送的短信长度进行检查
			@Override
			public void afterTextChanged(Editable s) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Recounts the whole text on every edit instead of using start, before or count;
				// the other two callbacks do nothing.
				editSMSCountSmsLengthTextView.setText(editSmsEditText.getText().length() + " / 70");
			}
		};		
		
		editSmsEditText.addTextChangedListener(tw);
		
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Intent backToSfsmsIntent = new Intent();
			backToSfsmsIntent.setClass(this, sfsms.class);
			startActivity(backToSfsmsIntent);	
			this.finish();
		}
		// After sfsms is started and this screen finishes, the key still goes to the default
		// handling, and its result is returned.
		return super.onKeyDown(keyCode, event);
	}	
}
