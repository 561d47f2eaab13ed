package com.cydevia.subterra.persistence.location;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;

/**
 * An exception indicating conflicting resource operation.
 * 
 */
public class ResourceConflictException extends PersistenceException
{
  private static final long  serialVersionUID = 691383333895918121L;

  private final ILocation    existingLocation;
  private final ILocation    modifiedLocation;

  /**
   * Creates a new {@link ResourceConflictException}.
   * 
   */
  public ResourceConflictException(final ILocation existingLocation,
      final ILocation modifiedLocation)
  {
    // Joins the two locations with " -> " (with spaces), while the other constructors use "->" (no
    // spaces), so the message text depends on which constructor was used. A null location prints
    // as "null".
    super(existingLocation + " -> " + modifiedLocation);
    this.existingLocation = existingLocation;
    this.modifiedLocation = modifiedLocation;
  }

  /**
   * Creates a new {@link ResourceConflictException}.
   * 
   */
  public ResourceConflictException(final ILocation existingLocation,
      final ILocation modifiedLocation, final String message)
  {
    // A null message is printed as "null: " ahead of the locations, because plain string joining
    // is used.
    super(message + ": " + existingLocation + "->" + modifiedLocation);
    this.existingLocation = existingLocation;
    this.modifiedLocation = modifiedLocation;
  }

  /**
   * Creates a new {@link ResourceConflictException}.
   * 
   */
  public ResourceConflictException(final ILocation existingLocation,
      final ILocation modifiedLocation, final Throwable cause)
  {
    // Same locations as the first constructor, but with no spaces around the arrow. The cause is
    // kept for chaining.
    super(existingLocation + "->" + modifiedLocation, cause);
    this.existingLocation = existingLocation;
    this.modifiedLocation = modifiedLocation;
  }

  /**
   * Creates a new {@link ResourceConflictException}.
   * 
   */
  public ResourceConflictException(final ILocation existingLocation,
      final ILocation modifiedLocation, final String message, final Throwable cause)
  {
    super(message + ": " + existingLocation + "->" + modifiedLocation, cause);
    this.existingLocation = existingLocation;
    this.modifiedLocation = modifiedLocation;
  }

  /**
   * The existing location that triggered the conflict.
   *
   * @return the existing location
   */
  public ILocation getExistingLocation()
  {
    return existingLocation;
  }

  /**
   * The modified location that triggered the conflict.
   *
   * @return the modified location
   */
  public ILocation getModifiedLocation()
  {
    return modifiedLocation;
  }
}
