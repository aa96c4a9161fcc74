/*
 * Produces the import template for salary adjustment file basic information.
 * AdjFileSXSSFWorkbookBuilder assembles the workbook in one chain: template data, an explanation
 * sheet, then reference data for business org, country, standard scheme, employee group and admin
 * org. Once the workbook is built, setCellCommon adds explanatory notes to two header cells in the
 * fourth row of the first sheet. CommonExcelWriter then writes the file and returns the path the
 * base class downloads. Any failure is logged and rethrown as a RuntimeException.
 */
package kd.swc.hcdm.formplugin.downloadtemplate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.IBaseDataService;
import kd.swc.hcdm.business.imports.CommonExcelWriter;
import kd.swc.hcdm.business.imports.builder.AdjFileSXSSFWorkbookBuilder;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 下载定调薪档案数据模板
 */
public class AdjFileDownloadTemplatePlugin extends AbstractDownloadTemplatePlugin {

    private static Log log = LogFactory.getLog(AdjFileDownloadTemplatePlugin.class);

    /**
     * Localized header text for the file-number column. setCellCommon finds the column by
     * comparing cell text with it.
     */
    private static String STATIC_ADJFILENUMBER(){
        String sr_AdjFileNumber = "档案编号";
        return ResManager.loadKDString(sr_AdjFileNumber, "AdjFileBatchImportPlugin_5", "swc-hcdm-formplugin", new Object[0]);
    }

    /**
     * Localized header text for the business-code column, including its leading asterisk. It is
     * matched against cell text in the same way.
     */
    private static String STATIC_BIZNUMBER() {
        return ResManager.loadKDString("*业务编码", "AdjFileDownloadTemplatePlugin_7", "swc-hcdm-formplugin", new Object[0]);
    }

    @Override
    public String export(String tplId, String schemaApp, String formId, String importPlugin, String extendData, String fileName) {
        try{
            // A blank template id returns "" before any workbook is built.
            if (!StringUtils.isNotBlank(tplId)) {
                return "";
            }
            String title = ResManager.loadKDString("定调薪档案基本信息导入说明", "AdjFileDownloadTemplatePlugin_6", "swc-hcdm-formplugin", new Object[0]);
            String importInfoMsg = AdjFileSXSSFWorkbookBuilder.buildAdjFileInfoImportInfoMsg();
            String[][] importInfoEntryArray = AdjFileSXSSFWorkbookBuilder.getAdjFileInfoImportInfoEntryArray();
            // A single base-data service instance is shared by every reference-data step in the
            // chain.
            IBaseDataService baseDataService = (IBaseDataService) getModel().getService(IBaseDataService.class);
            // Each prepare step returns the builder. build() yields the workbook only after every
            // step has run.
            SXSSFWorkbook wb = AdjFileSXSSFWorkbookBuilder.newInstance()
                    .prepareExportData(schemaApp, formId, tplId, importPlugin, extendData)
                    .prepareExportExplain(title, importInfoMsg, importInfoEntryArray, 22)
                    .prepareExportBusinessOrg(baseDataService,
                            "bos_org", AdjFileSXSSFWorkbookBuilder.propertie("bos_org", ResManager.loadKDString("薪酬管理组织", "AdjFileDownloadTemplatePlugin_4", "swc-hcdm-formplugin", new Object[0])))
                    .prepareExportCountry(baseDataService,
                            "bd_country", AdjFileSXSSFWorkbookBuilder.propertie("bd_country", ResManager.loadKDString("薪酬管理属地","AdjFileDownloadTemplatePlugin_1","swc-hcdm-formplugin",new Object[0])))
                    .prepareExportStdScm(baseDataService,
                            "hcdm_stdscm")
                    .prepareExportDepemp(baseDataService,
                            "hbss_empgroup", AdjFileSXSSFWorkbookBuilder.propertie("hbss_empgroup", ResManager.loadKDString("薪酬管理人员组", "AdjFileDownloadTemplatePlugin_2", "swc-hcdm-formplugin", new Object[0])))
                    .prepareExportAdminOrg(baseDataService,
                            "haos_adminorghr", AdjFileSXSSFWorkbookBuilder.propertie("haos_adminorghr", ResManager.loadKDString("挂靠行政组织", "AdjFileDownloadTemplatePlugin_3", "swc-hcdm-formplugin", new Object[0])))
                    .build();
            // Runs after build() because it reads cells from the finished first sheet.
            this.setCellCommon(wb);
            CommonExcelWriter excelWriter = new CommonExcelWriter(wb);
            // The writer gets this view's entity type and the name from buildFileName, and returns
            // the attachment path.
            return excelWriter.flush(this.getView().getModel().getDataEntityType(), fileName);
        } catch (Exception e) {
            // Only the message is logged. The original exception is kept as the cause of the
            // rethrown RuntimeException.
            log.error("export template error: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Expects the first sheet to have a row at index 3, the fourth row, holding the field headers.
     */
    private void setCellCommon(SXSSFWorkbook wb) {
        SXSSFRow fieldRow = wb.getSheetAt(0).getRow(3);    // 第四行放置字段
        // Walks indexes from 0 up to the physical cell count and reads each cell as a string.
        for (int i = 0; i < fieldRow.getPhysicalNumberOfCells(); i++) {
            SXSSFCell cell = fieldRow.getCell(i);
            String value = cell.getStringCellValue();
            // A file-number header gets a note with no bold title, explaining that the number is
            // optional for new files and required for updates.
            if(SWCStringUtils.equals(STATIC_ADJFILENUMBER(),value)){
                this.addXSSFComment(cell,null,ResManager.loadKDString("1.新增档案：此字段非必填；\r\n2.更新档案：此字段必填，可从已建立的人员定调薪档案基本信息处查找档案编号信息",
                        "AdjFileDownloadTemplateComment_1", "swc-hcdm-formplugin", new Object[0]));
            }
            // A business-code header gets a bold title plus a note. Its {0} and {1} placeholders
            // are filled with CRLF so each numbered point starts on a new line.
            if(SWCStringUtils.equals(STATIC_BIZNUMBER(),value)){
                this.addXSSFComment(
                        cell,
                        ResManager.loadKDString("业务编码：识别人员任职经历的唯一编码。","AdjFileDownloadTemplateComment_2", "swc-hcdm-formplugin",new Object[0]),
                        ResManager.loadKDString("{0}1.新增档案：通过新增档案页面- -人员弹窗中查找；{1}2.更新档案：通过已建立的档案基本信息处查找。","AdjFileDownloadTemplateComment_0", "swc-hcdm-formplugin",new Object[]{"\r\n","\r\n"})
                );
            }
        }
    }
}
