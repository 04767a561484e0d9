// Stands in for the platform's link policy: the source entry a rule links to the target entry.
package kd.bos.entity.botp;

public class LinkEntityPolicy {

    private final String sourceEntryKey;
    private final String targetEntryKey;

    public LinkEntityPolicy(String sourceEntryKey, String targetEntryKey) {
        this.sourceEntryKey = sourceEntryKey;
        this.targetEntryKey = targetEntryKey;
    }

    public String getSourceEntryKey() {
        return sourceEntryKey;
    }

    public String getTargetEntryKey() {
        return targetEntryKey;
    }
}
