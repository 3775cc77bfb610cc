/*
 * Mutable one-slot holder for a Model subtype; the slot is null until setModelObject is called.
 */
package com.dg.gtd.common.model;

public class ModelObjectHolder<T extends Model> {
    private T mModelObject;

    public T getModelObject() {
        return mModelObject;
    }

    public void setModelObject(T modelObject) {
        mModelObject = modelObject;
    }

}
