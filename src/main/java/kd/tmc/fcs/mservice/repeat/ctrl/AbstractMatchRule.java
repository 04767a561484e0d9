package kd.tmc.fcs.mservice.repeat.ctrl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A rule names how the source bill is drawn on and how the target bill draws: Head (the whole
 * bill), EntrySingle (each row on exactly one row) or EntrySum (a row on several rows).
 */
public abstract class AbstractMatchRule implements IMatchRule {

    protected static final String HEAD = "Head";
    protected static final String ENTRY_SINGLE = "EntrySingle";
    protected static final String ENTRY_SUM = "EntrySum";

    private final String srcMode;
    private final String targetMode;

    protected DynamicObject targetBill;
    protected DynamicObject config;
    protected DynamicObject rule;

    protected AbstractMatchRule(String srcMode, String targetMode) {
        this.srcMode = srcMode;
        this.targetMode = targetMode;
    }

    public void init(DynamicObject targetBill, DynamicObject config, DynamicObject rule) {
        this.targetBill = targetBill;
        this.config = config;
        this.rule = rule;
    }

    @Override
    public boolean isMatch(DynamicObject[] allRecords) {
        List<DynamicObject> records = Arrays.stream(allRecords)
                .filter(r -> r.getLong("destbillpkid") == targetBill.getLong("id")).collect(Collectors.toList());
        if (records.isEmpty()) {
            return false;
        }
        String srcIdProp = HEAD.equals(srcMode) ? "head" : "entry";
        String destIdProp = HEAD.equals(targetMode) ? "head" : "entry";
        if (records.stream().anyMatch(r -> !srcIdProp.equals(r.getString("srcidprop"))
                || !destIdProp.equals(r.getString("destidprop")))) {
            return false;
        }
        // Each destination row draws on exactly one source row.
        if (ENTRY_SINGLE.equals(srcMode) && countPerKey(records, "destbillid", "srcbillid").values().stream().anyMatch(n -> n != 1)) {
            return false;
        }
        // Each source row drawn on is used by exactly one destination row among all the records.
        if (ENTRY_SINGLE.equals(targetMode)) {
            Set<String> srcRows = records.stream().map(r -> r.getString("srcbillid")).collect(Collectors.toSet());
            Map<String, Integer> usage = countPerKey(Arrays.asList(allRecords), "srcbillid", "destbillid");
            return srcRows.stream().allMatch(src -> usage.get(src) == 1);
        }
        return true;
    }

    /**
     * For each value of the key, how many different values of the counted field go with it.
     */
    private static Map<String, Integer> countPerKey(List<DynamicObject> records, String key, String counted) {
        return records.stream().collect(Collectors.groupingBy(r -> r.getString(key),
                Collectors.collectingAndThen(Collectors.mapping(r -> r.getString(counted), Collectors.toSet()), Set::size)));
    }
}
