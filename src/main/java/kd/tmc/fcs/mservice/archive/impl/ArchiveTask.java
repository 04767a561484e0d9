package kd.tmc.fcs.mservice.archive.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fcs.common.enums.ArchiveStatusEnum;
import kd.tmc.fcs.common.helper.ConditionFactory;

/**
 * Moves the source rows of one archive setting that are older than its day count into the archive
 * entity, in batches of up to 1000. An fcs_archiverecord tracks the run: PROCESSING with a
 * heartbeat renewed after each batch, then SUCCESS with the count moved, or FAIL.
 */
public class ArchiveTask implements Runnable {

    private final DynamicObject setting;
    private final static int ARCHIVE_DATA_LIMIT = 1000;

    public ArchiveTask(DynamicObject setting) {
        this.setting = setting;
    }

    @Override
    public void run() {
        DynamicObject record = TmcDataServiceHelper.newDynamicObject("fcs_archiverecord");
        // item holds the setting's id, which ArchiveService's "item.id" filter reads.
        record.set("item", setting.getLong("id"));
        record.set("archivestatus", ArchiveStatusEnum.PROCESSING.getValue());
        record.set("heartbeattime", new Date());
        TmcDataServiceHelper.save(new DynamicObject[]{record});
        try {
            List<Object> ids = getArchiveIds();
            int count = 0;
            // Fewer rows than archivemincnt are left where they are.
            if (ids.size() >= setting.getInt("archivemincnt")) {
                for (int from = 0; from < ids.size(); from += ARCHIVE_DATA_LIMIT) {
                    count += moveBatch(ids.subList(from, Math.min(from + ARCHIVE_DATA_LIMIT, ids.size())));
                    record.set("heartbeattime", new Date());
                    TmcDataServiceHelper.save(new DynamicObject[]{record});
                }
            }
            record.set("archivecount", count);
            record.set("archivestatus", ArchiveStatusEnum.SUCCESS.getValue());
        } catch (Exception e) {
            record.set("archivestatus", ArchiveStatusEnum.FAIL.getValue());
        }
        TmcDataServiceHelper.save(new DynamicObject[]{record});
    }

    /**
     * Ids of the source rows whose timeprop is older than day days and that meet archivefilter_TAG,
     * when there is one.
     */
    private List<Object> getArchiveIds() {
        String srcEntity = setting.getString("srctype.number");
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -setting.getInt("day"));
        QFilter qFilter = new QFilter(setting.getString("timeprop"), "<", calendar.getTime());
        List<DynamicObject> rows = QueryServiceHelper.query(srcEntity, "id", qFilter.toArray());
        String conditionJson = setting.getString("archivefilter_TAG");
        if (StringUtils.isNotBlank(conditionJson)) {
            ConditionFactory factory = new ConditionFactory();
            factory.init(SerializationUtils.fromJsonString(conditionJson, CRCondition.class), srcEntity);
            rows = rows.stream().filter(factory::isMatchCondition).collect(Collectors.toList());
        }
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Saves a copy of each source row, stamped with createtime now, into the archive entity, then
     * deletes the source rows.
     */
    private int moveBatch(List<Object> ids) {
        String srcEntity = setting.getString("srctype.number");
        DynamicObject[] rows = TmcDataServiceHelper.load(srcEntity, "id", new QFilter("id", "in", ids).toArray());
        List<DynamicObject> archives = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            DynamicObject archive = TmcDataServiceHelper.newDynamicObject(setting.getString("archivetype.number"));
            for (String prop : row.getDynamicObjectType().getProperties().keySet()) {
                archive.set(prop, row.get(prop));
            }
            archive.set("createtime", new Date());
            archives.add(archive);
        }
        TmcDataServiceHelper.save(archives.toArray(new DynamicObject[0]));
        DeleteServiceHelper.delete(srcEntity, new QFilter("id", "in", ids).toArray());
        return rows.length;
    }
}
