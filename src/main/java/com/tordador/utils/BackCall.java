/*
 * Callback base whose empty default methods subclasses override as needed.
 */
package com.tordador.utils;

import android.widget.PopupWindow;

public abstract class BackCall {
	public int whichId;
	public void deal(int id, Object... data) {};
    public void deal(int id, PopupWindow popup) {};
    public void onTransmit() {};
}
