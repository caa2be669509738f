package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.ChartVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.style.AdHocStyles;

import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;

/**
 * The page to add a chart: the first group is its category and the first sum its value.<br>
 * UserData is a {@link ChartVO}, or null for no chart.
 */
public class ChartPage extends AbstractPage
{
    private final CheckBox showChart;

    private final ChartTypeSelector typeSelector = new ChartTypeSelector();

    /**
     * @param msg the texts
     */
    public ChartPage( Msg msg )
    {
        super( PageType.Chart );
        showChart = new CheckBox( msg.getMsg( "Chart.show" ) );
        showChart.setStyleName( AdHocStyles.checkBox.getName() );
        showChart.addActionListener( e -> typeSelector.setEnabled( showChart.isSelected() ) );
        Label hint = new Label( msg.getMsg( "Chart.hint" ) );
        hint.setStyleName( AdHocStyles.labelHint.getName() );
        Column column = new Column();
        column.setCellSpacing( new Extent( 10 ) );
        column.setInsets( new Insets( 10 ) );
        column.add( showChart );
        column.add( typeSelector );
        column.add( hint );
        add( column );
        // the selector styles its first choice but does not track it as highlighted until selected
        typeSelector.selectChart( typeSelector.getSelected().getChartType(), typeSelector.getSelected().isHorizontal() );
        setUserChoices( null );
    }

    @Override
    public VO getUserChoices()
    {
        if( !showChart.isSelected() )
        {
            return null;
        }
        ChartTypeSelector.ChartTypeOption option = typeSelector.getSelected();
        return new ChartVO( option.getChartType(), option.isHorizontal() );
    }

    @Override
    public void setUserChoices( VO userChoices )
    {
        ChartVO chart = (ChartVO)userChoices;
        showChart.setSelected( chart != null );
        typeSelector.setEnabled( chart != null );
        if( chart != null )
        {
            typeSelector.selectChart( chart.getChartType(), chart.isHorizontal() );
        }
    }
}
