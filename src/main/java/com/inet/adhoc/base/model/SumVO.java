package com.inet.adhoc.base.model;

import java.util.Locale;

import com.inet.adhoc.base.i18n.Msg;

/**
 * A summary of a field. Without a group it is computed on every group level and as grand total;
 * with a group only on that group's level.
 */
public class SumVO extends VO
{
    private static final long serialVersionUID = 1L;

    /**
     * The summary operations.
     */
    public enum Operation
    {
        Sum, Average, Count, DistinctCount, Maximum, Minimum, NthLargest, NthSmallest, WeightedAverage;

        /**
         * @return true if the operation needs the parameter n (getNth)
         */
        public boolean isNthRequired()
        {
            return this == NthLargest || this == NthSmallest;
        }

        /**
         * @return true if the operation needs a second field (the weight)
         */
        public boolean isSecondFieldRequired()
        {
            return this == WeightedAverage;
        }

        /**
         * @return true if the operation works only on number (6) and currency (7) fields
         */
        public boolean isNumberRequired()
        {
            return this == Sum || this == Average || this == WeightedAverage;
        }

        public String getI18nKey()
        {
            return "Operation." + name();
        }
    }

    private String    name;

    private Operation operation;

    private FieldVO   firstField, secondField;

    private int       nth = 1;

    private GroupVO   group;

    private SumVO()
    {
    }

    /**
     * Creates a Sum of a number field, else a Count, named by getDefaultName.
     * @param field the summarized field
     * @param locale the locale of the name
     * @param dataViewMode true: the name uses the short field name
     */
    public SumVO( FieldVO field, Locale locale, boolean dataViewMode )
    {
        firstField = field;
        int type = field == null ? 0 : field.getValueType();
        operation = type == 6 || type == 7 ? Operation.Sum : Operation.Count;
        name = getDefaultName( operation, field, locale, dataViewMode );
    }

    /**
     * @param operation the operation
     * @param field the field
     * @param locale the locale
     * @param dataViewMode true: the short field name
     * @return for example "Sum of ORDERS.AMOUNT"
     */
    public static String getDefaultName( Operation operation, FieldVO field, Locale locale, boolean dataViewMode )
    {
        return Msg.getMsg( locale, "SumVO.name", Msg.getMsg( locale, operation.getI18nKey() ),
                           field == null ? "" : field.getDisplayName( dataViewMode ) );
    }

    /**
     * @return a deep copy
     */
    public SumVO copy()
    {
        return (SumVO)deepCopy();
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public Operation getOperation()
    {
        return operation;
    }

    public void setOperation( Operation operation )
    {
        this.operation = operation;
    }

    public FieldVO getFirstField()
    {
        return firstField;
    }

    public void setFirstField( FieldVO firstField )
    {
        this.firstField = firstField;
    }

    public FieldVO getSecondField()
    {
        return secondField;
    }

    public void setSecondField( FieldVO secondField )
    {
        this.secondField = secondField;
    }

    public int getNth()
    {
        return nth;
    }

    public void setNth( int nth )
    {
        this.nth = nth;
    }

    /**
     * @return the group level of this sum, null for all levels and the grand total
     */
    public GroupVO getGroup()
    {
        return group;
    }

    public void setGroup( GroupVO group )
    {
        this.group = group;
    }
}
