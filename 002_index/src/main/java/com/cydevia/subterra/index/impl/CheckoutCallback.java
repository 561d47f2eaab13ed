/*
 * Serves repository locations from a local checkout under a temporary root, so location-cache
 * lookups read ordinary files. Every content query goes through makeFile, which first checks out
 * the nearest significant parent folder if it is not on disk yet, then maps the location's
 * components onto a path under root. Folder listings map files back to locations with file2loc,
 * while the latest revision is asked of the repository instead of the checkout. The shared
 * INSTANCE looks up the repository service when it is constructed, so the platform must be
 * initialized by then.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.core.util.StreamUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.service.repository.ReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.internal.location.ILocationCacheCallback;
import com.cydevia.subterra.base.internal.location.LocationWrapper;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks out files from the repository on demand into a temporary location and serves them from there.
 */
public class CheckoutCallback implements ILocationCacheCallback {
	public static final CheckoutCallback INSTANCE = new CheckoutCallback();
	
	private static final Set<String> SIGNIFICANT = Collections.unmodifiableSet(
		new HashSet<String>(Arrays.asList(".cydevia", "documents", "modules", "_wiki")));

	@NotNull
	private final File root;
	@NotNull
	private final IRepositoryService repoService = 
		PlatformContext.getPlatform().lookupService(IRepositoryService.class);
	
	/**
	 * createTempFile only supplies a unique name: for CheckoutCallback-123.tmp the root becomes
	 * CheckoutCallback-123 in the same directory, and the placeholder file is deleted. The root
	 * folder itself is not created here.
	 */
	private CheckoutCallback() {
		try {
			File tmp = File.createTempFile("CheckoutCallback-", ".tmp");
			String name = tmp.getName();
			root = new File(tmp.getParent(), name.substring(0, name.lastIndexOf('.')));
			tmp.delete();
		} catch(IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}
	
	public boolean exists(ILocation loc) throws Exception {
		return makeFile(loc).exists();
	}

	public boolean isFile(@NotNull ILocation loc) throws Exception {
		return makeFile(loc).isFile();
	}

	/**
	 * Anything that is not a regular file, including a path still missing after checkout, is
	 * reported as a folder.
	 */
	public boolean isFolder(ILocation loc) throws Exception {
		return ! makeFile(loc).isFile();
	}

	public Collection<LocationWrapper> getSubLocations(ILocation loc) throws Exception {
		Collection<LocationWrapper> result = new ArrayList<LocationWrapper>();
		// The folder flag follows isFolder, so every child that is not a regular file counts as a
		// folder.
		for(File f : makeFile(loc).listFiles()) {
			result.add(new LocationWrapper(file2loc(f, loc.getRepositoryName()), ! f.isFile()));
		}
		return result;
	}

	public byte[] getContent(ILocation loc) throws Exception {
		return StreamUtils.suckStreamThenClose(new FileInputStream(makeFile(loc)));
	}

	public long getLatestRevision(@Nullable ILocation loc) throws Exception {
		return ((ReadOnlyConnection)repoService.getReadOnlyConnection(loc)).getLatestRevision(loc);
	}
	
	@NotNull
	private File makeFile(@NotNull ILocation loc) throws Exception {
		makeSureLocationIsCheckedOut(loc);
		return loc2file(loc);
	}
	
	/**
	 * The revision is dropped, so every revision of a location maps to the same checkout; a folder
	 * already on disk is reused as it is and not updated.
	 */
	private void makeSureLocationIsCheckedOut(@NotNull ILocation loc) throws Exception {
		loc = loc.removeRevision();
		ILocation sig = getSignificantParent(loc);
		File f = loc2file(sig);
		if(! f.exists()) {
			// Checks out just the significant folder, into its parent directory under root.
			IRepositoryReadOnlyConnection conn = repoService.getReadOnlyConnection(loc);
			((ReadOnlyConnection)conn).checkout(f.getParentFile(), Collections.singleton(sig));
		}
	}
	
	@NotNull
	private File loc2file(@NotNull ILocation loc) {
		// Example: components project, modules, a.txt give root/project/modules/a.txt.
		File f = root;
		for(String component : loc.getComponents()) {
			f = new File(f, component);
		}
		return f;
	}
	
	@NotNull
	private ILocation file2loc(@NotNull File file, String repoName) {
		StringBuilder sb = new StringBuilder();
		// Walks up to root, prepending a slash and each name, so root/project/modules becomes
		// /project/modules.
		while(! root.equals(file)) {
			sb.insert(0, file.getName());
			sb.insert(0, '/');
			file = file.getParentFile();
		}
		return Location.getLocationWithRepository(repoName, sb.toString());
	}

	/**
	 * Returns the location itself or its nearest parent whose last component is one of the "significant" names;
	 * that folder is the unit which gets checked out.
	 */
	@NotNull
	private ILocation getSignificantParent(@NotNull ILocation loc) {
		// Example: /project/modules/spec/a.txt stops at /project/modules. A path containing none
		// of the significant names climbs until getParentLocation yields null, and then throws.
		ILocation parent = loc;
		do {
			if(parent == null) {
				throw new IllegalStateException("Unexpected location: " + loc);
			}
			if(SIGNIFICANT.contains(parent.getLastComponent())) {
				break;
			}
			parent = parent.getParentLocation();
		} while(true);
		return parent;
	}
}
