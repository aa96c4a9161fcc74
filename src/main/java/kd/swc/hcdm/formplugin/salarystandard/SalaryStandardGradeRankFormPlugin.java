/*
 * Backs a pop-up form for editing salary grade and rank ranges for one row of a parent
 * salary-standard page, which passes a JSON GradeRankValueOutbound under "setGradeRankBound" and
 * its page id under "main_page". Before binding, the grade and rank names are read from the parent
 * model and used to fill the range drop-downs and to rebuild any existing ranges as grid rows.
 * Each field edit rebuilds the row's "graderank" display text from the cached entry data. On OK
 * the rows are checked using the carry-bit ordering, merged by code, sent back to the parent, and
 * the form is closed. A page-cache flag tracks whether the tips panel is shown.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;
import kd.swc.hcdm.business.SalaryStandardSerializationUtils;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.salarystandard.StdTabValSetHelper;
import kd.swc.hcdm.common.entity.salarystandard.GradeRankValueOutbound;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 设置职级
 */
public class SalaryStandardGradeRankFormPlugin extends AbstractFormPlugin {

    /**
     * Container that expand() shows and collapse() hides.
     */
    private static final String AP_TIPS_CONTENT = "tipscontentap";// 分组布局

    /**
     * Label whose text flips between the expand and collapse captions.
     */
    private static final String LAB_VISIBLE = "labvisible";

    /**
     * Page-cache key holding "true" while the tips panel is shown and "false" while it is hidden.
     */
    private static final String KEY_TIPS_VISIBLE = "rediskey_tips_visible";

    /**
     * Resource project name passed to every ResManager.loadKDString call here.
     */
    protected static final String SWC_HCDM_FORMPLUGIN = "swc-hcdm-formplugin";

    /**
     * Rebuilds the display text of each changed row whenever any field other than "graderank"
     * changes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        ChangeData[] changeSet = args.getChangeSet();
        // Skipping "graderank" matters because reFreshGradeRankStr writes that field, and without
        // this check every write would fire this handler again.
        if (!"graderank".equals(args.getProperty().getName())) {
            for (ChangeData changeData : changeSet) {
                reFreshGradeRankStr(changeData);
            }
        }
    }

    /**
     * Runs only after the operation has gone through, so the clear and tips buttons act on a
     * completed operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "donothing_clearent":
                // Removes every grid row; nothing here adds a blank row back.
                this.getModel().deleteEntryData("entryentity");
                break;
            case "donothing_tips":
                collapseSetting();
                break;
            default:
                break;
        }
    }

    /**
     * Turns the row's zero-based grade and rank combo values into names and writes them as
     * "beginGrade beginRank~endGrade endRank" into "graderank".
     */
    private void reFreshGradeRankStr(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", rowIndex);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String boundStr = (String) customParams.get("setGradeRankBound");
        String parentPageId = (String) formShowParameter.getCustomParam("main_page");
        GradeRankValueOutbound bound =
            SalaryStandardSerializationUtils.fromJsonString(boundStr, GradeRankValueOutbound.class);
        boolean isUseRank = getModel().getDataEntity().getBoolean("isuserank");
        // Names come from the entry data cached under the parent page id, not from the live parent
        // model that bindDataFormParent reads.
        SalaryStandardEntryData entryData = SalaryStandardCacheHelper.getEntryData(parentPageId);
        // 获取薪等薪档
        List<SalaryGradeEntity> gradeEntities = entryData.getGradeEntities();
        List<SalaryRankEntity> rankEntities = GradeRankHelper.fetchStandardRank(entryData.getRankEntities());
        Map<Integer, String> gradeIndexMap = GradeRankHelper.getGradeIndexNameMap(gradeEntities);
        Map<Integer, String> rankIndexMap = GradeRankHelper.getRankIndexNameMap(rankEntities);
        bound.getCarryBit();
        String gradeBegin = entryRowEntity.getString("gradebegin");
        String gradeEnd = entryRowEntity.getString("gradeend");
        String beginRankName = "";
        String endRankName = "";
        if (isUseRank) {
            String rankBegin = entryRowEntity.getString("rankbegin");
            String rankEnd = entryRowEntity.getString("rankend");
            // Combo values are zero-based while the name maps are keyed from one, hence the +1; a
            // stored "0" looks up key 1.
            beginRankName = StringUtils.isBlank(rankBegin) ? ""
                    : rankIndexMap.get(Integer.parseInt(rankBegin) + 1);
            endRankName = StringUtils.isBlank(rankEnd) ? ""
                    : rankIndexMap.get(Integer.parseInt(rankEnd) + 1);
        }
        String beginGradeName =
                StringUtils.isBlank(gradeBegin) ? "" : gradeIndexMap.get(Integer.parseInt(gradeBegin) + 1);
        String gradeEndName = StringUtils.isBlank(gradeEnd) ? "" : gradeIndexMap.get(Integer.parseInt(gradeEnd) + 1);
        // A blank side gives "", so a row with only the begin grade set still yields text such as
        // "A~".
        if (StringUtils.isNotBlank(beginGradeName) || StringUtils.isNotBlank(beginRankName)
                || StringUtils.isNotBlank(gradeEndName) || StringUtils.isNotBlank(endRankName)) {
            // With grade names "A", "C" and rank names "1", "2", this yields "A1~C2".
            String format = String.format("%s%s~%s%s", beginGradeName, beginRankName, gradeEndName, endRankName);
            getModel().setValue("graderank", format, rowIndex);
        } else {
            // When all four names are blank the cell is cleared instead of showing a lone "~".
            getModel().setValue("graderank", null, rowIndex);
        }
    }

