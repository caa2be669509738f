// Stand-in for the report server's remote GUI framework: a split pane that keeps the browser from
// selecting text while its separator is dragged. That is client work the stand-in lacks, so it is a
// plain SplitPane.
package com.inet.remote.gui.echo2;

import nextapp.echo2.app.SplitPane;

public class PreventSelectionSplitPane extends SplitPane
{
}
