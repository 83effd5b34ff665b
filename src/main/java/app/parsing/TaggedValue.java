package app.parsing;

import app.metadata.MetadataValue;

/**
 * An immutable type used to hold metadata tuples comprised of a tag name and a value.
 *
 */
public class TaggedValue
{
    /**
     * A tag name.
     */
    public final String name;

    /**
     * A type and value.
     */
    public final MetadataValue value;

    /**
     * Constructs a metadata tuple with the given tag name and value.
     *
     * @param name  A tag name.
     * @param value A type and value.
     */
    public TaggedValue(String name, MetadataValue value)
    {
        // Neither field is null-checked. A null name or value prints as "null" in toString().
        this.name = name;
        this.value = value;
    }

    /**
     * @return the tag name of this tuple.
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the underlying value of this tuple.
     */
    public MetadataValue getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return name + ": " + value;
    }
}
