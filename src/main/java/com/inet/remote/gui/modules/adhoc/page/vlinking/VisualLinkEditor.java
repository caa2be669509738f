/*
 * Draws one link between two table highlights as an absolutely positioned overlay: three black
 * line segments routed in one of six layouts, up to four arrowheads, and a small drop-down menu on
 * the bend for picking the join type or comparison operator, or deleting the link. The constructor
 * builds the menus. The caller then sets the source and target tables, the layout type and the
 * index, and calls setBounds, which places the menu and hands off to layoutSegments. Menu
 * listeners write changes to the link or its owner, then refresh icons and arrow visibility
 * without redoing the layout.
 */
package com.inet.remote.gui.modules.adhoc.page.vlinking;

import com.inet.adhoc.base.model.Link;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.adhoc.AdHocIcons;
import com.inet.remote.gui.style.AdHocStyles;

import echopointng.ContainerEx;
import echopointng.MenuBar;
import echopointng.MenuButton;
import echopointng.MenuItem;

import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.AwtImageReference;
import nextapp.echo2.app.Border;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.FillImage;
import nextapp.echo2.app.FillImageBorder;
import nextapp.echo2.app.FloatingPane;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.Style;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

public class VisualLinkEditor extends ContainerEx implements FloatingPane {

    /**
     * Bare icons: menu entries combine them with iconSelected through createIconImage, while the
     * menu button shows them directly.
     */
    private static final ResourceImageReference iconJoinInner = AdHocIcons.getIcon( "JoinType_I.png" );

    private static final ResourceImageReference iconJoinLeftOuter = AdHocIcons.getIcon( "JoinType_LO.png" );

    private static final ResourceImageReference iconJoinRightOuter = AdHocIcons.getIcon( "JoinType_RO.png" );

    private static final ResourceImageReference iconJoinFullOuter = AdHocIcons.getIcon( "JoinType_FO.png" );

    private static final ResourceImageReference iconOpEqual = AdHocIcons.getIcon( "JoinOp_EQ.png" );

    private static final ResourceImageReference iconOpGreaterEqual = AdHocIcons.getIcon( "JoinOp_GET.png" );

    private static final ResourceImageReference iconOpGreater = AdHocIcons.getIcon( "JoinOp_GT.png" );

    private static final ResourceImageReference iconOpLesserEqual = AdHocIcons.getIcon( "JoinOp_LET.png" );

    private static final ResourceImageReference iconOpLesser = AdHocIcons.getIcon( "JoinOp_LT.png" );

    private static final ResourceImageReference iconOpNotEqual = AdHocIcons.getIcon( "JoinOp_NE.png" );

    /**
     * Check mark drawn to the left of an entry's icon when that entry is selected.
     */
    private static final ResourceImageReference iconSelected = AdHocIcons.getIcon( "Selected.png" );

    /**
     * Model edited by the menus: the operator is read from and written to the link itself, the
     * join type to its owner.
     */
    private Link link;

    /**
     * Both table highlights must be set before setBounds, deleteListener or configureSegment runs,
     * since their z-index, position and style are read there.
     */
    private JoinHighlight sourceTable;

    private JoinHighlight targetTable;
    
    /**
     * Fixed 40 by 20 box holding the menu bar; setBounds centres it on the vertical segment using
     * these sizes.
     */
    private ContainerEx menuContainer;
    
    /**
     * Routing variant set by setType. 0 and 1 draw a step with the vertical near the middle, 2 and
     * 3 put the vertical on the left edge, 4 and 5 on the right edge. Any other value skips every
     * routing branch.
     */
    private int type = 0;
    
    /**
     * Top-level button whose icon shows the current join type; the constructor gives it no icon,
     * so it has none until updateButtonIcon runs from setBounds or joinTypeListener.
     */
    private MenuButton joinTypeButton;
    
    /**
     * The action command is the join type id (0 to 3) given in createMenuItem. The type is stored
     * on link.getOwner(), not on the link. Icons and arrows are refreshed before
     * canvas.updateJoins() runs.
     */
    private ActionListener joinTypeListener = new ActionListener() {
        @Override
        public void actionPerformed( ActionEvent e ) {
            int type = Integer.parseInt( e.getActionCommand() );
            link.getOwner().setJoinType( type );
            updateJoinTypeIcons();
            updateButtonIcon();
            // Changing visibility is enough here because layoutSegments has already placed the
            // arrows for the current layout.
            updateArrowVisibility();
            canvas.updateJoins();
        }
    };

