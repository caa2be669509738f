package com.inet.adhoc.base.model;

/**
 * One linked field pair of a join. Operators: 0 =, 1 &gt;, 2 &gt;=, 3 &lt;, 4 &lt;=, 5 &lt;&gt;.
 */
public class Link extends VO
{
    private static final long serialVersionUID = 1L;

    private transient JoinVO  owner;

    private FieldVO           sourceField, targetField;

    private int               joinOp;

    private Link()
    {
    }

    /**
     * @param sourceField the field of the join's source
     * @param targetField the field of the join's target
     */
    public Link( FieldVO sourceField, FieldVO targetField )
    {
        this.sourceField = sourceField;
        this.targetField = targetField;
    }

    /**
     * @return the join that holds this link, set by JoinVO.addLink
     */
    public JoinVO getOwner()
    {
        return owner;
    }

    void setOwner( JoinVO owner )
    {
        this.owner = owner;
    }

    public FieldVO getSourceField()
    {
        return sourceField;
    }

    public FieldVO getTargetField()
    {
        return targetField;
    }

    public int getJoinOp()
    {
        return joinOp;
    }

    public void setJoinOp( int joinOp )
    {
        this.joinOp = joinOp;
    }
}
