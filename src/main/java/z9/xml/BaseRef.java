/*
 * Copies an object's unid into an XML attribute, plus its uuid, name and tag where the object
 * implements the matching interface. JAXB sets the same fields back through the setters when it
 * reads.
 */
package z9.xml;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import z9.om.IntUnique;
import z9.om.Named;
import z9.om.Taggable;
import z9.om.Uuidable;

/**
 * A reference to an object-model object by unid and uuid, with its name and tag for the reader.
 */
@XmlTransient
public abstract class BaseRef {
	private Integer unid;
	private String uuid;
	private String name;
	private String tag;

	protected BaseRef() {
	}

	protected BaseRef(@NonNull Object o) {
		// The object must implement IntUnique or this cast throws ClassCastException. The other
		// fields stay null when their interface is absent.
		this.unid = ((IntUnique) o).getUnid();
		if (o instanceof Uuidable) {
			this.uuid = ((Uuidable) o).getUuid();
		}
		if (o instanceof Named) {
			this.name = ((Named) o).getName();
		}
		if (o instanceof Taggable) {
			this.tag = ((Taggable) o).getTag();
		}
	}

	@XmlAttribute
	public Integer getUnid() { return unid; }
	public void setUnid(Integer unid) { this.unid = unid; }

	@XmlAttribute
	public String getUuid() { return uuid; }
	public void setUuid(String uuid) { this.uuid = uuid; }

	@XmlAttribute
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	@XmlAttribute
	public String getTag() { return tag; }
	public void setTag(String tag) { this.tag = tag; }

	/** e.g. Dev[12 - Front door] */
	@Override
	public String toString() {
		final String cls = getClass().getSimpleName();
		// Drops the class name's last three letters, the "Ref" suffix, and shows the tag when the
		// name is null. For example, EncryptionKeyRefRef with unid 3 and tag T gives
		// EncryptionKeyRef[3 - T].
		return cls.substring(0, cls.length() - 3) + "[" + unid + " - " + (name != null ? name : tag) + "]";
	}
}
