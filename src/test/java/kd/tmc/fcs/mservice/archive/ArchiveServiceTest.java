/*
 * Tests the archive service, run through Main.run("archive"), against data each test reloads. The
 * data has one audited, enabled setting (id 1), which moves cas_paybill rows older than 30 days
 * with an amount above 100 into cas_paybill_arch, and a setting with status A. Each test checks
 * the returned results, the ids left in each entity and the fcs_archiverecord rows. The cases are
 * a normal run, runs held back by PROCESSING records, a held lock, the archivemincnt threshold,
 * and the delete options.
 */
package kd.tmc.fcs.mservice.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import example.Main;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;

class ArchiveServiceTest {

    /**
     * Formatted once when the class loads. Row 3's bizdate and the live heartbeats use it, so row
     * 3 is never 30 days old and a heartbeat set to NOW counts as current.
     */
    private static final String NOW = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

    /** Rows 1 and 2 are old, only 1 meets the filter; row 3 is new; archive row 9 is old. */
    private static void load(String settingFields, String records) throws Exception {
        // settingFields goes just before the closing brace of setting 1, so a key in it repeats
        // one set earlier; the fewer-rows test expects the later archivemincnt of 2 to apply.
        // records fills the fcs_archiverecord array, and an empty string leaves it with no
        // records.
        Main.load("""
                {"entities": {"cas_paybill": {"props": {}}, "cas_paybill_arch": {"props": {}}},
                 "data": {
                  "fcs_archivesetting": [{"id": 1, "status": "C", "enable": "1", "timeprop": "bizdate", "day": 30,
                    "srctype": {"id": "cas_paybill", "number": "cas_paybill"}, "livetime": 2, "archivemincnt": 1,
                    "archivetype": {"id": "cas_paybill_arch", "number": "cas_paybill_arch"}, "archiveliveday": 10,
                    "archivefilter_TAG": {"filterRows": [{"fieldName": "amount", "compareType": ">", "value": 100}]}%s},
                   {"id": 2, "status": "A", "enable": "1", "srctype": {"id": "cas_paybill", "number": "cas_paybill"}}],
                  "cas_paybill": [{"id": 1, "bizdate": "2020-01-01", "amount": 500}, {"id": 2, "bizdate": "2020-01-01", "amount": 50},
                    {"id": 3, "bizdate": "%s", "amount": 500}],
                  "cas_paybill_arch": [{"id": 9, "createtime": "2020-01-01"}],
                  "fcs_archiverecord": [%s]}}
                """.formatted(settingFields, NOW, records));
    }

    /**
     * Reads one property of every row of the entity with no filter; the assertions compare these
     * lists in the order the query returns them.
     */
    private static List<Object> column(String entity, String prop) {
        return QueryServiceHelper.query(entity, prop, null).stream().map(row -> row.get(prop)).collect(Collectors.toList());
    }

    /**
     * Main.run returns Object, so the cast to the result list cannot be checked.
     */
    @SuppressWarnings("unchecked")
    private static List<ArchiveResult> archiveAll() throws Exception {
        return (List<ArchiveResult>) Main.run("archive");
    }

    @Test
    void archiveAllMovesOldRowsMeetingTheFilter() throws Exception {
        load("", "");
        List<ArchiveResult> results = archiveAll();
        // Only setting 1 gives a result; setting 2, with status A, is expected to give none.
        assertEquals(1, results.size());
        assertEquals(RpcResultStatusCode.SUCCESS, results.get(0).getStatusCode());
        assertEquals(1L, results.get(0).getArchiveSettingId());
        // Row 1 is old and its 500 passes the amount filter, so it moves. Row 2 is old but 50
        // fails the filter, and row 3 is too new.
        assertEquals(List.of(2L, 3L), column("cas_paybill", "id"));
        // Archive row 9 stays because no delete option is set; the copy of row 1 follows it.
        assertEquals(List.of(9L, 1L), column("cas_paybill_arch", "id"));
        // Row 9 has no amount, so the null-amount rows are filtered out, leaving only the copied
        // 500.
        assertEquals(List.of(500L), QueryServiceHelper.query("cas_paybill_arch", "amount", null).stream()
                .filter(row -> row.get("amount") != null).map(row -> row.get("amount")).collect(Collectors.toList()));
        DynamicObject record = QueryServiceHelper.query("fcs_archiverecord", "item.id,archivestatus,archivecount", null).get(0);
        assertEquals(1L, record.getLong("item.id"));
        // "2" is SUCCESS, and archivecount is 1 for the one row moved.
        assertEquals("2", record.getString("archivestatus"));
        assertEquals(1, record.getInt("archivecount"));
    }

