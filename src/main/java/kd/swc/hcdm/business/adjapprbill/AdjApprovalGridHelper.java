package kd.swc.hcdm.business.adjapprbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hcdm.common.enums.AdjNineGridSourceEnum;

/**
 * The analysis pages of an adjustment approval bill (hcdm_adjapprbill): opens the nine-grid chart and the
 * intelligent ("little K") analysis, reads the job, assignment, job level and labour relation data the chart
 * shows, and formats its amounts and percentages.
 */
public final class AdjApprovalGridHelper {

    /** The nine-grid chart form (plugin NineGridPlugin). */
    public static final String NINE_GRID_FORM = "hcdm_adjninegrid";

    /** The intelligent analysis form of a bill. */
    public static final String LITTLE_K_FORM = "hcdm_adjlittlekanalysis";

    /** A card of the intelligent analysis (plugin AdjApproveLittleKCardPlugin). */
    public static final String LITTLE_K_CARD_FORM = "hcdm_adjlittlekcard";

    /** Containers of the intelligent analysis that hold its cards, one each: "cardpanel1", "cardpanel2", .... */
    private static final String LITTLE_K_CARD_PANEL = "cardpanel";

    /** Container of the bill that holds the nine-grid chart. */
    private static final String NINE_GRID_PANEL = "flexdecision";

    /** Container of the bill's analysis tab that holds the intelligent analysis. */
    private static final String LITTLE_K_PANEL = "littlekpanel";

    /** Container of the approval page that holds the intelligent analysis. */
    private static final String APPROVE_PAGE_PANEL = "flexpanelap_bizpanel";

    private AdjApprovalGridHelper() {
    }

    /**
     * Opens the nine-grid chart of the bill in its decision panel and remembers its page id in the bill's page
     * cache ("ninegridpageid"); a chart in a tab of its own (from the menu) is not the panel's and is not remembered.
     */
    public static void showNineGridChart(IFormView billView, ShowType showType) {
        // Shared by the bill's own page and by a menu command; only a chart in the decision panel
        // is cached, see below.
        FormShowParameter param = new FormShowParameter();
        param.setFormId(NINE_GRID_FORM);
        param.setParentPageId(billView.getPageId());
        // A null show type means the decision panel.
        ShowType type = showType == null ? ShowType.InContainer : showType;
        param.getOpenStyle().setShowType(type);
        // The target key is set for every show type but only applies when the chart opens in a
        // container.
        param.getOpenStyle().setTargetKey(NINE_GRID_PANEL);
        param.setCustomParam("source", AdjNineGridSourceEnum.ADJAPPROVEBILL.getCode());
        // The cache holds only the panel's chart, so a chart in its own tab never replaces the
        // cached id.
        if (type == ShowType.InContainer) {
            // The id is taken from the parameter, so the cache holds the id that the chart opens
            // under.
            billView.getPageCache().put("ninegridpageid", param.getPageId());
        }
        billView.showForm(param);
    }

