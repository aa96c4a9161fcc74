/*
 * Handles each revision document in turn. For every row, the item is checked, the target record is
 * loaded (revise) or built together with a saved person (add), and a revision record is prepared.
 * Once all rows of a document are processed, any error in the result returns at once, which skips
 * this document's saves and every later document. Otherwise the records are saved first, and then
 * the revision records, each linked to its record and given one after-row of values.
 */
package kd.swc.hcdm.opplugin.decadjrecordrevision;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪记录修订与新增的保存（修订页面 hcdm_revision 的 donothing_save）：页面在选项 type 中说明是修订（revise）还是新增
 * （addnew）。修订时每行所修订的定调薪记录取行上的值；新增时每行新建定调薪记录（及其定调薪人员）。每行写一条修订记录
 * （hcdm_revisionrecord）：表头是修订前的值，分录是修订后的值。
 */
public class DecAdjRecordRevisionSaveOp extends AbstractOperationServicePlugIn {

    private static final String RECORD_ENTITY = "hcdm_salaryadjrecord";

    private static final String REVISION_RECORD_ENTITY = "hcdm_revisionrecord";

    private static final String REL_PERSON_ENTITY = "hcdm_decadjrelperson";

    /**
     * Any other type value, including a missing option, selects add mode.
     */
    private static final String TYPE_REVISE = "revise";

    /**
     * Row fields ending in this suffix are copied to the record under the name without the suffix.
     * For example, amount_r goes to amount.
     */
    private static final String RECORD_SUFFIX = "_r";

    /**
     * Row fields ending in this suffix are copied to the new person under the name without the
     * suffix.
     */
    private static final String PERSON_SUFFIX = "_p";

    /** 修订记录表头记下修订前的值、分录记下修订后的值（字段名加 after）的定调薪记录字段。 */
    private static final String[] REVISION_FIELDS = {"standarditem", "salarystd", "salaryadjrsn", "calctype", "amountstdrange",
        "salargrel", "amount"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        boolean isRevise = TYPE_REVISE.equals(this.getOption().getVariableValue("type", null));
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper(RECORD_ENTITY);
        SWCDataServiceHelper revisionHelper = new SWCDataServiceHelper(REVISION_RECORD_ENTITY);
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper(REL_PERSON_ENTITY);
        for (DynamicObject revision : e.getDataEntities()) {
            DynamicObjectCollection rows = revision.getDynamicObjectCollection("revisionentry");
            List<DynamicObject> records = new ArrayList<>(rows.size());
            List<DynamicObject> revisionRecords = new ArrayList<>(rows.size());
            for (int index = 0; index < rows.size(); index++) {
                DynamicObject row = rows.get(index);
                // The message uses 1-based row numbers (index + 1), so the third row shows 3. The
                // error's index stays 0-based.
                if (row.getDynamicObject("standarditem_r") == null) {
                    this.addError(String.format(ResManager.loadKDString("第%s行：请填写定调薪项目。", "DecAdjRecordRevisionSaveOp_0",
                        "swc-hcdm-opplugin"), index + 1), index);
                    continue;
                }
                // In revise mode the record is loaded by the row's thisrecord.id; in add mode it
                // starts as null and is created below.
                DynamicObject record = isRevise ? recordHelper.loadSingle(row.getLong("thisrecord.id")) : null;
                if (isRevise && record == null) {
                    this.addError(String.format(ResManager.loadKDString("第%s行：所修订的定调薪记录已不存在。",
                        "DecAdjRecordRevisionSaveOp_1", "swc-hcdm-opplugin"), index + 1), index);
                    continue;
                }
                // A new revision record is made for every row. Its header is filled only in revise
                // mode, so in add mode the before-values stay empty.
                DynamicObject revisionRecord = revisionHelper.generateEmptyDynamicObject();
                if (isRevise) {
                    for (String field : REVISION_FIELDS) {
                        // The before-values are captured here, before `copyValues` below
                        // overwrites the same record with the row's values.
                        revisionRecord.set(field, record.get(field));
                    }
                } else {
                    record = recordHelper.generateEmptyDynamicObject();
                    // New records are created with data status "1".
                    record.set("datastatus", "1");
                    DynamicObject person = copyValues(row, personHelper.generateEmptyDynamicObject(), PERSON_SUFFIX);
                    // Stripping the suffix from personname_p and empnumber_p would give personname
                    // and empnumber, not name and number, so these two are set by hand.
                    person.set("name", row.getString("personname_p"));
                    person.set("number", row.getString("empnumber_p"));
                    // In add mode each new person is saved as soon as its row is read, before the
                    // error check after the row loop.
                    personHelper.saveOne(person);
                    record.set("decadjrelperson", person);
                    // The person id is read only after `saveOne` has run.
                    record.set("relpersonid", person.getLong("id"));
                }
                // In revise mode this writes the row's values over the loaded record. In add mode
                // it fills the new record.
                copyValues(row, record, RECORD_SUFFIX);
                records.add(record);
                revisionRecords.add(revisionRecord);
            }
            // Any error in the result stops the method here. Earlier documents, which had no
            // errors, are already saved.
            if (!this.getOperationResult().getAllErrorInfo().isEmpty()) {
                return;
            }
            // Records are saved before the revision records that reference them.
            recordHelper.save(records.toArray(new DynamicObject[0]));
            // Both lists were filled for the same rows in the same order, so index i pairs a
            // record with its own revision record.
            for (int index = 0; index < records.size(); index++) {
                DynamicObject record = records.get(index);
                DynamicObject revisionRecord = revisionRecords.get(index);
                revisionRecord.set("salaryadjfile", record.get("salaryadjfile"));
                revisionRecord.set("salaryadjrecord", record);
                DynamicObject after = revisionRecord.getDynamicObjectCollection("entryentity").addNew();
                for (String field : REVISION_FIELDS) {
                    // Each after field is named with the suffix "after". For example, amount
                    // becomes amountafter.
                    after.set(field + "after", record.get(field));
                }
                this.getOperationResult().getSuccessPkIds().add(record.getPkValue());
            }
            revisionHelper.save(revisionRecords.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 行上以后缀结尾的字段值写入目标同名（去掉后缀）的字段。
     */
    private static DynamicObject copyValues(DynamicObject row, DynamicObject target, String suffix) {
        // Goes through the row type's properties. For example, amount_r is copied to amount only
        // when the target has an amount property; otherwise it is ignored.
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (!name.endsWith(suffix)) {
                continue;
            }
            String field = name.substring(0, name.length() - suffix.length());
            if (target.getDataEntityType().getProperty(field) != null) {
                target.set(field, row.get(name));
            }
        }
        return target;
    }

    /**
     * Row errors carry no key, only the 0-based row position.
     */
    private void addError(String message, int index) {
        this.getOperationResult().getAllErrorInfo().add(new OperateInfo("", message, ErrorLevel.Error, null, index));
    }
}
