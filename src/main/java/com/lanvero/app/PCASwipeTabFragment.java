package com.lanvero.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.rw.videowebview.VideoWebview;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Shows one tab's content in a web view. The content is either a plain URL or a "url,referrer"
 * pair whose page is scraped for a playlist URL.
 */
public class PCASwipeTabFragment extends Fragment {

    private String tab;
    private String referrer;
    private VideoWebview videoWebview;
    /**
     * Static, so all fragment instances share one dialog. It is separate from the activity's own
     * dialog.
     */
    private static ProgressDialog mProgressDialog;
    private String scheduleURL = "https://m.cricbuzz.com/cricket-schedule/all-fixtures/international";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // tabsData stays null until the config arrives. The "tab" argument is the pager position
        // set by the adapter.
        if(((PCAMainActivity) getActivity()).tabsData != null && args.getInt("tab") < ((PCAMainActivity) getActivity()).tabsData.length && ((PCAMainActivity) getActivity()).tabsData[args.getInt("tab")] != null){
            tab = ((PCAMainActivity) getActivity()).tabsData[args.getInt("tab")];
        } else{
            tab = scheduleURL;
        }

        View v = inflater.inflate(R.layout.pca_swipe_tab, null, true);

        videoWebview = v.findViewById(R.id.webview);
        videoWebview.getWebView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // JavaScript and the custom client are set only for the schedule fallback, page 0, or the
        // one matched host. Other tabs keep the web view's default behaviour.
        if(((PCAMainActivity) getActivity()).tabsData == null || args.getInt("tab") == 0 || tab.contains("smartcric.com")){
            videoWebview.getSettings().setJavaScriptEnabled(true);
            videoWebview.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // Hides the page while it loads, and creates the dialog only if none
                        // exists.
                        videoWebview.setVisibility(View.GONE);
                        if (mProgressDialog == null) {
                            showSimpleProgressDialog(getActivity(), "", "Loading...", false);
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Strip the site's banners, headers and footers before showing the page
                        if(url.contains("cricbuzz.com") == true){
                            videoWebview.loadUrl("javascript:(function() { document.getElementById('cbz-leaderboard-banner').style.display='none';document.getElementsByClassName('row cbz-div-header')[0].style.display='none';document.getElementsByClassName('row')[1].style.display='none';document.getElementsByClassName('btn-group btn-group-justified')[0].style.display='none';document.getElementsByClassName('form-control')[0].style.display='none';document.getElementsByClassName('row cbz-div-header')[1].style.display='none';document.getElementsByClassName('table-responsive')[0].style.display='none';document.getElementsByClassName('table-responsive')[1].style.display='none';document.getElementsByClassName('ui-footer')[0].style.display='none';document.getElementById('bottom-leaderboard').remove();document.getElementsByClassName('footer-list-menu')[0].remove();})()");
                        } else if(url.contains("smartcric.com") == true){
                            videoWebview.loadUrl("javascript:(function() { document.getElementsByClassName('header')[0].remove();document.getElementsByClassName('add1')[0].remove();document.getElementsByClassName('add')[0].remove();document.getElementsByClassName('contact')[0].remove();document.getElementsByTagName('p')[0].remove();document.getElementsByTagName('p')[1].remove();document.getElementsByTagName('p')[2].remove();document.getElementsByTagName('p')[3].remove();document.getElementsByTagName('p')[4].remove();document.getElementsByTagName('p')[5].remove();})()");
                        }
                        // The 1000 ms delay gives the injected script time to hide elements before
                        // the page becomes visible again.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                videoWebview.setVisibility(View.VISIBLE);
                                removeSimpleProgressDialog();
                            }
                        }, 1000);
                    }

                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        removeSimpleProgressDialog();
                        Toast.makeText(getActivity(), "Something went wrong! try other link", Toast.LENGTH_SHORT).show();
                    }
            });
        }

        // A tab of the form "url,referrer" is scraped for its stream source first
        if(tab.split(",").length == 2){
            referrer = tab.split(",")[1];
            // Dismissed in onPostExecute once scraping ends, whether it succeeded or failed.
            showSimpleProgressDialog(getActivity(), "", "Loading...", false);
            new loadStreamData().execute(tab.split(",")[0]);
        } else{
            videoWebview.getWebView().loadUrl(tab);
            Toast.makeText(getActivity(), "Loading, please wait!", Toast.LENGTH_LONG).show();
        }

        return v;
    }

    /**
     * The field is cleared only if the dialog was showing. A hidden one stays and is reused by
     * showSimpleProgressDialog. Errors from dismissing are logged and swallowed.
     */
    public static void removeSimpleProgressDialog() {
        try {
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        } catch (IllegalArgumentException ie) {
            ie.printStackTrace();

        } catch (RuntimeException re) {
            re.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the dialog once and re-shows it later. isCancelable takes effect only when the
     * dialog is first created.
     */
    public static void showSimpleProgressDialog(Context context, String title,
                                                String msg, boolean isCancelable) {
        try {
            if (mProgressDialog == null) {
                mProgressDialog = ProgressDialog.show(context, title, msg);
                mProgressDialog.setCancelable(isCancelable);
            }

            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }

        } catch (IllegalArgumentException ie) {
            ie.printStackTrace();
        } catch (RuntimeException re) {
            re.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * doInBackground runs off the main thread. onPostExecute runs on it, so view and Toast calls
     * go only there.
     */
    private class loadStreamData extends AsyncTask<String, Void, Void> {
        Document document;
        String sourceUrl = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            String matchURL = params[0];
            try {
                Connection iframeConnection = Jsoup.connect(matchURL);
                iframeConnection.referrer(referrer);
                document = iframeConnection.get();
                Elements scripts = document.getElementsByTag("script");
                Element setupVideoScript = null;

                // Keeps the first script whose body contains "function setupVideo".
                for (int i = 0; i < scripts.size(); i++) {
                    Element e = scripts.get(i);
                    if(setupVideoScript != null){
                        break;
                    }
                    if (e.html().contains("function setupVideo")) {
                        setupVideoScript = e;
                    }
                }

                if (setupVideoScript != null) {
                    Matcher m = Pattern.compile(".*playlist.m3u8.*").matcher(setupVideoScript.toString());
                    if (m.find()) {
                        sourceUrl = m.group().replace("\"", "");
                    }
                    if (sourceUrl.contains("source: '")) {
                        sourceUrl = sourceUrl.replace("source: '", "");
                    }
                    if (sourceUrl.contains("',")) {
                        sourceUrl = sourceUrl.replace("',", "");
                    }
                    if (!sourceUrl.contains("http:") && !sourceUrl.contains("https:")) {
                        sourceUrl = "http:" + sourceUrl;
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            removeSimpleProgressDialog();
            // The app may have closed while scraping, and an address may not have been found
            if (getActivity() == null) {
                return;
            }
            if (sourceUrl.isEmpty()) {
                Toast.makeText(getActivity(), "Error occurred, try again!", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                Toast.makeText(getActivity(), "Loading, please wait!", Toast.LENGTH_LONG).show();
                videoWebview.getWebView().loadUrl(sourceUrl);
            } catch (Throwable e){
                Toast.makeText(getActivity(), "Error occurred, try again!", Toast.LENGTH_SHORT).show();
            }

        }
    }

}
