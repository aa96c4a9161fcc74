/*
 * Lets users import a salary standard grid from an Excel template and writes the parsed cell
 * values back into the standard's data on the main page. The import action first validates the
 * standard's required settings and then opens the import window. Import callbacks then run in
 * turn: build the config, write the template rows, check the uploaded header and grade column
 * against the live grid, and parse each value cell. Cached standard data from the main page links
 * these steps. Parsed values are merged with existing data, recalculated and pushed back only when
 * no row error was logged.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdGridDisplayTypeEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdItemEntity;
import kd.swc.hcdm.business.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.converter.DecimalConverter;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardImportHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardPageInteractionHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStdItemHelper;
import kd.swc.hcdm.business.salarystandard.constraint.EntryFieldConstraintMapping;
import kd.swc.hcdm.business.validator.ValidatorAdapter;
import kd.swc.hcdm.business.validator.bean.ValidateContext;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hcdm.business.validator.bean.ValidatorTree;
import kd.swc.hcdm.common.entity.salarystandard.DynamicFieldIdGenerationParamForGroup;
import kd.swc.hcdm.common.entity.salarystandard.FixedFieldIdGenerationParam;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.business.imports.ValidateResults;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.EntryImportContext;
import kd.swc.hsbp.formplugin.imports.IDataPort;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;
import kd.swc.hsbp.formplugin.imports.event.BeforeWriteTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;

import org.apache.commons.lang.StringUtils;

/**
 * 导入插件：用于薪酬标准表
 */
public class SalaryStandardGridImportEdit extends SalaryStandardGridViewCommon implements IDataPort {

    /**
     * Extra rows added to the computed sheet head height to give the offset at which grade rows
     * are read, both from the grid entries and from the uploaded Excel rows.
     */
    private static final int FIXHEADHEIGHT = 3;

    /**
     * Used by copyList to record reflection failures while copying rows.
     */
    private static Log log = LogFactory.getLog(SalaryStandardGridImportEdit.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the import action is handled here; before the import window opens, the standard's
        // required settings must pass validation, because the template layout depends on them.
        switch (operateKey) {
            case "donothing_import":
            	ValidateResult result = validateMustInput();
            	if (result.isSuccess()) {
                    IDataPort.openImportWindow(this.getView(), this, ResManager.loadKDString("薪酬标准表导入起始页", "SalaryStandardGridImportEdit_4", "swc-hcdm-formplugin", new Object[0]));
				}else {
                	// Errors are shown on the parent view, and each notification is sent to it as
                	// a form action so it reaches the client from this child view.
                	IFormView pareView = this.getView().getParentView();
                    for(String msg:result.getErrorList()) {
                        pareView.showErrorNotification(msg);
                        this.getView().sendFormAction(pareView);
                    }
                }
                break;
            default:
                break;
        }
    }

	/**
     * 导入数据配置
     *
     * @param evt 参数
     */
    @Override
    public void onGetImportConfig(OnGetImportConfigEvent evt) {
        // The template columns are built from the runtime columns of the live grid entry, minus
        // the columns the export helper marks as ignored.
        List<Map<String, Object>> columns = SWCExportEntryHelper.readRuntimeEntryColumn(this.getView(), "entryentity");
        Set<String> ignoreSet = SWCExportEntryHelper.getIgnoreColumn(columns);
        List<EntryColumnContainer> containers = SWCExportEntryHelper.getEntryColumnContainers(columns, ignoreSet);
        //去掉分组列
        getClearColumns(containers);
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(getMainPage(this.getView().getFormShowParameter()));
        String templateFirstName = SalaryStandardImportHelper.getTemplateFirstName(stdData);
        String modelName = ResManager.loadKDString("薪酬标准表-标准表设置", "SalaryStandardGridImportEdit_3", "swc-hcdm-formplugin",
                new Object[0]);
        ImportConfig config = new ImportConfig();
        config.setImportType(ImportConfig.ImportType.Complete);
        int maxRow = SalaryStandardImportHelper.getMaxRow("formnumber");
        config.setMaxRowCount(maxRow);
        // 模板的标题
        config.setTemplateCaption(templateFirstName);
        // 模板对应的单据名称(支持多语言）
        config.setModelName(modelName);
        // 模板文件名
        LocalDate now = LocalDate.now();
        // Month and day are each zero-padded to two digits and joined, so month 3 and day 5 give
        // 0305 as the file name suffix.
        String monthDay = String.format(Locale.ROOT, "%02d", now.getMonthValue()) +
                String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        String fileName = ResManager.loadKDString("数据模板_薪酬标准表设计标准表导入模板_{0}", "SalaryStandardGridImportEdit_5", "swc-hcdm-formplugin", new Object[]{
                monthDay
        });
        config.setTemplateFileName(fileName);
        evt.setImportConfig(config);
    }

