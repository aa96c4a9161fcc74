/*
 * Drives a child display-settings form opened from a salary standard page, keyed throughout by the
 * parent page id. Before binding, it reads the parent's "type" value and uses it to build dynamic
 * controls: custom control metas, a cloned entity type with extra properties, and checkbox
 * controls for "rank_"/"item_" keys. After binding, it fills the combo boxes, checkboxes and
 * calculation-method options from the display parameters cached for the parent page. Each user
 * change is written back to the parent view as a DisplayParamPropEntity, and the
 * calculation-method area and settings form are then rebuilt.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.swc.hcdm.common.stdtab.CalculationMethodEnum;
import kd.sdk.swc.hcdm.common.stdtab.DisplayParamNew;
import kd.sdk.swc.hcdm.common.stdtab.DisplayParamPropEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;
import kd.sdk.swc.hcdm.common.stdtab.ViewControlParam;
import kd.swc.hcdm.business.salarystandard.DisplayModePaintHelper;
import kd.swc.hcdm.business.salarystandard.DisplayParamHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.salarystandard.StdValidatorHelper;
import kd.swc.hcdm.business.validator.ValidatorAdapter;
import kd.swc.hcdm.business.validator.bean.ValidateContext;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hcdm.business.validator.bean.ValidatorTree;

public class SalaryStandardDisplaySettingEdit extends SalaryStandardBaseEdit {

    /**
     * Container of the calculation-method options; it is hidden when the standard type has no
     * available method and disabled when the view's canEdit is below 1.
     */
    private static final String AP_CALC = "calcap";
    private static final String LBL_CALC = "labelap";

    public static final String LAB_SUFFIX = "_lab";
    public static final String SALARY_GRADE_SORT = "salary_grade_sort";
    public static final String SALARY_RANK_SORT = "salary_rank_sort";
    public static final String SHOW_SALARY_COUNT = "show_salary_count";

    public static final String PROJECT_TAB = "project_tab";
    public static final String GRADE_TAB = "grade_tab";
    /**
     * 设置区容器
     */
    public static final String AP_SETTING = "settingap";

    private static final String FLEX_PANEL_AP_SHOW = "flexpanelap_show";

    /**
     * Maps the fixed control keys to the display-parameter property names sent to the parent;
     * "rank_"/"item_" keys are not in it and are sent under their own control key.
     */
    public static Map<String, String> fieldRegistry = new HashMap<>(16);

    static {
        fieldRegistry.put(SALARY_RANK_SORT, "displaySalaryRankSort");
        fieldRegistry.put(SALARY_GRADE_SORT, "displaySalaryGradeSort");
        fieldRegistry.put(SHOW_SALARY_COUNT, "displayOnlySalaryCount");
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // The parent view is fetched without plugins through the parent page id; a null type falls
        // back to SALARYCOUNT, the same fallback getEntityType uses.
        Object type = SessionManager.getCurrent()
            .getViewNoPlugin((((FormShowParameter) args.getSource()).getParentPageId())).getModel().getValue("type");
        SalaryStandardTypeEnum typeEnum =
            type == null ? SalaryStandardTypeEnum.SALARYCOUNT : SalaryStandardTypeEnum.getFromCode((String) type);
        DisplayModePaintHelper.toLoadCustomControlMetas(args, FLEX_PANEL_AP_SHOW, false, typeEnum);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        // Dynamic properties are registered on a clone, so the original entity type is left
        // untouched; a clone failure is rethrown as a KDException with code "getEntityType".
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("getEntityType", exp.getMessage()));
        }
        // With no parent view, no new entity type is set and the original one stays in use.
        if (getView().getParentView() != null) {
            Object type = getView().getParentView().getModel().getValue("type");
            SalaryStandardTypeEnum typeEnum =
                type == null ? SalaryStandardTypeEnum.SALARYCOUNT : SalaryStandardTypeEnum.getFromCode((String) type);
            DisplayModePaintHelper.registerDynamicProps(newMainType, false, typeEnum);
            args.setNewEntityType(newMainType);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        String key = args.getKey();
        // Only the dynamically registered checkbox keys get a control built here; every other key
        // keeps the default lookup.
        if (key.startsWith("rank_") || key.startsWith("item_") || key.equals(SHOW_SALARY_COUNT)) {
            DisplayModePaintHelper.createCheckBoxControl(args, key, getView());
        }
    }

    /**
     * The type comes from the cached entry and is null when the cache entry or its base entity is
     * missing.
     */
    public void createNewData(BizDataEventArgs args) {
        DisplayModePaintHelper.toCreateNewData(args, getModel(), false, getSalaryStandardType());
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // When no cache entry exists for the parent page, nothing is painted and the display
        // parameters are not pushed to the parent.
        SalaryStandardEntryData stdData =
            SalaryStandardCacheHelper.getEntryData(getView().getFormShowParameter().getParentPageId());

        if (stdData != null) {
            if (stdData.getStdBaseEntity() != null) {
                DisplayModePaintHelper.toBindData(this.getView(), FLEX_PANEL_AP_SHOW, false,
                    stdData.getStdBaseEntity().getType());
            }
            // Runs even when the base entity is null, as long as the cache entry exists.
            updateSettingForm(stdData.getDisplayParam(), this.getView().getParentView());
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Values are filled after binding so that they land on the controls created during loading
        // and binding.
        initDisplaySettingByCacheEntryData();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            // Only this operation refreshes the settings area; every other operation key is
            // ignored.
            case "donothing_refreshtable":
                reflushSettingFlexVisible();
                initSettingFormByFormId();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String key = args.getProperty().getName();
        if (key.startsWith("rank_") || key.startsWith("item_")) {
            // Only the first entry of the change set is read; "rank_"/"item_" keys are forwarded
            // unchanged, with the checkbox value converted to an int.
            updateEntryEntityByPosition(key, getBooleanValueToInt(args.getChangeSet()[0].getNewValue()));
        } else {
            switch (key) {
                case "calcmethod":
                    // The new method is written to the parent before the settings form is rebuilt,
                    // so the rebuild sees the updated method.
                    updateCalcType((String) args.getChangeSet()[0].getNewValue(), this.getView().getParentView());
                    initSettingFormByFormId();
                    break;
                case SALARY_GRADE_SORT:
                case SALARY_RANK_SORT:
                    // A null combo value reaches the parent as -1 through getIntValue.
                    updateEntryEntityByPosition(fieldRegistry.get(key), getIntValue(args.getChangeSet()[0].getNewValue()));
                    break;
                case SHOW_SALARY_COUNT:
                    updateEntryEntityByPosition(fieldRegistry.get(key), getBooleanValueToInt(args.getChangeSet()[0].getNewValue()));
                    break;
                default:
                    break;
            }
        }
    }




    /**
     * 初始化配置区
     */
    private void initDisplaySettingFlex(DisplayParamNew displayParam) {
        // All three fields are made visible first, so a field hidden for an earlier parameter set
        // can reappear; initComboBox and initCheckBox then hide those whose code is not visible.
        getView().setVisible(true, SALARY_RANK_SORT, SALARY_GRADE_SORT, SHOW_SALARY_COUNT);
        initComboBox(displayParam.getDisplaySalaryRankSort(), SALARY_RANK_SORT);
        initComboBox(displayParam.getDisplaySalaryGradeSort(), SALARY_GRADE_SORT);
        initCheckBox(displayParam.getDisplayOnlySalaryCount(), SHOW_SALARY_COUNT);

        LinkedHashMap<Long, Integer> itemLevelParam = displayParam.getItemLevelParam();
        LinkedHashMap<Long, Integer> rankLevelParam = displayParam.getRankLevelParam();

        // There is one checkbox per item id, with key "item_" plus the id; ids without a
        // registered property are skipped inside initCheckBox.
        for (Map.Entry<Long, Integer> itemLevel : itemLevelParam.entrySet()) {
            initCheckBox(itemLevel.getValue(), "item_" + itemLevel.getKey());
        }

        for (Map.Entry<Long, Integer> rankLevel : rankLevelParam.entrySet()) {
            initCheckBox(rankLevel.getValue(), "rank_" + rankLevel.getKey());
        }
    }

    /**
     * Rereads the cache and expects both the entry and its base entity to be present; it returns
     * quietly only when the type is null.
     */
    private void initAvailableCalcMethod() {
        SalaryStandardEntryData stdData =
            SalaryStandardCacheHelper.getEntryData(getView().getFormShowParameter().getParentPageId());
        SalaryStandardBaseEntity stdBaseEntity = stdData.getStdBaseEntity();
        SalaryStandardTypeEnum typeEnum = stdBaseEntity.getType();
        if(typeEnum == null) {
            return;
        }

        List<CalculationMethodEnum> availableCalcMethod = DisplayParamHelper.getAvailableCalcMethod(typeEnum);
        initAvailableCalcMethod(availableCalcMethod, stdBaseEntity.getCalcMethod(), stdData.getViewControlParam());
    }

    private void initAvailableCalcMethod(List<CalculationMethodEnum> availableCalcMethod, CalculationMethodEnum calcMethod, ViewControlParam viewControlParam) {
        //不可用,控制整个区域隐藏
        if (CollectionUtils.isEmpty(availableCalcMethod)) {
            getView().setVisible(false, AP_CALC);
            return;
        }

        //可用计算方式有值,显示区域
        getView().setVisible(true, AP_CALC);

        // A canEdit below 1 disables the area but still shows it and still sets its value below.
        if(viewControlParam.getCanEdit() < 1) {
            getView().setEnable(false, AP_CALC);
        }

        // Every enum value has an option key "calcmethod" plus its code; only the options whose
        // method is in the available list are shown.
        for (CalculationMethodEnum calculationMethodEnum : CalculationMethodEnum.values()) {
            String key = this.getCalcMethodItemKey("calcmethod", calculationMethodEnum);
            getView().setVisible(availableCalcMethod.contains(calculationMethodEnum), key);
        }

        // The list is non-empty here because of the earlier return; a saved method that is absent
        // or null falls back to the first available method.
        if(availableCalcMethod.contains(calcMethod)) {
            getModel().setValue("calcmethod", calcMethod.getCode());
        }else {
            //获取实体中保存的计算方式代码未找到,从可用值中直接选一个
            getModel().setValue("calcmethod", availableCalcMethod.get(0).getCode());
        }
    }

    private String getCalcMethodItemKey(String prefix, CalculationMethodEnum calculationMethodEnum) {
        return prefix + calculationMethodEnum.getCode();
    }

    /**
     * 通过缓存实体初始化显示设置的数据和可用字段
     */
    private void initDisplaySettingByCacheEntryData() {
        // Returns without filling anything when the cache entry or its type is missing.
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(parentPageId);
        if (null == stdData) {
            return;
        }

        SalaryStandardBaseEntity stdBaseEntity = stdData.getStdBaseEntity();
        SalaryStandardTypeEnum typeEnum = stdBaseEntity.getType();
        if (null == typeEnum) {
            return;
        }

        DisplayParamNew displayParam = stdData.getDisplayParam();
        DisplayModePaintHelper.trySetFromSecondOrFourthModel(getView(), displayParam, parentPageId, stdData, false);

        // The setValue calls below run between beginInit and endInit, so these initial values are
        // treated as initialization and not as user edits reaching propertyChanged.
        getModel().beginInit();

        // 初始化显示区
        initDisplaySettingFlex(displayParam);

        // 设置flex区域的显示
        setSettingFlexVisible(stdData);

        List<CalculationMethodEnum> availableCalcMethod = DisplayParamHelper.getAvailableCalcMethod(typeEnum);
        initAvailableCalcMethod(availableCalcMethod, stdBaseEntity.getCalcMethod(), stdData.getViewControlParam());

        // 初始化配置区
        initSettingFormByFormId();

        getModel().endInit();

        // After endInit, each field is refreshed explicitly so the client shows the values set
        // during init.
        getView().updateView(SHOW_SALARY_COUNT);
        getView().updateView(SALARY_RANK_SORT);
        getView().updateView(SALARY_GRADE_SORT);
        getView().updateView(SALARY_RANK_SORT);
        getView().updateView(AP_CALC);

        LinkedHashMap<Long, Integer> itemLevelParam = displayParam.getItemLevelParam();
        LinkedHashMap<Long, Integer> rankLevelParam = displayParam.getRankLevelParam();

        // The dynamic checkboxes are refreshed from the same key sets that initDisplaySettingFlex
        // used to set them.
        for (Map.Entry<Long, Integer> itemLevel : itemLevelParam.entrySet()) {
            getView().updateView("item_" + itemLevel.getKey());
        }

        for (Map.Entry<Long, Integer> rankLevel : rankLevelParam.entrySet()) {
            getView().updateView("rank_" + rankLevel.getKey());
        }

    }

    private void setSettingFlexVisible(SalaryStandardEntryData stdData) {
        getView().setVisible(true, AP_SETTING);
    }

    private void reflushSettingFlexVisible() {
        SalaryStandardEntryData stdData =
            SalaryStandardCacheHelper.getEntryData(getView().getFormShowParameter().getParentPageId());
        setSettingFlexVisible(stdData);
    }

    private boolean validateMustInput(SalaryStandardEntryData entryData) {
        // Builds the must-input validator tree for the entry data and runs it; returns false on
        // the first failed result and true when every result succeeds or there are none.
        ValidateContext<SalaryStandardEntryData> validateContext = new ValidateContext<>(entryData);
        ValidatorTree tree = StdValidatorHelper.getMustInputValidatorTreeForDesign(validateContext);
        ValidatorAdapter adapter = ValidatorAdapter.build(validateContext, tree);
        adapter.validate();
        List<ValidateResult> results = adapter.getValidateContext().getResults();
        for (ValidateResult result : results) {
            if (!result.isSuccess()) {
                return false;
            }
        }
        return true;
    }

    private void initComboBox(int code, String position) {
        // A visible code is stored directly as the combo value; otherwise the field is hidden
        // together with its label area.
        if (DisplayParamHelper.checkVisibleByCode(code)) {
            getModel().setValue(position, code);
        } else {
            this.hiddenAreaWithLab(position);
        }
    }

    private void initCheckBox(int code, String position) {
        // Controls whose property was not registered on the entity type are skipped, so display
        // parameters without a matching control are ignored.
        if(getModel().getProperty(position) == null) {
            return;
        }

        if (DisplayParamHelper.checkVisibleByCode(code)) {
            // The int code is converted to the boolean the checkbox expects; a code that is not
            // visible hides the checkbox instead.
            getModel().setValue(position, DisplayParamHelper.getValueForBooleanAp(code));
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{position});
        }
    }

    private void updateEntryEntityByPosition(String position, int value) {
        // The parent is updated first, then the calculation-method options and settings form are
        // rebuilt so that both reflect the parent's new data.
        doUpdateEntryEntityByPosition(new DisplayParamPropEntity(position, value), this.getView().getParentView());
        initAvailableCalcMethod();
        initSettingFormByFormId();
    }


    private int getBooleanValueToInt(Object newValue) {
        // Goes through toString and Boolean.valueOf, so only a "true" text (ignoring case) becomes
        // true; a null value fails on toString.
        return DisplayParamHelper.displayParamBooleanValueToInt(Boolean.valueOf(newValue.toString()));
    }

    private int getIntValue(Object newValue) {
        // Null becomes "-1" and so -1, and "2" becomes 2; text that is not numeric throws
        // NumberFormatException.
        return Integer.parseInt((String) Optional.ofNullable(newValue).map(Object::toString).orElse("-1"));
    }

    private SalaryStandardTypeEnum getSalaryStandardType() {
        // Returns null when the cache entry or its base entity is missing, and callers receive
        // that null unchanged.
        SalaryStandardEntryData stdData =
                SalaryStandardCacheHelper.getEntryData(getView().getFormShowParameter().getParentPageId());
        if (stdData == null) {
            return null;
        }
        SalaryStandardBaseEntity stdBaseEntity = stdData.getStdBaseEntity();
        if (stdBaseEntity != null) {
            return stdBaseEntity.getType();
        }
        return null;
    }
}
