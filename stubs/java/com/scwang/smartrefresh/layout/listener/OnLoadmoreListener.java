/* Stand-in for SmartRefreshLayout's OnLoadmoreListener (com.scwang.smartrefresh.layout.listener),
 * which no registry serves: called when the user pulls up at the bottom, or on autoLoadmore. */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnLoadmoreListener {
    void onLoadmore(RefreshLayout refreshlayout);
}
