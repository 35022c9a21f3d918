/*
 * Receives left and right button clicks, each with the dialog that was clicked.
 */
package com.tordador.utils;

import android.app.Dialog;

public interface CustomDialogButtonClickListener
{
    public void leftButtonOnClickListener(Dialog dialog);

    public void rightButtonOnClickListener(Dialog dialog);
}
