/*
 * Base bean for stored entities: one private field per shared column, each with a plain getter and
 * setter that does no checks or conversion, plus an ordering by title. Because the class is
 * Serializable and no field is transient, every field here takes part in the Java serialization of
 * each subclass.
 */
package com.dg.gtd.common.model;

import java.io.Serializable;

/**
 * Fields every stored entity shares. Models sort by title, ignoring case, as the pick lists show
 * them.
 */
public abstract class Model implements Serializable, Comparable<Model> {
    /**
     * Java serialization compares this id when reading, so keeping it fixed lets a stream written
     * before a compatible change, such as an added field, still load, with the new field left at
     * its default.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    /**
     * Starts empty rather than null: rows with an empty uuid get one filled in later.
     */
    private String uuid = "";
    private long parent;
    private int children;
    private long created;
    private long modified;
    /**
     * Starts empty: editors of a new entity compare its title before one is set.
     */
    private String title = "";
    private long externalId;
    private long externalParentId;
    private long deleted;
    private long trashBin;
    private long ordinal;

    /**
     * The comparison ignores case, so "Bob" sorts before "call", and "apple" against "Apple" gives
     * 0, which leaves their relative order to the sort. Both titles must be non-null: the empty
     * default covers this unless setTitle was given null.
     */
    @Override
    public int compareTo(Model another) {
        return title.compareToIgnoreCase(another.title);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getParent() {
        return parent;
    }

    public void setParent(long parent) {
        this.parent = parent;
    }

    public int getChildren() {
        return children;
    }

    public void setChildren(int children) {
        this.children = children;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getExternalId() {
        return externalId;
    }

    public void setExternalId(long externalId) {
        this.externalId = externalId;
    }

    public long getExternalParentId() {
        return externalParentId;
    }

    public void setExternalParentId(long externalParentId) {
        this.externalParentId = externalParentId;
    }

    public long getDeleted() {
        return deleted;
    }

    public void setDeleted(long deleted) {
        this.deleted = deleted;
    }

    public long getTrashBin() {
        return trashBin;
    }

    public void setTrashBin(long trashBin) {
        this.trashBin = trashBin;
    }

    public long getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(long ordinal) {
        this.ordinal = ordinal;
    }

}
