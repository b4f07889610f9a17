/*
 * Concrete DevActionParams that carries one DeviceFile. It lives in the shared single-table
 * hierarchy, and its rows are marked by a 33-character discriminator, well within the 64-character
 * column the base declares. Its kind is fixed in code rather than stored, and the file passes
 * through DeviceFileRefAdapter when marshalled.
 */
package z9.om.dev.actions;

import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import z9.om.devicefile.DeviceFile;
import z9.xml.DeviceFileRefAdapter;

/**
 * Arguments of a DEVICE_FILE_TRANSFER action.
 */
@Entity
@DiscriminatorValue("DeviceFileTransferDevActionParams")
@XmlType(name = "DeviceFileTransferDevActionParams", namespace = "z9security.com")
public class DeviceFileTransferDevActionParams extends DevActionParams {
	private DeviceFile deviceFile;

	@Override
	@Transient
	@XmlTransient
	public DevActionParamsType getType() {
		return DevActionParamsType.DEVICE_FILE_TRANSFER;
	}

	/**
	 * Many params rows can name the same DeviceFile, and the foreign key is a column of the shared
	 * params table.
	 */
	@ManyToOne
	@XmlJavaTypeAdapter(DeviceFileRefAdapter.class)
	public DeviceFile getDeviceFile() { return deviceFile; }
	public void setDeviceFile(DeviceFile deviceFile) { this.deviceFile = deviceFile; }
}
