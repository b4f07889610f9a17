/*
 * Builds a persisted tree of state restrictions: each node holds nested nodes and
 * DevAspectStateRestriction leaves, a combining operator (AND by default) and an invert flag.
 * Children are owned through cascading one-to-many links, so saving or deleting a node carries its
 * subtree along, and taking a child out of a list deletes it on flush. isEmpty walks the whole
 * tree and is the only logic here; nothing in this class evaluates op or invert.
 */
package z9.om.dev.state;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OptimisticLock;

import z9.meta.annotations.ApiDocumentation;
import z9.meta.annotations.SerializationConditional;
import z9.meta.annotations.SerializationTransient;
import z9.om.IntUnique;
import z9.om.policy.CompoundPolicyConditionOperator;
import z9.om.report.DevStateReportParams;

@ApiDocumentation("Restriction by various properties of DevState, "
		+ "in particular a map of DevAspectStateRestriction. "
		+ "Can be arranged in a logic tree with and/or/invert.")
@SerializationConditional(exclude="NO_DATA_UNUSED")
@Entity
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@XmlType(name = "CompoundDevStateRestriction", namespace = "z9security.com", propOrder = {
	"invert",
	"op",
	"compoundDevStateRestrictions",
	"devAspectStateRestrictions",
	"unid"
})
public class CompoundDevStateRestriction
implements IntUnique
{
	// Null until the persistence provider assigns an id on first save, following the AUTO
	// generation strategy.
	private Integer unid;
	private boolean invert;
	// Marked NotNull and mapped to a non-nullable column, so keep it set when calling setOp.
	private CompoundPolicyConditionOperator op = CompoundPolicyConditionOperator.AND;
	private List<CompoundDevStateRestriction> compoundDevStateRestrictions = new ArrayList<>();
	private List<DevAspectStateRestriction> devAspectStateRestrictions = new ArrayList<>();
	private DevStateReportParams devStateReportParams;


	public CompoundDevStateRestriction()
	{
	}

	// Wraps one aspect restriction and points its parent back at this node, because the list is
	// mapped by the child's parent field and only that side writes the link.
	public CompoundDevStateRestriction(@NonNull DevAspectStateRestriction r)
	{
		this.devAspectStateRestrictions.add(r);
		r.setParent(this);
	}


	@ApiDocumentation("Unique ID.")
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@XmlAttribute
	public Integer getUnid()
	{
		return unid;
	}

	@Override
	public void setUnid(Integer unid)
	{
		this.unid = unid;
	}

	//---------------------------------------------------------------------

	@ApiDocumentation("if true, invert the result of the condition.")
	@XmlAttribute
	@Column
	public boolean isInvert()
	{
		return invert;
	}

	public void setInvert(boolean invert)
	{
		this.invert = invert;
	}

	//---------------------------------------------------------------------

	@ApiDocumentation("Operator (and/or) to use to combine list of conditions.")
	@NotNull
	@Column(nullable = false)
	@XmlAttribute
	public CompoundPolicyConditionOperator getOp()
	{
		return op;
	}

	public void setOp(CompoundPolicyConditionOperator op)
	{
		this.op = op;
	}

	//---------------------------------------------------------------------

	@ApiDocumentation("Nested restrictions.")
	@OneToMany(cascade = { CascadeType.ALL }, orphanRemoval = true)
	@OptimisticLock(excluded=false)
	public List<CompoundDevStateRestriction> getCompoundDevStateRestrictions()
	{
		// The live list is returned; nodes added or removed through it change what cascades and
		// what orphan removal deletes on the next flush, and such changes count toward the
		// optimistic-lock check.
		return compoundDevStateRestrictions;
	}

	public void setCompoundDevStateRestrictions(List<CompoundDevStateRestriction> compoundDevStateRestrictions)
	{
		this.compoundDevStateRestrictions = compoundDevStateRestrictions;
	}

	//---------------------------------------------------------------------

	@OneToMany(mappedBy = "parent", cascade = {CascadeType.ALL}, orphanRemoval=true)
	@OptimisticLock(excluded=false)
	public List<DevAspectStateRestriction> getDevAspectStateRestrictions()
	{
		// Leaves added through this list or the setter need their parent set to this node, as the
		// constructor does, or the link is not written.
		return devAspectStateRestrictions;
	}

	public void setDevAspectStateRestrictions(List<DevAspectStateRestriction> devAspectStateRestrictions)
	{
		this.devAspectStateRestrictions = devAspectStateRestrictions;
	}
	

	//---------------------------------------------------------------------
	
	@OneToOne
	@XmlTransient
	@SerializationTransient
	public DevStateReportParams getDevStateReportParams()
	{
		// This link to report parameters is persisted but kept out of XML and serialized output.
		return this.devStateReportParams;
	}
	
	public void setDevStateReportParams(DevStateReportParams devStateReportParams)
	{
		this.devStateReportParams = devStateReportParams;
	}

	//---------------------------------------------------------------------

	@Transient
	@XmlTransient
	@SerializationTransient
	public boolean isEmpty()
	{
		// empty only if every nested restriction is empty
		if ((compoundDevStateRestrictions != null) && !compoundDevStateRestrictions.isEmpty())
		{
			// Any non-empty nested node makes the whole tree non-empty; the call recurses, so
			// emptiness is decided at the leaves.
			for (CompoundDevStateRestriction r : compoundDevStateRestrictions)
			{
				if (!r.isEmpty())
				{
					return false;
				}
			}
		}

		if ((devAspectStateRestrictions != null) && !devAspectStateRestrictions.isEmpty())
		{
			for (DevAspectStateRestriction r : devAspectStateRestrictions)
			{
				// Leaves answer through their own isEmpty.
				if (!r.isEmpty())
				{
					return false;
				}
			}
		}

		// Reached when both lists are null, empty or hold only empty entries; op and invert play
		// no part. Example: a node whose single nested node holds one empty leaf returns true
		// here, even with invert set.
		return true;
	}
}
