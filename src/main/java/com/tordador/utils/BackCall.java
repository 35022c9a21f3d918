package com.tordador.utils;

import android.widget.PopupWindow;

public abstract class BackCall {
	public int whichId;
	public void deal(int data1, Object... data) {};
    public void deal(int data1, PopupWindow Popu) {};
    public void onTransmit() {};
}
