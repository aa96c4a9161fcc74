/*
 * Backs the coefficient-table list. A row listener locks each row's add-coefficient operation item
 * unless the row status is "C". Running that operation checks the user's permission and then opens
 * a new coefficient form in a main tab for the first selected table. Clicking the latestcoefnum
 * hyperlink checks the focused table's status before it opens that table's coefficient list. Fast
 * filters take default values from the filterColumnParam custom parameter, and in lookup mode the
 * number column is shown without a hyperlink.
 */
package kd.swc.hcdm.formplugin.coefficient;

import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hcdm.business.coefficient.CoeffShowFormHelper;
import kd.swc.hcdm.business.coefficient.CoefficientTabServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description 薪酬系数表维护
 *
 */
public class CoefficientTabList extends AbstractListPlugin {
    /**
     * Field whose hyperlink click is routed to turnToCoefficientList. Any other hyperlink field is
     * left to default handling.
     */
    private static final String FIELD_LATESTCOEFNUM = "latestcoefnum";
    /**
     * 新增系数的操作标识
     */
    private static final String DONOTHING_ADDCOEFFICIENT = "donothing_addcoefficient";

    /**
     * The listener runs as each row is packaged for display. Only items in the operation column
     * are touched, and only the add-coefficient item's lock changes, so other operation items keep
     * their configured state.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = (BillList) this.getControl("billlistap");
        billList.addPackageDataListener(pkEvent -> {
            DynamicObject rowData = pkEvent.getRowData();
            String status = rowData.getString("status");
            if (pkEvent.getSource() instanceof ListOperationColumnDesc) {
                // The cast relies on an operation column's format value being the list of its
                // items.
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if (DONOTHING_ADDCOEFFICIENT.equalsIgnoreCase(operationColItem.getOperationKey())) {
                        // A row with status "C" gets an unlocked item; any other status, including
                        // null, locks it.
                        operationColItem.setLocked(!SWCStringUtils.equals(status, "C"));
                    }
                }
            }
        });
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        switch (fieldName) {
            case FIELD_LATESTCOEFNUM:
                turnToCoefficientList(args);
                break;
            default:
        }
    }

    /**
     * Intercepts the add-coefficient operation before it executes. Other operation keys pass
     * through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case DONOTHING_ADDCOEFFICIENT:
                addCoefficiEnt(args);
                break;
            default:
        }
    }

    /**
     * Super users skip the permission-item check result. Everyone else needs the given permission
     * item on hcdm_coefficient. Without it an error is shown and the operation is cancelled, so it
     * does nothing further.
     */
    private void addCoefficiEnt(BeforeDoOperationEventArgs args) {
        Long userId = RequestContext.get().getCurrUserId();
        boolean superUser = SWCPermissionServiceHelper.isSuperUser();
        boolean hasPermByPermItemNum = SWCPermissionServiceHelper.hasPermByPermItemNum(userId,
            "0VO5EV13=I9W", "hcdm_coefficient",
            "QXX0465");
        if (!superUser && !hasPermByPermItemNum) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("无“薪酬系数”的权限，请联系管理员。", "StdscmEdit_12", "swc-hcdm-formplugin", new Object[0]));
            args.setCancel(true);
        } else {
            openCoefficiEnt(args);
        }
    }

    /**
     * 新增系数
     *
     * @param args 操作参数
     */
    private void openCoefficiEnt(BeforeDoOperationEventArgs args) {
        // Only the first selected row is used. At least one selected row is assumed, because
        // get(0) on an empty selection throws.
        String tableId = args.getListSelectedData().get(0).getPrimaryKeyValue().toString();
        BaseShowParameter form = new BaseShowParameter();
        form.setFormId("hcdm_coefficient");
        form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        form.setStatus(OperationStatus.ADDNEW);
        form.setBillStatus(BillOperationStatus.ADDNEW);
        form.setCustomParam("coefficientTabId", tableId);
        this.getView().showForm(form);
    }

    /**
     * 转到系数列表页面
     *
     * @param args 超链接参数
     */
    private void turnToCoefficientList(HyperLinkClickArgs args) {
        // Cancelling the click stops default hyperlink handling, so only the navigation below
        // happens.
        args.setCancel(true);
        IListView listView = (IListView) this.getView();
        Object pkId = listView.getFocusRowPkId();
        // With no focused row the click does nothing.
        if (pkId != null) {
            String tableId = pkId.toString();
            //校验系数表状态
            String errMsg = CoefficientTabServiceHelper.getStatusErrorMsgByPkId(tableId);
            // An empty message means the status check passed. Otherwise the message is shown and
            // the list is not opened.
            if (SWCStringUtils.isEmpty(errMsg)) {
                FormShowParameter coefficientList = CoeffShowFormHelper.getCoefficientList(tableId);
                listView.showForm(coefficientList);
            } else {
                this.getView().showErrorNotification(errMsg);
            }
        }
    }

    /**
     * For each fast-filter column whose field name is a key in the custom map, the default becomes
     * String.valueOf of the mapped value. For example, {status=C} gives the status column the
     * default "C". Columns without a key keep their defaults, and an empty map changes nothing.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<Object, Object> paramMap =
            (Map<Object, Object>) this.getView().getFormShowParameter().getCustomParam("filterColumnParam");
        if (!SWCBaseUtils.isEmpty(paramMap)) {
            List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
            for (FilterColumn filterColumn : fastFilterColumns) {
                if (paramMap.containsKey(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValue(String.valueOf(paramMap.get(filterColumn.getFieldName())));
                }
            }
        }
    }

    /**
     * The cast assumes this view was opened with a ListShowParameter. Outside lookup mode the
     * number column keeps its hyperlink.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        ListShowParameter showParameter = (ListShowParameter) getView().getFormShowParameter();
        if (showParameter.isLookUp()) {
            IListColumn number = args.getListColumn("number");
            number.setHyperlink(false);
        }

    }

}
