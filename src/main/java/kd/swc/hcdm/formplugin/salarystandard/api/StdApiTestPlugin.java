/*
 * Backs a test form that lets a user call the salary standard query service, flip two JVM system
 * properties, and run, check or repair the upgrade of standard table data. The click handler
 * routes each button key either to an inline branch or to stdUpgradeStep23. That method reads
 * standard ids from a code editor and then runs one of these: the step 2 and step 3 upgrade tasks,
 * the data checks, or a direct SQL scene. It then records the action in a log view entry and an
 * operation log. Within this class, checkData is the method that sets the loghold field to the
 * value the execute button needs.
 */
package kd.swc.hcdm.formplugin.salarystandard.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.SimpleStdRangeMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.StdMatchParamWithDepEmp;
import kd.sdk.swc.hcdm.common.stdtab.StdRangeNameFormatParam;
import kd.sdk.swc.hcdm.common.stdtab.StdTableDataQueryParam;
import kd.sdk.swc.hcdm.service.spi.SalaryStdQueryService;
import kd.swc.hcdm.business.check.CheckDataHelper;
import kd.swc.hcdm.business.check.ICheckService;
import kd.swc.hcdm.business.matchprop.SalaryStdMatchManager;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;
import kd.swc.hcdm.business.task.StdTableContrastDataUpgradeTask;
import kd.swc.hcdm.business.task.StdTableDataUpgradeTask;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.BaseResult;
import kd.swc.hsbp.common.util.SWCDbUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 薪酬标准表相关接口测试页面
 */
public class StdApiTestPlugin extends AbstractFormPlugin {
    /**
     * All SQL in this class runs on the hcdm route through this field, except executeDbSql, which
     * builds its own route with the same name.
     */
    private DBRoute dbRoute = new DBRoute("hcdm");

    /**
     * Key of the code editor that is both input and output. It takes comma-separated standard ids,
     * custom SQL or the check value, and checkData overwrites it with its report.
     */
    private static final String STD_UPGRADE_CODE_EDIT = "codeeditap1";
    /**
     * Checkbox field. When it is set, the step 2 and step 3 tasks get the backup-table queries
     * below before they run.
     */
    private static final String IS_FROM_BAKTB = "isfrombaktb";
    /**
     * The value of this field picks the branch in doSuperSql. Any value other than the four scene
     * constants runs no SQL there but is still logged.
     */
    private static final String DATA_SCENE = "datascene";
    private static final String DATA_SCENE_CUSTOM = "0"; // 自定义sql
    private static final String DATA_SCENE_REMOVE_STEP2_REPEATE = "1"; // 移除步骤2重复数据
    private static final String DATA_SCENE_REMOVE_ALL = "2"; // 移除所有已升级数据
    private static final String DATA_SCENE_FORCE_BAK_UP = "3"; // 强制备份旧表数据到bak表
    /**
     * Only counts when the current user is also a super user and the check button is pressed with
     * this exact text in the upgrade editor.
     */
    private static final String SRC_EXECUTE_TYPE = "13800000000"; // 开启执行按钮的口令

    /**
     * Entry queries for backup mode. Each takes one standard id as its single parameter and
     * returns that standard's rows from the matching backup table.
     */
    private static final String STEP2_QUERY_ENTRY_SQL = "SELECT FID,FSALARYSTDITEMID,FSALARYGRADEID,FSALARYRANKID,FSALARYCOUNT,FMIN,FMIDDLE,FMAX FROM T_HCDM_SALARYSTDDATABAK WHERE FID = ?";
    private static final String STEP3_QUERY_ENTRY_SQL = "SELECT FID,FCONTRASTIDENTITY,FCONTRASTPARENTIDENTITY,FCONTRASTPROPCONFID,FCONTRASTPROPVALUE,FROWINDEX,FSUBINDEX,FCONTRASTPROPLABEL FROM T_HCDM_CONTRASTDATABAK WHERE FID = ?";
    /**
     * Main queries for backup mode. They pick standards that have backup rows but no rows yet in
     * the matching summary table, so a standard that already has summary rows is not picked again.
     * removeAllUpgrade clears summary rows so that standards become eligible again.
     */
    private static final String STEP2_QUERY_MAIN_SQL = "SELECT A.FID FROM T_HCDM_SALARYSTD A WHERE NOT EXISTS (SELECT FID FROM T_HCDM_STDSUMDATA B WHERE A.FID = B.FID) AND EXISTS (SELECT FID FROM T_HCDM_SALARYSTDDATABAK C WHERE A.FID = C.FID)";
    private static final String STEP3_QUERY_MAIN_SQL = "SELECT A.FID FROM T_HCDM_SALARYSTD A WHERE NOT EXISTS (SELECT FID FROM T_HCDM_CONTRASTSUMDATA B WHERE A.FID = B.FID) AND EXISTS (SELECT FID FROM T_HCDM_CONTRASTDATABAK C WHERE A.FID = C.FID)";
    private static Log logger = LogFactory.getLog(StdApiTestPlugin.class);

