package utils;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

/**
 * Table model that sorts its rows in place when a column header is clicked, ascending, or
 * descending with shift held. Sorting repaints the table and fires no model event. The inverted
 * index gives, for each row as it stands now, its index in the order the rows were loaded.
 */
public class TableSorter extends DefaultTableModel {

    /**
     * Load-order index of each row; null until asked for, or after the rows were added, removed
     * or replaced.
     */
    private int invertedIndex[];

    public TableSorter() {
        super();
    }

    public TableSorter(Object columnNames[], int rows) {
        super(columnNames, rows);
    }

    public int[] getInvertedIndex() {
        if (invertedIndex == null || invertedIndex.length != getRowCount()) {
            invertedIndex = new int[getRowCount()];
            for (int i = 0; i < invertedIndex.length; i++) {
                invertedIndex[i] = i;
            }
        }
        return invertedIndex;
    }

    /**
     * Only an update of given rows keeps the order; any other change starts a new load order.
     */
    public void fireTableChanged(TableModelEvent e) {
        if (e.getType() != TableModelEvent.UPDATE || e.getFirstRow() < 0 ||
            e.getLastRow() == Integer.MAX_VALUE) {
            invertedIndex = null;
        }
        super.fireTableChanged(e);
    }

    private void sortByColumn(final int column, final boolean ascending) {
        final Vector rows = getDataVector();
        int index[] = getInvertedIndex();
        Integer order[] = new Integer[rows.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = new Integer(i);
        }
        Arrays.sort(order, new Comparator() {
            public int compare(Object a, Object b) {
                Object va = ((Vector) rows.get(((Integer) a).intValue())).get(column);
                Object vb = ((Vector) rows.get(((Integer) b).intValue())).get(column);
                int result = compareValues(va, vb);
                return ascending ? result : -result;
            }
        });
        Vector sorted = new Vector(order.length);
        int sortedIndex[] = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            sorted.add(rows.get(order[i].intValue()));
            sortedIndex[i] = index[order[i].intValue()];
        }
        rows.clear();
        rows.addAll(sorted);
        invertedIndex = sortedIndex;
    }

    /**
     * Nulls come first; values of one comparable class compare naturally, others by their text.
     */
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        }
        if (a instanceof Comparable && a.getClass().equals(b.getClass())) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    public void addMouseListenerToHeaderInTable(final JTable table) {
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int viewColumn = table.getColumnModel().getColumnIndexAtX(e.getX());
                int column = table.convertColumnIndexToModel(viewColumn);
                if (e.getClickCount() == 1 && column != -1) {
                    if (table.isEditing()) {
                        table.getCellEditor().cancelCellEditing();
                    }
                    sortByColumn(column, (e.getModifiers() & InputEvent.SHIFT_MASK) == 0);
                    table.repaint();
                }
            }
        });
    }
}
