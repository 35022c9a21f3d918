package com.tordador.utils;

public class AbStrUtil {
	/**
	 * 判断字符串是否为空：null 或去掉空白后长度为 0
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}
}
