package com.dg.common.constant;

/**
 * Constants that represent the minimal version of related packages.
 *
 */
public interface DgtVersion
{
    /**
     * The plugin value pack miminal version.
     */
    public static final int DGT_GTD_VALUE_PACK_MIN_VERSION = 109;

    /**
     * The plugin toodledo miminal version.
     */
    public static final int DGT_GTD_TOODLEDO_MIN_VERSION = 200;

    /**
     * The gtd miminal version.
     */
    public static final int DGT_GTD_MIN_VERSION = 407;
}