    /**
     * 模板校验，模板校验重写
     *
     * @param evt 参数
     */
    @Override
    public void onValidateTemplate(DataImportEvent evt) {
        List<Map<Integer, String>> dataHead = evt.getDataHead();
        List<Map<Integer, String>> dataRow = evt.getDataRow();
        // 构造本次下载的模板的头部结构
        List<Map<String, Object>> columns = SWCExportEntryHelper.readRuntimeEntryColumn(this.getView(), "entryentity");

        Set<String> ignoreSet = SWCExportEntryHelper.getIgnoreColumn(columns);
        List<EntryColumnContainer> containers = SWCExportEntryHelper.getEntryColumnContainers(columns, ignoreSet);
        // The head height depends on how deeply the column containers nest, so grade rows start at
        // a different offset for different grids.
        int headHeight = SWCExportEntryHelper.calcSheetHeadHeight(containers);
        // excel的表头
        List<Map<Integer, String>> dataHeadSource = SalaryStandardImportHelper.getSourceHeadData(containers, headHeight, getModel());
		// excel行
        Map<Integer, String> gradeDataFromEntry = SalaryStandardImportHelper.getGradeDataFromEntry(getModel().getEntryEntity("entryentity"), headHeight + FIXHEADHEIGHT);
        // Both grade maps use the same row offset, so the grade column of the upload must match
        // the grid's grade column row for row.
        Map<Integer, String> gradeDataFromExcel = SalaryStandardImportHelper.getGradeDataFromExcel(dataRow, headHeight + FIXHEADHEIGHT);
		
        AbstractFormPlugin source = (AbstractFormPlugin) evt.getSource();
        ValidateResults validateResult = new ValidateResults(ErrorLevel.Error);
        // 对比表头与行
        if (!SalaryStandardImportHelper.isEqualCollection(dataHeadSource, dataHead) 
        		|| !SalaryStandardImportHelper.chekMapEqual(gradeDataFromEntry, gradeDataFromExcel)) {
            validateResult.failed();
            source.getView().showErrorNotification(ResManager.loadKDString
            		("导入模板格式错误，请上传正确格式的数据模板。", "ImportConstants_3", "swc-hcdm-common", new Object[0]));
        }
        
        // The copy is needed because isRowDataEmpty removes entries from the maps it checks, and
        // the original rows are still read later in dataImport.
        List<Map<Integer, String>> copyList = copyList(dataRow);  // 复制Row，为了后续操作
        // 数据校验
        // 当数据行的数据为null的情况,例如只导入模板,没有导入对应的数据,并未对空行进行过滤
		if (validateResult.isSuccess() && isRowDataEmpty(copyList)) {
		    validateResult.failed();
		    source.getView().showMessage(
		            ResManager.loadKDString("未解析到有效数据。", "ImportConstants_0", "swc-hcdm-common", new Object[0]),
		            ResManager.loadKDString("请录入数据后再试。", "ImportConstants_1", "swc-hcdm-common", new Object[0]),
		            MessageTypes.Default);
		}
        evt.setValidateResults(validateResult);
    }

