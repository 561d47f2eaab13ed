package com.cydevia.subterra.base.location;

import java.io.Serializable;
import java.util.List;

/**
 * A location in a repository: an optional repository name, a path of components and an optional
 * revision.
 */
public interface ILocation extends Serializable {

    ILocation append(ILocation location);

    ILocation append(String path);

    boolean containsRepositoryName();

    boolean containsComponentSequence(List<String> components);

    ILocation getAbsoluteLocation(ILocation base);

    int getComponentCount();

    String getComponent(int index);

    List<String> getComponents();

    String getLastComponent();

    String getLocationPath();

    /**
     * @return the parent location, null at the root
     */
    ILocation getParentLocation();

    ILocation getRelativeLocation(ILocation base);

    String getRepositoryName();

    String getRevision();

    boolean hasRevision();

    boolean hasRootLocation(ILocation root);

    boolean isRelative();

    ILocation removeRevision();

    ILocation setRevision(String revision);

    /**
     * @return a string that {@link Location#deserializeLocation(String)} reads back
     */
    String serialize();
}
