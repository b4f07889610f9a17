/*
 * Concrete DevActionParams that carries one SoftwareUpdate. It shares the single params table, and
 * its rows are marked by a 29-character discriminator that fits the base's 64-character column.
 * getType always returns SOFTWARE_UPDATE without storing anything, and the update goes through
 * SoftwareUpdateRefAdapter in XML.
 */
package z9.om.dev.actions;

import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import z9.om.softwareupdate.SoftwareUpdate;
import z9.xml.SoftwareUpdateRefAdapter;

/**
 * Arguments of a SOFTWARE_UPDATE action.
 */
@Entity
@DiscriminatorValue("SoftwareUpdateDevActionParams")
@XmlType(name = "SoftwareUpdateDevActionParams", namespace = "z9security.com")
public class SoftwareUpdateDevActionParams extends DevActionParams {
	private SoftwareUpdate softwareUpdate;

	@Override
	@Transient
	@XmlTransient
	public DevActionParamsType getType() {
		return DevActionParamsType.SOFTWARE_UPDATE;
	}

	/**
	 * Owning side of the link, so the foreign key to the SoftwareUpdate is a column of the shared
	 * params table.
	 */
	@ManyToOne
	@XmlJavaTypeAdapter(SoftwareUpdateRefAdapter.class)
	public SoftwareUpdate getSoftwareUpdate() { return softwareUpdate; }
	public void setSoftwareUpdate(SoftwareUpdate softwareUpdate) { this.softwareUpdate = softwareUpdate; }
}
