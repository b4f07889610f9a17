/*
 * Root of the device hierarchy, stored in a single table whose discriminator, up to 64 characters,
 * picks the subclass. Every device has naming and account fields and a link to a Node. Its kind is
 * described by several enums, all stored by name except devPlatform, which is stored by ordinal.
 * Devices form a physical tree through physicalParent, embed shared settings in DevConfig, and own
 * at most one model-specific DevModConfig row. Named, Taggable and AccountLinked let generic code
 * treat devices like other named, account-scoped entities.
 */
package z9.om.dev;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import z9.meta.annotations.SerializationTransient;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.BaseEntity;
import z9.om.Named;
import z9.om.Node;
import z9.om.Taggable;
import z9.xml.AccountRefAdapter;
import z9.xml.DevRefAdapter;
import z9.xml.NodeRefAdapter;

/**
 * A device. Its kinds are the subclasses in z9.om.dev.types.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(length = 64)
@XmlType(name = "Dev", namespace = "z9security.com")
public class Dev extends BaseEntity implements Named, Taggable, AccountLinked {
	private String name;
	private String tag;
	private Account account;
	/**
	 * In XML the node is a reference through NodeRefAdapter.
	 */
	private Node node;
	/**
	 * Persisted as the constant's position, so HID_AERO is stored as 2; reordering DevPlatform
	 * changes what existing rows mean.
	 */
	private DevPlatform devPlatform;
	private DevMod devMod;
	private DevSubType devSubType;
	private DevUse devUse;
	private CommFamily commFamily;
	/**
	 * A free-form string; no format is checked here.
	 */
	private String address;
	/**
	 * Unlike CredHolder.enabled this has no default, so a new Dev starts with null.
	 */
	private Boolean enabled;
	private Boolean autoSetName;
	/**
	 * This is the owning side of the parent link, so setting it on the child is what stores the
	 * tree. In XML it is a reference through DevRefAdapter.
	 */
	private Dev physicalParent;
	/**
	 * The inverse side of physicalParent, with no cascade. Adding a device here without setting
	 * its parent stores nothing, and removing a parent does not remove its children. It is left
	 * out of XML and of SerializationTransient-aware serialization, so the tree travels only
	 * through each child's parent reference.
	 */
	private List<Dev> physicalChildren = new ArrayList<>();
	/**
	 * Starts non-null so its embedded columns can be set on a new device.
	 */
	private DevConfig devConfig = new DevConfig();
	/**
	 * Starts null. Dev holds the foreign key and cascades all operations, so setting null or a new
	 * config deletes the old row through orphan removal. DevModConfig is abstract, so a concrete
	 * subclass instance is needed.
	 */
	private DevModConfig devModConfig;

	@XmlAttribute
	@Override
	public String getName() { return name; }
	@Override
	public void setName(String name) { this.name = name; }

	@XmlAttribute
	@Override
	public String getTag() { return tag; }
	@Override
	public void setTag(String tag) { this.tag = tag; }

	@ManyToOne
	@XmlJavaTypeAdapter(AccountRefAdapter.class)
	@Override
	public Account getAccount() { return account; }
	@Override
	public void setAccount(Account account) { this.account = account; }

	@ManyToOne
	@XmlJavaTypeAdapter(NodeRefAdapter.class)
	public Node getNode() { return node; }
	public void setNode(Node node) { this.node = node; }

	// By ordinal: SyncStateTracker binds it with setInteger.
	@Enumerated
	@XmlAttribute
	public DevPlatform getDevPlatform() { return devPlatform; }
	public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public DevMod getDevMod() { return devMod; }
	public void setDevMod(DevMod devMod) { this.devMod = devMod; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public DevSubType getDevSubType() { return devSubType; }
	public void setDevSubType(DevSubType devSubType) { this.devSubType = devSubType; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public DevUse getDevUse() { return devUse; }
	public void setDevUse(DevUse devUse) { this.devUse = devUse; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public CommFamily getCommFamily() { return commFamily; }
	public void setCommFamily(CommFamily commFamily) { this.commFamily = commFamily; }

	@XmlAttribute
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }

	@XmlAttribute
	public Boolean getEnabled() { return enabled; }
	public void setEnabled(Boolean enabled) { this.enabled = enabled; }

	@XmlAttribute
	public Boolean getAutoSetName() { return autoSetName; }
	public void setAutoSetName(Boolean autoSetName) { this.autoSetName = autoSetName; }

	@ManyToOne
	@XmlJavaTypeAdapter(DevRefAdapter.class)
	public Dev getPhysicalParent() { return physicalParent; }
	public void setPhysicalParent(Dev physicalParent) { this.physicalParent = physicalParent; }

	@OneToMany(mappedBy = "physicalParent")
	@XmlTransient
	@SerializationTransient
	public List<Dev> getPhysicalChildren() { return physicalChildren; }
	public void setPhysicalChildren(List<Dev> physicalChildren) { this.physicalChildren = physicalChildren; }

	@Embedded
	@XmlElement
	public DevConfig getDevConfig() { return devConfig; }
	public void setDevConfig(DevConfig devConfig) { this.devConfig = devConfig; }

	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@XmlElement
	public DevModConfig getDevModConfig() { return devModConfig; }
	public void setDevModConfig(DevModConfig devModConfig) { this.devModConfig = devModConfig; }
}
