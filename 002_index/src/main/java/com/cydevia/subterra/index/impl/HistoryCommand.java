/*
 * A serializable history command that hands a fixed list of URIs to ObjectIndex for persisting
 * history, either for adding or for removal, with a flag for the latest revision only. Its text
 * form gives counts per object type and project instead of listing every URI.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HistoryCommand implements IIndexHistoryCommand {

    private static final long serialVersionUID = 7472346520747660723L;

    private final String index;
    private final List<SubterraURI> uris;
    private final boolean justLast;
    private final boolean removal;

    static String toString(List<SubterraURI> uris, boolean removal) {
        final IObjectResolver resolver = PlatformContext.getPlatform().lookupService(IObjectResolver.class);
        // The access-order flag moves a key to the end each time it is read again, so the output
        // follows the last occurrence. Example: types A, B, A with no project give "[1 B(s), 2
        // A(s)]".
        Map<String, long[]> map = new LinkedHashMap<>(uris.size(), 0.75f, true);
        for (SubterraURI uri : uris) {
            IObjectId oid = resolver.getObjectIdForSubterraURI(uri);
            String s = oid.getLocalId().getPrototypeName() + "(s)";
            String project = oid.getContextId().getContextName();
            // With no project name, the label carries only the type.
            if (project != null) {
                s += " in '" + project + "'";
            }
            long[] countRef = map.get(s);
            if (countRef == null) {
                countRef = new long[1];
                map.put(s, countRef);
            }
            countRef[0] += 1;
        }
        StringBuilder sb = new StringBuilder("[");
        if (removal) {
            sb.append("removing ");
        }
        for (Iterator<Map.Entry<String, long[]>> i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, long[]> e = i.next();
            sb.append(e.getValue()[0]).append(" ").append(e.getKey());
            if (i.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append(']');
        return sb.toString();
    }

    public HistoryCommand(String index, List<SubterraURI> uris, boolean justLast, boolean removal) {
        this.index = index;
        // Copied, so later changes to the caller's list do not affect the command.
        this.uris = new ArrayList<>(uris);
        this.justLast = justLast;
        this.removal = removal;
    }

    @Override
    public boolean needsTransaction() {
        return false;
    }

    @Override
    public boolean execute(@NotNull ObjectIndex objectIndex, @NotNull IProgressMonitor progress) throws Exception {
        // The result and any exception come straight from internalPersistHistoryToDB.
        return objectIndex.internalPersistHistoryToDB(index, uris, justLast, removal, progress);
    }

    @Override
    public String toString() {
        return toString(uris, removal);
    }

}
