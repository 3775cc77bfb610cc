/*
 * Record type for rows of the folder table, adding a color and a visibility flag to Model and
 * listing the table's columns in the Column enum.
 */
package com.dg.gtd.common.model;

public class Folder extends ColoredModel {
    private static final long serialVersionUID = 1L;

    public static final String TABLE = "folder";

    static final String TAG = "Folder";

    /**
     * Each constant pairs a column code with a column name. The codes run 1 to 12 in declaration
     * order with no gap, so code() equals ordinal()+1; for example, TITLE has ordinal 5 and code
     * 6.
     */
    public enum Column {
        ID(1, "_id"), 
        PARENT(2, "parent"), 
        CHILDREN(3, "children"), 
        CREATED(4, "created"), 
        MODIFIED(5, "modified"), 
        TITLE(6, "title"), 
        COLOR(7, "color"), 
        VISIBLE(8, "visible"), 
        EXTERNAL_ID(9, "external_id"), 
        DELETED(10, "deleted"), 
        ORDINAL(11, "ordinal"),
        UUID(12, "uuid");

        private final int mColumnId;
        private final String mColumnName;

        private Column(int columnId, String name) {
            mColumnId = columnId;
            mColumnName = name;
        }

        public int code() {
            return mColumnId;
        }

        public String value() {
            return mColumnName;
        }

        /**
         * The static block below fills this array in declaration order, so COLUMNS[i] is the name
         * of the constant with ordinal i; for example, COLUMNS[0] is "_id".
         */
        public static String[] COLUMNS = new String[Column.values().length];

        static {
            for (int i = 0; i < Column.values().length; ++i) {
                COLUMNS[i] = Column.values()[i].mColumnName;
            }
        }
    }

    /**
     * Default color for a new folder until setColor replaces it; visible likewise starts as true.
     */
    private int color = 0xd6a1a1a1;

    private boolean visible = true;

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

}
