/*
 * Drives a dialog for editing the display names of salary grades or ranks, chosen by the dimension
 * type in the opening data. On bind, the JSON custom parameter "data" fills the form fields and
 * the entry grid, and a stepper field (formnumber for GRADE, formnumber1 otherwise) is set to the
 * row count. Changing the stepper adds or deletes rows, and each add or delete sets the stepper
 * back to the real row count. Save checks the minimum count, blank names, duplicate names, removed
 * original entries and a total-size cap, then returns the rows to the parent page and closes. The
 * opening data is deserialized again on every use, so it stays the baseline for reusing entry ids
 * by position.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.SalaryStandardSerializationUtils;
import kd.swc.hcdm.business.enums.SalaryStandardPreDataPolicyType;
import kd.swc.hcdm.business.enums.StdDimensionsType;
import kd.swc.hcdm.business.policy.salarystandard.IPreDataPolicy;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardImportHelper;
import kd.swc.hcdm.business.salarystandard.StdTabValSetHelper;
import kd.swc.hcdm.business.salarystandard.dimensions.ComparisonTemplate;
import kd.swc.hcdm.business.salarystandard.dimensions.GradeComparisonTemplate;
import kd.swc.hcdm.business.salarystandard.dimensions.RankComparisonTemplate;
import kd.swc.hcdm.business.vo.salarystandard.SalaryStandardEntryEntity;
import kd.swc.hcdm.business.vo.salarystandard.SalaryStandardEntryEntityVO;
import kd.swc.hcdm.business.vo.salarystandard.SalaryStandardPreDataParam;

/*
 * 薪酬标准显示名称设计器
 */
