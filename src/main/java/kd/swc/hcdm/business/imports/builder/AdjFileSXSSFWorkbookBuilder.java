/*
 * Replaces the base class's metadata-driven column list with a fixed list of adjustment-file
 * columns, so prepareExportData writes exactly these keys, hints and captions into rows 2 to 4 of
 * the data sheet whatever formId is given; formId still names the sheet. The static text and rule
 * table supply the message and entries that prepareExportExplain writes. Each reference-sheet step
 * delegates to prepareReferenceSheet. Every step returns this builder, so calls chain, sheets
 * appear in call order, and build() returns the one workbook that holds them all.
 */
package kd.swc.hcdm.business.imports.builder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;

/**
 * Builds the import template of adjustment files (hcdm_adjfileinfo): the data sheet with the file columns the file
 * import reads, an explanation sheet, and sheets listing the organisations, countries, salary schemes, employee
 * groups and administrative organisations a file may refer to.
 */
public class AdjFileSXSSFWorkbookBuilder extends AbstractImportTemplateBuilder<AdjFileSXSSFWorkbookBuilder> {

    /**
     * Resource key of the "fill in the number" hint shared by every base-data column below.
     */
    private static final String BY_NUMBER = "AdjFileSXSSFWorkbookBuilder_20";

    /**
     * Instances come only from newInstance, each with its own new workbook and empty column list
     * from the base class fields.
     */
    private AdjFileSXSSFWorkbookBuilder() {
    }

    public static AdjFileSXSSFWorkbookBuilder newInstance() {
        return new AdjFileSXSSFWorkbookBuilder();
    }

    /**
     * Lets the base-class steps return this concrete type so chained calls keep access to the
     * methods declared here.
     */
    @Override
    protected AdjFileSXSSFWorkbookBuilder self() {
        return this;
    }

    /**
     * The text at the top of the explanation sheet.
     */
    public static String buildAdjFileInfoImportInfoMsg() {
        // prepareExportExplain sizes the message row by its line count: the four "\n"-separated
        // lines here give 4 * 15 = 60 points.
        return ResManager.loadKDString("1.带“*”的列为必填项，请勿修改模板第1至4行；\n"
            + "2.新增档案时档案编号不填，更新档案时填写已有档案的档案编号；\n"
            + "3.人员、组织、属地、薪酬体系、人员组、员工类别、行政组织按编码填写，可参考模板中的基础资料页签；\n"
            + "4.日期格式为yyyy-MM-dd，档案生效日期不填时取任职的开始日期。",
            "AdjFileSXSSFWorkbookBuilder_0", SWC_HCDM_BUSINESS);
    }

