/*
 * Copies the app's tasks, folders, contexts, goals, tags, task notes and notebook pages to and
 * from a streamed JSON backup, using Gson's JsonWriter and JsonReader. Each encode method reads
 * every row of one entity through its DAO cursor and turns each row into a model object. It writes
 * that object as one element of an array keyed by the entity's enum name. Each decode method reads
 * such an array back, fills a new model per object by matching key names, and inserts it through
 * the same DAO in batched transactions. Encoders expect the writer to be inside an open object.
 * Decoders expect the reader to sit on the array value.
 */
package com.dg.gtd.common.backup;

import static com.dg.gtd.android.helper.GuiHelper.formatBackupDateTime;
import static com.dg.gtd.android.helper.GuiHelper.formatBackupDateTimeMillis;
import static com.dg.gtd.android.helper.GuiHelper.parseBackupDateTime;
import static com.dg.gtd.android.helper.GuiHelper.parseBackupDateTimeMillis;

import android.database.Cursor;

import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.GoalDAOImpl;
import com.dg.gtd.android.db.dao.NotebookDAOImpl;
import com.dg.gtd.android.db.dao.TagDAOImpl;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.db.dao.TaskNoteDAOImpl;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.NotebookPage;
import com.dg.gtd.common.model.Tag;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.TaskNote;
import com.dg.gtd.common.model.enums.Entity;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.StringTokenizer;

public class JsonStreamHelper {
	private static final String	TAG			= JsonStreamHelper.class.getSimpleName();
	public static final String	PREF_OBJ_NAME	= "Preferences";
	/**
	 * Batch threshold for the decoders. A batch is committed once its row count exceeds this
	 * value, so every full batch holds 101 rows, not 100.
	 */
	private static final int	MAX_ROWS		= 100;

	/**
	 * Private because the class holds only static methods and is never instantiated.
	 */
	private JsonStreamHelper() {
		super();
	}

	/**
	 * Writes every task as one object in a TASK array. Booleans become 1 or 0. CREATED, MODIFIED,
	 * COMPLETED and TRASH_BIN go through the millis formatter. START_DATE, DUE_DATE,
	 * DUE_DATE_PROJECT and ALARM go through the plain one. The tag string becomes a numeric array.
	 * decodeTasks parses each field with the partner of the formatter used here, so moving a field
	 * between the two groups has to be done in both methods.
	 */
	public static void encodeTasks(JsonWriter writer, TaskDAOImpl taskDAOImpl) throws IOException {
		Cursor cursor = taskDAOImpl.findAllCursor();
		// Returns early when there is no cursor or no row, so an empty table leaves no TASK key in
		// the output at all. A true result also means the cursor is on its first row, which the
		// do-while below relies on.
		if (!isValidCursor(cursor)) {
			return;
		}
		try {
			// name() is only legal inside an open object. The caller opens that object before this
			// call and closes it afterwards.
			writer.name(Entity.TASK.name()).beginArray();
			do {
				Task task = taskDAOImpl.toModel(cursor);
				// Key order does not matter to decodeTasks, which matches by name. Each key must
				// still be the Column enum name that the decoder compares against, or the value is
				// skipped on restore.
				writer.beginObject().name(Task.Column.ID.name()).value(task.getId()).name(Task.Column.UUID.name()).value(task.getUuid()).name(Task.Column.PARENT.name()).value(task.getParent())
				        .name(Task.Column.CREATED.name()).value(formatBackupDateTimeMillis(task.getCreated())).name(Task.Column.MODIFIED.name()).value(formatBackupDateTimeMillis(task.getModified()))
				        .name(Task.Column.TITLE.name()).value(task.getTitle()).name(Task.Column.START_DATE.name()).value(formatBackupDateTime(task.getStartDate())).name(Task.Column.START_TIME_SET.name())
				        .value(task.isStartTimeSet() ? 1L : 0L).name(Task.Column.DUE_DATE.name()).value(formatBackupDateTime(task.getDueDate())).name(Task.Column.DUE_DATE_PROJECT.name())
				        .value(formatBackupDateTime(task.getDueDateProject())).name(Task.Column.DUE_TIME_SET.name()).value(task.isDueTimeSet() ? 1L : 0L).name(Task.Column.DUE_DATE_MODIFIER.name())
				        .value(task.getDueDateModifier()).name(Task.Column.REMINDER.name()).value(task.getReminder()).name(Task.Column.ALARM.name()).value(formatBackupDateTime(task.getAlarm()))
				        .name(Task.Column.REPEAT_NEW.name()).value(task.getRepeat_new()).name(Task.Column.REPEAT_FROM.name()).value(task.getRepeat_from()).name(Task.Column.DURATION.name())
				        .value(task.getDuration()).name(Task.Column.STATUS.name()).value(task.getStatus()).name(Task.Column.CONTEXT.name()).value(task.getContext()).name(Task.Column.GOAL.name())
				        .value(task.getGoal()).name(Task.Column.FOLDER.name()).value(task.getFolder()).name(Task.Column.TAG.name()).beginArray();
				// StringTokenizer treats "|" and "¬" as two separate delimiters and drops empty
				// tokens. A stored value such as "|¬3|¬|¬7|¬" therefore yields the tokens 3 and 7
				// and is written as [3,7]. An empty string writes [].
				StringTokenizer st = new StringTokenizer(task.getTag(), "|¬");
				while (st.hasMoreElements()) {
					String tag = (String)st.nextElement();
					// A token that is not a decimal number makes Long.parseLong throw
					// NumberFormatException. That ends the export with the array half-written, and
					// the finally block still closes the cursor.
					writer.value(Long.parseLong(tag));
				}
				// After the tag array closes, the remaining fields continue in the same task
				// object. STARRED is the only boolean in this part and is written as 1 or 0.
				writer.endArray().name(Task.Column.STARRED.name()).value(task.isStarred() ? 1L : 0L).name(Task.Column.PRIORITY.name()).value(task.getPriority()).name(Task.Column.NOTE.name())
				        .value(task.getNote()).name(Task.Column.COMPLETED.name()).value(formatBackupDateTimeMillis(task.getCompleted())).name(Task.Column.TYPE.name()).value(task.getType())
				        .name(Task.Column.TRASH_BIN.name()).value(formatBackupDateTimeMillis(task.getTrashBin())).name(Task.Column.IMPORTANCE.name()).value(task.getImportance()).name(Task.Column.METAINF.name())
				        .value(task.getMetainf()).name(Task.Column.FLOATING.name()).value(task.getFloatingEvent()).name(Task.Column.HIDE.name()).value(task.getHide()).name(Task.Column.HIDE_UNTIL.name())
				        .value(task.getHideUntil()).endObject();
				// Advancing before the isAfterLast test ends the loop right after the last row has
				// been written.
				cursor.moveToNext();
			} while (!cursor.isAfterLast());
			writer.endArray();
		} finally {
			// Closes the cursor even when a write throws. The empty-cursor case is closed inside
			// isValidCursor instead, before this try is reached.
			cursor.close();
		}
	}

