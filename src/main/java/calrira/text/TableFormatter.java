/*
 * Turns a list of rows into lines of text in several styles: plain with separators, boxed,
 * bracketed as a matrix, or as a list literal that can be read back. Each style first builds a
 * Grid, which turns every cell into its lines of text and records each column's width and each
 * row's height. The style then asks the Grid for padded lines by row, with rowLines, or by cell,
 * with cellLine, and adds its own borders, separators and brackets. columnize is separate: it
 * turns a flat sequence into rows that these methods can take. Every result is a list of string
 * values, one per output line.
 */
package calrira.text;

import calrira.expr.ArgumentException;
import calrira.expr.BasicListExpression;
import calrira.expr.EnumerableExpression;
import calrira.expr.Enumeration2;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ListExpression;
import calrira.expr.StringValue;
import calrira.expr.StringValue2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lays out a list of rows as a text table. Each row is a list of cells (anything else is a row
 * of one cell); a cell is shown as the environment formats it, a string as it is, and a cell
 * whose text has several lines takes several lines. Every column is as wide as its widest
 * cell and every row as tall as its tallest, and a cell is aligned in that space as asked.
 * The result is a list of strings, one per line of output. The format methods take a minimum
 * cell width and height first, in code points and lines; a negative one sets no minimum.
 */
public class TableFormatter {
    /**
     * CENTER serves both directions; cellLine treats any value other than the two ends as
     * centring, so horizontal and vertical codes share the 0 to 2 range.
     */
    private static final int LEFT = 0, CENTER = 1, RIGHT = 2;
    private static final int TOP = 0, BOTTOM = 2;

    /** The horizontal alignment named s: "left" (or ""), "center" or "right". */
    public static int horizontalAlign(String s) throws ArgumentException {
        // Trimming and lowercasing let " Right " or "R" match; an empty or blank name gives the
        // default.
        switch (s.trim().toLowerCase()) {
            case "": case "left": case "l": return LEFT;
            case "center": case "centre": case "c": return CENTER;
            case "right": case "r": return RIGHT;
            default:
                throw new ArgumentException("Unknown horizontal alignment \"" + s
                        + "\": use \"left\", \"right\" or \"center\".", null);
        }
    }

    /** The vertical alignment named s: "top" (or ""), "center" or "bottom". */
    public static int verticalAlign(String s) throws ArgumentException {
        switch (s.trim().toLowerCase()) {
            case "": case "top": case "t": return TOP;
            case "center": case "centre": case "middle": case "c": case "m": return CENTER;
            case "bottom": case "b": return BOTTOM;
            default:
                throw new ArgumentException("Unknown vertical alignment \"" + s
                        + "\": use \"top\", \"bottom\" or \"center\".", null);
        }
    }

    /**
     * The table with columnSeparator between the columns and, when horizontalSeparator is a
     * code point above 0, a line of that character between the rows. Trailing spaces are
     * dropped from each line.
     */
    public static ListExpression formatTableWithSeparators(ListExpression table, int minWidth,
            int minHeight, int hAlign, int vAlign, int horizontalSeparator,
            String columnSeparator, Environment env) throws EvaluationException {
        // Grid is built with input false, so string cells appear without quotes.
        Grid g = new Grid(table, minWidth, minHeight, false, env);
        List<String> out = new ArrayList<>();
        // The rule has the same width as a row line: columns of widths 3 and 5 joined by " | "
        // give 3 + 3 + 5 = 11 copies of the character. No rule is built when horizontalSeparator
        // is zero or negative.
        String rule = horizontalSeparator > 0 ? StringUtils.repeat(Character.toString(horizontalSeparator),
                g.totalWidth(StringUtils.length(columnSeparator))) : null;
        for (int r = 0; r < g.rows(); r++) {
            if (r > 0 && rule != null)
                out.add(rule);
            for (String line : g.rowLines(r, columnSeparator, hAlign, vAlign))
                out.add(line.replaceAll(" +$", ""));
        }
        return toList(out);
    }

