/*
 * Maps a table name to a new, empty record: Folder, GtdContext, Tag or Goal. Any other name throws
 * IllegalStateException, and a null name fails on the equals call.
 */
package com.dg.gtd.common.model;

public class ModelFactory<T extends ColoredModel> {

    private ModelFactory() {
    }

    public static ColoredModel getModelInstance(String table) {

        if (table.equals(Folder.TABLE)) {
            return new Folder();
        } else if (table.equals(GtdContext.TABLE)) {
            return new GtdContext();
        } else if (table.equals(Tag.TABLE)) {
            return new Tag();
        } else if (table.equals(Goal.TABLE)) {
            return new Goal();
        } else {
            throw new IllegalStateException();
        }
        
    }

}
