package QuoddFeed.msg;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the feed vendor's client library: the answer to a table query (new issues, a
 * futures chain, fundamentals), rows of text cells.
 */
public class BlobTable {

	private final String query;
	private final List<String[]> rows = new ArrayList<String[]>();

	public BlobTable(String query) {
		this.query = query;
	}

	public String query() {
		return query;
	}

	public void addRow(String[] cells) {
		rows.add(cells);
	}

	public int nCol(int row) {
		return rows.get(row).length;
	}

	public int nRow() {
		return rows.size();
	}

	/** The cell's text; a column past the end of the row is empty. */
	public String GetCell(int row, int col) {
		String[] cells = rows.get(row);
		if (col >= cells.length) {
			return "";
		}
		return cells[col];
	}
}
