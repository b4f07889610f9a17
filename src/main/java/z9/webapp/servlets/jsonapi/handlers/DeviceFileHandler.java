/*
 * Exposes the DeviceFile JSON API endpoints, most of which pass DeviceFile.class to the shared
 * JsonApiCrudOps helper. storeFileData receives a multipart upload for an existing DeviceFile and
 * writes the first file part under the software-update folder. It records the part's size and the
 * SHA-256 of the written file on the entity and returns the entity as JSON. If anything fails
 * after the lookup and permission checks, the DeviceFile row itself is deleted and committed.
 * Spooled upload parts are deleted in every case.
 */
package z9.webapp.servlets.jsonapi.handlers;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletDiskFileUpload;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.json.JSONObject;

import z9.db.DbFacade;
import z9.om.devicefile.DeviceFile;
import z9.util.HTTP;
import z9.webapp.auth.WebAppAuthenticatedUser;
import z9.webapp.auth.WebAppRestrictionEnforcer;
import z9.webapp.servlets.jsonapi.JsonApiCrudOps;
import z9.webapp.servlets.jsonapi.JsonMethod;
import z9.webapp.servlets.jsonapi.JsonServletCore;
import z9.webserver.BadRequestException;
import z9.webserver.ForbiddenException;
import z9.webserver.NotFoundException;
import z9.xml.DeviceFileRef;

public final class DeviceFileHandler extends BaseHandler {

	private static final Logger logger= LogManager.getLogger(DeviceFileHandler.class);
	/**
	 * Shared list, search, show, create, save, edit, update and delete logic, which the first
	 * eight endpoints use with DeviceFile.class.
	 */
	private final JsonApiCrudOps crud;

	public DeviceFileHandler(@NonNull JsonServletCore core, @NonNull JsonApiCrudOps crud) {
		super(core);
		this.crud= crud;
	}

	@JsonMethod("/deviceFile/list")
	Object listDeviceFile(HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks) throws Exception {
		return crud.getAllOfType(DeviceFile.class, request, user, enforcer, session, callbacks);
	}

	@JsonMethod("/deviceFile/search")
	Object searchDeviceFile(HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks) throws Exception {
		return crud.searchAllOfType(DeviceFile.class, request, user, enforcer, session, callbacks);
	}

	@JsonMethod("/deviceFile/show")
	Object showDeviceFile(HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks) throws Exception {
		return crud.getByType(DeviceFile.class, request, user, enforcer, session, callbacks);
	}

	@JsonMethod("/deviceFile/create")
	Object createDeviceFile(HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks) throws Exception {
		return crud.createByType(DeviceFile.class, request, user, enforcer, session, callbacks);
	}

	@JsonMethod("/deviceFile/save")
	Object saveDeviceFile(HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks) throws Exception {
		return crud.saveByType(DeviceFile.class, request, user, enforcer, session, callbacks);
	}

	@JsonMethod("/deviceFile/edit")
	Object editDeviceFile(HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks) throws Exception {
		return crud.editByType(DeviceFile.class, request, user, enforcer, session, callbacks);
	}

	@JsonMethod("/deviceFile/update")
	Object updateDeviceFile(HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks) throws Exception {
		return crud.updateByType(DeviceFile.class, request, user, enforcer, session, callbacks);
	}

	@JsonMethod("/deviceFile/delete")
	Object deleteDeviceFile(HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks) throws Exception {
		return crud.deleteByType(DeviceFile.class, request, user, enforcer, session, callbacks);
	}

