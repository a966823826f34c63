// Stand-in for the VideoWebview library (not served): a plain web view that is its own inner web view.
package com.rw.videowebview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class VideoWebview extends WebView {

    public VideoWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebView getWebView() {
        return this;
    }
}
