/*
 * Form plugin for the contrast-property grid of a salary standard that acts as an import/export
 * data port for spreadsheets. Before the import window opens, it checks that the standard's
 * required setup is complete. It builds the template header by splitting the combined grade/rank
 * column into begin/end columns and putting a scheme column in front of each job-level and
 * job-grade column. It also adds one reference sheet per contrast property and a grade (or
 * grade/rank) sheet. dataImport checks each row's cells, grade/rank range, job level and job grade
 * against their schemes, then runs the standard's constraint validation. Accepted rows go to the
 * parent grid and this form's entry, and state shared across import batches lives in a
 * ContrastSetImportContext kept in the import context's ext params.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hcdm.business.extpoint.salarystd.IHcdmContrastPropExtPlugin;
import kd.sdk.swc.hcdm.business.extpoint.salarystd.event.OnGetCustomerQFilterEvent;
import kd.sdk.swc.hcdm.common.stdtab.AppliedRangeEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankKey;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankRangeDBEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankLabelEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdGridDisplayTypeEnum;
import kd.swc.hcdm.business.imports.ImportHelper;
import kd.swc.hcdm.business.matchprop.HcdmContrastPropPlugin;
import kd.swc.hcdm.business.salarystandard.ContrastRelationSettingGridHelper;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardImportHelper;
import kd.swc.hcdm.business.salarystandard.StdValidatorHelper;
import kd.swc.hcdm.business.salarystandard.constraint.ConstraintValidateResult;
import kd.swc.hcdm.business.salarystandard.constraint.StandardTabConstrainManager;
import kd.swc.hcdm.business.salarystandard.constraint.graph.ConstraintResult;
import kd.swc.hcdm.business.validator.ValidatorAdapter;
import kd.swc.hcdm.business.validator.bean.ValidateContext;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hcdm.business.validator.bean.ValidatorTree;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;
import kd.swc.hcdm.common.entity.salarystandard.DynamicCommonFieldIdGenerationParam;
import kd.swc.hcdm.common.entity.salarystandard.DynamicFieldIdGenerationParamForTabular;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.business.imports.ValidateResults;
import kd.swc.hsbp.business.imports.perm.IPermissionHandler;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.EntryImportContext;
import kd.swc.hsbp.formplugin.imports.IDataPort;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.DownLoadTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * description: 对照属性表格导入
 */
public class ContrastSetGridImportEdit extends ContrastSetGridCommon implements IDataPort {
    private static final Log log = LogFactory.getLog(ContrastSetGridImportEdit.class);
    private static final int fixHeadHeight = 3;
    /**
     * Resource project name passed to every ResManager lookup in this class, so all localized
     * messages and captions resolve from the same bundle.
     */
    private static final String SWC_HCDM_FORMPLUGIN = "swc-hcdm-formplugin";
    /**
     * Property names handed to SalaryStandardImportHelper.getPropertiesMap when the reference
     * sheet lists grade and rank pairs; the single-name array below is used for the grade-only
     * sheet.
     */
    private static final String[] gradeRankPropertyName = {"salarygrade", "salaryrank"};

    private static final String[] gradePropertyName = {"salarygrade"};

    /**
     * Shared constraint manager, used only by getCalcConstraintQFilter when building template
     * reference sheets; import-time validation in validateForImportContrastData creates its own
     * instance instead.
     */
    private StandardTabConstrainManager constrainManager = new StandardTabConstrainManager();

    /**
     *
     * 职级：hbjm_joblevelhr 属性id ：1050
     * 职级方案：hbjm_joblevelscmhr
     * 特殊处理
     * 1。导出模板 增加职级方案基础资料字段 多关联职级  分号拼接
     * 2.导入数据 判断职级方案和职级对应的绑定数据是否一致 因为加了多关联属性 所以 非正常的数据录入无法校验出来 需要我们特殊处理却校验
     * 3。职级导入的数据处理成 hbjm_joblevelhr的主键id 进行计算约束
     */

    /**
     * 对照属性导入导出 之 额外显示编码的字段
     */
    private Set<Long> templateDisplayNumber = Sets.newHashSet(1310L, 1010L, 1020L, 1030L, 1040L, 1130L, 1135L, 1070L);


    /**
     * Entity key of the job-level base data; addSheet compares the sheet's entity name against it
     * to fill the scheme number/name columns, which are not direct properties of the queried
     * entity type.
     */
    private static final String HBJM_JOBLEVELHR = "hbjm_joblevelhr";
    // 职级方案hr
    private static final String HBJM_JOBLEVELSCMHR = "hbjm_joblevelscmhr";
    /**
     * Entity key of the job-grade base data, used by addSheet the same way as the job-level key
     * for the jobgradescm fields.
     */
    private static final String HBJM_JOBGRADEHR = "hbjm_jobgradehr";
    // 职等方案
    private static final String HBJM_JOBGRADESCMHR = "hbjm_jobgradescmhr";

    // 职级 配置id
    private static final Long HBJM_JOBLEVELHR_CFGID = 1050L;
    // 职等 配置id
    private static final Long HBJM_JOBGRADEHR_CFGID = 1060L;



