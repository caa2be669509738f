/*
 * Builds the visual-linking page: a resizable split with a tree of a database's tables, views and
 * stored procedures on the left, and a join canvas under a hint strip on the right. setPageData
 * rebuilds the tree from a DatabaseVO, grouping sources by catalog and schema through the
 * recursive addTreeLevel, which ends in addTableSourceNodes. Each source row renders as a drag
 * source plus an add button, and both feed a DropActionListener that hands a drop event to the
 * canvas. setUserChoices loads a JoinListVO into the canvas and getUserChoices reads one back from
 * it.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.DatabaseVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.remote.gui.echo2.PreventSelectionSplitPane;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.style.AdHocStyles;
import com.inet.remote.gui.modules.adhoc.AdHocIcons;
import com.inet.remote.gui.modules.adhoc.components.PanelFactory;
import com.inet.remote.gui.modules.adhoc.page.vlinking.FieldSelection;
import com.inet.remote.gui.modules.adhoc.page.vlinking.JoinCanvas;
import com.inet.remote.gui.modules.adhoc.page.vlinking.JoinHighlight;
import com.inet.remote.gui.modules.adhoc.page.vlinking.LinkDragSource;

import echopointng.Tree;
import echopointng.tree.DefaultMutableTreeNode;
import echopointng.tree.DefaultTreeCellRenderer;
import echopointng.tree.DefaultTreeModel;
import echopointng.tree.TreeNode;
import echopointng.tree.TreePath;
import echopointng.tree.TreeSelectionModel;

import java.util.Iterator;
import java.util.List;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.extras.app.event.DropEvent;

/**
 * Besides being a page, it listens for actions: any event it receives is passed on to the
 * navigation listener as a request for the next page.
 */
public class VisualLinkingPage extends AbstractPage implements ActionListener {

  // the data
  private DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();

  /**
   * Last database shown; setPageData compares against it to skip rebuilding the tree for the same
   * data.
   */
  private DatabaseVO database;

  // visual components
  private Tree tree;

  // visual component
  private JoinCanvas joinCanvas;

  /**
   * Text for a catalog or schema group node whose source has no name at that level.
   */
  private String currentLabel;

  private String tableLabel;

  private String viewLabel;

  private String spLabel;

  /**
   * Vertical split over the canvas; a separator position of 0 hides the hint strip and 30 shows
   * it.
   */
  private SplitPane joinSplit;

  private Label joinHint;

  public static final ResourceImageReference dbIcon = AdHocIcons.getIcon( "db_16.png" );

  public static final ResourceImageReference tableIcon = AdHocIcons.getIcon( "table_16.png" );

  public static final ResourceImageReference viewIcon = AdHocIcons.getIcon( "view_16.png" );

  public static final ResourceImageReference spIcon = AdHocIcons.getIcon( "sp_16.png" );

  private final Msg msg;

  /**
   * Standard constructor
   */
  public VisualLinkingPage(Msg msg)
  {
    super( PageType.VisualLinking );
    this.msg = msg;
    // build layout
    buildLayout();
    // The labels are read after buildLayout, but the renderer and addTableSourceNodes only use
    // them later, when rows are rendered or setPageData runs.
    currentLabel = msg.getMsg( "VisualLink.current" );
    tableLabel = msg.getMsg( "VisualLink.table" );
    viewLabel = msg.getMsg( "VisualLink.view" );
    spLabel = msg.getMsg( "VisualLink.sp" );
  }

