/*
 * Holds licence state for display: trial or renewal date, system fingerprint, and several sets and
 * maps keyed by Quantifiable or DevPlatform. Callers fill the collections through their getters,
 * since those fields are final and have no setters. EnumSet and EnumMap keep their keys in enum
 * declaration order, so iterating them gives a stable order.
 */
package z9.om.api;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import z9.license.Quantifiable;
import z9.om.dev.DevPlatform;

/**
 * The licence state as shown: the trial or renewal date, the fingerprint, what is licensed, and
 * for each countable Quantifiable its max, consumed and available counts.
 */
public class LicenseContent {
	private Date trialExpirationDate;
	/**
	 * Boxed, so it may be null; when true, trialExpirationDate is read as a renewal date rather
	 * than the end of a trial.
	 */
	private Boolean trialExpirationDateIsRenewalDate;
	private boolean renewalUpcoming;
	private String systemFingerprint;
	/**
	 * Quantifiables licensed as a yes-or-no feature rather than by count.
	 */
	private final Set<Quantifiable> licensedBooleanQuantifiables = EnumSet.noneOf(Quantifiable.class);
	/**
	 * Max count per Quantifiable; consumed and available are held in separate maps, and this class
	 * computes none of the three from the others, so whatever fills them decides how they relate.
	 */
	private final Map<Quantifiable, Integer> licensedQuantities = new EnumMap<>(Quantifiable.class);
	private final Set<DevPlatform> licensedDevPlatforms = EnumSet.noneOf(DevPlatform.class);
	private final Map<Quantifiable, Integer> licensedQuantitiesConsumed = new EnumMap<>(Quantifiable.class);
	private final Map<Quantifiable, Integer> licensedQuantitiesAvailable = new EnumMap<>(Quantifiable.class);

	@CheckForNull
	public Date getTrialExpirationDate() { return trialExpirationDate; }
	public void setTrialExpirationDate(@CheckForNull Date trialExpirationDate) { this.trialExpirationDate = trialExpirationDate; }

	@CheckForNull
	public Boolean getTrialExpirationDateIsRenewalDate() { return trialExpirationDateIsRenewalDate; }
	public void setTrialExpirationDateIsRenewalDate(@CheckForNull Boolean trialExpirationDateIsRenewalDate) { this.trialExpirationDateIsRenewalDate = trialExpirationDateIsRenewalDate; }

	/**
	 * Primitive, so it defaults to false and is never null, unlike the boxed flag above.
	 */
	public boolean getRenewalUpcoming() { return renewalUpcoming; }
	public void setRenewalUpcoming(boolean renewalUpcoming) { this.renewalUpcoming = renewalUpcoming; }

	@CheckForNull
	public String getSystemFingerprint() { return systemFingerprint; }
	public void setSystemFingerprint(@CheckForNull String systemFingerprint) { this.systemFingerprint = systemFingerprint; }

	/**
	 * Returns the live collection, not a copy; changes made through this or the other collection
	 * getters change this object.
	 */
	public Set<Quantifiable> getLicensedBooleanQuantifiables() { return licensedBooleanQuantifiables; }

	public Map<Quantifiable, Integer> getLicensedQuantities() { return licensedQuantities; }

	public Set<DevPlatform> getLicensedDevPlatforms() { return licensedDevPlatforms; }

	public Map<Quantifiable, Integer> getLicensedQuantitiesConsumed() { return licensedQuantitiesConsumed; }

	public Map<Quantifiable, Integer> getLicensedQuantitiesAvailable() { return licensedQuantitiesAvailable; }
}
