/*
 * Drives the list of sync detail rows for one salary-adjustment sync batch. The batch id arrives
 * as the "pkid" custom parameter and is used both to filter the list and to check batch
 * permissions. Before binding, the plugin restyles the panel and toolbar and seeds the user's
 * column settings; after binding, it hides toolbar buttons the user has no permission for.
 * Give-up-sync runs in two passes: beforeDoOperation first asks for confirmation and cancels, then
 * confirmCallBack sets a page-cache flag and re-invokes the operation, and afterDoOperation clears
 * the flag. Export widens the queried fields, blanks sensitive values on rows whose adjustment
 * file the user cannot see, and afterExportFile rewrites the workbook with Apache POI.
 */
package kd.swc.hcdm.formplugin.adjsalsyn;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ViewCommonUtil;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.swc.hcdm.business.SalaryStandardSerializationUtils;
import kd.swc.hcdm.business.salaryadjsync.AdjSalarySynHelper;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;
import kd.swc.hcdm.common.enums.AdjSynDetailExportColumnEnum;
import kd.swc.hcdm.common.enums.AdjSynDetailOperationEnum;
import kd.swc.hcdm.formplugin.HCDMBaseFixedFieldListPlugin;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * List plugin for the detail page; the base class receives the fixed columns from getFixFieldList.
 */
public class AdjSalSynDetailListPlugin extends HCDMBaseFixedFieldListPlugin {

    /**
     * Margin, height and border values that match the ones buildMargin, buildHeight and
     * buildBorder write as literals.
     */
    private static final String LEFT_PX = "0px";
    private static final String RIGHT_PX = "0px";
    private static final String TOP_PX = "0px";
    private static final String BOTTOM_PX = "0px";
    private static final String HEIGHT_PX = "400px";
    private static final String BORDER_LEFT_STYLE = "1px solid #e5e5e5";
    private static final String BORDER_RIGHT_STYLE = "1.5px solid #e5e5e5";
    private static final String BORDER_TOP_STYLE = "1px solid #e5e5e5";
    private static final String BORDER_BOTTOM_STYLE = "1.5px solid #e5e5e5";
    /**
     * Key of the panel restyled by updateAdjSalSynDetailListMetedatas.
     */
    private static final String BILLLIST_AP = "flexpanelap1";
    /**
     * Toolbar key registered for item clicks and given a zero right margin before binding.
     */
    private static final String TOOLBAR_AP = "toolbarap";
    /**
     * Callback id that showConfirmForm passes as a literal and confirmCallBack matches to resume
     * give-up-sync.
     */
    private static final String CALLBACKID_CONFIRMGIVEUP = "callbackid_confirmgiveup";
    /**
     * Permission item checked in confirmCallBack before give-up-sync is allowed to proceed.
     */
    private static final String HRQXX0535 = "2NQ=8HI3ND3L";
    private static Log logger = LogFactory.getLog(AdjSalSynDetailListPlugin.class);

