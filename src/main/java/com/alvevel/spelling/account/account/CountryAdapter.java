/*
 * Supplies a list view with one row per CountryInfo, showing the Chinese name when the device
 * locale is Chinese and the default name otherwise. The constructor registers the adapter with the
 * app's country manager, and each onCountriesLoaded callback calls notifyDataSetChanged so the
 * rows are redrawn. The owner calls unregisterListener when it is done, which stops those
 * callbacks.
 */
package com.alvevel.spelling.account.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.media.AndroidUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.settings.CountryInfo;
import com.alvevel.spelling.settings.CountryManager;

import java.util.ArrayList;

public class CountryAdapter extends BaseAdapter implements CountryManager.CountryListener {

    private final Context context;

    /**
     * Held by reference as passed in; it may be null, in which case getCount reports 0 rows.
     */
    private final ArrayList<CountryInfo> countries;

    public CountryAdapter(Context context, ArrayList<CountryInfo> countries) {
        this.context = context;
        this.countries = countries;
        // Registration happens at construction, so every adapter built stays subscribed until
        // unregisterListener is called.
        AppServices.getCountryManager().addCountryListener(this);
    }

    @Override
    public int getCount() {
        return countries == null ? 0 : countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryViewHolder holder;
        // A recycled row already carries its holder as a tag, so the name view is looked up only
        // when a row is first inflated.
        if (convertView != null) {
            holder = (CountryViewHolder) convertView.getTag();
        } else {
            holder = new CountryViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_country, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_country);
            convertView.setTag(holder);
        }

        CountryInfo countryInfo = (CountryInfo) getItem(position);
        if (AndroidUtils.isChineseLocale()) {
            holder.nameView.setText(countryInfo.getCountryCn());
        } else {
            holder.nameView.setText(countryInfo.getCountry());
        }

        return convertView;
    }

    public void unregisterListener() {
        AppServices.getCountryManager().removeCountryListener(this);
    }

    @Override
    public void onCountriesLoaded() {
        notifyDataSetChanged();
    }

    private class CountryViewHolder {
        private TextView nameView;
    }

}