    /**
     * The confirm and confirm1 buttons get both click and item click listeners; every other button
     * here gets only a click listener.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        Button confirm = this.getView().getControl("confirm");
        confirm.addClickListener(this);
        confirm.addItemClickListener(this);
        Button confirm1 = this.getView().getControl("confirm1");
        confirm1.addClickListener(this);
        confirm1.addItemClickListener(this);

        Button confirm2 = this.getView().getControl("buttonap");
        confirm2.addClickListener(this);

        Button confirm3 = this.getView().getControl("buttonap1");
        confirm3.addClickListener(this);

        // step-23
        Button checkData = this.getView().getControl("checkdata");
        checkData.addClickListener(this);
        Button regradeupStep2 = this.getView().getControl("regradeupstep2");
        regradeupStep2.addClickListener(this);
        Button regradeupStep3 = this.getView().getControl("regradeupstep3");
        regradeupStep3.addClickListener(this);
        Button onekeyUpgrade = this.getView().getControl("onekeyupgrade");
        onekeyUpgrade.addClickListener(this);

        Button supperBtn = this.getView().getControl("supperbtn");
        supperBtn.addClickListener(this);

    }

    /**
     * Dispatches on the source control's key. Each branch returns after it finishes, so one branch
     * runs per click. The five upgrade keys all go to stdUpgradeStep23, with the key passed as the
     * action name.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();

        if (StringUtils.equals(source.getKey(),"confirm")){
            // Each entry row becomes one match request. personpropvalue is parsed as a map from
            // Long to a list of Long, keeping key order. unionId is the zero-based row position as
            // text ("0", "1", ...), giving each request a distinct id within the batch.
            List<StdMatchParamWithDepEmp> objects = Lists.newArrayList();
            DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
            int index = 0;
            for (DynamicObject row : rows) {
                StdMatchParamWithDepEmp param = new StdMatchParamWithDepEmp();
                objects.add(param);
                param.setStandardItemId(row.getLong("standarditem.id"));
                param.setStdScmId(row.getLong("stdscm.id"));
                param.setSalayStructureId(row.getLong("salaystructure.id"));
                param.setDepempId(row.getLong("depemp.id"));
                param.setPersonPropValue(JSON.parseObject(row.getString("personpropvalue"),
                        new TypeReference<Map<Long, List<Long>>>() {}, Feature.OrderedField));
                param.setUnionId(index++ + "");
            }

            List<SalaryStdMatchResultNew> salaryStdMatchResultNews =
                SalaryStdQueryService.get().batchMatchStdTableWithDepEmp(objects);
            this.getModel().setValue("result",JSON.toJSONString(salaryStdMatchResultNews));
            return;
        }

        if (StringUtils.equals(source.getKey(),"confirm1")){

            // Clearing the result first means that a blank parameter or method name leaves the
            // field empty instead of showing the previous call's output.
            this.getModel().setValue("result1",null);

            CodeEdit codeEditAp = this.getView().getControl("codeeditap");
            String paramJson = codeEditAp.getText();
            String methodName = (String)this.getModel().getValue("methodname");
            // Both the JSON text and the method name must be non-blank; otherwise no service is
            // called.
            if (StringUtils.isNotBlank(paramJson) && StringUtils.isNotBlank(methodName)) {
                SalaryStdQueryService queryService = SalaryStdQueryService.get();
                // An unrecognised method name leaves this empty string, which is serialized as a
                // quoted empty JSON string.
                Object result = "";

                switch(methodName){
                    case "getRankInfo":
                        result = queryService.getRankInfo((Collection<Long>)JSON.parseObject(paramJson, new TypeReference<List<Long>>() {}, Feature.OrderedField));
                    break;

                    case "getGradeInfo":
                        result = queryService.getGradeInfo((Collection<Long>)JSON.parseObject(paramJson, new TypeReference<List<Long>>() {}, Feature.OrderedField));
                        break;
                    case "getStdTableData":
                        result = queryService.getStdTableData((List<StdTableDataQueryParam>)JSON.parseObject(paramJson, new TypeReference<List<StdTableDataQueryParam>>() {}, Feature.OrderedField));
                        break;
                    case "matchRangeWithStdTableId":
                        result = queryService.matchRangeWithStdTableId((List<SimpleStdRangeMatchParam>)JSON.parseObject(paramJson, new TypeReference<List<SimpleStdRangeMatchParam>>() {}, Feature.OrderedField));
                        break;
                    case "getSalaryItemUseRankFlag":
                        result = queryService.getSalaryItemUseRankFlag(JSON.parseObject(paramJson, new TypeReference<Map<Long, List<Long>>>() {}, Feature.OrderedField));
                        break;
                    case "getStdRangeNameByRangeId":
                        result = queryService.getStdRangeNameByRangeId(JSON.parseObject(paramJson, new TypeReference<List<StdRangeNameFormatParam>>() {}, Feature.OrderedField));
                        break;
                    case "matchTableRangeBySalaryCountOrAmount":
                        result = queryService.matchTableRangeBySalaryCountOrAmount(JSON.parseObject(paramJson, new TypeReference<List<SalaryCountAmountMatchParam>>() {}, Feature.OrderedField));
                        break;
                    case "batchMatchStdTableWithDepEmp":
                        result = queryService.batchMatchStdTableWithDepEmp(JSON.parseObject(paramJson, new TypeReference<List<StdMatchParamWithDepEmp>>() {}, Feature.OrderedField));
                        break;
                    case "batchMatchStdTableWithAdjFile":
                        // Unlike the other cases, this one calls the business-layer match manager
                        // directly instead of the query service.
                        result = new SalaryStdMatchManager().batchMatchStdTableWithAdjFile(JSON.parseObject(paramJson, new TypeReference<List<MatchStdTableWithAdjFileParam>>() {}, Feature.OrderedField));

                        break;

                }
                String resultJson = JSON.toJSONString(result);
                this.getModel().setValue("result1",resultJson);
            }
            return;
        }

        if (StringUtils.equals(source.getKey(),"buttonap")){
            // The property defaults to true when unset, so the first click stores "false", and
            // each later click flips it. System properties are process-wide, so the new value
            // applies to every request on this JVM, not just this form.
            boolean enableConstraintValidate = Boolean.parseBoolean(
                    System.getProperty("swc_hcdm_enableConstaintValidateFormImport", "true"));
            String newFlag = enableConstraintValidate ? "false" : "true";
            System.setProperty("swc_hcdm_enableConstaintValidateFormImport", newFlag);
            this.getView().showTipNotification("swc_hcdm_enableConstaintValidateFormImport  value = "+newFlag);
            return;
        }

        if (StringUtils.equals(source.getKey(),"buttonap1")){
            // Zero or negative values are ignored, and the property keeps its earlier value.
            int billentryvalidatebatch = this.getModel().getDataEntity().getInt("billentryvalidatebatch");
            if (billentryvalidatebatch > 0){
                System.setProperty("swc_hcdm_enableAdjBillEntryValidateBatch",billentryvalidatebatch +"");
                this.getView().showTipNotification("swc_hcdm_enableAdjBillEntryValidateBatch  size = "+billentryvalidatebatch);
            }

            return;
        }

        if (StringUtils.equals(source.getKey(),"checkdata")){
            stdUpgradeStep23(source.getKey());
            return;
        }

        if (StringUtils.equals(source.getKey(),"regradeupstep2")){
            stdUpgradeStep23(source.getKey());
            return;
        }

        if (StringUtils.equals(source.getKey(),"regradeupstep3")){
            stdUpgradeStep23(source.getKey());
            return;
        }

        if (StringUtils.equals(source.getKey(),"onekeyupgrade")){
            stdUpgradeStep23(source.getKey());
            return;
        }
        if (StringUtils.equals(source.getKey(),"supperbtn")){
            stdUpgradeStep23(source.getKey());
        }
    }

    /**
     * 标准表升级相关
     */
    public void stdUpgradeStep23(String btnName){
        CodeEdit codeEditAp = this.getView().getControl(STD_UPGRADE_CODE_EDIT);
        // The editor text is read once here, before checkData can overwrite the editor with its
        // report, so the final log records what the user typed.
        String text = codeEditAp.getText();
        Set<Long> stdIds = getStdIds(text);

        // 升级2步, 3步task
        StdTableDataUpgradeTask step2Task = new StdTableDataUpgradeTask();
        StdTableContrastDataUpgradeTask step3Task = new StdTableContrastDataUpgradeTask();

        String opName = "";
        boolean isFromBaktb = this.getModel().getDataEntity().getBoolean(IS_FROM_BAKTB);

        switch(btnName){
            case "checkdata": // 校验
                // The check action ignores the parsed ids and the backup checkbox.
                opName = ResManager.loadKDString("校验", "StdApiTestPlugin_0", "swc-hcdm-formplugin");
                checkData();
                break;
            case "regradeupstep2": // 升级第2步
                opName = ResManager.loadKDString("升级第2步", "StdApiTestPlugin_1", "swc-hcdm-formplugin");

                // Backup mode swaps in the backup-table queries before any upgrade call, so both
                // the per-id upgrade and the full upgrade below use them.
                if (isFromBaktb){
                    step2Task.setQueryEntrySql(STEP2_QUERY_ENTRY_SQL);
                    step2Task.setQueryMainSql(STEP2_QUERY_MAIN_SQL);
                }

                // getStdIds always puts 0 in the set, so a size above one means the editor held at
                // least one other id. For "101,102" the loop upgrades 101 and 102 and skips the 0.
                // An empty or unparsable editor gives {0} and falls through to the full upgrade.
                if(stdIds.size() > 1){ // 指定了标准表id
                    for (Long stdId : stdIds) {
                        if (stdId == 0){
                            continue;
                        }
                        step2Task.upgradeDataWithBak(stdId);
                    }
                }else{
                    step2Task.upgradeStdDatas();
                }
                break;
            case "regradeupstep3": // 升级第3步
                opName = ResManager.loadKDString("升级第3步", "StdApiTestPlugin_2", "swc-hcdm-formplugin");
                if (isFromBaktb){
                    step3Task.setQueryMainSql(STEP3_QUERY_MAIN_SQL);
                    step3Task.setQueryEntrySql(STEP3_QUERY_ENTRY_SQL);
                }

                if(stdIds.size() > 1){
                    for (Long stdId : stdIds) {
                        if (stdId == 0){
                            continue;
                        }
                        step3Task.upgradeDataWithBak(stdId);
                    }
                }else{
                    step3Task.upgradeStdDatas();
                }
                break;
            case "onekeyupgrade": // 一键升级
                opName = ResManager.loadKDString("一键升级", "StdApiTestPlugin_3", "swc-hcdm-formplugin");
                // The steps run in this order: the main table field upgrade first, then step 2
                // data, then step 3 data. This path ignores both the editor ids and the backup
                // checkbox.
                step2Task.upgradeMainTableField();
                step2Task.upgradeStdDatas();
                step3Task.upgradeStdDatas();
                break;
            case "supperbtn":
                opName = ResManager.loadKDString("执行", "StdApiTestPlugin_4", "swc-hcdm-formplugin");
                String tips = ResManager.loadKDString("执行失败，请联系管理员。", "StdApiTestPlugin_12", "swc-hcdm-formplugin");
                // Only the value "superme" lets the SQL scenes run. Otherwise the failure message
                // is shown and logged with it as text.
                String logHold = (String)this.getModel().getDataEntity().getString("loghold");
                if ("superme".equals(logHold)){
                    doSuperSql(text, opName, tips);
                }else{
                    this.getView().showErrorNotification(tips);
                    writeLog(tips, opName);
                }
                break;
            default:
                break;

        }

        // The execute action writes its own log in both of its branches, so it is excluded here to
        // avoid a second entry. Every other key, including an unknown one with an empty action
        // name, is logged with the editor text and shows the success tip.
        if (!"supperbtn".equals(btnName)){
            writeLog(text, opName);
            showOpTips();
        }
    }

