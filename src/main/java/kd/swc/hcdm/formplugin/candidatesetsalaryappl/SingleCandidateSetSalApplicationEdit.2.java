package kd.swc.hcdm.formplugin.candidatesetsalaryappl;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.swc.hcdm.business.extpoint.candsetsalapply.IHcdmCandidateSetSalApplExtPlugin;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyService;
import kd.swc.hcdm.business.candidatesetsalaryappl.HcdmCandidateSetSalApplFieldMapExtPluginImpl;

/**
 * 候选人定薪申请-插件
 */
public class SingleCandidateSetSalApplicationEdit extends HRDataBaseEdit implements BeforeF7SelectListener,
    EntryGridBindDataListener {

    private static final Log LOGGER = LogFactory.getLog(SingleCandidateSetSalApplicationEdit.class);

    // 扩展字段映射
    private Map<String, String> fieldMap;

    /*
     * 是否需要弹出分录确认提示
     */
    private String isNeedShowEntryConfirm(String operateKey, FormOperate fo) {
        // The option is "1" only when the operation is re-invoked from confirmCallBack after the
        // user agreed, so the second run skips the prompt instead of asking again.
        String confirmResult = fo.getOption().getVariableValue("confirm_submiteffect", "0");
        if (StringUtils.equals(confirmResult, "0")) {
            DynamicObjectCollection personDyns = getModel().getEntryEntity("candsetsalperson");
            String needShowEntryConfirm = CandidateSetSalApplyService.isNeedShowEntryConfirm(operateKey, personDyns);
            if (!StringUtils.isEmpty(needShowEntryConfirm)) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hcdm_candsetsalappl");
                // Looks for this same saved bill with any person row already at synch status "30".
                // If one exists, the prompt is skipped and the status is copied onto the first
                // in-memory person row only.
                QFilter filter = new QFilter("id", "=", getModel().getDataEntity().getLong("id"));
                filter.and("candsetsalperson.synchstatus", "=", "30");
                DynamicObject dbApplyDyn = serviceHelper.queryOne(new QFilter[] {filter});
                // If the database row exists but the person entry is empty, nothing is set and the
                // prompt text is still returned.
                if (dbApplyDyn != null && personDyns != null && personDyns.size() != 0) {
                    personDyns.get(0).set("synchstatus", "30");
                    return null;
                }
            }
            return needShowEntryConfirm;
        } else {
            return null;
        }
    }

    /**
     * 确认框回调事件
     *
     * @param event
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        MessageBoxResult result = event.getResult();
        String callBackId = event.getCallBackId();
        IPageCache pageCache = this.getPageCache();
        DynamicObject newOnBrdInfoDy;
        DynamicObject oldOnBrdInfoDy;
        // Each callback id pairs with the show*Confirm method that wrote its page-cache keys. The
        // Yes branch consumes those keys and the cancel branch restores the previous value from
        // them.
        switch (event.getCallBackId()) {
            case "changecandidate":
                if (MessageBoxResult.Yes.equals(result)) {
                    String newOnBrdInfoDyStr = pageCache.get("newcandidate");
                    String oldOnBrdInfoDyStr = pageCache.get("oldcandidate");
                    // The cached strings are already in locals, so clearing the keys first does
                    // not affect the deserialisation below.
                    pageCache.remove("oldcandidate");
                    pageCache.remove("newcandidate");
                    newOnBrdInfoDy = (DynamicObject)SerializationUtils.deSerializeFromBase64(newOnBrdInfoDyStr);
                    oldOnBrdInfoDy = (DynamicObject)SerializationUtils.deSerializeFromBase64(oldOnBrdInfoDyStr);
                    //选择候选人后处理
                    this.setValueAfterSelectCandidate(oldOnBrdInfoDy, newOnBrdInfoDy);
                    this.unlockPanelIfCandidateIsNotNull(newOnBrdInfoDy);
                } else {
                    // On cancel the field keeps the new value until setOldValue puts the cached
                    // old value back.
                    this.setOldValue("oldcandidate", "newcandidate", "selectcandidate");
                }
                break;
            case "changeorg":
                if (MessageBoxResult.Yes.equals(result)) {
                    this.cleanSalaryStructureAndRelatedField();
                    // 清空调薪原由
                    this.setSalaryAdjType(null);
                } else {
                    // Org and country cache only the old value, so no new-value key is passed.
                    this.setOldValue("oldorgdy", "", "org");
                }
                break;
            case "changecountry":
                if (MessageBoxResult.Yes.equals(result)) {
                    this.cleanSalaryStructureAndRelatedField();
                } else {
                    this.setOldValue("oldcountrydy", "", "country");
                }
                break;
            case "changesalarystructure":
                if (MessageBoxResult.Yes.equals(result)) {
                    String newSalaryStructureStr = pageCache.get("newSalaryStructure");
                    pageCache.remove("newSalaryStructure");
                    pageCache.remove("oldSalaryStructure");
                    DynamicObject newSalaryStructureDy =
                        (DynamicObject)SerializationUtils.deSerializeFromBase64(newSalaryStructureStr);
                    this.setSalaryStructureDBFieldAndFindStdScm(newSalaryStructureDy);
                    // The detail rows are removed before setStandardItem refills them for the new
                    // structure. The total is recalculated only after the refill, then the whole
                    // view is redrawn.
                    this.getModel().deleteEntryData("persetsalrec");
                    this.getModel().updateCache();
                    this.setStandardItem();
                    this.calTotalAmount();
                    this.getView().updateView();
                } else {
                    // 取消时设置值到界面
                    this.setOldValue("oldSalaryStructure", "newSalaryStructure", "showsalarystructure");
                }
                break;
            case "clearstdscm":
                if (MessageBoxResult.Yes.equals(result)) {
                    String newStdScmStr = pageCache.get("newStdScm");
                    pageCache.remove("newStdScm");
                    pageCache.remove("oldStdScm");
                    DynamicObject newStdScmDy = (DynamicObject)SerializationUtils.deSerializeFromBase64(newStdScmStr);
                    this.yesToClearStdScm(newStdScmDy);
                } else {
                    // 取消时设置值到界面
                    this.setOldValue("oldStdScm", "newStdScm", "showstdscmvid");
                }
                break;
            case "call_submiteffect":
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("confirm_submiteffect", "1");
                    // The same flag goes both into the page cache and into the option, and the
                    // option is what isNeedShowEntryConfirm checks on the re-run.
                    pageCache.put("confirm_submiteffect", "1");
                    getView().invokeOperation("submiteffect", operateOption);
                } else {
                    pageCache.remove("confirm_submiteffect");
                }
                break;
            case "call_submit_entryconfirm":
            case "call_submiteffect_entryconfirm":
                if (MessageBoxResult.Yes.equals(result)) {
                    pageCache.put("confirm_submiteffect", "1");
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("confirm_submiteffect", "1");
                    // Both entry-confirm callbacks share this branch. The callback id selects
                    // whether "submit" or "submiteffect" is re-invoked.
                    getView().invokeOperation(callBackId.equals("call_submit_entryconfirm")
                        ? "submit" : "submiteffect", operateOption);
                } else {
                    pageCache.remove("confirm_submiteffect");
                }
                break;
            case "confirm_matchFile":
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption operateOption = OperateOption.create();
                    // The operation key to re-run was stored in the page cache by the code that
                    // opened this confirm.
                    getView().invokeOperation(this.getPageCache().get("confirm_matchfile_option"), operateOption);
                } else {
                    pageCache.remove("confirm_matchfile_option");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置变更前的值
     *
     * @param oldValueCacheKey
     * @param newValueCacheKey
     * @param key
     */
    private void setOldValue(String oldValueCacheKey, String newValueCacheKey, String key) {
        String oldDyStr = this.getPageCache().get(oldValueCacheKey);
        // With no cached old value the field is left as it is and the view is not refreshed.
        if (Strings.isNullOrEmpty(oldDyStr)) {
            return;
        }
        DynamicObject oldDy = (DynamicObject)SerializationUtils.deSerializeFromBase64(oldDyStr);
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // The old value is written inside beginInit/endInit, the same pattern
        // clearItemInfoFromStdScm uses for its bulk writes.
        model.beginInit();
        this.getModel().setValue(key, oldDy);
        model.endInit();
        // Both keys are cleared only after the old value has been written back.
        this.getPageCache().remove(oldValueCacheKey);
        this.getPageCache().remove(newValueCacheKey);
        // 局部刷新
        this.getView().updateView(key);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        // 获取所点操作英文名
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // 操作成功后刷新界面
        if (("save".equals(operateKey) || "submit".equals(operateKey)
            || "unsubmit".equals(operateKey)
            || "refreshonbrd".equals(operateKey)) && operationResult.isSuccess()) {
            this.getView().updateView();
        }
    }

    /**
     * 候选人变更确认
     *
     * @param args
     */
    private void showCandidateConfirm(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldOnBrdInfoDy = (DynamicObject)changeData[0].getOldValue();
        DynamicObject newOnBrdInfoDy = (DynamicObject)changeData[0].getNewValue();

        // 清空要单独的处理
        String setCandidateNullAndStop = this.getPageCache().get("setcandidatenullandstop");
        // This flag makes exactly one change event on the candidate field do nothing. It is
        // removed as soon as it is seen.
        if ("1".equals(setCandidateNullAndStop)) {
            this.getPageCache().remove("setcandidatenullandstop");
            return;
        }

        // A first selection, with no previous candidate, is applied at once. Replacing an existing
        // candidate needs confirmation because it clears the person and salary panels.
        if (Objects.isNull(oldOnBrdInfoDy)) {
            //处理选择后事件
            this.setValueAfterSelectCandidate(oldOnBrdInfoDy, newOnBrdInfoDy);
            this.unlockPanelIfCandidateIsNotNull(newOnBrdInfoDy);
        } else {
            String msg = ResManager.loadKDString(
                "更改候选人，会清空“人员信息”和“定薪信息”面板的所有信息，是否继续？",
                "SingleCandidateSetSalApplicationEdit_23", "swc-hcdm-formplugin", new Object[0]);
            // Any pair left over from an earlier prompt is replaced, so the callback always sees
            // the latest old and new values.
            this.getPageCache().remove("oldcandidate");
            this.getPageCache().remove("newcandidate");
            this.getPageCache().put("oldcandidate", SerializationUtils.serializeToBase64(oldOnBrdInfoDy));
            this.getPageCache().put("newcandidate", SerializationUtils.serializeToBase64(newOnBrdInfoDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("changecandidate", this));
        }
    }

    /**
     * 管理组织变更确认
     *
     * @param args
     */
    private void showOrgConfirm(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldDy = (DynamicObject)changeData[0].getOldValue();
        DynamicObject newDy = (DynamicObject)changeData[0].getNewValue();
        // Re-selecting the same org by id does nothing. A first selection, with a null old value,
        // is also accepted without clearing anything.
        if (Objects.nonNull(oldDy) && Objects.nonNull(newDy) && oldDy.getLong("id") == newDy.getLong("id")) {
            return;
        }
        if (Objects.nonNull(oldDy)) {
            String msg = ResManager.loadKDString(
                "修改薪酬管理组织，将清除单据信息，确定修改？",
                "SingleCandidateSetSalApplicationEdit_24", "swc-hcdm-formplugin", new Object[0]);
            this.getPageCache().remove("oldorgdy");
            this.getPageCache().put("oldorgdy", SerializationUtils.serializeToBase64(oldDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("changeorg", this));
        }
    }

    /**
     * 管理属地变更确认
     *
     * @param args
     */
    private void showCountryConfirm(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldDy = (DynamicObject)changeData[0].getOldValue();
        // Unlike org, any change with a previous value prompts, including clearing the field or
        // picking the same id.
        if (Objects.nonNull(oldDy)) {
            String msg = ResManager.loadKDString(
                "修改或删除薪酬管理属地，将清除单据信息，确定修改？",
                "SingleCandidateSetSalApplicationEdit_25", "swc-hcdm-formplugin", new Object[0]);
            this.getPageCache().remove("oldcountrydy");
            this.getPageCache().put("oldcountrydy", SerializationUtils.serializeToBase64(oldDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("changecountry", this));
        }
    }

    /**
     * 获取扩展字段映射
     *
     * @return
     */
    private Map<String, String> getFieldMap() {
        // The map is built once per plugin instance. Each extension plugin registered at the
        // addFields point contributes through addFieldsToMap.
        if (this.fieldMap == null) {
            this.fieldMap = Maps.newHashMap();

            HRPluginProxy<IHcdmCandidateSetSalApplExtPlugin> pluginProxy = HRPlugInProxyFactory
                .create(new HcdmCandidateSetSalApplFieldMapExtPluginImpl(), IHcdmCandidateSetSalApplExtPlugin.class,
                    "kd.sdk.swc.hcdm.business.extpoint.candsetsalapply.IHcdmCandidateSetSalApplExtPlugin#addFields", null);
            pluginProxy.callAfter(plugin -> this
                .addFieldsToMap((IHcdmCandidateSetSalApplExtPlugin)plugin));
        }
        return this.fieldMap;
    }

    /**
     * 薪酬结构变更确认
     *
     * @param args
     */
    private void showSalaryStructureConfirm(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldDy = (DynamicObject)changeData[0].getOldValue();
        DynamicObject newDy = (DynamicObject)changeData[0].getNewValue();
        // 已有旧值且存在定薪明细时需确认
        if (Objects.nonNull(oldDy) && CandidateSetSalApplyHelper.isHasPerSetSalRec(getModel().getDataEntity(true), false)) {
            String msg = ResManager.loadKDString(
                "修改薪酬结构，以下存在关联关系的数据将被清空。\r\n定薪明细信息：列表中所有定薪人员定薪数据。",
                "SingleCandidateSetSalApplicationEdit_26", "swc-hcdm-formplugin", new Object[0]);
            this.getPageCache().remove("oldSalaryStructure");
            this.getPageCache().remove("newSalaryStructure");
            this.getPageCache().put("oldSalaryStructure", SerializationUtils.serializeToBase64(oldDy));
            this.getPageCache().put("newSalaryStructure", SerializationUtils.serializeToBase64(newDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("changesalarystructure", this));
        } else {
            // 赋值并查找定薪体系
            this.setSalaryStructureDBFieldAndFindStdScm(newDy);
            // 删除定薪明细
            this.getModel().deleteEntryData("persetsalrec");
            // 计算总金额
            this.calTotalAmount();
            this.setStandardItem();
        }
    }

    /**
     * 定薪体系变更确认
     *
     * @param args
     */
    private void showStdScmConfirm(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldDy = (DynamicObject)changeData[0].getOldValue();
        DynamicObject newDy = (DynamicObject)changeData[0].getNewValue();
        // Choosing a scheme never prompts. Only clearing it can prompt, and only when there was a
        // previous scheme and detail rows exist.
        if (Objects.nonNull(newDy)) {
            // 选择不弹框
            this.yesToChangeStdScm(newDy);
        } else if (Objects.nonNull(oldDy) && CandidateSetSalApplyHelper.isHasPerSetSalRec(getModel().getDataEntity(true), true)) {
            String msg = ResManager.loadKDString(
                "修改薪酬体系，以下存在关联关系的数据将被清空。\r\n定薪明细信息：列表中所有定薪人员定薪数据。",
                "SingleCandidateSetSalApplicationEdit_41", "swc-hcdm-formplugin", new Object[0]);
            this.getPageCache().remove("oldStdScm");
            this.getPageCache().remove("newStdScm");
            this.getPageCache().put("oldStdScm", SerializationUtils.serializeToBase64(oldDy));
            this.getPageCache().put("newStdScm", SerializationUtils.serializeToBase64(newDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("clearstdscm", this));
        }
    }

    /**
     * 是 更新字段，后续处理
     *
     * @param newDy
     */
    private void yesToChangeStdScm(DynamicObject newDy) {
        // 赋值薪酬结构
        this.setSalStructureByStdScm(newDy);
        // 赋值到单据体
        this.setValueToPersonEntry("stdscmvid", newDy);
        this.setStandardItem();
    }

    /**
     * 是 更新字段，后续处理
     *
     * @param newDy
     */
    private void yesToClearStdScm(DynamicObject newDy) {
        // 赋值到单据体
        this.setValueToPersonEntry("stdscmvid", newDy);
        // 清除定薪明细属于定薪体系的多个字段
        this.clearItemInfoFromStdScm();
        // 计算总金额
        this.calTotalAmount();
    }

    /*
     * 清除定薪明细属于定薪体系的多个字段
     */
    private void clearItemInfoFromStdScm() {
        // The per-cell writes happen inside beginInit/endInit, and the grid is redrawn once at the
        // end instead of per cell.
        this.getModel().beginInit();
        DynamicObjectCollection rows = this.getModel().getEntryEntity("persetsalrec");
        for (int i = 0; i < rows.size(); i++) {
            // Every row of persetsalrec gets every field in getByStdScmFields set to null.
            for (String getByStdScmField : CandidateSetSalApplyHelper.getByStdScmFields) {
                this.getModel().setValue(getByStdScmField, null, i);
            }
        }
        this.getModel().endInit();
        this.getView().updateView("persetsalrec");
    }

    @Override
    public void beforeSetItemValue(BeforeSetItemValueEventArgs beforeSetItemValueEventArgs) {
        IDataEntityProperty property = beforeSetItemValueEventArgs.getProperty();
        String propertyName = property.getName();
        // Grade and rank choices are limited to the salary standard already on the same detail
        // row.
        if ("grade".equals(propertyName) || "rank".equals(propertyName)) {
            // 取定薪明细分录行的定薪标准值(自动带出）
            Long tabId = beforeSetItemValueEventArgs.getDataEntity().getLong("salarystd.id");
            beforeSetItemValueEventArgs.setQFilters(Lists
                    .newArrayList(new QFilter[] {new QFilter("salarystandardid", "=", tabId)}));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        LOGGER.info("[offer]propertyChanged propertyName{} start", propertyName);
        Object newValue;
        switch (propertyName) {
            case "selectcandidate":
                // 选择候选人时
                this.showCandidateConfirm(args);
                break;
            case "org":
                // 选择管理组织时
                this.showOrgConfirm(args);
                break;
            case "country":
                // 选择管理属地时
                this.showCountryConfirm(args);
                break;
            case "showsetsalaryeffdt":
                // 选择生效日期时
                this.setDBField(args);
                this.setRecordEntryEffectDate(args);
                break;
            case "showescrowstaff":
                // 选择托管机构员工时
                this.setShowAdminOrg(args);
                this.setDBField(args);
                break;
            case "showempgroup":
            case "showdepcytype":
                // 选择人员类型时
                this.setDBField(args);
                break;
            case "showadminorg":
                // 选择行政组织时
                this.setDBField(args);
                this.setEscrowStaff();
                break;
            case "showsalarystructure":
                // 选择薪酬结构时
                this.showSalaryStructureConfirm(args);
                break;
            // 处理定薪明细
            case "grade":
                // 改变定薪标准级别时
                this.setValueAfterChangeGrade(args);
                // 计算总金额
                this.calTotalAmount();
                break;
            case "rank":
            case "amount":
                // 改变档位或金额时
                this.calculateValues(args);
                // 计算总金额
                this.calTotalAmount();
                break;
            case "frequency":
            case "currency":
                // 改变频率或币别时
                this.calTotalAmount();
                break;
            case "standarditem":
                // 获取定薪标准系数等
                this.getSalaryStdAndCoeffcient(args);
                break;
            case "showstdscmvid":
                this.showStdScmConfirm(args);
                break;
            case "itembsed":
                resetMatchResultWhenBsedChanged(args);
                break;
            // 定薪生效日期修改后，定薪明细为空时设置定薪项目
            case "setsalaryeffdt":
                DynamicObjectCollection itemEntrys = getModel().getEntryEntity("persetsalrec");
                if ((itemEntrys != null) && (itemEntrys.size() != 0)) {
                    return;
                }
                setStandardItem();
                break;
            default:
                break;
        }

        //扩展字段处理
        Map<String, String> fieldMap = this.getFieldMap();
        if (!CollectionUtils.isEmpty(fieldMap)) {
            ChangeData[] changeData = args.getChangeSet();
            // Only the first change of the change set is copied.
            newValue = changeData[0].getNewValue();
            String name = fieldMap.get(propertyName);
            if (!Strings.isNullOrEmpty(name)) {
                setValueToPersonEntry(name, newValue);
            }
        }
        LOGGER.info("[offer]propertyChanged propertyName{} end", propertyName);
    }

}
