/*
 * Reads an uploaded salary-adjustment spreadsheet into rows, validates those rows against
 * employee, file, item, date, standard-table and country rules, and turns the rows that pass into
 * adjustment-person objects with item entries. asyncResolveExcel acts as the producer: it fills
 * the shared config with header rows and a queue of data rows. validateBizData then runs a fixed
 * chain of checks; every check after the mandatory-field pass skips rows already in the handler's
 * error cache and records new problems with putRowError. convertData groups the remaining rows by
 * file number and builds the objects. The config carries state between the stages (loaded base
 * data, standard-table match results, grade and rank ids per row, frequency choices), so
 * validation must complete before conversion.
 */
package kd.swc.hcdm.formplugin.adjapprbill.entryimport;

import static kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper.buildKey;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.rpc.holders.StringHolder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.DomainFactory;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.adjfile.AdjFileMatchParam;
import kd.sdk.swc.hcdm.common.adjfile.AdjfileMatchResult;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdTabNotFoundType;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.adjapprbill.AdjBillEntryImpHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.adjfieldcfg.AdjDetailFieldMappingHelper;
import kd.swc.hcdm.business.adjapprbill.entity.AdjApprPerQueryParam;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.converter.DecimalConverter;
import kd.swc.hcdm.business.imports.perm.AdjFilePermissionHandler;
import kd.swc.hcdm.business.imports.perm.IPermissionHandler;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.business.salarystandard.ContrastConfigHelper;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hcdm.common.enums.AdjFileStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class AdjBillEntryBizHelper {
    private static Log logger = LogFactory.getLog(AdjBillEntryBizHelper.class);
    /**
     * Required columns for the fixed-salary reason type. mustInputFieldValidate tests keys with
     * String.contains, so any key that is a substring of this list counts as required.
     */
    private static String fixSalMustCol = "dy_number,dy_standarditem";
    /**
     * Required columns for the adjustment reason type: the fixed-salary pair plus the
     * calculation-type column. The value chosen in that column then decides in comboIsExist
     * whether the range column or the amount column becomes required.
     */
    private static String adjSalMustCol = "dy_number,dy_standarditem,dy_calctype";
    /**
     * Grade and rank keys, matched by substring. They are left out of base-data loading and of the
     * mandatory-field pass. setEntryData replaces their cell text with the ids that
     * stdTableValidate resolved for the row.
     */
    private static String gradeAndRank = "dy_grade,dy_rank";
    /**
     * Keys that getBaseDataProp maps to a "_name" variant; this list is also checked with
     * String.contains.
     */
    private static String baseDataNameProp = "dy_standarditem,dy_frequency,dy_grade,dy_rank,dy_currency";
    /**
     * Service for the adjustment-person entity, used to create empty person objects and empty
     * item-entry rows during conversion.
     */
    private static SWCDataServiceHelper adjPersonService = new SWCDataServiceHelper("hcdm_adjapprperson");
    /**
     * Metadata of the same entity, loaded once with the class. assembleFourPersonInfo reads each
     * person field's property type from it to decide how to cast the copied value.
     */
    private static MainEntityType adjPersonEntity = MetadataServiceHelper.getDataEntityType("hcdm_adjapprperson");
    /**
     * Maps person field names to contrast-configuration ids and is loaded once with the class.
     * getContrastPropValueMap uses these ids to pick which configurations to evaluate, and
     * assembleFourPersonInfo uses the same ids to read the results back, so both sides depend on
     * this single map.
     */
    private static Map<String, Long> comparaConCfg = AdjDetailFieldMappingHelper.getAdjDetailFieldToContrastCfg();
    // 定调薪申请单四类人员信息
    private static String personProperty = "job,position,stdposition,joblevel,jobgrade,laborreltype,laborrelstatus,jobscm,jobseq,jobfamily,jobclass,projectteam,postype,departmenttype,admindivision,workplace,industrytype,operationequal,eocpquallevel,protitle,protitlelevel,protitletype,pocpquallevel,ocpqual,schooltype,diploma,religion,nationality";

    /**
     * Streams the attachment at the "url" parameter through the spreadsheet reader: header rows go
     * into dataHead and data rows into dataQueues. resolveBegin is raised before reading;
     * resolveEnd is raised only after the whole sheet has been read without an exception. Both
     * header heights must be Integer values in the parameter map, since they are unboxed by cast.
     * Example: fixRemarkHeight 1 and fixHeadHeight 4 skip row 0, store rows 1 to 3 as header
     * entries 0 to 2, and queue every non-empty row from 4 on.
     */
    public static void asyncResolveExcel(AdjBillEntryImpConfig conf) {
        String url = String.valueOf(conf.getParam().get("url"));
        int fixRemarkHeight = (int)conf.getParam().get("fixRemarkHeight");
        int fixHeadHeight = (int)conf.getParam().get("fixHeadHeight");

        FileService service = FileServiceFactory.getAttachmentFileService();
        // try-with-resources closes the attachment stream whether reading ends normally or by an
        // exception.
        try(InputStream in = service.getInputStream(url)) {
            // Raised before the first row is handled, so anything watching the config can tell
            // that reading has started even while the queue is still empty.
            conf.setResolveBegin(true);
            ExcelReader excelReader = new ExcelReader();
            excelReader.read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    // 表头行放入dataHead，数据行带上原始行号塞入队列供其他线程使用
                    int rowNum = row.getRowNum();
                    // Rows above the header block are remarks and are dropped without being stored
                    // anywhere.
                    if (rowNum < fixRemarkHeight) {
                        return;
                    } else if (fixRemarkHeight <= rowNum && rowNum < fixHeadHeight) {
                        // The order of header rows matters: validateBizData reads entry 0 as
                        // column index to field key and entry 2 as column index to display name.
                        conf.getDataHead().add(row.getData());
                    } else if (!row.isEmpty()) {
                        Map<Integer, String> rowData = row.getData();
                        // The spreadsheet row number is stored in the row map itself under key
                        // 2199, so it survives queuing and regrouping. getOriExelRowNumber reads
                        // it back for every error message, so the row map always holds this extra
                        // value next to the cell values.
                        rowData.put(2199, String.valueOf(row.getRowNum()));
                        conf.getDataQueues().add(rowData);
                    }
                    // The size is checked after every handled row, including header and skipped
                    // rows. Each check at or above 9000 pauses the reader for one second and does
                    // not wait for the queue to drain.
                    if (conf.getDataQueues().size() >= 9000) {
                        // 如果队列数据达到9000,等待消费者拿走数据
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            logger.error(e);
                        }
                    }
                }
            });
            // Reached only when the reader returns normally, after every row has been handed to
            // the handler.
            conf.setResolveEnd(true);
        } catch (Exception ex) {
            logger.error("AdjBillEntryImpTask.resolveExcel error:",ex);
            throw  new KDBizException(ex, new ErrorCode("", ResManager.loadKDString("读取Excel数据错误,详细请看日志。", "AdjBillEntryImpTask_4", "swc-hcdm-formplugin", new Object[0])));
        }
    }

    /**
     * 业务数据校验
     */
    // CHECKSTYLE:OFF
    public static void validateBizData(String salaryadjrsnType, AdjBillEntryImpConfig conf, List<Map<Integer, String>> dataRows, Map<String, Integer> colKeyIndexMap, DataEntityPropertyCollection propertyCollection) {
        // 获取数据
        ProgressHandler handler = conf.getHandler();
        // Runs the validation chain over one batch of rows in a fixed order: mandatory fields,
        // employee and file checks, item-to-structure checks, standard-table matching, country and
        // frequency checks, effective-date checks, and duplicate checks. The order matters because
        // earlier steps rewrite shared data that later steps read. The file check may fill a blank
        // file-number cell, the item check narrows item lookups to the structure's item, and the
        // table check stores grade and rank ids, match results and table objects that convertData
        // needs.
        long beginTime = System.currentTimeMillis();
        long startTime = System.currentTimeMillis();
        // Header entry 0 maps column index to field key and entry 2 maps it to the display name
        // used in messages. Both must be present, so the header block needs at least three rows.
        Map<Integer, String> colIdToFileMap = conf.getDataHead().get(0);
        Map<Integer, String> colIdToNameMap = conf.getDataHead().get(2);
        Map<String, Object> params = conf.getParam();
        QFilter[] adjFilePermFilter = conf.getAdjFilePermissionFilter();
        // orgId and orgName must be in the parameter map; a missing value fails on toString.
        Long orgId = Long.valueOf(params.get("orgId").toString());
        String orgName = params.get("orgName").toString();
        HashMap<String, IPermissionHandler> map = Maps.newHashMap();
        // Only the file column gets a permission handler, so only file lookups are narrowed by the
        // user's permission filters. Other base data are loaded unfiltered.
        map.put(buildKey("adjfile"), new AdjFilePermissionHandler());
        // 加载所有基础资料数据
        Map<String, Map<String, List<DynamicObject>>> baseDataMap = loadBaseDataWithPermission(colIdToFileMap, dataRows, propertyCollection, map);
        conf.setBaseDataMap(baseDataMap);
        logger.info(" loadBaseDataWithPermission use time:{}",System.currentTimeMillis() - startTime);

        startTime = System.currentTimeMillis();
        // Grade and rank checks start switched on only for the fixed-salary type. For the
        // adjustment type, stdTableValidate switches them on or off per row based on the
        // calculation type.
        boolean isGradeRankValidate = false;
        // 定薪信息是当前列头必填字段
        if (AdjAttributionType.DECATTRTYPE.getCode().equals(salaryadjrsnType)) {
            mustInputFieldValidate(fixSalMustCol, colIdToFileMap, colKeyIndexMap, dataRows, baseDataMap, handler, propertyCollection, colIdToNameMap);
            isGradeRankValidate = true;
        } else if (AdjAttributionType.ADJATTRTYPE.getCode().equals(salaryadjrsnType)) {
            mustInputFieldValidate(adjSalMustCol, colIdToFileMap, colKeyIndexMap, dataRows, baseDataMap, handler, propertyCollection, colIdToNameMap);
        }
        logger.info(" mustInputFieldValidate use time:{}",System.currentTimeMillis() - startTime);

        startTime = System.currentTimeMillis();
        // 业务逻辑校验，人员档案信息及档案的校验
        importAdjfileValidate(salaryadjrsnType, colKeyIndexMap, dataRows, baseDataMap, handler, orgId, orgName, adjFilePermFilter);
        logger.info(" importAdjfileValidate use time:{}",System.currentTimeMillis() - startTime);

        startTime = System.currentTimeMillis();
        // 结构与定调薪项目校验
        Map<Integer, String> indexToStructNameMap = itemValidate(colKeyIndexMap, dataRows, baseDataMap, handler);
        logger.info(" itemValidate use time:{}",System.currentTimeMillis() - startTime);
        //  获取定调薪本页上存在的数据,页面的可以不用查数据库
        Set<Long> fileIds = getAdjFileId(colKeyIndexMap, dataRows, baseDataMap, handler);
        // Loads the entries already saved on this bill for these files, keyed by file id and then
        // item id. The date checks and table matching use their dates when the spreadsheet leaves
        // the date cells blank. billid must be a String in the parameter map.
        Map<Long, Map<Long, DynamicObject>> itemEntryDataOfPage = queryItemEntryByFileId(fileIds,Long.parseLong((String)params.get("billid")));

        startTime = System.currentTimeMillis();
        // 标准表匹配和薪等、薪档校验
        stdTableValidate(salaryadjrsnType, isGradeRankValidate, colKeyIndexMap, dataRows, baseDataMap, indexToStructNameMap, conf, propertyCollection,itemEntryDataOfPage);
        logger.info(" stdTableValidate use time:{}",System.currentTimeMillis() - startTime);

        // 频度所属国家地区与定调薪档案，定调薪申请单头中基本信息国家/地区一致,
        //定调薪档案在基本信息中的管理属地与定调薪申请单头中基本信息国家/地区一致
        startTime = System.currentTimeMillis();
        // countryId must be a String; countryValidate compares it with the string form of each
        // file's and each frequency's country id.
        String countryId = (String)params.get("countryId");
        countryValidate(countryId,colKeyIndexMap,dataRows,baseDataMap,conf);
        logger.info(" countryValidate use time:{}",System.currentTimeMillis() - startTime);

        startTime = System.currentTimeMillis();
        bsedDateValidate(salaryadjrsnType, colKeyIndexMap, dataRows, baseDataMap, handler, conf,itemEntryDataOfPage);
        logger.info(" bsedDateValidate use time:{}",System.currentTimeMillis() - startTime);

        // 定薪申请单中重复数据校验
        startTime = System.currentTimeMillis();
        // Duplicate checks run last, so rows rejected by earlier steps are neither compared nor
        // used as a first occurrence.
        repeatDataValidate(salaryadjrsnType, colKeyIndexMap, dataRows, handler);
        logger.info("repeatDataValidate use time:{}",System.currentTimeMillis() - startTime);
        logger.info("AdjBillEntryBizHelper.validateBizData use total time:{}",System.currentTimeMillis() - beginTime);
    }

    /**
     * Collects the id of the first loaded file object for each row's file number. It does not skip
     * rows that already have errors, and rows whose number has no object add nothing. Returns an
     * empty set when no file data were loaded.
     */
    private static Set<Long> getAdjFileId(Map<String, Integer> colKeyIndexMap, List<Map<Integer, String>> dataRows, Map<String, Map<String, List<DynamicObject>>> baseDataMap, ProgressHandler handler) {
        String adjFileKey = buildKey("adjfile");
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get(adjFileKey);
        if (MapUtils.isEmpty(adjFileDataMap)){
            return Collections.emptySet();
        }
        HashSet<Long> resultSet = Sets.newHashSetWithExpectedSize(dataRows.size());
        Integer fileIdx = colKeyIndexMap.get(adjFileKey);
        for (int index = 0; index < dataRows.size(); index++) {
            Map<Integer, String> row = dataRows.get(index);
            String adjFileNumber = row.get(fileIdx);
            List<DynamicObject> objectList = adjFileDataMap.get(adjFileNumber);
            if (CollectionUtils.isNotEmpty(objectList)){
                resultSet.add(objectList.get(0).getLong("id"));
            }
        }
        return resultSet;
    }

    /**
     * Loads the adjustment persons already on the given bill for these file ids and indexes their
     * item entries by file id and then item id. Returns an empty map without querying when there
     * are no file ids.
     */
    private static Map<Long, Map<Long, DynamicObject>> queryItemEntryByFileId(Set<Long> fileIds, Long adjBillId) {
        if (CollectionUtils.isEmpty(fileIds)){
            return Collections.emptyMap();
        }
        AdjApprPerQueryParam adjApprPerQueryParam = new AdjApprPerQueryParam();
        adjApprPerQueryParam.setAdjApprBillId(adjBillId);
        adjApprPerQueryParam.setAdjFileIds(fileIds);
        // Fetches only what the date checks need: the file and item references and the start and
        // end dates of each entry.
        DynamicObject[] adjApprPersonData = DecAdjApprGridHelper.getAdjApprPersonData("id,adjapprbill,adjfile,standarditem,salbsed,salbsled",adjApprPerQueryParam);
        Map<Long, Map<Long, DynamicObject>> resultMap = Maps.newHashMapWithExpectedSize(adjApprPersonData.length);
        for (DynamicObject adjApprPerson : adjApprPersonData) {
            long fileId = adjApprPerson.getLong("adjfile.id");
            // Persons or entries whose reference id is not positive are left out, so they never
            // match a spreadsheet row.
            if (fileId>0){
                Map<Long, DynamicObject> valueMap = resultMap.computeIfAbsent(fileId, val -> Maps.newHashMap());
                DynamicObjectCollection itemEntry = adjApprPerson.getDynamicObjectCollection("entryentity");
                for (DynamicObject itemRow : itemEntry) {
                    long itemId = itemRow.getLong("standarditem.id");
                    if (itemId>0){
                        // If two entries under one file share an item id, the later one in query
                        // order replaces the earlier.
                        valueMap.put(itemId, itemRow);
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * Checks each row's start and end dates in two passes. The first pass builds one batch request
     * for a valid file version per file, item and date range, and gathers the items used per file
     * business id. The second pass reports per-row errors using that batch result and the latest
     * recorded start date. The fixed-salary type compares against the latest date per file; the
     * adjustment type compares against the latest date for the same file and item. In both cases
     * the new start date must be strictly later.
     */
    private static void bsedDateValidate(String salaryadjrsnType, Map<String, Integer> colKeyIndexMap, List<Map<Integer, String>> dataRow, Map<String, Map<String, List<DynamicObject>>> baseDataMap, ProgressHandler handler, AdjBillEntryImpConfig conf, Map<Long, Map<Long, DynamicObject>> itemEntryDataOfPage) {
        String decAfterNearestDate = ResManager.loadKDString("工号（%1$s）：定调薪生效日期（%2$s）必须大于上一次定调薪生效日期（%3$s）。", "AdjBillEntryBizHelper_47", "swc-hcdm-formplugin", new Object[0]);
        String dateFormatMsg = ResManager.loadKDString("工号%s：生效日期格式填写有误,请填写正确的格式。", "AdjBillEntryBizHelper_32", "swc-hcdm-formplugin", new Object[0]);
        String adjAfterNearestDate = ResManager.loadKDString("工号（%1$s）：定调薪生效日期（%2$s）必须大于上一次定调薪生效日期（%3$s）。", "AdjBillEntryBizHelper_47", "swc-hcdm-formplugin", new Object[0]);
        String keyAdjFile = buildKey("adjfile");
        String keyNumber = buildKey("number");
        Integer adjFileIndex = colKeyIndexMap.get(keyAdjFile);
        Integer empNumIndex = colKeyIndexMap.get(keyNumber);
        String keyItem = buildKey("standarditem");
        String keySalbsed = buildKey("salbsed");
        String keySalbsled = buildKey("salbsled");
        Integer itemIndex = colKeyIndexMap.get(keyItem);
        Integer salBsedIndex = colKeyIndexMap.get(keySalbsed);
        Integer salBsledIndex = colKeyIndexMap.get(keySalbsled);
        Map<String, List<DynamicObject>> itemDataMap = baseDataMap.get(keyItem);
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get(keyAdjFile);
        // 档案boid对应的定调薪项目id
        Map<Long, Set<Long>> fileBoidToItemIdMap = new HashMap<>(16);
        List<AdjFileMatchParam> params = new ArrayList<>(10);
        // 定调薪生效日期
        String effectiveDateStr = (String)conf.getParam().get("effectivedate");
        Date maxBsled = SWCDateTimeUtils.getMaxBsled();
        Date billEffectiveDate = null;
        // A blank or unparsable bill effective date leaves the default start date null. Rows with
        // no usable start date anywhere are then left out of the first pass and get a format error
        // in the second.
        if (StringUtils.isNotBlank(effectiveDateStr)) {
            try {
                billEffectiveDate = SWCDateTimeUtils.parseDate(effectiveDateStr, "yyyy-MM-dd");
            } catch (ParseException e) {
                logger.error("parseDate error", e);
            }
        }
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer, String> row = dataRow.get(i);
            if (handler.getLogCache().containsKey(getOriExelRowNumber(row))) {
                continue;
            }
            String fileNum = row.get(adjFileIndex);
            String itemNum = row.get(itemIndex);
            // Relies on earlier checks having rejected every row whose file or item number has no
            // loaded object; a missing number here would fail on the lookup.
            DynamicObject fileObj = adjFileDataMap.get(fileNum).get(0);
            DynamicObject itemObj = itemDataMap.get(itemNum).get(0);
            DynamicObject entryRowObject = getEntryRowObject(fileObj, itemObj, itemEntryDataOfPage);
            // Start date precedence: the spreadsheet cell, then the date on the entry already
            // saved for this file and item, then the bill effective date. The end date follows the
            // same order, with the maximum end date as the last default.
            Date entBsed = getDateFromExcelOrPage(row,salBsedIndex,entryRowObject,"salbsed",billEffectiveDate);
            Date entBsled = getDateFromExcelOrPage(row,salBsledIndex,entryRowObject,"salbsled",maxBsled);
            // Rows with no start date are not sent for version matching. The end date is null only
            // if the maximum end date itself is null.
            if (entBsed == null || entBsled == null || fileObj == null || itemObj == null) {
                continue;
            }
            Set<Long> itemSet = fileBoidToItemIdMap.computeIfAbsent(fileObj.getLong("boid"), val -> new HashSet<>(16));
            itemSet.add(itemObj.getLong("id"));
            AdjFileMatchParam matchParam = new AdjFileMatchParam();
            matchParam.setAdjFileBoId(fileObj.getLong("boid"));
            matchParam.setBsed(entBsed);
            matchParam.setBsled(entBsled);
            // unionId is the lookup key into the batch result: file boid, item id and the two
            // dates formatted as yyyy-MM-dd. The second pass rebuilds the same key from the same
            // values, so both places must format the dates identically.
            String unionId = DecAdjApprCreateGridHelper.combineStrings(fileObj.getString("boid"), itemObj.getString("id"), SWCDateTimeUtils.format(entBsed, "yyyy-MM-dd"),
                    SWCDateTimeUtils.format(entBsled, "yyyy-MM-dd"));
            matchParam.setUnionId(unionId);
            matchParam.setBeforeAdjFileMinBsed(false);
            params.add(matchParam);
        }
        // When no row qualified for matching, the method returns before the second pass, so no
        // per-row date errors are reported at all.
        if (MapUtils.isEmpty(fileBoidToItemIdMap)) {
            return;
        }
        AdjFileApplicationService adjFileApplicationService = (AdjFileApplicationService)DomainFactory.getInstance(AdjFileApplicationService.class);
        // The result is keyed by unionId. A result with no file version carries an enum describing
        // why, and that enum's localized name becomes the row error.
        Map<String, AdjfileMatchResult> adjfileMatchResultMap = adjFileApplicationService.batchMatchEffectiveAdjfileVersion(params);

        if (AdjAttributionType.DECATTRTYPE.getCode().equals(salaryadjrsnType)) {
            // key为调薪人员档案boid
            Map<Long, Date> maxDisableDate = adjFileApplicationService.getMaxBsedOfRecordForDecType(fileBoidToItemIdMap.keySet());
            logger.info("maxDisableDate is{}", JSON.toJSONString(maxDisableDate));
            for (int i = 0; i < dataRow.size(); i++) {
                Map<Integer, String> row = dataRow.get(i);
                Integer rowNumIndex = getOriExelRowNumber(row);
                if (handler.getLogCache().containsKey(rowNumIndex)) {
                    continue;
                }
                DynamicObject fileObj = adjFileDataMap.get(row.get(adjFileIndex)).get(0);
                DynamicObject itemObj = itemDataMap.get(row.get(itemIndex)).get(0);
                DynamicObject entryRowObject = getEntryRowObject(fileObj, itemObj, itemEntryDataOfPage);
                Date entBsed = getDateFromExcelOrPage(row,salBsedIndex,entryRowObject,"salbsed",billEffectiveDate);
                Date entBsled = getDateFromExcelOrPage(row,salBsledIndex,entryRowObject,"salbsled",maxBsled);
                String empNum = row.get(empNumIndex);
                // A null start date here means the cell was blank or unparsable and neither a
                // saved entry nor the bill supplied a default.
                if (entBsed == null) {
                    handler.putRowError(rowNumIndex, String.format(Locale.ROOT, dateFormatMsg, empNum));
                    continue;
                }
                String formatEntBsed = SWCDateTimeUtils.format(entBsed, "yyyy-MM-dd");
                String formatEntBsled = SWCDateTimeUtils.format(entBsled, "yyyy-MM-dd");
                //校验生效日期不能大于失效日期
                if (entBsled.compareTo(entBsed) < 0) {
                    handler.putRowError(rowNumIndex, String.format(Locale.ROOT,ResManager.loadKDString("工号（%1$s）：定调薪生效日期（%2$s）不能大于失效日期（%3$s）。", "DecAdjApprBaseValidator_15", "swc-hcdm-opplugin", new Object[0]),empNum,formatEntBsed,formatEntBsled));
                }
                if (fileObj == null || itemObj == null) {
                    continue;
                }
                // A row with no entry in the batch result, or whose result has a version, passes
                // this check.
                if (!adjfileMatchResultMap.isEmpty()) {
                    String unionId = DecAdjApprCreateGridHelper.combineStrings(fileObj.getString("boid"), itemObj.getString("id"),SWCDateTimeUtils.format(entBsed, "yyyy-MM-dd"),SWCDateTimeUtils.format(entBsled, "yyyy-MM-dd"));
                    AdjfileMatchResult adjfileMatchResult = adjfileMatchResultMap.get(unionId);
                    if (null != adjfileMatchResult && null == adjfileMatchResult.getAdjfileVersion()) {
                        handler.putRowError(rowNumIndex, adjfileMatchResult.getAdjfileNotFoundErrorEnum().getLocaleName().loadKDString());
                        continue;
                    }
                }
                //校验上一次定调薪生效日期与本次生效日期
                if (!maxDisableDate.isEmpty() && null != maxDisableDate.get(fileObj.getLong("boid"))) {
                    Date disableDate = maxDisableDate.get(fileObj.getLong("boid"));
                    String ex = "empNumber is:{},excelEffectDate is:{}, adjfile disableDate is:{}";
                    logger.info(ex, empNum, SWCDateTimeUtils.format(entBsed, "yyyy-MM-dd"), SWCDateTimeUtils.format(disableDate, "yyyy-MM-dd"));
                    // after is strict, so a start date equal to the latest recorded date is
                    // rejected, as is any earlier one.
                    if (!entBsed.after(disableDate)) {
                        String bsedStr = HRInteDateTimeUtil.formatDate("hcdm_salaryadjrecord", "bsed", entBsed);
                        String disableDateStr = HRInteDateTimeUtil.formatDate("hcdm_salaryadjrecord", "bsed", disableDate);
                        handler.putRowError(rowNumIndex, String.format(Locale.ROOT, decAfterNearestDate, empNum, bsedStr, disableDateStr));
                    }
                }
            }
        } else if (AdjAttributionType.ADJATTRTYPE.getCode().equals(salaryadjrsnType)) {
            //返回值外层key为调薪人员档案boid，内层key为定调薪项目id
            Map<Long, Map<Long, Date>> maxBsedOfFileForAdjBill = adjFileApplicationService.getMaxBsedOfRecordForAdjType(fileBoidToItemIdMap);
            logger.info("maxBsedOfFileForAdjBill is{}", JSON.toJSONString(maxBsedOfFileForAdjBill));
            for (int i = 0; i < dataRow.size(); i++) {
                Map<Integer, String> row = dataRow.get(i);
                Integer rowNumIndex = getOriExelRowNumber(row);
                if (handler.getLogCache().containsKey(rowNumIndex)) {
                    continue;
                }
                DynamicObject fileObj = adjFileDataMap.get(row.get(adjFileIndex)).get(0);
                DynamicObject itemObj = itemDataMap.get(row.get(itemIndex)).get(0);
                DynamicObject entryRowObject = getEntryRowObject(fileObj, itemObj, itemEntryDataOfPage);
                Date excelEffectDate = getDateFromExcelOrPage(row,salBsedIndex,entryRowObject,"salbsed",billEffectiveDate);
                Date entBsled = getDateFromExcelOrPage(row,salBsledIndex,entryRowObject,"salbsled",maxBsled);
                String empNum = row.get(empNumIndex);
                if (excelEffectDate == null) {
                    handler.putRowError(rowNumIndex, String.format(Locale.ROOT, dateFormatMsg, empNum));
                    continue;
                }
                Long itemId = itemObj.getLong("id");
                String formatEntBsed = SWCDateTimeUtils.format(excelEffectDate, "yyyy-MM-dd");
                String formatEntBsled = SWCDateTimeUtils.format(entBsled, "yyyy-MM-dd");
                //校验生效日期不能大于失效日期
                if (entBsled.compareTo(excelEffectDate) < 0) {
                    String bsedErr = ResManager.loadKDString("工号（%1$s）：定调薪生效日期（%2$s）不能大于失效日期（%3$s）。", "DecAdjApprBaseValidator_15", "swc-hcdm-opplugin", new Object[0]);
                    handler.putRowError(rowNumIndex, String.format(Locale.ROOT, bsedErr, empNum, formatEntBsed, formatEntBsled));
                    continue;
                }
                //校验是否匹配到有效的定调薪档案版本
                if (!adjfileMatchResultMap.isEmpty()) {
                    String unionId = DecAdjApprCreateGridHelper.combineStrings(fileObj.getString("boid"), itemObj.getString("id"),SWCDateTimeUtils.format(excelEffectDate, "yyyy-MM-dd"),SWCDateTimeUtils.format(entBsled, "yyyy-MM-dd"));
                    AdjfileMatchResult adjfileMatchResult = adjfileMatchResultMap.get(unionId);
                    if (null != adjfileMatchResult && null == adjfileMatchResult.getAdjfileVersion()) {
                        handler.putRowError(rowNumIndex, adjfileMatchResult.getAdjfileNotFoundErrorEnum().getLocaleName().loadKDString());
                        continue;
                    }
                }
                //验证上一次生效日期早于本次excel生效日期
                if (!MapUtils.isEmpty(maxBsedOfFileForAdjBill)) {
                    Map<Long, Date> itemToDateMap = maxBsedOfFileForAdjBill.get(fileObj.getLong("boid"));
                    // Rows whose file or item has no recorded date are not limited by history.
                    if (!MapUtils.isEmpty(itemToDateMap) && !ObjectUtils.isEmpty(itemToDateMap.get(itemId))) {
                        Date disableDate = itemToDateMap.get(itemId);
                        // Same strict rule as the fixed-salary branch: equal dates fail.
                        if (!excelEffectDate.after(disableDate)) {
                            handler.putRowError(rowNumIndex, String.format(Locale.ROOT, adjAfterNearestDate,empNum, formatEntBsed,
                                    HRInteDateTimeUtil.formatDate("hcdm_salaryadjrecord", "bsed", disableDate)));
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the entry already saved on this bill for the row's file id and item id. Returns null
     * when either object is null or nothing was saved for that pair.
     */
    private static DynamicObject getEntryRowObject(DynamicObject fileObj, DynamicObject itemObj, Map<Long, Map<Long, DynamicObject>> itemEntryDataOfPage) {
        if (fileObj == null || itemObj == null){
            return null;
        }
        long fileId = fileObj.getLong("id");
        long itemId = itemObj.getLong("id");
        Map<Long, DynamicObject> itemEntryData = itemEntryDataOfPage.get(fileId);
        if (itemEntryData!=null){
            DynamicObject itemEntryObj = itemEntryData.get(itemId);
            if (itemEntryObj!=null){
                return itemEntryObj;
            }
        }
        return null;
    }

    /**
     * Chooses a date for one row. With no such column in the sheet, the saved entry's date is
     * used, else the default. With the column present, a non-blank cell is parsed as yyyy-MM-dd,
     * and a cell that fails to parse yields the default rather than the saved date. A blank cell
     * falls back to the saved date, then the default. Example: column present, cell blank, saved
     * start date present, so the saved date is returned.
     */
    private static Date getDateFromExcelOrPage(Map<Integer, String> row, Integer entDateIndex, DynamicObject entryRowObject, String entDatePropName, Date defaultDate) {
        if (entDateIndex == null) {
            if (entryRowObject!=null && entryRowObject.getDate(entDatePropName) != null){
                return entryRowObject.getDate(entDatePropName);
            }
        } else {
            String dateExcel = row.get(entDateIndex);
            if (StringUtils.isNotBlank(dateExcel)) {
                try {
                    return SWCDateTimeUtils.parseDate(dateExcel, "yyyy-MM-dd");
                } catch (ParseException e) {
                    return defaultDate;
                }
            }else if (entryRowObject!=null && entryRowObject.getDate(entDatePropName) != null){
                return entryRowObject.getDate(entDatePropName);
            }
        }
        return defaultDate;
    }

    /**
     * Checks that each row's item belongs to the salary structure of its file. Rows are grouped by
     * structure id and the structures are loaded once. For each row, the first loaded item object
     * with the same display value whose id is in the structure's items is chosen. That object
     * replaces the shared list for the display value with a single-element list, so later lookups
     * by that value see only it. Returns list index to structure name for matched rows, which
     * stdTableValidate uses in its messages.
     */
    private static Map<Integer, String> itemValidate(Map<String, Integer> colKeyIndexMap, List<Map<Integer, String>> dataRow, Map<String, Map<String, List<DynamicObject>>> baseDataMap, ProgressHandler handler) {
        Map<Integer, String> indexToStructNameMap = Maps.newHashMapWithExpectedSize(dataRow.size());
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get(buildKey("adjfile"));
        Map<String, List<DynamicObject>> itemDataMap = baseDataMap.get(buildKey("standarditem"));
        String itemNotBelongToStructMsg = ResManager.loadKDString("工号%1$s：定调薪项目不属于该人员档案(%2$s)【%3$s薪酬结构】中的定调薪项目，请调整。", "AdjBillEntryBizHelper_33", "swc-hcdm-formplugin", new Object[0]);
        // 调薪档案对应的薪酬结构
        HashMap<Long, Map<Integer, List<DynamicObject>>> structToItemMap = Maps.newHashMapWithExpectedSize(dataRow.size());
        // 存在所有的薪资结构id
        Set<Long> structIds = new HashSet<>(dataRow.size());
        // 调薪档案 项目列
        Integer adjFileIndex = colKeyIndexMap.get(buildKey("adjfile"));
        Integer standardItemIndex = colKeyIndexMap.get(buildKey("standarditem"));
        // 工号
        Integer empNumberIndex = colKeyIndexMap.get(buildKey("number"));
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer, String> row = dataRow.get(i);
            Integer rowNumber = getOriExelRowNumber(row);
            if (handler.getLogCache().containsKey(rowNumber)) {
                continue;
            }
            String adjFileNumber = row.get(adjFileIndex);
            String standardItem = row.get(standardItemIndex);
            // 通过档案所属薪酬结构分组记录行对应的项目
            DynamicObject fileObj = adjFileDataMap.get(adjFileNumber).get(0);
            Long salaystructureId = fileObj.getLong("salaystructure.id");
            structIds.add(salaystructureId);
            HashMap<Integer, List<DynamicObject>> subMap = (HashMap)structToItemMap.computeIfAbsent(salaystructureId, key -> Maps.newHashMapWithExpectedSize(8));
            subMap.put(i, itemDataMap.get(standardItem));
        }
        if (CollectionUtils.isNotEmpty(structIds)) {
            DynamicObject[] structObjs = AdjBillEntryImpHelper.getSalayStructure(structIds);
            // 结构id对应的定调薪项目id
            Map<Long, Set<Long>> structIdToItemIdMap = Arrays.stream(structObjs).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> (Set) dy.getDynamicObjectCollection("entryentity").stream().map(obj -> {
                return obj.getLong("standarditem.id");
            }).collect(Collectors.toSet())));
            Map<Long, String> strIdToNameMap = Arrays.stream(structObjs).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> {
                return dy.getString("name");
            }));
            // 结构-项目关系
            for (Entry<Long, Map<Integer, List<DynamicObject>>> entry : structToItemMap.entrySet()) {
                Long structId = (Long)entry.getKey();
                Map<Integer, List<DynamicObject>> subStMap = (Map)entry.getValue();
                Set<Long> itemSet = (Set<Long>) structIdToItemIdMap.get(structId);
                subStMap.forEach((key, val) -> { //匹配该档案所属结构上具有的项目，替换dataRow中原本的项目对象，后续校验代替
                    DynamicObject matchItem = val.stream().filter(obj -> {
                        return itemSet.contains(obj.getLong("id"));
                    }).findFirst().orElse((DynamicObject) null);
                    Map<Integer, String> row1 = (Map)dataRow.get(key);
                    if (matchItem != null) {
                        // Writes into the item map shared through baseDataMap. All later steps,
                        // and convertData, take get(0) from this single-element list.
                        itemDataMap.put(row1.get(standardItemIndex), Collections.singletonList(matchItem));
                        indexToStructNameMap.put(key, strIdToNameMap.get(structId));
                    } else { // 定调薪项目不属于该人员档案*薪酬结构中的定调薪项目，请调整，记录错误信息
                        String structName = (String) strIdToNameMap.get(structId);
                        String empNumber = row1.get(empNumberIndex);
                        String adjfileNumber = row1.get(adjFileIndex);
                        // Errors are keyed by the spreadsheet row number read from the row, not by
                        // the list index used as the map key.
                        handler.putRowError(getOriExelRowNumber(row1), String.format(Locale.ROOT, itemNotBelongToStructMsg, empNumber, adjfileNumber, structName));
                    }
                });
            }
        }
        return indexToStructNameMap;
    }

    /**
     * 数据转换
     */
    public static List<DynamicObject> convertData(AdjBillEntryImpConfig conf, List<Map<Integer, String>> dataRows,
        DataEntityPropertyCollection propertyCollection) {
        // Builds adjustment-person objects from the rows that passed validation and returns them.
        // Returns null when there are no rows, when the parameter map has no bill id, or when
        // every row already has an error. It depends on the base data, match results and grade and
        // rank ids that validateBizData stored in the config.
        List<DynamicObject> newAdjPersonList = null;
        if (CollectionUtils.isEmpty(dataRows)) {
            return null;
        }
        Map<Integer, String> colIdMap = conf.getDataHead().get(0);
        Map<String, Integer> colKeyIndexMap = new LinkedHashMap<>();
        // Inverts header entry 0 into field key to column index. If two columns carry the same
        // key, the later column wins.
        colIdMap.forEach((key, value) -> colKeyIndexMap.put(value, key));
        Object billid = conf.getParam().get("billid");
        long beginTime = System.currentTimeMillis();
        // 按照调薪人员档案的分组(同一份调薪档案可能有多个定调薪项目)
        Map<String, List<Map<Integer, String>>> personGroups = groupByAdjFileNumber(dataRows, colKeyIndexMap, conf.getHandler());
        if (ObjectUtils.isNotEmpty(billid) && MapUtils.isNotEmpty(personGroups)) {
            Long billId = Long.parseLong((String)billid);
            logger.info("convertData adjapprbill id is:{}", billId);
            Map<String, List<DynamicObject>> adjPersonDB = new HashMap<>(16);
            // Groups the persons already on the bill by file number. Rows for a file already on
            // the bill then add to or update that person's entries instead of creating a second
            // person.
            DynamicObject[] adjPersons = AdjBillEntryImpHelper.queryAdjPersonByBillId(billId);
            if (ArrayUtils.isNotEmpty(adjPersons)) {
                adjPersonDB = Arrays.stream(adjPersons).collect(Collectors.groupingBy(obj -> {
                    return obj.getString("adjfile.number");
                }));
            }
            newAdjPersonList = geneAdjPersonAndEntryObj(billId, conf, personGroups, adjPersonDB, propertyCollection);
        }
        logger.info("AdjBillEntryBizHelper.convertData geneAdjPersonAndEntryObj use time:{}",
            System.currentTimeMillis() - beginTime);
        return newAdjPersonList;
    }

    /**
     * 封装人员及以下分录数据
     */
    private static List<DynamicObject> geneAdjPersonAndEntryObj(Long billId, AdjBillEntryImpConfig conf,
        Map<String, List<Map<Integer, String>>> personGroups, Map<String, List<DynamicObject>> adjPersonDB,
        DataEntityPropertyCollection propertyCollection) {
        // Loads supporting data in bulk for every loaded file, then handles each file group. It
        // reuses the person already on the bill when there is one; otherwise it creates a new
        // person with a pre-generated id and fills it from the file. Finally it adds or updates
        // one entry per row. Returns every person handled, new or existing, in group iteration
        // order.
        Map<String, Map<String, List<DynamicObject>>> baseDataMap = conf.getBaseDataMap();
        Map<Integer, String> colIdMap = conf.getDataHead().get(0);
        Map<String, Integer> colKeyIndexMap = new LinkedHashMap<>();
        colIdMap.forEach((key1, value) -> colKeyIndexMap.put(value, key1));
        String keyAdjFile = buildKey("adjfile");
        Map<String, List<DynamicObject>> baseAdjFileMap = baseDataMap.get(keyAdjFile);
        // Covers all loaded file objects, including those importAdjfileValidate registered for
        // filled-in numbers, not only those of valid rows.
        List<DynamicObject> allFileList = new ArrayList<>(baseAdjFileMap.size());
        baseAdjFileMap.values().stream().forEach(obj -> {
            allFileList.addAll(obj);
        });
        long startTime = System.currentTimeMillis();
        // 定调薪档案上的四类人员信息
        Map<Long, Map<Long, Object>> contrastPropValueMap =
            getContrastPropValueMap(allFileList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList()));
        logger.info("contrastPropValueMap:{}", JSON.toJSONString(contrastPropValueMap));
        logger.info("getContrastPropValueMap use time:{}", System.currentTimeMillis() - startTime);

        Set<Long> employeeIds = new HashSet<>(baseAdjFileMap.size());
        Set<Long> personSetIds = new HashSet<>(baseAdjFileMap.size());
        allFileList.forEach(obj -> {
            employeeIds.add(obj.getLong("employee.id"));
            personSetIds.add(obj.getLong("person.id"));
        });

        startTime = System.currentTimeMillis();
        // Contract and permanent work places are keyed by employee id, and entry and regular dates
        // by person id, matching how initAdjPerson looks them up.
        Map<Long, DynamicObject> contrWorkLocMap = DecAdjApprGridHelper.getContractWorkPlace(new ArrayList<>(employeeIds));
        // 常驻工作地
        Map<Long, DynamicObject> baseLocationcMap = DecAdjApprGridHelper.getPermanentWorkPlace(new ArrayList<>(employeeIds));
        startTime = System.currentTimeMillis();

        Map<Long, DynamicObject> entryDateMap = DecAdjApprGridHelper.getEntryDate(personSetIds);
        logger.info("entryDateMap size is:{}", entryDateMap.size());
        logger.info("DecAdjApprGridHelper.getEntryDate use time:{}", System.currentTimeMillis() - startTime);

        startTime = System.currentTimeMillis();
        Map<Long, DynamicObject> realregulardateMap = DecAdjApprGridHelper.getRealRegularDate(personSetIds);
        logger.info("realregulardateMap size is:{}", realregulardateMap.size());
        logger.info("DecAdjApprGridHelper.getRealRegularDate use time:{}", System.currentTimeMillis() - startTime);

        startTime = System.currentTimeMillis();
        // 得到标准表、系数表的source vid
        Map<String, Set<Long>> stdSourceVids = AdjBillEntryImpHelper.getStdSourceVids(conf.getStdTableMatchResult());
        logger.info("AdjBillEntryImpHelper.getStdSourceVids use time:{}", System.currentTimeMillis() - startTime);

        startTime = System.currentTimeMillis();
        Map<Long, DynamicObject> stdTableDynMap = conf.getStdTableDynMap();
        logger.info("AdjBillEntryImpHelper.getStdTableInfo use time:{}", System.currentTimeMillis() - startTime);

        startTime = System.currentTimeMillis();
        Map<Long, DynamicObject> coefficientMap =
            AdjBillEntryImpHelper.getCoefficientInfo(stdSourceVids.get("coefficientVid"));
        logger.info("AdjBillEntryImpHelper.getCoefficientInfo use time:{}", System.currentTimeMillis() - startTime);

        List<DynamicObject> savePersonList = new ArrayList<>(personGroups.size());
        int newAdjPersonIds = 0;
        startTime = System.currentTimeMillis();
        // One id per group is generated up front. newAdjPersonIds advances only when a person is
        // created, so it never passes the array length.
        long[] personIds = ORM.create().genLongIds("hcdm_adjapprperson", personGroups.size());
        logger.info("ORM.create().genLongIds() use time is:{}", System.currentTimeMillis() - startTime);
        long beginTime = System.currentTimeMillis();
        logger.info("geneAdjPersonAndEntryObj personGroups size is:{}", personGroups.size());
        for (Entry<String, List<Map<Integer, String>>> personGroup : personGroups.entrySet()) {
            String key = (String)personGroup.getKey();
            logger.info("geneAdjPersonAndEntryObj for key is:{}", JSON.toJSONString(key));
            List<Map<Integer, String>> dataRows = (List)personGroup.getValue();
            // A null first object sends the group's rows to the error log and skips them. The
            // lookup itself expects a list for every group key, which the earlier file checks
            // ensure.
            DynamicObject baseAdjFile = baseAdjFileMap.get(key).get(0);
            if (ObjectUtils.isEmpty(baseAdjFile)) {
                writeErrorLog(conf.getHandler(), dataRows);
                continue;
            }
            DynamicObject adjPersonObj = null;
            if (MapUtils.isNotEmpty(adjPersonDB)) {
                List<DynamicObject> dbPersons = adjPersonDB.get(key);
                if (CollectionUtils.isNotEmpty(dbPersons)) {
                    adjPersonObj = dbPersons.get(0);
                }
            }
            // Only new persons are initialized from the file; an existing person keeps its header
            // fields and only receives entries.
            if (adjPersonObj == null) {
                adjPersonObj = adjPersonService.generateEmptyDynamicObject();
                adjPersonObj.set("id", personIds[newAdjPersonIds++]);
                adjPersonObj.set("adjapprbill", billId); //先创建人员档案，再创建分录
                Map<Long, Object> conPropValMap = contrastPropValueMap.get(baseAdjFile.getLong("id"));
                startTime = System.currentTimeMillis();
                initAdjPerson(adjPersonObj, baseAdjFile, conPropValMap, contrWorkLocMap, baseLocationcMap, entryDateMap,
                    realregulardateMap);
                logger.info("initAdjPerson use time:{}", System.currentTimeMillis() - startTime);
            }
            startTime = System.currentTimeMillis();
            assembleAdjPersonEntry(adjPersonObj, conf, dataRows, baseDataMap, colKeyIndexMap, stdTableDynMap,
                coefficientMap, propertyCollection);
            logger.info("assembleAdjPersonEntry use time:{}", System.currentTimeMillis() - startTime);
            savePersonList.add(adjPersonObj);
        }
        logger.info("geneAdjPersonAndEntryObj for use time:{}", System.currentTimeMillis() - beginTime);
        return savePersonList;
    }

    /**
     * Fills a new person's header from its file: status flags, file reference and version id,
     * employee, person, departments, organizations, structure and salary system. It then adds
     * optional work places and dates from the bulk lookups, and finally the contrast-configured
     * person fields. A lookup that returns nothing leaves its field as generated.
     */
    private static void initAdjPerson(DynamicObject personObj, DynamicObject adjFile, Map<Long, Object> conPropValMap, Map<Long, DynamicObject> contrWorkLocMap, Map<Long, DynamicObject> baseLocationcMap, Map<Long, DynamicObject> entryDateMap, Map<Long, DynamicObject> realregulardateMap) {
        //提交状态,新增完成就是未提交
        personObj.set("confirmstatus", "0");
        // 返回状态,0为未返回
        personObj.set("synstatus", "0");
        personObj.set("adjfile", adjFile);
        // Stores the file's source version id alongside the file reference.
        personObj.set("adjfilevid", adjFile.getLong("sourcevid"));
        personObj.set("employee", adjFile.get("employee"));
        personObj.set("number", adjFile.get("employee.empnumber"));
        personObj.set("person", adjFile.get("person"));
        personObj.set("name", adjFile.get("person.name"));
        personObj.set("depemp", adjFile.get("depemp"));
        personObj.set("empgroup", adjFile.get("empgroup"));
        personObj.set("depcytype", adjFile.get("depcytype"));
        personObj.set("company", adjFile.get("empposorgrel.company"));
        personObj.set("adminorg", adjFile.get("empposorgrel.adminorg"));
        personObj.set("assoadminorg", adjFile.get("assoadminorg"));
        personObj.set("salarystructure", adjFile.get("salaystructure"));// 薪酬结构
        // Stores the salary system's source version id rather than the system object.
        personObj.set("stdscm", adjFile.get("stdscm.sourcevid"));
        Long personId = adjFile.getLong("person.id");
        Long employeeId = adjFile.getLong("employee.id");
        // 合同工作地
        DynamicObject contWorkPlace = contrWorkLocMap.get(employeeId);
        if (ObjectUtils.isNotEmpty(contWorkPlace)) {
            personObj.set("agreedlocation", contWorkPlace.get("agreedlocation"));
        }
        // 工作地
        DynamicObject baseLocationc = baseLocationcMap.get(employeeId);
        if (ObjectUtils.isNotEmpty(baseLocationc)) {
            personObj.set("baselocation", baseLocationc.get("location"));
        }
        // 集团入职日期
        if (MapUtils.isNotEmpty(entryDateMap) && ObjectUtils.isNotEmpty((entryDateMap.get(personId)))) {
            DynamicObject dyObj = entryDateMap.get(personId);
            // A record that is found but has no start date stores a single space instead of a
            // date; the regular date below is handled the same way.
            personObj.set("entrydate", dyObj.getDate("startdate") == null ? " " : dyObj.getDate("startdate"));
        }
        if (MapUtils.isNotEmpty(realregulardateMap) && ObjectUtils.isNotEmpty((realregulardateMap.get(personId)))) {
            DynamicObject dyObj = realregulardateMap.get(personId);
            personObj.set("realregulardate",
                    dyObj.getDate("realregulardate") == null ? " " : dyObj.getDate("realregulardate"));
        }
        assembleFourPersonInfo(personObj, conPropValMap);
    }

    /**
     * Copies each field listed in personProperty from the contrast values onto the person, casting
     * by the field's property type. A single base-data field takes a Long id and a date field
     * takes a Date. Among multi-select fields, only schooltype is copied, as a list of ids. A null
     * value leaves the field untouched.
     */
    private static void assembleFourPersonInfo(DynamicObject personObj, Map<Long, Object> conPropValMap) {
        String[] allPersonField = personProperty.split("[,]");
        for (String colName : allPersonField) {
            // 按属性类型取对比设置对应的值：基础资料、日期、多选基础资料
            DynamicProperty property = adjPersonEntity.getProperty(colName);
            // The configuration id for this field is the key into the per-file value map; a field
            // with no configuration looks up a null key.
            Long contrastCfgSetId = comparaConCfg.get(colName);
            if (property instanceof BasedataProp) {
                // 基础资料
                Long obj = (Long)conPropValMap.get(contrastCfgSetId);
                if (obj != null) {
                    personObj.set(colName, obj);
                }
            } else if (property instanceof DateProp) {
                // 日期
                Date obj = (Date)conPropValMap.get(contrastCfgSetId);
                if (obj != null) {
                    personObj.set(colName, obj);
                }
            } else if (property instanceof MulBasedataProp) {
                // 多选
                List<Long> mulBaseBataIdList = (List<Long>)conPropValMap.get(contrastCfgSetId);
                if (!CollectionUtils.isEmpty(mulBaseBataIdList) && colName.equals("schooltype")) {
                    DynamicObjectCollection multiBaseDataDyColl = personObj.getDynamicObjectCollection("schooltype");
                    for (Long multiBaseData : mulBaseBataIdList) {
                        // Each id becomes a new row in the multi-select collection with
                        // fbasedataid set, appended after any rows already there.
                        DynamicObject newMultiBaseData = new DynamicObject(multiBaseDataDyColl.getDynamicObjectType());
                        newMultiBaseData.set("fbasedataid", multiBaseData);
                        multiBaseDataDyColl.add(newMultiBaseData);
                        logger.info("schooltype id:{}", multiBaseData);
                    }
                    personObj.set("schooltype", multiBaseDataDyColl);
                }
            }
        }
    }

    /**
     * Adds or updates one entry per spreadsheet row on the person, reusing an existing entry with
     * the same item or creating one with a pre-generated id. The standard table and coefficient
     * table come from the match result for the person's file and the row's item; the cached object
     * is used when present, otherwise the bare id. Range data are stored as JSON, then cell values
     * are applied, the end date is defaulted and the frequency is taken from the table. Every
     * row's file and item must have a match result, which stdTableValidate produced for accepted
     * rows.
     */
    private static void assembleAdjPersonEntry(DynamicObject personObj, AdjBillEntryImpConfig conf,
        List<Map<Integer, String>> dataRows, Map<String, Map<String, List<DynamicObject>>> baseDataMap,
        Map<String, Integer> colKeyIndexMap, Map<Long, DynamicObject> stdTableDynMap,
        Map<Long, DynamicObject> coefficientMap, DataEntityPropertyCollection propertyCollection) {
        String salaryadjrsnType = (String)conf.getParam().get("salaryadjrsnType");
        DynamicObjectCollection personEntryCollect = personObj.getDynamicObjectCollection("entryentity");
        Integer standardItemIndex = colKeyIndexMap.get(buildKey("standarditem"));
        Map<String, List<DynamicObject>> itemDataMap = baseDataMap.get(buildKey("standarditem"));
        Map<Long, SalaryStdMatchResultNew> matchMap = (Map)conf.getStdTableMatchResult().get(personObj.getLong("adjfile.id"));
        int entryNewIds = 0;
        long startTime = System.currentTimeMillis();
        // Ids for all rows are drawn at once; entryNewIds advances only for newly created entries.
        long[] entryIds = ID.genLongIds(dataRows.size());
        logger.info(" ID.genLongIds(dataRows.size()) entry use time:{}", System.currentTimeMillis() - startTime);
        long beginTime = System.currentTimeMillis();
        Date maxBsled = SWCDateTimeUtils.getMaxBsled();
        for (Map<Integer, String> row : dataRows) {
            String standardItem = row.get(standardItemIndex);
            DynamicObject excelItem = itemDataMap.get(standardItem).get(0);
            // Matching by item id means two rows with the same file and item would update one
            // entry. repeatDataValidate rejects rows with the same file number and item text
            // before conversion.
            DynamicObject entryObj = getMatchItem(excelItem, personEntryCollect);
            if (entryObj == null) {
                entryObj = adjPersonService.generateEmptyEntryDynamicObject("entryentity");
                entryObj.set("standarditem", excelItem);
                entryObj.set("id", entryIds[entryNewIds++]);
                personEntryCollect.add(entryObj);
            }
            // Records which spreadsheet row produced each entry id, for both reused and new
            // entries.
            conf.getEntryPkValueToExcelRowIndex().put(entryObj.getLong("id"), getOriExelRowNumber(row));
            SalaryStdMatchResultNew ssmr = (SalaryStdMatchResultNew)matchMap.get(excelItem.getLong("id"));
            Long stdTableVid = ssmr.getStdTableVid();
            Long coefficientVid = ssmr.getCoefficientVid();
            // A vid of zero is treated as no table.
            if (stdTableVid != null && !stdTableVid.equals(0L)) {
                entryObj.set("salarystd", stdTableVid);
                if (MapUtils.isNotEmpty(stdTableDynMap) && ObjectUtils.isNotEmpty(stdTableDynMap.get(stdTableVid))) {
                    entryObj.set("salarystd", stdTableDynMap.get(stdTableVid));
                }
            }
            // 系数表
            if (coefficientVid != null && !coefficientVid.equals(0L)) {
                entryObj.set("coefficient", coefficientVid);
                if (MapUtils.isNotEmpty(coefficientMap) && ObjectUtils.isNotEmpty(coefficientMap.get(coefficientVid))) {
                    entryObj.set("coefficient", coefficientMap.get(coefficientVid));
                }
            }

            Map<Long, List<Long>> rangeData = ssmr.getRangeData();
            if (MapUtils.isNotEmpty(rangeData)) {
                String jsonRangeData = JSON.toJSONString(rangeData);
                entryObj.set("salargrel", jsonRangeData);
                logger.info("salargrel rangeResultData is:{}", jsonRangeData);
            }
            startTime = System.currentTimeMillis();
            // Cell values are applied after the table references, so a sheet column mapped to the
            // same field overrides them.
            setEntryData(entryObj, conf, row, colKeyIndexMap, baseDataMap, propertyCollection);
            // An entry still without an end date after the cell values gets the maximum end date.
            if (entryObj.getDate("salbsled") == null) {
                entryObj.set("salbsled", maxBsled);
            }
            logger.info("setEntryData for use time:{}", System.currentTimeMillis() - startTime);
            // For the fixed-salary type, the table's frequency always overwrites the value from
            // the sheet. For the adjustment type, it only fills an empty frequency.
            if (AdjAttributionType.DECATTRTYPE.getCode().equals(salaryadjrsnType)) {
                if (MapUtils.isNotEmpty(stdTableDynMap) && ObjectUtils.isNotEmpty(stdTableDynMap.get(stdTableVid))) {
                    entryObj.set("frequency", stdTableDynMap.get(stdTableVid).get("frequency"));
                }
            } else if (AdjAttributionType.ADJATTRTYPE.getCode().equals(salaryadjrsnType) && ObjectUtils.isEmpty(entryObj.get("frequency")) && MapUtils.isNotEmpty(stdTableDynMap) && ObjectUtils.isNotEmpty(stdTableDynMap.get(stdTableVid))) {
                entryObj.set("frequency", stdTableDynMap.get(stdTableVid).get("frequency"));
            }
        }
        logger.info("assembleAdjPersonEntry for use time:{}", System.currentTimeMillis() - beginTime);
        personObj.set("entryentity", personEntryCollect);
    }

    /**
     * Applies a row's cell values to an entry. For each header key, the field name is the part
     * after the first underscore, so "dy_salbsed" sets salbsed; fields not on the entry are
     * ignored. Values are converted by the property found under the full key: base data become the
     * first loaded object, decimals are rounded to the property's scale, dates are parsed with the
     * property's format, and combo display names become stored values. Grade and rank cells are
     * replaced by the ids recorded for this spreadsheet row.
     */
    private static void setEntryData(DynamicObject entryObj, AdjBillEntryImpConfig conf, Map<Integer, String> row,
        Map<String, Integer> colKeyIndexMap, Map<String, Map<String, List<DynamicObject>>> baseDataMap,
        DataEntityPropertyCollection propertyCollection) {
        DataEntityPropertyCollection properties = entryObj.getDataEntityType().getProperties();
        // gradeRankMap is keyed by spreadsheet row number; it is null for rows where no grade was
        // checked.
        Map<String, Object> gradeRankMap = conf.getGradeRankMap().get(getOriExelRowNumber(row));
        for (Entry<String, Integer> entry : colKeyIndexMap.entrySet()) {
            String temKey = entry.getKey();
            Integer integer = entry.getValue();
            // split("_")[1] keeps only the second segment. A key with more underscores yields just
            // that segment, and a key with none throws.
            String col = temKey.split("_")[1];
            if (!ObjectUtils.isEmpty(integer) && properties.containsKey(col)) {
                Object value = row.get(integer);
                logger.info("addOrUpdateEntryData value:{}", value);
                DynamicProperty property = (DynamicProperty)propertyCollection.get(temKey);
                if (property != null && ObjectUtils.isNotEmpty(value)) {
                    if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                        Map<String, List<DynamicObject>> dataMap = baseDataMap.get(temKey);
                        if (MapUtils.isNotEmpty(dataMap) && ObjectUtils.isNotEmpty(dataMap.get(value))) {
                            // A value with no loaded object stays as the raw text.
                            value = dataMap.get(value).get(0);
                        }
                    }
                    if (property instanceof DecimalProp) {
                        // Text that is not a number throws here; for the two reason types,
                        // mustInputFieldValidate reports such cells before conversion. Example:
                        // scale 2 with half-up rounding turns "12.345" into "12.35".
                        BigDecimal tempValue = new BigDecimal((String)value);
                        DecimalProp tempDecimalProp = (DecimalProp)property;
                        int scale = tempDecimalProp.getScale();// 小数位
                        value = tempValue.setScale(scale, tempDecimalProp.getRoundingMode()).toPlainString();
                    }
                    if (property instanceof DateProp) {
                        SimpleDateFormat sdf = (SimpleDateFormat)((DateProp)property).getDateFormat();
                        // Sets the platform time zone on the format object returned by the
                        // property before parsing.
                        sdf.setTimeZone(KDDateUtils.getTimeZone());
                        try {
                            value = sdf.parse((String)value);
                        } catch (ParseException ex) {
                            logger.error("AdjBillEntryBizHelper.setEntryData cellVal is{},Exception:{}", value, ex.getMessage());
                        }
                    }
                    if (property instanceof ComboProp) {
                        Map<String, String> comboMap = getComboMap((ComboProp)property);
                        if (!SWCObjectUtils.isEmpty(comboMap)) {
                            // A display name with no matching item yields null, so the field is
                            // not set below.
                            value = comboMap.get(value);
                        }
                    }
                }
                if (gradeAndRank.contains(temKey)) {
                    if (MapUtils.isNotEmpty(gradeRankMap)) {
                        // The cast holds because grade and rank keys are excluded from base-data
                        // loading, so their values are never replaced by objects. Example: with
                        // recorded map {"G3": 1001}, the cell "G3" becomes 1001; any other text
                        // becomes null and is not set.
                        value = ObjectUtils.isNotEmpty(gradeRankMap.get((String)value)) ? gradeRankMap.get((String)value) : null;
                    } else {
                        value = null;
                    }
                }
                // Empty values do not overwrite an existing entry's field, with the one exception
                // below.
                if (ObjectUtils.isNotEmpty(value)) {
                    entryObj.set(col, value);
                }
                // amount is always written, so an empty amount cell clears the amount on a reused
                // entry.
                if (col.equals("amount")) {
                    entryObj.set(col, value);
                }
            }
        }
    }

    /**
     * Builds a map from combo display name in the current locale to stored value. When two items
     * share a name, the later one wins. Returns an empty map when there are no items.
     */
    private static Map<String, String> getComboMap(ComboProp property) {
        List<ValueMapItem> comboItems = property.getComboItems();
        Map<String, String> nameToValue = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(comboItems)) {
            nameToValue = comboItems.stream().collect(
                Collectors.toMap(key -> key.getName().getLocaleValue(), ValueMapItem::getValue, (o1, o2) -> o2));
        }
        return nameToValue;
    }

    /**
     * Returns the first entry whose item id equals the spreadsheet item's id, or null when the
     * collection is empty or nothing matches.
     */
    private static DynamicObject getMatchItem(DynamicObject excelItem, DynamicObjectCollection personEntryCollect) {
        if (ObjectUtils.isEmpty(personEntryCollect)) {
            return null;
        }
        return (DynamicObject)personEntryCollect.stream()
            .filter(obj -> obj.getLong("standarditem.id") == excelItem.getLong("id")).findFirst().orElse(null);
    }

    /**
     * Groups rows that have no errors by the text of their file-number cell. The HashMap does not
     * keep spreadsheet order between groups, but rows inside a group keep their order. A missing
     * cell groups under a null key.
     */
    public static Map<String, List<Map<Integer, String>>> groupByAdjFileNumber(List<Map<Integer, String>> dataRow,
        Map<String, Integer> colKeyIndexMap, ProgressHandler handler) {
        Integer adjFileIndex = colKeyIndexMap.get(buildKey("adjfile"));
        Map<String, List<Map<Integer, String>>> personGroups = new HashMap<>(dataRow.size());
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer, String> row = dataRow.get(i);
            Integer rowNumber = getOriExelRowNumber(row);
            if (handler.getLogCache().containsKey(rowNumber)) {
                continue;
            }
            String key = row.get(adjFileIndex);
            List<Map<Integer, String>> temList =
                personGroups.computeIfAbsent(key, val -> Lists.newArrayListWithExpectedSize(10));
            temList.add(row);
        }
        return personGroups;
    }

    /**
     * Loads, for each base-data column except grade and rank, the objects whose display property
     * matches any value used in that column. Single-value columns take each non-empty cell;
     * multi-select columns split cells on ";". The query adds the column's permission filter when
     * one is supplied, a current-version filter when the entity has that field, and a
     * business-type filter for standard items. Results are grouped by display value. A column with
     * no values gets an empty map, but a query that finds nothing leaves the column out, which
     * mustInputFieldValidate treats as a missing value.
     */
    private static Map<String, Map<String, List<DynamicObject>>> loadBaseDataWithPermission(Map<Integer, String> colKeyIndexMap, List<Map<Integer, String>> dataRow, DataEntityPropertyCollection propertyCollection, Map<String, IPermissionHandler> permissionHandlerMap) {
        Map<String, Map<String, List<DynamicObject>>> map = new HashMap<>();
        for (Entry<Integer, String> entry : colKeyIndexMap.entrySet()) {
            int colIndex = (int)entry.getKey();
            String propName = entry.getValue();
            DynamicProperty property = (DynamicProperty) propertyCollection.get(propName);
            // 各类基础资料单据体信息
            if (!gradeAndRank.contains(propName) && (property instanceof BasedataProp || property instanceof MulBasedataProp)) {
                String baseEntityId = "";
                // A holder object keeps the display property name behind an effectively final
                // reference, so the groupingBy lambda below can read the value assigned
                // afterwards.
                StringHolder displayProp = new StringHolder();
                Set<String> values = new HashSet<>();
                Set<String> refProperties = new HashSet<>();
                if (property instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp)property;
                    baseEntityId = basedataProp.getBaseEntityId();
                    displayProp.value = basedataProp.getDispProp().getName();
                    DataEntityPropertyCollection properties =
                        basedataProp.getDynamicComplexPropertyType().getProperties();
                    // All fields of the reference type are selected so later steps can read
                    // status, version, org and boid from these objects. Multi-select columns
                    // select only id and the display property.
                    for (IDataEntityProperty dataEntityProperty : properties) {
                        refProperties.add(dataEntityProperty.getName());
                    }
                    dataRow.stream().filter(stringMap -> StringUtils.isNotEmpty(stringMap.get(colIndex)))
                        .forEach(map1 -> values.add(map1.get(colIndex)));
                }
                if (property instanceof MulBasedataProp) {
                    MulBasedataProp basedataProp = (MulBasedataProp)property;
                    dataRow.stream().filter(map1 -> StringUtils.isNotEmpty(map1.get(colIndex))).forEach(
                        stringMap -> values.addAll(Arrays.asList(stringMap.get(colIndex).split(";"))));
                    baseEntityId = basedataProp.getBaseEntityId();
                    displayProp.value = basedataProp.getDisplayProp();
                }
                if (StringUtils.isEmpty(baseEntityId) || StringUtils.isEmpty(displayProp.value) || values.isEmpty()) {
                    map.put(propName, Maps.newHashMap());
                    continue;
                }
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                QFilter valueFilter = new QFilter(displayProp.value, "in", values);
                QFilter[] allFilter = {valueFilter};
                // 权限过滤。
                IPermissionHandler permissionHandler = permissionHandlerMap.get(propName);
                if (permissionHandler != null) {
                    QFilter[] permissionFilter = permissionHandler.getPermissionFilter();
                    // Permission filters are placed before the value filter in the combined array.
                    allFilter = (QFilter[])ArrayUtils.addAll(permissionFilter, allFilter);
                }
                // 剔除失效的数据。
                if (dataEntityType.getProperty("iscurrentversion") != null) {
                    allFilter = (QFilter[])ArrayUtils.addAll(allFilter,
                        new QFilter[] {new QFilter("iscurrentversion", "=", Boolean.TRUE)});
                }
                if (baseEntityId.equals("hsbs_standarditem")) {
                    allFilter = (QFilter[])ArrayUtils.addAll(allFilter,
                        new QFilter[] {new QFilter("biztype", "!=", "3")});
                }
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(baseEntityId);
                refProperties.add(displayProp.value);
                String refProperty = SWCListUtils.join(refProperties, ",");
                DynamicObject[] objects = serviceHelper.query("id," + refProperty, allFilter);
                // 保存基础资料数据。
                if (ArrayUtils.isNotEmpty(objects)) {
                    Map<String, List<DynamicObject>> groupObjs = Arrays.stream(objects)
                        .collect(Collectors.groupingBy(obj -> obj.getString(displayProp.value)));
                    // putIfAbsent keeps the first result if two columns carry the same key.
                    map.putIfAbsent(propName, groupObjs);
                }
            }
        }
        return map;
    }

    /**
     * Returns the key with "_name" appended when it occurs, by substring, in baseDataNameProp;
     * otherwise returns the key unchanged. Example: "dy_grade" becomes "dy_grade_name".
     */
    private static String getBaseDataProp(String propName) {
        if (baseDataNameProp.contains(propName)){
            return propName+"_name";
        }
        return propName;
    }

    /**
     * 必填字段及字段值校验
     * 定薪必填：dy_number(工号)、dy_standarditem（定调薪项目）
     * 调薪额外必填：dy_calctype(计算类型)
     */
    private static void mustInputFieldValidate(String mustCol, Map<Integer, String> colIdMap, Map<String, Integer> colKeyIndexMap, List<Map<Integer, String>> dataRow, Map<String, Map<String, List<DynamicObject>>> baseDataMap, ProgressHandler handler, DataEntityPropertyCollection propertyCollection, Map<Integer, String> colIdToNameMap) {
        //薪等薪档不在此处校验，在后续校验中校验
        String mustInputMsg = ResManager.loadKDString("必填项：", "AdjBillEntryBizHelper_10", "swc-hcdm-formplugin", new Object[0]);
        // Checks every header column of every row for required values, existence of base-data
        // values, decimal type and range, date format and range, combo values and text length.
        // Missing, not-found, non-numeric and out-of-range fields are gathered per row, and each
        // group is reported as one message joined with "、". Date and text-length problems are
        // reported per field as they are found. This pass runs first and does not skip any rows.
        String empNumber = ResManager.loadKDString("工号%s：", "AdjBillEntryBizHelper_300", "swc-hcdm-formplugin", new Object[0]);
        String emptyMsg = ResManager.loadKDString("未填写", "AdjBillEntryBizHelper_11", "swc-hcdm-formplugin", new Object[0]);
        String notExistOrErrorMsg = ResManager.loadKDString("不存在或者不符合字段筛选条件,请调整。", "AdjBillEntryBizHelper_13", "swc-hcdm-formplugin", new Object[0]);
        String dateFormatMsg = ResManager.loadKDString("%s格式填写有误,请填写正确的格式。", "AdjBillEntryBizHelper_59", "swc-hcdm-formplugin", new Object[0]);
        String notNumberMsg = ResManager.loadKDString("出现非数值型数据,请调整。", "AdjBillEntryBizHelper_14", "swc-hcdm-formplugin", new Object[0]);
        String maxLenthMsg = ResManager.loadKDString("字段“%1$s”输入长度超出限定范围[0,%2$s]。", "AdjBillEntryBizHelper_15", "swc-hcdm-formplugin", new Object[0]);
        String dateRangeMsg = ResManager.loadKDString("{%1$s}导入失败，解析后的日期{%2$s}不在可选日期{%3$s}~{%4$s}年范围之内。", "AdjBillEntryBizHelper_73", "swc-hcdm-formplugin", new Object[0]);
        ArrayList<String> mustInputFieldSet = Lists.newArrayList();
        ArrayList<String> valueExistFieldSet = Lists.newArrayList();
        ArrayList<String> illegalFieldSet = Lists.newArrayList();
        ArrayList<String> valueLength = Lists.newArrayList();// 数值范围校验不通过的字段
        // The employee-number column must be in the header, because unboxing a missing index
        // fails.
        int employeeIndex = colKeyIndexMap.get(buildKey("number")).intValue();
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer, String> row = dataRow.get(i);
            Integer rowNumber = getOriExelRowNumber(row);
            String empnum = row.get(employeeIndex);
            // The four lists are shared across rows, so they are cleared before each row.
            mustInputFieldSet.clear();
            valueExistFieldSet.clear();
            illegalFieldSet.clear();
            valueLength.clear();
            for (Entry<Integer, String> col : colIdMap.entrySet()) {
                String celKey = col.getValue();
                String cellVal = row.get(col.getKey());// 单元格值
                String fileName = AdjBillEntryImpHelper.removeAster(colIdToNameMap.get(col.getKey()));
                // Grade and rank are checked later, against the matched standard table.
                if (gradeAndRank.contains(celKey)) {
                    continue;
                }
                // 必填字段是否未填写
                if (mustCol.contains(celKey) && StringUtils.isBlank(cellVal)) {
                    mustInputFieldSet.add(fileName);
                    continue;
                }
                DynamicProperty property = (DynamicProperty)propertyCollection.get(celKey);
                if (StringUtils.isBlank(cellVal) || property == null) {
                    continue;
                }
                // Non-base-data fields go on to the type checks. A base-data value goes on only if
                // its column was loaded and the value was found; otherwise the field is listed as
                // not existing.
                if (!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp) || (baseDataMap.get(celKey) != null && baseDataMap.get(celKey).get(cellVal) != null)) {
                    // 金额和比例校验
                    if (property instanceof DecimalProp) {
                        DecimalProp decimalProp = (DecimalProp)property;
                        String dataScope = decimalProp.getDataScope();
                        int precision = decimalProp.getPrecision();
                        int scale = decimalProp.getScale();
                        DecimalConverter converter = new DecimalConverter(dataScope, precision, scale);
                        // 数据类型校验
                        if (StringUtils.isNotEmpty(cellVal) && !converter.checkType(cellVal).isSuccess()) {
                            illegalFieldSet.add(fileName);
                        } else if (StringUtils.isNotEmpty(cellVal) && !converter.checkVal(cellVal).isSuccess()) {
                            // 数据长度校验出现问题统一提示
                            valueLength.add(fileName + converter.checkVal(cellVal).getErrorList());
                        }
                    }
                    // 日期格式及范围校验
                    if (property instanceof DateProp) {
                        try {
                            DateProp dateProp = (DateProp)property;
                            DateFormat dateFormat = dateProp.getDateFormat();
                            Date curDate = (Date)dateFormat.parse(cellVal);
                            if (!SWCDateTimeUtils.isCover(curDate, dateFormat.parse("1900-01-01"),
                                dateFormat.parse("2999-12-31"))) {
                                handler.putRowError(rowNumber, String.format(Locale.ROOT, dateRangeMsg, fileName,
                                    SWCDateTimeUtils.format(curDate, "yyyy-MM-dd"), "1900", "2999"));
                            }
                        } catch (Exception ex) {
                            logger.error("AdjBillEntryBizHelper.mustInputFieldValidate cellVal is{},Exception:{}", cellVal,
                                ex.getMessage());
                            handler.putRowError(rowNumber, String.format(Locale.ROOT, empNumber, empnum)
                                + String.format(Locale.ROOT, dateFormatMsg, fileName));
                        }
                    }
                    // 枚举候选项值校验
                    if (property instanceof ComboProp) {
                        List<ValueMapItem> comboItems = ((ComboProp)property).getComboItems();
                        // For the calculation type, this call may also add a required field and
                        // clear cells in the row.
                        comboIsExist(celKey, cellVal, fileName, row, colKeyIndexMap, comboItems, mustInputFieldSet,
                            valueExistFieldSet, colIdToNameMap);
                    }
                    // 文本长度校验
                    if (property instanceof TextProp && StringUtils.isNotBlank(cellVal)) {
                        int maxLenth = ((TextProp)property).getMaxLenth();
                        if (cellVal.length() > maxLenth) {
                            handler.putRowError(rowNumber, String.format(Locale.ROOT, maxLenthMsg, fileName, maxLenth));
                        }
                    }
                } else {
                    valueExistFieldSet.add(fileName);
                }
            }
            if (!mustInputFieldSet.isEmpty()) {
                handler.putRowError(rowNumber,
                    mustInputMsg + mustInputFieldSet.stream().collect(Collectors.joining("、")) + emptyMsg);
            }
            if (!valueExistFieldSet.isEmpty()) {
                handler.putRowError(rowNumber,
                    valueExistFieldSet.stream().collect(Collectors.joining("、")) + notExistOrErrorMsg);
            }
            if (!illegalFieldSet.isEmpty()) {
                handler.putRowError(rowNumber, illegalFieldSet.stream().collect(Collectors.joining("、")) + notNumberMsg);
            }
            if (!valueLength.isEmpty()) {
                // Range failures carry their converter error lists and are reported with the same
                // non-numeric suffix.
                handler.putRowError(rowNumber, valueLength.stream().collect(Collectors.joining("、")) + notNumberMsg);
            }
        }
    }

    /**
     * Verifies that a combo cell's display name maps to a stored value, and lists the field as not
     * existing otherwise. For the calculation type, stored value "1" makes the actual range
     * required and clears the amount columns; "2" makes the actual amount required and clears the
     * range columns. Clearing writes null into the shared row map, so stdTableValidate and
     * setEntryData later see those cells as empty.
     */
    private static void comboIsExist(String celKey, String cellVal, String fileName, Map<Integer, String> row, Map<String, Integer> colKeyIndexMap, List<ValueMapItem> comboItems, ArrayList<String> mustInputFieldSet, ArrayList<String> valueExistFieldSet, Map<Integer, String> colIdToNameMap) {
        // 候选项名称到值的映射
        Map<String, String> nameToValue =
            comboItems.stream().collect(Collectors.toMap(key -> key.getName().getLocaleValue(), ValueMapItem::getValue, (o1, o2) -> {
                return o2;
            }));
        // 不存在
        if (StringUtils.isBlank((String)nameToValue.get(cellVal))) {
            valueExistFieldSet.add(fileName);
        } else if (celKey.equals("dy_calctype")) {
            // 计算类型根据不同的选择类型判断不同的列头
            String value = (String)nameToValue.get(cellVal);
            // 实际调幅必填，清空金额相关列
            if (StringUtils.isNotBlank(value) && value.equals("1")) {
                // Cells are read with literal keys here, while the column index used in the
                // message comes from buildKey.
                String excActualrange = row.get(colKeyIndexMap.get("dy_actualrange"));
                if (StringUtils.isBlank(excActualrange)) {
                    int actualrangeIndex = colKeyIndexMap.get(buildKey("actualrange")).intValue();
                    mustInputFieldSet.add(AdjBillEntryImpHelper.removeAster(colIdToNameMap.get(actualrangeIndex)));
                }
                row.put(colKeyIndexMap.get("dy_suggestminamount"), null);
                row.put(colKeyIndexMap.get("dy_suggestmaxamount"), null);
                row.put(colKeyIndexMap.get("dy_actualamount"), null);
            }
            // 实际调幅金额必填，清空调幅相关列
            if (StringUtils.isNotBlank(value) && value.equals("2")) {
                String excActualamount = row.get(colKeyIndexMap.get("dy_actualamount"));
                if (StringUtils.isBlank(excActualamount)) {
                    int actualamountIndex = colKeyIndexMap.get(buildKey("actualamount")).intValue();
                    mustInputFieldSet.add(AdjBillEntryImpHelper.removeAster(colIdToNameMap.get(actualamountIndex)));
                }
                row.put(colKeyIndexMap.get("dy_suggestminrange"), null);
                row.put(colKeyIndexMap.get("dy_suggestmaxrange"), null);
                row.put(colKeyIndexMap.get("dy_actualrange"), null);
            }
        }
    }

    /**
     * 业务逻辑校验，人员档案信息及档案的校验
     *
     * @param salaryadjrsnType 定调薪类型
     * @param colKeyIndexMap excel列头键值对
     * @param dataRow excel数据
     * @param baseDataMap  基础数据
     * @param handler 错误消息处理
     * @param orgId 所选组织
     * @param orgName 组织名称
     * @param adjFilePermFilter 档案权限过滤对象
     */
    public static void importAdjfileValidate(String salaryadjrsnType, Map<String, Integer> colKeyIndexMap, List<Map<Integer, String>> dataRow, Map<String, Map<String, List<DynamicObject>>> baseDataMap, ProgressHandler handler, Long orgId, String orgName, QFilter[] adjFilePermFilter) {
        // Checks each row's employee and file and settles which file the row uses. It loads
        // employees by number, then their files in the chosen organization with and without the
        // permission filter. A row needs an existing employee with a file, a permitted file, and a
        // current version with status "C". A given file number must be loaded with status "C";
        // with one such file it must be that file, and a blank cell gets it. With several, a
        // number is required and must be one of them. Then the organization must match, and
        // certValidate runs.
        String keyNumber = buildKey("number");
        int employeeIndex = colKeyIndexMap.get(keyNumber).intValue();
        String keyAdjFile = buildKey("adjfile");
        //调薪档案编号对应的档案
        Map<String, List<DynamicObject>> baseAdjFileMap = baseDataMap.get(keyAdjFile);
        Integer adjFileIndex = colKeyIndexMap.get(keyAdjFile);
        // 获取所有员工编码，记录员工编码和定调薪档案关系，要判断是否输入的档案是否和员工匹配
        Set<String> employeeNumbers = new HashSet<>();
        // Numbers are gathered from every non-empty cell, including rows that already failed the
        // mandatory checks.
        dataRow.stream().filter(data -> StringUtils.isNotEmpty(data.get(employeeIndex))).forEach(obj -> employeeNumbers.add(obj.get(employeeIndex)));
        // 查询系统所有的员工人员档案
        long startTime = System.currentTimeMillis();
        DynamicObject[] employeeDyns = AdjBillEntryImpHelper.getEmployeeByEmpnumber(employeeNumbers);
        logger.info("AdjBillEntryImpHelper.getEmployeeByEmpnumber use time:{}", System.currentTimeMillis() - startTime);
        Map<String, List<DynamicObject>> employeeMap =
            Arrays.stream(employeeDyns).collect(Collectors.groupingBy(obj -> obj.getString("empnumber")));
        Set<Long> employeeIds = Arrays.stream(employeeDyns).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // 查询所有的员工的定调薪档案 不受权限控制 此信息是否存在存在两个问题 1、员工没有调薪档案。2、调薪档案的org.id和传入的org不一致
        startTime = System.currentTimeMillis();
        DynamicObject[] adjFileLists = AdjBillEntryImpHelper.getAdjFileList(orgId, employeeIds, null);
        //<员工工号，对应员工的档案>
        Map<String, List<DynamicObject>> selectAdjFileMap =
            Arrays.stream(adjFileLists).collect(Collectors.groupingBy(adjFile -> adjFile.getString("employee.empnumber")));
        logger.info("AdjBillEntryImpHelper.getAdjFileList use time:{}", System.currentTimeMillis() - startTime);
        // 查询的员工的定调薪档案受权限控制
        startTime = System.currentTimeMillis();
        // Without a permission filter, the permitted list is the same array as the unfiltered one,
        // so the permission check below never fails.
        DynamicObject[] adjFileAuthorList = ArrayUtils.isNotEmpty(adjFilePermFilter)
            ? AdjBillEntryImpHelper.getAdjFileList(orgId, employeeIds, adjFilePermFilter) : adjFileLists;
        Map<String, List<DynamicObject>> selectAdjFileAuthorMap =
            Arrays.stream(adjFileAuthorList).collect(Collectors.groupingBy(adjFile -> adjFile.getString("employee.empnumber")));
        logger.info("AdjBillEntryImpHelper.getAdjFileList by Author use time:{}", System.currentTimeMillis() - startTime);
        // ------错误消息---------------------------------
        String noFilePermMsg = ResManager.loadKDString("无姓名%1$s：工号【%2$s】的操作权限。", "AdjBillEntryBizHelper_20", "swc-hcdm-formplugin", new Object[0]);
        String employeeNotExistMsg = ResManager.loadKDString("工号%s：该人员在系统中不存在，请调整。", "AdjBillEntryBizHelper_21", "swc-hcdm-formplugin", new Object[0]);
        String empNumNotIdentMsg = ResManager.loadKDString("工号%1$s：%2$s的定调薪档案编号填写不正确，请确认并调整。", "AdjBillEntryBizHelper_22", "swc-hcdm-formplugin", new Object[0]);
        String fileStatusErrorMsg = ResManager.loadKDString("工号%1$s：定调薪档案状态为%2$s，只有定调薪档案状态为已审核才能进行操作。", "AdjBillEntryBizHelper_23", "swc-hcdm-formplugin", new Object[0]);
        String fixMultiFileErrorMsg = ResManager.loadKDString("工号%1$s：%2$s在系统中存在多份定调薪档案，若需定薪，请填写档案编号。", "AdjBillEntryBizHelper_24", "swc-hcdm-formplugin", new Object[0]);
        String adjMultiFileErrorMsg = ResManager.loadKDString("工号%1$s：%2$s在系统中存在多份定调薪档案，若需调薪，请填写档案编号。", "AdjBillEntryBizHelper_49", "swc-hcdm-formplugin", new Object[0]);
        String orgNoEqualErrorMsg = ResManager.loadKDString("工号%1$s：该人员薪酬管理组织不属于%2$s薪酬管理组织,请确认并调整。", "AdjBillEntryBizHelper_61", "swc-hcdm-formplugin", new Object[0]);
        startTime = System.currentTimeMillis();
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer, String> row = dataRow.get(i);
            Integer rowNumber = getOriExelRowNumber(row);
            if (handler.getLogCache().containsKey(rowNumber)) {
                continue;
            }
            String employeeNumber = row.get(employeeIndex); //员工工号
            String adjFileNumber = row.get(adjFileIndex); //调薪档案编号
            logger.info("import adjFileNumber is: {},employeeNumber is: {}", adjFileNumber, employeeNumber);
            // 工号不存在
            List<DynamicObject> employeeInfo = employeeMap.get(employeeNumber);
            // 有权限的当前调薪档案
            List<DynamicObject> adjFileAuthorInfo = selectAdjFileAuthorMap.get(employeeNumber);
            // 无权限过滤的当前调薪档案
            List<DynamicObject> adjFileInfo = selectAdjFileMap.get(employeeNumber);
            // An employee with no file in the organization gets the same message as an unknown
            // employee.
            if (CollectionUtils.isEmpty(employeeInfo) || CollectionUtils.isEmpty(adjFileInfo)) {
                handler.putRowError(rowNumber, String.format(Locale.ROOT, employeeNotExistMsg, employeeNumber));
                continue;
            }
            // 无权限校验
            if (CollectionUtils.isNotEmpty(adjFileInfo) && CollectionUtils.isEmpty(adjFileAuthorInfo)) {
                String personName = adjFileInfo.get(0).getString("person.name");
                handler.putRowError(rowNumber, String.format(Locale.ROOT, noFilePermMsg, personName, employeeNumber));
                continue;
            }
            // 定调薪档案唯一校验
            String personName = employeeInfo.get(0).getString("person.name");//人名
            //已审核且是当前有效版本的 调薪档案编号
            Set<String> adjFileNumberList = adjFileAuthorInfo.stream()
                .filter(obj -> obj.getBoolean("iscurrentversion") && obj.getString("status").equals("C")).map(obj -> obj.getString("number")).collect(Collectors.toSet());
            logger.info("import employee has adjFileAuthorInfo is: {}", JSON.toJSONString(adjFileNumberList));
            DynamicObject curObj =
                adjFileAuthorInfo.stream()
                    .filter(obj -> obj.getBoolean("iscurrentversion") && obj.getString("status").equals("C")).findFirst().orElse(null);
            // 没有已审核且是当前版本的档案
            if (curObj == null) {
                handler.putRowError(rowNumber, String.format(Locale.ROOT, fileStatusErrorMsg, employeeNumber, // 工号
                    AdjFileStatusEnum.getDisplayNameByCode(adjFileAuthorInfo.get(0).getString("status"))));
                continue;
            }
            if (StringUtils.isNotEmpty(adjFileNumber)) {
                if (CollectionUtils.isEmpty(baseAdjFileMap.get(adjFileNumber))) {
                    // 档案编号：不存在或者不符合字段筛选条件,请调整。
                    handler.putRowError(rowNumber, ResManager.loadKDString("档案编号：不存在或者不符合字段筛选条件,请调整。","AdjBillEntryImpTask_5","swc-hcdm-formplugin", new Object[0]));
                    continue;
                }
                String status = baseAdjFileMap.get(adjFileNumber).get(0).getString("status");
                // The status is read from the object loaded for the given number by the
                // permission-filtered base-data query, not from the employee's own file list.
                if (!status.equals("C")) {
                    handler.putRowError(rowNumber, String.format(Locale.ROOT, fileStatusErrorMsg, employeeNumber, AdjFileStatusEnum.getDisplayNameByCode(status)));
                    continue;
                }
            }
            if (adjFileNumberList.size() == 1) {
                if (StringUtils.isNotEmpty(adjFileNumber) && !adjFileNumberList.contains(adjFileNumber)) {
                    handler.putRowError(rowNumber, String.format(Locale.ROOT, empNumNotIdentMsg, employeeNumber, personName));
                    continue;
                } else {
                    // 给exce.档案编号赋值(用于结构等校验)
                    String number = curObj.getString("number");
                    // Writes the chosen number back into the shared row and registers the object
                    // in the shared file map. Every later step, and convertData, then uses this
                    // file even when the cell was blank. Example: an employee with one approved
                    // current file F1 and a blank cell ends up with F1 in the cell.
                    row.put(adjFileIndex, number);
                    baseAdjFileMap.put(number, Collections.singletonList(curObj));
                }
            } else {
                // 已审核且是当前有效版本的 调薪档案编号大于1个 -----------------------
                if (StringUtils.isEmpty(adjFileNumber)) {
                    String msg = String.format(Locale.ROOT, fixMultiFileErrorMsg, employeeNumber, personName);
                    if (AdjAttributionType.ADJATTRTYPE.getCode().equals(salaryadjrsnType)) {
                        msg = String.format(Locale.ROOT, adjMultiFileErrorMsg, employeeNumber, personName);

                    }
                    handler.putRowError(rowNumber, msg);
                    continue;
                }
                if (StringUtils.isNotEmpty(adjFileNumber) && !adjFileNumberList.contains(adjFileNumber)) {
                    handler.putRowError(rowNumber, String.format(Locale.ROOT, empNumNotIdentMsg, employeeNumber, personName));
                    continue;
                }
            }
            // 最终版本定调薪档案 adjFileNumber 是否和所属组织org存在返回，
            String confirmFileNum = row.get(adjFileIndex);
            if (CollectionUtils.isNotEmpty(baseAdjFileMap.get(confirmFileNum))) {
                // 档案所属组织
                Long comOrgId = baseAdjFileMap.get(confirmFileNum).get(0).getLong("org.id");
                // An organization mismatch is reported, and the loop moves on because this is the
                // last check for the row.
                if (comOrgId != null && !comOrgId.equals(orgId)) {
                    handler.putRowError(rowNumber, String.format(Locale.ROOT, orgNoEqualErrorMsg,
                        employeeNumber, // 工号
                        orgName // 组织名称
                    ));
                }
            }
        }
        logger.info("importAdjfileValidate for use time:{}", System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();
        // Runs after the loop so it only sees rows that passed every check above.
        certValidate(dataRow, handler, baseAdjFileMap, adjFileIndex);
        logger.info("certValidate use time:{}", System.currentTimeMillis() - startTime);
    }

    /**
     * Collects the ids of the files used by rows without errors and verifies them with one call.
     * If that call returns a message, the same message is recorded on every row still without an
     * error, since the result is not tied to one file. Each such row's number is in the file map
     * here, because importAdjfileValidate either found it there or put it there.
     */
    private static void certValidate(List<Map<Integer, String>> dataRow, ProgressHandler handler, Map<String, List<DynamicObject>> baseAdjFileMap, Integer adjFileIndex) {
        List<Long> fileIds = new ArrayList<>(baseAdjFileMap.size());
        for (int index = 0; index < dataRow.size(); index++) {
            Integer rowNumber = getOriExelRowNumber(dataRow.get(index));
            if (handler.getLogCache().containsKey(rowNumber)) {
                continue;
            }
            String fileNumber = dataRow.get(index).get(adjFileIndex);
            List<DynamicObject> files = baseAdjFileMap.get(fileNumber);
            for (DynamicObject file : files) {
                fileIds.add(file.getLong("id"));
            }
        }
        String certErr = AdjFileCertCommonHelper.verifyExistFile(fileIds);
        if (certErr != null) {
            for (int index = 0; index < dataRow.size(); index++) {
                Integer rowNumber = getOriExelRowNumber(dataRow.get(index));
                if (handler.getLogCache().containsKey(rowNumber) || certErr == null) {
                    continue;
                }
                handler.putRowError(rowNumber, certErr);
            }
        }
    }

    /**
     * excel中定调薪重复数据校验
     */
    private static void repeatDataValidate(String salaryadjrsnType, Map<String, Integer> colKeyIndexMap, List<Map<Integer, String>> dataRow, ProgressHandler handler) {
        // Reports repeated rows among those without errors. The first key joins every non-blank
        // value of the row map with "_"; the second joins file number and item. Each map stores
        // the first occurrence's row number plus one. A later row with the same key is reported
        // with that number, and the first occurrence is left alone. Rows with a blank file number
        // skip the file-and-item check. Example: two rows with file F1 and item S1 and row numbers
        // 5 and 9; the first stores 6, and the second is reported as repeating row 6.
        HashMap<String, Integer> allRowKey = Maps.newHashMapWithExpectedSize(dataRow.size());
        HashMap<String, Integer> firstRowKey = Maps.newHashMapWithExpectedSize(dataRow.size());
        String repeatMsg = AdjAttributionType.DECATTRTYPE.getCode().equals(salaryadjrsnType) ? ResManager.loadKDString("工号%1$s：定薪信息与第%2$s行重复，同一个定调薪档案中，不允许出现重复的定调薪项目。", "AdjBillEntryBizHelper_25", "swc-hcdm-formplugin", new Object[0]) : ResManager.loadKDString("工号%1$s：调薪信息与第%2$s行重复，同一个定调薪档案中，不允许出现重复的定调薪项目。", "AdjBillEntryBizHelper_51", "swc-hcdm-formplugin", new Object[0]);
        String allColRepeatMsg = AdjAttributionType.DECATTRTYPE.getCode().equals(salaryadjrsnType) ? ResManager.loadKDString("工号%1$s：定薪信息与第%2$s行重复，请调整。", "AdjBillEntryBizHelper_26", "swc-hcdm-formplugin", new Object[0]) : ResManager.loadKDString("工号%1$s：调薪信息与第%2$s行重复，请调整。", "AdjBillEntryBizHelper_52", "swc-hcdm-formplugin", new Object[0]);
        Integer adjFileIndex = colKeyIndexMap.get(buildKey("adjfile"));
        Integer employeeIndex = colKeyIndexMap.get(buildKey("number"));
        Integer standardItemIndex = colKeyIndexMap.get(buildKey("standarditem"));
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer, String> row = dataRow.get(i);
            Integer rowNumber = getOriExelRowNumber(row);
            if (handler.getLogCache().containsKey(rowNumber)) {
                // 已有校验错误的行跳过
                continue;
            }
            String employeeNumber = row.get(employeeIndex);
            String adjFileNumber = row.get(adjFileIndex);
            String standardItem = row.get(standardItemIndex);
            // 当前行的所有非空数据拼接，判断整行是否重复
            String colKey = row.values().stream().filter(obj -> StringUtils.isNotBlank(obj)).collect(Collectors.joining("_"));
            if (allRowKey.get(colKey) != null) {
                handler.putRowError(rowNumber, String.format(Locale.ROOT, allColRepeatMsg, employeeNumber, allRowKey.get(colKey)));
            } else {
                allRowKey.put(colKey, rowNumber + 1);
                // 同一份调薪档案下不允许出现相同的定调薪项目
                if (StringUtils.isBlank(adjFileNumber)) {
                    continue;
                }
                String key = adjFileNumber + "_" + standardItem;
                if (firstRowKey.get(key) != null) {
                    handler.putRowError(rowNumber, String.format(Locale.ROOT, repeatMsg, employeeNumber, firstRowKey.get(key)));
                } else {
                    firstRowKey.put(key, rowNumber + 1);
                }
            }
        }
    }

    /**
     * Matches a standard table for each row and validates grade, rank, frequency and
     * calculation-type fields against it. It sends one batch of file id, item id and start date,
     * then stores the result and table objects in the config for convertData, and per-row grade
     * and rank ids for setEntryData. An empty match result ends the method without reporting any
     * row. Table-not-found causes become specific messages, and grade or rank names must fall
     * within the grades and ranks allowed by the matched range.
     */
    private static void stdTableValidate(String salaryadjrsnType, boolean isGradeRankValidate, Map<String, Integer> colKeyIndexMap, List<Map<Integer, String>> dataRow, Map<String, Map<String, List<DynamicObject>>> baseDataMap, Map<Integer, String> indexToStructNameMap, AdjBillEntryImpConfig conf, DataEntityPropertyCollection propertyCollection, Map<Long, Map<Long, DynamicObject>> itemEntryDataOfPage) {
        String twoMatchOneMsg = ResManager.loadKDString("工号%1$s：薪等薪档不在【%2$s薪酬结构】匹配的【%3$s薪酬标准表】薪等薪档：%4$s范围内，请调整。", "AdjBillEntryBizHelper_27", "swc-hcdm-formplugin", new Object[0]);
        String itemNoBelogToTable = ResManager.loadKDString("工号%s：定调薪项目不存在所属的标准表，请调整。", "AdjBillEntryBizHelper_34", "swc-hcdm-formplugin", new Object[0]);
        String gradeMustInputMsg = ResManager.loadKDString("必填项：薪等未填写。", "AdjBillEntryBizHelper_35", "swc-hcdm-formplugin", new Object[0]);
        String rankMustInputMsg = ResManager.loadKDString("必填项：薪档未填写。", "AdjBillEntryBizHelper_36", "swc-hcdm-formplugin", new Object[0]);
        String noMatchTable = ResManager.loadKDString("工号%s：未匹配到符合条件的薪酬标准表,请核实后再添加。", "AdjBillEntryBizHelper_48", "swc-hcdm-formplugin", new Object[0]);
        String itemNoBelogToStruct = ResManager.loadKDString("工号%1$s：定调薪项目不属于该人员档案【%2$s薪酬结构】中的定调薪项目，请调整。", "AdjBillEntryBizHelper_42", "swc-hcdm-formplugin", new Object[0]);
        String noStdscmInbsed = ResManager.loadKDString("工号%s：生效日期下没有可用的薪酬体系，请确认。", "AdjBillEntryBizHelper_69", "swc-hcdm-formplugin", new Object[0]);
        String stdTableUnused = ResManager.loadKDString("工号%s：生效日期下没有可用的薪酬标准表，请确认。", "AdjBillEntryBizHelper_70", "swc-hcdm-formplugin", new Object[0]);
        String requencyMustInputMsg = ResManager.loadKDString("必填项：频度未填写。", "AdjBillEntryBizHelper_41", "swc-hcdm-formplugin", new Object[0]);
        String noFindRank = ResManager.loadKDString("工号%1$s：所使用的%2$s标准表未启用薪档，导入模板中无需填写薪档，请调整。", "AdjBillEntryBizHelper_72", "swc-hcdm-formplugin", new Object[0]);
        String noStandardItemMsg = ResManager.loadKDString("员工当前定调薪项目（%s）没有可用薪等、薪档，请填写金额。", "AdjBillEntryBizHelper_62", "swc-hcdm-formplugin", new Object[0]);
        String gradeAndRankMustInputMsg = ResManager.loadKDString("必填项：薪等、薪档未填写。", "AdjBillEntryBizHelper_63", "swc-hcdm-formplugin", new Object[0]);
        String isShowGrankAndRank = ResManager.loadKDString("工号%1$s：该人员所属【%2$s薪酬体系】是否显示薪等薪档为否，无需填写薪等、薪档。", "AdjBillEntryBizHelper_64", "swc-hcdm-formplugin", new Object[0]);
        String actualRangeMsg = ResManager.loadKDString("必填项：实际调幅（%）未填写。", "AdjBillEntryBizHelper_65", "swc-hcdm-formplugin", new Object[0]);
        String actualAmountMsg = ResManager.loadKDString("必填项：实际调幅（金额）未填写。", "AdjBillEntryBizHelper_66", "swc-hcdm-formplugin", new Object[0]);
        String noMatchFrequency = ResManager.loadKDString("工号%1$s：频度与薪酬标准表中频度不一致（薪酬标准表频度：%2$s），请调整。", "AdjBillEntryBizHelper_68", "swc-hcdm-formplugin", new Object[0]);
        Map<Integer, Map<String, Object>> gradeRankMap = Maps.newHashMapWithExpectedSize(dataRow.size());
        // The map is placed in the config before it is filled, so setEntryData reads this same
        // object, keyed by spreadsheet row number.
        conf.setGradeRankMap(gradeRankMap);
        String adjFileKey = buildKey("adjfile");
        String stdItemKey = buildKey("standarditem");
        String bsedKey = buildKey("salbsed");
        // 获取数据
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get(adjFileKey);
        Map<String, List<DynamicObject>> itemDataMap = baseDataMap.get(stdItemKey);
        // 档案id对应行与项目id
        Map<Long, Map<Integer, Long>> fileToItemMap = Maps.newHashMapWithExpectedSize(dataRow.size());
        // 获取调用标准表的参数
        Set<MatchStdTableWithAdjFileParam> matchParams = Sets.newHashSetWithExpectedSize(dataRow.size());

        // 定调薪生效日期
        String effectiveDateStr = (String)conf.getParam().get("effectivedate");
        Date billEffectiveDate = null;
        if (StringUtils.isNotBlank(effectiveDateStr)){
            try {
                billEffectiveDate = SWCDateTimeUtils.parseDate(effectiveDateStr, "yyyy-MM-dd");
            } catch (ParseException e) {
                logger.error("parseDate error", e);
            }
        }
        ProgressHandler handler = conf.getHandler();
        Integer salBsedIndex = colKeyIndexMap.get(bsedKey);
        for (int index = 0; index < dataRow.size(); index++) {
            Map<Integer, String> row = dataRow.get(index);
            Integer rowNumber = getOriExelRowNumber(row);
            if (handler.getLogCache().containsKey(rowNumber)) {
                continue;
            }
            String adjFileNumber = row.get(colKeyIndexMap.get(adjFileKey));
            String standardItem = row.get(colKeyIndexMap.get(stdItemKey));
            DynamicObject fileObj = adjFileDataMap.get(adjFileNumber).get(0);
            DynamicObject itemObj = itemDataMap.get(standardItem).get(0);
            DynamicObject entryRowObject = getEntryRowObject(fileObj, itemObj, itemEntryDataOfPage);
            // Uses the same date precedence as the date checks, so table matching and date
            // validation see the same start date.
            Date bsed = getDateFromExcelOrPage(row,salBsedIndex,entryRowObject,"salbsed",billEffectiveDate);
            if (fileObj == null || itemObj == null) {
                continue;
            }
            MatchStdTableWithAdjFileParam param = new MatchStdTableWithAdjFileParam();
            matchParams.add(param);
            param.setAdjFileId(fileObj.getLong("id"));
            param.setStdItemId(itemObj.getLong("id"));
            param.setBsed(bsed);
            Map<Integer, Long> itemMap = fileToItemMap.computeIfAbsent(fileObj.getLong("id"), val -> Maps.newHashMapWithExpectedSize(16));
            itemMap.put(index, itemObj.getLong("id"));
        }
        // 调薪下，根据计算类型是否需要校验 ----
        DynamicProperty property = (DynamicProperty)propertyCollection.get(buildKey("calctype"));
        // Maps calculation-type display name to code. It stays empty when the column is not a
        // combo, which turns off the calculation-type checks below.
        Map<String, String> comboMap = new HashMap<>(16);
        if (property instanceof ComboProp) {
            comboMap = getComboMap((ComboProp)property);
        }
        // 调用标准表匹配逻辑，返回：<档案id, <项目id, 匹配结果>>
        if (MapUtils.isNotEmpty(fileToItemMap)) {
            Map<Long, List<Long>> paramMap = Maps.newHashMapWithExpectedSize(fileToItemMap.size());
            fileToItemMap.forEach((key, val) -> paramMap.put(key, val.values().stream().collect(Collectors.toList())));
            long startTime = System.currentTimeMillis();
            Map<Long, Map<Long, SalaryStdMatchResultNew>> resultMap = AdjBillEntryImpHelper.getMatchStdResult(Lists.newArrayList(matchParams));
            // 获取所有薪等薪档的名称
            Map<String, Map<Long, String>> rankAndGradeNameMaps = getGradeAndRankById(resultMap);
            logger.info("StdMatchHelper.queryStdMatchResult use time :{}", System.currentTimeMillis() - startTime);
            logger.info("StdMatchHelper.queryStdMatchResult() resultMap:{}", JSON.toJSONString(resultMap));
            // 保存匹配结果
            if (MapUtils.isNotEmpty(resultMap)) {
                // convertData reads this result by file id and item id to fill table references
                // and range data.
                conf.setStdTableMatchResult(resultMap);
            } else {
                logger.info("StdMatchHelper.queryStdMatchResult() match result is empty ");
                return;
            }
            // 得到标准表的source vid
            Set<Long> stdTableVids =
                (Set<Long>)AdjBillEntryImpHelper.getStdSourceVids(resultMap).get("stdTableVid");
            // key stdTableVid，value[{key:itemId,value:true/false}]
            Map<Long, Map<Long, Boolean>> openRankMap = AdjBillEntryImpHelper.getUseRankFlag(resultMap);// 判断是否启用薪档
            Map<Long, String> stdTableIdToNameMap = AdjBillEntryImpHelper.getStdTableIdToNameMap(stdTableVids);
            Map<Long, List<SalaryGradeEntity>> gradeEntities = GradeRankHelper.queryGradeEntities(stdTableVids);// 定级标准的薪等结果
            Map<Long, List<SalaryRankEntity>> salaryRankEntities = GradeRankHelper.querySalaryRankEntities(stdTableVids, true);
            Map<Long, DynamicObject> stdTableDynMap = AdjBillEntryImpHelper.getStdTableInfo(stdTableVids);
            conf.setStdTableDynMap(stdTableDynMap);
            for (Entry<Long, Map<Integer, Long>> entry : fileToItemMap.entrySet()) {
                Long fileId = (Long)entry.getKey();
                Map<Integer, Long> values = (Map<Integer, Long>)entry.getValue(); // key为行，value为itemid
                Map<Long, SalaryStdMatchResultNew> matchValues = (Map<Long, SalaryStdMatchResultNew>)resultMap.get(fileId);// 对应标准表数据
                for (Entry<Integer, Long> subEntry : values.entrySet()) { // key为行，value 为itemid
                    Integer rowIndex = (Integer)subEntry.getKey();
                    Long itemId = (Long)subEntry.getValue();
                    SalaryStdMatchResultNew sMatchResult = matchValues.get(itemId);
                    Map<Integer, String> row = dataRow.get(rowIndex);
                    Integer excelRowIndex = getOriExelRowNumber(row);
                    // 频度
                    String frequency = row.get(colKeyIndexMap.get(buildKey("frequency")));
                    Long stdTableVid = sMatchResult.getStdTableVid();
                    StdTabNotFoundType stdTabNotFoundType = sMatchResult.getStdTableNotFoundType(); // 是否符合条件匹配到标准表，检验需要该参数
                    String empNumber = row.get(colKeyIndexMap.get(buildKey("number")));
                    String structName = indexToStructNameMap.get(rowIndex);
                    String isMatchGradeRank = sMatchResult.getIsMatchGradeRank(); // 拿到匹配结果
                    String excelGrade = row.get(colKeyIndexMap.get(buildKey("grade")));
                    String excelRank = row.get(colKeyIndexMap.get(buildKey("rank")));
                    String excelAmount = row.get(colKeyIndexMap.get(buildKey("amount")));
                    boolean isOpenRank = false;
                    // Ranks count as open only when the flag for this table and item is explicitly
                    // true.
                    Map<Long, Boolean> itemIsOpMap = openRankMap.get(stdTableVid);
                    if (MapUtils.isNotEmpty(itemIsOpMap) && itemIsOpMap.get(itemId) != null
                        && itemIsOpMap.get(itemId).booleanValue()) {
                        isOpenRank = true;
                    }
                    // 调薪类型下按计算类型校验必填项
                    if (AdjAttributionType.ADJATTRTYPE.getCode().equals(salaryadjrsnType)) {
                        String calType = row.get(colKeyIndexMap.get(buildKey("calctype")));
                        // For the grade-and-rank calculation type: when the table shows grades
                        // ("1"), a grade is required, plus a rank when ranks are open, and grade
                        // and rank validation is switched on. Otherwise the amount must be filled
                        // and grade and rank validation is switched off.
                        if (!comboMap.isEmpty() && CalcType.GRADE_RANK.getCode().equals(comboMap.get(calType))) {
                            if (SWCStringUtils.equals("1", isMatchGradeRank)) {
                                if (StringUtils.isBlank(excelGrade) && StringUtils.isBlank(excelRank)) {
                                    handler.putRowError(excelRowIndex,gradeAndRankMustInputMsg);
                                    continue;
                                } else if (StringUtils.isBlank(excelGrade)) {
                                    handler.putRowError(excelRowIndex, gradeMustInputMsg);
                                    continue;
                                } else if (StringUtils.isBlank(excelRank) && isOpenRank) {
                                    handler.putRowError(excelRowIndex, rankMustInputMsg);
                                    continue;
                                }
                                isGradeRankValidate = true;
                            } else {
                                if (StringUtils.isBlank(excelAmount)) {
                                    String excelStandardItem = row.get(colKeyIndexMap.get(buildKey("standarditem")));
                                    handler.putRowError(excelRowIndex,String.format(Locale.ROOT, noStandardItemMsg, excelStandardItem));
                                    continue;
                                }
                                isGradeRankValidate = false;
                            }
                        } else {
                            String excelActualAmount = row.get(colKeyIndexMap.get(buildKey("actualamount")));
                            String excelActualRang = row.get(colKeyIndexMap.get(buildKey("actualrange")));
                            // Ratio requires the actual range, and amount requires the actual
                            // amount. comboIsExist may already have cleared the other columns
                            // according to the same type.
                            if (CalcType.RATIO.getCode().equals(comboMap.get(calType))
                                && StringUtils.isBlank(excelActualRang)) {
                                // 必填项：实际调幅（%）未填写。
                                handler.putRowError(excelRowIndex, actualRangeMsg);
                                continue;
                            } else if (CalcType.AMOUNT.getCode().equals(comboMap.get(calType))
                                && StringUtils.isBlank(excelActualAmount)) {
                                // 必填项：实际调幅（金额）未填写。
                                handler.putRowError(excelRowIndex, actualAmountMsg);
                                continue;
                            }
                        }
                    }
                    // A blank or "0" match flag means the salary system does not show grades and
                    // ranks. Any grade or rank in the sheet is then an error naming that system.
                    if (isMatchGradeRank != null && (StringUtils.isBlank(isMatchGradeRank)
                        || SWCStringUtils.equals("0", isMatchGradeRank))
                        && (StringUtils.isNotBlank(excelGrade) || StringUtils.isNotBlank(excelRank))) {
                        String adjFileNumber = row.get(colKeyIndexMap.get(adjFileKey));
                        DynamicObject fileObj = adjFileDataMap.get(adjFileNumber).get(0);
                        String stdscmName = fileObj.getString("stdscm.name");
                        //  工号%1$s：该人员所属【%2$s薪酬体系】是否显示薪等薪档为否，无需填写薪等、薪档。
                        handler.putRowError(excelRowIndex, String.format(Locale.ROOT, isShowGrankAndRank, empNumber,
                            StringUtils.isBlank(stdscmName) ? " " : stdscmName));
                        continue;
                    }
                    // No not-found cause means a table was matched.
                    if (ObjectUtils.isEmpty(stdTabNotFoundType)) {
                        // 匹配到标准表时校验频度与薪等薪档
                        if (!ObjectUtils.isEmpty(stdTableVid) && stdTableVid > 0L || !StringUtils.isBlank(frequency)) {
                            if (StringUtils.isNotEmpty(frequency) && ObjectUtils.isNotEmpty(stdTableDynMap) ){
                                DynamicObject stdTable = stdTableDynMap.get(stdTableVid);
                                if(!ObjectUtils.isEmpty(stdTable)) {
                                    String frequencyName = stdTable.getString("frequency.name");
                                    // The sheet's frequency must equal the table's frequency name
                                    // exactly.
                                    if(StringUtils.isNotEmpty(frequencyName) && !StringUtils.equals(frequencyName,frequency)) {
                                        // 工号%1$s：频度与薪酬标准表中频度不一致（薪酬标准表频度：%2$s），请调整。
                                        handler.putRowError(excelRowIndex, String.format(Locale.ROOT, noMatchFrequency, empNumber, frequencyName));
                                        continue;
                                    }
                                }
                            }
                            Map<Long, List<Long>> gradeRankKeys = sMatchResult.getRangeData();// 获取范围数据
                            // A matched table without grade and rank range data is reported as no
                            // matching table.
                            if (MapUtils.isEmpty(gradeRankKeys)) {
                                handler.putRowError(excelRowIndex, String.format(Locale.ROOT, noMatchTable, empNumber));
                                continue;
                            }
                            if (!isGradeRankValidate) {
                                continue;
                            }
                            // 薪等非空校验
                            if (AdjAttributionType.DECATTRTYPE.getCode().equals(salaryadjrsnType)
                                && SWCStringUtils.equals("1", isMatchGradeRank) && StringUtils.isBlank(excelGrade)) {
                                handler.putRowError(excelRowIndex, gradeMustInputMsg);
                                continue;
                            } else if (StringUtils.isBlank(excelGrade)) {
                                // 未填写薪等时不再校验
                                continue;
                            }
                            logger.info("gradeId is:{},rankIds is:{}", JSON.toJSONString(gradeRankKeys.keySet()),
                                JSON.toJSONString(gradeRankKeys.values()));
                            String stdTableName = stdTableIdToNameMap.get(stdTableVid);
                            // 记录薪等名称对应的薪等id，未匹配时为null
                            Long gradeMatchObj = gradeRankMatch("grade", excelGrade, rankAndGradeNameMaps,
                                gradeRankKeys, null); // 薪等存在标准表中
                            Map<String, Object> subGRmap =
                                gradeRankMap.computeIfAbsent(excelRowIndex, val -> Maps.newHashMap());
                            // Records grade text to grade id, or to null when unmatched;
                            // setEntryData uses this to replace the cell.
                            subGRmap.put(excelGrade, gradeMatchObj == null ? null : gradeMatchObj);
                            // The grade is allowed and has ranks, so the rank text must name one
                            // of that grade's ranks. The error message lists the allowed range.
                            if (gradeMatchObj != null && CollectionUtils.isNotEmpty(gradeRankKeys.get(gradeMatchObj))) {
                                // 启用薪档时薪档必填
                                if (SWCStringUtils.equals("1", isMatchGradeRank) && StringUtils.isBlank(excelRank)
                                    && isOpenRank) {
                                    // 薪档必填
                                    handler.putRowError(excelRowIndex, rankMustInputMsg);
                                    continue;
                                } else if (StringUtils.isBlank(excelRank)) {
                                    continue;
                                }
                                Long rankMatchObj =
                                    gradeRankMatch("rank", excelRank, rankAndGradeNameMaps, gradeRankKeys, gradeMatchObj);
                                String range = getGradeRankRange(isOpenRank, gradeRankKeys, gradeEntities.get(stdTableVid),
                                    salaryRankEntities.get(stdTableVid));
                                logger.info("open rank range is{}:", range);
                                if (ObjectUtils.isEmpty(gradeMatchObj) || ObjectUtils.isEmpty(rankMatchObj)) {
                                    handler.putRowError(excelRowIndex,
                                        String.format(Locale.ROOT, twoMatchOneMsg, empNumber, structName,
                                            stdTableName, // 薪酬标准表
                                            range // 薪等薪档
                                        ));
                                } else {
                                    subGRmap.put(excelRank, rankMatchObj == null ? null : rankMatchObj);
                                }
                            } else if (ObjectUtils.isEmpty(gradeMatchObj)) { // 薪等为null，一定匹配不上
                                String range = getGradeRankRange(isOpenRank, gradeRankKeys, gradeEntities.get(stdTableVid),
                                    salaryRankEntities.get(stdTableVid));
                                logger.info("not open rank range is{}:", range);
                                handler.putRowError(excelRowIndex,
                                    String.format(Locale.ROOT, twoMatchOneMsg, empNumber, structName,
                                        stdTableName, // 薪酬标准表
                                        range // 薪等薪档
                                    ));
                            } else if (StringUtils.isNotBlank(excelRank)) {
                                // 报错标准表未启用薪档，导入模板中无需填写薪档，请调整。
                                handler.putRowError(excelRowIndex,
                                    String.format(Locale.ROOT, noFindRank, empNumber, stdTableName));
                            }
                        } else { // 没有频度，且没有匹配到标准表
                            handler.putRowError(excelRowIndex, requencyMustInputMsg);
                        }

                    } else {
                        //未匹配到标准表的各种原因
                        StdTabNotFoundType notFoundType = stdTabNotFoundType;
                        // Causes other than the four handled below produce no message for the row.
                        String resultValue = StdTabNotFoundType.getNameByCode(notFoundType.getCode());
                        if (StdTabNotFoundType.NOSTDSCM_INBSED.getCode().equals(stdTabNotFoundType.getCode())) {
                            handler.putRowError(excelRowIndex, String.format(Locale.ROOT, noStdscmInbsed, empNumber));
                        }
                        if (StdTabNotFoundType.ITEM_NOTEXIST_INSCM.getCode().equals(stdTabNotFoundType.getCode())) {
                            handler.putRowError(excelRowIndex,
                                String.format(Locale.ROOT, itemNoBelogToStruct, empNumber, structName));
                        }
                        if (StdTabNotFoundType.STD_UNUSEABLE.getCode().equals(stdTabNotFoundType.getCode())) {
                            handler.putRowError(excelRowIndex, String.format(Locale.ROOT, stdTableUnused, empNumber));
                        }
                        if (StdTabNotFoundType.ITEM_NOTEXIST_INSTD.getCode().equals(stdTabNotFoundType.getCode())) {
                            handler.putRowError(excelRowIndex, String.format(Locale.ROOT, itemNoBelogToTable, empNumber));
                        }
                    }
                }
            }
        }
    }

    /**
     * 区间对应的名字
     */
    private static String getGradeRankRange(boolean isUseRank, Map<Long, List<Long>> gradeRankKeys,
        List<SalaryGradeEntity> gradeEntities, List<SalaryRankEntity> salaryRankEntities) {
        // Builds readable text for a table's allowed grade and rank range. It copies the grade and
        // rank lists (treating null as empty), converts the range data into range codes, builds
        // index-to-name maps, and formats the names using the rank count and whether ranks are
        // open.
        List<SalaryGradeEntity> gradeList = new ArrayList<>(10);
        if (gradeEntities != null && gradeEntities.size() > 0) {
            gradeList.addAll(gradeEntities);
        }
        List<SalaryRankEntity> rankList = new ArrayList<>(10);
        if (salaryRankEntities != null && salaryRankEntities.size() > 0) {
            rankList.addAll(salaryRankEntities);
        }
        List<GradeRankValue> gradeRankValueList =
            GradeRankHelper.getRangeCodeByMap(gradeList, rankList, gradeRankKeys);
        Map<Integer, String> gradeIndexNameMap = GradeRankHelper.getGradeIndexNameMap(gradeList); // 范围值对应索引 薪等:薪等名称
                                                                                                 // ，薪档范围值对应索引
                                                                                                 // 档序:薪档名称
        Map<Integer, String> rankIndexNameMap = GradeRankHelper.getRankIndexNameMap(rankList);
        return GradeRankHelper.getRangeNamesByRangeCode(gradeRankValueList, rankList.size(), gradeIndexNameMap,
            rankIndexNameMap, isUseRank);
    }

    /**
     * 根据标准表的结果，生成薪等薪档的选项集合<grade/rank,Map<id,name>>
     */
    private static Map<String, Map<Long, String>> getGradeAndRankById(
        Map<Long, Map<Long, SalaryStdMatchResultNew>> resultMap) {
        // Gathers every grade id (range keys) and rank id (range values) from all match results
        // and queries their names from the grade and rank entry entities. Returns "grade" and
        // "rank" maps of id to name. A kind with no ids or no names found is left out, so callers
        // must handle a missing key; a duplicate id keeps its first name.
        Map<String, Map<Long, String>> gradeAndRankMap = new HashMap<>(16);
        if (MapUtils.isEmpty(resultMap)) {
            return gradeAndRankMap;
        }
        Set<Long> gradeIdset = new HashSet<>(16);
        Set<Long> rankIdset = new HashSet<>(16);
        for (Entry<Long, Map<Long, SalaryStdMatchResultNew>> subMap : resultMap.entrySet()) {
            Map<Long, SalaryStdMatchResultNew> entry = subMap.getValue();
            for (Entry<Long, SalaryStdMatchResultNew> ssubMap : entry.entrySet()) {
                Map<Long, List<Long>> rangeData = ssubMap.getValue().getRangeData();
                if (MapUtils.isNotEmpty(rangeData)) {
                    gradeIdset.addAll(rangeData.keySet());
                    if (CollectionUtils.isNotEmpty(rangeData.values())) {
                        rangeData.values().forEach(subList -> {
                            if (CollectionUtils.isNotEmpty(subList)) {
                                rankIdset.addAll(subList.stream().collect(Collectors.toSet()));
                            }
                        });
                    }
                }

            }
        }
        if (CollectionUtils.isNotEmpty(gradeIdset)) {
            HRBaseServiceHelper gradeHelper = new HRBaseServiceHelper("hcdm_salarygradeentrytodb");
            DynamicObject[] gradDys =
                gradeHelper.query("id,name,number", new QFilter[] {new QFilter("id", "in", gradeIdset)});
            Map<Long, String> gradIdToNameMap = Arrays.stream(gradDys).filter(obj -> ObjectUtils.isNotEmpty(obj))
                .collect(Collectors.toMap(dy -> (Long)dy.getLong("id"), dy -> dy.getString("name"),
                    (dy1, dy2) -> dy1));
            if (MapUtils.isNotEmpty(gradIdToNameMap)) {
                gradeAndRankMap.put("grade", gradIdToNameMap);
            }
        }
        if (CollectionUtils.isNotEmpty(rankIdset)) {
            HRBaseServiceHelper rankHelper = new HRBaseServiceHelper("hcdm_rankgradeentrytodb");
            DynamicObject[] rankDys =
                rankHelper.query("id,name,number", new QFilter[] {new QFilter("id", "in", rankIdset)});
            Map<Long, String> rankIdToNameMap = Arrays.stream(rankDys).filter(obj -> ObjectUtils.isNotEmpty(obj))
                .collect(Collectors.toMap(dy -> (Long)dy.getLong("id"), dy -> dy.getString("name"),
                    (dy1, dy2) -> dy1));
            if (MapUtils.isNotEmpty(rankIdToNameMap)) {
                gradeAndRankMap.put("rank", rankIdToNameMap);
            }
        }
        return gradeAndRankMap;
    }

    // 薪等薪档匹配
    private static Long gradeRankMatch(String type, String excelValue,
        Map<String, Map<Long, String>> rankAndGradeMaps, Map<Long, List<Long>> gradeRankKeys, Long gradeId) {
        // Turns a spreadsheet grade or rank name into an allowed id, or null. A grade name must
        // belong to an id among the range's grades. A rank name must belong to an id in the given
        // grade's list, so gradeId must be a key of the range. If several allowed ids share the
        // name, the last in map iteration wins. Example: range {10: [100, 101]}, grade names {10:
        // "G1"}, rank names {100: "R1", 101: "R2"}; "G1" gives 10, and "R2" with grade 10 gives
        // 101.
        Long matchId = null;
        if (MapUtils.isEmpty(rankAndGradeMaps) || MapUtils.isEmpty(rankAndGradeMaps.get(type))
            || StringUtils.isBlank(excelValue)) {
            return matchId;
        }
        if ("grade".equals(type)) {
            if (MapUtils.isEmpty(gradeRankKeys) || CollectionUtils.isEmpty(gradeRankKeys.keySet())) {
                return matchId;
            }
            Map<Long, String> gradeMap = rankAndGradeMaps.get(type);
            Set<Long> gradIds = gradeRankKeys.keySet();
            for (Entry<Long, String> subMpa : gradeMap.entrySet()) {
                if (excelValue.equals(subMpa.getValue()) && gradIds.contains(subMpa.getKey())) {
                    matchId = subMpa.getKey();
                }
            }
        }
        if ("rank".equals(type) && MapUtils.isNotEmpty(gradeRankKeys)
            && CollectionUtils.isNotEmpty(gradeRankKeys.values())) {
            Map<Long, String> rankMap = rankAndGradeMaps.get(type);
            List<Long> rankIds = gradeRankKeys.get(gradeId);
            for (Entry<Long, String> subMpa : rankMap.entrySet()) {
                if (excelValue.equals(subMpa.getValue()) && rankIds.contains(subMpa.getKey())) {
                    matchId = subMpa.getKey();
                }
            }
        }
        return matchId;
    }

    public static Integer getOriExelRowNumber(Map<Integer, String> row) {
        // Parses the number stored under key 2199 by asyncResolveExcel; a row without it fails
        // with NumberFormatException.
        Integer rowIndex = Integer.parseInt(row.get(2199));
        return rowIndex;
    }



    private static Map<Long, Map<Long, Object>> getContrastPropValueMap(List<Long> adjFileIds) {
        // Resolves each person field's contrast configuration in personProperty order and asks the
        // approval service for their values for all given files. The result maps file id to
        // configuration id to value. A field without a configuration contributes a null entry to
        // the list passed on.
        Map<Long, ContrastPropConfigEntity> allContrastConfigMap = ContrastConfigHelper.getAllContrastConfigMap();
        List<ContrastPropConfigEntity> propConfigEntities = Arrays.stream(personProperty.split("[,]"))
            .map(item -> allContrastConfigMap.get(comparaConCfg.get(item))).collect(Collectors.toList());
        AdjApprovalApplicationService adjApprovalApplicationService =
            (AdjApprovalApplicationService)DomainFactory.getInstance(AdjApprovalApplicationService.class);
        Map<Long, Map<Long, Object>> contrastPropValueMap =
            adjApprovalApplicationService.getContrastPropValue(propConfigEntities, new ArrayList<>(adjFileIds), true);
        return contrastPropValueMap;
    }

    public static MainEntityType getAdjPersonEntity() {
        // Returns the adjustment-person metadata loaded once with the class.
        return adjPersonEntity;
    }

    private static void countryValidate(String countryId,Map<String, Integer> colKeyIndexMap, List<Map<Integer, String>> dataRow, Map<String, Map<String, List<DynamicObject>>> baseDataMap,AdjBillEntryImpConfig conf) {
        // For rows without errors, first checks that the file's country, when set, equals the
        // bill's country. Otherwise, when a frequency column exists and the cell is filled, a
        // frequency with that name must exist whose country is empty or equals the bill's.
        // Frequencies are loaded once by name for all rows. The chosen frequency is stored in the
        // config's frequency map under the row's list index, not its spreadsheet row number. A
        // country mismatch on the file skips the frequency check for that row.
        String frequencyMsg = ResManager.loadKDString("工号%s：当前频度所属国家/地区与员工定调薪申请单基本信息中国家/地区不一致，请调整。", "AdjBillEntryBizHelper_53", "swc-hcdm-formplugin", new Object[0]);
        String adjFileMsg = ResManager.loadKDString("工号%s：当前员工定调薪档案管理属地与员工定调薪申请单基本信息中国家/地区不一致，请调整。", "AdjBillEntryBizHelper_54", "swc-hcdm-formplugin", new Object[0]);
        String notExistOrErrorMsg = ResManager.loadKDString("频度不存在或者不符合字段筛选条件,请调整。", "AdjBillEntryBizHelper_55", "swc-hcdm-formplugin", new Object[0]);
        String keyAdjFile = buildKey("adjfile");
        Integer adjFileIndex = colKeyIndexMap.get(keyAdjFile);
        String keyFrequency = buildKey("frequency");
        Integer frequencyIndex = colKeyIndexMap.get(keyFrequency);
        boolean frequencyNeedValidate = frequencyIndex != null;
        String keyNumber = buildKey("number");
        Integer empNumIndex = colKeyIndexMap.get(keyNumber);
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get(keyAdjFile);
        Map<String, List<DynamicObject>> nameToFrequencyMap = Maps.newHashMapWithExpectedSize(16);
        Set<String> names = Sets.newHashSetWithExpectedSize(16);
        if (frequencyNeedValidate) {
            dataRow.stream().filter(obj -> StringUtils.isNotEmpty(obj.get(frequencyIndex))).forEach(obj -> names.add(obj.get(frequencyIndex).trim()));
            if (CollectionUtils.isNotEmpty(names)) {
                DynamicObject[] frerDyns = AdjBillEntryImpHelper.getFrequencyByName(names);
                if (ArrayUtils.isNotEmpty(frerDyns)) {
                    // Frequencies sharing a name are grouped together, so isMatchFrequency can
                    // choose among them.
                    nameToFrequencyMap = Arrays.stream(frerDyns).collect(Collectors.groupingBy(obj -> obj.getString("name")));
                }
            }
        }
        ProgressHandler handler = conf.getHandler();
        Map<Integer, Map<String, Object>> frequencyDataMap = conf.getFrequencyDataMap();
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer, String> row = dataRow.get(i);
            Integer errorRowIndex = getOriExelRowNumber(row);
            if (handler.getLogCache().containsKey(errorRowIndex)) {
                continue;
            }
            String empNum = row.get(empNumIndex);
            String fileNum = row.get(adjFileIndex);
            DynamicObject fileObj = adjFileDataMap.get(fileNum).get(0);
            if (ObjectUtils.isNotEmpty(fileObj) && ObjectUtils.isNotEmpty(fileObj.get("country")) && !countryId.equals(String.valueOf(fileObj.getLong("country.id")))) {
                // 当前员工定调薪档案管理属地与员工定调薪申请单基本信息中国家/地区不一致，请调整。
                handler.putRowError(errorRowIndex, String.format(Locale.ROOT, adjFileMsg, empNum));
            } else if (frequencyNeedValidate) {
                String frequency = row.get(frequencyIndex);
                if (StringUtils.isNotBlank(frequency)) {
                    if (nameToFrequencyMap == null) {
                        // 频度不存在或者不符合字段筛选条件
                        handler.putRowError(errorRowIndex, notExistOrErrorMsg);
                    } else if (CollectionUtils.isNotEmpty(nameToFrequencyMap.get(frequency))) {
                        List<DynamicObject> dyObjs = nameToFrequencyMap.get(frequency);
                        if (!isMatchFrequency(frequency,countryId,dyObjs,frequencyDataMap.computeIfAbsent(i,val-> Maps.newHashMapWithExpectedSize(16)))){
                            // 当前频度所属国家/地区与员工定调薪申请单基本信息中国家/地区不一致，请调整。
                            handler.putRowError(errorRowIndex, String.format(Locale.ROOT, frequencyMsg, empNum));
                        }
                    } else {
                        // 频度不存在或者不符合字段筛选条件
                        handler.putRowError(errorRowIndex, notExistOrErrorMsg);
                    }
                }
            }
        }

    }

    private static boolean isMatchFrequency(String frequency,String countryId, List<DynamicObject> dyObjs,Map<String, Object> frequencyDataMap) {
        // Keeps the frequencies with no country or with the bill's country. If any remain, it
        // stores under the frequency name the id of one with the bill's country, or the first
        // remaining candidate when none has it, and returns true.
        boolean isMatch = false;
        List<DynamicObject> matchList = dyObjs.stream().filter(obj -> ObjectUtils.isEmpty(obj.get("country")) || ObjectUtils.isNotEmpty(obj.get("country")) && countryId.equals(String.valueOf(obj.getLong("country.id")))).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(matchList)){
            DynamicObject matchObj = (DynamicObject)matchList.stream().filter(obj -> ObjectUtils.isNotEmpty(obj.get("country")) && countryId.equals(String.valueOf(obj.getLong("country.id")))).findFirst().orElse(null);
            frequencyDataMap.put(frequency,matchObj==null ? matchList.get(0) : matchObj.get("id"));
            isMatch = true;
        }
        return isMatch;
    }

    private static void writeErrorLog(ProgressHandler handler, List<Map<Integer, String>> dataRows) {
        // Records the file-not-found message on every row of a group whose file object is missing.
        String errorMsg = ResManager.loadKDString("档案编号：不存在或者不符合字段筛选条件,请调整。","AdjBillEntryImpTask_5","swc-hcdm-formplugin", new Object[0]);
        for (Map<Integer, String> row : dataRows) {
            Integer rowNumber = getOriExelRowNumber(row);
            handler.putRowError(rowNumber, errorMsg);
        }
    }

}