    @Test
    void processingRecordsStopANewRunUntilItsHeartbeatIsOldOrTheyAreSeveral() throws Exception {
        // A PROCESSING record for setting 1 whose heartbeat is NOW counts as a run still going.
        load("", "{\"id\": 7, \"item\": {\"id\": 1}, \"archivestatus\": \"1\", \"heartbeattime\": \"" + NOW + "\"}");
        ArchiveResult result = archiveAll().get(0);
        // The run is refused: ERROR is returned, nothing moves, and the single record stays "1"
        // with no new record added.
        assertEquals(RpcResultStatusCode.ERROR, result.getStatusCode());
        assertEquals(1L, result.getArchiveSettingId());
        assertEquals(List.of(1L, 2L, 3L), column("cas_paybill", "id"));
        assertEquals(List.of("1"), column("fcs_archiverecord", "archivestatus"));

        // The same record with a 2020 heartbeat is taken as stale. It is expected to be marked "3"
        // (FAIL), and a new run is recorded as "2".
        load("", "{\"id\": 7, \"item\": {\"id\": 1}, \"archivestatus\": \"1\", \"heartbeattime\": \"2020-01-01\"}");
        assertEquals(RpcResultStatusCode.SUCCESS, archiveAll().get(0).getStatusCode());
        assertEquals(List.of("3", "2"), column("fcs_archiverecord", "archivestatus"));
        assertEquals(List.of(2L, 3L), column("cas_paybill", "id"));

        String processing = "{\"id\": %d, \"item\": {\"id\": 1}, \"archivestatus\": \"1\", \"heartbeattime\": \"" + NOW + "\"}";
        // With two live PROCESSING records, the first call returns an empty list and marks both
        // "3". The next call then archives normally.
        load("", processing.formatted(7) + "," + processing.formatted(8));
        assertTrue(archiveAll().isEmpty());
        assertEquals(List.of("3", "3"), column("fcs_archiverecord", "archivestatus"));
        assertEquals(RpcResultStatusCode.SUCCESS, archiveAll().get(0).getStatusCode());
        assertEquals(List.of(2L, 3L), column("cas_paybill", "id"));
    }

    @Test
    void heldLockGivesNoResults() throws Exception {
        load("", "");
        // Holding the service's lock here makes archiveAll return an empty list and move nothing.
        // The finally block releases it so later runs are not blocked.
        DLock lock = DLock.create("__FCS_ArchiveService");
        assertTrue(lock.tryLock());
        try {
            assertTrue(archiveAll().isEmpty());
        } finally {
            lock.unlock();
        }
        assertEquals(List.of(1L, 2L, 3L), column("cas_paybill", "id"));
    }

    @Test
    void fewerRowsThanArchiveMinCountMoveNothing() throws Exception {
        // Only one row meets the filter and the threshold is 2, so nothing moves. A record is
        // still written, with archivecount 0.
        load(", \"archivemincnt\": 2", "");
        archiveAll();
        assertEquals(List.of(1L, 2L, 3L), column("cas_paybill", "id"));
        assertEquals(List.of(0), column("fcs_archiverecord", "archivecount"));
    }

    @Test
    void deleteTasksRemoveRowsPastArchiveLiveDay() throws Exception {
        // With archivedel, archive rows past archiveliveday (10 days) are expected to go. Row 9,
        // created in 2020, is removed, and the copy of row 1, stamped now, stays.
        load(", \"archivedel\": true", "");
        archiveAll();
        assertEquals(List.of(1L), column("cas_paybill_arch", "id"));

        // With onlydelete, no result and no archive record are expected. Old rows 1 and 2 leave
        // cas_paybill without copies, including row 2, which fails the amount filter, while
        // archive row 9 stays.
        load(", \"onlydelete\": true", "");
        assertTrue(archiveAll().isEmpty());
        assertEquals(List.of(3L), column("cas_paybill", "id"));
        assertEquals(List.of(9L), column("cas_paybill_arch", "id"));
        assertTrue(column("fcs_archiverecord", "id").isEmpty());
    }
}
