/*
 * Result holder an archive run fills for each archive setting it handles, giving a status code,
 * the setting's id and a message through plain getters and setters with no checks.
 */
package kd.tmc.fcs.mservice.archive;

/**
 * 归档结果: one per archive setting handled.
 */
public class ArchiveResult {

    /**
     * One of RpcResultStatusCode's values.
     */
    private int statusCode;

    /**
     * Id of the archive setting this result reports on; the tests expect it to equal the handled
     * setting's id.
     */
    private Long archiveSettingId;

    private String message;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public Long getArchiveSettingId() {
        return archiveSettingId;
    }

    public void setArchiveSettingId(Long archiveSettingId) {
        this.archiveSettingId = archiveSettingId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