    /** The table with box-drawing lines around every cell. */
    public static ListExpression formatBoxed(ListExpression table, int minWidth, int minHeight,
            int hAlign, int vAlign, Environment env) throws EvaluationException {
        Grid g = new Grid(table, minWidth, minHeight, false, env);
        List<String> out = new ArrayList<>();
        // An empty table gives no lines at all, rather than a top border pressed against a bottom
        // border.
        if (g.rows() == 0)
            return toList(out);
        // Each rule segment is the column width plus 2, matching the "│ " and " │" borders and the
        // " │ " separators: widths 3 and 5 give "┌─────┬───────┐", as long as a line such as "│
        // aaa │ bbbbb │".
        out.add(g.rule("┌", "┬", "┐"));
        for (int r = 0; r < g.rows(); r++) {
            if (r > 0)
                out.add(g.rule("├", "┼", "┤"));
            for (String line : g.rowLines(r, " │ ", hAlign, vAlign))
                out.add("│ " + line + " │");
        }
        out.add(g.rule("└", "┴", "┘"));
        return toList(out);
    }

    /** The table as a matrix in tall square corners, with a blank line between rows. */
    public static ListExpression formatGrid(ListExpression table, int minWidth, int minHeight,
            int hAlign, int vAlign, Environment env) throws EvaluationException {
        // In chars, positions 0 to 3 are the top, middle, bottom and one-line left pieces, and
        // positions 4 to 7 are the same for the right.
        return bracketed(table, minWidth, minHeight, hAlign, vAlign, false, "┌│└[┐│┘]", env);
    }

    /** As formatGrid, with no blank lines and the corners on the first and last rows. */
    public static ListExpression formatCompactGrid(ListExpression table, int minWidth, int minHeight,
            int hAlign, int vAlign, Environment env) throws EvaluationException {
        return bracketed(table, minWidth, minHeight, hAlign, vAlign, true, "┌│└[┐│┘]", env);
    }

    /** The table as a matrix in tall parentheses, with a blank line between rows. */
    public static ListExpression formatParenGrid(ListExpression table, int minWidth, int minHeight,
            int hAlign, int vAlign, Environment env) throws EvaluationException {
        return bracketed(table, minWidth, minHeight, hAlign, vAlign, false, "⎛⎜⎝(⎞⎟⎠)", env);
    }

    /** The table as a matrix in tall parentheses, with no blank lines. */
    public static ListExpression formatParenCompact(ListExpression table, int minWidth, int minHeight,
            int hAlign, int vAlign, Environment env) throws EvaluationException {
        return bracketed(table, minWidth, minHeight, hAlign, vAlign, true, "⎛⎜⎝(⎞⎟⎠)", env);
    }

    /** The table as a matrix in tall square brackets, with no blank lines. */
    public static ListExpression formatBracketCompact(ListExpression table, int minWidth, int minHeight,
            int hAlign, int vAlign, Environment env) throws EvaluationException {
        return bracketed(table, minWidth, minHeight, hAlign, vAlign, true, "⎡⎢⎣[⎤⎥⎦]", env);
    }

    /**
     * The table written as a list of lists that can be read back in, [[a, b], [c, d]], with
     * the columns lined up. Strings are quoted; a row that is not a list is written bare.
     */
    public static ListExpression formatInput(ListExpression table, int minWidth, int minHeight,
            int hAlign, int vAlign, Environment env) throws EvaluationException {
        // Grid is built with input true, so string cells are quoted and escaped and the output
        // reads back as the same strings.
        Grid g = new Grid(table, minWidth, minHeight, true, env);
        List<String> out = new ArrayList<>();
        int rows = g.rows();
        if (rows == 0)
            out.add("[]");
        for (int r = 0; r < rows; r++) {
            // Only the row's own cells are written, not every column of the grid, so a short row
            // keeps its element count when read back.
            int n = g.cells.get(r).size();
            String open = g.rowIsList[r] ? "[" : "";
            // The last row also closes the outer list; every other row ends with a comma.
            String close = (g.rowIsList[r] ? "]" : "") + (r == rows - 1 ? "]" : ",");
            for (int k = 0; k < g.heights[r]; k++) {
                // The commas go on a row's first line; its other lines have spaces in their place.
                StringBuilder sb = new StringBuilder(k > 0 ? " " + StringUtils.spaces(open.length())
                        : (r == 0 ? "[" : " ") + open);
                for (int c = 0; c < n; c++)
                    sb.append(c == 0 ? "" : k == 0 ? ", " : "  ").append(g.cellLine(r, c, k, hAlign, vAlign));
                if (k == g.heights[r] - 1)
                    sb.append(close);
                out.add(sb.toString().replaceAll(" +$", ""));
            }
        }
        return toList(out);
    }

