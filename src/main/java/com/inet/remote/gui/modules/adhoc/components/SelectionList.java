package com.inet.remote.gui.modules.adhoc.components;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.MailingLabelVO;
import com.inet.adhoc.base.model.VO;
import com.inet.remote.gui.echo2.DoubleClickDragSource;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.adhoc.AdHocIcons;
import com.inet.remote.gui.style.AdHocStyles;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.list.ListSelectionModel;
import nextapp.echo2.app.table.AbstractTableModel;
import nextapp.echo2.app.table.TableCellRenderer;

/**
 * A titled list of fields, or of any VOs. Every registered {@link ShortcutAction} adds a button to each
 * entry that performs it, and makes its target component a drop target of the entry. A double click on
 * an entry performs the default action (the first one if none is set).
 */
public class SelectionList extends ContentPane
{
    private static final ResourceImageReference fieldIcon = AdHocIcons.getIcon( "field_16.png" );

    /**
     * An action on an entry of the list.
     */
    public interface ShortcutAction
    {
        /**
         * @param vo the entry
         */
        void performAction( VO vo );

        /**
         * @return the component an entry is dropped on to perform the action
         */
        Component getTargetComponent();

        /**
         * @return the text key of the tool tip of the button
         */
        String getShortcutKey();

        ImageReference getIcon();
    }

    private final Msg msg;

    private final List<ShortcutAction> actions = new ArrayList<ShortcutAction>();

    private ShortcutAction defaultAction;

    private List<VO> items = new ArrayList<VO>();

    private final FieldLabelFactory labels = new FieldLabelFactory( true );

    private final Table table;

    private final AbstractTableModel model = new AbstractTableModel()
    {
        @Override
        public int getColumnCount()
        {
            return 1 + actions.size();
        }

        @Override
        public int getRowCount()
        {
            return items.size();
        }

        @Override
        public Object getValueAt( int column, int row )
        {
            return items.get( row );
        }
    };

    /**
     * @param titleKey the text key of the title, null for none
     * @param hintKey the text key of a hint over the list, null for none
     * @param msg the texts
     * @param multipleSelection true: more than one entry can be selected
     */
    public SelectionList( String titleKey, String hintKey, Msg msg, boolean multipleSelection )
    {
        this.msg = msg;
        table = new Table( model );
        table.setStyleName( AdHocStyles.tableList.getName() );
        table.setHeaderVisible( false );
        table.setSelectionEnabled( true );
        table.getSelectionModel().setSelectionMode( multipleSelection ? ListSelectionModel.MULTIPLE_SELECTION : ListSelectionModel.SINGLE_SELECTION );
        table.setDefaultRenderer( Object.class, new ItemRenderer() );
        table.addActionListener( e -> fireSelection() );
        Column column = new Column();
        if( hintKey != null )
        {
            Label hint = new Label( msg.getMsg( hintKey ) );
            hint.setStyleName( AdHocStyles.labelHint.getName() );
            column.add( hint );
        }
        column.add( table );
        add( PanelFactory.create( column, titleKey == null ? null : msg.getMsg( titleKey ), null ) );
    }

    /**
     * @param field a field
     * @return the icon of the field
     */
    public static ResourceImageReference getFieldIcon( FieldVO field )
    {
        return fieldIcon;
    }

    /**
     * @param fields the fields to list
     * @param detailed true: named alias.column, false: by the column alone
     */
    public void setFields( List<? extends VO> fields, boolean detailed )
    {
        labels.setDetailed( detailed );
        setItems( fields );
    }

    /**
     * @param items the entries to list
     */
    public void setItems( List<? extends VO> items )
    {
        this.items = items == null ? new ArrayList<VO>() : new ArrayList<VO>( items );
        table.getSelectionModel().clearSelection();
        model.fireTableDataChanged();
    }

    public void addShortcutAction( ShortcutAction action )
    {
        actions.add( action );
        model.fireTableStructureChanged();
    }

    /**
     * @param action the action of a double click on an entry
     */
    public void setDefaultShortcutAction( ShortcutAction action )
    {
        defaultAction = action;
    }

    /**
     * @param listener hears every change of the selection, by the user or by {@link #setSelectedIndex(int)}
     */
    public void addSelectionListener( ActionListener listener )
    {
        getEventListenerList().addListener( ActionListener.class, listener );
    }

    private void fireSelection()
    {
        ActionEvent e = new ActionEvent( this, null );
        for( EventListener listener : getEventListenerList().getListeners( ActionListener.class ) )
        {
            ((ActionListener)listener).actionPerformed( e );
        }
    }

    /**
     * @return the (first) selected entry, null if none
     */
    public VO getSelectedValue()
    {
        int index = table.getSelectionModel().getMinSelectedIndex();
        return index >= 0 && index < items.size() ? items.get( index ) : null;
    }

    /**
     * Selects the entry as a click would.
     * @param index the index of the entry
     */
    public void setSelectedIndex( int index )
    {
        table.getSelectionModel().clearSelection();
        table.getSelectionModel().setSelectedIndex( index, true );
        fireSelection();
    }

    private String getText( VO item )
    {
        if( item instanceof FieldVO )
        {
            return labels.getLabel( (FieldVO)item );
        }
        String key = item instanceof MailingLabelVO ? ((MailingLabelVO)item).getName() : String.valueOf( item );
        String text = msg.getMsg( key );
        return text == null ? key : text;
    }

    /**
     * Column 0 shows the entry (a drag source if there are actions), the others the action buttons.
     */
    private class ItemRenderer implements TableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent( Table t, Object value, int column, int row )
        {
            final VO item = (VO)value;
            if( column > 0 )
            {
                final ShortcutAction action = actions.get( column - 1 );
                Button button = new Button( action.getIcon() );
                button.setStyleName( AdHocStyles.buttonInTable.getName() );
                button.setToolTipText( msg.getMsg( action.getShortcutKey() ) );
                button.addActionListener( e -> action.performAction( item ) );
                return button;
            }
            Label label = new Label( getText( item ), item instanceof FieldVO ? getFieldIcon( (FieldVO)item ) : null );
            label.setStyleName( "plain" );
            label.setLineWrap( false );
            if( actions.isEmpty() )
            {
                return label;
            }
            DoubleClickDragSource source = new DoubleClickDragSource( label );
            for( ShortcutAction action : actions )
            {
                source.addDropTarget( action.getTargetComponent() );
            }
            source.addDropTargetListener( e -> {
                for( ShortcutAction action : actions )
                {
                    if( action.getTargetComponent() == e.getTarget() )
                    {
                        action.performAction( item );
                    }
                }
            } );
            source.addActionListener( e -> (defaultAction != null ? defaultAction : actions.get( 0 )).performAction( item ) );
            return source;
        }
    }
}
