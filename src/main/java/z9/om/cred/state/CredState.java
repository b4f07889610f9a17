/*
 * Embeddable location state shared by CredStateRecord and CredHolderStateRecord. It stores a
 * reference to a ControlledArea and a flag saying whether the owner is inside it, in the embedding
 * entity's own table.
 */
package z9.om.cred.state;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

import z9.om.dev.types.ControlledArea;
import z9.xml.ControlledAreaRefAdapter;

/**
 * Where a Cred or CredHolder is: the controlled area it was last let into.
 */
@Embeddable
@XmlType(name = "CredState", namespace = "z9security.com")
public class CredState {
	/**
	 * Many-to-one from the embedding entity's table; XML carries only a reference through
	 * ControlledAreaRefAdapter.
	 */
	private ControlledArea controlledArea;
	/**
	 * Stored independently of controlledArea; nothing here keeps the two in step, so callers set
	 * both.
	 */
	private Boolean inControlledArea;

	@ManyToOne
	@XmlJavaTypeAdapter(ControlledAreaRefAdapter.class)
	public ControlledArea getControlledArea() { return controlledArea; }
	public void setControlledArea(ControlledArea controlledArea) { this.controlledArea = controlledArea; }

	@XmlAttribute
	public Boolean getInControlledArea() { return inControlledArea; }
	public void setInControlledArea(Boolean inControlledArea) { this.inControlledArea = inControlledArea; }
}
