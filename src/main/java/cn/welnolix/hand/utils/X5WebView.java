/*
 * WebView that hands JSON commands to the page's onCmd function and queues them until the first
 * page load finishes.
 */
package cn.welnolix.hand.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 腾讯 x5 浏览器
 */

public class X5WebView extends WebView {

    private final List<String> messages = new ArrayList<>();
    private boolean loaded = false;

    public X5WebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                // Set before flushing so that send evaluates instead of adding to the list being
                // iterated; the flag is never cleared, so later loads get messages at once.
                loaded = true;
                for (String json : messages) send(json);
                messages.clear();
            }
        });
    }

    //交给页面 onCmd(json)，页面加载完成前先缓存
    public void send(String json) {
        // json goes in raw as the call argument, so it must be valid JavaScript, such as a JSON
        // object.
        if (loaded) evaluateJavascript("onCmd(" + json + ")", null);
        else messages.add(json);
    }
}
