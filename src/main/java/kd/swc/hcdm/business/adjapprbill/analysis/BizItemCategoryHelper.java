package kd.swc.hcdm.business.adjapprbill.analysis;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Opens the import of the adjustment decision data lists (business item categories, business data): the common
 * import start page with the list's form, the template download plugin, and, where given, the batch import plugin.
 */
public final class BizItemCategoryHelper {

    /** The common import start page. */
    private static final String IMPORT_START_FORM = "bos_importstart";

    /** Permission item "import" of the lists. */
    private static final String PERM_IMPORT = "QXX0020";

    private BizItemCategoryHelper() {
    }

    /**
     * The import start page of a list that has no batch import plugin of its own.
     */
    public static FormShowParameter showParamImportStart(IFormView listView, String name, String downloadPluginPath,
        String importStartPluginPath) {
        return showParamImportStart(listView, name, downloadPluginPath, importStartPluginPath, null);
    }

    /**
     * The import start page of a list.
     *
     * @param listView the list the import is started from
     * @param name the caption of the import (and its template)
     * @param downloadPluginPath class of the template download plugin
     * @param importStartPluginPath class of the import start plugin
     * @param batchImportPluginPath class of the batch import plugin, or null for the platform's
     */
    public static FormShowParameter showParamImportStart(IFormView listView, String name, String downloadPluginPath,
        String importStartPluginPath, String batchImportPluginPath) {
        FormShowParameter listParam = listView.getFormShowParameter();
        // When the view was opened as a list, its bill form is both the import target and the
        // permission entity; otherwise the view's own entity id is used.
        String billFormId = listParam instanceof ListShowParameter ? ((ListShowParameter) listParam).getBillFormId()
            : listView.getEntityId();
        FormShowParameter param = new FormShowParameter();
        param.setFormId(IMPORT_START_FORM);
        param.setCaption(name);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // Setting the list as parent ties the modal import page to it.
        param.setParentPageId(listParam.getPageId());
        param.setCustomParam("ServiceAppId", listParam.getServiceAppId());
        // Import rights are checked against the app "hcdm", whatever service app the list belongs
        // to.
        param.setCustomParam("CheckRightAppId", "hcdm");
        param.setCustomParam("BillFormId", billFormId);
        param.setCustomParam("ListName", name);
        param.setCustomParam("OperateKey", "importdata");
        param.setCustomParam("PermissionItemId", PERM_IMPORT);
        param.setCustomParam("RealPermissionEntityId", billFormId);
        param.setCustomParam("CustPlugin", downloadPluginPath);
        // When no batch import plugin is given, "ImportPlugin" is not set at all.
        if (SWCStringUtils.isNotEmpty(batchImportPluginPath)) {
            param.setCustomParam("ImportPlugin", batchImportPluginPath);
        }
        if (SWCStringUtils.isNotEmpty(importStartPluginPath)) {
            // The start plugin runs on the import page itself. The download plugin, by contrast,
            // is only passed on as the parameter "CustPlugin".
            param.addCustPlugin(importStartPluginPath);
        }
        return param;
    }
}
