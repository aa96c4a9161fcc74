/*
 * Builds the save checks of an adjustment file as validator trees from four private lambda
 * validators, each reading the AdjFileInfo held by the ValidateContext and returning its own
 * ValidateResult. A new file gets the period check with the uniqueness check added as its child. A
 * saved file gets the existence check, with the period check and then the first-record check
 * chained below it. Each validator makes a fresh query through SWCDataServiceHelper, so its
 * outcome reflects the data at the moment it runs.
 */
package kd.swc.hcdm.business.salaryadjfile.validator.helper;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.validator.IValidator;
import kd.swc.hcdm.business.validator.bean.ValidateContext;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hcdm.business.validator.bean.ValidatorTree;
import kd.swc.hcdm.common.entity.adjfile.AdjFileInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The save checks of an adjustment file, as validator trees: for a new file, its effective period and that the
 * assignment has no file yet in the same organisation, country and salary scheme; for a saved file, that it still
 * exists and is not abandoned, its effective period, and that its start is not after its first salary record.
 */
public final class AdjValidatorHelper {

    private static final String SWC_HCDM_BUSINESS = "swc-hcdm-business";

    private static final String ADJ_FILE = "hcdm_adjfileinfo";

    private AdjValidatorHelper() {
    }

    /**
     * The checks of a new file: the period, then (when it passed) the uniqueness of the file.
     */
    public static ValidatorTree getSaveNewAdjFileValidatorTree(ValidateContext<AdjFileInfo> context) {
        ValidatorTree tree = new ValidatorTree();
        tree.add(periodValidator()).addChild(uniqueFileValidator());
        return tree;
    }

    /**
     * The checks of a saved file: the file exists and is not abandoned, then its period, then its start against its
     * salary records.
     */
    public static ValidatorTree getAdjFileCommonDateValidatorTree(ValidateContext<AdjFileInfo> context) {
        ValidatorTree tree = new ValidatorTree();
        tree.add(fileExistsValidator()).addChild(periodValidator()).addChild(firstRecordValidator());
        return tree;
    }

    private static IValidator<AdjFileInfo> periodValidator() {
        return context -> {
            AdjFileInfo info = context.getData();
            // A result with no messages added is the passing outcome; every branch below only adds
            // messages.
            ValidateResult result = new ValidateResult(ErrorLevel.Error);
            if (info.getBsed() == null) {
                result.addErrorMsg(ResManager.loadKDString("请填写档案生效日期。", "AdjValidatorHelper_0",
                    SWC_HCDM_BUSINESS));
            } else if (info.getBsled() != null && info.getBsled().before(info.getBsed())) {
                result.addErrorMsg(ResManager.loadKDString("档案失效日期不能早于档案生效日期。", "AdjValidatorHelper_1",
                    SWC_HCDM_BUSINESS));
            }
            return result;
        };
    }

    private static IValidator<AdjFileInfo> uniqueFileValidator() {
        return context -> {
            AdjFileInfo info = context.getData();
            ValidateResult result = new ValidateResult(ErrorLevel.Error);
            QFilter filter = new QFilter("depemp.id", "=", info.getDepempId());
            filter.and(new QFilter("org.id", "=", info.getOrgId()));
            filter.and(new QFilter("country.id", "=", info.getCountryId()));
            filter.and(new QFilter("stdscm.id", "=", info.getStdscmId()));
            // Abandoned files (status E) and non-current versions are left out, so they do not
            // block a new file for the same assignment.
            filter.and(new QFilter("status", "!=", "E"));
            filter.and(new QFilter("iscurrentversion", "=", "1"));
            // An id of 0 means the file is not saved yet; a saved file excludes itself so that
            // resaving it does not count as a duplicate of itself.
            if (info.getId() != 0L) {
                filter.and(new QFilter("id", "!=", info.getId()));
            }
            // Any one matching file is enough to fail, and its number is shown in the message.
            DynamicObject existing = new SWCDataServiceHelper(ADJ_FILE).queryOne("id,number", new QFilter[] {filter});
            if (existing != null) {
                result.addErrorMsg(MessageFormat.format(ResManager.loadKDString(
                    "该任职在当前薪酬管理组织、薪酬管理属地和薪酬体系下已存在定调薪档案{0}，不能重复新增。", "AdjValidatorHelper_2",
                    SWC_HCDM_BUSINESS), existing.getString("number")));
            }
            return result;
        };
    }

    private static IValidator<AdjFileInfo> fileExistsValidator() {
        return context -> {
            AdjFileInfo info = context.getData();
            // Unlike the other checks, this one reports at FatalError level, because a deleted or
            // abandoned file leaves nothing for the later checks to judge.
            ValidateResult result = new ValidateResult(ErrorLevel.FatalError);
            DynamicObject file = new SWCDataServiceHelper(ADJ_FILE).queryOne("id,status",
                new QFilter[] {new QFilter("id", "=", info.getId())});
            if (file == null) {
                result.addErrorMsg(ResManager.loadKDString("该档案已经被删除。", "AdjValidatorHelper_3", SWC_HCDM_BUSINESS));
            } else if ("E".equals(file.getString("status"))) {
                result.addErrorMsg(ResManager.loadKDString("该档案已废弃，不能保存。", "AdjValidatorHelper_4",
                    SWC_HCDM_BUSINESS));
            }
            return result;
        };
    }

    private static IValidator<AdjFileInfo> firstRecordValidator() {
        return context -> {
            AdjFileInfo info = context.getData();
            ValidateResult result = new ValidateResult(ErrorLevel.Error);
            // Salary records point to the file's boId; a boId of 0 falls back to the file id.
            long fileBoId = info.getBoId() == 0L ? info.getId() : info.getBoId();
            DynamicObject[] records = new SWCDataServiceHelper("hcdm_salaryadjrecord").query("id,bsed",
                new QFilter[] {new QFilter("salaryadjfile.id", "=", fileBoId),
                    new QFilter("datastatus", "not in", new String[] {"-1", "-2"})}, "bsed asc");
            Date firstBsed = null;
            // The loop takes the smallest non-null date instead of trusting the first row of the
            // ascending sort, so null dates and their sort position cannot affect the result.
            for (DynamicObject record : records) {
                Date bsed = record.getDate("bsed");
                if (bsed != null && (firstBsed == null || bsed.before(firstBsed))) {
                    firstBsed = bsed;
                }
            }
            // A start equal to the earliest record date passes; a start one day later fails, and
            // the message shows that earliest date as yyyy-MM-dd.
            if (firstBsed != null && info.getBsed() != null && info.getBsed().after(firstBsed)) {
                result.addErrorMsg(MessageFormat.format(ResManager.loadKDString(
                    "档案生效日期不能晚于定调薪信息的最早生效日期{0}。", "AdjValidatorHelper_5", SWC_HCDM_BUSINESS),
                    new SimpleDateFormat("yyyy-MM-dd").format(firstBsed)));
            }
            return result;
        };
    }
}
