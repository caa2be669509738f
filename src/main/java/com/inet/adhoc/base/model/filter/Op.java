package com.inet.adhoc.base.model.filter;

/**
 * The filter operators. OP_GREATER_THAN is &gt;=, OP_GREATER is &gt;, likewise for LESS.
 */
public enum Op
{
    OP_EQUAL( "%s = %s", 1, false ), OP_NOT_EQUAL( "%s <> %s", 1, true ), OP_GREATER( "%s > %s", 1, true ),
    OP_GREATER_THAN( "%s >= %s", 1, true ), OP_LESS( "%s < %s", 1, true ), OP_LESS_THAN( "%s <= %s", 1, true ),
    OP_BETWEEN( "%s between %s and %s", 2, false ), OP_CONTAINS( "%s contains %s", 1, false ),
    OP_CONTAINS_NOT( "not (%s contains %s)", 1, true ), OP_STARTS_WITH( "%s startswith %s", 1, false ),
    OP_STARTS_WITH_NOT( "not (%s startswith %s)", 1, true ), OP_ENDS_WITH( "%s endswith %s", 1, false ),
    OP_ENDS_WITH_NOT( "not (%s endswith %s)", 1, true ), OP_NULL( "isnull(%s)", 0, false ), OP_NOT_NULL( "not isnull(%s)", 0, true ),
    OP_TRUE( "%s = true", 0, false ), OP_FALSE( "%s = false", 0, false );

    private static final Op[] COMPARE = { OP_EQUAL, OP_NOT_EQUAL, OP_GREATER, OP_GREATER_THAN, OP_LESS, OP_LESS_THAN, OP_BETWEEN, OP_NULL, OP_NOT_NULL };

    private static final Op[] STRING  = { OP_EQUAL, OP_NOT_EQUAL, OP_CONTAINS, OP_CONTAINS_NOT, OP_STARTS_WITH, OP_STARTS_WITH_NOT, OP_ENDS_WITH,
                    OP_ENDS_WITH_NOT, OP_GREATER, OP_GREATER_THAN, OP_LESS, OP_LESS_THAN, OP_BETWEEN, OP_NULL, OP_NOT_NULL };

    private static final Op[] BOOLEAN = { OP_TRUE, OP_FALSE, OP_NULL, OP_NOT_NULL };

    private static final Op[] OTHER   = { OP_EQUAL, OP_NOT_EQUAL, OP_NULL, OP_NOT_NULL };

    private final String      formula;

    private final int         valueCount;

    private final boolean     negative;

    Op( String formula, int valueCount, boolean negative )
    {
        this.formula = formula;
        this.valueCount = valueCount;
        this.negative = negative;
    }

    /**
     * @return 2 for between, 0 for null, not null, true and false, else 1
     */
    public int getRequiredValueCount()
    {
        return valueCount;
    }

    /**
     * @return true for the excluding operators (not equal, not contains..., not null) and the ranges
     *         (greater, less); expressions with them are joined by AND within a group, others by OR
     */
    public boolean isNegative()
    {
        return negative;
    }

    /**
     * @param field the field as formula text
     * @param value1 the first value as formula text
     * @param value2 the second value as formula text
     * @return the expression as formula text
     */
    public String toFormula( String field, String value1, String value2 )
    {
        return String.format( formula, field, value1, value2 );
    }

    /**
     * @param valueType a value type of FieldVO
     * @return the operators for it, never empty; the first is the default
     */
    public static Op[] getOperators( int valueType )
    {
        switch( valueType )
        {
            case 6:
            case 7:
            case 9:
            case 10:
            case 15:
                return COMPARE.clone();
            case 8:
                return BOOLEAN.clone();
            case 11:
                return STRING.clone();
            default:
                return OTHER.clone();
        }
    }
}
