/*
 * Each bill goes through two steps in order. First, the rows listed in the option are written back
 * to their person records. Second, the bill total is recomputed from
 * `DecAdjApprGridHelper.loadBillPersons`. The write-back loads each person at most once, copies a
 * row into the person entry whose id matches the row's `adjperentryid`, and saves all touched
 * persons in one call. The total is computed after that save.
 */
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
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪申请单的暂存与保存（savedraft、save）：表单在选项 changeEntryRowIndex 中传入改过的明细行号，每个改过的行写回其调薪人员
 * 的分录（明细行的 dy_ 列取自分录的同名字段，分录没有时取人员的），然后按单据全部调薪人员重算单据的总金额（定薪单据取金额，
 * 调薪单据取调薪金额）。
 */
public class AdjApprBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // When the option is absent, no rows are written back, but the total is still recomputed.
        String changedRowIndexes = this.getOption().getVariableValue("changeEntryRowIndex", null);
        // The option holds a JSON array. For example, "[0,3,3]" becomes the set {0,3}, so a
        // repeated index is written back once.
        Set<Integer> rowIndexes = changedRowIndexes == null ? null
            : JSON.parseObject(changedRowIndexes, new TypeReference<Set<Integer>>() {
            });
        for (DynamicObject bill : e.getDataEntities()) {
            // An empty set skips the write-back the same way a missing option does.
            if (rowIndexes != null && !rowIndexes.isEmpty()) {
                this.writeBackRows(bill, rowIndexes);
            }
            this.setTotalAmount(bill);
        }
    }

    private void writeBackRows(DynamicObject bill, Set<Integer> rowIndexes) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(DecAdjApprCreateGridHelper.ENTRY_KEY);
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper(DecAdjApprGridHelper.ADJ_APPR_PERSON);
        // The map is keyed by person id, so several changed rows for one person share one loaded
        // object and one save. Insertion order keeps the save list in order of first appearance.
        Map<Long, DynamicObject> persons = new LinkedHashMap<>(rowIndexes.size());
        for (Integer rowIndex : rowIndexes) {
            // Indexes outside the grid are skipped without an error. For example, with 5 rows, -1
            // and 5 are ignored and 0 to 4 are used.
            if (rowIndex == null || rowIndex < 0 || rowIndex >= rows.size()) {
                continue;
            }
            DynamicObject row = rows.get(rowIndex);
            // The row's own id is used as the person record's id.
            long personId = row.getLong("id");
            DynamicObject person = persons.get(personId);
            if (person == null) {
                person = personHelper.loadSingle(personId);
                // A person that cannot be loaded is not cached, so its row is dropped and nothing
                // is saved for it.
                if (person == null) {
                    continue;
                }
                persons.put(personId, person);
            }
            long personEntryId = row.getLong("adjperentryid");
            DynamicObjectCollection personEntries =
                person.getDynamicObjectCollection(DecAdjApprCreateGridHelper.PERSON_ENTRY_KEY);
            // The loop does not stop at the first match. If no entry matches, the row is not
            // copied, but the person is still saved because it is already cached.
            for (DynamicObject personEntry : personEntries) {
                if (personEntry.getLong("id") == personEntryId) {
                    DecAdjApprGridHelper.toPersonRow(row, person, personEntry);
                }
            }
        }
        // This runs even when every index was skipped; in that case it receives an empty list.
        DecAdjApprGridHelper.saveAdjApprPerson(new ArrayList<>(persons.values()));
    }

    private void setTotalAmount(DynamicObject bill) {
        Object billId = bill.getPkValue();
        // A bill with a null or 0 key keeps whatever total it already has.
        if (billId == null || Long.valueOf(0L).equals(billId)) {
            return;
        }
        // For example, attribution code equal to `DECATTRTYPE` sums "amount". Any other value,
        // including null, sums "actualamount".
        String amountField = AdjAttributionType.DECATTRTYPE.getCode().equals(DecAdjApprGridHelper.getAttributionType(bill))
            ? "amount" : "actualamount";
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject person : DecAdjApprGridHelper.loadBillPersons(bill)) {
            for (DynamicObject personEntry
                : person.getDynamicObjectCollection(DecAdjApprCreateGridHelper.PERSON_ENTRY_KEY)) {
                BigDecimal amount = personEntry.getBigDecimal(amountField);
                // Null amounts are skipped. For example, entries of 100, null and 50 give 150. A
                // bill with no persons gets zero.
                if (amount != null) {
                    totalAmount = totalAmount.add(amount);
                }
            }
        }
        bill.set("totalamount", totalAmount);
    }
}
