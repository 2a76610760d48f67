/*
 * Formats strings for downloads: file names and target paths from URLs, sizes, percentages,
 * speeds, query arguments and shortened titles. Two shared DecimalFormat instances print at most
 * two decimals.
 */
package com.belnetec.mo365.utils;

import com.belnetec.mo365.bean.ContentValue;

import java.text.DecimalFormat;

public class StringUtils implements ContentValue {
	private static DecimalFormat format = new DecimalFormat("0.##");
	private static DecimalFormat format2 = new DecimalFormat("0.##%");

	public static String obtainFileName(String url) {
		if (url == null) {
			throw new NullPointerException("The url can't be empty");
		}
		return url.substring(url.lastIndexOf("/") + 1, url.length());
	}

	public static String obtainTarget(String url) {

		return DOWNLOAD_PATH.concat(obtainFileName(url));

	}

	public static String obtainGameSize(long contentLength) {

		// For example, 5,767,168 bytes is 5.5 MiB and prints as "5.5MB".
		return format.format(contentLength / 1024f / 1024f) + "MB";
	}

	public static String obtainPrecent(double percent) {
		// Expects percent on a 0 to 100 scale, so 45.678 becomes 0.45678 and prints as "45.68%".
		return format2.format(percent / 100d);

	}

	public static String obtainWebsiteArgs(String gameId) {

		return "gid=" + gameId + "&from=2";

	}

	public static String obtainNewTitle(String title) {

		String newTitle;

		// Titles longer than 8 characters keep their first 8 and get "..." appended.
		if (title.length() > 8) {
			newTitle = title.substring(0, 8) + "...";
		} else {
			newTitle = title;
		}
		return newTitle;

	}

	public static String speed(long speed) {

		String s = "0.0KB/S";
		// Above 943,718.4 B/s the value is shown in MB, so 2,097,152 gives "2MB/S". Between that
		// and 1024 it is shown in KB, from 921.6 to 1024 as "K/S", and below that in B/S, which
		// also covers negative input.
		if (speed > 921.6 * 1024) {
			s = format.format(speed / 1024f / 1024f) + "MB/S";
		} else if (speed <= 921.6 * 1024 && speed > 1024) {
			s = format.format(speed / 1024f) + "KB/S";
		} else if (speed <= 1024 && speed > 1024 * 0.9) {
			s = format.format(speed / 1024f) + "K/S";
		} else if (speed <= 1024 * 0.9) {
			s = format.format(speed) + "B/S";
		}
		return s;

	}
}
