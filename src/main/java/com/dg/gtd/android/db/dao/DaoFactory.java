/*
 * Maps an entity name to a new DAO instance built with the given Context.
 */
package com.dg.gtd.android.db.dao;

import android.content.Context;

/**
 * Factory class to create necessary objects to access data
 */
public class DaoFactory {

    private DaoFactory() {
    }

    public static GtdBaseDAO getDaoInstance(String name, Context context) {
        if (name.equals("folder")) {
            return new FolderDAOImpl(context);
        }
        if (name.equals("context")) {
            return new ContextDAOImpl(context);
        }
        if (name.equals("tag")) {
            return new TagDAOImpl(context);
        }
        if (name.equals("goal")) {
            return new GoalDAOImpl(context);
        }
        if (name.equals("notebook")) {
            return new NotebookDAOImpl(context);
        }

        // Any other name, including a case variant such as "Folder", returns null; a null name
        // throws NullPointerException at the first equals call.
        return null;
    }


}
