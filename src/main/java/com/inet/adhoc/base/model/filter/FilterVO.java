package com.inet.adhoc.base.model.filter;

import java.util.ArrayList;
import java.util.function.Function;

import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;

/**
 * User choices of the Filter page: groups of expressions. Groups are joined by AND; in a group each
 * expression joins the ones before it by its concat operator, left to right.
 */
public class FilterVO extends VO
{
    private static final long           serialVersionUID = 1L;

    private VOList<VOList<Expr>> filter = new VOList<>( new ArrayList<>() );

    /**
     * Adds an expression to the group of the first expression on the same field, else to a new group.
     * @param expr the expression
     */
    public void add( Expr expr )
    {
        for( VOList<Expr> group : filter.getVOList() )
        {
            if( group.getSize() > 0 && group.getVOList().get( 0 ).getField().equals( expr.getField() ) )
            {
                group.getVOList().add( expr );
                return;
            }
        }
        ArrayList<Expr> list = new ArrayList<>();
        list.add( expr );
        filter.getVOList().add( new VOList<>( list ) );
    }

    /**
     * @return the count of expressions in all groups
     */
    public int getSize()
    {
        int size = 0;
        for( VOList<Expr> group : filter.getVOList() )
        {
            size += group.getSize();
        }
        return size;
    }

    /**
     * @return the groups
     */
    public VOList<VOList<Expr>> getFilter()
    {
        return filter;
    }

    /**
     * Joins the written expressions: groups by AND, in a group by each expression's concat operator, left
     * to right with parentheses. Empty groups are left out.
     * @param writer writes one expression
     * @return the condition, "" for no expression
     */
    public String toString( Function<Expr, String> writer )
    {
        StringBuilder all = new StringBuilder();
        for( VOList<Expr> group : filter.getVOList() )
        {
            String cond = null;
            int lastConcat = -1;
            for( Expr expr : group.getVOList() )
            {
                String e = "(" + writer.apply( expr ) + ")";
                if( cond == null )
                {
                    cond = e;
                    continue;
                }
                int concat = expr.getConcatOp();
                cond = (lastConcat >= 0 && lastConcat != concat ? "(" + cond + ")" : cond) + (concat == 0 ? " OR " : " AND ") + e;
                lastConcat = concat;
            }
            if( cond != null )
            {
                all.append( all.length() > 0 ? " AND (" : "(" ).append( cond ).append( ')' );
            }
        }
        return all.toString();
    }

    /**
     * @return the filter as formula text
     */
    public String toFormulaString()
    {
        return toString( Expr::toFormulaString );
    }
}
