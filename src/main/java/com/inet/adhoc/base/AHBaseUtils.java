package com.inet.adhoc.base;

import java.util.Comparator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;

import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.report.BaseUtils;

/**
 * XML and sorting helpers shared by server and wizard.
 */
public class AHBaseUtils
{
    /**
     * @return a factory that is not namespace aware and reads no external entities or DTDs
     */
    public static DocumentBuilderFactory getDocumentBuilderFactory()
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware( false );
        factory.setExpandEntityReferences( false );
        factory.setXIncludeAware( false );
        try
        {
            factory.setFeature( XMLConstants.FEATURE_SECURE_PROCESSING, true );
            factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        }
        catch( ParserConfigurationException ex )
        {
            throw new IllegalStateException( ex );
        }
        return factory;
    }

    /**
     * @return a new empty document
     */
    public static Document createBlankDocument()
    {
        try
        {
            return getDocumentBuilderFactory().newDocumentBuilder().newDocument();
        }
        catch( ParserConfigurationException ex )
        {
            throw new IllegalStateException( ex );
        }
    }

    /**
     * Writes the document as UTF-8 XML.
     * @param doc the document
     * @param result where to write
     */
    public static void transform( Document doc, Result result )
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty( "encoding", "UTF-8" );
            transformer.transform( new DOMSource( doc ), result );
        }
        catch( TransformerException ex )
        {
            throw new IllegalStateException( ex );
        }
    }

    /**
     * @param th the exception to log
     */
    public static void logException( Throwable th )
    {
        BaseUtils.error( th );
    }

    /**
     * Sorts by the two grouping levels of the linking page (Oracle: schema, catalog; others: catalog,
     * schema), then type, then alias; names ignore case.
     * @param list the table sources
     * @param oracle true for an Oracle database
     */
    public static void sortTables( List<TableSourceVO> list, boolean oracle )
    {
        Comparator<TableSourceVO> level1 = ( a, b ) -> oracle ? compareStrings( a.getSchema(), b.getSchema(), true ) : compareStrings( a.getCatalog(), b.getCatalog(), true );
        Comparator<TableSourceVO> level2 = ( a, b ) -> oracle ? compareStrings( a.getCatalog(), b.getCatalog(), true ) : compareStrings( a.getSchema(), b.getSchema(), true );
        list.sort( level1.thenComparing( level2 ).thenComparingInt( TableSourceVO::getType )
                        .thenComparing( ( a, b ) -> compareStrings( a.getAlias(), b.getAlias(), true ) ) );
    }

    /**
     * @param a a string or null
     * @param b a string or null
     * @param ignoreCase true to ignore case
     * @return the order; null comes first
     */
    public static int compareStrings( String a, String b, boolean ignoreCase )
    {
        if( a == null || b == null )
        {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return ignoreCase ? a.compareToIgnoreCase( b ) : a.compareTo( b );
    }
}
