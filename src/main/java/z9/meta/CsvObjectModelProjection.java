/*
 * One factory wrapping a Writer in an opencsv CSVWriter with that library's default separator,
 * quote character and line end.
 */
package z9.meta;

import java.io.Writer;

import au.com.bytecode.opencsv.CSVWriter;

/**
 * The CSV writer exports write their rows with.
 */
public final class CsvObjectModelProjection {

	private CsvObjectModelProjection() {
	}

	public static CSVWriter createCSVWriter(Writer writer) {
		return new CSVWriter(writer);
	}
}
