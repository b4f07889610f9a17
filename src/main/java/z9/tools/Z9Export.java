/*
 * Writes a list of object-model objects as CSV through an opencsv CSVWriter, taking the columns
 * and each cell's text from a CSVImportExportFormat.
 */
package z9.tools;

import au.com.bytecode.opencsv.CSVWriter;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.IOException;
import java.util.List;

import z9.meta.ObjectModelRestrictionEnforcer;
import z9.presentation.csv.CSVImportExportFormat;

/**
 * Exports of the object model's objects.
 */
public final class Z9Export {

	private Z9Export() {
	}

	/**
	 * Writes a header row of the format's columns, then a row per object the enforcer lets the
	 * user view. With includeRestricted the restricted columns are written too.
	 */
	public static void exportToPresentationCSV(List<?> list, CSVWriter writer, @CheckForNull ObjectModelRestrictionEnforcer enforcer,
			CSVImportExportFormat format, boolean includeRestricted) throws IOException {
		// The header and every row use this one list, so cells always line up with their header.
		final List<String> columns = format.getColumns(includeRestricted);
		writer.writeNext(columns.toArray(new String[0]));
		for (Object o : list) {
			// Objects the enforcer refuses are left out entirely. With a null enforcer, every
			// object is written and no cell is blanked.
			if ((enforcer != null) && !enforcer.allowView(o)) {
				continue;
			}
			final String[] row = new String[columns.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = format.value(o, columns.get(i), enforcer);
			}
			writer.writeNext(row);
		}
		// The writer is flushed here but not closed.
		writer.flush();
	}
}
