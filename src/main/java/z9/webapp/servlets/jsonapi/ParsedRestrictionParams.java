/*
 * Carries the result of JsonServletCore.createRestrictionFromParams to applyRestrictionFromParams:
 * a device restriction, which becomes a sub-query over devices, and the other criteria, which are
 * added to the query as they stand.
 */
package z9.webapp.servlets.jsonapi;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.Criterion;

import z9.om.dev.GeneralDevRestriction;

/**
 * The restriction parameters of a list request: those on devices ("devTypeRestriction.devTypes",
 * ...) as one GeneralDevRestriction, null when there are none, and the others as criteria.
 */
public class ParsedRestrictionParams {

	@CheckForNull
	public GeneralDevRestriction generalDevRestriction;

	public final List<Criterion> criteria = new ArrayList<>();
}
