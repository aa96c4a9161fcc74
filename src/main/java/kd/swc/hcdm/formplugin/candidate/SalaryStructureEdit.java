/*
 * Edits a salary structure whose "entryentity" grid lists standard items, and keeps the rows, the
 * pickers and the country rules consistent. The newentry_base operation opens a filtered
 * multi-select list of standard items. When that list closes, rows that already hold an item are
 * dropped and the selection is written into empty or newly appended rows. Before save or submit,
 * the code checks whether the saved structure is referenced in T_HCDM_STDSCMSTRUCTURE and whether
 * its item set has changed. If so, the operation is cancelled, its key is parked in the page
 * cache, and confirmCallBack reruns it with an isAfterConfirm option that skips the check.
 */
package kd.swc.hcdm.formplugin.candidate;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.country.CountryHelper;
import kd.swc.hcdm.business.country.CountryPolicy;
import kd.swc.hcdm.business.country.CountryRefChanged;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * @Desc 定调薪项目表单插件
 */
public class SalaryStructureEdit extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener, SelectRowsEventListener, CountryRefChanged {

    private static final String STANDARDITEM = "standarditem";
    /**
     * Action id that links the list form opened by newEntryBase to the branch in closedCallBack.
     */
    private static final String CLOSECALLBACK_ACTIONID_NEWENTRY = "closecallback_actionid_newentry";
    private static final String CONFIRMCALLBACK_ACTIONID_TIP = "confirmcallback_actionid_tip";
    /**
     * Page-cache key that holds the save or submit key between showing the tip and
     * confirmCallBack, which reads and removes it.
     */
    private static final String CONFIRMCALLBACK_ACTION_OP = "confirmcallback_action_op";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the standarditem control is hooked, so beforeF7Select filters the lookup for that
        // field alone.
        addBeforeF7SelectListener(STANDARDITEM);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "newentry_base":
                // The platform's own newentry_base handling is cancelled, so rows are added only
                // through the list picker and its close callback.
                args.setCancel(true);
                newEntryBase(args);
                break;
            case "save":
            case "submit":
                // 用户对引用过定调薪引用薪资体系的定调薪项目目，进行增加或删除定调薪项目的操作时，提示
                boolean isAfterConfirm = formOperate.getOption().tryGetVariableValue("isAfterConfirm", new RefObject<>());
                if (!isAfterConfirm) {
                    // A true result means the tip was shown, so this attempt is cancelled and
                    // later resumed from confirmCallBack.
                    if (checkReferenceByScm(operateKey)) {
                        args.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 校验定调薪引用情况
     *
     * @param opKey
     */
    private boolean checkReferenceByScm(String opKey) {
        // Returns true only when the saved structure is referenced and its items differ from those
        // stored. An unsaved form with id 0 skips the check entirely.
        long id = (long) this.getModel().getDataEntity().getLong("id");
        if (id == 0) {
            return false;
        }

        String sql = "SELECT COUNT(1) FCOUNTA FROM T_HCDM_STDSCMSTRUCTURE WHERE FBASEDATAID = ?";
        // Counts the structure-table rows that point at this salary structure; with no reference,
        // item changes need no tip.
        int countO = (int) SWCDbUtil.query(new DBRoute("hcdm"), sql, new Object[]{id}, rs -> {
            int count=0;
            while (rs.next()) {
                count=rs.getInt("FCOUNTA");
            }
            return count;
        });

        if (countO <= 0) {
            return false;
        }

        // 比较一对多字段集合中定调薪项目是否多了/少了, 或者与原来的比较有没有变化

        String sql2 = "SELECT FSTANDARDITEMID FROM T_HCDM_SLYSTRUCTUREENT WHERE FID = ?";
        // Items as last saved, read from the database instead of the model so they can be compared
        // with the edited rows.
        List<Long> itemIds = (List<Long>) SWCDbUtil.query(new DBRoute("hcdm"), sql2, new Object[]{id}, rs -> {
            List<Long> itemId = new ArrayList<>(16);
            while (rs.next()) {
                itemId.add(rs.getLong("FSTANDARDITEMID"));
            }
            return itemId;
        });

        boolean isModify = false;

        DynamicObjectCollection dyColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        // Equal size plus every current item found in the stored list counts as unchanged. For
        // example, stored [5, 7] with edited [7, 5] passes, edited [5, 9] fails on 9, and edited
        // [5] fails on size.
        if (dyColl.size() == itemIds.size()) {
            for (DynamicObject dyObj : dyColl) {
                if (!itemIds.contains(dyObj.getLong("standarditem.id"))) {
                    isModify = true;
                    break;
                }
            }
        } else {
            isModify=true;
        }

        if(!isModify){
            return false;
        }else{
            String tips = ResManager.loadKDString("当前“定调薪项目”范围发生变动，请及时调整薪酬体系，避免影响后续定调薪业务。", "SalaryStructureEdit_0", "swc-hcdm-formplugin",
                    new Object[0]);

            // The key is stored before the tip is shown because the tip's answer arrives later, in
            // confirmCallBack, which needs the key to rerun the operation.
            this.getView().getPageCache().put(CONFIRMCALLBACK_ACTION_OP,opKey);

            this.getView().showMessage(tips, MessageTypes.Default, new ConfirmCallBackListener(CONFIRMCALLBACK_ACTIONID_TIP));

            return true;
        }

    }


    /**
     * 新建定调薪项目行
     *
     * @param args
     */
    private void newEntryBase(BeforeDoOperationEventArgs args) {

        // 生成定调薪项目列表的引入界面
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsbs_standarditem", true);
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // When the country check reports invalid, the operation stays cancelled and no picker
        // opens.
        if (CountryHelper.checkInvalidAndSetFilter(this, null, "hsbs_standarditem", qFilters, true)) {
            args.setCancel(true);
            return;
        }
        // Only enabled items with status C whose biztype contains 1 are offered, further limited
        // by the permission filter for the form's creating organisation.
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("status", "=", "C"));
        qFilters.add(new QFilter("biztype", "like", "%1%"));
        QFilter createOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_standarditem",
                Long.valueOf(this.getModel().getDataEntity().getLong("createorg.id")));
        qFilters.add(createOrgFilter);
        showParameter.setListFilterParameter(listFilterParameter);
        // 设置表格已选中的数据
        List<Long> itemIds = this.getModel().getEntryEntity("entryentity").stream().map(object -> object.getLong("standarditem.id")).collect(Collectors.toList());
        showParameter.setSelectedRows(itemIds.toArray());
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_ACTIONID_NEWENTRY));

        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case CLOSECALLBACK_ACTIONID_NEWENTRY:
                // 设置项目
                confirmToSetItem(event);
                break;
            default:
                break;
        }
    }

    /**
     * 将当前选中的项目设置到分录上
     */
    private void confirmToSetItem(ClosedCallBackEvent event) {
        // The picker may return a ListSelectedRowCollection, whose primary keys are cast to Long,
        // or a plain List of ids. Any other value leaves the id list empty.
        Object returnData = event.getReturnData();
        List<Long> salaryItemIds = new ArrayList<>(10);
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
            for (ListSelectedRow selectedRow : listSelectedRows) {
                salaryItemIds.add((Long) selectedRow.getPrimaryKeyValue());
            }
        } else if (returnData instanceof List){
            salaryItemIds = (List<Long>) returnData;
        }
        // An empty selection changes nothing, so closing the picker without choosing anything
        // keeps the existing rows.
        if (salaryItemIds.size() > 0) {
            // 先删除已有项目的分录行，再按选中结果重新生成
            DynamicObjectCollection beforeDelEntryEntities = this.getModel().getEntryEntity("entryentity");
            int[] delRowIndex = getDelEntryAdjDecisionCfgIndexs(beforeDelEntryEntities);
            if (delRowIndex.length != 0) {
                this.getModel().deleteEntryRows("entryentity", delRowIndex);
            }
            batchCreateNewEntry(salaryItemIds);
        }
    }


    private void batchCreateNewEntry(List<Long> salaryItemIds) {

        if (salaryItemIds.size() == 0) {
            return;
        }

        IDataModel dataModel = this.getModel();
        // 未填项目的空行索引
        List<Integer> indexs = Lists.newArrayList();
        DynamicObjectCollection salaryItemIdsCol = dataModel.getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Empty rows are filled first, in grid order, before any new rows are appended.
        for (int i = 0; i < salaryItemIdsCol.size(); i++) {
            DynamicObject salaryItemId = (DynamicObject) salaryItemIdsCol.get(i);
            if (SWCObjectUtils.isEmpty(salaryItemId.get(STANDARDITEM))) {
                indexs.add(i);
            }
        }
        // 需要新增的行
        if (indexs.size() < salaryItemIds.size()) {
            // Appended slots are numbered from the current row count onward; for example, 3 rows
            // with 2 missing slots record indices 3 and 4.
            int size = salaryItemIds.size() - indexs.size();
            int currRowCnt = dataModel.getEntryRowCount("entryentity");
            for (int row = currRowCnt; row < currRowCnt + size; row++) {
                indexs.add(row);
            }
            dataModel.batchCreateNewEntryRow("entryentity", size);
        }

        // 设置值
        for (int i = 0; i < indexs.size() && i < salaryItemIds.size(); i++) {
            Integer index = indexs.get(i);
            Long salaryItemId = salaryItemIds.get(i);
            dataModel.setValue(STANDARDITEM, salaryItemId, index);
        }
        this.getView().updateView("entryentity");
    }

    /**
     * Collects the indices of rows whose standarditem is set; rows with no item are not listed and
     * so are kept.
     */
    private int[] getDelEntryAdjDecisionCfgIndexs(DynamicObjectCollection beforeDelEntryEntities) {
        Set<Integer> deleteSalaryItemIdsIndexs = Sets.newHashSet();
        for (int index = 0; index < beforeDelEntryEntities.size(); index++) {
            DynamicObject entryStandardItem = beforeDelEntryEntities.get(index).getDynamicObject("standarditem");
            if (entryStandardItem != null) {
                deleteSalaryItemIdsIndexs.add(index);
            }
        }
        return Ints.toArray(deleteSalaryItemIdsIndexs);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propertyName = args.getProperty().getName();
        switch (propertyName) {
            case STANDARDITEM:
                // A change to any row's item recopies fixeditem from every row's referenced
                // standard item into that row, so the row flag always follows its current item.
                DynamicObjectCollection entryEntityRows = this.getModel().getEntryEntity("entryentity");
                entryEntityRows.stream().forEach(row -> {
                    String fixedItem = row.getString(STANDARDITEM+".fixeditem");
                    row.set("fixeditem", fixedItem);
                });
                this.getView().updateView("entryentity");
                break;
            default:
                break;
        }
        // Every property change, not only standarditem, is also passed to CountryHelper with a
        // policy naming the country field's error info and with delAfterConfirm set.
        CountryPolicy countryPolicy = CountryPolicy.createInstance()
                .putErrorInfoEnum("country", HCDMErrInfoEnum.COMMON_CLEAR_COUNTRY_CONFIRM).delAfterConfirm(true).build();
        CountryHelper.propertyChangedForCountry(this, args, countryPolicy);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Country confirmations are handled first, with a clear policy on standarditem; the tip
        // callback below is recognised separately by its id.
        CountryPolicy countryPolicy = CountryPolicy.createInstance()
                .putErrorInfoEnum("country", HCDMErrInfoEnum.COMMON_CLEAR_COUNTRY_CONFIRM)
                .putClearPolicy(STANDARDITEM, CountryPolicy.ClearDataPolicyEnum.COMMON_DELETE_ENTITY_REFERENCE,false).build();
        CountryHelper.confirmCallBackForCountry(this, evt, countryPolicy);
        if(CONFIRMCALLBACK_ACTIONID_TIP.equals(evt.getCallBackId())){
            // Reading and then removing the key makes each tip rerun its operation at most once;
            // an empty key reruns nothing.
            String opKey = this.getView().getPageCache().get(CONFIRMCALLBACK_ACTION_OP);
            this.getView().getPageCache().remove(CONFIRMCALLBACK_ACTION_OP);
            OperateOption operateOption = OperateOption.create();
            // Marks the rerun so that beforeDoOperation skips checkReferenceByScm.
            operateOption.setVariableValue("isAfterConfirm", "true");
            if(StringUtils.isNotEmpty(opKey)){
                this.getView().invokeOperation(opKey,operateOption);
            }
        }
    }

    @Override
    public StringJoiner getChangedInfoOfRefField(boolean isGeneral) {
        // Builds the country-change message for the form's country from each row's standard item,
        // grouped under COMMON_SAL_ADJ_ITEM.
        long countryId = (long) this.getModel().getDataEntity(true).getLong("country.id");
        Map<HCDMErrInfoEnum, StringJoiner> errMsgMap = CountryHelper
                .getSortLinkedMap(Collections.singletonList(HCDMErrInfoEnum.COMMON_SAL_ADJ_ITEM));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entity : entryEntity) {
            CountryHelper.setErrMsgMap(countryId, errMsgMap, entity.getDynamicObject(STANDARDITEM), false, HCDMErrInfoEnum.COMMON_SAL_ADJ_ITEM);
        }
        return CountryHelper.getErrMsg(errMsgMap);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, STANDARDITEM)) {
            // The country check may add filters to the custom list and can cancel the lookup
            // outright.
            boolean isInvalid = CountryHelper.checkInvalidAndSetFilter(this, beforeF7SelectEvent.getProperty(), null, beforeF7SelectEvent.getCustomQFilters(), true);
            if (isInvalid) {
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // The filters are copied into a new list, the repeat and biztype filters are added to
            // it, and the list is then set back on the event.
            List<QFilter> filters = new ArrayList<>(beforeF7SelectEvent.getCustomQFilters());
            // Excludes items already used in any row, including the row being edited, so the
            // lookup cannot pick a duplicate; biztype must contain 1, as in the picker.
            addRepeatFilter(filters, "standarditem.id");
            filters.add(new QFilter("biztype", "like", "%1%"));
            beforeF7SelectEvent.setCustomQFilters(filters);
        }
    }

    private void addRepeatFilter(List<QFilter> filters, String itemId) {
        List<Long> itemIds = this.getModel().getEntryEntity("entryentity").stream().map(object -> object.getLong(itemId)).collect(Collectors.toList());
        // With no rows, no id filter is added.
        if (itemIds.size() != 0) {
            QFilter idFilter = new QFilter("id", "not in", itemIds);
            filters.add(idFilter);
        }
    }

    private void addBeforeF7SelectListener(String... fields) {
        for (String filed : fields) {
            Control control = this.getView().getControl(filed);
            // Base-data fields get the F7 listener, while text fields get a click listener
            // instead.
            if (control instanceof BasedataEdit) {
                BasedataEdit basedataEdit = (BasedataEdit) control;
                basedataEdit.addBeforeF7SelectListener(this);
            }
            if (control instanceof TextEdit) {
                TextEdit textEdit = (TextEdit) this.getView().getControl(filed);
                textEdit.addClickListener(this);
            }
        }
    }

}
