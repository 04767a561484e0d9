// Stands in for the platform's log entry of a pay access or duplicate check.
package kd.tmc.fbp.common.log.bean;

public class RepeatCtrlLog {

    private Long destBillId;
    private String destBillType;
    private String logType;
    private long time;
    private String traceId;
    private String sourceBillType;
    private String sourceBillId;
    private String exception;
    private long costTime;

    public void setDestBillId(Long destBillId) {
        this.destBillId = destBillId;
    }

    public void setDestBillType(String destBillType) {
        this.destBillType = destBillType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public void setSourceBillId(String sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }
}