  private void buildLayout()
  {
    // Left part holds the tree, initially 300 pixels wide; the right part holds the join split.
    SplitPane splitter = new PreventSelectionSplitPane();
    splitter.setOrientation( SplitPane.ORIENTATION_HORIZONTAL_LEFT_RIGHT );
    splitter.setSeparatorPosition( new Extent( 300 ) );
    splitter.setResizable( true );
    splitter.setStyleName( AdHocStyles.splitDefault.getName() );
    add( splitter );

    tree = new Tree( rootNode );
    splitter.add( PanelFactory.create( tree, null, null ) );

    rootNode.setAllowsChildren( true );

    // Only one tree node can be selected at a time.
    tree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
    tree.setLinesDrawn( false );
    tree.setCellRenderer( new DefaultTreeCellRenderer() {

      @Override
      public Label getTreeCellRendererText( Tree tree, Object node, boolean lead, boolean expanded, boolean leaf )
      {
        // This override yields no text label; the component method below calls the superclass
        // version directly, so it still gets the default text and colours.
        return null;
      }

      public Component getTreeCellRendererComponent( Tree tree, Object node, boolean lead, boolean expanded,
                                                     boolean leaf )
      {
        // The default text and colours are copied into a new label, so setting the icon and alias
        // never changes the superclass label.
        Label label = super.getTreeCellRendererText( tree, node, lead, expanded, leaf );
        Label defaultRenderer = new Label( label.getText() );
        defaultRenderer.setBackground( label.getBackground() );
        defaultRenderer.setForeground( label.getForeground() );
        if( node instanceof DefaultMutableTreeNode )
        {
          Object vo = ((DefaultMutableTreeNode)node).getUserObject();
          if( vo instanceof TableSourceVO )
          {
            // Position among siblings, used only to shade every second row, e.g. indexes 0, 2 and
            // 4 get a grey background.
            int index = ((DefaultMutableTreeNode)node).getParent().getIndex( (TreeNode)node );
            defaultRenderer.setText( ((TableSourceVO)vo).getAlias() );
            switch( (((TableSourceVO)vo).getType()) )
            {
              case TableSourceVO.TYPE_TABLE:
                defaultRenderer.setIcon( tableIcon );
                return buildCellGrid(defaultRenderer, vo, index);
              case TableSourceVO.TYPE_VIEW:
                defaultRenderer.setIcon( viewIcon );
                return buildCellGrid(defaultRenderer, vo, index);
              case TableSourceVO.TYPE_PROCEDURE:
                defaultRenderer.setIcon( spIcon );
                return buildCellGrid(defaultRenderer, vo, index);
              // A source of any other type falls through and is shown as a plain label with its
              // alias and no icon.
              default:
            }
          }
          else
          {
            // Group nodes hold plain strings, so their icon is chosen by comparing with the
            // localized group labels; any other node with children, such as the root or a catalog
            // or schema group, gets the database icon.
            if( tableLabel.equals( vo ) )
            {
              defaultRenderer.setIcon( tableIcon );
            }
            else if( viewLabel.equals( vo ) )
            {
              defaultRenderer.setIcon( viewIcon );
            }
            else if( spLabel.equals( vo ) )
            {
              defaultRenderer.setIcon( spIcon );
            }
            else if( !((DefaultMutableTreeNode)node).isLeaf() )//has children
            {
              defaultRenderer.setIcon( dbIcon );
            }
          }
        }
        return defaultRenderer;
      }

      // Lays out one source row: the draggable label fills the first column and the add button
      // sits in a 20 pixel second column.
      private Grid buildCellGrid(Label defaultRenderer, Object vo, int index)
      {
        Grid ret = new Grid();
        ret.setWidth( new Extent(99, Extent.PERCENT));
        ret.setColumnWidth( 1, new Extent( 20 ) );
        // The drag source is tied to the canvas both as drop target and drop listener, so dragging
        // a row onto the canvas reaches it.
        LinkDragSource dragSource = new LinkDragSource( defaultRenderer, vo );
        dragSource.addDropTarget( joinCanvas );
        dragSource.addDropTargetListener( joinCanvas );
        ret.add( dragSource );
        Button addRight = new Button( AdHocIcons.getIcon( "t_visuallinking_16.gif" ) );
        addRight.setStyleName( AdHocStyles.buttonAddColumn.getName() );
        // One listener serves the button click and the drag source's action, so both add the
        // source to the canvas in the same way.
        DropActionListener dropListener = new DropActionListener( dragSource, joinCanvas );
        addRight.addActionListener( dropListener );
        dragSource.addActionListener( dropListener );
        ret.add( addRight );
        if( index % 2 == 0 )
        {
          ret.setBackground( new Color( 240, 240, 240 ) );
          addRight.setBackground( new Color( 240, 240, 240 ) );
        }
        return ret;
      }
    } );

    // //////////////////////////////////////////////////////////////// Right Part
    joinSplit = new SplitPane( SplitPane.ORIENTATION_VERTICAL_TOP_BOTTOM, new Extent( 0 ) );
    // The hint strip starts at 0 height and stays hidden until showJoinHint sets the separator.
    splitter.add( joinSplit );
    Grid grid = new Grid( 1 );
    grid.setWidth( new Extent(99, Extent.PERCENT));
    grid.setHeight( new Extent(99, Extent.PERCENT));
    GridLayoutData layoutData = new GridLayoutData();
    layoutData.setAlignment( new Alignment( Alignment.CENTER, Alignment.CENTER ) );
    joinHint = new Label();
    joinHint.setLayoutData( layoutData );
    joinHint.setStyleName( AdHocStyles.labelOnPageBG.getName());
    grid.add( joinHint );
    joinSplit.add( grid );
    // The canvas is created last; the renderer reads this field only when rows are drawn, after
    // this method has returned.
    joinCanvas = new JoinCanvas( this, msg );
    joinSplit.add( PanelFactory.create( joinCanvas, null, null ) );
  }

