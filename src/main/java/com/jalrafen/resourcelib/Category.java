/*
 * Describes a category whose ordering, equality and hash use only its name, so two instances with
 * the same name act as one map key; label, group and sortOrder ride along, and type is not set by
 * the constructor.
 */
package com.jalrafen.resourcelib;

public class Category implements Comparable
{
    public final String name;
    public final String label;
    public final String group;
    public final String sortOrder;
    public String type;

    public Category(String name, String label, String sortOrder, String group)
    {
        super();
        this.name=name;
        this.label = label;
        this.group = group;
        this.sortOrder = sortOrder;
    }

    @Override
    final public int compareTo(Object obj)
    {
        // A non-Category argument throws ClassCastException.
        final Category r = (Category) obj;
        return name.compareTo(r.name);
    }

    @Override
    final public boolean equals(Object object)
    {
        if (object instanceof Category)
        {
            String otherName  = ((Category)object).name;
            return name.equals(otherName);
        }
        else
        {
            return false;
        }
    }

    @Override
    final public int hashCode() { return name.hashCode(); }
}
