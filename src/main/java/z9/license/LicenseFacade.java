/*
 * Answers licensing questions for the rest of the program through static calls. Most checks go to
 * the branded license handler from BrandedHooksSingleton; initialize sets up that handler's node
 * registration and the LicenseSingleton, and it must run before anything reads the singleton.
 * Account-scoped checks first merge the AccountLicense rows of an account, its parent and its
 * grandparent, and fall back to the global license when the merge does not grant the item.
 * getLicenseContent builds a LicenseContent snapshot from three sources: the global license,
 * per-type row counts from a Hibernate session, and the remaining quantity for each limit. A
 * volatile remote suspension message is shared by all threads and blocks verify while it is set.
 */
package z9.license;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

import z9.brand.BrandedHooksSingleton;
import z9.brand.BrandedNodeRegistrationHandler;
import z9.config.LicenseConfig;
import z9.db.DbFacade;
import z9.license.exceptions.RemoteSuspensionException;
import z9.obfuscation.Obfuscate;
import z9.om.Account;
import z9.om.AccountLicense;
import z9.om.AppClient;
import z9.om.ObjPropertyAuto;
import z9.om.api.ApiClientType;
import z9.om.api.LicenseContent;
import z9.om.cred.Cred;
import z9.om.cred.priv.AppPrivRole;
import z9.om.credholder.CredHolder;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevUse;
import z9.om.dev.types.Camera;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.dev.types.VMS;
import z9.om.evt.EvtAccountRef;
import z9.presentation.SoftwareVersion;
import z9.util.Logging;
import z9.util.OneShotLogger;
import z9.util.UnobfuscatedLoggerFactory;
import z9.webapp.auth.SerializableAccountLicense;
import z9.webapp.servlets.jsonapi.WebAppSessionTracker;
import z9.xml.AccountRef;

/**
 * Holds only static members. Each check keeps no state between calls apart from
 * remoteSuspensionMessage.
 */
@Obfuscate
public final class LicenseFacade {

	/**
	 * Logs under a fixed category name rather than the class name, so log configuration can target
	 * "z9.license".
	 */
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(LicenseFacade.class, "z9.license", "LicenseFacade");

	/**
	 * Wraps the main logger. It is used only for the warning in getLicenseContent when more
	 * objects are in use than the license allows.
	 */
	private static final OneShotLogger oneShotLogger = new OneShotLogger(logger);

	/**
	 * A renewal date this many days away or fewer marks the license as "renewal upcoming" in
	 * getLicenseContent.
	 */
	private static final long RENEWAL_NOTIFICATION_THRESHOLD_DAYS = 30;
	/**
	 * Because the first operand is a long, the whole product is computed in long arithmetic. 30 *
	 * 24 * 60 * 60 * 1000 = 2,592,000,000, which is larger than Integer.MAX_VALUE and would
	 * overflow as an int.
	 */
	private static final long RENEWAL_NOTIFICATION_THRESHOLD_MILLIS = RENEWAL_NOTIFICATION_THRESHOLD_DAYS * 24 * 60 * 60 * 1000;

	/*
	 * Message reported when the license is remotely suspended.
	 * If it is null, then the license is not suspended, otherwise verify() fails.
	 */
	private static volatile String remoteSuspensionMessage;
	
    /**
     * The private constructor prevents instances, since every member is static.
     */
    private LicenseFacade() {
    }

    /**
     * Either argument may be null and is passed through as given. The branded node registration
     * handler is optional and is skipped when absent. It is initialized before
     * LicenseSingleton.INITIALIZE, which receives the branded license handler that later checks
     * delegate to.
     */
    public static void initialize(@CheckForNull LicenseConfig licenseConfig, @CheckForNull String nodeUuid)
            throws LicenseException {
        BrandedNodeRegistrationHandler brandedNodeRegistrationHandler = BrandedHooksSingleton.INSTANCE.getNodeRegistrationHandler();
        if (brandedNodeRegistrationHandler != null) {
            brandedNodeRegistrationHandler.initialize(licenseConfig);
        }
        // LicenseSingleton.INSTANCE() is used later by getLicensedProduct and getLicenseContent.
        // Both catch the LicenseException it can throw, so they still work if this step has not
        // run.
        LicenseSingleton.INITIALIZE(licenseConfig, nodeUuid, BrandedHooksSingleton.INSTANCE.getLicenseHandler());
    }
     
    /**
     * Passing a non-null message makes every later verify() throw RemoteSuspensionException with
     * that text. Passing null lifts the suspension. Because the field is volatile, other threads
     * see the change on their next call.
     */
    public static void setRemoteSuspension(String message) {
    	remoteSuspensionMessage = message;
    }
    
    /**
     * Returns null while no remote suspension is in force.
     */
    public static String getRemoteSuspensionMessage() {
    	return remoteSuspensionMessage;
    }
    
    /**
     * Runs two checks in order: a remote suspension, then the branded handler's own verification.
     * Any failure is thrown, not returned.
     */
    public static void verify()
            throws LicenseException {

    	/*
    	 *  Check for a remote-applied license suspension.
    	 */
    	String remoteSuspensionMessage = LicenseFacade.remoteSuspensionMessage;
    	// The volatile field is copied into a local first, so the null test and the exception
    	// message both use the same value even if another thread changes the field in between.
    	if (remoteSuspensionMessage != null) {
    		throw new RemoteSuspensionException(remoteSuspensionMessage);
    	}
    	
        // Reached only when no suspension is set. The handler's verify decides the overall license
        // state.
        BrandedHooksSingleton.INSTANCE.getLicenseHandler().verify();
    }
    
    /**
     * Gives the boolean form of verify(). Any LicenseException becomes false and is logged only at
     * trace level, so the reason for the failure is lost to callers.
     */
    public static boolean check() {
        try {
            verify();
            return true;
        } catch (LicenseException e) {
            if (logger.isTraceEnabled()) logger.trace("check: " + e);
            return false;
        }
    }
    
    /**
     * Delegates directly to the handler. What counts as a valid node id is decided there.
     */
    public static void verifyNodeId(Long nodeId)
            throws LicenseException {
        BrandedHooksSingleton.INSTANCE.getLicenseHandler().verifyNodeId(nodeId);
    }

    /**
     * Checks against the brand this build was compiled for, SoftwareVersion.BRAND.
     */
    public static void verifyBrand()
            throws LicenseException {
        verifyBrand(SoftwareVersion.BRAND);
    }

