/*
 * Shows report reasons as a single-choice list whose data source must be a ReportListRequest,
 * which holds the selected index. Each row shows the reason's name and is marked selected when its
 * position matches that index. A click stores the new index, tells the optional listener which
 * item was chosen, and redraws the list so the mark moves.
 */
package com.alvevel.spelling.im.report.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.pagedlist.ObservableList;
import cn.cydevex.ui.DataAdapter;

import com.alvevel.spelling.R;

public class ReportAdapter extends DataAdapter<ReportItem> {

    private final OnReportSelectedListener listener;

    public ReportAdapter(Context context, ObservableList<? extends ReportItem> dataSource, OnReportSelectedListener listener) {
        super(context, dataSource);
        this.listener = listener;
    }

    @Override
    protected View newView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated and given a holder only when none is recycled; a recycled row reuses
        // its holder from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.report_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.contentView = convertView.findViewById(R.id.tvContent);
            holder.selectView = convertView.findViewById(R.id.tvSelect);
            convertView.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final ReportItem item = dataSource.getItem(position);
        holder.contentView.setText(item.getName());
        // The cast needs the data source to be a ReportListRequest, or a ClassCastException
        // follows.
        if (position == ((ReportListRequest) dataSource).getSelectedIndex()) {
            holder.selectView.setSelected(true);
        } else {
            holder.selectView.setSelected(false);
        }
        // A new click listener is set on every bind so it holds this row's position and item, not
        // those of the row's last use.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.trackClick(view);
                ((ReportListRequest) dataSource).setSelectedIndex(position);
                if (listener != null) {
                    listener.onReportSelected(item);
                }
                // Redraws all rows so the previous choice loses its mark.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }


    public interface OnReportSelectedListener {
        void onReportSelected(ReportItem reportItem);
    }

    class ViewHolder {
        TextView contentView;
        TextView selectView;
    }
}
