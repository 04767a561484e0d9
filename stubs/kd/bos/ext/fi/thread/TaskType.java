// Stands in for the platform's background task kinds.
package kd.bos.ext.fi.thread;

public enum TaskType {
    FCS_ARCHIVE_SERVICE
}
