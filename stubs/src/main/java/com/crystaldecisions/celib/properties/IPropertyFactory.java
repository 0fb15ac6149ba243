// Stand-in for the platform's class of that name, written from this program's calls.
package com.crystaldecisions.celib.properties;

/**
 * Makes the properties and nested bags of a property bag.
 */
public interface IPropertyFactory {
    Property makeProperty(Integer id, Object value, int flags, PropertyBag container);

    Property makeProperty(Integer id, Object value, int flags, int type, PropertyBag container);

    PropertyBag makePropertyBag();
}
