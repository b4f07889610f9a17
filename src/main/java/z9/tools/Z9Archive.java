/*
 * Archives old evts, sync evts, audits, incidents and report runs, each kind under its own
 * ArchiveConfig. Every public method calls archive, which loops over batches. For each batch,
 * archive fetches it with nextBatch and appends it to the current file through write, which first
 * rolls a full file with roll. It then deletes and commits the batch in its own session. nextBatch
 * applies the count and age limits afresh for each batch, so the loop ends when nothing qualifies,
 * when a batch comes back short, or when stopping is set.
 */
package z9.tools;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;

import z9.config.ArchiveConfig;
import z9.config.DbMaintenanceDriverConfig;
import z9.db.DbFacade;
import z9.meta.ObjectModel;
import z9.om.audit.Audit;
import z9.om.evt.Evt;
import z9.om.incident.Incident;
import z9.om.report.ReportRun;
import z9.om.sync.SyncEvt;
import z9.presentation.StringFormatter;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Moves old records out of the database into files. A record beyond the newest maxCount of its
 * kind (a negative maxCount: no limit), or older than maxRetentionDays where it has a date, is
 * appended to the current file in the folder of its ArchiveConfig, one XML element a line, and
 * deleted, batchSize records a transaction. A current file that has reached maxFileSize is first
 * renamed by filenameFormat_Rolling, and of the renamed files the newest maxFilesToKeep are kept.
 * Sync evts go by the evt ArchiveConfig, into its folder's "syncEvts" folder.
 */
public class Z9Archive {

	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(Z9Archive.class, "z9.tools", "Z9Archive");

	private static final String NAMESPACE = "z9security.com";
	/**
	 * Milliseconds in a day, 86,400,000. Multiplied by maxRetentionDays, 30 days gives
	 * 2,592,000,000.
	 */
	private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

	private final DbMaintenanceDriverConfig config;
	private final DbFacade dbFacade;

	/**
	 * The stringFormatter and language are not read: the records are archived in their XML form.
	 */
	public Z9Archive(DbMaintenanceDriverConfig config, DbFacade dbFacade, StringFormatter stringFormatter, String language) {
		this.config = config;
		this.dbFacade = dbFacade;
	}

	/**
	 * Each archive method stops between batches once stopping is set, and returns how many
	 * records it archived; verbose logs each batch at INFO rather than DEBUG.
	 */
	public int archiveEvts(AtomicBoolean stopping, boolean verbose) throws Exception {
		return archive(Evt.class, "dbDateTime", config.getEvtArchiveConfig(), null, "evts", stopping, verbose);
	}

	public int archiveSyncEvts(AtomicBoolean stopping, boolean verbose) throws Exception {
		// Sync evts have no date property, so only maxCount limits them. They share the evt config
		// but use their own subfolder and file name.
		return archive(SyncEvt.class, null, config.getEvtArchiveConfig(), "syncEvts", "syncEvts", stopping, verbose);
	}

	public int archiveAudits(AtomicBoolean stopping, boolean verbose) throws Exception {
		return archive(Audit.class, "created", config.getAuditArchiveConfig(), null, "audits", stopping, verbose);
	}

	public int archiveIncidents(AtomicBoolean stopping, boolean verbose) throws Exception {
		// Without a date property, maxRetentionDays is ignored for incidents and only maxCount
		// applies.
		return archive(Incident.class, null, config.getIncidentArchiveConfig(), null, "incidents", stopping, verbose);
	}

	public int archiveReportRuns(AtomicBoolean stopping, boolean verbose) throws Exception {
		return archive(ReportRun.class, "created", config.getReportRunArchiveConfig(), null, "reportRuns", stopping, verbose);
	}

	private int archive(Class<?> cls, @CheckForNull String dateProperty, @CheckForNull ArchiveConfig archiveConfig, @CheckForNull String subfolder, String name,
			AtomicBoolean stopping, boolean verbose) throws Exception {
		// No config, or a blank folder, turns archiving of this kind off; nothing is read or
		// deleted.
		if ((archiveConfig == null) || NullSafe.isNullOrBlank(archiveConfig.getFolder())) {
			return 0;
		}
		final File folder = (subfolder == null) ? new File(archiveConfig.getFolder()) : new File(archiveConfig.getFolder(), subfolder);
		// A configured size of zero or less is raised to 1 so that each query can fetch something.
		final int batchSize = Math.max(1, archiveConfig.getBatchSize());
		// Computed once per call, so records that pass the age limit while the loop runs wait for
		// the next call. Without a date property or retention days this is null, and only maxCount
		// applies.
		final Date threshold = ((dateProperty == null) || (archiveConfig.getMaxRetentionDays() == null)) ? null
				: new Date(System.currentTimeMillis() - (archiveConfig.getMaxRetentionDays() * DAY_MILLIS));
		int result = 0;
		// stopping is checked only here, so a batch already fetched is always written, deleted and
		// committed before the method returns.
		while (!stopping.get()) {
			// A fresh session for each batch, closed in finally even when writing or committing
			// throws.
			final Session session = dbFacade.openSession();
			try {
				final List<?> batch = nextBatch(session, cls, dateProperty, archiveConfig.getMaxCount(), threshold, batchSize);
				if (batch.isEmpty()) {
					break;
				}
				DbFacade.beginTransactionIfNotActive(session);
				// Written before the delete: a failed commit archives the batch again rather than
				// losing it.
				write(folder, name, archiveConfig, batch);
				for (Object o : batch) {
					session.delete(o);
				}
				DbFacade.flushAndCommit(session);
				result += batch.size();
				logger.log(verbose ? Level.INFO : Level.DEBUG, "archive: " + batch.size() + " " + cls.getSimpleName() + " to " + folder);
				// A short batch means nothing more qualified at fetch time, so the loop ends
				// without another query.
				if (batch.size() < batchSize) {
					break;
				}
			} finally {
				dbFacade.closeSession(session);
			}
		}
		return result;
	}

