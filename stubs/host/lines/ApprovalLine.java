// Runner: the line "approval <billFormId> <pkId>": a bill shown at a node of its approval workflow.
package host.lines;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import host.FormHost;
import host.Metadata;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

/**
 * "approval <billFormId> <pkId>" opens the approval page of the workflow (wf_approvalpage_bac) and the bill inside it
 * at its node, with the process definition id as custom parameter "processDefinitionId": the bill's form plugins,
 * then the workflow plugins its metadata names ("wfplugins") with their events (initialize, registerListener,
 * loadData, beforeBindData, afterBindData); then the client callbacks the plugins asked for are run as the client's
 * round trip. The approval page stays open with the bill in it.
 */
public class ApprovalLine implements ScriptLine {
    private static final String APPROVAL_PAGE = "wf_approvalpage_bac";

    /** The one process definition of the runner's workflow stand-in. */
    private static final Long PROCESS_DEFINITION_ID = 1L;

    @Override
    public void run(String rest) {
        String[] words = rest.split("\\s+");
        FormShowParameter page = new FormShowParameter();
        page.setFormId(APPROVAL_PAGE);
        FormHost.showForm(null, page);
        FormView pageView = FormHost.active();
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(words[0]);
        bill.setPkId(Long.valueOf(words[1]));
        bill.setStatus(OperationStatus.EDIT);
        // the workflow hands the bill at a node the id of its process definition
        bill.setCustomParam("processDefinitionId", PROCESS_DEFINITION_ID);
        bill.getOpenStyle().setShowType(ShowType.InContainer);
        pageView.showForm(bill);
        FormView billView = (FormView) pageView.getView(bill.getPageId());
        JSONArray names = Metadata.form(words[0]).getJSONArray("wfplugins");
        List<String> classes = new ArrayList<>();
        if (names != null) {
            names.forEach(n -> classes.add(String.valueOf(n)));
        }
        int first = billView.getPlugins().size();
        billView.createPlugins(classes);
        List<AbstractFormPlugin> added = new ArrayList<>(billView.getPlugins().subList(first, billView.getPlugins().size()));
        EventObject event = new EventObject(billView);
        added.forEach(AbstractFormPlugin::initialize);
        added.forEach(p -> p.registerListener(event));
        added.forEach(p -> p.loadData(new LoadDataEventArgs(billView)));
        added.forEach(p -> p.beforeBindData(event));
        added.forEach(p -> p.afterBindData(event));
        for (String name : new ArrayList<>(billView.getClientCallBacks())) {
            billView.print("client callback " + name);
            billView.fire(p -> p.clientCallBack(new ClientCallBackEvent(billView, name)));
        }
        pageView.print("approval node of " + words[0] + " " + words[1] + ": hidden " + pageView.getHidden() + ", client "
            + pageView.getClientState());
    }
}
