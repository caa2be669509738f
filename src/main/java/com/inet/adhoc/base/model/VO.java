/*
 * Compares, hashes, writes and reads value objects by reflection over their instance fields.
 * FIELDS caches one field list per class, and getXMLElement, readXMLElement, equals and hashCode
 * all walk that list in the same order. Writing goes through XMLUtils: fields of a scalar declared
 * type become attributes via format, and all others become child elements filled by writeContent.
 * Reading reverses this with parse and readContent. deepCopy writes this object and reads it back
 * with XMLUtils.readValue, which rejects any tag missing from the XMLUtils registry.
 */
package com.inet.adhoc.base.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLUtils;

/**
 * Base of all value objects. Writes, reads, compares and hashes all non-static, non-transient fields of
 * the subclasses by reflection. XML: an element named by the simple class name; fields of a scalar type
 * are attributes, other fields are child elements named by the field, holding the value elements.
 * A subclass needs a no-arg constructor (may be private).
 */
public abstract class VO implements XMLSerializable
{
    private static final long serialVersionUID = 1L;

    /**
     * ClassValue computes each class's list once and then reuses it, so reflection runs only on
     * first use.
     */
    private static final ClassValue<List<Field>> FIELDS = new ClassValue<List<Field>>()
    {
        @Override
        protected List<Field> computeValue( Class<?> type )
        {
            // Copies the superclass list rather than adding to it, because that list is cached and
            // shared; superclass fields come first. For XMLSerializableInt the list is the empty
            // VO list plus value.
            List<Field> fields = type == VO.class ? new ArrayList<>() : new ArrayList<>( get( type.getSuperclass() ) );
            for( Field f : type.getDeclaredFields() )
            {
                // This drops serialVersionUID and any transient field from XML, equality and hash.
                if( (f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 )
                {
                    // Needed because subclass fields are private and are both read and set here.
                    f.setAccessible( true );
                    fields.add( f );
                }
            }
            return fields;
        }
    };

    private Object get( Field f )
    {
        try
        {
            return f.get( this );
        }
        catch( IllegalAccessException ex )
        {
            throw new IllegalStateException( ex );
        }
    }

    @Override
    public Element getXMLElement( Document doc )
    {
        Element element = doc.createElement( getClass().getSimpleName() );
        for( Field f : FIELDS.get( getClass() ) )
        {
            Object value = get( f );
            // A null field writes nothing, so on reading it keeps whatever the no-arg constructor
            // set.
            if( value == null )
            {
                continue;
            }
            // The choice follows the declared type, not the runtime value: an Object field holding
            // a Date becomes a child element tagged Date, which keeps its type on reading.
            if( XMLUtils.isScalar( f.getType() ) )
            {
                element.setAttribute( f.getName(), XMLUtils.format( value ) );
            }
            else
            {
                Element child = doc.createElement( f.getName() );
                XMLUtils.writeContent( doc, child, value );
                element.appendChild( child );
            }
        }
        return element;
    }

    /**
     * Sets the fields found in the element; fields not found keep the value of the constructor.
     */
    @Override
    public void readXMLElement( Element element )
    {
        // Child elements are collected once and searched for each non-scalar field.
        List<Element> children = XMLUtils.childElements( element );
        try
        {
            for( Field f : FIELDS.get( getClass() ) )
            {
                if( XMLUtils.isScalar( f.getType() ) )
                {
                    if( element.hasAttribute( f.getName() ) )
                    {
                        f.set( this, XMLUtils.parse( f.getType(), element.getAttribute( f.getName() ) ) );
                    }
                    continue;
                }
                // Only the first child whose tag equals the field name is read; later duplicates
                // are ignored.
                for( Element child : children )
                {
                    if( child.getTagName().equals( f.getName() ) )
                    {
                        f.set( this, XMLUtils.readContent( child, f.getType() ) );
                        break;
                    }
                }
            }
        }
        catch( IllegalAccessException ex )
        {
            throw new IllegalStateException( ex );
        }
    }

    /**
     * @return a deep copy made through XML
     */
    protected VO deepCopy()
    {
        return (VO)XMLUtils.readValue( getXMLElement( AHBaseUtils.createBlankDocument() ) );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
        {
            return true;
        }
        // Exact class match, so instances of different subclasses are never equal even with equal
        // fields.
        if( obj == null || obj.getClass() != getClass() )
        {
            return false;
        }
        for( Field f : FIELDS.get( getClass() ) )
        {
            // deepEquals compares arrays by content, for example the byte array of
            // XMLSerializableBytes.
            if( !Objects.deepEquals( get( f ), ((VO)obj).get( f ) ) )
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        List<Object> values = new ArrayList<>();
        for( Field f : FIELDS.get( getClass() ) )
        {
            values.add( get( f ) );
        }
        // deepHashCode hashes arrays by content, keeping it consistent with equals.
        return Arrays.deepHashCode( values.toArray() );
    }
}