    /**
     * Order matters: the first call reads the old operator from the link to unmark its entry, so
     * it must run before setJoinOp. Otherwise the new entry would be unmarked and the old check
     * mark would remain.
     */
    private ActionListener joinOpListener = new ActionListener() {
        @Override
        public void actionPerformed( ActionEvent e ) {
            updateJoinOpIcon( false );
            int op = Integer.parseInt( e.getActionCommand() );
            link.setJoinOp( op );
            updateJoinOpIcon( true );
        }
    };

    /**
     * Removes the link through the canvas, then has both table highlights refresh their links, so
     * both must have been set.
     */
    private ActionListener deleteListener = new ActionListener() {
        @Override
        public void actionPerformed( ActionEvent e ) {
            canvas.removeLink( link );
            sourceTable.updateLinks();
            targetTable.updateLinks();
        }
    };

    private final JoinCanvas canvas;
    
    /**
     * Four 10 by 7 arrowheads. layoutSegments places and adds only the ones the current layout
     * uses, and updateArrowVisibility decides which of them show.
     */
    private ContainerEx arrowLeftFirst;
    
    private ContainerEx arrowRightFirst;

    private ContainerEx arrowLeftSecond;
    
    private ContainerEx arrowRightSecond;
    
    /**
     * Kept as fields so their icons can be redrawn when the selection changes.
     */
    private MenuItem joinInnerItem;
    
    private MenuItem joinRightOuterItem;

    private MenuItem joinLeftOuterItem;

    private MenuItem joinFullOuterItem;

    private MenuItem opEqualItem;

    private MenuItem opGreaterItem;

    private MenuItem opGreaterEqualItem;

    private MenuItem opLesserItem;

    private MenuItem opLesserEqualItem;

    private MenuItem opNotEqualItem;

    /**
     * Created on the first layoutSegments call and reused afterwards. First is the top horizontal
     * line at insetY, Second the bottom one at rectangle.height plus insetY.
     */
    private ContainerEx lineHorizontalFirst;
    
    private ContainerEx lineVertical;

    private ContainerEx lineHorizontalSecond;
    
    /**
     * Offset step for the route: each step moves the vertical, or lengthens the short stub, by 30
     * pixels. setBounds raises values below 1 to 1.
     */
    private int index = 0;

