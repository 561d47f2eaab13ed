package com.cydevia.subterra.persistence.reference;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.object.ParseException;

/**
 * An object reference resolver.
 * 
 */
public interface IReferenceResolver
{
  /**
   * Serializes a reference from subterra URI.
   * 
   * @param uri
   *          the subterra URI of the referred object
   * @param refContextId
   *          the context id of referring object
   * @return serialized reference
   * @throws ParseException
   *           when no reference can be generated
   */
  public String serializeReference(SubterraURI uri, IContextId refContextId) throws ParseException;

  /**
   * Reads reference from serialized form into subterra URI.
   *
   * @param ref
   *          the persisted reference
   * @param refDataURI
   *          the data prototype id URI of referring object
   * @param refContextId
   *          the context id of referring object
   * @return subterra URI of the referred object
   * @throws ParseException
   *           when no reference can be resolved
   */
  public SubterraURI deserializeReference(String ref, SubterraURI refDataURI, IContextId refContextId)
      throws ParseException;
}
