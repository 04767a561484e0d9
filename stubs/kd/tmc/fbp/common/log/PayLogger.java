// Stands in for the platform's payment log: writes each entry as JSON to the source's log.
package kd.tmc.fbp.common.log;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.log.bean.RepeatCtrlLog;

public class PayLogger {

    private final Log log;

    private PayLogger(Class<?> source) {
        this.log = LogFactory.getLog(source);
    }

    public static PayLogger create(Class<?> source) {
        return new PayLogger(source);
    }

    public void log(RepeatCtrlLog entry) {
        log.info(SerializationUtils.toJsonString(entry));
    }
}