  /* (non-Javadoc)
   * @see com.inet.remote.gui.modules.adhoc.page.AbstractPage#setUserChoices(com.inet.adhoc.base.model.VO)
   */
  @Override
  public void setUserChoices( VO userChoices )
  {
    // A leftover field selection on the canvas is cleared and its table unhighlighted before new
    // choices arrive; the canvas then decides whether the hint strip is shown or hidden.
    FieldSelection sel = joinCanvas.getSelection();
    if( sel != null )
    {
      JoinHighlight table = sel.getTable();
      sel.clear();
      if( table != null )
        table.clearHighlight();
      if( joinCanvas.needsJoinHint() )
        showJoinHint( true );
      else
        hideJoinPane();
    }
    // Null empties the canvas; otherwise the canvas is rebuilt only when the choices differ from
    // what getUserChoices builds from it now, so loading the same choices again leaves the canvas
    // untouched.
    JoinListVO vo = (JoinListVO)userChoices;
    if( vo == null )
    {
      joinCanvas.removeAll();
      joinCanvas.setJoins( null );
      hideJoinPane();
    }
    else if( !vo.equals( getUserChoices() ) )
    {
      joinCanvas.removeAll();
      joinCanvas.setJoins( null );

      List sources = vo.getTableSourceList();
      if( sources != null )
      {
        Iterator sourceIterator = sources.iterator();
        while( sourceIterator.hasNext() )
        {
          TableSourceVO source = (TableSourceVO)sourceIterator.next();
          // Sources are placed first so the joins set next can refer to them.
          joinCanvas.addSource( source, null );
        }
      }
      List joinList = vo.getJoinList();
      if( joinList != null )
        joinCanvas.setJoins( joinList );
      // Redraws the join lines once sources and joins are both in place.
      joinCanvas.refreshJoins();
    }

    // The parent class keeps the choices after the canvas has been updated.
    super.setUserChoices( userChoices );
  }

  /* (non-Javadoc)
   * @see com.inet.remote.gui.modules.adhoc.page.AbstractPage#firePropertyChange(java.lang.String, java.lang.Object, java.lang.Object)
   */
  @Override
  public void firePropertyChange( String propertyName, Object oldObj, Object newObj )
  {
    // Only passes the event on to the parent class.
    super.firePropertyChange( propertyName, oldObj, newObj );
  }