    /**
     * 点击工具栏自定义按钮
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the import button's operation key is handled; every other operation key falls
        // through with no extra work beyond the parent's handling.
        switch (operateKey) {
            case "donothing_import":
                // validateMustInput runs the must-input validator tree against the cached entry
                // data, and only its first result decides whether the import window may open.
                ValidateResult result = validateMustInput();
                if (result.isSuccess()) { // 如果校验通过，再打开导入弹窗
                    IDataPort.openImportWindow(this.getView(), this, null);
                } else {
                    // The error goes to the parent form because this grid form is hosted inside
                    // it; sendFormAction pushes the parent's pending actions out, so the
                    // notification reaches the client from this child form's request.
                    IFormView pareView = this.getView().getParentView();
                    pareView.showErrorNotification(ResManager.loadKDString("请先完成必填项设置，再进行模板下载。", "SalaryStandardGridImportEdit_0", SWC_HCDM_FORMPLUGIN));
                    this.getView().sendFormAction(pareView); // 发送事件至父界面
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onGetImportConfig(OnGetImportConfigEvent evt) {
        // The same localized title serves as both the template caption and the model name, so the
        // template's first sheet and model share one name.
        String templateFirstName = getTemplateFirstName();

        ImportConfig config = new ImportConfig();
        LocalDate now = LocalDate.now();
        // 设置模板标题
        config.setTemplateCaption(templateFirstName);
        // Month and day are zero-padded with Locale.ROOT so digits stay ASCII; for the fifth of
        // March this gives "03" and "05", and the file name ends in "0305".
        String month = String.format(Locale.ROOT, "%02d", now.getMonthValue());
        String day = String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        // 设置文件名称
        String fileName = ResManager.loadKDString("数据模板_薪酬标准表对照属性导入模板_{0}{1}", "ContrastSetGridImportEdit_23", SWC_HCDM_FORMPLUGIN, month, day);
        config.setTemplateFileName(fileName);
        config.setTemplateWarningInfo(ResManager.loadKDString("1.请勿修改模板！", "ContrastSetGridImportEdit_7", SWC_HCDM_FORMPLUGIN));
        // 设置模型名称
        config.setModelName(templateFirstName);

        // These two keys are the synthetic scheme columns that addEntryColumnContainer inserts, so
        // they only occur when the standard has job-level or job-grade contrast properties; the
        // template marks them as required.
        Set<String> mustInputFields = new HashSet<>(2);
        mustInputFields.add("hbjm_joblevelscmhr&mulbasedatafield&1");
        mustInputFields.add("hbjm_jobgradescmhr&mulbasedatafield&1");

        config.setMustInputFields(mustInputFields);
        // 导入数据的最大行数
        config.setMaxRowCount(30000);
        // 分批导入
        config.setNeedSplitBatchImport(true);
        // The maximum of 30000 rows and batch splitting mean dataImport can be called several
        // times for one file, which is why it keeps shared lookups in the import context.
        evt.setImportConfig(config);
    }

    @Override
    public void onValidateTemplate(DataImportEvent evt) {
        // 还是需要考虑，当用户下载了模板后，并且在模板中变更了，从而导致在导入数据时，模板是被修改过的并且校验数据本身存在问题
        // 1、模板
        // 获取实体分录列信息(包括列key、显示内容等)
        EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(this.getView(), "entryentity");
        IDataModel mainModel = this.getView().getParentView().getModel();
        // 当前模型对应的标准表实体
        SalaryStandardBaseEntity baseEntity = EntityConverter.dynamicObjToSalaryStdEntity(mainModel.getDataEntity());
        // Here the rank flag is taken as getIsUseSalaryRank() greater than zero on the parent
        // model's entity, while loadCustomEntryMetas reads it from the cached entry data.
        List<EntryColumnContainer> splitEntryColumns = this.createEntryColumnList(baseEntity.getType(), baseEntity.getIsUseSalaryRank() > 0);
        // 合并列加入分录
        List<EntryColumnContainer> containers = this.replaceEntryColumnContainer(wrapper.getContainers(), splitEntryColumns);
        // 增加明细
        List<EntryColumnContainer> entryColumnContainers = this.addEntryColumnContainer(containers);
        // 移除忽略列
        Set<String> ignoreSet =
                SWCExportEntryHelper.getIgnoreColumnByFeatures(this.getModel().getEntryEntity("entryentity").getDynamicObjectType().getProperties(), Boolean.TRUE);
        // Columns flagged to be ignored by their property features are dropped before the head is
        // measured, so the expected head matches what the template writer emitted.
        SWCExportEntryHelper.removeIgnoreColumn(entryColumnContainers, ignoreSet);
        int headHeight = SWCExportEntryHelper.calcSheetHeadHeight(entryColumnContainers);
        // Builds the expected header rows as maps from column index to cell text, in the same
        // shape as the header the import event reads from the uploaded file.
        List<Map<Integer, String>> dataHeadSource = SalaryStandardImportHelper.getSourceHeadData(entryColumnContainers, headHeight, this.getModel());
        // 2、excel
        ValidateResults validateResult = new ValidateResults(ErrorLevel.Error);
        AbstractFormPlugin source = (AbstractFormPlugin) evt.getSource();
        // Only the first header row is compared, which holds the column keys; caption rows below
        // it are not checked, so renamed captions pass while moved or removed columns fail.
        Map<Integer, String> dataHeadSourceKeys = dataHeadSource.get(0);
        Map<Integer, String> dataHeadExcelKeys = evt.getDataHead().get(0);
        // 比较模板map的key与valus的内容是等式关系
        if (!SalaryStandardImportHelper.chekMapEqual(dataHeadSourceKeys, dataHeadExcelKeys)) {
            validateResult.failed();
            source.getView().showErrorNotification(ResManager.loadKDString("导入模板格式错误，请上传正确格式的数据模板。", "ImportConstants_3", "swc-hcdm-common"));
        }
        evt.setValidateResults(validateResult);
    }

    @Override
    public void dataImport(DataImportEvent evt) {
        // 1、获取数据

        //多批次导入的上下文相关对象
        ContrastSetImportContext context = getImportContext(evt.getImportContext());
        // Standard data, captions and property-key mapping come from the context created once per
        // import, so every batch works against the same snapshot.
        SalaryStandardEntryData stdData = context.getStdData();
        boolean isUseSalaryRank = stdData.getStdBaseEntity().isUseSalaryRank();
        Map<String, KeyValue> captions = context.getCaptions();

        // Header row 0 holds column keys by index, so each data cell is paired with its column key
        // through the shared integer index.
        List<Map<Integer, String>> dataHead = evt.getDataHead(); //以列序号为key，来标识导入数据
        Map<Integer, String> colIdMap = dataHead.get(0);  //kvmap<colId>
        List<Map<Integer, String>> dataRow = evt.getDataRow();  //一批次的数据

        ProgressHandler processHandler = evt.getProcessHandler(); //参考导入业务事件的对象,里面包括当前导入的进度信息对象

        //开始和结束薪等，薪档的nameId的map，key就是计算约束的字段id dgff_begaingrade
        Map<String, LocaleString> gradeRankKeyNameMap = generateGradeRankMap();
        // The keys come out of a LinkedHashMap in insertion order, so indexes 0 to 3 are begin
        // grade, begin rank, end grade and end rank; reordering generateGradeRankMap would mix up
        // these roles.
        List<String> gradeRankKeys = Lists.newArrayList(gradeRankKeyNameMap.keySet());
        String beginGradeKey = gradeRankKeys.get(0);
        String beginRankKey = gradeRankKeys.get(1);
        String endGradeKey = gradeRankKeys.get(2);
        String endRankKey = gradeRankKeys.get(3);

        //上下文 里面的计算属性的字段名id -> 配置id
        Map<String, Long> stdPropKeyMap = context.getStdPropKeyMap();
        // Only the size of this list is used below, to presize each row's property map.
        List<ContrastPropConfigEntity> props = stdData.getContrastPropEntities()
                .stream().map(ContrastPropEntity::getPropConfigEntity).collect(Collectors.toList());

        //需要过滤的自定义字段 kvmap<字段id,权限处理器>
        HashMap<String, IPermissionHandler> customQFilterHandlerMap = context.getCustomQFilterHandlerMap();

        //已存在的薪等和薪档
        Map<String, SalaryGradeEntity> gradeEntityMap = GradeRankHelper.groupByGradeName(stdData.getGradeEntities());
        // Existing grades and ranks are indexed by name so that the names typed in a row can be
        // turned into a stored range without further queries.
        Map<String, SalaryRankEntity> rankEntityMap = GradeRankHelper.groupByRankName(stdData.getRankEntities());

        //获取基础资料的列数据
        long beginTime = System.currentTimeMillis();
        // Columns whose property identity is in templateDisplayNumber are matched on "number"
        // instead of name, matching the ".number" header suffix addEntryColumnContainer gives
        // them.
        Map<String, String> queryFieldMap = getCustomerQueryField(colIdMap);
        // One lookup per batch: for every base-data column it maps each distinct cell text to the
        // records it matches, within the custom filters, so row checks below are plain map reads.
        Map<String, Map<String, List<DynamicObject>>> colDynamic = ImportHelper.loadBaseData(colIdMap, dataRow, this.getModel(), customQFilterHandlerMap, queryFieldMap);
        log.info("ImportHelper.loadBaseData cose {} ms", (System.currentTimeMillis() - beginTime));

        // Collects rows that passed every per-row check; failed rows are counted as failures right
        // away and never reach constraint validation.
        List<ContrastRowDataEntity> contrastDataList = new ArrayList<>(10);  //存储校验通过的需要导入的行

        // The two scheme-required messages are loaded once per batch rather than once per empty
        // cell.
        String jobLevelScmTips = ResManager.loadKDString("必填项“职级方案名称”未填写。", "ContrastSetGridImportEdit_17", SWC_HCDM_FORMPLUGIN);
        String jobGradeScmTips = ResManager.loadKDString("必填项“职等方案名称”未填写。", "ContrastSetGridImportEdit_18", SWC_HCDM_FORMPLUGIN);

        for (int i = 0; i < dataRow.size(); i++) {  //循环所有行
            Map<Integer, String> rowMap = dataRow.get(i);  //一行数据的map：<列序号,单元格值>
            // 添加错误行的行号
            Integer excelRow = Integer.valueOf(rowMap.get(EntryImportContext.EXCEL_ROW_NUMBER));

            //构造单行的行数据实体，用来传给计算约束表达式的校验处理器
            ContrastRowDataEntity rowDataEntity = new ContrastRowDataEntity();
            // Every row carries the standard's full contrast property list, which the constraint
            // validator needs to line up values with properties.
            rowDataEntity.setProps(stdData.getContrastPropEntities());

            // 单行内，用于给计算约束表达式的校验处理器使用
            HashMap<Long, List<Long>> stdPropOfOneRow = Maps.newHashMapWithExpectedSize(props.size());
            // Stays null when the row names no grade or rank at all; such a row can still be
            // imported with no range.
            GradeRankRangeDBEntity rangeEntity = null;
            // Any check may clear this flag, and checks keep running after a failure, so one row
            // can collect several error messages.
            boolean rowFlag = true;

            //单行的薪等薪档
            String beginGradeStr = null;
            String beginRankStr = null;
            String endGradeStr = null;
            String endRankStr = null;

            //单行内，输为空的薪等薪档的字段名
            List<String> nullGradeRankList = Lists.newArrayListWithExpectedSize(4);

            //单行内，所有单元格的值是，全是空？
            boolean rowIsEmpty = true;

            // 职级校验项
            List<String> jobLevelList = new ArrayList<>(10);

            // 职级校验需要的职级方案
            List<String> jobLevelScmList = new ArrayList<>(10);
            // Typed job levels, job grades and their scheme names are gathered per row and checked
            // together after all columns are read.
            List<String> jobGradeList = new ArrayList<>(10);
            // 职等校验需要的职等方案
            List<String> jobGradeScmList = new ArrayList<>(10);

            // The column count is taken from captions, so spreadsheet cells beyond the known
            // columns are never read.
            for (int col = 0; col < captions.size(); col++) {  //遍历行里的所有列
                String val = rowMap.get(col);  //获取列的单元格的值
                String colId = colIdMap.get(col);

                // An empty cell is skipped, but an empty scheme cell is first checked against the
                // next column, because addEntryColumnContainer puts each scheme column directly
                // before its job-level or job-grade column.
                if (null == val || val.isEmpty()) {
                    // 职级职等方案必填校验

                    if ("hbjm_joblevelscmhr&mulbasedatafield&1".equals(colId)) {
                        // Example: scheme column at index 4 empty while index 5 holds a job level,
                        // so the row fails with the missing job-level-scheme message.
                        String valJobLevel = rowMap.get(col + 1);
                        if (null != valJobLevel && !valJobLevel.isEmpty()) {
                            // 不填职级方案，还填了职级。
                            rowFlag = false;
                            processHandler.putRowError(excelRow, jobLevelScmTips);
                        }

                    } else if ("hbjm_jobgradescmhr&mulbasedatafield&1".equals(colId)) {
                        String valJobGrade = rowMap.get(col + 1);
                        if (null != valJobGrade && !valJobGrade.isEmpty()) {
                            rowFlag = false;
                            processHandler.putRowError(excelRow, jobGradeScmTips);
                        }
                    }

                    // Empty cells add nothing to the row's property map, so that property counts
                    // as unspecified for this row.
                    continue;
                }

                // Any non-empty cell, including one that later fails validation, means the row is
                // not reported as blank.
                rowIsEmpty = false; //单元格的值不空，就设置单行的所有单元格全空为false
                //获取该列对应的对照属性数据
                KeyValue keyValue = captions.get(colId);

                // Grade and rank cells are kept as raw text and resolved only after the whole row
                // is read, since a range needs all its ends together.
                if (beginGradeKey.equals(colId)) {
                    beginGradeStr = val;
                } else if (beginRankKey.equals(colId))  //如果是开始薪档
                {
                    beginRankStr = val;
                } else if (endGradeKey.equals(colId))  //如果是结束薪等
                {
                    endGradeStr = val;
                } else if (endRankKey.equals(colId))  //如果是结束薪档
                {
                    endRankStr = val;
                } else  //不是薪等薪档
                {
                    // Map from typed text to matching records for this column, as loaded by
                    // ImportHelper.loadBaseData; scheme columns are looked up here like any other
                    // base-data column.
                    Map<String, List<DynamicObject>> stringListMap = colDynamic.get(colId);
                    // Multiple values share one cell, separated by ';', the same separator
                    // addSheet uses when exporting multi-valued fields. Commons-lang split drops
                    // empty tokens, so "A;;B" gives ["A","B"].
                    String[] cellValue = StringUtils.split(val, ';'); //单元格的值用;分隔

                    //验证单元格 在对照属性 中是否真的存在
                    ValidateResult validateResult = verifyCellValueIsExist(cellValue, stringListMap, (String) keyValue.value);
                    // Only columns mapped to a contrast property config id store ids; scheme
                    // columns have no id there and only feed the job scheme checks.
                    if (validateResult.isSuccess()) {
                        Long propId = stdPropKeyMap.get(colId);  //从上下文中获取计算属性id，再去表格里更新
                        if (propId != null) {
                            // Every record matching each token contributes its id, so an ambiguous
                            // job-level name adds ids from several schemes until the job-level
                            // check narrows them.
                            stdPropOfOneRow.put(propId, fetchPkIds(stringListMap, cellValue));
                        }
                        //构造行内职级职等校验数据
                        initJobCheckParam(jobLevelList, jobLevelScmList, jobGradeList, jobGradeScmList, cellValue, colId);
                    } else { //单元格的值不存在或不符合筛选条件
                        // Only the first message for the cell is reported even when several tokens
                        // are missing.
                        rowFlag = false;
                        processHandler.putRowError(excelRow, validateResult.getErrorList().get(0));
                    }
                }
            }
            // A row whose every read cell is empty fails with its own message instead of being
            // imported with no values.
            if (rowIsEmpty) {
                rowFlag = false;
                String emptyMsg = ResManager.loadKDString("数据行为空,无法导入", "ContrastSetGridImportEdit_25", SWC_HCDM_FORMPLUGIN);
                processHandler.putRowError(excelRow, emptyMsg);
            }

            // not Empty,说明有薪等和薪档没有填写
            if (!nullGradeRankList.isEmpty()) {
                rowFlag = false;
                String format = ResManager.loadKDString("请完善数据行中的必录项：%s。", "ContrastSetGridImportEdit_8", SWC_HCDM_FORMPLUGIN);
                processHandler.putRowError(excelRow, String.format(Locale.ROOT, format, conversionFormat(nullGradeRankList, ",")));

            } else if (GradeRankHelper.checkGradeRankNotEmpty(beginGradeStr, beginRankStr, endGradeStr, endRankStr, isUseSalaryRank)) {
                //薪等薪档都有填入，则可以尝试通过name获取storeId了

                //根据薪等、薪档构造rangeEntity，默认已存在的薪等和薪档，没有null的键值对，
                rangeEntity = GradeRankHelper.getRangeByGradeRankName(beginGradeStr, beginRankStr, endGradeStr, endRankStr, gradeEntityMap, rankEntityMap, isUseSalaryRank);

                //将范围拼成字符串
                rangeEntity.saveChange();

                // A blank range code means at least one of the typed grade or rank names did not
                // resolve to an existing grade or rank of this standard.
                if (StringUtils.isBlank(rangeEntity.getRangeCodeString())) {
                    rowFlag = false;
                    // Example with ranks in use: begin G1/R2 and end G3/R1 give "G1R2~G3R1";
                    // without ranks the text is "G1~G3".
                    String gradeRankStr = generateGradeRankStr(beginGradeStr, beginRankStr, endGradeStr, endRankStr, stdData.getStdBaseEntity().isUseSalaryRank());
                    String pattern = ResManager.loadKDString("%s不存在或者不符合字段筛选条件,请调整。", "ContrastSetGridImportEdit_1", SWC_HCDM_FORMPLUGIN);
                    String formatMsg = String.format(Locale.ROOT, pattern, gradeRankStr);
                    processHandler.putRowError(excelRow, formatMsg);
                }
            }
            else   //薪等和薪档不全导入，则不对校验计算约束
            {
                //当 薪等 或薪档其中一个未填
                if (StringUtils.isNotEmpty(beginGradeStr) || StringUtils.isNotEmpty(beginRankStr) ||
                        StringUtils.isNotEmpty(endGradeStr) || StringUtils.isNotEmpty(endRankStr)) {

                    // Reached when some but not all required ends are filled; the message lists
                    // the localized captions of the missing ones, joined with '、'.
                    List<String> emptyFieldNames = checkNotInputFieldName(beginGradeStr, beginRankStr, endGradeStr, endRankStr, stdData.getStdBaseEntity().isUseSalaryRank(), gradeRankKeyNameMap);
                    if (!emptyFieldNames.isEmpty()) {
                        rowFlag = false;
                        String pattern = ResManager.loadKDString("%s未填写,请调整。", "ContrastSetGridImportEdit_16", SWC_HCDM_FORMPLUGIN);
                        String formatMsg = String.format(Locale.ROOT, pattern, StringUtils.join(emptyFieldNames, '、'));
                        processHandler.putRowError(excelRow, formatMsg);
                    }
                }
            }

            // Besides the error messages, this call replaces the job-level and job-grade id lists
            // in stdPropOfOneRow with only the ids that belong to the matched scheme.
            List<String> errMsgs = validateAndFilterJobLevelAndJobGrade(colDynamic, colIdMap, jobLevelList, jobLevelScmList, jobGradeList, jobGradeScmList, stdPropOfOneRow);
            if (!errMsgs.isEmpty()) {
                rowFlag = false;
                // All job-scheme messages for the row are joined with ';' into a single row error.
                processHandler.putRowError(excelRow, conversionFormat(errMsgs, ";"));

            }

            // The Excel row number is stored as the row index for now; it is renumbered later if
            // the grid already has rows.
            if (rowFlag) {  //校验通过，就将行数据保存
                rowDataEntity.setGradeRankRangeDBEntity(rangeEntity); //保存薪等、薪档
                rowDataEntity.setStdContrastData(stdPropOfOneRow); //保存了所有有效单元格的值
                rowDataEntity.setRowIndex(excelRow);
                contrastDataList.add(rowDataEntity);
            } else  //行校验未通过
            {
                // Rows that fail here are counted as failed immediately, while rows that pass are
                // counted in validateForImportContrastData, so each row moves the progress exactly
                // once.
                processHandler.incrByProgress(0, 1);
            }
        }

        // 校验产品约束
        // 导入的约束，基于对照属性
        contrastDataList = this.validateForImportContrastData(contrastDataList, colDynamic, colIdMap, processHandler, stdData.getContrastPropEntities(), stdData.getAppliedRangeEntities(), stdData.getStdBaseEntity().getCountryId());
        // Nothing is written when no row survives, which leaves the grid and model untouched for
        // this batch.
        if (CollectionUtils.isEmpty(contrastDataList)) {
            return;
        }

        //============================更新数据到表格===============================================================

        // !!!表格没数据更新时，所有行都需要更新一次
        int lastRowIndex = ContrastRelationSettingGridHelper.getLastRowIndex(this.getView(), false);
        // A last row index of -1 means the grid has no rows, so the whole grid is refreshed and
        // rows keep their Excel row numbers as indexes.
        boolean needUpdateAll = lastRowIndex == -1;

        //更新lastRowIndex
        if (!needUpdateAll) {
            // Otherwise rows are appended after the existing ones: with a last index of 4, two
            // accepted rows get indexes 5 and 6, in import order.
            for (ContrastRowDataEntity rowDataEntity : contrastDataList) {
                lastRowIndex++;
                rowDataEntity.setRowIndex(lastRowIndex);
            }
        }

        //更新到控件
        ContrastRelationSettingGridHelper.updateToParentEntry(contrastDataList, this.getView().getParentView(), needUpdateAll);
        //更新到模型  表体的更新才是需要操作模型
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        // The grid control was updated above; the model entry must also be filled and its cache
        // refreshed so a later save sees the imported rows.
        this.setEntryContent(rows, contrastDataList);
        this.getModel().updateEntryCache(rows);
    }

    /**
     * 获取自定义基础资料查询字段，暂时只有number
     *
     * @param colIdMap
     * @return
     */
    private Map<String, String> getCustomerQueryField(Map<Integer, String> colIdMap) {
        // 都是数量级少，直接塞进去
        HashMap<String, String> resultMap = Maps.newHashMapWithExpectedSize(templateDisplayNumber.size());
        // Only dynamic "dgdf" column keys are parsed for their identity id; the fixed grade/rank
        // and scheme columns are never number-matched.
        for (Map.Entry<Integer, String> entry : colIdMap.entrySet()) {

            String propName = entry.getValue();
            if (propName.startsWith("dgdf")) {
                Long propConfigId = DynamicFieldIdGenerationParamForTabular.parseFrom(propName).getIdentityId();
                if (templateDisplayNumber.contains(propConfigId)) {
                    // The value names the field used to match cell text for that column.
                    resultMap.put(propName, "number");
                }
            }
        }
        return resultMap;
    }