    /**
     * A null brand is passed to the handler unchanged.
     */
    public static void verifyBrand(@CheckForNull String brand)
            throws LicenseException {
        BrandedHooksSingleton.INSTANCE.getLicenseHandler().verifyBrand(brand);
    }

    /**
     * Checks only the global license. It ignores account licenses, unlike the overloads that take
     * an Account or an AccountLicense.
     */
    public static void verifyDevPlatform(@CheckForNull DevPlatform devPlatform)
            throws LicenseException {
        BrandedHooksSingleton.INSTANCE.getLicenseHandler().verifyDevPlatform(devPlatform);
    }

    /**
     * Works in two tiers. If the merged account license lists the platform, the call returns.
     * Otherwise the global license decides and throws LicenseException if the platform is not
     * licensed. With a null account, the merge runs only when the handler enables the default
     * global account license. In that case mergeLicenseContentForAccount returns that default.
     */
    public static void verifyDevPlatform(@CheckForNull DevPlatform devPlatform, @CheckForNull Account account)
            throws LicenseException {
        // When the account is null and no default global account license is in use, the merge is
        // skipped and only the global check below applies.
        if ((account != null) || (useDefaultGlobalAccountLicense())) {
            AccountLicense accountLicense = mergeLicenseContentForAccount(account);
            if (checkDevPlatform(devPlatform, accountLicense)) {
                return;
            }
        }
        // This fallback is also reached when the merge returned null because the account and its
        // ancestors have no AccountLicense rows.
        verifyDevPlatform(devPlatform);
    }

    /**
     * Uses the same two-tier rule as the Account overload, but takes an AccountLicense that is
     * already resolved, so it does no database work. The trace lines record which tier granted or
     * rejected the platform.
     */
    public static void verifyDevPlatform(@CheckForNull DevPlatform devPlatform, @CheckForNull AccountLicense accountLicense)
            throws LicenseException {
        if (accountLicense != null) {
            if (logger.isTraceEnabled()) logger.trace("verifyDevPlatform: " + devPlatform + ", checking " + Logging.accountLicenseToString(accountLicense));
            // A null devPlatform is passed to contains as it is. It matches only if the licensed
            // set itself holds null.
            if (accountLicense.getLicensedDevPlatforms().contains(devPlatform)) {
                if (logger.isTraceEnabled()) logger.trace("verifyDevPlatform: " + devPlatform + " licensed in AccountLicense");
                return;
            }
            if (logger.isTraceEnabled()) logger.trace("verifyDevPlatform: " + devPlatform + " not licensed in AccountLicense, will check global license");
        } else {
            if (logger.isTraceEnabled()) logger.trace("verifyDevPlatform: " + devPlatform + " null AccountLicense");
        }
        // Reached both when no AccountLicense was given and when the given one does not list the
        // platform.
        BrandedHooksSingleton.INSTANCE.getLicenseHandler().verifyDevPlatform(devPlatform);
    }

    /**
     * Mirrors the AccountLicense overload for the SerializableAccountLicense form, which webapp
     * auth code holds. Keep the two overloads in step when either changes.
     */
    public static void verifyDevPlatform(@CheckForNull DevPlatform devPlatform, @CheckForNull SerializableAccountLicense accountLicense)
    		throws LicenseException {
        if (accountLicense != null) {
            if (logger.isTraceEnabled()) logger.trace("verifyDevPlatform: " + devPlatform + ", checking " + Logging.accountLicenseToString(accountLicense));
            // If the account license grants the platform, the global license is never consulted.
            if (accountLicense.getLicensedDevPlatforms().contains(devPlatform)) {
                if (logger.isTraceEnabled()) logger.trace("verifyDevPlatform: " + devPlatform + " licensed in AccountLicense");
                return;
            }
            if (logger.isTraceEnabled()) logger.trace("verifyDevPlatform: " + devPlatform + " not licensed in AccountLicense, will check global license");
        } else {
            if (logger.isTraceEnabled()) logger.trace("verifyDevPlatform: " + devPlatform + " null AccountLicense");
        }
        BrandedHooksSingleton.INSTANCE.getLicenseHandler().verifyDevPlatform(devPlatform);
    }

    /*
     * These next two xxxForDriver() methods skip the DevPlatform check
     * when MULTI_ACCOUNT is licensed.
     */
    public static void verifyDevPlatformForDriver(@CheckForNull DevPlatform devPlatform)
            throws LicenseException {
        // When MULTI_ACCOUNT is licensed, any platform is accepted, including null. Otherwise the
        // global license check applies unchanged.
        if (check(Quantifiable.MULTI_ACCOUNT)) {
            /* Do not enforce this DevPlatform check */
            return;
        }
        BrandedHooksSingleton.INSTANCE.getLicenseHandler().verifyDevPlatform(devPlatform);
    }

    /**
     * This is the non-throwing form of verifyDevPlatformForDriver. It returns true when
     * MULTI_ACCOUNT is licensed. Otherwise the result is the global platform check.
     */
    public static boolean checkDevPlatformForDriver(@CheckForNull DevPlatform devPlatform)
            throws LicenseException {
        if (check(Quantifiable.MULTI_ACCOUNT)) {
            return true;
        }
        return checkDevPlatform(devPlatform);
    }

    /**
     * Turns the handler's exception-based check into a boolean. A LicenseException maps to false,
     * and nothing is logged.
     */
    public static boolean checkDevPlatform(@CheckForNull DevPlatform devPlatform) {
        /* TODO: is there a better way? */
        try {
            BrandedHooksSingleton.INSTANCE.getLicenseHandler().verifyDevPlatform(devPlatform);
            return true;
        } catch (LicenseException e) {
            return false;
        }
    }

    /**
     * Boolean form of the Account overload of verifyDevPlatform, using the same merge and
     * fallback. It can still reach the database through mergeLicenseContentForAccount.
     */
    public static boolean checkDevPlatform(@CheckForNull DevPlatform devPlatform, @CheckForNull Account account) {
        if ((account != null) || (useDefaultGlobalAccountLicense())) {
            AccountLicense accountLicense = mergeLicenseContentForAccount(account);
            if (checkDevPlatform(devPlatform, accountLicense)) {
                return true;
            }
        }
        return checkDevPlatform(devPlatform);
    }

    /**
     * True if the given account license lists the platform. Otherwise the global license decides.
     * A null accountLicense means only the global check runs.
     */
    public static boolean checkDevPlatform(@CheckForNull DevPlatform devPlatform, @CheckForNull AccountLicense accountLicense) {
        if ((accountLicense != null) && (accountLicense.getLicensedDevPlatforms().contains(devPlatform))) {
            return true;
        }
        return checkDevPlatform(devPlatform);
    }

