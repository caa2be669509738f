/*
 * Serves the requests of one ad hoc session against its ReportVO model. handleRequest is
 * synchronized, so a session's requests run one at a time; it takes the current cache handle,
 * waits for the layout index, then dispatches on the command. Page data and changes of choices
 * read the layouts, the user store and the upload cache through the handle; field and table
 * lookups open a connection to the model's host data source through connect. Render and GetPage go
 * to the wrapper, and other failures come back as ResponseException answers built by error.
 */
package com.inet.adhoc.server.io;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.model.CrosstabVO;
import com.inet.adhoc.base.model.DatabaseVO;
import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.PasswordData;
import com.inet.adhoc.base.model.ReportVO;
import com.inet.adhoc.base.model.SumPageDataVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.model.filter.Expr;
import com.inet.adhoc.base.model.filter.FilterVO;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableBytes;
import com.inet.adhoc.base.xml.XMLSerializableProperties;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.cache.CacheManager;
import com.inet.adhoc.server.cache.CacheManager.CacheHandle;
import com.inet.adhoc.server.cache.intf.IStore;
import com.inet.adhoc.server.cache.intf.UploadCache;
import com.inet.adhoc.server.visualdb.DatabaseReader;
import com.inet.adhoc.server.visualdb.VLCommandClient;
import com.inet.report.DataSourceManager;
import com.inet.report.PropertiesChecker;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Handles the requests of one session on its model, a ReportVO.
 */
public class RequestHandlerImpl implements IRequestHandler
{
    /**
     * Gets the same cache handle through setCacheHandle and answers Render and GetPage.
     */
    private final RequestHandlerWrapper wrapper;

    private final Locale                locale;

    private final ISessionData          sessionData;

    /**
     * Volatile because setCacheHandle can swap it outside the synchronized handleRequest; null
     * means the service is off, and every request is refused.
     */
    private volatile CacheHandle        handle;

    /**
     * Null unless set; the export properties of Render then pass without a check.
     */
    private PropertiesChecker           propertiesChecker;

    /**
     * Replaced as a whole when a new Datasource entry is chosen; other pages change it in place.
     */
    private ReportVO                    model = new ReportVO();

    /**
     * @param wrapper runs Render and GetPage
     * @param handle the cache handle, null while the service is off
     * @param locale the locale of the user
     * @param sessionData the session
     */
    public RequestHandlerImpl( RequestHandlerWrapper wrapper, CacheHandle handle, Locale locale, ISessionData sessionData )
    {
        this.wrapper = wrapper;
        this.handle = handle;
        this.locale = locale;
        this.sessionData = sessionData;
    }

    /**
     * @return the model of the session: user choices per page, chosen data source entry, modes
     */
    public ReportVO getModel()
    {
        // Returns the live object, which setUserChoices replaces when a new Datasource entry is
        // chosen.
        return model;
    }

    public void setCacheHandle( CacheHandle handle )
    {
        this.handle = handle;
        // Keeps the wrapper on the same handle, so Render and GetPage see the same cache state as
        // this handler.
        wrapper.setCacheHandle( handle );
    }

    /**
     * @param checker applied to the export properties of Render, can be null
     */
    public void setPropertiesChecker( PropertiesChecker checker )
    {
        propertiesChecker = checker;
    }

    @Override
    public Locale getUserLocale()
    {
        return locale;
    }

