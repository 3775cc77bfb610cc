/*
 * Record type for rows of the tasknote table. It adds an owning task id, a color and a visibility
 * flag to Model, and it lists the table's columns in the Column enum.
 */
package com.dg.gtd.common.model;

/**
 * Note attached to a task.
 */
public class TaskNote extends ColoredModel {
    private static final long serialVersionUID = 1L;

    public static final String TABLE = "tasknote";

    static final String TAG = "TaskNote";

    /**
     * Each constant pairs a column code with a column name. The codes run 1 to 8 in declaration
     * order with no gap, so code() equals ordinal()+1; for example, TASK_ID has ordinal 1 and code
     * 2.
     */
    public enum Column {
        ID(1, "_id"),
        TASK_ID(2, "task_id"),
        CREATED(3, "created"),
        MODIFIED(4, "modified"),
        TITLE(5, "title"),
        COLOR(6, "color"),
        VISIBLE(7, "visible"),
        UUID(8, "uuid");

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
     * Default color for a new note until setColor replaces it; visible starts as true.
     */
    private int color = 0xffefff00;
    private boolean visible = true;
    /**
     * taskId backs the TASK_ID column and stays 0 until setTaskId is called.
     */
    private long taskId;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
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