    /**
     * The rules of the template's columns: rows of (column, rule).
     */
    public static String[][] getAdjFileInfoImportInfoEntryArray() {
        // The first row is the table header. Each row's two strings go into columns 0 and 1 of the
        // explanation sheet, from sheet row 3 on, every row at the caller's rowHeight.
        return new String[][] {
            {ResManager.loadKDString("字段", "AdjFileSXSSFWorkbookBuilder_1", SWC_HCDM_BUSINESS),
                ResManager.loadKDString("填写说明", "AdjFileSXSSFWorkbookBuilder_2", SWC_HCDM_BUSINESS)},
            {ResManager.loadKDString("档案编号", "AdjFileBatchImportPlugin_5", "swc-hcdm-formplugin"),
                ResManager.loadKDString("新增档案时不填；更新档案时必填。", "AdjFileSXSSFWorkbookBuilder_3", SWC_HCDM_BUSINESS)},
            {ResManager.loadKDString("工号", "AdjFileSXSSFWorkbookBuilder_4", SWC_HCDM_BUSINESS),
                ResManager.loadKDString("人员的工号，与姓名至少填写一项。", "AdjFileSXSSFWorkbookBuilder_5", SWC_HCDM_BUSINESS)},
            {ResManager.loadKDString("业务编码", "AdjFileSXSSFWorkbookBuilder_6", SWC_HCDM_BUSINESS),
                ResManager.loadKDString("人员任职经历的编码，必填。", "AdjFileSXSSFWorkbookBuilder_7", SWC_HCDM_BUSINESS)},
            {ResManager.loadKDString("薪酬管理组织", "AdjFileDownloadTemplatePlugin_4", "swc-hcdm-formplugin"),
                ResManager.loadKDString("必填，参考“薪酬管理组织”页签。", "AdjFileSXSSFWorkbookBuilder_8", SWC_HCDM_BUSINESS)},
            {ResManager.loadKDString("薪酬管理属地", "AdjFileDownloadTemplatePlugin_1", "swc-hcdm-formplugin"),
                ResManager.loadKDString("必填，参考“薪酬管理属地”页签。", "AdjFileSXSSFWorkbookBuilder_9", SWC_HCDM_BUSINESS)},
            {ResManager.loadKDString("薪酬体系", "AdjFileSXSSFWorkbookBuilder_10", SWC_HCDM_BUSINESS),
                ResManager.loadKDString("必填，须为已审核、已启用的当前版本。", "AdjFileSXSSFWorkbookBuilder_11", SWC_HCDM_BUSINESS)},
            {ResManager.loadKDString("薪酬管理人员组", "AdjFileDownloadTemplatePlugin_2", "swc-hcdm-formplugin"),
                ResManager.loadKDString("必填，须为启用的人员组。", "AdjFileSXSSFWorkbookBuilder_12", SWC_HCDM_BUSINESS)},
            {ResManager.loadKDString("属地员工类别", "AdjFileSXSSFWorkbookBuilder_13", SWC_HCDM_BUSINESS),
                ResManager.loadKDString("必填。", "AdjFileSXSSFWorkbookBuilder_14", SWC_HCDM_BUSINESS)},
            {ResManager.loadKDString("挂靠行政组织", "AdjFileDownloadTemplatePlugin_3", "swc-hcdm-formplugin"),
                ResManager.loadKDString("不填时取任职的行政组织。", "AdjFileSXSSFWorkbookBuilder_15", SWC_HCDM_BUSINESS)},
            {ResManager.loadKDString("档案生效日期", "AdjFileSXSSFWorkbookBuilder_16", SWC_HCDM_BUSINESS),
                ResManager.loadKDString("格式yyyy-MM-dd，不填时取任职开始日期。", "AdjFileSXSSFWorkbookBuilder_17", SWC_HCDM_BUSINESS)}};
    }

