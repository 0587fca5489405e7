/*
 * Stores a single record as one delimited line of text in a named file. save overwrites the file
 * with the fields joined by the delimiter, and read replaces the caller's list with the fields
 * split from the file's first line.
 */
package com.calrolia.io;

import com.calrolia.logging.CLSLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class OneLineCsvFile {
	
	private String fileName, delimiter;
	private CLSLog log;
	
	public OneLineCsvFile(String fileName, String delimiter, CLSLog log) {
		this.fileName = fileName;
		this.delimiter = delimiter;
		this.log = log;
	}
	
	public boolean save(List<String> inRecord) {
		boolean result = false;
		BufferedWriter writer = null;
		try {
			// FileWriter truncates any existing file, and no line separator is written after the
			// record.
			writer = new BufferedWriter(new FileWriter(fileName));
			writer.write(buildLine(inRecord, delimiter));
			result = true;
		} catch (IOException ioe) {
			if (log != null) {
				log.logError(ioe, "Can't save file " + fileName);
			}
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException ioe) {
				if (log != null) {
					log.logError(ioe, "Can't close file " + fileName);
				}
			}
		}
		return result;
	}
	
	public boolean read(List<String> outRecord) {
		boolean result = false;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(fileName));
			// Removing all of its own elements empties the list before the new fields are added.
			outRecord.removeAll(outRecord);
			// An empty file gives a null line, so the list ends up empty and read still returns
			// true.
			outRecord.addAll(parseLine(reader.readLine(), delimiter));
			result = true;
		} catch (FileNotFoundException fnfe) {
			// A missing file is not logged as an error
		} catch (IOException ioe) {
			if (log != null) {
				log.logError(ioe, "Can't read file " + fileName);
			}
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ioe) {
				if (log != null) {
					log.logError(ioe, "Can't close file " + fileName);
				}
			}
		}
		return result;
	}
	
	private List<String> parseLine(String line, String delimiter) {
		if (line == null) {
			return Collections.<String>emptyList();
		}
		// The delimiter is literal text, and empty trailing fields are kept.
		String[] columns = line.split(Pattern.quote(delimiter), -1);
		// For example, "a,,b," with delimiter "," gives [a, "", b, ""]; addAll copies this
		// fixed-size list into the caller's list.
		return Arrays.asList(columns);
	}
	
	private String buildLine(List<String> inRecord, String delimiter) {
		// Fields are not quoted, so a field that contains the delimiter reads back as more than
		// one field.
		return String.join(delimiter, inRecord);
	}
}