    public VisualLinkEditor( JoinCanvas canvas, Link link, Msg msg ) {
    	this.canvas = canvas;
        this.link = link;
        setPosition(ContainerEx.ABSOLUTE);
       

        menuContainer = new ContainerEx();
        menuContainer.setPosition(ContainerEx.ABSOLUTE);
        menuContainer.setWidth(new Extent(40));
        menuContainer.setHeight(new Extent(20));
        
        arrowLeftFirst = new ContainerEx();
        arrowLeftFirst.setBackgroundImage(new FillImage(AdHocIcons.getIcon("arrow_left.gif")));
        arrowLeftFirst.setPosition(ContainerEx.ABSOLUTE);
        arrowLeftFirst.setWidth(new Extent(10));
        arrowLeftFirst.setHeight(new Extent(7));
        
        arrowRightFirst = new ContainerEx();
        arrowRightFirst.setBackgroundImage(new FillImage(AdHocIcons.getIcon("arrow_right.gif")));
        arrowRightFirst.setPosition(ContainerEx.ABSOLUTE);
        arrowRightFirst.setWidth(new Extent(10));
        arrowRightFirst.setHeight(new Extent(7));
        
        arrowLeftSecond = new ContainerEx();
        arrowLeftSecond.setBackgroundImage(new FillImage(AdHocIcons.getIcon("arrow_left.gif")));
        arrowLeftSecond.setPosition(ContainerEx.ABSOLUTE);
        arrowLeftSecond.setWidth(new Extent(10));
        arrowLeftSecond.setHeight(new Extent(7));
        
        arrowRightSecond = new ContainerEx();
        arrowRightSecond.setBackgroundImage(new FillImage(AdHocIcons.getIcon("arrow_right.gif")));
        arrowRightSecond.setPosition(ContainerEx.ABSOLUTE);
        arrowRightSecond.setWidth(new Extent(10));
        arrowRightSecond.setHeight(new Extent(7));

        // Borders, insets, background and icon margin are cleared so only the join type icon
        // shows, framed by the menu bar's 1 px black border.
        joinTypeButton = new MenuButton();
        joinTypeButton.setKeepAlive(false);
        joinTypeButton.setLeftOffset(-1);
        joinTypeButton.setMenuAlwaysOnTop(true);
        joinTypeButton.setStyleName(AdHocStyles.defaultDropDown.getName());
        joinTypeButton.setBorder(new Border(0, Color.BLACK, Border.STYLE_NONE));
        joinTypeButton.setBackground(null);
        joinTypeButton.setInsets(new Insets(0));
        joinTypeButton.setOutsets(new Insets(0));
        joinTypeButton.setMenuOutsets(new Insets(0));
        joinTypeButton.setMenuInsets(new Insets(0));
        joinTypeButton.setIconTextMargin(new Extent(0));

        MenuBar menuBar = new MenuBar(joinTypeButton);
        menuBar.setStyleName("gibtsnicht");
        menuBar.setBorder(new Border(1, Color.BLACK, Border.STYLE_SOLID));
        menuBar.setBackground(null);
        menuBar.setInsets(new Insets(0));
        menuBar.setOutsets(new Insets(0));
        
        menuContainer.add(menuBar);

        MenuButton joinTypes = new MenuButton(msg.getMsg("VisualLink.joinType"));
        joinTypes.setLeftOffset(-2);
        joinTypes.setTopOffset(-1);
        joinTypes.setMenuOutsets(new Insets(0));
        joinTypes.setMenuInsets(new Insets(0));
        joinTypes.setStyleName( AdHocStyles.defaultDropDown.getName() );
        joinTypes.setSubmenuImage( AdHocIcons.getIcon( "Submenu.png" ) );

        // Each item's id becomes its action command, which joinTypeListener parses back. The
        // selected flag reflects the join type only at construction; later changes go through
        // updateJoinTypeIcons.
        joinInnerItem = createMenuItem( 0, msg.getMsg( "VisualLink.inner" ),
                                        iconJoinInner, joinTypeListener, 0 == link.getOwner().getJoinType() );
        joinTypes.add( joinInnerItem );

        joinLeftOuterItem = createMenuItem( 1, msg.getMsg( "VisualLink.left_outer" ),
                                            iconJoinLeftOuter, joinTypeListener, 1 == link.getOwner().getJoinType() );
        joinTypes.add( joinLeftOuterItem);

        joinRightOuterItem = createMenuItem( 2, msg.getMsg( "VisualLink.right_outer" ),
                                             iconJoinRightOuter, joinTypeListener, 2 == link.getOwner().getJoinType());
        joinTypes.add( joinRightOuterItem);

        joinFullOuterItem = createMenuItem( 3, msg.getMsg( "VisualLink.full_outer" ),
                                            iconJoinFullOuter, joinTypeListener, 3 == link.getOwner().getJoinType() );
        joinTypes.add( joinFullOuterItem);

        joinTypeButton.add( joinTypes );

        MenuButton operators = new MenuButton(msg.getMsg("VisualLink.linkType"));
        operators.setLeftOffset(-2);
        operators.setTopOffset(-1);
        operators.setMenuOutsets(new Insets(0));
        operators.setMenuInsets(new Insets(0));
        operators.setStyleName( AdHocStyles.defaultDropDown.getName() );
        operators.setSubmenuImage( AdHocIcons.getIcon( "Submenu.png" ) );

        // Operator ids 0 to 5 here must match the cases in updateJoinOpIcon, or that entry's icon
        // will never change.
        opEqualItem = createMenuItem( 0, msg.getMsg( "VisualLink.equal" ),
                                      iconOpEqual, joinOpListener, 0 == link.getJoinOp() );
        operators.add( opEqualItem );

        opGreaterItem = createMenuItem( 1, msg.getMsg( "VisualLink.greater" ),
                                        iconOpGreater, joinOpListener, 1 == link.getJoinOp() );
        operators.add( opGreaterItem );

        opGreaterEqualItem = createMenuItem( 2, msg.getMsg( "VisualLink.greater_equal" ),
                                             iconOpGreaterEqual, joinOpListener, 2 == link.getJoinOp() );
        operators.add( opGreaterEqualItem );

        opLesserItem = createMenuItem( 3, msg.getMsg( "VisualLink.lesser" ), iconOpLesser,
                                       joinOpListener, 3 == link.getJoinOp() );
        operators.add( opLesserItem );

        opLesserEqualItem = createMenuItem( 4, msg.getMsg( "VisualLink.lesser_equal" ),
                                            iconOpLesserEqual, joinOpListener, 4 == link.getJoinOp() );
        operators.add( opLesserEqualItem );

        opNotEqualItem = createMenuItem( 5, msg.getMsg( "VisualLink.not_equal" ),
                                         iconOpNotEqual, joinOpListener, 5 == link.getJoinOp() );
        operators.add( opNotEqualItem );

        joinTypeButton.add( operators );

        // deleteListener never reads the command, so id -1 is not parsed. A null icon leaves the
        // entry without one.
        joinTypeButton.add( createMenuItem( -1, msg.getMsg( "VisualLink.delete" ), null, deleteListener, false ) );
       
        add(menuContainer);
    }
    
