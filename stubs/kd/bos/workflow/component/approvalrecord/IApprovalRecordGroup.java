// Platform stand-in: a group of approval records of a bill (one workflow node).
package kd.bos.workflow.component.approvalrecord;

/** Approval records of one node; the stand-in's workflow leaves none. */
public interface IApprovalRecordGroup {
}
