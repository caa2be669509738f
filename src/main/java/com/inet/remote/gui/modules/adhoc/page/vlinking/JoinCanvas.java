package com.inet.remote.gui.modules.adhoc.page.vlinking;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.Link;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.visualdb.VLCommandClient;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.adhoc.AdHocModule;
import com.inet.remote.gui.modules.adhoc.page.AbstractPage;
import com.inet.remote.gui.modules.adhoc.page.VisualLinkingPage;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.extras.app.event.DropEvent;
import nextapp.echo2.extras.app.event.DropListener;

/**
 * The area of the linking page: a JoinHighlight window per table source and a VisualLinkEditor per
 * link. A field clicked in one window and then a field of another window makes a link. The user
 * choices of the page are its table sources and joins; each change by the user fires
 * PROP_USER_DATA_CHANGE through the page.
 */
public class JoinCanvas extends ContentPane implements DropListener
{
    /** Step of the link editor's index and the least gap between windows linked side by side. */
    private static final int              STEP    = 30;

    private final VisualLinkingPage       page;

    private final Msg                     msg;

    private final FieldSelection          selection = new FieldSelection();

    private final List<JoinHighlight>     tables  = new ArrayList<>();

    private final List<VisualLinkEditor>  editors = new ArrayList<>();

    private List<JoinVO>                  joins   = new ArrayList<>();

    /** What each editor was drawn with: layout, join type and operator. */
    private final Map<VisualLinkEditor, String> drawn = new IdentityHashMap<>();

    public JoinCanvas( VisualLinkingPage page, Msg msg )
    {
        this.page = page;
        this.msg = msg;
    }

    public FieldSelection getSelection()
    {
        return selection;
    }

