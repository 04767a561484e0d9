/*
 * Tests saving and deleting pay access records, run through Main.run("payaccess-save") and
 * Main.run("payaccess-delete"), by reading back each bill's fcs_payaccess_record rows. The data
 * has three enabled settings for cas_paybill: one pushed by conversion, one for bills made by code
 * that link through srcid, and one for an outside system signed ext. Source bill 100 already has a
 * record with chain 50,100 in batch B1. The expected records copy that batch, extend the chain
 * with the new bill's id and set newway to 1, 2 or 3 by how the bill was made.
 */
package kd.tmc.fcs.mservice.payaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import example.Main;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class PayAccessModifyServiceImplTest {

    /**
     * The expected strings list the record fields in this order.
     */
    private static final String RECORD = "srcentity,srcidprop,srcentryprop,destentryprop,srcbillid,srcbillpkid,"
            + "destbillid,destbillpkid,destidprop,newway,batchno,fulllinkid";

    /**
     * Source bill 100 has its own record (chain 50,100, batch B1). Bill 1 is pushed from row 101,
     * bill 4 from a row no source entry holds; bill 2 is made by code from 100, bill 3 by an outside system.
     */
    private static void load(String rules, String destLkField) throws Exception {
        // rules become the conversion rules. destLkField sets the code-made setting's link field:
        // "entryentity.srcid" points at an entry field, and "srcid" at the header.
        Main.load("""
                {"rules": [%s],
                 "data": {
                  "fcs_payaccess": [
                   {"id": 1, "enable": "1", "isbotpadd": "1", "srcentity": {"id": "ap_payapply", "number": "ap_payapply"},
                    "destentity": {"id": "cas_paybill", "number": "cas_paybill"}},
                   {"id": 2, "enable": "1", "isbotpadd": "0", "srcentity": {"id": "ap_payapply", "number": "ap_payapply"},
                    "destentity": {"id": "cas_paybill", "number": "cas_paybill"}, "destlkpkfield": "srcid", "destlkfield": "%s", "srclkprop": "1"},
                   {"id": 3, "enable": "1", "iscustomentity": "1", "customsign": "ext", "destentity": {"id": "cas_paybill", "number": "cas_paybill"},
                    "destlkpkfield": "srcid", "destlkfield": "srcid", "srclkprop": "0"}],
                  "fcs_checkctrl": [
                   {"id": 5, "enable": "1", "ctrlentity": {"id": "cas_paybill"}, "srcentity": {"id": "ap_payapply"}},
                   {"id": 6, "enable": "1", "ctrlentity": {"id": "cas_paybill"}, "customsign": "ext"}],
                  "fcs_payaccess_record": [{"id": 9, "destbillpkid": 100, "destbillid": 100, "fulllinkid": "50,100", "batchno": "B1"}],
                  "ap_payapply": [{"id": 100, "entry": [{"id": 101}, {"id": 102}]}],
                  "cas_paybill": [
                   {"id": 1, "entryentity": [{"id": 11, "entryentity_lk": [{"id": 111, "entryentity_lk_sbillid": 100, "entryentity_lk_sid": 101}]}]},
                   {"id": 2, "srcid": 100, "entryentity": [{"id": 21}, {"id": 22}]},
                   {"id": 3, "srcid": 300},
                   {"id": 4, "entryentity": [{"id": 41, "entryentity_lk": [{"id": 411, "entryentity_lk_sbillid": 100, "entryentity_lk_sid": 999}]}]}]}}
                """.formatted(rules, destLkField));
    }

    /**
     * One enabled rule from ap_payapply to cas_paybill, mapping the source entry "entry" to the
     * target entry "entryentity".
     */
    private static final String ONE_RULE = """
            {"source": "ap_payapply", "target": "cas_paybill", "enabled": true, "sourceEntryKey": "entry", "targetEntryKey": "entryentity"}""";

    /**
     * Each record of one destination bill is turned into text, so a whole record can be compared
     * in one assertion.
     */
    private static List<String> records(Object destBillPkId) {
        return QueryServiceHelper.query("fcs_payaccess_record", RECORD, new QFilter("destbillpkid", "=", destBillPkId).toArray())
                .stream().map(row -> row.values().toString()).collect(Collectors.toList());
    }

    @Test
    void pushedBillRecordsItsSourceRowsAndExtendsTheChain() throws Exception {
        load(ONE_RULE, "entryentity.srcid");
        Main.run("payaccess-save", "cas_paybill", "1");
        // Bill 1's link row names source bill 100 and row 101, giving srcbillid 101 and
        // srcbillpkid 100. destbillid 11 is the target entry row. newway is 1 for conversion, the
        // batch B1 is copied, and the chain 50,100 is extended with 1.
        assertEquals(List.of("{srcentity=ap_payapply, srcidprop=entry, srcentryprop=entry, destentryprop=entryentity, srcbillid=101, "
                + "srcbillpkid=100, destbillid=11, destbillpkid=1, destidprop=entry, newway=1, batchno=B1, fulllinkid=50,100,1}"), records(1));
    }

    /** A record of bill 2, made by code from source bill 100, whose own chain is 50,100 in batch B1. */
    private static String codeRecord(String destEntryProp, long destBillId, String destIdProp) {
        // A code-made bill draws on the source header, so srcidprop is head and srcbillid equals
        // srcbillpkid, 100.
        return ("{srcentity=ap_payapply, srcidprop=head, srcentryprop=ap_payapply, destentryprop=%s, srcbillid=100, srcbillpkid=100, "
                + "destbillid=%d, destbillpkid=2, destidprop=%s, newway=2, batchno=B1, fulllinkid=50,100,2}").formatted(destEntryProp, destBillId, destIdProp);
    }

    @Test
    void billMadeByCodeRecordsEntryRowsOrTheHeader() throws Exception {
        load(ONE_RULE, "entryentity.srcid");
        // With the entry-level link field, one record is expected for each entry row, 21 and 22.
        // With srcid, one header record is expected, whose destbillid is the bill id 2 and whose
        // destentryprop is the entity number.
        Main.run("payaccess-save", "cas_paybill", "2", "srcEntityNumber=ap_payapply");
        assertEquals(List.of(codeRecord("entryentity", 21, "entry"), codeRecord("entryentity", 22, "entry")), records(2));

        load(ONE_RULE, "srcid");
        Main.run("payaccess-save", "cas_paybill", "2", "srcEntityNumber=ap_payapply");
        assertEquals(List.of(codeRecord("cas_paybill", 2, "head")), records(2));
    }

    @Test
    void billFromAnOutsideSystemStartsItsOwnChain() throws Exception {
        load(ONE_RULE, "srcid");
        // customsign ext selects the outside-system setting. srcentity is expected to be the sign,
        // the chain to start at srcid 300 and then bill 3, and the batch to be a new one rather
        // than B1.
        Main.run("payaccess-save", "cas_paybill", "3", "customsign=ext");
        DynamicObject record = QueryServiceHelper.query("fcs_payaccess_record", RECORD, new QFilter("destbillpkid", "=", 3).toArray()).get(0);
        assertEquals("ext", record.getString("srcentity"));
        assertEquals("entry", record.getString("srcidprop"));
        assertEquals("3", record.getString("newway"));
        assertEquals("300,3", record.getString("fulllinkid"));
        assertNotEquals("B1", record.getString("batchno"));
    }

    @Test
    void deletePayAccessRemovesOnlyTheBillsRecords() throws Exception {
        load(ONE_RULE, "srcid");
        Main.run("payaccess-save", "cas_paybill", "1");
        // Deleting by bill 1 removes its record, but source bill 100's record 9 stays.
        Main.run("payaccess-delete", "1");
        assertTrue(records(1).isEmpty());
        assertEquals(1, records(100).size());
    }

    @Test
    void severalRulesPickTheSourceEntryHoldingTheRowAndAMissingRowSavesNoBill() throws Exception {
        // The replace changes only the first rule's sourceEntryKey to entry2. Bill 4 links to row
        // 999, which neither source entry holds, so the call throws. Bill 1, saved in the same
        // call, is also expected to get no record.
        load(ONE_RULE.replace("\"entry\"", "\"entry2\"") + "," + ONE_RULE, "srcid");
        KDBizException e = assertThrows(KDBizException.class, () -> Main.run("payaccess-save", "cas_paybill", "1", "4"));
        assertTrue(e.getMessage().contains("源单数据未查询到匹配的分录"));
        assertTrue(records(1).isEmpty());
        assertTrue(records(4).isEmpty());

        // Saved alone, bill 1 uses the rule whose entry holds row 101.
        Main.run("payaccess-save", "cas_paybill", "1");
        assertTrue(records(1).get(0).contains("srcentryprop=entry, destentryprop=entryentity, srcbillid=101"));
    }

    @Test
    void billWithRecordsAndImportWithoutLinksRecordNothing() throws Exception {
        load(ONE_RULE, "srcid");
        // A second save of a bill that already has records adds none, so its count stays 1.
        Main.run("payaccess-save", "cas_paybill", "1");
        Main.run("payaccess-save", "cas_paybill", "1");
        assertEquals(1, records(1).size());

        // importtype=1 with bill 2, which has no link rows, is expected to record nothing.
        Main.run("payaccess-save", "cas_paybill", "2", "srcEntityNumber=ap_payapply", "importtype=1");
        assertTrue(records(2).isEmpty());
    }
}
