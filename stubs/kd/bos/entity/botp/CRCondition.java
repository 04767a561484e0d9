// Stands in for the platform's rule condition: filter rows joined with and, read from JSON.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class CRCondition {

    private List<FilterRow> filterRows = new ArrayList<>();

    public List<FilterRow> getFilterRows() {
        return filterRows;
    }
}
