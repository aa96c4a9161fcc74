/*
 * Hosts a preview page for a sync bill. Before data binding, it reads "pkid" from its show
 * parameter. It then embeds the sync bill in "contentpanel" in view mode and the detail list in
 * "adjsynpanel", caches each child's page id, and sets the tab title to the bill's batch number.
 * Operations carry refreshes between pages: "donothing_refreshsynpage" is forwarded to the
 * embedded bill through the cached "synpageid", which openAdjSalSynPage must have stored first.
 * "donothing_close" closes this page and asks the parent to run "donothing_refresh".
 */
package kd.swc.hcdm.formplugin.adjsalsyn;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;

/**
 * 调薪同步结果预览界面
 */
public class AdjSalSynPreviewPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "donothing_refreshsynpage":
                // This id is written by openAdjSalSynPage during beforeBindData, so the lookup
                // depends on that step having run.
                String synpageid = this.getPageCache().get("synpageid");
                IFormView synView = this.getView().getView(synpageid);
                synView.invokeOperation("donothing_refreshsynpage");
                // The operation was invoked on another view, so its action is sent through this
                // view's response to reach the embedded page.
                this.getView().sendFormAction(synView);
                break;
            default:
                return;
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // These run after the operation itself. "donothing_refresh" reloads this page, which is
        // also what happens when a child or parent page sends this key.
        switch (operateKey) {
            case "donothing_refresh":
                this.getView().invokeOperation("refresh");
                break;
            case "donothing_close":
                this.getView().close();
                // The parent is looked up after close; when there is no parent view, nothing else
                // is refreshed.
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    parentView.invokeOperation("donothing_refresh");
                    this.getView().sendFormAction(parentView);
                }
                break;
            default:
                return;
        }

    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // "pkid" is parsed from its string form, so a Long or a numeric String gives the same id;
        // a non-numeric value throws NumberFormatException.
        Long primaryKeyValue = Long.parseLong(parameter.getCustomParam("pkid").toString());
        initAllPartOfAdjSynPage(primaryKeyValue);
        // 修改标题
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjsalsyn");
        // Only "batchnumber" is selected for the record with this primary key; the tab title
        // changes only when such a record exists.
        DynamicObject adjSalSyn = helper.queryOriginalOne("batchnumber", primaryKeyValue);
        if(adjSalSyn!=null) {
            UpdateTabNameHelper.updateTabNameBySuffixValue(this.getView(), adjSalSyn.getString("batchnumber"));
        }
    }

    /**
     * 打开调薪同步详情界面
     *
     */
    private void initAllPartOfAdjSynPage(Long primaryKeyValue) {
        // Both children open during beforeBindData, so their page ids are cached before any
        // operation on this page can read them.
        openAdjSalSynPage(primaryKeyValue);
        openAdjSalSynDetailListPage(primaryKeyValue);
    }

    /**
     * 打开调薪同步详情列表界面
     */
    private void openAdjSalSynDetailListPage(Long primaryKeyValue) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("hcdm_adjsalsyndetail");
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("adjsynpanel");
        listShowParameter.setCustomParam("pkid", primaryKeyValue);
        // Setting this page as parent links the child to it, so the child's getParentView resolves
        // to this preview.
        listShowParameter.setParentPageId(getView().getPageId());
        // 记录页面ID
        getView().getPageCache().put("syndetailpageid", listShowParameter.getPageId());
        getView().showForm(listShowParameter);
    }

    /**
     * 打开调薪同步界面
     */
    private void openAdjSalSynPage(Long primaryKeyValue) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setStatus(OperationStatus.VIEW);
        billShowParameter.setFormId("hcdm_adjsalsyn");
        billShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        billShowParameter.getOpenStyle().setTargetKey("contentpanel");
        billShowParameter.setPkId(primaryKeyValue);
        billShowParameter.setParentPageId(getView().getPageId());
        // beforeDoOperation reads this cache entry back to find the sync bill view.
        getView().getPageCache().put("synpageid", billShowParameter.getPageId());
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
    }
}
