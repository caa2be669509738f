// Stand-in for the report server's remote GUI framework: a label that would show the image registered
// for a component while the mouse is over that component, framed in its colour. Following the
// mouse needs a client part the stand-in lacks, so the label keeps showing its own icon.
package com.inet.remote.gui.echo2;

import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Label;

public class MouseOverPreviewLabel extends Label
{
    public void registerImageForComponent( Component component, ImageReference image, Color color )
    {
        // nothing to do without the client part
    }
}