    /**
     * The elements of e arranged in cols columns, filled down each column in turn, as a list
     * of rows ready for the format methods. The last column may be shorter than the others.
     */
    public static Expression columnize(EnumerableExpression e, int cols, Environment env)
            throws EvaluationException {
        List<Expression> items = new ArrayList<>();
        // The enumeration is disposed in the finally block, so it is released even when getNext
        // throws.
        Enumeration2 en = e.getEnumeration(env);
        try {
            Expression item;
            while ((item = en.getNext(env)) != null)
                items.add(item);
        } finally {
            en.dispose();
        }
        // Ceiling division: 7 items in 3 columns give 3 rows. An empty sequence gives no rows and
        // an empty list.
        int rows = (items.size() + cols - 1) / cols;
        BasicListExpression result = new BasicListExpression(rows);
        for (int r = 0; r < rows; r++) {
            BasicListExpression row = new BasicListExpression(cols);
            // Stepping by rows fills down each column: with 7 items and 3 rows, row 0 takes items
            // 0, 3 and 6, row 1 takes 1 and 4, and row 2 takes 2 and 5.
            for (int i = r; i < items.size(); i += rows)
                row.add(items.get(i));
            result.add(row);
        }
        return result;
    }

    /**
     * The matrix layout: chars holds the top, middle, bottom and one-line left brackets, then
     * the same four for the right. The loose form pads with a space inside the brackets, puts
     * two spaces between columns and a blank line above, below and between rows; the compact
     * form has one space between columns and nothing else.
     */
    private static ListExpression bracketed(ListExpression table, int minWidth, int minHeight,
            int hAlign, int vAlign, boolean compact, String chars, Environment env)
            throws EvaluationException {
        Grid g = new Grid(table, minWidth, minHeight, false, env);
        String sep = compact ? " " : "  ";
        String pad = compact ? "" : " ";
        // The blank line is as wide as a row line, so every line between the brackets has the same
        // length.
        String blank = StringUtils.spaces(g.totalWidth(sep.length()));
        List<String> body = new ArrayList<>();
        for (int r = 0; r < g.rows(); r++) {
            if (!compact)
                body.add(blank);
            body.addAll(g.rowLines(r, sep, hAlign, vAlign));
        }
        // The closing blank is added only when there are rows; an empty table gives an empty
        // result.
        if (!compact && !body.isEmpty())
            body.add(blank);
        List<String> out = new ArrayList<>();
        int n = body.size();
        for (int k = 0; k < n; k++) {
            // A single line takes the one-line bracket at index 3. Otherwise the first line takes
            // the top piece, the last takes the bottom, and all others take the middle; the
            // matching right-side piece is four positions later. Three lines use indexes 0, 1 and
            // 2.
            int which = n == 1 ? 3 : k == 0 ? 0 : k == n - 1 ? 2 : 1;
            out.add(chars.charAt(which) + pad + body.get(k) + pad + chars.charAt(which + 4));
        }
        return toList(out);
    }

    private static ListExpression toList(List<String> lines) {
        BasicListExpression list = new BasicListExpression(lines.size());
        for (String line : lines)
            list.add(new StringValue2(line));
        return list;
    }

    /** A string as a literal: in quotes, with backslash, quote and dollar sign escaped. */
    private static String quote(String s) {
        // Backslashes are doubled first, so the backslashes added for the other escapes are not
        // doubled again. Newlines become \n, so a quoted cell always stays on one line.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$")
                .replace("\n", "\\n") + "\"";
    }

    /** The cells of a table split into lines, with the width of each column and height of each row. */
    private static final class Grid {
        /**
         * For each row, one array of text lines per cell; rows may hold different numbers of
         * cells.
         */
        final List<List<String[]>> cells = new ArrayList<>();
        final boolean[] rowIsList;
        /**
         * widths grows as wider rows appear, so it ends with as many entries as the longest row
         * has cells.
         */
        int[] widths = new int[0];
        final int[] heights;

