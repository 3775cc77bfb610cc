/*
 * Record type for rows of the task table. It carries dates, reminder and repeat settings, and
 * links to a context, a goal and a folder by long id, plus tags as a String. The Column enum lists
 * the 39 table columns, and COLUMNS holds their names in declaration order. Two Task objects are
 * equal when they have the same class and the same id, and hashCode depends on the id alone, so
 * tasks can serve as set members or map keys keyed by record id.
 */
package com.dg.gtd.common.model;

import com.dg.gtd.common.model.enums.TaskType;

/**
 * Class provide designated methods for working with "Task" record.
 */
public class Task extends Model {

    private static final long serialVersionUID = 1L;

    public static final String TABLE = "task";

    static final String TAG = "Task";

    // ///////////////// For internal Checklist implementation ///////////////////
    public static final int CHECKLIST_ITEM_DEF_IMPORTANCE = 9999;

    /**
     * Each constant pairs a column code with a column name. The codes run 1 to 39 in declaration
     * order with no gap, so code() equals ordinal()+1; for example, IMPORTANCE has ordinal 33 and
     * code 34.
     */
    public static enum Column {
        ID(1, "_id"),
        PARENT(2, "parent"),
        CHILDREN(3, "children"),
        CREATED(4, "created"),
        MODIFIED(5, "modified"),
        TITLE(6, "title"),
        START_DATE(7, "start_date"),
        START_TIME_SET(8, "start_time_set"),
        DUE_DATE(9, "due_date"),
        DUE_TIME_SET(10, "due_time_set"),
        DUE_DATE_MODIFIER(11, "due_date_mod"),
        REMINDER(12, "reminder"),
        ALARM(13, "alarm"),
        REPEAT(14, "repeat"),
        REPEAT_ADV(15, "repeat_adv"), 
        DURATION(16, "duration"),
        STATUS(17, "status"),
        CONTEXT(18, "context"),
        GOAL(19, "goal"),
        FOLDER(20, "folder"),
        TAG(21, "tag"),
        STARRED(22, "starred"),
        PRIORITY(23, "priority"),
        NOTE(24, "note"),
        COMPLETED(25, "completed"),
        TYPE(26, "type"),
        DUE_DATE_PROJECT(27, "due_date_project"),
        REPEAT_NEW(28, "repeat_new"),
        REPEAT_FROM(29, "repeat_from"),
        EXTERNAL_ID(30, "external_id"),
        EXTERNAL_PARENT_ID(31, "external_parent_id"),
        TRASH_BIN(32, "trash_bin"),
        DELETED(33, "deleted"),
        IMPORTANCE(34, "importance"),
        METAINF(35, "metainf"), // meta-information
        FLOATING(36, "floating_event"),
        HIDE(37, "hide"),
        HIDE_UNTIL(38, "hide_until"),
        UUID(39, "uuid");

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
         * constant with ordinal i; for example, COLUMNS[38] is "uuid".
         */
        public static String[] COLUMNS = new String[Column.values().length];

        static {
            for (int i = 0; i < Column.values().length; ++i) {
                COLUMNS[i] = Column.values()[i].mColumnName;
            }
        }
    }

    /**
     * Equality ignores every field except the id. The getClass check makes a Task unequal to an
     * instance of any subclass, even when both have the same id.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        // For example, two separately loaded Task objects with id 7 are equal, even if their
        // titles differ.
        return getId() == ((Task) obj).getId();
    }

    /**
     * Depends only on getId, so it agrees with equals. The cast keeps the low 32 bits: id 5 gives
     * 222, and ids 1 and 4294967297 both give 218.
     */
    @Override
    public int hashCode() {
        return (int) getId() + 217;
    }

