/*
 * Lets the user pick an export format and at most one format-specific setting, then sends the
 * exported report to the browser as a download. The constructor loads two message bundles, fills
 * the format list, and builds a split pane with OK/Cancel at the bottom and the form above. It
 * then attaches the dialog to the default window. Choosing a format runs updateOptions, which
 * refills the option select from that format's entry. OK runs doExport, which gathers export_fmt,
 * the session's current prompts and the chosen option into Properties and queues a Download. The
 * ExportDownload provider reads the render data shared through the Echo session and writes its
 * page data to the response.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.viewer.AdHocRenderData;
import com.inet.adhoc.viewer.AdHocRenderDataCommunicatorImpl;
import com.inet.http.servlet.SessionStore;
import com.inet.remote.gui.EchoSessionUtils;
import com.inet.remote.gui.echo2.GroupField;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.adhoc.AdHocModule;
import com.inet.remote.gui.style.AdHocStyles;
import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.filetransfer.Download;
import nextapp.echo2.app.filetransfer.DownloadProvider;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.DefaultListModel;

public class ExportDialog extends WindowPane
{
    /**
     * populateEntries fills this list once. Its order is the order of the format select, and index
     * 0 is the fallback choice.
     */
    private ArrayList<ExportFormat> entries;

    private Label optionHint;

    private SelectField formatSelect;

    private SelectField optionSelect;

    private Msg viewerMsg;

    private Msg adhocMsg;

    /**
     * This module supplies the request handler and factory when no render data is cached in the
     * session yet.
     */
    private final AdHocModule owner;

    private final String initialFormat;

    private final int selectedPage;

    private final int pageCount;

    /**
     * selectedPage preselects the page for image formats, pageCount sizes the page list, and
     * topPosition is the window's vertical position in pixels.
     */
    public ExportDialog(String initialFormat, final AdHocModule owner, int selectedPage, int pageCount, int topPosition)
    {
        super();
        setStyleName( AdHocStyles.windowDialog.getName() );

        this.initialFormat = initialFormat;
        this.owner = owner;
        this.selectedPage = selectedPage;
        this.pageCount = pageCount;

        // The active application supplies the locale for both message bundles and the default
        // window the dialog attaches itself to.
        ApplicationInstance app = ApplicationInstance.getActive();
        viewerMsg = new Msg( app.getLocale(), "com.inet.viewer.i18n.LanguageResources", this.getClass().getClassLoader() );
        adhocMsg = new Msg( app.getLocale(), "com.inet.adhoc.base.i18n.LanguageResources", this.getClass().getClassLoader() );

        setTitle( viewerMsg.getMsg( "export.title" ) );
        setWidth( new Extent( 400 ) );
        setHeight( new Extent( 180 ) );
        setPositionY( new Extent( topPosition ) );
        // This must run after viewerMsg, pageCount and selectedPage are set, because the option
        // labels and page lists come from them. It must also run before buildForm, which reads
        // entries.
        populateEntries();

        // The bottom pane is fixed at 30 pixels for the buttons, and the form fills the rest.
        SplitPane splitPane = new SplitPane( SplitPane.ORIENTATION_VERTICAL_BOTTOM_TOP, new Extent( 30 ) );
        add( splitPane );

        final Grid formatGroup = new Grid( 1 );
        formatGroup.setWidth( new Extent( 99, Extent.PERCENT ) );
        formatGroup.setHeight( new Extent( 30, Extent.PX ) );
        splitPane.add( formatGroup );

        Row rowButtons = new Row();
        rowButtons.setCellSpacing( new Extent( 5 ) );
        rowButtons.setAlignment( new Alignment( Alignment.CENTER, Alignment.CENTER ) );
        formatGroup.add( rowButtons );

        Button button = new Button( viewerMsg.getMsg( "ok" ) );
        button.setStyleName( AdHocStyles.buttonSmall.getName() );
        button.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // OK queues the export before closing the dialog; Cancel only closes it.
                doExport();
                userClose();
            }
        } );
        rowButtons.add( button );

        button = new Button( viewerMsg.getMsg( "cancel" ) );
        button.setStyleName( AdHocStyles.buttonSmall.getName() );
        button.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                userClose();
            }
        } );
        rowButtons.add( button );

        splitPane.add( buildForm() );

        // The dialog adds itself to the default window's content and shows itself, so callers only
        // construct it.
        app.getDefaultWindow().getContent().add( this );
        setVisible( true );
    }

    private void doExport()
    {
        Object selected = formatSelect.getSelectedItem();
        if( selected instanceof ExportFormat )
        {
            ExportFormat entry = (ExportFormat)selected;

            Properties properties = new Properties();
            properties.put( "export_fmt", entry.getFormat() );

            // The current prompt values stored in the Echo session are merged in after export_fmt,
            // so a prompt with that key would replace it. The chosen option is put last and wins
            // over both.
            Object prompts = EchoSessionUtils.getEchoSession( ApplicationInstance.getActive() ).getAttribute(
                    "ahPromptsCurrent" );
            if( prompts instanceof Properties )
            {
                properties.putAll( (Properties)prompts );
            }

            // The option select is hidden for formats without options, so nothing is added for
            // them.
            if( optionSelect.isVisible() )
            {
                Object option = optionSelect.getSelectedItem();
                if( option instanceof ExportOption )
                {
                    ExportOption propertyOption = entry.getPropertyOption();
                    ExportOption selectedOption = (ExportOption)option;

                    // The property option supplies the key and the chosen option supplies the
                    // value. For PDF, the none entry has a null key and adds nothing. For
                    // PostScript the key is export_fmt itself, so choosing level 2 turns
                    // export_fmt ps into ps2.
                    String key = propertyOption.getKey();
                    String val = selectedOption.getKey();
                    if( val != null && key != null )
                        properties.put( key, val );
                }
            }

            // The provider is built here, while an application is active, and the Download command
            // carrying these properties is queued for the client.
            ExportDownload exportDownload = new ExportDownload( owner, properties );
            ApplicationInstance.getActive().enqueueCommand( new Download( exportDownload, true ) );
        }
    }

    private void populateEntries()
    {
        entries = new ArrayList<ExportFormat>();

        ExportFormat format;
        ExportOption option;
        // pdf
        format = new ExportFormat( "pdf", "Adobe PDF" );
        // For formats with options, the property option names the export property the chosen value
        // is stored under, and its string form becomes the hint label.
        option = new ExportOption( "navview", viewerMsg.getMsg( "export.pdfNavigation" ) );
        format.setPropertyOption( option );
        ExportOption[] options = new ExportOption[]{
            new ExportOption( "bookmarks", viewerMsg.getMsg( "export.bookmarks" ) ),
            new ExportOption( "pages", viewerMsg.getMsg( "export.pages" ) ),
            new ExportOption( null, viewerMsg.getMsg( "export.none" ) ) };
        // Default options are separate objects that updateOptions passes to setSelectedItem, so
        // which entry ends up selected depends on ExportOption equality.
        ExportOption defaultOption = new ExportOption( "bookmarks", viewerMsg.getMsg( "export.bookmarks" ) );
        format.setOptions( options, defaultOption );
        entries.add( format );

        // postscript
        format = new ExportFormat( "ps", "PostScript" );
        option = new ExportOption( "export_fmt", viewerMsg.getMsg( "export.psLevel" ) );
        format.setPropertyOption( option );
        options = new ExportOption[]{ new ExportOption( "ps", viewerMsg.getMsg( "export.psLevel1" ) ),
                new ExportOption( "ps2", viewerMsg.getMsg( "export.psLevel2" ) ),
                new ExportOption( "ps3", viewerMsg.getMsg( "export.psLevel3" ) ) };
        defaultOption = new ExportOption( "ps3", viewerMsg.getMsg( "export.psLevel3" ) );
        format.setOptions( options, defaultOption );
        entries.add( format );

        // rtf
        format = new ExportFormat( "rtf", "RTF (Rich Text Format)" );
        // Formats without a setOptions call keep null options, which hides the option select.
        entries.add( format );

        // excel/xls
        format = new ExportFormat( "xls", "XLS (Excel Spreadsheet)" );
        entries.add( format );

        format = new ExportFormat( "xlsx", "XLSX (Excel Spreadsheet)" );
        entries.add( format );

        // ods
        format = new ExportFormat( "ods", "ODS (Open Document Spreadsheet)" );
        entries.add( format );

        // csv
        format = new ExportFormat( "csv", "CSV (Comma Separated Values)" );
        option = new ExportOption( "delimiter", viewerMsg.getMsg( "export.delimiter" ) );
        format.setPropertyOption( option );
        options = new ExportOption[]{ new ExportOption( ",", viewerMsg.getMsg( "export.comma" ) ),
                new ExportOption( ";", viewerMsg.getMsg( "export.semicolon" ) ),
                new ExportOption( "\t", viewerMsg.getMsg( "export.tab" ) ) };
        defaultOption = new ExportOption( ",", viewerMsg.getMsg( "export.comma" ) );
        format.setOptions( options, defaultOption );
        entries.add( format );

        // xml
        format = new ExportFormat( "xml", "XML" );
        entries.add( format );

        // page exports
        options = new ExportOption[pageCount];
        for( int i = 1; i <= pageCount; i++ )
        {
            options[i - 1] = new ExportOption( String.valueOf( i ), String.valueOf( i ) );
        }
        // jpeg
        format = new ExportFormat( "jpg", "JPEG" );
        // A page choice is offered only when there is more than one page. With a single page no
        // page property is sent, and writeFile exports every page it receives.
        if( pageCount > 1 )
        {
            option = new ExportOption( "page", viewerMsg.getMsg( "search.page" ) );
            format.setPropertyOption( option );
            // The current page is the default: selectedPage 2 preselects entry 2.
            format.setOptions( options, new ExportOption( String.valueOf( selectedPage ),
                    String.valueOf( selectedPage ) ) );
        }
        entries.add( format );

        // png
        format = new ExportFormat( "png", "PNG" );
        if( pageCount > 1 )
        {
            option = new ExportOption( "page", viewerMsg.getMsg( "search.page" ) );
            format.setPropertyOption( option );
            format.setOptions( options, new ExportOption( String.valueOf( selectedPage ),
                    String.valueOf( selectedPage ) ) );
        }
        entries.add( format );

        // bmp
        format = new ExportFormat( "bmp", "BMP" );
        if( pageCount > 1 )
        {
            option = new ExportOption( "page", viewerMsg.getMsg( "search.page" ) );
            format.setPropertyOption( option );
            format.setOptions( options, new ExportOption( String.valueOf( selectedPage ),
                    String.valueOf( selectedPage ) ) );
        }
        entries.add( format );

        // gif
        format = new ExportFormat( "gif", "GIF" );
        if( pageCount > 1 )
        {
            option = new ExportOption( "page", viewerMsg.getMsg( "search.page" ) );
            format.setPropertyOption( option );
            format.setOptions( options, new ExportOption( String.valueOf( selectedPage ),
                    String.valueOf( selectedPage ) ) );
        }
        entries.add( format );
    }

    private Grid buildForm()
    {
        // The grid has two columns at 30 and 70 percent. It holds the format label and select,
        // then the options heading spanning both columns, then the hint label and the option
        // select.
        Grid grid = new Grid( 2 );
        grid.setInsets( new Insets( 5, 2 ) );
        grid.setWidth( new Extent( 99, Extent.PERCENT ) );
        grid.setColumnWidth( 0, new Extent( 30, Extent.PERCENT ) );
        grid.setColumnWidth( 1, new Extent( 70, Extent.PERCENT ) );

        Label formatLabel = new Label( adhocMsg.getMsg( "Export.format" ) );
        formatLabel.setStyleName( AdHocStyles.labelOnPageBG.getName() );
        grid.add( formatLabel );

        formatSelect = new SelectField( entries.toArray( new ExportFormat[entries.size()] ) );
        formatSelect.setStyleName( AdHocStyles.defaultSelect.getName() );
        formatSelect.setRenderId( "sfFormat" );
        // An initial format is matched by its code, so xlsx selects the XLSX entry. The codes are
        // distinct, so at most one entry matches. No match, or no initial format, selects the
        // first entry, PDF.
        if( initialFormat != null )
        {
            boolean found = false;
            Iterator<ExportFormat> it = entries.iterator();
            while( it.hasNext() )
            {
                ExportFormat format = it.next();
                if( format.getFormat().equals( initialFormat ) )
                {
                    formatSelect.setSelectedItem( format );
                    found = true;
                }
            }
            if( !found )
                formatSelect.setSelectedIndex( 0 );
        }
        else
        {
            formatSelect.setSelectedIndex( 0 );
        }
        formatSelect.setWidth( new Extent( 99, Extent.PERCENT ) );
        grid.add( formatSelect );

        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setColumnSpan( 2 );
        GroupField optionsGroup = new GroupField( adhocMsg.getMsg( "Export.options" ) );
        optionsGroup.setStyleName( AdHocStyles.exportGroup.getName() );
        optionsGroup.setLayoutData( layoutData );
        grid.add( optionsGroup );

        optionHint = new Label( "" );
        optionHint.setStyleName( AdHocStyles.labelOnPageBG.getName() );
        optionHint.setLineWrap( false );
        grid.add( optionHint );

        optionSelect = new SelectField();
        optionSelect.setRenderId( "sfOption" );
        optionSelect.setWidth( new Extent( 99, Extent.PERCENT ) );
        optionSelect.setSelectedIndex( 0 );
        optionSelect.setStyleName( AdHocStyles.defaultSelect.getName() );
        grid.add( optionSelect );

        formatSelect.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                updateOptions();
            }
        } );

        // This runs once now, so the option controls match the preselected format before the
        // dialog is shown.
        updateOptions();
        return grid;
    }

    private void updateOptions()
    {
        Object selected = formatSelect.getSelectedItem();
        if( selected instanceof ExportFormat )
        {
            ExportFormat entry = (ExportFormat)selected;
            // Without options, the hint shows the no-property text, the list is emptied and the
            // select is hidden, which also makes doExport skip it.
            if( entry.getOptions() == null )
            {
                optionHint.setText( viewerMsg.getMsg( "export.noProperty" ) );
                optionSelect.setModel( new DefaultListModel() );
                optionSelect.setVisible( false );
                return;
            }

            // The hint text is the property option's string form, and the format's default option
            // is preselected.
            optionHint.setText( entry.getPropertyOption().toString() );
            optionSelect.setModel( new DefaultListModel( entry.getOptions() ) );
            optionSelect.setSelectedItem( entry.getDefaultOption() );
            optionSelect.setVisible( true );
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // //// helper-class //////////////////////////////////////////////////////////////////////////////

    private static class ExportFormat
    {
        /**
         * The export code, sent as export_fmt and matched against the initial format.
         */
        private final String format;

        /**
         * Shown in the format select through toString.
         */
        private final String description;

        /**
         * Names the property the selected option is stored under; it stays null for formats
         * without options.
         */
        private ExportOption propertyOption;

        /**
         * Null means the format has no setting to choose.
         */
        private ExportOption[] options;

        private ExportOption defaultOption;

        public ExportFormat(String format, String description)
        {
            this.format = format;
            this.description = description;
        }

        public void setOptions( ExportOption[] options, ExportOption defaultOption )
        {
            this.options = options;
            this.defaultOption = defaultOption;
        }

        public void setPropertyOption( ExportOption option )
        {
            this.propertyOption = option;
        }

        public ExportOption getPropertyOption()
        {
            return propertyOption;
        }

        public ExportOption[] getOptions()
        {
            return options;
        }

        public ExportOption getDefaultOption()
        {
            return defaultOption;
        }

        @Override
        public String toString()
        {
            return description;
        }

        public String getFormat()
        {
            return format;
        }

    }

    /**
     * Supplies the download's content type, file name and bytes from the shared render data, using
     * the properties gathered in doExport.
     */
    private static class ExportDownload implements DownloadProvider
    {

        private final Properties exportProperties;

        private AdHocRenderData renderData;

        public ExportDownload( AdHocModule module, Properties exportProperties )
        {
            super();
            this.exportProperties = exportProperties;
            // Render data is cached in the Echo session under ahRenderData. When it is absent, it
            // is created from the module's request handler and factory and stored, so later
            // exports in the same session reuse it.
            HttpSession echoSession = EchoSessionUtils.getEchoSession( ApplicationInstance.getActive() );
            Object object = echoSession.getAttribute( "ahRenderData" );
            if( object instanceof AdHocRenderData )
            {
                renderData = (AdHocRenderData)object;
            }
            else
            {
                IRequestHandler reqHandler = module.getRequestContext().getReqHandler();
                IRequestFactory reqFactory = module.getRequestContext().getReqFactory();
                AdHocRenderDataCommunicatorImpl communicator = new AdHocRenderDataCommunicatorImpl( reqHandler,
                                                                                                    reqFactory );
                renderData = new AdHocRenderData( communicator );
                echoSession.setAttribute( "ahRenderData", renderData );
            }
        }

        public String getContentType()
        {
            // doExport always sets export_fmt. The MIME type is looked up from a made-up file name
            // with that extension.
            String extension = exportProperties.getProperty( "export_fmt" ).toLowerCase();
            HttpSession session = SessionStore.getHttpSession();
            if( session != null )
            {
                ServletContext servletContext = session.getServletContext();
                if( servletContext != null && servletContext.getMimeType( "file." + extension ) != null )
                {
                    return servletContext.getMimeType( "file." + extension );
                }
            }
            // With no session, servlet context or known type this falls back to a generic type, for
            // example "application/ps3".
            return "application/" + extension;
        }

        public String getFileName()
        {
            // Without a report title the name falls back to AdHoc. For example, the title Sales
            // with export_fmt ps3 gives Sales.ps3.
            String reportName = renderData.getReportTitle();
            if( reportName == null || reportName.length() == 0 )
            {
                reportName = "AdHoc";
            }
            String extension = exportProperties.getProperty( "export_fmt" ).toLowerCase();
            return reportName + "." + extension;
        }

        public int getSize()
        {
            // -1 means the length is not known in advance.
            return -1;
        }

        public void writeFile( OutputStream out ) throws IOException
        {
            try
            {
                // This is called with the export properties before any page is fetched, and its
                // return value is not kept.
                renderData.getExportChunkCount( exportProperties );
                int pageCount = renderData.getPageCount();
                // A page count of 0 is treated as unknown, so the loop runs until getPageData
                // returns null.
                if( pageCount == 0 )
                    pageCount = Integer.MAX_VALUE;
                int page = -1;
                // A missing, empty or non-numeric page property leaves page at -1, which means all
                // pages.
                String pageProp = exportProperties.getProperty( "page" );
                if( pageProp != null && pageProp.length() > 0 )
                {
                    try
                    {
                        page = Integer.parseInt( pageProp );
                    }
                    catch( NumberFormatException nfe )
                    {
                    }
                }

                if( page <= 0 )
                {
                    // Pages are numbered from 1 and written back to back in order.
                    for( int i = 1; i <= pageCount; i++ )
                    {
                        byte[] pageData = renderData.getPageData( i );
                        if( pageData == null )
                            break;
                        if( page <= 0 || i == page )
                            out.write( pageData );
                    }
                }
                else
                {
                    // A page number such as 2 writes only that page; nothing is written if its
                    // data is null.
                    byte[] pageData = renderData.getPageData( page );
                    if( pageData != null )
                    {
                        out.write( pageData );
                    }
                }
            }
            catch( Throwable e )
            {
                // Any failure, including a write error, goes to BaseUtils.error instead of
                // reaching the caller, so the download ends with whatever was written so far.
                BaseUtils.error( e );
            }
        }

    }
}