    /**
     * 单行内，职级职等校验参数构建
     *
     * @param jobLevelList
     * @param jobLevelScmList
     * @param jobGradeList
     * @param jobGradeScmList
     * @param cellValue
     * @param colId
     */
    private void initJobCheckParam(List<String> jobLevelList, List<String> jobLevelScmList, List<String> jobGradeList, List<String> jobGradeScmList, String[] cellValue, String colId) {

        // Dynamic columns are routed by their property identity id, while the scheme columns are
        // recognized by their fixed keys.
        if (colId != null && colId.startsWith("dgdf")) {
            DynamicFieldIdGenerationParamForTabular generationParam = DynamicFieldIdGenerationParamForTabular.parseFrom(colId);
            if (HBJM_JOBLEVELHR_CFGID.equals(generationParam.getIdentityId())) {
                // 职级
                setList(jobLevelList, cellValue);
            } else if (HBJM_JOBGRADEHR_CFGID.equals(generationParam.getIdentityId())){
                setList(jobGradeList, cellValue);
            }
        } else if ("hbjm_joblevelscmhr&mulbasedatafield&1".equals(colId)) {
            setList(jobLevelScmList, cellValue);
        } else if ("hbjm_jobgradescmhr&mulbasedatafield&1".equals(colId)) {
            setList(jobGradeScmList, cellValue);
        }
    }

    /**
     * Blank tokens are skipped; the first parameter receives whichever list is passed in, despite
     * its name.
     */
    private void setList(List<String> jobLevelList, String[] cellValue) {
        if (cellValue != null) {
            for (String val : cellValue) {
                if (StringUtils.isNotEmpty(val)) {
                    jobLevelList.add(val);
                }
            }
        }
    }

    /**
     * 对照属性中存在职级  需要 同时校验职级方案 和职级分录一致 并替换数据为 职级的pkid
     *
     * 单行 校验职级方案和职级信息 不能同时为空 且 需要是分录中 相同的
     */
    private List<String> validateAndFilterJobLevelAndJobGrade(Map<String, Map<String, List<DynamicObject>>> colDynamic,
                                                              Map<Integer, String> colIdMap, List<String> jobLevelList,
                                                              List<String> jobLevelScmList, List<String> jobGradeList,
                                                              List<String> jobGradeScmList, HashMap<Long, List<Long>> stdPropOfOneRow) {

        // 职级校验  start
        List<String> errMsgs = new ArrayList<>(2);
        // Rows that name neither a job level nor a job grade skip both scheme checks, even if
        // scheme cells were filled.
        if (jobLevelList.isEmpty() && jobGradeList.isEmpty()) {
            // 职级和职等都为空 不需要校验
            return errMsgs;
        }


        // Level messages come before grade messages; each check returns an empty list when its own
        // list is empty.
        errMsgs.addAll(validateJobLevel(colDynamic, colIdMap, jobLevelList, jobLevelScmList, stdPropOfOneRow));
        // 职等校验  start

        errMsgs.addAll(validateJobGrade(colDynamic, colIdMap, jobGradeList, jobGradeScmList, stdPropOfOneRow));

        return errMsgs;
    }

