// Stand-in for the printer SDK (com.printer.sdk) that this project lacks: a plain-text table.
package com.printer.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Rows are cells joined by a separator; each cell is padded to its column width (in character cells,
 * a non-ASCII character takes two) and wraps onto further lines when longer.
 */
public class Table {
    private final String separator;
    private final int[] widths;
    private final List<String> rows = new ArrayList<>();

    /** column: the header row. */
    public Table(String column, String separator, int[] widths) {
        this.separator = separator;
        this.widths = widths.clone();
        rows.add(column);
    }

    public void addRow(String row) {
        rows.add(row);
    }

    public String getTableText() {
        StringBuilder sb = new StringBuilder();
        for (String row : rows) {
            String[] cells = row.split(Pattern.quote(separator), -1);
            int[] pos = new int[widths.length];
            for (boolean more = true; more; sb.append('\n')) {
                more = false;
                for (int i = 0; i < widths.length; i++) {
                    String cell = i < cells.length ? cells[i] : "";
                    int w = 0;
                    for (; pos[i] < cell.length(); pos[i]++) {
                        int cw = cell.charAt(pos[i]) < 0x80 ? 1 : 2;
                        if (w > 0 && w + cw > widths[i]) break;
                        sb.append(cell.charAt(pos[i]));
                        w += cw;
                    }
                    for (; w < widths[i]; w++) sb.append(' ');
                    more |= pos[i] < cell.length();
                }
            }
        }
        return sb.toString();
    }
}
