/*
 * Builds the ad hoc report wizard as an Echo2 pane: a column of page buttons, a body with the
 * current page or the preview, and the Back, Next and Preview buttons. go sends the choices of the
 * page being left, then asks the handler for the target page's data, skipping the visual linking
 * page when the answer reports data view or ready report mode. The preview sets a render state in
 * the HTTP session shared with AdHocPreviewService, loads a png snapshot into an iframe and polls
 * through a task queue. checkRenderState then opens the prompt dialog, renders again once prompts
 * are set, or reads the page count. Error answers of the handler are shown in message dialogs.
 */
package com.inet.remote.gui.modules.adhoc;

import com.inet.adhoc.base.model.DocumentVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.RequestFactory;
import com.inet.adhoc.io.ResponseException;
import com.inet.remote.gui.EchoSessionUtils;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.adhoc.AdHocPreviewService.RenderState;
import com.inet.remote.gui.modules.adhoc.page.AbstractPage;
import com.inet.remote.gui.modules.adhoc.page.ChartPage;
import com.inet.remote.gui.modules.adhoc.page.CrosstabPage;
import com.inet.remote.gui.modules.adhoc.page.DatasourcePage;
import com.inet.remote.gui.modules.adhoc.page.DocumentPage;
import com.inet.remote.gui.modules.adhoc.page.ExportDialog;
import com.inet.remote.gui.modules.adhoc.page.FilterPage;
import com.inet.remote.gui.modules.adhoc.page.GroupsPage;
import com.inet.remote.gui.modules.adhoc.page.MailingLabelPage;
import com.inet.remote.gui.modules.adhoc.page.SummaryPage;
import com.inet.remote.gui.modules.adhoc.page.VisualLinkingPage;
import com.inet.remote.gui.style.AdHocStyles;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpSession;

import echopointng.DirectHtml;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Font;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.TaskQueueHandle;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webrender.Service;
import nextapp.echo2.webrender.ServiceRegistry;
import nextapp.echo2.webrender.WebRenderServlet;

/**
 * The ad hoc wizard: the page list, the current page or the preview, and the Back, Next and Preview
 * buttons. Leaving a page sends its choices (SetUserChoices), entering one reads its data (GetPageData).
 */
public class AdHocModule extends ContentPane implements ActionListener, PropertyChangeListener
{
    /** The handler and request factory of the wizard. */
    public static class RequestContext
    {
        /**
         * Null when no IRequestHandlerFactory was available; the constructor then opens no page.
         */
        private final IRequestHandler reqHandler;

        private final IRequestFactory reqFactory;

        public RequestContext( IRequestHandler reqHandler, IRequestFactory reqFactory )
        {
            this.reqHandler = reqHandler;
            this.reqFactory = reqFactory;
        }

        public IRequestHandler getReqHandler()
        {
            return reqHandler;
        }

        public IRequestFactory getReqFactory()
        {
            return reqFactory;
        }
    }

    /**
     * Marks the button of the current page in updateNavigation.
     */
    private static final Font     BOLD = new Font( Font.ARIAL, Font.BOLD, new Extent( 12 ) );

    private final RequestContext  requestContext;

    private final Msg             msg;

    /**
     * The order must match the ordinals of PageType, because actionPerformed uses the ordinal of a
     * page button's command as an index into this list.
     */
    private final List<AbstractPage> pages = new ArrayList<>();

    /**
     * Parallel to pages: the button at index i belongs to the page at index i.
     */
    private final List<Button>    pageButtons = new ArrayList<>();

    private final ContentPane     body = new ContentPane();

    private final Button          back, next, previewButton;

    /**
     * The two modes come from the latest server answer; previewShown is true while the body holds
     * previewPane.
     */
    private boolean               dataViewMode, readyReport, previewShown;

    /**
     * current is -1 before the first page; previewPage counts from 1; pageCount is 0 while unknown
     * and negative after a failed count; uid grows with every iframe URL.
     */
    private int                   current = -1, previewPage, pageCount, uid;

    /**
     * These three are built on the first preview and reused afterwards.
     */
    private SplitPane             previewPane;

    private DirectHtml            frame;

    private Label                 pageLabel;

    /**
     * The queue exists only while polling; pollPending keeps at most one check queued.
     */
    private TaskQueueHandle       taskQueue;

    private boolean               pollPending;

    /**
     * Set from the opening of the prompt dialog until its prompts are set or it is found closed.
     */
    private WindowPane            promptWindow;