    /**
     * Same rule as the AccountLicense overload, applied to a SerializableAccountLicense.
     */
    public static boolean checkDevPlatform(@CheckForNull DevPlatform devPlatform, @CheckForNull SerializableAccountLicense accountLicense) {
        if ((accountLicense != null) && (accountLicense.getLicensedDevPlatforms().contains(devPlatform))) {
            return true;
        }
        return checkDevPlatform(devPlatform);
    }

    /**
     * Passes if any one of the listed platforms is licensed, by the account license or globally.
     * Example: for (A, B) where A is unlicensed and B is licensed globally, the loop returns at B.
     * If none passes, the first platform is verified again only so that its LicenseException is
     * thrown to the caller.
     */
    public static void verifyDevPlatform(@CheckForNull SerializableAccountLicense accountLicense, DevPlatform... devPlatforms)
    	throws LicenseException {
    	// Platforms are tried in the order given. The first success ends the call.
    	for (DevPlatform devPlatform : devPlatforms) {
    		if (checkDevPlatform(devPlatform, accountLicense)) {
    			return;
    		}
    	}
    	// With no platforms given, null is verified instead, and the handler's result for null
    	// decides the outcome.
    	verifyDevPlatform(devPlatforms.length > 0 ? devPlatforms[0] : null,
    			accountLicense);
    }
    
    /**
     * Delegates directly to the handler. A null role is passed through as it is.
     */
    public static void verifyAppPrivRole(@CheckForNull AppPrivRole appPrivRole)
            throws LicenseException {
        BrandedHooksSingleton.INSTANCE.getLicenseHandler().verifyAppPrivRole(appPrivRole);
    }

    /*
     * @return The max count for countable quantifiables,
     * or null for non-countable quantifiables.
     */
    public static Integer verify(@CheckForNull Quantifiable quantifiable, boolean returnZeroIfUnlicensed)
            throws LicenseException {
        // Everything is delegated to the handler. The returnZeroIfUnlicensed flag is passed
        // through unchanged, and its meaning is settled by the handler.
        return BrandedHooksSingleton.INSTANCE.getLicenseHandler().verify(quantifiable, returnZeroIfUnlicensed);
    }

    /**
     * Throwing form: this is the path getLicenseContent uses to skip Quantifiables that are not
     * licensed.
     */
    public static Integer verify(@CheckForNull Quantifiable quantifiable)
            throws LicenseException {
        return verify(quantifiable, /* returnZeroIfUnlicensed = */ false);
    }


    /**
     * Returns null as soon as the merged account license lists the quantifiable among its boolean
     * grants, so no count comes back on that path. Otherwise the global verify result or exception
     * is returned. Because check(Quantifiable) rejects countable values, only non-countable
     * Quantifiables can safely take the account branch when the merge does not grant them.
     */
    public static Integer verify(@CheckForNull Quantifiable quantifiable, @CheckForNull Account account)
            throws LicenseException {
        // Same guard as elsewhere: a null account still merges when the handler's default global
        // account license is in use.
        if ((account != null) || (useDefaultGlobalAccountLicense())) {
            AccountLicense accountLicense = mergeLicenseContentForAccount(account);
            if (check(quantifiable, accountLicense)) {
                return null;
            }
        }
        // Global fallback. For a countable quantifiable this returns the global maximum count.
        return verify(quantifiable);
    }

    /**
     * Consults only the boolean grants of the account license. Account quantity limits are not
     * used here, so countable Quantifiables always go to the global verify.
     */
    public static Integer verify(@CheckForNull Quantifiable quantifiable, @CheckForNull AccountLicense accountLicense)
            throws LicenseException {
        // A null accountLicense skips straight to the global check.
        if ((accountLicense != null) && (accountLicense.getLicensedBooleanQuantifiables().contains(quantifiable))) {
            return null;
        }
        return verify(quantifiable);
    }

    /**
     * Same rule as the AccountLicense overload, for a SerializableAccountLicense.
     */
    public static Integer verify(@CheckForNull Quantifiable quantifiable, @CheckForNull SerializableAccountLicense accountLicense)
            throws LicenseException {
        if ((accountLicense != null) && (accountLicense.getLicensedBooleanQuantifiables().contains(quantifiable))) {
            return null;
        }
        return verify(quantifiable);
    }

    /**
     * Boolean form of verify(Quantifiable, Account). Either step can throw
     * IllegalArgumentException for a countable quantifiable, because both end in
     * check(Quantifiable).
     */
    public static boolean check(@NonNull Quantifiable quantifiable, @CheckForNull Account account) {
        if ((account != null) || (useDefaultGlobalAccountLicense())) {
            AccountLicense accountLicense = mergeLicenseContentForAccount(account);
            if (check(quantifiable, accountLicense)) {
                return true;
            }
        }
        return check(quantifiable);
    }

    /**
     * True when the account license grants the quantifiable as a boolean. Otherwise the result of
     * the global check(Quantifiable) is returned.
     */
    public static boolean check(@CheckForNull Quantifiable quantifiable, @CheckForNull AccountLicense accountLicense) {
        if ((accountLicense != null) && (accountLicense.getLicensedBooleanQuantifiables().contains(quantifiable))) {
            return true;
        }
        return check(quantifiable);
    }

    /**
     * Driver callers bypass individual limits when MULTI_ACCOUNT is licensed, and receive null,
     * meaning no maximum count, in that case.
     */
    public static Integer verifyForDriver(@CheckForNull Quantifiable quantifiable)
            throws LicenseException {
        // Without this branch, checking MULTI_ACCOUNT would call check(MULTI_ACCOUNT) and could
        // grant it simply because it is granted.
        if (quantifiable == Quantifiable.MULTI_ACCOUNT) {
            /* MULTI_ACCOUNT itself is always verified against the license */
            return verify(quantifiable);
        }
        // Uses the boolean check, so MULTI_ACCOUNT must be a non-countable Quantifiable or this
        // call throws IllegalArgumentException.
        if (check(Quantifiable.MULTI_ACCOUNT)) {
            /* Everything else is allowed when MULTI_ACCOUNT is licensed */
            return null;
        }
        return verify(quantifiable);
    }

