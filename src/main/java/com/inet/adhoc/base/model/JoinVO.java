package com.inet.adhoc.base.model;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A join of two table sources with its linked field pairs. Join types: 0 inner, 1 left outer, 2 right
 * outer, 3 full outer.
 */
public class JoinVO extends VO
{
    private static final long serialVersionUID = 1L;

    private String            source, target;

    private int               joinType;

    private List<Link>        links            = new ArrayList<>();

    private JoinVO()
    {
    }

    /**
     * @param source alias of the source (left) table source
     * @param target alias of the target (right) table source
     */
    public JoinVO( String source, String target )
    {
        this.source = source;
        this.target = target;
    }

    /**
     * @return alias of the source (left) table source
     */
    public String getSource()
    {
        return source;
    }

    /**
     * @return alias of the target (right) table source
     */
    public String getTarget()
    {
        return target;
    }

    public int getJoinType()
    {
        return joinType;
    }

    public void setJoinType( int joinType )
    {
        this.joinType = joinType;
    }

    public List<Link> getLinks()
    {
        return links;
    }

    /**
     * Adds a link and makes this join its owner.
     * @param link the link
     */
    public void addLink( Link link )
    {
        link.setOwner( this );
        links.add( link );
    }

    public void removeLink( Link link )
    {
        links.remove( link );
    }

    @Override
    public void readXMLElement( Element element )
    {
        super.readXMLElement( element );
        links.forEach( l -> l.setOwner( this ) );
    }
}
