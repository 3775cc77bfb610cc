/*
 * Holds a fixed array of item labels together with either one selected index or an array of
 * checked flags, plus a list of Long positions. Which selection field is filled depends on the
 * constructor used.
 */
package com.dg.gtd.common;

import java.util.List;

public class ModelCheckItemSet {
    private String[] items;
    private int checkedItem;
    private boolean[] checkedItems;
    private List<Long> itemsPosition;

    /**
     * Single-choice form: checkedItems stays null here, so getCheckedItems returns null for sets
     * built this way.
     */
    public ModelCheckItemSet(List<String> items, int checkedItem,
            List<Long> itemsPosition) {
        // toArray copies the list into a new array of the same size, so later changes to the
        // passed list do not reach items.
        this.items = items.toArray(new String[items.size()]);
        this.checkedItem = checkedItem;
        this.itemsPosition = itemsPosition;
    }

    /**
     * Multi-choice form: checkedItem keeps its default 0, which reads like a valid first index, so
     * callers must know which constructor built the set.
     */
    public ModelCheckItemSet(List<String> items, boolean[] checkedItems,
            List<Long> itemsPosition) {
        this.items = items.toArray(new String[items.size()]);
        this.checkedItems = checkedItems;
        this.itemsPosition = itemsPosition;
    }

    public String[] getItems() {
        return items;
    }

    public int getCheckedItem() {
        return checkedItem;
    }

    public boolean[] getCheckedItems() {
        return checkedItems;
    }

    public List<Long> getItemsPosition() {
        return itemsPosition;
    }

}
