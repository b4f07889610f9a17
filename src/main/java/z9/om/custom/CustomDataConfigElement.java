/*
 * Describes one custom data field: its type, data index, display position, enabled flag, label and
 * optional default value, plus the config it belongs to. Rows are owned by a CustomDataConfig
 * through its elements list; this class holds the foreign key.
 */
package z9.om.custom;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

import z9.om.BaseEntity;

/**
 * One custom data field.
 */
@Entity
@XmlType(name = "CustomDataConfigElement", namespace = "z9security.com")
public class CustomDataConfigElement extends BaseEntity {
	/**
	 * Stored by constant name; TEXT is the only value so far.
	 */
	private CustomDataConfigElementType elementType;
	/**
	 * Neither this index nor displayOrder is range-checked or checked for uniqueness here.
	 */
	private Integer dataIndex;
	private Integer displayOrder;
	private Boolean enabled;
	private String label;
	private String defaultValue;
	private CustomDataConfig customDataConfig;

	/**
	 * Needed by JPA and JAXB to build instances; it leaves every field null.
	 */
	public CustomDataConfigElement() {
	}

	/**
	 * The int and boolean parameters are boxed into the wrapper fields, so this path never leaves
	 * them null; only defaultValue, marked CheckForNull, may be null. It sets the back-reference
	 * but does not add itself to customDataConfig.getElements(), so the caller must do that for
	 * the cascade to persist it.
	 */
	public CustomDataConfigElement(CustomDataConfigElementType elementType, int dataIndex, int displayOrder, boolean enabled, String label,
			@CheckForNull String defaultValue, CustomDataConfig customDataConfig) {
		this.elementType = elementType;
		this.dataIndex = dataIndex;
		this.displayOrder = displayOrder;
		this.enabled = enabled;
		this.label = label;
		this.defaultValue = defaultValue;
		this.customDataConfig = customDataConfig;
	}

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public CustomDataConfigElementType getElementType() { return elementType; }
	public void setElementType(CustomDataConfigElementType elementType) { this.elementType = elementType; }

	@XmlAttribute
	public Integer getDataIndex() { return dataIndex; }
	public void setDataIndex(Integer dataIndex) { this.dataIndex = dataIndex; }

	@XmlAttribute
	public Integer getDisplayOrder() { return displayOrder; }
	public void setDisplayOrder(Integer displayOrder) { this.displayOrder = displayOrder; }

	/**
	 * Boolean, so a bean built through the no-arg constructor has null here rather than false.
	 */
	@XmlAttribute
	public Boolean getEnabled() { return enabled; }
	public void setEnabled(Boolean enabled) { this.enabled = enabled; }

	@XmlAttribute
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }

	@XmlAttribute
	public String getDefaultValue() { return defaultValue; }
	public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }

	/**
	 * Owning side of the config link. It is XmlTransient, so elements read from XML come back with
	 * a null config.
	 */
	@ManyToOne
	@XmlTransient
	public CustomDataConfig getCustomDataConfig() { return customDataConfig; }
	public void setCustomDataConfig(CustomDataConfig customDataConfig) { this.customDataConfig = customDataConfig; }
}
