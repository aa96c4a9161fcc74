/*
 * Drives a list of salary standard sets (hcdm_stdscm) whose rows are header-plus-entry records. It
 * reacts to four kinds of event. A "copy" operation with exactly one selected row passes that
 * row's key to setCopyData. A click on one of four name columns cancels the default link, reloads
 * the set through getStdscmData and opens the linked salary standard, coefficient table or salary
 * structures in a new tab, with the target rows preselected and a "filterColumnParam" map of
 * number and name. The list is sorted newest set first, and lookups in the filter panel are
 * narrowed by the user's permitted orgs and countries.
 */
package kd.swc.hcdm.formplugin.stdscm;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.IBaseDataService;
import kd.swc.hcdm.business.coefficient.CoefficientTabServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * @description 薪酬管理-数据操作-薪酬系统标准列表界面插件
 */
public class StdScmList extends SWCDataBaseList {
    /**
     * Used only by filterContainerBeforeF7Select, which logs the incoming filters, the permission
     * result and the final filters.
     */
    private static final Log logger = LogFactory.getLog(StdScmList.class);
    @Override
    public void registerListener(EventObject object) {
        // The base list registers its own listeners first; the "tblcopy" item click is then added
        // on top of them.
        super.registerListener(object);
        this.addItemClickListeners("tblcopy");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base checks run before the copy handling below, so any cancellation they make is
        // already recorded.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // Only the "copy" operation is handled here; every other operation key passes through
        // untouched.
        if ("copy".equals(formOperate.getOperateKey())) {

            Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
            // An empty selection also returns early, so element 0 is read only when it exists.
            if(primaryKeyValues.length != 1){

                return;
            }
            // The key goes through String so it converts whether the platform supplies a Long or a
            // String, e.g. 1234 becomes "1234" and then 1234L. A non-numeric key would throw
            // NumberFormatException.
            Long cnfId = Long.valueOf(String.valueOf(primaryKeyValues[0]));
            setCopyData(cnfId);
        }
    }

    /**
     * @param enrollId copy data id
     */
    private void setCopyData(Long enrollId) {
    }

    /**
     * 给标准套的薪酬标准、系数表定义、系数表定义分录、薪酬结构添加超链接
     * @param args 超链接对象
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The cast assumes the click came from a bill list, which is the only event that carries
        // the row and field name read next.
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        String fieldName = hyperLinkClickEvent.getFieldName();
        Object primaryKeyValue = currentRow.getPrimaryKeyValue();
        // The entry key identifies the clicked entryentity row. The standard and entry-coefficient
        // handlers use it to find the matching entry.
        Object entryPrimaryKeyValue = currentRow.getEntryPrimaryKeyValue();
        // The list's own bill form id is passed on so getStdscmData queries the entity this list
        // shows.
        String billFormId = ((ListView) getView()).getBillFormId();
        // A field not named here falls to default without setCancel, so the platform's normal
        // hyperlink behaviour still runs for it.
        switch (fieldName) {
            case "salarystandard_name":
                openSalaryStandardPage(args, primaryKeyValue, entryPrimaryKeyValue, billFormId);
                break;
            case "coefficienttab_name":
                openCoefficientTabPage(args, primaryKeyValue, billFormId);
                break;
            case "coefficienttabent_name":
                openCoefficientTabEntPage(args, primaryKeyValue, entryPrimaryKeyValue, billFormId);
                break;
            case "salaystructure_name":
                openSalayStructurePage(args, primaryKeyValue, entryPrimaryKeyValue, billFormId);
                break;
            default:
                break;
        }
    }

    /**
     * 打开薪酬结构
     * @param args 超链接对象
     * @param primaryKeyValue 父单据体主键
     * @param entryPrimaryKeyValue 子单据体主键
     * @param billFormId 选中行所属单据dev
     */
    private void openSalayStructurePage(HyperLinkClickArgs args, Object primaryKeyValue, Object entryPrimaryKeyValue, String billFormId) {
        // Cancelling comes before the lookup, so the default link stays suppressed even when the
        // record is not found and nothing opens.
        args.setCancel(true);
        DynamicObject object = this.getStdscmData(primaryKeyValue, billFormId);
        if (object == null) {
            return;
        }
        // Each element of the multi-select collection is a link row whose "fbasedataid_id" holds
        // the id of one referenced salary structure.
        MulBasedataDynamicObjectCollection  salaryStructureObjects = (MulBasedataDynamicObjectCollection)object.get("salaystructure");
        List<Long> salaryStructureIdList = salaryStructureObjects.stream().map(object1 -> object1.getLong("fbasedataid_id")).collect(Collectors.toList());

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_salaystructure");
        QFilter qFilter = new QFilter("id", "in", salaryStructureIdList);
        // Number and name are read from the structure entity itself, not from the set, so the
        // filter values match the target list's columns.
        DynamicObject[] dynamicObjects = helper.query("number,name", new QFilter[]{qFilter});
        // Unlike the other handlers, the map holds lists, because several structures may be linked
        // and each contributes a number and a name.
        Map<String, List<String>> filterColumnParamMap = new HashMap<>(2);
        //使列表按照number,name的顺序进去
        List<String> numbers = Arrays.stream(dynamicObjects).map(object1 -> object1.getString("number")).collect(Collectors.toList());
        List<String> names = Arrays.stream(dynamicObjects).map(object1 -> object1.getString("name")).collect(Collectors.toList());
        filterColumnParamMap.put("number", numbers);
        filterColumnParamMap.put("name", names);
        // The clicked column name is stored on this list's show parameter under
        // "notOpenDefaultHyperLink", the same key each handler sets.
        this.getView().getFormShowParameter().setCustomParam("notOpenDefaultHyperLink", "salaystructure_name");
        // The ids become an array because setSelectedRows takes an array; every linked structure
        // is preselected in the new list.
        openSalayStructure(salaryStructureIdList.toArray( new Long[salaryStructureIdList.size()]), filterColumnParamMap);
    }