    /**
     * Checks that all typed job levels belong to one of the typed job-level schemes, and on
     * success narrows the row's job-level ids to that scheme. Example: level "L1" matches ids 11
     * (scheme A) and 12 (scheme B) and scheme cell is "A", so possible schemes are {A}, L1 matches
     * id 11, and the row stores [11] instead of [11, 12].
     */
    private List<String> validateJobLevel(Map<String, Map<String, List<DynamicObject>>> colDynamic, Map<Integer, String> colIdMap, List<String> jobLevelList,
                                          List<String> jobLevelScmList, HashMap<Long, List<Long>> stdPropOfOneRow) {
        List<String> errMsgs = new ArrayList<>(2);
        // 有职级
        if (!jobLevelList.isEmpty()) {


            // The job-level column key is found by scanning header keys for the job-level config
            // id; the first matching column wins.
            String jobLevelKey = "";

            for (Map.Entry<Integer, String> colIdEntry : colIdMap.entrySet()) {
                String value = colIdEntry.getValue();
                if (!value.startsWith("dgdf")) {
                    continue;
                }
                DynamicFieldIdGenerationParamForTabular generationParam = DynamicFieldIdGenerationParamForTabular.parseFrom(value);
                if (HBJM_JOBLEVELHR_CFGID.equals(generationParam.getIdentityId())) {
                    jobLevelKey = value;
                    break;
                }
            }

            // 职级基础数据
            Map<String, List<DynamicObject>> jobLevelAllObjMap = colDynamic.get(jobLevelKey);

            // 职级方案基础数据
            Map<String, List<DynamicObject>> jobLevelAllScmObjMap = colDynamic.get("hbjm_joblevelscmhr&mulbasedatafield&1");

            // 当前行的职级基础数据
            Map<String, List<DynamicObject>> jobLevelCurRowObjMap = jobLevelList.stream()
                    .collect(Collectors.toMap(jobLevelName -> jobLevelName, jobLevelAllObjMap::get, (oldValue, newValue) -> newValue, () -> Maps.newHashMapWithExpectedSize(jobLevelList.size())));

            // 当前行的职级方案基础数据
            Map<String, List<DynamicObject>> jobLevelCurRowScmObjMap = jobLevelScmList.stream()
                    .collect(Collectors.toMap(jobLevelScmName -> jobLevelScmName, jobLevelAllScmObjMap::get, (oldValue, newValue) -> newValue, () -> Maps.newHashMapWithExpectedSize(jobLevelScmList.size())));

            // 职级和方案ID 对应关系
            Map<Long, Long> levelAndScmIdMap = new HashMap<>(16);
            // Maps each typed scheme's record id back to the text typed for it, so error messages
            // can quote the user's own scheme name.
            Map<Long, String> scmIds = new HashMap<>(16);

            for (Map.Entry<String, List<DynamicObject>> jobLevelCurRowObjEntry : jobLevelCurRowObjMap.entrySet()) {
                List<DynamicObject> jobLevelDyObjs = jobLevelCurRowObjEntry.getValue();
                jobLevelDyObjs.forEach(obj -> {
                    // Records each matching job-level record's own scheme id, read through the
                    // joblevelscm reference.
                    levelAndScmIdMap.put(obj.getLong("id"), obj.getLong("joblevelscm.id"));
                });
            }

            for (Map.Entry<String, List<DynamicObject>> jobLevelCurRowScmObjEntry : jobLevelCurRowScmObjMap.entrySet()) {
                List<DynamicObject> jobLevelScmDyObjs = jobLevelCurRowScmObjEntry.getValue();
                jobLevelScmDyObjs.forEach(obj -> {
                    scmIds.put(obj.getLong("id"), jobLevelCurRowScmObjEntry.getKey());
                });
            }

            // 可能的职级方案
            Set<Long> possibleScmIds = new HashSet<>(16);

            // Candidate schemes are those that both own at least one typed level record and were
            // typed in the scheme cell.
            for (Long scmId : levelAndScmIdMap.values()) {
                if (scmIds.containsKey(scmId)) {
                    possibleScmIds.add(scmId);
                }
            }

            // No overlap: a single message lists every typed scheme with every typed level. When
            // no scheme was typed, getTips returns an empty string, and the row's visible message
            // comes from the required-scheme check in dataImport.
            if (possibleScmIds.isEmpty()) {
                // 有分录 无职级方案 直接报错
                errMsgs.add(getTips(jobLevelScmList, jobLevelList, true));
                return errMsgs;
            }
            // 找到 匹配的职级方案
            // key 职级方案名
            // value 有效职级id
            Map<String, List<Long>> finaleMatchedLevel = new HashMap<>(16);
            Map<String, List<String>> notMatchedLevelTips = new HashMap<>(16);
            Long matchedScmId = 0L;

            // Candidates come from a HashSet, so when several schemes contain every typed level,
            // which one is chosen follows set iteration order, not input order.
            for (Long possibleScmId : possibleScmIds) {
                Map<String, List<Long>> matchedLevel = new HashMap<>(16);
                boolean isAllMatch = true;
                for (Map.Entry<String, List<DynamicObject>> jobLevelCurRowObjEntry : jobLevelCurRowObjMap.entrySet()) {
                    List<DynamicObject> jobLevelDyObjs = jobLevelCurRowObjEntry.getValue();
                    List<Long> matchedLevelIds = new ArrayList<>(10);
                    for (DynamicObject jobLevelDyObj : jobLevelDyObjs) {
                        if (possibleScmId == jobLevelDyObj.getLong("joblevelscm.id")) {
                            matchedLevelIds.add(jobLevelDyObj.getLong("id"));
                        }
                    }
                    // A level name with no record in this candidate scheme rules the scheme out,
                    // and the name is remembered under the scheme's typed text for the error
                    // message.
                    if (matchedLevelIds.isEmpty()) {
                        isAllMatch = false;
                        final List<String> notMatchLevs = notMatchedLevelTips.computeIfAbsent(scmIds.get(possibleScmId), lev -> new ArrayList<>(10));
                        notMatchLevs.add(jobLevelCurRowObjEntry.getKey());
                    } else {
                        matchedLevel.put(jobLevelCurRowObjEntry.getKey(), matchedLevelIds);
                    }
                }
                // The first candidate that covers every typed level is taken, and the remaining
                // candidates are not examined.
                if (isAllMatch) {
                    finaleMatchedLevel = matchedLevel;
                    matchedScmId = possibleScmId;
                    break;
                }
            }
            // An empty result means no candidate covered every level; one message is built per
            // scheme that was tried, listing the levels it lacks.
            if (finaleMatchedLevel.isEmpty()) {
                // 没有可匹配的方案
                for (Map.Entry<String, List<String>> scmLevelEntry : notMatchedLevelTips.entrySet()) {
                    errMsgs.add(getTips(Collections.singletonList(scmLevelEntry.getKey()), scmLevelEntry.getValue(), true));
                }
                return errMsgs;
            }

            ArrayList<Long> levelIds = Lists.newArrayListWithExpectedSize(finaleMatchedLevel.size());
            finaleMatchedLevel.values().forEach(levelIds::addAll);
            // Overwrites the ids stored by fetchPkIds under the job-level config id, so constraint
            // validation sees only levels of the matched scheme.
            stdPropOfOneRow.put(HBJM_JOBLEVELHR_CFGID, levelIds);

            return errMsgs;
        }
        return errMsgs;

    }

    /**
     * Builds one message per scheme name, each listing all given job names joined with a
     * full-width comma; the job-grade wording is used when isJobLevel is false.
     */
    private String getTips(List<String> jobScms, List<String> jobs, boolean isJobLevel) {
        StringBuilder sb = new StringBuilder();
        String jobLevel = conversionFormat(jobs, "，");
        String levelTips = ResManager.loadKDString("职级不属于职级方案：“{0}”未包含职级：“{1}”，请调整。", "ContrastSetGridImportEdit_19", SWC_HCDM_FORMPLUGIN);
        if (!isJobLevel) {
             levelTips = ResManager.loadKDString("职等不属于职等方案：“{0}”未包含职等：“{1}”，请调整。", "ContrastSetGridImportEdit_20", SWC_HCDM_FORMPLUGIN);
        }
        for (String jobScm : jobScms) {
            sb.append(MessageFormat.format(levelTips, jobScm, jobLevel));
        }
        return sb.toString();
    }

    /**
     * Same algorithm as validateJobLevel but for job grades: it finds the job-grade column by its
     * config id, reads each record's jobgradescm id, uses the grade-scheme column, and stores the
     * narrowed ids under the job-grade config id; the parameters named for levels carry the grade
     * lists here.
     */
    private List<String> validateJobGrade(Map<String, Map<String, List<DynamicObject>>> colDynamic, Map<Integer, String> colIdMap, List<String> jobLevelList,
                                          List<String> jobLevelScmList, HashMap<Long, List<Long>> stdPropOfOneRow) {
        List<String> errMsgs = new ArrayList<>(2);
        // 有职等
        if (!jobLevelList.isEmpty()) {


            // Holds the job-grade column key; the first header column whose identity id is the
            // job-grade config id is used.
            String jobLevelKey = "";

            for (Map.Entry<Integer, String> colIdEntry : colIdMap.entrySet()) {
                String value = colIdEntry.getValue();
                if (!value.startsWith("dgdf")) {
                    continue;
                }
                DynamicFieldIdGenerationParamForTabular generationParam = DynamicFieldIdGenerationParamForTabular.parseFrom(value);
                if (HBJM_JOBGRADEHR_CFGID.equals(generationParam.getIdentityId())) {
                    jobLevelKey = value;
                    break;
                }
            }

            // 职等基础数据
            Map<String, List<DynamicObject>> jobLevelAllObjMap = colDynamic.get(jobLevelKey);

            // 职等方案基础数据
            Map<String, List<DynamicObject>> jobLevelAllScmObjMap = colDynamic.get("hbjm_jobgradescmhr&mulbasedatafield&1");

            // 当前行的职等基础数据
            Map<String, List<DynamicObject>> jobLevelCurRowObjMap = jobLevelList.stream()
                    .collect(Collectors.toMap(jobLevelName -> jobLevelName, jobLevelAllObjMap::get, (oldValue, newValue) -> newValue, () -> Maps.newHashMapWithExpectedSize(jobLevelList.size())));

            // 当前行的职等方案基础数据
            Map<String, List<DynamicObject>> jobLevelCurRowScmObjMap = jobLevelScmList.stream()
                    .collect(Collectors.toMap(jobLevelScmName -> jobLevelScmName, jobLevelAllScmObjMap::get, (oldValue, newValue) -> newValue, () -> Maps.newHashMapWithExpectedSize(jobLevelScmList.size())));

            // 职等和方案ID 对应关系
            Map<Long, Long> levelAndScmIdMap = new HashMap<>(16);
            Map<Long, String> scmIds = new HashMap<>(16);

            for (Map.Entry<String, List<DynamicObject>> jobLevelCurRowObjEntry : jobLevelCurRowObjMap.entrySet()) {
                List<DynamicObject> jobLevelDyObjs = jobLevelCurRowObjEntry.getValue();
                jobLevelDyObjs.forEach(obj -> {
                    // Pairs each typed grade record id with the id of the job-grade scheme it
                    // belongs to.
                    levelAndScmIdMap.put(obj.getLong("id"), obj.getLong("jobgradescm.id"));
                });
            }

            for (Map.Entry<String, List<DynamicObject>> jobLevelCurRowScmObjEntry : jobLevelCurRowScmObjMap.entrySet()) {
                List<DynamicObject> jobLevelScmDyObjs = jobLevelCurRowScmObjEntry.getValue();
                jobLevelScmDyObjs.forEach(obj -> {
                    scmIds.put(obj.getLong("id"), jobLevelCurRowScmObjEntry.getKey());
                });
            }

            // 可能的职等方案
            Set<Long> possibleScmIds = new HashSet<>(16);

            for (Long scmId : levelAndScmIdMap.values()) {
                // Only schemes that were also typed in the row's grade-scheme column can be
                // candidates.
                if (scmIds.containsKey(scmId)) {
                    possibleScmIds.add(scmId);
                }
            }

            // No typed grade-scheme owns any typed grade, so a single message covers all of them.
            if (possibleScmIds.isEmpty()) {
                // 有分录 无职等方案 直接报错
                errMsgs.add(getTips(jobLevelScmList, jobLevelList, false));
                return errMsgs;
            }
            // 找到 匹配的职等方案
            // key 职等方案名
            // value 有效职等id
            Map<String, List<Long>> finaleMatchedLevel = new HashMap<>(16);
            Map<String, List<String>> notMatchedLevelTips = new HashMap<>(16);
            Long matchedScmId = 0L;

            for (Long possibleScmId : possibleScmIds) {
                Map<String, List<Long>> matchedLevel = new HashMap<>(16);
                boolean isAllMatch = true;
                for (Map.Entry<String, List<DynamicObject>> jobLevelCurRowObjEntry : jobLevelCurRowObjMap.entrySet()) {
                    List<DynamicObject> jobLevelDyObjs = jobLevelCurRowObjEntry.getValue();
                    List<Long> matchedLevelIds = new ArrayList<>(10);
                    for (DynamicObject jobLevelDyObj : jobLevelDyObjs) {
                        // Collects the records of this grade name that belong to the candidate
                        // scheme; none means the candidate is ruled out.
                        if (possibleScmId == jobLevelDyObj.getLong("jobgradescm.id")) {
                            matchedLevelIds.add(jobLevelDyObj.getLong("id"));
                        }
                    }
                    if (matchedLevelIds.isEmpty()) {
                        isAllMatch = false;
                        final List<String> notMatchLevs = notMatchedLevelTips.computeIfAbsent(scmIds.get(possibleScmId), lev -> new ArrayList<>(10));
                        notMatchLevs.add(jobLevelCurRowObjEntry.getKey());
                    } else {
                        matchedLevel.put(jobLevelCurRowObjEntry.getKey(), matchedLevelIds);
                    }
                }
                // Stops at the first candidate scheme that contains every typed grade.
                if (isAllMatch) {
                    finaleMatchedLevel = matchedLevel;
                    matchedScmId = possibleScmId;
                    break;
                }
            }
            if (finaleMatchedLevel.isEmpty()) {
                // 没有可匹配的方案
                for (Map.Entry<String, List<String>> scmLevelEntry : notMatchedLevelTips.entrySet()) {
                    errMsgs.add(getTips(Collections.singletonList(scmLevelEntry.getKey()), scmLevelEntry.getValue(), false));
                }
                return errMsgs;
            }

            ArrayList<Long> levelIds = Lists.newArrayListWithExpectedSize(finaleMatchedLevel.size());
            finaleMatchedLevel.values().forEach(levelIds::addAll);
            // Replaces the job-grade ids with those of the matched scheme only.
            stdPropOfOneRow.put(HBJM_JOBGRADEHR_CFGID, levelIds);

            return errMsgs;
        }
        return errMsgs;
    }

