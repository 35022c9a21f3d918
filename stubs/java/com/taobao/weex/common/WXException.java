/* Stand-in for the Weex SDK (not served): the engine's checked exception. */
package com.taobao.weex.common;

public class WXException extends Exception {
    public WXException(String message) {
        super(message);
    }
}