    /**
     * 打开系数表定义-分录
     * @param args 超链接对象
     * @param primaryKeyValue 父单据体主键
     * @param entryPrimaryKeyValue 子单据体主键
     * @param billFormId 选中行所属单据dev
     */
    private void openCoefficientTabEntPage(HyperLinkClickArgs args, Object primaryKeyValue, Object entryPrimaryKeyValue, String billFormId) {
        // The default link is cancelled first, so a missing record or entry just does nothing.
        args.setCancel(true);
        DynamicObject object = this.getStdscmData(primaryKeyValue, billFormId);
        // The entries are scanned only when SWCBaseUtils.isEmpty reports the record as non-empty.
        if(!SWCBaseUtils.isEmpty(object)){
            DynamicObjectCollection dys = object.getDynamicObjectCollection("entryentity");
            if(dys!=null&&dys.size()>0){
                for (DynamicObject dy:dys) {
                    // Keys are compared as strings because the entry key arrives as an Object,
                    // e.g. a Long 55 gives "55", which matches dy.getString("id").
                    if(entryPrimaryKeyValue.toString().equals(dy.getString("id"))){
                        DynamicObject  coefficientObject = dy.getDynamicObject("coefficienttabent");
                        // This return leaves the whole method, not just the loop, when the matched
                        // entry has no coefficient entry set.
                        if (coefficientObject == null) {
                            return;
                        }
                        Map<String,String> filterColumnParamMap=new HashMap<>(2);
                        String number = coefficientObject.getString("number");
                        String name = coefficientObject.getString("name");
                        filterColumnParamMap.put("number",number);
                        filterColumnParamMap.put("name",name);
                        this.getView().getFormShowParameter().setCustomParam("notOpenDefaultHyperLink", "coefficienttabent_name");
                        // Whether the table actually opens depends on the status check inside
                        // opencoefficient.
                        opencoefficient(coefficientObject.getLong("id"),filterColumnParamMap);
                    }
                }
            }
        }
    }

    /**
     * 打开系数表定义
     * @param args 超链接对象
     * @param primaryKeyValue 父单据体主键
     * @param billFormId 选中行所属单据dev
     */
    private void openCoefficientTabPage(HyperLinkClickArgs args, Object primaryKeyValue, String billFormId) {
        args.setCancel(true);
        DynamicObject object = this.getStdscmData(primaryKeyValue, billFormId);
        // If the set or its coefficient table is missing, nothing opens.
        if (object == null) {
            return;
        }
        // The coefficient table sits on the set header, not on an entry, so this handler needs no
        // entry key.
        DynamicObject  coefficientObject = object.getDynamicObject("coefficienttab");
        if (coefficientObject == null) {
            return;
        }
        Map<String,String> filterColumnParamMap=new HashMap<>(2);
        String number = coefficientObject.getString("number");
        String name = coefficientObject.getString("name");
        filterColumnParamMap.put("number",number);
        filterColumnParamMap.put("name",name);
        this.getView().getFormShowParameter().setCustomParam("notOpenDefaultHyperLink", "coefficienttab_name");
        opencoefficient(coefficientObject.getLong("id"),filterColumnParamMap);
    }

