/*
 * Loads a file or directory tree from disk into memory at construction time, skipping entries
 * named ".svn". A directory node keeps its child nodes and no content, while a file node keeps its
 * bytes and no children. find walks the tree down a list of names.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.core.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiskNode {

    @NotNull
    private static final FilenameFilter filter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return !".svn".equals(name);
        }
    };

    @NotNull
    private final String name;

    private final DiskNode[] children;

    @Nullable
    private byte[] content;

    public DiskNode(File f) {
        this.name = f.getName();
        // Anything that is not a regular file is treated as a directory; if listFiles returns
        // null, it gets an empty child array.
        if (!f.isFile()) {
            content = null;
            File[] ch = f.listFiles(filter);
            children = new DiskNode[ch != null ? ch.length : 0];
            for (int i = 0; i < children.length; ++i) {
                children[i] = new DiskNode(ch[i]);
            }
        } else {
            children = null;
            // A file that cannot be read keeps null content, so isFile reports false for it even
            // though children is also null.
            try {
                content = StreamUtils.suckStreamThenClose(new FileInputStream(f));
            } catch (IOException e) {
                content = null;
                e.printStackTrace();
            }
        }
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public DiskNode[] getChildren() {
        return children;
    }

    @Nullable
    public byte[] getContent() {
        return content;
    }

    public boolean isFile() {
        if (content != null)
            return true;
        return false;
    }

    /**
     * Consumes the caller's list from the front. For example, ["a","b"] resolves child a, then its
     * child b. An empty list returns this node; a name with no match, or any name below a file,
     * returns null.
     */
    public DiskNode find(@NotNull List<String> loc) {
        if (!loc.isEmpty()) {
            // Removes the name from the caller's list, so the list is changed even when the lookup
            // fails.
            String n = loc.remove(0);
            if (children == null)
                return null;
            for (DiskNode child : children) {
                if (child.name.equals(n))
                    return child.find(loc);
            }
            return null;
        }
        return this;
    }

}
