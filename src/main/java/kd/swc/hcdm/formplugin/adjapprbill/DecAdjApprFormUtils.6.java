package kd.swc.hcdm.formplugin.adjapprbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.operate.FormOperate;
import kd.bos.service.operation.OperationServiceImpl;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.swc.hcdm.business.adjapprbill.BillExRateManager;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.enums.YesOrNoEnum;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hcdm.common.enums.CalcSceneType;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

public class DecAdjApprFormUtils {

    /**
     *   删除行
     */
    public static void deleteEntryRows(IFormView billView, IDataModel billModel, String selectRowIds) {

        // Save the pending edits first. The page cache records changes by row index, and those
        // indexes must still point at the same rows when the save reads them, before any row is
        // removed.
        saveAdjApprChangedEntryRows(billView, billModel);

        DynamicObject dataEntity = billModel.getDataEntity(true);

        DecAdjApprGridHelper.deleteEntryRows(dataEntity, selectRowIds);
    }

    /**
     * 保存表单、单据体改变数据
     */
    public static void saveAdjApprChangedEntryRows(IFormView billView, IDataModel billModel) {

        IPageCache pageCache = billView.getPageCache();
        // Builds the draft flag and the savedraft call from the page cache. Entry changes are
        // under "changedEntryRow" and field changes under "changedPropertyMap".
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
        // 单据体行数据改变
        String changedEntryRowIndexes = pageCache.get("changedEntryRow");
        DynamicObject dataEntity = billModel.getDataEntity(true);
        if (StringUtils.isNotEmpty(changedEntryRowIndexes)) {
            dataEntity.set("isdraft", YesOrNoEnum.YES.getCode());
        }

        // 字段数据改变
        Map<Integer, Set<String>> changedPropertyMap = JSON.parseObject(pageCache.get("changedPropertyMap"),
                new TypeReference<Map<Integer, Set<String>>>() {
                }, Feature.OrderedField);

        // 表头行号-1，对应数据主体改变，设置暂存
        if (MapUtils.isNotEmpty(changedPropertyMap)) {
            // Key -1 stands for the bill header, not an entry row. A changed header field marks
            // the bill as a draft, just as a changed entry row does.
            Set<String> changedPropertySet = changedPropertyMap.get(-1);
            if (CollectionUtils.isNotEmpty(changedPropertySet)) {
                dataEntity.set("isdraft", YesOrNoEnum.YES.getCode());
            }
        }

        // 调整类单据的审批查看页面不设暂存
        boolean isWfApprPage = AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)
                && isAuditView(billView.getFormShowParameter());
        // This check comes after both YES settings so that it overrides them. On the approval view
        // of an adjustment bill, isdraft always ends as NO.
        if (isWfApprPage) {
            dataEntity.set("isdraft", YesOrNoEnum.NO.getCode());
        }

