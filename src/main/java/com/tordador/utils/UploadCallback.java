/*
 * Callback interface whose implementers receive either a single URL string or two URL strings.
 */
package com.tordador.utils;

public interface UploadCallback {
    public void postCallback(String url);

    public void postCallback(String s_url, String b_url);
}
