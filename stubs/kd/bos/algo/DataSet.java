// Platform stand-in: an algo data set, here a plain in-memory list of rows read once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Rows read one after the other (hasNext / next); a left join with another data set is done in memory. */
public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {
    private final List<Map<String, Object>> rows;
    private int cursor = 0;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows == null ? new ArrayList<>() : rows;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** A copy that starts again at the first row. */
    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows));
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /**
     * Closing does nothing in this stub, while a platform DataSet releases the resources it holds
     * when closed.
     */
    @Override
    public void close() {
    }

    /** A left join being built: on(left field, right field), select(left fields, right fields), finish(). */
    public static class JoinDataSet {
        private final DataSet left;
        private final DataSet right;
        private final List<String[]> keys = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields;

        JoinDataSet(DataSet left, DataSet right) {
            this.left = left;
            this.right = right;
        }

        public JoinDataSet on(String leftField, String rightField) {
            keys.add(new String[] {leftField, rightField});
            return this;
        }

        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        public DataSet finish() {
            List<Map<String, Object>> joined = new ArrayList<>();
            for (Map<String, Object> l : left.rows) {
                Row lr = new Row(l);
                List<Row> matches = new ArrayList<>();
                for (Map<String, Object> r : right.rows) {
                    Row rr = new Row(r);
                    boolean match = true;
                    for (String[] key : keys) {
                        Object a = lr.get(key[0]);
                        Object b = rr.get(key[1]);
                        match &= a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
                    }
                    if (match) {
                        matches.add(rr);
                    }
                }
                if (matches.isEmpty()) {
                    matches.add(null);
                }
                for (Row rr : matches) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String f : leftFields == null ? l.keySet().toArray(new String[0]) : leftFields) {
                        row.put(f, lr.get(f));
                    }
                    if (rightFields != null) {
                        for (String f : rightFields) {
                            row.put(f, rr == null ? null : rr.get(f));
                        }
                    }
                    joined.add(row);
                }
            }
            return new DataSet(joined);
        }
    }
}