    /**
     * 检测未填入的
     *
     * @param beginGradeStr
     * @param beginRankStr
     * @param endGradeStr
     * @param endRankStr
     * @param useSalaryRank
     * @return
     */
    private List<String> checkNotInputFieldName(String beginGradeStr, String beginRankStr, String endGradeStr, String endRankStr, boolean useSalaryRank, Map<String, LocaleString> gradeRankKeyNameMap) {
        // Returns localized captions of the missing ends in begin-grade, begin-rank, end-grade,
        // end-rank order. With ranks in use and only begin grade filled, the result holds captions
        // for begin rank, end grade and end rank.
        ArrayList<String> fieldNames = Lists.newArrayList();
        // Rank ends are required only when the standard uses salary ranks, matching the columns
        // createEntryColumnList emits.
        if (useSalaryRank) {

            if (StringUtils.isEmpty(beginGradeStr)) {
                fieldNames.add(gradeRankKeyNameMap.get("dgff_begaingrade").getLocaleValue());
            }
            if (StringUtils.isEmpty(beginRankStr)) {
                fieldNames.add(gradeRankKeyNameMap.get("dgff_begainrank").getLocaleValue());
            }
            if (StringUtils.isEmpty(endGradeStr)) {
                fieldNames.add(gradeRankKeyNameMap.get("dgff_endgrade").getLocaleValue());
            }
            if (StringUtils.isEmpty(endRankStr)) {
                fieldNames.add(gradeRankKeyNameMap.get("dgff_endrank").getLocaleValue());
            }


        } else {
            if (StringUtils.isEmpty(beginGradeStr)) {
                fieldNames.add(gradeRankKeyNameMap.get("dgff_begaingrade").getLocaleValue());
            }
            if (StringUtils.isEmpty(endGradeStr)) {
                fieldNames.add(gradeRankKeyNameMap.get("dgff_endgrade").getLocaleValue());
            }
        }

        return fieldNames;

    }


    /**
     * Scene "downloadTemplate" lets extension plugins narrow the rows listed in reference sheets.
     */
    public Map<Long, List<QFilter>> getQFilterWithExtForDownloadTpl(List<ContrastPropConfigEntity> propConfigEntities) {
        return getQFilterWithExtForContrastProp(propConfigEntities, "downloadTemplate");
    }

    /**
     * Scene "importValidate" lets extension plugins narrow which base data an import may match.
     */
    public Map<Long, List<QFilter>> getQFilterWithExtForImportValidate(List<ContrastPropConfigEntity> propConfigEntities) {
        return getQFilterWithExtForContrastProp(propConfigEntities, "importValidate");
    }

    /**
     * 对照属性通用事件插件  获取筛选条件
     *
     * @param propConfigEntities
     * @param scene              使用场景  downloadTemplate-下载模板时 筛选  importValidate-导入校验时使用
     * @return
     */
    private Map<Long, List<QFilter>> getQFilterWithExtForContrastProp(List<ContrastPropConfigEntity> propConfigEntities, String scene) {
        // The proxy pairs the built-in HcdmContrastPropPlugin with plugins registered under this
        // extension point id, and every one of them receives the same event object.
        HRPluginProxy<IHcdmContrastPropExtPlugin> pluginProxy = HRPlugInProxyFactory.create(new HcdmContrastPropPlugin(),
                IHcdmContrastPropExtPlugin.class, "kd.sdk.swc.hcdm.business.extpoint.salarystd.IHcdmContrastPropExtPlugin#onGetCustomerQFilter", null);
        OnGetCustomerQFilterEvent event = new OnGetCustomerQFilterEvent(this.getView().getParentView());
        event.setPropCfgList(propConfigEntities);
        event.setScene(scene);
        // Plugins add their filters to the event, keyed by contrast property config id, and the
        // method returns whatever map the event holds after the call.
        pluginProxy.callAfter(plugin -> {
            plugin.onGetCustomerQFilter(event);
            return null;
        });
        log.info("onGetCustomerQFilterEvent");
        return event.getCustomerQFilter();
    }

    /**
     * Builds the range text used in the not-found message; ends are concatenated as typed, with
     * "~" between start and end.
     */
    private String generateGradeRankStr(String beginGradeStr, String beginRankStr, String endGradeStr, String endRankStr, boolean useSalaryRank) {
        String sep = "~";
        if (useSalaryRank) {
            return beginGradeStr + beginRankStr + sep + endGradeStr + endRankStr;

        } else {

            return beginGradeStr + sep + endGradeStr;
        }
    }


    /**
     * 监听窗口关闭回调事件
     *
     * @param closedCallBackEvent 事件参数对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // After the import window closes with this action id, the view is refreshed so the rows
        // written by dataImport become visible.
        if (SWCStringUtils.equals(closedCallBackEvent.getActionId(), "ImportStartCloseCallBack")) {
            getView().updateView();
        }
    }

    /**
     * No post-import step is needed because dataImport already writes accepted rows to the grid
     * and the model.
     */
    @Override
    public void afterImport(DataImportEvent evt) {

    }

    @Override
    public void beforeDownLoadTemplate(DownLoadTemplateEvent evt) {
        // Adds reference sheets to the template workbook; the standard data comes from the cache
        // keyed by the parent page id, and when nothing is cached the template keeps only its main
        // sheet.
        SXSSFWorkbook wb = evt.getWb();
        SalaryStandardEntryData stdData =
                SalaryStandardCacheHelper.getEntryData(getView().getFormShowParameter().getParentPageId());
        if (stdData == null) {
            return;
        }
        // 给工作簿增加下载文件模板
        this.createConstrastSheet(wb, stdData.getContrastPropEntities());
        // 创建薪等薪档映射信息
        this.createGradeRankSheet(wb, stdData);
    }

    /**
     * Narrowband without ranks exports a grade-only sheet; broadband or rank-enabled standards
     * export grade/rank pairs, using the same condition as createEntryColumnList.
     */
    private void createGradeRankSheet(SXSSFWorkbook wb, SalaryStandardEntryData stdData) {
        SalaryStandardBaseEntity stdBaseEntity = stdData.getStdBaseEntity();
        SalaryStandardTypeEnum type = stdBaseEntity.getType();
        boolean useSalaryRank = stdBaseEntity.isUseSalaryRank();
        if (SalaryStandardTypeEnum.BROADBAND != type && !useSalaryRank) { // 窄带
            String sheetName = SalaryStandardConstants.FORM_STATIC_GRADE_FIELD_NAME();
            prapareExportGrade(wb, stdData, SalaryStandardImportHelper.getPropertiesMap(sheetName, gradePropertyName, new String[]{SalaryStandardConstants.FORM_STATIC_GRADE_FIELD_NAME()}));
        } else {
            String sheetName = SalaryStandardConstants.FORM_STATIC_GRADE_RANK_FIELD_NAME();
            prapareExportGradeRank(wb, stdData, SalaryStandardImportHelper.getPropertiesMap(sheetName, gradeRankPropertyName, new String[]{SalaryStandardConstants.FORM_STATIC_GRADE_FIELD_NAME(), SalaryStandardConstants.FORM_STATIC_RANK_FIELD_NAME()}));
        }
    }

    /**
     * 获取薪等映射
     *
     * @param wb
     * @param stdData
     * @param propertiesMap
     */
    private void prapareExportGrade(SXSSFWorkbook wb, SalaryStandardEntryData stdData, Map<String, Object> propertiesMap) {
        // Sheet name and header captions come from the properties map built by
        // SalaryStandardImportHelper.getPropertiesMap.
        SXSSFSheet sheet = wb.createSheet((String) propertiesMap.get("sheetName"));
        sheet.trackAllColumnsForAutoSizing();
        List<String> alias = (List<String>) propertiesMap.get("alias");
        createTitle(wb, sheet, alias);
        List<SalaryGradeEntity> gradeEntities = stdData.getGradeEntities();
        // Grades are sorted in place before export, so the sheet lists them in the helper's order
        // rather than storage order.
        GradeRankHelper.sortGradeList(gradeEntities, 1);
        List<String[]> datas = new ArrayList<>(gradeEntities.size());
        for (SalaryGradeEntity gradeEntity : gradeEntities) {
            String gradeName = gradeEntity.getGradeName();
            datas.add(new String[]{gradeName});
        }
        // Data rows start below the title row that createTitle wrote at row 0.
        createDataRows(wb, sheet, datas);
    }

    private void prapareExportGradeRank(SXSSFWorkbook wb, SalaryStandardEntryData stdData, Map<String, Object> propertiesMap) {
        SXSSFSheet sheet = wb.createSheet((String) propertiesMap.get("sheetName"));
        sheet.trackAllColumnsForAutoSizing();
        List<String> alias = (List<String>) propertiesMap.get("alias");
        createTitle(wb, sheet, alias);
        List<SalaryGradeEntity> gradeEntities = stdData.getGradeEntities();
        List<SalaryRankEntity> rankEntities = stdData.getRankEntities();
        // Only ranks labelled STANDARD are exported, ordered by rank index, so grade/rank rows
        // list only those ranks.
        List<SalaryRankEntity> sortedRankEntities = rankEntities.stream().
                    filter(rankEntity -> SalaryRankLabelEnum.STANDARD.equals(rankEntity.getRankLabel())).
                    sorted(Comparator.comparingInt(SalaryRankEntity::getRankIndex)).
                    collect(Collectors.toList());
        // Builds the grade/rank keys from all grades and the filtered ranks, then sorts them; each
        // key becomes one row holding the grade name and the rank name.
        List<GradeRankKey> allGradeRankKeyList = GradeRankHelper.getAllGradeRankKeyList(gradeEntities, sortedRankEntities);
        GradeRankHelper.sortGradeRankKeyList(allGradeRankKeyList, 1, 1);
        List<String[]> datas = new ArrayList<>(allGradeRankKeyList.size());
        for (int i = 0; i < allGradeRankKeyList.size(); i++ ) {
            GradeRankKey gradeRankKey = allGradeRankKeyList.get(i);
            String gradeName = gradeRankKey.getGradeEntity().getGradeName();
            String rankName = gradeRankKey.getRankEntity().getRankName();
            datas.add(new String[]{gradeName, rankName});
        }
        createDataRows(wb, sheet, datas);
    }

