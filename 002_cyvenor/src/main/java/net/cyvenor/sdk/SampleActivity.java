/*
 * Demo activity with three buttons. One opens the offer wall through the intent from
 * CyvenorFactory.getIntent, one runs CyvenorFactory.runInstallReport, and one opens
 * StatusActivity. Each time the activity resumes it calls CyvenorFactory.startReward with a User
 * instance and the device id, so startReward runs on every return to this screen. Exceptions from
 * these calls are logged or printed and shown as a centered long toast, not passed on.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

public class SampleActivity extends Activity {

	private String endUserId = null;
	private String scenario = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Fixed sample values that getIntent receives when the offer wall is opened.
        endUserId = "USER0000";
        scenario = "REWARD01";
        
        Button adsButton = new Button(this);
        adsButton.setText("Launch offer wall");
        adsButton.setOnClickListener(listenerGoCyvenor);
        adsButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        Button confirmButton = new Button(this);
        confirmButton.setText("Confirm soon!");
        confirmButton.setOnClickListener(listenerConfirmResults);
        confirmButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        Button statusButton = new Button(this);
        statusButton.setText("Show status");
        statusButton.setOnClickListener(listenerShowStatus);
        statusButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        LinearLayout layout = new LinearLayout(this);
        layout.addView(adsButton);
        layout.addView(confirmButton);
        layout.addView(statusButton);
        
        // The button row is added straight into the framework's content root instead of through
        // setContentView.
        ViewGroup contentRoot = (ViewGroup) findViewById(android.R.id.content);
        contentRoot.addView(layout);
    }
    
    @Override
	protected void onResume() {
		super.onResume();
        // The manager supplies the device id passed to startReward. Any exception thrown while
        // getting it or starting the reward lands in the catch below and is shown as a toast.
        TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        try {
			CyvenorFactory.startReward(this,User.getInstance(this, "Default")
					,manager.getDeviceId(), "TestScenario", true, 30000L);
		} catch (Exception e) {
			MLog.e("SampleActivity", "Exception : " + e.getClass().getName() + " " + e.getMessage());
			Toast toast = Toast.makeText(this, e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
    
    /**
     * The listeners are public fields that delegate to public methods, so the same actions can
     * also be called directly with any View.
     */
    public View.OnClickListener listenerGoCyvenor = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			goCyvenorOfferWall(v);
		}
	};
    
    /**
     * オファーウォールを起動するメソッド
     */
    public void goCyvenorOfferWall(View v) {
    	try {
			// Any exception from building the intent or starting the activity is printed and shown
			// to the user instead of ending the activity.
			Intent intent = CyvenorFactory.getIntent(this, endUserId, scenario);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast toast = Toast.makeText(this, e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
    }

    public View.OnClickListener listenerConfirmResults = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			confirmResults(v);
		}
	};
    
    /**
     * インストール完了確認のレポートを実行するメソッド
     */
    public void confirmResults(View v) {
    	try {
			CyvenorFactory.runInstallReport();
		} catch (Exception e) {
			MLog.e("SampleActivity", "Exception : " + e.getClass().getName() + " " + e.getMessage());
			Toast toast = Toast.makeText(this, e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
    }

    public View.OnClickListener listenerShowStatus = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			launchStatusView(v);
		}
	};
    /**
     * 獲得ステータスを表示する画面を起動するメソッド
     */
    public void launchStatusView(View v) {
    	try {
    		// If StatusActivity fails to start, the stack trace is only printed and the user sees
    		// nothing.
    		Intent intent = new Intent(this, StatusActivity.class);
    		startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