    /**
     * The file columns, in the order of the template.
     */
    @Override
    protected List<TemplateColumn> getTemplateColumns(String formId) {
        // Resolved once per call and reused by every column that is filled by number.
        String byNumber = ResManager.loadKDString("填写编码", BY_NUMBER, SWC_HCDM_BUSINESS);
        // The order of additions is the column order: the element at index i becomes sheet column
        // i.
        List<TemplateColumn> result = new ArrayList<>(12);
        // Not required, so its caption gets no "*". The required flag only adds that marker in
        // prepareExportData; nothing here checks the data.
        result.add(new TemplateColumn("number",
            ResManager.loadKDString("档案编号", "AdjFileBatchImportPlugin_5", "swc-hcdm-formplugin"), false, ""));
        // A key with ".number" reads a referenced record by its number. Only the number is marked
        // required, so the caption reads "*" plus the caption, while the name column has no
        // marker.
        result.add(new TemplateColumn("person.number",
            ResManager.loadKDString("工号", "AdjFileSXSSFWorkbookBuilder_4", SWC_HCDM_BUSINESS), true, ""));
        result.add(new TemplateColumn("person.name",
            ResManager.loadKDString("姓名", "AdjFileSXSSFWorkbookBuilder_18", SWC_HCDM_BUSINESS), false, ""));
        result.add(new TemplateColumn("biznumber",
            ResManager.loadKDString("业务编码", "AdjFileSXSSFWorkbookBuilder_6", SWC_HCDM_BUSINESS), true, ""));
        result.add(new TemplateColumn("org.number",
            ResManager.loadKDString("薪酬管理组织", "AdjFileDownloadTemplatePlugin_4", "swc-hcdm-formplugin"), true,
            byNumber));
        result.add(new TemplateColumn("country.number",
            ResManager.loadKDString("薪酬管理属地", "AdjFileDownloadTemplatePlugin_1", "swc-hcdm-formplugin"), true,
            byNumber));
        result.add(new TemplateColumn("stdscm.number",
            ResManager.loadKDString("薪酬体系", "AdjFileSXSSFWorkbookBuilder_10", SWC_HCDM_BUSINESS), true, byNumber));
        // Optional, so no "*" on its caption.
        result.add(new TemplateColumn("salaystructure.number",
            ResManager.loadKDString("薪酬结构", "AdjFileSXSSFWorkbookBuilder_19", SWC_HCDM_BUSINESS), false,
            byNumber));
        result.add(new TemplateColumn("empgroup.number",
            ResManager.loadKDString("薪酬管理人员组", "AdjFileDownloadTemplatePlugin_2", "swc-hcdm-formplugin"), true,
            byNumber));
        result.add(new TemplateColumn("depcytype.number",
            ResManager.loadKDString("属地员工类别", "AdjFileSXSSFWorkbookBuilder_13", SWC_HCDM_BUSINESS), true,
            byNumber));
        result.add(new TemplateColumn("assoadminorg.number",
            ResManager.loadKDString("挂靠行政组织", "AdjFileDownloadTemplatePlugin_3", "swc-hcdm-formplugin"), false,
            byNumber));
        // A date column whose hint gives the expected format. It is the last of the twelve
        // columns.
        result.add(new TemplateColumn("bsed",
            ResManager.loadKDString("档案生效日期", "AdjFileSXSSFWorkbookBuilder_16", SWC_HCDM_BUSINESS), false,
            "yyyy-MM-dd"));
        return result;
    }

    /**
     * Lists the salary management organisations.
     */
    public AdjFileSXSSFWorkbookBuilder prepareExportBusinessOrg(IBaseDataService baseDataService, String entityId,
        ExportSheetProperty property) {
        // No extra filters. The base step still adds the current organisation's use filter (unless
        // the entity is bos_org) and enable = "1" when the entity has an enable field.
        return prepareReferenceSheet(baseDataService, entityId, property);
    }

    /**
     * Lists the countries and regions.
     */
    public AdjFileSXSSFWorkbookBuilder prepareExportCountry(IBaseDataService baseDataService, String entityId,
        ExportSheetProperty property) {
        // Same delegation: only the use-organisation and enable conditions that the base step adds
        // apply.
        return prepareReferenceSheet(baseDataService, entityId, property);
    }

    /**
     * Lists the audited, enabled current versions of the salary schemes.
     */
    public AdjFileSXSSFWorkbookBuilder prepareExportStdScm(IBaseDataService baseDataService, String entityId) {
        // The sheet lists number and name, with their localized captions, under the salary-scheme
        // caption.
        ExportSheetProperty property =
            propertie(entityId, ResManager.loadKDString("薪酬体系", "AdjFileSXSSFWorkbookBuilder_10", SWC_HCDM_BUSINESS));
        // Keeps audited (status "C") current versions. prepareReferenceSheet drops either
        // condition if the entity lacks that field, and adds the use-organisation and enable
        // filters on top.
        return prepareReferenceSheet(baseDataService, entityId, property, new QFilter("status", "=", "C"),
            new QFilter("iscurrentversion", "=", "1"));
    }

    /**
     * Lists the employee groups.
     */
    public AdjFileSXSSFWorkbookBuilder prepareExportDepemp(IBaseDataService baseDataService, String entityId,
        ExportSheetProperty property) {
        // Lists employee-group records with only the base step's organisation and enable
        // conditions.
        return prepareReferenceSheet(baseDataService, entityId, property);
    }

    /**
     * Lists the administrative organisations.
     */
    public AdjFileSXSSFWorkbookBuilder prepareExportAdminOrg(IBaseDataService baseDataService, String entityId,
        ExportSheetProperty property) {
        // The caller's property decides the sheet name and which properties are listed.
        return prepareReferenceSheet(baseDataService, entityId, property);
    }
}