    @Override
    public synchronized IResponse handleRequest( IRequest request, boolean preview ) throws ResponseException
    {
        // Read once into a local, so one request uses a single handle even if setCacheHandle swaps
        // it meanwhile.
        CacheHandle h = handle;
        if( h == null )
        {
            throw error( request, ErrorCodes.adhocInactive, null );
        }
        // Waits until the current read of the layout index has ended before the request uses the
        // layouts.
        h.waitForStartup();
        Response response = new Response( request );
        try
        {
            switch( request.getCommand() )
            {
                case GetPageData:
                    // PageType.valueOf throws IllegalArgumentException for an unknown name, and
                    // the generic catch below turns that into an error answer.
                    PageType page = PageType.valueOf( string( request, IRequest.KEY_PAGE_TYPE ) );
                    response.put( IResponse.KEY_PAGE_DATA, getPageData( request, h, page ) );
                    // The Datasource page answers with the chosen entry, which the model keeps
                    // apart from the per-page choices.
                    response.put( IResponse.KEY_USER_CHOICES, page == PageType.Datasource ? model.getDatasource() : model.getUserChoices( page ) );
                    response.put( IResponse.KEY_DATA_VIEW, new XMLSerializableBoolean( model.isDataView() ) );
                    response.put( IResponse.KEY_READY_REPORT, new XMLSerializableBoolean( model.isReadyReport() ) );
                    break;
                case SetUserChoices:
                    setUserChoices( request, h, PageType.valueOf( string( request, IRequest.KEY_PAGE_TYPE ) ),
                                    (VO)request.getProperties().get( IRequest.KEY_USER_CHOICES ) );
                    break;
                case Render:
                    XMLSerializable props = request.getProperties().get( IRequest.KEY_EXPORT_PROPERTIES );
                    // The checker sees the export properties only when they arrive as
                    // XMLSerializableProperties; an exception from it ends the request as an error
                    // answer before rendering.
                    if( propertiesChecker != null && props instanceof XMLSerializableProperties )
                    {
                        propertiesChecker.checkProperties( ((XMLSerializableProperties)props).getValue() );
                    }
                    // Render and GetPage return the wrapper's answer directly, so the response
                    // built above is not used.
                    return wrapper.handleRenderRequest( request );
                case GetPage:
                    return wrapper.handleRenderRequest( request );
                case VLRequest:
                    response.put( IResponse.KEY_VL_RESULT, vlRequest( request ) );
                    break;
                case SaveReport:
                    String name = string( request, IRequest.KEY_NAME );
                    IStore store = h.getUserStore();
                    if( store == null )
                    {
                        throw error( request, ErrorCodes.savingDisabled, null );
                    }
                    // Refuses to save a model whose Datasource page choice names no host data
                    // source.
                    if( getDatasourceName() == null )
                    {
                        throw error( request, ErrorCodes.noDatasource, null );
                    }
                    // Serializes the whole model, with the choices of every page, so
                    // setUserChoices can load it back as a SAVED_REPORT entry.
                    store.save( name, CacheManager.toBytes( model ) );
                    break;
                case Upload:
                    upload( request, h );
                    break;
                default:
                    // Any other command is answered with unknownCommand and the command as detail.
                    throw error( request, ErrorCodes.unknownCommand, request.getCommand() );
            }
        }
        catch( ResponseException ex )
        {
            // Errors already built as answers pass through unchanged; without this catch the one
            // below would wrap them a second time.
            throw ex;
        }
        catch( Exception ex )
        {
            // Any other exception, such as an SQL or IO failure, becomes an error answer that
            // carries the exception.
            throw new ResponseException( new ErrorResponse( request, ex ) );
        }
        return response;
    }

    private VO getPageData( IRequest request, CacheHandle h, PageType page ) throws Exception
    {
        switch( page )
        {
            case Datasource:
                // The list is built in this order: host data sources, data views, ready reports,
                // the user's saved reports, then this session's uploads; the driver field of each
                // entry tells its kind.
                List<DatasourceVO> list = new ArrayList<>();
                for( String name : DataSourceManager.getNames() )
                {
                    list.add( new DatasourceVO( name, DataSourceManager.getDriver( name ) ) );
                }
                Map<String, ReportVO> layouts = h.getLayouts();
                for( Map.Entry<String, ReportVO> e : layouts.entrySet() )
                {
                    // Data views are listed only while data views are enabled; ready reports below
                    // are listed either way.
                    if( e.getValue().isDataView() && h.isDataViewsEnabled() )
                    {
                        list.add( new DatasourceVO( e.getKey(), DatasourceVO.DATA_VIEW ) );
                    }
                }
                for( Map.Entry<String, ReportVO> e : layouts.entrySet() )
                {
                    if( !e.getValue().isDataView() )
                    {
                        list.add( new DatasourceVO( e.getKey(), DatasourceVO.READY_REPORT ) );
                    }
                }
                // A null user store (no factory or no user) leaves saved reports out of the list.
                IStore store = h.getUserStore();
                for( String name : store != null ? store.getNames() : new ArrayList<String>() )
                {
                    list.add( new DatasourceVO( name, DatasourceVO.SAVED_REPORT ) );
                }
                UploadCache uploads = h.getUploadCache();
                // Uploads are looked up by the session id, so each session sees only its own.
                for( String name : uploads != null ? uploads.getNames( sessionData.getId() ) : new ArrayList<String>() )
                {
                    list.add( new DatasourceVO( name, DatasourceVO.UPLOADED_REPORT ) );
                }
                return new VOList<>( list );
            case VisualLinking:
                // Lists the table sources of the model's data source; connect fails with
                // noDatasource when none is chosen.
                try( Connection con = connect( request ) )
                {
                    // The check ignores case; a product name such as Oracle Database gives true.
                    boolean oracle = con.getMetaData().getDatabaseProductName().toLowerCase().contains( "oracle" );
                    return new DatabaseVO( getDatasourceName(), DatabaseReader.getTableSources( con ), oracle );
                }
            case Summary:
                return new SumPageDataVO( getFields( request ) );
            default:
                // Every other page gets the plain list of fields of the linked table sources.
                return new VOList<>( getFields( request ) );
        }
    }