    /**
     * Header text given to the fieldmappingvalue column in beforeExportFile; afterExportFile finds
     * that column by matching this exact text in the header row.
     */
    private static final String FIELD_MAPPING_VALUE = "fieldMappingValue";
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addItemClickListeners(new String[]{TOOLBAR_AP});
    }

    /**
     * Refuses to open the page when the "enablerange" salary parameter of "adjsalsyn" is missing
     * or equals "3", showing a message that the base salary service is not enabled. Any other
     * value lets the form open. beforeDoOperation repeats the same test for every operation.
     */
    public void preOpenForm(PreOpenFormEventArgs args){
        Object obj = SWCSalaryParameterServiceHelper.getSalaryParam("adjsalsyn", "enablerange");
        if (obj == null || SWCStringUtils.equals("3", obj.toString())) {
            args.setCancelMessage(ResManager.loadKDString("薪酬基础服务未启用，无法打开“定调薪数据集成”页面。",
                    "AdjSalSyn_1", "swc-hcdm-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * Restricts the list to details whose "adjsalsyn" field equals the batch id from the "pkid"
     * custom parameter. The parameter must be present, because toString is called on it directly.
     * Going through toString and parseLong accepts both a Long and a numeric String, for example
     * "1001" becomes 1001L.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long primaryKeyValue = Long.parseLong(parameter.getCustomParam("pkid").toString());
        QFilter synIdFilter = new QFilter("adjsalsyn", "=", primaryKeyValue);
        List<QFilter> filters = event.getQFilters();
        filters.add(synIdFilter);
    }

    /**
     * Layout and the user's default column setting are applied before data binds, so the first
     * render already uses them.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        this.updateAdjSalSynDetailListMetedatas();
        this.updateAdjSalSynDetailToolBarMetedatas();
        this.setUserDefaultSetting();
    }

    /**
     * Seeds the user's saved column layout only when the list has no control columns yet;
     * otherwise it leaves the list as it is. Each shown column becomes a map of class, caption,
     * key, alignment, width, visibility, fixed flag and sequence. The map is saved as JSON under
     * the current user id and the list's bill form id.
     */
    private void setUserDefaultSetting() {
        BillList billList = (BillList)this.getControl("billlistap");
        List<Map<String, Object>> listFieldsControlColumns = billList.getListFieldsControlColumns();
        List<Map<String, Object>> listColumns = new ArrayList();
        if (CollectionUtils.isEmpty(listFieldsControlColumns)) {
            Iterator iterator = billList.getShowListColumns().iterator();

            while(iterator.hasNext()) {
                IListColumn listFieldsColumn = (IListColumn)iterator.next();
                Map<String, Object> listColumn = new HashMap();
                listColumn.put("class", listFieldsColumn.getClass().getName());
                listColumn.put("caption", listFieldsColumn.getCaption().getLocaleValue());
                listColumn.put("listFieldKey", listFieldsColumn.getListFieldKey());
                listColumn.put("textAlign", listFieldsColumn.getTextAlign());
                // 列表控制栏相关
                if (!Objects.equals(listFieldsColumn.getWidth(), "0")) {
                    listColumn.put("width", listFieldsColumn.getWidth());
                } else {
                    listColumn.put("width", "");
                }

                // These four keys (template name, business item number and name, and business data
                // code) get visible value 0, and every other column gets 11.
                // getUserListColumnsVisibleMap later turns these values into booleans through
                // ViewCommonUtil.
                if (listFieldsColumn.getListFieldKey().equals("adjsalarysynset.synbizdatatmpl.name") || listFieldsColumn.getListFieldKey().equals("bizitem.number")
                        || listFieldsColumn.getListFieldKey().equals("bizitem.name") || listFieldsColumn.getListFieldKey().equals("bizdatacode")) {
                    listColumn.put("visible", 0);
                } else {
                    listColumn.put("visible", 11);
                }

                listColumn.put("fixed", listFieldsColumn.isFixed());
                // Sequence is stored one higher than the column's own seq, so a column with seq 0
                // is saved as 1.
                listColumn.put("seq", listFieldsColumn.getSeq()+1);

                listColumns.add(listColumn);
            }

            // The user id from the request context is parsed to long; the setting is keyed by that
            // user and this list's form id.
            UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()), billList.getBillFormId(), SerializationUtils.toJsonString(listColumns));
        }
    }

    /**
     * Sends only a style patch ("s") that sets the toolbar's right margin to 0px; other margins
     * are left untouched.
     */
    private void updateAdjSalSynDetailToolBarMetedatas() {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("0px");
        style.setMargin(margin);
        Map<String, Object> control = new HashMap();
        control.put("s", style.getStyle());
        this.getView().updateControlMetadata("toolbarap", control);
    }

    /**
     * Patches "flexpanelap1" with a style ("s") holding zero margins and light grey borders, plus
     * a height ("h") of 400px.
     */
    private void updateAdjSalSynDetailListMetedatas() {
        Style style = new Style();
        Margin margin = this.buildMargin();
        style.setMargin(margin);
        Border border = this.buildBorder();
        style.setBorder(border);
        Map<String, Object> control = new HashMap(16);
        control.put("s", style.getStyle());
        control.put("h", this.buildHeight());
        this.getView().updateControlMetadata("flexpanelap1", control);
    }

    /**
     * The height is set only as the zh_CN locale value of the LocaleString.
     */
    private LocaleString buildHeight() {
        LocaleString height = new LocaleString();
        height.setLocaleValue_zh_CN("400px");
        return height;
    }

    private Border buildBorder() {
        Border border = new Border();
        border.setLeft("1px solid #e5e5e5");
        border.setRight("1.5px solid #e5e5e5");
        border.setTop("1px solid #e5e5e5");
        border.setBottom("1.5px solid #e5e5e5");
        return border;
    }

    private Margin buildMargin() {
        Margin margin = new Margin();
        margin.setLeft("0px");
        margin.setRight("0px");
        margin.setTop("0px");
        margin.setBottom("0px");
        return margin;
    }

    /**
     * Formats only the "batchnumber" column. Users holding the view-adjustment-file permission on
     * hcdm_adjsalsyn see the lookup display text; everyone else gets a null value. The permission
     * is queried on every call for that column.
     */
    @Override
    public void packageData(PackageDataEvent event) {
        ColumnDesc columnDesc = (ColumnDesc)event.getSource();
        if("batchnumber".equals(columnDesc.getKey())){
            boolean isHasSynDataPerm = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "hcdm_adjsalsyn", AdjSynDetailOperationEnum.OP_VIEWADJFILE.getPermission());
            if(isHasSynDataPerm){
                event.setFormatValue(SalaryStandardConstants.LOOKUP_DISPLAY());
            }else{
                event.setFormatValue(null);
            }
        }
    }

    /**
     * Runs when a detail row is opened. It loads that detail, takes its adjustment file id, and
     * asks queryAdjFileInfoByPermission whether the user may see that file. If yes, the bill opens
     * in view mode with the batch pkid forwarded and a "view" log entry. If no, it shows an error,
     * logs the denial under the same operation name, and cancels the open.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        super.beforeShowBill(event);
        BillShowParameter parameter = event.getParameter();
        //查询当前单据的调薪单id
        Long pkId = (Long) parameter.getPkId();
        Set<Long> longs = Sets.newHashSet(pkId);
        DynamicObject[] byDetailIds = AdjSalarySynHelper.querySynDetailByDetailIds(longs,null);
        // Only the first returned detail is used; a single id is queried, so one row is expected.
        Long adjfileId = byDetailIds[0].getLong("adjfile.id");
        Set<Long> adjfileIds = Sets.newHashSet(adjfileId);
        DynamicObject[] adjfileDyObjs = queryAdjFileInfoByPermission(adjfileIds);
        MultiLangEnumBridge opName2 = new MultiLangEnumBridge("查看","SalaryStandardConstants_6","swc-hcdm-common");
        if(null != adjfileDyObjs && adjfileDyObjs.length > 0){
            // transfer custom params
            Map<String, Object> customMap = Maps.newHashMapWithExpectedSize(16);
            // Forwards the batch pkid of this list to the opened form's custom parameters.
            customMap.put("pkid", ((ListView)event.getSource()).getFormShowParameter().getCustomParam("pkid"));
            parameter.setCustomParams(customMap);
            event.getParameter().setStatus(OperationStatus.VIEW);
            SWCOpLogServiceHelper.addOpLog(this.getView(), "view", opName2, "", opName2, new String[0]);
        }else{
            String errMsg = ResManager.loadKDString("您没有该员工定调薪数据权限。", "AdjSalSynDetailListPlugin_3", "swc-hcdm-formplugin", new Object[0]);
            getView().showErrorNotification(errMsg);
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("您没有该员工定调薪数据权限。", "AdjSalSynDetailListPlugin_3",
                    "swc-hcdm-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), "view", opName2, "", opDesc, new String[0]);
            event.setCancel(true);
        }

    }

    /**
     * Returns the id and number of those adjustment files among the given ids that the current
     * user may see in hcdm_adjfileinfo. Both beforeShowBill and afterQueryOfExport treat an empty
     * result as "no permission". The id filter is narrowed first by the data-rule filters and then
     * by the permitted organisations.
     */
    private DynamicObject[] queryAdjFileInfoByPermission(Set<Long> adjfileIds){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjfileinfo");
        QFilter filter = new QFilter("id", "in",adjfileIds);
        List<QFilter> permissionFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("0VO5EV13=I9W", "hcdm_adjfileinfo", "47150e89000000ac");

        if (permissionFilter != null) {
            logger.info("detail list view permissionFilter: {}", permissionFilter);
            Iterator iterator = permissionFilter.iterator();

            while(iterator.hasNext()) {
                QFilter authFilter = (QFilter)iterator.next();
                // QFilter.and is called for its effect on filter itself; its return value is not
                // used.
                filter.and(authFilter);
            }
        } else {
            // Without data-rule filters the query is forced to return nothing, because 1 != 1
            // never holds.
            filter.and(new QFilter("1", "!=", 1));
            logger.info("have no right filter to query or export syn detail info.");
        }

        // The organisation restriction is added only when the user lacks all-organisation
        // permission; with it, data rules alone decide.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("28", "0VO5EV13=I9W", "hcdm_adjfileinfo", "47150e89000000ac");
        if (!permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            logger.info("detail list view permOrgs = {}", hasPermOrgs);
            QFilter qFilter = new QFilter("org", "in", hasPermOrgs);
            filter.and(qFilter);
        }
        logger.info("detail list view allfilter = {}", filter);
        return helper.query("id,number",new QFilter[]{filter});
    }

    /**
     * Adds the fields that afterQueryOfExport may clear, plus the mapping-value field that
     * afterExportFile expands, to the export query. A LinkedHashSet keeps the original fields
     * first and drops duplicates: with "number,amount" as input, the result is
     * "number,amount,salaystructure,frequency,…" and amount appears once.
     */
    public void beforeQueryOfExport(BeforeQueryOfExportEvent exportEvent) {
        String selectFields = exportEvent.getSelectFields();
        String[] split = StringUtils.split(selectFields, ",");
        LinkedHashSet<String> temp = Sets.newLinkedHashSetWithExpectedSize(split.length + 10);
        temp.addAll(Arrays.asList(split));
        temp.addAll(Arrays.asList("salaystructure","amount","frequency","currency","issend","remark",
                "salaryadjrecord","decadjrelperson","joblevel","jobgrade","fieldmappingvalue"));
        exportEvent.setSelectFields(Joiner.on(',').join(temp));
    }

    /**
     * Clears sensitive values on exported rows whose adjustment file the user cannot see, so those
     * rows still export but without amounts, structure or mapping data. An empty or null query
     * result returns early. All files are checked in one permission query, not one query per row.
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent exportEvent) {
        super.afterQueryOfExport(exportEvent);
        DynamicObject[] queryValues = exportEvent.getQueryValues();
        if(queryValues == null || queryValues.length == 0){
            return;
        }
        // Duplicate file ids collapse in the set, so each file is checked once.
        Set<Long> adjfileIds = Arrays.stream(queryValues).map(o -> o.getLong("adjfile.id")).collect(Collectors.toSet());
        DynamicObject[] adjfileDyObjs = queryAdjFileInfoByPermission(adjfileIds);
        Set<Long> adjfileIdSets = Arrays.stream(adjfileDyObjs).map(o -> o.getLong("id")).collect(Collectors.toSet());
        for(DynamicObject exportData:queryValues){
            long adfilId = exportData.getLong("adjfile.id");
            // Rows are compared by file id; joblevel and jobgrade, also added in
            // beforeQueryOfExport, are left as queried.
            if(!adjfileIdSets.contains(adfilId)){
                exportData.set("salaystructure",null);
                exportData.set("amount",null);
                exportData.set("frequency",null);
                exportData.set("currency",null);
                exportData.set("issend",null);
                exportData.set("remark",null);
                exportData.set("salaryadjrecord",null);
                exportData.set("decadjrelperson",null);
                exportData.set("fieldmappingvalue",null);
            }
        }
    }

    /**
     * Guards every operation in three steps. First the same enablerange test as preOpenForm runs.
     * Next the user must be allowed to see this batch in hcdm_adjsalsyn under the data rules and
     * the permitted organisations; if not, the operation is cancelled and logged. Only then are
     * the operation-specific steps run.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object obj = SWCSalaryParameterServiceHelper.getSalaryParam("adjsalsyn", "enablerange");
        if (obj == null || SWCStringUtils.equals("3", obj.toString())) {
           this.getView().showErrorNotification(ResManager.loadKDString("“薪酬基础服务>参数配置”中的“定调薪数据集成”未启用。当前页面不可操作，请退出。",
                    "AdjSalSyn_0", "swc-hcdm-formplugin", new Object[0]));
           args.setCancel(true);
           return;
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // The batch id is converted from its string form to Long, as in setFilter.
        Long primaryKeyValue = (Long) ObjectConverter.convert(this.getView().getFormShowParameter().getCustomParam("pkid").toString(), Long.class, false);
        QFilter filter = new QFilter("id", "=", primaryKeyValue);
        List<QFilter> permissionFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("0VO5EV13=I9W", "hcdm_adjsalsyn", "47150e89000000ac");
        if (permissionFilter != null) {
            for (QFilter authFilter : permissionFilter) {
                filter.and(authFilter);
            }
        } else {
            // No data-rule filters means the permission query can match nothing, so the operation
            // is denied.
            filter.and(new QFilter("1", "!=", 1));
        }

        HasPermOrgResult permOrgRes = SWCPermissionServiceHelper.getPermOrgs("28", "0VO5EV13=I9W", "hcdm_adjsalsyn", "47150e89000000ac");
        if (!permOrgRes.hasAllOrgPerm()) {
            List<Long> hasPermOrg = permOrgRes.getHasPermOrgs();
            QFilter qFilter = new QFilter("org", "in", hasPermOrg);
            filter.and(qFilter);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjsalsyn");
        // Any returned row means the batch itself is visible to the user; only the id is fetched.
        DynamicObject[] hasPermIds = helper.queryOriginalArray("id", new QFilter[]{filter});
        if (ArrayUtils.isEmpty(hasPermIds)) {
            String msg = ResManager.loadKDString("您无权操作当前同步批次的数据，请联系系统管理员。", "AdjSalSynDetailListPlugin_5", "swc-hcdm-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("您无权操作当前同步批次的数据，请联系系统管理员。",
                    "AdjSalSynDetailListPlugin_5", "swc-hcdm-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), key, "", opDesc, new String[0]);
            return;
        }
        switch (key) {
            case "donothing_giveupsyn":
                // The batch size of 1000 is set on both passes, before the confirmation check.
                formOperate.getOption().setVariableValue("batchop_batchsize", String.valueOf(1000));
                // 未确认时先弹出确认框，确认后再次执行该操作
                String giveUpSynConfirmed = this.getView().getPageCache().get("giveUpSynConfirmed");
                if (StringUtils.isEmpty(giveUpSynConfirmed)) {
                    this.checkIsFailedData();
                    args.setCancel(true);
                } else {
                    this.initRowIndex(formOperate);
                    this.getView().getPageCache().put("giveUpSynConfirmed", "2");
                }
                break;
            case "donothing_syndata":
                // Sync needs no confirmation and passes the row-index map straight through.
                this.initRowIndex(formOperate);
        }
    }

    /**
     * Passes the operation a JSON map from each selected row's primary key (as a string) to its
     * row key. For rows 1001 at key 0 and 1002 at key 3 it stores {"1001":0,"1002":3} under
     * "pkIdRowIndexString". Only selected rows are included; with no selection the map is empty.
     */
    private void initRowIndex(FormOperate formOperate) {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Map<String, Integer> pkIdRowIndexMap = Maps.newHashMapWithExpectedSize(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            Long pkId = (Long)row.getPrimaryKeyValue();
            int rowKey = row.getRowKey();
            pkIdRowIndexMap.put(String.valueOf(pkId), rowKey);
        }
        formOperate.getOption().setVariableValue("pkIdRowIndexString", SalaryStandardSerializationUtils.toJsonString(pkIdRowIndexMap));
    }

    /**
     * After sync, this list refreshes, the parent runs its own sync-page refresh, and
     * sendFormAction pushes the parent's queued actions to the client. After give-up-sync the
     * confirmation flag is removed, so the next click starts with a new confirmation. If no row
     * failed validation, the parent is refreshed; otherwise the default message is suppressed and
     * showCustomMessage opens the result form.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String key = formOperate.getOperateKey();
        IFormView parentView = this.getView().getParentView();
        switch (key) {
            case "donothing_syndata":
                this.getView().invokeOperation("refresh");
                parentView.invokeOperation("donothing_refreshsynpage");
                this.getView().sendFormAction(parentView);
                break;
            case "donothing_giveupsyn":
                this.getView().getPageCache().remove("giveUpSynConfirmed");
                HashSet<Integer> allErrorInfo = afterDoOperationEventArgs.getOperationResult().getValidateResult().getErrorDataIndexs();
                if(CollectionUtils.isEmpty(allErrorInfo)){
                    if (parentView != null) {
                        parentView.invokeOperation("refresh");
                        this.getView().sendFormAction(parentView);
                    }
                }else{
                    // 有行检查失败，显示提示信息
                    afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                    String operateName = formOperate.getOperateName().getLocaleValue();
                    showCustomMessage(afterDoOperationEventArgs.getOperationResult(),operateName);
                }
                break;
        }
    }

    /**
     * Opens the platform's operation-result form as a modal and fills it from the give-up-sync
     * result. pkNumbers maps successful ids to bill numbers, or each id to itself when there are
     * no bill numbers. The whole result is serialized, complex properties included, into the page
     * cache under "operationresult". Up to five error messages are passed, and hasMore is set when
     * there are more than five. Closing the form triggers closedCallBack with
     * "close_call_donothing_giveupsyn".
     */
    private void showCustomMessage(OperationResult operationResult, String operateName) {
        List<IOperateInfo> errorOrValidateInfos = operationResult.getAllErrorOrValidateInfo();
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName",operateName);
        parameters.setCustomParam("operateName", operateName);
        Map<Object, Object> pkNumbers = new HashMap<>();
        if (operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty()) {
            if (!operationResult.getBillNos().isEmpty()) {
                pkNumbers.putAll(operationResult.getBillNos());
            } else {
                // Maps.asMap gives a view keyed by the success ids, with each id mapped to itself.
                pkNumbers = Maps.asMap(Sets.newHashSet(operationResult.getSuccessPkIds()), (ele) -> {
                    return ele;
                });
            }
        }

        parameters.setCustomParam("pkNumbers", pkNumbers);

        IPageCache pageCache = this.getView().getPageCache();

        // 配置序列化选项
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);

        // 序列化整个 operationResult 对象
        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
        pageCache.put("operationresult", serialResult);

        // With eight error infos, the first five messages are passed and hasMore is true.
        List<String> list = new ArrayList(5);
        int billCount = errorOrValidateInfos.size();

        for(int index = 0; index < 5 && index < billCount; ++index) {
            IOperateInfo errorInfo = errorOrValidateInfos.get(index);
            list.add(errorInfo.getMessage());
        }

        parameters.setCustomParam("hasMore", errorOrValidateInfos.size() > 5);
        parameters.setCustomParam("errorMsg", list);
        String message = operationResult.getMessage();
        // The result message is forwarded only when it is non-blank and its message type is 1.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(message) && operationResult.getMessageType() == 1) {
            parameters.setCustomParam("message", operationResult.getMessage());
        }

        String title;
        billCount = operationResult.getBillCount();
        int successCount = operationResult.getSuccessPkIds().size();
        // Failed count is the total minus successes, for example 10 bills with 7 successes gives 3
        // failures.
        int validError = billCount - successCount;
        // A single bill with a known number gets a per-bill title: generic failure if the number
        // is empty, "failed" if validError > 0, else "succeeded". Otherwise the summary title
        // shows the counts, and the failure count appears only when validError > 0.
        if (operationResult.getBillCount() == 1 && !operationResult.getBillNos().isEmpty()) {
            Map<Object, String> billNos = operationResult.getBillNos();
            String billNo = billNos.values().iterator().next();
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(billNo)) {
                title = String.format(Locale.ROOT, ResManager.loadKDString("本单%1$s失败", "AbstractFormView_1", "bos-form-metadata", new Object[0]), kd.bos.dataentity.utils.StringUtils.isBlank(operateName) ? "" : operateName);
            } else if (validError > 0) {
                title = String.format(ResManager.loadKDString("“%1$s”%2$s失败", "AbstractFormView_2", "bos-form-metadata", new Object[0]), billNo, kd.bos.dataentity.utils.StringUtils.isBlank(operateName) ? "" : operateName);
            } else {
                title = String.format(ResManager.loadKDString("“%1$s”%2$s成功", "AbstractFormView_3", "bos-form-metadata", new Object[0]), billNo, kd.bos.dataentity.utils.StringUtils.isBlank(operateName) ? "" : operateName);
            }
        } else if (validError > 0) {
            title = String.format(ResManager.loadKDString("共%1$s条单据，%2$s成功%3$s条，失败%4$s条", "AbstractFormView_4", "bos-form-metadata", new Object[0]), billCount, kd.bos.dataentity.utils.StringUtils.isBlank(operateName) ? "" : operateName, successCount, validError);
        } else {
            title = String.format(ResManager.loadKDString("共%1$s条单据，%2$s成功%3$s条", "AbstractFormView_5", "bos-form-metadata", new Object[0]), billCount, kd.bos.dataentity.utils.StringUtils.isBlank(operateName) ? "" : operateName, successCount);
        }
        parameters.setCustomParam("title", title);

        parameters.setCloseCallBack(new CloseCallBack(this, "close_call_donothing_giveupsyn"));
        this.getView().showForm(parameters);
    }

    /**
     * Handles the give-up confirmation; the dialog is shown with OK/Cancel, and only OK or Yes
     * continue. A user without the HRQXX0535 permission on hcdm_adjsalsyn gets an error, and the
     * flag stays unset. Otherwise the flag is set to "1" and the operation is invoked again, so
     * beforeDoOperation takes the confirmed branch.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        switch (callBackId) {
            case CALLBACKID_CONFIRMGIVEUP:
                if (!MessageBoxResult.Yes.equals(result) && !MessageBoxResult.OK.equals(result)) {
                    return;
                }
                if(!SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W",
                        "hcdm_adjsalsyn",HRQXX0535)){
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("无“定调薪数据同步”的“放弃同步”权限，请联系管理员。",
                                    "AdjSalSynDetailListPlugin_6", "swc-hcdm-formplugin", new Object[0]));
                    return;
                }
                this.getView().getPageCache().put("giveUpSynConfirmed", "1");
                this.getView().invokeOperation("donothing_giveupsyn");
                break;
        }
    }

    /**
     * When the give-up result form closes, the parent view is refreshed and its actions are
     * pushed, as in the no-error branch of afterDoOperation.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if("close_call_donothing_giveupsyn".equals(actionId)){
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.invokeOperation("refresh");
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * Collects the selected detail ids and asks AdjSalarySynHelper whether they include failed
     * sync data. If so, the confirm dialog is shown; otherwise a tip asks the user to select
     * failed data. Either way the caller still cancels this first pass.
     */
    private void checkIsFailedData() {
        Set<Long> pkIdList = this.getSelectRowsPkId(this.getSelectedRows());
        boolean hasFailedFlag = AdjSalarySynHelper.checkIsSynFailedData(pkIdList);
        if (hasFailedFlag) {
            this.showConfirmForm(pkIdList);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“同步失败”的数据进行放弃同步操作。",
                    "AdjSalSynDetailListPlugin_0", "swc-hcdm-formplugin", new Object[0]));
        }

    }

    /**
     * Stores the selected detail ids as JSON and the parent's page id in the page cache before
     * asking for confirmation. It calls getPageId on the parent view directly, so a parent view
     * must exist.
     */
    private void showConfirmForm(Set<Long> pkIdList) {
        this.getView().getPageCache().put("detailIds", SalaryStandardSerializationUtils.toJsonString(pkIdList));
        this.getView().getPageCache().put("parentView", this.getView().getParentView().getPageId());
        String confirmMsg = ResManager.loadKDString("放弃同步后将不再同步所选数据，是否继续？", "AdjSalSynDetailListPlugin_1", "swc-hcdm-formplugin", new Object[0]);
        this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("callbackid_confirmgiveup"));
    }

    /**
     * Duplicate keys collapse in the set; primary keys are cast to Long.
     */
    private Set<Long> getSelectRowsPkId(ListSelectedRowCollection selectedRows) {
        Set<Long> pkIdList = Sets.newHashSetWithExpectedSize(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            Long pkId = (Long)row.getPrimaryKeyValue();
            pkIdList.add(pkId);
        }
        return pkIdList;
    }

    /**
     * Shows the parent's "flexpanelap" panel and pushes that change to the client. Then it hides
     * the give-up, export and sync buttons one by one when the user lacks the matching permission
     * on hcdm_adjsalsyn. Export is checked against a fixed permission item id, while the other two
     * take theirs from AdjSynDetailOperationEnum.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        this.getView().getParentView().setVisible(Boolean.TRUE, new String[]{"flexpanelap"});
        this.getView().sendFormAction(this.getView().getParentView());
        boolean isHasGiveUpPerm = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "hcdm_adjsalsyn", AdjSynDetailOperationEnum.OP_GIVEUPSYN.getPermission());
        logger.info("detail list view permission giveupsyn = {}",isHasGiveUpPerm);
        if (!isHasGiveUpPerm) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_giveupsyn"});
        }
        boolean isHasExportPerm = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "hcdm_adjsalsyn", "4730fc9f000004ae");
        logger.info("detail list view permission export = {}",isHasExportPerm);
        if (!isHasExportPerm) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_export"});
        }
        boolean isHasSynDataPerm = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),"hcdm_adjsalsyn",AdjSynDetailOperationEnum.OP_SYNDATA.getPermission());
        logger.info("detail list view permission syndata = {}",isHasSynDataPerm);
        if(!isHasSynDataPerm){
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_syndata"});
        }

    }

    /**
     * Returns the three fields (sequence, person name, employee number) handed to the base class
     * as fixed fields.
     */
    @Override
    protected List<String> getFixFieldList(){
        List<String> fieldList = new ArrayList<>(4);
        fieldList.add("fseq");
        fieldList.add("adjfile.person.name");
        fieldList.add("employee.empnumber");
        return fieldList;
    }
    /**
     * Only an ExportFileEvent carries the custom header map. Giving the mapping-value column the
     * FIELD_MAPPING_VALUE header lets afterExportFile find it by text.
     */
    @Override
    public void beforeExportFile(BeforeExportFileEvent event) {
        super.beforeExportFile(event);
        if(event instanceof ExportFileEvent) {
            ExportFileEvent exportEvent = (ExportFileEvent) event;
            Map<String, String> headerMap = exportEvent.getCustomHeaderMap();
            headerMap.put("fieldmappingvalue", FIELD_MAPPING_VALUE);
        }
    }

    /**
     * Rewrites the exported workbook in place. It loads the batch's field entries (field name and
     * business item property). In the header row it removes the mapping-value column and appends
     * one header per field entry. For each data row it moves the JSON values into those new
     * columns. It then hides some columns when the user lacks the view-adjustment-file permission,
     * shades the new headers grey, and writes the file back. Any Throwable is logged and not
     * rethrown.
     */
    public void afterExportFile(ExportFileEvent event){
        File file = event.getFile();
        ListView listView = (ListView) event.getSource();
        // Here the pkid parameter is cast directly to Long rather than parsed from a string.
        Long pkId = (Long)listView.getFormShowParameter().getCustomParam("pkid");
        SWCDataServiceHelper adjSalSynHelper = new SWCDataServiceHelper("hcdm_adjsalsyn");
        DynamicObject dynamicObject = adjSalSynHelper.queryOne("adjsalarysynset,adjsalarysynset.salaryadjfield,adjsalarysynset.fieldentry.salaryadjfield,adjsalarysynset.fieldentry.bizitemprop",pkId);
        DynamicObjectCollection fieldEntry = null;
        if(!SWCObjectUtils.isEmpty(dynamicObject)){
            DynamicObject adjSalarySynSetDy = dynamicObject.getDynamicObject("adjsalarysynset");
            if(!SWCObjectUtils.isEmpty(adjSalarySynSetDy)) {
                // fieldEntry stays null when the batch or its sync set is empty, and then no
                // columns are appended.
                fieldEntry = adjSalarySynSetDy.getDynamicObjectCollection("fieldentry");
                logger.info("AdjSalSynDetailListPlugin afterExportFile:{}", fieldEntry);
            }
        }
        if(file != null){
            try(final FileInputStream fis = new FileInputStream(file)) {
                final XSSFWorkbook wb = new XSSFWorkbook(fis);
                // Only the first sheet is processed, and a sheet without a header row is returned
                // unchanged.
                XSSFSheet sheet = wb.getSheetAt(0);
                Row titleRow = sheet.getRow(0);
                if(null == titleRow){
                    return;
                }
                // 获取当前用户显示的字段
                Map<String, Boolean> userListColumnsVisibleMap = getUserListColumnsVisibleMap();
                // 获取标题行的列数
                final int cellNum = titleRow.getLastCellNum();
                // 存放需要隐藏的列索引
                List<Integer> hiddenColumnList = new ArrayList<>();
                // fieldMappingValueIndex is meaningful only when isHasFieldMappingValue is true;
                // data rows are touched only in that case.
                int fieldMappingValueIndex = 0;
                boolean isHasFieldMappingValue = false;
                // 遍历标题行上的单元格
                Iterator<Cell> cellIterator = titleRow.cellIterator();
                // The removed mapping header's style is reused for the appended headers; a fresh
                // style is used when no mapping header exists.
                CellStyle cellStyle = wb.createCellStyle();
                while (cellIterator.hasNext()) {
                    Cell cell = cellIterator.next();
                    String rowName = cell.getStringCellValue();
                    if(FIELD_MAPPING_VALUE.equals(rowName)){
                        isHasFieldMappingValue = true;
                        fieldMappingValueIndex = cell.getColumnIndex();
                        cellStyle = cell.getCellStyle();
                        // Removing the header cell before reading getLastCellNum means that, when
                        // it was the last column, the first appended column reuses its index.
                        titleRow.removeCell(cell);
                        break;
                    }
                }
                Map<Integer,Long> map = Maps.newHashMapWithExpectedSize(16);
                List<Integer> indexs = Lists.newArrayListWithExpectedSize(10);
                if(fieldEntry != null && !fieldEntry.isEmpty()) {
                    // Each field entry gets the next free column. For example, with the last cell
                    // at index 7 and two entries, the new columns are 8 and 9, and map records
                    // which property id each column shows.
                    int index = titleRow.getLastCellNum();
                    for (DynamicObject fieldDy : fieldEntry) {
                        Cell cell = titleRow.createCell(index);
                        cell.setCellStyle(cellStyle);
                        cell.setCellValue(fieldDy.getString("salaryadjfield.name"));
                        map.put(index,fieldDy.getLong("bizitemprop.id"));
                        indexs.add(index);
                        index++;
                    }
                }
                int rowNum = sheet.getLastRowNum();
                if(isHasFieldMappingValue) {
                    // 不需要处理表头行
                    for (int i = 1; i <= rowNum; i++) {
                        Row row = sheet.getRow(i);
                        Cell cell = row.getCell(fieldMappingValueIndex);
                        String fieldMappingValue = cell.getStringCellValue();
                        row.removeCell(cell);
                        logger.info("AdjSalSynDetailListPlugin.afterExportFile 第{} 行内容：{}",i,fieldMappingValue);
                        if(!SWCStringUtils.isEmpty(fieldMappingValue)){
                            // The cell holds JSON with a "propdatalist" list. Each item gives a
                            // bizitempropid and a propvalue, gathered into propValueMap by
                            // property id.
                            HashMap<String,Object> extraValue = SerializationUtils.fromJsonString(fieldMappingValue,HashMap.class);
                            if(!SWCObjectUtils.isEmpty(extraValue)){
                                List<Map<String,Object>> propValues = (List<Map<String,Object>>)extraValue.get("propdatalist");
                                Map<Long,Object> propValueMap = Maps.newHashMapWithExpectedSize(16);
                                if(!SWCListUtils.isEmpty(propValues)){
                                    for(Map<String,Object> propValue:propValues){
                                        propValueMap.put((Long) propValue.get("bizitempropid"),propValue.get("propvalue"));
                                    }
                                }
                                for(int cellIndex=0;cellIndex<indexs.size();cellIndex++) {
                                    Cell rowCell = row.createCell(indexs.get(cellIndex));
                                    // Each appended column is filled by looking up its property
                                    // id. For example, if column 8 maps to property 11 and the
                                    // JSON lists 11 → "A", column 8 gets "A"; columns with no
                                    // value get an empty string. Rows with an empty mapping value
                                    // get no new cells.
                                    if(!SWCListUtils.isEmpty(propValues) && !SWCObjectUtils.isEmpty(propValueMap.get(map.get(indexs.get(cellIndex))))) {
                                        rowCell.setCellValue(String.valueOf(propValueMap.get(map.get(indexs.get(cellIndex)))));
                                    }else{
                                        rowCell.setCellValue("");
                                    }
                                }
                            }
                        }
                    }
                }
                // Loops only over the column count read before the changes. A header is marked
                // hidden when it matches a default-hidden column name, or when it matches an
                // export column that the user's setting marks not visible. Column keys with no
                // saved visibility are skipped.
                for (int index = 0; index < cellNum; index++) {
                    Cell cell = titleRow.getCell(index, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                    String titleValue = cell.getStringCellValue();
                    List<AdjSynDetailExportColumnEnum> defaultHiddenAdjSynDetailExportColumnEnums = AdjSynDetailExportColumnEnum.getDefaultHiddenColumnEnum();
                    Set<String> defaultColumnNameSet = defaultHiddenAdjSynDetailExportColumnEnums.stream().map(column -> column.getColumnName().getDescription()).collect(Collectors.toSet());
                    if (defaultColumnNameSet.contains(titleValue)) {
                        hiddenColumnList.add(index);
                    }
                    List<AdjSynDetailExportColumnEnum> adjSynDetailExportColumnEnums = AdjSynDetailExportColumnEnum.getAdjSynDetailExportColumnEnum();
                    for (AdjSynDetailExportColumnEnum adjSynDetailExportColumnEnum : adjSynDetailExportColumnEnums) {
                        String columnKey = adjSynDetailExportColumnEnum.getColumnKey();
                        String columnName = adjSynDetailExportColumnEnum.getColumnName().getDescription();
                        if (!SWCObjectUtils.isEmpty(userListColumnsVisibleMap.get(columnKey))) {
                            if (userListColumnsVisibleMap.get(columnKey) || !columnName.equals(titleValue)) {
                                continue;
                            }
                            hiddenColumnList.add(index);
                        }
                    }
                }
                boolean isHasSynDataPerm = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "hcdm_adjsalsyn", AdjSynDetailOperationEnum.OP_VIEWADJFILE.getPermission());
                // The marked columns are cleared and hidden only for users without the
                // view-adjustment-file permission; users who have it keep every column.
                if(!isHasSynDataPerm) {
                    for (final Integer hiddenColumn : hiddenColumnList) {
                        this.removeColumn(sheet, hiddenColumn);
                        sheet.setColumnHidden(hiddenColumn, true);
                    }
                }
                // Each appended header gets its own solid grey-25% fill.
                for(Integer dyColumn: map.keySet()) {
                    // 赋值颜色
                    XSSFCellStyle cs = wb.createCellStyle();
                    cs.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
                    cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    sheet.getRow(0).getCell(dyColumn).setCellStyle(cs);
                }
                // The modified workbook overwrites the same file the export produced.
                final FileOutputStream out = new FileOutputStream(file);
                wb.write(out);
                wb.close();
                out.close();
            }catch (Throwable ex){
                logger.error(ex);
                return;
            }
        }
    }

    /**
     * Builds a map from list field key to whether the user sees that column. ViewCommonUtil works
     * this out from the stored "visible" number, whether the form was opened as a list, and the
     * lookup flag. afterExportFile uses the map to decide which export columns to hide.
     */
    protected Map<String,Boolean> getUserListColumnsVisibleMap(){
        BillList billList = (BillList)this.getControl("billlistap");
        Map<String,Boolean> userListColumnsVisibleMap = new HashMap<>(16);
        for(Map<String, Object> listFieldsControlColumn:billList.getListFieldsControlColumns()){
            int visibleValue = Integer.parseInt(listFieldsControlColumn.get("visible").toString());
            userListColumnsVisibleMap.put(listFieldsControlColumn.get("listFieldKey").toString(), ViewCommonUtil.getListColumnVisible(this.getView().getFormShowParameter() instanceof ListShowParameter, this.isLookUp(billList), visibleValue));
        }
        return userListColumnsVisibleMap;
    }

    /**
     * A list without a context is treated as not being a lookup.
     */
    private boolean isLookUp(BillList billList) {
        return billList.getContext() != null ? billList.getContext().isLookup() : false;
    }

    /**
     * Deletes the cell at the given index in every row, skipping rows without one. The cells to
     * its right are not shifted, so column positions stay the same.
     */
    private void removeColumn(final Sheet sheet, final int removeColumnNum) {
        for (final Row row : sheet) {
            final XSSFRow xssfRow = (XSSFRow) row;
            final XSSFCell xssfCell = xssfRow.getCell(removeColumnNum);
            if (xssfCell == null) {
                continue;
            }
            xssfRow.removeCell(xssfCell);
        }
    }

}
