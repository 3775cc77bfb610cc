/*
 * Record type for rows of the goal table. It adds a note, a level, an archived flag, a color and a
 * visibility flag to Model, and it lists the table's columns in the Column enum.
 */
package com.dg.gtd.common.model;

public class Goal extends ColoredModel {
    private static final long serialVersionUID = 1L;

    public static final String TABLE = "goal";

    static final String TAG = "Goal";

    /**
     * The codes skip 4, so from TITLE on, code() equals ordinal()+2. For example, TITLE has
     * ordinal 3 and code 5, and UUID has ordinal 13 and code 15. Index COLUMNS by ordinal, not by
     * code.
     */
    public enum Column {
        ID(1, "_id"),
        CREATED(2, "created"),
        MODIFIED(3, "modified"),
        TITLE(5, "title"),
        NOTE(6, "note"),
        LEVEL(7, "level"),
        ARCHIVED(8, "archived"),
        PARENT(9, "parent"),
        EXTERNAL_ID(10, "external_id"),
        EXTERNAL_PARENT_ID(11, "external_parent_id"),
        COLOR(12, "color"),
        VISIBLE(13, "visible"),
        DELETED(14, "deleted"),
        UUID(15, "uuid");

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
         * The static block fills this 14-entry array in declaration order, so each index matches
         * the constant's ordinal; for example, COLUMNS[3] is "title".
         */
        public static String[] COLUMNS = new String[Column.values().length];
        static {
            for (int i = 0; i < Column.values().length; ++i) {
                COLUMNS[i] = Column.values()[i].mColumnName;
            }
        }
    }

    /**
     * note starts as the empty string rather than null, so getNote returns a non-null value until
     * setNote is given null.
     */
    private String note = "";
    private int color = 0xff788ca7;
    private boolean visible = true;
    /**
     * level starts at 0 and archived at false until their setters are called.
     */
    private int level;
    private boolean archived;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    /**
     * @return the note
     */
    public String getNote() {
        return note;
    }

    /**
     * @param note the note to set
     */
    public void setNote(String note) {
        this.note = note;
    }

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
