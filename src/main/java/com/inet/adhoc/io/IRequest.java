package com.inet.adhoc.io;

import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.HashMap;

/**
 * A request of the ad hoc protocol: a command and its properties.
 */
public interface IRequest
{
    /** Property keys of the requests. */
    String KEY_PAGE_TYPE = "pageType", KEY_USER_CHOICES = "userChoices", KEY_NAME = "name", KEY_DATA = "data",
                    KEY_EXPORT_PROPERTIES = "exportProperties", KEY_CHUNK = "chunk", KEY_VL_CMD = "VL_CMD", KEY_VL_ARG = "VL_ARG";

    /**
     * The commands of the protocol.
     */
    enum Command
    {
        GetPageData, SetUserChoices, Render, GetPage, VLRequest, SaveReport, Upload
    }

    /**
     * @return the command
     */
    Command getCommand();

    /**
     * @return the properties, never null
     */
    HashMap<String, XMLSerializable> getProperties();

    /**
     * @return true if the request comes from a remote designer (needs the plus version)
     */
    boolean isRemoteDesignerRequest();
}
