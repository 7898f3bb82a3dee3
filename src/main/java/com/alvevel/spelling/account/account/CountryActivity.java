/*
 * Lists the countries from the country manager and returns the one the user taps. routeTo opens
 * the router path whose handler calls startFromActivity. A tapped row finishes the activity with
 * RESULT_OK and a "CountryCode" extra, the key FindPasswordInputPhoneNumberActivity reads in
 * onActivityResult.
 */
package com.alvevel.spelling.account.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.settings.CountryInfo;
import com.obvalia.log.ParamMap;
import com.obvalia.route.Router;

import java.util.ArrayList;

public class CountryActivity extends BaseActivity {
    private ListView listView;
    private CountryAdapter adapter;
    private ArrayList<CountryInfo> countries;
    public static void routeTo(Activity ac, int requestCode) {
        ParamMap ext = new ParamMap();
        ext.put("request_code", requestCode);
        Router.getInstance().open(ac, "/account/register/phone/countries", ext);
    }


    /**
     * A result comes back only when requestCode is above 0; with 0 or below the activity is
     * started plainly and the selection goes nowhere.
     */
    public static void startFromActivity(Activity ac, int requestCode) {
        Intent intent = new Intent(ac, CountryActivity.class);

        if (requestCode > 0) {
            ac.startActivityForResult(intent, requestCode);
        } else {
            ac.startActivity(intent);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ac_country;
    }

    @Override
    protected boolean isAvailable() {
        // The list is fetched here and initData later hands it to the adapter. This always reports
        // available, even for an empty list.
        countries = AppServices.getCountryManager().getCountryList();
        return true;
    }

    @Override
    protected void initViews() {
        listView = (ListView) findViewById(R.id.lvCountry);
    }

    @Override
    protected void initData() {
        adapter = new CountryAdapter(this, countries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @AutoClick
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ClickTracker.trackItemClick(parent, view, position);
                // Taps at positions at or past the adapter's count are ignored and leave the
                // screen open.
                if (position < adapter.getCount()) {
                    Intent intent = new Intent();
                    intent.putExtra("CountryCode", ((CountryInfo) adapter.getItem(position)).getCode());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adapter is created only in initData, so it can still be null here.
        if (adapter != null) {
            adapter.unregisterListener();
        }
    }
}
