// Platform stand-in: the workflow service; the workflow engine is not part of the run, so no bill has approval records.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

/** Approval records of bills: none. */
public class WorkflowServiceHelper {
    /**
     * businessKey is ignored and the list is always empty, unlike the platform, which returns the
     * bill's approval records.
     */
    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        return new ArrayList<>();
    }
}
