/*
 * Deletes rows older than the setting's archiveliveday days, in batches of at most 1000 ids, until
 * a query finds none. Delete-only settings purge the source type entity, filtered on the setting's
 * timeprop field. Other settings purge the archive type entity, filtered on createtime.
 */
package kd.tmc.fcs.mservice.archive.impl;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class DeleteArchiveTask implements Runnable {

    private final DynamicObject setting;
    private final static int ARCHIVE_DATA_LIMIT = 1000;

    public DeleteArchiveTask(DynamicObject setting) {
        this.setting = setting;
    }

    @Override
    public void run() {
        int liveDay = setting.getInt("archiveliveday");

        // A liveDay of zero or less means nothing is deleted.
        if (liveDay > 0) {
            Calendar calendar = Calendar.getInstance();
            // The cutoff is fixed once before the loop, so every batch uses the same boundary. For
            // example, liveDay 30 gives now minus 30 days.
            calendar.add(Calendar.DATE, -liveDay);
            // Each pass queries again from scratch, since deleted rows no longer match; the loop
            // ends only when a query returns nothing.
            while (true){
                List<DynamicObject> data = getData(calendar);
                if(CollectionUtils.isEmpty(data)){
                    return;
                }
                //执行删除
                String delEntityKey = setting.getBoolean("onlydelete")?"srctype.number":"archivetype.number";
                String delEntity = setting.getString(delEntityKey);
                Object[] ids = data.stream().map(s -> s.getLong("id")).toArray();
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(delEntity), ids);
            }
        }
    }

    private List<DynamicObject> getData(Calendar calendar) {
        QFilter qFilter;
        String delEntityKey;
        boolean onlyDel = setting.getBoolean("onlydelete");
        if(onlyDel){
            qFilter = new QFilter(setting.getString("timeprop"),"<",calendar.getTime());
            delEntityKey = "srctype.number";
        }else{
            qFilter = new QFilter("createtime", "<", calendar.getTime());
            delEntityKey = "archivetype.number";
        }
        String delEntity = setting.getString(delEntityKey);

        // At most ARCHIVE_DATA_LIMIT ids are returned per pass.
        DynamicObjectCollection idCollection = QueryServiceHelper.query(delEntity, "id",qFilter.toArray(), null, ARCHIVE_DATA_LIMIT);
        if (idCollection.size() > 0) {
            return idCollection;
        }
        return Collections.emptyList();
    }
}
