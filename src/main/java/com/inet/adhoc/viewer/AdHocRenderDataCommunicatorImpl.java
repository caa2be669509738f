package com.inet.adhoc.viewer;

import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBytes;
import com.inet.adhoc.base.xml.XMLSerializableProperties;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.ResponseException;
import com.inet.viewer.PromptData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Sends Render and GetPage to a request handler and reads the answers.
 */
public class AdHocRenderDataCommunicatorImpl
{
    /** Keys of the Render and GetPage answers; a prompt is a Properties with name, type and default.&lt;i&gt;. */
    public static final String KEY_PAGE_COUNT = "pageCount", KEY_CHUNK_COUNT = "chunkCount", KEY_TITLE = "title", KEY_PAGE_LIMIT = "pageLimit",
                    KEY_PROMPTS = "prompts", KEY_DATA = "data";

    private final IRequestHandler handler;

    private final IRequestFactory factory;

    public AdHocRenderDataCommunicatorImpl( IRequestHandler handler, IRequestFactory factory )
    {
        this.handler = handler;
        this.factory = factory;
    }

    /**
     * Renders the handler's report.
     * @param props the export properties
     * @return the properties of the answer
     * @throws WrapException with the prompts when values are missing, or for an error answer
     */
    @SuppressWarnings( "unchecked" )
    public HashMap<String, XMLSerializable> render( Properties props ) throws WrapException
    {
        HashMap<String, XMLSerializable> answer = send( factory.render( props ) );
        XMLSerializable prompts = answer.get( KEY_PROMPTS );
        if( prompts instanceof VOList )
        {
            List<PromptData> list = new ArrayList<>();
            for( XMLSerializableProperties p : ( (VOList<XMLSerializableProperties>)prompts ).getVOList() )
            {
                Properties pp = p.getValue();
                Vector<Object> defaults = new Vector<>();
                for( int i = 0; pp.containsKey( "default." + i ); i++ )
                {
                    defaults.add( pp.getProperty( "default." + i ) );
                }
                list.add( new PromptData( pp.getProperty( "name" ), Integer.parseInt( pp.getProperty( "type", "11" ) ), defaults ) );
            }
            throw new WrapException( "prompt values required", list );
        }
        return answer;
    }

    /**
     * @param chunk the chunk number, from 1
     * @return its bytes, null past the last chunk
     */
    public byte[] getPage( int chunk ) throws WrapException
    {
        XMLSerializable data = send( factory.getPage( chunk ) ).get( KEY_DATA );
        return data instanceof XMLSerializableBytes ? ( (XMLSerializableBytes)data ).getValue() : null;
    }

    private HashMap<String, XMLSerializable> send( IRequest request ) throws WrapException
    {
        try
        {
            return handler.handleRequest( request, true ).getProperties();
        }
        catch( ResponseException e )
        {
            IResponse r = e.getResponse();
            throw new WrapException( r instanceof ErrorResponse ? ( (ErrorResponse)r ).getMessage( handler.getUserLocale() ) : e.getMessage(), null );
        }
    }
}
