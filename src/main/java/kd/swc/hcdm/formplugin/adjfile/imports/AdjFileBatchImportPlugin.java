/*
 * Imports salary adjustment file rows in batches, deciding for each row whether it updates an
 * existing file or creates a new one. beforeSave first gathers keys from every row of a batch and
 * runs bulk lookups for countries, organizations, salary systems, salary structures, employees,
 * employments, existing files and position relations. It then checks each row against those maps,
 * logging an error or filling the row JSON with resolved ids, an operation type and the matched
 * existing file. save later drops rows that have log entries and converts the rest to entity
 * objects, validates them and executes the import. The duplicate-key set and the timing totals are
 * instance state shared by every batch this plugin handles.
 */
package kd.swc.hcdm.formplugin.adjfile.imports;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.model.MultiLangEnumBridge;
import kd.swc.hcdm.business.imports.DefaultImportDataLogger;
import kd.swc.hcdm.business.imports.IImportDataLogger;
import kd.swc.hcdm.business.imports.ImportDataConvertToDyObjHelper;
import kd.swc.hcdm.business.imports.ImportDataLoggerHelper;
import kd.swc.hcdm.business.imports.ImportDataOperation;
import kd.swc.hcdm.business.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hcdm.common.entity.adjfile.AdjFileImportEntity;
import kd.swc.hcdm.common.entity.adjfile.ImportRowEntity;
import kd.swc.hcdm.common.enums.AdjFileDataSourceEnum;
import kd.swc.hcdm.common.enums.AdjFileTypeEnum;
import kd.swc.hcdm.common.utils.HCDMCollectionUtil;
import kd.swc.hcdm.formplugin.imports.AbstractBatchImportBasePlugin;
import kd.swc.hcdm.formplugin.imports.validate.AbstractImportDataValidator;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 定调薪档案导入导入插件
 */
public class AdjFileBatchImportPlugin extends AbstractBatchImportBasePlugin {
    /**
     * Running sum of milliseconds spent in save over every batch handled by this instance; it is
     * only logged and is never reset.
     */
    private long totalSpendTime = 0L;
    /**
     * Running count of rows handed to save, failed rows included, increased by the batch size on
     * each call.
     */
    private long totalImportCount = 0L;
    private static Log log = LogFactory.getLog(AdjFileBatchImportPlugin.class);
    public static final String BOS_ORG = "bos_org";
    private static String[] NON_EDITABLE_FIELDS = {"org", "country", "stdscm", "type"};
    /**
     * Value returned by getDefaultImportType as the default import mode.
     */
    private static final String IMPORT_TYPE_OVERRIDE_NEW = "overridenew";
    /**
     * Chunk size reported to the base import class through getBatchImportSize.
     */
    private static final int BATCH_IMPORT_SIZE = 1000;
    /**
     * Keys of rows already accepted by checkParamRepeat. As an instance field it outlives a single
     * beforeSave call, so a repeat in a later batch of the same import is also caught; nothing in
     * this class clears it.
     */
    Set<AdjFileImportEntity> sameData = new HashSet<>();

    /**
     * Always true, so the base class is asked to run this import in batch mode.
     */
    protected boolean isForceBatch() {
        return true;
    }

    @Override
    public IImportDataLogger getImportDataLogger() {
        return new DefaultImportDataLogger();
    }

    public String getDefaultImportType() {
        return IMPORT_TYPE_OVERRIDE_NEW;
    }

    protected int getBatchImportSize() {
        return BATCH_IMPORT_SIZE;
    }

