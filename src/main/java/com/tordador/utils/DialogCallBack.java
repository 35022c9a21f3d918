/*
 * A single callback with no arguments, held statically in Constants.dCallBack.
 */
package com.tordador.utils;

public interface DialogCallBack {
	void dialogCallBack();
}
