/*
 * Rewrites a text file in place. Lines containing oldtext become oldtext followed directly by
 * newText, and lines containing "#" are copied unchanged.
 */
package com.melrebex.broker.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public final class FileIOUtil {
	public static void fileStringReplace(String filePath, String oldtext, String newText) throws IOException { 
		BufferedReader br = null;
		PrintWriter pw = null;
		
		StringBuilder sb = new StringBuilder();
		try {
			File file = new File(filePath);
			br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains("#")) // 주석문은 건너뜀
					sb.append(line + "\n");
				else if (line.contains(oldtext)) {
					sb.append(oldtext + newText + "\n");
				} else 
					sb.append(line + "\n");
			}
			
			// The whole file is read into memory before the file is reopened for writing, because
			// the PrintWriter truncates it.
			pw = new PrintWriter(filePath);
			pw.write(sb.toString()); 
		} finally {
			sb.delete(0, sb.length());
			if (br != null) br.close();
			if (pw != null) pw.close();
		}
	}
}
