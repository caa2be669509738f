package com.inet.adhoc.base.model.filter;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.VO;

/**
 * A filter expression: field, operator and values.
 */
public class Expr extends VO
{
    private static final long serialVersionUID = 1L;

    private FieldVO           field;

    private Op                op;

    private ExprValue         value;

    private Expr()
    {
    }

    public Expr( FieldVO field, Op op, ExprValue value )
    {
        this.field = field;
        this.op = op;
        this.value = value;
    }

    public FieldVO getField()
    {
        return field;
    }

    public Op getOp()
    {
        return op;
    }

    public ExprValue getValue()
    {
        return value;
    }

    /**
     * @return how this expression joins the one before it in its group: 0 OR, 1 AND (Op.isNegative)
     */
    public int getConcatOp()
    {
        return op != null && op.isNegative() ? 1 : 0;
    }

    /**
     * @return true if field and operator are set and the values the operator needs are not empty
     */
    public boolean isValid()
    {
        if( field == null || op == null )
        {
            return false;
        }
        int count = op.getRequiredValueCount();
        return count == 0 || (value != null && !isEmpty( value.getValue1() ) && (count < 2 || !isEmpty( value.getValue2() )));
    }

    private static boolean isEmpty( Object v )
    {
        return v == null || v.toString().trim().isEmpty();
    }

    /**
     * @return for example {@code {ORDERS.AMOUNT} > 100}
     */
    public String toFormulaString()
    {
        return op.toFormula( "{" + field.getDisplayName( false ) + "}", format( value == null ? null : value.getValue1() ),
                             format( value == null ? null : value.getValue2() ) );
    }

    private static String format( Object v )
    {
        if( v instanceof String )
        {
            return '"' + ((String)v).replace( "\"", "\"\"" ) + '"';
        }
        if( v instanceof Date )
        {
            return new SimpleDateFormat( "'DateTime('yyyy,MM,dd,HH,mm,ss')'" ).format( (Date)v );
        }
        return String.valueOf( v );
    }
}
