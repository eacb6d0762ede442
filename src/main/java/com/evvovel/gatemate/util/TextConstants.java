/*
 * Holds a shared UTF-8 Charset instance and a log tag string.
 */
package com.evvovel.gatemate.util;

import java.nio.charset.Charset;

public class TextConstants {
	public static final Charset utf8Charset = Charset.forName("utf-8");
	public final static String tag = "com.evvovel.gatemate.h.c";
}
