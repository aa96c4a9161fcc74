/*
 * Edits a salary-adjustment sync template. It keeps three recipient values in step: the visible
 * message-recipient text, the hidden person and role id strings, and the person and role
 * sub-entries. It also narrows the F7 pickers and list pickers for business items, standard items,
 * sync fields and item properties, and routes country and area-type changes through CountryHelper.
 * Recipients go out to the modal hcdm_adjsalsynsetrec page as the hidden id strings and come back
 * to closedCallBack as a JSON array. The list pickers opened from beforeDoOperation return
 * selected primary keys, which are batch-inserted as entry rows. The issendmsg flag sets whether
 * the template and recipient fields are enabled and required, both on load and whenever it
 * changes.
 */
package kd.swc.hcdm.formplugin.adjsalsyn;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hcdm.business.extpoint.adjsalsyn.IAdjSalSynTmplSetExtService;
import kd.sdk.swc.hcdm.business.extpoint.adjsalsyn.event.AdjSalSynTmplSetEvent;
import kd.swc.hcdm.business.country.CountryHelper;
import kd.swc.hcdm.business.country.CountryPolicy;
import kd.swc.hcdm.business.country.CountryRefChanged;
import kd.swc.hcdm.business.salaryadjsync.AdjSalSynTmplSetExtService;
import kd.swc.hcdm.business.salaryadjsync.AdjSalarySynHelper;
import kd.swc.hcdm.business.salaryadjsync.SalaryAdjFieldFactory;
import kd.swc.hcdm.common.entity.adjsalsyn.MsgRecipientsEntity;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * The class implements the F7, close-callback, grid-binding and country listeners itself, so one
 * instance receives the picker events for the fields registered in registerListener and the
 * results of every form it opens.
 */
