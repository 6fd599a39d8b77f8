/*
 * Hosts the app's HTML interface in a WebView and bridges it to native code in MyUtils. The page
 * sends messages through the "external" JavaScript object, and they are replayed on the UI thread
 * into MyUtils.m_platform.onJsCallback; native code answers with callJs. The activity registers
 * itself as MyUtils.m_activity in onCreate and clears it in onDestroy. Dialog, VPN permission and
 * authentication requests that arrive from other threads are posted to m_handler.
 */
package com.syvetix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.syvetix.client.MyVpnService;
import com.syvetix.server.MyFirebaseMessagingService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

public class MainActivity extends AppCompatActivity {
    private Context m_context;
    public WebView m_webView = null;
    public static final int ACT_VPN_APPROVE = 1234;
    public static final int ACT_WIFI_LIST = 1236;

    /**
     * Created during construction on the main thread, so everything posted here runs on the UI
     * thread, which the dialogs and WebView calls depend on.
     */
    public Handler m_handler = new Handler();
    public boolean g_isOn = false;
    /**
     * Set in onResume and cleared in onPause, so it is true only while the activity is in the
     * foreground.
     */
    public boolean m_isAtFront = true;

    private TextView mTextMessage;

    /**
     * Exposed to page scripts as window.external, so a script calling external.postMessage("...")
     * lands here.
     */
    public class JsCallback {
        @JavascriptInterface
        public void postMessage(final String msg) {
            // WebView invokes interface methods on its own background thread, so the message is
            // moved to the UI thread before it reaches native code.
            m_handler.post(new Runnable(){
                @Override
                public void run() {
                    MyUtils.m_platform.onJsCallback(msg);
                }
            });
        }
    }

    //called first
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        m_context = getApplicationContext();
        // The activity is registered and MyUtils is initialized ahead of the launch-intent
        // handling below, which calls MyUtils.m_platform.
        MyUtils.m_activity = this;
        MyUtils.init(m_context);

        //handle notification from MyFirebaseMessagingService if started
        this.onNewIntent(getIntent());

        //tablet specific has special layout
        if( !getResources().getBoolean(R.bool.isTablet)){
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        m_webView = findViewById(R.id.webview);
        WebSettings settings = m_webView.getSettings();

        settings.setJavaScriptEnabled(true);
        m_webView.setWebChromeClient( new WebChromeClient());
        // Lets script in the asset page loaded below read other file: URLs.
        settings.setAllowFileAccessFromFileURLs(true);

        m_webView.addJavascriptInterface(new JsCallback(),"external");

        m_webView.loadUrl("file:///android_asset/html/main.html");

        MyUtils.trace("MainActivity onCreated:"+this.hashCode());

        MyFirebaseMessagingService.onViewCreated();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if( intent == null ) return;
        String pairId = intent.getStringExtra("pairId");
        // Intents without a non-empty pairId, including a plain launch, are ignored. This holds
        // for both the cold start in onCreate and later notification taps.
        if( pairId == null || pairId.isEmpty() ) return;

        MyUtils.m_platform.onNotificationNative(pairId);
    }

    @Override
    public void onResume(){
        MyUtils.trace("MainActivity onResume:"+this.hashCode());
        super.onResume();
        m_isAtFront = true;
    }

    @Override
    public void onPause(){
        MyUtils.trace("MainActivity onPause:"+this.hashCode());
        super.onPause();
        MyUtils.cancelAlertIfAny();
        m_isAtFront = false;
    }

    @Override
    public void onDestroy(){
        MyUtils.trace("MainActivity onDestroy:"+this.hashCode());
        super.onDestroy();
        // Clears the shared reference only if no newer MainActivity instance has replaced it, so a
        // recreated activity is not lost when the old one is destroyed late.
        if( this == MyUtils.m_activity ) MyUtils.m_activity = null;
    }