    /**
     * Offers exactly one replacement key to the user, the file number, with its localized label.
     */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>(4);
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("档案编号",
                "AdjFileBatchImportPlugin_5", "swc-hcdm-formplugin", new Object[0])),
                "number"));
        return items;
    }

    /**
     * Default replacement key, matching the only option offered by getOverrideFieldsConfig.
     */
    public String getDefaultKeyFields() {
        return "number";
    }

    @Override
    public Map<String, String> getKeyFieldMap() {
        Map<String, String> keyFieldMap = new HashMap<>(1);
        keyFieldMap.put("number", ResManager.loadKDString("数据替换规则唯一值必须选择定调薪档案基本信息",
                "AdjFileBatchImportPlugin_1", "swc-hcdm-formplugin", new Object[0]));
        return keyFieldMap;
    }

    @Override
    public String validateBasedataMustCol(JSONObject jsonObject) {
        List<String> colNames = new ArrayList<>(10);
        Set<Map.Entry<String, MultiLangEnumBridge>> entrySet = getMustColMapMap().entrySet();
        for (Map.Entry<String, MultiLangEnumBridge> entry : entrySet) {
            String field = entry.getKey();
            JSONObject jsonObject1 = jsonObject.getJSONObject(field);
            if (null == jsonObject1) {
                String loadKDString = entry.getValue().loadKDString();
                colNames.add(loadKDString);
            }
        }
        if ((colNames).size() > 0) {
            StringJoiner sj = new StringJoiner(",");
            (colNames).forEach(action -> sj.add(action));
            return sj.toString();
        } else {
            return null;
        }
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        long start = System.currentTimeMillis();
        log.info("-----------beforeSave()-----------------begin");
        // Each set is sized to the batch and holds distinct values, so each lookup below queries a
        // value once no matter how many rows repeat it.
        Set<String> adjFileNumbers = new HashSet<>(billdatas.size());
        Set<String> personNumbers = new HashSet<>(billdatas.size());
        Set<String> personNames = new HashSet<>(billdatas.size());
        Set<String> biznumberSet = new HashSet<>(billdatas.size());
        Set<String> countrySet = new HashSet<>(billdatas.size());
        Set<String> countryNumberSet = new HashSet<>(billdatas.size());
        Set<String> orgNameSet = new HashSet<>(billdatas.size());
        Set<String> orgNumberSet = new HashSet<>(billdatas.size());
        Set<String> stdScmNameSet = new HashSet<>(billdatas.size());
        Set<String> stdScmNumberSet = new HashSet<>(billdatas.size());
        for (Iterator<ImportBillData> it = billdatas.iterator(); it.hasNext(); ) {
            final ImportBillData rowData = it.next();
            // A null row ends beforeSave at once, so no later row in the batch is checked or
            // filled.
            if (rowData == null) {
                return;
            }
            JSONObject jsonObject = rowData.getData();
            JSONObject personJSONObject = jsonObject.getJSONObject("person");
            if (null != personJSONObject) {
                String personNumber = personJSONObject.getString("number");
                if (SWCStringUtils.isNotEmpty(personNumber)) {
                    personNumbers.add(personNumber);
                }
                String personName = personJSONObject.getString("name");
                // Names are kept only for rows without a work number, so the name lookup resolves
                // just those people and a row with a number is never matched by name.
                if (SWCStringUtils.isEmpty(personNumber) && SWCStringUtils.isNotEmpty(personName)) {
                    personNames.add(personName);
                }
            }
            String adjFileNumber = jsonObject.getString("number");
            adjFileNumbers.add(adjFileNumber);
            biznumberSet.add(jsonObject.getString("biznumber"));
            // Country, org and salary system numbers and names are collected separately; each
            // lookup below uses the number set whenever it is non-empty and falls back to names
            // only otherwise.
            if (jsonObject.getJSONObject("country") != null) {
                String countryName = jsonObject.getJSONObject("country").getString("name");
                String countryNumber = jsonObject.getJSONObject("country").getString("number");
                if (SWCStringUtils.isNotEmpty(countryNumber)) {
                    countryNumberSet.add(countryNumber);
                }
                if (SWCStringUtils.isNotEmpty(countryName)) {
                    countrySet.add(countryName);
                }
            }
            if (jsonObject.getJSONObject("org") != null) {
                String orgName = jsonObject.getJSONObject("org").getString("name");
                String orgNumber = jsonObject.getJSONObject("org").getString("number");
                if (SWCStringUtils.isNotEmpty(orgName)) {
                    orgNameSet.add(orgName);
                }
                if (SWCStringUtils.isNotEmpty(orgNumber)) {
                    orgNumberSet.add(orgNumber);
                }
            }
            if (jsonObject.getJSONObject("stdscm") != null) {
                String stdscmName = jsonObject.getJSONObject("stdscm").getString("name");
                String stdscmNumber = jsonObject.getJSONObject("stdscm").getString("number");
                if (SWCStringUtils.isNotEmpty(stdscmName)) {
                    stdScmNameSet.add(stdscmName);
                }
                if (SWCStringUtils.isNotEmpty(stdscmNumber)) {
                    stdScmNumberSet.add(stdscmNumber);
                }
            }
        }
        // queryCountryInfo fills countryMap with country number to name and countryIdMap with
        // country name to id.
        Map<String, String> countryMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> countryIdMap = Maps.newHashMapWithExpectedSize(16);
        long start1 = System.currentTimeMillis();
        Map<String, List<DynamicObject>> countrysMap = queryCountryInfo(countrySet, countryNumberSet, countryIdMap, countryMap);
        long end1 = System.currentTimeMillis();
        log.info("AdjFileBatchImportPlugin #queryCountryInfo,currentDataSize is:{}, spend time is：{}", billdatas.size(), end1 - start1);

        // orgIdMap receives org name to id; the returned orgMap maps org number to name.
        Map<String, String> orgIdMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> orgMap = queryOrg(orgNumberSet, orgNameSet, orgIdMap);
        long end2 = System.currentTimeMillis();
        log.info("AdjFileBatchImportPlugin #queryOrgByNumber,currentDataSize is:{}, spend time is：{}", billdatas.size(), end2 - end1);

        // stdscmIdMap receives salary system name to id; the returned stdScmMap maps salary system
        // number to name.
        Map<String, String> stdscmIdMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> stdScmMap = queryStdScm(stdScmNameSet, stdScmNumberSet, stdscmIdMap);
        long end3 = System.currentTimeMillis();
        log.info("AdjFileBatchImportPlugin #queryOrgByNumber,currentDataSize is:{}, spend time is：{}", billdatas.size(), end3 - end2);

        // Salary structures grouped by the name of their country, used per row to check that the
        // chosen structure belongs to the row's country.
        Map<String, List<DynamicObject>> salayStructureMap = querySalayStructure(countrySet, countryNumberSet);
        long end4 = System.currentTimeMillis();
        log.info("AdjFileBatchImportPlugin #querySalayStructure,currentDataSize is:{}, spend time is：{}", billdatas.size(), end4 - end3);

        // personNameEmployeeMap is filled with name to employee for rows that gave only a name;
        // the returned map groups current employees by employee number.
        Map<String, DynamicObject> personNameEmployeeMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, List<DynamicObject>> empnumberEmployDysMap = queryEmployeePerson(personNumbers, personNames, personNameEmployeeMap);
        log.info("AdjFileBatchImportPlugin beforeSave employPersonMap.keySet:{}", empnumberEmployDysMap.keySet());
        long end5 = System.currentTimeMillis();
        log.info("AdjFileBatchImportPlugin #queryEmployeePerson,currentDataSize is:{}, spend time is：{}", billdatas.size(), end5 - end4);

        // Employee ids from both the number and the name lookups drive the employment,
        // existing-file and position-relation queries below.
        Set<Long> employeeIds = empnumberEmployDysMap.values().stream().flatMap(Collection::stream).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // A live key-set view of the employee map, used per row to test whether a work number was
        // found.
        Set<String> personNumberSets = empnumberEmployDysMap.keySet();
        DynamicObject[] depempDyObjs = queryDepemp(employeeIds);
        long end6 = System.currentTimeMillis();
        log.info("AdjFileBatchImportPlugin #queryDepemp,currentDataSize is:{}, spend time is：{}", billdatas.size(), end6 - end5);

        // biznumberMap groups employment numbers by employee number, and empnumberDepempMap keys
        // each employment by the combined employee number and employment number. Example: employee
        // E01 with employments B1 and B2 yields biznumberMap {E01: [B1, B2]} and two entries in
        // empnumberDepempMap.
        Map<String, Set<String>> biznumberMap = Maps.newHashMapWithExpectedSize(depempDyObjs.length);
        Map<String, DynamicObject> empnumberDepempMap = Maps.newHashMapWithExpectedSize(depempDyObjs.length);
        for (DynamicObject depempDy : depempDyObjs) {
            String empnumber = depempDy.getString("employee.empnumber");
            String number = depempDy.getString("number");
            HCDMCollectionUtil.putSetIntoMap(biznumberMap, empnumber, number);
            empnumberDepempMap.put(combineStrings(empnumber, number), depempDy);
        }
        log.info("查询业务编码集为：{}", JSON.toJSONString(biznumberMap));
        // 根据人员id查询在职定调薪档案
        Map<String, List<DynamicObject>> keyAdjfilenumberMap = queryAdjFileByPersonIds(employeeIds);
        long end7 = System.currentTimeMillis();
        log.info("AdjFileBatchImportPlugin #queryAdjFileByPersonIds,currentDataSize is:{}, spend time is：{}", billdatas.size(), end7 - end6);
        // 根据档案编号集查询在职定调薪档案
        Map<String, DynamicObject> adjFileNumberMap = queryAdjFileByNumber(adjFileNumbers, null);
        long end8 = System.currentTimeMillis();
        log.info("AdjFileBatchImportPlugin #queryAdjFileByNumber,currentDataSize is{}, spend time is：{}", billdatas.size(), end8 - end7);
        // Collects the data-rule filters and, when the user lacks all-org rights, an org
        // restriction, for the permission-filtered file query.
        List<QFilter> qFilter = new ArrayList<>();
        List<QFilter> permissionFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("0VO5EV13=I9W", "hcdm_adjfileinfo", "47150e89000000ac");
        if (null != permissionFilter) {
            log.info("adjfile import permissionFilter is: {}", permissionFilter);
            qFilter.addAll(permissionFilter);
        } else {
            //空filter，不返回任何数据
            QFilter voidFilter = new QFilter("1", QCP.not_equals, 1);
            qFilter.add(voidFilter);
            log.info("have no right filter to import adjfile info.");
        }
        // The permitted orgs are used twice: to restrict the file query here and to check the org
        // of each new file further down.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("28","0VO5EV13=I9W", "hcdm_adjfileinfo", "4730fc9f000003ae");
        if (!permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            log.info("adjfile import permOrgs = {}", hasPermOrgs);
            qFilter.add(new QFilter("org", QCP.in, hasPermOrgs));
        }
        long end9 = System.currentTimeMillis();
        Map<String, DynamicObject> adjFileNumberPermMap = queryAdjFileByNumber(adjFileNumbers, qFilter);
        long end10 = System.currentTimeMillis();
        log.info("AdjFileBatchImportPlugin #queryAdjFileByNumberWithPermQFiter,currentDataSize is:{}, spend time is：{}", billdatas.size(), end10 - end9);

        DynamicObject[] empposorgrelDyObjs = SalaryAdjFileServiceHelper.queryJobByPersonalEmpposorgrel(employeeIds, biznumberSet, true);
        long end11 = System.currentTimeMillis();
        log.info("AdjFileBatchImportPlugin #queryJobByPersonalEmpposorgrel,currentDataSize is:{}, spend time is：{}", billdatas.size(), end11 - end10);
        // Keyed by the combined employee number and relation number, so each row can find its
        // relation from its work number and business number.
        Map<String, DynamicObject> empposorgrelMap = Maps.newHashMapWithExpectedSize(empposorgrelDyObjs.length);
        for (DynamicObject empposorgrelDy : empposorgrelDyObjs) {
            String empnumber = empposorgrelDy.getString("employee.empnumber");
            String number = empposorgrelDy.getString("number");
            empposorgrelMap.put(combineStrings(empnumber, number), empposorgrelDy);
        }

        // Second pass: each row either hits continue after logging an error or gets its JSON
        // filled for saving.
        for (Iterator<ImportBillData> itBill = billdatas.iterator(); itBill.hasNext(); ) {
            final ImportBillData rowData = itBill.next();
            if (rowData == null) {
                return;
            }
            JSONObject jsonObject = rowData.getData();
            log.info("AdjFileBatchImportPlugin beforeSave jsonObject:{}", jsonObject);
            // This check must stay first, because the steps after it read the person, country, org
            // and salary system objects with no null check.
            String mustColNames = validateBasedataMustCol(jsonObject);
            if (null != mustColNames) {
                String errMsg = ResManager.loadKDString("不存在或者不符合字段筛选条件，请调整。", "AdjFileImportDataLogger_2", "swc-hcdm-business", new Object[0]);
                log(rowData.getStartIndex(), mustColNames + errMsg, logger);
                continue;
            }
            String personNumber = jsonObject.getJSONObject("person").getString("number");
            String personName = jsonObject.getJSONObject("person").getString("name");
            // A row passes when its work number matched a current employee or, failing that, its
            // name matched one from the name lookup.
            if (!personNumberSets.contains(personNumber) && !personNameEmployeeMap.containsKey(personName)) {
                String errorMsg = MessageFormat.format(
                        ResManager.loadKDString("工号{0}：该人员在系统中不存在，请调整。", "AdjFileBatchImportPlugin_13",
                                "swc-hcdm-formplugin", new Object[0]), personNumber);
                log(rowData.getStartIndex(), errorMsg, logger);
                continue;
            }
            // The number found through the name is written back into the row JSON, so the
            // duplicate check and setNeedFieldToTargetJson see a work number for this row.
            if (SWCStringUtils.isEmpty(personNumber)) {
                // 未填工号时根据姓名获取工号
                personNumber = personNameEmployeeMap.get(personName).getString("empnumber");
                jsonObject.getJSONObject("person").put("number", personNumber);
            }
            // Runs after the number is filled in, so two rows naming the same person, once by
            // number and once by name, yield equal keys and the second is rejected.
            if (checkParamRepeat(logger, empnumberEmployDysMap, rowData, personNumber)) {
                continue;
            }

            String countryName = jsonObject.getJSONObject("country").getString("name");
            // When a country number is given it wins: the name is replaced by the looked-up name
            // and written back into the JSON, so the structure check and later steps use the
            // resolved name.
            String countryNumber = jsonObject.getJSONObject("country").getString("number");
            if (SWCStringUtils.isNotEmpty(countryNumber)) {
                countryName = countryMap.get(countryNumber);
                jsonObject.getJSONObject("country").put("name", countryName);
            }
            // The row is kept when its country number resolved, or when its country name is a key
            // of the map returned by queryCountryInfo.
            if (!countryMap.containsKey(countryNumber) && !countrysMap.containsKey(countryName)) {
                log(rowData.getStartIndex(),
                        ResManager.loadKDString("薪酬管理属地不存在或者不符合字段筛选条件，请调整。",
                                "AdjFileBatchImportPlugin_38", "swc-hcdm-formplugin", new Object[0]), logger);
                continue;
            }
            //当薪酬结构表存在一个结构数据时的校验
            List<DynamicObject> salayStructureDyObjs = salayStructureMap.get(countryName);
            if (!CollectionUtils.isEmpty(salayStructureDyObjs)) {
                List<String> salaystructureNameList = salayStructureDyObjs.stream().map(object -> object.getString("name")).collect(Collectors.toList());
                String salaystructureName = jsonObject.getJSONObject("salaystructure") == null ? "" : jsonObject.getJSONObject("salaystructure").getString("name");
                if (StringUtils.isNotBlank(salaystructureName) && !salaystructureNameList.contains(salaystructureName)) {
                    String repeatMsg = ResManager.loadKDString("工号{0}：{1}薪酬结构所属国家/地区与薪酬管理属地不匹配，请调整。",
                            "AdjFileBatchImportPlugin_14", "swc-hcdm-formplugin", new Object[0]);
                    String errMsg = MessageFormat.format(repeatMsg, personNumber, empnumberEmployDysMap.get(personNumber).get(0).getString("person.name"));
                    log(rowData.getStartIndex(), errMsg, logger);
                    continue;
                }
            } else {
                String repeatMsg = ResManager.loadKDString("工号{0}：{1}薪酬结构所属国家/地区与薪酬管理属地不匹配，请调整。",
                        "AdjFileBatchImportPlugin_14", "swc-hcdm-formplugin", new Object[0]);
                String errMsg = MessageFormat.format(repeatMsg, personNumber, empnumberEmployDysMap.get(personNumber).get(0).getString("person.name"));
                log(rowData.getStartIndex(), errMsg, logger);
                continue;
            }
            //业务数据校验
            String biznumber = jsonObject.getString("biznumber");
            // The employee's position relation must exist for this exact business number;
            // otherwise the row is rejected.
            DynamicObject empposorgrelDy = empposorgrelMap.get(combineStrings(personNumber, biznumber));
            if (null == empposorgrelDy) {
                String errMsg = MessageFormat.format(ResManager.loadKDString("业务编码“{0}”在系统中不存在，请调整。",
                        "AdjFileBatchImportPlugin_20", "swc-hcdm-formplugin", new Object[0]), biznumber);
                log(rowData.getStartIndex(), errMsg, logger);
                continue;
            }
            // A relation whose datastatus is "-1" is rejected.
            if (SWCStringUtils.equals("-1", empposorgrelDy.getString("datastatus"))) {
                String errMsg = ResManager.loadKDString("填写的业务编码已废弃，请重新选择。",
                        "AdjFileBatchImportPlugin_25", "swc-hcdm-formplugin", new Object[0]);
                log(rowData.getStartIndex(), errMsg, logger);
                continue;
            }

            // As with the country, an org number takes precedence and is turned into a name
            // through orgMap; the name is later turned into an id through orgIdMap.
            String orgName = jsonObject.getJSONObject("org").getString("name");
            String orgNumber = jsonObject.getJSONObject("org").getString("number");
            if (!SWCStringUtils.isEmpty(orgNumber)) {
                orgName = orgMap.get(orgNumber);
            }

            // The salary system follows the same rule: a given number is resolved to a name, and
            // the name is later resolved to an id.
            String stdscmName = jsonObject.getJSONObject("stdscm").getString("name");
            String stdscmNumber = jsonObject.getJSONObject("stdscm").getString("number");
            if (!SWCStringUtils.isEmpty(stdscmNumber)) {
                stdscmName = stdScmMap.get(stdscmNumber);
            }
            // The relation's isprimary value "1" becomes the text "true" and any other value
            // "false"; this text is the last part of the combined key.
            String isprimary = empposorgrelDy.getString("isprimary").equals("1") ? "true" : "false";
            String importAdjFileNumber = jsonObject.getString("number");
            // 判断组合key对应的定调薪档案是否存在
            String employeeId = empposorgrelDy.getString("employee.id");
            String orgId = orgIdMap.get(orgName);
            String countryId = countryIdMap.get(countryName);
            String stdscmId = stdscmIdMap.get(stdscmName);
            // The combined key decides the path: a hit in the existing-file map means the row
            // updates that file, a miss means the row creates a new file.
            String combineKeyStr = combineStrings(employeeId, orgId, countryId, stdscmId, isprimary);
            log.info("AdjFileBatchImportPlugin beforeSave combineKeyStr:{}", combineKeyStr);
            List<DynamicObject> keyAdjDyObjList = keyAdjfilenumberMap.get(combineKeyStr);
            if (!CollectionUtils.isEmpty(keyAdjDyObjList)) {
                String keyPersonName = keyAdjDyObjList.get(0).getString("person.name");
                // Without a file number an existing file cannot be updated, so the row is rejected
                // rather than creating a second file under the same key.
                if (null == importAdjFileNumber) {
                    String errMsg = MessageFormat.format(ResManager.loadKDString("工号{0}：{1}的定调薪档案已存在系统中，若需更新，请填写档案编号。",
                            "AdjFileBatchImportPlugin_3", "swc-hcdm-formplugin", new Object[0]), personNumber, keyPersonName);
                    log(rowData.getStartIndex(), errMsg, logger);
                    continue;
                }
                // 判断对应档案编号的定调薪档案是否存在
                String keyEmpnumber = keyAdjDyObjList.get(0).getString("employee.empnumber");
                // The entered number must belong to some file in the unfiltered lookup; otherwise
                // the number itself is wrong.
                if (!adjFileNumberMap.containsKey(importAdjFileNumber)) {
                    String errMsg = MessageFormat.format(ResManager.loadKDString("工号{0}：{1}的定调薪档案编号填写不正确，请确认并调整。",
                            "AdjFileBatchImportPlugin_19", "swc-hcdm-formplugin", new Object[0]), personNumber, keyPersonName);
                    log(rowData.getStartIndex(), errMsg, logger);
                    continue;
                }
                // The file exists but was not returned under the permission filters, so the user
                // may not update it.
                if (!adjFileNumberPermMap.containsKey(importAdjFileNumber)) {
                    String msg = ResManager.loadKDString("工号{0}：{1}的定调薪档案不在权限范围内，请确认并调整。"
                            , "AdjFileBatchImportPlugin_15", "swc-hcdm-formplugin", new Object[0]);
                    String errMsg = MessageFormat.format(msg, keyEmpnumber, keyPersonName);
                    log(rowData.getStartIndex(), errMsg, logger);
                    continue;
                }
                // The entered number must also be one of the files under this same combined key; a
                // number that belongs to another person or combination is rejected here.
                DynamicObject keyAdjDyObj = keyAdjDyObjList.stream().filter(obj -> obj.getString("number").equals(importAdjFileNumber)).findFirst().orElse(null);
                String importFileStatus = adjFileNumberMap.get(importAdjFileNumber).getString("status");
                if (keyAdjDyObj == null) {
                    String msg = ResManager.loadKDString("工号{0}：{1}的定调薪档案编号填写不正确，请确认并调整。"
                            , "AdjFileBatchImportPlugin_8", "swc-hcdm-formplugin", new Object[0]);
                    String errMsg = MessageFormat.format(msg, keyEmpnumber, keyPersonName);
                    log(rowData.getStartIndex(), errMsg, logger);
                    continue;
                }
                //状态过滤
                if (SWCStringUtils.equals(importFileStatus, "B")
                        || SWCStringUtils.equals(importFileStatus, "D")
                        || SWCStringUtils.equals(importFileStatus, "E")) {
                    String msg = ResManager.loadKDString("定调薪档案编号：{0}只有定调薪档案状态为暂存、已审核才能进行操作。"
                            , "AdjFileBatchImportPlugin_6", "swc-hcdm-formplugin", new Object[0]);
                    String errMsg = MessageFormat.format(msg, importAdjFileNumber);
                    log(rowData.getStartIndex(), errMsg, logger);
                    continue;
                } else if (SWCStringUtils.equals(keyAdjDyObj.getString("enable"), "0")
                        || SWCStringUtils.equals(keyAdjDyObj.getString("status"), "C")) {
                    setNeedFieldToTargetJson(jsonObject, empnumberDepempMap, empposorgrelMap, "saveafteraudit", keyAdjDyObj);
                } else {
                    setNeedFieldToTargetJson(jsonObject, empnumberDepempMap, empposorgrelMap, "save", keyAdjDyObj);
                }
                // The update path always ends here, so the org permission and save steps below
                // apply only to rows with no existing file under the key.
                continue;
            }

            // New files: the resolved org id must be among the permitted orgs; a null org id skips
            // this check.
            if (!permOrgs.hasAllOrgPerm()) {
                List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
                log.info("adjfile import permOrgs = {}", hasPermOrgs);
                if (null != orgId && !hasPermOrgs.contains(Long.valueOf(orgId))) {
                    String msg = ResManager.loadKDString("工号{0}：{1}的定调薪档案不在权限范围内，请确认并调整。"
                            , "AdjFileBatchImportPlugin_15", "swc-hcdm-formplugin", new Object[0]);
                    String errMsg = MessageFormat.format(msg, personNumber, empnumberEmployDysMap.get(personNumber).get(0).getString("person.name"));
                    log(rowData.getStartIndex(), errMsg, logger);
                    continue;
                }
            }

            if (!biznumberMap.get(personNumber).contains(biznumber)) {
                String msg = ResManager.loadKDString("业务编码：{0}非{1}（{2}）的业务编码，请确认并调整。",
                        "AdjFileBatchImportPlugin_4", "swc-hcdm-formplugin", new Object[0]);
                String errMsg = MessageFormat.format(msg, biznumber, empnumberEmployDysMap.get(personNumber).get(0).getString("person.name"), personNumber);
                log(rowData.getStartIndex(), errMsg, logger);

            }
            // New-file path: operation type save and no existing file object, which also makes
            // setNeedFieldToTargetJson blank the file number.
            setNeedFieldToTargetJson(jsonObject, empnumberDepempMap, empposorgrelMap, "save", null);
        }

        long end = System.currentTimeMillis();
        log.info("AdjFileBatchImportPlugin #beforesave,currentDataSize is:{}, spend time is：{}", billdatas.size(), end - start);
    }

    /**
     * Builds the row's comparison entity and records it in sameData; set membership depends on the
     * equality defined by AdjFileImportEntity. Returns true and logs the repeat when the entity
     * was already recorded. Because a row is recorded before its later checks run, a row that
     * fails afterwards still holds its key and a later row with the same values is still flagged.
     * The work number is part of the entity as well, so the same eight column values for different
     * people do not clash.
     */
    private boolean checkParamRepeat(ImportLogger logger, Map<String, List<DynamicObject>> empnumberEmployDysMap, ImportBillData rowData, String personNumber) {
        // 先校验导入参数，"业务编码"、"薪酬管理组织"、"薪酬管理属地"、"属地员工类别"、"薪酬体系"、"挂靠行政组织"、"薪酬管理人员组"、
        // "档案生效日期"共八个下拉列的组合不能重复，否则提示不能新增重复数据
        AdjFileImportEntity entity = assembleAdjFileImportEntity(rowData);
        if (sameData.contains(entity)) {
            String repeatMsg = ResManager.loadKDString("工号{0}：{1}已存在相同“业务编码”、“薪酬管理组织”、“薪酬管理属地”、“属地员工类别”、“薪酬体系”、“挂靠行政组织”、“薪酬管理人员组”、“档案生效日期”的定调薪档案，不能重复新增，请调整。",
                    "AdjFileBatchImportPlugin_10", "swc-hcdm-formplugin", new Object[0]);
            String errMsg = MessageFormat.format(repeatMsg, personNumber, empnumberEmployDysMap.get(personNumber).get(0).getString("person.name"));
            log(rowData.getStartIndex(), errMsg, logger);
            return true;
        } else {
            sameData.add(entity);
            return false;
        }
    }

    /**
     * 根据任职记录补全导入行所需字段，并写入操作类型、数据来源和已有档案
     */
    private void setNeedFieldToTargetJson(JSONObject jsonObject, Map<String, DynamicObject> empnumberDepempMap,
                                          Map<String, DynamicObject> empposorgrelMap, String opType, DynamicObject keyAdjDyObj) {
        // Fills the row JSON from the position relation found by work number and business number,
        // then writes the operation type, data source, business number and existing file object.
        // The relation fields are written only when the relation is found.
        JSONObject person = jsonObject.getJSONObject("person");
        String personNumber = person.getString("number");
        String biznumber = jsonObject.getString("biznumber");
        String combineStrings = combineStrings(personNumber, biznumber);
        if (!SWCObjectUtils.isEmpty(empposorgrelMap)) {
            DynamicObject empposorgrel = empposorgrelMap.get(combineStrings);
            if (!SWCObjectUtils.isEmpty(empposorgrel)) {
                String empposorgrelId = empposorgrel.getString("id");
                String employeeId = empposorgrel.getString("employee.id");
                String depempId = empposorgrel.getString("depemp.id");
                // Each reference is written as a small object that carries its value and the
                // property used to import it, built by buildJsonObjectWithProp.
                jsonObject.put("empposorgrel", buildJsonObjectWithProp(empposorgrelId, "id"));
                String jobId = empposorgrel.getString("job.id");
                // 任职数据中职位非空时才写入
                if (SWCStringUtils.isNotEmpty(jobId) && !jobId.trim().equals("0")) {
                    jsonObject.put("job", buildJsonObjectWithProp(jobId, "id"));
                }
                jsonObject.put("employee", buildJsonObjectWithProp(employeeId, "id"));
                jsonObject.put("depemp", buildJsonObjectWithProp(depempId, "id"));
                String personId = empposorgrel.getString("person.id");
                // The person reference is switched to import by id, replacing the number or name
                // lookup with the relation's person id.
                person.put("importprop", "id");
                person.put("id", personId);
                boolean isprimary = empposorgrel.getBoolean("isprimary");
                jsonObject.put("isprimary", isprimary);
                // The file type is derived from the relation's primary flag through
                // AdjFileTypeEnum, so it replaces any type given in the row.
                int adjType = AdjFileTypeEnum.getTypeByIsPrimary(isprimary);
                jsonObject.put("type", adjType);
                log.info("AdjFileBatchImportPlugin empposorgrel params：" + "personNumber is{}、biznumber is{}、empposorgrelId is:{}、jobId is:{}、employeeId is:{}、depempId is:{}、personId is:{}、adjType is:{}"
                        , personNumber, biznumber, empposorgrelId, jobId, employeeId, depempId, personId, adjType);
                // The file's effective date defaults to the relation's start date only when the
                // row left it empty.
                Date bsed = jsonObject.getDate("bsed");
                if (ObjectUtils.isEmpty(bsed)) {
                    jsonObject.put("bsed", empposorgrel.getDate("startdate"));
                }

                //从任职记录获取岗位放入json
                String positionIdStr = empposorgrel.getString("position.id");
                jsonObject.put("position", buildJsonObjectWithProp(positionIdStr, "id"));
                log.info("position id is:{}", positionIdStr);

                // 默认本部行政组织是任职记录上的行政组织
                String adminorgNumber = empposorgrel.getString("adminorg.number");
                JSONObject assoadminorg = jsonObject.getJSONObject("assoadminorg");
                //如果没有录入挂靠行政组织就默认是行政组织
                if (ObjectUtils.isEmpty(assoadminorg)) {
                    jsonObject.put("assoadminorg", buildJsonObjectWithProp(adminorgNumber, "number"));
                }
                jsonObject.put("adminorg", buildJsonObjectWithProp(adminorgNumber, "number"));
                log.info("adminorg number is:{}", adminorgNumber);

                //挂靠行政组织默认是录入的挂靠行政组织
                String assoAdminorgNumber = jsonObject.getJSONObject("assoadminorg").getString("number");
                log.info(" assoadminorg number is: {}", assoAdminorgNumber);

                // 划转标识默认为否
                jsonObject.put("escrowstaff", Boolean.FALSE);
                // 如果行政组织和挂靠行政组织不同，则说明发生了划转，划转标识为是
                if (StringUtils.isNotBlank(adminorgNumber) && StringUtils.isNotBlank(assoAdminorgNumber) && !adminorgNumber.equals(assoAdminorgNumber)) {
                    jsonObject.put("escrowstaff", Boolean.TRUE);
                }
            }
        }
        // The operation type is written even when no relation was found.
        jsonObject.put("optype", opType);
        // New-file saves have their number replaced by a single space, while update rows keep the
        // entered file number.
        if (null == keyAdjDyObj && "save".equals(opType)) {
            jsonObject.put("number", " ");
        }
        jsonObject.put("datasource", AdjFileDataSourceEnum.BATCH.getCode());
        jsonObject.put("biznumber", biznumber);
        // Holds the existing file for update rows and null for new files.
        jsonObject.put("dynamicObject", keyAdjDyObj);
    }

    /**
     * Example: id "123" and prop "id" produce {"id": "123", "importprop": "id"}.
     */
    private JSONObject buildJsonObjectWithProp(String id, String prop) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(prop, id);
        jsonObject.put("importprop", prop);
        return jsonObject;
    }

    /**
     * 根据人员id查询在职定调薪档案
     */
    private Map<String, List<DynamicObject>> queryAdjFileByPersonIds(Set<Long> personIds) {
        // Although the parameter is named personIds, the query filters on employee.id, and the
        // caller passes employee ids. Only current, enabled files whose status is not E are read,
        // grouped by the combined key of employee id, org id, country id, salary system id and
        // isprimary. Example: two files for employee 1001 under the same org, country and salary
        // system with the same flag fall into one group.
        String selectProperties = SWCHisBaseDataHelper.getSelectProperties(mainEntityType);
        QFilter filter = new QFilter("iscurrentversion", QCP.equals, "1");
        filter.and(new QFilter("status", QCP.not_equals, "E"));
        //过滤冻结的档案
        filter.and(new QFilter("enable", QCP.equals, "1"));
        DynamicObject[] adjfileinfos = queryBatchByLongs("hcdm_adjfileinfo", selectProperties, "employee.id", personIds, filter);
        Map<String, List<DynamicObject>> collectIds = Arrays.stream(adjfileinfos).collect(Collectors.groupingBy(object ->
                combineStrings(object.getString("employee.id"), object.getString("org.id"),
                        object.getString("country.id"), object.getString("stdscm.id"),
                        object.getString("isprimary")))
        );
        log.info("AdjFileBatchImportPlugin queryAdjFileByPersonIds:{}", collectIds);
        return collectIds;
    }

    // 查询当前版本的员工任职信息
    private DynamicObject[] queryDepemp(Set<Long> personIds) {
        // Reads current-version employments with id, number, person, employee and adminorg;
        // beforeSave keys them by employee.empnumber and number.
        QFilter filter = new QFilter("iscurrentversion", QCP.equals, "1");
        return queryBatchByLongs("hrpi_depemp", "id,number,person,employee,adminorg",
                "employee.id", personIds, filter);
    }

    // 组装用于重复校验的导入实体
    private AdjFileImportEntity assembleAdjFileImportEntity(ImportBillData billData) {
        // Builds the comparison entity for checkParamRepeat. Missing person, org, country, salary
        // system, depcytype and empgroup objects have already been rejected by the required-column
        // check, so only assoadminorg needs its null guard and defaults to an empty string. The
        // effective date is read as text, so two rows with the same date written differently do
        // not count as equal.
        JSONObject jsonObject = billData.getData();
        // 人员
        String personNumber = jsonObject.getJSONObject("person").getString("number");
        // 薪酬管理组织
        String orgName = jsonObject.getJSONObject("org").getString("name");
        // 薪酬管理属地
        String countryName = jsonObject.getJSONObject("country").getString("name");
        // 薪酬体系
        String stdscmName = jsonObject.getJSONObject("stdscm").getString("name");
        // 业务编码
        String biznumber = jsonObject.getString("biznumber");
        // 属地员工类别
        String depcytypeName = jsonObject.getJSONObject("depcytype").getString("name");
        // 挂靠行政组织
        String adminorgNumber = jsonObject.getJSONObject("assoadminorg") == null ? "" : jsonObject.getJSONObject("assoadminorg").getString("number");
        // 薪酬管理人员组
        String empgroupName = jsonObject.getJSONObject("empgroup").getString("name");
        // 档案生效日期
        String bsed = jsonObject.getString("bsed");
        return new AdjFileImportEntity(personNumber, orgName, countryName, stdscmName, biznumber, depcytypeName, adminorgNumber, empgroupName, bsed);
    }

    /**
     * Looks up current employees by work number and by name. Name matches fill employPersonMap
     * with name to employee, keeping the later one when two employees share a name. Their number
     * groups are added with putIfAbsent, so results from the number lookup are not replaced by the
     * name lookup. Example: two current employees named the same resolve to whichever comes last
     * in the query result.
     */
    private Map<String, List<DynamicObject>> queryEmployeePerson(Set<String> personNumbers, Set<String> personNames, Map<String, DynamicObject> employPersonMap) {
        Map<String, List<DynamicObject>> result = Maps.newHashMapWithExpectedSize(16);
        if (null != personNumbers && personNumbers.size() > 0) {
            QFilter filter = new QFilter("iscurrentversion", QCP.equals, "1");
            DynamicObject[] persons = queryBatch("hrpi_employee", "id,person,empnumber", "empnumber", personNumbers, filter);
            result.putAll(Arrays.stream(persons).collect(Collectors.groupingBy(dy -> dy.getString("empnumber"))));
        }
        if (null != personNames && personNames.size() > 0) {
            QFilter filter = new QFilter("iscurrentversion", QCP.equals, "1");
            DynamicObject[] persons = queryBatch("hrpi_employee", "id,person,empnumber", "person.name", personNames, filter);
            employPersonMap.putAll(Arrays.stream(persons).collect(Collectors.toMap(object -> object.getString("person.name"), Function.identity(), (a1, b1) -> b1)));
            Arrays.stream(persons).collect(Collectors.groupingBy(dy -> dy.getString("empnumber"))).forEach(result::putIfAbsent);
        }
        return result;
    }

    private Map<String, List<DynamicObject>> querySalayStructure(Set<String> countrySet, Set<String> countryNumberSet) {
        // The number set is used when it is non-empty, otherwise the name set. Both branches group
        // by country name, matching the per-row lookup by the resolved country name.
        if (null != countryNumberSet && countryNumberSet.size() > 0) {
            DynamicObject[] persons = queryBatch("hcdm_salaystructure", "id, country.name, name", "country.number", countryNumberSet, null);
            return Arrays.stream(persons).collect(Collectors.groupingBy(o1 -> o1.getString("country.name")));
        } else if (null != countrySet && countrySet.size() > 0) {
            DynamicObject[] persons = queryBatch("hcdm_salaystructure", "id, country.name, name", "country.name", countrySet, null);
            return Arrays.stream(persons).collect(Collectors.groupingBy(o1 -> o1.getString("country.name")));
        } else {
            return Maps.newHashMapWithExpectedSize(16);
        }
    }

    private String dataRepeatPropertyMsg(DynamicObjectType dynamicObjectType, String... propertyNames) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < propertyNames.length; i++) {
            String propertyName = propertyNames[i];
            if (i != propertyNames.length - 1) {
                sb.append('“').append(dynamicObjectType.getProperty(propertyName).getDisplayName()).append("”、");
            } else {
                sb.append('“').append(dynamicObjectType.getProperty(propertyName).getDisplayName()).append('”');
            }
        }
        return sb.toString();
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Rows that already have log entries under their start index are counted as failures and
        // kept out of the conversion; the rest move through conversion, filtering, add-or-update
        // checks, the dedicated validator and the insert operation.
        long start = System.currentTimeMillis();
        log.info("-----------save()-----------------begin");
        List<ImportRowEntity> rowInfoList = new ArrayList<>(rowdatas.size());
        for (ImportBillData rowData : rowdatas) {
            Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
            List<ImportLogger.ImportLog> logList = logCache.get(rowData.getStartIndex());
            if (logList != null && logList.size() > 0) {
                logger.fail();
            } else {
                rowInfoList.add(new ImportRowEntity(rowData.getStartIndex(), rowData.getEndIndex(), rowData.getData()));
            }
        }
        MainEntityType mainEntityType = super.buildMainEntityType(null);
        // When every row already failed, nothing is converted and the method returns early.
        if (rowInfoList.isEmpty()) {
            return null;
        }
        long start1 = System.currentTimeMillis();
        ImportDataConvertToDyObjHelper convertToDyObj = new ImportDataConvertToDyObjHelper(getImportDataLogger());
        convertToDyObj.assembleImportData(mainEntityType, rowInfoList, logger);
        long end1 = System.currentTimeMillis();
        log.info("AdjFileBatchImportPlugin #assembleImportData,currentDataSize is:{}, spend time is：{}", rowdatas.size(), end1 - start1);
        // Drops rows that the conversion step logged errors for, so later steps see only
        // convertible rows.
        rowInfoList = ImportDataLoggerHelper.filterImportableData(mainEntityType, rowInfoList, logger);

        // The add-or-update check comes before the dedicated validator, and the validator's own
        // filtering drops any rows it logged, so only rows that pass every step reach
        // executeImport.
        rowInfoList = verifyAddOrUpdateImport(rowInfoList, mainEntityType, logger);
        rowInfoList = validateImportData(mainEntityType.getName(), rowInfoList, logger);
        executeImport(rowInfoList, logger);
        dealLogger(rowdatas, logger);
        log.info("logger delRows size is: {}", logger.getDelRows().size());
        long end = System.currentTimeMillis();
        // 统计累计导入数据量和耗时
        this.totalSpendTime += (end - start);
        this.totalImportCount += rowdatas.size();
        log.info("AdjFileBatchImportPlugin #save,totaldata is:{}, spend time is：{}", this.totalImportCount, this.totalSpendTime);
        log.info("-----------save()-----------------end");
        // The result is always null; outcomes are reported through the logger.
        return null;
    }

    private void executeImport(List<ImportRowEntity> rowInfoList, ImportLogger logger) {
        // Runs the import with opType set to insert and the code-rule option variable set, passing
        // the status field name to ImportDataOperation.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("opType", "insert");
        operateOption.setVariableValue("coderule_billno_from_initAbstractCodeRule", "coderule_billno_from_init_value_of_operation");
        ImportDataOperation dataOperation = new ImportDataOperation(operateOption, "status");
        dataOperation.executeImportData(mainEntityType, rowInfoList, ctx, logger);
    }

    /**
     * 取消校验状态校验
     */
    @Override
    public boolean validateStatus(ImportLogger logger, ImportRowEntity rowInfo, DynamicObject entityDyobj) {
        return true;
    }

    // 对导入数据集特殊校验
    private List<ImportRowEntity> validateImportData(String entityId, List<ImportRowEntity> rowInfoList, ImportLogger logger) {
        AbstractImportDataValidator importDataValidator = new AdjFileImportDataValidator(rowInfoList, entityId,
                logger, this.getImportDataLogger());
        importDataValidator.validate();
        return ImportDataLoggerHelper.filterImportableData(this.mainEntityType, rowInfoList, logger);
    }

    private ValidateDataResults validateNewAdjFile(JSONObject jsonObject, long personId) {
        ValidateDataResults results = new ValidateDataResults();

        String orgName = jsonObject.getJSONObject("org").getString("name");
        long orgId = queryEntryId(BOS_ORG, "name", orgName);
        String countryName = jsonObject.getJSONObject("country").getString("name");
        long countryId = queryEntryId("bd_country", "name", countryName);
        String stdScmName = jsonObject.getJSONObject("stdscm").getString("name");
        long stdscmId = queryEntryId("hcdm_stdscm", "name", stdScmName);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjfileinfo");
        QFilter qFilter = new QFilter("person", QCP.equals, personId);
        qFilter.and(new QFilter("org", QCP.equals, orgId));
        qFilter.and(new QFilter("country", QCP.equals, countryId));
        qFilter.and(new QFilter("stdscm", QCP.equals, stdscmId));
        BaseDataHisHelper.addHisCurrFilter(qFilter);

        QFilter[] qFilters = new QFilter[]{qFilter};
        DynamicObject[] dyObjs = helper.query("id, number, person, org, country, stdscm, type", qFilters);

        if (dyObjs.length == 0) {
            results.setSuccess(true);
        } else {
            results.setSuccess(false);
            results.setAdjFileInfoDyObj(dyObjs[0]);
        }
        return results;
    }

    private long queryEntryId(String EntryId, String propertie, String value) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(EntryId);
        QFilter qFilter = new QFilter(propertie, QCP.equals, value);
        QFilter[] qFilters = new QFilter[]{qFilter};
        DynamicObject dynamicObject = helper.queryOne(qFilters);
        if (dynamicObject == null) {
            return 0L;
        }
        return dynamicObject.getLong("id");
    }

    private DynamicObject queryOne(String entryId, String selectProperties, String fieldName, String value, QFilter filter) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entryId);
        QFilter qFilter = new QFilter(fieldName, QCP.equals, value);
        if (null != filter) {
            qFilter.and(filter);
        }
        QFilter[] qFilters = new QFilter[]{qFilter};
        return helper.queryOne(selectProperties, qFilters);
    }

    /**
     * Builds an IN filter on the given long values, adds the optional extra filter with AND, and
     * runs one query on the named entity.
     */
    private DynamicObject[] queryBatchByLongs(String entryId, String selectProperties, String fieldName, Set<Long> longValues, QFilter filter) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entryId);
        QFilter qFilter = new QFilter(fieldName, QCP.in, longValues);
        if (null != filter) {
            qFilter.and(filter);
        }
        QFilter[] qFilters = new QFilter[]{qFilter};
        return helper.query(selectProperties, qFilters);
    }

    static class ValidateDataResults {
        private boolean isSuccess = true;
        private DynamicObject adjFileInfoDyObj;

        public boolean isSuccess() {
            return isSuccess;
        }

        public void setSuccess(boolean success) {
            isSuccess = success;
        }

        public DynamicObject getAdjFileInfoDyObj() {
            return adjFileInfoDyObj;
        }

        public void setAdjFileInfoDyObj(DynamicObject adjFileInfoDyObj) {
            this.adjFileInfoDyObj = adjFileInfoDyObj;
        }
    }

    /**
     * Numbers take priority over names. Both branches fill countryMap with number to name and
     * countryIdMap with name to id, but the returned grouping is keyed by number in the first
     * branch and by name in the second. An empty query result returns an empty map and leaves both
     * output maps unfilled. Names must be unique among the matched countries, because toMap
     * without a merge function throws IllegalStateException on a repeated key.
     */
    private Map<String, List<DynamicObject>> queryCountryInfo(Set<String> countrySet, Set<String> countryNumberSet, Map<String, String> countryIdMap, Map<String, String> countryMap) {
        if (null != countryNumberSet && countryNumberSet.size() > 0) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("bd_country");
            QFilter filter = new QFilter("number", QCP.in, countryNumberSet);
            DynamicObject[] countrys = helper.query("name,number", new QFilter[]{filter});
            if (ArrayUtils.isEmpty(countrys)) {
                return Maps.newHashMapWithExpectedSize(0);
            }
            countryMap.putAll(Arrays.stream(countrys).collect(Collectors.toMap(o1 -> o1.getString("number"), v1 -> v1.getString("name"))));
            countryIdMap.putAll(Arrays.stream(countrys).collect(Collectors.toMap(o1 -> o1.getString("name"), v1 -> v1.getString("id"))));
            return Arrays.stream(countrys).collect(Collectors.groupingBy(o1 -> o1.getString("number")));
        } else if (null != countrySet && countrySet.size() > 0) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("bd_country");
            QFilter filter = new QFilter("name", QCP.in, countrySet);
            DynamicObject[] countrys = helper.query("name,number", new QFilter[]{filter});
            if (ArrayUtils.isEmpty(countrys)) {
                return Maps.newHashMapWithExpectedSize(0);
            }
            countryMap.putAll(Arrays.stream(countrys).collect(Collectors.toMap(o1 -> o1.getString("number"), v1 -> v1.getString("name"))));
            countryIdMap.putAll(Arrays.stream(countrys).collect(Collectors.toMap(o1 -> o1.getString("name"), v1 -> v1.getString("id"))));
            return Arrays.stream(countrys).collect(Collectors.groupingBy(o1 -> o1.getString("name")));
        }
        return Maps.newHashMapWithExpectedSize(0);
    }

    /**
     * Reads only current-version, enabled salary systems with status C. It uses numbers when any
     * were given, otherwise names, and fills stdscmIdMap with name to id. It returns number to
     * name, so the caller turns a number into a name and the name into an id.
     */
    private Map<String, String> queryStdScm(Set<String> stdScmNameSet, Set<String> stdScmNumberSet, Map<String, String> stdscmIdMap) {
        if (null != stdScmNumberSet && stdScmNumberSet.size() > 0) {
            SWCDataServiceHelper stdScmHelper = new SWCDataServiceHelper("hcdm_stdscm");
            QFilter filter = new QFilter("number", QCP.in, stdScmNumberSet);
            filter.and(new QFilter("iscurrentversion", QCP.equals, "1"));
            filter.and("enable", QCP.equals, "1");
            filter.and("status", QCP.equals, "C");
            DynamicObject[] stdScmDynamics = stdScmHelper.query("name,number", new QFilter[]{filter});
            if (ArrayUtils.isEmpty(stdScmDynamics)) {
                return Maps.newHashMapWithExpectedSize(0);
            }
            stdscmIdMap.putAll(Arrays.stream(stdScmDynamics).collect(Collectors.toMap(o1 -> o1.getString("name"), v1 -> v1.getString("id"))));
            return Arrays.stream(stdScmDynamics).collect(Collectors.toMap(o1 -> o1.getString("number"), v1 -> v1.getString("name")));
        } else if (null != stdScmNameSet && stdScmNameSet.size() > 0) {
            SWCDataServiceHelper stdScmHelper = new SWCDataServiceHelper("hcdm_stdscm");
            QFilter filter = new QFilter("name", QCP.in, stdScmNameSet);
            filter.and("enable", QCP.equals, "1");
            filter.and("status", QCP.equals, "C");
            filter.and(new QFilter("iscurrentversion", QCP.equals, "1"));
            DynamicObject[] stdScmDynamics = stdScmHelper.query("name,number", new QFilter[]{filter});
            if (ArrayUtils.isEmpty(stdScmDynamics)) {
                return Maps.newHashMapWithExpectedSize(0);
            }
            stdscmIdMap.putAll(Arrays.stream(stdScmDynamics).collect(Collectors.toMap(o1 -> o1.getString("name"), v1 -> v1.getString("id"))));
            return Arrays.stream(stdScmDynamics).collect(Collectors.toMap(o1 -> o1.getString("number"), v1 -> v1.getString("name")));
        }
        return Maps.newHashMapWithExpectedSize(0);
    }

    private Map<String, String> queryOrgByNumber(Set<String> countrySet, Map<String, String> orgIdMap) {
        SWCDataServiceHelper orgHelper = new SWCDataServiceHelper("bos_org");
        QFilter filter = new QFilter("number", QCP.in, countrySet);
        filter.and("enable", QCP.equals, "1");
        filter.and("status", QCP.equals, "C");
        DynamicObject[] orgDynamics = orgHelper.query("name,number", new QFilter[]{filter});

        orgIdMap.putAll(Arrays.stream(orgDynamics).collect(Collectors.toMap(k1 -> k1.getString("number"), v1 -> v1.getString("id"))));
        return Arrays.stream(orgDynamics).collect(Collectors.toMap(o1 -> o1.getString("number"), v1 -> v1.getString("name")));
    }

    /**
     * Reads only enabled orgs with status C. It uses numbers when any were given, otherwise names,
     * and returns number to name. The name-to-id merge keeps the first id when two matched orgs
     * share a name.
     */
    private Map<String, String> queryOrg(Set<String> orgNumberSet, Set<String> orgNameSet, Map<String, String> orgIdMap) {
        if (null != orgNumberSet && orgNumberSet.size() > 0) {
            SWCDataServiceHelper orgHelper = new SWCDataServiceHelper("bos_org");
            QFilter filter = new QFilter("number", QCP.in, orgNumberSet);
            filter.and("enable", QCP.equals, "1");
            filter.and("status", QCP.equals, "C");
            DynamicObject[] orgDynamics = orgHelper.query("name,number", new QFilter[]{filter});
            if (ArrayUtils.isEmpty(orgDynamics)) {
                return Maps.newHashMapWithExpectedSize(0);
            }
            orgIdMap.putAll(Arrays.stream(orgDynamics).collect(Collectors.toMap(k1 -> k1.getString("name"), v1 -> v1.getString("id"), (v1, v2) -> v1)));
            return Arrays.stream(orgDynamics).collect(Collectors.toMap(o1 -> o1.getString("number"), v1 -> v1.getString("name")));
        } else if (null != orgNameSet && orgNameSet.size() > 0) {
            SWCDataServiceHelper orgHelper = new SWCDataServiceHelper("bos_org");
            QFilter filter = new QFilter("name", QCP.in, orgNameSet);
            filter.and("enable", QCP.equals, "1");
            filter.and("status", QCP.equals, "C");
            DynamicObject[] orgDynamics = orgHelper.query("name,number", new QFilter[]{filter});
            if (ArrayUtils.isEmpty(orgDynamics)) {
                return Maps.newHashMapWithExpectedSize(0);
            }
            orgIdMap.putAll(Arrays.stream(orgDynamics).collect(Collectors.toMap(k1 -> k1.getString("name"), v1 -> v1.getString("id"), (v1, v2) -> v1)));
            return Arrays.stream(orgDynamics).collect(Collectors.toMap(o1 -> o1.getString("number"), v1 -> v1.getString("name")));
        }
        return Maps.newHashMapWithExpectedSize(0);
    }

    /**
     * Builds the six required nested columns with their localized labels. A new map is built on
     * each call, which means once for every row checked by validateBasedataMustCol.
     */
    private Map<String, MultiLangEnumBridge> getMustColMapMap() {
        Map<String, MultiLangEnumBridge> mustColMap = new HashMap<>(16);

        mustColMap.put("person", new MultiLangEnumBridge("人员", "AdjFileBatchImportPlugin_26", "swc-hcdm-formplugin"));
        mustColMap.put("org", new MultiLangEnumBridge("薪酬管理组织", "AdjFileBatchImportPlugin_27", "swc-hcdm-formplugin"));
        mustColMap.put("country", new MultiLangEnumBridge("薪酬管理属地", "AdjFileBatchImportPlugin_28", "swc-hcdm-formplugin"));
        mustColMap.put("stdscm", new MultiLangEnumBridge("薪酬体系", "AdjFileBatchImportPlugin_29", "swc-hcdm-formplugin"));
        mustColMap.put("empgroup", new MultiLangEnumBridge("薪酬管理人员组", "AdjFileBatchImportPlugin_30", "swc-hcdm-formplugin"));
        mustColMap.put("depcytype", new MultiLangEnumBridge("属地员工类别", "AdjFileBatchImportPlugin_31", "swc-hcdm-formplugin"));

        return mustColMap;
    }
}
