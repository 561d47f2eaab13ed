/*
 * Pairs a SubterraURI with a deleted flag, plus a comparator that orders pairs by their URIs. The
 * two extract methods split a list into runs. Each one removes and returns the leading entries
 * that share one state and stops at the first entry in the other state, so calling them in turn
 * consumes the list one run at a time.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.subterra.base.SubterraURI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class HistoryURI {

    public static class ByURI implements Comparator<HistoryURI> {

        private Comparator<SubterraURI> byUri;

        public ByURI(@NotNull Comparator<SubterraURI> byUri) {
            this.byUri = byUri;
        }

        @Override
        public int compare(HistoryURI o1, HistoryURI o2) {
            // Ordering comes only from the supplied URI comparator; the deleted flag plays no
            // part.
            return byUri.compare(o1.getSubterraURI(), o2.getSubterraURI());
        }
        
    }

    private SubterraURI subterraURI;
    private boolean deleted;

    public HistoryURI(@NotNull SubterraURI subterraURI, boolean deleted) {
        this.subterraURI = subterraURI;
        this.deleted = deleted;
    }

    @NotNull
    public SubterraURI getSubterraURI() {
        return subterraURI;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    @NotNull
    public String toString() {
        return subterraURI.toString() + "(" + deleted + ")";
    }

    @NotNull
    public static List<SubterraURI> extractExistedURIs(@NotNull List<HistoryURI> historyURIs) {
        List<SubterraURI> existedURIs = new ArrayList<SubterraURI>(historyURIs.size());
        for (Iterator<HistoryURI> historyIterator = historyURIs.iterator(); historyIterator.hasNext();) {
            HistoryURI historyURI = historyIterator.next();
            // Stops at the first deleted entry, so existing entries after it stay in the list for
            // a later call.
            if (historyURI.isDeleted())
                break;
            existedURIs.add(historyURI.getSubterraURI());
            historyIterator.remove();
        }
        return existedURIs;
    }

    @NotNull
    public static List<SubterraURI> extractDeletedURIs(@NotNull List<HistoryURI> historyURIs) {
        List<SubterraURI> deletedURIs = new ArrayList<SubterraURI>();
        for (Iterator<HistoryURI> historyIterator = historyURIs.iterator(); historyIterator.hasNext();) {
            HistoryURI historyURI = historyIterator.next();
            if (!historyURI.isDeleted())
                break;
            deletedURIs.add(historyURI.getSubterraURI());
            historyIterator.remove();
        }
        return deletedURIs;
    }

}
