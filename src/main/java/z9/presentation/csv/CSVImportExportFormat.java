/*
 * Works out the CSV columns of one object-model class once, in the constructor, from its property
 * metadata. Later, value reads each column from an object by walking the dotted path through the
 * same metadata. Reference columns are also recorded as restricted, so getColumns can drop them
 * and value can blank them for each object. Z9Export uses getColumns for the header and value for
 * each cell.
 */
package z9.presentation.csv;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import z9.meta.ClassMeta;
import z9.meta.ObjectModel;
import z9.meta.PropertyMeta;
import z9.meta.ObjectModelRestrictionEnforcer;

/**
 * The CSV columns of a class, one per property path: each simple property ("idNum"), each simple
 * property of an embedded object ("cardPin.credNum"), and each reference by its unid
 * ("credHolder.unid"). References are the restricted columns: their value is written only when
 * the enforcer lets the user view the object referred to. The same columns read back on import.
 */
public class CSVImportExportFormat {

	private final ObjectModel objectModel;
	private final Class<?> pojoClass;
	/**
	 * Held in property-metadata order, which is the CSV column order.
	 */
	private final List<String> columns = new ArrayList<>();
	/**
	 * Always a subset of columns, holding only the ref.unid entries.
	 */
	private final List<String> restrictedColumns = new ArrayList<>();

	public CSVImportExportFormat(ObjectModel objectModel, Class<?> pojoClass) {
		this.objectModel = objectModel;
		this.pojoClass = pojoClass;
		for (PropertyMeta pm : objectModel.getByPojoClass(pojoClass).getPropertyMetas()) {
			// Collections and maps have no single-cell form, so they and their elements get no
			// column.
			if (pm.isCollection() || pm.isMap()) {
				continue;
			}
			if (pm.getKind() == PropertyMeta.Kind.VALUE) {
				columns.add(pm.getName());
			} else if (pm.getKind() == PropertyMeta.Kind.REF) {
				columns.add(pm.getName() + ".unid");
				restrictedColumns.add(pm.getName() + ".unid");
			} else if (objectModel.findByPojoClass(pm.getValueClass()) != null) {
				for (PropertyMeta sub : objectModel.getByPojoClass(pm.getValueClass()).getPropertyMetas()) {
					if ((sub.getKind() == PropertyMeta.Kind.VALUE) && !sub.isCollection() && !sub.isMap()) {
						columns.add(pm.getName() + "." + sub.getName());
					}
				}
			}
		}
	}

	public Class<?> getPojoClass() {
		return pojoClass;
	}

	public List<String> getColumns(boolean includeRestricted) {
		// Returns a copy, so callers can change the list without affecting this format.
		final List<String> result = new ArrayList<>(columns);
		if (!includeRestricted) {
			result.removeAll(restrictedColumns);
		}
		return result;
	}

	/**
	 * The column's value in the object, as text; "" for none.
	 */
	public String value(Object obj, String column, @CheckForNull ObjectModelRestrictionEnforcer enforcer) {
		Object v = ObjectModel.deProxy(obj);
		final String[] path = column.split("\\.");
		for (int i = 0; (i < path.length) && (v != null); i++) {
			// Restricted columns have the form ref.unid, so at i == 1 v is the referred object.
			// When the enforcer refuses it, the cell is empty instead of showing its unid; a null
			// enforcer never blanks a cell.
			if (restrictedColumns.contains(column) && (i == 1) && (enforcer != null) && !enforcer.allowView(v)) {
				return "";
			}
			final ClassMeta<?> cm = objectModel.getForObj(v);
			final PropertyMeta pm = cm.getPropertyMeta(path[i]);
			// An unknown property name, or a null along the path, ends the walk with null and
			// gives an empty cell. For example, cardPin.credNum on an object without a cardPin
			// gives "".
			v = (pm == null) ? null : ObjectModel.deProxy(pm.get(v));
		}
		// The value is written in its JSON form from the object model, not as its toString text.
		return (v == null) ? "" : String.valueOf(objectModel.json().toJson((Serializable) v));
	}
}
