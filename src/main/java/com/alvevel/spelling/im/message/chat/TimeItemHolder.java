/*
 * Holds one text row used for time and tip items: the constructor inflates the layout, tags the
 * view with this holder for reuse and looks up the text view once, and setTime only replaces its
 * text.
 */
package com.alvevel.spelling.im.message.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alvevel.spelling.R;

class TimeItemHolder {
    private final View itemView;

    private TextView timeView;

    public TimeItemHolder(Context context) {
        itemView = LayoutInflater.from(context).inflate(R.layout.view_item_chat_time, null);

        itemView.setTag(this);

        findViews();
    }

    private void findViews() {
        timeView = itemView.findViewById(R.id.tvTime);
    }

    public View getItemView() {
        return this.itemView;
    }

    public void setTime(String time) {
        timeView.setText(time);
    }
}