public class SalaryStandardNameDesignerEdit extends AbstractBasePlugIn {
    /**
     * Number of rows the toolbar add button appends per click.
     */
    private static final int ONE_ROW = 1;
    /**
     * Id given to rows with no original entry at the same position; getOriginEntryData treats id 0
     * as a new row.
     */
    private static final Long EMPTY_ID = 0L;
    public static final String PROJECT_RESOURCE = "swc-hcdm-formplugin";
    // 字段
    private static final String ENTRY_SEQ = "seq";
    private static final String ENTRY_DISPLAY_NAME = "displayname";
    /**
     * Grid column holding the id of the original entry a row reuses, read back by makeEntryEntity.
     */
    private static final String ENTRY_ENTITY_ID = "entityid";
    /**
     * Stepper used when the dimension type is GRADE; hiddenStepper hides whichever of the two
     * steppers does not apply.
     */
    private static final String FORM_NUMBER = "formnumber";
    private static final String RANK_FORM_NUMBER = "formnumber1";
    /**
     * Holds the pre-data policy as text, which getPreDataPolicy turns back into an enum constant
     * with valueOf.
     */
    private static final String FORM_PRE_DATA_POLICY = "predatapolicy";
    private static final String FORM_MIN_COUNT = "mincount";
    private static final String FORM_PREFIX = "prefix";
    private static final String FORM_SUFFIX = "suffix";
    /**
     * Stores StdDimensionsType.name(), so getDimensionsTypeFromModel can parse it with valueOf.
     */
    private static final String FORM_DIMENSIONS_TYPE = "dimensionstype";
    private static final String FORM_TYPE_SUFFIX = "typesuffix";
    // 操作
    private static final String BAR_ADD = "bar_add";
    private static final String BAR_CLEAN = "bar_clean";
    private static final String TOOL_BAR = "advcontoolbarap";
    private static final String BTN_CANCEL = "btn_cancel";
    private static final String BTN_SAVE = "btn_save";
    /**
     * Callback id that links showWarnConfirm to the branch in confirmCallBack.
     */
    private static final String DELETE_CONFIRM = "delete_confirm";
    // 分录
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Toolbar items are routed to itemClick, and the two buttons to click.
        addItemClickListeners(TOOL_BAR);
        addClickListeners(BTN_SAVE, BTN_CANCEL);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operateKey = evt.getItemKey();
        switch (operateKey) {
            case BAR_ADD:
                addOneRowLast();
                break;
            case BAR_CLEAN:
                cleanEntryEntity();
                break;
            default:
                break;
        }
    }

    /**
     * 清空分录
     */

    private void cleanEntryEntity() {
        // Only sets the stepper to 0; the rows themselves are removed by propertyChanged, which
        // handles the stepper change by deleting rows from 0 up to the old count.
        String stepperName = getStepperName();
        getModel().setValue(stepperName, 0);
        getView().updateView(stepperName);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 按打开参数设置状态
        getView().setStatus(getView().getFormShowParameter().getStatus());
        // 初始化填充数据
        SalaryStandardEntryEntityVO transformData = getTransformData();
        // Must run before hiddenStepper, because hiddenStepper reads the dimension type that
        // initFormData stores.
        initFormData(transformData);
        hiddenStepper();
    }

    private void hiddenStepper() {
        // RANK hides the grade stepper; every other type hides the rank stepper, matching
        // getStepperName.
        if (getDimensionsTypeFromModel() == StdDimensionsType.RANK) {
            getView().setVisible(false, FORM_NUMBER);
        } else {
            getView().setVisible(false, RANK_FORM_NUMBER);
        }
    }

    private SalaryStandardEntryEntityVO getTransformData() {
        // Deserialized again on each call rather than cached, so later reads always see the data
        // the dialog was opened with, not current edits.
        String content = (String) getView().getFormShowParameter().getCustomParam("data");
        return SalaryStandardSerializationUtils.fromJsonString(content,
            SalaryStandardEntryEntityVO.class);
    }

    private void initFormData(SalaryStandardEntryEntityVO transformData) {
        // With no opening data, the type falls back to RANK and the policy to NUMBER.
        if (null == transformData) {
            transformData = new SalaryStandardEntryEntityVO();
        }
        // 初始化类型信息
        StdDimensionsType stdDimensionsType = Optional.ofNullable(transformData.getType())
            .orElse(StdDimensionsType.RANK);
        // Written as name() so that valueOf in getDimensionsTypeFromModel can parse it back.
        getModel().setValue(FORM_DIMENSIONS_TYPE, stdDimensionsType.name());
        getModel().setValue(FORM_TYPE_SUFFIX, stdDimensionsType.getNameParam().loadKDString());
        // 初始化最少数量
        getModel().setValue(FORM_MIN_COUNT, transformData.getMinCount());

        // 初始化预置数据
        getModel().setValue(FORM_PRE_DATA_POLICY,
            Optional.ofNullable(transformData.getPreDataPolicy())
                .map(SalaryStandardPreDataParam::getPreDataPolicyType)
                .map(SalaryStandardPreDataPolicyType::getName)
                .orElseGet(SalaryStandardPreDataPolicyType.NUMBER::getName));

        // Sorted by their stored index so grid order follows index order, not list order.
        List<SalaryStandardEntryEntity> salaryStandardEntryEntities = getTransformEntryData(
            transformData);
        // 初始化显示名称阶梯数量
        if (stdDimensionsType == StdDimensionsType.GRADE) {
            getModel().setValue(FORM_NUMBER, salaryStandardEntryEntities.size());
        } else {
            getModel().setValue(RANK_FORM_NUMBER, salaryStandardEntryEntities.size());
        }

        // 初始化前后缀
        getModel().setValue(FORM_PREFIX, getPrefix(transformData));
        getModel().setValue(FORM_SUFFIX, getSuffix(transformData));
        // 初始化表格
        insertEntryEntity(salaryStandardEntryEntities);
    }

    private List<SalaryStandardEntryEntity> getTransformEntryData(
        SalaryStandardEntryEntityVO transformData) {
        // Ascending by getIndex; for indexes 3, 1, 2 the grid is filled in the order 1, 2, 3.
        return transformData.getSalaryStandardEntryEntities().stream()
            .sorted(Comparator.comparing(SalaryStandardEntryEntity::getIndex))
            .collect(Collectors.toList());
    }

    private String getSuffix(SalaryStandardEntryEntityVO transformData) {
        String suffix = Optional.ofNullable(transformData.getPreDataPolicy())
            .map(SalaryStandardPreDataParam::getSuffix)
            .orElse("");
        // Only in English sessions the suffix gets a leading space, e.g. "x" becomes " x", so it
        // is set apart when joined to a generated name.
        if (Lang.en_US.equals(RequestContext.get().getLang())) {
            suffix = ' ' + suffix;
        }

        return suffix;
    }

    private String getPrefix(SalaryStandardEntryEntityVO transformData) {
        String prefix = Optional.ofNullable(transformData.getPreDataPolicy())
            .map(SalaryStandardPreDataParam::getPrefix)
            .orElse("");
        // Mirrors getSuffix: in English sessions "P" becomes "P ", so the prefix does not run into
        // the name.
        if (Lang.en_US.equals(RequestContext.get().getLang())) {
            prefix = prefix + ' ';
        }
        return prefix;
    }

    private void insertEntryEntity(List<SalaryStandardEntryEntity> salaryStandardEntryEntities) {
        TableValueSetter setter = StdTabValSetHelper.getNameDesignerGridTableValueSetter(
            salaryStandardEntryEntities);
        // Rows are created between beginInit and endInit so that batch creation is not handled as
        // user edits; updateView then redraws the grid.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRY_ENTITY, setter);
        model.endInit();
        getView().updateView(ENTRY_ENTITY);

    }

    /**
     * 行删除后
     *
     * @param args 事件参数
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        // 值设置
        String stepperName = getStepperName();
        // Sets the stepper to the remaining row count, then reassigns index and id by position.
        resetCount(getEntryEntityRowCount(), stepperName);
        // 删除后ID 重新设置
        resetIdWithOldDataIndex();

    }

    /**
     * 添加后
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs args) {
        // 重设数量
        int rowCount = getEntryEntityRowCount();
        String stepperName = getStepperName();
        // Rows added through the grid also update the stepper, keeping it equal to the actual row
        // count.
        resetCount(rowCount, stepperName);
        // 默认选择最后一行
        selectLastRow(rowCount);
    }

    private void resetIdWithOldDataIndex() {
        // Ids follow position, not row identity. With original ids A, B, C at indexes 1 to 3,
        // deleting the middle row gives rows 0 and 1 the ids A and B, so C is the id that drops
        // out.
        Map<Integer, SalaryStandardEntryEntity> oldDataMapByIndex = getOldDataMapByIndex();
        getModel().beginInit();
        int entryEntityRowCount = getEntryEntityRowCount();
        for (int i = 0; i < entryEntityRowCount; i++) {
            DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRY_ENTITY, i);
            // Renumbers indexes 1-based in grid order, written straight onto the row object.
            rowEntity.set("index", i + 1);
            SalaryStandardEntryEntity oldEntityByIndex = oldDataMapByIndex.get(i);
            if (oldEntityByIndex != null) {
                // Rows past the end of the original data keep whatever id they already had.
                getModel().setValue(ENTRY_ENTITY_ID, oldEntityByIndex.getId(), i);
            }
        }
        getModel().endInit();
    }

    private void selectLastRow(int rowCount) {
        EntryGrid grid = getView().getControl(ENTRY_ENTITY);
        // Moves focus to the display name of the last row so the user can type the new name.
        grid.focusCell(rowCount - 1, ENTRY_DISPLAY_NAME);
    }

    private void addOneRowLast() {
        // The upper limit depends on which stepper applies to the current type.
        int maxRow = SalaryStandardImportHelper.getMaxRow(getStepperName());
        addRowLast(ONE_ROW, maxRow);
    }

    private void addRowLast(int count, int maxRow) {
        // 判断规则
        int rowCount = getEntryEntityRowCount();
        // At or above the limit nothing is added. The stepper is still set back to the real row
        // count afterwards, which undoes a requested increase, e.g. stepper 11 with max 10 and 10
        // rows goes back to 10.
        if (rowCount >= maxRow) {
            showOutOfLimitMessage(maxRow);
        } else {
            // 行集合操作
            List<SalaryStandardEntryEntity> createdDataList = createSalaryStandardEntryEntity(
                rowCount, count, getPrefixFromModel(), getSuffixFromModel());
            getModel().beginInit();
            insertEntryEntity(createdDataList);
            getModel().endInit();

        }
        // 创建完毕 更改表内数量
        rowCount = getEntryEntityRowCount();
        String stepperName = getStepperName();
        resetCount(rowCount, stepperName);
        // 默认选择最后一行
        selectLastRow(rowCount);
    }

    private String getStepperName() {
        // GRADE maps to formnumber; any other type maps to formnumber1.
        return getDimensionsTypeFromModel() == StdDimensionsType.GRADE ? FORM_NUMBER
            : RANK_FORM_NUMBER;
    }

    private void showOutOfLimitMessage(int maxRow) {
        String errMsg;
        // Message wording follows the type; %d is filled with maxRow, formatted under Locale.ROOT.
        if (getDimensionsTypeFromModel() == StdDimensionsType.RANK) {
            errMsg = String.format(Locale.ROOT, ResManager.loadKDString(
                "薪档有效范围为1~%d档，请在此范围内新增。", "SalaryStandardNameDesignerEdit_3", PROJECT_RESOURCE), maxRow);
        } else {
            errMsg = String.format(Locale.ROOT, ResManager.loadKDString(
                "薪等有效范围为1~%d，请在此范围内新增。", "SalaryStandardNameDesignerEdit_4", PROJECT_RESOURCE),
                maxRow);
        }
        getView().showTipNotification(errMsg);
    }

    private List<SalaryStandardEntryEntity> createSalaryStandardEntryEntity(int rowCount, int count,
        String prefix, String suffix) {
        // The policy must return at least count names, since createSalaryStandardEntryEntities
        // reads one per new row.
        return createSalaryStandardEntryEntities(rowCount, count,
            getPreDataPolicy().createPreData(rowCount, count, prefix, suffix));

    }

    private List<SalaryStandardEntryEntity> createSalaryStandardEntryEntities(int rowCount,
        int count, List<String> preDataList) {
        List<SalaryStandardEntryEntity> result = new ArrayList<>(count);
        // New rows at a position that existed originally take back that entry's id.
        Map<Integer, SalaryStandardEntryEntity> oldDataMap = getOldDataMapByIndex();
        for (int i = 0; i < count; i++) {
            String data = preDataList.get(i);
            SalaryStandardEntryEntity entryEntity = new SalaryStandardEntryEntity();
            // Position counted from 0. With 2 rows, adding 3 and original indexes 1 to 4,
            // positions 2 and 3 reuse the ids of indexes 3 and 4, and position 4 gets EMPTY_ID.
            int index = rowCount + i;
            SalaryStandardEntryEntity salaryStandardEntryEntity = oldDataMap.get(index);
            entryEntity.setId(
                salaryStandardEntryEntity != null ? salaryStandardEntryEntity.getId() : EMPTY_ID);
            entryEntity.setIndex(index);
            entryEntity.setDisplayName(data);
            result.add(entryEntity);
        }
        return result;
    }

    private Map<Integer, SalaryStandardEntryEntity> getOldDataMapByIndex() {
        SalaryStandardEntryEntityVO oldData = getTransformData();
        List<SalaryStandardEntryEntity> salaryStandardEntryEntities = oldData.getSalaryStandardEntryEntities();
        // Keys are the 0-based position (index minus 1); if two entries share an index, the first
        // one is kept.
        return salaryStandardEntryEntities.stream().collect(
            Collectors.toMap(entity -> entity.getIndex() - 1, Function.identity(), (p1, p2) -> p1));
    }

    private IPreDataPolicy getPreDataPolicy() {
        Object value = getModel().getValue(FORM_PRE_DATA_POLICY);
        // No stored policy falls back to NUMBER, the same default initFormData uses.
        if (null == value) {
            return SalaryStandardPreDataPolicyType.NUMBER.getPreDataPolicy();
        }
        return SalaryStandardPreDataPolicyType.valueOf(value.toString()).getPreDataPolicy();
    }

    private int getEntryEntityRowCount() {
        return getModel().getEntryEntity(ENTRY_ENTITY).getRowCount();
    }

    private String getPrefixFromModel() {
        return getFormStringValue(FORM_PREFIX);
    }

    private String getSuffixFromModel() {
        return getFormStringValue(FORM_SUFFIX);
    }

    private String getFormStringValue(String position) {
        // A missing value becomes an empty string, so prefix and suffix are never null.
        return Optional.ofNullable(getModel().getValue(position))
            .map(Object::toString)
            .orElse("");
    }

    private StdDimensionsType getDimensionsTypeFromModel() {
        // 初始化时已设置，直接取值
        return StdDimensionsType.valueOf(getModel().getValue(FORM_DIMENSIONS_TYPE).toString());
    }

    /**
     * 重设计数
     *
     * @param rowCount 行数
     */
    private void resetCount(int rowCount, String stepperName) {
        // Wrapped in beginInit/endInit so this programmatic stepper update is not handled by
        // propertyChanged as a user change, which would add or delete rows again.
        getModel().beginInit();
        getModel().setValue(stepperName, rowCount);
        getModel().endInit();
        getView().updateView(stepperName);

    }

    /**
     * 保存或取消
     *
     * @param evt 事件参数，事件源
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The button is found by the key of the control that raised the event.
        Control control = ((Control) evt.getSource());
        String key = control.getKey();
        switch (key) {
            case BTN_CANCEL:
                getView().close();
                break;
            case BTN_SAVE:
                validateAndShowConfirm();
                break;
            default:
                break;
        }
    }

    private void validateAndShowConfirm() {
        // Checks run in a fixed order: row count, blank names, trimmed-name duplicates, removal of
        // original entries, then the size cap inside transferDataToParentPage.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);

        if (!isDateCountEnough()) {
            return;
        }
        if (!isDataWithoutBlank(entryEntity)) {
            String errMsg = ResManager.loadKDString("显示名称不能为空。",
                "SalaryStandardNameDesignerEdit_1", PROJECT_RESOURCE);
            getView().showTipNotification(errMsg);
            return;
        }
        // Built before the duplicate check because building trims names, so " A" and "A" count as
        // duplicates.
        List<SalaryStandardEntryEntity> entities = makeEntryEntities(entryEntity);
        if (!isDataWithoutDuplication(entities)) {
            return;
        }
        SalaryStandardEntryData cachedData = getSalaryStandardEntryData();
        // 预置薪档标识
        Set<Long> preRankIds = cachedData.getRankEntities()
            .stream()
            .filter(entity -> entity.getRankIsUserSet() == 0 || entity.getRankIsSysPreSet() == 1)
            .map(SalaryRankEntity::getRankIdentity)
            .collect(Collectors.toSet());
        StdDimensionsType dimensionsType = getDimensionsTypeFromModel();
        List<SalaryStandardEntryEntity> transformEntryData = getTransformData().getSalaryStandardEntryEntities();
        // With no original entries there is nothing to compare, so the data goes straight back to
        // the parent.
        if (!CollectionUtils.isEmpty(transformEntryData)) {
            ComparisonTemplate template = getTemplateByType(
                getTransformData().getSalaryStandardEntryEntities(), entities, dimensionsType,
                preRankIds);
            if (template.hasAnyDeleted()) {
                // Returns here; the data is sent only if the user confirms, in confirmCallBack.
                showWarnConfirm(template.warningMessage());
                return;
            }
        }
        transferDataToParentPage(entities);
    }

    /**
     * 显示提示框
     *
     * @param message 提示信息
     */
    private void showWarnConfirm(String message) {
        // OK/Cancel dialog whose answer arrives in confirmCallBack under DELETE_CONFIRM.
        getView().showConfirm(message, MessageBoxOptions.OKCancel,
            new ConfirmCallBackListener(DELETE_CONFIRM, this));

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a "Yes" result continues. The rows are rebuilt from the grid, and the size cap is
        // still checked in transferDataToParentPage.
        if (callBackId.equals(DELETE_CONFIRM) && isClickYes(messageBoxClosedEvent)) {
            transferDataToParentPage(makeEntryEntities(getModel().getEntryEntity(ENTRY_ENTITY)));
        }

    }

    private boolean isClickYes(final MessageBoxClosedEvent messageBoxClosedEvent) {
        return StringUtils.equals("Yes", messageBoxClosedEvent.getResultValue());
    }

    private ComparisonTemplate getTemplateByType(
        List<SalaryStandardEntryEntity> transformData,
        List<SalaryStandardEntryEntity> entities, StdDimensionsType dimensionsType,
        Set<Long> preRankIds) {
        // RANK comparison also receives the preset rank ids; every other type uses the grade
        // comparison without them.
        if (dimensionsType == StdDimensionsType.RANK) {
            return new RankComparisonTemplate(transformData, getOriginEntryData(entities),
                preRankIds);
        }

        return new GradeComparisonTemplate(transformData, getOriginEntryData(entities));
    }

    private Set<Long> getOriginEntryData(List<SalaryStandardEntryEntity> entities) {
        //ID!=0 则一定是原有数据
        return entities.stream()
            .filter(entity -> entity.getId() != 0)
            .map(SalaryStandardEntryEntity::getId)
            .collect(Collectors.toSet());
    }

    // 获取当前编辑器上的数据返回
    private void transferDataToParentPage(List<SalaryStandardEntryEntity> entities) {
        SalaryStandardEntryEntityVO entityVO = new SalaryStandardEntryEntityVO();
        entityVO.setSalaryStandardEntryEntities(entities);
        //限制总和不大于10w
        if (entities != null) {
            // Over the cap, a notification is shown and the dialog stays open with nothing
            // returned.
            if (isOverLimitDataTotal(entities.size())) {
                return;
            }

        }

        getView().returnDataToParent(entityVO);
        getView().close();
    }

    private SalaryStandardEntryData getSalaryStandardEntryData() {
        // The entry data is read from a cache keyed by the parent page id, so this dialog must be
        // opened from that page.
        return SalaryStandardCacheHelper.getEntryData(
            getView().getFormShowParameter().getParentPageId());
    }

    private boolean isOverLimitDataTotal(int curCount) {
        final FormShowParameter fsp = this.getView().getFormShowParameter();
        if (fsp != null) {
            // For ranks, total = grades × items × rows; e.g. 20 × 50 × 101 = 101000 exceeds
            // 100000, and the message allows at most 100000 / 20 / 50 = 100.
            if ("true".equals(fsp.getCustomParam("salaryrank"))) {
                final String gradeCountStr = (String) fsp.getCustomParam("salarygradecount");
                final int gradeCount = Integer.parseInt(gradeCountStr);
                final String itemCountStr = (String) fsp.getCustomParam("salaryitemcount");
                final int itemCount = Integer.parseInt(itemCountStr);
                final int total = gradeCount * itemCount * curCount;
                if (total > 100000) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString(
                            "当前数据量过大，为保证使用体验，薪档最多可选择{0}档。",
                            "SalaryStandardNameDesignerEdit_7", "swc-hcdm-formplugin",
                            100000 / gradeCount / itemCount));
                    return true;
                }

            } else if ("true".equals(fsp.getCustomParam("salarygrade"))) {
                final String rankCountStr = (String) fsp.getCustomParam("salaryrankcount");
                final int rankCount = Integer.parseInt(rankCountStr);
                final String itemCountStr = (String) fsp.getCustomParam("salaryitemcount");
                final int itemCount = Integer.parseInt(itemCountStr);
                final int total = rankCount * itemCount * curCount;
                if (total > 100000) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString(
                            "当前数据量过大，为保证使用体验，薪等最多可选择{0}等。",
                            "SalaryStandardNameDesignerEdit_8", "swc-hcdm-formplugin",
                            100000 / rankCount / itemCount));
                    return true;
                }
            }
        }
        // With neither flag set to "true", no cap applies.
        return false;
    }

    private boolean isDataWithoutDuplication(List<SalaryStandardEntryEntity> entities) {
        // 不能有重复名称
        Map<String, List<SalaryStandardEntryEntity>> entryEntitiesByDisplayName = entities.stream()
            .collect(
                Collectors.groupingBy(SalaryStandardEntryEntity::getDisplayName));
        List<List<SalaryStandardEntryEntity>> duplicationEntryEntity = entryEntitiesByDisplayName.values()
            .stream()
            .filter(entryEntities -> entryEntities.size() > 1)
            .collect(Collectors.toList());

        // True when every display name occurs only once.
        if (duplicationEntryEntity.isEmpty()) {
            return true;
        }

        String errMsg = ResManager.loadKDString("显示名称存在重复，请修改。",
            "SalaryStandardNameDesignerEdit_2", PROJECT_RESOURCE);
        getView().showTipNotification(errMsg);
        return false;
    }

    private boolean isDataWithoutBlank(DynamicObjectCollection entryEntity) {
        // True when no row's name is null, empty or whitespace only.
        return null == entryEntity.stream()
            .filter(entity -> org.apache.commons.lang3.StringUtils.isBlank(entity.getString(ENTRY_DISPLAY_NAME)))
            .findFirst()
            .orElse(null);
    }

    private List<SalaryStandardEntryEntity> makeEntryEntities(
        DynamicObjectCollection entryEntity) {
        return entryEntity.stream()
            .map(this::makeEntryEntity)
            .collect(Collectors.toList());
    }

    private SalaryStandardEntryEntity makeEntryEntity(DynamicObject dynamicObject) {
        SalaryStandardEntryEntity entity = new SalaryStandardEntryEntity();
        entity.setId(dynamicObject.getLong(ENTRY_ENTITY_ID));
        // Non-blank names are trimmed and written back to the grid row, so the form shows the same
        // value that is returned.
        String displayName = org.apache.commons.lang3.StringUtils.isBlank(dynamicObject.getString(ENTRY_DISPLAY_NAME))
            ? dynamicObject.getString(ENTRY_DISPLAY_NAME)
            : dynamicObject.getString(ENTRY_DISPLAY_NAME).trim();
        // 置换去除空格后的数据，覆盖原form表格第一手数据
        dynamicObject.set(ENTRY_DISPLAY_NAME, displayName);
        entity.setDisplayName(dynamicObject.getString(ENTRY_DISPLAY_NAME));
        // The index is taken from the grid's seq column, not from the index field set in
        // resetIdWithOldDataIndex.
        entity.setIndex(dynamicObject.getInt(ENTRY_SEQ));
        return entity;
    }

    private boolean isDateCountEnough() {

        // E.g. with mincount 3 and 2 rows, save stops and the message asks for at least 3 rows.
        int minCount = Integer.parseInt(getModel().getValue(FORM_MIN_COUNT).toString());
        if (getEntryEntityRowCount() < minCount) {
            String errMsg = String.format(Locale.ROOT,
                ResManager.loadKDString("请至少设置%d行。", "SalaryStandardNameDesignerEdit_0",
                    PROJECT_RESOURCE), minCount);
            getView().showTipNotification(errMsg);
            return false;
        }
        return true;
    }

    /**
     * 属性改变后
     *
     * @param args 事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Each stepper passes its own upper limit to changeRowCount.
        String name = args.getProperty().getName();
        switch (name) {
            case FORM_NUMBER:
                // 薪等 modify
                changeRowCount(args, SalaryStandardImportHelper.getMaxRow(FORM_NUMBER));
                break;
            case RANK_FORM_NUMBER:
                // 薪档 modify
                changeRowCount(args, SalaryStandardImportHelper.getMaxRow(RANK_FORM_NUMBER));
                break;
            default:
                break;
        }
    }

    private void changeRowCount(PropertyChangedArgs args, int maxRow) {
        // 进行对应的数据设置
        ChangeData changeData = args.getChangeSet()[0];
        int oldValue = Optional.ofNullable(changeData)
            .map(ChangeData::getOldValue)
            .map(p -> Integer.parseInt(p.toString()))
            .orElse(0);
        int newValue = Optional.ofNullable(changeData)
            .map(ChangeData::getNewValue)
            .map(p -> Integer.parseInt(p.toString()))
            .orElse(0);
        // Ignores no change and old values outside 0 to maxRow. A new value above maxRow is
        // lowered to maxRow with a message: with max 10, old 4 and new 15, six rows are added.
        if (oldValue == newValue || oldValue > maxRow || oldValue < 0) {
            return;
        } else if (newValue > maxRow) {
            showOutOfLimitMessage(maxRow);
            newValue = maxRow;
        }
        // A negative entry is raised to 0, which removes all rows.
        if (newValue < 0) {
            showOutOfLimitMessage(maxRow);
            newValue = 0;
        }
        controlGridRows(oldValue, newValue, maxRow);
    }

    private void controlGridRows(int oldValue, int newValue, int maxRow) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // old>new,delete row 反之 add row
        if (oldValue > newValue) {
            // Deletes positions from newValue up to oldValue minus 1; old 5 and new 2 delete rows
            // [2, 3, 4], after which afterDeleteRow renumbers the rest.
            model.deleteEntryRows(ENTRY_ENTITY, createIntArrayRange(newValue, oldValue));

        } else {
            // Equal values were filtered out earlier, so this branch always adds newValue minus
            // oldValue rows.
            addRowLast(newValue - oldValue, maxRow);
        }
    }

    private int[] createIntArrayRange(int newValue, int oldValue) {
        // One slot per removed position, filled in ascending order.
        int[] result = new int[oldValue - newValue];
        for (int i = newValue; i < oldValue; i++) {
            result[i - newValue] = i;
        }
        return result;
    }
}
