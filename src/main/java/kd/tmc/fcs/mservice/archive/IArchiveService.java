package kd.tmc.fcs.mservice.archive;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 归档服务
 */
public interface IArchiveService {

    /**
     * Archives by every audited and enabled archive setting.
     */
    List<ArchiveResult> archiveAll();

    /**
     * Archives by the given settings, loaded as archiveAll loads them.
     */
    List<ArchiveResult> archive(List<DynamicObject> settingList);
}
