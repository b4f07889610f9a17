/*
 * Creates CSV formats for the classes of one object model, building a model of all entity classes
 * when none is given.
 */
package z9.report;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import z9.meta.ObjectModel;
import z9.om.AllObjectModelClasses;
import z9.om.evt.Evt;
import z9.presentation.csv.CSVImportExportFormat;

/**
 * The import and export formats of the object model's classes (with no model given, of every
 * entity).
 */
public class ImportExportFormatMgr {

	private final ObjectModel objectModel;

	public ImportExportFormatMgr(@CheckForNull ObjectModel objectModel) {
		// The fallback model is configured once per manager and then shared by every format it
		// creates.
		this.objectModel = (objectModel != null) ? objectModel : new ObjectModel().configure(AllObjectModelClasses.ENTITIES);
	}

	public CSVImportExportFormat getCsvFormat(Class<?> cls) {
		// Creates a new format on each call, so its columns are recomputed from the metadata every
		// time.
		return new CSVImportExportFormat(objectModel, cls);
	}

	public CSVImportExportFormat buildCsvFormat_Evt() {
		return getCsvFormat(Evt.class);
	}
}