    /**
     * 数据导入的处理方法（处理方法只对已校验的数据处理）
     *
     * @param evt
     */
    @Override
    public void dataImport(DataImportEvent evt) {
        List<Map<String, Object>> columns = SWCExportEntryHelper.readRuntimeEntryColumn(this.getView(), "entryentity");
        List<EntryColumnContainer> containers = SWCExportEntryHelper.getEntryColumnContainers(columns, SWCExportEntryHelper.getIgnoreColumn(columns));
        // The first header row maps each Excel column index to a generated field id that encodes
        // item, rank and value sequence.
        SWCExportEntryHelper.calcSheetHeadHeight(containers);
        // 完整列头
        Map<String, KeyValue> captions = SWCExportEntryHelper.getEntryFieldCaptions(containers);
        List<Map<Integer, String>> dataHead = evt.getDataHead();
        // Cached data from the main page supplies the items, ranks and grades that the ids parsed
        // from the header are resolved against.
        Map<Integer, String> colMap = dataHead.get(0);
        // excel行
        List<Map<Integer, String>> dataRow = evt.getDataRow();
        ProgressHandler processHandler = evt.getProcessHandler();
        // 缓存
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(getMainPage(this.getView().getFormShowParameter()));
        Map<Long, SalaryStdItemEntity> itemMap = SalaryStdItemHelper.groupById(stdData.getItemEntities());
        Map<Long, SalaryRankEntity> rankMap = GradeRankHelper.groupByRankIdentity(stdData.getRankEntities());
        Long stdId = stdData.getStdBaseEntity().getId();
        List<SalaryStdDataEntity> stdDataList = new ArrayList<>(10);
        // Converters are cached per item, rank and sequence, so repeated cells of the same column
        // reuse one constraint.
        EntryFieldConstraintMapping constraintMapping = new EntryFieldConstraintMapping();
        // 遍历每行数据
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer, String> rowMap = dataRow.get(i);
            // Column 0 holds the grade name; value columns run from 1 up to one less than the
            // caption count.
            Integer excelRow = Integer.valueOf(rowMap.get(EntryImportContext.EXCEL_ROW_NUMBER));
            String gradeName = rowMap.get(0);
            // Blank cells are skipped, so they neither add a value nor record an error.
            for (int col = 1; col < captions.size(); col++) {
                String val = rowMap.get(col);
                // 空内容不处理
                if ((null != val) && !val.isEmpty()) {
                    String colId = colMap.get(col);
                    // The column id is parsed back into item id, rank id and sequence, which pick
                    // both the converter and the field that the value is stored in.
                    DynamicFieldIdGenerationParamForGroup param = DynamicFieldIdGenerationParamForGroup.parseFrom(colId);
                    Long itemId = param.getItemId();
                    Long rankId = param.getRankId();
                    int seq = param.getSeq();
                    // 校验类型 校验值
                    DecimalConverter converter = constraintMapping.getConstraintWithCache(stdData.getStdBaseEntity(), itemMap.get(itemId), rankMap.get(rankId), seq);
                    // A cell must pass the type check and then the value check; only the first
                    // message of the failing check is recorded against the cell's Excel row.
                    ValidateResults validateType = converter.checkType(val);
                    // 如果类型检测正确
                    if (validateType.isSuccess()) {
                        ValidateResults validateVal = converter.checkVal(val);
                        // 如果类型检测正确，数值符合规则
                        if (validateVal.isSuccess()) {
                            // The grade is looked up by the name in column 0, and the new entity
                            // carries only the one value set for this cell's sequence.
                            SalaryGradeEntity gradeEntity = GradeRankHelper.getGradeByName(stdData.getGradeEntities(), gradeName);
                            SalaryStdDataEntity entity = new SalaryStdDataEntity(stdId,
                                    itemId,
                                    gradeEntity.getGradeIdentity(),
                                    rankId,
                                    null,
                                    null,
                                    null,
                                    null);
                            entity.setValueBySeq(new BigDecimal(val), seq);
                            stdDataList.add(entity);
                        } else {
                            String message = (String) validateVal.getErrorList().get(0);
                            String itemName = itemMap.get(itemId).getItemName();
                            String rankName = rankMap.get(rankId).getRankName();
                            String errorMsg = generateErrorMsg(stdData, gradeName, itemName, rankName, message);
                            processHandler.putRowError(excelRow, errorMsg);
                        }
                    } else {
                        String message = (String) validateType.getErrorList().get(0);
                        String itemName = itemMap.get(itemId).getItemName();
                        String rankName = rankMap.get(rankId).getRankName();
                        String errorMsg = generateErrorMsg(stdData, gradeName, itemName, rankName, message);
                        processHandler.putRowError(excelRow, errorMsg);
                    }
                }
            }
        }
        // Values are applied only when no row error at all was logged, so one bad cell rejects the
        // whole file and the progress reports every data row as failed.
        if (processHandler.getLogCache().size() == 0) {
            IFormView mainPage = getView().getView(getMainPage(getView().getFormShowParameter()));
            List<SalaryStdDataEntity> oldstdDataList = stdData.getStdDataEntities();
            // 添加真实数据
            List<SalaryStdDataEntity> allstdDataList = mergeSalaryStdDataEntities(oldstdDataList, stdDataList);
            stdData.buildStdData(allstdDataList);
            // 标准数据计算
            SalaryStdCalculateHelper.calculate(mainPage, stdData, null);
            pushStdData(stdData.getStdDataEntities(), mainPage);
            processHandler.updateProgress(SalaryStandardImportHelper.getRowDataSize(dataRow), 0);
        } else {
            processHandler.updateProgress(0, SalaryStandardImportHelper.getRowDataSize(dataRow));
        }
    }

    /**
     * 导入动作结束后，会调用此方法，导入后的数据处理
     *
     * @param evt
     */
    @Override
    public void afterImport(DataImportEvent evt) {

    }

    /**
     * 加载分录列信息
     *
     * @param evt
     */
    @Override
    public void loadCustomEntryMetas(LoadCustomEntryMetasEvent evt) {
        EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(this.getView(), "entryentity");
        evt.setEntryColumnWrapper(wrapper);
    }

    /**
     * 实现 beforeImport 方法，返回导入的数据行数:去掉excel行
     *
     * @param evt
     */
    @Override
    public void beforeImport(DataImportEvent evt) {
        int rowDataSize = SalaryStandardImportHelper.getRowDataSize(evt.getDataRow());
        evt.setEffectiveDataRow(rowDataSize);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only closing the import start page refreshes this view, so the pushed values become
        // visible.
        if(StringUtils.equals(closedCallBackEvent.getActionId(),"ImportStartCloseCallBack")){
            this.getView().updateView();
        }
    }

    /**
     * 数据导出模板前，可能需要删除薪等薪档数据
     *
     * @param evt
     */
    @Override
    public void beforeWriteTemplate(BeforeWriteTemplateEvent evt) {
        // The template is written from copies of the live rows, so the grid's own rows are not
        // changed.
        IDataModel model = this.getView().getModel();
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(this.getView(), "entryentity");
        Map<String, KeyValue> captions = SWCExportEntryHelper.getEntryFieldCaptions(wrapper.getContainers());
        // 分组字段
        String gradeFieldKey = new FixedFieldIdGenerationParam("dgff", SalaryStdGridDisplayTypeEnum.GROUPITEMS, "textfield", "grade").generateKey();
        // Rows are copied from the live model rows; on the copies value fields are set to null
        // before the template is written, keeping only the grade column.
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
            Iterator<String> iterator = captions.keySet().iterator();
            while (iterator.hasNext()) {
                String filedName = iterator.next();
                // 保留分组字段，清空其余字段
                if (!SWCStringUtils.equals(filedName, gradeFieldKey)) {
                    copy.set(filedName, null);
                } else {
                    copy.set(filedName, row.get(filedName));
                }
            }
            dyColl.add(copy);
        }
        evt.setDynamicObjectCollection(dyColl);
    }

    /**
     * 校验结果
     *
     * @param stdData 标准表数据
     * @return 返回校验结果
     */
    private List<ValidateResult> getValidateResults(SalaryStandardEntryData stdData) {
        ValidateContext<SalaryStandardEntryData> validateContext = new ValidateContext<>(stdData);
        ValidatorTree tree = new ValidatorTree();
        tree.getRoot();
        ValidatorAdapter adapter = ValidatorAdapter.build(validateContext, tree);
        adapter.validate();
        return adapter.getValidateContext().getResults();
    }

    /**
     * 合并
     * 1、一种导入已有的数据，导入的数据是会覆盖已有的数据
     * 2、一种是导入新的数据
     *
     * @param oldStdDataList
     * @param newStdDataList
     * @return
     */
    private List<SalaryStdDataEntity> mergeSalaryStdDataEntities(List<SalaryStdDataEntity> oldStdDataList, List<SalaryStdDataEntity> newStdDataList) {
        if (CollectionUtils.isEmpty(oldStdDataList)) {
            return newStdDataList;
        }
        // 还有存在的数据，这么一种情况是以导入的为基准，存在的数据为辅
        List<SalaryStdDataEntity> notExistList = new ArrayList<>(10);
        // Counts matches in the new list; an old entry is kept only when the count stays zero.
        for (SalaryStdDataEntity oldDntity : oldStdDataList) {
            // 不存在中间表里面，就增加到新的list里面
            int mark = 0;
            for (SalaryStdDataEntity newEntity : newStdDataList) {
                if (oldDntity.getItemIdentity().equals(newEntity.getItemIdentity()) && oldDntity.getGradeIdentity().equals(newEntity.getGradeIdentity()) && oldDntity.getRankIdentity().equals(newEntity.getRankIdentity())) {
                    ++mark;
                }
            }
            if (mark == 0) {
                notExistList.add(oldDntity);
            }
        }
        newStdDataList.addAll(notExistList);
        return newStdDataList;
    }

    /**
     * 错误消息生成器
     *
     * @param gradeName 等
     * @param itemName  项
     * @param rankName  档
     * @param msg       消息
     * @return 返回错误提示
     */
    private String generateErrorMsg(SalaryStandardEntryData stdData,String gradeName, String itemName, String rankName, String msg) {
    	SalaryStandardBaseEntity stdBaseEntity = stdData.getStdBaseEntity();
    	SalaryStandardTypeEnum type = stdBaseEntity.getType();
    	
        // 是否使用薪档
        int isUseSalaryRank = stdBaseEntity.getIsUseSalaryRank();
        StringBuilder sb = new StringBuilder();
        sb.append(itemName).append(gradeName);
        if(SalaryStandardTypeEnum.BROADBAND == type || isUseSalaryRank > 0) {
        	return sb.append(rankName).append('：').append(msg).toString();
        }
        return sb.append('：').append(msg).toString();
    }

    /**
     * Copies each row into a new map of the same runtime class, so the copies can be changed
     * without touching the event's rows. A row whose map class can't be created by reflection is
     * logged and left out of the copy.
     */
    private List<Map<Integer, String>> copyList(List<Map<Integer, String>> dataRows) {
        List<Map<Integer, String>> deepCopyList = new ArrayList<>(dataRows.size());
        for (Map<Integer, String> dataRow : dataRows) {
            try {
                Map newInstance = dataRow.getClass().newInstance();
                newInstance.putAll(dataRow);
                deepCopyList.add(newInstance);
            } catch (InstantiationException e) {
                log.error(e);
            } catch (IllegalAccessException e) {
                log.error(e);
            }
        }
        return deepCopyList;
    }

    /**
     * Removes key 0, the grade column, from each map and reports data as soon as one row still
     * holds any entry; rows that hold only a grade name count as empty.
     */
    private boolean isRowDataEmpty(List<Map<Integer, String>> dataRow) {
        // 过滤空行
        for (Map<Integer, String> rowMap : dataRow) {
            rowMap.keySet().removeIf(key -> 0 == key);
            if (!CollectionUtils.isEmpty(rowMap)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 校验标准表基本设置必填项
     */
    private ValidateResult validateMustInput(){
    	SalaryStandardEntryData entryData = SalaryStandardCacheHelper.getEntryData(getMainPage(this.getView().getFormShowParameter()));
        ValidateContext<SalaryStandardEntryData> validateContext = new ValidateContext<>(entryData);
        ValidatorTree validators = SalaryStandardImportHelper.getMustInputValidatorTreeForDesign(validateContext);
        ValidatorAdapter adpter = ValidatorAdapter.build(validateContext,validators);
        adpter.validate();
        List<ValidateResult> results = adpter.getValidateContext().getResults();
        for(ValidateResult result:results) {
        	if(!result.isSuccess()) {
        		ValidateResult validateResult=new ValidateResult(ErrorLevel.Warning);
        		validateResult.addErrorMsg(ResManager.loadKDString("请先完成必填项设置，再进行模板下载。", "SalaryStandardGridImportEdit_0", "swc-hcdm-formplugin", new Object[0]));
        		return validateResult;
        	}
        }
        return new ValidateResult(ErrorLevel.Info);
    }

    /**
     * True only when no result in the list has failed; an empty list gives true.
     */
    private boolean isSuccess(List<ValidateResult> results) {
        for (ValidateResult result : results) {
            if (!result.isSuccess()) {
                return false;
            }
        }
        return true;
    }


    /**
     * The merged data is first written to the main page; then the entry data is cached for it,
     * this grid's rows are filled again, and the model's entry cache is updated with those rows.
     */
    private void pushStdData(List<SalaryStdDataEntity> stdDataList, IFormView mainPage) {
        SalaryStandardPageInteractionHelper.updateSalaryStdDataEnt(mainPage, stdDataList);
        DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
        cacheEntryData(mainPage);
        setEntryContent(rows);
        getModel().updateEntryCache(rows);
    }

    /**
     * Returns every caption key of the containers except the grade group column, that is, the
     * value columns that hold no grade name.
     */
    private Set<String> getClearColumns(List<EntryColumnContainer> containers) {
        Map<String, KeyValue> captions = SWCExportEntryHelper.getEntryFieldCaptions(containers);
        Set<String> result = new HashSet<>(16);
        // 分组字段
        String gradeFieldKey = new FixedFieldIdGenerationParam("dgff", SalaryStdGridDisplayTypeEnum.GROUPITEMS, "textfield", "grade").generateKey();
        for (String key : captions.keySet()) {
            if (!gradeFieldKey.equals(key)) {
                result.add(key);
            }
        }
        return result;
    }
}
