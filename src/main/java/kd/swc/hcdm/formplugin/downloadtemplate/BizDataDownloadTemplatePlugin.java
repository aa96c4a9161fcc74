/*
 * Produces the import template for salary business data. AdjDecisionSXSSFWorkbookBuilder builds a
 * workbook from the template data, with reference lists for admin orgs and for business items
 * grouped by category. CommonExcelWriter writes the file and returns its attachment path to the
 * base class. A blank template id yields "" and nothing is built. Failures are logged and rethrown
 * wrapped in a RuntimeException.
 */
package kd.swc.hcdm.formplugin.downloadtemplate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.IBaseDataService;
import kd.swc.hcdm.business.imports.CommonExcelWriter;
import kd.swc.hcdm.business.imports.builder.AdjDecisionSXSSFWorkbookBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 下载薪酬业务数据模板
 *
 */
public class BizDataDownloadTemplatePlugin extends AbstractDownloadTemplatePlugin {

    private static Log log = LogFactory.getLog(BizDataDownloadTemplatePlugin.class);

    @Override
    public String export(String tplId, String schemaAppId, String formId, String importPlugin, String extendData, String fileName) {
        try {
            if (!StringUtils.isNotBlank(tplId)) {
                return "";
            }

            // Property paths and their column aliases are matched by position. The category name
            // from the item's bizitemcategory reference pairs with the first alias, and the item's
            // own name pairs with the second.
            String[] bizItemPropertyName = {"bizitemcategory.name", "name"};
            String[] bizItemPropertyAlias = {
                    ResManager.loadKDString("业务项目类别", "BizItemCategoryList_0", "swc-hcdm-formplugin", new Object[0]),
                    ResManager.loadKDString("业务项目", "BizDataDownloadTemplatePlugin_1", "swc-hcdm-formplugin", new Object[0])};

            IBaseDataService baseDataService = (IBaseDataService) getModel().getService(IBaseDataService.class);

            // Steps run in chain order. Admin orgs come first, then business items with their
            // categories, and build() returns the finished workbook.
            SXSSFWorkbook wb = AdjDecisionSXSSFWorkbookBuilder.newInstance()
                    .prepareExportData(schemaAppId, formId, tplId, importPlugin, extendData)
                    .prepareExportAdminOrg(baseDataService
                            , "haos_adminorghr", AdjDecisionSXSSFWorkbookBuilder.propertie("haos_adminorghr", ResManager.loadKDString("组织团队", "BizDataDownloadTemplatePlugin_0", "swc-hcdm-formplugin", new Object[0])))
                    .prepareExportBizItemAndCategory(baseDataService
                            , "hcdm_bizitem"
                            , AdjDecisionSXSSFWorkbookBuilder.propertie(ResManager.loadKDString("业务项目类别及业务项目", "BizDataDownloadPlugin_1", "swc-hcdm-formplugin", new Object[0]), bizItemPropertyName, bizItemPropertyAlias))
                    .build();
            // The file is named by the caller and typed with this view's entity.
            CommonExcelWriter excelWriter = new CommonExcelWriter(wb);
            return excelWriter.flush(this.getView().getModel().getDataEntityType(), fileName);
        } catch (Exception e) {
            // Logs only the message; the cause stays attached to the rethrown RuntimeException.
            log.error("export template error: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }
}
