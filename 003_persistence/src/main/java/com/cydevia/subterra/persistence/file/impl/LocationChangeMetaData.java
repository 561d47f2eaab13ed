package com.cydevia.subterra.persistence.file.impl;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.file.ILocationChangeMetaData;

import java.io.Serializable;

/**
 * The location change meta data of a revision.
 * 
 */
public class LocationChangeMetaData implements ILocationChangeMetaData, Serializable {
    /**
     * Keep this value while the serialized field layout stays compatible, or previously serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = -7151390346997776516L;

    /** Created flag. */
    private boolean created = false;

    /** Moved flag. */
    private boolean moved = false;

    /** Copied flag. */
    private boolean copied = false;

    /** Removed flag. */
    private boolean removed = false;

    /** Location change from. */
    private ILocation changeLocationFrom = null;

    /** Location change to. */
    private ILocation changeLocationTo = null;

    /**
     * see {@link ILocationChangeMetaData#isCreated()}
     * 
     * @return boolean - Created.
     */
    public boolean isCreated() {
        return this.created;
    }

    /**
     * see {@link ILocationChangeMetaData#isMoved()}
     * 
     * @return boolean - Moved.
     */
    public boolean isMoved() {
        return this.moved;
    }

    /**
     * see {@link ILocationChangeMetaData#isCopied()}
     * 
     * @return boolean - Copied.
     */
    public boolean isCopied() {
        return this.copied;
    }

    /**
     * see {@link ILocationChangeMetaData#isRemoved()}
     * 
     * @return boolean - Removed.
     */
    public boolean isRemoved() {
        return this.removed;
    }

    /**
     * see {@link ILocationChangeMetaData#getChangeLocationFrom()}
     * 
     * @return ILocation - The location of moved from.
     */
    public ILocation getChangeLocationFrom() {
        return this.changeLocationFrom;
    }

    /**
     * see {@link ILocationChangeMetaData#getChangeLocationTo()}
     * 
     * @return ILocation - The location of moved to.
     */
    public ILocation getChangeLocationTo() {
        return this.changeLocationTo;
    }

    /**
     * Set created.
     * 
     * @param aCreated
     *            The created flag.
     */
    public void setCreated(boolean aCreated) {
        // The flags are independent. Setting one never clears another, so several can be true at
        // once, and all start false.
        this.created = aCreated;
    }

    /**
     * Set moved.
     * 
     * @param aMoved
     *            The moved flag.
     */
    public void setMoved(boolean aMoved) {
        this.moved = aMoved;
    }

    /**
     * Set copied.
     * 
     * @param aCopied
     *            The copied flag.
     */
    public void setCopied(boolean aCopied) {
        this.copied = aCopied;
    }

    /**
     * Set removed.
     * 
     * @param aRemoved
     *            The removed flag.
     */
    public void setRemoved(boolean aRemoved) {
        this.removed = aRemoved;
    }

    /**
     * Set the change location from if moved.
     * 
     * @param aLoc
     *            The location moved from.
     */
    public void setChangeLocationFrom(ILocation aLoc) {
        // Not checked against the flags. A location may be set whatever kind of change is
        // recorded, and both start null.
        this.changeLocationFrom = aLoc;
    }

    /**
     * Set the change location to if moved.
     * 
     * @param aLoc
     *            The location moved to.
     */
    public void setChangeLocationTo(ILocation aLoc) {
        this.changeLocationTo = aLoc;
    }

    /**
     * Get a text description of this meta data.
     * 
     * @return String - The description.
     */
    public String toString() {
        // A flag is printed only when it is true, and a location only when it is non-null. A fresh
        // instance prints just "location ".
        StringBuffer buf = new StringBuffer();
        buf.append("location ");
        if (this.created == true) {
            buf.append("created ");
        }
        if (this.moved == true) {
            buf.append("moved ");
        }
        if (this.copied == true) {
            buf.append("copied ");
        }
        if (this.removed == true) {
            buf.append("removed ");
        }
        if (this.changeLocationFrom != null) {
            buf.append("from ");
            buf.append(this.changeLocationFrom);
        }
        if (this.changeLocationTo != null) {
            buf.append("to ");
            buf.append(this.changeLocationTo);
        }
        return buf.toString();
    }
}