    public AdHocModule()
    {
        ApplicationInstance app = ApplicationInstance.getActive();
        Locale locale = app.getLocale();
        setLocale( locale );
        IRequestHandlerFactory factory = IRequestHandlerFactory.getStaticInstance();
        try
        {
            // Any exception of the factory aborts construction as an IllegalStateException.
            requestContext = new RequestContext( factory != null ? factory.createRequestHandler( locale ) : null, new RequestFactory() );
        }
        catch( Exception ex )
        {
            throw new IllegalStateException( ex );
        }
        HttpSession session = session();
        if( session != null )
        {
            session.setAttribute( "ahWizard", this );
            // render data of an earlier wizard in this session belongs to another handler
            session.removeAttribute( "ahRenderData" );
        }
        ServiceRegistry registry = WebRenderServlet.getServiceRegistry();
        // Each service is added to the servlet-wide registry only once, so later wizards find it
        // already present.
        for( Service service : new Service[] { AdHocPreviewService.instance, PreviewSnapshotService.instance, PromptDialogService.instance } )
        {
            if( registry.get( service.getId() ) == null )
            {
                registry.add( service );
            }
        }

        msg = new Msg( locale, "com.inet.adhoc.base.i18n.LanguageResources", getClass().getClassLoader() );
        pages.add( new DatasourcePage( msg ) );
        pages.add( new VisualLinkingPage( msg ) );
        pages.add( new GroupsPage( msg, this ) );
        pages.add( new SummaryPage( msg, this ) );
        pages.add( new FilterPage( msg, this ) );
        pages.add( new CrosstabPage( msg, this ) );
        pages.add( new ChartPage( msg ) );
        pages.add( new MailingLabelPage( msg ) );
        pages.add( new DocumentPage( msg ) );

        Column list = new Column();
        list.setInsets( new Insets( 8 ) );
        list.setCellSpacing( new Extent( 4 ) );
        // Each page reports changes to propertyChange, and its button carries the page type name
        // as command, which actionPerformed maps back to the page.
        for( AbstractPage page : pages )
        {
            page.setModule( this );
            page.addPropertyChangeListener( this );
            Button button = button( msg.getMsg( "page." + page.getPageType().name() ), page.getPageType().name(), AdHocStyles.buttonInTable );
            pageButtons.add( button );
            list.add( button );
        }
        back = button( msg.getMsg( "Back" ), "ACTION_BACK", AdHocStyles.buttonSmall );
        next = button( msg.getMsg( "Next" ), "ACTION_NEXT", AdHocStyles.buttonSmall );
        previewButton = button( msg.getMsg( "Preview" ), "ACTION_PREVIEW", AdHocStyles.buttonSmall );
        Row buttons = new Row();
        buttons.setInsets( new Insets( 8 ) );
        buttons.setCellSpacing( new Extent( 8 ) );
        buttons.add( back );
        buttons.add( next );
        buttons.add( previewButton );

        // The right side keeps a 42 px strip for the buttons below the body; the main split gives
        // the page list 170 px.
        SplitPane right = new SplitPane( SplitPane.ORIENTATION_VERTICAL_BOTTOM_TOP, new Extent( 42 ) );
        right.setStyleName( AdHocStyles.splitDefault.getName() );
        right.add( buttons );
        right.add( body );
        SplitPane main = new SplitPane( SplitPane.ORIENTATION_HORIZONTAL, new Extent( 170 ) );
        main.setStyleName( AdHocStyles.splitDefault.getName() );
        main.add( list );
        main.add( right );
        add( main );
        if( requestContext.getReqHandler() != null )
        {
            // Opens the first page the mode does not skip, searching forward.
            go( 0, 1 );
        }
    }

    /**
     * Every button made here routes its command to actionPerformed.
     */
    private Button button( String text, String command, AdHocStyles style )
    {
        Button button = new Button( text );
        button.setStyleName( style.getName() );
        button.setActionCommand( command );
        button.addActionListener( this );
        return button;
    }

    public RequestContext getRequestContext()
    {
        return requestContext;
    }

    /** True when the report is built on a data view (KEY_DATA_VIEW): short field names, no linking. */
    public boolean isDataViewMode()
    {
        return dataViewMode;
    }

