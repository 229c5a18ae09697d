/* Stand-in for Android-PickerView's OnOptionsSelectChangeListener
 * (com.bigkoo.pickerview.listener), which no registry serves: told the three positions each time
 * the selection changes. */
package com.bigkoo.pickerview.listener;

public interface OnOptionsSelectChangeListener {
    void onOptionsSelectChanged(int options1, int options2, int options3);
}
