package kd.swc.hcdm.business.adjapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.junit.Test;

import host.Scripts;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdTabNotFoundType;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;

/** The match of an adjustment file's salary item to its salary standard, on which adding persons to a bill rests. */
public class AdjApprovalStdMatchTest {

    /** Stores the data of scripts/adjapprbill/edit.script (file 16 on scheme 10, item 4, standard 9), changed by the edit. */
    private static void store(UnaryOperator<String> edit) throws IOException {
        List<String> data = Files.readAllLines(Paths.get("scripts/adjapprbill/edit.script"), StandardCharsets.UTF_8).stream()
            .filter(l -> l.startsWith("data ")).map(edit).collect(Collectors.toList());
        Scripts.run(data.toArray(new String[0]));
    }

    private static SalaryStdMatchResultNew match(long itemId, String date) throws ParseException {
        MatchStdTableWithAdjFileParam param = new MatchStdTableWithAdjFileParam();
        param.setAdjFileId(16L);
        param.setStdItemId(itemId);
        param.setBsed(new SimpleDateFormat("yyyy-MM-dd").parse(date));
        return DomainFactory.getInstance(AdjApprovalApplicationService.class)
            .batchMatchStdTable(Collections.singletonList(param)).get(16L).get(itemId);
    }

    @Test
    public void theSchemeInEffectGivesTheStandardAndItsFirstGradeAndRank() throws Exception {
        store(UnaryOperator.identity());
        SalaryStdMatchResultNew result = match(4L, "2026-01-01");
        assertEquals(Long.valueOf(9L), result.getStdTableVid());
        assertEquals(Long.valueOf(7L), result.getGradeId());
        assertEquals(Long.valueOf(8L), result.getRankId());
        assertNull(result.getStdTableNotFoundType());
    }

    @Test
    public void anItemTheStandardLacksUsesNoRank() throws Exception {
        store(UnaryOperator.identity());
        Map<Long, Boolean> flags = DomainFactory.getInstance(SalaryStdApplicationService.class)
            .getSalaryItemUseRankFlag(Collections.singletonMap(9L, Arrays.asList(4L, 77L))).get(9L);
        assertEquals(Boolean.TRUE, flags.get(4L));
        assertEquals(Boolean.FALSE, flags.get(77L));
    }

    @Test
    public void noSchemeOnTheDateAnItemOutsideTheSchemeAndADisabledStandardAreEachNamed() throws Exception {
        store(UnaryOperator.identity());
        assertEquals(StdTabNotFoundType.NOSTDSCM_INBSED, match(4L, "2023-06-01").getStdTableNotFoundType());
        assertEquals(StdTabNotFoundType.ITEM_NOTEXIST_INSCM, match(99L, "2026-01-01").getStdTableNotFoundType());
        store(l -> l.contains("\"number\":\"STD01\"") ? l.replace("\"enable\":\"1\"", "\"enable\":\"0\"") : l);
        SalaryStdMatchResultNew disabled = match(4L, "2026-01-01");
        assertEquals(StdTabNotFoundType.STD_UNUSEABLE, disabled.getStdTableNotFoundType());
        assertNull(disabled.getStdTableVid());
    }
}
