// Stands in for the platform's QFilter: conditions joined with and, tested against stored rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        and(property, compare, value);
    }

    public QFilter and(String property, String compare, Object value) {
        conditions.add(new Object[]{property, compare, value});
        return this;
    }

    public QFilter and(QFilter filter) {
        conditions.addAll(filter.conditions);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** True when every condition holds for some value its path reaches in the row. */
    public boolean test(DynamicObject row) {
        return conditions.stream().allMatch(condition -> valuesAt(row, (String) condition[0]).stream()
                .anyMatch(value -> meets(value, (String) condition[1], condition[2])));
    }

    /**
     * The values a path such as "item.id" or "entry.id" reaches: through a reference, or through
     * every row of an entry. A reference at the end gives its id; one stored as its id is its id.
     */
    public static List<Object> valuesAt(DynamicObject row, String path) {
        List<Object> found = new ArrayList<>();
        collect(row, path, found);
        return found;
    }

    private static void collect(Object value, String path, List<Object> found) {
        if (path == null) {
            found.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        } else if (value instanceof Collection) {
            ((Collection<?>) value).forEach(row -> collect(row, path, found));
        } else {
            String[] parts = path.split("\\.", 2);
            String rest = parts.length > 1 ? parts[1] : null;
            if (value instanceof DynamicObject) {
                collect(((DynamicObject) value).get(parts[0]), rest, found);
            } else if ("id".equals(parts[0])) {
                collect(value, rest, found);
            }
        }
    }

    private static boolean meets(Object actual, String compare, Object expected) {
        if (actual == null || expected == null) {
            return false;
        }
        switch (compare) {
            case "in":
                Collection<?> options = expected instanceof Collection ? (Collection<?>) expected : Arrays.asList((Object[]) expected);
                return options.stream().anyMatch(option -> option != null && compare(actual, option) == 0);
            case "=": return compare(actual, expected) == 0;
            case "<>": return compare(actual, expected) != 0;
            case "<": return compare(actual, expected) < 0;
            case "<=": return compare(actual, expected) <= 0;
            case ">": return compare(actual, expected) > 0;
            case ">=": return compare(actual, expected) >= 0;
            default: throw new IllegalArgumentException("unknown compare type " + compare);
        }
    }

    /** Numbers compare by value and dates by time; anything else, a reference by its id, by its text. */
    private static int compare(Object actual, Object expected) {
        if (expected instanceof DynamicObject) {
            expected = ((DynamicObject) expected).getPkValue();
        }
        if (actual instanceof Number && expected instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString()));
        }
        if (actual instanceof Date && expected instanceof Date) {
            return ((Date) actual).compareTo((Date) expected);
        }
        return text(actual).compareTo(text(expected));
    }

    private static String text(Object value) {
        return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value);
    }
}
