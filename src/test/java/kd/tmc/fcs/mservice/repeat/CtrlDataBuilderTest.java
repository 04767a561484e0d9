/*
 * Checks whether pay bill 1 matches the control rules of check-control row 5, as reported by
 * Main's "repeat-check" job, given pay-access records that link destination bill rows to source
 * bill rows. Each test builds records with record and rules with rule. check then loads a whole
 * new data file and runs the job. The file holds the records, one fcs_checkctrl row whose
 * entryentity holds the rules, and cas_paybill 1 with the given amount. Loading clears the store
 * first, so every check starts from only its own data, and the load must come before the run.
 */
package kd.tmc.fcs.mservice.repeat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import example.Main;

class CtrlDataBuilderTest {

    /** Bill 1's rows 11 and 12 draw on rows 101 and 102 of source bill 100; bill 2's row 21 on row 102. */
    private static final String RECORDS = record(1, 11, 101, "entry", "entry") + "," + record(1, 12, 102, "entry", "entry")
            + "," + record(2, 21, 102, "entry", "entry");

    /**
     * The source bill id and its pk "100" are JSON strings, so Main keeps them as text, while the
     * destination ids are numbers and are read as longs.
     */
    private static String record(long destBillPkId, long destBillId, long srcBillId, String srcIdProp, String destIdProp) {
        return """
                {"destbillpkid": %d, "destbillid": %d, "srcbillpkid": "100", "srcbillid": "%d", "srcidprop": "%s", "destidprop": "%s"}"""
                .formatted(destBillPkId, destBillId, srcBillId, srcIdProp, destIdProp);
    }

    private static String rule(String srcRule, String targetRule) {
        return "{\"srcrule\": \"%s\", \"targetrule\": \"%s\"}".formatted(srcRule, targetRule);
    }

    /**
     * The rules are joined with commas into the entryentity array, so their order there is the
     * order given here.
     */
    private static Object check(long amount, String records, String... rules) throws Exception {
        Main.load("""
                {"data": {
                  "fcs_payaccess_record": [%s],
                  "fcs_checkctrl": [{"id": 5, "ctrlentity": {"id": "cas_paybill", "number": "cas_paybill"}, "entryentity": [%s]}],
                  "cas_paybill": [{"id": 1, "amount": %d}]}}
                """.formatted(records, String.join(",", rules), amount));
        return Main.run("repeat-check", "cas_paybill", "1", "5");
    }

    @Test
    void recordsFittingEveryRuleMatch() throws Exception {
        // RECORDS has one entry-level source row per destination row on the source side, and
        // source row 102 is shared on the target side, so both rules fit.
        assertEquals(true, check(500, RECORDS, rule("EntrySingle", "EntrySum"), rule("EntrySum", "EntrySum")));
    }

    @Test
    void ruleWhoseConditionTheBillMissesIsSkipped() throws Exception {
        // The key ends in _tag, so Main keeps this condition as its JSON text; it selects bills
        // whose amount is over 1000.
        String headRule = "{\"srcrule\": \"Head\", \"targetrule\": \"Head\", "
                + "\"targetcondition_tag\": {\"filterRows\": [{\"fieldName\": \"amount\", \"compareType\": \">\", \"value\": 1000}]}}";
        // At 500 the bill misses the condition, so the Head rule is expected to be skipped and the
        // result stays true; at 5000 the rule applies and the entry-level records fail it.
        assertEquals(true, check(500, RECORDS, headRule));
        assertEquals(false, check(5000, RECORDS, headRule));
    }

    @Test
    void unlistedCombinationKeepsThePreviousResult() throws Exception {
        // Head/Nothing is not a listed pair, so the expected result is whatever the rule before it
        // gave: true after EntrySum/EntrySum, false after Head/Head.
        assertEquals(true, check(500, RECORDS, rule("EntrySum", "EntrySum"), rule("Head", "Nothing")));
        assertEquals(false, check(500, RECORDS, rule("Head", "Head"), rule("Head", "Nothing")));
    }

    @Test
    void singleNeedsOneRowWhereSumAllowsSeveral() throws Exception {
        // Target side: source row 102 is used by bill 1 and bill 2.
        assertEquals(false, check(500, RECORDS, rule("EntrySingle", "EntrySingle")));
        // EntrySum on the target side allows row 102 to serve both bills.
        assertEquals(true, check(500, RECORDS, rule("EntrySingle", "EntrySum")));
        // Source side: row 11 draws on rows 101 and 102.
        String twoSources = record(1, 11, 101, "entry", "entry") + "," + record(1, 11, 102, "entry", "entry");
        // Destination row 11 now draws on two source rows, which EntrySingle on the source side
        // rejects and EntrySum accepts.
        assertEquals(false, check(500, twoSources, rule("EntrySingle", "EntrySum")));
        assertEquals(true, check(500, twoSources, rule("EntrySum", "EntrySum")));
    }

    @Test
    void levelThatDoesNotFitOrNoRecordsFail() throws Exception {
        // A Head source rule does not fit entry-level records.
        assertEquals(false, check(500, RECORDS, rule("Head", "EntrySum")));
        // A record with head on both sides fits Head/Head but not EntrySum/Head.
        assertEquals(true, check(500, record(1, 1, 100, "head", "head"), rule("Head", "Head")));
        assertEquals(false, check(500, record(1, 1, 100, "head", "head"), rule("EntrySum", "Head")));
        // The only record belongs to bill 2, so bill 1, the bill checked, has no records and is
        // expected to fail.
        assertEquals(false, check(500, record(2, 21, 102, "entry", "entry"), rule("EntrySum", "EntrySum")));
    }
}
