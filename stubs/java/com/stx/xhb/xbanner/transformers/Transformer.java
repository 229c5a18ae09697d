/* Stand-in for XBanner's Transformer (com.stx.xhb.xbanner.transformers), which no registry
 * serves: the page-change animation of a banner. Only the plain slide the app uses. */
package com.stx.xhb.xbanner.transformers;

public enum Transformer {
    /** The ViewPager's own slide, with no extra transformation. */
    Default
}
