/* Stand-in for Android-PickerView's OptionsPickerBuilder (com.bigkoo.pickerview.builder), which
 * no registry serves: collects the settings of a three-level options picker and builds it. */
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

public class OptionsPickerBuilder {

    private final PickerOptions options = new PickerOptions();

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        options.context = context;
        options.selectListener = listener;
    }

    public OptionsPickerBuilder setTitleText(String title) {
        options.title = title;
        return this;
    }

    /** Text size of the items, in sp. */
    public OptionsPickerBuilder setContentTextSize(int sizeSp) {
        options.textSizeSp = sizeSp;
        return this;
    }

    public OptionsPickerBuilder setDividerColor(int color) {
        options.dividerColor = color;
        return this;
    }

    /** Positions selected at first in the first and second lists. */
    public OptionsPickerBuilder setSelectOptions(int option1, int option2) {
        options.option1 = option1;
        options.option2 = option2;
        return this;
    }

    /** Whether a change in one list puts the lists after it back on their first item. */
    public OptionsPickerBuilder isRestoreItem(boolean restore) {
        options.restoreItem = restore;
        return this;
    }

    /** True: a list's label follows only its selected item; false: every item. */
    public OptionsPickerBuilder isCenterLabel(boolean centerLabel) {
        options.centerLabel = centerLabel;
        return this;
    }

    public OptionsPickerBuilder setLabels(String label1, String label2, String label3) {
        options.labels = new String[]{label1, label2, label3};
        return this;
    }

    /** Colour of the mask behind the picker; 0 leaves the screen undimmed. */
    public OptionsPickerBuilder setBackgroundId(int color) {
        options.backgroundColor = color;
        return this;
    }

    public OptionsPickerBuilder setOptionsSelectChangeListener(OnOptionsSelectChangeListener listener) {
        options.changeListener = listener;
        return this;
    }

    public OptionsPickerView build() {
        return new OptionsPickerView(options);
    }
}
