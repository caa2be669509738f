package com.inet.adhoc.base.model;

import java.awt.Insets;

/**
 * User choices of the MailingLabel page: one label of a sheet, all sizes in twips (1440 an inch). The
 * name is a text key.
 */
public class MailingLabelVO extends VO
{
    private static final long           serialVersionUID = 1L;

    /**
     * Index 0 is the custom label, then common sheet formats.
     */
    public static final MailingLabelVO[] MAILIG_LABELS   = {
                    new MailingLabelVO( "mailingLabels.custom", 3780, 1440, 180, 0, new Insets( 720, 270, 720, 270 ) ),
                    new MailingLabelVO( "mailingLabels.avery5160", 3780, 1440, 180, 0, new Insets( 720, 270, 720, 270 ) ),
                    new MailingLabelVO( "mailingLabels.avery5161", 5760, 1440, 270, 0, new Insets( 720, 225, 720, 225 ) ),
                    new MailingLabelVO( "mailingLabels.avery5163", 5760, 2880, 270, 0, new Insets( 720, 225, 720, 225 ) ),
                    new MailingLabelVO( "mailingLabels.averyL7160", 3600, 2160, 142, 0, new Insets( 856, 408, 856, 408 ) ),
                    new MailingLabelVO( "mailingLabels.averyL7163", 5618, 2160, 142, 0, new Insets( 856, 264, 856, 264 ) ) };

    private String                      name;

    private int                         width, height, hGap, vGap;

    private Insets                      margins;

    private int                         unit             = 1;

    private boolean                     rightDown;

    private MailingLabelVO()
    {
    }

    /**
     * @param name the text key of the name
     * @param width width of a label
     * @param height height of a label
     * @param hGap horizontal gap between labels
     * @param vGap vertical gap between labels
     * @param margins page margins
     */
    public MailingLabelVO( String name, int width, int height, int hGap, int vGap, Insets margins )
    {
        this.name = name;
        this.width = width;
        this.height = height;
        this.hGap = hGap;
        this.vGap = vGap;
        this.margins = margins;
    }

    public String getName()
    {
        return name;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int getHGap()
    {
        return hGap;
    }

    public int getVGap()
    {
        return vGap;
    }

    public Insets getMargins()
    {
        return margins;
    }

    /**
     * @return the unit the page shows: 0 inch, 1 cm, 2 mm
     */
    public int getUnit()
    {
        return unit;
    }

    public void setUnit( int unit )
    {
        this.unit = unit;
    }

    /**
     * @return true: fill across, then down
     */
    public boolean isRightDown()
    {
        return rightDown;
    }

    public void setRightDown( boolean rightDown )
    {
        this.rightDown = rightDown;
    }
}
