package com.inet.adhoc.base.xml;

import java.awt.Insets;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.inet.adhoc.base.model.ChartVO;
import com.inet.adhoc.base.model.CrosstabProperties;
import com.inet.adhoc.base.model.CrosstabVO;
import com.inet.adhoc.base.model.DatabaseVO;
import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.DocumentVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.Link;
import com.inet.adhoc.base.model.MailingLabelVO;
import com.inet.adhoc.base.model.ReportVO;
import com.inet.adhoc.base.model.SumPageDataVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.model.filter.Expr;
import com.inet.adhoc.base.model.filter.ExprValue;
import com.inet.adhoc.base.model.filter.FilterVO;
import com.inet.adhoc.base.model.filter.Op;
import com.inet.adhoc.base.page.PageType;

/**
 * Writes and reads values as XML elements named by their simple class name. Reading looks the tag up
 * in a fixed registry, so no other class can be created from XML.
 */
public class XMLUtils
{
    private static final Map<String, Class<?>> CLASSES = new HashMap<>();
    private static final Map<Class<?>, String> NAMES   = new HashMap<>();

    static
    {
        for( Class<?> c : new Class<?>[] { XMLSerializableString.class, XMLSerializableBoolean.class, XMLSerializableInt.class,
                        XMLSerializableBytes.class, XMLSerializableProperties.class, VOList.class, PageType.class, ReportVO.class,
                        DatasourceVO.class, DatabaseVO.class, TableSourceVO.class, FieldVO.class, JoinListVO.class, JoinVO.class, Link.class,
                        GroupVO.class, GroupVO.SortOrder.class, GroupVO.TimePeriod.class, GroupVO.IntervalType.class, SumVO.class,
                        SumVO.Operation.class, SumPageDataVO.class, CrosstabVO.class, CrosstabProperties.class, ChartVO.class,
                        ChartVO.ChartType.class, MailingLabelVO.class, DocumentVO.class, FilterVO.class, Expr.class, ExprValue.class, Op.class,
                        String.class, Boolean.class, Integer.class, Long.class, Double.class, BigDecimal.class, java.util.Date.class, java.sql.Time.class,
                        java.sql.Timestamp.class, Insets.class, Properties.class } )
        {
            register( c.getSimpleName(), c );
        }
        register( "SqlDate", java.sql.Date.class );
        register( "List", ArrayList.class );
        register( "Map", LinkedHashMap.class );
        register( "Null", Void.class );
    }

    private static void register( String name, Class<?> c )
    {
        CLASSES.put( name, c );
        NAMES.put( c, name );
    }

    /**
     * Writes a value as one element: an XMLSerializable writes itself; a null, String, number, boolean,
     * enum, date, Insets, Properties, List or Map of such values is written by this class.
     * @param doc the document
     * @param value the value
     * @return the element
     */
    public static Element toElement( Document doc, Object value )
    {
        if( value instanceof XMLSerializable )
        {
            return ((XMLSerializable)value).getXMLElement( doc );
        }
        Element element = doc.createElement( tagOf( value ) );
        if( value instanceof Insets )
        {
            Insets in = (Insets)value;
            element.setAttribute( "top", String.valueOf( in.top ) );
            element.setAttribute( "left", String.valueOf( in.left ) );
            element.setAttribute( "bottom", String.valueOf( in.bottom ) );
            element.setAttribute( "right", String.valueOf( in.right ) );
        }
        else if( value instanceof Collection || value instanceof Map )
        {
            writeContent( doc, element, value );
        }
        else if( value != null )
        {
            element.setAttribute( "value", format( value ) );
        }
        return element;
    }

    private static String tagOf( Object value )
    {
        Class<?> c = value == null ? Void.class : value instanceof Enum ? ((Enum<?>)value).getDeclaringClass() : value.getClass();
        String name = NAMES.get( c );
        if( name == null )
        {
            name = value instanceof Map ? "Map" : value instanceof Collection ? "List" : value instanceof java.util.Date ? "Date" : null;
        }
        if( name == null )
        {
            throw new IllegalArgumentException( "Not serializable as XML: " + c.getName() );
        }
        return name;
    }

    /**
     * Reads an element written by toElement that must hold an XMLSerializable.
     * @param element the element
     * @return the object
     */
    public static XMLSerializable fromElement( Element element )
    {
        return (XMLSerializable)readValue( element );
    }

    /**
     * Reads an element written by toElement.
     * @param element the element
     * @return the value, can be null
     */
    public static Object readValue( Element element )
    {
        Class<?> c = CLASSES.get( element.getTagName() );
        if( c == null )
        {
            throw new IllegalArgumentException( "Unknown element: " + element.getTagName() );
        }
        if( c == Void.class )
        {
            return null;
        }
        if( XMLSerializable.class.isAssignableFrom( c ) )
        {
            XMLSerializable obj = (XMLSerializable)newInstance( c );
            obj.readXMLElement( element );
            return obj;
        }
        if( c == Insets.class )
        {
            return new Insets( intAttr( element, "top" ), intAttr( element, "left" ), intAttr( element, "bottom" ), intAttr( element, "right" ) );
        }
        if( Collection.class.isAssignableFrom( c ) || Map.class.isAssignableFrom( c ) )
        {
            return readContent( element, c );
        }
        return parse( c, element.getAttribute( "value" ) );
    }

