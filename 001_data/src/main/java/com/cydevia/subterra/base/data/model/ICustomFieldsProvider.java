package com.cydevia.subterra.base.data.model;

import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each three-argument overload is deprecated in favour of the one taking a nullable contextKey, so
 * new callers should pass that key, even as null. getCustomField and getListCustomField never
 * return null; they throw IllegalArgumentException when the field is missing or not accessible.
 * Callers that cannot rule this out should check isCustomFieldDefined with the same arguments
 * first. getDefinedCustomFields returns only defined fields in sorted order, while
 * getAllCustomFields makes no ordering promise. Both return an empty list rather than null when
 * nothing matches. getControlField takes the full custom field name, not a short key, and returns
 * null when there is no control field.
 */
public interface ICustomFieldsProvider
{
   /**
    * Fixed marker shared by implementations and callers. Text built or matched with it must use
    * this exact value, asterisks included.
    */
   @NotNull
   String CONFLICT_PREFIX = "*Conflicting*";

   /**
    * get list of all custom fields for a prototype type
    *
    * @param prototype
    *           prototype type
    * @param context
    *           context
    * @return all custom fields for prototype
    */
   @NotNull
   List<ICustomField> getAllCustomFields(@NotNull String prototype, @NotNull IContextId context);

   /**
    * get sorted list of defined custom field objects for a prototype
    *
    * @param prototype
    *           prototype type
    * @param context
    *           context
    * @param contextKey
    *           optional additional context key
    * @return defined custom fields
    */
   @NotNull
   List<ICustomField> getDefinedCustomFields(@NotNull String prototype, @NotNull IContextId context, @Nullable Object contextKey);

   /**
    * get control field for custom field
    *
    * @param customFieldId
    *           full name of custom field
    * @return name of control field or null if no control field
    */
   @Nullable
   String getControlField(@NotNull String customFieldId);

   /**
    * check if custom field is defined for a prototype
    *
    * @param prototype
    *           prototype type
    * @param key
    *           key
    * @param context
    *           context
    * @return true if defined, false if not
    * @deprecated use overloaded method with context key
    */
   @Deprecated
   boolean isCustomFieldDefined(@NotNull String prototype, @NotNull String key, @NotNull IContextId context);

   /**
    * check if custom field is defined for a prototype
    *
    * @param prototype
    *           prototype type
    * @param key
    *           key
    * @param context
    *           context
    * @param contextKey
    *           optional additional context key
    * @return true if defined, false if not
    */
   boolean isCustomFieldDefined(@NotNull String prototype, @NotNull String key, @NotNull IContextId context, @Nullable Object contextKey);

   /**
    * get defined custom field object
    *
    * @param prototype
    *           prototype type
    * @param key
    *           key
    * @param context
    *           context
    * @return defined CustomField
    * @throws IllegalArgumentException
    *            if customfield does not exists or not accessible
    * @deprecated use overloaded method with context key
    */
   @Deprecated
   @NotNull
   ICustomField getCustomField(@NotNull String prototype, @NotNull String key, @NotNull IContextId context);

   /**
    * get defined custom field object
    *
    * @param prototype
    *           prototype type
    * @param key
    *           key
    * @param context
    *           context
    * @param contextKey
    *           optional additional context key
    * @return defined CustomField
    * @throws IllegalArgumentException
    *            if customfield does not exists or not accessible
    */
   @NotNull
   ICustomField getCustomField(@NotNull String prototype, @NotNull String key, @NotNull IContextId context, @Nullable Object contextKey);

   /**
    * gets specific defined selection custom field object that has the
    * IListType
    *
    * @param prototype
    *           prototype type
    * @param key
    *           key
    * @param context
    *           context
    * @return CustomField
    * @throws IllegalArgumentException
    *            if field does not exist or is not defined
    * @deprecated use overloaded method with context key
    */
   @Deprecated
   @NotNull
   ICustomField getListCustomField(@NotNull String prototype, @NotNull String key, @NotNull IContextId context);

   /**
    * gets specific defined selection custom field object that has the
    * IListType
    *
    * @param prototype
    *           prototype type
    * @param key
    *           key
    * @param context
    *           context
    * @param contextKey
    *           optional additional context key
    * @return CustomField
    * @throws IllegalArgumentException
    *            if field does not exist or is not defined
    */
   @NotNull
   ICustomField getListCustomField(@NotNull String prototype, @NotNull String key, @NotNull IContextId context, @Nullable Object contextKey);
}
