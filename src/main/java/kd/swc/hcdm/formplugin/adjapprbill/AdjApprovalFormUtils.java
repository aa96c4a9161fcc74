/*
 * Builds show parameters that open adjustment bills in a new main tab under the calling page.
 * createApprovalFormX sends "hcdm_adjapprbill" bills to createApprovalForm and opens any other
 * entity by type name and id. createApprovalForm reloads the approval bill to choose its custom
 * parameters, page id and open status.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class AdjApprovalFormUtils {

	public static final String BILL_ENTRY = "adjapprdetailent";

	private static BillShowParameter newBillShowParameter(String parentPageId, String entityName, Object pk) {
		BillShowParameter billShowParameter = new BillShowParameter();
		//设置调薪单据标识列
		billShowParameter.setFormId(entityName);
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		billShowParameter.setParentPageId(parentPageId);
		billShowParameter.setPkId(pk);
		return billShowParameter;
	}

	/**
	 * The entity type name of the passed object picks the path. Only the approval bill gets
	 * attribution type, field configuration and status settings; other bills open with defaults.
	 */
	public static FormShowParameter createApprovalFormX(IFormView parentView, DynamicObject billObj) {
		String billTypeName = billObj.getDataEntityType().getName();
		if("hcdm_adjapprbill".equals(billTypeName)){
			return createApprovalForm(parentView,billObj.getLong("id"));
		}else{
			return newBillShowParameter(parentView.getPageId(), billTypeName, billObj.getLong("id"));
		}
	}

	/**
	 * 创建调薪审批单
	 */
	public static BillShowParameter createApprovalForm(IFormView parentView, Object primaryKeyValue) {
		String parentPageId = parentView.getPageId();
		BillShowParameter billShowParameter = newBillShowParameter(parentPageId, "hcdm_adjapprbill", primaryKeyValue);

		SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hcdm_adjapprbill");
		// The bill is read fresh by primary key. Its reason, field configuration and status set
		// the page parameters, rather than a list row that could be stale.
		DynamicObject adjApprBill = billHelper.queryOne(primaryKeyValue);

		//为支持不同页面上打开同一张调薪单给出不同状态，或同一页面上打开同一张单据多个页签，设置页签pageId为当前页面pageId加调薪单id
		billShowParameter.setPageId(parentPageId + primaryKeyValue);

		//调薪定薪方式，取调薪原因的调薪定薪方式，无则使用手动调薪定薪方式
		String attributionType = adjApprBill.getString("salaryadjrsn.attributiontype");
		// A reason with no attribution type, or no reason at all, falls back to the manual type
		// code.
		if (StringUtils.isEmpty(attributionType)) {
			attributionType = AdjAttributionType.DECATTRTYPE.getCode();
		}
		billShowParameter.setCustomParam("attributiontype", attributionType);
		billShowParameter.setCustomParam("adjfieldcfgid", adjApprBill.getLong("adjfieldcfg.id"));

		//根据单据状态设置页面的操作状态和单据状态
		String billStatus = adjApprBill.getString("billstatus");
		// A/G opens for adding, C/E read-only as audited, and B/D as editable submitted. Any other
		// status code leaves the platform's default statuses on the parameter.
		if(billStatus.equals("A") || billStatus.equals("G")){
			billShowParameter.setStatus(OperationStatus.ADDNEW);
			billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
		}else if(billStatus.equals("C") || billStatus.equals("E")){
			billShowParameter.setStatus(OperationStatus.VIEW);
			billShowParameter.setBillStatus(BillOperationStatus.AUDIT);
		}else if (billStatus.equals("B") || billStatus.equals("D")) {
			billShowParameter.setStatus(OperationStatus.EDIT);
			billShowParameter.setBillStatus(BillOperationStatus.SUBMIT);
		}
		return billShowParameter;
	}
}
