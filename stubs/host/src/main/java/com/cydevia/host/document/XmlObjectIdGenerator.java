// Stand-in for the host's id generator: the IIdGenerator that the host hands to DocumentStorage
// for the XML object documents of this package.
package com.cydevia.host.document;

import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.document.IIdGenerator;
import com.cydevia.subterra.persistence.document.IStructuredDocument;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Names objects "&lt;prototype&gt;-&lt;n&gt;". The layouter names the file of a new object with
 * {@link #nextObjectName} before the object has an id; generateObjectId then gives the object the
 * name of its file, so that file and object are named alike, and a new name only when that one is
 * taken. A new name is one the storage lets generation algorithms use (internalCheckNewObjectId):
 * above every id it has seen, so that the names of removed objects are not given again, and not
 * in use; nor may an object of the running transaction have it. Each number is handed out once
 * per prototype while this generator lives.
 */
public class XmlObjectIdGenerator implements IIdGenerator {

    private final Map lastNumbers = new HashMap(); // prototype name -> last number handed out

    /**
     * @return the next free object name of the prototype in the storage
     */
    public synchronized String nextObjectName(IDocumentStorage storage, String prototypeName) {
        Integer last = (Integer) lastNumbers.get(prototypeName);
        int n = last != null ? last.intValue() : 0;
        String name;
        do {
            n++;
            name = prototypeName + "-" + n;
        } while (!isFree(storage, LocalId.getLocalId(prototypeName, name), true));
        lastNumbers.put(prototypeName, Integer.valueOf(n));
        return name;
    }

    /**
     * Assigns the new id in the document and returns it.
     */
    @Override
    @NotNull
    public ILocalId generateObjectId(@NotNull IStructuredDocument document, @NotNull ILocalId tmpId) throws UnknownObjectException {
        IDocumentStorage storage = document.getDocumentStorage();
        String name = document.getLocation().getLastComponent();
        if (name.endsWith(XmlObjectDocumentLayouter.EXTENSION)) {
            name = name.substring(0, name.length() - XmlObjectDocumentLayouter.EXTENSION.length());
        }
        ILocalId id = withName(tmpId, name);
        // a name from nextObjectName is recorded as seen already, so it is checked for use only
        if (!isFree(storage, id, false)) {
            id = withName(tmpId, nextObjectName(storage, tmpId.getPrototypeName()));
        }
        document.assignObjectId(tmpId, id);
        return id;
    }

    private static ILocalId withName(ILocalId tmpId, String name) {
        if (tmpId.getContainerId() != null) {
            return LocalId.getLocalIdWithContainer(tmpId.getPrototypeName(), tmpId.getContainerId(), name);
        }
        return LocalId.getLocalId(tmpId.getPrototypeName(), name);
    }

    /**
     * @param unseen whether the id must also be new to the storage: above every id it has seen,
     *            removed ones too
     */
    private static boolean isFree(IDocumentStorage storage, ILocalId id, boolean unseen) {
        // With true the storage answers from the numbers of the ids it learned in reinit (which
        // must have run) and records this one; with false from the revisions it has processed.
        if (unseen && !storage.internalCheckNewObjectId(id, true)) {
            return false;
        }
        if (!storage.internalCheckNewObjectId(id, false)) {
            return false;
        }
        // getPrimaryObjectLocation also sees the objects written in the running transaction
        try {
            storage.getPrimaryObjectLocation(id);
            return false;
        }
        catch (UnknownObjectException e) {
            return true;
        }
    }
}
