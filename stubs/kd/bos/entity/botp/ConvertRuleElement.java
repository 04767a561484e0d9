// Stands in for the platform's conversion rule: which entity converts to which, and its entries.
package kd.bos.entity.botp;

public class ConvertRuleElement {

    private final String source;
    private final String target;
    private final boolean enabled;
    private final LinkEntityPolicy linkEntityPolicy;

    public ConvertRuleElement(String source, String target, boolean enabled, LinkEntityPolicy linkEntityPolicy) {
        this.source = source;
        this.target = target;
        this.enabled = enabled;
        this.linkEntityPolicy = linkEntityPolicy;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public LinkEntityPolicy getLinkEntityPolicy() {
        return linkEntityPolicy;
    }
}
