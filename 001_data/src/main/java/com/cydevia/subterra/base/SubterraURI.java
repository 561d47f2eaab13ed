package com.cydevia.subterra.base;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * A URI of the form "subterra:&lt;service locator&gt;:&lt;service specific part&gt;", for example
 * "subterra:data-service:objects:{WorkItem}WI-1". The specific part may be any object (e.g. an
 * encapsulated object id); the URI holds it as is and uses its string form. Two URIs are equal
 * when their string forms are equal.
 */
public final class SubterraURI implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String SCHEME = "subterra";

    private final String serviceLocator;

    private final Object specificPart;

    private transient String asString;

    private SubterraURI(String serviceLocator, Object specificPart) {
        this.serviceLocator = serviceLocator;
        this.specificPart = specificPart;
    }

    /**
     * @param serviceLocator the service, e.g. "data-service"
     * @param specificPart the service specific part, may be null
     */
    public static SubterraURI getSubterraURI(String serviceLocator, Object specificPart) {
        if (serviceLocator == null) {
            throw new IllegalArgumentException("serviceLocator is null");
        }
        return new SubterraURI(serviceLocator, specificPart);
    }

    /**
     * Reads both the string form ({@link #toString()}) and the URI form ({@link #toURI()}): a
     * string that is a valid URI without fragment is read with its escapes decoded, any other
     * string is read as it is.
     */
    public static SubterraURI getSubterraURI(String uri) throws URISyntaxException {
        if (uri == null) {
            throw new IllegalArgumentException("uri is null");
        }
        String s = uri;
        try {
            URI u = new URI(uri);
            if (u.getRawFragment() == null && u.getScheme() != null) {
                s = u.getScheme() + ':' + u.getSchemeSpecificPart();
            }
        } catch (URISyntaxException e) {
            // not in the URI form: read as it is
        }
        if (!s.startsWith(SCHEME + ':')) {
            throw new URISyntaxException(uri, "Not a " + SCHEME + " URI");
        }
        s = s.substring(SCHEME.length() + 1);
        int i = s.indexOf(':');
        String serviceLocator = i < 0 ? s : s.substring(0, i);
        if (serviceLocator.length() == 0) {
            throw new URISyntaxException(uri, "No service locator");
        }
        return new SubterraURI(serviceLocator, i < 0 ? null : s.substring(i + 1));
    }

    /**
     * Like {@link #getSubterraURI(String)}, but refuses a bad string with IllegalArgumentException.
     */
    public static SubterraURI fromString(String uri) {
        try {
            return getSubterraURI(uri);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public String getServiceLocator() {
        return serviceLocator;
    }

    /**
     * @return the string form of the specific part, null if there is none
     */
    public String getServiceSpecificPart() {
        return specificPart == null ? null : specificPart.toString();
    }

    /**
     * @return the specific part as it was given (a String when the URI was read from a string)
     */
    public Object getServiceSpecificPartAsObject() {
        return specificPart;
    }

    /**
     * @return this URI as java.net.URI, with the characters a URI does not allow escaped
     */
    public URI toURI() {
        try {
            return new URI(SCHEME, toString().substring(SCHEME.length() + 1), null);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SubterraURI && toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        if (asString == null) {
            asString = SCHEME + ':' + serviceLocator + (specificPart == null ? "" : ":" + specificPart);
        }
        return asString;
    }
}