    private void createConstrastSheet(SXSSFWorkbook wb, List<ContrastPropEntity> contrastPropEntities) {
        // The parent's data entity supplies the applied range and country that the constraint
        // filter needs for each reference sheet.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getParentView().getModel();

        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection appliedRangeColl = dataEntity.getDynamicObjectCollection("appliedrange");
        DynamicObject country = (DynamicObject) model.getValue("country");
        Long countryId = null;
        // Without a country value the country id stays null and is passed on as null to the
        // constraint calculation.
        if (country != null) {
            countryId = country.getLong("id");
        }
        List<AppliedRangeEntity> applyRangeData = EntityConverter.dynamicObjToAppliedRangeEntity(
                appliedRangeColl, dataEntity.getLong("id")
        );

        List<ContrastPropConfigEntity> propCfgIds = contrastPropEntities.stream()
                .map(ContrastPropEntity::getPropConfigEntity).collect(Collectors.toList());
        // Extension filters are fetched once for all properties and then picked per property by
        // its config id.
        Map<Long, List<QFilter>> qFilterWithExtForDownloadTpl = getQFilterWithExtForDownloadTpl(propCfgIds);
        for (ContrastPropEntity contrastPropEntity : contrastPropEntities) {   //循环每个导入的对照属性
            String propName = contrastPropEntity.getPropConfigEntity().getName();  //对照属性的字段名称
            String entityName = contrastPropEntity.getPropConfigEntity().getObjectTypeIId();  //对照属性的实体标识
            String queryFields = contrastPropEntity.getPropConfigEntity().getQueryFields();   //查询字段
            // Job-level and job-grade sheets get their scheme number and name as leading columns,
            // so users can see which scheme each level or grade belongs to; addSheet fills these
            // dotted fields separately.
            if (HBJM_JOBLEVELHR_CFGID.equals(contrastPropEntity.getPropConfigId())) {
                // 职级 特殊处理职级方案 额外增加两个字段
                queryFields = "joblevelscm.number,joblevelscm.name," + queryFields;
            } else if (HBJM_JOBGRADEHR_CFGID.equals(contrastPropEntity.getPropConfigId())){
                queryFields = "jobgradescm.number,jobgradescm.name," + queryFields;
            }
            this.prepareExport(wb, entityName,
                    SalaryStandardImportHelper.getPropertiesMap(entityName, propName, queryFields),
                    contrastPropEntity, applyRangeData, qFilterWithExtForDownloadTpl.get(contrastPropEntity.getPropConfigId()), countryId);
        }
    }

    /**
     * 导出
     *
     * @param wb             工作簿
     * @param entityName     实体标识
     * @param propertiesMap  对照属性信息
     * @param applyRangeData 标准表适用范围
     */
    private void prepareExport(SXSSFWorkbook wb, String entityName, Map<String,
            Object> propertiesMap, ContrastPropEntity contrastPropEntity, List<AppliedRangeEntity> applyRangeData, List<QFilter> customQFilters, Long countryId) {
        // Filters combine extension filters with the constraint filter; with neither, every row of
        // the entity is listed.
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(3);

        // 自定义筛选条件
        if (CollectionUtils.isNotEmpty(customQFilters)) {
            qFilters.addAll(customQFilters);
        }

        List<String> propertyList = (List<String>) propertiesMap.get("property");
        // Field names are joined with commas into the select list for the query.
        String selectProperties = conversionFormat(propertyList, ",");

        // 查询约束
        QFilter calcConstraintQFilter = getCalcConstraintQFilter(contrastPropEntity, applyRangeData, countryId);
        if (calcConstraintQFilter != null) {
            // 在计算属性基础上过滤
            log.info("实体标识：{} ；调用计算对照属性级联接口返回QFilter : {}", entityName, calcConstraintQFilter);
            qFilters.add(calcConstraintQFilter);
        }
        Date begin = TimeServiceHelper.now();

        // Fetches every matching record of the property's entity in one query, and each record
        // becomes one sheet row.
        DynamicObject[] dynamicObjects =
                new SWCDataServiceHelper(entityName).query(selectProperties, qFilters.toArray(new QFilter[0]));
        addSheet(wb, entityName, propertiesMap, propertyList, begin, dynamicObjects);
    }

    private void addSheet(SXSSFWorkbook wb, String entityName, Map<String, Object> propertiesMap,
                          List<String> propertyList, Date begin, DynamicObject[] dynamicObjects) {
        // The alias list gives header captions in the same order as propertyList, so column i
        // shows property i.
        List<String> alias = (List<String>) propertiesMap.get("alias");
        Date end = TimeServiceHelper.now();
        log.info("query entity {} cost {} ms , rowcount is {}", entityName, (end.getTime() - begin.getTime()),
                dynamicObjects.length);

        SXSSFSheet sheet = wb.createSheet((String) propertiesMap.get("sheetName"));
        sheet.trackAllColumnsForAutoSizing();
        createTitle(wb, sheet, alias);
        // Each row gets a blank array sized to the property count, so cells can be filled column
        // by column below.
        List<String[]> datas = new ArrayList<>(dynamicObjects.length);
        int propSize = propertyList.size();
        for (int i = 0; i < dynamicObjects.length; i++) {
            datas.add(new String[propSize]);
        }
        if (dynamicObjects.length > 0) {
            // Turns a property value into cell text by property type: booleans become localized
            // yes/no, base data its display value, multi base data the display values joined with
            // ';' (the separator dataImport splits on), multilingual text its toString, and
            // anything else a String cast.
            BiFunction<IDataEntityProperty, DynamicObject, String> valueProviderFun = (property, dynamicObject) -> {
                String val = "";
                if (property instanceof BooleanProp) { // boolean  是/否
                    val = Boolean.TRUE.equals(property.getValue(dynamicObject)) ? ResManager.loadKDString("是",
                            "ContrastSetGridImportEdit_9", SWC_HCDM_FORMPLUGIN) : ResManager.loadKDString("否",
                            "ContrastSetGridImportEdit_10",
                            SWC_HCDM_FORMPLUGIN);
                } else if (property instanceof BasedataProp) { // 基础资料类型
                    DynamicObject dy = (DynamicObject) property.getValue(dynamicObject);
                    val = ((BasedataProp) property).getDisplayValue(dy);
                } else if (property instanceof MulBasedataProp) {

                    // 多基础资料类型(关联基础资料字段)
                    DynamicObjectCollection value = (DynamicObjectCollection) property.getValue(dynamicObject);

                    BasedataProp refBaseProp = (BasedataProp) ((MulBasedataProp) property).getRefBaseProp();
                    List<String> valStrs = new ArrayList<>(value.size());
                    for (int valIndex = 0; valIndex < value.size(); valIndex++) {

                        DynamicObject baseDataObj =
                                ((DynamicObject) value.get(valIndex)).getDynamicObject(refBaseProp);
                        String displayValue = refBaseProp.getDisplayValue(baseDataObj);
                        valStrs.add(valIndex, displayValue);
                    }

                    val = String.join(";", valStrs);
                } else if (property instanceof MuliLangTextProp) { // 多语言
                    val = property.getValue(dynamicObject).toString();
                } else {
                    val = (String) property.getValue(dynamicObject); // 字符串类型
                }
                return val;
            };
            // Property metadata is read from the first record's type, since every record comes
            // from one query on one entity.
            DataEntityPropertyCollection properties = dynamicObjects[0].getDataEntityType().getProperties();
            for (int i = 0; i < propertyList.size(); i++) {
                String field = propertyList.get(i);
                IDataEntityProperty prop = properties.get(field);
                for (int j = 0; j < dynamicObjects.length; j++) {
                    // A null property means the field is not a direct property, such as the dotted
                    // scheme fields; those are read by path, and other unresolved fields stay
                    // empty.
                    if (prop != null) { // 排除特殊处理的职级字段 职级方案
                        datas.get(j)[i] = valueProviderFun.apply(prop, dynamicObjects[j]);
                    } else {
                        // 特殊处理职级和职级方案
                        if (SWCStringUtils.equals(entityName, HBJM_JOBLEVELHR)) {
                            if ("joblevelscm.number".equals(field)) {
                                datas.get(j)[i] = dynamicObjects[j].getString("joblevelscm.number");
                            } else if ("joblevelscm.name".equals(field)) {
                                datas.get(j)[i] = dynamicObjects[j].getString("joblevelscm.name");
                            }
                        } else if (SWCStringUtils.equals(entityName, HBJM_JOBGRADEHR)) {
                            if ("jobgradescm.number".equals(field)) {
                                datas.get(j)[i] = dynamicObjects[j].getString("jobgradescm.number");
                            } else if ("jobgradescm.name".equals(field)) {
                                datas.get(j)[i] = dynamicObjects[j].getString("jobgradescm.name");
                            }
                        }
                    }
                }
            }
        }
        // Time spent writing rows is logged separately from the query time logged above.
        long beginTime = System.currentTimeMillis();
        createDataRows(wb, sheet, datas);
        long cost = System.currentTimeMillis() - beginTime;
        log.info("create sheet entity is {}, costtime {} ms , rowcount is {}", entityName, cost,
                dynamicObjects.length);
    }

