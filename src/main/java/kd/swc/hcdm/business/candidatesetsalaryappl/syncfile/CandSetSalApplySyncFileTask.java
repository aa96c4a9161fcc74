package kd.swc.hcdm.business.candidatesetsalaryappl.syncfile;

/**
 * Background task that syncs the effective candidate salary setting applications to the salary adjustment files of
 * the candidates who have joined. The activity list logs under this task's name.
 */
public class CandSetSalApplySyncFileTask {
}
