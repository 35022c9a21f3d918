/* Stand-in for the Weex SDK (not served): options of one image load. */
package com.taobao.weex.common;

/**
 * Empty here; the Weex class carries options such as placeHolder.
 */
public class WXImageStrategy {
}
