package com.cydevia.subterra.base.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Immutable {@link ILocation}. The serialized form is "[repository:]path[@revision]", for example
 * "default:/a/b.xml@42" or "a/b.xml". A path starting with '/' is absolute, any other is relative;
 * a location with a repository name is always absolute. Empty path components are dropped and an
 * empty revision counts as none.
 */
public class Location implements ILocation {

    private static final long serialVersionUID = 1L;

    private final String repositoryName;

    private final boolean relative;

    private final List<String> components;

    private final String revision;

    private Location(String repositoryName, boolean relative, List<String> components, String revision) {
        this.repositoryName = repositoryName;
        this.relative = relative;
        this.components = Collections.unmodifiableList(new ArrayList<String>(components));
        this.revision = (revision == null || revision.isEmpty()) ? null : revision;
    }

    /**
     * @param location "[repository:]path", without revision
     */
    public static ILocation getLocation(String location) {
        return read(location, false);
    }

    /**
     * @param repositoryName may be null
     * @param path absolute or relative path; absolute when a repository name is given
     * @param revision may be null
     */
    public static ILocation getLocation(String repositoryName, String path, String revision) {
        List<String> components = new ArrayList<String>();
        for (String component : path.split("/")) {
            if (!component.isEmpty()) {
                components.add(component);
            }
        }
        return new Location(repositoryName, repositoryName == null && !path.startsWith("/"), components, revision);
    }

    public static ILocation getLocationWithRepository(String repositoryName, String path) {
        return getLocation(repositoryName, path, null);
    }

    /**
     * Reads the form written by {@link #serialize()}.
     *
     * @throws IllegalArgumentException for null, an empty repository name or an empty revision
     */
    public static ILocation deserializeLocation(String serialized) {
        return read(serialized, true);
    }

    private static ILocation read(String s, boolean withRevision) {
        if (s == null) {
            throw new IllegalArgumentException("location is null");
        }
        String revision = null;
        int at = s.lastIndexOf('@');
        if (withRevision && at > s.lastIndexOf('/')) {
            revision = s.substring(at + 1);
            if (revision.isEmpty()) {
                throw new IllegalArgumentException("empty revision in location " + s);
            }
            s = s.substring(0, at);
        }
        String repositoryName = null;
        int colon = s.indexOf(':');
        if (colon >= 0 && s.indexOf('/') == colon + 1) {
            if (colon == 0) {
                throw new IllegalArgumentException("empty repository name in location " + s);
            }
            repositoryName = s.substring(0, colon);
            s = s.substring(colon + 1);
        }
        return getLocation(repositoryName, s, revision);
    }

    private Location with(List<String> newComponents, String newRevision) {
        return new Location(repositoryName, relative, newComponents, newRevision);
    }

    /**
     * @return this location extended by the components of location, with the revision of location
     *         if it has one, else with this revision
     */
    @Override
    public ILocation append(ILocation location) {
        List<String> newComponents = new ArrayList<String>(components);
        newComponents.addAll(location.getComponents());
        return with(newComponents, location.hasRevision() ? location.getRevision() : revision);
    }

    @Override
    public ILocation append(String path) {
        return append(getLocation(null, path, null));
    }

    @Override
    public boolean containsRepositoryName() {
        return repositoryName != null;
    }

    @Override
    public boolean containsComponentSequence(List<String> sequence) {
        return Collections.indexOfSubList(components, sequence) >= 0;
    }

    /**
     * @return this location if it is absolute, else base extended by it
     */
    @Override
    public ILocation getAbsoluteLocation(ILocation base) {
        return relative ? base.append(this) : this;
    }

    @Override
    public int getComponentCount() {
        return components.size();
    }

    @Override
    public String getComponent(int index) {
        return components.get(index);
    }

    @Override
    public List<String> getComponents() {
        return components;
    }

    /**
     * @return the last component, null for a location without components
     */
    @Override
    public String getLastComponent() {
        return components.isEmpty() ? null : components.get(components.size() - 1);
    }

    /**
     * @return the path without repository and revision: "/a/b", "/" for the root, "a/b" or "" when
     *         relative
     */
    @Override
    public String getLocationPath() {
        return (relative ? "" : "/") + String.join("/", components);
    }

    /**
     * @return the location one component up, with the same revision; null when there is no
     *         component
     */
    @Override
    public ILocation getParentLocation() {
        return components.isEmpty() ? null : with(components.subList(0, components.size() - 1), revision);
    }

    /**
     * @return the relative location of this below base, with this revision
     * @throws IllegalArgumentException if this is not at or below base
     */
    @Override
    public ILocation getRelativeLocation(ILocation base) {
        if (!hasRootLocation(base)) {
            throw new IllegalArgumentException(this + " is not below " + base);
        }
        return new Location(null, true, components.subList(base.getComponentCount(), components.size()), revision);
    }

    @Override
    public String getRepositoryName() {
        return repositoryName;
    }

    @Override
    public String getRevision() {
        return revision;
    }

    @Override
    public boolean hasRevision() {
        return revision != null;
    }

    /**
     * @return true if this is root or lies below it; revisions are ignored, and repository names
     *         only count when both have one
     */
    @Override
    public boolean hasRootLocation(ILocation root) {
        if (relative != root.isRelative() || components.size() < root.getComponentCount()) {
            return false;
        }
        if (repositoryName != null && root.containsRepositoryName() && !repositoryName.equals(root.getRepositoryName())) {
            return false;
        }
        return components.subList(0, root.getComponentCount()).equals(root.getComponents());
    }

    @Override
    public boolean isRelative() {
        return relative;
    }

    @Override
    public ILocation removeRevision() {
        return revision == null ? this : with(components, null);
    }

    /**
     * @return a new location with the given revision, without one for null
     */
    @Override
    public ILocation setRevision(String newRevision) {
        return with(components, newRevision);
    }

    @Override
    public String serialize() {
        return (repositoryName != null ? repositoryName + ":" : "") + getLocationPath() + (revision != null ? "@" + revision : "");
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Location)) {
            return false;
        }
        Location other = (Location) obj;
        return relative == other.relative && Objects.equals(repositoryName, other.repositoryName)
                && components.equals(other.components) && Objects.equals(revision, other.revision);
    }

    @Override
    public int hashCode() {
        return Objects.hash(repositoryName, relative, components, revision);
    }

    @Override
    public String toString() {
        return serialize();
    }
}
