// Stands in for the platform's database access: runs the SQL on H2 (JDBC URL from the system
// property kd.db.url, by default an in-memory database kept open for the run).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {

    /** The rows the statement returns; a statement that returns none, such as DDL, gives none. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        String url = System.getProperty("kd.db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1");
        List<Row> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            if (statement.execute()) {
                ResultSet resultSet = statement.getResultSet();
                while (resultSet.next()) {
                    Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (int column = 1; column <= resultSet.getMetaData().getColumnCount(); column++) {
                        row.put(resultSet.getMetaData().getColumnLabel(column), resultSet.getObject(column));
                    }
                    rows.add(new Row(row));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + ": " + e.getMessage(), e);
        }
        return new DataSet(rows);
    }
}
