/*
 * Reading goes through one private helper that drains a stream into memory and decodes it as
 * UTF-8. File reads and asset reads therefore behave the same and return null on any read error.
 */
package com.belnetec.mo365.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the UTF-8 text files the app keeps, such as the saved game list.
 */
public class FileUtils {

	/** The text of a file, or null when it cannot be read. */
	public static String readToText(String path) {
		try {
			return read(new FileInputStream(path));
		} catch (IOException e) {
			return null;
		}
	}

	/** The text of an asset, or null when it cannot be read. */
	public static String getFromAssets(String fileName, Context context) {
		try {
			return read(context.getAssets().open(fileName));
		} catch (IOException e) {
			return null;
		}
	}

	/** Replaces the file's text, creating its folder when needed. */
	public static void writerToText(String content, String path) {
		File file = new File(path);
		// Creates missing parent folders; a folder that already exists is left as is.
		file.getParentFile().mkdirs();
		try {
			// FileOutputStream truncates an existing file, so the old text is replaced. A failure
			// is only printed, and the caller is not told.
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(content.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			// All bytes are decoded at once, so a multi-byte character split across two 8192-byte
			// reads still comes out whole.
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
