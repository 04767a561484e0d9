// Stands in for the platform's report field column: the field it shows and the field's type.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

    private final String fieldKey;
    private final String fieldType;

    public ReportColumn(String caption, String fieldKey, String fieldType) {
        super(caption);
        this.fieldKey = fieldKey;
        this.fieldType = fieldType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldType() {
        return fieldType;
    }
}
