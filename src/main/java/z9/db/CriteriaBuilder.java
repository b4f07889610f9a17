package z9.db;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;

/**
 * A query being built on a Hibernate Criteria: restrictions, order and paging.
 */
public class CriteriaBuilder {

	private final Criteria criteria;

	public CriteriaBuilder(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public CriteriaBuilder add(Criterion criterion) {
		criteria.add(criterion);
		return this;
	}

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

	public List list() {
		return criteria.list();
	}
}
