// Stands in for the platform's log factory: a log that writes to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> source) {
        return message -> System.err.println(source.getSimpleName() + ": " + message);
    }
}
