package com.inet.remote.gui.modules.adhoc.components;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.VO;
import com.inet.remote.gui.modules.adhoc.AdHocIcons;

import nextapp.echo2.app.Label;

/**
 * Labels of fields and sums.
 */
public class FieldLabelFactory
{
    private boolean detailed;

    /**
     * @param detailed true: fields are named alias.column, false: by the column alone
     */
    public FieldLabelFactory( boolean detailed )
    {
        this.detailed = detailed;
    }

    public void setDetailed( boolean detailed )
    {
        this.detailed = detailed;
    }

    /**
     * @param field the field
     * @return its name
     */
    public String getLabel( FieldVO field )
    {
        return field == null ? "" : field.getDisplayName( !detailed );
    }

    /**
     * @param vo a field or a sum
     * @return a label with the name and icon of the field, or the name of the sum with the sum icon
     */
    public Label createLabel( VO vo )
    {
        if( vo instanceof SumVO )
        {
            return new Label( ((SumVO)vo).getName(), AdHocIcons.getIcon( "Sum.png" ) );
        }
        if( vo instanceof FieldVO )
        {
            return new Label( getLabel( (FieldVO)vo ), SelectionList.getFieldIcon( (FieldVO)vo ) );
        }
        return new Label( vo == null ? "" : vo.toString() );
    }
}