    /**
     * Runs the SQL scene chosen in the data scene field, then logs the editor text under the given
     * action name whether or not the scene succeeded. A failing scene shows the tips message
     * instead of the success tip.
     */
    private void doSuperSql(String text, String opName, String tips) {
        // 执行操作
        String dataScene = (String)this.getModel().getDataEntity().getString(DATA_SCENE);
        switch(dataScene){
            case DATA_SCENE_CUSTOM:
               // In the custom scene the whole editor text is executed as one statement.
               if (executeDbSql(text)){
                   showOpTips();
               }else{
                   this.getView().showErrorNotification(tips);
               }
                break;
            case DATA_SCENE_REMOVE_STEP2_REPEATE:
                // Starts the duplicate cleanup at depth zero. Its result is not checked, so this
                // scene shows the success tip once the cleanup returns.
                removeStep2RepeatData(0);
                showOpTips();
                break;
            case DATA_SCENE_REMOVE_ALL:
                if (removeAllUpgrade()){
                    showOpTips();
                }else{
                    this.getView().showErrorNotification(tips);
                }
                break;
            case DATA_SCENE_FORCE_BAK_UP:
                // 强制备份
                if (forceBakUpData()){
                    showOpTips();
                }else{
                    this.getView().showErrorNotification(tips);
                }
                break;
        }

        writeLog(text, opName );
    }

