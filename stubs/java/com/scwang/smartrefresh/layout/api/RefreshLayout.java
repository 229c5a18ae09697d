/* Stand-in for SmartRefreshLayout's RefreshLayout interface (com.scwang.smartrefresh.layout.api),
 * which no registry serves: the layout as its listeners receive it. */
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {

    /** Ends the refreshing state after the given delay in milliseconds. */
    void finishRefresh(int delayed);

    /** Ends the loading-more state after the given delay in milliseconds. */
    void finishLoadmore(int delayed);

    /** Starts loading more as if the user had pulled up at the bottom. */
    void autoLoadmore();
}
