/*
 * Record type for rows of the context table, adding a color and a visibility flag to Model and
 * listing the table's columns in the Column enum.
 */
package com.dg.gtd.common.model;

/**
 * Class provide designated methods for working with "Context" record,
 * which is a representation of a context in which a Task is performed.
 */
public class GtdContext extends ColoredModel {

    private static final long serialVersionUID = 1L;

    public static final String TABLE = "context";

    static final String TAG = "GtdContext";

    /**
     * Each constant pairs a column code with a column name. The codes run 1 to 11 in declaration
     * order with no gap, so code() equals ordinal()+1; for example, UUID has ordinal 10 and code
     * 11.
     */
    public static enum Column {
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
        UUID(11, "uuid");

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
         * The static block fills this array in declaration order, so COLUMNS[i] is the name of the
         * constant with ordinal i.
         */
        public static String[] COLUMNS = new String[Column.values().length];

        static {
            for (int i = 0; i < Column.values().length; ++i) {
                COLUMNS[i] = Column.values()[i].mColumnName;
            }
        }
    }

    /**
     * Default color for a new context until setColor replaces it; visible starts as true.
     */
    private int color = 0xff788ca7;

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
