// Stands in for the platform's condition row: a field, a compare type such as ">" and a value.
package kd.bos.entity.botp;

public class FilterRow {

    private String fieldName;
    private String compareType;
    private Object value;

    public String getFieldName() {
        return fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public Object getValue() {
        return value;
    }
}