    /** 强制备份旧表数据到bak表
     * @return
     */
    private boolean forceBakUpData() {
        // Copies old step 2 and step 3 rows into their backup tables, skipping any entry id
        // already backed up, so running it again adds only rows that are new since the last run.
        // Both inserts share one new transaction. If either throws, the whole transaction is
        // marked for rollback, and the method returns false.
        boolean isSuccess = true;

        String step2bakSql = "INSERT INTO T_HCDM_SALARYSTDDATABAK (FENTRYID,FID,FSEQ,FSALARYSTDITEMID,FSALARYRANKID,FSALARYGRADEID,FSALARYCOUNT,FMIN,FMIDDLE,FMAX,FENTRYBOID) " +
                " SELECT FENTRYID,FID,FSEQ,FSALARYSTDITEMID,FSALARYRANKID,FSALARYGRADEID,FSALARYCOUNT,FMIN,FMIDDLE,FMAX,FENTRYBOID FROM T_HCDM_SALARYSTDDATA B " +
                " WHERE NOT EXISTS (SELECT FENTRYID FROM T_HCDM_SALARYSTDDATABAK A WHERE A.FENTRYID = B.FENTRYID)";

        String step3bakSql = "INSERT INTO T_HCDM_CONTRASTDATABAK (" +
                "FENTRYID,FID,FSEQ,FCONTRASTIDENTITY,FCONTRASTPARENTIDENTITY,FCONTRASTPROPCONFID,FCONTRASTPROPVALUE,FROWINDEX,FSUBINDEX,FCONTRASTPROPLABEL,FENTRYBOID) " +
                " SELECT FENTRYID,FID,FSEQ,FCONTRASTIDENTITY,FCONTRASTPARENTIDENTITY,FCONTRASTPROPCONFID,FCONTRASTPROPVALUE,FROWINDEX,FSUBINDEX,FCONTRASTPROPLABEL,FENTRYBOID FROM T_HCDM_CONTRASTDATA B " +
                " WHERE NOT EXISTS (SELECT FENTRYID FROM T_HCDM_CONTRASTDATABAK A WHERE A.FENTRYID = B.FENTRYID)";

        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDbUtil.execute(dbRoute, step2bakSql);
            SWCDbUtil.execute(dbRoute, step3bakSql);
        } catch (Exception exc) {
            logger.error("execute step2bakSql or step3bakSql fail", exc);
            isSuccess = false;
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }

