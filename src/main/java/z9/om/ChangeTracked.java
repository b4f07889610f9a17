/*
 * Contract for audit fields: creation and last-modification timestamps and the user names behind
 * them, each readable and writable.
 */
package z9.om;

import java.util.Date;

/**
 * An object that records when and by whom it was created, last modified and deleted.
 */
public interface ChangeTracked {
	Date getCreated();

	void setCreated(Date created);

	String getCreatedBy();

	void setCreatedBy(String createdBy);

	Date getLastModified();

	void setLastModified(Date lastModified);

	String getLastModifiedBy();

	void setLastModifiedBy(String lastModifiedBy);
}
