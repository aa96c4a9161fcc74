/*
 * Lists the revision records of salary decision and adjustment, narrows which records appear, and
 * renders two computed range columns. When a caller passes adjustment file ids,
 * filterContainerInit looks up those files' numbers and presets them as the number filter, while
 * setFilter limits rows to organizations the user may see. For each page, beforePackageData builds
 * the before and after range names for every record through setAmountStdRangeDisplay and stores
 * them in GlobalParam under one key. packageData then reads that map cell by cell, so it shows
 * names only for rows of the page last prepared.
 */
package kd.swc.hcdm.formplugin.decadjrecordrevision;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.swc.hcdm.business.adjapprbill.GradeAndRankNameHelper;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hcdm.common.entity.adjapprbill.AmountStdRangeEntity;
import kd.swc.hcdm.common.entity.adjapprbill.GradeAndRankNameEntity;
import kd.swc.hcdm.common.utils.GlobalParam;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 定调薪修订记录列表插件
 */
public class DecAdjRevisionRecordListPlugin extends AbstractListPlugin {
    /**
     * Key of the filter column for the adjustment file's number; default values set on this column
     * must be file numbers, not ids.
     */
    private static final String ADJSALARYFILENUM_KEY = "salaryadjfile.number";
    /**
     * Custom parameter a caller sets on the list show parameter; its value is read as a List<Long>
     * of adjustment file ids.
     */
    public static final String ADJFILEIDLIST_KEY = "adjFileIdList";
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
        FilterColumn numberFilterColumn = args.getFilterColumn(ADJSALARYFILENUM_KEY);
        // The cast throws if the parameter is set but is not a List; when it is absent the value
        // is null and no default is set below.
        List<Long> adjFileIdList = (List<Long>) formShowParameter.getCustomParam(ADJFILEIDLIST_KEY);
        // 按传入的定调薪档案编号设置默认过滤
        if (adjFileIdList != null && adjFileIdList.size() > 0) {
            // Ids that match no file give an empty list, so the column gets no default values.
            numberFilterColumn.setDefaultValues(getAdjFileNums(adjFileIdList));
        }
    }
    @Override
    public void setFilter(SetFilterEvent event) {
        // 添加行政组织权限相关过滤
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("0VO5EV13=I9W", "hcdm_revisionrecord");
        // With permission on all organizations no filter is added; otherwise a row is kept only
        // when its file's organization id is in the permitted set.
        if (!permOrgs.hasAllOrgPerm()) {
            QFilter orgFilter = new QFilter("salaryadjfile.org.id", "in", permOrgs.getHasPermOrgs());
            event.addCustomQFilter(orgFilter);
        }
    }

    /**
     * Computes the names for the whole page in one pass so that packageData needs no queries of
     * its own.
     */
    public void beforePackageData(BeforePackageDataEvent event) {
        DynamicObjectCollection pageData = event.getPageData();
        Map<Long, Map<String, String>> revisionRecordIdToGradeRankNameMap = setAmountStdRangeDisplay(pageData);
        // Replaces whatever an earlier page stored under this key; packageData reads it back by
        // the same literal key, so the two strings must stay equal.
        GlobalParam.set("GRADE_AND_RANK_CACHE_KEY", revisionRecordIdToGradeRankNameMap);
    }

    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        // The event source is cast to a column description, and only its field key is used to pick
        // the column.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) event.getSource();
        String fieldKey = columnDesc.getFieldKey();
        DynamicObject rowData = event.getRowData();
        Map<Long, Map<String, String>> amountStdRangeMapResult =
                (Map<Long, Map<String, String>>) GlobalParam.get("GRADE_AND_RANK_CACHE_KEY");
        // When the cached map is null or empty, cells keep the format set by super.
        if (ObjectUtils.isEmpty(amountStdRangeMapResult)) {
            return;
        }

        long recordId = rowData.getLong("id");
        Map<String, String> amountStdRangeMap = amountStdRangeMapResult.get(recordId);
        // A record with neither side resolved has an empty inner map, and its cells are left as
        // super packaged them.
        if (amountStdRangeMap == null || amountStdRangeMap.size() <= 0) {
            return;
        }

        // Only these two field keys are rewritten; if a side is missing from the inner map, the
        // format value is set to null.
        if ("amountstdrangeshow".equals(fieldKey)) {
            event.setFormatValue(amountStdRangeMap.get("beforeRevision"));
        } else if ("amountstdrangeshowafter".equals(fieldKey)) {
            event.setFormatValue(amountStdRangeMap.get("afterRevision"));
        }
    }

    /**
     * 计算修订记录修订前后的金额标准范围显示名称，返回 Map<记录id, Map<beforeRevision/afterRevision, 名称>>
     */
    public static Map<Long, Map<String, String>> setAmountStdRangeDisplay(DynamicObjectCollection pageData) {
        // 修订记录id到修订前后薪等薪档名称的映射
        Map<Long, Map<String, String>> revisionRecordIdToGradeRankNameMap = new HashMap<>(16);
        // Records are reloaded by id so the revision fields used below are present even when the
        // list's columns do not include them.
        DynamicObject[] coll = getRevisionRecord(pageData);
        // 修订前信息
        List<String> amountStdRangeList = new ArrayList<>(10);
        List<String> matchGradeRankRelList = new ArrayList<>(10);
        // Groups standard item ids under their salary standard id; for example, rows (std 5, item
        // 11) and (std 5, item 12) give {5: [11, 12]}, and repeated items are kept, not merged.
        Map<Long, List<Long>> stdItemMap = Maps.newHashMapWithExpectedSize(16);
        // Keyed by record id; if the query returns several rows for one id, the last one read is
        // kept.
        Map<Long, DynamicObject> recordMap = Maps.newHashMapWithExpectedSize(16);
        // 修订后信息
        List<String> amountStdRangeAfterList = new ArrayList<>(10);
        List<String> matchGradeRankRelAfterList = new ArrayList<>(10);
        Map<Long, List<Long>> stdItemAfterMap = Maps.newHashMapWithExpectedSize(16);
        // This first pass only gathers inputs, so names and use-rank flags are fetched in batch
        // calls rather than once per row.
        for (DynamicObject rowData : coll) {
            // 修订前
            String matchGradeRankRel = rowData.getString("salargrel");
            if (!Strings.isNullOrEmpty(matchGradeRankRel)) {
                matchGradeRankRelList.add(matchGradeRankRel);
            }
            String amountStdRange = rowData.getString("amountstdrange");
            if (!Strings.isNullOrEmpty(amountStdRange)) {
                amountStdRangeList.add(amountStdRange);
            }
            long salaryStdId = rowData.getLong("salarystd.id");
            // 按薪酬标准归集定调薪项目
            List<Long> itemIds = stdItemMap.computeIfAbsent(salaryStdId, key -> Lists.newArrayList());
            itemIds.add(rowData.getLong("standarditem.id"));
            recordMap.put(rowData.getLong("id"), rowData);
            // 修订后
            String matchGradeRankRelAfter = rowData.getString("entryentity.salargrelafter");
            if (!Strings.isNullOrEmpty(matchGradeRankRelAfter)) {
                matchGradeRankRelAfterList.add(matchGradeRankRelAfter);
            }
            String amountStdRangeAfter = rowData.getString("entryentity.amountstdrangeafter");
            if (!Strings.isNullOrEmpty(amountStdRangeAfter)) {
                amountStdRangeAfterList.add(amountStdRangeAfter);
            }
            // The after side groups its own standard and item ids in a separate map, so its
            // use-rank flags are looked up apart from the before side.
            long salaryStdAfterId = rowData.getLong("entryentity.salarystdafter.id");
            // 按薪酬标准归集定调薪项目
            List<Long> itemAfterIds = stdItemAfterMap.computeIfAbsent(salaryStdAfterId, key -> Lists.newArrayList());
            itemAfterIds.add(rowData.getLong("entryentity.standarditemafter.id"));
        }
        // 批量获取薪等薪档名称
        // 修订前
        GradeAndRankNameEntity gradeAndRankNameEntity = GradeAndRankNameHelper.getGradeAndRankNameFromMatchGradeRankRel(matchGradeRankRelList);
        // 修订后
        GradeAndRankNameEntity gradeAndRankNameEntityAfter = GradeAndRankNameHelper.getGradeAndRankNameFromMatchGradeRankRel(matchGradeRankRelAfterList);
        // 修订前
        GradeAndRankNameEntity amountStdRangeGradeAndRankNameEntity = GradeAndRankNameHelper.getGradeAndRankNameFromAmountStdRange(amountStdRangeList);
        // 修订后
        GradeAndRankNameEntity amountStdRangeGradeAndRankNameEntityAfter = GradeAndRankNameHelper.getGradeAndRankNameFromAmountStdRange(amountStdRangeAfterList);

        // 获取薪酬标准中各定调薪项目是否使用职级
        SalaryStdApplicationService service = DomainFactory.getInstance(SalaryStdApplicationService.class);
        // 修订前
        Map<Long, Map<Long, Boolean>> useRankMap = service.getSalaryItemUseRankFlag(stdItemMap);
        // 修订后
        Map<Long, Map<Long, Boolean>> useRankAfterMap = service.getSalaryItemUseRankFlag(stdItemAfterMap);
        // This second pass goes over the page rows, not the reloaded records, so the result holds
        // one entry per page row.
        for (DynamicObject row : pageData) {
            long revisionRecordId = row.getLong("id");
            Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
            DynamicObject collObj = recordMap.get(revisionRecordId);
            // 修订前
            String attributionType = collObj.getString("salaryadjrsn.attributiontype");
            String calcType = collObj.getString("calctype");
            // A DECATTRTYPE record, or an ADJATTRTYPE record with calc type GRADE_RANK, builds its
            // name from the salargrel relation and the item's use-rank flag. An ADJATTRTYPE record
            // with any other calc type formats the stored amountstdrange string. Any other
            // attribution type leaves beforeRevision unset.
            if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType) ||
                    (CalcType.GRADE_RANK.getCode().equals(calcType) &&
                    AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType))) {
                long salaryStdId = collObj.getLong("salarystd.id");
                long standardItemId = collObj.getLong("standarditem.id");
                String matchGradeRankRel = collObj.getString("salargrel");

                Map<Long, Boolean> rankMap = useRankMap.get(salaryStdId);

                // The relation string and the standard's use-rank flags must both exist, or no
                // before name is stored; the flag for this item may still be null and is passed on
                // as it is.
                if (!Strings.isNullOrEmpty(matchGradeRankRel) && !ObjectUtils.isEmpty(rankMap)) {
                    Boolean isUseRank = rankMap.get(standardItemId);
                    AmountStdRangeEntity amountStdRangeEntity = GradeAndRankNameHelper.convertMatchGradeRankRelToAmountStdRange(matchGradeRankRel, isUseRank, gradeAndRankNameEntity);
                    // The converted range is serialized to JSON so it goes through the same
                    // formatter as the stored range strings in the other branch.
                    String amountStdRangeName = GradeAndRankNameHelper.formatGradeAndRankRangeName(JSON.toJSONString(amountStdRangeEntity), gradeAndRankNameEntity);
                    map.put("beforeRevision", amountStdRangeName);
                }
            } else if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
                String amountStdRange = collObj.getString("amountstdrange");
                if (!Strings.isNullOrEmpty(amountStdRange)) {
                    // Uses the names resolved in batch from the before-side range strings, not
                    // those resolved from the relation strings.
                    String amountStdRangeName = GradeAndRankNameHelper.formatGradeAndRankRangeName(amountStdRange, amountStdRangeGradeAndRankNameEntity);
                    map.put("beforeRevision", amountStdRangeName);
                }
            }
            // 修订后
            String attributionTypeAfter = collObj.getString("entryentity.salaryadjrsnafter.attributiontype");
            String calcTypeAfter = collObj.getString("entryentity.calctypeafter");
            // Makes the same choice as the before side, but on the entry's after fields; for
            // example, ADJATTRTYPE with GRADE_RANK takes this branch, while ADJATTRTYPE with
            // another calc type falls through to the range-string branch.
            if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionTypeAfter) ||
                    (CalcType.GRADE_RANK.getCode().equals(calcTypeAfter) &&
                            AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionTypeAfter))) {
                long salaryStdId = collObj.getLong("entryentity.salarystdafter.id");
                long standardItemId = collObj.getLong("entryentity.standarditemafter.id");
                String matchGradeRankRel = collObj.getString("entryentity.salargrelafter");

                // Flags come from useRankAfterMap, which was built from the after-side standard
                // and item ids.
                Map<Long, Boolean> rankMap = useRankAfterMap.get(salaryStdId);

                if (!Strings.isNullOrEmpty(matchGradeRankRel) && !ObjectUtils.isEmpty(rankMap)) {
                    Boolean isUseRank = rankMap.get(standardItemId);
                    AmountStdRangeEntity amountStdRangeEntity = GradeAndRankNameHelper.convertMatchGradeRankRelToAmountStdRange(matchGradeRankRel, isUseRank, gradeAndRankNameEntityAfter);
                    String amountStdRangeName = GradeAndRankNameHelper.formatGradeAndRankRangeName(JSON.toJSONString(amountStdRangeEntity), gradeAndRankNameEntityAfter);
                    map.put("afterRevision", amountStdRangeName);
                }
            } else if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionTypeAfter)) {
                // The after range string is formatted with names resolved from the after-side
                // range list.
                String amountStdRange = collObj.getString("entryentity.amountstdrangeafter");
                if (!Strings.isNullOrEmpty(amountStdRange)) {
                    String amountStdRangeName = GradeAndRankNameHelper.formatGradeAndRankRangeName(amountStdRange, amountStdRangeGradeAndRankNameEntityAfter);
                    map.put("afterRevision", amountStdRangeName);
                }
            }
            // An entry is put for every row, even when its inner map is empty; packageData treats
            // an empty inner map as nothing to show.
            revisionRecordIdToGradeRankNameMap.put(revisionRecordId, map);
        }
        return revisionRecordIdToGradeRankNameMap;
    }
    /**
     * Loads the page's records by id, selecting both the main fields and the after-revision fields
     * of the entry entity.
     */
    private static DynamicObject[] getRevisionRecord(DynamicObjectCollection pageData) {
        List<Long> recordIdList = Lists.newArrayListWithExpectedSize(10);
        // Ids are gathered in page order, and any repeated ids go into the in-filter as they are.
        pageData.forEach(data -> recordIdList.add(data.getLong("id")));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_revisionrecord");
        return helper.queryOriginalArray("id, salargrel, calctype, amountstdrange, salarystd.id, " +
                        "salaryadjrsn.attributiontype," +
                        "standarditem.id," +
                        "entryentity.salargrelafter," +
                        "entryentity.amountstdrangeafter, " +
                        "entryentity.calctypeafter, " +
                        "entryentity.salarystdafter.id," +
                        "entryentity.salaryadjrsnafter.attributiontype," +
                        "entryentity.standarditemafter.id",
                new QFilter[]{new QFilter("id", "in", recordIdList)});
    }

    /**
     * Turns adjustment file ids into their numbers for the filter default; a null or empty query
     * result gives an empty list, not null.
     */
    private List<Object> getAdjFileNums(List<Long> adjFileIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjfileinfo");
        QFilter filter = new QFilter("id", "in", adjFileIdList);
        DynamicObjectCollection resultsColl = helper.queryOriginalCollection("number", new QFilter[]{filter});
        List<Object> results = new ArrayList<>(10);
        if (resultsColl == null || resultsColl.size() == 0) {
            return results;
        }
        // Numbers are added in the order the query returns them, which may differ from the order
        // of the ids.
        for (DynamicObject dynamicObject : resultsColl) {
            results.add(dynamicObject.getString("number"));
        }
        return results;
    }

}
