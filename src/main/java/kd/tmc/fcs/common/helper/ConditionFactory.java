package kd.tmc.fcs.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.FilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 条件工厂: turns a rule condition into filters on an entity and tests bills against them.
 */
public class ConditionFactory {

    private String entityNumber;

    private final List<QFilter> filters = new ArrayList<>(16);

    /**
     * Each filter row becomes one filter on the entity; the rows are joined with and.
     */
    public void init(CRCondition condition, String entityNumber) {
        this.entityNumber = entityNumber;
        for (FilterRow row : condition.getFilterRows()) {
            filters.add(new QFilter(row.getFieldName(), row.getCompareType(), row.getValue()));
        }
    }

    /**
     * True when the stored bill with this bill's id meets every filter.
     */
    public boolean isMatchCondition(DynamicObject bill) {
        QFilter qFilter = new QFilter("id", "=", bill.getPkValue());
        filters.forEach(qFilter::and);
        return QueryServiceHelper.exists(entityNumber, qFilter.toArray());
    }
}