  /* (non-Javadoc)
   * @see com.inet.remote.gui.modules.adhoc.page.AbstractPage#setPageData(com.inet.adhoc.base.model.VO)
   */
  @Override
  public void setPageData( VO pageData )
  {
    DatabaseVO db = ( DatabaseVO ) pageData;
    // Rebuilds only when the database changed: an identical reference skips, old null with a new
    // value rebuilds, and two equal objects skip.
    if( this.database != db && ( this.database == null || !this.database.equals( db ) ) )
    {
      rootNode.removeAllChildren();
      this.database = db;
      if( db != null )
      {
        rootNode.setUserObject( db.getDatasourceName() );
        ((DefaultTreeModel)tree.getModel()).nodeStructureChanged( rootNode );
        if( db.isEmpty() )
          ((DefaultTreeModel)tree.getModel()).nodeStructureChanged( rootNode );
        else
        {
          List<TableSourceVO> source = db.getTableSourceList();
          // Oracle groups by schema first and catalog second; other databases group by catalog
          // first and schema second.
          boolean oracle = db.isOracle();
          // addTreeLevel groups only consecutive sources with equal names, so it relies on this
          // order.
          AHBaseUtils.sortTables( source, db.isOracle() );
          boolean hasFirstLevelNames = false;
          // Records whether any source has a name for the first grouping level. That is the schema
          // for Oracle and the catalog otherwise. The next loop does the same for the second level.
          for( TableSourceVO s : source )
          {
            if( (oracle ? s.getSchema() : s.getCatalog()) != null )
            {
              hasFirstLevelNames = true;
              break;
            }
          }
          boolean hasSecondLevelNames = false;
          for( TableSourceVO s : source )
          {
            if( (oracle ? s.getCatalog() : s.getSchema()) != null )
            {
              hasSecondLevelNames = true;
              break;
            }
          }
          // Oracle starts at level 4 and steps down by 2 per recursion: 4 groups by schema, 2 by
          // catalog and 0 by type; otherwise 3 groups by catalog, 1 by schema and -1 by type.
          addTreeLevel( rootNode, source, oracle ? 4 : 3, hasFirstLevelNames,
                        hasSecondLevelNames );
          // Walks down first children to find the first type group to expand; e.g. root, catalog,
          // schema, then "Tables", where the loop stops because the first child of "Tables" is a
          // source leaf.
          DefaultMutableTreeNode node = (DefaultMutableTreeNode)rootNode.getFirstChild();
          while( node != null && node.getChildCount() > 0 && !node.getFirstChild().isLeaf() )
          {
            node = (DefaultMutableTreeNode)node.getFirstChild();
            if( node.getUserObject() instanceof TableSourceVO )
              break;
          }
          ((DefaultTreeModel)tree.getModel()).nodeStructureChanged( rootNode );
          // The structure change is announced before expanding, so the tree knows the new nodes.
          if( node != null )
          {
            tree.expandPath( new TreePath( node.getPath() ) );
          }
        }
      }
      else
      {
        ((DefaultTreeModel)tree.getModel()).nodeStructureChanged( rootNode );
      }
    }
  }

  /**
   * Collapses the hint strip to 0 height.
   */
  public void hideJoinPane()
  {
    joinSplit.setSeparatorPosition( new Extent( 0 ) );
  }

  /**
   * firstJoin picks between the two hint texts; either way the strip is shown 30 pixels high.
   */
  public void showJoinHint( boolean firstJoin )
  {
    if( firstJoin )
    {
      joinHint.setText( msg.getMsg( "VisualLink.JoinHint1" ) );
    }
    else
    {
      joinHint.setText( msg.getMsg( "VisualLink.JoinHint2" ) );
    }
    joinSplit.setSeparatorPosition( new Extent( 30 ) );
  }

  @Override
  public VO getUserChoices()
  {
    // Returns null when the canvas has neither sources nor joins; otherwise joins are added before
    // table sources.
    JoinListVO choices = new JoinListVO();
    List sources = joinCanvas.getTablesources();
    List joins = joinCanvas.getJoins();
    if( sources.isEmpty() && joins.isEmpty() )
      return null; /* no data on page */
    Iterator iterator = joins.iterator();
    while( iterator.hasNext() )
    {
      choices.addJoin( (JoinVO)iterator.next() );
    }

    iterator = sources.iterator();
    while( iterator.hasNext() )
    {
      choices.addTableSource( (TableSourceVO)iterator.next() );
    }

    return choices;
  }

  /**
   * @see nextapp.echo2.app.event.ActionListener#actionPerformed(nextapp.echo2.app.event.ActionEvent)
   */
  @Override
  public void actionPerformed( ActionEvent e )
  {
    // The original event source is kept, only the command becomes ACTION_NEXT.
    getNavigationListener().actionPerformed( new ActionEvent( e.getSource(), "ACTION_NEXT" ) );
  }

  /**
   * Returns the child so the call can feed the recursion in addTreeLevel directly.
   */
  private DefaultMutableTreeNode addChildNode( DefaultMutableTreeNode parent, DefaultMutableTreeNode child )
  {
    parent.setAllowsChildren( true );
    parent.add( child );
    return child;
  }

  /**
   * Levels 4 and 1 group by schema, levels 3 and 2 by catalog.
   */
  private String selectName( TableSourceVO ts, int levelOrientation )
  {
    return (levelOrientation == 4 || levelOrientation == 1 ? ts.getSchema()
                                                           : ts.getCatalog());
  }

