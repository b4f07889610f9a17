/*
 * Holds one flag per privilege kind, app and door, to say which kinds are allowed. As an
 * Embeddable it has no table of its own; its columns live in the owner's table, for example
 * CredHolder.allowedPrivTypes.
 */
package z9.om.cred.priv;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Embeddable;

/**
 * The kinds of privilege allowed.
 */
@Embeddable
@XmlType(name = "PrivTypes", namespace = "z9security.com")
public class PrivTypes {
	/**
	 * Both flags are Boolean, so null is possible and distinct from false; nothing here gives null
	 * a meaning.
	 */
	private Boolean app;
	private Boolean door;

	@XmlAttribute
	public Boolean getApp() { return app; }
	public void setApp(Boolean app) { this.app = app; }

	@XmlAttribute
	public Boolean getDoor() { return door; }
	public void setDoor(Boolean door) { this.door = door; }
}
