/*
 * Shows the advanced send settings that sfsms passes in as extras, and hands them back to sfsms
 * whenever the screen closes. onCreate restores a single "send once" checkbox, ten keyword
 * checkboxes and five editable keyword texts from the incoming bundle. finish() then reads the
 * same views into a new bundle under the same keys. Those key names must match what sfsms writes
 * and reads, because the bundle is the only state shared with it.
 */
package com.cyriro.sfsms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

public class MoreSetting extends Activity{
	
	/**
	 * Shown inverted from the stored flag, so a checked box means "uniqueSendSms" is false.
	 */
	private CheckBox uniqueOption;
	
	private CheckBox keyword0checkbox;
	private CheckBox keyword1checkbox;
	private CheckBox keyword2checkbox;
	private CheckBox keyword3checkbox;
	private CheckBox keyword4checkbox;
	private CheckBox keyword5checkbox;
	private CheckBox keyword6checkbox;
	private CheckBox keyword7checkbox;
	private CheckBox keyword8checkbox;
	private CheckBox keyword9checkbox;

	/**
	 * Only slots 5 to 9 have editable text; slots 0 to 4 are checkbox-only, and their words are
	 * not set from this screen.
	 */
	private EditText keyword5;
	private EditText keyword6;
	private EditText keyword7;
	private EditText keyword8;
	private EditText keyword9;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moresetting);
	
		//找到CheckBox
		uniqueOption = (CheckBox)findViewById(R.id.uniqueOption);
		keyword0checkbox = (CheckBox)findViewById(R.id.keyword0checkbox);
		keyword1checkbox = (CheckBox)findViewById(R.id.keyword1checkbox);
		keyword2checkbox = (CheckBox)findViewById(R.id.keyword2checkbox);
		keyword3checkbox = (CheckBox)findViewById(R.id.keyword3checkbox);
		keyword4checkbox = (CheckBox)findViewById(R.id.keyword4checkbox);
		keyword5checkbox = (CheckBox)findViewById(R.id.keyword5checkbox);
		keyword6checkbox = (CheckBox)findViewById(R.id.keyword6checkbox);
		keyword7checkbox = (CheckBox)findViewById(R.id.keyword7checkbox);
		keyword8checkbox = (CheckBox)findViewById(R.id.keyword8checkbox);
		keyword9checkbox = (CheckBox)findViewById(R.id.keyword9checkbox);
		
		//找到EditText
		keyword5 = (EditText)findViewById(R.id.keyword5);
		keyword6 = (EditText)findViewById(R.id.keyword6);
		keyword7 = (EditText)findViewById(R.id.keyword7);
		keyword8 = (EditText)findViewById(R.id.keyword8);
		keyword9 = (EditText)findViewById(R.id.keyword9);
		
		//在Bundle里取得当前设置的参数，用来恢复高级设置界面的CheckBox状态
		// A missing boolean key reads as false, so an unset keyword comes up unchecked.
		Bundle inputBundle = this.getIntent().getExtras();
		//首先是对于不重复设置的恢复
		uniqueOption.setChecked(!inputBundle.getBoolean("uniqueSendSms"));
		
		//对于关键词的恢复
		keyword0checkbox.setChecked(inputBundle.getBoolean("keyWordsChecked0"));
		keyword1checkbox.setChecked(inputBundle.getBoolean("keyWordsChecked1"));
		keyword2checkbox.setChecked(inputBundle.getBoolean("keyWordsChecked2"));
		keyword3checkbox.setChecked(inputBundle.getBoolean("keyWordsChecked3"));
		keyword4checkbox.setChecked(inputBundle.getBoolean("keyWordsChecked4"));
		keyword5checkbox.setChecked(inputBundle.getBoolean("keyWordsChecked5"));
		keyword6checkbox.setChecked(inputBundle.getBoolean("keyWordsChecked6"));
		keyword7checkbox.setChecked(inputBundle.getBoolean("keyWordsChecked7"));
		keyword8checkbox.setChecked(inputBundle.getBoolean("keyWordsChecked8"));
		keyword9checkbox.setChecked(inputBundle.getBoolean("keyWordsChecked9"));
		//对于自定义关键词的恢复
		keyword5.setText(inputBundle.getString("keyWords5"));
		keyword6.setText(inputBundle.getString("keyWords6"));
		keyword7.setText(inputBundle.getString("keyWords7"));
		keyword8.setText(inputBundle.getString("keyWords8"));
		keyword9.setText(inputBundle.getString("keyWords9"));
	}
	
    //离开界面时把高级设置选项带回主界面
    @Override
    public void finish() {
    	// Every way out of this screen ends here, including Back, which onKeyDown sends here.
    	// The settings go back to sfsms on each exit, and there is no separate cancel.
    	Intent backToSfsmsIntent = new Intent();
    	//在backToSfsmsIntent中加入Bundle，返回高级设置选项
    	Bundle outputBundle = new Bundle();
    	// Negated again so the round trip keeps the value: if sfsms sent uniqueSendSms true, the
    	// box showed unchecked, and if left unchanged it writes true back.
    	outputBundle.putBoolean("uniqueSendSms", !uniqueOption.isChecked());
    	
    	// All ten flags are written on every exit, so sfsms gets an explicit false for an
    	// unchecked keyword rather than a missing key.
    	outputBundle.putBoolean("keyWordsChecked0", keyword0checkbox.isChecked());
    	outputBundle.putBoolean("keyWordsChecked1", keyword1checkbox.isChecked());
    	outputBundle.putBoolean("keyWordsChecked2", keyword2checkbox.isChecked());
    	outputBundle.putBoolean("keyWordsChecked3", keyword3checkbox.isChecked());
    	outputBundle.putBoolean("keyWordsChecked4", keyword4checkbox.isChecked());
    	outputBundle.putBoolean("keyWordsChecked5", keyword5checkbox.isChecked());
    	outputBundle.putBoolean("keyWordsChecked6", keyword6checkbox.isChecked());
    	outputBundle.putBoolean("keyWordsChecked7", keyword7checkbox.isChecked());
    	outputBundle.putBoolean("keyWordsChecked8", keyword8checkbox.isChecked());
    	outputBundle.putBoolean("keyWordsChecked9", keyword9checkbox.isChecked());
    	
    	// getText().toString() always yields a string, so keys 5 to 9 come back present even when
    	// a field is empty.
    	outputBundle.putString("keyWords5", keyword5.getText().toString());
    	outputBundle.putString("keyWords6", keyword6.getText().toString());
    	outputBundle.putString("keyWords7", keyword7.getText().toString());
    	outputBundle.putString("keyWords8", keyword8.getText().toString());
    	outputBundle.putString("keyWords9", keyword9.getText().toString());

    	backToSfsmsIntent.putExtras(outputBundle);
    	
    	backToSfsmsIntent.setClass(MoreSetting.this, sfsms.class);
    	// Starts sfsms as a new activity carrying these extras instead of setting a result for the
    	// caller.
    	startActivity(backToSfsmsIntent);
    	// super.finish() does the actual closing, because calling finish() here would recurse into
    	// this override.
    	super.finish();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// Returning true consumes Back, so the default handling does not run after finish()
			// has already sent the settings.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
