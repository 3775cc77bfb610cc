/*
 * Shares a notebook page by passing its title and note text, read when execute runs rather than at
 * construction, to the general Share command along with the stored context.
 */
package com.dg.gtd.android.notebook.command;

import android.content.Context;

import com.dg.gtd.android.command.Share;
import com.dg.gtd.common.Command;
import com.dg.gtd.common.model.NotebookPage;

public class ShareNote implements Command {

    private final NotebookPage mNote;
    private final Context mContext;

    public ShareNote(final Context context, final NotebookPage note) {
        mContext = context;
        mNote = note;
    }

    public void execute() {
        new Share(mContext, mNote.getTitle(), mNote.getNote()).execute();
    }

}
