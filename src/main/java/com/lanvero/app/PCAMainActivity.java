package com.lanvero.app;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts six pages in a swipeable pager kept in step with action-bar tabs. A remote JSON config
 * supplies the ad unit IDs and each tab's content.
 */
public class PCAMainActivity extends FragmentActivity implements ActionBar.TabListener {

    private PCATabPagerAdapter tabPagerAdapter;
    public PCACustomViewPager viewPager;
    private ActionBar actionBar;
    private static ProgressDialog mProgressDialog;

    /**
     * The count must match the adapter's getCount (6). Each position also indexes tabsData.
     */
    private String[] tabs = {"Schedule", "Live 1", "Live 2", "Live 3", "Live 4", "Live 5"};

    private String audienceNetworkID;
    private String admobID;
    private String status;
    private com.facebook.ads.InterstitialAd audienceNetworkInterstitialAd;
    private InterstitialAd admobInterstitialAd;

    private JSONArray tabsJson;
    public String[] tabsData;

    /**
     * The address of the tabs config, a setting that tests point at their own server.
     */
    public static String tabsURL = "https://tabs-config.example/tabs.json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pca_activity_main);

        AudienceNetworkAds.initialize(this);

        viewPager = findViewById(R.id.pager);
        viewPager.setOffscreenPageLimit(0);
        tabPagerAdapter = new PCATabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(tabPagerAdapter);
        actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        for (String tab_name : tabs) {
            actionBar.addTab(actionBar.newTab().setText(tab_name).setTabListener(this));
        }

        // Swiping selects the matching action-bar tab. That in turn calls onTabSelected, so a
        // swipe can show an interstitial just as a tap does.
        viewPager.setOnPageChangeListener(new PCACustomViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Runs after the adapter is attached. Pages built before the response arrives see tabsData
        // as null and show the schedule page until the response rebuilds them.
        fetchTabs();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        viewPager.setCurrentItem(tab.getPosition());

        // Even tabs show the Audience Network interstitial, odd tabs the AdMob one
        if(tab.getPosition() % 2 == 0){
            // Shows an ad only if one has finished loading, otherwise does nothing. After showing,
            // a fresh ad starts loading so the next selection can use it.
            if (audienceNetworkInterstitialAd != null && audienceNetworkInterstitialAd.isAdLoaded()) {
                audienceNetworkInterstitialAd.show();
                loadAudienceNetworkInterstitialAd();
            }
        } else {
            if (admobInterstitialAd != null && admobInterstitialAd.isLoaded()) {
                admobInterstitialAd.show();
                loadAdmobInterstitialAd();
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    private void fetchTabs() {
        // Non-cancelable. The AdMob listener dismisses it when an ad loads or fails, and so does a
        // failed or unreadable config.
        mProgressDialog = ProgressDialog.show(PCAMainActivity.this, "", "Loading...");
        mProgressDialog.setCancelable(false);

        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                tabsURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley delivers the response on the main thread, so UI and ad calls here
                        // are allowed.
                        onTabsFetched(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        mProgressDialog.dismiss();
                        Toast.makeText(PCAMainActivity.this, "Error occurred, exit app & try again!", Toast.LENGTH_SHORT).show();
                    }
                });

        queue.add(stringRequest);

    }

    private void onTabsFetched(String response) {
        try {
            // Expects string keys audienceNetworkID, admobID and status, plus an array "tabs" of
            // objects that each have a string "tab". A missing key throws, which skips every later
            // step in this block.
            JSONObject configJson = new JSONObject(response);
            audienceNetworkID = configJson.getString("audienceNetworkID");
            admobID = configJson.getString("admobID");
            status = configJson.getString("status");
            // Ad loading starts before "tabs" is parsed, so a bad tabs array still leaves both ads
            // loading.
            loadAudienceNetworkInterstitialAd();
            loadAdmobInterstitialAd();
            tabsJson = configJson.getJSONArray("tabs");
            // Indexed by tab position; a page without an entry shows the schedule page. If an
            // element fails to parse, the array stays assigned with only its earlier slots filled.
            tabsData = new String[tabsJson.length()];
            for (int i = 0; i < tabsJson.length(); i++) {
                JSONObject tabJson = tabsJson.getJSONObject(i);
                tabsData[i] = tabJson.getString("tab");
            }
            // Rebuilds the pages made before the config arrived
            viewPager.setAdapter(tabPagerAdapter);
        } catch (JSONException e) {
            mProgressDialog.dismiss();
            Toast.makeText(PCAMainActivity.this, "Error occurred, exit app & try again!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back never exits directly. The activity finishes only through Exit, and Rate closes the
        // dialog before opening the store page.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Kindly rate this free app 5 star in play store to support us!")
                .setCancelable(true)
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        rateThisApp();
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    private void rateThisApp() {
        // Tries the store app's market scheme first. If nothing handles it, the https store page
        // opens instead.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.pca.lanvero"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.pca.lanvero")));
        }
    }

    private void loadAdmobInterstitialAd() {
        // Every call replaces the field with a new instance, so the ad that was just shown is
        // dropped.
        admobInterstitialAd = new InterstitialAd(PCAMainActivity.this);
        admobInterstitialAd.setAdUnitId(admobID);
        AdRequest adRequest = new AdRequest.Builder().build();
        admobInterstitialAd.loadAd(adRequest);
        admobInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Whichever ad callback comes first dismisses the shared loading dialog. Later
                // callbacks find it already hidden.
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // Each failure builds and loads a new instance.
                loadAdmobInterstitialAd();
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdClicked() {

            }
        });
    }

    private void loadAudienceNetworkInterstitialAd() {
        // audienceNetworkID is set from the config before any call to this method.
        audienceNetworkInterstitialAd = new com.facebook.ads.InterstitialAd(this, audienceNetworkID);

        audienceNetworkInterstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // On error, this listener's ad is replaced by a new one that loads again.
                loadAudienceNetworkInterstitialAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        audienceNetworkInterstitialAd.loadAd();
    }
}
