/*
 * Works in two steps. createDevCreationTemplateParams gives defaults for a template type.
 * createTemplateData takes the params the user settles on, plus the card data layouts, and returns
 * the DevCreationTemplateData that generates the devices.
 */
package z9.db.importexport.demodata;

import java.util.List;

import z9.om.api.DevCreationTemplateParams;
import z9.om.api.DevCreationTemplateType;
import z9.om.cred.datalayout.DataLayout;

/**
 * Makes a device-creation template: its default params for a template type, then the template for
 * the params a user gives. A platform's DevPlatformInfo names the factory class of each of its types.
 */
public interface DevCreationTemplateDataFactory {
	DevCreationTemplateParams createDevCreationTemplateParams(DevCreationTemplateType type);

	DevCreationTemplateData createTemplateData(Long nodeId, String language, DevCreationTemplateParams devCreationTemplateParams, List<DataLayout> dataLayouts);
}
