/*
 * Receives compression results: a success flag with files, or a type string.
 */
package com.tordador.utils;

import java.io.File;
import java.util.List;

public interface CompressCallback {
	void compressCallback(Boolean isSuccess,List<File> files);
	void compressCallback(String type);
}
