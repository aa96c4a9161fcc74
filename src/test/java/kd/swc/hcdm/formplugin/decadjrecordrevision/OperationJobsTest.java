package kd.swc.hcdm.formplugin.decadjrecordrevision;

import static host.Scripts.assertPrinted;
import static host.Scripts.run;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** The revision page's save, whose work the program's operation class does, run as the host runs it. */
public class OperationJobsTest {

    private static String[] script(String name) throws IOException {
        return Files.readAllLines(Paths.get("scripts/decadjrecordrevision/" + name), StandardCharsets.UTF_8).toArray(new String[0]);
    }

    @Test
    public void revisedRecordsAreStoredAndTheirRevisionsListed() throws IOException {
        List<String> out = run(script("op-save.script"));
        assertPrinted(out, "tip: 请选择要执行的数据。", "success: 保存成功。", "success: 保存成功。",
            "row 0: salaryadjfile.number=FILE1, standarditem.name=Base salary, amount=5000, amountstdrangeshow=null, entryentity.amountafter=5600",
            "row 1: salaryadjfile.number=FILE1, standarditem.name=Base salary, amount=4000, amountstdrangeshow=null, entryentity.amountafter=4300");
        assertEquals(0, new BigDecimal("5600").compareTo(Store.load("hcdm_salaryadjrecord", 3000000001L).getBigDecimal("amount")));
    }

    @Test
    public void addedRecordsAreStoredForTheFileWithTheirRevisions() throws IOException {
        List<String> out = run(script("op-addnew.script"));
        assertPrinted(out, "tip: 请按要求填写定调薪数据。", "success: 保存成功。", "entryentity.amountafter=6000", "entryentity.amountafter=6500");
        List<DynamicObject> records = Store.find("hcdm_salaryadjrecord", new QFilter[] {new QFilter("amount", "=", 6500)}, null);
        assertEquals(8L, records.get(0).getLong("salaryadjfile.id"));
        assertEquals("1", records.get(0).getString("datastatus"));
    }
}
