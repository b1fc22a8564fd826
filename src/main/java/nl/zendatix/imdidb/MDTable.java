/*
 * Holds one parsed IMDI element as a named row: an ordered list of name/value columns plus a list
 * of child tables, so a whole document becomes a tree rooted at the table the digester returns.
 * Columns and children are appended in document order, and the getters hand out the live lists.
 */
package nl.zendatix.imdidb;

import java.util.ArrayList;
import java.util.List;

/**
 * A class used for storing the parsed IMDI XML files.
 */
public class MDTable {

	private String tableName;

	/**
	 * Keeps insertion order and allows repeated column names.
	 */
	private List<MDColumn> columns = new ArrayList<MDColumn>();

    /**
     * Child tables attached by the digester's addTable rules.
     */
    private List<MDTable> tables = new ArrayList<MDTable>();

	public String getTableName() {
		return tableName;
	}

	public void setName(String tableName) {
		this.tableName = tableName;
	}

	public List<MDColumn> getColumns() {
		return columns;
	}

	public void addColumn(String columnName, String value) {
		columns.add(new MDColumn(columnName, value));
	}

    public void addTable(MDTable table) {
        tables.add(table);
    }

    public List<MDTable> getTables() {
        return tables;
    }

    /**
	 * Returns the table name
	 */
	@Override
	public String toString() {
		return getTableName();
    }

    /**
     * Inner, not static, so each column is created through an enclosing MDTable.
     */
    public class MDColumn {
        private final String name;
        private final String value;
        private final String type;

        public MDColumn(String name, String value) {
            // The type is derived from the column name alone, once, at construction.
            this.type = IMDIRdbModel.toColumnType(name);
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getType() {
            return type;
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