	/**
	 * The oldest records (by unid) beyond the newest maxCount or dated before threshold, at most
	 * batchSize.
	 */
	private List<?> nextBatch(Session session, Class<?> cls, @CheckForNull String dateProperty, int maxCount, @CheckForNull Date threshold, int batchSize) {
		// The criteria gathered here are joined with OR, so a record qualifies by count or by age.
		final List<Criterion> any = new ArrayList<>();
		if (maxCount >= 0) {
			// Counted again for each batch, so the excess shrinks as batches are deleted. With
			// 1050 rows, maxCount 1000, batchSize 20 and no age limit, the excess is 50, then 30,
			// then 10. That last batch of 10 is short and ends the loop.
			final long excess = dbFacade.rowCount(session, cls) - maxCount;
			if (excess > 0) {
				// Offset excess - 1 in unid order finds the excess-th lowest unid, so unid <= it
				// selects exactly the excess lowest records. For example, an excess of 50 gives
				// offset 49. The offset is clamped to the int range that setFirstResult takes.
				final Object lastUnid = session.createCriteria(cls).setProjection(Projections.id()).addOrder(Order.asc("unid"))
						.setFirstResult((int) Math.min(excess - 1, Integer.MAX_VALUE)).setMaxResults(1).uniqueResult();
				any.add(Restrictions.le("unid", lastUnid));
			}
		}
		if (threshold != null) {
			// The date property may be mapped as a Joda DateTime or as a java.util.Date, and the
			// compared value must be of the same type.
			final boolean joda = DateTime.class.isAssignableFrom(dbFacade.getDbMgr().getObjectModel().getByPojoClass(cls).getPropertyMeta(dateProperty).getValueClass());
			any.add(Restrictions.lt(dateProperty, joda ? new DateTime(threshold) : threshold));
		}
		// No limit is configured, or none is exceeded, so the empty result ends archive at once.
		if (any.isEmpty()) {
			return List.of();
		}
		// Lowest unids first, at most batchSize records.
		final Criteria c = session.createCriteria(cls).add(Restrictions.or(any.toArray(new Criterion[0]))).addOrder(Order.asc("unid")).setMaxResults(batchSize);
		return c.list();
	}

	private void write(File folder, String name, ArchiveConfig archiveConfig, List<?> batch) throws Exception {
		// Creates the folder and any missing parents on first use.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Error creating folder: " + folder.getAbsolutePath());
		}
		// Defaults to the kind's name plus .xml, for example evts.xml.
		final File current = new File(folder, NullSafe.isNullOrBlank(archiveConfig.getFilename_Current()) ? name + ".xml" : archiveConfig.getFilename_Current());
		// A missing file has length 0 and so never rolls. The size is checked before appending, so
		// a file can exceed maxFileSize by up to one batch.
		if ((archiveConfig.getMaxFileSize() != null) && (current.length() >= archiveConfig.getMaxFileSize())) {
			roll(folder, current, name, archiveConfig);
		}
		final ObjectModel objectModel = dbFacade.getDbMgr().getObjectModel();
		// Appends in UTF-8, creating the file if needed. The writer is closed before archive
		// deletes the records.
		try (Writer w = Files.newBufferedWriter(current.toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
			for (Object o : batch) {
				// Each record is unproxied first, so the entity itself is serialized and not its
				// proxy.
				w.write(objectModel.xml().toXmlString_JAXB(ObjectModel.deProxy(o), false, true, null, NAMESPACE, null));
				w.write('\n');
			}
		}
	}

	private static void roll(File folder, File current, String name, ArchiveConfig archiveConfig) throws IOException {
		// Without a configured pattern, the rolled name is the kind's name, a dash, the date and
		// time to the second, then .xml.
		final DateFormat format = new SimpleDateFormat(NullSafe.isNullOrBlank(archiveConfig.getFilenameFormat_Rolling())
				? "'" + name + "-'yyyyMMdd-HHmmss'.xml'" : archiveConfig.getFilenameFormat_Rolling());
		final File rolled = new File(folder, format.format(new Date()));
		if (rolled.exists()) {
			// Rolled this second already: the current file grows a little longer.
			return;
		}
		Files.move(current.toPath(), rolled.toPath());
		// Without maxFilesToKeep, rolled files are never deleted.
		if (archiveConfig.getMaxFilesToKeep() == null) {
			return;
		}
		// Keyed by the date parsed back from each name with the same format, so iteration runs
		// oldest first. Names that do not parse, such as the default current file, are skipped.
		final Map<Date, File> rolledFiles = new TreeMap<>();
		final File[] files = folder.listFiles();
		// listFiles returns null on an I/O error, which is treated here as an empty folder.
		for (File f : (files == null) ? new File[0] : files) {
			try {
				rolledFiles.put(format.parse(f.getName()), f);
			} catch (ParseException e) {
				// Not a rolled file.
			}
		}
		// With 7 rolled files and maxFilesToKeep 5, toDelete is 2 and the two oldest are removed;
		// zero or less deletes nothing.
		int toDelete = rolledFiles.size() - archiveConfig.getMaxFilesToKeep();
		for (File f : rolledFiles.values()) {
			if (toDelete-- <= 0) {
				break;
			}
			// A failed delete is only logged; the file stays and is counted again at the next
			// roll.
			if (!f.delete()) {
				logger.warn("roll: unable to delete " + f);
			}
		}
	}
}
