/*
 * Copies a DeviceFile's unid and any uuid, name and tag through BaseRef; JAXB uses the empty
 * constructor when reading.
 */
package z9.xml;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.devicefile.DeviceFile;

/**
 * Reference to a DeviceFile.
 */
@XmlType(name = "DeviceFileRef", namespace = "z9security.com")
public class DeviceFileRef extends BaseRef {
	public DeviceFileRef() {
	}

	public DeviceFileRef(@NonNull DeviceFile o) {
		super(o);
	}
}