    /**
     * @return the fields of the linked table sources, empty if there are none
     */
    private List<FieldVO> getFields( IRequest request ) throws Exception
    {
        List<FieldVO> fields = new ArrayList<>();
        VO joins = model.getUserChoices( PageType.VisualLinking );
        // With no VisualLinking choice, or one without table sources, no connection is opened and
        // the list stays empty.
        if( joins instanceof JoinListVO && !((JoinListVO)joins).getTableSourceList().isEmpty() )
        {
            try( Connection con = connect( request ) )
            {
                // One connection serves all table sources, and fields are appended in table source
                // order.
                for( TableSourceVO ts : ((JoinListVO)joins).getTableSourceList() )
                {
                    fields.addAll( DatabaseReader.getFields( con, ts ) );
                }
            }
        }
        return fields;
    }

    /**
     * Stores the choices of a page. A Datasource entry other than the current one starts a new model:
     * a data source of the host, or the stored report definition the entry names, with its modes.
     */
    private void setUserChoices( IRequest request, CacheHandle h, PageType page, VO choices ) throws Exception
    {
        if( page != PageType.Datasource )
        {
            model.setUserChoices( page, choices );
            if( page == PageType.VisualLinking )
            {
                // After the links change, choices on other pages can name fields of removed table
                // sources, so those are pruned here.
                dropUnlinkedFields();
            }
            return;
        }
        DatasourceVO entry = (DatasourceVO)choices;
        // Choosing the current entry again keeps the model; a null entry never matches and starts
        // an empty model with no data source.
        if( entry != null && entry.equals( model.getDatasource() ) )
        {
            return;
        }
        ReportVO next = new ReportVO();
        // kind is the entry's driver, which for stored definitions holds one of the DatasourceVO
        // markers instead of a host driver.
        String kind = entry != null ? entry.getDriver() : null, name = entry != null ? entry.getName() : null;
        if( DatasourceVO.DATA_VIEW.equals( kind ) || DatasourceVO.READY_REPORT.equals( kind ) )
        {
            boolean dataView = DatasourceVO.DATA_VIEW.equals( kind );
            ReportVO layout = h.getLayouts().get( name );
            // Rejects a name missing from the index, a data view asked for as a ready report or
            // the reverse, and a data view while data views are off; each case answers
            // reportNotFound.
            if( layout == null || layout.isDataView() != dataView || (dataView && !h.isDataViewsEnabled()) )
            {
                throw error( request, ErrorCodes.reportNotFound, name );
            }
            // Works on a copy, so changes made in this session stay out of the shared index map;
            // the two flags then record which kind it was loaded as.
            next = layout.copy();
            next.setDataView( dataView );
            next.setReadyReport( !dataView );
        }
        else if( DatasourceVO.SAVED_REPORT.equals( kind ) )
        {
            IStore store = h.getUserStore();
            // Checks the name against the store's list before loading, so an unknown name answers
            // reportNotFound rather than an IO error.
            if( store == null || !store.getNames().contains( name ) )
            {
                throw error( request, ErrorCodes.reportNotFound, name );
            }
            next = CacheManager.toReport( store.load( name ) );
        }
        else if( DatasourceVO.UPLOADED_REPORT.equals( kind ) )
        {
            UploadCache uploads = h.getUploadCache();
            // Reads only from this session's own uploads.
            byte[] data = uploads != null ? uploads.get( sessionData.getId(), name ) : null;
            if( data == null )
            {
                throw error( request, ErrorCodes.reportNotFound, name );
            }
            // The bytes were checked as a report definition on upload and are parsed again here
            // into a new model.
            next = CacheManager.toReport( data );
        }
        else if( entry != null )
        {
            // A host entry must name a data source the host knows; a removed data source, for
            // example, gives datasourceNotFound.
            if( DataSourceManager.getDriver( name ) == null )
            {
                throw error( request, ErrorCodes.datasourceNotFound, name );
            }
            // Within this method only this branch sets the Datasource page choice, which
            // getDatasourceName and connect read.
            next.setUserChoices( PageType.Datasource, entry );
        }
        // Every new model keeps the chosen entry, so choosing it again returns early above.
        next.setDatasource( entry );
        // Custom data carries over from the old model; the rest of the old model is dropped.
        next.getCustomData().putAll( model.getCustomData() );
        // The model is swapped only after every check has passed, so a failing entry leaves the
        // previous model in place.
        model = next;
    }

