/*
 * Builds an Excel preview of what a refresh from onboarding information would do to each given
 * application, uploads it to the attachment file service, and reports its progress through the
 * progress form's page cache. exportData seeds the counters and writes the header row. It then
 * calls writeApplyRow once per id, which loads the application, reads its first person and asks
 * CandSetSalApplyRefreshService for the result. writeRow fills the cells left to right. Counters
 * are saved after each row so the form sees them as the export runs, and a failure leaves
 * "errorMsg" in place of "url".
 */
package kd.swc.hcdm.business.candidatesetsalaryappl.refresh;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.candidatesetsalaryappl.refresh.entity.RefreshResult;
import kd.swc.hsbp.common.cache.SWCPageCache;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Exports, for the chosen candidate salary setting applications, what refreshing them from the latest onboarding
 * information would change, as an Excel file. The export's progress goes into the page cache of the progress form:
 * "total", "complete", "progress" (0 to 100), then "url" of the file, or "errorMsg" when it fails.
 */
public class RefreshOnbrdExportService {

    private static final Log LOGGER = LogFactory.getLog(RefreshOnbrdExportService.class);
    private static final String SWC_HCDM_BUSINESS = "swc-hcdm-business";

    private RefreshOnbrdExportService() {
    }

    /**
     * Checks each application's refresh without saving it and writes one row per application: bill number,
     * candidate, employee number, result and changed fields or reason.
     *
     * @param ids ids of the applications (hcdm_singlecandsetsalappl)
     * @param view the progress form, whose page cache receives the progress
     */
    public static void exportData(List<Long> ids, IFormView view) {
        SWCPageCache cache = new SWCPageCache(view);
        int total = ids.size();
        cache.put("total", total);
        cache.put("complete", 0);
        cache.put("progress", 0);
        // Saved before any work starts, so the progress form reads zero counts rather than stale
        // or missing ones while the first rows are built.
        cache.saveChanges();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(ResManager.loadKDString("刷新定薪信息", "RefreshOnbrdExportService_0", SWC_HCDM_BUSINESS));
            writeRow(sheet.createRow(0),
                ResManager.loadKDString("单据编号", "RefreshOnbrdExportService_1", SWC_HCDM_BUSINESS),
                ResManager.loadKDString("候选人", "RefreshOnbrdExportService_2", SWC_HCDM_BUSINESS),
                ResManager.loadKDString("工号", "RefreshOnbrdExportService_3", SWC_HCDM_BUSINESS),
                ResManager.loadKDString("结果", "RefreshOnbrdExportService_4", SWC_HCDM_BUSINESS),
                ResManager.loadKDString("说明", "RefreshOnbrdExportService_5", SWC_HCDM_BUSINESS));
            // The counter doubles as the row index: the header takes row 0, so the nth application
            // lands on row n.
            int complete = 0;
            for (Long id : ids) {
                complete++;
                writeApplyRow(sheet.createRow(complete), id);
                cache.put("complete", complete);
                // Integer division floors the percentage, e.g. 2 of 3 done gives 200 / 3 = 66, so
                // only a finished loop reaches 100. The divisor is kept at least 1.
                cache.put("progress", complete * 100 / Math.max(total, 1));
                cache.saveChanges();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            String fileName = ResManager.loadKDString("刷新定薪信息", "RefreshOnbrdExportService_0", SWC_HCDM_BUSINESS) + ".xlsx";
            // The random folder keeps exports that share the same localized file name from
            // overwriting each other.
            String path = "hcdm/export/" + UUID.randomUUID() + "/" + fileName;
            try (InputStream in = new ByteArrayInputStream(out.toByteArray())) {
                String url = FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in));
                cache.put("url", url);
            }
            // Set only after the upload returned a url; if anything throws, progress stays at its
            // last per-row value and errorMsg is set instead.
            cache.put("progress", 100);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("RefreshOnbrdExportService.exportData error", e);
            cache.put("errorMsg", ResManager.loadKDString("导出失败，请联系管理员查看日志。", "RefreshOnbrdExportService_6",
                SWC_HCDM_BUSINESS));
        }
        // Outside the try so that both outcomes, the url with progress 100 or the error message,
        // are persisted.
        cache.saveChanges();
    }

    private static void writeApplyRow(Row row, Long applyId) {
        DynamicObject apply = CandidateSetSalApplyHelper.getCandSetSalApplById(applyId);
        // A missing application still gets a row keyed by its raw id, so the sheet keeps one row
        // per requested id.
        if (apply == null) {
            writeRow(row, String.valueOf(applyId), "", "",
                ResManager.loadKDString("失败", "RefreshOnbrdExportService_7", SWC_HCDM_BUSINESS),
                ResManager.loadKDString("申请单不存在。", "RefreshOnbrdExportService_8", SWC_HCDM_BUSINESS));
            return;
        }
        DynamicObjectCollection persons = apply.getDynamicObjectCollection("candsetsalperson");
        // Only the first person is reported; a null or empty collection leaves the name and
        // employee number blank.
        DynamicObject person = persons == null || persons.isEmpty() ? null : persons.get(0);
        String name = person == null ? "" : person.getString("name");
        String employeeNo = person == null ? "" : person.getString("employeeno");
        RefreshResult result = CandSetSalApplyRefreshService.validateAndRefreshPersonByApply(apply);
        String state = result.isSuccess()
            ? ResManager.loadKDString("成功", "RefreshOnbrdExportService_9", SWC_HCDM_BUSINESS)
            : ResManager.loadKDString("失败", "RefreshOnbrdExportService_7", SWC_HCDM_BUSINESS);
        writeRow(row, apply.getString("billno"), name, employeeNo, state,
            CandSetSalApplyRefreshHelper.getMsgFromRefreshResult(result));
    }

    private static void writeRow(Row row, String... values) {
        for (int i = 0; i < values.length; i++) {
            // The index is the column, matching the header's order, and null values become empty
            // cells.
            row.createCell(i).setCellValue(values[i] == null ? "" : values[i]);
        }
    }
}