  /**
   * Splits the list into runs of sources with equal names at this level and recurses on each run
   * with the level lowered by 2, ending in type groups once the level is 0 or less. It expects a
   * non-empty list, as it reads the first entry. Example: names A, A, B give a node A holding the
   * first two sources and a node B holding the third.
   */
  private void addTreeLevel( DefaultMutableTreeNode root, List<TableSourceVO> list, int levelOrientation,
                             boolean hasFirstLevelNames, boolean hasSecondLevelNames )
  {
    if( levelOrientation > 0 )
    {
      // If no source at all has a name for this level, no group nodes are made and the runs go
      // straight into root.
      boolean reqLevel = true;
      if( levelOrientation == 4 || levelOrientation == 3 )
        reqLevel = hasFirstLevelNames;
      else
        reqLevel = hasSecondLevelNames;

      String lastName = selectName( list.get( 0 ), levelOrientation );

      int fromIndex = 0;
      for( int i = 0; i < list.size(); i++ )
      {
        TableSourceVO ts = list.get( i );
        String name = selectName( ts, levelOrientation );
        // At index 0 the first name is compared with itself, so no empty run is ever passed on.
        if( AHBaseUtils.compareStrings( lastName, name, true ) != 0 )
        {
          addTreeLevel( reqLevel ? addChildNode( root, new DefaultMutableTreeNode( lastName == null ? currentLabel
                                                                                                    : lastName ) )
                                : root, list.subList( fromIndex, i ), levelOrientation - 2, hasFirstLevelNames, hasSecondLevelNames );
          // The run just closed ends before index i, so the next run starts at i.
          fromIndex = i;
        }
        lastName = name;
      }
      // The last run is never closed inside the loop and is added here.
      addTreeLevel( reqLevel ? addChildNode( root, new DefaultMutableTreeNode( lastName == null ? currentLabel
                                                                                                : lastName ) ) : root,
                    list.subList( fromIndex, list.size() ), levelOrientation - 2, hasFirstLevelNames, hasSecondLevelNames );
    }
    else
    {
      addTableSourceNodes( root, list );
    }
  }

  /**
   * Sorts sources into Tables, Views and Procedures groups in that order, adding a group only if
   * it has entries; sources of any other type are left out.
   */
  private void addTableSourceNodes( DefaultMutableTreeNode root, List list )
  {
    DefaultMutableTreeNode tables = new DefaultMutableTreeNode( tableLabel );
    DefaultMutableTreeNode views = new DefaultMutableTreeNode( viewLabel );
    DefaultMutableTreeNode sps = new DefaultMutableTreeNode( spLabel );
    Iterator iterator = list.iterator();
    while( iterator.hasNext() )
    {
      TableSourceVO source = (TableSourceVO)iterator.next();
      DefaultMutableTreeNode node = new DefaultMutableTreeNode( source );
      if( source.getType() == TableSourceVO.TYPE_TABLE )
        tables.add( node );
      else if( source.getType() == TableSourceVO.TYPE_VIEW )
        views.add( node );
      else if( source.getType() == TableSourceVO.TYPE_PROCEDURE )
        sps.add( node );
    }
    if( tables.getChildCount() > 0 )
      root.add( tables );
    if( views.getChildCount() > 0 )
      root.add( views );
    if( sps.getChildCount() > 0 )
      root.add( sps );
  }

  /**
   * Drop on canvas action listener
   */
  private static class DropActionListener implements ActionListener
  {
    /**
     * The row's drag source, reported as the source of each drop.
     */
    private final LinkDragSource dropSource;

    private final JoinCanvas joinCanvas;

    /**
     * Creates an instance of the drop action listener.
     * 
     * @param dropSource the source that is dropped.
     * @param joinCanvas the canvas that receives the drop.
     */
    public DropActionListener( LinkDragSource dropSource, JoinCanvas joinCanvas ) {
      this.dropSource = dropSource;
      this.joinCanvas = joinCanvas;
    }

    /**
     * @see nextapp.echo2.app.event.ActionListener#actionPerformed(nextapp.echo2.app.event.ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
      // A click counts as a drop of this row's source onto the canvas.
      joinCanvas.dropPerformed( new DropEvent( dropSource, joinCanvas ) );
    }
  }

}