    public void setIndex(int index) {
    	this.index = index;
    }
    
    /**
     * Redraws all four entries because any of them may gain or lose the check mark. Exactly one is
     * marked when the join type is 0 to 3, none otherwise.
     */
    private void updateJoinTypeIcons() {
        joinInnerItem.setIcon( createIconImage( iconJoinInner, ( 0 == link.getOwner().getJoinType() ) ) );
        joinLeftOuterItem.setIcon( createIconImage( iconJoinLeftOuter, ( 1 == link.getOwner().getJoinType() ) ) );
        joinRightOuterItem.setIcon( createIconImage( iconJoinRightOuter, ( 2 == link.getOwner().getJoinType() ) ) );
        joinFullOuterItem.setIcon( createIconImage( iconJoinFullOuter, ( 3 == link.getOwner().getJoinType() ) ) );
    }
    
    /**
     * Redraws only the entry for the operator now on the link, marked or not. An operator outside
     * 0 to 5 changes nothing.
     */
    private void updateJoinOpIcon( boolean selected ) {
        switch( link.getJoinOp() ) {
        case 0:
            opEqualItem.setIcon( createIconImage( iconOpEqual, selected ) );
            break;
        case 1:
            opGreaterItem.setIcon( createIconImage( iconOpGreater, selected ) );
            break;
        case 2:
            opGreaterEqualItem.setIcon( createIconImage( iconOpGreaterEqual, selected ) );
            break;
        case 3:
            opLesserItem.setIcon( createIconImage( iconOpLesser, selected ) );
            break;
        case 4:
            opLesserEqualItem.setIcon( createIconImage( iconOpLesserEqual, selected ) );
            break;
        case 5:
            opNotEqualItem.setIcon( createIconImage( iconOpNotEqual, selected ) );
            break;
        }
    }

    /**
     * Builds a drop-down entry whose action command is the decimal id. The icon goes through
     * createIconImage, so the check mark shows only when selected is true.
     */
    private MenuItem createMenuItem( int id, String name, ResourceImageReference iconMain, ActionListener listener,
                                     boolean selected ) {
        MenuItem item = new MenuItem( name );
        item.setStyleName( AdHocStyles.defaultDropDown.getName() );
        item.addActionListener( listener );
        item.setActionCommand( String.valueOf( id ) );
        if( iconMain != null ) {
            item.setIcon( createIconImage( iconMain, selected ) );
        }
        item.setInsets( new Insets( 0 ) );
        return item;
    }

    /**
     * Composes a 32 by 16 transparent image: the icon goes at x 17 and, when selected, the check
     * mark at x 0, so marked and unmarked entries keep the same width. Resources load from the
     * classpath root. MediaTracker waits up to 2000 ms per wait; after a timeout or interrupt the
     * image is drawn in whatever state it has reached.
     */
    private AwtImageReference createIconImage( ResourceImageReference iconMain, boolean selected ) {
        BufferedImage image = new BufferedImage( 32, 16, BufferedImage.TYPE_INT_ARGB );
        java.awt.Graphics graphics = image.getGraphics();
        java.awt.Image mainImage = Toolkit.getDefaultToolkit().
                                          getImage( getClass().getResource( "/" + iconMain.getResource() ) );
        MediaTracker mediaTracker = new MediaTracker( new JLabel() );
        mediaTracker.addImage( mainImage, 1 );
        try {
            mediaTracker.waitForAll( 2000 );
        } catch( InterruptedException ex ) {
            //ignore
        }
        //draw main icon
        graphics.drawImage( mainImage, 17, 0, null );
        if( selected ) {
            java.awt.Image checkImage = Toolkit.getDefaultToolkit().
                                               getImage( getClass().getResource( "/" + iconSelected.getResource() ) );
            mediaTracker.addImage( checkImage, 2 );
            try {
                mediaTracker.waitForAll( 2000 );
            } catch( InterruptedException ex ) {
                //ignore
            }
            graphics.drawImage( checkImage, 0, 0, null );
        }
        return new AwtImageReference( image );
    }

