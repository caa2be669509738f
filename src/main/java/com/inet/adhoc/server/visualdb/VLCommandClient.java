package com.inet.adhoc.server.visualdb;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.ResponseException;

import java.util.ArrayList;
import java.util.List;

/**
 * The client side of the VLRequest commands: asks the handler for the table sources of the chosen data
 * source and the fields of a table source.
 */
public class VLCommandClient
{
    /**
     * The VL commands; the name is sent as VL_CMD.
     */
    public enum Command
    {
        /** The table sources of the chosen data source. */
        getTableSources,
        /** The fields of the table source given as VL_ARG. */
        getFields;

        /**
         * @return true if a preview may not send the command
         */
        public boolean hasPreviewRestriction()
        {
            return false;
        }
    }

    private final IRequestHandler handler;

    private final IRequestFactory factory;

    public VLCommandClient( IRequestHandler handler, IRequestFactory factory )
    {
        this.handler = handler;
        this.factory = factory;
    }

    public List<TableSourceVO> getTableSources() throws ResponseException
    {
        return send( Command.getTableSources, null );
    }

    public List<FieldVO> getFields( TableSourceVO tableSource ) throws ResponseException
    {
        return send( Command.getFields, tableSource );
    }

    @SuppressWarnings( "unchecked" )
    private <T extends VO> List<T> send( Command command, XMLSerializable arg ) throws ResponseException
    {
        IResponse response = handler.handleRequest( factory.vlRequest( command.name(), arg ), false );
        VOList<T> result = (VOList<T>)response.getProperties().get( IResponse.KEY_VL_RESULT );
        return result != null && result.getVOList() != null ? result.getVOList() : new ArrayList<>();
    }
}
