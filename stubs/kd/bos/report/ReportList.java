// Stands in for the platform's report list control: its columns and its rows.
package kd.bos.report;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;

public class ReportList {

    private final List<AbstractReportColumn> columns;
    private final ReportListModel reportModel;

    public ReportList(List<AbstractReportColumn> columns, ReportListModel reportModel) {
        this.columns = columns;
        this.reportModel = reportModel;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public ReportListModel getReportModel() {
        return reportModel;
    }
}
