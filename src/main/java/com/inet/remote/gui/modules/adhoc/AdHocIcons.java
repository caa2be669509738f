package com.inet.remote.gui.modules.adhoc;

import nextapp.echo2.app.ResourceImageReference;

/**
 * The images of the wizard.
 */
public class AdHocIcons
{
    /**
     * @param name the file name in the images folder, e.g. "Sum.png"
     * @return the image
     */
    public static ResourceImageReference getIcon( String name )
    {
        return new ResourceImageReference( "com/inet/remote/gui/modules/adhoc/images/" + name );
    }
}
