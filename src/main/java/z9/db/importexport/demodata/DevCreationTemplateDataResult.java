/*
 * Keeps the given list without copying it, so getObjs returns that same list and changes to it
 * show through.
 */
package z9.db.importexport.demodata;

import java.util.List;

/**
 * The new, unsaved objects a device-creation template made, in the order they are to be saved.
 */
public class DevCreationTemplateDataResult {
	private final List<Object> objs;

	public DevCreationTemplateDataResult(List<Object> objs) {
		this.objs = objs;
	}

	public List<Object> getObjs() {
		return objs;
	}
}
