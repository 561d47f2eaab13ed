package com.cydevia.subterra.persistence.location;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;

/**
 * An exception indicating unknown resource operation.
 * 
 */
public class UnknownResourceException extends PersistenceException
{
  private static final long serialVersionUID = -6939386857790005678L;

  private final ILocation   resource;

  /**
   * Creates a new {@link UnknownResourceException}.
   * 
   * @param resource
   *          the resource that is unknown
   */
  public UnknownResourceException(ILocation resource)
  {
    // A null resource throws NullPointerException here and in the cause-only constructor. The
    // constructors that take a message print it as "null" instead.
    super(resource.toString());
    this.resource = resource;
  }

  /**
   * Creates a new {@link UnknownResourceException}.
   * 
   * @param resource
   *          the resource that is unknown
   * @param message
   *          the message
   */
  public UnknownResourceException(ILocation resource, String message)
  {
    // A null message shows up as the prefix "null: ".
    super(message + ": " + resource);
    this.resource = resource;
  }

  /**
   * Creates a new {@link UnknownResourceException}.
   * 
   * @param resource
   *          the resource that is unknown
   * @param cause
   *          the cause
   */
  public UnknownResourceException(ILocation resource, Throwable cause)
  {
    super(resource.toString(), cause);
    this.resource = resource;
  }

  /**
   * Creates a new {@link UnknownResourceException}.
   * 
   * @param resource
   *          the resource that is unknown
   * @param message
   *          the message
   * @param cause
   *          the cause
   */
  public UnknownResourceException(ILocation resource, String message, Throwable cause)
  {
    // The joined text is never null, so the message always has the form "message: resource".
    super(String.valueOf(message + ": " + resource), cause);
    this.resource = resource;
  }

  /**
   * The location of the resource that triggered the exception.
   *
   * @return the resource
   */
  public ILocation getResource()
  {
    return resource;
  }
}