    @Override
    public void loadCustomEntryMetas(LoadCustomEntryMetasEvent evt) {
        // 获取实体分录列信息(包括列key、显示内容等)
        EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(this.getView(), "entryentity");
        // The column layout must match onValidateTemplate's, or downloaded templates would fail
        // validation; when no cached standard data exists the event is left unchanged.
        SalaryStandardEntryData stdData =
                SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter().getParentPageId());
        if (stdData == null) {
            return;
        }
        List<EntryColumnContainer> splitEntryColumns =
                this.createEntryColumnList(stdData.getStdBaseEntity().getType(),
                        stdData.getStdBaseEntity().isUseSalaryRank());
        // 合并列加入分录
        List<EntryColumnContainer> replacedList = this.replaceEntryColumnContainer(wrapper.getContainers(),
                splitEntryColumns);
        // 增加明细
        List<EntryColumnContainer> entryColumnContainers = this.addEntryColumnContainer(replacedList);
        // The wrapper's containers are replaced by the rebuilt list, which becomes the main
        // template sheet's columns.
        wrapper.setContainers(entryColumnContainers);
        evt.setEntryColumnWrapper(wrapper);
    }

    public List<EntryColumnContainer> replaceEntryColumnContainer(List<EntryColumnContainer> containers,
                                                                  List<EntryColumnContainer> splitEntryColumns) {
        // The combined grade/rank column is replaced in place by the split columns, keeping their
        // position: [A, grade_rank, B] becomes [A, begin grade, begin rank, end grade, end rank,
        // B] when ranks apply.
        String gradeRankKey =
                new DynamicCommonFieldIdGenerationParam("dgff", "grade_rank").generateKey();
        List<EntryColumnContainer> resultList = new ArrayList<>(10);
        for (EntryColumnContainer container : containers) {
            if (container.getKey().equals(gradeRankKey)) {
                resultList.addAll(splitEntryColumns);
            } else {
                resultList.add(container);
            }
        }
        return resultList;
    }

    public List<EntryColumnContainer> addEntryColumnContainer(List<EntryColumnContainer> containers) {
        // For each dynamic column it inserts the scheme column before the job-level or job-grade
        // column and appends a number or name suffix to the header; dataImport relies on the
        // scheme column sitting directly before its job column.
        List<EntryColumnContainer> resultList = new ArrayList<>(containers.size());
        String numberCaption = ResManager.loadKDString("编码", "ContrastSetGridImportEdit_21", SWC_HCDM_FORMPLUGIN);
        String nameCaption = ResManager.loadKDString("名称", "ContrastSetGridImportEdit_22", SWC_HCDM_FORMPLUGIN);
        for (EntryColumnContainer container : containers) {
            String key = container.getKey();
            if (key.startsWith("dgdf")) {
                DynamicFieldIdGenerationParamForTabular generationParam = DynamicFieldIdGenerationParamForTabular.parseFrom(key);
                if (HBJM_JOBLEVELHR_CFGID.equals(generationParam.getIdentityId())) {

                    EntryColumnContainer jobLevelScm = new EntryColumnContainer();
                    // The scheme column's header is the scheme entity's display name plus the
                    // localized name caption, since users type scheme names there.
                    MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(HBJM_JOBLEVELSCMHR);
                    // 职级方案名称
                    jobLevelScm.setKey("hbjm_joblevelscmhr&mulbasedatafield&1");
                    jobLevelScm.setHeader(new LocaleString(mainEntityType.getDisplayName().getLocaleValue() + "." + nameCaption));
                    jobLevelScm.setVisible(true);
                    jobLevelScm.setType(EntryColumnContainer.EntryColumnTypeEnum.ENTRY_FILED.getCode());
                    resultList.add(jobLevelScm);

                } else if (HBJM_JOBGRADEHR_CFGID.equals(generationParam.getIdentityId())){
                    EntryColumnContainer jobGradeScm = new EntryColumnContainer();
                    MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(HBJM_JOBGRADESCMHR);
                    // 职等方案名称
                    jobGradeScm.setKey("hbjm_jobgradescmhr&mulbasedatafield&1");
                    jobGradeScm.setHeader(new LocaleString(mainEntityType.getDisplayName().getLocaleValue() + "." + nameCaption));
                    jobGradeScm.setVisible(true);
                    jobGradeScm.setType(EntryColumnContainer.EntryColumnTypeEnum.ENTRY_FILED.getCode());
                    resultList.add(jobGradeScm);
                }
                // The header is changed on the existing container object, so its caption ends with
                // either the number or the name caption, telling users which value to type.
                if (templateDisplayNumber.contains(generationParam.getIdentityId())) {
                    container.setHeader(new LocaleString(container.getHeader().getLocaleValue() + "." + numberCaption));
                }
                else {
                    container.setHeader(new LocaleString(container.getHeader().getLocaleValue() + "." + nameCaption));
                }
            }
            resultList.add(container);
        }
        return resultList;
    }

    public List<EntryColumnContainer> createEntryColumnList(SalaryStandardTypeEnum type,
                                                            boolean useSalaryRank) {
        List<EntryColumnContainer> resultList = new ArrayList<>(10);
        // Broadband standards, and standards that use ranks, get four range columns; narrowband
        // without ranks gets only begin and end grade.
        if (SalaryStandardTypeEnum.BROADBAND == type || useSalaryRank) {
            // 宽带或启用薪档
            getEntryColumnContainers(resultList, generateGradeRankMap());
        } else { //  窄带 薪等
            getEntryColumnContainers(resultList, generateGradeMap());
        }
        return resultList;
    }

    private void getEntryColumnContainers(List<EntryColumnContainer> resultList, Map<String, LocaleString> gradeRankMap) {
        // Columns follow the map's insertion order, which is why both generator methods use
        // LinkedHashMap.
        for (Map.Entry<String, LocaleString> map : gradeRankMap.entrySet()) {
            EntryColumnContainer entryColumnContainer = new EntryColumnContainer();
            entryColumnContainer.setKey(map.getKey());
            entryColumnContainer.setHeader(map.getValue());
            entryColumnContainer.setVisible(true);
            entryColumnContainer.setType(EntryColumnContainer.EntryColumnTypeEnum.ENTRY_FILED.getCode());
            resultList.add(entryColumnContainer);
        }
    }

    private QFilter getEditControlFilter(String colId, Map<String, QFilter> qFilterMap) {
        QFilter qFilter = qFilterMap.get(colId);
        if (qFilter == null) {
            MulBasedataEdit control = (MulBasedataEdit) this.getView().getControl(colId);
            qFilter = control.getQFilter();
            qFilterMap.put(colId, qFilter);
        }
        return qFilter;
    }

    private void pushContrastData(List<ContrastRowDataEntity> contrastDataList, String operation) {
        if (CollectionUtils.isEmpty(contrastDataList)) {
            return;
        }
    }

    /**
     * Collects the ids of every record matching each token; tokens with no records add nothing,
     * and one name matching several records adds all their ids.
     */
    private ArrayList<Long> fetchPkIds(Map<String, List<DynamicObject>> dyMap, String[] value) {
        ArrayList<Long> list = Lists.newArrayListWithExpectedSize(value.length);
        for (String val : value) {
            List<DynamicObject> objArr = dyMap.get(val);
            if (CollectionUtils.isNotEmpty(objArr)) {
                list.addAll(objArr.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
            }
        }
        return list;
    }

    /**
     * 单元格对照属性存在校验，即在对照属性范围约束内
     *
     * @param value
     * @param stringListMap
     * @return
     */
    private ValidateResult verifyCellValueIsExist(String[] value, Map<String, List<DynamicObject>> stringListMap,
                                                  String colName) {
        // Adds one message per token that is not a key of the column's map, or per token when the
        // map is empty or null, naming the column caption and the token.
        ValidateResult result = new ValidateResult(ErrorLevel.Error);
        for (String val : value) {
            if (MapUtils.isEmpty(stringListMap) || !stringListMap.containsKey(val)) {
                String format = ResManager.loadKDString("“%1$s-%2$s”不存在或者不符合字段筛选条件,请调整。",
                        "ContrastSetGridImportEdit_11", SWC_HCDM_FORMPLUGIN);
                result.addErrorMsgs(Lists.newArrayList(String.format(format, colName, val)));
            }
        }
        return result;
    }

    /**
     * 获取首选打开的子表名称
     *
     * @return
     */
    private String getTemplateFirstName() {
        // This one localized title is used for the template caption, the model name and the first
        // sheet.
        return ResManager.loadKDString("薪酬标准表-对照属性", "ContrastSetGridImportEdit_0", SWC_HCDM_FORMPLUGIN);
    }

    /**
     * 获取对照属性进行常规(如必填项校验)
     *
     * @return ValidateResult
     */
    private ValidateResult validateMustInput() {
        // Validation runs on the entry data cached for the parent page, the same cache the
        // template download reads.
        SalaryStandardEntryData entryData =
                SalaryStandardCacheHelper.getEntryData(getView().getFormShowParameter().getParentPageId());
        // 组装上下文
        ValidateContext<SalaryStandardEntryData> validateContext = new ValidateContext<>(entryData);
        // 根据上下文获取相应的校验器树
        ValidatorTree validators = StdValidatorHelper.getMustValidatorTreeForContrast(validateContext);
        // 校验
        ValidatorAdapter adpter = ValidatorAdapter.build(validateContext, validators);
        adpter.validate();
        // 获取结果
        List<ValidateResult> results = adpter.getValidateContext().getResults();
        // Only the first result is returned, so the caller's check covers just the first validator
        // result in the list.
        return results.get(0);

    }

    /**
     * Joins with the given delimiter and no prefix or suffix; an empty list gives an empty string.
     */
    private String conversionFormat(List<String> properties, String delimiter) {
        StringJoiner sj = new StringJoiner(delimiter, "", "");
        for (String property : properties) {
            sj.add(property);
        }
        return sj.toString();
    }

    /**
     * 创建标题行
     *
     * @param wb
     * @param sheet
     * @param title
     */
    protected void createTitle(SXSSFWorkbook wb, SXSSFSheet sheet, List<String> title) {
        // Writes the captions into row 0 with a bold, bordered header style.
        CellStyle cellStyle = getAndSetXSSFCellStyleHeader(wb);
        int rownum = 0;
        SXSSFRow row = sheet.createRow(rownum);
        for (int j = 0; j < title.size(); j++) {
            // POI column width is in 1/256 of a character, so 256 * 24 sets each header column to
            // about 24 characters.
            sheet.setColumnWidth(j, 256 * 24);
            Cell cell = row.createCell(j);
            cell.setCellValue(title.get(j));
            cell.setCellStyle(cellStyle);
        }
    }

    /**
     * 设置标题栏样式
     *
     * @param wb
     * @return
     */
    protected CellStyle getAndSetXSSFCellStyleHeader(SXSSFWorkbook wb) {
        // Creates a new bold, centered style with thin borders on every call, so each sheet title
        // gets its own style object.
        CellStyle cellStyle = wb.createCellStyle();
        Font headerFont = wb.createFont();
        headerFont.setBold(true);
        cellStyle.setFont(headerFont);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        return cellStyle;
    }

    /**
     * Rows begin at index 1 under the title row; a null list writes nothing.
     */
    private void createDataRows(SXSSFWorkbook wb, SXSSFSheet sheet, List<String[]> datas) {
        if (datas != null) {
            int index = 1;
            CellStyle style = null;
            for (String[] data : datas) {
                SXSSFRow row = sheet.createRow(index);
                int cellIndex = 0;
                for (String rowdata : data) {
                    // One bordered style is created lazily on the first cell and then shared by
                    // all data cells of the sheet.
                    if (style == null) {
                        style = wb.createCellStyle();
                        setBorderStyle(style);
                    }
                    Cell cell = row.createCell((short) cellIndex);
                    cell.setCellValue(rowdata);
                    cell.setCellStyle(style);
                    cellIndex++;
                }
                index++;
            }
        }
    }

    /**
     * Thin borders on all four sides; used for data cells, while the header style sets its own
     * borders.
     */
    private void setBorderStyle(CellStyle cellStyle) {
        // 细边框
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
    }

    private Map<String,LocaleString> generateGradeRankMap() {
        // Insertion order is a contract: dataImport reads the keys by position 0 to 3, and
        // createEntryColumnList emits columns in this order; checkNotInputFieldName also looks
        // captions up by these keys.
        Map<String,LocaleString> gradeRankMap = new LinkedHashMap<>(4);
        gradeRankMap.put("dgff_begaingrade", ResManager.getLocaleString("开始薪等", "ContrastSetGridImportEdit_3", SWC_HCDM_FORMPLUGIN));
        gradeRankMap.put("dgff_begainrank", ResManager.getLocaleString("开始薪档", "ContrastSetGridImportEdit_4", SWC_HCDM_FORMPLUGIN));
        gradeRankMap.put("dgff_endgrade", ResManager.getLocaleString( "结束薪等", "ContrastSetGridImportEdit_5", SWC_HCDM_FORMPLUGIN));
        gradeRankMap.put("dgff_endrank", ResManager.getLocaleString("结束薪档", "ContrastSetGridImportEdit_6", SWC_HCDM_FORMPLUGIN));
        return gradeRankMap;
    }

    /**
     * 窄带的薪等
     * @return
     */
    private Map<String,LocaleString> generateGradeMap()
    {
        // The narrowband layout carries only begin and end grade, in that order, with the same
        // keys and captions as the grade entries of the four-column map.
        Map<String,LocaleString> gradeMap = new LinkedHashMap<>(4);
        gradeMap.put("dgff_begaingrade", ResManager.getLocaleString("开始薪等", "ContrastSetGridImportEdit_3", SWC_HCDM_FORMPLUGIN));
        gradeMap.put("dgff_endgrade", ResManager.getLocaleString("结束薪等", "ContrastSetGridImportEdit_5", SWC_HCDM_FORMPLUGIN));
        return gradeMap;
    }

    /**
     * 导入的数据做约束校验
     *
     * @param contrastDataOriginal
     * @param processHandler
     * @param applyRangeData
     * @param countryId
     * @return
     */
    private List<ContrastRowDataEntity> validateForImportContrastData(List<ContrastRowDataEntity> contrastDataOriginal, Map<String, Map<String, List<DynamicObject>>> colDynamic, Map<Integer, String> colIdMap,
                                                                      ProgressHandler processHandler, List<ContrastPropEntity> props, List<AppliedRangeEntity> applyRangeData, Long countryId) {
        // Runs the standard's constraint check on rows that passed the per-row checks and returns
        // only the rows without violations; an empty input is returned unchanged.
        if (CollectionUtils.isEmpty(contrastDataOriginal)) {
            return contrastDataOriginal;
        }
        // 不满足约束的行加入错误行，并且将该行数据剔除

        // 0. 是否需要进行校验
        boolean enableConstraintValidate =
                Boolean.parseBoolean(System.getProperty("swc_hcdm_enableConstaintValidateFormImport", "true"));
        // The check is on unless the system property is set to a value other than "true"; when it
        // is off every row is counted as successful and all rows are returned unchecked.
        if (!enableConstraintValidate) {
            processHandler.incrByProgress(contrastDataOriginal.size(), 0);
            log.info("swc_hcdm_enableConstaintValidateFormImport flag = false,not need validate constraint");
            return contrastDataOriginal;
        }
        log.info("-----》 validateForImportContrastData contrastDataList参数：{}",
                JSON.toJSONString(contrastDataOriginal));
        // 1. 映射，便于后续的行映射

        Map<Long, ContrastPropEntity> propMap =
                props.stream().collect(Collectors.toMap(ContrastPropEntity::getPropConfigId, Function.identity()));

        // 2、其他参数准备
        log.info("-----》待校验的对照数据：{}", JSON.toJSONString(contrastDataOriginal));
        // propIndexMap is used only to size the per-row value arrays in setStdPropArrValue.
        Map<Long, Integer> propIndexMap = getPropIndexMap(props);
        // 给数据对象封装属性数组值
        setStdPropArrValue(contrastDataOriginal, propIndexMap, props);
        // Results are read by the same index as the input rows, one list of results per row.
        List<List<ConstraintValidateResult>> resultList =
                new StandardTabConstrainManager().validateForContrastData(countryId, applyRangeData, props, contrastDataOriginal);

        List<ContrastRowDataEntity> finalContrastDataEntities = Lists.newArrayListWithExpectedSize(contrastDataOriginal.size());
        for (int idx = 0; idx < contrastDataOriginal.size(); idx++) {
            ContrastRowDataEntity excelContrastRowEntity = contrastDataOriginal.get(idx);
            // At this point the row index is still the Excel row number, since renumbering happens
            // later in dataImport, so errors point at spreadsheet rows.
            Integer excelRowIndex = excelContrastRowEntity.getRowIndex(); // excel的行索引
            // 每一行都可能同时存在多个属性列错误
            List<ConstraintValidateResult> resultListOriginal = resultList.get(idx);
            boolean validateErrorTag = false; // 该行是否校验有错
            StringBuilder sb = new StringBuilder();
            // A row can have results and still pass, because it fails only when some result
            // carries ids that did not match.
            if (CollectionUtils.isNotEmpty(resultListOriginal)) {
                sb.append(
                        ResManager.getLocaleString("导入的数据", "ContrastSetGridImportEdit_24",
                                SWC_HCDM_FORMPLUGIN));
                HashSet<String> rangeStrList = Sets.newHashSetWithExpectedSize(resultListOriginal.size());
                StringJoiner sj = new StringJoiner("、");
                // 每一列都有对应的不合法属性值
                for (ConstraintValidateResult validateResult : resultListOriginal) {
                    List<Long> notMatchPkIds = validateResult.getNotMatchPkIds();
                    if (CollectionUtils.isNotEmpty(notMatchPkIds)) {
                        // 整行有错误
                        validateErrorTag = true;
                    }

                    Long propConfigId = validateResult.getPropConfigId();
                    // 属性
                    ContrastPropEntity contrastPropEntity = propMap.get(propConfigId);
                    // The contrast property's display name prefixes each offending value in the
                    // message.
                    String name = contrastPropEntity.getPropConfigEntity().getName();

                    // The column key is rebuilt from the config id, so it must follow the same
                    // format as the template's dynamic column keys to find the loaded base data.
                    DynamicFieldIdGenerationParamForTabular idGenParam = new DynamicFieldIdGenerationParamForTabular(
                            "dgdf", SalaryStdGridDisplayTypeEnum.TABULAR,
                            "mulbasedatafield", contrastPropEntity.getPropConfigId());
                    Map<String, List<DynamicObject>> stringListMap = colDynamic.get(idGenParam.generateKey());

                    // 对照属性值 的主键 - 名称 Map
                    Map<Long, String> pkIdsMap = Maps.newHashMapWithExpectedSize(stringListMap.size());
                    // Reverses the column's name-to-records map into id-to-typed-text, so each
                    // rejected id is reported with the text the user typed.
                    for (Map.Entry<String, List<DynamicObject>> stringMap : stringListMap.entrySet()) {
                        List<DynamicObject> objs = stringMap.getValue();
                        for (DynamicObject obj : objs) {
                            pkIdsMap.put(obj.getLong("id"), stringMap.getKey());
                        }
                    }

                    // Each rejected id is shown as "property name:typed value", and entries are
                    // joined with '、'.
                    for (Long notMatchPkId : notMatchPkIds) {
                        String value = pkIdsMap.get(notMatchPkId);
                        sj.add(name + ":" + value);
                    }

                    // 冲突的对照属性范围
                    rangeStrList.addAll(validateResult.getRelationNodeName());
                }
                // The message lists the rejected values and the names of the conflicting contrast
                // ranges, which are de-duplicated through the set.
                String tips = ResManager.loadKDString("{0}，不在对应的对照属性（{1}）的筛选条件范围内。",
                        "ContrastSetGridImportEdit_14", SWC_HCDM_FORMPLUGIN,
                        new Object[]{sj.toString(), String.join("、", rangeStrList)});
                sb.append(tips);
            }

            // Each row moves the progress once here, as success or failure, which completes the
            // count for rows that passed dataImport's checks.
            if (!validateErrorTag) {
                finalContrastDataEntities.add(excelContrastRowEntity);
                processHandler.incrByProgress(1, 0);
            } else {
                processHandler.putRowError(excelRowIndex, sb.toString());
                processHandler.incrByProgress(0, 1);
            }
        }

        return finalContrastDataEntities;
    }

    private void setStdPropArrValue(List<ContrastRowDataEntity> contrastDataOriginal, Map<Long, Integer> propIndexMap,
                                    List<ContrastPropEntity> props) {
        // Turns each row's map from config id to ids into a list aligned with the props order; a
        // property without values gets an empty list. Example: props [P1, P2] with a row holding
        // only P2=[5] gives [[], [5]].
        for (ContrastRowDataEntity entity : contrastDataOriginal) {
            Map<Long, List<Long>> valueMap = entity.getStdPropValueMap();
            ArrayList<List<Long>> valueArr = Lists.newArrayListWithExpectedSize(propIndexMap.size());
            for (int i = 0; i < props.size(); i++) {
                Long propConfigId = props.get(i).getPropConfigId();
                valueArr.add(valueMap.getOrDefault(propConfigId, Collections.emptyList()));
            }
            entity.setStdContrastArrValue(valueArr);
        }
    }

    /**
     * Maps each property config id to its position in the props list.
     */
    private Map<Long, Integer> getPropIndexMap(List<ContrastPropEntity> props) {
        Map<Long, Integer> propIndexMap = Maps.newHashMapWithExpectedSize(props.size());
        for (int i = 0; i < props.size(); i++) {
            propIndexMap.put(props.get(i).getPropConfigId(), i);
        }
        return propIndexMap;
    }

    private Map<Long, Map<String, List<Long>>> fetchPkIdWithNameGroup(
            Map<String, Map<String, List<DynamicObject>>> colDynamic, List<ContrastPropEntity> props) {
        Map<Long, Map<String, List<Long>>> resultMap = Maps.newHashMapWithExpectedSize(props.size());
        for (ContrastPropEntity propEntity : props) {
            String fieldKey = new DynamicFieldIdGenerationParamForTabular("dgdf",
                    SalaryStdGridDisplayTypeEnum.TABULAR, "mulbasedatafield",
                    propEntity.getPropConfigId()).generateKey();
            Map<String, List<Long>> valueMap = resultMap.computeIfAbsent(propEntity.getPropConfigId(), v -> Maps.newHashMap());
            Map<String, List<DynamicObject>> valueToObjs = colDynamic.get(fieldKey);
            if (valueToObjs != null) {
                for (Map.Entry<String, List<DynamicObject>> entry : valueToObjs.entrySet()) {
                    List<Long> pkIds = entry.getValue().stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                    valueMap.putIfAbsent(entry.getKey(), pkIds);
                }
            }
        }
        return resultMap;
    }


    /**
     * @param contrastDataOriginal 数据
     * @return 按照名称，起始rowIndex拆开的数据
     */
    @Deprecated
    private Map<Integer, List<ContrastRowDataEntity>> splitContrastRowBySameName(
            List<ContrastRowDataEntity> contrastDataOriginal,
            Map<String, Map<String, List<DynamicObject>>> colDynamic, List<ContrastPropEntity> props) {
        Map<Integer, List<ContrastRowDataEntity>> contrastRowMapAfterSplit = null;
       return contrastRowMapAfterSplit;
    }

    /**
     * @Params [contrastDataList：拆分前的数据，contrastRowMapAfterSplit：拆分差异前的map，resultRowMap：带差异校验错误的结果map]
     */
    @Deprecated
    private List<List<ConstraintValidateResult>> mergeResultAndData(List<ContrastRowDataEntity> contrastDataOriginal,
                                                                    Map<Integer, List<ContrastRowDataEntity>> contrastRowMapAfterSplit,
                                                                    Map<Integer, List<List<ConstraintValidateResult>>> resultRowMap) {
       return null;

    }

    /**
     * Computes the filter for one property as if the row were empty, so the result reflects only
     * the applied range and country, not values from other columns.
     */
    private QFilter getCalcConstraintQFilter(ContrastPropEntity contrastPropEntity,
                                             List<AppliedRangeEntity> applyRangeData, Long countryId) {
        // 调用计算对照属性级联接口返回QFilter
        Long propConfigId = contrastPropEntity.getPropConfigId();
        log.info("当前操作的对照属性配置id ： {}", propConfigId);
        List<ContrastPropEntity> props = Lists.newArrayList(contrastPropEntity);
        // 传入空参数
        ContrastRowDataEntity contrastRowDataEntity = new ContrastRowDataEntity();
        // A raw array of one null element per property gives the empty row a value slot for each
        // property, matching the one-property list.
        contrastRowDataEntity.setStdContrastArrValue(Lists.newArrayList(new List[props.size()]));
        ConstraintResult constraintResult = constrainManager.calcConstraintForContrastProp(countryId,
                applyRangeData, props, contrastRowDataEntity, propConfigId);

        return constraintResult.getConstraintFilter();
    }


    /**
     * The context is stored in the import context's ext params under a fixed key, so later batches
     * of a split import reuse the instance created on the first batch.
     */
    private ContrastSetImportContext getImportContext(EntryImportContext importContext) {
        Map<String, Object> extParams = importContext.getExtParams();
        if (extParams == null) {
            importContext.setExtParams(Maps.newHashMapWithExpectedSize(16));
        }

        ContrastSetImportContext context = (ContrastSetImportContext) importContext.getExtParams().get("ContrastSetGridImportContext");
        if (context == null) {
            // The context is built once with this plugin and then reused by every later batch of
            // the same import.
            context = new ContrastSetImportContext(this);
            importContext.getExtParams().put("ContrastSetGridImportContext", context);
        }

        return context;
    }

}
