/* Stand-in for Android-PickerView's settings holder (com.bigkoo.pickerview.configure), which no
 * registry serves: what OptionsPickerBuilder collects and OptionsPickerView reads. */
package com.bigkoo.pickerview.configure;

import android.content.Context;
import android.graphics.Color;

import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

/**
 * Holds only the settings this builder sets; the library's options holder has many more.
 */
public class PickerOptions {
    public Context context;
    public OnOptionsSelectListener selectListener;
    public OnOptionsSelectChangeListener changeListener;
    public String title = "";
    public int textSizeSp = 18;
    public int dividerColor = Color.LTGRAY;
    public int option1;
    public int option2;
    public boolean restoreItem;
    public boolean centerLabel = true;
    public String[] labels = {"", "", ""};
    public int backgroundColor = 0x60000000;
}
