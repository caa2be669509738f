/*
 * Loads the VLSample database, opens a request handler with it as the datasource, and puts a
 * VisualLinkingPage on screen whose module answers with that handler. The test then drops two
 * tables onto the JoinCanvas, links them by clicking the same field in each, moves a window, shows
 * the page again, changes the link's operator and closes a table. A listener records every user
 * data change, so the last entry always holds the current JoinListVO.
 */
package com.inet.remote.gui.modules.adhoc.page.vlinking;

import static com.inet.remote.gui.modules.adhoc.PagesTest.*;
import static org.junit.Assert.*;

import com.inet.adhoc.base.model.*;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.RequestFactory;
import com.inet.adhoc.server.AHRequestHandlerFactory;
import com.inet.adhoc.server.visualdb.VLCommandClient;
import com.inet.remote.gui.modules.adhoc.AdHocModule;
import com.inet.remote.gui.modules.adhoc.AdHocModuleTest;
import com.inet.remote.gui.modules.adhoc.page.AbstractPage;
import com.inet.remote.gui.modules.adhoc.page.VisualLinkingPage;
import com.inet.remote.gui.style.AdHocStyles;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nextapp.echo2.app.*;
import nextapp.echo2.extras.app.event.DropEvent;

import org.junit.Test;

/**
 * Two table windows of the sample database linked by a click on a field of each, then one closed.
 */
public class JoinCanvasTest
{
    @Test
    public void linkAndRemoveTable() throws Exception
    {
        AdHocModuleTest.sample( "VLSample", "vlinking" );
        IRequestHandler handler = AHRequestHandlerFactory.getInstance( false, false ).createRequestHandler( Locale.ENGLISH );
        RequestFactory rf = new RequestFactory();
        handler.handleRequest( rf.setUserChoices( PageType.Datasource, new DatasourceVO( "VLSample", "org.h2.Driver" ) ), false );

        ApplicationInstance app = activate( Locale.ENGLISH );
        app.setStyleSheet( AdHocStyles.getStyleSheet() );
        VisualLinkingPage page = new VisualLinkingPage( msg );
        // The anonymous module builds a new RequestContext on each call, but always around the
        // same handler and factory, so the page sees the datasource chosen above.
        page.setModule( new AdHocModule()
        {
            @Override
            public RequestContext getRequestContext()
            {
                return new RequestContext( handler, rf );
            }
        } );
        app.getDefaultWindow().setContent( page );
        List<Object> changes = new ArrayList<>();
        page.addPropertyChangeListener( AbstractPage.PROP_USER_DATA_CHANGE, e -> changes.add( e.getNewValue() ) );
        JoinCanvas canvas = first( page, JoinCanvas.class );

        TableSourceVO customers = null, orders = null;
        // The loop keeps the last table source with each alias; any other tables are ignored.
        for( TableSourceVO ts : new VLCommandClient( handler, rf ).getTableSources() )
        {
            customers = "CUSTOMERS".equals( ts.getAlias() ) ? ts : customers;
            orders = "ORDERS".equals( ts.getAlias() ) ? ts : orders;
        }
        for( TableSourceVO ts : new TableSourceVO[] { customers, orders } )
        {
            // Each drop carries a LinkDragSource wrapping the table, as dragging from the table
            // list would.
            canvas.dropPerformed( new DropEvent( new LinkDragSource( new Label(), ts ), canvas ) );
        }
        // Called after the drops, addSource returns the windows for the tables, and the canvas
        // still holds exactly two sources.
        JoinHighlight c = canvas.addSource( customers, null ), o = canvas.addSource( orders, null );
        assertEquals( 2, canvas.getTablesources().size() );
        // The hint is needed while the two tables have no join between them.
        assertTrue( canvas.needsJoinHint() );

        // The first click selects a field; the click on the other table creates the link and
        // clears the selection.
        click( c, "CUSTOMER_ID" );
        assertTrue( canvas.getSelection().hasField() );
        click( o, "CUSTOMER_ID" );
        assertFalse( canvas.getSelection().hasField() );
        assertFalse( canvas.needsJoinHint() );
        JoinVO join = canvas.getJoins().get( 0 );
        assertEquals( "CUSTOMERS", join.getSource() );
        assertEquals( "ORDERS", join.getTarget() );
        Link link = join.getLinks().get( 0 );
        assertEquals( "ORDERS.CUSTOMER_ID", link.getTargetField().getDisplayName( false ) );
        VisualLinkEditor editor = first( canvas, VisualLinkEditor.class );
        assertSame( link, editor.getLink() );
        // windows side by side: the link spans the gap between them
        int gap = o.getPositionX().getValue() - c.getPositionX().getValue() - c.getWidth().getValue();
        assertEquals( gap, editor.getWidth().getValue() );
        assertEquals( join, ((JoinListVO)changes.get( changes.size() - 1 )).getJoinList().get( 0 ) );

        // The move goes through processInput, as a browser update would, so the canvas reacts and
        // widens the editor by the same 100.
        o.processInput( WindowPane.PROPERTY_POSITION_X, new Extent( o.getPositionX().getValue() + 100 ) );
        // a moved link gets a new editor (see JoinCanvas.replaceEditor)
        editor = first( canvas, VisualLinkEditor.class );
        assertSame( link, editor.getLink() );
        assertEquals( gap + 100, editor.getWidth().getValue() );

        // the page left and shown again: the editor is replaced, as the browser keeps its old
        // pop-ups under the old ids, and the new one's menu changes the link
        app.getDefaultWindow().setContent( new ContentPane() );
        app.getDefaultWindow().setContent( page );
        canvas.validate();
        VisualLinkEditor shown = first( canvas, VisualLinkEditor.class );
        assertNotSame( editor, shown );
        all( shown, echopointng.MenuItem.class ).stream().filter( i -> "Less (<)".equals( i.getText() ) ).findFirst().get().doAction();
        // "Less (<)" stores join operator 3 on the link, and the page's choices reflect it.
        assertEquals( 3, ((JoinListVO)page.getUserChoices()).getJoinList().get( 0 ).getLinks().get( 0 ).getJoinOp() );
        editor = first( canvas, VisualLinkEditor.class );

        // Closing the customers window removes it, its editor and the join, and the last recorded
        // change keeps only orders.
        c.processInput( WindowPane.INPUT_CLOSE, null );
        assertNull( c.getParent() );
        assertNull( editor.getParent() );
        assertEquals( List.of( orders ), canvas.getTablesources() );
        assertTrue( canvas.getJoins().isEmpty() );
        JoinListVO choices = (JoinListVO)changes.get( changes.size() - 1 );
        assertEquals( List.of( orders ), choices.getTableSourceList() );
        assertTrue( choices.getJoinList().isEmpty() );
        ApplicationInstance.setActive( null );
    }

    /**
     * Clicks the first button in the table window whose text is the field name.
     */
    private static void click( JoinHighlight table, String field )
    {
        all( table, Button.class ).stream().filter( b -> field.equals( b.getText() ) ).findFirst().get().doAction();
    }
}
