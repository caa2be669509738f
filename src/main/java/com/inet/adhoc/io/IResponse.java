package com.inet.adhoc.io;

import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The answer to a request.
 */
public interface IResponse
{
    /** Property keys of the answers. */
    String KEY_PAGE_DATA = "pageData", KEY_USER_CHOICES = "userChoices", KEY_DATA_VIEW = "KEY_DATA_VIEW", KEY_READY_REPORT = "KEY_READY_REPORT",
                    KEY_VL_RESULT = "VL_RESULT";

    /**
     * @param doc the document
     * @param locale the locale of texts
     * @return the answer as XML
     */
    Element getXMLElement( Document doc, Locale locale );

    /**
     * @return the properties of the answer, never null
     */
    HashMap<String, XMLSerializable> getProperties();
}