    /**
     * Intercepts OK before it runs, so that a failed check can cancel it through args.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "donothing_ok":
                returnDataToParent(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The form takes the view status the caller gave in its show parameter.
        this.getView().setStatus(this.getView().getFormShowParameter().getStatus());
        bindDataFormParent();
        // 默认展开说明
        expand();
    }

    /**
     * Stores the parent row index and carry bit on the header, so they stay with the form's data.
     */
    private void preSettingParam(GradeRankValueOutbound bound) {
        this.getModel().setValue("rowindex", bound.getRowIndex());
        this.getModel().setValue("carrybit", bound.getCarryBit());
    }

    /**
     * Reads grade and rank entries from the open parent view, fills both sets of combos, sets the
     * rank flag, and loads the incoming ranges into the grid.
     */
    private void bindDataFormParent() {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String boundStr = (String) customParams.get("setGradeRankBound");
        String mainPageId = (String) customParams.get("main_page");
        // 获取主界面数据模型
        IDataModel parentModel = this.getView().getView(mainPageId).getModel();
        // 获取主实体数据
        DynamicObject mainEntity = parentModel.getDataEntity();
        // 获取薪等薪档
        List<SalaryGradeEntity> gradeEntities = EntityConverter
            .dynamicObjToSalaryGradeEntity(parentModel.getEntryEntity("salarygrade"), mainEntity.getLong("id"));
        List<SalaryRankEntity> rankEntities = EntityConverter.dynamicObjToSalaryRankEntity(parentModel.getEntryEntity("salaryrank"), mainEntity.getLong("id"), SalaryStandardTypeEnum.getFromCode(mainEntity.getString("type")));
        // Rank entries are filtered by GradeRankHelper.fetchStandardRank before their names are
        // indexed, the same step reFreshGradeRankStr applies.
        rankEntities = GradeRankHelper.fetchStandardRank(rankEntities);
        Map<Integer, String> gradeIndexNameMap = GradeRankHelper.getGradeIndexNameMap(gradeEntities);
        Map<Integer, String> rankIndexNameMap = GradeRankHelper.getRankIndexNameMap(rankEntities);
        // 进位位和显示文本相关信息放入上下文
        GradeRankValueOutbound bound =
            SalaryStandardSerializationUtils.fromJsonString(boundStr, GradeRankValueOutbound.class);
        preSettingParam(bound);
        // 设置下拉框
        setComboItems(buildComboItem(gradeIndexNameMap), "gradebegin", "gradeend");
        Boolean isUseRank = (Boolean) parentModel.getValue("isusesalaryrank");
        // The parent's "isusesalaryrank" decides whether rank combos are filled or the rank fields
        // are hidden. The result is copied to "isuserank", which the later checks read.
        if (isUseRank) {
            this.getModel().setValue("isuserank", Boolean.TRUE);
            setComboItems(buildComboItem(rankIndexNameMap), "rankbegin", "rankend");
        } else {
            isUseRank = Boolean.FALSE;
            this.getView().setVisible(Boolean.FALSE, "rankbegin");
            this.getView().setVisible(Boolean.FALSE, "rankend");
            this.getModel().setValue("isuserank",Boolean.FALSE);
        }
        List<GradeRankValue> valueList = bound.getValueList();
        // 加载现有数据
        if (!valueList.isEmpty()) {
            int carryBit = bound.getCarryBit();
            TableValueSetter tableValueSetter = StdTabValSetHelper.getGradeRankTableSetter(valueList, carryBit,
                    gradeIndexNameMap, rankIndexNameMap, isUseRank);
            model.batchCreateNewEntryRow("entryentity", tableValueSetter);
        } else {
            model.createNewEntryRow("entryentity");
        }
        // Refreshes the grid on the client after rows were added in bulk.
        getView().updateView("entryentity");
    }

