// Stands in for the platform's DataSet: the rows a query returned.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row> {

    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /** The query has already read its rows and closed its connection, so nothing is left to release. */
    public void close() {
    }
}
