/*
 * Drives the salary adjustment record revision page through host scripts, then checks both the
 * printed output and the stored records. Each test runs a script with run and matches its output
 * with assertPrinted. It then reads the store directly to confirm what the save wrote or left
 * alone. The second test replays the first script only up to its revise click, then adds its own
 * steps so that the save meets a row whose item is cleared.
 */
package kd.swc.hcdm.formplugin.decadjrecordrevision;

import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** The revision page's save, whose work the program's operation class does, run as the host runs it. */
public class OperationJobsTest {

    @Test
    public void revisedRecordsAreStoredAndTheirRevisionsListed() throws IOException {
        List<String> out = run(file("scripts/decadjrecordrevision/op-save.script"));
        // The expected lines come in order: the tip for having nothing selected, then one success
        // per save, then the revision rows, each with its amount before and after.
        assertPrinted(out, "tip: 请选择要执行的数据。", "success: 保存成功。", "success: 保存成功。",
            "row 0: salaryadjfile.number=FILE1, standarditem.name=Base salary, amount=5000, amountstdrangeshow=null, entryentity.amountafter=5600",
            "row 1: salaryadjfile.number=FILE1, standarditem.name=Base salary, amount=4000, amountstdrangeshow=null, entryentity.amountafter=4300");
        // compareTo is used rather than equals because BigDecimal equals also compares scale, so a
        // stored 5600.00 would fail equals; record 3000000001 now holds the revised 5600.
        assertEquals(0, new BigDecimal("5600").compareTo(Store.load("hcdm_salaryadjrecord", 3000000001L).getBigDecimal("amount")));
    }

    @Test
    public void aRowWithoutItsItemIsRefusedAndNothingIsStored() throws IOException {
        List<String> lines = new java.util.ArrayList<>(java.util.Arrays.asList(file("scripts/decadjrecordrevision/op-save.script")));
        // subList stops just before the script's revise line, so the script's setup runs but its
        // revision steps are replaced; if that exact line were missing, indexOf would return -1
        // and subList would throw.
        List<String> out = run(host.Scripts.with(lines.subList(0, lines.indexOf("in hsbp_nosrch_timeline_list#1 click revise")).toArray(new String[0]),
            "in hsbp_nosrch_timeline_list#1 select billlistap 0", "in hsbp_nosrch_timeline_list#1 click revise",
            "set amount_r 5600 0", "set standarditem_r null 0", "op donothing_save"));
        assertPrinted(out, "op donothing_save failed: 第1行：请填写定调薪项目。", "[hcdm_salaryadjrecordview list] error: 第1行：请填写定调薪项目。");
        // The record keeps its old 5000 and no revision record exists, so the refused save stored
        // nothing.
        assertEquals(0, new BigDecimal("5000").compareTo(Store.load("hcdm_salaryadjrecord", 3000000001L).getBigDecimal("amount")));
        assertEquals(0, Store.find("hcdm_revisionrecord", new QFilter[0], null).size());
    }

    @Test
    public void addedRecordsAreStoredForTheFileWithTheirRevisions() throws IOException {
        List<String> out = run(file("scripts/decadjrecordrevision/op-addnew.script"));
        assertPrinted(out, "tip: 请按要求填写定调薪数据。", "success: 保存成功。", "entryentity.amountafter=6000", "entryentity.amountafter=6500");
        // Looking up amount 6500 finds the added record; get(0) throws if the save stored none.
        List<DynamicObject> records = Store.find("hcdm_salaryadjrecord", new QFilter[] {new QFilter("amount", "=", 6500)}, null);
        assertEquals(8L, records.get(0).getLong("salaryadjfile.id"));
        assertEquals("1", records.get(0).getString("datastatus"));
    }
}