    public void callJs(final String js){
        m_handler.post(new Runnable(){
            @Override
            public void run() {
                // evaluateJavascript must run on the UI thread. The null callback discards any
                // value the script returns.
                m_webView.evaluateJavascript( js, null );
            }
        });
    }

    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Besides real permission results, startVpn calls this directly with RESULT_OK and null
        // data when consent was already given, so both paths start MyVpnService here.
        if (requestCode == ACT_VPN_APPROVE ) {
            if( resultCode == Activity.RESULT_OK) {
                MyUtils.trace( "VPN approved");
                MyUtils.startService( MyVpnService.class );
            }
            else {
                String msg = "Fail to start VPN client. VPN not approved on device.";
                // Any other result, including the user backing out of the system dialog, is
                // reported to native code as this message.
                MyUtils.m_platform.platformVpnOnStartResultNative( msg );
            }
        }
    }

    public void onClick(View view) {
        MyUtils.vibrate(true);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void showAlert(final String message){
        m_handler.post(new Runnable(){
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(message);
                builder.setPositiveButton("OK", null);
                builder.create().show();
            }
        });
    }

    public void showAlertPlus(
        final String title,
        final String message,
        final String btnText,
        final String dlgId,
        final String dlgParam
    ){
        m_handler.post(new Runnable(){
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(message);
                builder.setTitle(title);

                builder.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Replies through the same path as page messages. For dlgId "x" and
                        // dlgParam "y" the message is "method=onDlgInput&dlgId=x&input=y". Cancel
                        // only closes the dialog.
                        MyUtils.m_platform.onJsCallback("method=onDlgInput&dlgId="+dlgId+"&input="+dlgParam);
                    }
                });
                builder.setNegativeButton("Cancel",null);

                builder.create().show();
            }
        });
    }

    /**
     * Static, so at most one such alert shows across activity instances. It is reset when the
     * dialog is dismissed or fails to build or show.
     */
    public static Dialog m_pendingAlert; //ensure single alert
    public void showAlertWithNotShowAgain(final String msg, final String prefId){
        // Checked on the caller's thread before posting. Once the box has been ticked and Ok
        // pressed, the message never shows again for this prefId.
        if( MyUtils.getBoolPref(prefId) ) return;

        m_handler.post(new Runnable(){
            @Override
            public void run() {
                try {
                    // A request made while an alert is open is dropped, not queued.
                    if (m_pendingAlert != null) return;

                    final View content = getLayoutInflater().inflate(R.layout.alert, null);

                    TextView tv = content.findViewById(R.id.txtMessage);
                    tv.setText(msg);

                    android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(MainActivity.this);
                    alert.setView(content);
                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            CheckBox chkNotShowAgain = content.findViewById(R.id.chkNotShowAgain);
                            // The box is read only on Ok, so closing the dialog another way leaves
                            // the preference unset and the alert can return.
                            if( chkNotShowAgain.isChecked() ) MyUtils.setBoolPref(prefId,true);

                            dialog.dismiss();
                        }
                    });

                    m_pendingAlert = alert.create();
                    m_pendingAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            m_pendingAlert = null;
                        }
                    });
                    m_pendingAlert.show();
                } catch(Exception ex){ m_pendingAlert = null; }
            }
        });

    }

    //runs on the UI thread so the VPN permission dialog can be shown
    public void startVpn(){
        m_handler.post(new Runnable(){
            @Override
            public void run() {
                // prepare returns an Intent only while user consent is still needed; null means
                // consent is already held.
                Intent vpnIntent = VpnService.prepare(MainActivity.this);
                if (vpnIntent != null){
                    startActivityForResult(vpnIntent, ACT_VPN_APPROVE);
                }
                else{ //already approved
                    onActivityResult( ACT_VPN_APPROVE, Activity.RESULT_OK, null );
                }
            }
        });
    }


    //Android 6 biometric authentication
    public void showAuthenticate(final String reason){
        // Reports "not_available" when either the version check or the biometric check fails, so
        // the result callback fires on every path.
        if (MyUtils.isAndroid60() && Android60.hasBiometric()) {
            Android60.cliShowBiometric(reason);
        }
        else
            MyUtils.m_platform.onAuthenticateResultNative(reason,"not_available");
    }

    //misc for debugging to dump class
    public static void dumpClass(Class c){
        // Lists declared fields with their types, then declared methods with each generic
        // parameter type, all through MyUtils.trace.
        MyUtils.trace("*****************************dmp c:"+c.getName());

        Field[] fields = c.getDeclaredFields();
        Method[] methods = c.getDeclaredMethods();

        for (int i=0; i<fields.length; i++) {
            MyUtils.trace("fld: "+fields[i].getName()+"="+fields[i].getType().toString());
        }
        for (int i=0; i<methods.length; i++) {
            MyUtils.trace("mtd: "+methods[i].getName());
            Type[] gpt = methods[i].getGenericParameterTypes();
            for( int j = 0; j < gpt.length; j++ ) {
                MyUtils.trace( "  param=" + gpt[j].toString() );
            }
        }
    }
}
