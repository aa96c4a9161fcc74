package kd.swc.hcdm.opplugin.adjapprbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪申请单的暂存与保存（savedraft、save）：表单在选项 changeEntryRowIndex 中传入改过的明细行号，每个改过的行写回其调薪人员
 * 的分录（明细行的 dy_ 列取自分录的同名字段，分录没有时取人员的），然后按单据全部调薪人员重算单据的总金额（定薪单据取金额，
 * 调薪单据取调薪金额）。
 */
public class AdjApprBillSaveOp extends AbstractOperationServicePlugIn {

    private static final String ADJ_APPR_PERSON = "hcdm_adjapprperson";

    private static final String BILL_ENTRY = "adjapprdetailentry";

    private static final String PERSON_ENTRY = "entryentity";

    private static final String KEY_PREFIX = "dy_";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String changedRowIndexes = this.getOption().getVariableValue("changeEntryRowIndex", null);
        Set<Integer> rowIndexes = changedRowIndexes == null ? null
            : JSON.parseObject(changedRowIndexes, new TypeReference<Set<Integer>>() {
            });
        for (DynamicObject bill : e.getDataEntities()) {
            if (rowIndexes != null && !rowIndexes.isEmpty()) {
                this.writeBackRows(bill, rowIndexes);
            }
            this.setTotalAmount(bill);
        }
    }

    private void writeBackRows(DynamicObject bill, Set<Integer> rowIndexes) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(BILL_ENTRY);
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper(ADJ_APPR_PERSON);
        Map<Long, DynamicObject> persons = new LinkedHashMap<>(rowIndexes.size());
        for (Integer rowIndex : rowIndexes) {
            if (rowIndex == null || rowIndex < 0 || rowIndex >= rows.size()) {
                continue;
            }
            DynamicObject row = rows.get(rowIndex);
            long personId = row.getLong("id");
            DynamicObject person = persons.get(personId);
            if (person == null) {
                person = personHelper.loadSingle(personId);
                if (person == null) {
                    continue;
                }
                persons.put(personId, person);
            }
            long personEntryId = row.getLong("adjperentryid");
            for (DynamicObject personEntry : person.getDynamicObjectCollection(PERSON_ENTRY)) {
                if (personEntry.getLong("id") == personEntryId) {
                    toPersonRow(row, person, personEntry);
                }
            }
        }
        DecAdjApprGridHelper.saveAdjApprPerson(new ArrayList<>(persons.values()));
    }

    /**
     * 明细行写回调薪人员及其分录（DecAdjApprGridHelper 由人员与分录组成明细行的反向）。
     */
    private static void toPersonRow(DynamicObject row, DynamicObject person, DynamicObject personEntry) {
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (!name.startsWith(KEY_PREFIX)) {
                continue;
            }
            String field = name.substring(KEY_PREFIX.length());
            if (personEntry.containsProperty(field)) {
                personEntry.set(field, row.get(name));
            } else if (person.containsProperty(field)) {
                person.set(field, row.get(name));
            }
        }
    }

    private void setTotalAmount(DynamicObject bill) {
        Object billId = bill.getPkValue();
        if (billId == null || Long.valueOf(0L).equals(billId)) {
            return;
        }
        String amountField = AdjAttributionType.DECATTRTYPE.getCode().equals(DecAdjApprGridHelper.getAttributionType(bill))
            ? "amount" : "actualamount";
        DynamicObject[] persons = new SWCDataServiceHelper(ADJ_APPR_PERSON).loadDynamicObjectArray(
            new QFilter[] {new QFilter("adjapprbill", "=", billId)});
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject person : persons) {
            for (DynamicObject personEntry : person.getDynamicObjectCollection(PERSON_ENTRY)) {
                BigDecimal amount = personEntry.getBigDecimal(amountField);
                if (amount != null) {
                    totalAmount = totalAmount.add(amount);
                }
            }
        }
        bill.set("totalamount", totalAmount);
    }
}
