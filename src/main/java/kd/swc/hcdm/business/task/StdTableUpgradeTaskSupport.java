package kd.swc.hcdm.business.task;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDbUtil;

/**
 * What the upgrade tasks of salary standard data share: the SQL that lists the standards to upgrade
 * (column FID) and the SQL that reads the old rows of one standard (its one parameter is the
 * standard id), both replaceable to read from the backup tables; reading and saving the standards.
 */
abstract class StdTableUpgradeTaskSupport {

    protected static final String ENTITY_STD = "hcdm_salarystandard";

    private static final Log LOGGER = LogFactory.getLog(StdTableUpgradeTaskSupport.class);

    /**
     * Both the list of standards and the old rows are read through the hcdm route.
     */
    private final DBRoute dbRoute = new DBRoute("hcdm");

    private String queryMainSql;

    private String queryEntrySql;

    protected StdTableUpgradeTaskSupport(String queryMainSql, String queryEntrySql) {
        this.queryMainSql = queryMainSql;
        this.queryEntrySql = queryEntrySql;
    }

    /**
     * Set before upgrading. The main SQL must return a FID column, and the entry SQL must take
     * exactly one parameter, the standard id.
     */
    public void setQueryMainSql(String queryMainSql) {
        this.queryMainSql = queryMainSql;
    }

    public void setQueryEntrySql(String queryEntrySql) {
        this.queryEntrySql = queryEntrySql;
    }

    /**
     * Upgrades every standard the main SQL lists; a standard that fails is logged and skipped.
     */
    public void upgradeStdDatas() {
        for (Long stdId : queryStdIds()) {
            try {
                upgradeDataWithBak(stdId);
            } catch (RuntimeException e) {
                LOGGER.error("upgrade salary standard data fail, stdId = " + stdId, e);
            }
        }
    }

    /**
     * Upgrades one standard from its old rows, read with the entry SQL; a standard already holding
     * upgraded data, or with no old rows, is left as it is.
     */
    public void upgradeDataWithBak(Long stdId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_STD);
        DynamicObject std = helper.loadSingle(stdId);
        if (std == null) {
            return;
        }
        List<Row> oldRows = new ArrayList<>(16);
        // All old rows are collected before upgrade runs, and the data set is closed before the
        // standard is changed or saved.
        try (DataSet dataSet = SWCDbUtil.queryDataSet(getClass().getSimpleName(), dbRoute, queryEntrySql,
            new Object[] {stdId})) {
            while (dataSet.hasNext()) {
                oldRows.add(dataSet.next());
            }
        }
        // A standard with no old rows never reaches upgrade. It is saved only when upgrade reports
        // a change.
        if (!oldRows.isEmpty() && upgrade(std, oldRows)) {
            helper.saveOne(std);
        }
    }

    /**
     * The ids of the standards the main SQL lists.
     */
    protected Set<Long> queryStdIds() {
        // Duplicate FIDs are dropped while query order is kept, so a standard listed twice is
        // upgraded once.
        Set<Long> ids = new LinkedHashSet<>(16);
        // The "Main" suffix tells this query apart from the entry query in the query name.
        try (DataSet dataSet = SWCDbUtil.queryDataSet(getClass().getSimpleName() + "Main", dbRoute, queryMainSql)) {
            while (dataSet.hasNext()) {
                ids.add(dataSet.next().getLong("FID"));
            }
        }
        return ids;
    }

    /**
     * Writes the old rows of a standard into its new form; false when nothing changed.
     */
    protected abstract boolean upgrade(DynamicObject std, List<Row> oldRows);
}