	/** API: Upload the file data for a DeviceFile.
	 */
	@JsonMethod("/deviceFile/storeFileData")
	@Operation(summary= "Upload the file data for a DeviceFile", tags= "DeviceFile")
	@SecurityRequirement(name= "APIKeyAuth")
	public JSONObject storeFileDataDeviceFile(HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks) throws Exception {
		// The transaction is begun before the entity is loaded, so both the update on success and
		// the delete on failure run inside it.
		Serializable idObj= crud.getIdObj(DeviceFile.class, request);
		DbFacade.beginTransactionIfNotActive(session);
		final DeviceFile deviceFile= session.get(DeviceFile.class, idObj);
		if (deviceFile == null)
			throw new NotFoundException();
		// Update permission is required, not just view. These checks run before the try, so a
		// missing or forbidden DeviceFile never reaches the delete in finally.
		if (!enforcer.allowUpdate(deviceFile))
			throw new ForbiddenException();

		boolean success= false;
		List<DiskFileItem> items= null;
		try {
			// Without a software-update config, files go under the relative folder "swupdates".
			final String baseFolderPath= (core.daemonGlobals.daemonConfig.getSoftwareUpdateConfig() != null) ?
				core.daemonGlobals.daemonConfig.getSoftwareUpdateConfig().getSoftwareUpdatePath() : "swupdates";
			// The stored filename is checked before it is joined to the folder path.
			HTTP.checkNoBacktracking(deviceFile.getFilename());
			// Ensure dirs
			final File fullFolderPath= new File(baseFolderPath, DeviceFile.getDefaultPath(deviceFile));
			if (!fullFolderPath.exists()) {
				// A failed mkdirs is only logged, and processing continues to the write.
				if (!fullFolderPath.mkdirs())
					logger.warn(JsonServletCore.logPrefix(user) +"storeFileDataDeviceFile: Failed to create directories: "+ fullFolderPath.getAbsolutePath());
			}
			final File fullPathAndFilename= new File(fullFolderPath, deviceFile.getFilename());

			// Parse the request
			JakartaServletDiskFileUpload upload= new JakartaServletDiskFileUpload();
			try {
				items = upload.parseRequest(request);
			} catch (FileUploadException ex) {
				throw new BadRequestException(ex);
			}

			// Process the uploaded items
			File file= null;
			for (DiskFileItem fileItem : items) {
				// Form fields are skipped; the loop stops at the first file part.
				if (fileItem.isFormField())
					continue;
				long sizeInBytes= fileItem.getSize();
				// The limit is 250,000,000 bytes: a part of exactly that size is accepted, and one
				// byte more is rejected.
				if (sizeInBytes > 250000000L) {
					logger.warn(JsonServletCore.logPrefix(user) +"storeFileDataDeviceFile: sizeInBytes uploaded too large: "+ sizeInBytes);
					throw JsonServletCore.buildSecureBadRequestException("File size too large");
				}
				file= fullPathAndFilename;
				fileItem.write(file.toPath());
				deviceFile.setFileSize(sizeInBytes);
				// The hash is computed by reading back the file just written, not from the upload
				// stream.
				deviceFile.setContentHash(sha256Hex(file));
				logger.info(JsonServletCore.logPrefix(user) +"storeFileDataDeviceFile: Uploaded filename="+ deviceFile.getFilename() +" sizeInBytes="+ sizeInBytes +" sha256="+ deviceFile.getContentHash());
				break; // only the first file is used
			}
			// A request with no file part is rejected, and because success stays false, the
			// DeviceFile row is deleted in finally.
			if (file == null)
				throw JsonServletCore.buildSecureBadRequestException("no file");

			// Finish
			session.update(deviceFile);
			success= true;
			return (JSONObject)core.toJsonApiOnly(deviceFile, enforcer);
		} finally {
			// Cleanup errors are logged and swallowed, so the exception that caused the failure is
			// the one that reaches the caller.
			if (!success) {
				try {
					logger.info(JsonServletCore.logPrefix(user) +"storeFileDataDeviceFile: Deleting: "+ new DeviceFileRef(deviceFile));
					session.delete(deviceFile);
					DbFacade.flushAndCommit(session);
				} catch (Exception ex) {
					logger.warn(JsonServletCore.logPrefix(user) + ex, ex);
				}
			}
			// The parts' spooled temporary files go too; a part already written was moved, not copied.
			if (items != null)
				for (DiskFileItem fileItem : items)
					fileItem.delete();
		}
	}

	/** Compute a lowercase hex SHA-256 digest of a file's contents. */
	private static String sha256Hex(File file) throws Exception {
		// The whole file is read into memory, which for an upload can be up to the
		// 250,000,000-byte limit.
		MessageDigest md= MessageDigest.getInstance("SHA-256");
		byte[] digest= md.digest(Files.readAllBytes(file.toPath()));
		StringBuilder sb= new StringBuilder(digest.length * 2);
		for (byte b : digest)
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		return sb.toString();
	}

}