    /**
     * Opens the nine-grid chart from another page, such as the preview of a decision configuration.
     *
     * @param view the page that opens the chart
     * @param parentPageId the page the chart belongs to
     * @param showType how the chart is shown when no open style is given
     * @param source the code of the page kind that opens it (AdjNineGridSourceEnum)
     * @param customParams further parameters of the chart
     * @param openStyle how the chart is opened (may be null)
     */
    public static void showNineGridChart(IFormView view, String parentPageId, ShowType showType, String source,
        Map<String, Object> customParams, OpenStyle openStyle) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(NINE_GRID_FORM);
        param.setParentPageId(parentPageId);
        // A given open style replaces the parameter's own, so showType is ignored when one is
        // given.
        if (openStyle != null) {
            param.setOpenStyle(openStyle);
        } else {
            param.getOpenStyle().setShowType(showType);
        }
        if (customParams != null) {
            for (Map.Entry<String, Object> entry : customParams.entrySet()) {
                param.setCustomParam(entry.getKey(), entry.getValue());
            }
        }
        // Set after the custom parameters, so a "source" entry in customParams is always
        // overwritten by this argument.
        param.setCustomParam("source", source);
        view.showForm(param);
    }

    /**
     * Opens (or reopens) the intelligent analysis of a bill in the bill's analysis tab, with one card per card of
     * the bill's adjustment scheme, and remembers its page id in the bill's page cache ("littlekPages").
     *
     * @param billView the bill
     * @param nineGridView the nine-grid chart whose selection the analysis follows, or null
     * @param source the page kind that asks for it
     */
    public static void openLittleKAnalyze(IFormView billView, IFormView nineGridView, AdjNineGridSourceEnum source) {
        // Without a bill nothing is opened and nothing is cached.
        if (billView == null) {
            return;
        }
        FormShowParameter param = buildLittleKParameter(billView, nineGridView, source);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(LITTLE_K_PANEL);
        // Each open overwrites the cached id, so the cache only names the latest analysis page.
        billView.getPageCache().put("littlekPages", param.getPageId());
        billView.showForm(param);
        // Cards come after the analysis page because their parent is its page id and they fill its
        // card panels.
        showLittleKCards(billView, billView, param.getPageId(), nineGridView);
    }

    /**
     * Opens the intelligent analysis of a bill, with its cards, in the analysis panel of the approval page that shows
     * the bill.
     *
     * @param approvePageView the approval page
     * @param billView the bill
     * @param nineGridView the nine-grid chart of the bill, or null
     * @param source the page kind that asks for it
     */
    public static void openLittleKFromApprovePage(IFormView approvePageView, IFormView billView,
        IFormView nineGridView, AdjNineGridSourceEnum source) {
        if (approvePageView == null || billView == null) {
            return;
        }
        // The bill's view supplies the data and the cache; the approval page only hosts the
        // analysis.
        FormShowParameter param = buildLittleKParameter(billView, nineGridView, source);
        // Replaces the bill as parent that buildLittleKParameter set, so the analysis belongs to
        // the approval page.
        param.setParentPageId(approvePageView.getPageId());
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(APPROVE_PAGE_PANEL);
        // The id goes into the bill's cache even though the approval page shows the analysis.
        billView.getPageCache().put("littlekPages", param.getPageId());
        approvePageView.showForm(param);
        // The approval page opens the cards, while the bill still supplies the scheme and its page
        // id.
        showLittleKCards(approvePageView, billView, param.getPageId(), nineGridView);
    }

    /**
     * With the little K on in the bill's adjustment scheme, opens in the analysis page one card per row of the
     * scheme's cards (littlekentryentity), in their order, with the card's title and content, the bill's page id
     * and the nine-grid chart's page id.
     */
    private static void showLittleKCards(IFormView opener, IFormView billView, String analysisPageId,
        IFormView nineGridView) {
        // A bill without an adjustment scheme shows the analysis page with no cards.
        DynamicObject scheme = (DynamicObject) billView.getModel().getValue("salaryadjscm");
        if (scheme == null) {
            return;
        }
        // Reloads the scheme because the bill's reference need not carry the flag and the card
        // rows; only those fields are read.
        scheme = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "hcdm_salaryadjscm",
            "islittlek,littlekentryentity.title,littlekentryentity.content");
        // A scheme record that no longer exists, or one with the little K off, gives no cards.
        if (scheme == null || !scheme.getBoolean("islittlek")) {
            return;
        }
        int index = 0;
        for (DynamicObject card : scheme.getDynamicObjectCollection("littlekentryentity")) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId(LITTLE_K_CARD_FORM);
            param.setParentPageId(analysisPageId);
            param.getOpenStyle().setShowType(ShowType.InContainer);
            // Panels are numbered from 1, so the first card goes into "cardpanel1" and the third
            // into "cardpanel3".
            param.getOpenStyle().setTargetKey(LITTLE_K_CARD_PANEL + (++index));
            param.setCustomParam("title", card.getString("title"));
            param.setCustomParam("content", card.getString("content"));
            param.setCustomParam("approveBillPageId", billView.getPageId());
            // Null when the analysis follows no nine-grid chart.
            param.setCustomParam("nineGridChartPageId", nineGridView == null ? null : nineGridView.getPageId());
            opener.showForm(param);
        }
    }

    /**
     * Jobs (hbjm_jobhr) by id.
     */
    public static Map<Long, DynamicObject> getJobData(Set<Long> jobIds) {
        return loadById("hbjm_jobhr", "id,number,name", jobIds);
    }

    /**
     * Assignment relations (hrpi_depemp) by id, with their employee and administrative organisation.
     */
    public static Map<Long, DynamicObject> getDepempData(Set<Long> depempIds) {
        return loadById("hrpi_depemp", "id,number,employee,adminorg", depempIds);
    }

    /**
     * The current job relation (hrpi_empjobrel: job level and job grade) of each assignment's employee, by
     * assignment id.
     *
     * @param depempEmployeeIds employee id by assignment id
     */
    public static Map<Long, DynamicObject> getEmpJobRel(Map<Long, Long> depempEmployeeIds) {
        // depempEmployeeIds must not be null.
        Map<Long, DynamicObject> result = new HashMap<>(depempEmployeeIds.size());
        Set<Long> employeeIds = new HashSet<>(depempEmployeeIds.values());
        // Assignments with no employee are left out of the query and get no entry.
        employeeIds.remove(null);
        // Returns an empty map without querying when no assignment has an employee.
        if (employeeIds.isEmpty()) {
            return result;
        }
        // Only current-version relations with business status "1" are loaded.
        DynamicObject[] jobRels = BusinessDataServiceHelper.load("hrpi_empjobrel", "id,employee,joblevel,jobgrade",
            new QFilter[] {new QFilter("employee.id", "in", employeeIds), new QFilter("iscurrentversion", "=", "1"),
                new QFilter("businessstatus", "=", "1")});
        Map<Long, DynamicObject> byEmployee = new HashMap<>(jobRels.length);
        for (DynamicObject jobRel : jobRels) {
            // If several relations of one employee match, the last one loaded wins.
            byEmployee.put(jobRel.getLong("employee.id"), jobRel);
        }
        // Assignments of the same employee share one job-relation object; assignments whose
        // employee has no match get no entry.
        for (Map.Entry<Long, Long> entry : depempEmployeeIds.entrySet()) {
            DynamicObject jobRel = byEmployee.get(entry.getValue());
            if (jobRel != null) {
                result.put(entry.getKey(), jobRel);
            }
        }
        return result;
    }

    /**
     * Fills, by employee id, the labour relation type and the labour relation status of the given employees
     * (hrpi_employee).
     */
    public static void getLaborRelData(Set<Long> employeeIds, Map<Long, DynamicObject> laborRelTypeData,
        Map<Long, DynamicObject> laborRelStatusData) {
        // With no ids both maps are left untouched. Otherwise both maps must be non-null and
        // mutable.
        if (employeeIds == null || employeeIds.isEmpty()) {
            return;
        }
        DynamicObject[] employees = BusinessDataServiceHelper.load("hrpi_employee",
            "id,laborreltype,laborrelstatus", new QFilter[] {new QFilter("id", "in", employeeIds)});
        for (DynamicObject employee : employees) {
            long employeeId = employee.getLong("id");
            // Employees without a type or status get no entry in that map; existing entries for
            // loaded employees are overwritten.
            DynamicObject type = employee.getDynamicObject("laborreltype");
            if (type != null) {
                laborRelTypeData.put(employeeId, type);
            }
            DynamicObject status = employee.getDynamicObject("laborrelstatus");
            if (status != null) {
                laborRelStatusData.put(employeeId, status);
            }
        }
    }

    /**
     * An amount in its currency: the currency sign and the amount with the currency's amount precision and
     * thousands separators, e.g. "¥12,345.60". Without a currency the amount has two decimals; no amount gives "".
     */
    public static String formatAmountValue(BigDecimal amount, DynamicObject currency) {
        if (amount == null) {
            return "";
        }
        int scale = 2;
        String sign = "";
        if (currency != null) {
            // A currency loaded without the amtprecision field, or with no value in it, keeps two
            // decimals.
            if (currency.containsProperty("amtprecision") && currency.get("amtprecision") != null) {
                scale = currency.getInt("amtprecision");
            }
            if (currency.getString("sign") != null) {
                sign = currency.getString("sign");
            }
        }
        // Precision 2 gives "#,##0.00" and 0 gives "#,##0"; zero or negative precision gives no
        // decimals.
        StringBuilder pattern = new StringBuilder("#,##0");
        if (scale > 0) {
            pattern.append('.');
            for (int i = 0; i < scale; i++) {
                pattern.append('0');
            }
        }
        // The pattern uses the default locale's grouping and decimal symbols.
        DecimalFormat format = new DecimalFormat(pattern.toString());
        // Replaces DecimalFormat's default half-even rounding, so 2.345 with two decimals gives
        // "2.35", not "2.34".
        format.setRoundingMode(RoundingMode.HALF_UP);
        return sign + format.format(amount);
    }

    /**
     * A percentage value (already in percent, e.g. 12.5 for 12.5%) with two decimals, with or without the "%"
     * sign; no value gives "".
     */
    public static String formatPercent(boolean withSign, BigDecimal value) {
        if (value == null) {
            return "";
        }
        // For example, 12.345 gives "12.35%", or "12.35" without the sign.
        return getFormatNumberStr(value, 2, withSign ? "%" : "");
    }

    /**
     * A number rounded half up to the given scale, in plain notation, followed by the suffix; no number gives "".
     */
    public static String getFormatNumberStr(BigDecimal number, int scale, String suffix) {
        if (number == null) {
            return "";
        }
        // Plain notation keeps exponents out: 1E+3 at scale 2 gives "1000.00". A null suffix adds
        // nothing.
        return number.setScale(scale, RoundingMode.HALF_UP).toPlainString() + (suffix == null ? "" : suffix);
    }

    /**
     * Builds the analysis parameters shared by both openers. Its parent is the bill page, and each
     * caller sets the open style.
     */
    private static FormShowParameter buildLittleKParameter(IFormView billView, IFormView nineGridView,
        AdjNineGridSourceEnum source) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(LITTLE_K_FORM);
        param.setParentPageId(billView.getPageId());
        param.setCustomParam("source", source == null ? null : source.getCode());
        param.setCustomParam("billpageid", billView.getPageId());
        param.setCustomParam("ninegridpageid", nineGridView == null ? null : nineGridView.getPageId());
        Object billId = billView.getModel().getDataEntity().getPkValue();
        // Null for a bill without a primary key; otherwise the key as text.
        param.setCustomParam("billid", billId == null ? null : String.valueOf(billId));
        param.setCustomParam("billno", billView.getModel().getValue("billno"));
        return param;
    }

    private static Map<Long, DynamicObject> loadById(String entityName, String fields, Set<Long> ids) {
        // A null or empty id set gives an empty map without a query.
        Map<Long, DynamicObject> result = new HashMap<>(ids == null ? 0 : ids.size());
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        Set<Long> validIds = new HashSet<>(ids);
        // Null ids are dropped; ids with no stored record have no entry in the result.
        validIds.remove(null);
        DynamicObject[] records = BusinessDataServiceHelper.load(entityName, fields,
            new QFilter[] {new QFilter("id", "in", validIds)});
        for (DynamicObject record : records) {
            result.put(record.getLong("id"), record);
        }
        return result;
    }
}