        // 调整字段配置
        Long adjFieldCfgId = (Long) billView.getFormShowParameter().getCustomParam("adjfieldcfgid");
        // The config id comes from the show parameter on every save. If the parameter is absent,
        // the field is set to null.
        billModel.setValue("adjfieldcfg", adjFieldCfgId);
        OperateOption option = OperateOption.create();
        // The raw cached JSON text of changed row indexes is handed to the savedraft operation. It
        // is null when no entry row has changed.
        option.setVariableValue("changeEntryRowIndex", changedEntryRowIndexes);
        OperationServiceImpl operationServiceImpl = new OperationServiceImpl();
        List<DynamicObject> adjApprBillDyObjList = Lists.newArrayList(dataEntity);
        operationServiceImpl.localInvokeOperation("savedraft",
                adjApprBillDyObjList.toArray(new DynamicObject[0]), option);
    }

    public static List<DynamicObject> getChangedEntryRows(IFormView billView, IDataModel billModel) {

        IPageCache pageCache = billView.getPageCache();
        // With no cached value, the parse gives null, and the method returns an empty list.
        Set<Integer> changedEntryRowIdSet = JSON.parseObject(pageCache.get("changedEntryRow"),
                new TypeReference<Set<Integer>>() {
                }, Feature.OrderedField);

        List<DynamicObject> changedEntryRows = new ArrayList<>();
        if (!CollectionUtils.isEmpty(changedEntryRowIdSet)) {
            for (Integer rowIndex : changedEntryRowIdSet) {
                // The cached indexes are row indexes of "adjapprdetailentry". The rows are
                // returned in the set's iteration order.
                DynamicObject entryRowEntity = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
                changedEntryRows.add(entryRowEntity);
            }
        }
        return changedEntryRows;
    }

    /**
     * 批量复制调薪定级
     */
    public static void batchCopyGradeAndRank(Map<String, List<Tuple<Integer, Object>>> columnMap, IFormView billView) {
        IDataModel billModel = billView.getModel();
        // 复制的列
        Set<String> beCopyColumnKeys = columnMap.keySet();

        List<Integer> rowIndexesList = new ArrayList<>(columnMap.size());
        columnMap.values().stream().forEach(item -> {
            item.stream().forEach(tuple -> {
                rowIndexesList.add(tuple.item1);
            });
        });

        // 需要计算的行号
        int[] rowIndexes = rowIndexesList.stream().distinct().mapToInt(Integer::intValue).toArray();

        // The rows are recorded before any value changes, so the next draft save includes them.
        collectChangeRowIndex(rowIndexes, billView);

        // 收集被复制行的薪酬标准
        Set<Long> salaryStdIdSet = getBeCopyEntryRowStdIds(rowIndexes, billModel);

        // 按被复制的薪等或薪级名称设置对应id，匹配不到则清空当前行的薪等或薪级
        compareSetNewGradeOrRankId(columnMap, rowIndexes, salaryStdIdSet, billModel);

        // 获取薪酬项目是否启用薪级
        Map<Long, Map<Long, Boolean>> itemUseRankFlag = getItemUseRankFlag(rowIndexes, billModel);

        // 判断每行的薪酬项目是否启用薪级
        Map<Integer, Boolean> itemUseRankMap = checkItemUseRank(rowIndexes, billModel, itemUseRankFlag);

        // 查询标准金额
        List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult = getStdAmountQueryResult(rowIndexes, billModel);

        // 重新计算调薪定级变更带出的金额
        calcAmountByGradeOrRank(rowIndexes, billModel, itemUseRankMap, salaryStdAmountQueryResult);
        // 计算最终调薪金额
        calcDecAdjFinalAmount(rowIndexes, billModel, null);
        // The copied amount is written after the final amount is calculated, so it overrides the
        // computed value. The logic amount, the calc fields and the adjustment amount that follow
        // are then based on it.
        if (beCopyColumnKeys.contains("dy_amount")) {
            setRowAmountByBeCopyedAmount(columnMap, billView);
        }
        setLogicAmount(rowIndexes, billModel);

        setCalcFieldAfter(rowIndexes, billModel);
        // 调整类单据重新计算调整金额
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
        if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
            calcAdjAmountWithChangeData("3", "calcWithAmount", rowIndexes, billModel, null, null);
        }

        // 设置超标状态
        setOverStandardType(rowIndexes, billView, billModel);
    }

    /**
     * The rows come from every copied column, not only dy_amount. A row copied only in dy_grade or
     * dy_rank has no entry in copyAmountMap, so its dy_amount is cleared.
     */
    public static void setRowAmountByBeCopyedAmount(Map<String, List<Tuple<Integer, Object>>> columnMap, IFormView billView) {
        List<Tuple<Integer, Object>> copyAmountList = columnMap.get("dy_amount");
        List<Integer> rowIndexesList = new ArrayList<>(copyAmountList.size());
        columnMap.values().stream().forEach(item -> {
            item.stream().forEach(tuple -> {
                rowIndexesList.add(tuple.item1);
            });
        });

        if (CollectionUtils.isNotEmpty(rowIndexesList)) {
            int[] rowIndexes = rowIndexesList.stream().distinct().mapToInt(Integer::intValue).toArray();

            Map<Integer, Object> copyAmountMap = new HashMap<>(copyAmountList.size());
            // If one row has several amount tuples, the last one wins. Each item2 must be a String
            // or null because of the cast below.
            for (Tuple copyAmountTuple : copyAmountList) {
                copyAmountMap.put((Integer) copyAmountTuple.item1, copyAmountTuple.item2);
            }

            IDataModel billModel = billView.getModel();
            for (int rowIndex : rowIndexes) {
                String amount = (String) copyAmountMap.get(rowIndex);
                if (StringUtils.isEmpty(amount)) {
                    modelSetValueIfExist(billModel, "dy_amount", null, rowIndex);
                } else {
                    modelSetValueIfExist(billModel, "dy_amount", amount, rowIndex);
                }

            }
        }
    }

    /**
     * 按被复制的薪等或薪级名称设置对应id，匹配不到则清空当前行的薪等或薪级及金额
     */
    private static void compareSetNewGradeOrRankId(Map<String, List<Tuple<Integer, Object>>> columnMap, int[] rowIndexes, Set<Long> salaryStdIdSet, IDataModel billModel) {
        // 被复制的薪等或薪级
        List<Tuple<Integer, Object>> gradeTuples = columnMap.get("dy_grade");
        List<Tuple<Integer, Object>> rankTuples = columnMap.get("dy_rank");
        Map<Long, Map<Long, SalaryGradeEntity>> gradeMap = GradeRankHelper.queryGradeData(salaryStdIdSet);
        Map<Long, Map<Long, SalaryRankEntity>> rankMap = GradeRankHelper.queryRankData(salaryStdIdSet);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            // Handles one row at a time. Rows with no salary standard, or with an empty
            // dy_salargrel map, keep their grade and rank untouched.
            long salaryStdId = billEntryRow.getLong("dy_salarystd.id");

            String salaryToGradeAndRankRel = billEntryRow.getString("dy_salargrel");
            Map<Long, List<Long>> matchRangeMap = JSON.parseObject(salaryToGradeAndRankRel,
                    new TypeReference<Map<Long, List<Long>>>() {
                    }, Feature.OrderedField);

            if (salaryStdId == 0L || MapUtils.isEmpty(matchRangeMap)) {
                continue;
            }

            Map<Long, SalaryGradeEntity> gradeEntityMap = gradeMap.get(salaryStdId);
            // 由名称--》id
            Map<String, Long> gradeNameToIdMap = gradeEntityMap.values().stream()
                    .collect(Collectors.toMap(SalaryGradeEntity::getGradeName, SalaryGradeEntity::getId));
            if (MapUtils.isNotEmpty(gradeNameToIdMap) && !CollectionUtils.isEmpty(gradeTuples)) {
                // The row keeps a grade only when its own tuple names a grade of its standard that
                // is also a key of dy_salargrel. Every tuple checked before that match, including
                // tuples for other rows, clears this row's grade, amount and standard amount and
                // recalculates it.
                for (Tuple<Integer, Object> gradeTuple : gradeTuples) {
                    Long gradeId = gradeNameToIdMap.get(gradeTuple.item2);
                    Set<Long> gradeIdSet = matchRangeMap.keySet();
                    // Grade ids are limited to the keys of the row's grade-to-rank relation map.
                    if (gradeTuple.item1.equals(rowIndex) && !Objects.isNull(gradeId) && gradeIdSet.contains(gradeId)) {
                        modelSetValueIfExist(billModel, "dy_grade", gradeId, rowIndex);
                        break;
                    } else {
                        modelSetValueIfExist(billModel, "dy_grade", null, rowIndex);
                        modelSetValueIfExist(billModel, "dy_amount", null, rowIndex);
                        modelSetValueIfExist(billModel, "dy_stdamount", null, rowIndex);
                        calcDataWhenGradeChange(new int[]{rowIndex}, billModel);
                    }
                }
            }

            Map<Long, SalaryRankEntity> rankEntityMap = rankMap.get(salaryStdId);
            Map<String, Long> rankNameToIdMap = rankEntityMap.values().stream()
                    .collect(Collectors.toMap(SalaryRankEntity::getRankName, SalaryRankEntity::getId));
            if (MapUtils.isNotEmpty(rankNameToIdMap) && !CollectionUtils.isEmpty(rankTuples)) {
                for (Tuple<Integer, Object> rankTuple : rankTuples) {
                    Long rankId = rankNameToIdMap.get(rankTuple.item2);
                    // Unlike grades, ranks are matched by name only and are not checked against
                    // dy_salargrel.
                    if (rankTuple.item1.equals(rowIndex) && !Objects.isNull(rankId)) {
                        modelSetValueIfExist(billModel, "dy_rank", rankId, rowIndex);
                        break;
                    } else {
                        modelSetValueIfExist(billModel, "dy_rank", null, rowIndex);
                        modelSetValueIfExist(billModel, "dy_amount", null, rowIndex);
                        modelSetValueIfExist(billModel, "dy_stdamount", null, rowIndex);
                        calcDataWhenGradeChange(new int[]{rowIndex}, billModel);
                    }
                }
            }
        }
    }

    /**
     * 获取被复制行的薪酬标准
     */
    private static Set<Long> getBeCopyEntryRowStdIds(int[] rowIndexes, IDataModel billModel) {
        Set<Long> salaryStdIdSet = new HashSet<>(16);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            Long salaryStdId = billEntryRow.getLong("dy_salarystd.id");
            salaryStdIdSet.add(salaryStdId);
        }
        return salaryStdIdSet;
    }

    /**
     * 收集改变的行，用于暂存审批单
     */
    public static void collectChangeRowIndex(int[] rowIndexes, IFormView billView) {
        IPageCache pageCache = billView.getPageCache();
        Set<Integer> changedEntryRowIdSet = JSON.parseObject(pageCache.get("changedEntryRow"),
                new TypeReference<Set<Integer>>() {
                }, Feature.OrderedField);
        // The new indexes are merged into the cached set, which is written back as JSON text. This
        // is the same key that saveAdjApprChangedEntryRows and getChangedEntryRows read.
        if (CollectionUtils.isEmpty(changedEntryRowIdSet)) {
            changedEntryRowIdSet = new HashSet<>(16);
            for (int rowIndex : rowIndexes) {
                changedEntryRowIdSet.add(rowIndex);
            }
        } else {
            for (int rowIndex : rowIndexes) {
                changedEntryRowIdSet.add(rowIndex);
            }
        }
        pageCache.put("changedEntryRow", JSON.toJSONString(changedEntryRowIdSet));
    }

    /**
     * 暂存改变的行后，计算调整范围和调整金额
     */
    public static void calcAdjRangeAndAmount(IFormView billView, IDataModel billModel) {
        DynamicObjectCollection billEntryRows = billModel.getEntryEntity("adjapprdetailentry");
        // A bill without detail rows is neither saved nor calculated.
        if (CollectionUtils.isEmpty(billEntryRows)) {
            return;
        }
        DynamicObject dataEntity = billModel.getDataEntity(true);
        EntityType entityType = (EntityType) billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
        // The draft is saved before the helper calculates the range and amount.
        saveAdjApprChangedEntryRows(billView, billModel);
        DecAdjApprGridHelper.calcAdjRangeAndAmount(dataEntity, entityType, null);
    }

    /**
     * 单据新增、添加人员时检查基本信息中必填字段
     */
    public static boolean validateAdjApprBillMustInput(IFormView billView, FormOperate source) {
        IDataModel billModel = billView.getModel();
        List<LocaleString> checkRequiredList = checkRequired(billModel);
        // Returns true when at least one required field is empty, which blocks the operation, and
        // false otherwise. One missing field shows a tip. Several missing fields open a result
        // form with one line per field.
        if (CollectionUtils.isNotEmpty(checkRequiredList)) {
            String content = null;
            // Entry-level operations and other operations load the same text under different
            // resource keys.
            if ("donothing_addperson".equals(source.getOperateKey())
                    || "donothing_import".equals(source.getOperateKey())
                    || "donothing_export".equals(source.getOperateKey())
                    || "donothing_deleteentryrow".equals(source.getOperateKey())
                    || "donothing_copyentryrow".equals(source.getOperateKey())) {
                content = ResManager.loadKDString("请先填写基本信息中的“%1$s”。", "DecAdjApprFormUtils_6",
                        "swc-hcdm-formplugin", new Object[0]);
            } else {
                content = ResManager.loadKDString("请先填写基本信息中的“%1$s”。", "DecAdjApprFormUtils_8",
                        "swc-hcdm-formplugin", new Object[0]);
            }
            if (checkRequiredList.size() == 1) {
                LocaleString localeString = checkRequiredList.get(0);
                // Locale.ROOT keeps the formatting the same whatever the user's locale is.
                String errorMsg = String.format(Locale.ROOT, content, localeString.getLocaleValue());
                billView.showTipNotification(errorMsg);
            } else {
                List<String> errorMsgList = new ArrayList<>(checkRequiredList.size());
                for (LocaleString checkRequired : checkRequiredList) {
                    errorMsgList.add(String.format(Locale.ROOT, content, checkRequired.getLocaleValue()));
                }
                LocaleString operateName = source.getOperateName();
                if ("donothing_addperson".equals(source.getOperateKey())) {
                    // For adding persons, the operation name is rebuilt from the display name of
                    // the bill's attribution type.
                    String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
                    operateName = new LocaleString(String.format(Locale.ROOT, ResManager.loadKDString("添加%1$s人员", "DecAdjApprFormUtils_3",
                            "swc-hcdm-formplugin", new Object[]{}), AdjAttributionType.getByCode(attributionType).getDisplayName()));
                }

                String title = null;
                // Titles for entry-level operations leave out the bill number. All other
                // operations name the bill by its billno.
                if ("donothing_addperson".equals(source.getOperateKey())
                        || "donothing_import".equals(source.getOperateKey())
                        || "donothing_export".equals(source.getOperateKey())
                        || "donothing_deleteentryrow".equals(source.getOperateKey())
                        || "donothing_copyentryrow".equals(source.getOperateKey())) {
                    title = String.format(Locale.ROOT, ResManager.loadKDString("%1$s失败", "DecAdjApprFormUtils_7", "swc-hcdm-formplugin",
                            new Object[]{}), operateName.getLocaleValue());
                } else {
                    String billNo = billView.getModel().getDataEntity().getString("billno");
                    title = String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”%2$s失败", "AdjApproveBillEdit_0", "swc-hcdm-formplugin",
                            new Object[]{}), billNo, operateName.getLocaleValue());
                }
                FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName.getLocaleValue(), title, errorMsgList);
                billView.showForm(parameters);
            }
            return true;
        }
        return false;
    }

    /**
     * 根据不同的单据类型，来判断需要检验的字段
     */
    private static List<LocaleString> checkRequired(IDataModel billModel) {
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
        Map<String, IDataEntityProperty> propertyMap = billModel.getDataEntityType().getFields();
        List<String> mustInputFieldList = DecAdjApprGridHelper.collectMustInputFieldList(propertyMap);
        List<LocaleString> checkRequiredList = new ArrayList<>();
        for (String mustInputField : mustInputFieldList) {
            IDataEntityProperty property = propertyMap.get(mustInputField);
            LocaleString displayName = property.getDisplayName();

            String mustInputValue = billModel.getDataEntity().getString(mustInputField);

            // billname is always required. caltype is required only on adjustment bills. Every
            // other required field is required whenever it is listed.
            if ("billname".equals(mustInputField)) {
                if (StringUtils.isEmpty(mustInputValue)) {
                    checkRequiredList.add(displayName);
                }
                continue;
            }
            if ("caltype".equals(mustInputField)) {
                if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType) && StringUtils.isEmpty(mustInputValue)) {
                    checkRequiredList.add(displayName);
                }
                continue;
            }
            // A field counts as missing when its string value is null or empty.
            if (StringUtils.isEmpty(mustInputValue)) {
                checkRequiredList.add(displayName);
            }
        }
        return checkRequiredList;
    }

    /**
     * 按薪酬标准匹配结果清空未匹配的薪等薪级及相关字段
     *
     * @param rowIndexes      变动的行
     */
    public static void setIsMatchStdGradeRankInfo(int[] rowIndexes, IDataModel billModel, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            // Any value other than "1" means the grade and rank did not match, so both are
            // cleared.
            String isMatchGradeRank = salaryStdMatchResult.getIsMatchGradeRank();
            if (!SWCStringUtils.equals("1", isMatchGradeRank)) {
                // 清空薪等和薪级
                modelSetValueIfExist(billModel, "dy_grade", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_rank", null, rowIndex);
            }
            // 匹配结果没有薪等时，清空对应字段
            if (Objects.isNull(salaryStdMatchResult.getGradeId()) || 0L == salaryStdMatchResult.getGradeId().longValue()) {
                modelSetValueIfExist(billModel, "dy_salarypercent", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_salaryseeprate", null, rowIndex);
            }
        }
    }

    /**
     * @param excelChangeData 如果是excel计算，存放变动的数据
     */
    public static void calcAdjAmountWithChangeData(String sceneType, String changeType, int[] rowIndexes, IDataModel model, Map<Integer, Map<String, Object>> excelChangeData,
                                                   String operateType) {
        DynamicObject billEntity = model.getDataEntity();
        // One rate manager is shared by all rows in the call.
        BillExRateManager rateManager = new BillExRateManager();
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", rowIndex);
            // Indexes with no entry row are skipped.
            if (billEntryRow != null) {
                if (!isNeedCalculate(billEntity, billEntryRow, rateManager)) {
                    // 无需计算的行：覆盖导入数据
                    if (MapUtils.isNotEmpty(excelChangeData)) {
                        // On rows that need no calculation, imported values are applied first. The
                        // amount-related fields are then cleared in every case, whether or not
                        // Excel data was given.
                        coverModelDataWithExcel(rowIndex, excelChangeData.get(rowIndex), model);
                    }
                    // 清除数据
                    clearAmountRelateFields(rowIndex, model);
                } else if (sceneType.equals(CalcSceneType.EXCEL_IMPORT_ADD.getCode())) {// 导入上传
                    excelImportAddCacl(rowIndex, billEntryRow, model, billEntity, rateManager);
                } else if (sceneType.equals(CalcSceneType.EXCEL_IMPORT_UPDATE.getCode())) {
                    excelImportChangeCacl(rowIndex, billEntryRow, model, billEntity, rateManager, excelChangeData);
                } else if (sceneType.equals(CalcSceneType.PAGE_CALC.getCode())) {
                    pageChangeCacl(rowIndex, changeType, model, billEntity, rateManager, billEntryRow, CalcSceneType.PAGE_CALC, operateType);
                }
            }
        }
    }

}