    /**
     * 打开薪酬标准
     * @param args 超链接对象
     * @param primaryKeyValue 父单据体主键
     * @param entryPrimaryKeyValue 子单据体主键
     * @param billFormId 选中行所属单据dev
     */
    private void openSalaryStandardPage(HyperLinkClickArgs args, Object primaryKeyValue, Object entryPrimaryKeyValue, String billFormId) {
        // The default link is cancelled first, so a missing record, entry or standard leaves the
        // click with no effect.
        args.setCancel(true);
        DynamicObject object = this.getStdscmData(primaryKeyValue, billFormId);
        if(!SWCBaseUtils.isEmpty(object)){
            DynamicObjectCollection dys = object.getDynamicObjectCollection("entryentity");
            if(dys!=null&&dys.size()>0){
                for (DynamicObject dy:dys) {
                    // The same string comparison as the coefficient-entry handler picks out the
                    // clicked entry row.
                    if(entryPrimaryKeyValue.toString().equals(dy.getString("id"))){
                        DynamicObject  salarystandardObject = dy.getDynamicObject("salarystandard");
                        if (salarystandardObject == null) {
                            return;
                        }
                        Long pkId = salarystandardObject.getLong("id");
                        Map<String,String> filterColumnParamMap=new HashMap<>(2);
                        String number = salarystandardObject.getString("number");
                        String name = salarystandardObject.getString("name");
                        filterColumnParamMap.put("number",number);
                        filterColumnParamMap.put("name",name);
                        this.getView().getFormShowParameter().setCustomParam("notOpenDefaultHyperLink", "salarystandard_name");
                        // The salary standard id is passed as the row to preselect, and number and
                        // name go as the filter parameter.
                        openSalarystandard(pkId,filterColumnParamMap);
                    }
                }
            }
        }
    }

    /**
     * 过滤界面初始化
     * @param filterContainerInitArgs
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs filterContainerInitArgs) {
        super.filterContainerInit(filterContainerInitArgs);
    }

    /**
     * 指定排序方式-id降序
     * @param setfilterevent
     */
    @Override
    public void setFilter(SetFilterEvent setfilterevent) {
        super.setFilter(setfilterevent);

        // The ordering is applied after the base filter logic. It lists the newest sets first and
        // keeps each set's entries together in ascending seq order.
        setfilterevent.setOrderBy("id desc,entryentity.seq asc");
    }

    /**
     * 根据传入的父单据体主键获取单据数据
     * @param primaryKeyValue 父单据体主键
     * @param billFormId 选中行所属单据dev
     */
    private DynamicObject getStdscmData(Object primaryKeyValue, String billFormId) {
        // The base data service builds the org-visibility filter below.
        IBaseDataService baseDataService = (IBaseDataService)getModel().getService(IBaseDataService.class);
        // A non-numeric key would make Long.parseLong throw before any query runs.
        QFilter idFilter = new QFilter("id","=", Long.parseLong(primaryKeyValue.toString()));
        SWCDataServiceHelper helper = new SWCDataServiceHelper(billFormId);
        String createOrg = getPageCache().get("createOrg");
        // A "createOrg" value in the page cache also limits the lookup to hcdm_stdscm data visible
        // to that org. Without it, only the id restricts the query.
        if(SWCStringUtils.isNotEmpty(createOrg)){
            //获取创建组织ID
            long orgID = Long.parseLong(createOrg);
            QFilter qFilter = baseDataService.getBaseDataFilter("hcdm_stdscm", orgID);
            idFilter.and(qFilter);
        }
        // The selected properties come from the hcdm_stdscm definition, and the query runs against
        // billFormId.
        String selectFields = SWCHisBaseDataHelper.getSelectProperties("hcdm_stdscm");
        // Callers treat a null result as nothing to open.
        return helper.queryOne(selectFields, new QFilter[]{idFilter});
    }

    /**
     * 打开薪酬标准
     * @param pkId 薪酬标准主键
     * @param filterColumnParamMap
     */
    private void openSalarystandard(Long pkId, Map<String, String> filterColumnParamMap){
        ListShowParameter salarystandard = new ListShowParameter();
        salarystandard.setBillFormId("hcdm_salarystandard");
        salarystandard.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // A null id skips preselection, but the list still opens with the filter parameter.
        if (pkId != null){
            salarystandard.setSelectedRow(pkId);
        }
        // The target list receives the number and name under "filterColumnParam" as a custom
        // parameter.
        salarystandard.setCustomParam("filterColumnParam",filterColumnParamMap);
        this.getView().showForm(salarystandard);
    }