    private static int intAttr( Element element, String name )
    {
        return Integer.parseInt( element.getAttribute( name ) );
    }

    /**
     * Writes the content of a container element: Properties as {@code <entry key value/>}, the elements of
     * a Collection one by one, a Map as key and value elements in turn, anything else as one element.
     * @param doc the document
     * @param parent the container element
     * @param value the value
     */
    public static void writeContent( Document doc, Element parent, Object value )
    {
        if( value instanceof Properties )
        {
            Properties props = (Properties)value;
            for( String key : props.stringPropertyNames() )
            {
                Element entry = doc.createElement( "entry" );
                entry.setAttribute( "key", key );
                entry.setAttribute( "value", props.getProperty( key ) );
                parent.appendChild( entry );
            }
        }
        else if( value instanceof Collection )
        {
            for( Object o : (Collection<?>)value )
            {
                parent.appendChild( toElement( doc, o ) );
            }
        }
        else if( value instanceof Map )
        {
            for( Map.Entry<?, ?> e : ((Map<?, ?>)value).entrySet() )
            {
                parent.appendChild( toElement( doc, e.getKey() ) );
                parent.appendChild( toElement( doc, e.getValue() ) );
            }
        }
        else
        {
            parent.appendChild( toElement( doc, value ) );
        }
    }

    /**
     * Reads the content of a container element written by writeContent.
     * @param parent the container element
     * @param type the expected type: Properties, a Collection, a Map or any other
     * @return the value
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static Object readContent( Element parent, Class<?> type )
    {
        List<Element> children = childElements( parent );
        if( Properties.class.isAssignableFrom( type ) )
        {
            Properties props = new Properties();
            for( Element e : children )
            {
                props.setProperty( e.getAttribute( "key" ), e.getAttribute( "value" ) );
            }
            return props;
        }
        if( Collection.class.isAssignableFrom( type ) )
        {
            Collection list = type.isInterface() ? new ArrayList<>() : (Collection)newInstance( type );
            for( Element e : children )
            {
                list.add( readValue( e ) );
            }
            return list;
        }
        if( Map.class.isAssignableFrom( type ) )
        {
            Map map = type.isInterface() ? new LinkedHashMap<>() : (Map)newInstance( type );
            for( int i = 0; i + 1 < children.size(); i += 2 )
            {
                map.put( readValue( children.get( i ) ), readValue( children.get( i + 1 ) ) );
            }
            return map;
        }
        return children.isEmpty() ? null : readValue( children.get( 0 ) );
    }

    /**
     * @param parent an element
     * @return its child elements
     */
    public static List<Element> childElements( Element parent )
    {
        List<Element> list = new ArrayList<>();
        for( Node n = parent.getFirstChild(); n != null; n = n.getNextSibling() )
        {
            if( n instanceof Element )
            {
                list.add( (Element)n );
            }
        }
        return list;
    }

    /**
     * @param type a declared type
     * @return true if values of this type are written as an attribute
     */
    public static boolean isScalar( Class<?> type )
    {
        return type.isPrimitive() || type.isEnum() || type == String.class || type == Boolean.class || type == Character.class
                        || type == BigDecimal.class || type == BigInteger.class
                        || (Number.class.isAssignableFrom( type ) && type.getName().startsWith( "java.lang." ) && type != Number.class);
    }

    /**
     * @param value a scalar or date
     * @return the text of the value
     */
    public static String format( Object value )
    {
        return value instanceof java.util.Date ? String.valueOf( ((java.util.Date)value).getTime() )
                        : value instanceof Enum ? ((Enum<?>)value).name() : value.toString();
    }

    /**
     * @param type a scalar type or a date type
     * @param text the text written by format
     * @return the value
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static Object parse( Class<?> type, String text )
    {
        try
        {
            if( type.isPrimitive() )
            {
                type = type == int.class ? Integer.class : type == boolean.class ? Boolean.class : type == long.class ? Long.class
                                : type == double.class ? Double.class : type == float.class ? Float.class : type == short.class ? Short.class
                                : type == byte.class ? Byte.class : Character.class;
            }
            if( type == String.class )
            {
                return text;
            }
            if( type == Character.class )
            {
                return text.charAt( 0 );
            }
            if( type.isEnum() )
            {
                return Enum.valueOf( (Class<Enum>)type, text );
            }
            if( java.util.Date.class.isAssignableFrom( type ) )
            {
                return type.getConstructor( long.class ).newInstance( Long.valueOf( text ) );
            }
            if( type.getName().startsWith( "java.lang." ) )
            {
                return type.getMethod( "valueOf", String.class ).invoke( null, text );
            }
            return type.getConstructor( String.class ).newInstance( text );
        }
        catch( ReflectiveOperationException ex )
        {
            throw new IllegalArgumentException( "Cannot read " + type.getSimpleName() + ": " + text, ex );
        }
    }

    private static Object newInstance( Class<?> c )
    {
        try
        {
            Constructor<?> cons = c.getDeclaredConstructor();
            cons.setAccessible( true );
            return cons.newInstance();
        }
        catch( ReflectiveOperationException ex )
        {
            throw new IllegalArgumentException( "Cannot create " + c.getName(), ex );
        }
    }
}
