package com.cydevia.subterra.base.data.object;

import com.cydevia.subterra.base.SubterraURI;

/**
 * The sticky revision accompanies reference ids in both directions. Only the parse methods declare
 * the checked ParseException.
 */
public interface IValueConvertor {
    
    /**
     * Method converts given attribute value to string. In case of problems exception it thrown.
     */    
    public String persistValue(Object value);
    
    /**
     * Method converts from string representation to expected object. In case of problems exception it thrown.
     */
    public Object parseValue(String value, Class toType) throws ParseException;
    
    public String persistReference(SubterraURI id, String stickyRevision);
    
    public SubterraURI parseReference(String value, String stickyRevision) throws ParseException;
}
