/*
 * Wraps one Hibernate Criteria and returns itself from each step, so calls can be chained.
 * Restrictions pass through add. add scans each criterion for paths that go through an embedded
 * component to a property of an associated entity. It joins that association under an alias, kept
 * in a map for the builder's whole life, and wraps the criterion. When SQL is generated, the
 * wrapper rewrites property paths through a proxied CriteriaQuery. Order, paging and list go
 * straight to the Criteria.
 */
package z9.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Criteria;
import org.hibernate.QueryException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.engine.spi.TypedValue;
import org.hibernate.internal.CriteriaImpl;
import org.hibernate.persister.entity.PropertyMapping;
import org.hibernate.sql.JoinType;

/**
 * A query being built on a Hibernate Criteria: restrictions, order and paging.
 */
public class CriteriaBuilder {

	/**
	 * Matches three-part dotted paths, such as credState.controlledArea.uuid, in a criterion's
	 * text. Group 1 is the first part and group 2 the second.
	 */
	private static final Pattern COMPONENT_ASSOCIATION_PATH = Pattern.compile("\\b(\\w+)\\.(\\w+)\\.\\w+");

	private final Criteria criteria;
	/** The associations inside components joined so far ("credState.controlledArea."), with their alias ("credState_controlledArea."). */
	private final Map<String, String> aliases = new HashMap<>();

	public CriteriaBuilder(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	/**
	 * Every criterion is checked for component association paths before it reaches the Criteria.
	 */
	public CriteriaBuilder add(Criterion criterion) {
		criteria.add(joiningComponentAssociations(criterion));
		return this;
	}

	/**
	 * Hibernate's criteria follow a path through a component to an associated entity only as far as
	 * the association's id ("credState.controlledArea.unid"). For any other property of it
	 * ("credState.controlledArea.uuid") the association is joined under an alias, and the criterion
	 * reads the path through that alias.
	 */
	private Criterion joiningComponentAssociations(Criterion criterion) {
		// The casts need the Criteria to be Hibernate's CriteriaImpl and the entity's persister to
		// be a PropertyMapping.
		final CriteriaImpl impl = (CriteriaImpl) criteria;
		final PropertyMapping mapping = (PropertyMapping) impl.getSession().getFactory().getMetamodel().entityPersister(impl.getEntityOrClassName());
		// Paths are found in criterion.toString(). Only criteria whose text shows the full
		// property path are rewritten.
		final Matcher m = COMPONENT_ASSOCIATION_PATH.matcher(criterion.toString());
		while (m.find()) {
			final String path = m.group(1) + "." + m.group(2);
			try {
				// Joins only when all of these hold: the path is not aliased yet, its first part
				// is a component, its first two parts lead to an entity, and the full path does
				// not resolve. For example, credState.controlledArea.unid resolves and is left
				// alone, while credState.controlledArea.uuid does not resolve and gets the alias
				// credState_controlledArea.
				if (!aliases.containsKey(path + ".") && mapping.toType(m.group(1)).isComponentType() && mapping.toType(path).isEntityType() && !resolves(mapping, m.group())) {
					// A left outer join does not itself drop rows whose association is null, which
					// matters when the criterion is one branch of an or.
					criteria.createAlias(path, path.replace('.', '_'), JoinType.LEFT_OUTER_JOIN);
					aliases.put(path + ".", path.replace('.', '_') + ".");
				}
			} catch (QueryException e) {
				// not a property path of this entity
			}
		}
		// Once any alias exists, every later criterion is wrapped. A wrapped criterion with no
		// aliased path has its arguments passed on unchanged.
		if (aliases.isEmpty()) {
			return criterion;
		}
		// Delegates both SQL and bound values through the rewriting proxy, so the column names and
		// parameter types come from the aliased path.
		return new Criterion() {
			@Override
			public String toSqlString(Criteria c, CriteriaQuery q) {
				return criterion.toSqlString(c, throughAliases(q));
			}

			@Override
			public TypedValue[] getTypedValues(Criteria c, CriteriaQuery q) {
				return criterion.getTypedValues(c, throughAliases(q));
			}

			@Override
			public String toString() {
				return criterion.toString();
			}
		};
	}

	/**
	 * True when Hibernate can type the whole path directly without a join.
	 */
	private static boolean resolves(PropertyMapping mapping, String path) {
		try {
			mapping.toType(path);
			return true;
		} catch (QueryException e) {
			return false;
		}
	}

	private CriteriaQuery throughAliases(CriteriaQuery q) {
		// The proxy replaces the leading key in any String argument that starts with an alias key,
		// then calls the real CriteriaQuery. For example, credState.controlledArea.uuid becomes
		// credState_controlledArea.uuid.
		return (CriteriaQuery) Proxy.newProxyInstance(CriteriaQuery.class.getClassLoader(), new Class<?>[] {CriteriaQuery.class}, (proxy, method, args) -> {
			for (int i = 0; (args != null) && (i < args.length); i++) {
				for (Map.Entry<String, String> e : aliases.entrySet()) {
					if ((args[i] instanceof String) && ((String) args[i]).startsWith(e.getKey())) {
						args[i] = e.getValue() + ((String) args[i]).substring(e.getKey().length());
					}
				}
			}
			try {
				return method.invoke(q, args);
			} catch (InvocationTargetException e) {
				// Unwraps the reflective wrapper, so callers see Hibernate's own exception, such
				// as a QueryException.
				throw e.getCause();
			}
		});
	}

	/**
	 * Orders go straight to the Criteria, without alias rewriting.
	 */
	public CriteriaBuilder addOrder(Order order) {
		criteria.addOrder(order);
		return this;
	}

	public CriteriaBuilder setFirstResult(int firstResult) {
		criteria.setFirstResult(firstResult);
		return this;
	}

	public CriteriaBuilder setMaxResults(int maxResults) {
		criteria.setMaxResults(maxResults);
		return this;
	}

	/**
	 * Returns Hibernate's raw list, with no element type checked.
	 */
	public List list() {
		return criteria.list();
	}
}
