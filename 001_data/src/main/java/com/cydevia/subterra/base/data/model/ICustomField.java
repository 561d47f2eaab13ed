package com.cydevia.subterra.base.data.model;

import java.io.Serializable;

/**
 * The definition of a custom field of a prototype, as the custom fields provider hands it out.
 */
public interface ICustomField extends Serializable {
}
