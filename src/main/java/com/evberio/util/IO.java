/*
 * Reads an input stream fully into a string, or copies it into a uniquely named file in the
 * application cache directory.
 */
package com.evberio.util;

import com.evberio.Basecamp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

public class IO {
	public static String copyToString(InputStream in, String encoding) throws IOException {
		// A null encoding falls back to UTF-8, and closing the reader in finally also closes the
		// caller's stream.
		String charset = encoding == null ? "UTF-8" : encoding;
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
		StringBuilder out = new StringBuilder();
		char[] buffer = new char[8192];
		int length;
		try {
			while ((length = reader.read(buffer)) != -1) out.append(buffer, 0, length);
		} finally {
			reader.close();
		}
		return out.toString();
	}

	public static String copyToString(InputStream in) throws IOException {
		return copyToString(in, "UTF-8");
	}

	public static File storeInTempfile(InputStream in) {
		try {
			// The random UUID prefix keeps names distinct across calls.
			File tmpFile = File.createTempFile(UUID.randomUUID().toString(), "tmp", Basecamp.getInstance().getCacheDir());
			OutputStream out = new FileOutputStream(tmpFile);
			byte[] buffer = new byte[8192];
			int length;
			try {
				while ((length = in.read(buffer)) != -1) out.write(buffer, 0, length);
			} catch (IOException e) {
				// A partial copy is not kept.
				tmpFile.delete();
				// Rethrowing hands the failure to the outer handler, which logs it.
				throw e;
			} finally {
				out.close();
			}
			return tmpFile;
		} catch (IOException e) {
			Basecamp.logException("Failed to store tempfile", e);
			// Every IOException, including a failure to create the file, is reported to callers as
			// null rather than thrown.
			return null;
		}
	}
}