    public Link getLink() {
        return link;
    }

    public void setSourceTable(JoinHighlight sourceTable) {
        this.sourceTable = sourceTable;
    }

    public JoinHighlight getSourceTable() {
        return sourceTable;
    }

    public void setTargetTable(JoinHighlight targetTable) {
        this.targetTable = targetTable;
    }

    public JoinHighlight getTargetTable() {
        return targetTable;
    }
      
    /**
     * Moves and sizes this container to the rectangle, centres the menu on the vertical segment,
     * then lays out the lines and arrows. Example for type 0, width 200, height 60, index 2, no
     * border: the vertical sits at 100 + 30 = 130, so menuLeft = 130 - 20 = 110 and menuTop = 30 -
     * 10 = 20.
     */
    public void setBounds( Rectangle rectangle ) {
        setLeft( new Extent( rectangle.x ) );
        setWidth( new Extent( rectangle.width ) );
        setTop( new Extent( rectangle.y ) );
        setHeight( new Extent( rectangle.height ) );
        
        // With index 0, the stubs in types 2 to 5 would have zero length and the type 0 and 1
        // vertical would sit 30 px left of centre.
        if(index <= 0) {
        	index = 1;
        }
        
        // The menu button first gets its icon here, and the join type entries are redrawn from the
        // owner's current join type.
        updateButtonIcon();
        updateJoinTypeIcons();
        
        // When the source table's style has a FillImageBorder, its insets offset the lines: down
        // by the top inset, and sideways by half the left inset. Without an active application or
        // such a border, the offset is 0.
        Insets highlightInsets = new Insets( 0 );
        ApplicationInstance applicationInstance = ApplicationInstance.getActive();
        if( applicationInstance != null ) {
            Style style = applicationInstance.getStyle( getSourceTable().getClass(), getSourceTable().getStyleName() );
            if( style != null ) {
                Object border = style.getProperty( "border" );
                if( border instanceof FillImageBorder ) {
                    highlightInsets = ( (FillImageBorder)border ).getBorderInsets();
                }
            }
        }
        
        int borderTop = highlightInsets.getTop().getValue();
        int borderLeft = highlightInsets.getLeft().getValue() / 2;
        // The default centres the 40 px menu on x 0, where types 2 and 3 draw their vertical; the
        // branches below move it onto the vertical for the other layouts.
        int menuLeft = 0 - menuContainer.getWidth().getValue() / 2;
        if(type == 0 || type == 1) {
        	menuLeft = rectangle.width / 2 + 30 * (index - 1) - menuContainer.getWidth().getValue() / 2; 
        } else if(type == 4 || type == 5) {
        	menuLeft = rectangle.width - menuContainer.getWidth().getValue() / 2;
        }
        // Centred vertically in the rectangle and shifted by the top inset, like the lines.
        int menuTop = rectangle.height / 2 - menuContainer.getHeight().getValue() / 2 + borderTop;
        
        menuContainer.setLeft(new Extent(menuLeft));
        menuContainer.setTop(new Extent(menuTop));
        
        layoutSegments( rectangle, borderTop, borderLeft );
    }

    /**
     * A join type outside 0 to 3 leaves the button icon unchanged.
     */
    private void updateButtonIcon() {
        switch( link.getOwner().getJoinType() ) {
        case 0:
            joinTypeButton.setIcon( iconJoinInner );
            break;
        case 1:
            joinTypeButton.setIcon( iconJoinLeftOuter );
            break;
        case 2:
        	joinTypeButton.setIcon( iconJoinRightOuter );
            break;
        case 3:
        	joinTypeButton.setIcon( iconJoinFullOuter);
            break;
        }
    }
    
