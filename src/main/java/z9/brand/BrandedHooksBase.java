/*
 * Base class each brand's hooks extend. Only the licence handler is required; the other hooks have
 * defaults a brand may override. getInstallData finds its class from the concrete subclass's own
 * name, so that name must end in BrandedHooks.
 */
package z9.brand;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import z9.db.importexport.demodata.SingleNodeDemoData;
import z9.license.LicenseHandler;
import z9.meta.ObjectModel;
import z9.om.evt.EvtAccountRef;
import z9.presentation.StringFormatter;
import z9.report.ImportExportFormatMgr;

/**
 * What a brand changes: its licence handler, its node registration and its install data.
 */
public abstract class BrandedHooksBase {

	/**
	 * Abstract, so every brand must supply one; there is no default here.
	 */
	public abstract LicenseHandler getLicenseHandler();

	/**
	 * @return null: the brand registers no node
	 */
	@CheckForNull
	public BrandedNodeRegistrationHandler getNodeRegistrationHandler() {
		return null;
	}

	/**
	 * The import and export formats of the object model's classes.
	 */
	public ImportExportFormatMgr getImportExportFormatMgr(StringFormatter stringFormatter, String language, @CheckForNull ObjectModel objectModel,
			@CheckForNull EvtAccountRef evtAccountRef) {
		// Only objectModel is passed on, null included; stringFormatter, language and
		// evtAccountRef are ignored by this default.
		return new ImportExportFormatMgr(objectModel);
	}

	/**
	 * The install data of a new database: the class &lt;Brand&gt;InstallData01 in the hooks' package,
	 * made by reflection.
	 */
	public SingleNodeDemoData getInstallData(Long nodeId, String nodeName) throws ReflectiveOperationException {
		// The $ anchors the match, so only a trailing BrandedHooks is replaced:
		// z9.brand.foobar.FoobarBrandedHooks becomes z9.brand.foobar.FoobarInstallData01. With no
		// such suffix the name is unchanged, and asSubclass then throws ClassCastException for the
		// hooks class itself.
		final String name = getClass().getName().replaceFirst("BrandedHooks$", "InstallData01");
		// getConstructor finds only a public (Long, String) constructor. nodeId and nodeName are
		// passed as given. A missing class or constructor surfaces as the declared
		// ReflectiveOperationException.
		return Class.forName(name).asSubclass(SingleNodeDemoData.class).getConstructor(Long.class, String.class).newInstance(nodeId, nodeName);
	}
}
