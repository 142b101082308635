/*
 * Writes a string to craigslist.html in the external storage root, replacing earlier contents;
 * write and close failures are silently ignored.
 */
package com.drabetix.clapplib;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class StringUtils {
	public static void writeToFile(String value) {
		File dir = Environment.getExternalStorageDirectory();
		File cacheFile = new File(dir, "craigslist.html");

		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(cacheFile));
			bw.write(value);
		} catch (IOException e) {
			return;
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					return;
				}
			}
		}
	}
}
