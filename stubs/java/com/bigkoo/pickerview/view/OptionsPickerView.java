/* Stand-in for Android-PickerView's OptionsPickerView (com.bigkoo.pickerview.view), which no
 * registry serves: a dialog at the bottom of the screen with three linked lists side by side
 * (e.g. province, city, district). Picking in the first list refills the second and third, picking
 * in the second refills the third; each change is reported to the OnOptionsSelectChangeListener.
 * "确定" reports the three positions to the OnOptionsSelectListener and closes, "取消" just closes. */
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.Collections;
import java.util.List;

/**
 * Always shows a Dialog with three ListViews picked by tapping. The library instead scrolls wheel
 * views, and unless it is set to dialog mode, attaches the picker to the activity's decor view.
 */
public class OptionsPickerView {

    private final PickerOptions options;
    private final Dialog dialog;
    private final Column[] columns = new Column[3];
    private final int[] selected = new int[3];

    private List<?> items1 = Collections.emptyList();
    private List<? extends List<?>> items2;
    private List<? extends List<? extends List<?>>> items3;

    public OptionsPickerView(PickerOptions options) {
        this.options = options;
        Context context = options.context;
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.parseColor("#F5F5F5"));
        TextView cancel = barText(context, "取消", density);
        TextView title = barText(context, options.title, density);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        final TextView confirm = barText(context, "确定", density);
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(confirm);
        root.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (44 * density)));

        LinearLayout lists = new LinearLayout(context);
        lists.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < 3; i++) {
            columns[i] = new Column(context, i);
            lists.addView(columns[i].list, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        root.addView(lists, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (220 * density)));

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OptionsPickerView.this.options.selectListener != null) {
                    OptionsPickerView.this.options.selectListener
                            .onOptionsSelect(selected[0], selected[1], selected[2], v);
                }
                dismiss();
            }
        });
    }

    private TextView barText(Context context, String text, float density) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setTextColor(Color.parseColor("#057dff"));
        int pad = (int) (16 * density);
        view.setPadding(pad, 0, pad, 0);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * The three lists: items2.get(i) belongs to items1's item i, items3.get(i).get(j) to item j
     * of items2.get(i). The second and third may be null or shorter than the first.
     */
    public void setPicker(List<?> items1, List<? extends List<?>> items2,
                          List<? extends List<? extends List<?>>> items3) {
        this.items1 = items1 != null ? items1 : Collections.emptyList();
        this.items2 = items2;
        this.items3 = items3;
        selected[0] = options.option1;
        selected[1] = options.option2;
        selected[2] = 0;
        refresh(0);
        for (Column column : columns) {
            column.list.setSelection(selected[column.level]);
        }
    }

    public void show() {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int alpha = Color.alpha(options.backgroundColor);
            if (alpha == 0) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(alpha / 255f);
            }
        }
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    private List<?> itemsOf(int level) {
        if (level == 0) {
            return items1;
        }
        if (level == 1) {
            return pick(items2, selected[0]);
        }
        List<? extends List<?>> cities = pick(items3, selected[0]);
        return pick(cities, selected[1]);
    }

    private static <E extends List<?>> E pick(List<E> lists, int index) {
        return lists != null && index >= 0 && index < lists.size() ? lists.get(index) : null;
    }

    /** Brings the lists from the given level on in line with the selection above them. */
    private void refresh(int fromLevel) {
        for (int level = fromLevel; level < 3; level++) {
            List<?> items = itemsOf(level);
            int size = items != null ? items.size() : 0;
            if (selected[level] >= size || selected[level] < 0) {
                selected[level] = 0;
            }
            columns[level].setItems(items);
        }
    }

    private void onPicked(int level, int position) {
        if (selected[level] == position) {
            return;
        }
        selected[level] = position;
        if (options.restoreItem) {
            for (int later = level + 1; later < 3; later++) {
                selected[later] = 0;
            }
        }
        refresh(level);
        for (int later = level + 1; later < 3; later++) {
            columns[later].list.setSelection(selected[later]);
        }
        if (options.changeListener != null) {
            options.changeListener.onOptionsSelectChanged(selected[0], selected[1], selected[2]);
        }
    }

    /** One of the three lists. */
    private class Column extends BaseAdapter implements AdapterView.OnItemClickListener {
        final int level;
        final ListView list;
        private List<?> items = Collections.emptyList();

        Column(Context context, int level) {
            this.level = level;
            list = new ListView(context);
            list.setDivider(new ColorDrawable(options.dividerColor));
            list.setDividerHeight(1);
            list.setVerticalScrollBarEnabled(false);
            list.setAdapter(this);
            list.setOnItemClickListener(this);
        }

        void setItems(List<?> items) {
            this.items = items != null ? items : Collections.emptyList();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView
                    ? (TextView) convertView : new TextView(parent.getContext());
            float density = parent.getResources().getDisplayMetrics().density;
            int pad = (int) (10 * density);
            view.setPadding(pad / 2, pad, pad / 2, pad);
            view.setGravity(Gravity.CENTER);
            view.setSingleLine(true);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, options.textSizeSp);
            boolean isSelected = position == selected[level];
            String label = options.labels != null && level < options.labels.length
                    && options.labels[level] != null ? options.labels[level] : "";
            // Always shows an item as String.valueOf. The library instead shows getPickerViewText
            // for items that implement its IPickerViewData.
            String text = String.valueOf(items.get(position));
            view.setText(isSelected || !options.centerLabel ? text + label : text);
            view.setTextColor(isSelected ? Color.parseColor("#2A2A2A") : Color.parseColor("#A8A8A8"));
            view.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
            view.setBackgroundColor(isSelected ? Color.parseColor("#EEEEEE") : Color.TRANSPARENT);
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The selection changes only when an item is tapped. In the library it changes when a
            // wheel is scrolled and settles on an item, so a scroll here reports nothing to the
            // change listener.
            onPicked(level, position);
        }
    }
}
