// Stands in for the platform's conversion rules: those the host declares, by source and target.
package kd.bos.entity.botp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class ConvertRuleCache {

    /** Filled by the host from its data file. */
    public static final List<ConvertRuleElement> RULES = new CopyOnWriteArrayList<>();

    public static List<ConvertRuleElement> loadRules(String sourceEntity, String targetEntity) {
        return RULES.stream().filter(rule -> rule.getSource().equals(sourceEntity) && rule.getTarget().equals(targetEntity))
                .collect(Collectors.toList());
    }
}
