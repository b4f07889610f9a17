/*
 * Base of the templates that create devices under a parent device. A factory builds one from the
 * node id, language and params. generateData then returns the new, unsaved objects in save order,
 * working in the caller's Hibernate session. The base only keeps those three values and offers a
 * helper for doors.
 */
package z9.db.importexport.demodata;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.List;

import org.hibernate.Session;

import z9.om.Account;
import z9.om.Node;
import z9.om.api.DevCreationTemplateParams;
import z9.om.cred.datalayout.DataLayout;
import z9.om.dev.Dev;
import z9.om.dev.types.Door;

/**
 * A device-creation template: generateData makes the new, unsaved devices under a parent device;
 * the caller saves them in order.
 */
public abstract class DevCreationTemplateData {
	protected final Long nodeId;
	protected final String language;
	protected final DevCreationTemplateParams devCreationTemplateParams;

	protected DevCreationTemplateData(Long nodeId, String language, DevCreationTemplateParams devCreationTemplateParams) {
		this.nodeId = nodeId;
		this.language = language;
		this.devCreationTemplateParams = devCreationTemplateParams;
	}

	public abstract DevCreationTemplateDataResult generateData(Session session, Node node, Dev parentDev, @CheckForNull Account account) throws Exception;

	/** Gives the door the card data layouts, if any. */
	protected static void setDataLayouts(Door door, @CheckForNull List<DataLayout> dataLayouts) {
		// A null list leaves the door's layouts untouched; otherwise the layouts are appended to
		// any the door already has, not swapped in.
		if (dataLayouts != null) {
			door.getDataLayouts().addAll(dataLayouts);
		}
	}
}