    /**
     * 打开系数表定义
     * @param tableId 系数表定义主键
     * @param filterColumnParamMap
     */
    private void opencoefficient(Long tableId, Map<String, String> filterColumnParamMap) {
        // A non-empty message from the status check blocks opening, and the message is shown as an
        // error notification instead.
        String errMsg = CoefficientTabServiceHelper.getStatusErrorMsgByPkId(tableId.toString());
        if(SWCStringUtils.isEmpty(errMsg)){
            ListShowParameter coefficienttab = new ListShowParameter();
            coefficienttab.setBillFormId("hcdm_coefficienttab");
            coefficienttab.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The table id is not null-checked here; callers pass the id of a non-null coefficient
            // object.
            coefficienttab.setSelectedRow(tableId);
            coefficienttab.setCustomParam("filterColumnParam",filterColumnParamMap);
            this.getView().showForm(coefficienttab);
        }else {
            this.getView().showErrorNotification(errMsg);
        }
    }

    /**
     * 打开薪酬结构
     * @param tableIds 薪酬结构主键
     * @param filterColumnParamMap
     */
    private void openSalayStructure(Long[] tableIds, Map<String, List<String>> filterColumnParamMap) {
        // Opens the salary structure list despite the variable name.
        ListShowParameter coefficienttab = new ListShowParameter();
        coefficienttab.setBillFormId("hcdm_salaystructure");
        coefficienttab.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        coefficienttab.setSelectedRows(tableIds);
        coefficienttab.setCustomParam("filterColumnParam",filterColumnParamMap);
        this.getView().showForm(coefficienttab);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Runs when a base data lookup opens in the filter panel, and appends restrictions to the
        // lookup's filter list in place.
        String fieldName = args.getFieldName();
        List<QFilter> qFilters = args.getQfilters();
        // Fetches the user's permitted orgs for the hcdm_stdscm entity; the constant arguments
        // identify the permission context and are passed as given.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(
                "28",
                "0VO5EV13=I9W",
                "hcdm_stdscm",
                "47150e89000000ac"
        );
        logger.info("StdScmList#filterContainerBeforeF7Select qFilters1 :{}", qFilters);
        logger.info("StdScmList#filterContainerBeforeF7Select permOrgs :{}", permOrgs);
        // Fetches the country set tied to the same permission item. A null set adds no country
        // restriction in the cases below.
        Set<Long> countrySet = SWCPermissionServiceHelper.getCountrySetByPermItem(
                "0VO5EV13=I9W",
                "hcdm_stdscm",
                "47150e89000000ac"
        );
        switch (fieldName) {
            case "salstructurent.name":
                if(null != permOrgs){
                    // An org filter on the target entity is added only when the user lacks
                    // permission on all orgs.
                    if (!permOrgs.hasAllOrgPerm()) {
                        QFilter qFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_salaystructure", permOrgs.getHasPermOrgs(),true);
                        if(null != qFilter){
                            qFilters.add(qFilter);
                        }
                    }
                }
                if (null!= countrySet) {
                    QFilter filter = new QFilter("country", "in", countrySet);
                    qFilters.add(filter);
                }
                break;
            case "standarditem.name":
                if(null != permOrgs){
                    if (!permOrgs.hasAllOrgPerm()) {
                        QFilter qFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_standarditem", permOrgs.getHasPermOrgs(),true);
                        if(null != qFilter){
                            qFilters.add(qFilter);
                        }
                    }
                }
                if (null!= countrySet) {
                    QFilter filter = new QFilter("country", "in", countrySet);
                    // Standard items whose areatype equals "1" stay selectable even when their
                    // country is outside the permitted set.
                    filter.or(new QFilter("areatype", "=", "1"));
                    qFilters.add(filter);
                }
                break;
            case "salarystandard.name":
                if(null != permOrgs){
                    if (!permOrgs.hasAllOrgPerm()) {
                        QFilter qFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_salarystandard", permOrgs.getHasPermOrgs(),true);
                        if(null != qFilter){
                            qFilters.add(qFilter);
                        }
                    }
                }
                if (null!= countrySet) {
                    QFilter filter = new QFilter("country", "in", countrySet);
                    qFilters.add(filter);
                }
                break;
            // Coefficient table entries get only the org restriction; no country filter is added
            // for them.
            case "coefficienttabent.name":
                if(null != permOrgs){
                    if (!permOrgs.hasAllOrgPerm()) {
                        QFilter qFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_coefficienttab", permOrgs.getHasPermOrgs(),true);
                        if(null != qFilter){
                            qFilters.add(qFilter);
                        }
                    }
                }
                break;
            default: break;
        }
        // Logs the filter list after this method's additions, so it can be compared with the
        // earlier log line.
        logger.info("StdScmList#filterContainerBeforeF7Select qFilters2 :{}", qFilters);
    }
}