    /**
     * Precondition: the quantifiable must be non-countable, or IllegalArgumentException is thrown.
     * A null argument fails with a NullPointerException when the countable field is read.
     */
    public static boolean check(@NonNull Quantifiable quantifiable) {
        if (quantifiable.countable) {
            /* Countable Quantifiables cannot be checked without a count */
            throw new IllegalArgumentException();
        }
        try {
            // For a non-countable Quantifiable, a null result means licensed. With
            // returnZeroIfUnlicensed set, any non-null result, such as a zero, counts as not
            // licensed, and a LicenseException also gives false.
            return (BrandedHooksSingleton.INSTANCE.getLicenseHandler().verify(quantifiable, /* returnZeroIfUnlicensed = */ true) == null);
        } catch (LicenseException e) {
            if (logger.isDebugEnabled()) logger.debug(e);
            return false;
        }
    }

    /**
     * Returns null when the LicenseSingleton is unavailable. The exception is logged at debug
     * level only.
     */
    @CheckForNull
    public static Product getLicensedProduct() {
        try {
            return LicenseSingleton.INSTANCE().product;
        } catch (LicenseException e) {
            if (logger.isDebugEnabled()) logger.debug(e);
            return null;
        }
    }
    
    /**
     * Delegates to the handler and passes its array through unchanged.
     */
    public static String[] getAdditionalSerializedCompactLicenses()
            throws LicenseException {
        return BrandedHooksSingleton.INSTANCE.getLicenseHandler().getAdditionalSerializedCompactLicenses();
    }

    /**
     * Convenience overload with no account scope. Counts cover every account, and global renewal
     * warnings are included.
     */
    public static LicenseContent getLicenseContent(@CheckForNull Session session, @CheckForNull WebAppSessionTracker webAppSessionTracker, @CheckForNull String nodeUuid,
            @NonNull LicenseHandler licenseHandler) {
        return getLicenseContent(session, webAppSessionTracker, nodeUuid, licenseHandler, /* evtAccountRef = */ null);
    }

    /**
     * Adds an account scope and keeps global renewal warnings on.
     */
    public static LicenseContent getLicenseContent(@CheckForNull Session session, @CheckForNull WebAppSessionTracker webAppSessionTracker, @CheckForNull String nodeUuid,
            @NonNull LicenseHandler licenseHandler,
    		@CheckForNull EvtAccountRef evtAccountRef) {
        return getLicenseContent(session, webAppSessionTracker, nodeUuid, licenseHandler, evtAccountRef, /* includeGlobalLicensingWarnings = */ true);
    }