        return isSuccess;
    }

    /** 移除所有已经升级过的数据
     * @return
     */
    private boolean removeAllUpgrade() {
        // Deletes the summary rows of every standard that still has old or backup source rows for
        // that step, so the step 2 and step 3 main queries will pick those standards up again.
        // Both deletes commit or roll back together, and a failure returns false.
        boolean isSuccess = true;
        // 删除步骤2, 3sql
        String deleteStep2Sql = "DELETE FROM T_HCDM_STDSUMDATA B WHERE B.FID IN (SELECT A.FID FROM T_HCDM_SALARYSTD A WHERE EXISTS (SELECT FID FROM T_HCDM_SALARYSTDDATA C WHERE A.FID = C.FID) OR EXISTS (SELECT FID FROM T_HCDM_SALARYSTDDATABAK D WHERE A.FID = D.FID))";
        String deleteStep3Sql = "DELETE FROM T_HCDM_CONTRASTSUMDATA B WHERE B.FID IN (SELECT A.FID FROM T_HCDM_SALARYSTD A WHERE EXISTS (SELECT FID FROM T_HCDM_CONTRASTDATA C WHERE A.FID = C.FID) OR EXISTS (SELECT FID FROM T_HCDM_CONTRASTDATABAK D WHERE A.FID = D.FID))";

        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDbUtil.execute(dbRoute, deleteStep2Sql);
            SWCDbUtil.execute(dbRoute, deleteStep3Sql);
        } catch (Exception exc) {
            logger.error("execute deleteStep2Sql or deleteStep3Sql fail", exc);
            isSuccess = false;
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }

        return isSuccess;
    }

    /**
     * 移除步骤2重复数据
     * @param num
     * @return
     */
    private boolean removeStep2RepeatData(int num) {
        // Each pass deletes one row from every FID and item group that has more than one row,
        // namely the one with the smallest entry id, and then recurses. A group of three rows
        // therefore needs two passes, and its largest entry id is the row kept. Recursion ends
        // when a pass finds no duplicates or num exceeds 100, so at most 101 passes delete rows.
        if (num > 100){
            return true;
        }

        // 查询重复记录
        StringBuilder checkSql = new StringBuilder();
        checkSql.append("SELECT FID,FSALARYSTDITEMID,MIN(FENTRYID) FENTRYID FROM T_HCDM_STDSUMDATA GROUP BY FID,FSALARYSTDITEMID  HAVING COUNT(FENTRYID) > 1");

        List<Map<String, Long>> repeatMaps = new ArrayList(10);
        // Each result row carries its group's smallest entry id under the alias FENTRYID, and that
        // is the row deleted in this pass.
        try(DataSet dateSet = (DataSet)SWCDbUtil.queryDataSet("removeStdStep2NewTablePre", dbRoute, checkSql.toString())){
            if (dateSet.hasNext()){
                // Holds one single-element parameter array per group, for the batched delete by
                // entry id.
                List<Object[]> params = new ArrayList(10);
                while(dateSet.hasNext()){
                    Row row = dateSet.next();
                    Map<String, Long> repeatMap = new HashMap(2);
                    repeatMap.put("stdId", row.getLong("FID"));
                    repeatMap.put("itemId", row.getLong("FSALARYSTDITEMID"));
                    params.add(new Long[]{row.getLong("FENTRYID")});
                    repeatMaps.add(repeatMap);
                }

                // 删除步骤2重复数据(fid+itemid取一条数据)
                String deleteSql = "DELETE FROM T_HCDM_STDSUMDATA WHERE FENTRYID = ?";
                SWCDbUtil.executeBatch(dbRoute, deleteSql, params);
                removeStep2RepeatData(num + 1);
                return true;
            }
        }

        logger.info("repeat stdId-itemId data = {}", SerializationUtils.toJsonString(repeatMaps));
        return true;
    }

    /**
     * Returns the execute call's result, or logs the exception and returns false when the call
     * throws.
     */
    private boolean executeDbSql(String sql){
        try{
            return DB.execute(new DBRoute("hcdm"), sql, null);
        }catch(Exception ex){
            logger.error("Error execute sql", ex);
            return false;
        }
    }
    /**
     * Writes two records. The first is a log view entry whose modifycontent is JSON: the fixed
     * title under c, "0" under k, and under loghold a map with the action name under c, an empty
     * string under o, and the text or a placeholder under n. The second is an operation log of the
     * text.
     */
    private void writeLog(String text, String opName) {
        // 日志记录
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hbss_logview");
        DynamicObject logDyn = logHelper.generateEmptyDynamicObject();
        String msg = ResManager.loadKDString("标准表数据升级", "StdApiTestPlugin_5", "swc-hcdm-formplugin");
        String detailMsg = ResManager.loadKDString("空","StdApiTestPlugin_6", "swc-hcdm-formplugin");

        logDyn.set("bizapp", "0VO5EV13=I9W");
        logDyn.set("bizobj", "hcdm_stdapitest");
        logDyn.set("user", RequestContext.get().getCurrUserId());
        logDyn.set("optime", new Date());

        logDyn.set("modifybillno", msg);
        Map<String, Object> logStyle = new HashMap(3);
        logStyle.put("c", msg);
        logStyle.put("k", "0");
        Map<String, String> detail = new HashMap(2);
        detail.put("c", opName);
        detail.put("o", "");
        detail.put("n", StringUtils.isEmpty(text) ? detailMsg : text);

        logStyle.put("loghold", detail);
        logDyn.set("modifycontent", SerializationUtils.toJsonString(logStyle));
        logHelper.saveOne(logDyn);

        // 保存操作日志
        String logContent = text;
        // Example: a 300-character SQL text is stored as its first 255 characters, while a null
        // text passes through unchanged.
        if (logContent != null && logContent.length() > 255){ // 防止越界
            logContent = logContent.substring(0, 255);
        }
        MultiLangEnumBridge opName2 = new MultiLangEnumBridge("执行", "StdApiTestPlugin_4", "swc-hcdm-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("%s", "StdApiTestPlugin_14", "swc-hcdm-formplugin");
        // The operation log uses the fixed execute action name whatever opName is, and the editor
        // text fills its single %s placeholder.
        SWCOpLogServiceHelper.addOpLog(this.getView(), "execute", opName2, "", opDesc, new String[]{logContent});
    }

    /**
     * 检测数据情况
     */
    private void checkData(){
       // Runs the four checks in order and replaces the editor contents with their numbered
       // report, so the ids or SQL typed there no longer appear in the editor afterwards.
       CodeEdit codeEditAp = this.getView().getControl(STD_UPGRADE_CODE_EDIT);

        StringBuilder sbMsg = new StringBuilder();
        // If the editor holds exactly the check value and the current user is a super user,
        // loghold is set to "superme" before the checks run. That is the value the execute branch
        // of stdUpgradeStep23 requires.
        if (SRC_EXECUTE_TYPE.equals(codeEditAp.getText())
                && PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())){
            this.getModel().setValue("loghold","superme");
        }
       // step 1
       checkSeqMapByGrade(sbMsg);

       // step 2
       checkSeqMapByRank(sbMsg);

        // step 3
        checkStep2OldTable(sbMsg);

        // step 4
        checkStep2NewTable(sbMsg);

        codeEditAp.setText(sbMsg.toString());
    }

    /**检查主表序號映射字段升级结果, 依据 薪等
     * @param sbMsg
     */
    private void checkSeqMapByGrade(StringBuilder sbMsg){
        // Lists salary grade rows whose FID matches a standard whose grade-rank sequence map is
        // still the empty rank and grade pair. Any such row marks the check as failed and adds its
        // FID to the error set. The set is wrapped with Collections.singleton, so the result holds
        // one element, the set itself.
        String scene =  ResManager.loadKDString("检查主表序号映射字段升级结果，依据薪等：", "StdApiTestPlugin_7", "swc-hcdm-formplugin");
        String checkSql = "SELECT THS.FID FROM T_HCDM_SALARYGRADE THS WHERE THS.FID IN ( SELECT FID FROM T_HCDM_SALARYSTD WHERE FGRADERANKSEQMAP = '{\"rank\":{},\"grade\":{}}' )";
        String str = CheckDataHelper.checkPoint(new ICheckService(){
            @Override
            public BaseResult<Set<Object>> doCheck(DBRoute dbRoute, String checkSql) {
                logger.info("StdApiTestPlugin checkSeqMapByGrade begin.....................");
                boolean isSuccess = true;
                Set<Long> errorIds = new HashSet<>(16);
                try (DataSet dateSet = (DataSet)SWCDbUtil.queryDataSet("checkStdSeqMapField1", dbRoute, checkSql.toString())) {
                    while (dateSet.hasNext()) {
                        Row row = dateSet.next();
                        errorIds.add(row.getLong("FID"));
                        isSuccess = false;
                    }
                }
                logger.info("StdApiTestPlugin checkSeqMapByGrade end.....................");
                return new BaseResult<>(isSuccess, Collections.singleton(errorIds), "");
            }
        },scene,dbRoute,checkSql);
        sbMsg.append(1).append(' ').append(str);
    }

    /**检查主表序號映射字段升级结果, 依据 薪档
     * @param sbMsg
     */
    private void checkSeqMapByRank(StringBuilder sbMsg){
        // The same check as the grade version, but against salary rank rows, reported under number
        // 2.
        String scene =  ResManager.loadKDString("检查主表序号映射字段升级结果，依据薪档：", "StdApiTestPlugin_8", "swc-hcdm-formplugin");
        String checkSql = "SELECT THS.FID FROM T_HCDM_SALARYRANK THS WHERE THS.FID IN ( SELECT FID FROM T_HCDM_SALARYSTD WHERE FGRADERANKSEQMAP = '{\"rank\":{},\"grade\":{}}' )";

        String str = CheckDataHelper.checkPoint(new ICheckService(){
            @Override
            public BaseResult<Set<Object>> doCheck(DBRoute dbRoute, String checkSql) {
                logger.info("StdApiTestPlugin checkSeqMapByRank begin.....................");
                boolean isSuccess = true;
                Set<Long> errorIds = new HashSet(16);
                try(DataSet dateSet = (DataSet)SWCDbUtil.queryDataSet("checkStdSeqMapField2", dbRoute, checkSql)){
                    while (dateSet.hasNext()){
                        Row row = dateSet.next();
                        errorIds.add(row.getLong("FID"));
                        isSuccess = false;
                    }
                }
                logger.info("StdApiTestPlugin checkSeqMapByRank end.....................");
                return new BaseResult<>(isSuccess, Collections.singleton(errorIds), "");
            }
        },scene,dbRoute,checkSql);

        sbMsg.append(2).append(' ').append(str);
    }

    /**检查第2步旧表是否还存在数据
     * @param sbMsg
     */
    private void checkStep2OldTable(StringBuilder sbMsg){
        String scene =  ResManager.loadKDString("检查第2步旧表是否还存在数据，依据旧表名：", "StdApiTestPlugin_9", "swc-hcdm-formplugin");

        // COUNT(*) yields one row. A non-zero total means old step 2 rows remain, and the count
        // itself becomes the error entry: 42 remaining rows give the set {42}.
        String checkSql = "SELECT COUNT(*) AS total FROM T_HCDM_SALARYSTDDATA";

        String str = CheckDataHelper.checkPoint(new ICheckService(){
            @Override
            public BaseResult<Set<Object>> doCheck(DBRoute dbRoute, String checkSql) {
                logger.info("StdApiTestPlugin checkStep2OldTable begin.....................");
                boolean isSuccess = true;
                Set<Integer> errorIds = new HashSet<>(16);
                try (DataSet dateSet = (DataSet) SWCDbUtil.queryDataSet("checkStdStep2oldTable", dbRoute, checkSql.toString())) {
                    while (dateSet.hasNext()) {
                        Row row = dateSet.next();
                        Integer total = row.getInteger("total");
                        if (total != null && total != 0){ // 并且数据存在
                            errorIds.add(total);
                            isSuccess = false;
                        }
                    }
                }
                logger.info("StdApiTestPlugin checkStep2OldTable end.....................");
                return new BaseResult<>(isSuccess, Collections.singleton(errorIds), "");
            }
        },scene,dbRoute,checkSql);

        sbMsg.append(3).append(' ').append(str);
    }

    /**检查第2步新表数据重复性，依据标准表id+项目id唯一
     * @param sbMsg
     */
    private void checkStep2NewTable(StringBuilder sbMsg){
        String scene =  ResManager.loadKDString("检查第2步新表数据重复性，依据标准表id+项目id唯一：", "StdApiTestPlugin_11", "swc-hcdm-formplugin");
        // Groups with the same FID and item id and more than one row are duplicates. Only each
        // group's FID is collected, so several duplicated items of one standard show as a single
        // id. removeStep2RepeatData uses the same grouping to clean them.
        String checkSql = "SELECT FID,FSALARYSTDITEMID,COUNT(FENTRYID) FROM T_HCDM_STDSUMDATA GROUP BY FID,FSALARYSTDITEMID  HAVING COUNT(FENTRYID) > 1";

        String str = CheckDataHelper.checkPoint(new ICheckService(){
            @Override
            public BaseResult<Set<Object>> doCheck(DBRoute dbRoute, String checkSql) {
                logger.info("StdApiTestPlugin checkStep2NewTable begin.....................");
                boolean isSuccess = true;
                Set<Long> errorIds = new HashSet(16);
                try(DataSet dateSet = (DataSet)SWCDbUtil.queryDataSet("checkStdStep2NewTable", dbRoute, checkSql)){
                    while (dateSet.hasNext()){
                        Row row = dateSet.next();
                        errorIds.add(row.getLong("FID"));
                        isSuccess = false;
                    }
                }
                logger.info("StdApiTestPlugin checkStep2NewTable end.....................");
                return new BaseResult<>(isSuccess, Collections.singleton(errorIds), "");
            }
        },scene,dbRoute,checkSql);

        sbMsg.append(4).append(' ').append(str);
    }

    private void showOpTips(){
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功","StdApiTestPlugin_10", "swc-hcdm-formplugin"));
    }

    // 转换为列表
    private Set<Long> getStdIds(String text){
        // The set always starts with 0, so a set of size one means no valid id was given. Text is
        // split on commas without trimming, and any part that fails to parse, including one with
        // spaces, is logged and added as 0. Example: "101,x,101, 102" gives {0, 101}, because the
        // duplicate 101 collapses and " 102" fails to parse.
        Set<Long> stdIds = new HashSet(16);
        stdIds.add(0L);
        // 为空
        if (StringUtils.isEmpty(text)){
            return stdIds;
        }

        String[] stdStrs = text.split(",");
        for (String stdStr : stdStrs) {
            long stdId = 0L;
            try{
                stdId = Long.parseLong(stdStr);
            }catch(Exception exc){
                logger.error("String can not be cast to Long, text = {}", text);
            }
            stdIds.add(stdId);
        }

        return stdIds;
    }

}
