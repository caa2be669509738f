package com.inet.remote.gui.modules.adhoc.components;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.SumVO.Operation;
import com.inet.remote.gui.i18n.Msg;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Creates sums, names them and lists the operations a field allows.
 */
public class SumOperationHelper
{
    /**
     * An operation as an entry of a select field: shows its text.
     */
    public static class OperationItem
    {
        private final Operation operation;

        private final String label;

        private OperationItem( Operation operation, String label )
        {
            this.operation = operation;
            this.label = label;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

    private final Locale locale;

    private final Map<Operation, OperationItem> items = new EnumMap<Operation, OperationItem>( Operation.class );

    /**
     * @param msg the texts of the operations
     * @param locale the locale of the names
     */
    public SumOperationHelper( Msg msg, Locale locale )
    {
        this.locale = locale;
        for( Operation op : Operation.values() )
        {
            String label = msg.getMsg( op.getI18nKey() );
            items.put( op, new OperationItem( op, label == null ? op.name() : label ) );
        }
    }

    /**
     * @param field the field
     * @param others the existing sums
     * @param dataViewMode true: the name uses the short field name
     * @return a new sum of the field (a sum of a number, else a count) with a name unique among the others
     */
    public SumVO createSum( FieldVO field, List<SumVO> others, boolean dataViewMode )
    {
        SumVO sum = new SumVO( field, locale, dataViewMode );
        sum.setName( createName( sum, others, dataViewMode ) );
        return sum;
    }

    /**
     * @param sum the sum
     * @param others the other sums, may be null
     * @param dataViewMode true: the short field name
     * @return the default name of the operation and field, with " #n" appended if another sum has it
     */
    public String createName( SumVO sum, List<SumVO> others, boolean dataViewMode )
    {
        String base = SumVO.getDefaultName( sum.getOperation(), sum.getFirstField(), locale, dataViewMode );
        String name = base;
        for( int n = 2; others != null && isUsed( name, sum, others ); n++ )
        {
            name = base + " #" + n;
        }
        return name;
    }

    private static boolean isUsed( String name, SumVO sum, List<SumVO> others )
    {
        for( SumVO other : others )
        {
            if( other != sum && name.equals( other.getName() ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @param fields the fields
     * @return the fields that can weight an average: numbers and currencies
     */
    public List<FieldVO> getSecondFieldCandidates( List<FieldVO> fields )
    {
        List<FieldVO> result = new ArrayList<FieldVO>();
        if( fields != null )
        {
            for( FieldVO field : fields )
            {
                if( isNumber( field ) )
                {
                    result.add( field );
                }
            }
        }
        return result;
    }

    /**
     * @param field the first field of a sum
     * @param all true: every operation, false: those the type of the field allows
     * @return the operations, never empty
     */
    public List<OperationItem> getOperationItems( FieldVO field, boolean all )
    {
        List<OperationItem> result = new ArrayList<OperationItem>();
        for( Operation op : Operation.values() )
        {
            if( all || !op.isNumberRequired() || isNumber( field ) )
            {
                result.add( items.get( op ) );
            }
        }
        return result;
    }

    private static boolean isNumber( FieldVO field )
    {
        return field != null && (field.getValueType() == 6 || field.getValueType() == 7);
    }

    public OperationItem getItem( Operation operation )
    {
        return operation == null ? null : items.get( operation );
    }

    public Operation getOperation( OperationItem item )
    {
        return item == null ? null : item.operation;
    }
}
