/*
 * Shows the bundled help page in a WebView, with the screen locked to portrait.
 */
package com.seldaro.ddl;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

public class HelpActivity extends Activity{
    public static final String ACTION = "com.bbgou.intent.action.help";
    private TextView tvTitle;
    private WebView wvHelp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.help_main);
        wvHelp = (WebView)findViewById(R.id.wvHelp);
        wvHelp.loadUrl("file:///android_asset/help/help.html");
    }
}