    /**
     * Drops the groups, sums, filters and crosstab entries on fields of table sources that are no longer
     * linked: the report's SQL would name them.
     */
    @SuppressWarnings( "unchecked" )
    private void dropUnlinkedFields()
    {
        JoinListVO jl = (JoinListVO)model.getUserChoices( PageType.VisualLinking );
        // Without a link choice no alias is kept, so only null fields survive the pruning.
        List<String> aliases = jl == null ? new ArrayList<>() : jl.getTableSourceList().stream().map( TableSourceVO::getAlias ).collect( Collectors.toList() );
        // A null field counts as kept, so a sum with no second field is judged on its first field
        // alone.
        Predicate<FieldVO> kept = f -> f == null || aliases.contains( f.getTableSourceName() );
        Predicate<SumVO> sumKept = x -> kept.test( x.getFirstField() ) && kept.test( x.getSecondField() );
        VOList<GroupVO> groups = (VOList<GroupVO>)model.getUserChoices( PageType.Groups );
        if( groups != null && groups.getVOList() != null )
        {
            // Example: with aliases [A], groups on A.x and B.y become a list with only A.x.
            model.setUserChoices( PageType.Groups, new VOList<>( groups.getVOList().stream().filter( g -> kept.test( g.getField() ) ).collect( Collectors.toList() ) ) );
        }
        VOList<SumVO> sums = (VOList<SumVO>)model.getUserChoices( PageType.Summary );
        if( sums != null && sums.getVOList() != null )
        {
            model.setUserChoices( PageType.Summary, new VOList<>( sums.getVOList().stream().filter( sumKept ).collect( Collectors.toList() ) ) );
        }
        FilterVO filter = (FilterVO)model.getUserChoices( PageType.Filter );
        if( filter != null )
        {
            FilterVO rest = new FilterVO();
            // The kept expressions of all groups are passed one by one to add of a new FilterVO;
            // expressions on dropped fields are left out.
            for( VOList<Expr> group : filter.getFilter().getVOList() )
            {
                group.getVOList().stream().filter( x -> kept.test( x.getField() ) ).forEach( rest::add );
            }
            model.setUserChoices( PageType.Filter, rest );
        }
        CrosstabVO crosstab = (CrosstabVO)model.getUserChoices( PageType.Crosstab );
        if( crosstab != null )
        {
            // Works on a copy and sets it back, so the old crosstab choice object is not changed
            // in place.
            crosstab = crosstab.copy();
            crosstab.getColumns().removeIf( g -> !kept.test( g.getField() ) );
            crosstab.getRows().removeIf( g -> !kept.test( g.getField() ) );
            // A sum is removed if either of its fields is on a dropped table source.
            crosstab.getSums().removeIf( sumKept.negate() );
            model.setUserChoices( PageType.Crosstab, crosstab );
        }
    }

