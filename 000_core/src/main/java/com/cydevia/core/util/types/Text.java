package com.cydevia.core.util.types;

import java.io.Serializable;
import java.util.Objects;

/**
 * A text value with its content type, "text/plain" or "text/html".
 */
public class Text implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String PLAIN = "text/plain";

    private static final String HTML = "text/html";

    private final String type;

    private final String content;

    /**
     * @param type the content type, e.g. "text/plain"
     * @param content the text
     * @param checked whether the caller has already checked content against type; no check is
     *            done here in either case
     */
    public Text(String type, String content, boolean checked) {
        this.type = type;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public boolean isHtml() {
        return HTML.equals(type);
    }

    public boolean isPlain() {
        return PLAIN.equals(type);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Text)) {
            return false;
        }
        Text other = (Text) obj;
        return Objects.equals(type, other.type) && Objects.equals(content, other.content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, content);
    }

    @Override
    public String toString() {
        return content;
    }
}
