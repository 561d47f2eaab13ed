/*
 * Index command that carries a list of attachment URIs and a removal flag; execute hands both,
 * with the caller's progress monitor, to ObjectIndex.internalRefreshAttachments.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.subterra.base.SubterraURI;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Command which refreshes the index of one or more attachments.
 */
public class AttachmentIndexingCommand implements IIndexHeadCommand {
	private static final long serialVersionUID = -4150222898977815446L;

	private final List<SubterraURI> uris;
	private final boolean removal;
	
	public AttachmentIndexingCommand(List<SubterraURI> uris, boolean removal) {
		// Copies the list, so later changes by the caller do not alter what gets indexed.
		this.uris = new ArrayList<SubterraURI>(uris);
		this.removal = removal;
	}
	
	@Override
	public void execute(@NotNull ObjectIndex objectIndex, @NotNull IProgressMonitor progress) throws Exception {
		objectIndex.internalRefreshAttachments(uris, removal, progress);
	}

	@Override
	public String toString() {
		return HistoryCommand.toString(uris, removal);
	}

}
