/*
 * Adapter for the mention picker: it lists group members with avatar and name and narrows them by
 * a name keyword. members is the list on screen, while filteredMembers holds the full snapshot
 * that each filter pass searches, taken by setMembers or by the first filter call. setMembers
 * replaces both lists and refreshes, so after it the visible list is unfiltered until filter is
 * called again. getItem reads the visible list, so a position always refers to what is currently
 * shown.
 */
package com.alvevel.spelling.im.message.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;

import com.alvevel.spelling.R;
import com.obvalia.image.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * at adapter for members
 */
class AtMemberAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;

    /**
     * Rows on screen; after filter it points either at the snapshot or at a freshly built match
     * list.
     */
    private List<UserInfo> members;
    /**
     * Full member set that filter searches; null until setMembers or the first filter call fills
     * it.
     */
    private ArrayList<UserInfo> filteredMembers;

    /**
     * Held while filteredMembers is replaced.
     */
    private final Object lock = new Object();

    /**
     * @param context the context
     * @param members members to show
     */
    public AtMemberAdapter(final Context context, ArrayList<UserInfo> members) {
        super();

        this.context = context;
        inflater = LayoutInflater.from(context);
        this.members = members;
    }

    @Override
    public int getCount() {
        return members == null ? 0 : members.size();
    }


    /**
     * Null becomes an empty list so getItem and filter keep working; the snapshot is a separate
     * copy, and filter only reassigns members, so the caller's list is never changed here.
     */
    public void setMembers(ArrayList<UserInfo> members) {
        if (null == members) {
            this.members = new ArrayList<>();
        } else {
            this.members = members;
        }

        synchronized (lock) {
            filteredMembers = new ArrayList<>(this.members);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; rows are told apart by position only.
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        if (null == v) {
            holder = new ViewHolder();

            v = inflater.inflate(R.layout.view_item_at_members, null);
            holder.avatar = v.findViewById(R.id.pvAvatar);
            holder.nameText = v.findViewById(R.id.tvName);
            holder.divider = v.findViewById(R.id.viewDivider);
            holder.allDivider = v.findViewById(R.id.vgAllDivider);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final UserInfo userInfo = (UserInfo) getItem(position);
        holder.avatar.setData(userInfo.getPicture(context));
        holder.nameText.setText(userInfo.getName());
        // Both divider views are set on every bind so a recycled row keeps no stale visibility:
        // the last row shows only divider, the id-0 "all" entry that AtMemberListActivity adds
        // shows allDivider, and other rows show neither.
        if (position == getCount() - 1) {
            holder.allDivider.setVisibility(View.GONE);
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            if (0 == userInfo.getId()) {
                holder.divider.setVisibility(View.GONE);
                holder.allDivider.setVisibility(View.VISIBLE);
            } else {
                holder.allDivider.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * 过滤数据
     *
     * @param text 关键字
     */
    public void filter(String text) {
        // Nothing can be filtered before members exist.
        if (null == members) {
            return;
        }

        if (null == filteredMembers) {
            synchronized (lock) {
                filteredMembers = new ArrayList<>(members);
            }
        }


        // Empty text restores the full snapshot.
        if (TextUtils.isEmpty(text)) {
            members = filteredMembers;
        } else {
            text = text.toLowerCase();
            final int count = filteredMembers.size();
            ArrayList<UserInfo> filterList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                final UserInfo value = filteredMembers.get(i);
                // Same rule as the chat-list filter: a name matches, ignoring case, when it or any
                // space-separated word starts with the keyword, e.g. "li" keeps "Li Wei" and "Amy
                // Lin".
                final String valueText = value.getName().toLowerCase();
                if (valueText.startsWith(text)) {
                    filterList.add(value);
                } else {
                    final String[] words = valueText.split(" ");

                    for (String word : words) {
                        if (word.startsWith(text)) {
                            filterList.add(value);
                            break;
                        }
                    }
                }
            }
            members = filterList;
        }

        notifyDataSetChanged();
    }

    private class ViewHolder {
        public PictureView avatar;
        public TextView nameText;
        public View divider;
        public View allDivider;
    }
}
