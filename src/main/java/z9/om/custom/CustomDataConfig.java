/*
 * Lists the custom data fields defined for one CustomizableType, such as CRED_HOLDER. The config
 * owns its CustomDataConfigElement rows: persisting or removing the config cascades to them, and
 * an element dropped from the list is deleted.
 */
package z9.om.custom;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.OneToMany;

import z9.om.BaseEntity;

/**
 * The custom data fields of one kind of object.
 */
@Entity
@XmlType(name = "CustomDataConfig", namespace = "z9security.com")
public class CustomDataConfig extends BaseEntity {
	/**
	 * Stored by constant name. Nothing here stops two configs from sharing the same type.
	 */
	private CustomizableType customizableType;
	/**
	 * Elements own the foreign key (mappedBy = "customDataConfig"), so each element must point
	 * back at this config. Their back-reference is XmlTransient, so after reading from XML it has
	 * to be set again before saving.
	 */
	private List<CustomDataConfigElement> elements = new ArrayList<>();

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public CustomizableType getCustomizableType() { return customizableType; }
	public void setCustomizableType(CustomizableType customizableType) { this.customizableType = customizableType; }

	@OneToMany(mappedBy = "customDataConfig", cascade = CascadeType.ALL, orphanRemoval = true)
	@XmlElement
	public List<CustomDataConfigElement> getElements() { return elements; }
	public void setElements(List<CustomDataConfigElement> elements) { this.elements = elements; }
}