public class AdjSalSynTmplSetPlugin extends SWCDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener, ICloseCallBack,
        EntryGridBindDataListener, CountryRefChanged {

    private static final Log logger = LogFactory.getLog(AdjSalSynTmplSetPlugin.class);

    /**
     * Action id given to the recipients modal, so that closedCallBack sends its JSON result to
     * initPersonAndRole.
     */
    private static final String CALLBACKID_CLOSE_RECIPIENTS = "callbackid_close_recipients";

    /**
     * Action id for the hsbs_standarditem list opened by donothing_addbizitem; each id it returns
     * becomes a new entryentity row with salarystditem filled.
     */
    private static final String CALLBACKID_ADDBIZITEM = "callbackid_bizitem";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // A click on the msgrecipients control goes to click(), which opens the recipient
        // selection page.
        this.addClickListeners(new String[]{"msgrecipients"});
        // Hands these base-data fields to CountryHelper so it can apply its country handling to
        // them.
        CountryHelper.registerListenerForBaseData(this,
                Arrays.asList("salarystditem", "msgnotifytmpl", "bizitem", "country", "bizitemprop"));
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        CountryHelper.afterBindDataForCountry(this);
        // Applies the enable and required state from the stored issendmsg flag, so a loaded record
        // shows the same state a user toggle in propertyChanged would give.
        Boolean isSendMsg = (Boolean) this.getModel().getValue("issendmsg");
        this.setControlIsMustInput(isSendMsg);
        // The template is queried by this pk to rebuild the recipients, so the lookup runs only
        // for a positive pk; a zero pk skips it.
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        if (pkValue > 0) {
            this.initMsgRecipients(pkValue);
        }
    }

    /**
     * Rebuilds the three recipient fields from the stored template. msgrecipients lists person
     * names first, then role names, joined by ';'. recpersonhide and recrolehide hold the raw ids
     * in the same ';' form that getHideData sends to the recipient page. Example: person ids 11
     * and 12 with role 7 give recpersonhide "11;12" and recrolehide "7".
     */
    private void initMsgRecipients(Long pkValue) {
        List<String> msgRecipients = Lists.newArrayListWithExpectedSize(10);
        // 获取薪资调整同步设置单据
        DynamicObject adjSalSynSet = AdjSalarySynHelper.queryAdjSalSynSet(pkValue);
        // 获取接受人
        DynamicObjectCollection personEntry = adjSalSynSet.getDynamicObjectCollection("adjsalsynsetperson");
        // The personid column supplies the ids for queryHrpiDepEmp. Each name is read from the
        // person reference of a returned record, so the number of names follows what that query
        // returns.
        List<Long> depempIds = Lists.newArrayList();
        for (DynamicObject person : personEntry) {
            depempIds.add(person.getLong("personid"));
        }
        // 通过人员id，查询任职经历信息
        DynamicObject[] hrPersons = AdjSalarySynHelper.queryHrpiDepEmp(depempIds);
        for (DynamicObject hrPerson : hrPersons) {
            DynamicObject person = hrPerson.getDynamicObject("person");
            String hrPersonName = person.getString("name");
            msgRecipients.add(hrPersonName);
        }
        // 获取业务角色
        DynamicObjectCollection roleEntry = adjSalSynSet.getDynamicObjectCollection("adjsalsynsetrole");
        List<Long> roleIds = Lists.newArrayList();
        for (DynamicObject role : roleEntry) {
            roleIds.add(role.getLong("roleid"));
        }
        // Role names come from the work-role records returned for the collected roleid values, and
        // are appended after the person names.
        DynamicObject[] workRoles = AdjSalarySynHelper.queryWorkRoles(roleIds);
        for (DynamicObject workRole : workRoles) {
            String workRoleName = workRole.getString("name");
            msgRecipients.add(workRoleName);
        }
        // 分号隔开
        this.getModel().setValue("msgrecipients", SWCBaseUtils.join(msgRecipients, ";"));
        // The hidden id strings are built from the entry ids themselves, not from the query
        // results, so they list every stored entry even if a lookup returns fewer rows.
        List<String> newDepempIds = depempIds.stream().map(depempId -> String.valueOf(depempId)).collect(Collectors.toList());
        this.getModel().setValue("recpersonhide", SWCBaseUtils.join(newDepempIds, ";"));
        List<String> newRoleIds = roleIds.stream().map(roleId -> String.valueOf(roleId)).collect(Collectors.toList());
        this.getModel().setValue("recrolehide", SWCBaseUtils.join(newRoleIds, ";"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Only the first entry of the change set is read for the new value.
        String name = args.getProperty().getName();
        Object newValue = args.getChangeSet()[0].getNewValue();
        switch (name) {
            case "issendmsg":
                // The instanceof check skips the toggle when the new value is not a Boolean, such
                // as null, and leaves the controls as they were.
                if (newValue instanceof Boolean) {
                    Boolean isSendMsg = (Boolean) newValue;
                    this.setControlIsMustInput(isSendMsg);
                }
                break;
            default:
                break;
        }
        // 国家/地区类型变更时的清空确认处理
        CountryPolicy countryPolicy = CountryPolicy.createInstance()
                .putErrorInfoEnum("areatype", HCDMErrInfoEnum.COMMON_CLEAR_AREA_TYPE_CONFIRM)
                .putErrorInfoEnum("country", HCDMErrInfoEnum.COMMON_CLEAR_COUNTRY_CONFIRM).delAfterConfirm(true).build();
        // This runs for every property change, not only issendmsg. The policy pairs areatype and
        // country with their confirmation messages and sets delAfterConfirm, and CountryHelper
        // receives the full args to act on.
        CountryHelper.propertyChangedForCountry(this, args, countryPolicy);
    }

    /**
     * Turning sending on enables both the template and recipient fields and makes them required.
     * Turning it off disables them, removes the required flag and clears both values. Only the
     * visible recipient text is cleared; recpersonhide, recrolehide and the person and role
     * entries keep their values.
     */
    private void setControlIsMustInput(Boolean isSendMsg) {
        BasedataEdit msgNotifyTmpl = this.getView().getControl("msgnotifytmpl");
        TextEdit msgRecipients = this.getView().getControl("msgrecipients");
        if (isSendMsg) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"msgnotifytmpl", "msgrecipients"});
            msgNotifyTmpl.setMustInput(true);
            msgRecipients.setMustInput(true);
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"msgnotifytmpl", "msgrecipients"});
            msgNotifyTmpl.setMustInput(false);
            msgRecipients.setMustInput(false);
            this.getModel().setValue("msgnotifytmpl", null);
            this.getModel().setValue("msgrecipients", null);
        }
    }

    @Override
    public void click(EventObject evt) {
        // The key of the clicked control picks the action; only msgrecipients is handled.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // 消息接收人
            case "msgrecipients":
                this.showMsgRecipientsPage();
                break;
            default:
                break;
        }
    }

    // 打开消息接收人页面
    private void showMsgRecipientsPage() {
        String title = ResManager.loadKDString("接收人", "AdjSalSynTmplSetPlugin_0", "swc-hcdm-formplugin", new Object[0]);
        FormShowParameter parameters = new FormShowParameter();
        // The page opens modally with a close callback tagged CALLBACKID_CLOSE_RECIPIENTS, so the
        // selection comes back through closedCallBack.
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("hcdm_adjsalsynsetrec");
        parameters.setShowTitle(true);
        parameters.setCloseCallBack(new CloseCallBack(this, CALLBACKID_CLOSE_RECIPIENTS));
        parameters.setCaption(title);
        // 向接收人页面传递已选人员和角色
        parameters.setCustomParam("hideData", JSON.toJSONString(getHideData()));
        getView().showForm(parameters);
    }

    /**
     * Packs the two hidden ';'-joined id strings under the keys person and role, for example
     * {person: "11;12", role: "7"}, so the recipient page starts from the current selection.
     */
    private Map<String, String> getHideData() {
        Map<String, String> hideDataMap = Maps.newHashMapWithExpectedSize(16);
        String personIds = (String) this.getModel().getValue("recpersonhide");
        String roleIds = (String) this.getModel().getValue("recrolehide");
        hideDataMap.put("person", personIds);
        hideDataMap.put("role", roleIds);
        return hideDataMap;
    }

    // 子页面关闭回调
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The cast gives access to beginInit, endInit and batchCreateNewEntryRow, which the
        // list-picker branches below use.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        switch (closedCallBackEvent.getActionId()) {
            case CALLBACKID_CLOSE_RECIPIENTS:
                // The recipient page returns a JSON array of MsgRecipientsEntity; a null return
                // leaves every recipient field unchanged.
                if (closedCallBackEvent.getReturnData() != null) {
                    List<MsgRecipientsEntity> msgRecipientsEntityList = JSON.parseArray(closedCallBackEvent.getReturnData().toString(), MsgRecipientsEntity.class);
                    // 将选择的人员和角色写入分录
                    if (SWCListUtils.isEmpty(msgRecipientsEntityList)) {
                        return;
                    } else {
                        this.initPersonAndRole(msgRecipientsEntityList);
                    }
                }
                break;
            case CALLBACKID_ADDBIZITEM:
                Object returnData = closedCallBackEvent.getReturnData();
                List<Long> bizItemIds = new ArrayList<>(10);
                // A list picker returns a ListSelectedRowCollection whose primary keys are read
                // one by one; a plain List is taken to hold Long ids already.
                if (returnData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
                    for (ListSelectedRow selectedRow : listSelectedRows) {
                        bizItemIds.add((Long) selectedRow.getPrimaryKeyValue());
                    }
                } else if (returnData instanceof List) {
                    bizItemIds = (List<Long>) returnData;
                }
                // With nothing selected the callback ends without touching the entry.
                if (bizItemIds == null || bizItemIds.size() == 0) {
                    return;
                }
                // Each selected id becomes one new entryentity row with only salarystditem set;
                // three picked ids give three rows.
                TableValueSetter values = new TableValueSetter();
                values.addField("salarystditem");
                for (Long fId : bizItemIds) {
                    values.addRow(new Object[]{fId});
                }
                // The rows are created inside beginInit/endInit, and the grid is then refreshed
                // explicitly with updateView so the new rows appear.
                model.beginInit();
                model.batchCreateNewEntryRow("entryentity", values);
                model.endInit();
                this.getView().updateView("entryentity");
                break;
            // Result of the sync-field list opened by donothing_addfield. The ids are taken the
            // same way as in the business-item branch and written to salaryadjfield rows of
            // fieldentry.
            case "callbackid_addfield":
                Object returnField = closedCallBackEvent.getReturnData();
                List<Long> fieldIds = new ArrayList<>(10);
                if (returnField instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnField;
                    for (ListSelectedRow selectedRow : listSelectedRows) {
                        fieldIds.add((Long) selectedRow.getPrimaryKeyValue());
                    }
                } else if (returnField instanceof List) {
                    fieldIds = (List<Long>) returnField;
                }
                if (CollectionUtils.isEmpty(fieldIds)) {
                    return;
                }
                // Same batch-insert and refresh steps as the business-item branch, applied to
                // fieldentry.
                model.beginInit();
                TableValueSetter vs = new TableValueSetter();
                vs.addField("salaryadjfield");
                for (Long fieldId : fieldIds) {
                    vs.addRow(new Object[]{fieldId});
                }
                model.batchCreateNewEntryRow("fieldentry", vs);
                model.endInit();
                this.getView().updateView("fieldentry");
                break;
            default:
                break;
        }
    }

    /**
     * Splits the returned recipients by type. Entries typed person fill adjsalsynsetperson and
     * recpersonhide, entries typed role fill adjsalsynsetrole and recrolehide, and msgrecipients
     * shows every name in return order. Example: [{person, 11, A}, {role, 7, R}] gives
     * msgrecipients "A;R", recpersonhide "11" and recrolehide "7". An entry of any other type
     * shows only in the text.
     */
    private void initPersonAndRole(List<MsgRecipientsEntity> msgRecipientsEntityList) {
        DynamicObjectCollection personEntry = this.getModel().getDataEntity().getDynamicObjectCollection("adjsalsynsetperson");
        DynamicObjectCollection roleEntry = this.getModel().getDataEntity().getDynamicObjectCollection("adjsalsynsetrole");
        // Grouping by type after filtering on that same type yields at most one key, so each map
        // is either empty or holds a single list.
        Map<String, List<MsgRecipientsEntity>> personEntryMap = msgRecipientsEntityList.stream()
                .filter(entity -> "person".equals(entity.getType()))
                .collect(Collectors.groupingBy(MsgRecipientsEntity::getType));
        Map<String, List<MsgRecipientsEntity>> roleEntryMap = msgRecipientsEntityList.stream()
                .filter(entity -> "role".equals(entity.getType()))
                .collect(Collectors.groupingBy(MsgRecipientsEntity::getType));
        // 将消息接收字段赋值
        List<String> nameList = msgRecipientsEntityList.stream().map(MsgRecipientsEntity::getName).collect(Collectors.toList());
        this.getModel().setValue("msgrecipients", SWCBaseUtils.join(nameList, ";"));
        // 将msgRecipientsEntityList中的信息赋值给分录
        this.initPersonAndRoleEntry(personEntry, personEntryMap, "person");
        List<String> personIdList = msgRecipientsEntityList.stream().filter(entity -> "person".equals(entity.getType())).map(entity -> String.valueOf(entity.getId())).collect(Collectors.toList());
        this.getModel().setValue("recpersonhide", SWCBaseUtils.join(personIdList, ";"));
        this.initPersonAndRoleEntry(roleEntry, roleEntryMap, "role");
        List<String> roleIdList = msgRecipientsEntityList.stream().filter(entity -> "role".equals(entity.getType())).map(entity -> String.valueOf(entity.getId())).collect(Collectors.toList());
        this.getModel().setValue("recrolehide", SWCBaseUtils.join(roleIdList, ";"));
    }

    /**
     * The existing rows are replaced by the new selection; updateEntryCache keeps the model's entry
     * cache in step with the direct addNew calls before the grid is refreshed.
     */
    private void initPersonAndRoleEntry(DynamicObjectCollection entry,
                                        Map<String, List<MsgRecipientsEntity>> entryMap, String type) {
        // entryMap has at most one key, so the outer loop runs zero or one time. An empty map
        // leaves the entry empty after the clear.
        DynamicObject entryObj = null;
        entry.clear();
        for (Map.Entry<String, List<MsgRecipientsEntity>> msgRecEntry : entryMap.entrySet()) {
            List<MsgRecipientsEntity> msgRecipientsEntities = msgRecEntry.getValue();
            for (MsgRecipientsEntity msgRecipientsEntity : msgRecipientsEntities) {
                Long id = msgRecipientsEntity.getId();
                // Each returned recipient adds one row, so an id returned twice becomes two rows.
                entryObj = entry.addNew();
                // type picks the id column; any value other than person is written as roleid.
                if ("person".equals(type)) {
                    entryObj.set("personid", id);
                } else {
                    entryObj.set("roleid", id);
                }
            }
        }
        getModel().updateEntryCache(entry);
        // The refreshed grid key matches the entry that the caller passed for that type.
        if ("person".equals(type)) {
            this.getView().updateView("adjsalsynsetperson");
        } else {
            this.getView().updateView("adjsalsynsetrole");
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The bizitem picker combines a country check, a filter from the extension point, and the
        // removal of business items already used in entryentity.
        String property = beforeF7SelectEvent.getProperty().getName();
        switch (property) {
            // 业务项目
            case "bizitem":
                List<QFilter> qFilters = beforeF7SelectEvent.getCustomQFilters();
                // The country check gets the event's own custom filter list, so filters added to
                // that list apply to the picker. A true result cancels the picker before it opens.
                if (CountryHelper.checkInvalidAndSetFilter(this, null, "hsbs_bizitem", qFilters, true)) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 已选择的业务项目
                List<Long> selectedEntryIds = this.fetchBizItemEntryIds();
                // 业务项目F7扩展插件支持
                AdjSalSynTmplSetEvent event = new AdjSalSynTmplSetEvent(this);
                // 设置参数
                event.setAdjSalSynTmplSetDy(this.getModel().getDataEntity());
                // The event carries the whole data entity and the row index, so an extension can
                // build its filter from the row being edited.
                event.setRowIndex(beforeF7SelectEvent.getRow());
                HRPluginProxy<IAdjSalSynTmplSetExtService> pluginProxy = HRPlugInProxyFactory.create(new AdjSalSynTmplSetExtService(), IAdjSalSynTmplSetExtService.class,
                        "kd.sdk.swc.hcdm.business.extpoint.adjsalsyn.IAdjSalSynTmplSetExtService#getF7BizItemFilter", null);
                // callReplaceIfPresent calls getF7BizItemFilter through the proxy built on the
                // default AdjSalSynTmplSetExtService. The lambda returns null because only the
                // filters written to the event are used.
                pluginProxy.callReplaceIfPresent(plugin -> {
                    plugin.getF7BizItemFilter(event);
                    return null;
                });
                if (!SWCListUtils.isEmpty(event.getqFilters())) {
                    qFilters.addAll(event.getqFilters());
                }
                // Business items already set on any entryentity row are left out of the picker.
                qFilters.add(new QFilter("id", "not in", selectedEntryIds));
                break;
            // 消息模板
            case "msgnotifytmpl":
                // Only notification templates whose msgentity is hcdm_adjsalarysynset are offered.
                beforeF7SelectEvent.addCustomQFilter(new QFilter("msgentity", "=", "hcdm_adjsalarysynset"));
                break;
            // 业务项目属性
            case "bizitemprop":
                this.addBizItemPropFilter(beforeF7SelectEvent);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // The bill status is read from the show parameter the form was opened with, not from the
        // data.
        BillOperationStatus billStatus = ((BaseShowParameter) ((BaseView) event.getSource()).getFormShowParameter()).getBillStatus();
        logger.info("before closed adjsynset page: {}", JSON.toJSONString(billStatus));
        // In view, audit and submit status, the close-time change check is turned off and the
        // model is marked unchanged. This stops values written during binding, such as the
        // recipient fields, from raising an unsaved-changes prompt.
        if (BillOperationStatus.VIEW.equals(billStatus) || BillOperationStatus.AUDIT.equals(billStatus) || BillOperationStatus.SUBMIT.equals(billStatus)) {
            event.setCheckDataChange(false);
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // 读取薪酬参数中“定调薪数据集成”的启用范围
        Object obj = SWCSalaryParameterServiceHelper.getSalaryParam("adjsalsyn", "enablerange");
        // 参数为空或值为3时，当前页面不可操作
        if (obj != null && !SWCStringUtils.equals("3", obj.toString())) {
            // When the parameter is null or "3", every operation is cancelled with an error
            // notice. Otherwise only the two donothing keys get extra handling, and all other
            // operations go ahead.
            String key = formOperate.getOperateKey();
            switch (key) {
                // 添加业务项目
                case "donothing_addbizitem":
                    List<QFilter> qFilters = new ArrayList<>(10);
                    // The country check runs against hsbs_standarditem first and can cancel the
                    // operation. The same list then receives bizItemFilter's conditions and
                    // becomes the list filter.
                    if (CountryHelper.checkInvalidAndSetFilter(this, null, "hsbs_standarditem", qFilters, true)) {
                        args.setCancel(true);
                        return;
                    }
                    ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsbs_standarditem", true);
                    // The selection returns under CALLBACKID_ADDBIZITEM, where each id becomes an
                    // entryentity row.
                    showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACKID_ADDBIZITEM));
                    qFilters.addAll(this.bizItemFilter());
                    showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
                    getView().showForm(showParameter);
                    break;
                case "donothing_addfield":
                    // The sync-field list leaves out fields already in fieldentry, using
                    // salaryAdjFieldF7Filter, and its selection returns under callbackid_addfield.
                    ListShowParameter itemPropF7ShowParameter = ShowFormHelper.createShowListForm("hcdm_salaryadjfield", true);
                    itemPropF7ShowParameter.setCloseCallBack(new CloseCallBack(this, "callbackid_addfield"));
                    List<QFilter> itemPropFilters = this.salaryAdjFieldF7Filter();
                    itemPropF7ShowParameter.setListFilterParameter(new ListFilterParameter(itemPropFilters, null));
                    getView().showForm(itemPropF7ShowParameter);
                    break;
                default:
                    break;
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("“薪酬基础服务>参数配置”中的“定调薪数据集成”未启用。当前页面不可操作，请退出。",
                    "AdjSalSyn_0", "swc-hcdm-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * Builds a fuller policy than propertyChanged. Besides the same two confirmation messages, it
     * attaches clear policies for salarystditem (COMMON_DELETE_ENTITY_REFERENCE) and bizitem
     * (DELETE_DATA_ONLY). CountryHelper applies that policy to the answered message box.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 确认后按策略清空薪酬项目和业务项目
        CountryPolicy countryPolicy = CountryPolicy.createInstance()
                .putErrorInfoEnum("areatype", HCDMErrInfoEnum.COMMON_CLEAR_AREA_TYPE_CONFIRM)
                .putErrorInfoEnum("country", HCDMErrInfoEnum.COMMON_CLEAR_COUNTRY_CONFIRM)
                .putClearPolicy("salarystditem", CountryPolicy.ClearDataPolicyEnum.COMMON_DELETE_ENTITY_REFERENCE, false)
                .putClearPolicy("bizitem", CountryPolicy.ClearDataPolicyEnum.DELETE_DATA_ONLY, false)
                .build();
        CountryHelper.confirmCallBackForCountry(this, messageBoxClosedEvent, countryPolicy);
    }

    /**
     * Passes each entryentity row's salarystditem and then its bizitem to
     * CountryHelper.setErrMsgMap against countryId. Messages gather under COMMON_SAL_ADJ_ITEM and
     * COMMON_BIZ_ITEM in that order, and the joined result is returned. The flag returned for a
     * row's salarystditem is passed into the bizitem call for that same row.
     */
    @Override
    public StringJoiner getChangedInfoOfRefField(boolean isGeneral) {
        // 通用时不取单据上的国家
        long countryId = isGeneral ? 0L : this.getModel().getDataEntity(true).getLong("country.id");
        Map<HCDMErrInfoEnum, StringJoiner> errMsgMap = CountryHelper.getSortLinkedMap(Arrays.asList(HCDMErrInfoEnum.COMMON_SAL_ADJ_ITEM, HCDMErrInfoEnum.COMMON_BIZ_ITEM));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entity : entryEntity) {
            boolean refChanged = CountryHelper.setErrMsgMap(countryId, errMsgMap, entity.getDynamicObject("salarystditem"), false, HCDMErrInfoEnum.COMMON_SAL_ADJ_ITEM);
            CountryHelper.setErrMsgMap(countryId, errMsgMap, entity.getDynamicObject("bizitem"), refChanged, HCDMErrInfoEnum.COMMON_BIZ_ITEM);
        }
        return CountryHelper.getErrMsg(errMsgMap);
    }

    /**
     * Collects the ids of filled salarystditem references in entryentity and skips empty ones;
     * bizItemFilter uses them to leave out standard items already added.
     */
    private List<Long> fetchSalaryStdItemEntryIds() {
        List<Long> ids = Lists.newArrayList();
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject row : rows) {
            DynamicObject dynamicObject = row.getDynamicObject("salarystditem");
            if (!SWCBaseUtils.isEmpty(dynamicObject)) {
                ids.add(dynamicObject.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * Does the same for the bizitem column; the bizitem F7 uses these ids to leave out business
     * items already chosen.
     */
    private List<Long> fetchBizItemEntryIds() {
        List<Long> ids = Lists.newArrayList();
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject row : rows) {
            DynamicObject dynamicObject = row.getDynamicObject("bizitem");
            if (!SWCBaseUtils.isEmpty(dynamicObject)) {
                ids.add(dynamicObject.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 业务项目的过滤条件
     * @return 过滤条件
     */
    private List<QFilter> bizItemFilter() {
        // Standard items already in entryentity are excluded, and the id condition is added only
        // when there are some.
        List<Long> bizItemIds = this.fetchSalaryStdItemEntryIds();
        List<QFilter> filters = new ArrayList<>();
        if (!bizItemIds.isEmpty()) {
            QFilter idFilter = new QFilter("id", "not in", bizItemIds);
            filters.add(idFilter);
        }
        // The like pattern %1% passes any biztype value that contains the character 1. The enable
        // and status conditions then narrow the list further.
        filters.add(new QFilter("biztype", "like", "%1%"));
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        return filters;
    }


    /**
     * 薪酬调整同步字段F7过滤条件
     * @return F7过滤条件
     */
    private List<QFilter> salaryAdjFieldF7Filter() {
        // Starts with the enable and status conditions. When fieldentry has rows, their
        // salaryadjfield ids are excluded too; for example, rows holding fields 5 and 8 add id not
        // in [5, 8].
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        DynamicObjectCollection rows = this.getModel().getEntryEntity("fieldentry");
        if (CollectionUtils.isEmpty(rows)) {
            return filters;
        }
        QFilter idFilter = new QFilter("id", "not in",
                rows.stream().map(object -> object.getLong("salaryadjfield.id")).collect(Collectors.toList()));
        filters.add(idFilter);
        return filters;
    }

    /**
     * Narrows the bizitemprop picker for one fieldentry row. usetype must equal 1, properties
     * already used on any row are excluded, and the data type must be one that
     * SalaryAdjFieldFactory allows for the row's sync field.
     */
    private void addBizItemPropFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        beforeF7SelectEvent.addCustomQFilter(new QFilter("usetype", "=", "1"));
        DynamicObjectCollection rows = this.getModel().getEntryEntity("fieldentry");
        beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "not in",
                rows.stream().map(object -> object.getLong("bizitemprop.id")).collect(Collectors.toList())));
        // The row index from the event selects the row being edited, so that row's sync field
        // group number and number decide which data types are allowed.
        DynamicObject row = rows.get(beforeF7SelectEvent.getRow());
        String fieldNumber = row.getString("salaryadjfield.number");
        String fieldGroup = row.getString("salaryadjfield.group.number");
        List<Long> types = SalaryAdjFieldFactory.dataTypesOf(fieldGroup, fieldNumber);
        beforeF7SelectEvent.addCustomQFilter(new QFilter("datatype.id", "in", types));
    }
}