    /*
     * @param includeGlobalLicensingWarnings whether to report an upcoming renewal
     * of the global license.
     */
    public static LicenseContent getLicenseContent(@CheckForNull Session session, @CheckForNull WebAppSessionTracker webAppSessionTracker, @CheckForNull String nodeUuid,
            @NonNull LicenseHandler licenseHandler,
    		@CheckForNull EvtAccountRef evtAccountRef,
            boolean includeGlobalLicensingWarnings) {
        // Builds the snapshot in five stages: trial and renewal dates, the system fingerprint,
        // globally licensed Quantifiables and platforms, consumed counts when a session is given,
        // and available counts last. A failure in the first two stages is logged and the remaining
        // stages still run.
        LicenseContent licenseContent = new LicenseContent();
        try {
            // LicenseSingleton.INSTANCE() may throw LicenseException, for example before
            // initialize has run. The catch below then leaves every trial field unset.
            licenseContent.setTrialExpirationDate(LicenseSingleton.INSTANCE().trialExpirationDate);
            licenseContent.setTrialExpirationDateIsRenewalDate(LicenseSingleton.INSTANCE().trialExpirationDateIsRenewalDate);
            /* Indicate whether we are in the renewal notification window */
            if ((LicenseSingleton.INSTANCE().trialExpirationDate != null)
                    && Boolean.TRUE.equals(LicenseSingleton.INSTANCE().trialExpirationDateIsRenewalDate)) {
                /* Determine whether we're within the renewal notification
                 * window, before the renewal date.
                 */
                long nowMillis = System.currentTimeMillis();
                // The renewal window needs both a date and the flag saying that this date is a
                // renewal, not a trial end.
                long renewalDateMillis = LicenseSingleton.INSTANCE().trialExpirationDate.getTime();
                long timeUntilExpirationMillis;
                boolean withinRenewalWindow;
                // Example: a renewal 10 days away gives about 864,000,000 ms. That is at most
                // 2,592,000,000 and still in the future, so the window is true. A renewal date
                // already passed gives a negative value and fails the second test.
                timeUntilExpirationMillis = (renewalDateMillis - nowMillis);
                // Both tests are needed. The first alone would also be true for any date already
                // in the past.
                withinRenewalWindow = (timeUntilExpirationMillis <= RENEWAL_NOTIFICATION_THRESHOLD_MILLIS)
                        && (renewalDateMillis > nowMillis);
                // When warnings are excluded, renewalUpcoming is never set, but the trial date and
                // flag above are still copied.
                if (includeGlobalLicensingWarnings) {
                    licenseContent.setRenewalUpcoming(withinRenewalWindow);
                }
            }
        } catch (LicenseException e) {
            /* Since we are merely showing the license state here, our default behavior is
             * to log at INFO rather than to throw.
             */
            logger.info("getLicenseContent: " + e);
        } catch (Exception e) {
            logger.warn("getLicenseContent: " + e, e);
        }
        try {
            // The fingerprint is read without a database connection, using only the node UUID and
            // handler. It is stored as a hex string.
            SystemFingerprint readFingerprint = SystemFingerprinter.read(/* connection = */ null, nodeUuid, licenseHandler);
            licenseContent.setSystemFingerprint(new SystemFingerprintWriter().writeToHexString(readFingerprint));
        } catch (Exception e) {
            /* Since we are merely showing the license state here, our default behavior is
             * to log rather than to throw.
             */
            logger.warn(e, e);
        }
        // Only the global license is consulted here. Account-level grants are added afterwards by
        // updateLicenseContentForAccount.
        for (Quantifiable q : Quantifiable.values()) {
            Integer maxCount = null;
            try {
                // With returnZeroIfUnlicensed false, a Quantifiable that is not licensed throws
                // and is skipped by the continue below.
                maxCount = verify(q, /* returnZeroIfUnlicensed = */ false);
            } catch (LicenseException e) {
                /* Unlicensed Quantifiables are skipped */
                if (logger.isTraceEnabled()) logger.trace(e, e);
                continue;
            }
            // Non-countable Quantifiables go into the boolean set. Countable ones are recorded
            // with their maximum, and a null maximum leaves them out of the quantities map.
            if (!q.countable) {
                licenseContent.getLicensedBooleanQuantifiables().add(q);
            } else {
                if (maxCount != null) {
                    licenseContent.getLicensedQuantities().put(q, maxCount);
                }
            }
        }
        // Each platform is verified against the global license. Those that throw are left out of
        // the licensed set.
        for (DevPlatform p : DevPlatform.values()) {
            try {
                verifyDevPlatform(p);
            } catch (LicenseException e) {
                /* Unlicensed DevPlatforms are skipped */
                if (logger.isTraceEnabled()) logger.trace(e, e);
                continue;
            }
            licenseContent.getLicensedDevPlatforms().add(p);
        }
        // Counts need the database. Without a session, both the consumed and the available maps
        // stay empty.
        if (session != null) {
            /* Without an account, objects across all accounts are counted */
            Integer accountUnid = ((evtAccountRef != null) ? evtAccountRef.getUnid() : null);
            // Read once and applied to all three door counts, so they agree on whether exit doors
            // are counted.
            boolean doNotCountExitDoorsTowardsLicenseLimit = BrandedHooksSingleton.INSTANCE.getLicenseHandler().doNotCountExitDoorsTowardsLicenseLimit();
            /* All doors */
            {
                // Each block builds a fresh Criteria with a rowCount projection. The uniqueResult
                // is a Number, narrowed to int. The same account filter is applied when an account
                // unid is known.
                Criteria criteria = session.createCriteria(Door.class);
                if (accountUnid != null) {
                    criteria.add(Restrictions.eq("account.unid", accountUnid));
                }
                // The isNull branch is required because, under SQL comparison rules, "devUse <>
                // DOOR_EXIT" is not true for rows whose devUse is null. Without it, doors with no
                // use set would drop out of the count.
                if (doNotCountExitDoorsTowardsLicenseLimit) {
                    criteria.add(Restrictions.or(Restrictions.isNull(ObjPropertyAuto.Dev.devUse.propertyName),
                            Restrictions.ne(ObjPropertyAuto.Dev.devUse.propertyName, DevUse.DOOR_EXIT)));
                }
                // The total of all doors, whatever their module. The Mercury and Aperio counts
                // below are subsets of it.
                int objCount = (((Number) criteria.setProjection(Projections.rowCount()).uniqueResult()).intValue());
                licenseContent.getLicensedQuantitiesConsumed().put(Quantifiable.DOOR, objCount);
            }
            /* Mercury doors */
            {
                Criteria criteria = session.createCriteria(Door.class);
                if (accountUnid != null) {
                    criteria.add(Restrictions.eq("account.unid", accountUnid));
                }
                if (doNotCountExitDoorsTowardsLicenseLimit) {
                    criteria.add(Restrictions.or(Restrictions.isNull(ObjPropertyAuto.Dev.devUse.propertyName),
                            Restrictions.ne(ObjPropertyAuto.Dev.devUse.propertyName, DevUse.DOOR_EXIT)));
                }
                // Counts the same set as the all-doors block, narrowed to the DOOR_MERCURY module.
                criteria.add(Restrictions.eq(ObjPropertyAuto.Dev.devMod.propertyName, DevMod.DOOR_MERCURY));
                int objCount = (((Number) criteria.setProjection(Projections.rowCount()).uniqueResult()).intValue());
                licenseContent.getLicensedQuantitiesConsumed().put(Quantifiable.DOOR_MERCURY, objCount);
            }
            /* Aperio doors are counted separately */
            {
                // Counts doors with the DOOR_ASSA_APERIO module. The exit-door rule matches the
                // other door counts.
                Criteria criteria = session.createCriteria(Door.class);
                if (accountUnid != null) {
                    criteria.add(Restrictions.eq("account.unid", accountUnid));
                }
                if (doNotCountExitDoorsTowardsLicenseLimit) {
                    criteria.add(Restrictions.or(Restrictions.isNull(ObjPropertyAuto.Dev.devUse.propertyName),
                            Restrictions.ne(ObjPropertyAuto.Dev.devUse.propertyName, DevUse.DOOR_EXIT)));
                }
                criteria.add(Restrictions.eq(ObjPropertyAuto.Dev.devMod.propertyName, DevMod.DOOR_ASSA_APERIO));
                int objCount = (((Number) criteria.setProjection(Projections.rowCount()).uniqueResult()).intValue());
                licenseContent.getLicensedQuantitiesConsumed().put(Quantifiable.DOOR_ASSA_APERIO, objCount);
            }
            /* All IO Controllers are counted in one group */
            {
                // Counts every Controller row with no module or use filter. Exit handling does not
                // apply to controllers.
                Criteria criteria = session.createCriteria(Controller.class);
                if (accountUnid != null) {
                    criteria.add(Restrictions.eq("account.unid", accountUnid));
                }
                int objCount = (((Number) criteria.setProjection(Projections.rowCount()).uniqueResult()).intValue());
                licenseContent.getLicensedQuantitiesConsumed().put(Quantifiable.IO_CONTROLLER, objCount);
            }
            /* Aperio IO Controllers */
            {
                Criteria criteria = session.createCriteria(Controller.class);
                if (accountUnid != null) {
                    criteria.add(Restrictions.eq("account.unid", accountUnid));
                }
                // Counts only the IO_CONTROLLER_ASSA_APERIO module within the controllers.
                criteria.add(Restrictions.eq(ObjPropertyAuto.Dev.devMod.propertyName, DevMod.IO_CONTROLLER_ASSA_APERIO));
                int objCount = (((Number) criteria.setProjection(Projections.rowCount()).uniqueResult()).intValue());
                licenseContent.getLicensedQuantitiesConsumed().put(Quantifiable.IO_CONTROLLER_ASSA_APERIO, objCount);
            }
            /* Hub IO Controllers */
            {
                Criteria criteria = session.createCriteria(Controller.class);
                if (accountUnid != null) {
                    criteria.add(Restrictions.eq("account.unid", accountUnid));
                }
                criteria.add(Restrictions.eq(ObjPropertyAuto.Dev.devMod.propertyName, DevMod.IO_CONTROLLER_MERCURY_APERIO_HUB));
                int objCount = (((Number) criteria.setProjection(Projections.rowCount()).uniqueResult()).intValue());
                licenseContent.getLicensedQuantitiesConsumed().put(Quantifiable.IO_CONTROLLER_MERCURY_APERIO_HUB, objCount);
            }
            /* Secondary IO Controllers have their own count (these are
             * also counted under the overall IO_CONTROLLER Quantifiable).
             */
            {
                // Filters on devUse, not on devMod, so a controller can appear in both a module
                // count and this count.
                Criteria criteria = session.createCriteria(Controller.class);
                if (accountUnid != null) {
                    criteria.add(Restrictions.eq("account.unid", accountUnid));
                }
                // Only controllers whose use is IO_CONTROLLER_SECONDARY are counted.
                criteria.add(Restrictions.eq(ObjPropertyAuto.Dev.devUse.propertyName, DevUse.IO_CONTROLLER_SECONDARY));
                int objCount = (((Number) criteria.setProjection(Projections.rowCount()).uniqueResult()).intValue());
                licenseContent.getLicensedQuantitiesConsumed().put(Quantifiable.IO_CONTROLLER_SECONDARY, objCount);
            }
            /* Camera */
            {
                Criteria criteria = session.createCriteria(Camera.class);
                if (accountUnid != null) {
                    criteria.add(Restrictions.eq("account.unid", accountUnid));
                }
                int objCount = (((Number) criteria.setProjection(Projections.rowCount()).uniqueResult()).intValue());
                licenseContent.getLicensedQuantitiesConsumed().put(Quantifiable.CAMERA, objCount);
            }
            /* VMS */
            {
                Criteria criteria = session.createCriteria(VMS.class);
                if (accountUnid != null) {
                    criteria.add(Restrictions.eq("account.unid", accountUnid));
                }
                int objCount = (((Number) criteria.setProjection(Projections.rowCount()).uniqueResult()).intValue());
                licenseContent.getLicensedQuantitiesConsumed().put(Quantifiable.VMS, objCount);
            }
            /* Creds with door privileges */
            {
                // Only credentials whose allowed privilege types include door access are counted
                // against CRED.
                Criteria criteria = session.createCriteria(Cred.class);
                if (accountUnid != null) {
                    criteria.add(Restrictions.eq("account.unid", accountUnid));
                }
                // Filters on the door flag inside the allowedPrivTypes property, using a dotted
                // property path.
                criteria.add(Restrictions.eq(ObjPropertyAuto.Cred.allowedPrivTypes.propertyName + "." + ObjPropertyAuto.PrivTypes.door.propertyName, true));
                int objCount = (((Number) criteria.setProjection(Projections.rowCount()).uniqueResult()).intValue());
                licenseContent.getLicensedQuantitiesConsumed().put(Quantifiable.CRED, objCount);
            }
            /* Cred holders */
            {
                Criteria criteria = session.createCriteria(CredHolder.class);
                if (accountUnid != null) {
                    criteria.add(Restrictions.eq("account.unid", accountUnid));
                }
                int objCount = (((Number) criteria.setProjection(Projections.rowCount()).uniqueResult()).intValue());
                licenseContent.getLicensedQuantitiesConsumed().put(Quantifiable.CRED_HOLDER, objCount);
            }
            /* Mobile app clients */
            {
                // Counts only app clients that are enabled and of the MOBILE_APP type, so disabled
                // clients free up capacity.
                Criteria criteria = session.createCriteria(AppClient.class);
                if (accountUnid != null) {
                    criteria.add(Restrictions.eq("account.unid", accountUnid));
                }
                // Both restrictions must hold: the client is enabled and its type is MOBILE_APP.
                criteria.add(Restrictions.eq(ObjPropertyAuto.AppClient.enabled.propertyName, true));
                criteria.add(Restrictions.eq(ObjPropertyAuto.AppClient.apiClientType.propertyName, ApiClientType.MOBILE_APP));
                int objCount = (((Number) criteria.setProjection(Projections.rowCount()).uniqueResult()).intValue());
                licenseContent.getLicensedQuantitiesConsumed().put(Quantifiable.MOBILE_APP_CLIENT, objCount);
            }
        }
        /* After gathering what's in use, calculate what's left */
        if (session != null) {
            // Runs only with a session, because only then do consumed counts exist.
            for (Quantifiable q : Quantifiable.values()) {
                /* Calculate the available quantity. */
                Integer maxCount = licenseContent.getLicensedQuantities().get(q);
                Integer consumed = licenseContent.getLicensedQuantitiesConsumed().get(q);
                // A Quantifiable needs both a maximum and a count to have an available value.
                // Example: CAMERA licensed globally but counted without a session is skipped, and
                // non-countable Quantifiables never have a maximum.
                if ((maxCount == null) || (consumed == null)) {
                    continue;
                }
                int available;
                // Being over the limit is clamped, not reported to the caller. Example: maxCount
                // 10 with 12 consumed gives available 0 and a one-shot warning.
                if (consumed > maxCount) {
                    /* Don't throw an exception, just log it. */
                    oneShotLogger.warn("objCount > maxCount for " + q + " objCount=" + consumed + " maxCount=" + maxCount);
                    available = 0;
                } else {
                    // Example: a maximum of 25 doors with 18 counted leaves 7 available.
                    available = (maxCount - consumed);
                }
                // Later changes by updateLicenseContentForAccount overwrite this value for any
                // Quantifiable whose limit it lowers.
                licenseContent.getLicensedQuantitiesAvailable().put(q, available);
            }
        }
        return licenseContent;
    }