    /** @return the page shown or last shown before the preview, null before the first */
    public AbstractPage getCurrentPage()
    {
        return current < 0 ? null : pages.get( current );
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        String command = e.getActionCommand();
        switch( command )
        {
            case "ACTION_NEXT":
                go( current + 1, 1 );
                break;
            case "ACTION_BACK":
                // In the preview, Back returns to the page shown before it rather than the one
                // before that; if that page is skipped, go walks further back.
                go( previewShown ? current : current - 1, -1 );
                break;
            case "ACTION_PREVIEW":
                preview();
                break;
            case "ACTION_PAGE_PREV":
                render( previewPage - 1 );
                break;
            case "ACTION_PAGE_NEXT":
                render( previewPage + 1 );
                break;
            case "ACTION_EXPORT":
                // the dialog adds itself to the window's content
                new ExportDialog( "pdf", this, previewPage, pageCount, 60 );
                break;
            default:
                // Any other command is a page type name from the list. A target before the current
                // page is approached backward, so if it is skipped the search moves toward the
                // start. Example: current 4 and visual linking (index 1) skipped gives index 0.
                // Clicking the current page resends its choices and reloads it.
                int index = PageType.valueOf( command ).ordinal();
                go( index, index < current ? -1 : 1 );
        }
    }

    /** The choices of a page changed: the server takes them at once, so a new data source sets the modes. */
    @Override
    public void propertyChange( PropertyChangeEvent e )
    {
        AbstractPage page = (AbstractPage)e.getSource();
        // Only changes of the shown page count, and the data source is read again only after the
        // server took its choices. This keeps the modes and the visible page list up to date.
        if( AbstractPage.PROP_USER_DATA_CHANGE.equals( e.getPropertyName() ) && page == getCurrentPage() && sendChoices( page )
                        && page.getPageType() == PageType.Datasource )
        {
            readModes( send( requestContext.getReqFactory().getPageData( PageType.Datasource ) ) );
            updateNavigation();
        }
    }

    /**
     * Leaves the current page and enters the page at index, or the next one in direction step that
     * the mode does not skip.
     */
    private void go( int index, int step )
    {
        // A refusal keeps the user on the page being left, with the error shown.
        if( !sendChoices( getCurrentPage() ) )
        {
            return;
        }
        IRequestFactory factory = requestContext.getReqFactory();
        // If every page in that direction is skipped, the loop ends at the list bounds and current
        // stays unchanged.
        for( ; index >= 0 && index < pages.size(); index += step )
        {
            AbstractPage page = pages.get( index );
            IResponse r = send( factory.getPageData( page.getPageType() ) );
            // The error is already shown; the choices of the page being left were sent, but
            // nothing else changes.
            if( r == null )
            {
                return;
            }
            // The modes are read from every answer, even for pages that are then skipped, so
            // isSkipped always sees the latest ones.
            readModes( r );
            if( isSkipped( page.getPageType() ) )
            {
                continue;
            }
            VO choices = (VO)r.getProperties().get( IResponse.KEY_USER_CHOICES );
            // A document page without stored choices starts from the defaults of newDocument.
            if( choices == null && page.getPageType() == PageType.Document )
            {
                choices = newDocument();
            }
            // the pages read KEY_READY_REPORT in setPageData
            page.setProperty( AbstractPage.KEY_READY_REPORT, r.getProperties().get( IResponse.KEY_READY_REPORT ) );
            page.setPageData( (VO)r.getProperties().get( IResponse.KEY_PAGE_DATA ) );
            page.setUserChoices( choices );
            // current changes only once the page holds its data, just before it is shown.
            current = index;
            show( page );
            return;
        }
    }

    /** A new report offers every document field, with the values the report builder assumes without any. */
    private DocumentVO newDocument()
    {
        DocumentVO doc = new DocumentVO();
        // The title comes from the locale-dependent getter; text fields start empty and every flag
        // false.
        doc.setReportTitle( doc.getReportTitle( getLocale() ) );
        doc.setAuthor( "" );
        doc.setComment( "" );
        doc.setDate( false );
        doc.setTime( false );
        doc.setPageNumber( false );
        doc.setRecordNumber( false );
        return doc;
    }

    private void readModes( IResponse r )
    {
        // A null answer, i.e. after an error, keeps the previous modes.
        if( r != null )
        {
            dataViewMode = isTrue( r.getProperties().get( IResponse.KEY_DATA_VIEW ) );
            readyReport = isTrue( r.getProperties().get( IResponse.KEY_READY_REPORT ) );
        }
    }

    private static boolean isTrue( XMLSerializable value )
    {
        // null and any value that is not an XMLSerializableBoolean count as false.
        return value instanceof XMLSerializableBoolean && ((XMLSerializableBoolean)value).getValue();
    }

    private boolean isSkipped( PageType type )
    {
        // Visual linking is the only page that is ever skipped.
        return type == PageType.VisualLinking && (dataViewMode || readyReport);
    }

    private void show( Component content )
    {
        // The preview is recognised by identity, so any other component counts as a wizard page.
        previewShown = content == previewPane;
        body.removeAll();
        body.add( content );
        updateNavigation();
    }

