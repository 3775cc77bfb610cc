/*
 * Record type for rows of the tag table, adding a color and a visibility flag to Model and listing
 * the table's columns in the Column enum.
 */
package com.dg.gtd.common.model;

/**
 * UI - independent Tag entity not bound to any view
 * 
 */
public class Tag extends ColoredModel {
    private static final long serialVersionUID = 1L;

    public static final String TABLE = "tag";

    static final String TAG = "Tag";

    /**
     * Because of the gap after ID, code() equals ordinal()+3 from CREATED on. For example, CREATED
     * has ordinal 1 and code 4, so COLUMNS[1] is "created" and COLUMNS[4] is not.
     */
    public enum Column {
        ID(1, "_id"),
        // column ids 2 and 3 are not used
        CREATED(4, "created"),
        MODIFIED(5, "modified"),
        TITLE(6, "title"),
        COLOR(7, "color"),
        VISIBLE(8, "visible"),
        UUID(9, "uuid");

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
         * The static block fills this 7-entry array in declaration order, so each index matches
         * the constant's ordinal and not its code.
         */
        public static String[] COLUMNS = new String[Column.values().length];

        static {
            for (int i = 0; i < Column.values().length; ++i) {
                COLUMNS[i] = Column.values()[i].mColumnName;
            }
        }
    }

    /**
     * Default color for a new tag until setColor replaces it; visible starts as true.
     */
    private int color = 0xffefff00;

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
