/*
 * Produces the import template for business item categories. Its workbook holds the template data
 * plus one reference list of creating business units taken from bos_org. CommonExcelWriter writes
 * it and returns the attachment path to the base class. A blank template id returns "" before any
 * work is done.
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
 * 下载业务项目类别模板
 *
 */
public class BizItemCategoryDownloadTemplatePlugin extends AbstractDownloadTemplatePlugin {

    private static Log log = LogFactory.getLog(BizItemCategoryDownloadTemplatePlugin.class);

    @Override
    public String export(String tplId, String schemaAppId, String formId, String importPlugin, String extendData, String fileName) {
        try {
            // Blank ids, including null, short-circuit with an empty path.
            if (!StringUtils.isNotBlank(tplId)) {
                return "";
            }

            IBaseDataService baseDataService = (IBaseDataService) getModel().getService(IBaseDataService.class);

            // Only the creating-org reference list is added, unlike the business-data export,
            // which also adds business items.
            SXSSFWorkbook wb = AdjDecisionSXSSFWorkbookBuilder.newInstance()
                    .prepareExportData(schemaAppId, formId, tplId, importPlugin, extendData)
                    .prepareExportCreateOrg(baseDataService
                            , "bos_org", AdjDecisionSXSSFWorkbookBuilder.propertie("bos_org", ResManager.loadKDString("创建业务单元", "BizItemCategoryDownloadPlugin_0", "swc-hcdm-formplugin", new Object[0])))
                    .build();
            CommonExcelWriter excelWriter = new CommonExcelWriter(wb);
            return excelWriter.flush(this.getView().getModel().getDataEntityType(), fileName);
        } catch (Exception e) {
            // Failures are logged by message and rethrown with the original exception as cause.
            log.error("export template error: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }


}
