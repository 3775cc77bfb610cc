/*
 * Adds abstract color and visibility accessors to Model, which the concrete record types implement
 * with their own fields.
 */
package com.dg.gtd.common.model;

public abstract class ColoredModel extends Model {
    private static final long serialVersionUID = 1L;

    public abstract int getColor();

    public abstract void setColor(int color);

    public abstract boolean isVisible();

    public abstract void setVisible(boolean visible);

}