    /** Marks the current page in the list, hides skipped pages and enables Back and Next. */
    private void updateNavigation()
    {
        // first and last are the indexes of the first and last visible buttons, for enabling Back
        // and Next.
        int first = -1, last = -1;
        for( int i = 0; i < pages.size(); i++ )
        {
            Button button = pageButtons.get( i );
            button.setVisible( !isSkipped( pages.get( i ).getPageType() ) );
            // Only the current page is bold, and none while the preview is shown.
            button.setFont( i == current && !previewShown ? BOLD : null );
            if( button.isVisible() )
            {
                first = first < 0 ? i : first;
                last = i;
            }
        }
        // In the preview Back is always enabled; otherwise only when a visible page lies before
        // current. Example: the data source page at index 0 as current gives first 0 and disables
        // Back.
        back.setEnabled( previewShown || current > first );
        next.setEnabled( current < last );
    }

    /**
     * Sends a request; an error answer is shown in a message dialog.
     * @return the answer, null after an error
     */
    private IResponse send( IRequest request )
    {
        try
        {
            return requestContext.getReqHandler().handleRequest( request, false );
        }
        catch( ResponseException ex )
        {
            // An ErrorResponse gives its localized message, and any other answer its text.
            // Exceptions other than ResponseException are not caught here.
            IResponse r = ex.getResponse();
            showError( r instanceof ErrorResponse ? ((ErrorResponse)r).getMessage( getLocale() ) : String.valueOf( r ) );
            return null;
        }
    }

    /** @return false if the server refused the choices of the page (shown), true if it took them or there is no page */
    private boolean sendChoices( AbstractPage page )
    {
        // Before the first page, getCurrentPage is null, so there is nothing to send and the
        // answer is true.
        return page == null || send( requestContext.getReqFactory().setUserChoices( page.getPageType(), page.getUserChoices() ) ) != null;
    }

    private void showError( String text )
    {
        add( new MessageDialog( msg.getMsg( "Error" ), text, MessageDialog.TYPE_ERROR ) );
    }

    private HttpSession session()
    {
        // Both lookups use ApplicationInstance.getActive(), so they depend on running while Echo2
        // processes this application's request or task.
        return EchoSessionUtils.getEchoSession( ApplicationInstance.getActive() );
    }