    /**
     * The handler decides whether a null account should be treated as having the default global
     * admin account license.
     */
    static boolean useDefaultGlobalAccountLicense() {
        return BrandedHooksSingleton.INSTANCE.getLicenseHandler().useDefaultGlobalAccountLicense();
    }


    static AccountLicense defaultGlobalAdminAccountLicense() {
        return BrandedHooksSingleton.INSTANCE.getLicenseHandler().defaultGlobalAdminAccountLicense();
    }

    /* This always uses data from the DB */
    @CheckForNull
    public static AccountLicense mergeLicenseContentForAccount(@CheckForNull Account account) {
        // A null account yields either the handler's default license or null. The null case makes
        // callers fall back to the global license.
        if (account == null) {
            if (useDefaultGlobalAccountLicense()) {
                if (logger.isTraceEnabled()) logger.trace("mergeLicenseContentForAccount: null Account, using defaultGlobalAdminAccountLicense");
                return defaultGlobalAdminAccountLicense();
            }
            if (logger.isTraceEnabled()) logger.trace("mergeLicenseContentForAccount: null Account, returning null");
            return null;
        }
        if (logger.isTraceEnabled()) logger.trace("mergeLicenseContentForAccount: " + new AccountRef(account));
        // The list is filled in order: the account's own license, then its parent's, then its
        // grandparent's. At most three levels are read, and levels without a license row are
        // skipped.
        List<AccountLicense> accountLicenseList = new ArrayList<>();
        // Each level is read from the database through DbFacade, so every call here costs up to
        // three lookups.
        AccountLicense accountLicense = DbFacade.getAccountLicense(account);
        if (accountLicense != null) {
            if (logger.isTraceEnabled()) logger.trace("mergeLicenseContentForAccount: " + new AccountRef(account) + ": including " + Logging.accountLicenseToString(accountLicense));
            accountLicenseList.add(accountLicense);
        }
        // The grandparent is looked at only when a parent exists.
        if (account.getParent() != null) {
            AccountLicense parentAccountLicense = DbFacade.getAccountLicense(account.getParent());
            if (parentAccountLicense != null) {
                if (logger.isTraceEnabled()) logger.trace("mergeLicenseContentForAccount: " + new AccountRef(account) + ": including " + Logging.accountLicenseToString(parentAccountLicense) + " from parent " + new AccountRef(account.getParent()));
                accountLicenseList.add(parentAccountLicense);
            }
            // Ancestors above the grandparent are never consulted.
            if (account.getParent().getParent() != null) {
                AccountLicense grandparentAccountLicense = DbFacade.getAccountLicense(account.getParent().getParent());
                if (grandparentAccountLicense != null) {
                    if (logger.isTraceEnabled()) logger.trace("mergeLicenseContentForAccount: " + new AccountRef(account) + ": including " + Logging.accountLicenseToString(grandparentAccountLicense) + " from grandparent " + new AccountRef(account.getParent().getParent()));
                    accountLicenseList.add(grandparentAccountLicense);
                }
            }
        }
        if (logger.isTraceEnabled()) logger.trace("mergeLicenseContentForAccount: " + new AccountRef(account) + ": accountLicenseList.size=" + accountLicenseList.size());
        // Returning null instead of an empty license lets callers tell "no account licensing"
        // apart from "licensed for nothing".
        if (accountLicenseList.isEmpty()) {
            if (logger.isTraceEnabled()) logger.trace("mergeLicenseContentForAccount: no AccountLicense(s) found for " + new AccountRef(account));
            return null;
        }
        /* We create a new AccountLicense, using the values we find from the account and
         * all parents.
         */
        AccountLicense result = new AccountLicense();
        // Builds a fresh result, so the stored AccountLicense objects are read and never changed.
        for (Quantifiable q : Quantifiable.values()) {
            if (q.countable) {
                /* If the license permits a max quantity at this Account or any parent of it,
                 * we will add the Quantifiable and quantity to this result.
                 */
                Integer accountQuantity = null;
                // The nearest level with a quantity wins, even if an ancestor allows more.
                // Example: the account has no DOOR limit, the parent allows 50 and the grandparent
                // 100, so the result is 50.
                for (AccountLicense candidateLicense : accountLicenseList) {
                    Integer quantity = candidateLicense.getLicensedQuantities().get(q);
                    if (quantity != null) {
                        accountQuantity = quantity;
                        break;
                    }
                }
                if (accountQuantity == null) {
                    /* Count not permitted at this Account or any parent of it */
                    continue;
                }
                /* See if there's already a license quantity in the result, if so and
                 * accountQuantity is equal or greater than it, then skip.
                 */
                Integer licenseQuantity = result.getLicensedQuantities().get(q);
                // The result starts empty and each Quantifiable is visited once, so a quantity
                // found above is always stored.
                if ((licenseQuantity != null) && (accountQuantity >= licenseQuantity)) {
                    /* No need to update */
                    continue;
                }
                if (logger.isTraceEnabled()) logger.trace("mergeLicenseContentForAccount: " + new AccountRef(account) + ": setting " + q + " to " + accountQuantity);
                result.getLicensedQuantities().put(q, accountQuantity);
            } else {
                /* If the license permits the Quantifiable at this Account or any parent of it,
                 * we will add it to this result.
                 */
                boolean presentInAccountLicense = false;
                // A boolean Quantifiable is granted if any level lists it. There is no
                // nearest-level precedence, unlike quantities.
                for (AccountLicense candidateLicense : accountLicenseList) {
                    boolean present = candidateLicense.getLicensedBooleanQuantifiables().contains(q);
                    if (present) {
                        presentInAccountLicense = true;
                        break;
                    }
                }
                if (presentInAccountLicense) {
                    if (!result.getLicensedBooleanQuantifiables().contains(q)) {
                        if (logger.isTraceEnabled()) logger.trace("mergeLicenseContentForAccount: " + new AccountRef(account) + ": adding " + q + " to licensedBooleanQuantifiables");
                        result.getLicensedBooleanQuantifiables().add(q);
                    }
                }
            }
        }
        // Platforms are merged the same way as boolean Quantifiables: a grant at any of the three
        // levels counts.
        for (DevPlatform p : DevPlatform.values()) {
            /* If the license permits the DevPlatform at this Account or any parent of it,
             * we will add it to this result.
             */
            boolean presentInAccountLicense = false;
            for (AccountLicense candidateLicense : accountLicenseList) {
                boolean present = candidateLicense.getLicensedDevPlatforms().contains(p);
                if (present) {
                    presentInAccountLicense = true;
                    break;
                }
            }
            if (presentInAccountLicense) {
                if (!result.getLicensedDevPlatforms().contains(p)) {
                    if (logger.isTraceEnabled()) logger.trace("mergeLicenseContentForAccount: " + new AccountRef(account) + ": adding " + p + " to licensedDevPlatforms");
                    result.getLicensedDevPlatforms().add(p);
                }
            }
        }
        if (logger.isTraceEnabled()) logger.trace("mergeLicenseContentForAccount: " + new AccountRef(account) + ": returning " + Logging.accountLicenseToString(result));
        return result;
    }