    private VOList<?> vlRequest( IRequest request ) throws Exception
    {
        VLCommandClient.Command command;
        try
        {
            command = VLCommandClient.Command.valueOf( string( request, IRequest.KEY_VL_CMD ) );
        }
        catch( IllegalArgumentException ex )
        {
            // An unknown command name makes valueOf throw; it is answered as unknownCommand with
            // the given name rather than as a generic error.
            throw error( request, ErrorCodes.unknownCommand, string( request, IRequest.KEY_VL_CMD ) );
        }
        XMLSerializable arg = request.getProperties().get( IRequest.KEY_VL_ARG );
        // getFields needs a TableSourceVO argument; any other command ignores the argument and
        // lists the table sources.
        if( command == VLCommandClient.Command.getFields && !(arg instanceof TableSourceVO) )
        {
            throw error( request, ErrorCodes.invalidRequest, IRequest.KEY_VL_ARG );
        }
        // The connection is closed after the lookup, whichever command ran.
        try( Connection con = connect( request ) )
        {
            return command == VLCommandClient.Command.getFields ? new VOList<>( DatabaseReader.getFields( con, (TableSourceVO)arg ) )
                            : new VOList<>( DatabaseReader.getTableSources( con ) );
        }
    }

    private void upload( IRequest request, CacheHandle h ) throws Exception
    {
        String name = string( request, IRequest.KEY_NAME );
        XMLSerializable data = request.getProperties().get( IRequest.KEY_DATA );
        UploadCache uploads = h.getUploadCache();
        // Checks run in this order: uploads enabled, data present, data parses as a report
        // definition, then size; the bytes are stored only after all of them pass.
        if( uploads == null )
        {
            throw error( request, ErrorCodes.uploadDisabled, null );
        }
        if( !(data instanceof XMLSerializableBytes) || ((XMLSerializableBytes)data).getValue() == null )
        {
            throw error( request, ErrorCodes.invalidRequest, IRequest.KEY_DATA );
        }
        byte[] bytes = ((XMLSerializableBytes)data).getValue();
        try
        {
            // Parsed only to validate; the result is dropped and the raw bytes are kept.
            CacheManager.toReport( bytes );
        }
        catch( Exception ex )
        {
            throw error( request, ErrorCodes.invalidRequest, ex.getMessage() );
        }
        // put refuses content above the limit, and an upload under a name already used replaces
        // the earlier one in this session; the default limit of 102400 bytes shows as (100 KB)
        // through integer division.
        if( !uploads.put( sessionData.getId(), name, bytes ) )
        {
            throw error( request, ErrorCodes.uploadTooLarge, "(" + uploads.getMaxSize() / 1024 + " KB)" );
        }
    }

    /**
     * @return the name of the host's data source the model uses, or null
     */
    public String getDatasourceName()
    {
        VO ds = model.getUserChoices( PageType.Datasource );
        // Null for any other choice type, and when there is no choice.
        return ds instanceof DatasourceVO ? ((DatasourceVO)ds).getName() : null;
    }

    /**
     * Opens a connection to the model's data source, with the user and password of the session's
     * PasswordData if it has them.
     * @param request the request for the error answer
     * @return the connection
     */
    public Connection connect( IRequest request ) throws ResponseException, SQLException
    {
        String name = getDatasourceName();
        if( name == null )
        {
            throw error( request, ErrorCodes.noDatasource, null );
        }
        // Checked before connecting, so a missing data source answers datasourceNotFound with its
        // name.
        if( DataSourceManager.getDriver( name ) == null )
        {
            throw error( request, ErrorCodes.datasourceNotFound, name );
        }
        PasswordData pd = sessionData.getPasswordData();
        // Without PasswordData, user and password are passed as null.
        return DataSourceManager.getConnection( name, pd != null ? pd.getUser( name ) : null, pd != null ? pd.getPassword( name ) : null );
    }

    private static String string( IRequest request, String key ) throws ResponseException
    {
        XMLSerializable value = request.getProperties().get( key );
        // A missing key, a value that is not a string, or a null string each give invalidRequest
        // naming the key.
        if( !(value instanceof XMLSerializableString) || ((XMLSerializableString)value).getValue() == null )
        {
            throw error( request, ErrorCodes.invalidRequest, key );
        }
        return ((XMLSerializableString)value).getValue();
    }

    private static ResponseException error( IRequest request, ErrorCodes code, Object detail )
    {
        // Builds the exception but does not throw it, so callers write throw error(...).
        return new ResponseException( new ErrorResponse( request, detail, code, null ) );
    }
}