	/**
	 * Returns true only for a non-null cursor that moveToFirst could place on a row, and it leaves
	 * the cursor there. A null cursor gives false with nothing to close. An empty cursor is closed
	 * here, so callers can just return.
	 */
	private static boolean isValidCursor(Cursor cursor) {
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
				return false;
			}
		}
		else
			return false;
		return true;
	}

	/**
	 * Reads a JSON array of task objects and inserts each one. Keys are matched against
	 * Task.Column names in any order. Unknown keys are skipped, so extra fields in a backup are
	 * ignored. Missing keys leave whatever value a new Task starts with.
	 */
	public static void decodeTasks(JsonReader reader, TaskDAOImpl taskDAOImpl) throws IOException {
		// Counts the rows inserted in the open transaction. Zero means no transaction is open, and
		// the finally block depends on that.
		int rows = 0;
		try {
			reader.beginArray();
			String name;
			while (reader.hasNext()) {
				reader.beginObject();
				Task task = new Task();
				// Walks the members of one task object. The branch chain picks the setter and the
				// JSON reader method that fit each key's type.
				while (reader.hasNext()) {
					name = reader.nextName();
					if (name.equals(Task.Column.ID.name())) {
						task.setId(reader.nextLong());
					}
					else if (name.equals(Task.Column.UUID.name())) {
						task.setUuid(reader.nextString());
					}
					else if (name.equals(Task.Column.PARENT.name())) {
						task.setParent(reader.nextLong());
					}
					else if (name.equals(Task.Column.CREATED.name())) {
						task.setCreated(parseBackupDateTimeMillis(reader.nextString()));
					}
					else if (name.equals(Task.Column.MODIFIED.name())) {
						task.setModified(parseBackupDateTimeMillis(reader.nextString()));
					}
					else if (name.equals(Task.Column.TITLE.name())) {
						task.setTitle(reader.nextString());
					}
					else if (name.equals(Task.Column.START_DATE.name())) {
						// Plain-date fields use parseBackupDateTime, matching the
						// formatBackupDateTime calls in encodeTasks.
						task.setStartDate(parseBackupDateTime(reader.nextString()));
					}
					else if (name.equals(Task.Column.START_TIME_SET.name())) {
						// Flags were written as 1 or 0. Any nonzero number reads as true.
						task.setStartTimeSet(reader.nextInt() != 0);
					}
					else if (name.equals(Task.Column.DUE_DATE.name())) {
						task.setDueDate(parseBackupDateTime(reader.nextString()));
					}
					else if (name.equals(Task.Column.DUE_TIME_SET.name())) {
						task.setDueTimeSet(reader.nextInt() != 0);
					}
					else if (name.equals(Task.Column.DUE_DATE_MODIFIER.name())) {
						task.setDueDateModifier(reader.nextString());
					}
					else if (name.equals(Task.Column.REMINDER.name())) {
						task.setReminder(reader.nextLong());
					}
					else if (name.equals(Task.Column.ALARM.name())) {
						task.setAlarm(parseBackupDateTime(reader.nextString()));
					}
					else if (name.equals(Task.Column.DURATION.name())) {
						task.setDuration(reader.nextInt());
					}
					else if (name.equals(Task.Column.STATUS.name())) {
						task.setStatus(reader.nextInt());
					}
					else if (name.equals(Task.Column.CONTEXT.name())) {
						task.setContext(reader.nextLong());
					}
					else if (name.equals(Task.Column.GOAL.name())) {
						task.setGoal(reader.nextLong());
					}
					else if (name.equals(Task.Column.FOLDER.name())) {
						task.setFolder(reader.nextLong());
					}
					else if (name.equals(Task.Column.STARRED.name())) {
						task.setStarred(reader.nextInt() != 0);
					}
					else if (name.equals(Task.Column.PRIORITY.name())) {
						task.setPriority(reader.nextInt());
					}
					else if (name.equals(Task.Column.NOTE.name())) {
						task.setNote(reader.nextString());
					}
					else if (name.equals(Task.Column.COMPLETED.name())) {
						// COMPLETED uses the millis parser, like CREATED, MODIFIED and TRASH_BIN,
						// mirroring encodeTasks.
						task.setCompleted(parseBackupDateTimeMillis(reader.nextString()));
					}
					else if (name.equals(Task.Column.DUE_DATE_PROJECT.name())) {
						task.setDueDateProject(parseBackupDateTime(reader.nextString()));
					}
					else if (name.equals(Task.Column.TYPE.name())) {
						task.setType(reader.nextInt());
					}
					else if (name.equals(Task.Column.REPEAT_NEW.name())) {
						task.setRepeat_new(reader.nextString());
					}
					else if (name.equals(Task.Column.REPEAT_FROM.name())) {
						task.setRepeat_from(reader.nextInt());
					}
					else if (name.equals(Task.Column.TRASH_BIN.name())) {
						task.setTrashBin(parseBackupDateTimeMillis(reader.nextString()));
					}
					else if (name.equals(Task.Column.IMPORTANCE.name())) {
						task.setImportance(reader.nextInt());
					}
					else if (name.equals(Task.Column.METAINF.name())) {
						task.setMetainf(reader.nextString());
					}
					else if (name.equals(Task.Column.FLOATING.name())) {
						task.setFloatingEvent(reader.nextInt());
					}
					else if (name.equals(Task.Column.HIDE.name())) {
						task.setHide(reader.nextInt());
					}
					else if (name.equals(Task.Column.HIDE_UNTIL.name())) {
						task.setHideUntil(reader.nextLong());
					}
					else if (name.equals(Task.Column.TAG.name())) {
						// TAG holds a nested array rather than a scalar. decodeTaskTags consumes
						// the whole array and returns the delimited string form.
						task.setTag(decodeTaskTags(reader));
					}
					else {
						// skipValue consumes the entire value, including any nested array or
						// object, so the reader stays in step for the next key.
						reader.skipValue();
					}
				}
				reader.endObject();
				// A transaction starts only with the first row of each batch.
				if (rows == 0) {
					taskDAOImpl.beginTransaction();
				}
				// The count goes up before the insert. If the insert throws, rows is already
				// positive and the finally block still ends the transaction begun above.
				rows++;
				taskDAOImpl.insert(task);
				// With MAX_ROWS at 100, a batch commits after its 101st insert. For 250 tasks that
				// gives batches of 101 and 101, then a last one of 48 that the finally block
				// commits.
				if (rows > MAX_ROWS) {
					taskDAOImpl.setTransactionSuccessful();
					taskDAOImpl.endTransaction();
					rows = 0;
				}
			}
			// Consumes the closing bracket so the caller's reader sits just past the TASK array.
			reader.endArray();
		} finally {
			// Runs on normal end and on an exception. Either way, the inserts of the open batch
			// are marked successful. The restore runs all batches inside its own transaction, so a
			// failed restore rolls back every row read so far.
			if (rows > 0) {
				taskDAOImpl.setTransactionSuccessful();
				taskDAOImpl.endTransaction();
			}
		}
	}

	/**
	 * Rebuilds the stored tag string from the numeric array by wrapping each id in "|¬" on both
	 * sides. [3,7] becomes "|¬3|¬|¬7|¬" and [] becomes the empty string. The tokenizer in
	 * encodeTasks reads that form back to the same ids. Each element is read with nextInt, so it
	 * must fit in an int.
	 */
	private static String decodeTaskTags(JsonReader reader) throws IOException {
		StringBuilder buff = new StringBuilder();
		reader.beginArray();
		while (reader.hasNext()) {
			buff.append("|¬").append(reader.nextInt()).append("|¬");
		}
		reader.endArray();
		return buff.toString();
	}

	/**
	 * Writes folders the same way encodeTasks writes tasks, as a FOLDER array. VISIBLE is written
	 * as 1 or 0, and CREATED and MODIFIED go through the millis formatter. An empty or null cursor
	 * writes nothing.
	 */
	public static void encodeFolders(JsonWriter writer, FolderDAOImpl folderDAOImpl) throws IOException {
		Cursor cursor = folderDAOImpl.findAllCursor();
		if (!isValidCursor(cursor)) {
			return;
		}
		try {
			writer.name(Entity.FOLDER.name()).beginArray();
			do {
				Folder folder = folderDAOImpl.toModel(cursor);
				// ORDINAL is written as the getter returns it, and decodeFolders reads it back
				// with nextLong.
				writer.beginObject().name(Folder.Column.ID.name()).value(folder.getId()).name(Folder.Column.UUID.name()).value(folder.getUuid()).name(Folder.Column.PARENT.name()).value(folder.getParent())
				        .name(Folder.Column.CHILDREN.name()).value(folder.getChildren()).name(Folder.Column.CREATED.name()).value(formatBackupDateTimeMillis(folder.getCreated()))
				        .name(Folder.Column.MODIFIED.name()).value(formatBackupDateTimeMillis(folder.getModified())).name(Folder.Column.TITLE.name()).value(folder.getTitle())
				        .name(Folder.Column.COLOR.name()).value(folder.getColor()).name(Folder.Column.VISIBLE.name()).value(folder.isVisible() ? 1L : 0L).name(Folder.Column.ORDINAL.name())
				        .value(folder.getOrdinal()).endObject();
				cursor.moveToNext();
			} while (!cursor.isAfterLast());
			writer.endArray();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Restores folders with the same key matching and batching as decodeTasks. The ten keys
	 * handled here are exactly the ten that encodeFolders writes.
	 */
	public static void decodeFolders(JsonReader reader, FolderDAOImpl folderDAOImpl) throws IOException {
		int rows = 0;
		try {
			reader.beginArray();
			String name;
			while (reader.hasNext()) {
				reader.beginObject();
				Folder folder = new Folder();
				while (reader.hasNext()) {
					name = reader.nextName();
					if (name.equals(Folder.Column.ID.name())) {
						folder.setId(reader.nextLong());
					}
					else if (name.equals(Folder.Column.UUID.name())) {
						folder.setUuid(reader.nextString());
					}
					else if (name.equals(Folder.Column.PARENT.name())) {
						folder.setParent(reader.nextLong());
					}
					else if (name.equals(Folder.Column.CHILDREN.name())) {
						folder.setChildren(reader.nextInt());
					}
					else if (name.equals(Folder.Column.CREATED.name())) {
						folder.setCreated(parseBackupDateTimeMillis(reader.nextString()));
					}
					else if (name.equals(Folder.Column.MODIFIED.name())) {
						folder.setModified(parseBackupDateTimeMillis(reader.nextString()));
					}
					else if (name.equals(Folder.Column.TITLE.name())) {
						folder.setTitle(reader.nextString());
					}
					else if (name.equals(Folder.Column.COLOR.name())) {
						folder.setColor(reader.nextInt());
					}
					else if (name.equals(Folder.Column.VISIBLE.name())) {
						// VISIBLE arrives as 1 or 0, and any nonzero number means visible.
						folder.setVisible(reader.nextInt() != 0);
					}
					else if (name.equals(Folder.Column.ORDINAL.name())) {
						folder.setOrdinal(reader.nextLong());
					}
					else {
						reader.skipValue();
					}
				}
				reader.endObject();
				if (rows == 0) {
					folderDAOImpl.beginTransaction();
				}
				folderDAOImpl.insert(folder);
				rows++;
				// Commits after 101 inserts and resets the counter, so the next object opens a new
				// transaction.
				if (rows > MAX_ROWS) {
					folderDAOImpl.setTransactionSuccessful();
					folderDAOImpl.endTransaction();
					rows = 0;
				}
			}
			reader.endArray();
		} finally {
			// Commits whatever partial batch is still open. An empty array, or one whose length is
			// a multiple of 101, leaves rows at zero with no transaction open.
			if (rows > 0) {
				folderDAOImpl.setTransactionSuccessful();
				folderDAOImpl.endTransaction();
			}
		}
	}

	/**
	 * Writes contexts as a CONTEXT array with nine keys. VISIBLE is written as 1 or 0, and the
	 * created and modified times go through the millis formatter. An empty table writes nothing.
	 */
	public static void encodeContext(JsonWriter writer, ContextDAOImpl contextDAOImpl) throws IOException {
		Cursor cursor = contextDAOImpl.findAllCursor();
		if (!isValidCursor(cursor)) {
			return;
		}
		try {
			writer.name(Entity.CONTEXT.name()).beginArray();
			do {
				GtdContext context = contextDAOImpl.toModel(cursor);
				writer.beginObject().name(GtdContext.Column.ID.name()).value(context.getId()).name(GtdContext.Column.UUID.name()).value(context.getUuid()).name(GtdContext.Column.PARENT.name())
				        .value(context.getParent()).name(GtdContext.Column.CHILDREN.name()).value(context.getChildren()).name(GtdContext.Column.CREATED.name())
				        .value(formatBackupDateTimeMillis(context.getCreated())).name(GtdContext.Column.MODIFIED.name()).value(formatBackupDateTimeMillis(context.getModified()))
				        .name(GtdContext.Column.TITLE.name()).value(context.getTitle()).name(GtdContext.Column.COLOR.name()).value(context.getColor()).name(GtdContext.Column.VISIBLE.name())
				        .value(context.isVisible() ? 1L : 0L).endObject();
				cursor.moveToNext();
			} while (!cursor.isAfterLast());
			writer.endArray();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Restores contexts, matching the nine keys that encodeContext writes and skipping any others.
	 * Rows are inserted in transactions of up to 101, like the other decoders.
	 */
	public static void decodeContext(JsonReader reader, ContextDAOImpl contextDAOImpl) throws IOException {
		int rows = 0;
		try {
			reader.beginArray();
			String name;
			while (reader.hasNext()) {
				reader.beginObject();
				GtdContext context = new GtdContext();
				while (reader.hasNext()) {
					name = reader.nextName();
					if (name.equals(GtdContext.Column.ID.name())) {
						context.setId(reader.nextLong());
					}
					else if (name.equals(GtdContext.Column.UUID.name())) {
						context.setUuid(reader.nextString());
					}
					else if (name.equals(GtdContext.Column.PARENT.name())) {
						context.setParent(reader.nextLong());
					}
					else if (name.equals(GtdContext.Column.CHILDREN.name())) {
						context.setChildren(reader.nextInt());
					}
					else if (name.equals(GtdContext.Column.CREATED.name())) {
						context.setCreated(parseBackupDateTimeMillis(reader.nextString()));
					}
					else if (name.equals(GtdContext.Column.MODIFIED.name())) {
						context.setModified(parseBackupDateTimeMillis(reader.nextString()));
					}
					else if (name.equals(GtdContext.Column.TITLE.name())) {
						context.setTitle(reader.nextString());
					}
					else if (name.equals(GtdContext.Column.COLOR.name())) {
						context.setColor(reader.nextInt());
					}
					else if (name.equals(GtdContext.Column.VISIBLE.name())) {
						// VISIBLE arrives as 1 or 0, and any nonzero number means visible.
						context.setVisible(reader.nextInt() != 0);
					}
					else {
						reader.skipValue();
					}
				}
				reader.endObject();
				if (rows == 0) {
					contextDAOImpl.beginTransaction();
				}
				contextDAOImpl.insert(context);
				rows++;
				if (rows > MAX_ROWS) {
					contextDAOImpl.setTransactionSuccessful();
					contextDAOImpl.endTransaction();
					rows = 0;
				}
			}
			reader.endArray();
		} finally {
			// Ends the last, partial batch. It does nothing when rows is zero because no
			// transaction is open then.
			if (rows > 0) {
				contextDAOImpl.setTransactionSuccessful();
				contextDAOImpl.endTransaction();
			}
		}
	}

	/**
	 * Writes goals as a GOAL array. ARCHIVED and VISIBLE become 1 or 0, and NOTE and LEVEL are
	 * written as the getters return them. Nothing is written for an empty table.
	 */
	public static void encodeGoals(JsonWriter writer, GoalDAOImpl goalDAOImpl) throws IOException {
		Cursor cursor = goalDAOImpl.findAllCursor();
		if (!isValidCursor(cursor)) {
			return;
		}
		try {
			writer.name(Entity.GOAL.name()).beginArray();
			do {
				Goal goal = goalDAOImpl.toModel(cursor);
				writer.beginObject().name(Goal.Column.ID.name()).value(goal.getId()).name(Goal.Column.UUID.name()).value(goal.getUuid()).name(Goal.Column.PARENT.name()).value(goal.getParent())
				        .name(Goal.Column.CREATED.name()).value(formatBackupDateTimeMillis(goal.getCreated())).name(Goal.Column.MODIFIED.name()).value(formatBackupDateTimeMillis(goal.getModified()))
				        .name(Goal.Column.TITLE.name()).value(goal.getTitle()).name(Goal.Column.NOTE.name()).value(goal.getNote()).name(Goal.Column.LEVEL.name()).value(goal.getLevel()).name(Goal.Column.ARCHIVED.name())
				        .value(goal.isArchived() ? 1L : 0L).name(Goal.Column.COLOR.name()).value(goal.getColor()).name(Goal.Column.VISIBLE.name()).value(goal.isVisible() ? 1L : 0L).endObject();
				cursor.moveToNext();
			} while (!cursor.isAfterLast());
			writer.endArray();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Restores goals. Its branches test keys in a different order from the writer, which is
	 * harmless because each key is matched by name. All eleven keys written by encodeGoals are
	 * handled.
	 */
	public static void decodeGoals(JsonReader reader, GoalDAOImpl goalDAOImpl) throws IOException {
		int rows = 0;
		try {
			reader.beginArray();
			String name;
			while (reader.hasNext()) {
				reader.beginObject();
				Goal goal = new Goal();
				while (reader.hasNext()) {
					name = reader.nextName();
					if (name.equals(Goal.Column.ID.name())) {
						goal.setId(reader.nextLong());
					}
					else if (name.equals(Goal.Column.UUID.name())) {
						goal.setUuid(reader.nextString());
					}
					else if (name.equals(Goal.Column.CREATED.name())) {
						goal.setCreated(parseBackupDateTimeMillis(reader.nextString()));
					}
					else if (name.equals(Goal.Column.MODIFIED.name())) {
						goal.setModified(parseBackupDateTimeMillis(reader.nextString()));
					}
					else if (name.equals(Goal.Column.TITLE.name())) {
						goal.setTitle(reader.nextString());
					}
					else if (name.equals(Goal.Column.NOTE.name())) {
						goal.setNote(reader.nextString());
					}
					else if (name.equals(Goal.Column.LEVEL.name())) {
						goal.setLevel(reader.nextInt());
					}
					else if (name.equals(Goal.Column.ARCHIVED.name())) {
						// ARCHIVED uses the same 1-or-0 encoding as the other flags, and any
						// nonzero number reads as true.
						goal.setArchived(reader.nextInt() != 0);
					}
					else if (name.equals(Goal.Column.PARENT.name())) {
						goal.setParent(reader.nextLong());
					}
					else if (name.equals(Goal.Column.COLOR.name())) {
						goal.setColor(reader.nextInt());
					}
					else if (name.equals(Goal.Column.VISIBLE.name())) {
						goal.setVisible(reader.nextInt() != 0);
					}
					else {
						reader.skipValue();
					}
				}
				reader.endObject();
				if (rows == 0) {
					goalDAOImpl.beginTransaction();
				}
				goalDAOImpl.insert(goal);
				rows++;
				// Commits the batch after its 101st goal and resets the count.
				if (rows > MAX_ROWS) {
					goalDAOImpl.setTransactionSuccessful();
					goalDAOImpl.endTransaction();
					rows = 0;
				}
			}
			reader.endArray();
		} finally {
			if (rows > 0) {
				goalDAOImpl.setTransactionSuccessful();
				goalDAOImpl.endTransaction();
			}
		}
	}

	/**
	 * Writes tag rows as a TAG array with seven keys, in the same shape as the other simple
	 * entities.
	 */
	public static void encodeTag(JsonWriter writer, TagDAOImpl tagDAOImpl) throws IOException {
		Cursor cursor = tagDAOImpl.findAllCursor();
		if (!isValidCursor(cursor)) {
			return;
		}
		try {
			writer.name(Entity.TAG.name()).beginArray();
			do {
				Tag tag = tagDAOImpl.toModel(cursor);
				writer.beginObject().name(Tag.Column.ID.name()).value(tag.getId()).name(Tag.Column.UUID.name()).value(tag.getUuid()).name(Tag.Column.CREATED.name())
				        .value(formatBackupDateTimeMillis(tag.getCreated())).name(Tag.Column.MODIFIED.name()).value(formatBackupDateTimeMillis(tag.getModified())).name(Tag.Column.TITLE.name())
				        .value(tag.getTitle()).name(Tag.Column.COLOR.name()).value(tag.getColor()).name(Tag.Column.VISIBLE.name()).value(tag.isVisible() ? 1L : 0L).endObject();
				cursor.moveToNext();
			} while (!cursor.isAfterLast());
			writer.endArray();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Restores tags with the shared matching and batching, covering the seven keys that encodeTag
	 * writes.
	 */
	public static void decodeTag(JsonReader reader, TagDAOImpl tagDAOImpl) throws IOException {
		int rows = 0;
		try {
			reader.beginArray();
			String name;
			while (reader.hasNext()) {
				reader.beginObject();
				Tag tag = new Tag();
				while (reader.hasNext()) {
					name = reader.nextName();
					if (name.equals(Tag.Column.ID.name())) {
						tag.setId(reader.nextLong());
					}
					else if (name.equals(Tag.Column.UUID.name())) {
						tag.setUuid(reader.nextString());
					}
					else if (name.equals(Tag.Column.CREATED.name())) {
						tag.setCreated(parseBackupDateTimeMillis(reader.nextString()));
					}
					else if (name.equals(Tag.Column.MODIFIED.name())) {
						tag.setModified(parseBackupDateTimeMillis(reader.nextString()));
					}
					else if (name.equals(Tag.Column.TITLE.name())) {
						tag.setTitle(reader.nextString());
					}
					else if (name.equals(Tag.Column.COLOR.name())) {
						tag.setColor(reader.nextInt());
					}
					else if (name.equals(Tag.Column.VISIBLE.name())) {
						tag.setVisible(reader.nextInt() != 0);
					}
					else {
						reader.skipValue();
					}
				}
				reader.endObject();
				if (rows == 0) {
					tagDAOImpl.beginTransaction();
				}
				tagDAOImpl.insert(tag);
				rows++;
				// The batch closes once rows passes MAX_ROWS, the same as in the other decoders.
				if (rows > MAX_ROWS) {
					tagDAOImpl.setTransactionSuccessful();
					tagDAOImpl.endTransaction();
					rows = 0;
				}
			}
			reader.endArray();
		} finally {
			if (rows > 0) {
				tagDAOImpl.setTransactionSuccessful();
				tagDAOImpl.endTransaction();
			}
		}
	}

	/**
	 * Writes task notes as a TASKNOTE array. TASK_ID is written as a plain number next to the
	 * usual id, uuid, times, title, color and visibility.
	 */
	public static void encodeTaskNote(JsonWriter writer, TaskNoteDAOImpl taskNoteDAOImpl) throws IOException {
		Cursor cursor = taskNoteDAOImpl.findAllCursor();
		if (!isValidCursor(cursor)) {
			return;
		}
		try {
			writer.name(Entity.TASKNOTE.name()).beginArray();
			do {
				TaskNote taskNote = taskNoteDAOImpl.toModel(cursor);
				writer.beginObject().name(TaskNote.Column.ID.name()).value(taskNote.getId()).name(TaskNote.Column.UUID.name()).value(taskNote.getUuid()).name(TaskNote.Column.TASK_ID.name())
				        .value(taskNote.getTaskId()).name(TaskNote.Column.CREATED.name()).value(formatBackupDateTimeMillis(taskNote.getCreated())).name(TaskNote.Column.MODIFIED.name())
				        .value(formatBackupDateTimeMillis(taskNote.getModified())).name(TaskNote.Column.TITLE.name()).value(taskNote.getTitle()).name(TaskNote.Column.COLOR.name()).value(taskNote.getColor())
				        .name(TaskNote.Column.VISIBLE.name()).value(taskNote.isVisible() ? 1L : 0L).endObject();
				cursor.moveToNext();
			} while (!cursor.isAfterLast());
			writer.endArray();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Restores task notes. TASK_ID is read back with nextLong, and the other keys follow the same
	 * pattern as tags and contexts.
	 */
	public static void decodeTaskNote(JsonReader reader, TaskNoteDAOImpl taskNoteDAOImpl) throws IOException {
		int rows = 0;
		try {
			reader.beginArray();
			String name;
			while (reader.hasNext()) {
				reader.beginObject();
				TaskNote taskNote = new TaskNote();
				while (reader.hasNext()) {
					name = reader.nextName();
					if (name.equals(TaskNote.Column.ID.name())) {
						taskNote.setId(reader.nextLong());
					}
					else if (name.equals(TaskNote.Column.UUID.name())) {
						taskNote.setUuid(reader.nextString());
					}
					else if (name.equals(TaskNote.Column.TASK_ID.name())) {
						// TASK_ID is stored exactly as read, so it takes its meaning from the task
						// ids in the same backup.
						taskNote.setTaskId(reader.nextLong());
					}
					else if (name.equals(TaskNote.Column.CREATED.name())) {
						taskNote.setCreated(parseBackupDateTimeMillis(reader.nextString()));
					}
					else if (name.equals(TaskNote.Column.MODIFIED.name())) {
						taskNote.setModified(parseBackupDateTimeMillis(reader.nextString()));
					}
					else if (name.equals(TaskNote.Column.TITLE.name())) {
						taskNote.setTitle(reader.nextString());
					}
					else if (name.equals(TaskNote.Column.COLOR.name())) {
						taskNote.setColor(reader.nextInt());
					}
					else if (name.equals(TaskNote.Column.VISIBLE.name())) {
						taskNote.setVisible(reader.nextInt() != 0);
					}
					else {
						reader.skipValue();
					}
				}
				reader.endObject();
				if (rows == 0) {
					taskNoteDAOImpl.beginTransaction();
				}
				taskNoteDAOImpl.insert(taskNote);
				rows++;
				if (rows > MAX_ROWS) {
					taskNoteDAOImpl.setTransactionSuccessful();
					taskNoteDAOImpl.endTransaction();
					rows = 0;
				}
			}
			reader.endArray();
		} finally {
			if (rows > 0) {
				taskNoteDAOImpl.setTransactionSuccessful();
				taskNoteDAOImpl.endTransaction();
			}
		}
	}

	/**
	 * Writes notebook pages as a NOTEBOOK array. PRIVATE is written unconverted from
	 * getPrivateNote, while VISIBLE is turned into 1 or 0. Nothing is written for an empty table.
	 */
	public static void encodeNotebook(JsonWriter writer, NotebookDAOImpl notebookDAOImpl) throws IOException {
		Cursor cursor = notebookDAOImpl.findAllCursor();
		if (!isValidCursor(cursor)) {
			return;
		}
		try {
			writer.name(Entity.NOTEBOOK.name()).beginArray();
			do {
				NotebookPage notebookPage = notebookDAOImpl.toModel(cursor);
				writer.beginObject().name(NotebookPage.Column.ID.name()).value(notebookPage.getId()).name(NotebookPage.Column.UUID.name()).value(notebookPage.getUuid())
				        .name(NotebookPage.Column.CREATED.name()).value(formatBackupDateTimeMillis(notebookPage.getCreated())).name(NotebookPage.Column.MODIFIED.name())
				        .value(formatBackupDateTimeMillis(notebookPage.getModified())).name(NotebookPage.Column.PRIVATE.name()).value(notebookPage.getPrivateNote()).name(NotebookPage.Column.TITLE.name())
				        .value(notebookPage.getTitle()).name(NotebookPage.Column.NOTE.name()).value(notebookPage.getNote()).name(NotebookPage.Column.FOLDER_ID.name()).value(notebookPage.getFolderId())
				        .name(NotebookPage.Column.COLOR.name()).value(notebookPage.getColor()).name(NotebookPage.Column.VISIBLE.name()).value(notebookPage.isVisible() ? 1L : 0L).endObject();
				cursor.moveToNext();
			} while (!cursor.isAfterLast());
			writer.endArray();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Restores notebook pages using the shared key matching and batched inserts. The ten keys here
	 * match those written by encodeNotebook.
	 */
	public static void decodeNotebook(JsonReader reader, NotebookDAOImpl notebookDAOImpl) throws IOException {
		int rows = 0;
		try {
			reader.beginArray();
			String name;
			while (reader.hasNext()) {
				reader.beginObject();
				NotebookPage notebookPage = new NotebookPage();
				while (reader.hasNext()) {
					name = reader.nextName();
					if (name.equals(NotebookPage.Column.ID.name())) {
						notebookPage.setId(reader.nextLong());
					}
					else if (name.equals(NotebookPage.Column.UUID.name())) {
						notebookPage.setUuid(reader.nextString());
					}
					else if (name.equals(NotebookPage.Column.CREATED.name())) {
						notebookPage.setCreated(parseBackupDateTimeMillis(reader.nextString()));
					}
					else if (name.equals(NotebookPage.Column.MODIFIED.name())) {
						notebookPage.setModified(parseBackupDateTimeMillis(reader.nextString()));
					}
					else if (name.equals(NotebookPage.Column.PRIVATE.name())) {
						// PRIVATE is read as a plain int, matching the number that encodeNotebook
						// writes without a 1-or-0 conversion.
						notebookPage.setPrivateNote(reader.nextInt());
					}
					else if (name.equals(NotebookPage.Column.TITLE.name())) {
						notebookPage.setTitle(reader.nextString());
					}
					else if (name.equals(NotebookPage.Column.NOTE.name())) {
						notebookPage.setNote(reader.nextString());
					}
					else if (name.equals(NotebookPage.Column.FOLDER_ID.name())) {
						// FOLDER_ID is read back as a long and set as is, with no lookup against
						// the restored folders.
						notebookPage.setFolderId(reader.nextLong());
					}
					else if (name.equals(NotebookPage.Column.COLOR.name())) {
						notebookPage.setColor(reader.nextInt());
					}
					else if (name.equals(NotebookPage.Column.VISIBLE.name())) {
						notebookPage.setVisible(reader.nextInt() != 0);
					}
					else {
						reader.skipValue();
					}
				}
				reader.endObject();
				if (rows == 0) {
					notebookDAOImpl.beginTransaction();
				}
				notebookDAOImpl.insert(notebookPage);
				rows++;
				if (rows > MAX_ROWS) {
					notebookDAOImpl.setTransactionSuccessful();
					notebookDAOImpl.endTransaction();
					rows = 0;
				}
			}
			// Consumes the closing bracket so the caller can go on to the next key in the backup
			// object.
			reader.endArray();
		} finally {
			if (rows > 0) {
				notebookDAOImpl.setTransactionSuccessful();
				notebookDAOImpl.endTransaction();
			}
		}
	}
}