    /*
     * This always uses data from the DB, and modifies the given licenseContent
     * in place.
     */
    public static void updateLicenseContentForAccount(@NonNull Session session,
    		@CheckForNull EvtAccountRef evtAccountRef, @NonNull LicenseContent licenseContent) {
        // Adds account grants to licenseContent in place. It only adds boolean Quantifiables and
        // platforms, and it only sets or lowers quantity limits. When the limit changes, the
        // available quantity is recalculated. Global grants already present are never removed.
        if (logger.isTraceEnabled()) logger.trace("updateLicenseContentForAccount: " + evtAccountRef);
        // Collects at most three licenses: the account, its parent and its grandparent, using
        // unids carried on the event reference rather than loading Account objects.
        List<AccountLicense> accountLicenseList = new ArrayList<>();
        // With no account reference, only the handler's default global license can apply.
        // Otherwise nothing is merged.
        if (evtAccountRef == null) {
            if (useDefaultGlobalAccountLicense()) {
                if (logger.isTraceEnabled()) logger.trace("updateLicenseContentForAccount: adding defaultGlobalAccountLicense");
                accountLicenseList.add(defaultGlobalAdminAccountLicense());
            }
        } else {
            // Reads through the given session, unlike mergeLicenseContentForAccount, which uses
            // DbFacade's own access.
            AccountLicense accountLicense = DbFacade.getAccountLicense(session, evtAccountRef);
            if (accountLicense != null) {
                accountLicenseList.add(accountLicense);
            }
            // Parent and grandparent are checked separately. A grandparent unid is used even when
            // the parent unid is null.
            if (evtAccountRef.getParentUnid() != null) {
                AccountLicense parentAccountLicense = DbFacade.getAccountLicense(session, evtAccountRef.getParentUnid());
                if (parentAccountLicense != null) {
                    accountLicenseList.add(parentAccountLicense);
                }
            }
            if (evtAccountRef.getGrandparentUnid() != null) {
                AccountLicense grandparentAccountLicense = DbFacade.getAccountLicense(session, evtAccountRef.getGrandparentUnid());
                if (grandparentAccountLicense != null) {
                    accountLicenseList.add(grandparentAccountLicense);
                }
            }
        }
        // Returning early leaves licenseContent exactly as getLicenseContent built it.
        if (accountLicenseList.isEmpty()) {
            if (logger.isTraceEnabled()) logger.trace("updateLicenseContentForAccount: no AccountLicense(s) found for " + evtAccountRef);
            return;
        }
        // Applies the same nearest-level rule as mergeLicenseContentForAccount, but merges into
        // existing content instead of a fresh result.
        for (Quantifiable q : Quantifiable.values()) {
            if (q.countable) {
                /* If the license permits a max quantity at this Account or any parent of it,
                 * we will add the Quantifiable and quantity to this result.
                 */
                Integer accountQuantity = null;
                // The first level in list order that has a quantity decides the account limit.
                // Levels further up are ignored.
                for (AccountLicense accountLicense : accountLicenseList) {
                    Integer quantity = accountLicense.getLicensedQuantities().get(q);
                    if (quantity != null) {
                        accountQuantity = quantity;
                        break;
                    }
                }
                if (accountQuantity == null) {
                    /* Count not permitted at this Account or any parent of it */
                    continue;
                }
                /* See if there's already a license quantity in the result, if so and
                 * accountQuantity is equal or greater than it, then skip.
                 */
                Integer licenseQuantity = licenseContent.getLicensedQuantities().get(q);
                // Only a stricter limit replaces an existing one. Example: an existing global
                // limit of 100 with an account limit of 40 becomes 40, while an account limit of
                // 150 leaves 100.
                if ((licenseQuantity != null) && (accountQuantity >= licenseQuantity)) {
                    /* No need to update */
                    continue;
                }
                if (logger.isTraceEnabled()) logger.trace("updateLicenseContentForAccount: " + evtAccountRef + ": setting " + q + " to " + accountQuantity);
                // A Quantifiable with no limit so far, such as one missing from the global
                // license, gains the account limit here.
                licenseContent.getLicensedQuantities().put(q, accountQuantity);
                
                /* Recalculate the available quantity. */
                if (licenseContent.getLicensedQuantitiesAvailable().get(q) != null
                        && licenseContent.getLicensedQuantitiesConsumed().get(q) != null) {
                    // Recalculated only when both maps already have values, which needs
                    // getLicenseContent to have had a session. Example: a limit of 40 with 30
                    // consumed gives 10. Unlike getLicenseContent, the result is not clamped to
                    // zero.
                    licenseContent.getLicensedQuantitiesAvailable().put(q, accountQuantity - licenseContent.getLicensedQuantitiesConsumed().get(q));
                }
            } else {
                /* If the license permits the Quantifiable at this Account or any parent of it,
                 * and it's not already present in the result,
                 * we will add it to the result.
                 */
                boolean presentInAccountLicense = false;
                // Any level listing the Quantifiable grants it. The contains check before adding
                // avoids a duplicate entry where the set is backed by a list.
                for (AccountLicense accountLicense : accountLicenseList) {
                    boolean present = accountLicense.getLicensedBooleanQuantifiables().contains(q);
                    if (present) {
                        presentInAccountLicense = true;
                        break;
                    }
                }
                if (presentInAccountLicense) {
                    if (!licenseContent.getLicensedBooleanQuantifiables().contains(q)) {
                        if (logger.isTraceEnabled()) logger.trace("updateLicenseContentForAccount: " + evtAccountRef + ": adding " + q + " to licensedBooleanQuantifiables");
                        licenseContent.getLicensedBooleanQuantifiables().add(q);
                    }
                }
            }
        }
        // The same any-level rule adds licensed platforms, and entries already present are left
        // alone.
        for (DevPlatform p : DevPlatform.values()) {
            /* If the license permits the DevPlatform at this Account or any parent of it,
             * we will add it to this result, if not already present.
             */
            boolean presentInAccountLicense = false;
            for (AccountLicense accountLicense : accountLicenseList) {
                boolean present = accountLicense.getLicensedDevPlatforms().contains(p);
                if (present) {
                    presentInAccountLicense = true;
                    break;
                }
            }
            if (presentInAccountLicense) {
                // Platforms already granted globally are not added twice.
                if (!licenseContent.getLicensedDevPlatforms().contains(p)) {
                    if (logger.isTraceEnabled()) logger.trace("updateLicenseContentForAccount: " + evtAccountRef + ": adding " + p + " to licensedDevPlatforms");
                    licenseContent.getLicensedDevPlatforms().add(p);
                }
            }
        }
    }

    /**
     * Delegates directly to LicenseBlacklistFacade. Either argument may be null and is passed
     * through unchanged.
     */
    public static boolean isBlacklisted(@CheckForNull String brand, @CheckForNull String macAddress) {
    	return LicenseBlacklistFacade.isBlacklisted(brand, macAddress);
    }
}
