/*
 * Submits archive and delete tasks to the FCS archive thread pool for each archive setting,
 * holding a distributed lock so only one dispatch pass runs at a time. Settings come either from a
 * query of audited, enabled settings or from the caller, and both paths go through doArchive. For
 * each setting, a delete-only rule gets just a delete task. Otherwise the setting's processing
 * archive records decide the outcome: none starts an archive task, one with a stale heartbeat is
 * marked failed and replaced, a fresh one yields an ERROR result, and several are all marked
 * failed. Settings flagged archivedel also get a delete task.
 */
package kd.tmc.fcs.mservice.archive.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fcs.common.enums.ArchiveStatusEnum;
import kd.tmc.fcs.mservice.archive.ArchiveResult;
import kd.tmc.fcs.mservice.archive.IArchiveService;

public class ArchiveService implements IArchiveService
{

	/**
	 * Name of the distributed lock that every dispatch pass contends for.
	 */
	private static final String LOCK_PREFIX_SERVICE = "__FCS_ArchiveService";

	@Override
	public List<ArchiveResult> archiveAll() {
	    // load all enabled archive settings;

        List<DynamicObject> settingList = loadArchiveSetting();
		return doArchive(settingList);
	}

	@Override
	public List<ArchiveResult> archive(List<DynamicObject> settingList) {
		// Caller-supplied settings skip the audit and enable filter, so they must carry the fields
		// doArchive reads: id, livetime, onlydelete and archivedel.
		return doArchive(settingList);
	}

	private List<ArchiveResult> doArchive(List<DynamicObject> settingList) {
        List<ArchiveResult> resultList = new ArrayList<>(10);

        // only one archive run at a time
        DLock serviceLock = DLock.create(LOCK_PREFIX_SERVICE);
        // tryLock does not wait: if another pass holds the lock, nothing is submitted and an empty
        // list is returned.
        boolean hasLock = serviceLock.tryLock();
        if(hasLock)
        {
            try
            {
                for (DynamicObject setting : settingList)
                {

                    // create/submit archive task
                    if(setting.getBoolean("onlydelete")){ //单删除归档规则的执行单独走删除策略，不与其他业务作联动
                        // Delete-only settings skip the processing-record check and add no
                        // ArchiveResult.
                        ThreadService.execute(new DeleteArchiveTask(setting), TaskType.FCS_ARCHIVE_SERVICE);
                        continue;
                    }

                    int liveTimeHour = setting.getInt("livetime");  // hour                
                    Calendar calendar = Calendar.getInstance();
                    // The cutoff is now minus livetime hours. For example, livetime 2 at 10:00
                    // gives 08:00, so a processing record last heartbeated before 08:00 counts as
                    // dead.
                    calendar.add(Calendar.HOUR, -1 * liveTimeHour);

                    // check died processing archive record
                    List<DynamicObject> recordList = loadProcessingRecord(setting.getLong("id"));
                    // When there are several processing records, all are marked failed, but no
                    // task is started and no result is added for this setting in this pass.
                    if (recordList.size() > 1)  // this expected occasion should not occured
                    {
                        for (DynamicObject record : recordList)
                        {
                            record.set("archivestatus", ArchiveStatusEnum.FAIL.getValue());
                        }
                        TmcDataServiceHelper.save(recordList.toArray(new DynamicObject[0]));
                    }
                    else if (recordList.size() == 1)    // this occasion happen if server is unexpected shutdown during process archiving
                    {
                        DynamicObject record = recordList.get(0);
                        Date heartbeatTime = record.getDate("heartbeattime");
                        // compareTo > 0 means the cutoff is later than the heartbeat, so the
                        // record has not reported within livetime hours.
                        if (calendar.getTime().compareTo(heartbeatTime) > 0)    // died processing archive record
                        {
                            record.set("archivestatus", ArchiveStatusEnum.FAIL.getValue());
                            // The stale record is saved as failed before the new task is
                            // submitted, so it no longer matches the processing query.
                            TmcDataServiceHelper.save(new DynamicObject[]{record});

                            ThreadService.execute(new ArchiveTask(setting), TaskType.FCS_ARCHIVE_SERVICE);

                            ArchiveResult result = new ArchiveResult();
                            // SUCCESS only means the task was handed to the thread pool; the
                            // archive itself runs asynchronously.
                            result.setStatusCode(RpcResultStatusCode.SUCCESS);
                            result.setArchiveSettingId(setting.getLong("id"));
                            resultList.add(result);
                        }
                        else
                        {
                            // A recent heartbeat means a run is still active for this setting, so
                            // an ERROR result is returned instead of starting a second task.
                            ArchiveResult result = new ArchiveResult();
                            result.setStatusCode(RpcResultStatusCode.ERROR);
                            String errMsg = ResManager.loadKDString("归档执行失败, 有正在运行的归档任务。", "ArchiveService_1",
                                    "tmc-fcs-mservice", new Object[0]);
                            result.setMessage(errMsg);
                            result.setArchiveSettingId(setting.getLong("id"));
                            resultList.add(result);
                        }
                    }
                    else
                    {
                        ThreadService.execute(new ArchiveTask(setting), TaskType.FCS_ARCHIVE_SERVICE);

                        ArchiveResult result = new ArchiveResult();
                        result.setStatusCode(RpcResultStatusCode.SUCCESS);
                        result.setArchiveSettingId(setting.getLong("id"));
                        resultList.add(result);
                    }

                    // This is reached for every setting that is not delete-only, including one
                    // that just got an ERROR result.
                    if(setting.getBoolean("archivedel")){ //提交删除任务，若为单删除，则不会执行！
                        ThreadService.execute(new DeleteArchiveTask(setting), TaskType.FCS_ARCHIVE_SERVICE);
                    }
                }
            }
            finally
            {
                // Released in finally so a failing save or submission does not leave the lock
                // held.
                serviceLock.unlock();
            }
        }

        return resultList;
    }

	private List<DynamicObject> loadProcessingRecord(Long settingId) {
		// Only archivestatus and heartbeattime are loaded, which is all doArchive reads or
		// changes; the method returns an empty list when nothing matches.
		QFilter statusFilter = new QFilter("archivestatus", "=", ArchiveStatusEnum.PROCESSING.getValue());
		QFilter settingFilter = new QFilter("item.id", "=", settingId);
        
		String selectProps = String.join(",", "archivestatus", "heartbeattime");
		DynamicObject[] processingRecArr = TmcDataServiceHelper.load("fcs_archiverecord", selectProps,
                new QFilter[]{statusFilter, settingFilter});
		return processingRecArr.length > 0 ? Arrays.asList(processingRecArr) : Collections.emptyList();
	}

	private List<DynamicObject> loadArchiveSetting() {
		// Only audited settings whose enable equals "1" are returned.
		QFilter[] filters = {
                new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()),
                new QFilter("enable", "=", "1")
        };

		String selectProp = String.join(",",
                "srctype",
                "srctype.number",
                "archivetype",
                "id",
                "srctype.id",
                "archivetype.id",
                "archivetype.number",
                "timeprop",
                "day",
                "livetime",
                "archivefilter",
                "archivefilter_TAG",
                "archiveliveday",
                "archivemincnt",
                "archivedel",
                "onlydelete"
        );
		return QueryServiceHelper.query("fcs_archivesetting", selectProp, filters);
	}

}