        Grid(ListExpression table, int minWidth, int minHeight, boolean input, Environment env)
                throws EvaluationException {
            int rows = table.getChildCount();
            rowIsList = new boolean[rows];
            heights = new int[rows];
            for (int r = 0; r < rows; r++) {
                Expression row = table.getChild(r);
                rowIsList[r] = row instanceof ListExpression;
                int n = rowIsList[r] ? row.getChildCount() : 1;
                List<String[]> lines = new ArrayList<>(n);
                // Every row is at least one line tall, even a row with no cells or a negative
                // minHeight.
                heights[r] = Math.max(1, minHeight);
                for (int c = 0; c < n; c++) {
                    // A row that is not a list is itself the single cell.
                    Expression cell = rowIsList[r] ? row.getChild(c) : row;
                    String text = cell instanceof StringValue
                            ? (input ? quote(((StringValue) cell).getString()) : ((StringValue) cell).getString())
                            : env.format(cell);
                    // The -1 limit keeps trailing empty lines, so "a\n" is two lines, and "\r?\n"
                    // accepts both line endings. An empty string gives one empty line.
                    String[] split = text.split("\r?\n", -1);
                    lines.add(split);
                    heights[r] = Math.max(heights[r], split.length);
                    if (c >= widths.length)
                        widths = Arrays.copyOf(widths, c + 1);
                    // widths start at zero, so a negative minWidth has no effect.
                    widths[c] = Math.max(widths[c], minWidth);
                    for (String line : split)
                        widths[c] = Math.max(widths[c], StringUtils.length(line));
                }
                cells.add(lines);
            }
        }

        int rows() {
            return cells.size();
        }

        /** The width of a line: all the columns and the separators between them. */
        int totalWidth(int separatorWidth) {
            // There is one separator fewer than columns; a grid with no columns is 0 wide.
            int total = Math.max(0, widths.length - 1) * separatorWidth;
            for (int w : widths)
                total += w;
            return total;
        }

        /** A box-drawing rule across the columns, with a one-space margin in each cell. */
        String rule(String left, String middle, String right) {
            StringBuilder sb = new StringBuilder(left);
            for (int c = 0; c < widths.length; c++)
                sb.append(c > 0 ? middle : "").append(StringUtils.repeat("─", widths[c] + 2));
            return sb.append(right).toString();
        }

        /** The lines of row r, each cell padded and aligned, joined by sep. */
        List<String> rowLines(int r, String sep, int hAlign, int vAlign) {
            List<String> out = new ArrayList<>(heights[r]);
            for (int k = 0; k < heights[r]; k++) {
                StringBuilder sb = new StringBuilder();
                // Every column of the grid is written, so a row with fewer cells gets blank padded
                // cells at its end.
                for (int c = 0; c < widths.length; c++)
                    sb.append(c > 0 ? sep : "").append(cellLine(r, c, k, hAlign, vAlign));
                out.add(sb.toString());
            }
            return out;
        }

        /** Line k of the cell at row r, column c, aligned and padded to the column's width. */
        String cellLine(int r, int c, int k, int hAlign, int vAlign) {
            List<String[]> row = cells.get(r);
            // A cell the row lacks counts as zero lines, so it prints as spaces of the column's
            // width.
            String[] cell = c < row.size() ? row.get(c) : new String[0];
            int h = heights[r];
            // This is where the cell's first line falls in the row: with h = 5 and a 2-line cell,
            // top gives 0, centre gives 1 and bottom gives 3.
            int first = vAlign == TOP ? 0 : vAlign == BOTTOM ? h - cell.length : (h - cell.length) / 2;
            // Lines above or below the cell's own lines are blank and padded to full width.
            String text = (k >= first && k < first + cell.length) ? cell[k - first] : "";
            int extra = widths[c] - StringUtils.length(text);
            // When centring, the odd space goes after the text: extra 3 gives 1 space before and 2
            // after.
            int before = hAlign == LEFT ? 0 : hAlign == RIGHT ? extra : extra / 2;
            return StringUtils.spaces(before) + text + StringUtils.spaces(extra - before);
        }
    }
}