    /**
     * 根据所传值生成选项
     */
    private List<ComboItem> buildComboItem(Map<Integer, String> gradeIndexMap) {
        return gradeIndexMap.entrySet().stream()
            .map(e -> new ComboItem(new LocaleString(e.getValue()), String.valueOf(e.getKey() - 1)))
            .collect(Collectors.toList());
    }

    /**
     * Gives every listed combo the same item list and makes it optional; a key with no control is
     * skipped.
     */
    private void setComboItems(List<ComboItem> gradeComboItems, String... keys) {
        for (String key : keys) {
            ComboEdit comboEdit = this.getControl(key);
            if (comboEdit != null) {
                comboEdit.setComboItems(gradeComboItems);
                comboEdit.setMustInput(false);
            }
        }
    }

    /**
     * Cancels OK when hasWrongData reports a problem. Otherwise it builds the result from the
     * grid, returns it to the parent and closes the form.
     */
    private void returnDataToParent(BeforeDoOperationEventArgs args) {
        if (hasWrongData()) {
            args.setCancel(true);
            return;
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String boundStr = (String) customParams.get("setGradeRankBound");
        GradeRankValueOutbound oldBound =
            SalaryStandardSerializationUtils.fromJsonString(boundStr, GradeRankValueOutbound.class);
        GradeRankValueOutbound newBound = buildReturnData(oldBound);
        // 如果有值编码相同的部分，将其进行合并
        if (CollectionUtils.isNotEmpty(newBound.getValueList())) {
            List<GradeRankValue> gradeRankValues = GradeRankHelper.unionRangeByCode(newBound.getValueList());
            newBound.setValueList(gradeRankValues);
        }
        this.getView().returnDataToParent(newBound);
        // Closing comes after returnDataToParent, so the parent gets the data before this view
        // goes away.
        this.getView().close();
    }

    /**
     * Returns true, after showing a notice, when the grid is empty, when a row has a blank grade
     * (or a blank rank while ranks are used), or when a row's end is before its begin.
     */
    private boolean hasWrongData() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Boolean isUseRank = (Boolean) this.getModel().getValue("isuserank");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String boundStr = (String) customParams.get("setGradeRankBound");
        GradeRankValueOutbound oldBound =
            SalaryStandardSerializationUtils.fromJsonString(boundStr, GradeRankValueOutbound.class);
        int carryBit = oldBound.getCarryBit();
        // One-based grid position used in messages; both branches advance it, so numbers match the
        // rows shown.
        int rowNo = 1;
        List<Integer> wrongIndex = new ArrayList<>(10);
        List<Integer> emptyIndex = new ArrayList<>(10);
        // An empty grid shows a notice here and returns true, so the OK operation is cancelled
        // instead of going on with no rows.
        if (entryEntity.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写薪等、薪档。",
                    "SalaryStandardGradeRankFormPlugin_3", SWC_HCDM_FORMPLUGIN, new Object[0]));
            return true;
        }
        for (DynamicObject entryRowEntity : entryEntity) {
            int gradeBegin = entryRowEntity.getInt("gradebegin");
            int rankBegin = entryRowEntity.getInt("rankbegin");
            int gradeEnd = entryRowEntity.getInt("gradeend");
            int rankEnd = entryRowEntity.getInt("rankend");
            boolean gradeEmpty = StringUtils.isBlank(entryRowEntity.getString("gradebegin"))
                    || StringUtils.isBlank(entryRowEntity.getString("gradeend"));
            boolean rankEmpty = StringUtils.isBlank(entryRowEntity.getString("rankbegin"))
                    || StringUtils.isBlank(entryRowEntity.getString("rankend"));
            // 薪等或者是开启了职级之后的职级不能存在空值
            if (gradeEmpty || isUseRank != null && isUseRank && rankEmpty) {
                emptyIndex.add(rowNo++);
            } else {
                // Grade and rank become one comparable number: with carry bit 10, grade 2 rank 3
                // gives 23 and grade 2 rank 1 gives 21. Begin 23 is greater than end 21, so the
                // row is listed as wrong.
                int begin = gradeBegin * carryBit + rankBegin;
                int end = gradeEnd * carryBit + rankEnd;
                if (begin > end) {
                    wrongIndex.add(rowNo);
                }
                rowNo++;
            }
        }
        // All rows are scanned first, so one pass reports every bad row rather than stopping at
        // the first.
        if (!wrongIndex.isEmpty() || !emptyIndex.isEmpty()) {
            showErrorMsg(wrongIndex, emptyIndex);
            return true;
        }
        return false;
    }

    /**
     * Shows at most two notices, one listing rows whose end is before their begin and one listing
     * rows with blank values. Each list is joined by the separator.
     */
    private void showErrorMsg(List<Integer> wrongIndex, List<Integer> emptyIndex) {
        String splitPoint = "、";
        if (wrongIndex != null && !wrongIndex.isEmpty()) {
            StringJoiner sj = new StringJoiner(splitPoint);
            for (Integer index : wrongIndex) {
                sj.add(index.toString());
            }
            String format;
            Boolean isUseRank = (Boolean) this.getModel().getValue("isuserank");
            // The wording names rank as well as grade only when ranks are used.
            if (isUseRank != null && isUseRank) {
                format = ResManager.loadKDString(
                        "第%s行结束薪等薪档小于开始薪等薪档，请选择结束大于等于开始的薪等薪档。",
                        "SalaryStandardGradeRankFormPlugin_0",
                        SWC_HCDM_FORMPLUGIN, new Object[0]);
            } else {
                format = ResManager.loadKDString("第%s行结束薪等小于开始薪等，请选择结束大于等于开始的薪等。",
                    "SalaryStandardGradeRankFormPlugin_1",
                    SWC_HCDM_FORMPLUGIN, new Object[0]);
            }
            // Locale.ROOT keeps the row numbers free of locale-specific formatting.
            this.getView().showErrorNotification(String.format(Locale.ROOT, format, sj.toString()));
        }
        if (emptyIndex != null && !emptyIndex.isEmpty()) {
            StringJoiner sj = new StringJoiner(splitPoint);
            for (Integer index : emptyIndex) {
                sj.add(index.toString());
            }
            String format = ResManager.loadKDString("第%s行存在空值，请填写完整。",
                "SalaryStandardGradeRankFormPlugin_2",
                SWC_HCDM_FORMPLUGIN, new Object[0]);
            this.getView().showErrorNotification(String.format(Locale.ROOT, format, sj.toString()));
        }
    }

    /**
     * The result keeps the incoming row index and carry bit, so the parent can place the ranges on
     * the same row and compare them the same way.
     */
    private GradeRankValueOutbound buildReturnData(GradeRankValueOutbound oldBound) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        return EntityConverter.dynamicObjToGradeRankValueOutbound(entryEntity, oldBound.getRowIndex(),
            oldBound.getCarryBit());
    }

    /**
     * Acts as a toggle: the flag "true" means the panel is shown, so it is collapsed, and any
     * other value, including a missing one, expands it.
     */
    private void collapseSetting() {
        IPageCache pageCache = getPageCache();
        String tipsVisible = pageCache.get(KEY_TIPS_VISIBLE);
        if (SWCStringUtils.isNotEmpty(tipsVisible) && Boolean.parseBoolean(tipsVisible)) {
            collapse();
        } else {
            expand();
        }
    }

    /**
     * Sets the label to the expand caption, hides the tips panel and records "false" for the next
     * toggle.
     */
    private void collapse() {
        Label labVisible = (Label)getControl(LAB_VISIBLE);
        labVisible.setText(ResManager.loadKDString("展开", "DisplaySettingTipsEdit_13", SWC_HCDM_FORMPLUGIN,
                new Object[0]));
        getView().setVisible(false, AP_TIPS_CONTENT);
        getPageCache().put(KEY_TIPS_VISIBLE, Boolean.FALSE.toString());
    }

    /**
     * Sets the label to the collapse caption, shows the tips panel and records "true" for the next
     * toggle.
     */
    private void expand() {
        Label labVisible = (Label)getControl(LAB_VISIBLE);
        labVisible
                .setText(ResManager.loadKDString("收起", "DisplaySettingTipsEdit_14", SWC_HCDM_FORMPLUGIN, new Object[0]));
        getView().setVisible(true, AP_TIPS_CONTENT);
        getPageCache().put(KEY_TIPS_VISIBLE, Boolean.TRUE.toString());
    }
}