    /**
     * startdate and startTimeSet back the START_DATE and START_TIME_SET columns; both start at 0
     * and false.
     */
    private long startdate;
    private boolean startTimeSet;
    private long duedate;
    /**
     * The due-date modifier is kept as a String and starts as "0", not as the empty string.
     */
    private String duedateModifier = "0";
    private long duedateProject;
    private boolean dueTimeSet;
    /**
     * reminder starts at -1, unlike the other long fields, which start at 0.
     */
    private long reminder = -1;
    private long alarm;
    /**
     * repeat_new and repeat_from keep the column names' underscores, and so do their accessors
     * getRepeat_new and setRepeat_from.
     */
    private String repeat_new = "";
    private int repeat_from = 0;
    private int duration;
    private int status;
    /**
     * context, goal and folder hold linked record ids as longs, and they stay 0 until set.
     */
    private long context;
    private long goal;
    private long folder;
    /**
     * tag is a free String rather than a long id, and it starts empty.
     */
    private String tag = "";
    private boolean starred;
    private int priority = 0;
    private String note = "";
    private long completed;
    /**
     * A new task starts with the value of TaskType.TASK as its type.
     */
    private int type = TaskType.TASK.value();
    private int importance;
    /**
     * metainf backs the METAINF column and starts as the empty string rather than null.
     */
    private String metainf = "";
    /**
     * floatingEvent is an int that backs the FLOATING column, whose name is "floating_event".
     */
    private int floatingEvent;
    /**
     * hide is an int, and hideUntil is a long that backs HIDE_UNTIL; both start at 0.
     */
    private int hide;
    private long hideUntil;

    public long getStartDate() {
        return startdate;
    }

    public void setStartDate(long startdate) {
        this.startdate = startdate;
    }

    public boolean isStartTimeSet() {
        return startTimeSet;
    }

    public void setStartTimeSet(boolean startTimeSet) {
        this.startTimeSet = startTimeSet;
    }

    public long getDueDate() {
        return duedate;
    }

    public void setDueDate(long duedate) {
        this.duedate = duedate;
    }

    public String getDueDateModifier() {
        return duedateModifier;
    }

    public void setDueDateModifier(String duedateModifier) {
        this.duedateModifier = duedateModifier;
    }

    public long getDueDateProject() {
        return duedateProject;
    }

    public void setDueDateProject(long duedateProject) {
        this.duedateProject = duedateProject;
    }

    public boolean isDueTimeSet() {
        return dueTimeSet;
    }

    public void setDueTimeSet(boolean dueTimeSet) {
        this.dueTimeSet = dueTimeSet;
    }

    public long getReminder() {
        return reminder;
    }

    public void setReminder(long reminder) {
        this.reminder = reminder;
    }

    public long getAlarm() {
        return alarm;
    }

    public void setAlarm(long alarm) {
        this.alarm = alarm;
    }

    /**
     * The setters in this class store the given value as is, with no range or null check; for
     * example, setNote(null) replaces the empty-string default.
     */
    public String getRepeat_new() {
        return repeat_new;
    }

    public void setRepeat_new(String repeat_new) {
        this.repeat_new = repeat_new;
    }

    public int getRepeat_from() {
        return repeat_from;
    }

    public void setRepeat_from(int repeat_from) {
        this.repeat_from = repeat_from;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getContext() {
        return context;
    }

    public void setContext(long context) {
        this.context = context;
    }

    public long getGoal() {
        return goal;
    }

    public void setGoal(long goal) {
        this.goal = goal;
    }

    public long getFolder() {
        return folder;
    }

    public void setFolder(long folder) {
        this.folder = folder;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getCompleted() {
        return completed;
    }

    public void setCompleted(long completed) {
        this.completed = completed;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getImportance() {
        return importance;
    }

    public void setImportance(int importance) {
        this.importance = importance;
    }

    /**
     * @return the metainf
     */
    public String getMetainf() {
        return metainf;
    }

    /**
     * @param metainf the metainf to set
     */
    public void setMetainf(String metainf) {
        this.metainf = metainf;
    }

    /**
     * @return the floatingEvent
     */
    public int getFloatingEvent() {
        return floatingEvent;
    }

    /**
     * @param floatingEvent the floatingEvent to set
     */
    public void setFloatingEvent(int floatingEvent) {
        this.floatingEvent = floatingEvent;
    }

    public int getHide() {
        return hide;
    }

    public void setHide(int hide) {
        this.hide = hide;
    }

    public long getHideUntil() {
        return hideUntil;
    }

    public void setHideUntil(long hideUntil) {
        this.hideUntil = hideUntil;
    }
}
