package com.cydevia.subterra.base.data.object;

/**
 * cloneObj tries this before the Map and Collection checks, so implementors control their own
 * copy.
 */
public interface ICloneableAttribute {

    /**
     * Create instance that has the same values but is not shared.
     *
     * @return deep clone that is also not shared
     */
    public Object cloneObject();
}
