package kd.swc.hcdm.formplugin.adjapprbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.entity.AdjApprPerQueryParam;
import kd.swc.hcdm.business.adjapprbill.enums.YesOrNoEnum;
import kd.swc.hcdm.business.helper.DynamicObjectValueHelper;
import kd.swc.hcdm.common.constants.DecAdjApprConstants;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Static helpers for the adjustment approval bill form: entry-row grid updates, amount totals,
 * currency and format handling, and save/copy/delete operations on the detail entry.
 */
public class DecAdjApprFormUtils {

    /**
     * @描述   修改人员台账添加按钮的名称
     */
    public static void changeAdjEntryOperateButtonName(String attrButionType, IFormView formView) {
        // 人员台账菜单按钮
        Map<String, Object> controlMap = new HashMap(1);
        Map<String, Object> titleMap = new HashMap(1);
        // Locale.ROOT keeps the formatting independent of the JVM locale. %1$s receives the
        // display name of the attribution type.
        String addAdjPersonTitle = String.format(Locale.ROOT, ResManager.loadKDString("添加%1$s人员", "DecAdjApprFormUtils_3",
            "swc-hcdm-formplugin"), AdjAttributionType.getByCode(attrButionType).getDisplayName());
        // The title is keyed by the current language, so only that language's button text is
        // replaced.
        titleMap.put(ResManager.getLanguage(), addAdjPersonTitle);
        controlMap.put("text", titleMap);
        formView.updateControlMetadata("advconbaritemap", controlMap);
    }