    /**
     * @return true if there are two or more tables and one of them is in no join
     */
    public boolean needsJoinHint()
    {
        if( tables.size() < 2 )
        {
            return false;
        }
        for( JoinHighlight t : tables )
        {
            String alias = t.getSource().getAlias();
            if( joins.stream().noneMatch( j -> alias.equals( j.getSource() ) || alias.equals( j.getTarget() ) ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A table source dragged from the tree (or added by its button) becomes a window.
     */
    @Override
    public void dropPerformed( DropEvent e )
    {
        Object payload = ((LinkDragSource)e.getSource()).getPayload();
        if( payload instanceof TableSourceVO && find( ((TableSourceVO)payload).getAlias() ) == null )
        {
            addSource( (TableSourceVO)payload, null );
            updateJoins();
        }
    }

    /**
     * Adds a window with the fields of the table source; a source already on the canvas is not
     * added again.
     * @param source the table source
     * @param position the upper left corner on the canvas, null for the next free place
     * @return its window
     */
    public JoinHighlight addSource( TableSourceVO source, Point position )
    {
        JoinHighlight table = find( source.getAlias() );
        if( table != null )
        {
            return table;
        }
        List<FieldVO> fields;
        try
        {
            AdHocModule.RequestContext context = page.getModule().getRequestContext();
            fields = new VLCommandClient( context.getReqHandler(), context.getReqFactory() ).getFields( source );
        }
        catch( ResponseException ex )
        {
            AHBaseUtils.logException( ex );
            add( new MessageDialog( source.getAlias(), ex.getMessage(), MessageDialog.TYPE_ERROR ) );
            fields = Collections.emptyList();
        }
        int n = tables.size();
        if( position == null )
        {
            position = new Point( 20 + n % 3 * 240, 20 + n / 3 * 320 + n % 3 * 30 );
        }
        table = new JoinHighlight( this, source, fields );
        table.setPositionX( new Extent( position.x ) );
        table.setPositionY( new Extent( position.y ) );
        tables.add( table );
        add( table );
        return table;
    }

    /**
     * @param joins the joins to draw after the next refreshJoins, null for none
     */
    public void setJoins( List<JoinVO> joins )
    {
        this.joins = joins == null ? new ArrayList<>() : new ArrayList<>( joins );
    }

    /**
     * Draws all links of the joins anew.
     */
    public void refreshJoins()
    {
        removeEditors( e -> true );
        for( JoinVO join : joins )
        {
            JoinHighlight source = find( join.getSource() ), target = find( join.getTarget() );
            if( source != null && target != null )
            {
                join.getLinks().forEach( link -> addEditor( link, source, target ) );
            }
        }
        layoutLinks( null );
        updateHint();
    }

    /**
     * Redraws all links (a join type shows on every link of its join) and reports the change.
     */
    public void updateJoins()
    {
        layoutLinks( null );
        updateHint();
        page.firePropertyChange( AbstractPage.PROP_USER_DATA_CHANGE, page.getPageType(), page.getUserChoices() );
    }

    /**
     * Removes the link, its editor and its join when that has no link left.
     */
    public void removeLink( Link link )
    {
        JoinVO join = link.getOwner();
        join.removeLink( link );
        if( join.getLinks().isEmpty() )
        {
            joins.removeIf( j -> j == join );
        }
        removeEditors( e -> e.getLink() == link );
        updateHint();
        page.firePropertyChange( AbstractPage.PROP_USER_DATA_CHANGE, page.getPageType(), page.getUserChoices() );
    }

    public List<TableSourceVO> getTablesources()
    {
        List<TableSourceVO> list = new ArrayList<>();
        tables.forEach( t -> list.add( t.getSource() ) );
        return list;
    }

    public List<JoinVO> getJoins()
    {
        return new ArrayList<>( joins );
    }

    /**
     * Removes all windows and links.
     */
    @Override
    public void removeAll()
    {
        super.removeAll();
        tables.clear();
        editors.clear();
        drawn.clear();
        joins.clear();
        selection.clear();
    }

    /**
     * The first click chooses a field, a click on a field of another window links the two, a
     * second click on the chosen field drops the choice.
     */
    void fieldClicked( JoinHighlight table, FieldVO field )
    {
        JoinHighlight first = selection.getTable();
        FieldVO firstField = selection.getField();
        if( first != null )
        {
            first.clearHighlight();
        }
        selection.clear();
        if( first == null || first == table && !field.equals( firstField ) )
        {
            selection.set( field, table );
            table.highlight( field );
            updateHint();
        }
        else if( first == table )
        {
            updateHint();
        }
        else
        {
            addLink( first, firstField, table, field );
            updateJoins();
        }
    }

    /**
     * Adds the link to the join of the two tables, or to a new join from the first to the second.
     */
    private void addLink( JoinHighlight first, FieldVO firstField, JoinHighlight second, FieldVO secondField )
    {
        String a = first.getSource().getAlias(), b = second.getSource().getAlias();
        for( JoinVO join : joins )
        {
            if( a.equals( join.getSource() ) && b.equals( join.getTarget() ) || b.equals( join.getSource() ) && a.equals( join.getTarget() ) )
            {
                boolean forward = a.equals( join.getSource() );
                Link link = forward ? new Link( firstField, secondField ) : new Link( secondField, firstField );
                if( !join.getLinks().contains( link ) )
                {
                    join.addLink( link );
                    addEditor( link, forward ? first : second, forward ? second : first );
                }
                return;
            }
        }
        JoinVO join = new JoinVO( a, b );
        Link link = new Link( firstField, secondField );
        join.addLink( link );
        joins.add( join );
        addEditor( link, first, second );
    }

    private void addEditor( Link link, JoinHighlight source, JoinHighlight target )
    {
        VisualLinkEditor editor = new VisualLinkEditor( this, link, msg );
        editor.setSourceTable( source );
        editor.setTargetTable( target );
        editors.add( editor );
        add( editor );
    }

    /**
     * Closing a window removes its table source and its joins.
     */
    void removeTable( JoinHighlight table )
    {
        String alias = table.getSource().getAlias();
        joins.removeIf( j -> alias.equals( j.getSource() ) || alias.equals( j.getTarget() ) );
        removeEditors( e -> e.getSourceTable() == table || e.getTargetTable() == table );
        tables.remove( table );
        remove( table );
        if( selection.getTable() == table )
        {
            selection.clear();
        }
        updateJoins();
    }

    private void removeEditors( Predicate<VisualLinkEditor> which )
    {
        editors.stream().filter( which ).forEach( this::remove );
        editors.removeIf( which );
        drawn.keySet().removeIf( which );
    }

    /**
     * A link editor redraws its menu whenever it is laid out or its join type or operator changes, and
     * EchoPointNG then leaves the old pop-up in the page under the same id, which breaks the menu. So
     * an editor already drawn is replaced by a new one (new ids) when any of these changed.
     */
    private VisualLinkEditor replaceEditor( int i )
    {
        VisualLinkEditor old = editors.get( i );
        VisualLinkEditor editor = new VisualLinkEditor( this, old.getLink(), msg );
        editor.setSourceTable( old.getSourceTable() );
        editor.setTargetTable( old.getTargetTable() );
        remove( old );
        drawn.remove( old );
        add( editor );
        editors.set( i, editor );
        return editor;
    }

    /**
     * Removed with its page, the canvas leaves its editors' pop-ups in the browser as well: every
     * editor is replaced when the page is shown again (see replaceEditor).
     */
    @Override
    public void dispose()
    {
        super.dispose();
        drawn.replaceAll( ( editor, state ) -> "" );
    }

    /** Lays out the links changed in their menus (the operator tells the canvas nothing). */
    @Override
    public void validate()
    {
        super.validate();
        layoutLinks( null );
    }

    private JoinHighlight find( String alias )
    {
        for( JoinHighlight t : tables )
        {
            if( t.getSource().getAlias().equals( alias ) )
            {
                return t;
            }
        }
        return null;
    }

    /**
     * Places the links that end at the table, or all links for null. Windows side by side are
     * linked between their facing edges (types 0 and 1), windows above each other around their
     * left edges (2, 3) or, without room on the left, their right edges (4, 5). The index counts
     * the links between the same two windows, so their lines keep apart.
     */
    void layoutLinks( JoinHighlight table )
    {
        for( int i = 0; i < editors.size(); i++ )
        {
            VisualLinkEditor editor = editors.get( i );
            JoinHighlight s = editor.getSourceTable(), t = editor.getTargetTable();
            if( table != null && s != table && t != table )
            {
                continue;
            }
            int index = 1;
            for( VisualLinkEditor other : editors )
            {
                if( other == editor )
                {
                    break;
                }
                if( other.getSourceTable() == s && other.getTargetTable() == t || other.getSourceTable() == t && other.getTargetTable() == s )
                {
                    index++;
                }
            }
            int sy = s.getFieldY( editor.getLink().getSourceField() ), ty = t.getFieldY( editor.getLink().getTargetField() );
            int sl = s.getPositionX().getValue(), sr = sl + s.getWidth().getValue();
            int tl = t.getPositionX().getValue(), tr = tl + t.getWidth().getValue();
            int type, x, width;
            if( sr + STEP <= tl || tr + STEP <= sl )
            {
                boolean sourceLeft = sr <= tl;
                x = sourceLeft ? sr : tr;
                width = (sourceLeft ? tl : sl) - x;
                // 0: the left window's field is the lower one
                type = (sourceLeft ? sy > ty : ty > sy) ? 0 : 1;
            }
            else
            {
                int upperLeft = sy <= ty ? sl : tl, lowerLeft = sy <= ty ? tl : sl;
                int upperRight = sy <= ty ? sr : tr, lowerRight = sy <= ty ? tr : sr;
                x = Math.min( upperLeft, lowerLeft ) - STEP * index;
                if( x >= 0 )
                {
                    width = Math.max( upperLeft, lowerLeft ) - x;
                    type = upperLeft >= lowerLeft ? 2 : 3;
                }
                else
                {
                    x = Math.min( upperRight, lowerRight );
                    width = Math.max( upperRight, lowerRight ) + STEP * index - x;
                    type = upperRight <= lowerRight ? 4 : 5;
                }
            }
            Rectangle bounds = new Rectangle( x, Math.min( sy, ty ), width, Math.abs( sy - ty ) );
            String state = type + " " + index + " " + bounds + " " + editor.getLink().getOwner().getJoinType() + " " + editor.getLink().getJoinOp();
            if( state.equals( drawn.get( editor ) ) )
            {
                continue;
            }
            editor = drawn.containsKey( editor ) ? replaceEditor( i ) : editor;
            drawn.put( editor, state );
            editor.setType( type );
            editor.setIndex( index );
            editor.setBounds( bounds );
        }
    }

    private void updateHint()
    {
        if( selection.hasField() )
        {
            page.showJoinHint( false );
        }
        else if( needsJoinHint() )
        {
            page.showJoinHint( true );
        }
        else
        {
            page.hideJoinPane();
        }
    }
}