    /**
     * Recomputes all three segments and re-adds only the current layout's arrows; removing them
     * first keeps arrows from a previous layout from staying behind. insetY moves everything down,
     * and insetX extends the horizontal lines past both edges.
     */
    private void layoutSegments( Rectangle rectangle, int insetY, int insetX ) {
    	if(this.lineHorizontalFirst == null) {
    		this.lineHorizontalFirst = configureSegment(null, 1, 1, 1, 1);
    		add(this.lineHorizontalFirst);
    	}
    	
    	if(this.lineVertical == null) {
    		this.lineVertical = configureSegment( null, 1, 1, 1, 1 );
    		add(this.lineVertical);
    	}
    	
    	if(this.lineHorizontalSecond == null) {
    		this.lineHorizontalSecond = configureSegment(null, 1, 1, 1, 1);
    		add(this.lineHorizontalSecond);
    	}
    	
    	remove(arrowLeftFirst);
    	remove(arrowRightFirst);
    	remove(arrowLeftSecond);
    	remove(arrowRightSecond);
    	
        int halfTotalWidth = rectangle.width / 2;
        
        // Type 0 with width 200, height 60, index 1 and no insets: top line from x 100 to 200,
        // vertical at x 100 running down 60, bottom line from x 0 to 100, with arrows at the
        // bottom-left and top-right ends.
        if(type == 0) {
        	configureSegment(lineHorizontalFirst, 0 + halfTotalWidth + 30*(index - 1), 0 + insetY, halfTotalWidth - 30*(index - 1) + insetX, 1);
        	configureSegment(lineVertical, 0 + halfTotalWidth + 30*(index - 1), 0 + insetY, 1, rectangle.height);
        	configureSegment(lineHorizontalSecond, 0 - insetX, 0 + rectangle.height + insetY, halfTotalWidth + 30*(index - 1) + insetX, 1);
        	
        	arrowLeftFirst.setLeft(new Extent(0 - insetX));
        	arrowLeftFirst.setTop(new Extent(0 + rectangle.height - 3 + insetY));
        	add(arrowLeftFirst);
        	
        	// Arrows are 10 px wide, so right arrows start 10 px before the line end, and the -3
        	// centres the 7 px height on the line.
        	arrowRightFirst.setLeft(new Extent(0 + rectangle.width - 10 + insetX));
        	arrowRightFirst.setTop(new Extent(0 - 3 + insetY));
        	add(arrowRightFirst);
        } else if(type == 1) {
        	configureSegment(lineHorizontalFirst, 0 - insetX, 0 + insetY, 0 + halfTotalWidth + 30*(index - 1) + insetX, 1);
        	configureSegment(lineVertical, 0 + halfTotalWidth + 30*(index - 1), 0 + insetY, 1, rectangle.height);
        	configureSegment(lineHorizontalSecond, 0 + halfTotalWidth + 30*(index - 1), 0 + rectangle.height + insetY, halfTotalWidth - 30*(index - 1) + insetX, 1);
        
        	arrowLeftFirst.setLeft(new Extent(0 - insetX));
        	arrowLeftFirst.setTop(new Extent(0 - 3 + insetY));
        	add(arrowLeftFirst);
        	
        	arrowRightFirst.setLeft(new Extent(0 + rectangle.width - 10 + insetX));
        	arrowRightFirst.setTop(new Extent(0 + rectangle.height - 3 + insetY));
        	add(arrowRightFirst);
        } else if(type == 2 || type == 3) {
        	add(configureSegment(lineVertical, 0, 0 + insetY, 1, rectangle.height));
        	  	
        	if(type == 2) {
        		configureSegment(lineHorizontalFirst, 0, 0 + insetY, 0 + rectangle.width + insetX, 1);
        		configureSegment(lineHorizontalSecond, 0, 0 + rectangle.height + insetY, 0 + 30*(index) + insetX, 1);
        		
        		arrowRightFirst.setLeft(new Extent(0 + rectangle.width - 10 + insetX));
        		arrowRightFirst.setTop(new Extent(0 - 3 + insetY));
        		add(arrowRightFirst);
        		
        		arrowRightSecond.setLeft(new Extent(30*(index) - 10 + insetX));
        		arrowRightSecond.setTop(new Extent(0 + rectangle.height - 3 + insetY));
        		add(arrowRightSecond);
        	} else {
        		configureSegment(lineHorizontalFirst, 0, 0 + insetY, 0 + 30*(index) + insetX, 1);
        		configureSegment(lineHorizontalSecond, 0, 0 + rectangle.height + insetY, 0 + rectangle.width + insetX, 1);
        		
        		arrowRightFirst.setLeft(new Extent(30*(index) - 10 + insetX));
        		arrowRightFirst.setTop(new Extent(0 - 3 + insetY));
        		add(arrowRightFirst);
        
        		arrowRightSecond.setLeft(new Extent(0 + rectangle.width - 10 + insetX));
        		arrowRightSecond.setTop(new Extent(0 + rectangle.height - 3 + insetY));
        		add(arrowRightSecond);
        	}
        } else if(type == 4 || type == 5) {
        	add(configureSegment(lineVertical, 0 + rectangle.width, 0 + insetY, 1, rectangle.height));
        	
        	if(type == 4) {
        		configureSegment(lineHorizontalFirst, 0 - insetX, 0 + insetY, 0 + rectangle.width + insetX, 1);
        		configureSegment(lineHorizontalSecond, 0 + rectangle.width - 30*index - insetX, 0 + rectangle.height + insetY, 30*index + insetX, 1);
        	
        		arrowLeftFirst.setLeft(new Extent(0 - insetX));
        		arrowLeftFirst.setTop(new Extent(0 - 3 + insetY));
        		add(arrowLeftFirst);
        	
        		arrowLeftSecond.setLeft(new Extent(0 + rectangle.width - 30*index - insetX));
        		arrowLeftSecond.setTop(new Extent(0 + rectangle.height - 3 + insetY));
        		add(arrowLeftSecond);
        	} else {
        		configureSegment(lineHorizontalFirst, 0 + rectangle.width - 30*index - insetX, 0 + insetY, 30*index + insetX, 1);
        		configureSegment(lineHorizontalSecond, 0 - insetX, 0 + rectangle.height + insetY, 0 + rectangle.width + insetX, 1);
        		
        		arrowLeftFirst.setLeft(new Extent(0 + rectangle.width - 30*index - insetX));
        		arrowLeftFirst.setTop(new Extent(0 - 3 + insetY));
        		add(arrowLeftFirst);
        		
        		arrowLeftSecond.setLeft(new Extent(0 - insetX));
        		arrowLeftSecond.setTop(new Extent(0 + rectangle.height - 3 + insetY));
        		add(arrowLeftSecond);
        	}
        }

        // Lines take the lower table z-index in configureSegment; the menu and arrows sit one
        // level above, so they draw over the lines.
        int minZIndex = Math.min(sourceTable.getZIndex(), targetTable.getZIndex());
        menuContainer.setZIndex(minZIndex + 1);
        arrowLeftFirst.setZIndex(minZIndex + 1);
        arrowLeftSecond.setZIndex(minZIndex + 1);
        arrowRightFirst.setZIndex(minZIndex + 1);
        arrowRightSecond.setZIndex(minZIndex + 1);
        
        // Placing the arrows adds them; this call then hides the ones the join type does not need.
        updateArrowVisibility();
    }
    
