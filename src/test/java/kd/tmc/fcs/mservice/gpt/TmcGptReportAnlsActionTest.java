/*
 * Tests the report analysis action, run through Main.run("gpt") with an optional action name,
 * against a loaded fcs_demo_rpt report with six typed columns. The expected answer is a map whose
 * title is the entity's name and whose data is a JSON array of the rows, keyed by column caption.
 * Another action, or an entityNumber that differs from the report's form, is expected to give an
 * empty map.
 */
package kd.tmc.fcs.mservice.gpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import example.Main;
import kd.bos.dataentity.serialization.SerializationUtils;

class TmcGptReportAnlsActionTest {

    /**
     * params go into the report's params and rows into its rows array. The first extra action, if
     * any, is passed as the second argument; otherwise only "gpt" is run.
     */
    private static Object gpt(String params, String rows, String... action) throws Exception {
        Main.load("""
                {"entities": {"fcs_demo_rpt": {"name": "Demo report", "props": {"bizdate": "datetime", "payee": "basedata"}}},
                 "report": {"pageId": "p1", "formId": "fcs_demo_rpt", "params": {%s},
                  "columns": [{"caption": "Bill", "fieldKey": "billno", "fieldType": "text"},
                   {"caption": "Payee", "fieldKey": "payee", "fieldType": "basedata"},
                   {"caption": "Amount", "fieldKey": "amount", "fieldType": "amount"},
                   {"caption": "Rate", "fieldKey": "rate", "fieldType": "decimal"},
                   {"caption": "Date", "fieldKey": "bizdate", "fieldType": "date"},
                   {"caption": "Count", "fieldKey": "count", "fieldType": "integer"}],
                  "rows": [%s], "filter": {"bizdate": "2026-01-01", "payee": {"id": 7, "name": "ACME"}}}}
                """.formatted(params, rows));
        return Main.run(action.length == 0 ? new String[]{"gpt"} : new String[]{"gpt", action[0]});
    }

    @Test
    void getDataGivesTheTitleAndEveryRow() throws Exception {
        // "Demo report" is the entity's name. Each row becomes an object holding only its
        // non-empty cells.
        assertEquals(Map.of("title", "Demo report", "data", "[{\"Bill\":\"P1\"},{\"Bill\":\"P2\"}]"),
                gpt("", "{\"billno\": \"P1\"}, {\"billno\": \"P2\"}"));
    }

    @Test
    void cellsAreFormattedByValueAndColumnTypeAndEmptyOnesLeftOut() throws Exception {
        // The empty billno is left out. The basedata payee shows its name, the amount 12.345
        // becomes "12.35" in the amount column, the decimal 0.125 stays "0.125", and the integer
        // and the date come back as text.
        Object result = gpt("", """
                {"billno": "", "payee": {"id": 7, "name": "ACME"}, "amount": 12.345, "rate": 0.125, "bizdate": "2026-01-02 03:04:05", "count": 42}""");
        assertEquals(List.of(Map.of("Amount", "12.35", "Count", "42", "Date", "2026-01-02 03:04:05", "Payee", "ACME", "Rate", "0.125")),
                SerializationUtils.fromJsonString((String) ((Map<?, ?>) result).get("data"), List.class));
    }

    @Test
    void otherActionOrEntityNumberGivesNothing() throws Exception {
        assertTrue(((Map<?, ?>) gpt("", "{\"billno\": \"P1\"}", "OTHER")).isEmpty());
        // cas_paybill is not the report's formId fcs_demo_rpt, so no data is given.
        assertTrue(((Map<?, ?>) gpt("\"entityNumber\": \"cas_paybill\"", "{\"billno\": \"P1\"}")).isEmpty());
    }
}