    /**
    * @描述 修改定调薪汇率提示信息
     **/
    public static void changeExchangeRateDateTips(String attributionType, IFormView formView) {
        DateEdit exchangeRateDateEdit = (DateEdit)formView.getControl(DecAdjApprConstants.KEY_EXCHANGERATEDATE);
        Tips tips = new Tips();
        tips.setType("text");
        if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
            // Placeholders {0} to {4} are each filled with a CRLF, which splits the tip into
            // separate lines. The five array entries must stay in step with the five placeholders.
            tips.setContent(new LocaleString(
                ResManager.loadKDString("一、哪种情况会进行汇率换算：{0} 1）当定薪币种与薪酬标准币种不一致，定薪金额会使用汇率进行换算。{1} 2）当定薪币种与薪酬标准币种不一致，薪酬比率、薪酬渗透率会使用汇率进行换算。{2} "
                    + "二、汇率如何进行换算：{3} 1）有直接汇率：优先取汇率表中生效日期<=定调薪汇率日期的直接汇率进行换算。{4} 2）无直接汇率：无直接汇率：取汇率表中生效日期<=定调薪汇率日期的间接汇率进行换算。", "DecAdjApprFormUtils_11",
                    "swc-hcdm-formplugin", (Object[])new String[]{"\r\n", "\r\n", "\r\n", "\r\n", "\r\n"})));
        } else {
            tips.setContent(new LocaleString(ResManager.loadKDString(
                "一、哪种情况会进行汇率换算：{0} 1）当上一次与本次调薪币种不一致，计算调薪金额、金额会使用汇率进行换算。{1} 2）当本次调薪币种与薪酬标准表币种不一致，计算薪酬比率、薪酬渗透率会使用汇率进行换算。{2} "
                    + "二、汇率如何进行换算：{3} 1）有直接汇率：优先取汇率表中生效日期<=调薪汇率日期的直接汇率进行换算。{4} 2）无直接汇率：取汇率表中生效日期<=调薪汇率日期的间接汇率进行换算。",
                "DecAdjApprFormUtils_12", "swc-hcdm-formplugin",
                    (Object[])new String[]{"\r\n", "\r\n", "\r\n", "\r\n", "\r\n"})));
        }
        exchangeRateDateEdit.addTips(tips);
    }

    /**
     * 设置视图中指定字段的控件Enable属性
     */
    public static void setEnable(IFormView view, Boolean value, int rowIndex, String... ctlKeys) {
        for (String ctlKey : ctlKeys) {
            Control ctl = view.getControl(ctlKey);
            if (ctl != null) {
                // Every control found by key is cast to FieldEdit.
                IDataEntityProperty iDataEntityProperty = ((FieldEdit)ctl).getProperty();
                if (iDataEntityProperty != null) {
                    // Only fields whose parent type is an entry type are enabled or disabled, and
                    // only for the given row. Header fields are left unchanged.
                    IDataEntityType iDataEntityType = iDataEntityProperty.getParent();
                    // 如果是单据体内的，则设置单据体字段的enable
                    if (iDataEntityType instanceof EntryType) {
                        ((FieldEdit)ctl).setEnable("", value, rowIndex);
                    }
                }
            }
        }
    }

    /**
    * @描述 设置基础资料控件事件注册
     **/
    public static void registerListenerForBaseData(AbstractFormPlugin plugin, Collection<String> baseDataFields) {
        // Returns early unless the plugin implements at least one of the select listener
        // interfaces. Only the before-select listener is attached, so a plugin that implements
        // only the after-select interface gets nothing registered.
        if (CollectionUtils.isEmpty(baseDataFields)
            || !(plugin instanceof BeforeF7SelectListener || plugin instanceof AfterF7SelectListener)) {
            return;
        }
        for (String baseDataField : baseDataFields) {
            BasedataEdit basedataEdit = plugin.getView().getControl(baseDataField);
            if (basedataEdit != null && plugin instanceof BeforeF7SelectListener) {
                basedataEdit.addBeforeF7SelectListener((BeforeF7SelectListener)plugin);
            }
        }
    }

    /**
    * @描述 设置分录金额列汇币字段
     **/
    public static void setCurrencySign(int[] rowIndexes, IFormView formView, IDataModel billModel, String buildKey) {
        DecAdjApprEntryGrid entryGrid = (DecAdjApprEntryGrid)formView.getControl("adjapprdetailentry");
        EntityType entityType = (EntityType)billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
        IDataEntityProperty iDataEntityProperty = entityType.getProperties().get(buildKey);
        // Each row's formatting uses the currency held in that row's buildKey column. If the
        // column is absent, null is passed.
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            DynamicObject currencyDyObj =
                (DynamicObject)DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, buildKey, null);
            entryGrid.setFmtInfo(iDataEntityProperty, currencyDyObj);
        }
    }

    /**
    * @描述 更新单元格格式
    **/
    public static void updateCellFmt(int[] rowIndexes, IFormView formView, List<String> buildKey) {
        DecAdjApprEntryGrid entryGrid = (DecAdjApprEntryGrid)formView.getControl("adjapprdetailentry");
        for (int rowIndex : rowIndexes) {
            entryGrid.updateCellFmt(buildKey, rowIndex);
        }
    }

    /**
     * @描述   更新调薪金额合计结果
     * @param billView
     * @param attributionType
     */
    public static void updateFormatAmountResult(IFormView billView, String attributionType) {
        IDataModel billModel = billView.getModel();
        List<DynamicObject> changedEntryRows = getChangedEntryRows(billView, billModel);
        Map<String, BigDecimal> changedEntryRowAmountMap = null;
        // The same attribution-type switch picks amount or actualamount in
        // removeChangedEntryRowAmount. Both must read the same kind of amount, or the subtraction
        // and the addition will not cancel out.
        if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
            changedEntryRowAmountMap = getChangedEntryRowAmountMap(changedEntryRows, "dy_amount");
        } else {
            changedEntryRowAmountMap = getChangedEntryRowAmountMap(changedEntryRows, "dy_actualamount");
        }
        Map<Long, Map<Long, BigDecimal>> amountResultMap = parseAmountResultMap(billView.getPageCache());
        // This must run before the merge below. It takes the stored amounts of the changed rows
        // out of the cached totals, so that each changed row is counted once, with its edited
        // value. For example, with a cached "1_2" of 500 and a row stored as 100 and now 150, the
        // total goes 500 → 400 → 550.
        removeChangedEntryRowAmount(attributionType, billModel, changedEntryRows, amountResultMap);
        // 将两层map转换为一层map
        Map<String, BigDecimal> amountMap = new HashMap<>(amountResultMap.size());
        // Flattens the totals back to "currencyId_frequencyId" keys. This is the same format that
        // getChangedEntryRowAmountMap builds, so the two maps can be matched key by key.
        amountResultMap.keySet().forEach(
            currencyId -> amountResultMap.get(currencyId).keySet().forEach(frequencyId -> amountMap
                .putIfAbsent(String.format("%s_%s", currencyId, frequencyId), amountResultMap.get(currencyId).get(frequencyId))));
        // 调薪金额合计的key=币种期间、value=分录汇总的金额
        // 处理币种期间相同金额累加
        // 数据库中的metadata和页面上修改后的数据metadata来进行累计
        // 先处理页面上修改后数据的amountMap，获取拼接串
        // 后处理数据库中的数据,比较是否存在相同币种期间的,有的话金额累加
        // 但是存在变更分录后的分录行,求值后的数据中又有不存在的币种期间数据
        Iterator<Map.Entry<String, BigDecimal>> iterator = amountMap.entrySet().iterator();
        // Replacing the value of a key that is already present does not change the map's
        // structure, so this iterator stays valid. Keys matched here are removed from
        // changedEntryRowAmountMap. Whatever is left there is a currency-frequency pair with no
        // cached total, and it is formatted separately below.
        while (iterator.hasNext()) {
            Map.Entry<String, BigDecimal> amount = iterator.next();
            String amountKey = amount.getKey();
            BigDecimal changedEntryRowAmount = changedEntryRowAmountMap.get(amountKey);
            if (changedEntryRowAmount != null) {
                amountMap.put(amountKey, amount.getValue().add(changedEntryRowAmount));
                changedEntryRowAmountMap.remove(amountKey);
            }
        }
        // amountMap和changedEntryRowAmountMap传入进行两次计算，得到两个结果，在将结果进行合并
        List<String> amountResultList = DecAdjApprGridHelper.getFormatAmountResult(amountMap, billModel);
        // 同上计算changedEntryRowAmountMap
        List<String> propChangeAmountResult =
            DecAdjApprGridHelper.getFormatAmountResult(changedEntryRowAmountMap, billModel);
        // 将两个结果的character放在一个集合中
        amountResultList.addAll(propChangeAmountResult);
        // 排序
        Collections.sort(amountResultList);
        // 调薪金额合计放在统计面板上显示
        Label totalAmountLabel = (Label)billView.getControl("adjtotalamount");
        // With no totals the label shows "0". Otherwise the formatted per-currency-frequency
        // amounts, sorted as strings, are joined with "+".
        totalAmountLabel
            .setText(CollectionUtils.isEmpty(amountResultList) ? "0" : StringUtils.join(amountResultList.toArray(), "+"));
        // Refreshes the statistic panel so the new label text is shown.
        billView.updateView("statisticpanel");
    }

    /**
     * @描述   根据分录中币种期间、调薪金额分组
     * @param changedEntryRows
     * @return
     */
    private static Map<String, BigDecimal> getChangedEntryRowAmountMap(List<DynamicObject> changedEntryRows,
        String columnKey) {
        // Rows with a null amount are left out. The rest are summed per currency and frequency,
        // starting from zero. For example, two rows of currency 1 and frequency 2 with 100 and 50
        // give "1_2" = 150.
        return changedEntryRows.stream().filter(changedEntryRow -> changedEntryRow.getBigDecimal(columnKey) != null)
            .collect(Collectors.groupingBy(
                key -> String.format("%s_%s", key.getLong("dy_currency.id"),
                    key.getLong("dy_frequency.id")),
                Collectors.mapping(value -> value.getBigDecimal(columnKey),
                    Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
    }

    /**
     * 页面缓存中的合计金额换成两层map，外层key币种id，内层key周期id，内层value金额之和
     * @param pageCache
     * @return
     */
    private static Map<Long, Map<Long, BigDecimal>> parseAmountResultMap(IPageCache pageCache) {
        // The page cache must hold "amountResultMap" as a JSON object that maps
        // "currencyId_frequencyId" to an amount.
        Map<String, BigDecimal> amountResultMap = JSON.parseObject(pageCache.get("amountResultMap"),
            new TypeReference<Map<String, BigDecimal>>() {
            }, Feature.OrderedField);
        Map<Long, Map<Long, BigDecimal>> newAmountResultMap = new HashMap<>(amountResultMap.size());
        for (Map.Entry<String, BigDecimal> entry : amountResultMap.entrySet()) {
            String currFreqGroupKey = entry.getKey();
            BigDecimal amount = entry.getValue();
            // Each key must split on "_" into exactly a currency id and a frequency id, converted
            // to Long. For example, "1_2" gives currency 1 and frequency 2.
            Long[] currFreqGroupKeys = (Long[])ConvertUtils.convert(currFreqGroupKey.split("_"), Long.class);
            newAmountResultMap.computeIfAbsent(currFreqGroupKeys[0], o -> Maps.newHashMap());
            if (newAmountResultMap.get(currFreqGroupKeys[0]) != null) {
                // With putIfAbsent, the first amount seen for a currency-frequency pair is kept.
                newAmountResultMap.get(currFreqGroupKeys[0]).putIfAbsent(currFreqGroupKeys[1], amount);
            } else {
                Map<Long, BigDecimal> freqToAmountMap = new HashMap<>(1);
                freqToAmountMap.putIfAbsent(currFreqGroupKeys[1], amount);
                newAmountResultMap.put(currFreqGroupKeys[0], freqToAmountMap);
            }
        }
        return newAmountResultMap;
    }

    /**
     * @描述 从metadata合计金额中移除变更的分录行的历史金额（移除变更过的币种期间的历史金额）
     * @param attributionType
     * @param billModel
     * @param changedEntryRows
     * @param currFreqToAmountMap
     */
    private static void removeChangedEntryRowAmount(String attributionType, IDataModel billModel,
        List<DynamicObject> changedEntryRows, Map<Long, Map<Long, BigDecimal>> currFreqToAmountMap) {
        // Stored detail entries are matched by the row's adjperentryid. The row's own id is passed
        // as the person id for the query.
        Set<Long> changeEntryIdSet = changedEntryRows.stream()
            .map(dyObj -> dyObj.getLong("adjperentryid")).collect(Collectors.toSet());
        List<Long> changeAdjPersonIdList = changedEntryRows.stream().map(dyObj -> dyObj.getLong("id"))
            .collect(Collectors.toList());
        AdjApprPerQueryParam adjApprPerQueryParam = new AdjApprPerQueryParam();
        // The query is limited to this bill's primary key, which is cast to Long.
        Long pkValue = (Long)billModel.getDataEntity().getPkValue();
        adjApprPerQueryParam.setAdjApprBillIds(Lists.newArrayList(pkValue));
        adjApprPerQueryParam.setAdjPersonIdList(changeAdjPersonIdList);
        DynamicObject[] adjApprPersonObjs = DecAdjApprGridHelper.getAdjApprPersonData(
            "id, entryentity, entryentity.currency, entryentity.frequency, entryentity.amount, entryentity.actualamount",
            adjApprPerQueryParam);
        for (DynamicObject adjApprPersonObj : adjApprPersonObjs) {
            DynamicObjectCollection adjApprPersonEntryObjs =
                adjApprPersonObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject adjApprPersonEntryObj : adjApprPersonEntryObjs) {
                if (changeEntryIdSet.contains(adjApprPersonEntryObj.getLong("id"))) {
                    long currencyId = adjApprPersonEntryObj.getLong("currency.id");
                    long frequencyId = adjApprPersonEntryObj.getLong("frequency.id");
                    BigDecimal entryAmount = null;
                    if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                        entryAmount = adjApprPersonEntryObj.getBigDecimal("amount");
                    } else {
                        entryAmount = adjApprPersonEntryObj.getBigDecimal("actualamount");
                    }
                    // 获取到的分录行金额为空跳过此次循环
                    if (Objects.isNull(entryAmount)) {
                        continue;
                    }
                    Map<Long, BigDecimal> freqToAmountMap = currFreqToAmountMap.get(currencyId);
                    // Stored entries whose currency or frequency has no cached total are skipped,
                    // and nothing is subtracted for them.
                    if (!MapUtils.isNotEmpty(freqToAmountMap)) {
                        continue;
                    }
                    BigDecimal amount = freqToAmountMap.get(frequencyId);
                    if (Objects.isNull(amount)) {
                        continue;
                    }
                    // compareTo ignores scale, so 100.00 minus 100 counts as zero. A pair that
                    // reaches zero is removed rather than kept, so it drops out of the displayed
                    // total.
                    if (amount.subtract(entryAmount).compareTo(BigDecimal.ZERO) == 0) {
                        freqToAmountMap.remove(frequencyId);
                    } else {
                        freqToAmountMap.put(frequencyId, amount.subtract(entryAmount));
                    }
                }
            }
        }
    }

    /**
     * @描述   添加附件前保存修改后的分录行数据
     */
    public static void saveEntryDataBeforeAddFile(IFormView billView, IDataModel billModel) {
        // 保存修改后的分录
        saveAdjApprChangedEntryRows(billView, billModel);
    }

    /**
     * @描述   修改分页信息之前保存数据
     * @param billView    
     * @param billModel    
     */
    public static void saveEntryDataBeforePageInfoChange(IFormView billView, IDataModel billModel) {
        // 保存修改后的分录
        saveAdjApprChangedEntryRows(billView, billModel);
    }

    /**
    * @描述 删除所有分录
    **/
    public static void deleteAllEntryRows(IDataModel billModel) {
        // 获取单据数据
        DynamicObject dataEntity = billModel.getDataEntity(true);
        // 草稿状态
        dataEntity.set("isdraft", YesOrNoEnum.YES.getCode());
        // The bill is flagged as a draft before its entry rows are deleted.
        Object pkValue = dataEntity.getPkValue();
        DecAdjApprGridHelper.deleteAllEntryRows((Long)pkValue, dataEntity);
    }

    /**
     * @描述   标准项被删除时调用，删除分录行
     */
    public static void doDeleteEntryIfDeleteStdItem(IFormView billView, List<Long> stdItemOldIdList,
        DynamicObject[] adjPersonDyObjs) {
        // 获取单据数据
        DynamicObject dataEntity = billView.getModel().getDataEntity(true);
        // 草稿状态
        dataEntity.set("isdraft", YesOrNoEnum.YES.getCode());
        DecAdjApprGridHelper.deleteEntryIfDeleteStdItem(dataEntity, stdItemOldIdList, adjPersonDyObjs);
    }

    /**
    * @描述 定调薪币种发生变更更新分录行
     **/
    public static void updateEntryRowIfCurrencyChange(IFormView billView, String attributionType,
        DynamicObjectType adjPersonEntityType) {
        IDataModel billModel = billView.getModel();
        Object currency = billModel.getValue("currency");
        DynamicObject dataEntity = billModel.getDataEntity(true);
        EntityType entityType =
            (EntityType)billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
        // Pending grid edits are saved before the bill is flagged as a draft and its rows are
        // recalculated for the new currency.
        saveAdjApprChangedEntryRows(billView, billModel);
        dataEntity.set("isdraft", YesOrNoEnum.YES.getCode());
        // For the decision attribution type, the rows are rebuilt against the new currency.
        // Otherwise the adjustment range and amount are recalculated.
        if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
            DecAdjApprGridHelper.updateEntryRowData(dataEntity, entityType, currency);
        } else {
            DecAdjApprGridHelper.calcAdjRangeAndAmount(dataEntity, entityType, currency);
        }
    }

    /**
     * @描述 更新分录行数据
     */
    public static void updateEntryRowData(IFormView billView) {
        IDataModel billModel = billView.getModel();
        int rowCount = billModel.getEntryRowCount("adjapprdetailentry");
        // When there are no entry rows, nothing is saved or recalculated.
        if (rowCount > 0) {
            DynamicObject dataEntity = billModel.getDataEntity(true);
            EntityType entityType =
                (EntityType)billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
            // Pending grid edits are saved before the rows are recalculated. A null currency is
            // passed in this case.
            saveAdjApprChangedEntryRows(billView, billModel);
            DecAdjApprGridHelper.updateEntryRowData(dataEntity, entityType, null);
        }
    }

    /**
     * @描述   复制分录行
     * @param billView
     * @param billModel
     * @param adjPersonEntityType
     */
    public static void copyEntryRows(IFormView billView, IDataModel billModel, DynamicObjectType adjPersonEntityType) {
        EntryGrid entryGrid = (EntryGrid)billView.getControl("adjapprdetailentry");
        int[] beCopyRows = entryGrid.getSelectRows();
        // 先把所有需要复制的行全部放在集合中一次性完成复制
        List<DynamicObject> beCopyRowDyObjList = new ArrayList<>(10);
        // The selected rows are read from the model before the changed rows are saved. All of them
        // are then copied in a single call.
        for (int beCopyRowIndex : beCopyRows) {
            beCopyRowDyObjList.add(billModel.getEntryRowEntity("adjapprdetailentry", beCopyRowIndex));
        }
        EntityType entityType = (EntityType)billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
        // 首先保存修改后的表格数据
        saveAdjApprChangedEntryRows(billView, billModel);
        DynamicObject dataEntity = billModel.getDataEntity(true);
        // When no rows are selected, nothing is copied, but the changed rows have still been
        // saved.
        if (CollectionUtils.isNotEmpty(beCopyRowDyObjList)) {
            DecAdjApprGridHelper.copyEntryRows(beCopyRowDyObjList, dataEntity, adjPersonEntityType, entityType);
        }
    }
}