    /**
     * Hides all arrows, then decides by join type: none for 0 and all four for 3. For 1 and 2 a
     * single arrow is chosen by comparing source and target positions, along x for types 0 and 1
     * and along y otherwise.
     */
    private void updateArrowVisibility() {
    	arrowLeftFirst.setVisible(false);
    	arrowLeftSecond.setVisible(false);
    	arrowRightFirst.setVisible(false);
    	arrowRightSecond.setVisible(false);
    	
    	switch(link.getOwner().getJoinType()) {
    	case 0:
    		arrowLeftFirst.setVisible(false);
    		arrowLeftSecond.setVisible(false);
            arrowRightFirst.setVisible(false);
            arrowRightSecond.setVisible(false);
    		break;
    		
    	// Example: join type 1, layout 0, source at x 50 and target at x 300 shows only
    	// arrowRightFirst, the top-right end; with the positions swapped only arrowLeftFirst
    	// shows. Equal positions count as source first.
    	case 1:
    		if(type == 0 || type == 1) {
    			if(getSourceTable().getPositionX().getValue() <= getTargetTable().getPositionX().getValue()) {
    				arrowLeftFirst.setVisible(false);
    				arrowLeftSecond.setVisible(false);
    				arrowRightFirst.setVisible(true);
    				arrowRightSecond.setVisible(false);
    			} else {
    				arrowLeftFirst.setVisible(true);
    				arrowLeftSecond.setVisible(false);
    				arrowRightFirst.setVisible(false);
    				arrowRightSecond.setVisible(false);
    			}
    		} else if(type == 2 || type == 3) {
    			if(getSourceTable().getPositionY().getValue() <= getTargetTable().getPositionY().getValue()) {
    				arrowLeftFirst.setVisible(false);
    				arrowLeftSecond.setVisible(false);
    				arrowRightFirst.setVisible(false);
    				arrowRightSecond.setVisible(true);
    			} else {
    				arrowLeftFirst.setVisible(false);
    				arrowLeftSecond.setVisible(false);
    				arrowRightFirst.setVisible(true);
    				arrowRightSecond.setVisible(false);
    			}
    		} else if(type == 4 || type == 5) {
    			if(getSourceTable().getPositionY().getValue() <= getTargetTable().getPositionY().getValue()) {
    				arrowLeftFirst.setVisible(false);
    				arrowLeftSecond.setVisible(true);
    				arrowRightFirst.setVisible(false);
    				arrowRightSecond.setVisible(false);
    			} else {
    				arrowLeftFirst.setVisible(true);
    				arrowLeftSecond.setVisible(false);
    				arrowRightFirst.setVisible(false);
    				arrowRightSecond.setVisible(false);
    			}
    		}
    		break;
    	// In every layout and position case, join type 2 shows the arrow opposite to the one join
    	// type 1 shows.
    	case 2:
    		if(type == 0 || type == 1) {
    			if(getSourceTable().getPositionX().getValue() <= getTargetTable().getPositionX().getValue()) {
    				arrowLeftFirst.setVisible(true);
    				arrowLeftSecond.setVisible(false);
    				arrowRightFirst.setVisible(false);
    				arrowRightSecond.setVisible(false);
    			} else {
    				arrowLeftFirst.setVisible(false);
    				arrowLeftSecond.setVisible(false);
    				arrowRightFirst.setVisible(true);
    				arrowRightSecond.setVisible(false);
    			}
    		} else if(type == 2 || type == 3) {
    			if(getSourceTable().getPositionY().getValue() <= getTargetTable().getPositionY().getValue()) {
    				arrowLeftFirst.setVisible(false);
    				arrowLeftSecond.setVisible(false);
    				arrowRightFirst.setVisible(true);
    				arrowRightSecond.setVisible(false);
    			} else {
    				arrowLeftFirst.setVisible(false);
    				arrowLeftSecond.setVisible(false);
    				arrowRightFirst.setVisible(false);
    				arrowRightSecond.setVisible(true);
    			}
    		} else if(type == 4 || type == 5) {
    			if(getSourceTable().getPositionY().getValue() <= getTargetTable().getPositionY().getValue()) {
    				arrowLeftFirst.setVisible(true);
    				arrowLeftSecond.setVisible(false);
    				arrowRightFirst.setVisible(false);
    				arrowRightSecond.setVisible(false);
    			} else {
    				arrowLeftFirst.setVisible(false);
    				arrowLeftSecond.setVisible(true);
    				arrowRightFirst.setVisible(false);
    				arrowRightSecond.setVisible(false);
    			}
    		}
    		break;
    	case 3:
    		arrowLeftFirst.setVisible(true);
    		arrowLeftSecond.setVisible(true);
            arrowRightFirst.setVisible(true);
            arrowRightSecond.setVisible(true);
    		
    		break;
    	}
    }

    /**
     * Creates a black, absolutely positioned box when segment is null, then sets its geometry; a
     * width or height of 1 makes it a line. Its z-index is the lower of the two tables' values.
     */
    private ContainerEx configureSegment(ContainerEx segment, int x, int y, int width, int height) {
    	int minZIndex = Math.min(sourceTable.getZIndex(), targetTable.getZIndex());
    	
    	if(segment == null) {
    		segment = new ContainerEx();
    		segment.setPosition(ContainerEx.ABSOLUTE);
    		segment.setBackground( Color.BLACK );
    	}
    	
    	segment.setWidth(new Extent( width ));
    	segment.setHeight(new Extent( height ));
    	segment.setLeft(new Extent( x ));
    	segment.setTop(new Extent( y ));
    	segment.setZIndex(minZIndex);
    
    	return segment;
    }

	/**
	 * Takes effect on the next setBounds; updateArrowVisibility also reads it when a join type is
	 * picked from the menu.
	 */
	public void setType(int type) {
		this.type = type;
	}
}
