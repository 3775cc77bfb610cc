/*
 * Record type for rows of the notebook table. It adds a note, a private marker, an owning folder
 * id, a color and a visibility flag to Model, and it lists the table's columns in the Column enum.
 */
package com.dg.gtd.common.model;

/**
 * Notebook represents not-a-task messages saved by user for future use.
 */
public class NotebookPage extends ColoredModel {
    
    private static final long serialVersionUID = 1L;

    public static final String TABLE = "notebook";

    static final String TAG = "NotebookPage";

    /**
     * Each constant pairs a column code with a column name. The codes run 1 to 12 in declaration
     * order with no gap, so code() equals ordinal()+1; for example, FOLDER_ID has ordinal 6 and
     * code 7.
     */
    public enum Column {
        ID(1, "_id"),
        CREATED(2, "created"),
        MODIFIED(3, "modified"),
        PRIVATE(4, "private"),
        TITLE(5, "title"),
        NOTE(6, "note"),
        FOLDER_ID(7, "folder_id"),
        COLOR(8, "color"),
        VISIBLE(9, "visible"),
        EXTERNAL_ID(10, "external_id"),
        DELETED(11, "deleted"),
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
         * The static block fills this array in declaration order, so COLUMNS[i] is the name of the
         * constant with ordinal i; for example, COLUMNS[6] is "folder_id".
         */
        public static String[] COLUMNS = new String[Column.values().length];

        static {
            for (int i = 0; i < Column.values().length; ++i) {
                COLUMNS[i] = Column.values()[i].mColumnName;
            }
        }
    }

    /**
     * note starts as the empty string rather than null.
     */
    private String note = "";
    /**
     * privateNote is an int that backs the PRIVATE column and starts at 0.
     */
    private int privateNote;
    /**
     * folderId backs the FOLDER_ID column and stays 0 until setFolderId is called.
     */
    private long folderId;
    /**
     * Default color for a new page until setColor replaces it; visible starts as true.
     */
    private int color = 0xffefff00;
    private boolean visible = true;

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getPrivateNote() {
        return privateNote;
    }

    public void setPrivateNote(int privateNote) {
        this.privateNote = privateNote;
    }

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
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