    private ContainerContext containerContext()
    {
        return (ContainerContext)ApplicationInstance.getActive().getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME );
    }

    /** Sends the current page's choices and shows the first page of the report. */
    private void preview()
    {
        // The current page's choices go first so the report reflects them; a refusal leaves the
        // page as it is.
        if( !sendChoices( getCurrentPage() ) )
        {
            return;
        }
        if( previewPane == null )
        {
            pageLabel = new Label();
            pageLabel.setStyleName( AdHocStyles.labelOnPageBG.getName() );
            Row bar = new Row();
            bar.setInsets( new Insets( 6 ) );
            bar.setCellSpacing( new Extent( 8 ) );
            bar.add( button( msg.getMsg( "Preview.previousPage" ), "ACTION_PAGE_PREV", AdHocStyles.buttonSmall ) );
            bar.add( pageLabel );
            bar.add( button( msg.getMsg( "Preview.nextPage" ), "ACTION_PAGE_NEXT", AdHocStyles.buttonSmall ) );
            bar.add( button( msg.getMsg( "Export" ), "ACTION_EXPORT", AdHocStyles.buttonSmall ) );
            ContentPane framePane = new ContentPane();
            framePane.add( frame = new DirectHtml() );
            previewPane = new SplitPane( SplitPane.ORIENTATION_VERTICAL_TOP_BOTTOM, new Extent( 38 ) );
            previewPane.add( bar );
            previewPane.add( framePane );
        }
        // a new preview asks for the prompts again instead of reusing the values of the last dialog
        session().removeAttribute( "promptProperties" );
        // An unknown count disables clamping in render and shows "?" in the label.
        pageCount = 0;
        show( previewPane );
        render( -1 );
    }

    /**
     * Shows a page of the report in the frame (PreviewSnapshotService, png) and watches the render
     * state. Page -1 renders afresh (AdHocPreviewService refreshes then) and shows page 1.
     */
    private void render( int page )
    {
        // previewPage is at least 1 and, once the count is known, at most pageCount. Example: with
        // 5 pages, Next on page 5 calls render(6), which shows page 5 again. render(-1) shows page
        // 1 but requests page -1 for a fresh rendering.
        previewPage = Math.max( page, 1 );
        if( pageCount > 0 )
        {
            previewPage = Math.min( previewPage, pageCount );
        }
        // The state is reset before the frame loads, so the polling does not stop at the finished
        // state of an earlier rendering.
        AdHocPreviewService.setRenderState( session(), RenderState.started );
        // &amp; is needed because the URL goes into an HTML attribute. The growing uid makes each
        // URL differ, so the same page still gives a new iframe source.
        String url = containerContext().getServiceUri( PreviewSnapshotService.instance ) + "&amp;format=png&amp;page=" + (page < 0 ? -1 : previewPage)
                        + "&amp;uid=" + (++uid);
        frame.setText( "<iframe src=\"" + url + "\" style=\"position:absolute;left:0;top:0;width:100%;height:100%;border:0\"></iframe>" );
        updatePageLabel();
        poll();
    }

    private void updatePageLabel()
    {
        // Shows the page and the count, or "?" while the count is unknown.
        pageLabel.setText( MessageFormat.format( msg.getMsg( "Preview.pageOf" ), previewPage, pageCount > 0 ? String.valueOf( pageCount ) : "?" ) );
    }

    /** Checks the render state on the next poll of the browser. */
    private void poll()
    {
        ApplicationInstance app = ApplicationInstance.getActive();
        // The queue is created on the first poll and makes the browser call back every 300 ms.
        if( taskQueue == null )
        {
            taskQueue = app.createTaskQueue();
            containerContext().setTaskQueueCallbackInterval( taskQueue, 300 );
        }
        if( !pollPending )
        {
            pollPending = true;
            // The task clears the flag before checking, so checkRenderState can queue the next
            // check.
            app.enqueueTask( taskQueue, () -> {
                pollPending = false;
                checkRenderState();
            } );
        }
    }

    private void stopPolling()
    {
        // After removal the next poll creates a new queue.
        if( taskQueue != null )
        {
            ApplicationInstance.getActive().removeTaskQueue( taskQueue );
            taskQueue = null;
            pollPending = false;
        }
    }

    private void checkRenderState()
    {
        HttpSession session = session();
        // error and a closed prompt dialog stop polling. promptsSet starts a new rendering, and a
        // finished count stops polling. Every other state polls again.
        switch( AdHocPreviewService.getRenderState( session ) )
        {
            case error:
                stopPolling();
                frame.setText( "" );
                showError( message( session.getAttribute( "ahRenderError" ) ) );
                return;
            case waitingForPrompts:
                if( promptWindow == null )
                {
                    // The dialog is created once per wait; the blank frame leaves only the prompt
                    // form visible.
                    promptWindow = new WindowPane( msg.getMsg( "Preview.prompts" ), new Extent( 420 ), new Extent( 300 ) );
                    promptWindow.setStyleName( AdHocStyles.windowDialog.getName() );
                    promptWindow.setModal( true );
                    promptWindow.add( new DirectHtml( "<iframe src=\"" + containerContext().getServiceUri( PromptDialogService.instance ) + "&amp;uid=" + (++uid)
                                    + "\" style=\"width:100%;height:240px;border:0\"></iframe>" ) );
                    add( promptWindow );
                    frame.setText( "" );
                }
                else if( promptWindow.getParent() == null )
                {
                    // closed by the user without values
                    promptWindow = null;
                    stopPolling();
                    return;
                }
                break;
            case promptsSet:
                // The dialog may already be gone, so it is removed only while it still has a
                // parent.
                if( promptWindow != null && promptWindow.getParent() != null )
                {
                    remove( promptWindow );
                }
                promptWindow = null;
                render( -1 );
                return;
            case pageDone:
            case inactive:
                // the page counter publishes ahPageCount, removes ahPagesThread and sets inactive
                if( session.getAttribute( "ahPagesThread" ) == null )
                {
                    stopPolling();
                    Object count = session.getAttribute( "ahPageCount" );
                    // A count that is not an Integer is treated as 0, i.e. unknown; a negative
                    // count reports the render error.
                    pageCount = count instanceof Integer ? (Integer)count : 0;
                    if( pageCount < 0 )
                    {
                        showError( message( session.getAttribute( "ahRenderError" ) ) );
                    }
                    updatePageLabel();
                    return;
                }
                break;
            default:
        }
        poll();
    }

    private static String message( Object error )
    {
        Throwable t = error instanceof Throwable ? (Throwable)error : null;
        // A Throwable gives its message, or its toString when the message is null; any other value
        // gives its text, and null gives "null".
        return t == null ? String.valueOf( error ) : t.getMessage() != null ? t.getMessage() : t.toString();
    }
}
