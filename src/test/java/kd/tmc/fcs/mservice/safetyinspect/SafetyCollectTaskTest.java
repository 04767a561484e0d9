/*
 * Fills an H2 table of data-check results, runs Main's "safety-collect" job and reads back the
 * fcs_safetyinspect bills it saves. load sets up several things: app ap named Payables, two
 * entities, a tenant whitelist pattern "w.*", one pay access from ap_payapply to cas_paybill under
 * a chosen name, any inspection bills already stored, and one result row per tenant. Each result
 * row carries the task number fcs_safetyinspect_check and the current time. The tests expect a
 * result's header to fill the bill head and its groups to fill the srcuseentry, repeatentry and
 * useentry rows. They also expect whitelisted tenants, tenants already stored and repeated tenants
 * to add no bill.
 */
package kd.tmc.fcs.mservice.safetyinspect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import example.Main;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class SafetyCollectTaskTest {

    /**
     * A result text: a header with tenant, customer, date and repeat count, then groups in braces;
     * the quotes are doubled because the text is placed inside an SQL string literal.
     */
    private static final String RESULT = "{tenantname=''t1'', customer=''c1'', bizDate=2026-12-16, repeatCount=3}, "
            + "{ap_payapply, 5}, {ap_payapply, cas_paybill, botp, 2}, {cas_paybill, a, b, 4, 6}";

    /** Each result is a tenant and a result text, checked today. */
    private static void load(String payAccessName, String stored, String... results) throws Exception {
        // Each result becomes one more SQL string appended after the create statement, hence the
        // leading comma; the table is dropped first because the in-memory database stays open
        // between loads.
        String inserts = List.of(results).stream().map(result -> ",\"insert into t_ai_datacheck_result values ("
                + result + ", 'fcs_safetyinspect_check', current_timestamp)\"").collect(Collectors.joining());
        Main.load("""
                {"apps": {"ap": "Payables"},
                 "entities": {"ap_payapply": {"name": "Payment apply", "app": "ap"}, "cas_paybill": {"name": "Payment bill", "app": "cas"}},
                 "sql": ["drop table if exists t_ai_datacheck_result",
                   "create table t_ai_datacheck_result (ftenantname varchar(200), fcheckresult varchar(4000), fdatachecktaskno varchar(100), fcreatetime timestamp)"
                   %s],
                 "data": {
                  "fcs_tenantwhite": [{"id": 1, "tenant": "w.*"}],
                  "fcs_payaccess": [{"id": 1, "srcentity": {"id": "ap_payapply"}, "destentity": {"id": "cas_paybill"}, "name": "%s"}],
                  "fcs_safetyinspect": [%s]}}
                """.formatted(inserts, payAccessName, stored));
    }

    private static List<DynamicObject> bills() {
        return List.of(BusinessDataServiceHelper.load("fcs_safetyinspect", "id", null));
    }

    @Test
    void checkResultBecomesAnInspectionBill() throws Exception {
        // The pay-access name "Apply -> Paybill" is expected to be split at the arrow into the
        // source and destination bill names.
        load("Apply -> Paybill", "", "'t1', '" + RESULT + "'");
        Main.run("safety-collect");
        DynamicObject bill = bills().get(0);
        // Tenant and customer are expected to be combined as "t1(c1)".
        assertEquals("t1(c1)", bill.getString("customer"));
        assertEquals("2026-12-16", new SimpleDateFormat("yyyy-MM-dd").format(bill.getDate("bizdate")));
        assertEquals(3, bill.getInt("repeatcount"));
        DynamicObject srcUse = bill.getDynamicObjectCollection("srcuseentry").get(0);
        assertEquals("Apply", srcUse.getString("su_billname"));
        assertEquals(5, srcUse.getInt("su_checkcount"));
        DynamicObject repeat = bill.getDynamicObjectCollection("repeatentry").get(0);
        // This row comes from the group {ap_payapply, cas_paybill, botp, 2}; the app name Payables
        // is expected to come from the apps map through ap_payapply's app ap.
        assertEquals(List.of("Apply", "Payables", "ap", "Paybill", "botp", "2"), List.of(repeat.getString("srcbillentityname"),
                repeat.getString("srcappname"), repeat.getString("srcappid"), repeat.getString("destbillentityname"),
                repeat.getString("pushtype"), repeat.getString("count")));
        DynamicObject black = bill.getDynamicObjectCollection("useentry").get(0);
        // This row comes from {cas_paybill, a, b, 4, 6}: the name expected is that fixed label,
        // not the entity's display name, and only 4 and 6 appear in the row.
        assertEquals(List.of("cas_paybill", "付款单", "4", "6"), List.of(black.getString("billentity"),
                black.getString("billentityname"), black.getString("covered"), black.getString("needcover")));
    }

    @Test
    void whitelistedStoredAndRepeatedTenantsAddNoBill() throws Exception {
        // The same tenant t1, but with customer c2.
        String otherText = "'" + RESULT.replace("customer=''c1''", "customer=''c2''") + "'";
        // Tenant t3 already has a bill for that date, and w1 matches the whitelist pattern w.*;
        // the job is then run twice.
        load("Apply -> Paybill", "{\"id\": 1, \"tenantname\": \"t3\", \"bizdate\": \"2026-12-16\"}",
                "'w1', '" + RESULT + "'", "'t1', '" + RESULT + "'", "'t1', " + otherText, "'t3', '" + RESULT + "'");
        Main.run("safety-collect");
        Main.run("safety-collect");
        // Only one bill for t1 is expected, added after the stored t3 bill, even though t1 has two
        // results and the job runs twice.
        assertEquals(List.of("t3", "t1"), bills().stream().map(bill -> bill.getString("tenantname")).collect(Collectors.toList()));
    }

    @Test
    void unknownEntityIsCustomAndPlainNameFallsBackToDisplayName() throws Exception {
        // "Plain" has no arrow, so the names are expected to come from the entities' display
        // names; xx_custom is not declared and is expected to get the fixed label for custom
        // bills.
        load("Plain", "", "'t1', '" + RESULT.replace("{ap_payapply, 5}", "{ap_payapply, 5}, {xx_custom, 1}") + "'");
        Main.run("safety-collect");
        DynamicObject bill = bills().get(0);
        assertEquals(List.of("Payment apply", "现场二开单据"), bill.getDynamicObjectCollection("srcuseentry").stream()
                .map(row -> row.getString("su_billname")).collect(Collectors.toList()));
        assertEquals("Payment bill", bill.getDynamicObjectCollection("repeatentry").get(0).getString("destbillentityname"));
    }
}
