// Stands in for the platform's report filter: its items.
package kd.bos.entity.report;

import java.util.List;

public class FilterInfo {

    private final List<FilterItemInfo> filterItems;

    public FilterInfo(List<FilterItemInfo> filterItems) {
        this.filterItems = filterItems;
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }
}
