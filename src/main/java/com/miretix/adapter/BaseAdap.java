/*
 * Adapter base in which subclasses supply a count, a holder factory and a binding step. getView
 * creates a holder only when no view is recycled, keeps it in the view's tag, and takes it back
 * from there on later calls.
 */
package com.miretix.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * ViewHolder方式的BaseAdapter，子类只需创建和绑定Holder
 */
public abstract class BaseAdap<H extends BaseAdap.Holder> extends BaseAdapter implements AdapterView.OnItemClickListener {

    public abstract int getAdapCount();

    public abstract void bindHolder(H holder, int position);

    public abstract H onCreateHolder();

    @Override
    public int getCount() {
        return getAdapCount();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        H holder;
        if (convertView == null) {
            holder = onCreateHolder();
            convertView = holder.itemView;
            convertView.setTag(holder);
        } else {
            holder = (H) convertView.getTag();
        }
        // The adapter installs itself as the item click listener only when the list has none, so a
        // listener set by the caller wins. The empty onItemClick is there for subclasses to
        // override.
        if (parent instanceof AdapterView && ((AdapterView<?>) parent).getOnItemClickListener() == null) {
            ((AdapterView<?>) parent).setOnItemClickListener(this);
        }
        bindHolder(holder, position);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public static class Holder {
        public final View itemView;

        public Holder(View itemView) {
            this.itemView = itemView;
        }
    }
}
